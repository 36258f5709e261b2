/*
 * Hosts the calibration screen as an ActivityGroup whose TabHost embeds two activities, project
 * calibration on tab 0 and calibration records on tab 1, switched by two buttons that also restyle
 * themselves. Each button, including the one back to the menu, does nothing while the static
 * ProjectCalibration.startTest flag is true. A TimeThread sends a message every second to the
 * activity's handler, which refreshes the date and time labels on the UI thread; onStop ends that
 * clock and onRestart starts a fresh one.
 */
package com.prinono.biochemical.mainProgram;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.prinono.biochemical.CustomContextWrapper;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.calibration.CalibrationRecord;
import com.prinono.biochemical.mainProgram.calibration.ProjectCalibration;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 校准页面
 */
public class CalibrationPage extends ActivityGroup {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Replaces the incoming context with the one CustomContextWrapper.wrap returns; this must
        // stay in attachBaseContext, which runs before onCreate.
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    /**
     * 项目校准
     */
    private Button projectCalibration;
    /**
     * 校准记录
     */
    private Button calibrationRecord;
    /**
     * 菜单
     */
    private Button menu;

    /**
     * 校准页面Tab
     */
    public static TabHost mTabHost;

    /**
     * Points at the clock thread that is current; a running TimeThread stops once this no longer
     * refers to it.
     */
    private TimeThread mTimeThread = null;
    /**
     * Set in onStop, which ends the TimeThread loop; onRestart clears it and starts a new thread.
     */
    private boolean lb_StopThread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_page);
        MyApplication.getInstance().addActivity(this);
        initControl();
        listening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only flags the thread; it notices after its current sleep, within about a second.
        lb_StopThread = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the clock; a new one runs while the screen is shown again.
        lb_StopThread = false;
        // Replacing the reference also ends an older thread still in its sleep, since its loop
        // requires mTimeThread == this.
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        projectCalibration = findViewById(R.id.projectCalibration);
        calibrationRecord = findViewById(R.id.calibrationRecord);
        menu = findViewById(R.id.menu);
        mTabHost = findViewById(R.id.tabHostSet);
        // The date and time views are found before the clock starts, so the first tick never
        // reaches null labels.
        textDateTime = findViewById(R.id.textDateTime);
        textYears = findViewById(R.id.textYears);
        mTimeThread = new TimeThread();
        mTimeThread.start();
        initTabs();
    }

    /**
     * 加载业务需要的监听
     */
    private void listening() {
        menu.setOnClickListener(v -> {
            //开始测试时，不可以返回菜单
            if (!ProjectCalibration.startTest) {
                //返回主页面
                startActivity(new Intent(this, Menu.class));
            }
        });

        projectCalibration.setOnClickListener(v -> {
            //开始测试时，不可以操作项目校准
            if (!ProjectCalibration.startTest) {
                // Highlights this button first, then shows index 0, which initTabs gave to
                // ProjectCalibration.
                setVisible(1);
                mTabHost.setCurrentTab(0);
            }
        });

        calibrationRecord.setOnClickListener(v -> {
            //开始测试时，不可以查看校准记录
            if (!ProjectCalibration.startTest) {
                // Tab index 1 is CalibrationRecord, matching the order of addTab in initTabs.
                setVisible(2);
                mTabHost.setCurrentTab(1);
            }
        });
    }

    /**
     * 根据flag设置校准页面按钮显示
     *
     * @param flag 1：项目校准，2：校准记录
     */
    private void setVisible(int flag) {
        //启用按钮
        projectCalibration.setEnabled(true);
        //textColor为文字颜色
        projectCalibration.setTextColor(getResources().getColor(R.color.white));
        //backgroundColor为样式颜色
        projectCalibration.setBackgroundResource(R.drawable.menu_not_selected);
        //启用按钮
        calibrationRecord.setEnabled(true);
        //textColor为文字颜色
        calibrationRecord.setTextColor(getResources().getColor(R.color.white));
        //backgroundColor为样式颜色
        calibrationRecord.setBackgroundResource(R.drawable.menu_not_selected);

        // Both buttons were just reset to enabled and unselected, so only the chosen one ends up
        // disabled with black text; a flag other than 1 or 2 leaves both unselected.
        switch (flag) {
            case 1:
                //禁用按钮
                projectCalibration.setEnabled(false);
                projectCalibration.setTextColor(getResources().getColor(R.color.black));
                projectCalibration.setBackgroundResource(R.drawable.menu_selected);
                break;
            case 2:
                //禁用按钮
                calibrationRecord.setEnabled(false);
                calibrationRecord.setTextColor(getResources().getColor(R.color.black));
                calibrationRecord.setBackgroundResource(R.drawable.menu_selected);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化Tab
     */
    private void initTabs() {
        // setup with the LocalActivityManager must come before addTab, because tabs whose content
        // is an Intent need it and TabHost throws an IllegalStateException without it.
        mTabHost.setup(this.getLocalActivityManager());
        // Each tab has its own tag, which is also its activity's id in the LocalActivityManager.
        mTabHost.addTab(mTabHost.newTabSpec("tab_calibration").setIndicator("项目校准",
                getResources().getDrawable(R.drawable.ic_launcher))
                .setContent(new Intent(this, ProjectCalibration.class)));
        mTabHost.addTab(mTabHost.newTabSpec("tab_record").setIndicator("校准记录",
                getResources().getDrawable(R.drawable.ic_launcher))
                .setContent(new Intent(this, CalibrationRecord.class)));
        // Opens on tab 0, but setVisible is not called here, so the buttons keep their layout
        // styling until one is clicked.
        mTabHost.setCurrentTab(0);
    }

    //顯示日期時間
    private TextView textDateTime;
    private TextView textYears;
    /**
     * Built on the main thread with no looper argument, so messages from TimeThread are handled on
     * the UI thread, where the labels may be updated.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //时间刷新消息
            if (msg.what == 259) {
                String info = msg.obj.toString();
                // Only the tick form sent by TimeThread, arg1 above 0 with obj "TIME", refreshes
                // the labels; other what-259 messages are ignored.
                if ((msg.arg1 > 0) && (info.equals("TIME"))) {
                    try {
                        // New formatters are made on each tick; yyyy/MM/dd gives a slash-separated
                        // date and HH a 24-hour clock, both in the device's default time zone.
                        final SimpleDateFormat sdfTimer = new SimpleDateFormat("HH:mm:ss");
                        final SimpleDateFormat sdfYears = new SimpleDateFormat("yyyy/MM/dd");
                        final Calendar c = Calendar.getInstance();
                        textYears.setText(sdfYears.format(c.getTime()));
                        textDateTime.setText(sdfTimer.format(c.getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    public class TimeThread extends Thread {

        @Override
        public void run() {
            // The thread ends through lb_StopThread, or once a newer clock has replaced it. An
            // interrupt during sleep is logged and the loop keeps going.
            do {
                // If onStop and onRestart both fall within one sleep, lb_StopThread is false again
                // at the loop test, so the mTimeThread == this part of that test is what ends the
                // older thread and leaves one clock ticking.
                if (!lb_StopThread) {
                    if (!Thread.currentThread().isInterrupted()) {
                        Message message = handler.obtainMessage(259, 1, 1, "TIME");
                        handler.sendMessage(message);
                        try {
                            Thread.sleep(1000);//sleep 延时 休眠
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.i("CalibrationPage", "TimeThread: " + e.getMessage());
                        }
                    }
                }
            } while (!lb_StopThread && mTimeThread == this);
        }
    }
}
