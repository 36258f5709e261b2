/*
 * Joins a network by SSID and passphrase through WifiManager and exposes the latest scan results.
 * The connection check runs straight after enabling the network and only prints its outcome.
 */
package com.prinono.biochemical.utils.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * 使用SSID和密码连接wifi
 */
public class WifiConnect {
    private WifiManager wifiManager;
    private Context context;

    public WifiConnect(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void connectToWifi(String ssid, String password) {
        // 创建WifiConfiguration对象
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects text SSIDs and passphrases wrapped in double quotes, so MyNet
        // becomes "MyNet".
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);

        // 添加并启用WifiConfiguration
        int netId = wifiManager.addNetwork(wifiConfig);
        // Passing true asks the system to connect to this network and disable the others.
        wifiManager.enableNetwork(netId, true);

        // 检查连接状态
        WifiInfo info = wifiManager.getConnectionInfo();
        // An IP address of 0 means the link has no address yet, which counts as failure here.
        if (info.getNetworkId() == netId && info.getIpAddress() != 0) {
            // WiFi连接成功
            System.out.println("成功!");
        } else {
            // 处理连接失败的情况
            System.out.println("失败!");
        }
    }

    public List<ScanResult> getAvailableNetworks() {
        // Returns the results of the most recent scan; this call does not start a new one.
        return wifiManager.getScanResults();
    }
}
