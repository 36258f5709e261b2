/*
 * Wraps the Android WifiManager to switch Wi‑Fi on or off, scan for networks and connect to a
 * chosen SSID. connectWifi branches on a security string: an open network is configured at once,
 * any other kind first goes through a password dialog. Each path removes saved configurations with
 * the same name, adds a new one, and hands its id to performConnection, which switches networks on
 * a worker thread. The result is not returned. It arrives through system broadcasts, which the
 * inner receiver turns into messages for the static CallBackHandler; that handler calls the static
 * listeners, so callbacks need registerWifiReceiver to have been called first. Dialogs and toasts
 * are posted to the main looper, and the listeners and handler are shared by every instance.
 */
package com.prinono.biochemical.utils.wifi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.prinono.biochemical.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiUtil {

    private static final String TAG = "WifiUtil";
    /**
     * The values 3 to 6 only tell message kinds apart inside CallBackHandler.
     */
    private static final int SCAN_RESULTS_UPDATED = 3;
    private static final int WIFI_CONNECT_LOG = 4;
    private static final int WIFI_CONNECT_SUCCESS = 5;
    private static final int WIFI_CONNECT_FAILURE = 6;
    /**
     * The listener fields are static, so every WifiUtil instance shares them and the last setter
     * call wins.
     */
    private static OnWifiConnectListener onWifiConnectListener;
    private static OnWifiScanResultsListener onWifiScanResultsListener;
    /**
     * The no-arg Handler constructor binds to the Looper of the thread that initializes this
     * class, so listener callbacks run on that thread.
     */
    private static WifiUtil.CallBackHandler callBackHandler = new WifiUtil.CallBackHandler();
    private WifiManager wifiManager;
    private WifiStateBroadcastReceive receive;
    /**
     * scanWiFi always returns this same list object and refreshData empties and refills it, so a
     * caller holding the reference sees later refreshes.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    /**
     * The WifiManager comes from this context's application context, while the dialogs in
     * showPasswordDialog and showLoadingDialog are built on this context directly.
     */
    private Context context;
    /**
     * Only one loading dialog is kept; a second showLoadingDialog call while it is showing just
     * changes its message.
     */
    private AlertDialog loadDialog;
    /**
     * UI work can be requested from the connection worker thread, so every dialog and toast step
     * is posted through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public WifiUtil(Context context) {
        this.context = context;
        //这个getSystemService里面传入的是wifi 就可以获取到wifi服务了，拿到wifi管理器，wifi设置依赖于管理器
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The system reports a named SSID wrapped in double quotes, so "\"Lab\"" comes back as "Lab";
     * a value without quotes at both ends is returned as it is.
     */
    public String getConnectionWifi() {
        WifiInfo wifiInfo = getConnectionInfo();
        if (wifiInfo == null) return null;
        String ssid = wifiInfo.getSSID();
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }


    /**
     * 返回Wifi的状态
     *
     * @return 当前wifi的状态
     */
    public boolean getWifiState() {
        // A missing WifiManager counts as Wi‑Fi being off.
        if (wifiManager == null) {
            return false;
        }
        return wifiManager.isWifiEnabled();
    }

    /**
     * 打开WIFI
     */
    public boolean openWifi() {
        // Already enabled counts as success without calling the system again.
        if (getWifiState()) {
            return true;
        }
        if (wifiManager == null) {
            return false;
        }
        return wifiManager.setWifiEnabled(true);
    }

    /**
     * 关闭WIFI
     *
     * @return
     */
    public boolean closeWifi() {
        // Already disabled counts as success, mirroring openWifi.
        if (!getWifiState()) {
            return true;
        }
        if (wifiManager == null) {
            return false;
        }
        return wifiManager.setWifiEnabled(false);
    }

    /**
     * 扫描Wifi
     *
     * @return 当前WiFi信息列表
     */
    public List<ScanResult> scanWiFi() {
        // With no WifiManager or no fine location permission, the list is returned as it was,
        // unchanged and possibly empty.
        if (wifiManager == null) {
            return scanResults;
        }
        // 检查位置权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "缺少位置权限，无法扫描WiFi");
            return scanResults;
        }

        //开始扫描
        wifiManager.startScan();
        //获取扫描结果
        List<ScanResult> results = wifiManager.getScanResults();
        // getScanResults right after startScan gives whatever results the system holds at that
        // moment; fresh results are announced later by SCAN_RESULTS_AVAILABLE_ACTION, which the
        // receiver forwards to the scan listener.
        refreshData(results);
        return scanResults;
    }


    /**
     * 连接WIFI
     *
     * @param security
     * @param ssid
     */
    public void connectWifi(String security, final String ssid) {
        // Every failure path goes through handleConnectionFailure, so the listener hears about it
        // even though this method returns nothing.
        if (wifiManager == null) {
            handleConnectionFailure(ssid, "WifiManager不可用");
            return;
        }
        if (openWifi()) {
            // Only the exact string "NONE", as produced by getSecuritys, skips the dialog; any
            // other value, "EAP" included, asks for a password.
            if ("NONE".equals(security)) {
                int netId = createOrUpdateOpenNetwork(ssid);
                if (netId != -1) performConnection(netId, ssid);
                else handleConnectionFailure(ssid, "创建开放网络配置失败");
            } else {
                showPasswordDialog(security, ssid);
            }
        } else {
            handleConnectionFailure(ssid, "无法打开WiFi");
        }
    }

    /**
     * 获取WIFI的加密方式
     *
     * @param scanResult
     * @return wifi的加密方式
     */
    public static String getSecuritys(ScanResult scanResult) {
        // The checks run in order WEP, PSK, EAP, so capabilities like "[WPA2-PSK-CCMP][ESS]" give
        // "WPA/WPA2 PSK", "[WPA2-EAP-CCMP]" gives "EAP", and "[ESS]" alone gives "NONE".
        if (scanResult.capabilities.contains("WEP")) {
            return "WEP";
        } else if (scanResult.capabilities.contains("PSK")) {
            return "WPA/WPA2 PSK";
        } else if (scanResult.capabilities.contains("EAP")) {
            return "EAP";
        }
        return "NONE";
    }

    /**
     * 创建或更新开放Wi-Fi网络配置
     *
     * @param ssid WiFi名称
     * @return 网络ID，用于连接
     */
    private int createOrUpdateOpenNetwork(String ssid) {
        // An empty SSID returns -1, which connectWifi reports as a failure.
        if (TextUtils.isEmpty(ssid)) return -1;
        // 移除已存在的同名网络
        removeExistingNetwork(ssid);

        // Removing the old entries first means addNetwork always creates a new configuration, so a
        // stale password or key cannot survive.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = formatSsid(ssid);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // 优先WPA2
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // 兼容WPA
        config.allowedAuthAlgorithms.clear(); // 清除所有认证算法

        // 设置配对密钥和组密钥算法
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        return addNetwork(config);
    }

    /**
     * 通过ssid从已配置的网络列表中获取对应的网络配置
     *
     * @param ssid
     * @return
     */
    public WifiConfiguration getConfigFromConfiguredNetworksBySsid(String ssid) {
        // The saved SSIDs are compared in quoted form, so "Lab" is looked up as "\"Lab\""; null
        // comes back when no entry matches or the list is unavailable.
        WifiConfiguration wifiConfiguration = null;
        String quoteSsid = formatSsid(ssid);
        //获取网络列表
        List<WifiConfiguration> configuredNetworks = getConfiguredNetworks();
        //这个属于java里面增强for循环，遍历configuredNetwork这个列表，每个元素赋值给wifiConfiguration
        if (configuredNetworks != null) {
            for (WifiConfiguration wifiConfig : configuredNetworks) {
                if (wifiConfig.SSID.equals(quoteSsid)) {
                    wifiConfiguration = wifiConfig;
                    break;
                }
            }
        }
        return wifiConfiguration;
    }

    /**
     * A null list leaves the previous results in place rather than clearing them.
     */
    private void refreshData(List<ScanResult> scanResults) {
        if (scanResults != null) {
            ArrayList<ScanResult> wifiItemModelList = excludeRepetition(scanResults);
            this.scanResults.clear();
            this.scanResults.addAll(wifiItemModelList);
        }
    }

    /**
     * 多个信道的同一网络，我们只需要保留信号强度最强的一个
     *
     * @param list 原始扫描结果
     * @return 去重后的扫描结果
     */
    public static ArrayList<ScanResult> excludeRepetition(List<ScanResult> list) {
        // Entries are keyed by SSID, so several access points or bands with the same name collapse
        // into one, and hidden networks with an empty SSID are dropped.
        HashMap<String, ScanResult> resultMap = new HashMap<>();
        for (ScanResult result : list) {
            String ssid = result.SSID;
            if (TextUtils.isEmpty(ssid)) {
                continue;
            }
            // calculateSignalLevel maps RSSI onto levels 0 to 99; for example, a later reading at
            // -50 dBm scores above an earlier one at -70 dBm and replaces it, while equal levels
            // keep the earlier result.
            ScanResult oldResult = resultMap.get(ssid);
            if (oldResult == null) {
                resultMap.put(ssid, result);
            } else {
                // 比较信号强度，保留最强的
                if (WifiManager.calculateSignalLevel(oldResult.level, 100) <
                        WifiManager.calculateSignalLevel(result.level, 100)) {
                    resultMap.put(ssid, result);
                }
            }
        }
        // The output follows HashMap iteration order, not scan or signal order.
        ArrayList<ScanResult> modelList = new ArrayList();
        for (Map.Entry<String, ScanResult> entry : resultMap.entrySet()) {
            modelList.add(entry.getValue());
        }
        return modelList;
    }

    /**
     * 注册WIFI回调
     */
    public void registerWifiReceiver() {
        // The receiver object is reused across calls, but the filter is registered again on every
        // call.
        if (receive == null) {
            receive = new WifiStateBroadcastReceive();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // SUPPLICANT_CONNECTION_CHANGE_ACTION is part of the filter but has no case in onReceive,
        // so it is only logged.
        context.registerReceiver(receive, intentFilter);
    }

    /**
     * Clearing the field makes a second call do nothing; a later registerWifiReceiver call creates
     * a new receiver.
     */
    public void unregisterWifiReceiver() {
        if (receive != null) {
            context.unregisterReceiver(receive);
            receive = null; // 避免重复注销
        }
    }


    /**
     * 创建或更新WPA2-PSK网络配置
     *
     * @param ssid     WiFi名称
     * @param password WiFi密码
     * @return 网络ID，用于连接
     */
    int createOrUpdateWPA2Network(String ssid, String password) {

        // The dialog already rejects an empty trimmed password, so this check mainly guards other
        // callers in the package.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
            return -1;
        }
        removeExistingNetwork(ssid);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = formatSsid(ssid);
        // A quoted preSharedKey marks an ASCII passphrase rather than a hex key, so "abc12345" is
        // stored as "\"abc12345\"".
        config.preSharedKey = formatPassword(password);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.status = WifiConfiguration.Status.ENABLED;
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // 优先WPA2
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // 兼容WPA

        // 设置配对密钥和组密钥算法
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        return addNetwork(config);
    }

    /**
     * 创建或更新WEP网络配置
     *
     * @param ssid     WiFi名称
     * @param password WiFi密码
     * @return 网络ID，用于连接
     */
    int createOrUpdateWEPNetwork(String ssid, String password) {
        // An empty SSID or password gives -1 and nothing is removed or added.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
            return -1;
        }

        removeExistingNetwork(ssid);

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = formatSsid(ssid);
        // Quoting marks the WEP key as ASCII text, and the key goes into slot 0, which
        // wepTxKeyIndex selects.
        config.wepKeys[0] = formatPassword(password); // WEP密钥
        config.wepTxKeyIndex = 0; // 默认使用第一个密钥

        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

        return addNetwork(config);
    }

    /**
     * 添加Wi-Fi网络配置
     *
     * @param config WiFi配置
     * @return 网络ID
     */
    private int addNetwork(WifiConfiguration config) {
        if (wifiManager == null) {
            return -1;
        }

        // On success the result is -1 or the new network id; any exception from the system call is
        // logged and also reported as -1.
        try {
            int netId = wifiManager.addNetwork(config);
            if (netId != -1) {
                // Saving persists the added configuration right after it is created.
                wifiManager.saveConfiguration();
                Log.d(TAG, "成功添加网络: " + config.SSID + ", netId: " + netId);
            } else {
                Log.e(TAG, "添加网络失败: " + config.SSID);
            }
            return netId;
        } catch (Exception e) {
            Log.e(TAG, "添加网络异常: " + e.getMessage());
            return -1;
        }
    }

    /**
     * 更新Wi-Fi网络配置
     *
     * @param config WiFi配置
     * @return 网络ID
     */
    private int updateNetwork(WifiConfiguration config) {
        // Returns -1 without a WifiManager, otherwise the system's result, saving only when it is
        // a valid id.
        if (wifiManager == null) {
            return -1;
        }

        int netId = wifiManager.updateNetwork(config);
        if (netId != -1) {
            wifiManager.saveConfiguration();
        }
        return netId;
    }

    private List<WifiConfiguration> getConfiguredNetworks() {
        if (wifiManager == null) {
            return null;
        }
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * False when there is no WifiManager.
     */
    boolean saveConfiguration() {
        return wifiManager != null && wifiManager.saveConfiguration();
    }

    /**
     * Disconnects whatever network the connection info names, using its network id.
     */
    public boolean disconnectCurrentWifi() {
        if (wifiManager == null) {
            return false;
        }
        WifiInfo wifiInfo = getConnectionInfo();
        if (wifiInfo != null) {
            return disconnectWifi(wifiInfo.getNetworkId());
        }
        // With no connection info there is nothing to drop, so this counts as success.
        return true;
    }

    public WifiInfo getConnectionInfo() {
        if (wifiManager == null) {
            return null;
        }
        return wifiManager.getConnectionInfo();
    }

    /**
     * 断开Wi-Fi
     *
     * @param netId 网络ID
     * @return 是否执行操作
     */
    public boolean disconnectWifi(int netId) {
        // Both system calls always run, even when disabling fails; the result is true only if both
        // succeed.
        boolean isDisable, isDisconnect;
        if (wifiManager == null) {
            return false;
        }

        isDisable = wifiManager.disableNetwork(netId);
        isDisconnect = wifiManager.disconnect();
        return isDisable && isDisconnect;
    }

    /**
     * 格式化SSID
     *
     * @param ssid 网络SSID
     * @return 格式化后的SSID
     */
    public String formatSsid(String ssid) {
        // For example "Lab" becomes "\"Lab\"", and null or empty gives "" so no quoted empty name
        // is ever produced.
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        return "\"" + ssid + "\"";
    }

    /**
     * Saved SSIDs are unquoted before comparison, so "\"Lab\"" matches "Lab".
     */
    private void removeExistingNetwork(String ssid) {
        if (wifiManager == null) {
            return;
        }
        List<WifiConfiguration> configuredNetworks = getConfiguredNetworks();
        if (configuredNetworks == null) {
            return;
        }
        // Every matching entry is removed, not just the first, with a save after each removal.
        for (WifiConfiguration config : configuredNetworks) {
            if (unquoteSsid(config.SSID).equals(ssid)) {
                boolean removed = wifiManager.removeNetwork(config.networkId);
                wifiManager.saveConfiguration();
                Log.d(TAG, "移除网络 " + ssid + ": " + (removed ? "成功" : "失败"));
            }
        }

    }


    /**
     * 去除Wifi名称的双引号
     *
     * @param ssid
     * @return
     */
    private String unquoteSsid(String ssid) {
        // Null becomes "" so callers can call equals on the result directly.
        if (ssid == null) {
            return "";
        }
        String unquoted = ssid;
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            unquoted = ssid.substring(1, ssid.length() - 1);
        }
        return unquoted;
    }

    /**
     * 格式化Wifi密码，给密码加上双引号
     *
     * @param password
     * @return
     */
    private String formatPassword(String password) {
        // No empty check is made here; both callers reject an empty password before calling this.
        return "\"" + password + "\"";
    }

    /**
     * 输入密码弹窗
     *
     * @param security
     * @param ssid
     */
    private void showPasswordDialog(final String security, final String ssid) {
        // The layout must provide popupWifiName, wifiPassword, showPassword, cancel and connection
        // views.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.alert_connect_wifi, null);
        TextView tv = view.findViewById(R.id.popupWifiName);
        final EditText etWifiPwd = view.findViewById(R.id.wifiPassword);
        CheckBox showPassword = view.findViewById(R.id.showPassword);
        Button cancel = view.findViewById(R.id.cancel);
        Button connection = view.findViewById(R.id.connection);
        tv.setText(ssid);

        // setCancelable(false) leaves the buttons as the only way to close the dialog.
        AlertDialog loginWifi = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();
        // Setting the view again with zero spacing removes the dialog's default padding around the
        // custom layout.
        loginWifi.setView(view, 0, 0, 0, 0);
        loginWifi.show();

        // Checked shows the typed password in plain text, unchecked masks it again.
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            etWifiPwd.setTransformationMethod(isChecked ?
                    HideReturnsTransformationMethod.getInstance() :
                    PasswordTransformationMethod.getInstance());
        });
        cancel.setOnClickListener(v -> loginWifi.dismiss());
        // The dialog is closed before the password is checked, so an empty entry ends with a toast
        // and connectWifi must be called again.
        connection.setOnClickListener(v -> {
            loginWifi.dismiss();
            // Leading and trailing spaces are trimmed, so a password that really starts or ends
            // with a space cannot be entered here.
            String password = etWifiPwd.getText().toString().trim();
            if (password.isEmpty()) {
                showToast("密码不能为空");
                return;
            }
            //不管是修改还是新建wifi直接返回netid!!!
            int netId = -1;
            //分别为WEP和WPA两种连接方式
            if ("WEP".equals(security)) {
                // Only "WEP" gets a WEP configuration; every other secured type goes down the PSK
                // branch.
                netId = createOrUpdateWEPNetwork(ssid, password);
            } else {
                // WPA/WPA2 PSK
                netId = createOrUpdateWPA2Network(ssid, password);
            }
            if (netId != -1) {
                performConnection(netId, ssid);
            } else {
                handleConnectionFailure(ssid, "创建网络配置失败");
            }
        });
    }

    /**
     * 执行Wi-Fi连接
     *
     * @param netId     网络ID
     * @param ssid      网络SSID
     */
    private void performConnection(int netId, String ssid) {
        // The dialog shown here stays up until the receiver sees COMPLETED, DISCONNECTED with an
        // error, or INACTIVE, or until handleConnectionFailure runs.
        Log.d(TAG, "开始连接网络: " + ssid + ", netId: " + netId);
        showLoadingDialog("正在连接 " + ssid + "...");
        // 在后台线程执行连接操作
        new Thread(() -> {
            // The steps run in order: drop the current network, wait 300 ms for the disconnect to
            // take effect, enable the target with others disabled, then reconnect. Their boolean
            // results are only logged; success or failure comes from the supplicant broadcasts.
            try {
                // 第一步：断开当前连接
                boolean disconnected = disconnectCurrentWifi();
                Log.d(TAG, "断开当前网络: " + (disconnected ? "成功" : "失败"));
                // 等待断开完成
                Thread.sleep(300);
                // 第二步：启用目标网络并连接
                boolean enabled = wifiManager.enableNetwork(netId, true);
                Log.d(TAG, "启用网络: " + (enabled ? "成功" : "失败"));
                boolean reconnected = wifiManager.reconnect();
                Log.d(TAG, "重新连接: " + (reconnected ? "成功" : "失败"));
            } catch (InterruptedException e) {
                // Only exceptions reach handleConnectionFailure from this thread; a false result
                // from a system call does not.
                Log.e(TAG, "连接线程中断: " + e.getMessage());
                handleConnectionFailure(ssid, "连接中断");
            } catch (Exception e) {
                Log.e(TAG, "连接异常: " + e.getMessage());
                handleConnectionFailure(ssid, "连接异常");
            }
        }).start();
    }

    /**
     * 处理连接失败的情况
     */
    private void handleConnectionFailure(String ssid, String reason) {
        // Can run on the worker thread: the dialog and toast go through mainHandler and the
        // listener is reached through a message to callBackHandler.
        Log.e(TAG, "连接失败: " + ssid + " - " + reason);
        dismissLoadingDialog();
        // 通过回调通知连接失败
        Message message = Message.obtain();
        message.what = WIFI_CONNECT_FAILURE;
        message.obj = ssid;
        callBackHandler.sendMessage(message);
        showToast("连接失败: " + ssid);
    }

    /**
     * 显示加载对话框
     */
    private void showLoadingDialog(String message) {
        mainHandler.post(() -> {
            // An existing visible dialog is reused with the new message instead of stacking a
            // second one.
            if (loadDialog != null && loadDialog.isShowing()) {
                loadDialog.setMessage(message);
                return;
            }
            loadDialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(false)
                    .create();
            loadDialog.show();
        });
    }

    /**
     * 隐藏加载对话框
     */
    private void dismissLoadingDialog() {
        // Runs on the main thread, so a dismiss posted after a show in the same flow finds the
        // dialog that show created.
        mainHandler.post(() -> {
            if (loadDialog != null && loadDialog.isShowing()) {
                loadDialog.dismiss();
            }
        });
    }

    /**
     * 显示Toast消息
     */
    private void showToast(String message) {
        // Posting lets this be called from the connection worker thread.
        mainHandler.post(() ->
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * Stored in the static field, so it replaces the listener for all instances.
     */
    public void setOnWifiConnectListener(OnWifiConnectListener listener) {
        onWifiConnectListener = listener;
    }

    public void setOnWifiScanResultsListener(OnWifiScanResultsListener listener) {
        onWifiScanResultsListener = listener;
    }

    /**
     * Messages already queued in callBackHandler are dropped once this runs, because dispatch
     * checks the listeners when it handles them.
     */
    public void removeListeners() {
        onWifiConnectListener = null;
        onWifiScanResultsListener = null;
    }

    /**
     * 广播接收器
     */
    class WifiStateBroadcastReceive extends BroadcastReceiver {
        /**
         * Runs on the main thread and routes each action to a handler; actions without a case are
         * only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            Log.d(TAG, "收到广播: " + action);
            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    handleWifiStateChange(intent);
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    handleScanResultsAvailable(intent);
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    handleSupplicantStateChange(intent);
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    handleNetworkStateChange(intent);
                    break;
            }
        }

        /**
         * Only the enabled state triggers work; the others are logged.
         */
        private void handleWifiStateChange(Intent intent) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    Log.i(TAG, "WIFI已关闭");
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    Log.i(TAG, "Wifi正在关闭...");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    // The rescan refreshes scanResults; the listener hears about new results later
                    // through the scan broadcast.
                    Log.i(TAG, "WIFI已打开");
                    // WiFi 开启后，自动开始扫描
                    scanWiFi();
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Log.i(TAG, "Wifi正在打开...");
                    break;
                default:
                    Log.i(TAG, "WIFI状态未知!");
                    break;
            }
        }

        /**
         * Before Android M the extra does not exist, so results count as updated; from M on, false
         * means the scan failed and only stale results are held, so nothing is sent.
         */
        private void handleScanResultsAvailable(Intent intent) {
            boolean resultsUpdated = true; // 默认认为更新成功

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resultsUpdated = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED,
                        false
                );
            }
            if (resultsUpdated) {
                // The raw system list is forwarded, without the SSID de-duplication done by
                // excludeRepetition.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                Message message = Message.obtain();
                message.what = SCAN_RESULTS_UPDATED;
                message.obj = scanResults;
                callBackHandler.sendMessage(message);
            }
        }

        private void handleSupplicantStateChange(Intent intent) {
            // Every state is first forwarded as WIFI_CONNECT_LOG text. COMPLETED and INACTIVE are
            // then also sent as success or failure, and DISCONNECTED as failure only with a
            // supplicant error: a connection passes through it on its way.
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            if (state == null) {
                return;
            }
            Log.d(TAG, "Supplicant状态: " + state);
            Message message = Message.obtain();
            message.what = WIFI_CONNECT_LOG;
            message.obj = state.toString();
            callBackHandler.sendMessage(message);
            switch (state) {
                case ASSOCIATED:
                    Log.i(TAG, "ASSOCIATED: 已经关联");
                    break;
                case ASSOCIATING:
                    Log.i(TAG, "ASSOCIATING: 正在关联");
                    break;
                case AUTHENTICATING:
                    Log.i(TAG, "AUTHENTICATING: 正在验证");
                    break;
                case COMPLETED:
                    // 连接成功
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // The SSID is read from the current connection, so success names whichever
                    // network finished connecting, not necessarily the one requested.
                    if (wifiInfo != null) {
                        String connectedSsid = unquoteSsid(wifiInfo.getSSID());
                        Message successMsg = Message.obtain();
                        successMsg.what = WifiUtil.WIFI_CONNECT_SUCCESS;
                        successMsg.obj = connectedSsid;
                        callBackHandler.sendMessage(successMsg);
                        dismissLoadingDialog();
                    }
                    break;
                case DISCONNECTED:
                case INACTIVE:
                    // 可能是连接失败
                    if (state == SupplicantState.DISCONNECTED && !intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) break;
                    // Any INACTIVE state, and DISCONNECTED only with a supplicant error extra,
                    // reaches this point; nothing is sent if connection info is null.
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        String failedSsid = unquoteSsid(info.getSSID());
                        Message failureMsg = Message.obtain();
                        failureMsg.what = WifiUtil.WIFI_CONNECT_FAILURE;
                        failureMsg.obj = failedSsid;
                        callBackHandler.sendMessage(failureMsg);
                        dismissLoadingDialog();
                    }
                    break;
                case DORMANT:
                    Log.i(TAG, "DORMANT:");
                    break;
                case FOUR_WAY_HANDSHAKE:
                    Log.i(TAG, "FOUR_WAY_HANDSHAKE: 正在进行四路握手");
                    break;
                case GROUP_HANDSHAKE:
                    Log.i(TAG, "GROUP_HANDSHAKE: 正在进行组播握手");
                    break;
                case INTERFACE_DISABLED:
                    Log.i(TAG, "INTERFACE_DISABLED 接口禁用");
                    break;
                case INVALID:
                    Log.i(TAG, "INVALID: 无效");
                    break;
                case SCANNING:
                    Log.i(TAG, "SCANNING 正在扫描");
                    break;
                case UNINITIALIZED:
                    Log.i(TAG, "UNINITIALIZED: 未初始化");
                    break;
                default:
                    break;
            }
        }

        /**
         * Only logs; connection success is reported from the supplicant state instead.
         */
        private void handleNetworkStateChange(Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                NetworkInfo.State state = networkInfo.getState();
                Log.d(TAG, "网络状态: " + state);
                if (state == NetworkInfo.State.CONNECTED) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        Log.i(TAG, "已连接到: " + unquoteSsid(wifiInfo.getSSID()));
                    }
                }
            }
        }

    }

    /**
     * 回调处理
     */
    private static class CallBackHandler extends Handler {
        /**
         * msg.obj is cast according to msg.what: a list of ScanResult for scan updates and a
         * String for the three connection kinds.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_RESULTS_UPDATED:
                    if (onWifiScanResultsListener != null) {
                        List<ScanResult> scanResults = (List<ScanResult>) msg.obj;
                        onWifiScanResultsListener.onScanResults(scanResults);
                    }
                    break;
                case WIFI_CONNECT_LOG:
                    if (onWifiConnectListener != null) {
                        String log = (String) msg.obj;
                        onWifiConnectListener.onWiFiConnectLog(log);
                    }
                    break;
                case WIFI_CONNECT_SUCCESS:
                    if (onWifiConnectListener != null) {
                        String ssid = (String) msg.obj;
                        onWifiConnectListener.onWiFiConnectSuccess(ssid);
                    }
                    break;
                case WIFI_CONNECT_FAILURE:
                    if (onWifiConnectListener != null) {
                        String ssid = (String) msg.obj;
                        onWifiConnectListener.onWiFiConnectFailure(ssid);
                    }
                    break;
            }
        }
    }
}
