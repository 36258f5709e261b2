/*
 * Shows device information and offers three flows: online update check, USB-drive upgrade, and
 * device registration. The online check runs a HEAD request on a worker thread and reports back
 * through `handler`. The USB flow inspects an APK on the drive and installs it only if it is newer
 * and signed like this app. Registration sends the name, address and code over the serial port;
 * `handler`'s 261 case passes the reply to `readSerialData`, which persists the values held in
 * `name`, `address` and `machine` only once the device reports success.
 */
package com.prinono.biochemical.mainProgram.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.networkTransmission.http.HttpCall;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;
import com.prinono.biochemical.utils.serialPort.SerialPortException;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.utils.upgrade.Install;
import com.prinono.biochemical.utils.upgrade.UpgradeDownloadCall;
import com.prinono.biochemical.utils.usb.USBUtil;
import com.prinono.biochemical.view.ViewUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 关于本机界面
 */
public class AboutInstitutions extends BaseActivity implements UpgradeDownloadCall, HttpCall {

    private final String TAG = "AboutInstitutions";
    /**
     * Label whose text comes from the layout; `readSerialData` declares a local of the same name,
     * so that method never touches this view.
     */
    private TextView info;
    private Button onlineUpdate;
    private Button systemUpgrade;
    private Button register;
    private TextView deviceNumber, versionNumber;
    /**
     * Wait dialog shown after a register command is sent; `readSerialData` dismisses it on any
     * reply it parses.
     */
    private AlertDialog registerDialog;

    private Cursor cursor = null;
    private SQLiteDatabase sqLiteDatabase = null;

    private EditText editInstitutionName, editInstitutionAddress;

    /**
     * Values captured when the user confirms registration; they are written to preferences only
     * after the device acknowledges, so a failed or missing reply leaves the stored values
     * unchanged.
     */
    private String name;
    private String address;
    private String machine;
    private String code;

    SharedPreferences sharedPreferences;

    /**
     * Message codes sent to `handler`: index 0 is the upgrade notice (263) and index 1 a text
     * prompt (264); the serial-receive code 261 handled by `handler` is not listed here.
     */
    private static int[] HANDLER_WHAT = {
            263,        //  0 升级通知信息
            264,        //  1 网络错误信息
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_institutions);

        MyApplication.getInstance().addActivity(this);

