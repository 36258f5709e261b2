/*
 * Hosts four settings screens, AboutInstitutions, LISSetting, SystemSetting and WifiSetting, as
 * intent-backed tabs of a TabHost inside an ActivityGroup. Four buttons act as the tab bar and a
 * fifth returns to Menu. Each tab button passes its 1-based index to setVisible, which highlights
 * that button alone, and then selects the matching 0-based tab. A background TimeThread posts a
 * tick about once a second, and the handler writes the current date and time into two text views
 * on the main thread. Lifecycle and thread share lb_StopThread and mTimeThread: onStop ends the
 * loop, and onRestart clears the flag and starts a new thread.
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
import com.prinono.biochemical.mainProgram.setting.AboutInstitutions;
import com.prinono.biochemical.mainProgram.setting.LISSetting;
import com.prinono.biochemical.mainProgram.setting.SystemSetting;
import com.prinono.biochemical.mainProgram.setting.WifiSetting;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * FileName: SystemSettingPage.java
 * Describe: 系统设置界面
 */
public class SystemSettingPage extends ActivityGroup{
    /**
     * The four tab buttons are declared in tab order: institution, lisSetting, systemSetting and
     * wifiSetting match setVisible indices 1 to 4 and tabs 0 to 3.
     */
    private Button institution;
    private Button lisSetting;
    private Button systemSetting;
    private Button wifiSetting;
    private Button menuBtn;

    private TextView textDateTime;
    private TextView textYears;

    private TimeThread mTimeThread = null;
    /**
     * Raised by onStop and cleared by onRestart; TimeThread checks it before every pass.
     */
    private boolean lb_StopThread = false;

