/*
 * Shows a Wi-Fi settings screen. A radio group turns Wi-Fi on or off, a list shows scanned
 * networks with signal icons, and a detail area shows the connected network's name, band, security
 * and IP address. onCreate starts a system scan, binds the views and registers WifiUtil's
 * receiver, then attaches the UI listeners. onResume subscribes this activity to scan and connect
 * callbacks, and onDestroy undoes both. Each scan, connect-success or connect-failure callback
 * clears the cached lists and rebuilds them through refreshListWiFi, which fills wifiList, ssid
 * and mapList and passes them to showWiFiList.
 */
package com.prinono.biochemical.mainProgram.setting;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.wifi.OnWifiConnectListener;
import com.prinono.biochemical.utils.wifi.OnWifiScanResultsListener;
import com.prinono.biochemical.utils.wifi.WifiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WiFi设置
 */
public class WifiSetting extends BaseActivity implements OnWifiScanResultsListener, OnWifiConnectListener {

    private WifiUtil wifiUtil;//WiFi工具类
    private RadioGroup wifi;//活动状态
    private RadioButton open;//开启
    private RadioButton off;//关闭
    private TextView currentWifiName;//当前WiFi名称
    private TextView frequency;//频率
    private TextView security;//加密方式
    private TextView wifiIp;//IP地址
    private ListView wifiItem;//WiFi列表

    /**
     * Set from getWifiState at startup and from openWifi/closeWifi on each toggle; only the
     * startup value decides which button is checked and whether the list is filled.
     */
    private boolean iswifiState;

    private List<ScanResult> wifiList;//WiFi结果

    /**
     * Row maps for the ListView adapter, with keys wifiImg, wifiName, wifiType and encryption;
     * showWiFiList rebuilds it in place, and clearData empties it.
     */
    private List<Map<String, Object>> mapList = new ArrayList<>();

    /**
     * SSID of the current connection from the last refresh; a tap on a row whose name equals it
     * does not start a connection.
     */
    private String ssid;

