/*
 * Hosts two project screens, ProjectSetting and ProjectParam, as intent-backed tabs of a TabHost
 * inside an ActivityGroup. Two buttons act as the tab bar and a third returns to Menu. Each tab
 * button first marks itself selected through setVisible, then switches the TabHost to its tab. A
 * background TimeThread posts a tick about once a second, and the handler writes the current date
 * and time into two text views on the main thread. onStop ends that thread through lb_StopThread,
 * and onRestart starts a replacement.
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
import com.prinono.biochemical.mainProgram.project.ProjectParam;
import com.prinono.biochemical.mainProgram.project.ProjectSetting;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProjectPage extends ActivityGroup{
    private Button projectSetting;
    private Button projectParam;
    private Button menuBtn;
    /**
     * Static, so it refers to the host of whichever ProjectPage last ran initControl; it must be
     * assigned before initTabs uses it.
     */
    public static TabHost mTabHost;

    private TextView textDateTime;
    private TextView textYears;
    private TimeThread mTimeThread = null;
    /**
     * Raised by onStop and cleared by onRestart; TimeThread reads it on each pass.
     */
    private boolean lb_StopThread = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is swapped for the one CustomContextWrapper.wrap returns, before the
        // activity uses any context.
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_page);
        MyApplication application=MyApplication.getInstance();
        application.addActivity(this);
        // initControl must run first: it looks up the buttons that listening attaches to, starts
        // the first clock (onRestart is not called on a first launch) and builds the tabs.
        initControl();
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

    private void initControl(){
        projectSetting=findViewById(R.id.projectSetting);
        projectParam=findViewById(R.id.projectParam);
        menuBtn=findViewById(R.id.menu);
        mTabHost=findViewById(R.id.tabHostSet);
        textDateTime=findViewById(R.id.textDateTime);
        textYears=findViewById(R.id.textYears);
        mTimeThread = new TimeThread();
        mTimeThread.start();
        // Runs last, once mTabHost has been found in the layout.
        initTabs();
    }

    private void listening(){
        menuBtn.setOnClickListener((v)->startActivity(new Intent(ProjectPage.this,Menu.class)));
        projectSetting.setOnClickListener((v)->{
            // Button indices are 1-based while tab indices are 0-based: button 1 goes with tab 0,
            // and button 2 with tab 1.
            setVisible(1);
            mTabHost.setCurrentTab(0);
        });
        projectParam.setOnClickListener((v)->{
            setVisible(2);
            mTabHost.setCurrentTab(1);
        });

    }

    /**
     * Resets both buttons to enabled, white text and the unselected background, then disables and
     * highlights the one that matches index. The shown tab's button can't be pressed again, and an
     * index other than 1 or 2 leaves both unselected.
     */
    private void setVisible(int index){
        projectSetting.setEnabled(true);
        projectSetting.setTextColor(getResources().getColor(R.color.white));
        projectSetting.setBackgroundResource(R.drawable.menu_not_selected);
        projectParam.setEnabled(true);
        projectParam.setTextColor(getResources().getColor(R.color.white));
        projectParam.setBackgroundResource(R.drawable.menu_not_selected);
        switch (index){
            case 1:
                projectSetting.setEnabled(false);
                projectSetting.setTextColor(getResources().getColor(R.color.black));
                projectSetting.setBackgroundResource(R.drawable.menu_selected);
                break;
            case 2:
                projectParam.setEnabled(false);
                projectParam.setTextColor(getResources().getColor(R.color.black));
                projectParam.setBackgroundResource(R.drawable.menu_selected);
                break;
        }
    }

    private void initTabs(){
        // Passing the LocalActivityManager lets the tabs below take an Intent as content, so each
        // tab runs its own activity inside this group.
        mTabHost.setup(getLocalActivityManager());
        mTabHost.addTab(mTabHost.newTabSpec("tab_setting").setIndicator("项目设置",getResources().getDrawable(R.drawable.ic_launcher)).setContent(new Intent(ProjectPage.this, ProjectSetting.class)));
        mTabHost.addTab(mTabHost.newTabSpec("tab_param").setIndicator("项目参数",getResources().getDrawable(R.drawable.ic_launcher)).setContent(new Intent(ProjectPage.this, ProjectParam.class)));
        // Tab 0 is shown first; setVisible is not called here, so both buttons start with the
        // unselected look.
        mTabHost.setCurrentTab(0);
    }

    /** 实现时间更新的线程. */
    public class TimeThread extends Thread {
        @Override
        public void run()
        {
            // Ends once onStop raises lb_StopThread or onRestart puts a newer thread into
            // mTimeThread; each pass posts one tick and then sleeps about 1000 ms.
            while (!lb_StopThread && mTimeThread == this)
            {
                if(Thread.currentThread().isInterrupted())
                {}
                else
                {
                    // handleMessage acts only on what 259 with a positive arg1 and obj "TIME",
                    // which this call supplies.
                    Message message = handler.obtainMessage(259, 1, 1, "TIME");
                    handler.sendMessage(message);
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // Thread.sleep clears the interrupt flag when it throws, so after this is
                        // logged the loop goes on ticking.
                        e.printStackTrace();
                        Log.i("ProjectPage", "TimeThread: "+e.getMessage());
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
        // The handler is built during construction on the main thread and processes messages
        // there, which is why it may set the text views.
        @Override
        public void handleMessage(Message message)
        {
            // 根据状态值，完成相应控件的更新
            if(message.what == 259)
            {
                String pidx = message.obj.toString(); // 取得标识符
                if((message.arg1 > 0) && (pidx.equals("TIME")))
                {
                    try
                    {
                        // HH is a 24-hour pattern: a tick at 2:05:09 in the afternoon shows
                        // 14:05:09, beside a yyyy/MM/dd date taken from the same Calendar reading.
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
                        // If formatting or setting the text fails, the views keep the text from
                        // the previous tick.
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(message);
        }
    };
}