    /**
     * Static, so it holds the TabHost of whichever SystemSettingPage last ran initControl; it must
     * be set before initTabs runs.
     */
    public static TabHost mTabHost;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Replaces the incoming context with the one CustomContextWrapper.wrap returns, before
        // anything in the activity reads a context.
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    /**
     * 界面创建初始化
     * @param savedInstanceState saveBundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_page);
        MyApplication application=MyApplication.getInstance();
        application.addActivity(this);
        initControl();
        // Order matters: initControl finds the buttons that listening attaches to, starts the
        // first clock (onRestart is not called on a first launch) and sets up the tabs.
        listening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lb_StopThread = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the clock; a new one runs while the screen is shown again.
        lb_StopThread = false;
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }
    /**
     * 控件初始化
     */
    private void initControl(){
        institution=findViewById(R.id.institution);
        lisSetting=findViewById(R.id.lisSetting);
        systemSetting=findViewById(R.id.systemSettings);
        wifiSetting=findViewById(R.id.wifiSettings);
        menuBtn=findViewById(R.id.menu);
        mTabHost=findViewById(R.id.tabHostSet);
        textDateTime=findViewById(R.id.textDateTime);
        textYears=findViewById(R.id.textYears);
        mTimeThread = new TimeThread();
        mTimeThread.start();
        // Called last, because it needs mTabHost to have been found in the layout.
        initTabs();
    }
    /**
     * 监听初始化
     */
    private void listening(){
        menuBtn.setOnClickListener((v)->startActivity(new Intent(SystemSettingPage.this,Menu.class)));
        institution.setOnClickListener((v)->{
            // Each handler pairs a button index with the tab one lower; for example, systemSetting
            // uses setVisible(3) and tab 2.
            setVisible(1);
            mTabHost.setCurrentTab(0);
        });
        lisSetting.setOnClickListener((v)->{
            setVisible(2);
            mTabHost.setCurrentTab(1);
        });
        systemSetting.setOnClickListener((v)->{
            setVisible(3);
            mTabHost.setCurrentTab(2);
        });
        wifiSetting.setOnClickListener((v)->{
            setVisible(4);
            mTabHost.setCurrentTab(3);
        });
    }
    /**
     * 可点击控件变为不可点击，不可点击变为可点击
     */
    private void setVisible(int index){
        institution.setEnabled(true);
        institution.setTextColor(getResources().getColor(R.color.white));
        institution.setBackgroundResource(R.drawable.menu_not_selected);
        lisSetting.setEnabled(true);
        lisSetting.setTextColor(getResources().getColor(R.color.white));
        lisSetting.setBackgroundResource(R.drawable.menu_not_selected);
        systemSetting.setEnabled(true);
        systemSetting.setTextColor(getResources().getColor(R.color.white));
        systemSetting.setBackgroundResource(R.drawable.menu_not_selected);
        wifiSetting.setEnabled(true);
        wifiSetting.setTextColor(getResources().getColor(R.color.white));
        wifiSetting.setBackgroundResource(R.drawable.menu_not_selected);
        // Only the matching button is disabled and drawn in black on the selected background;
        // index 3, for example, marks systemSetting and leaves the other three white. An index
        // outside 1 to 4 leaves all four unselected.
        switch (index){
            case 1:
                institution.setEnabled(false);
                institution.setTextColor(getResources().getColor(R.color.black));
                institution.setBackgroundResource(R.drawable.menu_selected);
                break;
            case 2:
                lisSetting.setEnabled(false);
                lisSetting.setTextColor(getResources().getColor(R.color.black));
                lisSetting.setBackgroundResource(R.drawable.menu_selected);
                break;
            case 3:
                systemSetting.setEnabled(false);
                systemSetting.setTextColor(getResources().getColor(R.color.black));
                systemSetting.setBackgroundResource(R.drawable.menu_selected);
                break;
            case 4:
                wifiSetting.setEnabled(false);
                wifiSetting.setTextColor(getResources().getColor(R.color.black));
                wifiSetting.setBackgroundResource(R.drawable.menu_selected);
                break;
        }
    }
    /**
     * tab 初始化
     */
    private void initTabs(){
        // setup with the LocalActivityManager is what lets the tabs take an Intent as content,
        // each running its own activity inside this group.
        mTabHost.setup(getLocalActivityManager());
        // Tabs are added in the order the buttons assume: index 0 for institutions, 1 for LIS/HIS,
        // 2 for system and 3 for Wi-Fi.
        mTabHost.addTab(mTabHost.newTabSpec("tab_institution").setIndicator("关于机构",getResources().getDrawable(R.drawable.ic_launcher)).setContent(new Intent(this,AboutInstitutions.class)));
        mTabHost.addTab(mTabHost.newTabSpec("tab_lis").setIndicator("LIS/HIS",getResources().getDrawable(R.drawable.ic_launcher)).setContent(new Intent(this, LISSetting.class)));
        mTabHost.addTab(mTabHost.newTabSpec("tab_system").setIndicator("系统设置",getResources().getDrawable(R.drawable.ic_launcher)).setContent(new Intent(this, SystemSetting.class)));
        mTabHost.addTab(mTabHost.newTabSpec("tab_wifi").setIndicator("WIFI设置",getResources().getDrawable(R.drawable.ic_launcher)).setContent(new Intent(this, WifiSetting.class)));
        // Tab 0 is shown at start; setVisible is not called here, so all four buttons begin with
        // the unselected look.
        mTabHost.setCurrentTab(0);
    }
    /**
     * 时间显示
     */
    public class TimeThread extends Thread {
        @Override
        public void run()
        {
            // Ticks until onStop sets lb_StopThread, or onRestart has started a new clock. Each
            // pass posts one message, then sleeps about 1000 ms.
            while (!lb_StopThread && mTimeThread == this)
            {
                // With the interrupt flag set, a pass posts nothing and does not sleep.
                if(Thread.currentThread().isInterrupted())
                {}
                else
                {
                    // what 259, arg1 1 and obj "TIME" are the three values handleMessage checks
                    // before it updates the views.
                    Message message = handler.obtainMessage(259, 1, 1, "TIME");
                    handler.sendMessage(message);
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // Thread.sleep clears the interrupt flag when it throws, so after logging,
                        // the loop carries on ticking.
                        e.printStackTrace();
                        Log.i("History", "TimeThread: "+e.getMessage());
                    }
                }
            }
        }
    }
    /**
     * 时间更新显示的Handler句柄
     */
    public Handler handler = new Handler()
    {
        // The handler is constructed with the activity on the main thread and handles messages
        // there, so it may touch the text views.
        @Override
        public void handleMessage(Message message)
        {
            // 根据状态值，完成相应控件的更新
            if(message.what == 259)
            {
                String pidx = message.obj.toString(); // 取得标识符
                // A message with a different obj or with arg1 of 0 or less is ignored; every tick
                // from TimeThread passes.
                if((message.arg1 > 0) && (pidx.equals("TIME")))
                {
                    try
                    {
                        // HH is a 24-hour pattern, so 2:05:09 in the afternoon shows as 14:05:09;
                        // the date and time both come from one Calendar reading, so they agree.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
                        Calendar calendar = Calendar.getInstance();

                        String currentDate = dateformat.format(calendar.getTime());

                        textYears.setText(currentDate);

                        String currentTime = formatter.format(calendar.getTime());
                        /** 更新当前时间 */
                        textDateTime.setText(currentTime);
                    }
                    catch(Exception e)
                    {
                        // On failure the views keep the text from the last successful tick, and
                        // the next tick tries again.
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(message);
        }
    };
}
