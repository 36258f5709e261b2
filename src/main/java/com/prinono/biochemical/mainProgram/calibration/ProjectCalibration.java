/*
 * Runs a calibration or blank measurement on the analyzer for every test on one reagent disk, and
 * stores the result against the batch's calibrator. A project script comes from a scanned code,
 * from the local project table or from a server request, and an ID card can be read to store a
 * test file. The script reaches startTest through scanCode, onSuccess or sensorIsNormal; startTest
 * builds one CalibratorDetails and one display row per sorted test, then hands the script to a new
 * TestProcess on a worker thread. That process reports back through gather, collectionComplet,
 * spittingFluid and testSuccess, and calculationResult turns the collected light into values and
 * saves everything once the last cup is done. View changes from other threads go through the
 * handler's numbered messages, and the static startTest flag pauses the temperature polling thread
 * while a run or card read is active.
 */
package com.prinono.biochemical.mainProgram.calibration;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.prinono.biochemical.BaseActivity;
import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.entity.Calibrator;
import com.prinono.biochemical.entity.CalibratorDetails;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.adapter.CalibrationResultAdapter;
import com.prinono.biochemical.utils.algorithm.AbsDataProcessor;
import com.prinono.biochemical.utils.algorithm.AbsorbanceConverter;
import com.prinono.biochemical.utils.algorithm.DualWavelengthAnalyzer;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.utils.lockMachineJudgment.LockMachineCall;
import com.prinono.biochemical.utils.lockMachineJudgment.LockMachineJudgment;
import com.prinono.biochemical.utils.networkTransmission.http.HttpCall;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;
import com.prinono.biochemical.utils.networkTransmission.http.Msg;
import com.prinono.biochemical.utils.process.TestProcess;
import com.prinono.biochemical.utils.process.TestProcessCall;
import com.prinono.biochemical.utils.serialPort.SerialPortException;
import com.prinono.biochemical.utils.serialPort.SerialPortTestCall;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.utils.sort.ListSortUtil;
import com.prinono.biochemical.view.CircleView;
import com.prinono.biochemical.view.RoundProgressBarView;
import com.prinono.biochemical.view.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectCalibration extends BaseActivity implements SerialPortTestCall, TestProcessCall, HttpCall, LockMachineCall {
    private final String TAG = "ProjectCalibration";
    // 试剂盘图片
    private LinearLayout reagentDiskImg;
    // 倒计时
    private LinearLayout countdown;
    // 读取ID卡
    private Button readIDCard;
    // 校准
    private Button calibrationBtn;
    // 取消
    private Button cancel;
    // 校准结果
    private RecyclerView calibrationResultItem;
    // 圆形进度条
    private RoundProgressBarView round;
    // 定标/空白模式
    private RadioGroup calibratorMode;
    private RadioButton calibratorRadioBtn;
    private RadioButton blank;
    // 读取id卡弹窗
    private AlertDialog readIdDialog;
    // 圆形
    private CircleView circleView;
    // 配置
    private SharedPreferences sharedPreferences;
    private SQLiteDatabase sqLiteDatabase = null;
    private Cursor cursor = null;
    /**
     * Set by onStop and onDestroy and cleared by onRestart; TimeThread leaves its loop once it
     * reads true.
     */
    private boolean lb_StopThread = false;
    /**
     * TimeThread also stops when it is no longer the thread stored here, so replacing this field
     * in onRestart retires an older clock even if lb_StopThread was cleared before that clock saw
     * it.
     */
    private TimeThread mTimeThread = null;
    private TextView rotaryTemperature; // 转盘温度
    private TextView ambientTemperature; // 环境温度
    /**
     * Read from preferences in onCreate and sent as the last byte of the first polling command,
     * which selects the temperature the board reports.
     */
    private int temperatureSource = 0; // 温度来源
    /**
     * Updated by rotaryTemperature; isItLock refuses to start unless this is at least 36.5.
     */
    private float currentTemperature = 0; // 当前温度
    CountDownTimer countDownTimer = null;
    private TestProcess testProcess;
    /**
     * Counts cups whose result was computed in the current run; calculationResult saves and ends
     * the run when it reaches testsList.size(), and cancel resets it to zero.
     */
    private int testNumber = 0; // 测试的第几个
    private Map<String, Object> testMap = new HashMap<>(); // 测试项目
    // 批号
    private EditText batchNumber;
    // 试剂盘号
    private EditText reagentDisk;
    /**
     * Sorted copy of the script's tests; the index passed to the TestProcess callbacks addresses
     * this list, calibratorDetailsList and showResult alike, so all three must be rebuilt
     * together.
     */
    private List<Map<String, Object>> testsList;
    // 保存校准结果数据
    private List<CalibratorDetails> calibratorDetailsList = new ArrayList<>();
    /**
     * Loaded in startTest by batch number; its id selects the stored details to carry over, and
     * saveResult stamps and inserts it when no detail ids are held.
     */
    private Calibrator calibrator = new Calibrator();
    /**
     * Row data behind CalibrationResultAdapter, one map per test with cup, projectName, absorbance
     * and result.
     */
    private List<Map<String, Object>> showResult = new ArrayList<>();
    private CalibrationResultAdapter adapter;
    // 定标按钮id
    private int currentCalibratorId = 0;
    /**
     * When not empty, saveResult updates calibrator_details rows by these ids instead of inserting
     * a new calibrator and details.
     */
    private List<String> idList = new ArrayList<>();
    /**
     * Static so other classes can read it; true while a test or an ID card read is running, and
     * TimeThread sends no polling commands while it is set.
     */
    public static boolean startTest; // 是否在运行测试


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_project);
        MyApplication.getInstance().addActivity(this);
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Publishes the preferences through SharedData for code that reads them statically.
        SharedData.sharedPreferences = this.sharedPreferences;
        // 注册串口
        SerialPortUtil.initReceiveHandler(handler, null, this);
        // 初始化控件
        initControl();
        // 转到起始位置
        rotateByDegrees(-96, 10);

        // 监听
        listening();
        // 初始化测试
        Map<String, Object> test = new HashMap<>();
        // An empty TestProcess exists from the start so cancel, onStop and onDestroy have an
        // instance to shut down before any run has begun.
        test.put("tests", new ArrayList<>());
        test.put("gatherMode", 0);
        testProcess = new TestProcess(test, this);
        // Restores the last chosen mode, defaulting to the calibrator button when none was stored.
        currentCalibratorId = sharedPreferences.getInt("calibratorMode", R.id.calibrator);
        calibratorMode.check(currentCalibratorId);
        temperatureSource = sharedPreferences.getInt("temperatureSource", 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 线程停止
        lb_StopThread = true;
        if(testProcess != null){
            // addShutdownHook does not stop the process now; the registered thread calls
            // testProcess.shutdown only when the virtual machine shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(testProcess::shutdown));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the clock; a new one runs while the screen is shown again.
        lb_StopThread = false;
        // The new thread is stored before it starts, so its identity check in run passes from its
        // first pass.
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop before the activity is torn down.
        lb_StopThread = true;
        if(testProcess != null){
            Runtime.getRuntime().addShutdownHook(new Thread(testProcess::shutdown));
        }
        super.onDestroy();
    }

    // 初始化控件
    private void initControl() {
        reagentDiskImg = findViewById(R.id.reagentDiskImg);
        countdown = findViewById(R.id.countdown);
        readIDCard = findViewById(R.id.readIDCard);
        calibrationBtn = findViewById(R.id.calibration);
        cancel = findViewById(R.id.cancel);
        calibrationResultItem = findViewById(R.id.calibrationResultItem);
        round = findViewById(R.id.round);
        calibratorMode = findViewById(R.id.calibratorMode);
        calibratorRadioBtn = findViewById(R.id.calibrator);
        blank = findViewById(R.id.blank);
        circleView = findViewById(R.id.circleView);
        rotaryTemperature = findViewById(R.id.rotaryTemperature);
        ambientTemperature = findViewById(R.id.ambientTemperature);
        batchNumber = findViewById(R.id.batchNumber);
        reagentDisk = findViewById(R.id.reagentDisk);
        // The first clock starts here, during onCreate, after the views it does not touch are
        // bound.
        mTimeThread = new TimeThread();//实例化对象
        mTimeThread.start();
    }
    private class TimeThread extends Thread {
        @Override
        public void run() {
            // Starting at 5 makes the first pass send the polling commands at once: count becomes
            // 6, commands go out and count resets to 0. The next send happens when count is back
            // at 5, about five one-second sleeps later. While startTest is true, count keeps
            // growing, so polling resumes on the first pass after the flag clears.
            int count = 5;
            while (!lb_StopThread && mTimeThread == this) {
                if (!Thread.currentThread().isInterrupted()) {
                    count++;
                    if (count >= 5 && !startTest) {
                        // 保证不干扰项目测试使用
                        SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD,(byte)0x01,(byte)0x00, (byte) temperatureSource);
                        // 环境温度
                        SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD,(byte)0x01,(byte)0x00, (byte)3);
                        SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD,(byte)0x01,(byte)0x01,(byte)0);
                        count = 0;
                    }

                    try {
                        Thread.sleep(1000);//休息1秒钟
                    } catch (InterruptedException e) {
                        e.printStackTrace();//输出异常信息
                    }
                }
            }
        }
    }

    private void listening() {
        // Sends the card-read command, shows a wait dialog and locks the buttons; readIdCard
        // closes the dialog and unlocks them when the card data arrives.
        readIDCard.setOnClickListener(v -> {
            SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD, (byte) 0x04, (byte) 0x00, new byte[]{(byte) 0x00, (byte) 0x00}, new byte[]{(byte) 0x04, (byte) 0x00});
            // 显示读取id卡弹窗
            readIdDialog = ViewUtils.promptWaitInfoView(this, Language.readIdData);
            readIDCard.setEnabled(false);
            calibrationBtn.setEnabled(false);
            // Pauses temperature polling so the card read is not interleaved with polling
            // commands.
            startTest = true;
        });

        calibrationBtn.setOnClickListener(v -> {
            // Calibration first asks whether the machine is locked; the answer arrives in
            // isItLock.
            LockMachineJudgment lockMachineJudgment = new LockMachineJudgment(this);
            lockMachineJudgment.isMachineLock(sharedPreferences, this);
        });
        // 取消按钮
        cancel.setOnClickListener(v -> {
            cancelDialog = ViewUtils.promptWaitInfoView(this, Language.cancelTest);
            // Shutdown, a 3 s wait and testEnd run on a worker thread so the main thread stays
            // free; message 273 then restores the controls on the handler's thread.
            new Thread(() -> {
                // Resetting the count here means results still arriving from the cancelled run do
                // not carry into the next run's total.
                testNumber = 0; // 最后的结果舍弃
                testProcess.shutdown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                testProcess.testEnd();
                Message msg = handler.obtainMessage(273, 0, 0, null);
                handler.sendMessage(msg);
            }).start();
        });
        // 定标液/空白模式切换
        calibratorMode.setOnCheckedChangeListener((group, checkedId) -> {
            Log.i(TAG, "修改测试模式:" + checkedId);
            Log.i(TAG, "修改测试模式:" + calibratorMode.getCheckedRadioButtonId());
            // commit writes synchronously, so onCreate reads the new mode even if the activity is
            // recreated right after.
            sharedPreferences.edit().putInt("calibratorMode", checkedId).commit();
            currentCalibratorId = checkedId;
        });
    }

    /**
     * Message codes: 272 request error, 261 raw serial data, 262 disk rotation, 263 one cup's
     * color, 264 hide countdown and color all cups, 265 start countdown and result list, 273
     * restore controls after cancel or fault.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            int cup;
            int compareColor;
            switch (msg.what) {
                // 请求失败提示
                case 272:
                    // obj carries the error text passed to onError; all controls are unlocked so
                    // the user can retry.
                    String error = msg.obj.toString();
                    readIDCard.setEnabled(true);
                    calibrationBtn.setEnabled(true);
                    calibratorRadioBtn.setEnabled(true);
                    blank.setEnabled(true);
                    startTest = false;
                    ViewUtils.promptInfoView(ProjectCalibration.this, error, View.INVISIBLE, -1);
                    break;
                // 串口数据
                case 261:
                    String dataString = msg.obj.toString();
                    readSerialData(dataString);
                    break;
                case 262:
                    // 转盘移动
                    float finalDegrees = Integer.parseInt(msg.obj.toString());
                    // 调用方法转到对应角度
                    rotateByDegrees(finalDegrees, 900);
                    break;
                case 263:
                    // arg1 is the cup used as the circle index and arg2 the color; the adapter
                    // refresh also shows any absorbance written into showResult.
                    cup = msg.arg1;
                    compareColor = msg.arg2;
                    Log.i(TAG, "修改指定杯位颜色: " + cup);
                    setColor(cup, compareColor);
                    adapter.notifyDataSetChanged();
                    break;
                case 264:
                    countdown.setVisibility(View.INVISIBLE);
                    // arg1 is the color applied to every circle; onFinish and message 273 both
                    // send grey here.
                    int color = msg.arg1;
                    circleView.setAllCirclesColor(color);
                    break;
                case 265:
                    countdown.setVisibility(View.VISIBLE);
                    // obj must be an Integer number of seconds, taken from the script's testTime.
                    int timer = (int) msg.obj;
                    //设置开始时间
                    round.setMaxProgress(timer);
                    // 开始倒计时
                    long totalTime = ((long) timer * 1000) + 300; // 增加超时时间
                    countDownTimer = new CountDownTimer(totalTime, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            round.setCurrentProgress((int) millisUntilFinished / 1000);
                            // TestProcess.currentTime is the elapsed whole seconds that gather
                            // compares with 240.
                            TestProcess.currentTime = timer - (millisUntilFinished / 1000);
                        }
                        @Override
                        public void onFinish() {
                            Log.i(TAG, "倒计时结束");
                            // Once the countdown ends, the circles turn grey, the controls unlock
                            // and the polling flag clears, even if the last cup's result has not
                            // been saved yet.
                            countDownTimer.cancel();
                            Message msg = handler.obtainMessage(264, Color.GRAY, 0, null);
                            handler.sendMessage(msg);
                            readIDCard.setEnabled(true);
                            calibrationBtn.setEnabled(true);
                            calibratorRadioBtn.setEnabled(true);
                            blank.setEnabled(true);
                            startTest = false;
                        }
                    };
                    countDownTimer.start();
                    // 预填写测试结果
                    // 设置校准结果的展示
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ProjectCalibration.this, LinearLayoutManager.VERTICAL, false);
                    calibrationResultItem.setLayoutManager(linearLayoutManager);
                    adapter = new CalibrationResultAdapter(ProjectCalibration.this, R.layout.calibration_result_item, showResult);
                    calibrationResultItem.setAdapter(adapter);
                    break;
                case 273:
                    // 关闭取消弹窗
                    Message msg2 = handler.obtainMessage(264, Color.GRAY, 0, null);
                    handler.sendMessage(msg2);
                    readIDCard.setEnabled(true);
                    calibrationBtn.setEnabled(true);
                    calibratorRadioBtn.setEnabled(true);
                    blank.setEnabled(true);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    startTest = false;
                    // 取消弹窗关闭
                    if(cancelDialog != null){
                        cancelDialog.dismiss();
                    }
                    break;
            }
            // Falls through to the base handler for every code, including ones not listed above.
            super.handleMessage(msg);
        }
    };

    /**
     * 读取串口发送的数据
     *
     * @param dataString 接口发送的数据
     */
    private void readSerialData(String dataString) {
        Log.i(TAG, "接受到串口信息: " + dataString);
        // The raw text is normalised before SerialPortUtil dispatches it; a SerialPortException is
        // treated as a motor fault, which unlocks the screen and shuts the process down.
        dataString = StringUtil.analyticalData(dataString);
        try {
            SerialPortUtil.processingData(dataString);
        } catch (SerialPortException e) {
            e.printStackTrace();
            motorAbnormality(e.getMessage());
        }
    }

    // 开始测试
    private void startTest(Map<String, Object> test) {
        // Locks every control and clears isShutdown before any lookup, so an early return must
        // unlock them again, as the no-calibrator branch does.
        readIDCard.setEnabled(false);
        calibrationBtn.setEnabled(false);
        calibratorRadioBtn.setEnabled(false);
        blank.setEnabled(false);
        startTest = true;
        TestProcess.isShutdown = false;
        // Both lists are cleared so that their positions line up with the newly sorted testsList.
        calibratorDetailsList.clear();
        showResult.clear();
        // 排序测试项目
        testsList = (List<Map<String, Object>>) test.get("tests");
        testsList = ListSortUtil.sort(testsList);
        for (Map<String, Object> objectMap : testsList) {
            // 校准结果数据存储
            CalibratorDetails calibratorDetails = new CalibratorDetails();
            calibratorDetails.setProjectName((String) objectMap.get("name"));
            calibratorDetailsList.add(calibratorDetails);
            // 展示结果
            Map<String, Object> result = new HashMap<>();
            result.put("cup", objectMap.get("cup"));
            result.put("projectName", objectMap.get("name"));
            // Placeholders shown until calculationResult writes the measured value; the result
            // column stays "0".
            result.put("absorbance", "0");
            result.put("result", "0");
            showResult.add(result);
        }
        // 展示试剂盘
        String reagentDiskNumber = test.get("name").toString();
        reagentDisk.setText(reagentDiskNumber);
        // 展示批号
        String batchNumberStr = test.get("sn").toString();
        batchNumber.setText(batchNumberStr);
        // 查询对应的定标
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        calibrator = DatabaseUtils.queryCalibratorByProjectNumber(sqLiteDatabase, batchNumberStr, "0");
        // An id of zero or less means no calibrator exists for this batch; the run is abandoned
        // and the controls are unlocked on the handler's thread.
        if (calibrator.getId() <= 0) {
            // 没有找到对应的定标
            handler.post(() -> {
                ViewUtils.promptInfoView(ProjectCalibration.this, batchNumberStr + Language.notCalibrator, View.INVISIBLE, -1);
                readIDCard.setEnabled(true);
                calibrationBtn.setEnabled(true);
                calibratorRadioBtn.setEnabled(true);
                blank.setEnabled(true);
                startTest = false;
            });
            return;
        }

        idList = new ArrayList<>();
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        List<CalibratorDetails> calibrationDetailsList = DatabaseUtils.queryCalibratorDetailsByCalibratorId(sqLiteDatabase, String.valueOf(calibrator.getId()));
        // Matching is by project name, so if two stored rows share a name the later one's values
        // win, and tests with no stored row keep empty values.
        for (CalibratorDetails calibratorDetails : calibrationDetailsList) {
            // The card's values carry over; calculationResult replaces the measured one.
            for (CalibratorDetails details : calibratorDetailsList) {
                if (details.getProjectName().equals(calibratorDetails.getProjectName())) {
                    details.setCalibrationValue(calibratorDetails.getCalibrationValue());
                    details.setBlankValue(calibratorDetails.getBlankValue());
                    details.setCalibrationConcentration(calibratorDetails.getCalibrationConcentration());
                }
            }
        }

        // 复位所有电机
        new Thread(() -> {
            // Motor reset and process start happen off the main thread; testProcess is replaced by
            // one built from this script before motors start.
            SerialPortUtil.allMotorReset();
            testProcess = new TestProcess(test, this);
            testProcess.startOperatingMotor(test);
        }).start();
        // The countdown message is sent right away, so the timer runs while the motors are still
        // resetting.
        Message msg = handler.obtainMessage(265, 0, 0, test.get("testTime"));
        handler.sendMessage(msg);
    }

    // 计算结果
    private void calculationResult(CalibratorDetails calibratorDetails, int index) {
        Map<String, Object> test = testsList.get(index);
        // The cup number is taken before the try so the catch can still paint that cup red.
        byte cup = ((Number) test.get("cup")).byteValue();
        // 找到对应的定标液
        try {
            String projectName = (String) test.get("name");
            sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
            CalibratorDetails storedDetails = DatabaseUtils.queryCalibratorById(sqLiteDatabase, String.valueOf(calibrator.getId()), projectName);
            // A non-Integer algorithm value throws ClassCastException, which the catch reports as
            // a red cup.
            int algorithm = (int) test.get("algorithm");
            double[] time = JsonUtil.jsonArrayToDouble(calibratorDetails.getCollectionTimeList());
            double[] absorbance;
            double[] subWavelengthAbsorbance;
            // The mode chosen on screen decides whether the calibration or the blank absorbance
            // arrays are read, matching the arrays gather filled.
            if (currentCalibratorId == R.id.calibrator) {
                absorbance = JSON.parseObject(calibratorDetails.getCalibrationMainWavelengthAbsorbance(), double[].class);
                subWavelengthAbsorbance = JSON.parseObject(calibratorDetails.getCalibrationSubWavelengthAbsorbance(), double[].class);
            } else {
                absorbance = JSON.parseObject(calibratorDetails.getBlankMainWavelengthAbsorbance(), double[].class);
                subWavelengthAbsorbance = JSON.parseObject(calibratorDetails.getBlankSubWavelengthAbsorbance(), double[].class);
            }
            double k = Double.parseDouble(test.get("k").toString());
            // The measured value is taken as Test.calculationResult takes the sample's.
            double value = 0;
            switch (algorithm) {
                case 0:
                    // Algorithm 0 uses only the first reading, corrected by the sub-wavelength's
                    // first reading when more than one sub-wavelength point exists.
                    value = subWavelengthAbsorbance.length > 1
                            ? DualWavelengthAnalyzer.calculateEffectiveAbs(absorbance[0], subWavelengthAbsorbance[0], null)
                            : absorbance[0];
                    break;
                case 1:
                    // Algorithm 1 takes the change from the first to the last reading, with the
                    // same change on the sub-wavelength used as the correction.
                    value = AbsDataProcessor.calculateDeltaA(absorbance, 0, absorbance.length - 1);
                    if (subWavelengthAbsorbance.length > 1) {
                        value = DualWavelengthAnalyzer.calculateEffectiveAbs(value, AbsDataProcessor.calculateDeltaA(subWavelengthAbsorbance, 0, subWavelengthAbsorbance.length - 1), null);
                    }
                    break;
                case 2:
                    // Algorithm 2 is a rate per minute from the reading whose time is closest to
                    // gatherTime to the end. Example: times [0, 30, 60, 90] and gatherTime 30 give
                    // startIndex 1, so the rate uses the last three points. Any other algorithm
                    // leaves value at 0.
                    int startIndex = AbsDataProcessor.findClosestIndex(time, (int) test.get("gatherTime"));
                    double[] subTimeList = Arrays.copyOfRange(time, startIndex, time.length);
                    value = AbsDataProcessor.calculateDeltaAPerMin(subTimeList, Arrays.copyOfRange(absorbance, startIndex, absorbance.length));
                    if (subWavelengthAbsorbance.length > 1) {
                        value = DualWavelengthAnalyzer.calculateEffectiveAbs(value, AbsDataProcessor.calculateDeltaAPerMin(subTimeList, Arrays.copyOfRange(subWavelengthAbsorbance, startIndex, subWavelengthAbsorbance.length)), null);
                    }
                    break;
            }
            // The mode's list is indexed by species, as Test reads it from 1 on; each species'
            // entry takes the measured value.
            List<Double> values = JsonUtil.jsonToDoubleList(currentCalibratorId == R.id.calibrator ? calibratorDetails.getCalibrationValue() : calibratorDetails.getBlankValue());
            // Element 0 keeps its stored value; for example [a, b, c] becomes [a, v, v], and a
            // list of zero or one element is left unchanged.
            for (int i = 1; i < values.size(); i++) {
                values.set(i, value);
            }
            if (currentCalibratorId == R.id.calibrator) {
                calibratorDetails.setCalibrationValue(JSON.toJSONString(values));
            } else {
                calibratorDetails.setBlankValue(JSON.toJSONString(values));
            }
            // 展示结果
            showResult.get(index).put("absorbance", value);
            // Green marks a computed cup and red an exception; either way the cup still counts
            // toward testNumber below.
            Message msg = handler.obtainMessage(263, cup, Color.GREEN, null);
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(263, cup, Color.RED, null);
            handler.sendMessage(msg);
        }
        Log.i(TAG, "当前下标: " + index);

        // 全部杯位计算完成
        if (++testNumber == testsList.size()) {
            // The timestamp uses the device's default time zone and is stored as text on the
            // calibrator.
            String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            calibrator.setCalibratorTime(format);
            Log.i(TAG, "测试结束时间: " + TestProcess.currentTime);
            testNumber = 0;
            // 保存数据
            saveResult();
            try {
                // The one-second pause sits between the save and the shutdown, and it blocks the
                // thread that delivered testSuccess.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            testProcess.shutdown();
            testProcess.testEnd();
            startTest = false;
        }
    }

    /**
     * The JSON lists are flattened into their string fields before the write. Everything runs in
     * one transaction: it is marked successful only when no exception occurs, so endTransaction in
     * finally rolls back a partial write. The error is shown as a save failure; the caller still
     * shuts the run down.
     */
    private void saveResult() {
        sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
        try {
            sqLiteDatabase.beginTransaction();
            for (int index = 0; index < calibratorDetailsList.size(); index++) {
                CalibratorDetails calibratorDetails = calibratorDetailsList.get(index);
                // Each JSONArray list is copied as text into the string field that gets stored,
                // and collection times are handled the same way.
                calibratorDetails.setCalibrationMainLightIntensity(calibratorDetails.getCalibrationMainLightIntensityList().toString());
                calibratorDetails.setCalibrationSecondaryLightIntensity(calibratorDetails.getCalibrationSecondaryLightList().toString());
                calibratorDetails.setBlankMainLightIntensity(calibratorDetails.getBlankMainLightIntensityList().toString());
                calibratorDetails.setBlankSecondaryLightIntensity(calibratorDetails.getBlankSecondaryLightList().toString());
                calibratorDetails.setCollectionTime(calibratorDetails.getCollectionTimeList().toString());
            }

            if (idList.size() > 0) {
                DatabaseUtils.modifyDataListByIdDatabase(sqLiteDatabase, calibratorDetailsList, "calibrator_details", idList);
            } else {
                long calibratorId = DatabaseUtils.saveDatabase(sqLiteDatabase, calibrator, "calibrator");
                for (CalibratorDetails calibratorDetails : calibratorDetailsList) {
                    // The new calibrator row's id links every detail row; it is narrowed to int.
                    calibratorDetails.setCalibratorId((int) calibratorId);
                }
                DatabaseUtils.saveListDatabese(sqLiteDatabase, calibratorDetailsList, "calibrator_details");
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "数据保存失败");
            handler.post(() -> ViewUtils.promptInfoView(ProjectCalibration.this, Language.saveFail, View.INVISIBLE, -1));
        } finally {
            sqLiteDatabase.endTransaction();
        }

    }

    // 倒计时结束
    private void countdownFinish() {
        SerialPortUtil.waitForCompletion();
        SerialPortUtil.writeSpeed(SerialPortUtil.PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 2, (byte) 0xFF);
        TestProcess.isShutdown = false;
        SerialPortUtil.spittingFluid(1);
        TestProcess.isShutdown = true;
    }

    /**
     * 扫码获取到数据
     *
     * @param code 扫码输入的字符串
     */
    @Override
    public void scanCode(String code) {
        try {
            // The code is split on '-': part 0 is the product code, part 1 the project number, and
            // the last part holds an area code and a check value separated by '@'. A code with too
            // few parts throws and is reported as a format error.
            String[] con = code.split("-");
            String[] con_ = con[con.length - 1].split("@");
            String test = StringUtil.registrationCodeEncryption(con[0], con[1], Integer.valueOf(con_[0]));
            // The check value must equal the one computed from product, project and area;
            // otherwise the code is rejected as badly formatted.
            if (test.equals(con_[1])) {
                if (!SharedData.productCode.equals(con[0])) {
                    ViewUtils.promptInfoView(this, Language.productMismatch, 4, -1);
                    return;
                }
                // The stored area code is hexadecimal text and defaults to "0". A value that is not
                // hexadecimal throws and is reported as a QR format error.
                int areaCode = Integer.parseInt(sharedPreferences.getString("areaCode", "0"), 16);
                // The area in the code is read as decimal, while the stored one is hex; for
                // example a stored "1A" is 26, so the code must carry 26.
                if (areaCode != Integer.valueOf(con_[0])) {
                    ViewUtils.promptInfoView(this, Language.regionMismatch, 4, -1);
                    return;
                }
                // 查询项目是否存在本地
                testMap = new HashMap<>();
                sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                String sql = "select * from project_details where project_number = ? and del = 0";
                cursor = sqLiteDatabase.rawQuery(sql, new String[]{con[1]});
                // Only the first matching row that is not deleted is used; its script becomes
                // testMap and the project number is remembered as currentProject.
                if (cursor.moveToNext()) {
                    testMap = JsonUtil.parseJsonToMap(cursor.getString(cursor.getColumnIndex("script")));
                    sharedPreferences.edit().putString("currentProject", con[1]).commit();
                    cursor.close();
                    // 判断传感器是否开启
                    if (sharedPreferences.getBoolean("sensor", true)) {
                        // 查询反应盘上是否有比色皿
                        SerialPortUtil.readSensorStatus((byte) 0x06);
                    } else {
                        startTest(testMap);
                    }
                    return;
                }
                cursor.close();

                // An unknown project is requested from the server with its number and area; the
                // reply arrives in onSuccess or onError.
                Map<String, Object> requestJson = new HashMap<>();
                requestJson.put("productNo", con[1]);
                requestJson.put("areaCode", areaCode);

                HttpUtil httpUtil = new HttpUtil("https://manage.labservice.example:9091/receive/biochemistry/getTestFile", this);
                httpUtil.sendAgentInformation(new Msg(requestJson, "GetHexFile"));
            } else {
                ViewUtils.promptInfoView(this, Language.qrCodeFormatIsIncorrect, 4, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The cursor is closed here too, since an exception can occur between the query and
            // the normal close calls.
            if (cursor != null) {
                cursor.close();
            }
            ViewUtils.promptInfoView(this, Language.qrCodeFormatIsIncorrect, 4, -1);
        }
    }

    /*
     *  读取ID卡数据
     * */
    @Override
    public void readIdCard(String testFile) {
        Log.i(TAG, "读取ID卡数据: " + testFile);
        Map<String, Object> toMap = JsonUtil.parseJsonToMap(testFile);
        try {
            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
            // 存储文件
            String error = DatabaseUtils.saveTestFile(sqLiteDatabase, toMap, testFile);
            if (error != null) {
                ViewUtils.promptInfoView(this, error, View.INVISIBLE, -1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.promptInfoView(this, Language.readFail, View.INVISIBLE, -1);
            return;
        } finally {
            // The finally block runs on every path, including the early returns, so the wait
            // dialog closes and the buttons and polling flag are restored whether or not the save
            // worked.
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
            if (readIdDialog != null) {
                readIdDialog.dismiss();
            }
            readIDCard.setEnabled(true);
            calibrationBtn.setEnabled(true);
            startTest = false;
        }
        // 读取成功弹窗
        ViewUtils.promptInfoView(this,
                Language.readSuccess + "\r\n"
                        + Language.projectName + ": " + toMap.get("name") + "\r\n"
                        + Language.batchNumber + ": " + toMap.get("sn")
                , View.INVISIBLE, -1);
    }

    /*
     * 采集数据
     * */
    @Override
    public void gather(int[] light) {
        // The process's current step index picks which test's details receive this reading.
        int currentStepIndex = testProcess.currentStepIndex;
        Log.i(TAG, "采集下标: " + currentStepIndex);
        try {
            // During the first 240 s, measured by the countdown, each reading overwrites the
            // sample-blank intensities, so the last one before 240 s becomes the reference.
            if (TestProcess.currentTime < 240) {
                CalibratorDetails calibratorDetails = calibratorDetailsList.get(currentStepIndex);
                calibratorDetails.setSampleBlankMainLightIntensity(light[0]);
                if (light.length > 1) {
                    calibratorDetails.setSampleBlankSecondaryLightIntensity(light[1]);
                }
            } else {
                CalibratorDetails calibratorDetails = calibratorDetailsList.get(currentStepIndex);
                // 如果当前为定标液模式
                if (currentCalibratorId == R.id.calibrator) {
                    // 主波
                    JSONArray calibrationMainLightIntensityList = calibratorDetails.getCalibrationMainLightIntensityList();
                    // After 240 s each reading is appended to the raw intensity list and,
                    // converted to absorbance against the sample-blank reference, to the JSON
                    // absorbance array that calculationResult parses.
                    calibrationMainLightIntensityList.add(light[0]);
                    calibratorDetails.setCalibrationMainLightIntensityList(calibrationMainLightIntensityList);
                    double v = AbsorbanceConverter.convertToAbs(light[0], calibratorDetails.getSampleBlankMainLightIntensity(), 0.0);
                    List<Double> full = JsonUtil.jsonToDoubleList(calibratorDetails.getCalibrationMainWavelengthAbsorbance());
                    full.add(v);
                    calibratorDetails.setCalibrationMainWavelengthAbsorbance(JSON.toJSONString(full));
                } else {
                    // 主波
                    JSONArray blankMainLightIntensityList = calibratorDetails.getBlankMainLightIntensityList();
                    blankMainLightIntensityList.add(light[0]);
                    calibratorDetails.setBlankMainLightIntensityList(blankMainLightIntensityList);
                    double v = AbsorbanceConverter.convertToAbs(light[0], calibratorDetails.getSampleBlankMainLightIntensity(), 0.0);
                    List<Double> full = JsonUtil.jsonToDoubleList(calibratorDetails.getBlankMainWavelengthAbsorbance());
                    full.add(v);
                    calibratorDetails.setBlankMainWavelengthAbsorbance(JSON.toJSONString(full));
                }
                // 副波
                if (light.length > 1) {
                    if (currentCalibratorId == R.id.calibrator) {
                        JSONArray calibrationSecondaryLightList = calibratorDetails.getCalibrationSecondaryLightList();
                        calibrationSecondaryLightList.add(light[1]);
                        calibratorDetails.setCalibrationSecondaryLightList(calibrationSecondaryLightList);
                        double v = AbsorbanceConverter.convertToAbs(light[1], calibratorDetails.getSampleBlankSecondaryLightIntensity(), 0.0);
                        List<Double> full = JsonUtil.jsonToDoubleList(calibratorDetails.getCalibrationSubWavelengthAbsorbance());
                        full.add(v);
                        calibratorDetails.setCalibrationSubWavelengthAbsorbance(JSON.toJSONString(full));
                    } else {
                        JSONArray blankSecondaryLightList = calibratorDetails.getBlankSecondaryLightList();
                        blankSecondaryLightList.add(light[1]);
                        calibratorDetails.setBlankSecondaryLightList(blankSecondaryLightList);
                        double v = AbsorbanceConverter.convertToAbs(light[1], calibratorDetails.getSampleBlankSecondaryLightIntensity(), 0.0);
                        List<Double> full = JsonUtil.jsonToDoubleList(calibratorDetails.getBlankSubWavelengthAbsorbance());
                        full.add(v);
                        calibratorDetails.setBlankSubWavelengthAbsorbance(JSON.toJSONString(full));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed reading paints that test's cup red; the cup must be stored as an Integer
            // for this cast to work.
            Message msg = handler.obtainMessage(263, (int) testsList.get(currentStepIndex).get("cup"), Color.RED, null);
            handler.sendMessage(msg);
        }
    }

    /**
     * 接收环境温度
     *
     * @param temperature 环境温度
     */
    @Override
    public void ambientTemperature(float temperature) {
        // Formats with one decimal place using the default locale.
        ambientTemperature.setText(String.format("%.1f", temperature) + "°");
    }

    /**
     * 接收转盘温度
     *
     * @param temperature 转盘温度
     */
    @Override
    public void rotaryTemperature(float temperature) {
        // Kept for the temperature check in isItLock before a run can start.
        currentTemperature = temperature;
        rotaryTemperature.setText(String.format("%.1f", temperature) + "°");
    }


    // 传感器正常
    @Override
    public void sensorIsNormal() {
        // Runs the script last stored in testMap by scanCode or onSuccess.
        startTest(testMap);
    }

    // 电机异常
    @Override
    public void motorAbnormality(String info) {
        // Also called from worker threads (SerialPortUtil.waitForCompletion), so the views are
        // touched on the main thread.
        handler.post(() -> {
            readIDCard.setEnabled(true);
            calibrationBtn.setEnabled(true);
            calibratorRadioBtn.setEnabled(true);
            blank.setEnabled(true);
            if(cancelDialog != null){
                cancelDialog.dismiss();
            }
            if(readIdDialog != null){
                readIdDialog.dismiss();
            }
            ViewUtils.promptInfoView(this, info, View.INVISIBLE, -1);
        });
        // The flag is cleared on the calling thread right away, so polling can resume before the
        // posted view updates run.
        startTest = false;
        if(testProcess != null){
            testProcess.shutdown();
            // Message 273 repeats the unlock and also greys the circles and stops the countdown;
            // it is sent only when a process exists.
            Message msg = handler.obtainMessage(273, 0, 0, null);
            handler.sendMessage(msg);
        }
    }

    /**
     * 处理请求成功事件
     *
     * @param test 成功返回的数据
     */
    @Override
    public void onSuccess(Map<String, Object> test) {
        // 记录当前项目
        sharedPreferences.edit().putString("currentProject", (String) test.get("sn")).commit();
        // Unlike scanCode, which stores the project number, this stores the script's sn as
        // currentProject.
        testMap = test;
        // 判断传感器是否开启
        if (sharedPreferences.getBoolean("sensor", true)) {
            // 查询反应盘上是否有比色皿
            SerialPortUtil.readSensorStatus((byte) 0x06);
        } else {
            startTest(testMap);
        }
    }

    @Override
    public void onSuccess() {

    }

    /**
     * 处理请求错误事件
     *
     * @param error 错误数据
     */
    @Override
    public void onError(String error) {
        // The error text is passed in obj and shown by case 272, which also unlocks the controls.
        Message msg = handler.obtainMessage(272, 0, 0, error);
        handler.sendMessage(msg);
    }



    /***
     * 转盘转动
     * @param degrees 转动角度
     * @param duration 转动时长
     */
    private void rotateByDegrees(float degrees, long duration) {
        // Rotation is relative: from a current rotation of 10 degrees, 262 with 90 animates from
        // 10 to 100.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(reagentDiskImg, View.ROTATION, reagentDiskImg.getRotation(), reagentDiskImg.getRotation() + degrees);
        rotationAnimator.setDuration(duration);
        rotationAnimator.start();
    }

    // 弹窗
    private AlertDialog cancelDialog;

    /***
     * 设置指定圆环颜色
     * @param index 需要修改的下标
     * @param color 颜色编码
     */
    private void setColor(int index, int color) {
        // The index is the cup number carried in message 263.
        circleView.setCircleColor(index, color);
    }

    /***
     * 吐液完成
     * @param cup 当前的杯位
     */
    @Override
    public void spittingFluid(int cup) {
        // Yellow marks a cup whose fluid has been dispensed; it later turns green or red when its
        // result is computed.
        Message msg = handler.obtainMessage(263, cup, Color.YELLOW, null);
        handler.sendMessage(msg);
    }

    /***
     * 采集完成
     * @param collectionTime 采集时间
     * @param index 当前的下标
     */

    @Override
    public void collectionComplet(JSONArray collectionTime, int index) {
        // These times feed the rate calculation in calculationResult and are saved as the
        // collection time.
        CalibratorDetails calibratorDetails = calibratorDetailsList.get(index);
        calibratorDetails.setCollectionTimeList(collectionTime);
    }

    /***
     * 测试成功
     * @param index 当前下标
     */
    @Override
    public void testSuccess(int index) {
        try {
            CalibratorDetails calibratorDetails = calibratorDetailsList.get(index);
            // Any exception outside calculationResult's own catch, such as a bad index, also
            // paints the cup red, but then the cup does not count toward testNumber.
            calculationResult(calibratorDetails, index);
        } catch (Exception e) {
            e.printStackTrace();
            byte cup = ((Number) testsList.get(index).get("cup")).byteValue();
            Message msg = handler.obtainMessage(263, cup, Color.RED, null);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void isItLock(boolean isItLock, String info) {
        if (!isItLock) {
            // 当前温度是否满足要求
            if (currentTemperature >= 36.5) {
                // waitForCompletion sits between the two commands, so the second is sent only
                // after it returns; a new thread keeps that wait off the main thread.
                new Thread(() -> {
                    SerialPortUtil.writeSpeed((byte) 0x02, (byte) 0x07, (byte) 1, (byte) 0xFF);
                    SerialPortUtil.waitForCompletion();
                    // 反应盘旋转
                    SerialPortUtil.writeSpeed((byte) 0x00, (byte) 0x03);
                }).start();
            } else {
                handler.post(() -> ViewUtils.promptInfoView(this, Language.temperatureIsNotEnough, 4, -1));
            }
        } else {
            handler.post(() -> ViewUtils.promptInfoView(this, info, 4, -1));
        }
    }
}
