/*
 * Runs the settings screen of the instrument: storage space, sensor switch, display language, log
 * upload, halogen lamp records and firmware upgrade of a detection board. Button listeners open
 * dialogs whose choices go into the "config" preferences or into the biochemical.config JSON file
 * under the public documents folder. A board upgrade is a serial exchange driven by the handler.
 * It sends a ready package, then each boot package answered by a reply, then a success package,
 * and after a 2 s pause repeats the same steps for the arm image. Upload results come back through
 * the FileCall callbacks and are shown as toasts.
 */
package com.prinono.biochemical.mainProgram.setting;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.file.FileCall;
import com.prinono.biochemical.utils.file.FileUtils;
import com.prinono.biochemical.utils.serialPort.SerialPortException;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.utils.upgrade.HardwareUpgrade;
import com.prinono.biochemical.utils.usb.USBUtil;
import com.prinono.biochemical.view.ViewUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the FileCall callback passed to FileUtils.uploadFile, so uploadSuccess and uploadFail
 * below report upload results to this screen.
 */
public class SystemSetting extends BaseActivity implements FileCall {
    private final String TAG = "SystemSettingPage";

    private Button dataSettingBtn;
    private TextView systemResidueSpace, percentage, halogenLampLifespan;
    private Button languageBtn;
    private Button uploadLog;
    private Button detectionBoardUpgrade;
    private Button cleanData;
    private Button confirm;
    private ToggleButton sensor;//传感器开关
    private Button halogenLampReset, halogenLampReplacementTime;
    private SharedPreferences sharedPreferences;

    private String[] allFilePath;  //存放路径下的所有文件路径
    private Cursor cursor = null;


    /**
     * Copied from the progress bar's own maximum each time an upgrade dialog opens.
     */
    private int progressBarMax = 0;  //进度条最大值
    /**
     * Shared between the UI thread and the animation threads started for each upgrade reply; it is
     * reset to 0 when a new upgrade dialog opens.
     */
    private int progress = 0; //下载进度
    private String fileName = "";

    /**
     * Message code for the toast text sent by uploadSuccess and uploadFail; handleMessage shows
     * msg.obj for this code.
     */
    private final int LOG = 259;//上传文件code标识


    private ProgressBar progressBar;//下载进度展示条

    /**
     * Index of the board picked in the upgrade dialog, and also the index into
     * SharedData.upgradePath. -1 means nothing is picked, and Confirm then does nothing.
     */
    private int deviceIndex = -1;         //设备编号
    private List<byte[]> armList = new ArrayList<>();       //arm升级包列表
    private List<byte[]> bootList = new ArrayList<>();      //boot升级包列表
    /**
     * Number of packages already sent in the current stage. After package k goes out with sequence
     * number k, list.get(upgradeIndex) is the next unsent one, and upgradeIndex == size means all
     * were sent.
     */
    private int upgradeIndex = 0;         //当前传输第几包安装包
    /**
     * 0 while the boot image is sent and 1 while the arm image is sent; the replies choose
     * bootList or armList from it.
     */
    private int upgradeMode = 0;          //升级模式
    private String armMD5 = "";           //主程序MD5
    private String bootMD5 = "";          //boot程序MD5

    /**
     * Kept as a field so the serial replies that end or fail an upgrade can close the progress
     * dialog.
     */
    private AlertDialog upgradeDialog = null;   //升级进度弹框

    /**
     * Preference keys for the stored board version strings, in the same order as R.array.device;
     * the upgrade dialog reads entry i for device i.
     */
    private String[] hardwareVersion = {"temperatureControlVersion", "turntableVersion", "pipettVersion", "holeVersion", "gatherVersion"};

