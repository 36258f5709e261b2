/*
 * Shows the main menu: five of its six buttons start other screens and the sixth asks ViewUtils
 * for an exit prompt, while a clock in the header ticks. A background TimeThread posts a message
 * about once a second, and the handler, running on the main thread, writes the current date and
 * time into two text views. The thread and the lifecycle methods share lb_StopThread and
 * mTimeThread. onStop raises the flag so the loop ends, and onRestart clears it and starts a fresh
 * thread.
 */
package com.prinono.biochemical.mainProgram;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.view.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Menu extends BaseActivity{
    private Button testBtn;
    private Button historyBtn;
    private Button projectBtn;
    private Button projectCalibration;
    private Button systemBtn;
    private Button exitSystem;

    private TextView textDateTime;
    private TextView textYears;
    /**
     * Set by onStop and cleared by onRestart; the clock thread reads it at the top of every pass.
     */
    private boolean lb_StopThread = false;
    /**
     * The clock that is allowed to run; a thread that no longer matches this reference leaves its
     * loop, so assigning a new one retires the old.
     */
    private TimeThread mTimeThread = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        MyApplication.getInstance().addActivity(this);
        // initControl has to come before listening, because the listeners attach to the buttons it
        // looks up; it also starts the first clock, since onRestart is not called on a first
        // launch.
        initControl();
        listening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loop notices this at its next check, so a tick already posted may still update the
        // views once more.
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
        testBtn=findViewById(R.id.testBtn);
        historyBtn=findViewById(R.id.historyBtn);
        projectBtn=findViewById(R.id.projectBtn);
        projectCalibration=findViewById(R.id.projectCalibration);
        systemBtn=findViewById(R.id.systemBtn);
        exitSystem=findViewById(R.id.exitSystem);
        textDateTime=findViewById(R.id.textDateTime);
        textYears=findViewById(R.id.textYears);
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    private void listening(){
        testBtn.setOnClickListener(view -> startActivity(new Intent(Menu.this,Test.class)));
        historyBtn.setOnClickListener(view -> startActivity(new Intent(Menu.this, History.class)));
        projectBtn.setOnClickListener(view -> startActivity(new Intent(Menu.this, ProjectPage.class)));
        projectCalibration.setOnClickListener(view -> startActivity(new Intent(Menu.this, CalibrationPage.class)));
        systemBtn.setOnClickListener(view -> startActivity(new Intent(Menu.this, SystemSettingPage.class)));
        exitSystem.setOnClickListener(view -> ViewUtils.promptInfoView(this,Language.exit,View.VISIBLE,4));
    }

    /** 实现时间更新的线程 */
    private class TimeThread extends Thread {
        @Override
        public void run()
        {
            // Ticks until onStop sets lb_StopThread or a newer clock replaces this one. Each pass
            // posts one message, then sleeps about 1000 ms.
            while (!lb_StopThread && mTimeThread == this)
            {
                // When the interrupt flag is set, the pass posts nothing and does not sleep. An
                // interrupt that arrives during sleep is caught below, which clears the flag, so
                // ticking resumes on the next pass.
                if(!Thread.currentThread().isInterrupted())
                {
                    // The values what 259, arg1 1 and obj "TIME" are exactly what handleMessage
                    // checks before it touches the views.
                    Message message = handler.obtainMessage(259, 1, 1, "TIME");
                    handler.sendMessage(message);
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        Log.i("History", "TimeThread: "+e.getMessage());
                    }
                }
            }
        }
    }
    /** 时间更新显示的Handler句柄 */
    Handler handler = new Handler()
    {
        // The handler is created while the activity is constructed on the main thread, so its
        // messages are processed there and may change views; the clock thread only posts to it.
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
                        // HH is a 24-hour pattern, so a tick at 2:05:09 in the afternoon shows
                        // 14:05:09; date and time are both formatted from the same Calendar
                        // reading.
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
                        // On failure the text views keep whatever the last successful tick wrote.
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(message);
        }
    };
}
