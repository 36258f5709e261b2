/*
 * Runs one test cycle of the analyzer screen, from the test button to a saved, uploaded and
 * printable result. The test button starts a lock check (isItLock); with a warm rotor the motors
 * move and a scanned disk code arrives in scanCode, which loads the project script from the
 * database or over HTTP and starts the run, after a sensor check when one is configured.
 * TestProcess then drives the motors and calls back with light readings (gather), collection times
 * and finished items (testSuccess); each item is converted to concentrations, and derived items
 * are computed from the others once all are done. resultDetailsList (stored data) and
 * showResultDetailsList (display copy) share one index order, tests first then derived items. Work
 * on threads started here reaches the views through the handler, by message code or by post, while
 * a TimeThread ticks every second for the clock, scan or print timeouts and idle temperature
 * polling.
 */
package com.prinono.biochemical.mainProgram;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.prinono.biochemical.entity.DetectionRange;
import com.prinono.biochemical.entity.PetAgeGroup;
import com.prinono.biochemical.entity.Result;
import com.prinono.biochemical.entity.ResultDetails;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.adapter.TestResultAdapter;
import com.prinono.biochemical.utils.algorithm.AbsDataProcessor;
import com.prinono.biochemical.utils.algorithm.AbsorbanceConverter;
import com.prinono.biochemical.utils.algorithm.DualWavelengthAnalyzer;
import com.prinono.biochemical.utils.algorithm.SingleWavelengthAnalyzer;
import com.prinono.biochemical.utils.collection.ListUtil;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.utils.excel.ExcelUtil;
import com.prinono.biochemical.utils.file.FileUtils;
import com.prinono.biochemical.utils.lockMachineJudgment.LockMachineCall;
import com.prinono.biochemical.utils.lockMachineJudgment.LockMachineJudgment;
import com.prinono.biochemical.utils.networkTransmission.HL7;
import com.prinono.biochemical.utils.networkTransmission.UDPClient;
import com.prinono.biochemical.utils.networkTransmission.http.HttpCall;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;
import com.prinono.biochemical.utils.networkTransmission.http.Msg;
import com.prinono.biochemical.utils.print.PrintUtil;
import com.prinono.biochemical.utils.process.TestProcess;
import com.prinono.biochemical.utils.process.TestProcessCall;
import com.prinono.biochemical.utils.serialPort.SerialPortException;
import com.prinono.biochemical.utils.serialPort.SerialPortTestCall;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.utils.sort.ListSortUtil;
import com.prinono.biochemical.utils.usb.USBUtil;
import com.prinono.biochemical.view.CircleView;
import com.prinono.biochemical.view.RoundProgressBarView;
import com.prinono.biochemical.view.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class Test extends BaseActivity implements SerialPortTestCall, TestProcessCall, HttpCall, LockMachineCall {
    private final String TAG = "Test";

    /**
     * Reassigned from SharedData.liteDatabase before each use (readable or writable), so whichever
     * method ran last decides which handle it holds.
     */
    SQLiteDatabase sqLiteDatabase = null;
    /**
     * Holds the most recent raw query; scanCode closes it after reading the project script and
     * again in its catch block.
     */
    private Cursor cursor = null;
    private EditText reagentDisk, batchNumber, sampleNumber, serialNumber;
    private Button advancedInfo, sampleType, readIDCard, test, menu, cancel, printBtn, export;
    private LinearLayout countdown;
    private LinearLayout reagentDiskImg;
    private TextView textDateTime, textYears, rotaryTemperature, ambientTemperature, deadlineReminder, preheat, testStatus;
    private RecyclerView testResultItem;
    /**
     * Ends the TimeThread loop when true; onStop and onDestroy set it, onRestart clears it before
     * starting a fresh thread.
     */
    private boolean lb_StopThread = false;
    private TestResultAdapter testResultAdapter;
    //创建时间线程
    private TimeThread mTimeThread = null;
    /**
     * Read from the "temperatureSource" preference in onCreate and sent to the motherboard on
     * every idle temperature poll in TimeThread.
     */
    private int temperatureSource = 0;
    /**
     * Last rotor temperature reported; isItLock lets a scan start only when it lies between 36.5
     * and 37.5 inclusive.
     */
    private float currentTemperature = 0;
    private RoundProgressBarView round;
    private CircleView circleView;
    /**
     * startTest mirrors the disabled state of the controls (enable sets it to !b), so it is true
     * during a run; TimeThread skips temperature polling while it is true, and motorAbnormality
     * aborts a run only when it is true. testSuccess becomes true once the last item is calculated
     * and decides whether the countdown end waits or finishes.
     */
    private boolean startTest = false, testSuccess = false;
    /**
     * Created for each run by handler message 265; cancelTest and motorAbnormality cancel it
     * early.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * sampleTypeNumber is the child position read back from the radio group and sampleTypeIndex
     * the value stored in the Result; the two differ for the fourth and fifth buttons (4 and 3, 5
     * and 4). testNumber counts items whose calculation has finished in the current run.
     */
    private int sampleTypeNumber = 0,
            sampleTypeIndex = 0,
            testNumber = 0;
    //测试项目
    private List<Map<String, Object>> testsList;
    //计算属性
    private List<Map<String, Object>> calcsList;
    /**
     * Project script kept between scanCode or onSuccess and the later sensorIsNormal callback,
     * which starts the run with it.
     */
    private Map<String, Object> testMap = new HashMap<>();
    /**
     * Both lists are indexed alike: one entry per test in sorted testsList order, then one per
     * derived item. The first holds raw readings and is what saveResult writes; the second is a
     * deep copy with translated names that the result list displays.
     */
    private List<ResultDetails> resultDetailsList = new ArrayList<>(),
            showResultDetailsList = new ArrayList<>();
    private int gatherMode = 0;
    /**
     * Record being filled for the current run; clearData resets its pet fields after each save or
     * cancel.
     */
    Result result = new Result();
    /**
     * Set during uploadData so that onError only logs upload failures, while other HTTP failures
     * reach the user through message 272.
     */
    private boolean isUpload = false;
    private TestProcess testProcess;
    private AlertDialog processDataDialog,
            readIdDialog,
            advancedInfoDialog,
            cancelDialog;
    /**
     * Loaded in startTest by project number; an id of 0 or less stops the run before any motor
     * moves.
     */
    private Calibrator calibrator = new Calibrator();
    /**
     * True once pet information has been confirmed; the last calculated item then saves the record
     * at once, otherwise saving waits for the confirm button.
     */
    private boolean isCloseAdvancedInfo = false;
    /**
     * Positions of derived items in both result lists, rebuilt by each calcs call and used to
     * refresh their display.
     */
    private List<Integer> calcsProjectIndexList = new ArrayList<>();
    SharedPreferences sharedPreferences;
    /**
     * Seconds left for a scan or print reply; TimeThread counts it down and motorAbnormality and
     * scanCode put it back to 6.
     */
    private int scanTimeOut = 6;
    private boolean isScanCode = false, isPrint = false;

    /**
     * Single UI-thread hub keyed by msg.what: 259 clock tick, 261 raw serial text, 262 printer
     * reply, 263 colour one cup (arg1 cup, arg2 colour), 264 end-of-run display (arg1 colour), 265
     * start the countdown (obj seconds), 272 show an error text, 273 reset after a cancel or
     * fault.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 259:
                    //接收时间
                    String time = msg.obj.toString();
                    // Only the TimeThread message (arg1 1, obj "TIME") refreshes the date and time
                    // labels.
                    if (msg.arg1 > 0) {
                        if (time.equals("TIME")) {
                            try {
                                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                Calendar calendar = Calendar.getInstance();
                                textYears.setText(dateFormat.format(calendar.getTime()));
                                textDateTime.setText(timeFormat.format(calendar.getTime()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    break;
                case 261:
                    // Serial text is passed on for parsing; any motor fault found there goes to
                    // motorAbnormality.
                    String sData = msg.obj.toString();
                    readSerialData(sData);
                    break;
                case 262:
                    String printerReply = msg.obj.toString();
                    Log.i(TAG, "接收到打印数据====>" + printerReply);
                    // Any reply ends the print timeout that the print button started.
                    isPrint = false;
                    // Reply "04" re-reads the saved record by the serial number on screen and
                    // prints it; if no row exists, resultMap.get(0) throws and the failure prompt
                    // is shown instead. Reply "55" shows the paper prompt, anything else the print
                    // error.
                    if ("04".equals(printerReply)) {
                        try {
                            String sn = serialNumber.getText().toString();
                            sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                            String sql = DatabaseUtils.queryTestResultSql + "serial_number = ?";
                            Log.i(TAG, "sql===>" + sql);
                            cursor = sqLiteDatabase.rawQuery(sql, new String[]{sn});
                            List<Map<String, Object>> resultMap = DatabaseUtils.queryTestResultToMap(cursor, sqLiteDatabase, sharedPreferences.getInt("language", 0));
                            List<ResultDetails> rdList = DatabaseUtils.queryTestResultDetailsBySerialNumber(sqLiteDatabase, sn);
                            printData(resultMap.get(0), rdList);
                            ViewUtils.promptInfoView(Test.this, Language.printSuccess, View.INVISIBLE, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ViewUtils.promptInfoView(Test.this, Language.printFail, View.INVISIBLE, -1);
                            enable(true);
                        }
                        enable(true);
                    } else if ("55".equals(printerReply)) {
                        ViewUtils.promptInfoView(Test.this, Language.printPaper, View.INVISIBLE, -1);
                        enable(true);
                    } else {
                        ViewUtils.promptInfoView(Test.this, Language.printError, View.INVISIBLE, -1);
                        enable(true);
                    }
                    break;
                case 263:
                    // arg1 is the cup position and arg2 the colour; green, red and yellow come
                    // from calculationResult, gather/testSuccess and spittingFluid.
                    int cup = msg.arg1, color = msg.arg2;
                    Log.i(TAG, cup + "");
                    setColor(cup, color);
                    break;
                case 264:
                    countdown.setVisibility(View.INVISIBLE);
                    // Paints every cup the given colour (grey from testEnd and case 273), hides
                    // the countdown and pet-info button, and marks the open pet-info dialog as
                    // finished.
                    int color1 = msg.arg1;
                    circleView.setAllCirclesColor(color1);
                    advancedInfo.setVisibility(View.GONE);
                    if (testStatus != null) {
                        testStatus.setTextColor(Color.BLACK);
                        testStatus.setText(Language.testSuccess);
                    }
                    break;
                case 265:
                    countdown.setVisibility(View.VISIBLE);
                    // testTime is the script's run length in seconds. The timer lasts
                    // testTime*1000 + 300 ms and ticks each second; for testTime 600 the first
                    // tick near 599300 ms shows 599 seconds left and sets TestProcess.currentTime
                    // to 1, the elapsed seconds that gather uses to split blank from sample
                    // readings.
                    int testTime = (int) msg.obj;
                    round.setMaxProgress(testTime);
                    countDownTimer = new CountDownTimer((testTime * 1000) + 300, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            round.setCurrentProgress((int) millisUntilFinished / 1000);
                            TestProcess.currentTime = testTime - (millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            Log.i(TAG, "");
                            countDownTimer.cancel();
                            // If the last item is not calculated yet, a waiting dialog is shown;
                            // calculationResult dismisses it and calls testEnd when the final item
                            // finishes. Otherwise the run ends now.
                            if(!testSuccess){
                                processDataDialog = ViewUtils.promptWaitInfoView(Test.this, Language.processData);
                            }else {
                                testEnd();
                            }
                        }
                    }.start();
                    // The adapter is bound to showResultDetailsList here, so startTest must build
                    // that list before it sends message 265.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(Test.this, RecyclerView.VERTICAL, false);
                    testResultItem.setLayoutManager(layoutManager);
                    testResultAdapter = new TestResultAdapter(Test.this, R.layout.test_result_item, showResultDetailsList);
                    testResultItem.setAdapter(testResultAdapter);
                    testResultAdapter.notifyDataSetChanged();
                    break;
                case 272:
                    String errorMsg = msg.obj.toString();
                    enable(true);
                    ViewUtils.promptInfoView(Test.this, errorMsg, View.INVISIBLE, -1);
                    break;
                case 273:
                    // Case 273 turns the cups grey, re-enables controls, drops the run's results
                    // and on-screen project fields, clears pet data and closes the cancel wait
                    // dialog.
                    Message message = handler.obtainMessage(264, Color.GRAY, 0, null);
                    handler.sendMessage(message);
                    enable(true);
                    resultDetailsList = new ArrayList<>();
                    reagentDisk.setText("");
                    batchNumber.setText("");
                    clearData();
                    if(cancelDialog != null){
                        cancelDialog.dismiss();
                    }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_project);
        MyApplication.getInstance().addActivity(this);
        // The "config" preferences are also published through SharedData for other classes that
        // read the same settings.
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedData.sharedPreferences = sharedPreferences;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Serial replies are routed into this handler and device callbacks into this activity.
        SerialPortUtil.initReceiveHandler(handler, null, this);
        initControl();
        // Turns the reagent-disk image by -96 degrees from its current angle over 10 ms.
        rotateByDegrees(-96, 10);
        listening();
        // A TestProcess with an empty test list, so testProcess is not null before the first run;
        // startTest replaces it for each run.
        Map<String, Object> map = new HashMap<>();
        map.put("tests", new ArrayList<Map<String, Object>>());
        map.put("gatherMode", 0);
        testProcess = new TestProcess(map, this);
        temperatureSource = sharedPreferences.getInt("temperatureSource", 0);

        //网络设置相关监听
        if(SharedData.tcpClient != null){
            SharedData.tcpClient.setHandler(handler);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the clock thread. testProcess.shutdown is registered to run at process exit
        // instead of being called here, so a test in progress keeps running while the screen is
        // hidden.
        lb_StopThread = true;
        if (testProcess != null) {
            Runtime.getRuntime().addShutdownHook(new Thread(testProcess::shutdown));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the clock; a new one runs while the screen is shown again.
        lb_StopThread = false;
        // TimeThread.run also requires mTimeThread == this, so replacing the field retires any
        // older thread after its current sleep.
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    @Override
    protected void onDestroy() {
        // Same as onStop: the clock loop ends and shutdown is deferred to process exit.
        lb_StopThread = true;
        if (testProcess != null) {
            Runtime.getRuntime().addShutdownHook(new Thread(testProcess::shutdown));
        }
        super.onDestroy();
    }

    private void initControl() {
        reagentDiskImg = findViewById(R.id.reagentDiskImg);
        countdown = findViewById(R.id.countdown);
        sampleNumber = findViewById(R.id.sampleNumber);
        serialNumber = findViewById(R.id.serialNumber);
        reagentDisk = findViewById(R.id.reagentDisk);
        batchNumber = findViewById(R.id.batchNumber);
        advancedInfo = findViewById(R.id.advancedInfo);
        sampleType = findViewById(R.id.sampleType);
        readIDCard = findViewById(R.id.readIDCard);
        test = findViewById(R.id.test);
        menu = findViewById(R.id.menu);
        cancel = findViewById(R.id.cancel);
        printBtn = findViewById(R.id.printBtn);
        testResultItem = findViewById(R.id.testResultItem);
        round = findViewById(R.id.round);
        circleView = findViewById(R.id.circleView);
        textDateTime = findViewById(R.id.textDateTime);
        textYears = findViewById(R.id.textYears);
        rotaryTemperature = findViewById(R.id.rotaryTemperature);
        ambientTemperature = findViewById(R.id.ambientTemperature);
        deadlineReminder = findViewById(R.id.deadlineReminder);
        // Shows the last lock reminder kept in SharedData, so it survives leaving and reopening
        // this screen.
        deadlineReminder.setText(SharedData.deadlineReminder);
        preheat = findViewById(R.id.preheat);
        export = findViewById(R.id.export);

        // Starts the one-second clock thread; onRestart starts a new one after onStop.
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    private void listening() {
        advancedInfo.setOnClickListener(v -> {
            // A second tap while the dialog is open does nothing, so only one pet-info dialog
            // exists at a time.
            if (advancedInfoDialog != null && advancedInfoDialog.isShowing()) {
                return;
            }
            // With no species chosen, the end-of-run save must wait for the confirm button again.
            if (result.getPetSpecies() == 0) {
                isCloseAdvancedInfo = false;
            }
            View view = LayoutInflater.from(Test.this).inflate(R.layout.alert_advanced_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(Test.this);
            builder.setView(view);
            builder.setCancelable(false);
            advancedInfoDialog = builder.create();
            advancedInfoDialog.setView(view, 0, 0, 0, 0);
            advancedInfoDialog.show();

            Button close = view.findViewById(R.id.close);
            Button confirm = view.findViewById(R.id.confirm);
            EditText ownersName = view.findViewById(R.id.ownersName),
                    petName = view.findViewById(R.id.petName),
                    year = view.findViewById(R.id.year),
                    month = view.findViewById(R.id.moon);
            // The testStatus field is rebound to each new dialog, so message 264 can mark the open
            // dialog as finished.
            testStatus = view.findViewById(R.id.testStatus);
            if (testSuccess) {
                testStatus.setText(Language.testSuccess);
                testStatus.setTextColor(Color.BLACK);
            }
            Spinner pet_Sex = view.findViewById(R.id.petSex);
            String[] petSex = Test.this.getResources().getStringArray(R.array.petSex);
            ArrayAdapter<String> petSexAdapter = new ArrayAdapter<>(Test.this, R.layout.spinner_item, petSex);
            pet_Sex.setAdapter(petSexAdapter);

            Spinner pet_Species = view.findViewById(R.id.petSpecies);
            String[] petSpecies = Test.this.getResources().getStringArray(R.array.petSpecies);
            ArrayAdapter<String> petSpeciesAdapter = new ArrayAdapter<>(Test.this, R.layout.spinner_item, petSpecies);
            pet_Species.setAdapter(petSpeciesAdapter);

            Spinner pet_ageGroup = view.findViewById(R.id.petAgeGroup);
            ownersName.setText(result.getOwnersName());
            petName.setText(result.getPetName());
            pet_Sex.setSelection(result.getPetSex());
            pet_Species.setSelection(result.getPetSpecies());
            sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
            // Age groups depend on the species position and the language setting, so they are
            // queried again whenever the species changes.
            List<PetAgeGroup> ageGroups = DatabaseUtils.queryPetAgeGroup(sqLiteDatabase, pet_Species.getSelectedItemPosition(), sharedPreferences.getInt("language", 0));
            List<String> petAgeGroup = new ArrayList<>();
            for (PetAgeGroup ageGroup : ageGroups) {
                petAgeGroup.add(ageGroup.getAgeGroup());
            }
            ArrayAdapter<String> petAgeGroupAdapter = new ArrayAdapter<>(Test.this, R.layout.spinner_item, petAgeGroup);
            pet_ageGroup.setAdapter(petAgeGroupAdapter);
            pet_ageGroup.setSelection(result.getAgeGroup());
            // Pet age is stored as a total number of months, split here into years and months;
            // "27" shows 2 years and 3 months.
            if (result.getPetAge() != null && !"".equals(result.getPetAge())) {
                int m = Integer.parseInt(result.getPetAge());
                int y = m / 12;
                year.setText(String.valueOf(y));
                month.setText(String.valueOf(m % 12));
            }
            // Once a species is stored the dialog is read-only and only the close button is shown,
            // so pet data cannot change after confirmation.
            if (result.getPetSpecies() != 0) {
                close.setVisibility(View.VISIBLE);
                confirm.setVisibility(View.GONE);
                ownersName.setEnabled(false);
                petName.setEnabled(false);
                year.setEnabled(false);
                month.setEnabled(false);
                pet_Sex.setEnabled(false);
                pet_Species.setEnabled(false);
                pet_ageGroup.setEnabled(false);
            }

            petAgeGroupAdapter.notifyDataSetChanged();
            close.setOnClickListener(v1 -> advancedInfoDialog.dismiss());

            confirm.setOnClickListener(v2 -> {
                // Confirmation is accepted only when neither the species nor the age-group spinner
                // is at position 0; otherwise the button does nothing.
                if (pet_Species.getSelectedItemPosition() != 0 && pet_ageGroup.getSelectedItemPosition() != 0) {
                    result.setOwnersName(ownersName.getText().toString());
                    result.setPetName(petName.getText().toString());
                    result.setPetSex(pet_Sex.getSelectedItemPosition());
                    result.setPetSpecies(pet_Species.getSelectedItemPosition());
                    result.setAgeGroup(pet_ageGroup.getSelectedItemPosition());
                    int y = 0, m = 0;
                    if (!"".equals(year.getText().toString())) {
                        y = Integer.parseInt(year.getText().toString());
                    }
                    if (!"".equals(month.getText().toString())) {
                        m = Integer.parseInt(month.getText().toString());
                    }
                    // Years and months are combined back into months, with empty fields counting
                    // as 0: 2 years and 3 months store "27".
                    result.setPetAge(String.valueOf((y * 12) + m));
                    advancedInfoDialog.dismiss();
                    isCloseAdvancedInfo = true;
                    // Reference ranges depend on species and age group, so every displayed row is
                    // looked up again.
                    for (ResultDetails rd : showResultDetailsList) {
                        showResult(rd);
                    }
                    // If the run already finished, the record is saved now; otherwise
                    // calculationResult saves it at the end because isCloseAdvancedInfo is now
                    // true.
                    if(testSuccess){
                        saveResult();
                    }
                }
            });

            pet_Species.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                    List<PetAgeGroup> ageGroups = DatabaseUtils.queryPetAgeGroup(sqLiteDatabase, position, sharedPreferences.getInt("language", 0));
                    List<String> petAgeGroup = new ArrayList<>();
                    for (PetAgeGroup ageGroup : ageGroups) {
                        petAgeGroup.add(ageGroup.getAgeGroup());
                    }
                    ArrayAdapter<String> petAgeGroupAdapter = new ArrayAdapter<>(Test.this, R.layout.spinner_item, petAgeGroup);
                    pet_ageGroup.setAdapter(petAgeGroupAdapter);
                    // Keeps the stored age group when the new list is long enough for it,
                    // otherwise falls back to position 0.
                    pet_ageGroup.setSelection(result.getAgeGroup() < petAgeGroup.size() ? result.getAgeGroup() : 0);
                    petAgeGroupAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        });

        sampleType.setOnClickListener(v -> {
            View view = LayoutInflater.from(Test.this).inflate(R.layout.alert_sample_type, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(Test.this);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);
            dialog.show();

            RadioGroup sampleRadioGroup = view.findViewById(R.id.sampleRadioGroup);
            Button confirm = view.findViewById(R.id.confirm);
            RadioButton sampleRadioButton1 = view.findViewById(R.id.Radio1);
            RadioButton sampleRadioButton2 = view.findViewById(R.id.Radio2);
            RadioButton sampleRadioButton3 = view.findViewById(R.id.Radio3);
            RadioButton sampleRadioButton4 = view.findViewById(R.id.Radio4);
            RadioButton sampleRadioButton5 = view.findViewById(R.id.Radio5);
            RadioButton sampleRadioButton6 = view.findViewById(R.id.Radio6);
            sampleRadioButton1.setText(R.string.serumPlasma);
            sampleRadioButton2.setText(R.string.wholeBlood);
            sampleRadioButton3.setText(R.string.urine);
            sampleRadioButton4.setText(R.string.qc);
            sampleRadioButton5.setText(R.string.other);
            sampleRadioButton6.setVisibility(View.GONE);

            // Maps the chosen button to a child position and a stored value; if no button is
            // checked, both keep their previous values.
            confirm.setOnClickListener(view1 -> {
                if (sampleRadioGroup.getCheckedRadioButtonId() == sampleRadioButton1.getId()) {
                    sampleTypeNumber = 0;
                    sampleTypeIndex = 0;
                } else if (sampleRadioGroup.getCheckedRadioButtonId() == sampleRadioButton2.getId()) {
                    sampleTypeNumber = 1;
                    sampleTypeIndex = 1;
                } else if (sampleRadioGroup.getCheckedRadioButtonId() == sampleRadioButton3.getId()) {
                    sampleTypeNumber = 2;
                    sampleTypeIndex = 2;
                } else if (sampleRadioGroup.getCheckedRadioButtonId() == sampleRadioButton4.getId()) {
                    sampleTypeNumber = 4;
                    sampleTypeIndex = 3;
                } else if (sampleRadioGroup.getCheckedRadioButtonId() == sampleRadioButton5.getId()) {
                    sampleTypeNumber = 5;
                    sampleTypeIndex = 4;
                }
                // The label on the main screen is copied from the radio-group child at
                // sampleTypeNumber.
                RadioButton sampleRadioButton = (RadioButton) sampleRadioGroup.getChildAt(sampleTypeNumber);
                sampleType.setText(sampleRadioButton.getText().toString());
                result.setSampleType(sampleTypeIndex);
                dialog.dismiss();
            });

            // Checks the child at sampleTypeNumber when its text matches the current label, so the
            // dialog opens on the current choice.
            for (int i = 0; i < sampleRadioGroup.getChildCount(); i++) {
                RadioButton rb = (RadioButton) sampleRadioGroup.getChildAt(sampleTypeNumber);
                String content = sampleType.getText().toString();
                if (content.equals(rb.getText().toString())) {
                    rb.setChecked(true);
                }
            }
        });

        printBtn.setOnClickListener(v -> {
            String sn = serialNumber.getText().toString();
            // Printing needs a serial number on screen and a matching saved record; otherwise the
            // tap is ignored.
            if (sn == null || "".equals(sn)) {
                return;
            }
            sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
            String sql = DatabaseUtils.queryTestResultSql + "serial_number = ?";
            cursor = sqLiteDatabase.rawQuery(sql, new String[]{sn});
            List<Map<String, Object>> resultMap = DatabaseUtils.queryTestResultToMap(cursor, sqLiteDatabase, sharedPreferences.getInt("language", 0));
            if (resultMap == null || resultMap.size() <= 0) {
                return;
            }
            // Sets the print timeout and locks the controls; the printer's reply comes back as
            // handler message 262.
            isPrint = true;
            enable(false);
            SerialPortUtil.sendPrintSerialPortData(new byte[]{0x1c, 0x76, 0x00});
        });

        readIDCard.setOnClickListener(v -> {
            // Controls stay disabled until readIdCard or motorAbnormality dismisses the wait
            // dialog and re-enables them.
            enable(false);
            readIdDialog = ViewUtils.promptWaitInfoView(Test.this, Language.readIdData);
            SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD, SerialPortUtil.MotherBoard.ID_CARD_READING_WRIT, (byte) 0, new byte[]{0, 0}, new byte[]{});
        });

        test.setOnClickListener(view -> {
            // All controls are disabled except cancel; the flow continues in isItLock once the
            // lock check answers.
            enable(false);
            cancel.setEnabled(true);
            LockMachineJudgment lockMachineJudgment = new LockMachineJudgment(Test.this);
            lockMachineJudgment.isMachineLock(sharedPreferences, Test.this);
        });

        menu.setOnClickListener(v -> {
            Intent intent = new Intent(Test.this, Menu.class);
            startActivity(intent);
        });
        //取消测试
        cancel.setOnClickListener(view -> {
            cancelTest();
        });

        export.setOnClickListener(view -> {
            // Exports the collected temperatures to a CSV file named by the current time on the
            // external path, written on a background thread.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
            String externalPath = USBUtil.getExternalPath(this);
            File file = new File(externalPath + "/" + simpleDateFormat.format(new Date()) + ".csv");
            ExcelUtil excelUtil = new ExcelUtil(null);
            new Thread(() -> {
                excelUtil.exportTemperature(file);
            }).start();
        });
    }

    private void cancelTest(){
        View view = LayoutInflater.from(Test.this).inflate(R.layout.alert_prompt, null);
        Button cancel = view.findViewById(R.id.cancel);
        Button confirm = view.findViewById(R.id.confirm);
        TextView contentView = view.findViewById(R.id.content);
        contentView.setText(Language.cancelPrompt);
        AlertDialog.Builder builder = new AlertDialog.Builder(Test.this);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();

        // Closing the prompt leaves the run untouched.
        cancel.setOnClickListener(v1 -> {
            dialog.dismiss();
        });

        confirm.setOnClickListener(v2 -> {
            // The cancel button is disabled so a second cancel cannot start while this one runs.
            cancel.setEnabled(false);
            dialog.dismiss();
            cancelDialog = ViewUtils.promptWaitInfoView(Test.this, Language.cancelTest);
            // Stops the motors on a worker thread. If any item already has a result other than
            // "[0,0,0]", derived items are computed, their display is refreshed and the record is
            // saved once. After the timer is cancelled and a 3 s pause, the process is ended and
            // message 273 resets the screen.
            new Thread(()->{
                // Reset so the next run counts finished items from zero.
                testNumber = 0;
                testProcess.shutdown();
                for(ResultDetails rd : resultDetailsList){
                    if(!"[0,0,0]".equals(rd.getResult())){
                        if(calcsList != null && calcsList.size() > 0){
                            calcs();
                        }
                        // When calcsList is empty, calcs is skipped and this loop uses the
                        // positions left by the last calcs call.
                        for(Integer i : calcsProjectIndexList){
                            showResult(showResultDetailsList.get(i));
                        }
                        saveResult();
                        break;
                    }
                }
                if(countDownTimer != null){
                    countDownTimer.cancel();
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                testProcess.testEnd();
                Message message = handler.obtainMessage(273, 0, 0, null);
                handler.sendMessage(message);
            }).start();
        });
    }

    private void startTest(Map<String, Object> map) {
        // Flags are reset first, so an earlier cancel's isShutdown no longer blocks the motor
        // reset of this run.
        testSuccess = false;
        TestProcess.isShutdown = false;
        // Posted to the UI thread: controls are locked, the pet-info dialog opens by a simulated
        // tap, and the list is emptied until message 265 binds the new rows.
        handler.post(()->{
            enable(false);
            advancedInfo.performClick();
            advancedInfo.setVisibility(View.VISIBLE);
            testResultAdapter = new TestResultAdapter(Test.this, R.layout.test_result_item, new ArrayList<>());
            testResultItem.setAdapter(testResultAdapter);
            testResultAdapter.notifyDataSetChanged();
        });
        // The script supplies tests, calcs, gatherMode, sn (project number), name, testTime and
        // per-test fields such as cup, name, unit, algorithm and k.
        testsList = (List<Map<String, Object>>) map.get("tests");
        calcsList = (List<Map<String, Object>>) map.get("calcs");
        gatherMode = (int) map.get("gatherMode");
        //排序
        testsList = ListSortUtil.sort(testsList);
        // Project names are collected in sorted order.
        List<String> projectName = new ArrayList<>();
        for (Map<String, Object> m : testsList) {
            projectName.add((String) m.get("name"));
        }
        String currentProject = map.get("sn").toString(),
                projectNames = map.get("name").toString();

        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        calibrator = DatabaseUtils.queryCalibratorByProjectNumber(sqLiteDatabase, currentProject, "0");
        // With no calibrator for this project number the user is told, controls come back, and the
        // run stops before any motor moves.
        if(calibrator.getId() <= 0){
            handler.post(()->{
                ViewUtils.promptInfoView(Test.this, currentProject + Language.notCalibrator, View.INVISIBLE, -1);
                enable(true);
            });
            return;
        }
        //开始操作马达
        new Thread(() -> {
            SerialPortUtil.powerOnAllMotorReset();
            // If the run was cancelled during the motor reset, no new TestProcess is started.
            if (TestProcess.isShutdown) {
                return;
            }
            testProcess = new TestProcess(map, Test.this);
            testProcess.startOperatingMotor(map);
        }).start();
        // Entries follow sorted testsList order and then calcsList, so a test's index is the same
        // in testsList, resultDetailsList and showResultDetailsList.
        resultDetailsList = merageList(testsList, calcsList);
        try {
            // The deep copy lets display names and display results change without touching the
            // saved data; each result starts empty so rows show blank values.
            showResultDetailsList = ListUtil.deepCopy(resultDetailsList);
            for (ResultDetails rds : showResultDetailsList) {
                rds.setResult("");
                String correspondenceName = DatabaseUtils.queryCorrespondenceProjectName(sqLiteDatabase, rds.getProjectName(), sharedPreferences.getInt("language", 0));
                if (correspondenceName != null) {
                    rds.setProjectName(correspondenceName);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Starts the countdown and binds the list adapter; it must come after
        // showResultDetailsList is built.
        Message message = handler.obtainMessage(265, 0, 0, map.get("testTime"));
        handler.sendMessage(message);

        // The next serial number comes from the last saved one; the "serialNumber" preference is
        // only updated in saveResult.
        String serialNumbers = getSerialNumber();
        String testStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        serialNumber.setText(serialNumbers);
        reagentDisk.setText(projectNames);
        batchNumber.setText(currentProject);
        result.setSerialNumber(serialNumbers);
        result.setProjectName(projectNames);
        result.setProjectNumber(currentProject);
        result.setTestStartTime(testStartTime);
        // The disk batch number was taken from the scanned code in scanCode.
        result.setReagentDiskBatchNumber(this.reagentDiskBatchNumber);
    }

    //计算结果
    private void calculationResult(ResultDetails r, int index) {
        // index is this item's position in testsList, which matches its position in both result
        // lists.
        Map<String, Object> m = testsList.get(index);
        byte cup = ((Number)m.get("cup")).byteValue();
        try {
            sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
            // The calibration details for this calibrator and test name hold blank values,
            // calibration values and concentrations as JSON arrays, read as one entry per slot.
            CalibratorDetails calibratorDetails = DatabaseUtils.queryCalibratorById(sqLiteDatabase, String.valueOf(calibrator.getId()), (String) m.get("name"));

            Log.i(TAG, calibratorDetails.getBlankValue() +"");
            Log.i(TAG, calibratorDetails.getCalibrationValue() +"");
            Log.i(TAG, calibratorDetails.getCalibrationConcentration() +"");

            List<Double> blankValue = JsonUtil.jsonToDoubleList(calibratorDetails.getBlankValue()),
                    calibrationValue = JsonUtil.jsonToDoubleList(calibratorDetails.getCalibrationValue()),
                    calibrationConcentration = JsonUtil.jsonToDoubleList(calibratorDetails.getCalibrationConcentration());

            int algorithm = (int) m.get("algorithm");
            // Absorbance arrays come from gather; the minor array has more than one entry only
            // when a secondary wavelength was read.
            double[] mainWavelengthAbsorbance = JSON.parseObject(r.getMainWavelengthAbsorbance(), double[].class),
                    minorWavelengthAbsorbance = JSON.parseObject(r.getSubWavelengthAbsorbance(), double[].class),
                    collectionTime = JsonUtil.jsonArrayToDouble(r.getCollectionTimeList());

            JSONArray jsonArray = new JSONArray();
            // One value per call, drawn between 7.0 and 7.6 and rounded to two places; every slot
            // of an item with an empty name gets this same value.
            double ss = Math.round(ThreadLocalRandom.current().nextDouble(7.0, 7.6) * 100) / 100.0; // 生成一个7.0到7.6之间的随机数
            double calculationResult = 1.0;
            // The loop starts at 1, so slot 0 of the calibration arrays is never used: arrays of 4
            // entries give 3 results, for example "[a,b,c]".
            for (int i = 1; i < calibrationValue.size(); i++) {
                if("".equals(m.get("name"))){
                    jsonArray.add(ss);
                }else {
                    switch (algorithm) {
                        // Algorithm 0 uses only the first absorbance reading; the dual-wavelength
                        // form is chosen when more than one secondary reading exists.
                        case 0:
                            if (minorWavelengthAbsorbance.length > 1) {
                                calculationResult = DualWavelengthAnalyzer.endpointMethod(
                                        mainWavelengthAbsorbance[0], minorWavelengthAbsorbance[0],
                                        blankValue.get(i),
                                        calibrationValue.get(i),
                                        calibrationConcentration.get(i),
                                        null);
                            } else {
                                calculationResult = SingleWavelengthAnalyzer.endpointMethod(
                                        mainWavelengthAbsorbance[0],
                                        blankValue.get(i),
                                        calibrationValue.get(i),
                                        calibrationConcentration.get(i));
                            }
                            break;
                        case 1:
                            // Algorithm 1 uses the change in absorbance from the first to the last
                            // reading.
                            double mainWavelengthDeltaA = AbsDataProcessor.calculateDeltaA(mainWavelengthAbsorbance, 0, mainWavelengthAbsorbance.length - 1);
                            if (minorWavelengthAbsorbance.length > 1) {
                                double minorWavelengthDeltaA = AbsDataProcessor.calculateDeltaA(minorWavelengthAbsorbance, 0, minorWavelengthAbsorbance.length - 1);
                                calculationResult = DualWavelengthAnalyzer.twoPointEndpointMethod(
                                        mainWavelengthDeltaA, minorWavelengthDeltaA,
                                        blankValue.get(i),
                                        calibrationValue.get(i),
                                        calibrationConcentration.get(i),
                                        null);
                            } else {
                                calculationResult = SingleWavelengthAnalyzer.twoPointEndpointMethod(
                                        mainWavelengthDeltaA,
                                        blankValue.get(i),
                                        calibrationValue.get(i),
                                        calibrationConcentration.get(i));
                            }
                            break;
                        case 2:
                            // Algorithm 2 takes the readings from the collection time closest to
                            // gatherTime onward and uses their absorbance change per minute.
                            int gatherTime = (int) m.get("gatherTime"),
                                    timer = (int) m.get("timer");
                            int startIndex = AbsDataProcessor.findClosestIndex(collectionTime, gatherTime);
                            double[] subTimeList = Arrays.copyOfRange(collectionTime, startIndex, collectionTime.length);
                            double[] subLightIntensity = Arrays.copyOfRange(mainWavelengthAbsorbance, startIndex, mainWavelengthAbsorbance.length);
                            double mainWavelengthDeltaAPerMin = AbsDataProcessor.calculateDeltaAPerMin(subTimeList, subLightIntensity);
                            if (minorWavelengthAbsorbance.length > 1) {
                                subLightIntensity = Arrays.copyOfRange(minorWavelengthAbsorbance, startIndex, minorWavelengthAbsorbance.length);
                                double minorWavelengthDeltaAPerMin = AbsDataProcessor.calculateDeltaAPerMin(subTimeList, subLightIntensity);
                                calculationResult = DualWavelengthAnalyzer.rateMethod(
                                        mainWavelengthDeltaAPerMin, minorWavelengthDeltaAPerMin,
                                        blankValue.get(i),
                                        calibrationValue.get(i),
                                        calibrationConcentration.get(i),
                                        null);
                            } else {
                                calculationResult = SingleWavelengthAnalyzer.rateMethod(
                                        mainWavelengthDeltaAPerMin,
                                        blankValue.get(i),
                                        calibrationValue.get(i),
                                        calibrationConcentration.get(i));
                            }
                            break;
                    }
                    // The script factor k scales the result only when positive; 0 or a negative
                    // value leaves it unchanged.
                    double coefficients = Double.parseDouble(m.get("k").toString());
                    if (coefficients > 0) {
                        calculationResult *= coefficients;
                    }
                    // An exact zero is stored as -0.01.
                    if(calculationResult == 0){
                        calculationResult = -0.01;
                    }
                    jsonArray.add(calculationResult);
                }
            }
            //构建显示JSON数据
            r.setResult(jsonArray.toString());
            ResultDetails showResult = showResultDetailsList.get(index);
            showResult.setResult(jsonArray.toString());
            if (result.getPetSpecies() > 0) {
                showResult(showResult);
            }
            // The cup turns green when the calculation completes and red on any exception.
            Message messages = handler.obtainMessage(263, cup, Color.GREEN, null);
            handler.sendMessage(messages);
        }catch (Exception e){
            e.printStackTrace();
            Message messages = handler.obtainMessage(263, cup, Color.RED, null);
            handler.sendMessage(messages);
        }

        Log.i(TAG, index + "");
        Log.i(TAG, r.getMainLightIntensityList().toString());
        Log.i(TAG, r.getSecondaryLightList().toString());
        Log.i(TAG, "主波长吸光度: " + r.getMainWavelengthAbsorbance());
        Log.i(TAG, "副波长吸光度: " + r.getSubWavelengthAbsorbance());
        Log.i(TAG, r.getCollectionTimeList().toString());

        // After the last test item: derived items are computed and shown, the process is stopped
        // after a 1 s pause, and testSuccess is set. If the countdown already ended and is
        // waiting, the run ends here; otherwise the countdown's onFinish ends it. The record is
        // saved now only if pet info was confirmed.
        if ((++testNumber) == testsList.size()) {
            Log.i(TAG, "测试结束时间: " + TestProcess.currentTime);
            testNumber = 0;
            if(calcsList != null && calcsList.size() > 0){
                calcs();
            }
            if (result.getPetSpecies() > 0) {
                for(int i : calcsProjectIndexList){
                    showResult(showResultDetailsList.get(i));
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            testProcess.shutdown();
            testProcess.testEnd();
            testSuccess = true;
            if (processDataDialog != null) {
                processDataDialog.dismiss();
                testEnd();
                processDataDialog = null;
            }

            if(isCloseAdvancedInfo){
                advancedInfoDialog.dismiss();
                saveResult();
            }
        }
    }

    private void calcs(){
        // Each derived item combines param1 and param2 with symbol and multiplies by rate; each
        // parameter is either the name of another item in this run or a number written as text.
        calcsProjectIndexList = new ArrayList<>();
        for(Map<String, Object> c : calcsList){
            int index = 0;
            try {
                //计算
                String name = (String) c.get("name"),
                        param1 = (String) c.get("param1"),
                        param2 = (String) c.get("param2"),
                        symbol = (String) c.get("symbol");
                double coefficient = Double.parseDouble(c.get("rate").toString()),
                        result1 = 0,
                        result2 = 0;
                List<Double> param1Results = new ArrayList<>(),
                        param2Results = new ArrayList<>();
                // When param1 names no item, this single entry makes the loop run once, so one
                // value is produced.
                param1Results.add(0.0);
                JSONArray jsonArray = new JSONArray();
                boolean param1Found = false, param2Found = false;
                // Finds where the derived item sits in the result lists and records that position
                // for display refresh.
                for(int i = 0; i < resultDetailsList.size(); i++){
                    ResultDetails rd = resultDetailsList.get(i);
                    if(name.equals(rd.getProjectName())){
                        index = i;
                        calcsProjectIndexList.add(index);
                        break;
                    }
                }
                // Operands are matched against the stored names (not the translated display
                // names), and their result arrays are read as lists of numbers.
                for(int i = 0; i < resultDetailsList.size(); i++){
                    ResultDetails rd = resultDetailsList.get(i);
                    String projectName = rd.getProjectName();
                    if(param1.equals(projectName)){
                        Log.i(TAG, "" + projectName + "" + rd.getResult());
                        param1Results = JsonUtil.jsonToDoubleList(rd.getResult());
                        param1Found = true;
                    }else if(param2.equals(projectName)){
                        Log.i(TAG, "" + projectName + "" + rd.getResult());
                        param2Results = JsonUtil.jsonToDoubleList(rd.getResult());
                        param2Found = true;
                    }
                }
                sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                DetectionRange param1Range = DatabaseUtils.queryDetectionRangeByName(sqLiteDatabase, param1),
                        param2Range = DatabaseUtils.queryDetectionRangeByName(sqLiteDatabase, param2);
                // Each slot is computed separately; an operand outside its detection range writes
                // "--" for that slot and skips it.
                for(int i = 0; i < param1Results.size(); i++){
                    if(param1Found){
                        result1 = param1Results.get(i);
                        if(param1Range.getRangeLow() > result1 ||
                                param1Range.getRangeHigh() < result1){
                            jsonArray.add("--");
                            continue;
                        }
                    }else {
                        // A parameter that is not an item name is parsed as a number; text that is
                        // not a number throws and the whole item becomes "--" in the catch.
                        result1 = Double.valueOf(param1);
                    }

                    if(param2Found){
                        result2 = param2Results.get(i);
                        if(param2Range.getRangeLow() > result2 ||
                                param2Range.getRangeHigh() < result2){
                            jsonArray.add("--");
                            continue;
                        }
                    }else {
                        result2 = Double.valueOf(param2);
                    }

                    // With param1 120, param2 40, "/" and rate 1 the slot is 3.0; division by zero
                    // and an unknown symbol both give 0.
                    switch (symbol) {
                        case "+":
                            result1 = (result1 + result2) * coefficient;
                            break;
                        case "-":
                            result1 = (result1 - result2) * coefficient;
                            break;
                        case "*":
                            result1 = (result1 * result2) * coefficient;
                            break;
                        case "/":
                            if (result2 != 0) {
                                result1 = (result1 / result2) * coefficient;
                            } else {
                                result1 = 0;
                            }
                            break;
                        default:
                            result1 = 0;
                            break;
                    }
                    // Rounds half-up to two places, so 3.14159 becomes 3.14 and 2.675 follows the
                    // exact binary value of the double.
                    BigDecimal b = new BigDecimal(result1);
                    result1 = b.setScale(2, RoundingMode.HALF_UP).doubleValue();
                    jsonArray.add(result1);
                }
                resultDetailsList.get(index).setResult(jsonArray.toString());
                showResultDetailsList.get(index).setResult(jsonArray.toString());
            }catch (Exception e){
                // Any failure writes three "--" entries to both lists for this item.
                e.printStackTrace();
                JSONArray jsonArray = new JSONArray();
                jsonArray.add("--");
                jsonArray.add("--");
                jsonArray.add("--");
                resultDetailsList.get(index).setResult(jsonArray.toString());
                showResultDetailsList.get(index).setResult(jsonArray.toString());
            }
        }
    }

    private void saveResult() {
        Log.i(TAG, "");
        // The sample id is taken from the screen at save time, not at test start.
        result.setSampleId(sampleNumber.getText().toString());
        result.setTestEndTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
        try {
            // The result row, all detail rows and the serial-number preference are written in one
            // transaction.
            sqLiteDatabase.beginTransaction();
            DatabaseUtils.saveDatabase(sqLiteDatabase, result, "result");
            // Each detail row gets the run's serial number, and its reading lists are turned into
            // text columns before insertion.
            for (int i = 0; i < resultDetailsList.size(); i++) {
                ResultDetails r = resultDetailsList.get(i);
                r.setSerialNumber(result.getSerialNumber());
                r.setMainLightIntensity(r.getMainLightIntensityList().toString());
                r.setSecondaryLightIntensity(r.getSecondaryLightList().toString());
                r.setCollectionTime(r.getCollectionTimeList().toString());
            }
            //存储结果详情
            DatabaseUtils.saveListDatabese(sqLiteDatabase, resultDetailsList, "result_details");
            sharedPreferences.edit().putString("serialNumber", result.getSerialNumber()).commit();
            sqLiteDatabase.setTransactionSuccessful();
            // The usage counter in the Documents config file is increased only when the
            // "usageCount" preference is above 0. It runs after setTransactionSuccessful, so a
            // failure reading or writing that file is only logged and the rows still commit.
            if (sharedPreferences.getInt("usageCount", 0) > 0) {
                String configPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/biochemical.config";
                File file = new File(configPath);
                Map<String, Object> map = FileUtils.readJsonFromFile(file);
                int usageCounts = Integer.parseInt(map.get("usageCount").toString());
                //累计测试次数1次
                map.put("usageCount", (usageCounts + 1));
                FileUtils.writeFile(file, JsonUtil.parseMapToJson(map));
                Log.i(TAG, "测试次数+1, 当前总测试次数: " + usageCounts);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "");
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // Upload is on unless the "autoUploadSwitch" preference is false.
        if (sharedPreferences.getBoolean("autoUploadSwitch", true)) {
            uploadData(result.getSerialNumber());
        }
        // Pet fields are wiped after every save, so the next run asks for them again.
        clearData();
    }

    private void showResult(ResultDetails r) {
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        Map<String, Object> map = new HashMap<>();
        // An empty result is looked up as "[0,0,0]"; resultShow returns the display text for the
        // current species and age group, which replaces the entry's result.
        map.put("result", "".equals(r.getResult())? "[0,0,0]" : r.getResult());
        map.put("projectName", r.getProjectName());
        map = DatabaseUtils.resultShow(sqLiteDatabase, map, result.getPetSpecies(), result.getAgeGroup());
        r.setResult((String) map.get("result"));

        // The refresh is posted because this is also called from worker threads.
        handler.post(()->{
            testResultAdapter.notifyDataSetChanged();
        });
    }

    /**
     * 重置
     */
    private void testEnd(){
        // The buzzer sounds five times, 500 ms apart, on a background thread so the caller is not
        // held up.
        new Thread(()-> {
            for (int i = 0; i < 5; i++) {
                SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD, SerialPortUtil.MotherBoard.BUZZER, (byte) 1, (byte) 44);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Grey cups, re-enabled controls, and the finished status shown in the pet-info dialog.
        Message message = handler.obtainMessage(264, Color.GRAY, 0, null);
        handler.sendMessage(message);
        enable(true);
    }

    private void uploadData(String serialNumber) {
        try {
            // Set so that onError only logs a failed upload; onSuccess and onError clear it.
            isUpload = true;
            sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
            Map<String, Object> map = DatabaseUtils.queryUploadTestResult(sqLiteDatabase, serialNumber, sharedPreferences.getInt("language", 0));
            // Details are fetched with the stored species and age-group values so the uploaded
            // ranges match the record.
            List<Map<String, Object>> list = DatabaseUtils.queryUploadTestResultDetails(sqLiteDatabase, serialNumber, (int) map.get("petSpeciesOriginalValue"), (int) map.get("ageGroupOriginalValue"));
            map.put("resultDetails", list);
            Map<String, Object> json = new HashMap<>();
            json.put("resultMsg", map);
            json.put("machineCode", sharedPreferences.getString("machineCode", ""));
            // The record and the machine code are posted over HTTP as a "TestInformation" message.
            Msg msg = new Msg(json, "TestInformation");
            HttpUtil httpUtil = new HttpUtil("https://api.example:9091/receive/biochemistry/receiveUploadData", this);
            httpUtil.sendAgentInformation(msg);
            String netMode = sharedPreferences.getString("contactMethod", "UDP");
            //HL7数据发送
            String msgStr = HL7.analyHL7Data(map, list);
            // The HL7 text is also sent over the shared TCP client for "TCP" or "WIFI", or by UDP
            // to the "remoteIp" preference and port (default 6601); any other setting sends
            // nothing.
            if ("TCP".equals(netMode) || "WIFI".equals(netMode)) {
                SharedData.tcpClient.sendMessage(msgStr);
            }else if("UDP".equals(netMode)){
                Log.d(TAG, "sent: " + msgStr);
                UDPClient udpClient = new UDPClient(sharedPreferences.getString("remoteIp", ""), sharedPreferences.getInt("port", 6601));
                udpClient.sendMsg(msgStr.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // Any failure here is only logged; the saved record is not affected.
            e.printStackTrace();
            Log.i(TAG, e.getMessage() + "");
        }
    }


    //初始化测试结果（将所有没有结果的结果先显示出来）
    private List<ResultDetails> merageList(List<Map<String, Object>> li, List<Map<String, Object>> calcsList){
        List<ResultDetails> rsl = new ArrayList<>();
        // The new list also becomes resultDetailsList at once, before startTest assigns the return
        // value.
        resultDetailsList = rsl;
        ResultDetails rd;
        for(Map<String, Object> m : li){
            rd = new ResultDetails();
            rd.setCup((int)m.get("cup"));
            rd.setProjectName((String)m.get("name"));
            rd.setUnit((String)m.get("unit"));
            rsl.add(rd);
        }
        // Derived items get cup 0 and no unit; their results are filled by calcs.
        if(calcsList != null){
            for (Map<String, Object> m : calcsList) {
                rd = new ResultDetails();
                rd.setCup(0);
                rd.setProjectName((String)m.get("name"));
                rsl.add(rd);
            }
        }
        return rsl;
    }

    /**
     * Builds "yyyyMMdd" followed by a two-digit daily counter from the last saved number. On the
     * same day a stored suffix 09 gives 10; on a new day the counter restarts at 01. With nothing
     * stored, the default suffix 00 makes the first number 01, and counts past 99 grow to three
     * digits.
     */
    private String getSerialNumber() {
        String sn;
        String newDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        sn = sharedPreferences.getString("serialNumber", (newDate + "00"));
        String oldDate = sn.substring(0, 8);
        if (!newDate.equals(oldDate)) {
            sn = newDate + "01";
        } else {
            int num = Integer.parseInt(sn.substring(8)) + 1;
            if (num >= 10) {
                sn = sn.substring(0, 8) + num;
            } else {
                sn = sn.substring(0, 8) + "0" + num;
            }
        }
        return sn;
    }

    //处理串口数据
    private void readSerialData(String data) {
        // Parses the raw serial text and hands it to SerialPortUtil for dispatch; a
        // SerialPortException becomes a motor fault prompt and aborts any running test.
        String arrayData = StringUtil.analyticalData(data);
        try {
            SerialPortUtil.processingData(arrayData);
        } catch (SerialPortException e) {
            e.printStackTrace();
            motorAbnormality(e.getMessage());
        }
    }

    /**
     * 打印数据
     *
     * @param resultMap 检测结果
     */
    private void printData(Map<String, Object> resultMap, List<ResultDetails> resultDetailsList) {
        // Prints the header, then one line per detail row with its result and reference range
        // resolved for the stored species and age group, then sends the closing bytes to the
        // printer.
        PrintUtil.title(sharedPreferences, resultMap);
        sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
        for (ResultDetails rd : resultDetailsList) {
            // The same map is reused for every row, so each row overwrites result and projectName
            // before the lookup.
            resultMap.put("result", rd.getResult());
            resultMap.put("projectName", rd.getProjectName());
            resultMap = DatabaseUtils.resultShow(
                    sqLiteDatabase,
                    resultMap,
                    (int) resultMap.get("petSpeciesOriginalValue"),
                    (int) resultMap.get("ageGroupOriginalValue"));
            String referenceRange = (String) resultMap.get("referenceRange");
            rd.setResult((String) resultMap.get("result"));
            // The printed name follows the language setting when a translation exists.
            String projectNames = DatabaseUtils.queryCorrespondenceProjectName(sqLiteDatabase, rd.getProjectName(), sharedPreferences.getInt("language", 0));
            if (projectNames != null) {
                rd.setProjectName(projectNames);
            }
            PrintUtil.center(rd, referenceRange);
        }
        SerialPortUtil.sendPrintSerialPortData(PrintUtil.end(sharedPreferences));
    }

    //控件是否可用
    private void enable(boolean b) {
        // Posted so it can be called from any thread; startTest changes only when the post runs on
        // the UI thread.
        handler.post(() -> {
            test.setEnabled(b);
            menu.setEnabled(b);
            readIDCard.setEnabled(b);
            printBtn.setEnabled(b);
            startTest = !b;
        });
    }

    private void clearData() {
        if (result != null) {
            result.setOwnersName("");
            result.setPetName("");
            result.setPetAge("");
            result.setPetSex(0);
            result.setPetSpecies(0);
            result.setAgeGroup(0);
        }
        // The sample field is cleared through the handler because saveResult and calcs may run on
        // worker threads.
        handler.post(() -> sampleNumber.setText(""));
        reagentDiskBatchNumber = "";
    }

    private void rotateByDegrees(float degrees, long durationMillis) {
        // The turn is relative to the image's current rotation, so repeated calls add up.
        ObjectAnimator animator = ObjectAnimator.ofFloat(reagentDiskImg, View.ROTATION, reagentDiskImg.getRotation(), reagentDiskImg.getRotation() + degrees);
        animator.setDuration(durationMillis);
        animator.start();
    }

    private void setColor(int index, int color) {
        circleView.setCircleColor(index, color);
    }

    /**
     * Taken from the optional third "@" part of the scanned code, checked against saved results to
     * refuse a reused disk, and cleared by clearData.
     */
    private String reagentDiskBatchNumber = "";

    @Override
    public void scanCode(String codeMsg) {
        // Any scan reply stops the scan timeout.
        isScanCode = false;
        scanTimeOut = 6;
        try {
            // The code splits on "-" and its last part on "@": str[0] product code, str[1] project
            // number, s[0] area code, s[1] check value, optional s[2] disk batch number; the check
            // value must equal the encryption of the first three.
            String[] str = codeMsg.split("-");
            String[] s = str[str.length - 1].split("@");
            String code = StringUtil.registrationCodeEncryption(str[0], str[1], Integer.valueOf(s[0]));
            if (code.equals(s[1])) {
                if (!SharedData.productCode.equals(str[0])) {
                    ViewUtils.promptInfoView(Test.this, Language.productMismatch, 4, -1);
                    enable(true);
                    return;
                }
                // The stored area code is hex while s[0] is decimal, so "1A" in preferences
                // matches an s[0] of 26.
                int areaCode = Integer.parseInt(sharedPreferences.getString("areaCode", "0"), 16);
                if (areaCode != Integer.valueOf(s[0])) {
                    ViewUtils.promptInfoView(Test.this, Language.regionMismatch, 4, -1);
                    enable(true);
                    return;
                }
                //检查项目是否存在
                String currentProject = str[1];
                testMap = new HashMap<>();
                sqLiteDatabase = SharedData.liteDatabase.getReadableDB();
                if (s.length > 2) {
                    reagentDiskBatchNumber = s[2];
                    //检查试剂盘是否重复使用
                    if(DatabaseUtils.queryTestResultReagentDiskBatchNumber(sqLiteDatabase, reagentDiskBatchNumber)){
                        ViewUtils.promptInfoView(Test.this, Language.reusableReagentDisk, 4, -1);
                        enable(true);
                        return;
                    }
                }
                // Only projects not marked deleted count; a found script starts the run directly,
                // or after the position sensor reports normal when "sensor" is true.
                String sql = "select * from project_details where project_number = ? and del = 0";
                cursor = sqLiteDatabase.rawQuery(sql, new String[]{currentProject});

                if (cursor.moveToNext()) {
                    testMap = JsonUtil.parseJsonToMap(cursor.getString(cursor.getColumnIndex("script")));
                    sharedPreferences.edit().putString("currentProject", currentProject).commit();
                    cursor.close();
                    if (sharedPreferences.getBoolean("sensor", true)) {//是否存在位置传感器，true存在，false不存在
                        SerialPortUtil.readSensorStatus((byte) 6);
                    } else {
                        startTest(testMap);
                    }
                } else {
                    cursor.close();
                    // An unknown project is requested from the server by product number and area
                    // code; onSuccess(map) continues the same way as a local script.
                    Map<String, Object> map = new HashMap<>();
                    map.put("productNo", currentProject);
                    map.put("areaCode", areaCode);
                    HttpUtil httpUtil = new HttpUtil("https://api.example:9091/receive/biochemistry/getTestFile", this);
                    Msg msg = new Msg(map, "GetHexFile");
                    httpUtil.sendAgentInformation(msg);
                }
            } else {
                ViewUtils.promptInfoView(Test.this, Language.qrCodeFormatIsIncorrect, 4, -1);
                enable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            ViewUtils.promptInfoView(Test.this, Language.qrCodeFormatIsIncorrect, 4, -1);
            enable(true);
        }
    }

    @Override
    public void readIdCard(String info) {
        Log.i(TAG, info + "");
        // The card text is parsed as JSON and stored as a test file; an error text from the save
        // is shown to the user.
        Map<String, Object> map = JsonUtil.parseJsonToMap(info);
        try {
            sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
            String error = DatabaseUtils.saveTestFile(sqLiteDatabase, map, info);
            if (error != null) {
                ViewUtils.promptInfoView(Test.this, error, View.INVISIBLE, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.promptInfoView(Test.this, Language.readFail, View.INVISIBLE, -1);
            return;
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
            if (readIdDialog != null) {
                readIdDialog.dismiss();
            }
            enable(true);
        }
        ViewUtils.promptInfoView(Test.this, Language.readSuccess + "\r\n" + Language.projectName + ": " + map.get("name") + "\r\n" + Language.batchNumber + ": " + map.get("sn"), View.INVISIBLE, -1);
    }

    @Override
    public void gather(int[] values) {
        // TestProcess's current step index selects which item these readings belong to.
        int start = testProcess.currentStepIndex;
        Log.i(TAG, start + "");
        try {
            ResultDetails r = resultDetailsList.get(start);
            // For the first 240 elapsed seconds (currentTime from the countdown) readings
            // overwrite the blank intensities, so the last one before 240 s is the blank.
            if (TestProcess.currentTime < 240) {//前240秒记录空白光强
                try {
                    r.setBlankMainLightIntensity(values[0]);
                    if (values.length > 1) {
                        r.setBlankSecondaryLightIntensity(values[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // Later readings are appended, and each is converted to absorbance against its
                // blank and appended to the absorbance JSON; values[0] is the main and values[1]
                // the secondary wavelength.
                JSONArray jsonArray = r.getMainLightIntensityList();
                jsonArray.add(values[0]);
                r.setMainLightIntensityList(jsonArray);
                double blankValues = r.getBlankMainLightIntensity();
                double absorbance = AbsorbanceConverter.convertToAbs(values[0], blankValues, 0);
                List<Double> arrayList = JsonUtil.jsonToDoubleList(r.getMainWavelengthAbsorbance());
                arrayList.add(absorbance);
                r.setMainWavelengthAbsorbance(JSON.toJSONString(arrayList));
                if (values.length > 1) {
                    jsonArray = r.getSecondaryLightList();
                    jsonArray.add(values[1]);
                    r.setSecondaryLightList(jsonArray);
                    blankValues = r.getBlankSecondaryLightIntensity();
                    absorbance = AbsorbanceConverter.convertToAbs(values[1], blankValues, 0);
                    arrayList = JsonUtil.jsonToDoubleList(r.getSubWavelengthAbsorbance());
                    arrayList.add(absorbance);
                    r.setSubWavelengthAbsorbance(JSON.toJSONString(arrayList));
                }
            }
            resultDetailsList.set(start, r);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure marks the item's cup red and drops this reading.
            Message message = handler.obtainMessage(263, (int) testsList.get(start).get("cup"), Color.RED, null);
            handler.sendMessage(message);
        }
    }

    @Override
    public void ambientTemperature(float temperature) {
        // Shown with one decimal and appended to the list the export button writes out.
        ambientTemperature.setText(String.format("%.1f", temperature) + "°");
        SharedData.ambientTemperatureList.add(String.valueOf(temperature));
    }

    @Override
    public void rotaryTemperature(float temperature) {
        // Preheat is shown as done only when SharedData.temperatureState is true and the rotor is
        // between 36.5 and 37.5 inclusive; 36.4 shows red.
        if(SharedData.temperatureState && temperature >= 36.5 && temperature <= 37.5){
            preheat.setText(Language.preheatSuccess);
            preheat.setTextColor(Color.rgb(0, 100, 0));
        }else {
            preheat.setText(Language.preheat);
            preheat.setTextColor(Color.RED);
        }
        this.currentTemperature = temperature;
        rotaryTemperature.setText(String.format("%.1f", temperature) + "°");
        SharedData.rotaryTemperatureList.add(String.valueOf(temperature));
    }

    @Override
    public void sensorIsNormal() {
        // The sensor check requested by scanCode or onSuccess passed, so the run starts with the
        // kept script.
        startTest(testMap);
    }

    @Override
    public void motorAbnormality(String motor) {
        // Dialogs close, scan and print timeouts stop, and the fault text is shown on the UI
        // thread.
        handler.post(()->{
            if(readIdDialog != null){
                readIdDialog.dismiss();
            }
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
            scanTimeOut = 6;
            isScanCode = false;
            isPrint = false;
            ViewUtils.promptInfoView(Test.this, motor, View.INVISIBLE, -1);
        });
        SharedData.motroStatus.clear();
        // Only an active run is aborted: motors stop, the countdown is cancelled, and message 273
        // resets the screen.
        if(testProcess != null && startTest){
            testProcess.shutdown();
            if(countDownTimer != null){
                countDownTimer.cancel();
            }
            Message message = handler.obtainMessage(273, 0, 0, null);
            handler.sendMessage(message);
        }
        enable(true);
    }

    /**
     * 上传数据成功
     */
    @Override
    public void onSuccess() {
        // The upload finished, so later HTTP errors are shown again.
        isUpload = false;
    }

    @Override
    public void onSuccess(Map<String, Object> map) {
        // A downloaded script is handled like a local one: the project is remembered and the run
        // starts, after the sensor check when configured.
        sharedPreferences.edit().putString("currentProject", (String) map.get("sn")).commit();
        testMap = map;
        if (sharedPreferences.getBoolean("sensor", true)) {//是否存在位置传感器，true存在，false不存在
            SerialPortUtil.readSensorStatus((byte) 6);
        } else {
            startTest(testMap);
        }
    }

    @Override
    public void onError(String message) {
        // Errors from script downloads are shown through message 272; upload errors are only
        // logged.
        if (!isUpload) {
            Message msg = handler.obtainMessage(272, 0, 0, message);
            handler.sendMessage(msg);
        } else {
            Log.i(TAG, message + "");
        }
        isUpload = false;
    }

    @Override
    public void spittingFluid(int index) {
        // The cup turns yellow when TestProcess reports this step.
        Message message = handler.obtainMessage(263, index, Color.YELLOW, null);
        handler.sendMessage(message);
    }

    @Override
    public void collectionComplet(JSONArray collectionTime, int index) {
        // Collection times are used by the rate calculation in calculationResult to find where
        // gatherTime falls.
        resultDetailsList.get(index).setCollectionTimeList(collectionTime);
    }

    @Override
    public void testSuccess(int index) {
        try {
            // Any exception, including one from an out-of-range index, turns the cup red instead
            // of stopping the run.
            calculationResult(resultDetailsList.get(index), index);
        } catch (Exception e) {
            byte cup = ((Number) testsList.get(index).get("cup")).byteValue();
            Message message = handler.obtainMessage(263, cup, Color.RED, null);
            handler.sendMessage(message);
            e.printStackTrace();
        }
    }

    @Override
    public void isItLock(boolean isLock, String message) {
        // When not locked, the deadline reminder is updated or cleared, and scanning starts only
        // if the rotor is warm; the motor commands run on a thread and then set isScanCode, which
        // starts the scan timeout and leads to scanCode.
        if (!isLock) {
            handler.post(() -> {
                if (message != null) {
                    ViewUtils.promptInfoView(Test.this, message, 4, -1);
                    deadlineReminder.setText(message);
                    SharedData.deadlineReminder = message;
                } else {
                    deadlineReminder.setText("");
                    SharedData.deadlineReminder = "";
                }
            });
            //温度达到36.5~37.5才开始扫码
            if (SharedData.temperatureState && currentTemperature >= 36.5 && currentTemperature <= 37.5) {
                new Thread(() -> {
                    SerialPortUtil.writeSpeed((byte) 2, (byte) 7, (byte) 2, (byte) -1);
                    SerialPortUtil.waitForCompletion();
                    SerialPortUtil.writeSpeed((byte) 2, (byte) 7, (byte) 1, (byte) -1);
                    SerialPortUtil.writeSpeed((byte) 1, (byte) 7, (byte) 0, (byte) -1);
                    SerialPortUtil.waitForCompletion();
                    SerialPortUtil.writeSpeed((byte) 0, (byte) 3);
                    isScanCode = true;
                }).start();
                return;
            }
            // The rotor is not warm enough, so controls come back with a temperature prompt.
            handler.post(() -> {
                enable(true);
                ViewUtils.promptInfoView(Test.this, Language.temperatureIsNotEnough, 4, -1);
            });
        } else {
            // Locked: controls return and the lock message stays shown as the reminder.
            handler.post(() -> {
                enable(true);
                ViewUtils.promptInfoView(Test.this, message, 4, -1);
                deadlineReminder.setText(message);
                SharedData.deadlineReminder = message;
            });
        }
    }

    //定义时间线程
    private class TimeThread extends Thread {
        /**
         * Starts at 5 so the first loop polls temperatures right away; after that, polls happen
         * every fifth second while no test runs.
         */
        int time = 5;

        @Override
        public void run() {
            // Stops when lb_StopThread is set or a newer TimeThread has replaced this one.
            while (!lb_StopThread && mTimeThread == this) {
                Message msg = handler.obtainMessage(259, 1, 1, "TIME");
                handler.sendMessage(msg);
                time++;
                if (isScanCode || isPrint) {
                    // The check uses the value before it is decremented: from 6 the timeout fires
                    // on the eighth tick, when the value is -1, and motorAbnormality then resets
                    // it to 6 and clears both flags.
                    if (scanTimeOut-- < 0) {
                        Log.i(TAG, "");
                        String motorName = isScanCode? Language.timeout : Language.printError;
                        motorAbnormality(motorName);
                    }
                }
                // Temperature polling talks to the motherboard, so it is skipped while a test
                // runs.
                if (time >= 5 && !startTest) {
                    //配置温度传感器
                    SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD, SerialPortUtil.MotherBoard.MOTHERBOARD_READ_STATUS, (byte) 0, (byte) temperatureSource);
                    SerialPortUtil.waitForCompletion();
                    SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD, SerialPortUtil.MotherBoard.MOTHERBOARD_READ_STATUS, (byte) 0, (byte) 3);
                    SerialPortUtil.waitForCompletion();
                    SerialPortUtil.writeSpeed(SerialPortUtil.MOTHERBOARD, SerialPortUtil.MotherBoard.MOTHERBOARD_READ_STATUS, (byte) 1, (byte) 0);
                    time = 0;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(TAG, "TimeThread: " + e.getMessage());
                }
            }
        }
    }
}
