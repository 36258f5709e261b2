/*
 * Edits and saves LIS communication settings: auto-upload switch, contact method (UDP, TCP or
 * WIFI), local and remote IP and port, all kept in the "config" preferences. A dialog changes the
 * chosen method only in memory; the save button validates port, Wi-Fi state and remote IPv4, then
 * commits every field. For TCP or WIFI, saving also replaces the shared `SharedData.tcpClient`
 * with a new connection to the saved address and port.
 */
package com.prinono.biochemical.mainProgram.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.networkTransmission.NetWork;
import com.prinono.biochemical.utils.networkTransmission.TCPClient;
import com.prinono.biochemical.view.ViewUtils;

public class LISSetting extends BaseActivity {

    private final String TAG = "LISSetting";//LIS设置界面
    private ToggleButton autoUploadSwitch;//自动上传结果
    private Button selectWay;//选择联系方式
    private Button save;//保存按钮
    private EditText localIp;//本机IP
    private EditText remoteIp;//远程IP
    private EditText port;//上位机端口

    /**
     * Holds the method picked in the dialog until save; it starts from the stored value,
     * defaulting to "UDP".
     */
    private String contactMethod;//选择的联系方式
    private SharedPreferences sharedPreferences;//本地存储

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_lis);

        MyApplication.getInstance().addActivity(this);

        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        // Each time the screen opens, a detected device IP overwrites the stored local IP, so the
        // field shows the current address; when none is detected the stored value is kept.
        String ip = NetWork.getIP(LISSetting.this);
        if (ip != null) {
            sharedPreferences.edit().putString("localIp", ip).commit();
        }
        initControl();
        listening();

        // Publishes the preferences instance for other code that reads it through `SharedData`.
        SharedData.sharedPreferences = sharedPreferences;
    }

    /**
     * 初始化组件
     */
    private void initControl() {
        autoUploadSwitch = findViewById(R.id.autoUploadSwitch);
        // Auto-upload is on by default when nothing has been saved.
        autoUploadSwitch.setChecked(sharedPreferences.getBoolean("autoUploadSwitch", true));
        selectWay = findViewById(R.id.selectWay);
        contactMethod = sharedPreferences.getString("contactMethod", "UDP");
        selectWay.setText(contactMethod);
        save = findViewById(R.id.save);
        localIp = findViewById(R.id.localIp);
        localIp.setText(sharedPreferences.getString("localIp", "192.168.1.123"));
        remoteIp = findViewById(R.id.remoteIp);
        remoteIp.setText(sharedPreferences.getString("remoteIp", "192.168.1.111"));
        port = findViewById(R.id.port);
        // The port is stored as an int, unlike the IPs, which are strings.
        int savedPort = sharedPreferences.getInt("port", 6601);
        port.setText(String.valueOf(savedPort));
    }

    private void listening() {
        //选择联系方式
        selectWay.setOnClickListener(v -> {
            final View settingView = LayoutInflater.from(LISSetting.this).inflate(R.layout.alert_communication, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(LISSetting.this);
            builder.setView(settingView);
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();
            dialog.setView(settingView, 0, 0, 0, 0);
            dialog.show();

            RadioGroup radioGroupId = settingView.findViewById(R.id.radioGroupId);
            RadioButton udp = settingView.findViewById(R.id.udp);
            RadioButton tcp = settingView.findViewById(R.id.tcp);
            RadioButton wifi = settingView.findViewById(R.id.wifi);
            Button save = settingView.findViewById(R.id.save);

            // Preselects the radio button for the current method; a stored value matching none of
            // the three leaves all unchecked.
            if ("UDP".equals(contactMethod)) {
                udp.setChecked(true);
            } else if ("TCP".equals(contactMethod)) {
                tcp.setChecked(true);
            } else if ("WIFI".equals(contactMethod)) {
                wifi.setChecked(true);
            }

            // With nothing checked, `contactMethod` keeps its previous value; the choice is not
            // persisted until the main save button is pressed.
            save.setOnClickListener(v2 -> {
                int checkedRadioButtonId = radioGroupId.getCheckedRadioButtonId();
                if (checkedRadioButtonId == udp.getId()) {
                    contactMethod = "UDP";
                } else if (checkedRadioButtonId == tcp.getId()) {
                    contactMethod = "TCP";
                } else if (checkedRadioButtonId == wifi.getId()) {
                    contactMethod = "WIFI";
                }
                selectWay.setText(contactMethod);
                dialog.dismiss();
            });

        });

        //保存
        save.setOnClickListener(v -> {
            // An empty field is treated as 0, which then fails the range check below.
            int p = Integer.parseInt("".equals(port.getText().toString()) ? "0" : port.getText().toString());
            // Valid ports are 1 to 65535, so 0 and 65536 are both rejected.
            if (p < 1 || p > 65535) {
                ViewUtils.promptInfoView(LISSetting.this, Language.illegalPort, View.INVISIBLE, -1);
                return;
            }
            // WIFI can be saved only while the device is on a Wi-Fi network.
            if ("WIFI".equals(contactMethod) && !isConnectedToWifi()) {
                ViewUtils.promptInfoView(LISSetting.this, Language.abnormalCommunicationMethod, View.INVISIBLE, -1);
                return;
            }

            // IP合法性校验
            boolean validIPv4 = isValidIPv4(remoteIp.getText().toString());
            // Only the remote address is validated; the local IP is saved exactly as typed.
            if (!validIPv4) {
                ViewUtils.promptInfoView(LISSetting.this, Language.illegalIP, View.INVISIBLE, -1);
                return;
            }

            // All five values are committed only after every check passes, so a rejected save
            // leaves the stored settings untouched.
            sharedPreferences.edit().putString("localIp", localIp.getText().toString()).commit();
            sharedPreferences.edit().putString("remoteIp", remoteIp.getText().toString()).commit();
            sharedPreferences.edit().putInt("port", p).commit();
            sharedPreferences.edit().putBoolean("autoUploadSwitch", autoUploadSwitch.isChecked()).commit();
            sharedPreferences.edit().putString("contactMethod", contactMethod).commit();
            Toast.makeText(getApplicationContext(), Language.saveSuccess, Toast.LENGTH_SHORT).show();

            //当联系方式选择wifi或TCP时，需要重新构建新的TCP连接
            if ("TCP".equals(contactMethod) || "WIFI".equals(contactMethod)) {
                // The old client is disconnected only if it reports being connected, before the
                // shared reference is replaced.
                if (SharedData.tcpClient != null && SharedData.tcpClient.isConnected()) {
                    SharedData.tcpClient.disconnect();//断开连接
                }
                //构建新的TCP连接
                SharedData.tcpClient = new TCPClient(sharedPreferences.getString("remoteIp", "192.168.1.111"), p);
                SharedData.tcpClient.connect();//连接
            }

        });
    }

    /**
     * 判断当前是否已连接WIFI
     */
    @SuppressLint("ObsoleteSdkInt")
    private boolean isConnectedToWifi() {
        // Returns false when the connectivity service is unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        // 判断 Android 版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 及以上版本的实现方式
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // On Android 10 and later, the active network must use Wi-Fi transport and report
            // internet capability; Wi-Fi without internet returns false.
            return capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            // Android 10 以下版本的实现方式
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Older versions only check that the Wi-Fi network is connected, with no
            // internet-capability test.
            return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
        }
    }


    /**
     * 验证是否为合法的IPv4地址：
     * 1. 必须是x.x.x.x格式
     * 2. 每段0-255
     * 3. 不允许前导零（除了单独的0）
     * 4. 不允许多余空格
     *
     * @param ip 待校验的字符串
     * @return 是否为合法的IPv4地址
     */
    private boolean isValidIPv4(String ip) {
        // 检查null或空字符串
        if (ip == null || ip.isEmpty()) {
            return false;
        }

        // 检查长度（x.x.x.x格式最短7个字符（1.1.1.1），最长15个字符（255.255.255.255））
        if (ip.length() > 15 || ip.length() < 7) {
            // The length bounds reject obvious misfits early: "1.1.1" (5 characters) fails, and so
            // does any string longer than 15.
            return false;
        }

        // 分割字符串，保留空字符串以检测连续的点
        String[] parts = ip.split("\\.", -1);

        // 必须是4部分
        if (parts.length != 4) {
            return false;
        }

        for (String part : parts) {
            // 检查空部分
            if (part.isEmpty()) {
                return false;
            }

            // 检查长度（最多3位数字）
            if (part.length() > 3) {
                // Limiting parts to three digits also keeps `parseInt` within int range.
                return false;
            }

            // 检查是否全是数字
            if (!part.matches("^\\d+$")) {
                // Rejects signs, spaces and letters, so " 1" and "+1" fail.
                return false;
            }

            // 检查前导零（除了单独的"0"）
            if (part.length() > 1 && part.startsWith("0")) {
                return false;
            }

            try {
                int num = Integer.parseInt(part);
                // 检查范围
                if (num < 0 || num > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;  // 不是有效数字
            }
        }

        // 最后检查：整个字符串不应该以点结尾
        return !ip.endsWith(".");
    }
}