    /**
     * Used directly for the startup scan and, in showWiFiList, for the connection's IP address and
     * frequency.
     */
    WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_wifi_set);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();

        // initControl must run before listening: it finds the views that listening uses and sets
        // the initial checked button before the change listener exists, so startup never calls
        // openWifi or closeWifi.
        initControl();
        listening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //添加监听
        wifiUtil.setOnWifiScanResultsListener(this);
        wifiUtil.setOnWifiConnectListener(this);
    }

    /**
     * 监听事件
     */
    private void listening() {
        wifi.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (open.getId() == checkedId) {//打开
                    System.out.println("打开");
                    iswifiState = wifiUtil.openWifi();
                    // Only wifiList is replaced here; the visible list and detail fields change
                    // when refreshListWiFi runs from a callback.
                    wifiList = wifiUtil.scanWiFi();
                }
                if (off.getId() == checkedId) {//关闭
                    System.out.println("关闭");
                    iswifiState = wifiUtil.closeWifi();
                    // Closing empties the data lists and detail texts, then binds an adapter over
                    // a new empty list so the ListView shows no rows.
                    clearData();//清空数据
                    currentWifiName.setText("");
                    frequency.setText("");
                    security.setText("");
                    wifiIp.setText("");
                    SimpleAdapter simpleAdapter = new SimpleAdapter(WifiSetting.this, new ArrayList<Map<String, Object>>(), R.layout.wifi_item, new String[]{"wifiImg", "wifiName", "wifiType"}, new int[]{R.id.wifiImg, R.id.wifiName, R.id.wifiType});
                    simpleAdapter.notifyDataSetChanged();
                    wifiItem.setAdapter(simpleAdapter);
                }
            }
        });
        wifiItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //当点击其中一项时，列表中所有选项变为白色
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setBackgroundColor(Color.WHITE);
                }
                //高亮点中的项
                view.setBackgroundColor(Color.parseColor("#77BAB1"));

                // Rows come from the SimpleAdapter over mapList, so each item is one of the maps
                // built in showWiFiList; tapping the already connected SSID only changes the
                // highlight.
                Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
                String wifiName = (String) item.get("wifiName");
                String encryption = (String) item.get("encryption");
                if (!wifiName.equals(ssid)) {
                    wifiUtil.connectWifi(encryption, wifiName);
                }
            }
        });
    }

    private void initControl() {
        wifi = findViewById(R.id.wifi);
        open = findViewById(R.id.open);
        off = findViewById(R.id.off);
        currentWifiName = findViewById(R.id.ssid);
        frequency = findViewById(R.id.frequency);
        security = findViewById(R.id.security);
        wifiIp = findViewById(R.id.wifiIp);
        wifiItem = findViewById(R.id.wifiItem);

        wifiUtil = new WifiUtil(this);
        //注册WiFi变化监听
        wifiUtil.registerWifiReceiver();
        // Chooses the initial button from the current state; the list is filled at startup only
        // when Wi-Fi is on.
        iswifiState = wifiUtil.getWifiState();
        if (iswifiState) {
            off.setChecked(false);
            open.setChecked(true);
            refreshListWiFi();
        } else {
            open.setChecked(false);
            off.setChecked(true);
        }
    }

    private void refreshListWiFi() {
        wifiList = wifiUtil.scanWiFi();
        ssid = wifiUtil.getConnectionWifi();
        if (mapList != null) {
            mapList.clear();
        }
        showWiFiList(ssid);
    }

    private void showWiFiList(String connectionWifi) {
        // Declared outside the loop so it keeps the security of the row whose SSID equals the
        // connected one, for the detail area; it stays empty if no scanned row matches.
        String wifiType = "";//wifi加密信息
        //将扫描到的WiFi放到Map集合
        for (ScanResult scanResult : wifiList) {
            Map<String, Object> wifi = new HashMap<String, Object>();
            wifi.put("wifiName", scanResult.SSID);
            String conn = "";
            if (scanResult.SSID.equals(connectionWifi)) {
                wifiType = WifiUtil.getSecuritys(scanResult);
                conn = Language.connect;
            }
            wifi.put("wifiType", conn);
            // Level is a negative dBm value whose magnitude grows as the signal weakens: -50 gives
            // 50 and icon wifi4, -60 gives wifi3, and 0 or a magnitude of 85 and above falls to
            // wifi1.
            int level = Math.abs(scanResult.level);//获取信号强度
            if (level > 0 && level < 55) {
                wifi.put("wifiImg", R.drawable.wifi4);
            } else if (55 <= level && level < 70) {
                wifi.put("wifiImg", R.drawable.wifi3);

            } else if (70 <= level && level < 85) {
                wifi.put("wifiImg", R.drawable.wifi2);
            } else {
                wifi.put("wifiImg", R.drawable.wifi1);
            }
            wifi.put("encryption", WifiUtil.getSecuritys(scanResult));
            mapList.add(wifi);
        }
        // Details are set only when a connected SSID name is present; otherwise the previous texts
        // stay as they were.
        if (!"".equals(connectionWifi)) {
            int wifiAddress = wifiManager.getConnectionInfo().getIpAddress();
            // The IP int holds the address low byte first, so 0x0101A8C0 yields 192.168.1.1.
            String ConnectIp = (wifiAddress & 0xFF) + "." + ((wifiAddress >> 8) & 0xFF) + "." + ((wifiAddress >> 16) & 0xFF) + "." + (wifiAddress >> 24 & 0xFF);
            //设置当前Wi-Fi的信息
            currentWifiName.setText(connectionWifi);
            // Frequency is in MHz: 5180 shows 5G and 2437 shows 2.4G.
            frequency.setText(wifiManager.getConnectionInfo().getFrequency() > 4900 ? "5G" : "2.4G");
            security.setText(wifiType);
            wifiIp.setText(ConnectIp);
        }
        // A new adapter is bound on every refresh, over the shared mapList.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, mapList, R.layout.wifi_item, new String[]{"wifiImg", "wifiName", "wifiType"}, new int[]{R.id.wifiImg, R.id.wifiName, R.id.wifiType});
        simpleAdapter.notifyDataSetChanged();
        wifiItem.setAdapter(simpleAdapter);
    }


    private void clearData() {
        if (wifiList != null)
            wifiList.clear();
        if (mapList != null)
            mapList.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销
        wifiUtil.unregisterWifiReceiver();
        //移除监听
        wifiUtil.removeListeners();
    }

    //扫描到WiFi的回调
    @Override
    public void onScanResults(List<ScanResult> scanResults) {
        for (ScanResult scanResult : scanResults) {
            System.out.println("扫描到的WiFi:" + scanResult.SSID);
        }
        // Each callback clears and refreshes in the same way; scanResults is only logged, and the
        // list is read again from WifiUtil.
        clearData();//清空数据
        refreshListWiFi();//刷新列表数据
    }

    @Override
    public void onWiFiConnectLog(String text) {
        Log.i("wifi", text);
    }

    @Override
    public void onWiFiConnectSuccess(String ssid) {
        Toast.makeText(this, Language.connectionSuccess + ": " + ssid, Toast.LENGTH_SHORT).show();
        clearData();//清空数据
        refreshListWiFi();//刷新列表数据
    }

    @Override
    public void onWiFiConnectFailure(String ssid) {
        clearData();//清空数据
        refreshListWiFi();//刷新列表数据
    }
}