        // The same "config" preferences file holds institution, machine code, area code and device
        // number, shared with the register dialog and `readSerialData`.
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        // Passes this activity's handler to the serial utility; serial replies reach
        // `readSerialData` through the handler's 261 case.
        SerialPortUtil.initReceiveHandler(handler, null, null);
        // `initControl` must run before `listening`, because the listeners are attached to the
        // buttons it looks up.
        initControl();
        listening();
    }


    /**
     * 初始化组件
     */
    private void initControl() {
        info = findViewById(R.id.info);
        deviceNumber = findViewById(R.id.deviceNumber);
        // Appends the stored device number to the label text from the layout, so the layout
        // supplies the caption and this supplies the value.
        deviceNumber.setText(deviceNumber.getText() + sharedPreferences.getString("deviceNumber", "20251225"));
        versionNumber = findViewById(R.id.versionNumber);
        String temperatureControlVersion = sharedPreferences.getString("temperatureControlVersion", "V0.0.1.0");
        // Shows the stored temperature-control version, a fixed build tag and the app's
        // `SharedData.softwareVersion` after the layout caption.
        versionNumber.setText(versionNumber.getText() + "   " + temperatureControlVersion + "(Build2025.12.25.14.00 - " + SharedData.softwareVersion + ")");
        onlineUpdate = findViewById(R.id.onlineUpdate);
        systemUpgrade = findViewById(R.id.systemUpgrade);
        register = findViewById(R.id.register);
        editInstitutionName = findViewById(R.id.editInstitutionName);
        editInstitutionAddress = findViewById(R.id.editInstitutionAddress);

        // Fills the editable fields from preferences; they are refreshed again in `readSerialData`
        // after a successful registration.
        editInstitutionName.setText(sharedPreferences.getString("institutionName", ""));
        editInstitutionAddress.setText(sharedPreferences.getString("institutionAddress", ""));
    }


    @SuppressLint("SetTextI18n")
    private void listening() {
        // The update check runs on a new thread because `execute()` is a blocking network call,
        // which Android forbids on the main thread.
        onlineUpdate.setOnClickListener(v -> {
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    // A HEAD request fetches only headers; the version information is read from
                    // the Content-Disposition header, not from a body.
                    Request request = new Request.Builder()
                            .url(HttpUtil.serverUrl(SharedData.downloadUrl + SharedData.downloadFileName))
                            .head()//仅请求头
                            .build();
                    Response response = client.newCall(request).execute();
                    String contentDisposition = response.headers().get("Content-Disposition");
                    // Closes the response right away, since only the header value is needed and
                    // leaving it open would hold the connection.
                    response.close();

                    // A missing header counts the same as "not newer" and produces the
                    // not-detected prompt.
                    if (contentDisposition != null && StringUtil.compareAppVersion(contentDisposition, SharedData.softwareVersion)) {
                        // Message fields other than `what` are ignored by the handler for 263;
                        // only the 264 branch reads `obj` as text.
                        Message msg = handler.obtainMessage(HANDLER_WHAT[0], 1, 1, 1);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage(HANDLER_WHAT[1], 1, 1, Language.notDetectedVersion);
                        handler.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Posted to the handler so the prompt view is created on the main thread, not
                    // the worker thread.
                    handler.post(() -> ViewUtils.promptInfoView(AboutInstitutions.this, Language.networkError, View.INVISIBLE, -1));
                }
            }).start();
        });

        // Each failed check in this chain shows its own prompt: no drive, no file, unreadable
        // package, not a newer version, or a signature mismatch.
        systemUpgrade.setOnClickListener(v -> {
            // U盘升级
            if (USBUtil.getUSBStatus(AboutInstitutions.this)) {
                // The package is expected at the drive root under the same file name used for
                // online downloads.
                String externalPath = USBUtil.getExternalPath(AboutInstitutions.this) + "/" + SharedData.downloadFileName;
                File file = new File(externalPath);
                if (file.exists()) {
                    PackageInfo packageInfo = AboutInstitutions.this.getPackageManager().getPackageArchiveInfo(externalPath, 1);
                    // A null result means the system could not parse the file as an APK, so it is
                    // reported as an install error.
                    if (packageInfo != null) {
                        if (StringUtil.compareAppVersion(packageInfo.versionName, SharedData.softwareVersion)) {
                            if (isSignedLikeThisApp(externalPath)) {
                                new Install(AboutInstitutions.this).installApk(externalPath);
                            } else {
                                ViewUtils.promptInfoView(AboutInstitutions.this, Language.installError, View.INVISIBLE, -1);
                            }
                        } else {
                            ViewUtils.promptInfoView(AboutInstitutions.this, Language.notDetectedVersion, View.INVISIBLE, -1);
                        }
                    } else {
                        ViewUtils.promptInfoView(AboutInstitutions.this, Language.installError, View.INVISIBLE, -1);
                    }
                } else {
                    ViewUtils.promptInfoView(AboutInstitutions.this, Language.notInstallPackage, View.INVISIBLE, -1);
                }
            } else {
                ViewUtils.promptInfoView(AboutInstitutions.this, Language.pleaseInsertUSBDrive, View.INVISIBLE, -1);
            }
        });

        // Builds a non-cancelable register dialog prefilled from preferences; only the confirm and
        // cancel buttons close it.
        register.setOnClickListener(v -> {
            final View registerView = LayoutInflater.from(AboutInstitutions.this).inflate(R.layout.alert_register, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(AboutInstitutions.this);
            builder.setView(registerView);
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();
            dialog.setView(registerView, 0, 0, 0, 0);
            dialog.show();
            getWindow().getDecorView().setPadding(0, 0, 0, 0);

            Button cancel = registerView.findViewById(R.id.cancel);
            Button confirm = registerView.findViewById(R.id.confirm);
            EditText institutionName = registerView.findViewById(R.id.institutionName);
            EditText institutionAddress = registerView.findViewById(R.id.institutionAddress);
            EditText machineCode = registerView.findViewById(R.id.machineCode);
            EditText registerCode = registerView.findViewById(R.id.registerCode);

            institutionName.setText(sharedPreferences.getString("institutionName", ""));
            institutionAddress.setText(sharedPreferences.getString("institutionAddress", ""));
            machineCode.setText(sharedPreferences.getString("machineCode", ""));
            // The area code is stored as a hex string and parsed base 16, so a stored "1A" passes
            // 26; with none stored the default "0" passes 0.
            registerCode.setText(StringUtil.registrationCodeEncryption(sharedPreferences.getString("machineCode", ""), sharedPreferences.getString("institutionName", ""), Integer.parseInt(sharedPreferences.getString("areaCode", "0"), 16)));

            // Regenerates the code each time the name changes; machine code and area code still
            // come from preferences, not from the dialog fields.
            institutionName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    //根据注册码规则，生成注册码
                    String code = StringUtil.registrationCodeEncryption(sharedPreferences.getString("machineCode", ""), institutionName.getText().toString(), Integer.parseInt(sharedPreferences.getString("areaCode", "0"), 16));
                    registerCode.setText(code);
                }
            });

            cancel.setOnClickListener(v2 -> dialog.dismiss());

            confirm.setOnClickListener(v2 -> {
                // Stored in fields rather than locals so `readSerialData` can persist them once
                // the device confirms.
                name = institutionName.getText().toString();
                address = institutionAddress.getText().toString();
                machine = machineCode.getText().toString();
                code = registerCode.getText().toString();

                // A code of any length other than 8 returns silently and leaves the dialog open
                // for correction.
                if (code.length() != 8) {
                    return;
                }
                try {
                    // If sending throws, the dialog closes with a failure toast and no wait dialog
                    // is shown.
                    SerialPortUtil.register(name, address, code);
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), Language.registeredFail, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                // Kept in `registerDialog` so the serial reply handler can dismiss it.
                registerDialog = ViewUtils.promptWaitInfoView(AboutInstitutions.this, Language.registering);
            });
        });
    }

    /**
     * 读取串口信息
     *
     * @param data 串口接收到的原始数据
     */
    private void readSerialData(String data){
        // The parsed frame is read as a hex string: characters 8–10 hold the command byte, 12–14
        // the parameter size and 14–16 the first parameter byte.
        String info = StringUtil.analyticalData(data);
        try {
            SerialPortUtil.processingData(info);
        } catch (SerialPortException e) {
            // A processing error is only logged; parsing below still runs on the same string.
            e.printStackTrace();
        }
        byte commandByte = (byte) Integer.parseInt(info.substring(8, 10), 16);
        // Any parsed reply clears the wait dialog, whatever its command.
        if (registerDialog != null) registerDialog.dismiss();
        if (commandByte == (byte) 0x09) {//注册
            int parameterSize = Integer.parseInt(info.substring(12, 14), 16);
            // Size 0 is the register acknowledgement; status 1 or 2 counts as success and any
            // other value as failure.
            if (parameterSize == 0) {
                int status = Integer.parseInt(info.substring(14, 16), 16);
                if (status == 1 || status == 2) {
                    // Each key is committed synchronously in its own editor, so the values are on
                    // disk before the follow-up read is requested.
                    sharedPreferences.edit().putString("institutionName", name).commit();
                    sharedPreferences.edit().putString("institutionAddress", address).commit();
                    sharedPreferences.edit().putString("machineCode", machine).commit();
                    Toast.makeText(getApplicationContext(), Language.registeredSuccess, Toast.LENGTH_SHORT).show();
                    editInstitutionName.setText(name);
                    editInstitutionAddress.setText(address);

                    //主动读取注册信息
                    SerialPortUtil.readRegistrationInfo((byte) 0x03);
                } else {
                    Toast.makeText(getApplicationContext(), Language.registeredFail, Toast.LENGTH_SHORT).show();
                }
            } else if (parameterSize == 3) {
                // The length comes from the byte at 14–16, counted as bytes and doubled into hex
                // characters; a value of 3 gives substring(16, 22), six hex characters.
                String areaCode = info.substring(16, 16 + Integer.parseInt(info.substring(14, 16), 16) * 2);
                Log.i(TAG,"区域码====>"+areaCode);
                // Stored as hex text; the register dialog later parses it base 16 into the code
                // generator.
                sharedPreferences.edit().putString("areaCode", areaCode).commit();
                //上传设备数据
                HttpUtil httpUtil = new HttpUtil("https://manage.devices.example:9091/receive/biochemistry/receiveUploadData", AboutInstitutions.this);
                httpUtil.uploadDeviceData(sharedPreferences);
            }
        }
    }


    @Override
    public void onSuccess() {

    }

    @Override
    public void onSuccess(Map<String, Object> response) {

    }

    @Override
    public void onError(String errorMsg) {

    }

    /**
     * 下载成功
     */
    @Override
    public void downloadSuccess(String fileName) {
        // 下载成功后安装APK
        if (isSignedLikeThisApp(fileName)) {
            new Install(AboutInstitutions.this).installApk(fileName);
        } else {
            ViewUtils.promptInfoView(AboutInstitutions.this, Language.installError, View.INVISIBLE, -1);
        }
    }

    /**
     * 判断安装包与本应用包名和签名是否一致
     */
    @SuppressLint("PackageManagerGetSignatures")
    private boolean isSignedLikeThisApp(String apkPath) {
        // Returns true only when the archive is readable, carries at least one signature, has this
        // app's package name and has a signature array equal element by element, in order, to the
        // installed one.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to look up this app's own package info is treated as a mismatch.
            return false;
        }
    }

    /**
     * 下载失败
     */
    @Override
    public void downloadFailed(String errorMsg) {
        // Any download failure shows a single generic prompt; the message text received is not
        // displayed.
        ViewUtils.promptInfoView(AboutInstitutions.this, Language.downloadError, View.INVISIBLE, -1);
    }


    /**
     * 消息监听
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 263://升级通知
                    ViewUtils.promptInfoView(AboutInstitutions.this, Language.whetherUpgrade, View.VISIBLE, 3);
                    break;
                case 261://串口接收
                    // Serial replies arrive with the raw data in `obj`, converted to text for
                    // parsing.
                    readSerialData(msg.obj.toString());
                    break;
                case 264://网络错误
                    // The 264 message carries its prompt text in `obj`.
                    ViewUtils.promptInfoView(AboutInstitutions.this, msg.obj.toString(), View.INVISIBLE, -1);
                    break;
            }
        }
    };


}
