/*
 * Runs a repeated hardware stress cycle: clicking start resets every motor, then repeats scan, tip
 * fitting, punching, aspiration, dispensing with shaking, tip cleaning, gathering and tip removal
 * for the number of rounds typed in, counting each finished step on screen. The work runs on a
 * background thread, while the activity's handler receives serial-port messages and carries
 * counter updates to the UI. A SerialPortException raised while processing serial data sets the
 * shared volatile pause flag, which the worker checks after each step to stop. Each start clears
 * pause and all counters before the new thread begins.
 */
package com.prinono.biochemical.mainProgram;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.serialPort.SerialPortException;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.view.ViewUtils;

/**
 * 老化测试
 */
public class AgingTest extends BaseActivity {
    /**
     * 当前次数
     */
    private TextView currentCount;
    /**
     * 扫码仓指定次数
     */
    private TextView scanningFrequency;
    /**
     * 换针仓指定次数
     */
    private TextView setTipHeadFrequency;
    /**
     * 打孔仓指定次数
     */
    private TextView holeFrequency;
    /**
     * 采血指定次数
     */
    private TextView aspirationFrequency;
    /**
     * 吐液指定次数
     */
    private TextView spittingFluidFrequency;
    /**
     * 清洗指定次数
     */
    private TextView cleanTipFrequency;
    /**
     * 加样指定次数
     */
    private TextView gatherFrequency;
    /**
     * 退针指定次数
     */
    private TextView removeTipHeadFrequency;

    /**
     * 当前次数
     */
    private int currentNum;
    /**
     * 扫码仓指定次数
     */
    private int scanningNum;
    /**
     * 换针仓指定次数
     */
    private int setTipHeadNum;
    /**
     * 打孔仓指定次数
     */
    private int holeNum;
    /**
     * 采血指定次数
     */
    private int aspirationNum;
    /**
     * 吐液指定次数
     */
    private int spittingNum;
    /**
     * 清洗指定次数
     */
    private int cleanTipNum;
    /**
     * 加样指定次数
     */
    private int gatherNum;
    /**
     * 退针指定次数
     */
    private int removeTipNum;

    /**
     * 老化测试次数
     */
    private EditText agingFrequency;

    /**
     * 开始老化
     */
    private Button confirm;
    /**
     * 退出系统
     */
    private Button exitSystem;

    private final String TAG = "AgingTest";

