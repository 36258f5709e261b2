/*
 * Single callback that receives the list of ScanResult objects from a Wi-Fi scan.
 */
package com.prinono.biochemical.utils.wifi;

import android.net.wifi.ScanResult;

import java.util.List;

public interface OnWifiScanResultsListener {
    /**
     * 扫描到wifi
     * @param scanResults
     */
    void onScanResults(List<ScanResult> scanResults);
}
