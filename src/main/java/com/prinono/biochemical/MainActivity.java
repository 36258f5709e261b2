/*
 * Runs the instrument's start-up screen. It opens the serial port, loads settings and checks for
 * an app upgrade, then runs a power-on self-check in which each serial reply from a control board
 * moves a progress bar forward and sends the next request. The handler carries all cross-thread
 * traffic on the main thread: clock ticks from TimeThread, received frames, board errors and
 * upgrade steps. The self-check is a chain: readSerialData parses a frame, animates the shared
 * static progress counter up to that step's ceiling, and then sends the request whose reply is the
 * next case. The chain ends when the collection board's second reply reaches 100% and opens Test.
 * The "config" preferences are the shared store for device identity, versions, dates and the
 * upgrade path.
 */
package com.prinono.biochemical;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinono.biochemical.database.LiteDatabase;
import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.utils.file.FileUtils;
import com.prinono.biochemical.utils.lockMachineJudgment.LockMachineCall;
import com.prinono.biochemical.utils.lockMachineJudgment.LockMachineJudgment;
import com.prinono.biochemical.utils.mqtt.MqttSubscriberManager;
import com.prinono.biochemical.utils.networkTransmission.NetWork;
import com.prinono.biochemical.utils.networkTransmission.TCPClient;
import com.prinono.biochemical.utils.networkTransmission.http.HttpCall;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;
import com.prinono.biochemical.utils.serialPort.SerialPortException;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.utils.time.TimeManage;
import com.prinono.biochemical.utils.upgrade.Install;
import com.prinono.biochemical.utils.upgrade.UpgradeDownloadCall;
import com.prinono.biochemical.utils.upgrade.UpgradeDownloadUtil;
import com.prinono.biochemical.view.ViewUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives three kinds of callback: HTTP results (ignored), the machine-lock verdict (which starts
 * the progress bar) and download completion (which records the package path).
 */
public class MainActivity extends BaseActivity implements HttpCall, LockMachineCall, UpgradeDownloadCall {

    private String TAG = MainActivity.class.getSimpleName();
    private SharedPreferences sharedPreferences;
    private int progressBarMax = 0;
    /**
     * Static and shared by every step thread, so each step continues from where the last one
     * stopped. initControl sets it back to 0 on each create.
     */
    private static int progress;
    private ProgressBar progressBar;
    private TextView percentage;
    /**
     * Writable database opened at the end of onCreate to seed the pet age group and project
     * tables.
     */
    private SQLiteDatabase sqLiteDatabase = null;
    private Cursor cursor = null;
    private String data = "";
    private int writeMode = 0;
    /**
     * TimeThread keeps ticking while this stays false.
     */
    private boolean lb_StopThread = false;
    private TextView textDateTime;
    private TextView textYears;
    private TimeThread mTimeThread = null;
    /**
     * True until selfcheck has sent the all-motor reset. Until then readSerialData passes frames
     * to processingData only and does not treat them as self-check replies.
     */
    private boolean reset = true;