    /**
     * 老化控制
     */
    private volatile boolean pause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aging_test);
        MyApplication.getInstance().addActivity(this);
        // The handler field is already built by its initializer when onCreate runs, so
        // SerialPortUtil receives a live handler before the controls and listeners exist.
        SerialPortUtil.initReceiveHandler(handler, null, null);
        // Controls must be found before listening attaches click handlers to confirm and
        // exitSystem, or those calls would hit null fields.
        initControl();
        listening();
    }

    /**
     * Created on the main thread during construction with no looper argument, so its messages and
     * the Runnables posted by the worker run on the UI thread, where view updates are allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //串口数据消息
            if (msg.what == 261) {
                // Only messages with what 261 reach here; obj is read as text and passed on for
                // decoding, and any other code is ignored.
                String info = msg.obj.toString();
                readSerialData(info);
            }
        }
    };

    /**
     * On a SerialPortException, pause is set so the worker leaves its loop at its next check; the
     * start button comes back once it has, so a new run never overlaps the old one.
     */
    private void readSerialData(String msg) {
        // Only a SerialPortException from processingData is caught; any other exception from
        // either call leaves this method.
        String data = StringUtil.analyticalData(msg);
        try {
            SerialPortUtil.processingData(data);
        } catch (SerialPortException e) {
            e.printStackTrace();
            pause = true;
            // The error text is shown on the UI thread, since this runs from handleMessage.
            ViewUtils.promptInfoView(this, e.getMessage(), View.INVISIBLE, -1);
        }
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        currentCount = findViewById(R.id.currentCount);
        scanningFrequency = findViewById(R.id.scanningFrequency);
        setTipHeadFrequency = findViewById(R.id.setTipHeadFrequency);
        holeFrequency = findViewById(R.id.holeFrequency);
        aspirationFrequency = findViewById(R.id.aspirationFrequency);
        spittingFluidFrequency = findViewById(R.id.spittingFluidFrequency);
        cleanTipFrequency = findViewById(R.id.cleanTipFrequency);
        removeTipHeadFrequency = findViewById(R.id.removeTipHeadFrequency);
        gatherFrequency = findViewById(R.id.gatherFrequency);
        agingFrequency = findViewById(R.id.agingFrequency);
        confirm = findViewById(R.id.confirm);
        exitSystem = findViewById(R.id.exitSystem);
    }

    /**
     * 加载业务需要的监听
     */
    private void listening() {
        confirm.setOnClickListener(v -> {
            // The button is disabled so a second run cannot start while one is in progress. It
            // comes back when the worker ends, after the loop or when an error paused it.
            confirm.setEnabled(false);
            // All counters are cleared before the worker starts, so the display restarts from 0
            // even after an interrupted run.
            pause = false;
            currentNum = 0;
            scanningNum = 0;
            setTipHeadNum = 0;
            holeNum = 0;
            aspirationNum = 0;
            spittingNum = 0;
            cleanTipNum = 0;
            gatherNum = 0;
            removeTipNum = 0;
            // Pushes the zeroed counters to the screen right away, on the click's UI thread,
            // before any step runs.
            scanningFrequency.setText(String.valueOf(scanningNum));
            setTipHeadFrequency.setText(String.valueOf(setTipHeadNum));
            holeFrequency.setText(String.valueOf(holeNum));
            aspirationFrequency.setText(String.valueOf(aspirationNum));
            spittingFluidFrequency.setText(String.valueOf(spittingNum));
            cleanTipFrequency.setText(String.valueOf(cleanTipNum));
            gatherFrequency.setText(String.valueOf(gatherNum));
            removeTipHeadFrequency.setText(String.valueOf(removeTipNum));
            currentCount.setText(String.valueOf(currentNum));
            // Empty or non-numeric text starts no run and gives the button back. A count of 0 or
            // less runs only the motor reset and then re-enables the button.
            int repeat;
            try {
                // Text with spaces around the digits or a value outside the int range also throws
                // here and takes the same early return.
                repeat = Integer.parseInt(agingFrequency.getText().toString());
            } catch (NumberFormatException e) {
                confirm.setEnabled(true);
                return;
            }
            // repeat is assigned only once, so the worker lambda may capture it.
            new Thread(() -> {
                // No pause check follows the reset, so an error during it still lets the scan step
                // run once before the loop stops.
                SerialPortUtil.allMotorReset();
                // Each round runs the eight steps in fixed order and counts a round only after tip
                // removal. Example: 3 rounds with an error during round 2's punching step break
                // right after hole(1), leaving scanning 2, tip fitting 2, punching 1, the later
                // steps 1 and the round count 1.
                for (int i = 0; i < repeat; i++) {
                    SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD, SerialPortUtil.MotherBoard.SCAN_CODE);
                    // pause is checked after every step, so a step already in progress finishes
                    // before the run stops and the button comes back.
                    if (pause) {
                        break;
                    } else {
                        scanningNum++;
                        // The counter is incremented on the worker thread, and the posted Runnable
                        // reads the field when it runs on the UI thread, so it shows whatever
                        // value the field holds by then.
                        handler.post(() -> scanningFrequency.setText(String.valueOf(scanningNum)));
                    }
                    SerialPortUtil.setTipHead();
                    if (pause) {
                        break;
                    } else {
                        setTipHeadNum++;
                        handler.post(() -> setTipHeadFrequency.setText(String.valueOf(setTipHeadNum)));
                    }
                    // Punching, aspiration, dispensing, cleaning and gathering all pass 1 as their
                    // first argument; aspiration also passes 50 and gather the byte 0x07, the same
                    // in every round.
                    SerialPortUtil.hole(1);
                    if (pause) {
                        break;
                    } else {
                        holeNum++;
                        handler.post(() -> holeFrequency.setText(String.valueOf(holeNum)));
                    }
                    SerialPortUtil.aspiration(1, 50);
                    if (pause) {
                        break;
                    } else {
                        aspirationNum++;
                        handler.post(() -> aspirationFrequency.setText(String.valueOf(aspirationNum)));
                    }
                    SerialPortUtil.spittingFluidAndShakeWell(1);
                    if (pause) {
                        break;
                    } else {
                        spittingNum++;
                        handler.post(() -> spittingFluidFrequency.setText(String.valueOf(spittingNum)));
                    }
                    SerialPortUtil.cleanTip(1);
                    if (pause) {
                        break;
                    } else {
                        cleanTipNum++;
                        handler.post(() -> cleanTipFrequency.setText(String.valueOf(cleanTipNum)));
                    }
                    SerialPortUtil.gather(1, (byte) 0x07);
                    if (pause) {
                        break;
                    } else {
                        gatherNum++;
                        handler.post(() -> gatherFrequency.setText(String.valueOf(gatherNum)));
                    }
                    SerialPortUtil.removeTipHead();
                    if (pause) {
                        break;
                    } else {
                        removeTipNum++;
                        handler.post(() -> removeTipHeadFrequency.setText(String.valueOf(removeTipNum)));
                    }
                    // Reached only when none of the eight checks broke, so currentNum counts whole
                    // rounds.
                    currentNum++;
                    handler.post(() -> currentCount.setText(String.valueOf(currentNum)));
                }
                // Posted through the handler because the button may be changed only on the UI
                // thread.
                handler.post(() -> confirm.setEnabled(true));
            }).start();
        });
        // Exit shows a prompt with the Language.exit text; what happens on confirm is left to
        // ViewUtils.
        exitSystem.setOnClickListener(v -> ViewUtils.promptInfoView(this, Language.exit, View.VISIBLE, 4));
    }
}