    private final int[] languages = {0, 1, 2, 4, 5, 6, 8, 9, 10};  //Language.getLocale所映射的语言
    /**
     * Code of the chosen language. It is only written to preferences when the main Confirm button
     * is pressed.
     */
    private int language;                 //所选语言

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_setting);
        MyApplication.getInstance().addActivity(this);
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        initControl();
        listening();
        //初始化串口数据接受消息队列
        SerialPortUtil.initReceiveHandler(handler, null, null);

        // Other classes read the same "config" preferences through this shared static.
        SharedData.sharedPreferences = sharedPreferences;

        //查询硬件版本号
        new Thread(() -> {
            // Asks each of the five boards for its version on a background thread, 300 ms apart.
            // Board 0 gets a different second argument from boards 1 to 4; the replies arrive
            // through the serial handler.
            for (int i = 0; i < 5; i++) {
                SerialPortUtil.readHardwareVersion((byte) i, i == 0 ? (byte) 0x07 : (byte) 0x08);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }).start();

        //查询卤素灯寿命
        queryHalogenLampLifespan();
    }

    private void initControl() {
        systemResidueSpace = findViewById(R.id.systemResidueSpace);//系统剩余空间
        // Percentage of free space on the data partition, computed once when the screen opens.
        String storageFileSize = getStorageFileSize(Environment.getDataDirectory().getPath());//系统剩余空间百分比
        systemResidueSpace.setText(storageFileSize);

        dataSettingBtn = findViewById(R.id.dataSettingBtn);  //数据设置
        uploadLog = findViewById(R.id.uploadLog);//上传日志
        detectionBoardUpgrade = findViewById(R.id.detectionBoardUpgrade);//检测板升级
        cleanData = findViewById(R.id.cleanData);//数据清除
        languageBtn = findViewById(R.id.languageBtn);//语言设置
        confirm = findViewById(R.id.confirm);//确认
        sensor = findViewById(R.id.sensor);//传感器开关

        halogenLampLifespan = findViewById(R.id.halogenLampLifespan); //卤素灯寿命
        halogenLampReset = findViewById(R.id.halogenLampReset);        //卤素灯重置
        halogenLampReplacementTime = findViewById(R.id.halogenLampReplacementTime); //卤素灯更换时间

        // Defaults to on when no sensor value is stored yet.
        sensor.setChecked(sharedPreferences.getBoolean("sensor", true));//初始化传感器开关状态
        language = sharedPreferences.getInt("language", 0);
    }

    private void listening() {
        // Only shows the Language.updateDate prompt; no setting is changed here.
        dataSettingBtn.setOnClickListener(v -> {
            ViewUtils.promptInfoView(this, Language.updateDate, 0, 0);
        });

        //上传日志
        uploadLog.setOnClickListener(v -> {
            uploadLog();
        });

        //检测板升级
        detectionBoardUpgrade.setOnClickListener(v -> {
            // Clears any choice left over from an earlier dialog and always starts an upgrade with
            // the boot stage.
            deviceIndex = -1;
            upgradeMode = 0;

            //升级弹框
            String[] device = getResources().getStringArray(R.array.device);
            View view = LayoutInflater.from(SystemSetting.this).inflate(R.layout.alert_logfile, null);

            //单选组件
            RadioGroup radioGroup = view.findViewById(R.id.radioGroupId);
            // Labels each board as its name followed by its stored version, or the name alone when
            // no version is stored. Index i is used in hardwareVersion, so the device array may
            // not be longer than that array.
            for (int i = 0; i < device.length; i++) {
                String hardwareVersionStr = this.hardwareVersion[i];
                String version = sharedPreferences.getString(hardwareVersionStr, "");
                RadioButton radioButton = new RadioButton(SystemSetting.this);
                radioButton.setTextColor(Color.BLACK);
                radioButton.setText(device[i] + version);
                radioButton.setTextSize(36);
                radioGroup.addView(radioButton);
            }
            //设置监听
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // The checked id is not used. The loop scans the children instead, so deviceIndex
                // becomes the position of the checked button, matching the order of the device
                // array.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton.isChecked()) {
                        System.out.println(radioButton.getText().toString());
                        deviceIndex = i;
                    }
                }

            });

            AlertDialog.Builder builder = new AlertDialog.Builder(SystemSetting.this);
            builder.setView(view);
            // Not cancelable, so the dialog only closes through Confirm or Cancel, and both keep
            // deviceIndex consistent.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);
            dialog.show();
            TextView title = view.findViewById(R.id.title);
            title.setText(Language.detectionBoardUpgrade);
            //按钮容器
            Button confirm = view.findViewById(R.id.confirm);
            Button cancel = view.findViewById(R.id.cancel);

            //监听事件
            cancel.setOnClickListener(v2 -> {
                deviceIndex = -1;
                dialog.dismiss();
            });

            //Confirm按钮触发升级
            confirm.setOnClickListener(v3 -> {
                dialog.dismiss();
                // Without a board choice, Confirm only closes the dialog.
                if (deviceIndex != -1) {
                    //查看U盘是否有升级文件
                    if (USBUtil.getUSBStatus(SystemSetting.this)) {
                        String path = USBUtil.getExternalPath(SystemSetting.this);
                        // Both image paths are built from the USB drive root plus the board's
                        // folder in SharedData.upgradePath. A null map makes the code stop with
                        // the missing file prompt before any serial traffic starts.
                        Map<String, String> upgradeHexStr = HardwareUpgrade.getUpgradeHexStr(path + SharedData.upgradePath[deviceIndex] + "LPC1756.bin", path + SharedData.upgradePath[deviceIndex] + "LPC1756_BOOT.bin");
                        if (null == upgradeHexStr) {
                            ViewUtils.promptInfoView(this, Language.lackUpgradeFile, View.INVISIBLE, -1);
                            return;
                        }
                        //升级进度UI
                        View viewUpgrade = LayoutInflater.from(SystemSetting.this).inflate(R.layout.alert_progress_bar, null);
                        percentage = viewUpgrade.findViewById(R.id.percentage);
                        progressBar = viewUpgrade.findViewById(R.id.progressBar);
                        // Progress updates later count toward this maximum; the counter itself
                        // restarts at 0 for every upgrade.
                        progressBarMax = progressBar.getMax();
                        progress = 0;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SystemSetting.this);
                        alertDialog.setView(viewUpgrade);
                        alertDialog.setCancelable(false);
                        upgradeDialog = alertDialog.create();
                        upgradeDialog.setView(viewUpgrade, 0, 0, 0, 0);
                        upgradeDialog.show();

                        byte[] upgradeBytes = StringUtil.hexStringToBytes(upgradeHexStr.get("LPC1756"));
                        byte[] upgradeBootBytes = StringUtil.hexStringToBytes(upgradeHexStr.get("LPC1756_BOOT"));

                        //数据分包
                        armMD5 = upgradeHexStr.get("armMD5");
                        // Package count is the image length divided by 1024, rounded to two
                        // decimals, then rounded up. For example, 2500 bytes gives 2.44140625,
                        // then 2.44, then 3 packages.
                        armList = HardwareUpgrade.dataSubpackage(upgradeBytes, (int) Math.ceil(new BigDecimal(upgradeBytes.length).divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP).doubleValue()));
                        bootMD5 = upgradeHexStr.get("bootMD5");
                        // The boot image is split the same way. Both lists and MD5 values are set
                        // before the ready package goes out, because replies to it read them.
                        bootList = HardwareUpgrade.dataSubpackage(upgradeBootBytes, (int) Math.ceil(new BigDecimal(upgradeBootBytes.length).divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP).doubleValue()));

                        //发送预备包
                        HardwareUpgrade.sendReadyPackage(deviceIndex, upgradeMode);
                    } else {
                        ViewUtils.promptInfoView(this, Language.pleaseInsertUSBDrive, View.INVISIBLE, -1);
                    }


                }

            });

        });

        //数据清除
        cleanData.setOnClickListener(v -> {
            ViewUtils.promptInfoView(this, Language.restoreFactorySetting, View.VISIBLE, 1);
        });

        //语言设置
        languageBtn.setOnClickListener(v -> {
            // Reuses the log file dialog layout with the title changed to the language string.
            View view = LayoutInflater.from(SystemSetting.this).inflate(R.layout.alert_logfile, null);
            ((TextView) view.findViewById(R.id.title)).setText(R.string.language);
            RadioGroup radioGroup = view.findViewById(R.id.radioGroupId);
            for (int number : languages) {
                // Each language is named in itself, e.g. 中文, English.
                Locale locale = Language.getLocale(number);
                RadioButton radioButton = new RadioButton(SystemSetting.this);
                radioButton.setTextColor(Color.BLACK);
                radioButton.setText(locale.getDisplayLanguage(locale));
                radioButton.setTextSize(36);
                radioGroup.addView(radioButton);
                // Pre-checks the stored language so the current choice is visible when the dialog
                // opens.
                radioButton.setChecked(number == language);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(SystemSetting.this);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            view.findViewById(R.id.cancel).setOnClickListener(v1 -> dialog.dismiss());
            view.findViewById(R.id.confirm).setOnClickListener(v1 -> {
                // The position of the checked button maps back through the languages array. For
                // example, the fifth button gives languages[4], which is 5. The value is only kept
                // in memory until the main Confirm is pressed.
                language = languages[radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()))];
                dialog.dismiss();
            });
        });

        //确认
        confirm.setOnClickListener(v -> {
            // Stores the chosen language; CustomContextWrapper shows the program in it from the
            // next start.
            sharedPreferences.edit().putInt("language", language).commit();
        });

        //传感器
        sensor.setOnClickListener(v -> {
            // The stored value, not the toggle's checked state, decides the dialog text and the
            // result. The click has already flipped the toggle on screen.
            boolean originalSwitch = sharedPreferences.getBoolean("sensor", true);
            View view = LayoutInflater.from(SystemSetting.this).inflate(R.layout.alert_prompt, null);
            Button cancel = view.findViewById(R.id.cancel);
            Button confirm = view.findViewById(R.id.confirm);
            TextView content = view.findViewById(R.id.content);//提示内容
            content.setText(originalSwitch ? Language.offSensor : Language.openSensor);//运行检测时是否打开传感器
            AlertDialog.Builder builder = new AlertDialog.Builder(SystemSetting.this);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);//左，上，右，下
            dialog.show();
            //取消
            cancel.setOnClickListener(v1 -> {
                // Cancel puts the toggle back to the stored state, undoing the flip from the
                // click.
                sensor.setChecked(originalSwitch);
                dialog.dismiss();
            });

            //确认
            confirm.setOnClickListener(v13 -> {
                // Confirm keeps the toggled state and stores it with commit, so the write finishes
                // before the dialog closes.
                sensor.setChecked(!originalSwitch);
                sharedPreferences.edit().putBoolean("sensor", !originalSwitch).commit();//传感器开关
                dialog.dismiss();
            });
        });

        //重置卤素灯
        halogenLampReset.setOnClickListener(v -> {
            View view = LayoutInflater.from(SystemSetting.this).inflate(R.layout.alert_prompt, null);
            Button confirm = view.findViewById(R.id.confirm);//确认
            Button cancel = view.findViewById(R.id.cancel);//取消
            TextView content = view.findViewById(R.id.content);//提示内容
            content.setText(Language.doYouWantToResetHalogenLamp);//您是否确认重置卤素灯？

            AlertDialog.Builder builder = new AlertDialog.Builder(SystemSetting.this);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);//左，上，右，下
            dialog.show();
            //取消
            cancel.setOnClickListener(v1 -> {
                dialog.dismiss();
            });

            //确认
            confirm.setOnClickListener(v12 -> {
                // Resetting the lamp rewrites the shared config file: it sets the hour count to 0,
                // appends a timestamp to the replacement history and refreshes the shown lifespan.
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/biochemical.config";
                File file = new File(filePath);
                Map<String, Object> biochemicalConfig = FileUtils.readJsonFromFile(file);

                //重置更换卤素灯时间
                biochemicalConfig.put("hour", 0);

                //更换时间记录
                List<String> replaceHalogenLampTime;
                // A config with no history yet starts a new list; otherwise new times are appended
                // to the existing list.
                if (null == biochemicalConfig.get("replaceHalogenLampTime")) {
                    replaceHalogenLampTime = new ArrayList<>();
                } else {
                    replaceHalogenLampTime = (List<String>) biochemicalConfig.get("replaceHalogenLampTime");
                }
                // Time in local time with seconds. It is also the text shown by the replacement
                // time dialog.
                replaceHalogenLampTime.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                biochemicalConfig.put("replaceHalogenLampTime", replaceHalogenLampTime);

                //写入文件
                FileUtils.writeFile(file, JsonUtil.parseMapToJson(biochemicalConfig));
                //查询卤素灯寿命
                queryHalogenLampLifespan();
                // The lifespan text is refreshed before the dialog closes, so the new value of
                // 5000 shows at once.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), Language.resetSuccessful, Toast.LENGTH_SHORT).show();
            });
        });

        //卤素灯更换时间
        halogenLampReplacementTime.setOnClickListener(v -> {
            View view = LayoutInflater.from(SystemSetting.this).inflate(R.layout.alert_halogen_lamp, null);
            Button confirm = view.findViewById(R.id.confirm);//确认
            ListView listView = view.findViewById(R.id.resetRecord);

            // Reads the same config file as the reset dialog and lists its replacement times in
            // the order they were saved.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/biochemical.config";
            File file = new File(filePath);
            Map<String, Object> biochemicalConfig = FileUtils.readJsonFromFile(file);

            //更换时间记录
            List<String> replaceHalogenLampTime;
            if (null == biochemicalConfig.get("replaceHalogenLampTime")) {
                replaceHalogenLampTime = new ArrayList<>();
            } else {
                replaceHalogenLampTime = (List<String>) biochemicalConfig.get("replaceHalogenLampTime");
            }
            // Each record is shown in the reset_record layout's record text view; an empty list
            // shows an empty dialog.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.reset_record, R.id.record, replaceHalogenLampTime);
            listView.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(SystemSetting.this);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);//左，上，右，下
            dialog.show();

            confirm.setOnClickListener(v12 -> {
                dialog.dismiss();
            });
        });
    }

    //解析串口指令
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles two message codes: LOG for upload result toasts and 261 for serial upgrade
            // data. Other codes are ignored.
            String hexStr = "";
            switch (msg.what) {
                case LOG:
                    hexStr = msg.obj.toString();
                    Toast.makeText(SystemSetting.this, hexStr, Toast.LENGTH_LONG).show();
                    break;
                // Message code the serial port receive handler set in onCreate uses for incoming
                // data. The payload is passed on as a hex string.
                case 261://串口升级指令
                    hexStr = msg.obj.toString();
                    readSerialData(hexStr);
                    break;
            }
        }
    };

    //读取串口指令
    private void readSerialData(String hexStr) {
        Log.i(TAG, "接受到串口信息: " + hexStr);
        // The rest of the method works on the string returned by analyticalData; the positions
        // below index into that result.
        hexStr = StringUtil.analyticalData(hexStr);

        try {
            // A SerialPortException is only printed, so a bad frame still reaches the id check
            // below.
            SerialPortUtil.processingData(hexStr);
        } catch (SerialPortException e) {
            e.printStackTrace();
        }

        // Hex characters 8 and 9 hold the frame id. Only id 10, for example "0A", carries upgrade
        // replies; other ids are only passed to processingData.
        int id = Integer.parseInt(hexStr.substring(8, 10), 16);
        if (id == 10) {
            String command = hexStr.substring(10, 12);
            int commandId = Integer.parseInt(command, 16);
            switch (commandId) {
                case 0:

                    new Thread(() -> {
                        // Animates up to two steps. Starting from progress p, the first pass shows
                        // p+1; the next check increments again and stops, leaving the counter at
                        // p+2. The loop also stops at 99, so the bar does not reach 100 before the
                        // end.
                        int loop = progress + 1;
                        while (progress < 99) {
                            if (progress++ >= loop) break;
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> {
                                percentage.setText(progress + "%");
                            });
                            progressBar.setProgress(progress);
                        }

                    }).start();
                    //准备就绪
                    upgradeIndex = 0; //升级包下标归零
                    // Command 0 means the board is ready for the current stage. Sending restarts
                    // at the first package of the stage's list, with sequence number 1.
                    byte[] data = upgradeMode == 0 ? bootList.get(0) : armList.get(0);
                    // The pre-increment makes the sequence number sent one-based, and afterwards
                    // upgradeIndex points at the next package.
                    HardwareUpgrade.sendDataPackage(deviceIndex, upgradeMode, ++upgradeIndex, data.length, data);
                    break;
                case 1:
                    //擦除完成
                    new Thread(() -> {
                        int loop = progress + 1;
                        while (progress < 100) {
                            if (progress++ >= loop) break;
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> {
                                percentage.setText(progress + "%");
                            });
                            progressBar.setProgress(progress);
                        }
                    }).start();
                    //发送下一包数据
                    byte[] stream = null;
                    if (upgradeMode == 0) {
                        // Command 1 acknowledges a package. Once the index equals the list size,
                        // every package was sent, so the success package goes out instead of data.
                        if (bootList.size() == upgradeIndex) {
                            successPackage(bootList, bootMD5);
                            return;
                        }
                        // The next package is sent with sequence number upgradeIndex+1. For
                        // example, with 3 packages the replies after packages 1 and 2 send
                        // packages 2 and 3, and the reply after 3 sends the success package.
                        stream = bootList.get(upgradeIndex);
                    } else {
                        if (armList.size() == upgradeIndex) {
                            successPackage(armList, armMD5);
                            return;
                        }
                        stream = armList.get(upgradeIndex);
                    }

                    HardwareUpgrade.sendDataPackage(deviceIndex, upgradeMode, ++upgradeIndex, stream.length, stream);
                    break;

                case 2:
                    // Commands 2 to 5, 7 and 8 each end the upgrade: they close the progress
                    // dialog and show their own error prompt.
                    if (null != upgradeDialog) upgradeDialog.dismiss();
                    ViewUtils.promptInfoView(this, Language.dataPacketWriteFail, View.INVISIBLE, -1);
                    break;
                case 3:
                    if (null != upgradeDialog) upgradeDialog.dismiss();
                    ViewUtils.promptInfoView(this, Language.upgradeFail, View.INVISIBLE, -1);
                    break;
                case 4:
                    if (null != upgradeDialog) upgradeDialog.dismiss();
                    ViewUtils.promptInfoView(this, Language.upgradeError, View.INVISIBLE, -1);
                    break;
                case 5:
                    if (null != upgradeDialog) upgradeDialog.dismiss();
                    ViewUtils.promptInfoView(this, Language.verificationFAIL, View.INVISIBLE, -1);
                    break;
                case 6:
                    // Command 6 ends a stage. After boot (mode 0), a thread waits 2 s, switches to
                    // mode 1 and sends a new ready package so the arm image follows. After arm,
                    // the upgrade is finished.
                    if (upgradeMode == 0) {
                        new Thread(() -> {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            //发送预备包
                            upgradeMode = 1;
                            HardwareUpgrade.sendReadyPackage(deviceIndex, upgradeMode);
                        }).start();
                    } else {
                        new Thread(() -> {
                            // Steps the bar one point every 50 ms until it reaches 100, starting
                            // from wherever the counter stopped.
                            while (++progress <= 100) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                handler.post(() -> {
                                    percentage.setText(progress + "%");
                                });
                                progressBar.setProgress(progress);
                            }
                        }).start();


                        // The dialog closes and the success prompt shows right away, while the
                        // animation thread is still counting.
                        if (null != upgradeDialog) upgradeDialog.dismiss();
                        ViewUtils.promptInfoView(this, Language.deviceUpgradeSuccess, View.INVISIBLE, -1);
                    }
                    break;
                case 7:
                    if (null != upgradeDialog) upgradeDialog.dismiss();
                    ViewUtils.promptInfoView(this, Language.upgradeTypeError, View.INVISIBLE, -1);
                    break;
                case 8:
                    if (null != upgradeDialog) upgradeDialog.dismiss();
                    ViewUtils.promptInfoView(this, Language.armDoesNotExist, View.INVISIBLE, -1);
                    break;
            }
        }
    }

    //查询卤素灯寿命
    private void queryHalogenLampLifespan() {
        // Uses the same config file as the lamp reset; its "hour" entry holds the hours used.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/biochemical.config";
        File file = new File(filePath);
        Map<String, Object> biochemicalConfig = FileUtils.readJsonFromFile(file);
        // Expects an "hour" entry; any number form that Double.parseDouble accepts works, such as
        // 12 or 12.5.
        String used = biochemicalConfig.get("hour").toString();//已使用时间
        double usedHours = Double.parseDouble(used);
        // Shows 5000 minus the used hours. For example, an hour value of 1234.5 shows "3765.5"; a
        // count above 5000 shows a negative number.
        halogenLampLifespan.setText(getString(R.string.halogenLampLifespan, String.valueOf(5000 - usedHours)));
    }

    /**
     * 发送升级成功包
     *
     * @param list 升级包列表
     * @param md5  升级程序MD5
     */
    private void successPackage(List<byte[]> list, String md5) {
        //计算包长度
        int len = 0;
        // Total image length is the sum of package sizes, for example 1024 + 1024 + 452 = 2500, so
        // it equals the length of the image before splitting.
        for (int i = 0; i < list.size(); i++) {
            len += list.get(i).length;
        }

        //组装发送包数据内容
        byte[] data = new byte[20];
        // The success payload is 20 bytes: the length at offsets 0 to 3 and the MD5 from offset 4.
        // A 32-character hex MD5 fills the remaining 16 bytes.
        byte[] dataLengthArr = SerialPortUtil.intToByteArray(len);
        byte[] md5Bytes = StringUtil.hexStringToBytes(md5);
        // Copies as many bytes as intToByteArray returns, starting at offset 0; the MD5 copy then
        // starts at offset 4.
        System.arraycopy(dataLengthArr, 0, data, 0, dataLengthArr.length);
        System.arraycopy(md5Bytes, 0, data, 4, md5Bytes.length);
        // The payload goes out with the current upgradeMode, so the board can tell the boot stage
        // from the arm stage.
        HardwareUpgrade.sendSuccessPackage(deviceIndex, upgradeMode, data);
    }

    /**
     * 获取存储空间剩余百分比
     */
    private String getStorageFileSize(String mPath) {
        StatFs statFs = new StatFs(mPath);
        //Block的size
        long blockSize = statFs.getBlockSizeLong();
        //Block总数
        long totalBlocks = statFs.getBlockCountLong();
        //Block剩余数
        long availableBlocks = statFs.getAvailableBlocksLong();
        long totalStorage = 0;
        long availableStorage = 0;
        // Above API 24, both block size and block counts are divided by 1024. Only the ratio is
        // returned, so the scaling cancels out. For example, 4096-byte blocks with 1,000,000
        // total and 250,000 free give 4*976=3904 and 4*244=976, which is 25%.
        long divideSdk = Build.VERSION.SDK_INT > 24 ? 1024 : 1;
        totalStorage = blockSize / divideSdk * (totalBlocks / divideSdk);
        availableStorage = blockSize / divideSdk * (availableBlocks / divideSdk);
        // The cast drops the fraction instead of rounding, so 25.9 shows "25%". A total of 0 gives
        // NaN, which the int cast turns into 0, so it shows "0%".
        return (int) (((float) availableStorage / totalStorage) * 100) + "%";
    }

    private void uploadLog() {
        // Clears any folder picked in an earlier dialog, so Confirm does nothing until a folder is
        // checked again.
        fileName = "";
        List<String> allFolderNames = FileUtils.getAllFolderNames(FileUtils.LOGS_PATH); //获取logs目录下所有文件夹名称
        System.out.println("所有文件夹-->" + allFolderNames);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the names are sorted first; the reverse below then lists them in
            // descending name order.
            Collections.sort(allFolderNames); //排序
        }

        Collections.reverse(allFolderNames);//倒序
        if (allFolderNames != null) {
            View view = LayoutInflater.from(SystemSetting.this).inflate(R.layout.alert_logfile, null);
            //单选组件
            RadioGroup radioGroup = view.findViewById(R.id.radioGroupId);
            for (String tmp : allFolderNames) {
                RadioButton radioButton = new RadioButton(SystemSetting.this);
                radioButton.setTextColor(Color.BLACK);
                radioButton.setText(tmp);
                radioButton.setTextSize(36);
                radioGroup.addView(radioButton);
            }
            //设置监听
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    if (radioButton.isChecked()) {
                        System.out.println(radioButton.getText().toString());
                        // The text of the checked button is the folder name; the same name is used
                        // to build the paths for zipping.
                        fileName = radioButton.getText().toString();
                    }
                }

            });

            AlertDialog.Builder builder = new AlertDialog.Builder(SystemSetting.this);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();


            //按钮容器
            Button confirm = view.findViewById(R.id.confirm);
            Button cancel = view.findViewById(R.id.cancel);

            //监听事件
            cancel.setOnClickListener(v -> dialog.dismiss());

            confirm.setOnClickListener(v -> {
                Log.i("需要上传的文件: ", fileName);
                // Without a chosen folder, Confirm leaves the dialog open and does nothing.
                if ("".equals(fileName)) return;

                // The archive is written next to the folder, in the logs directory, with the
                // folder name plus ".zip".
                String outputZipFilePath = FileUtils.LOGS_PATH + "/" + fileName + ".zip";
                try {
                    // If zipping fails, the dialog closes with the upload failure prompt and no
                    // upload is attempted.
                    FileUtils.zipFolder(FileUtils.LOGS_PATH + "/" + fileName, outputZipFilePath);
                    Log.i("文件路径", outputZipFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    ViewUtils.promptInfoView(this, Language.uploadFail, View.INVISIBLE, -1);
                    return;
                }

                // The upload reports back through this activity's FileCall methods. The dialog
                // closes right away, without waiting for the result.
                FileUtils.uploadFile(outputZipFilePath, "https://logs.example:9091/receive/biochemistry/uploadLog", SystemSetting.this, sharedPreferences);
                dialog.dismiss();
            });
        }
    }

    @Override
    public void uploadSuccess() {
        // The result goes through the handler, so the toast is shown on the handler's thread
        // whatever thread makes this call.
        Message message = handler.obtainMessage(LOG, 1, 1, Language.uploadSuccess);//通知UI线程
        handler.sendMessage(message);

    }

    @Override
    public void uploadFail() {
        // Same path as uploadSuccess, with the failure text as the toast message.
        Message message = handler.obtainMessage(LOG, 1, 1, Language.uploadFail);//通知UI线程
        handler.sendMessage(message);
    }

}