    /**
     * The upload in the error and completion paths reports here, and all three HTTP callbacks do
     * nothing, so upload results never affect start-up.
     */
    @Override
    public void onError(String message) {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onSuccess(Map<String, Object> map) {

    }

    @Override
    public void downloadSuccess(String path) {
        // On the next onCreate this stored path is checked with FileUtils.determineVersion, and if
        // it passes, the install prompt replaces the self-check. commit writes synchronously.
        sharedPreferences.edit().putString("upgradePath", path).commit();
    }

    /**
     * A failed download leaves any previously stored upgradePath untouched.
     */
    @Override
    public void downloadFailed(String message) {

    }

    /**
     * Created as a field, so it is bound to the main thread. Code 259 is a clock tick, 260 a
     * self-check error, 261 a received frame, 262 starts a download and 263 shows the upgrade
     * prompt.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // TimeThread posts this once a second with arg1 1 and obj "TIME"; both checks must
                // hold before the labels are rewritten.
                case 259:
                    String time = msg.obj.toString();
                    if (msg.arg1 > 0) {
                        if (time.equals("TIME")) {
                            try {
                                DateFormat df1 = new SimpleDateFormat("HH:mm:ss");  //设置日期格式
                                DateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
                                Calendar calendar = Calendar.getInstance();
                                textYears.setText(df2.format(calendar.getTime()));
                                textDateTime.setText(df1.format(calendar.getTime()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 260:
                    // Device data is uploaded even when start-up fails on a board error.
                    HttpUtil httpUtil = new HttpUtil("https://manage.vendor.example:9091/receive/biochemistry/receiveUploadData", MainActivity.this);
                    httpUtil.uploadDeviceData(sharedPreferences);
                    // arg1 is the board status (0 for turntable and hole errors), arg2 the board's
                    // error code and obj the localized text. For example, pipette status 2 with
                    // error 5 shows "2" + text + "5", while a turntable error 3 shows text + "3",
                    // because a status of 0 prints as empty.
                    int status = msg.arg1;
                    int errcode = msg.arg2;
                    String errMsg = msg.obj.toString();
                    String statusText = status == 0 ? "" : String.valueOf(status);
                    ViewUtils.promptInfoView(MainActivity.this, statusText + errMsg + errcode, View.INVISIBLE, 2);
                    // The error path still connects the LIS, just as the successful path does
                    // before opening Test.
                    connectLis();
                    break;
                case 261:
                    // obj holds one received frame as text; all parsing and step chaining happen
                    // in readSerialData on the main thread.
                    readSerialData(msg.obj.toString());
                    break;
                case 262:
                    // Posted by upgradeDetection when the server offers a newer version. The
                    // activity is passed in as the download callback, and registerReceiver listens
                    // for the download to finish.
                    UpgradeDownloadUtil updateVersion = new UpgradeDownloadUtil(MainActivity.this);
                    String appName = getString(R.string.appName);
                    updateVersion.download(MainActivity.this, SharedData.downloadUrl + SharedData.downloadFileName, appName, "Downloading......");
                    updateVersion.registerReceiver(MainActivity.this);
                    break;
                case 263:
                    // Posted from onCreate when a previously downloaded package passes the version
                    // check.
                    promptUpgrade();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication.getInstance().addActivity(this);

        // The port is opened and its receive handler registered before any command is sent, so no
        // self-check reply can arrive without a handler.
        SerialPortUtil.initPort();
        SerialPortUtil.initReceiveHandler(handler, null, null);

        //实例化数据库类,创建数据库
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The default expiration date is written only when none is stored, so a stored value is
        // never overwritten.
        String expirationDate = sharedPreferences.getString("expirationDate", null);
        if (expirationDate == null) {
            sharedPreferences.edit().putString("expirationDate", "2050/12/30").commit();
        }
        // These shared singletons and the language strings must be ready before the MQTT manager,
        // the prompts and the self-check threads use them.
        SharedData.liteDatabase = LiteDatabase.getInstance(this);
        Language.init(this);
        SharedData.sharedPreferences = sharedPreferences;

        // initControl must run first, because it finds progressBar and would otherwise leave it
        // null here.
        initControl();
        progressBarMax = progressBar.getMax();

        //获取本APP版本号
        PackageInfo pi = null;
        try {
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // upgradeDetection later compares the server's file against this stored version name.
        SharedData.softwareVersion = pi.versionName;

        //连接云端请求
        MqttSubscriberManager mqttSubscriberManager = new MqttSubscriberManager(sharedPreferences, this);
        mqttSubscriberManager.connect();

        // Either the install prompt or the upgrade check plus self-check runs. In the prompt path
        // the self-check starts only when the user cancels.
        String path = sharedPreferences.getString("upgradePath", null);
        Log.i("安装路径", "------------------>" + path);
        if (path != null && FileUtils.determineVersion(this, path)) {
            Message msg = handler.obtainMessage(263, 1, 1, 1);
            handler.sendMessage(msg);
        } else {
            upgradeDetection();
            selfcheck();
        }
        // Table seeding runs on the main thread on every create, while the check threads started
        // above are already running.
        sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
        DatabaseUtils.addPetAgeGroup(sqLiteDatabase);
        DatabaseUtils.addProjectCorrespondence(sqLiteDatabase);
    }

    private void selfcheck() {
        new Thread(() -> {
            // TimeManage.comparisonDate checks the stored date against now. A null result means
            // the clock looks wrong and a warning is posted; otherwise the returned date is saved
            // so the next start compares against it.
            String lastDate = sharedPreferences.getString("lastDate", "2025/09/04");
            String newDate = TimeManage.comparisonDate(lastDate);
            if (newDate == null) {
                handler.post(() -> ViewUtils.promptInfoView(MainActivity.this, Language.timeIsWrong, 4, -1));
            } else {
                sharedPreferences.edit().putString("lastDate", newDate).commit();
            }
            // The lock verdict arrives in isItLock, which animates the bar from 0 to 20, the first
            // step.
            LockMachineJudgment lockMachineJudgment = new LockMachineJudgment(MainActivity.this);
            lockMachineJudgment.isMachineLock(sharedPreferences, MainActivity.this);
            // reset is cleared only after the all-motor reset has been sent, so that from then on
            // every reply is handled as a self-check step.
            SerialPortUtil.powerOnAllMotorReset();
            reset = false;
            SerialPortUtil.writeSpeed((byte) 0, (byte) 0, (byte) 0x00, (byte) 0x05);
        }).start();
    }

    /**
     * Every reply both stores its data in preferences and starts the next request, so the steps
     * run one after another in this order. Motherboard 0x00 leads to the device number (0x08,
     * 30%), then registration info types 0 to 3 (0x09 at 40, 45, 50 and 55%), then the hardware
     * version (0x07, 60%), the turntable (65%), pipette states 1, 2, 3 and 5 (70 to 85%), the
     * open-hole motor (90%) and collection states 0 and 1 (95 and 100%).
     */
    private void readSerialData(String string) {
        // After normalizing, the frame is hex text with two characters per byte, so every offset
        // below is twice the byte index.
        string = StringUtil.analyticalData(string);
        try {
            SerialPortUtil.processingData(string);
            if (reset) return;
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
        // Byte 1 selects the board and byte 4 the sub-command. For example, characters "08" at
        // offsets 8 to 9 give subCmd 0x08.
        byte driveNo = (byte) Integer.parseInt(string.substring(2, 4), 16);
        byte subCmd = (byte) Integer.parseInt(string.substring(8, 10), 16);

        switch (driveNo) {
            case SerialPortUtil.MOTHERBOARD:
                if (subCmd == 0x00) {
                    // Bytes 7 and 8 hold the PID temperature source as a 16-bit value. This step
                    // moves no progress and only requests the device number.
                    int flag = Integer.parseInt(string.substring(14, 18), 16);
                    sharedPreferences.edit().putInt("temperatureSource", flag).commit();
                    Log.i(TAG, "当前PID温度来源===>" + flag);
                    SerialPortUtil.readDeviceNo();
                } else if (subCmd == 0x08) {
                    // The length byte counts payload bytes from offset 14. A length over 50
                    // returns before any thread starts, so the chain stops there.
                    int len = Integer.parseInt(string.substring(12, 14), 16);
                    if (len > 50) return;
                    // The animation thread runs alongside the parsing below. The next request is
                    // sent only after the counter passes 30. With progress at 21 the loop shows 21
                    // to 30 at 50 ms each, and progress ends at 31 because of the post-increment.
                    new Thread(() -> {
                        while (progress++ < 30) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        SerialPortUtil.readRegistrationInfo((byte) 0x00);
                    }).start();
                    // The payload is split into hex pairs and each pair becomes one character. For
                    // example, "4142" becomes "41 42 " and then "AB".
                    String substring = string.substring(14, len * 2 + 14).replaceAll("(.{2})", "$1 ");
                    String[] str = substring.split(" ");
                    String deviceNo = "";
                    for (String bs : str) {
                        if (bs == null || "".equals(bs)) continue;
                        deviceNo += (char) Integer.parseInt(bs, 16);
                    }
                    Log.i(TAG, "仪器编号====>" + deviceNo);
                    sharedPreferences.edit().putString("deviceNumber", deviceNo).commit();
                } else if (subCmd == 0x07) {
                    new Thread(() -> {
                        while (progress++ < 60) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        SerialPortUtil.readRotaryMotor();
                    }).start();
                    // Exactly the first four payload bytes are read, so len must be at least 4 or
                    // substring throws. "01020304" builds "V1.2.3.4." and the trailing dot is cut
                    // off before logging and storing.
                    int len = Integer.parseInt(string.substring(10, 12), 16);
                    String bs = string.substring(12, len * 2 + 12);
                    String[] stringStream = IntStream.range(0, 4).mapToObj(i -> bs.substring(i * 2, i * 2 + 2)).toArray(String[]::new);
                    String tcVersion = "V";
                    for (String s : stringStream) {
                        tcVersion += (Integer.parseInt(s, 16)) + ".";
                    }
                    Log.i(TAG, "硬件版本号====>" + tcVersion.substring(0, tcVersion.length() - 1));
                    sharedPreferences.edit().putString("temperatureControlVersion", tcVersion.substring(0, tcVersion.length() - 1)).commit();
                } else if (subCmd == 0x09) {
                    // The type byte at offset 12 selects which registration field this is, the
                    // length at offset 14 counts payload bytes from offset 16, and frames of 20
                    // characters or fewer are dropped.
                    int type = Integer.parseInt(string.substring(12, 14), 16);
                    int len = Integer.parseInt(string.substring(14, 16), 16);
                    if (string.length() <= 20) return;
                    String sub = string.substring(16, len * 2 + 16);
                    if (type == 0) {
                        new Thread(() -> {
                            while (progress++ < 40) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                handler.post(() -> percentage.setText(progress + "%"));
                                progressBar.setProgress(progress);
                            }
                            SerialPortUtil.readRegistrationInfo((byte) 0x01);
                        }).start();
                        // The machine code is kept as raw hex text, not decoded.
                        Log.i(TAG, "机器码====>" + sub);
                        sharedPreferences.edit().putString("machineCode", sub).commit();
                    } else if (type == 1) {
                        new Thread(() -> {
                            while (progress++ < 45) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                handler.post(() -> percentage.setText(progress + "%"));
                                progressBar.setProgress(progress);
                            }
                            SerialPortUtil.readRegistrationInfo((byte) 0x02);
                        }).start();
                        // The institution name and address arrive as GB2312 bytes and are decoded
                        // to text.
                        String toString = StringUtil.asciiToString(sub, "GB2312");
                        Log.i(TAG, "机构名====>" + toString);
                        sharedPreferences.edit().putString("institutionName", toString).commit();
                    } else if (type == 2) {
                        new Thread(() -> {
                            while (progress++ < 50) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                handler.post(() -> percentage.setText(progress + "%"));
                                progressBar.setProgress(progress);
                            }
                            SerialPortUtil.readRegistrationInfo((byte) 0x03);
                        }).start();
                        String sAddress = StringUtil.asciiToString(sub, "GB2312");
                        Log.i(TAG, "机构地址====>" + sAddress);
                        sharedPreferences.edit().putString("institutionAddress", sAddress).commit();
                    } else if (type == 3) {
                        new Thread(() -> {
                            while (progress++ < 55) {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                handler.post(() -> percentage.setText(progress + "%"));
                                progressBar.setProgress(progress);
                            }
                            // After the area code the hardware version is requested, and its reply
                            // is the 0x07 case above.
                            SerialPortUtil.readHardwareVersion((byte) 0x00, (byte) 0x07);
                        }).start();
                        Log.i(TAG, "区域码====>" + sub);
                        sharedPreferences.edit().putString("areaCode", sub).commit();
                    }
                }
                break;
            case SerialPortUtil.TURNTABLE_MOTOR_CONTROL_BOARD:
                // The error word is four bytes read as one int, and zero means the board passed.
                // Values from 80000000 upward do not fit an int, so parseInt throws.
                int turntableError = Integer.parseInt(string.substring(14, 22), 16);
                new Thread(() -> {
                    while (progress++ < 65) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.post(() -> percentage.setText(progress + "%"));
                        progressBar.setProgress(progress);
                    }
                    // The error is checked only after the animation, so the bar still reaches 65%
                    // before an error message is posted.
                    if (turntableError == 0) {
                        SerialPortUtil.readPipetteMotor((byte) 0x01);
                    } else {
                        Message msg = handler.obtainMessage(260, 0, turntableError, Language.rotaryMotorError);
                        handler.sendMessage(msg);
                    }
                }).start();
                break;
            case SerialPortUtil.HOLE_MOTOR_CONTROL_BOARD:
                int holeError = Integer.parseInt(string.substring(14, 22), 16);
                new Thread(() -> {
                    while (progress++ < 90) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.post(() -> percentage.setText(progress + "%"));
                        progressBar.setProgress(progress);
                    }
                    if (holeError == 0) {
                        SerialPortUtil.readGather((byte) 0x00);
                    } else {
                        Message msg = handler.obtainMessage(260, 0, holeError, Language.openHoleMotorError);
                        handler.sendMessage(msg);
                    }
                }).start();
                break;
            case SerialPortUtil.PIPETT_MOTOR_CONTROL_BOARD:
                // The status byte tells which pipette step replied. The steps run 1, 2, 3, 5, and
                // any other status is ignored, which stalls the chain.
                int sta = Integer.parseInt(string.substring(10, 12), 16);
                int pipetteError = Integer.parseInt(string.substring(14, 22), 16);
                if (sta == 0x01) {
                    new Thread(() -> {
                        while (progress++ < 70) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        if (pipetteError == 0) {
                            SerialPortUtil.readPipetteMotor((byte) 0x02);
                        } else {
                            Message msg = handler.obtainMessage(260, sta, pipetteError, Language.pipetteMotorError);
                            handler.sendMessage(msg);
                        }
                    }).start();
                } else if (sta == 0x02) {
                    new Thread(() -> {
                        while (progress++ < 75) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        if (pipetteError == 0) {
                            SerialPortUtil.readPipetteMotor((byte) 0x03);
                        } else {
                            Message msg = handler.obtainMessage(260, sta, pipetteError, Language.pipetteMotorError);
                            handler.sendMessage(msg);
                        }
                    }).start();
                } else if (sta == 0x03) {
                    new Thread(() -> {
                        while (progress++ < 80) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        if (pipetteError == 0) {
                            SerialPortUtil.readPipetteMotor((byte) 0x05);
                        } else {
                            Message msg = handler.obtainMessage(260, sta, pipetteError, Language.pipetteMotorError);
                            handler.sendMessage(msg);
                        }
                    }).start();
                } else if (sta == 0x05) {
                    new Thread(() -> {
                        while (progress++ < 85) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        if (pipetteError == 0) {
                            // The last pipette step requests the open-hole motor, whose reply is
                            // handled by the hole board case.
                            SerialPortUtil.readOpenHoleMotor();
                        } else {
                            Message msg = handler.obtainMessage(260, sta, pipetteError, Language.pipetteMotorError);
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
                break;
            case SerialPortUtil.COLLECTION_CONTROL_BOARD:
                // Status 0 is the first collection reply and status 1 the second and last. Its
                // error word is read the same way as the motor boards' error words.
                int status = Integer.parseInt(string.substring(10, 12), 16);
                int gatherError = Integer.parseInt(string.substring(14, 22), 16);
                if (status == 0x00) {
                    new Thread(() -> {
                        while (progress++ < 95) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        if (gatherError == 0) {
                            SerialPortUtil.readGather((byte) 0x01);
                        } else {
                            Message msg = handler.obtainMessage(260, status, gatherError, Language.gatherControlBoard);
                            handler.sendMessage(msg);
                        }
                    }).start();
                } else if (status == 0x01) {
                    new Thread(() -> {
                        while (progress++ < 99) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.post(() -> percentage.setText(progress + "%"));
                            progressBar.setProgress(progress);
                        }
                        // The loop stops with the bar at 99 and progress at 100, so the bar is set
                        // to 100 explicitly.
                        if (progressBar.getProgress() != 100) {
                            handler.post(() -> percentage.setText(100 + "%"));
                            progressBar.setProgress(100);
                        }

                        // Only a fully passed check uploads data, connects the LIS and opens Test.
                        // Here connectLis runs on this worker thread, while the error path runs it
                        // on the main thread.
                        if (gatherError == 0) {
                            HttpUtil httpUtil = new HttpUtil("https://manage.vendor.example:9091/receive/biochemistry/receiveUploadData", MainActivity.this);
                            httpUtil.uploadDeviceData(sharedPreferences);
                            connectLis();
                            startActivity(new Intent(MainActivity.this, Test.class));
                        } else {
                            Message msg = handler.obtainMessage(260, status, gatherError, Language.gatherControlBoard);
                            handler.sendMessage(msg);
                        }
                    }).start();

                }
                break;
        }
    }

    private void upgradeDetection() {
        new Thread(() -> {
            try {
                // A HEAD request fetches only headers, and the response is closed at once.
                // compareAppVersion decides from Content-Disposition whether the server file is
                // newer than softwareVersion.
                OkHttpClient httpClient = new OkHttpClient();
                Request headRequest = new Request.Builder().head().url(HttpUtil.serverUrl(SharedData.downloadUrl + SharedData.downloadFileName)).build();
                Response execute = httpClient.newCall(headRequest).execute();
                String contentDisposition = execute.headers().get("Content-Disposition");
                execute.close();
                String path = sharedPreferences.getString("upgradePath", null);
                if (contentDisposition != null && StringUtil.compareAppVersion(contentDisposition, SharedData.softwareVersion)) {
                    Message msg = handler.obtainMessage(262, 1, 1, 1);
                    handler.sendMessage(msg);
                } else if (path != null) {
                    sharedPreferences.edit().putString("upgradePath", null).commit();
                    new File(path).delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A network failure only shows a prompt; the self-check, started separately,
                // continues.
                handler.post(() -> ViewUtils.promptInfoView(MainActivity.this, Language.networkError, View.INVISIBLE, -1));
            }
        }).start();
    }

    /**
     * Stores this device's IP and, when the LIS is reached over TCP or Wi-Fi, connects
     * SharedData.tcpClient anew to the LIS settings' address, as LISSetting does on save.
     */
    private void connectLis() {
        // Without an IP address nothing is stored and no connection is made. The default contact
        // method UDP also skips the TCP client.
        String ip = NetWork.getIP(MainActivity.this);
        if (ip != null) {
            sharedPreferences.edit().putString("localIp", ip).commit();
            String contactMethod = sharedPreferences.getString("contactMethod", "UDP");
            if ("TCP".equals(contactMethod) || "WIFI".equals(contactMethod)) {
                // Any existing connected client is closed before it is replaced, so at most one
                // LIS connection is kept open.
                if (SharedData.tcpClient != null && SharedData.tcpClient.isConnected()) SharedData.tcpClient.disconnect();
                SharedData.tcpClient = new TCPClient(sharedPreferences.getString("remoteIp", "192.168.1.111"), sharedPreferences.getInt("port", 6601));
                SharedData.tcpClient.connect();
            }
        }
    }

    private void promptUpgrade() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.alert_prompt, null);
        Button cancel = inflate.findViewById(R.id.cancel);
        Button confirm = inflate.findViewById(R.id.confirm);
        TextView contentText = inflate.findViewById(R.id.content);
        contentText.setText(Language.whetherUpgrade);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflate);
        // Not cancelable, so the user must choose: cancel resumes start-up without rerunning
        // upgradeDetection, and confirm installs the stored package and does not start the
        // self-check.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // Sets the custom view again with zero spacing around it.
        dialog.setView(inflate, 0, 0, 0, 0);
        dialog.show();
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            selfcheck();
        });
        confirm.setOnClickListener(v -> {
            Install install = new Install(MainActivity.this);
            install.installApk(sharedPreferences.getString("upgradePath", null));
            dialog.dismiss();
        });
    }

    private void initControl() {
        // progress is static, so it must return to 0 before a new self-check animates it.
        progress = 0;
        progressBar = findViewById(R.id.progressBar);
        percentage = findViewById(R.id.percentage);
        textDateTime = findViewById(R.id.textDateTime);
        textYears = findViewById(R.id.textYears);
        // The thread starts after the text views are found, because its first tick already writes
        // to them.
        mTimeThread = new TimeThread();
        mTimeThread.start();
    }

    private class TimeThread extends Thread {
        public void run() {
            // On first run a usage file is created in the public Documents directory with 1.0
            // hour, a use count of 0 and an empty list of lamp replacements.
            String mPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/biochemical.config";
            File file = new File(mPath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    Map<String, Object> prams = new HashMap<>();
                    prams.put("hour", 1.0);
                    prams.put("usageCount", 0);
                    prams.put("replaceHalogenLampTime", new ArrayList<>());
                    FileUtils.writeFile(file, JsonUtil.parseMapToJson(prams));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int count = 0;
            // Each pass sends one clock tick and sleeps about one second, so count roughly counts
            // seconds.
            while (!lb_StopThread) {
                if (!Thread.currentThread().isInterrupted()) {
                    Message message = handler.obtainMessage(259, 1, 1, "TIME");
                    handler.sendMessage(message);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.i("History", "TimeThread: " + e.getMessage());
                    }
                    // Every 1800 ticks, about 30 minutes, half an hour is added to the stored run
                    // time. For example, 10.0 is written as 10.5, and the log shows the value
                    // read, 10.0.
                    if (++count >= 30 * 60) {
                        count = 0;
                        try {
                            Map<String, Object> config = FileUtils.readJsonFromFile(file);
                            double hour = Double.parseDouble(config.get("hour").toString());
                            config.put("hour", hour + 0.5);
                            FileUtils.writeFile(file, JsonUtil.parseMapToJson(config));
                            Log.i(TAG, "运行时间 + 0.5小时, 当前总运行时长: " + hour + "小时");
                            // Once the stored value reaches 5000, the lamp warning is shown on
                            // whichever activity is current, every 30 minutes.
                            if (hour >= 5000) handler.post(() -> ViewUtils.promptInfoView(MyApplication.getCurrentActivity(), "仪器运行时间已达5000+小时, 请及时更换光源", View.INVISIBLE, -1));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If reading or parsing fails, the file is rewritten with hour 1.0 and
                            // a use count of 0, without the lamp-replacement list.
                            Map<String, Object> prams = new HashMap<>();
                            prams.put("hour", 1.0);
                            prams.put("usageCount", 0);
                            FileUtils.writeFile(file, JsonUtil.parseMapToJson(prams));
                        }
                    } else if (count >= 10 * 30) {
                        try {
                            SharedData.temperatureState = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * A locked machine or a non-null deadline both show the deadline and keep it as the reminder;
     * otherwise the reminder is cleared. The prompt and the stored reminder are applied on the
     * main thread.
     */
    @Override
    public void isItLock(boolean judgment, String deadline) {
        if (judgment) {
            handler.post(() -> {
                ViewUtils.promptInfoView(MainActivity.this, deadline, 4, -1);
                SharedData.deadlineReminder = deadline;
            });
        } else if (deadline != null) {
            handler.post(() -> {
                ViewUtils.promptInfoView(MainActivity.this, deadline, 4, -1);
                SharedData.deadlineReminder = deadline;
            });
        } else {
            SharedData.deadlineReminder = "";
        }

        // The bar starts from 0 whatever the verdict, so this is the first 20% of the self-check.
        new Thread(() -> {
            while (progress++ < 20) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.post(() -> percentage.setText(progress + "%"));
                progressBar.setProgress(progress);
            }
        }).start();
    }
}
