/*
 * Callbacks for a Wi-Fi connection attempt: success or failure by SSID, plus log text.
 */
package com.prinono.biochemical.utils.wifi;

public interface OnWifiConnectListener {
    void onWiFiConnectSuccess(String ssid);
    void onWiFiConnectFailure(String ssid);
    void onWiFiConnectLog(String log);
}
