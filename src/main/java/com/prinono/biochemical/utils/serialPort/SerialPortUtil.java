/*
 * Builds framed commands for the control boards, sends them over serial ports, and parses the
 * boards' hex replies. The motion and measurement steps (aspirating, mixing, tips, hole opening,
 * light collection, resets) are sequences of writeSpeed calls. Each call lays out drive number,
 * control number and data bytes, which endFrame finishes with length, checksum, end byte and
 * escapes before sendSerialPortData routes the frame to a port. Every send marks its drive as
 * pending in SharedData.motroStatus, processingData marks it done when a reply arrives, and
 * waitForCompletion blocks until nothing is pending, which serialises the steps. initPort must run
 * before any send, and initReceiveHandler supplies the handler and callbacks that replies report
 * through.
 */
package com.prinono.biochemical.utils.serialPort;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android_serialport_api.InitSerialPort;

import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.process.TestProcess;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * All members are static, so the port array, callbacks, ID-card read state and the last-sent label
 * in motorNumber are shared by every caller of this class.
 */
public class SerialPortUtil {
    /**
     * Drive numbers go into byte 1 of every frame; processingData switches on the same byte of
     * each reply.
     */
    public static final byte MOTHERBOARD = 0;
    public static final byte TURNTABLE_MOTOR_CONTROL_BOARD = 1;
    public static final byte PIPETT_MOTOR_CONTROL_BOARD = 2;
    public static final byte HOLE_MOTOR_CONTROL_BOARD = 3;
    public static final byte COLLECTION_CONTROL_BOARD = 4;


    /**
     * Entries are null until initPort runs. Index 3 is opened at 9600 baud and is reached only
     * through sendPrintSerialPortData; indices 0–2 use 115200 and carry framed commands.
     */
    public static InitSerialPort[] serialPorts = new InitSerialPort[4];
    /**
     * Paths are matched to serialPorts by index, so reordering this array changes which device
     * each board's frames reach.
     */
    public static String[] port = {"/dev/ttyS0", "/dev/ttyS3", "/dev/ttyS4", "/dev/ttyS2"};
    /**
     * One forwarding handler per port; initPort hands the whole array to each InitSerialPort
     * together with that port's index.
     */
    private static Handler[] handlers = new Handler[4];
    /**
     * Set by initReceiveHandler; messages that arrive while it is null are dropped by the
     * forwarding handlers.
     */
    private static Handler receiveHandler;
    /**
     * Receives readings, scans, ID-card text, temperatures, sensor results and the motor timeout
     * notice. waitForCompletion, the pipette sensor branch and ID-card completion call it without
     * a null check, so initReceiveHandler must have set it before those paths run.
     */
    private static SerialPortTestCall serialPorttestCall;
    private static SerialPortCall serialPortCall;

    /**
     * Frame delimiters; endFrame escapes any 0x55, 0xAA or 0x1B between the two ends, so these
     * values appear unescaped only as header and end byte.
     */
    private static final byte FRAME_HEADER = 0x55;
    private static final int FRAME_END = 0xAA;
    private final static String TAG = "SerialPortUtil";

    /**
     * Label "drive-byte5" of the most recent frame, used only in the timeout report of
     * waitForCompletion.
     */
    private static String motorNumber;

    /**
     * Seven bytes: header, drive number, two length bytes, control number and two data bytes; the
     * writeSpeed overloads fill or extend this prefix.
     */
    private static final int DATA_START_LENGTH = 7;

    /**
     * Address of the ID-card block last requested, advanced by 1024 per reply and reset to 0 when
     * a read finishes or fails, so each new read starts at 0.
     */
    private static int startingAddress = 0;

    /**
     * Hex text of the ID-card blocks gathered so far; converted and cleared once the end marker
     * arrives.
     */
    private static String idCardData = "";


    /**
     * Creates the forwarding handlers before opening the ports, because each InitSerialPort is
     * given the handlers array. Calling it again replaces every entry of both arrays with new
     * objects.
     */
    public static void initPort() {
        for (int i = 0; i < handlers.length; i++) {
            // Each handler runs on the main looper and passes on a copy made by
            // Message.obtain(msg), so the received message can be recycled after handleMessage
            // returns.
            handlers[i] = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (receiveHandler != null) {
                        receiveHandler.sendMessage(Message.obtain(msg));
                    }
                }
            };
        }

        for (int j = 0; j < serialPorts.length; j++) {
            int baudRate = 115200;
            // Only the print port at index 3 runs at 9600 baud.
            if (j == 3) {
                baudRate = 9600;
            }
            SerialPortUtil.serialPorts[j] = new InitSerialPort(SerialPortUtil.handlers, SerialPortUtil.port[j],
                    baudRate, j);
        }
    }


    /**
     * Values are stored as given. The port handlers check receiveHandler at delivery time, so
     * registration may come before or after initPort.
     */
    public static void initReceiveHandler(Handler handler,SerialPortCall serialPort, SerialPortTestCall serialPortTestCall) {
        receiveHandler = handler;
        serialPortCall = serialPort;
        serialPorttestCall = serialPortTestCall;
    }


    /**
     * Control numbers for drive 0. processingData's motherboard cases use 0x04, 0x03, 0x07 and
     * 0x01 (ID card, scan, version, status), and register and readDeviceNo send the literal values
     * of INSTRUMENT_REGISTRATION and INSTRUMENT_NUMBER_READING_WRIT.
     */
    public class MotherBoard {
        public static final byte PARAMETER_READING_WRIT = 0x00;//仪器参数 读写 （串口通讯）
        public static final byte MOTHERBOARD_READ_STATUS = 0x01;  //状态检测
        public static final byte TEMPERATURE_CONTROL_SWITCH = 0x02; //温控版开关双路
        public static final byte SCAN_CODE = 0x03;//触发扫码 （串口通讯）
        public static final byte ID_CARD_READING_WRIT = 0x04;//身份证 读写 （串口通讯）
        public static final byte PRINT = 0X05;//打印

        public static final byte MOTHERBOARD_VERSION = 0X07; //主板版本
        public static final byte INSTRUMENT_NUMBER_READING_WRIT = 0X08;//仪器编号 读写 （串口通讯）

        public static final byte INSTRUMENT_REGISTRATION = 0X09;//仪器注册 （串口通讯）
        public static final byte INSTRUMENT_UPGRADE = 0X0a;//仪器固件 升级   （串口通讯）
        public static final byte BUZZER = 0x06;  //蜂鸣器
    }

    /**
     * 多次加样操作
     *
     * @param countPlaces  孔位总个数
     * @param combiningN   已组合次数
     * @param n2i          完成加样结束标识
     * @param groupingCount 每组个数
     */
    public static void aspiration(int countPlaces, int combiningN, int n2i, int groupingCount) {

        // Runs countPlaces cycles of aspirating at turntable position 2, then dispensing and
        // mixing at position 1. combiningN is a local copy counted up once per cycle: below
        // countPlaces the cycle draws groupingCount, and from countPlaces on every cycle draws
        // n2i. Example: countPlaces 3 and combiningN 1 give groupingCount, n2i, n2i. A shutdown is
        // seen before the next cycle starts.
        for (int i = 0; i < countPlaces; i++) {
            if (TestProcess.isShutdown) {
                return;
            }
            combiningN++;
            if (combiningN >= countPlaces) {
                aspiration(2, n2i);
            } else {
                aspiration(2, groupingCount);
            }
            spittingFluidAndShakeWell(1);
        }
    }

    //驱动开孔电机
    public static void hole(int number) {
        // The first wait lets earlier motions on any board reply before the turntable moves to
        // number, sent as a four-byte big-endian target. Each of the two hole-board steps then
        // waits for its own reply.
        waitForCompletion();
        //驱动转盘电机
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, intToByteArray(number));
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0x01);//放下开孔头
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0x00);//上升开孔头
        waitForCompletion();
    }

    //取Tip头
    public static void setTipHead() {
        // The turntable target 0 and the following pipette 01 00 frame are sent back to back, and
        // the single wait after them covers both, because waitForCompletion holds until every
        // drive's entry is true.
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0xff);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0xff);
        waitForCompletion();
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, new byte[]{0, 0, 0, 0});
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x01, (byte) 0x00);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x02);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0xff);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x01, (byte) 0x01);
        waitForCompletion();
    }

    //脱Tip头
    public static void removeTipHead() {
        Log.i(TAG, "脱Tip头");
        // As in setTipHead, the turntable move to 0 and the pipette 01 01 share one wait. The
        // pipette steps from 02 01 to 01 FF are the same five frames that allMotorReset sends
        // after its turntable 00 FF step; the hole board 04 FF closes the sequence.
        waitForCompletion();
        //驱动转盘电机移动到脱tip头位置
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, new byte[]{0, 0, 0, 0});
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x01, (byte) 0x01);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x01);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x05, (byte) 0x0);//脱H头过程
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0xFF);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x05, (byte) 0xFF);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x01, (byte) 0xFF);
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0xff);
        waitForCompletion();
    }


    /**
     * position is sent as the turntable target. number sets the pipette amount scaled by 128, so 5 gives
     * 640, sent as 00 00 02 80. A number above 16,777,215 overflows int.
     */
    public static void aspiration(int position, int number) {
        Log.i(TAG, "开始吸液===>" + TestProcess.currentTime);
        // The initial wait drains the replies of any earlier step, and its clearing of motroStatus
        // gives this sequence a fresh map.
        waitForCompletion();
        int ml = number * 128;//多组加样的数值
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, intToByteArray(position));
        waitForCompletion();
        // A stop requested before the turntable arrives prevents every pipette and hole step; one
        // requested later lets the sequence run to its end, since no later check exists here.
        if (TestProcess.isShutdown) {
            return;
        }
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x06);
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0x02);//吸液组加样时的高度
        waitForCompletion();
        // Draw frame before escaping: 55 02 00 0C 07 03 FE, the four amount bytes, checksum and
        // AA, 14 bytes in all.
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0xFE, intToByteArray(ml));//吸液
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x00);
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0x00);//吸液后取出时的高度
        waitForCompletion();
        Log.i(TAG, "吸液结束===>" + TestProcess.currentTime);
    }

    //吐液
    public static void spittingFluid(int position) {
        // position is sent as the turntable target, not as an amount.
        Log.i(TAG, "开始吐液===>" + TestProcess.currentTime);
        // Unlike aspiration, no 02 00 or 04 00 frame follows the dispense; through
        // spittingFluidAndShakeWell, shakeWell sends those frames after mixing.
        waitForCompletion();
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, intToByteArray(position));
        waitForCompletion();
        // As in aspiration, only a stop seen after the turntable move skips the remaining steps.
        if (TestProcess.isShutdown) {
            return;
        }
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x06);
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0x02);//吐液时的高度
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0x00);//吐液
        waitForCompletion();
        Log.i(TAG, "吐液结束===>" + TestProcess.currentTime);
    }

    /**
     * 吐液与混匀
     */
    public static void spittingFluidAndShakeWell(int position) {
        // position is passed on as the turntable target, and mixing is skipped on shutdown.
        spittingFluid(position);
        if (TestProcess.isShutdown) {
            return;
        }
        shakeWell();
    }


    //洗针
    public static void cleanTip(int position) {
        // position is the turntable target. shakeWell does the cycling and the closing steps.
        Log.i(TAG, "开始清洗===>" + TestProcess.currentTime);
        waitForCompletion();
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, intToByteArray(position));
        waitForCompletion();
        if (TestProcess.isShutdown) {
            return;
        }
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x06);
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0x02);//洗液时的高度
        waitForCompletion();

        // No dispense step comes first: shakeWell's three draw-and-release cycles start straight
        // after positioning, then its closing frames follow.
        shakeWell();
        Log.i(TAG, "清洗结束===>" + TestProcess.currentTime);
    }


    //混匀
    public static void shakeWell() {
        Log.i(TAG, "开始混匀===>" + TestProcess.currentTime);
        waitForCompletion();
        // 12800 is 100 × 128, the amount aspiration would send for number 100.
        int ml = 12800;
        // Three cycles; the release in the last one sends 01 instead of 00, giving 03 00, 03 00,
        // 03 01. Shutdown is checked only inside this loop, so once the loop ends normally the
        // closing frames are sent regardless.
        for (byte i = 0; i < 3; i++) {
            if (TestProcess.isShutdown) {
                return;
            }
            SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0xFE, intToByteArray(ml));
            waitForCompletion();
            SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, i == 2 ? (byte) 0x01 : (byte) 0x00);
            waitForCompletion();
        }

        // Fixed 200 ms pause before the closing moves; an interrupt ends the pause early and the
        // flag is set again for the caller.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x00);
        waitForCompletion();
        // The hole board 04 00 and the pipette 03 FF are sent together, and the wait after the
        // pipette frame covers both.
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0x00);//吸液后取出时的高度  Z4
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0xff);//移液吐液至测试孔
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0x00);//吐液
        waitForCompletion();
        Log.i(TAG, "混匀结束===>" + TestProcess.currentTime);
    }


    /**
     * The turntable frame and the LED frame go out without a wait between them; the wait after the
     * LED frame covers both. The 05 collection reply reaches serialPorttestCall.gather as a
     * one-element array.
     */
    public static void gather(int number, byte ledValue) {
        // Subtracts 20 and wraps negatives by 45: 50 gives 30, 20 gives 0, 0 gives 25, 19 gives
        // 44.
        int impulse = (number - 20 >= 0) ? number - 20 : number + 25;
        Log.i(TAG, "采集数据===>" + impulse + "时间===>" + TestProcess.currentTime);
        waitForCompletion();
        //驱动转盘电机
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, intToByteArray(impulse));

        //点亮LED
        SerialPortUtil.writeSpeed(COLLECTION_CONTROL_BOARD, (byte) 0x04, (byte) 0x00, ledValue);
        waitForCompletion();
        //采集数据
        SerialPortUtil.writeSpeed(COLLECTION_CONTROL_BOARD, (byte) 0x05, (byte) 0x00, ledValue);
        waitForCompletion();
        Log.i(TAG, "采集结束===>" + TestProcess.currentTime);
    }


    /**
     * The mask has 0x01 at primaryIndex and secondaryIndex. Indices outside 0–7 throw
     * ArrayIndexOutOfBoundsException, and equal indices set one entry. The 04 frame carries
     * primaryIndex itself, then the 06 02 frame carries the mask through the byte-plus-array
     * overload, 17 bytes before escaping. The turntable target uses the same offset as gather.
     */
    public static void gatherMultiLens(int number, int primaryIndex, int secondaryIndex) {
        Log.i(TAG, "采集数据双波长" + number + "时间===>" + TestProcess.currentTime);
        waitForCompletion();
        int impulse = (number - 20 >= 0) ? number - 20 : number + 25;
        byte[] ledValue = new byte[8];
        ledValue[primaryIndex] = 0x01;
        ledValue[secondaryIndex] = 0x01;

        //控制转盘电机到采集位置
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, intToByteArray(impulse));

        //点亮主波长
        SerialPortUtil.writeSpeed(COLLECTION_CONTROL_BOARD, (byte) 0x04, (byte) 0x00, (byte) primaryIndex);
        waitForCompletion();

        //点亮两个波长
        SerialPortUtil.writeSpeed(COLLECTION_CONTROL_BOARD, (byte) 0x06, (byte) 0x02, ledValue);
        waitForCompletion();
        Log.i(TAG, "采集结束===>" + TestProcess.currentTime);
    }


    /**
     * 采集空白管光强   点灯
     */
    public static void gatherBlankTubeIntensity(int cardinal) {
        waitForCompletion();
        // Offset 19 with wrap 45, one step less than gather: 10 gives 36 and 19 gives 0. Unlike
        // gather, it waits for the turntable before the collection frame, which sets all eight
        // entries to 0x01.
        int impulse = (cardinal - 19 >= 0) ? cardinal - 19 : cardinal + 26;
        Log.i(TAG, "采集空白管光强");
        //控制转盘电机

        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, intToByteArray(impulse));
        waitForCompletion();
        //点亮所有灯
        SerialPortUtil.writeSpeed(COLLECTION_CONTROL_BOARD, (byte) 0x06, (byte) 0x02, new byte[]{0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01});
        waitForCompletion();
    }


    //仪器电机复位
    public static void allMotorReset() {
        // The hole raise and the pipette 02 FF share one wait, as do the pipette 01 01 and the
        // turntable target 1.
        Log.i(TAG, "电机复位");
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0xff);//开孔头上升
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0xff);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x01, (byte) 0x01);
        //移臂电机原始坐标
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0x00, new byte[]{0, 0, 0, 0x01});
        waitForCompletion();//原点位置到连续吸液位置
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x06);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0xFF);//移液吐液至测试孔
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0xFF);//移臂移动Z轴
        waitForCompletion();
        // This two-byte overload carries no four-byte target: 55 01 00 08 07 00 FF FE F1 AA, where
        // bytes 1–6 sum to 271 and 0x10000 − 271 = 0xFEF1.
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0xff);//转盘电机转动到脱Tip头位置
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0x01);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x05, (byte) 0x00);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0xFF);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x05, (byte) 0xFF);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x01, (byte) 0xFF);
        waitForCompletion();
    }

    public static void powerOnAllMotorReset() {
        // Shorter than allMotorReset: the hole 04 FF and the pipette 02 FF each get their own
        // wait, the turntable 00 FF and pipette 05 FF go out together, and the 02 01 and 05 00
        // steps are left out. It ends with the 03 FF and 03 00 pair that shakeWell also closes
        // with.
        Log.i(TAG, "电机复位");
        waitForCompletion();
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x04, (byte) 0xff);//开孔头上升
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x02, (byte) 0xff);
        waitForCompletion();

        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x00, (byte) 0xff);//转盘电机转动到脱Tip头位置
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x05, (byte) 0xFF);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x01, (byte) 0xFF);
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0xff);//移液吐液至测试孔
        waitForCompletion();
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x07, (byte) 0x03, (byte) 0x00);//吐液
        waitForCompletion();
    }


    /**
     * description：电机阻塞 收到上一次发出的电机动作回答消息就通讯
     */
    public static void waitForCompletion() {
        // Polls every 10 ms while any drive in motroStatus is false. After 1000 polls, about 10 s
        // plus overhead, it reports motorNumber once through motorAbnormality and logs it, then
        // keeps waiting, with no exit on timeout. An empty map passes at once. The final clear
        // drops the true entries too, so each entry lasts for one send-and-reply round.
        int i = 0;
        while (SharedData.motroStatus.containsValue(false)) {
            try {
                if (i == 1000) {
                    serialPorttestCall.motorAbnormality(motorNumber + Language.motorAbnormality);
                    Log.e(TAG, motorNumber + "号电机未返回信息");
                }
                i++;
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps waiting, then restores the interrupt for the caller.
                waitForCompletion();
                Thread.currentThread().interrupt();
            }

        }
        SharedData.motroStatus.clear();
    }


    /**
     * Sends 09 01 00 followed by the converted strings and does not wait. The drive-0 entry stays
     * false until a drive-0 reply arrives, and any later waitForCompletion holds for it.
     */
    public static void register(String deviceNo, String password, String hardwareVersion) {
        SerialPortUtil.writeSpeed(MOTHERBOARD, (byte) 0x09, (byte) 0x01, (byte) 0x00, StringUtil.convertStringsToByteArray(deviceNo, password, hardwareVersion));
    }

    public static void readDeviceNo() {
        // Drive 0 with control 08 and data 00; processingData has no drive-0 case 08, so the reply
        // only clears the pending mark.
        SerialPortUtil.writeSpeed(MOTHERBOARD, (byte) 0x08, (byte) 0x00);
    }

    public static void readRegistrationInfo(byte password) {
        // Control 09 with data 00 and then the password byte, ten bytes before escaping.
        SerialPortUtil.writeSpeed(MOTHERBOARD, (byte) 0x09, (byte) 0x00, password);
    }


    //电机版读取版本号
    public static void readHardwareVersion(byte board, byte motor) {
        // motor is sent as the control number, not as data. Replies with control 08 from drives
        // 1–4 are decoded by splitVersionNumber and stored, and a drive-0 reply with control 07 is
        // decoded the same way.
        SerialPortUtil.writeSpeed(board, motor, (byte) 0x00);
    }

    /**
     * 读取转盘电机状态
     */
    public static void readRotaryMotor() {
        // processingData has no case for a turntable reply with control 06, so the reply only
        // clears the pending mark.
        SerialPortUtil.writeSpeed(TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 0x06, (byte) 0x00, (byte) 0x00);
    }

    /**
     * 读取移液电机状态
     */
    public static void readPipetteMotor(byte command) {
        // The reply is checked in processingData's pipette case 06: types 06 and 07 each trigger a
        // type 08 read, type 08 ends at sensorIsNormal, and any status other than 1 throws.
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x06, command, (byte) 0x00);
    }

    /**
     * 读取开孔电机状态
     */
    public static void readOpenHoleMotor() {
        // No case exists for a hole-board reply with control 06 beyond clearing the pending mark.
        SerialPortUtil.writeSpeed(HOLE_MOTOR_CONTROL_BOARD, (byte) 0x06, (byte) 0x04, (byte) 0x00);
    }

    /**
     * 读取采集控制板状态
     */
    public static void readGather(byte command) {
        // Control 02 on the collection board; its reply has no case in processingData beyond
        // clearing the pending mark.
        SerialPortUtil.writeSpeed(COLLECTION_CONTROL_BOARD, (byte) 0x02, command, (byte) 0x00);
    }


    public static void readSensorStatus(byte command) {
        // processingData calls this while handling a reply, so the 500 ms pause delays the caller
        // of processingData before the next sensor request. An interrupt ends the pause, and the
        // frame is still sent.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        SerialPortUtil.writeSpeed(PIPETT_MOTOR_CONTROL_BOARD, (byte) 0x06, command);
    }


    /**
     * 写入转速，不带数据域
     *
     * @param driveNo    驱动号
     * @param controlNo  控制号
     */
    public static void writeSpeed(byte driveNo, byte controlNo) {
        // Eight bytes before escaping: header, drive, length 6, control, two checksum bytes over
        // bytes 1–4, and the end byte.
        byte[] speedCtrlBytes = startFrame();//起始帧
        speedCtrlBytes[1] = driveNo;  //驱动号
        //数据段
        byte[] data = Arrays.copyOf(speedCtrlBytes, speedCtrlBytes.length + 1);
        data[4] = controlNo;//添加 控制号
        sendSerialPortData(endFrame(data));
    }


    /**
     * 写入转速，带1字节数据域
     *
     * @param driveNo    驱动号
     * @param controlNo  控制号
     * @param data_1byte 数据域的1字节数据
     */
    public static void writeSpeed(byte driveNo, byte controlNo, byte data_1byte) {
        // Nine bytes: the data byte at index 5, length 7, checksum over bytes 1–5. readDeviceNo
        // gives 55 00 00 07 08 00 FF F1 AA, since bytes 1–5 sum to 15 and 0x10000 − 15 = 0xFFF1.
        byte[] speedCtrlBytes = startFrame();//起始帧
        speedCtrlBytes[1] = driveNo;  //驱动号
        //数据段
        byte[] data = Arrays.copyOf(speedCtrlBytes, speedCtrlBytes.length + 2);
        data[4] = controlNo;//添加 控制号
        data[5] = data_1byte;
        sendSerialPortData(endFrame(data));
    }


    /**
     * 写入控制信息，带2字节数据域
     *
     * @param driveNo      驱动号
     * @param controlNo    控制号
     * @param data_2byte_1 数据域第1字节数据
     * @param data_2byte_2 数据域第2字节数据
     */
    public static void writeSpeed(byte driveNo, byte controlNo, byte data_2byte_1, byte data_2byte_2) {
        // Ten bytes: data at indices 5 and 6, length 8, checksum over bytes 1–6.
        byte[] speedCtrlBytes = startFrame();

        speedCtrlBytes[1] = driveNo;
        //数据段
        byte[] data = Arrays.copyOf(speedCtrlBytes, speedCtrlBytes.length + 3);
        data[4] = controlNo;//添加 控制号
        data[5] = data_2byte_1;
        data[6] = data_2byte_2;
        sendSerialPortData(endFrame(data));
    }


    /**
     * 写入转速，带数据域
     *
     * @param driveNo   驱动号
     * @param controlNo 控制号
     * @param impulse   数据域，脉冲数
     */
    public static void writeSpeed(byte driveNo, byte controlNo, byte data_2byte_1, byte[] impulse) {
        // Only the first six prefix bytes are kept, dropping index 6, so impulse starts right
        // after data_2byte_1. Three spare bytes are added for endFrame: a four-byte impulse gives
        // 13 bytes and length 11.
        byte[] speedCtrlBytes = startFrame();//起始帧
        //数据段
        speedCtrlBytes[1] = driveNo;//驱动号
        speedCtrlBytes[4] = controlNo;//添加 控制号
        speedCtrlBytes[5] = data_2byte_1;

        byte[] impulseBytes = new byte[speedCtrlBytes.length - 1 + impulse.length];
        System.arraycopy(speedCtrlBytes, 0, impulseBytes, 0, speedCtrlBytes.length - 1);
        System.arraycopy(impulse, 0, impulseBytes, speedCtrlBytes.length - 1, impulse.length);
        sendSerialPortData(endFrame(Arrays.copyOf(impulseBytes, impulseBytes.length + 3)));
    }


    /**
     * 写入转速，带数据域
     *
     * @param driveNo    驱动号
     * @param controlNo  控制号
     * @param data_2byte 数据域第1字节数据
     * @param data_1byte 数据域第2字节数据
     * @param impulse    数据域，脉冲数
     */
    public static void writeSpeed(byte driveNo, byte controlNo, byte data_2byte, byte data_1byte, byte[] impulse) {
        // All seven prefix bytes are kept, so impulse follows both single data bytes. Turntable
        // moves use this form: 55 01 00 0C 07 00 00, four target bytes, checksum, AA, 14 bytes
        // before escaping.
        byte[] speedCtrlBytes = startFrame();//起始帧
        //数据段
        speedCtrlBytes[1] = driveNo;//驱动号
        speedCtrlBytes[4] = controlNo;//添加 控制号
        speedCtrlBytes[5] = data_2byte;
        speedCtrlBytes[6] = data_1byte;
        // 创建一个新数组，将原数据和附加数据合并
        byte[] newBytes = new byte[speedCtrlBytes.length + impulse.length];
        System.arraycopy(speedCtrlBytes, 0, newBytes, 0, speedCtrlBytes.length);
        System.arraycopy(impulse, 0, newBytes, speedCtrlBytes.length, impulse.length);
        sendSerialPortData(endFrame(Arrays.copyOf(newBytes, newBytes.length + 3)));
    }


    /**
     * 测量命令
     */
    public static void writeSpeed(byte driveNo, byte controlNo, byte[] impulse, byte[] waitTime, byte[] collectionTIme) {
        // 0x0a goes at index 4 and controlNo at index 5. impulse is copied from index 6, over the
        // zero there, and waitTime and collectionTIme follow. The array holds 9 plus the three
        // lengths, while the data fill 6 plus those lengths, leaving exactly three bytes for
        // checksum and end.
        byte[] speedCtrlBytes = startFrame();//起始帧
        int impulseLength = speedCtrlBytes.length;

        //数据段
        speedCtrlBytes[1] = driveNo;//驱动号

        speedCtrlBytes[4] = (byte) 0x0a;
        speedCtrlBytes[5] = controlNo;//添加 控制号


        byte[] impulseBytes = new byte[impulseLength + 2 + impulse.length + waitTime.length + collectionTIme.length];
        System.arraycopy(speedCtrlBytes, 0, impulseBytes, 0, speedCtrlBytes.length);
        System.arraycopy(impulse, 0, impulseBytes, speedCtrlBytes.length - 1, impulse.length);
        System.arraycopy(waitTime, 0, impulseBytes, speedCtrlBytes.length - 1 + impulse.length, waitTime.length);
        System.arraycopy(collectionTIme, 0, impulseBytes, speedCtrlBytes.length - 1 + impulse.length + waitTime.length, collectionTIme.length);
        sendSerialPortData(endFrame(impulseBytes));
    }

    /**
     * 写入控制信息，带1字节数据和两段数据域
     *
     * @param driveNo    驱动号
     * @param controlNo  控制号
     * @param data_1byte 数据域1字节数据
     * @param firstData  第一段数据域
     * @param secondData 第二段数据域
     */
    public static void writeSpeed(byte driveNo, byte controlNo, byte data_1byte, byte[] firstData, byte[] secondData) {
        // Like the byte-plus-array form, but with two arrays back to back after data_1byte. The
        // ID-card block request uses it with 00, a two-byte address and the two-byte length 04 00,
        // giving 13 bytes and length 11.
        byte[] speedCtrlBytes = startFrame();//起始帧
        //数据段
        speedCtrlBytes[1] = driveNo;//驱动号
        speedCtrlBytes[4] = controlNo;//添加 控制号
        speedCtrlBytes[5] = data_1byte;

        byte[] speedCtrl = new byte[speedCtrlBytes.length - 1 + firstData.length + secondData.length];
        System.arraycopy(speedCtrlBytes, 0, speedCtrl, 0, speedCtrlBytes.length - 1);
        System.arraycopy(firstData, 0, speedCtrl, speedCtrlBytes.length - 1, firstData.length);
        System.arraycopy(secondData, 0, speedCtrl, speedCtrlBytes.length - 1 + firstData.length, secondData.length);
        sendSerialPortData(endFrame(Arrays.copyOf(speedCtrl, speedCtrl.length + 3)));
    }

    /**
     * data is the reply as hex text, two characters per byte: characters 2–3 are byte 1 (drive)
     * and 8–9 are byte 4 (control). The drive is marked done before any parsing, so a reply that
     * later throws or matches no case still releases waitForCompletion. Failures reach the caller
     * as SerialPortException; values go to serialPorttestCall or to shared preferences.
     */
    public static void processingData(String data) throws SerialPortException {
        // 驱动号
        byte driveNo = (byte) Integer.parseInt(data.substring(2, 4), 16);
        byte controlNumber = (byte) Integer.parseInt(data.substring(8, 10), 16);
        // 如果是电机电机动作消息回复类型，则代表电机动作已执行，不必阻塞
        SharedData.motroStatus.put(driveNo, true);
        switch (driveNo) {
            case TURNTABLE_MOTOR_CONTROL_BOARD:
                switch (controlNumber) {
                    case (byte) 0x07://写状态信息回复  转盘电机
                        // Byte 7 is the action status; any value but 0 throws with the code
                        // appended.
                        int motorStatus = Integer.parseInt(data.substring(14, 16), 16);
                        if (motorStatus != 0x00) {
                            throw new SerialPortException(Language.rotaryMotorError + motorStatus);
                        }
                        break;
                    case (byte) 0x08:
                        // Version replies are stored under one key per board; commit writes
                        // synchronously on the thread running processingData.
                        String replyTurntableVersion = splitVersionNumber(data);
                        Log.i(TAG, "转盘版本号====>" + replyTurntableVersion);
                        SharedData.sharedPreferences.edit().putString("turntableVersion", replyTurntableVersion).commit();
                        break;
                }
                break;

            case PIPETT_MOTOR_CONTROL_BOARD:
                switch (controlNumber) {
                    case (byte) 0x07://写状态信息回复  移液电机
                        int pipetteMotorStatus = Integer.parseInt(data.substring(14, 16), 16);
                        if (pipetteMotorStatus != 0x00) {
                            // Byte 5 is placed in front of the message, ahead of the status code.
                            int source = Integer.parseInt(data.substring(10, 12), 16);
                            throw new SerialPortException(source + Language.pipetteMotorError + pipetteMotorStatus);
                        }
                        break;

                    case (byte) 0x08:
                        String replyPipettVersion = splitVersionNumber(data);
                        Log.i(TAG, "移液版本号====>" + replyPipettVersion);
                        SharedData.sharedPreferences.edit().putString("pipettVersion", replyPipettVersion).commit();
                        break;

                    case (byte) 0x06: //读状态信息回复
                        int requestType = Integer.parseInt(data.substring(10, 12), 16);
                        // Bytes 7–10 form the sensor status, and 1 is the only passing value.
                        int sensorStatus = Integer.parseInt(data.substring(14, 22), 16);
                        switch (requestType) {
                            case (byte) 0x06://高电灵敏器 传感器
                                if (sensorStatus != 0x01) {
                                    throw new SerialPortException(Language.tipHeadNotInsert);
                                }
                                // A passing type 06 or 07 check chains to a type 08 read, so one
                                // reply starts the next request.
                                readSensorStatus((byte) 0x08);//电容灵敏器读状态
                                break;
                            case (byte) 0x07://液位探测器状态
                                if (sensorStatus != 0x01) {
                                    throw new SerialPortException(Language.pleaseRemoveReagentCap);
                                }
                                readSensorStatus((byte) 0x08);//电容灵敏器读状态
                                break;
                            case (byte) 0x08://电容灵敏器状态
                                if (sensorStatus != 0x01) {
                                    throw new SerialPortException(Language.takeAwayTipHead);
                                }
                                serialPorttestCall.sensorIsNormal();
                                break;
                        }
                        break;
                }
                break;

            case HOLE_MOTOR_CONTROL_BOARD:
                switch (controlNumber) {
                    case (byte) 0x08:
                        String replyHoleVersion = splitVersionNumber(data);
                        Log.i(TAG, "开孔版本号====>" + replyHoleVersion);
                        SharedData.sharedPreferences.edit().putString("holeVersion", replyHoleVersion).commit();
                        break;
                    case (byte) 0x07://开孔电机
                        int holeMotor = Integer.parseInt(data.substring(14, 16), 16);
                        if (holeMotor != 0x00) {
                            throw new SerialPortException(Language.openHoleMotorError + holeMotor);
                        }
                        break;
                }
                break;

            case COLLECTION_CONTROL_BOARD:
                switch (controlNumber) {
                    case (byte) 0x08:
                        String replyGatherVersion = splitVersionNumber(data);
                        Log.i(TAG, "采集版本号====>" + replyGatherVersion);
                        SharedData.sharedPreferences.edit().putString("gatherVersion", replyGatherVersion).commit();
                        break;
                    case (byte) 0x04://观察采集参数配置
                        int calibrationInstruction = Integer.parseInt(data.substring(14, 16), 16);
                        if (calibrationInstruction != 0x00) {
                            throw new SerialPortException(Language.gatherControlBoard + calibrationInstruction);
                        }
                        break;
                    case (byte) 0x05://采集数据回复
                        // Bytes 8–11 hold the reading. A value of 0x80000000 or more makes
                        // parseInt throw NumberFormatException rather than SerialPortException.
                        int gather = Integer.parseInt(data.substring(16, 24), 16);
                        if (serialPorttestCall != null) {
                            serialPorttestCall.gather(new int[]{gather});
                        }
                        break;
                    case (byte) 0x06:
                        // Byte 5 is how many readings to keep; two hex digits cannot be negative,
                        // so only 0 throws.
                        int groupCount = Integer.parseInt(data.substring(10, 12), 16);
                        if (groupCount <= 0) {
                            throw new SerialPortException(Language.abnormalCollectionInstruction);
                        }
                        // Characters 12–75 are eight four-byte words; a reply shorter than 76
                        // characters throws StringIndexOutOfBoundsException.
                        String string = data.substring(12, 76);
                        // 将字符串拆分为单个的字节数字
                        String[] byteStrings = IntStream.range(0, 8).mapToObj(i -> string.substring(i * 8, (i + 1) * 8)).toArray(String[]::new);
                        // 将字节数字转换为十进制
                        int[] bytes = Arrays.stream(byteStrings).map(s -> {
                            try {
                                return Integer.parseInt(s, 16);
                            } catch (NumberFormatException e) {
                                return 0;
                            }
                        }).filter(i -> i != 0).limit(groupCount).mapToInt(i -> i).toArray();
                        // Unparsable words, including values of 0x80000000 or more, become 0.
                        // Zeros are dropped, and the first groupCount nonzero values are kept in
                        // order: groupCount 2 with words 0, 500, 0, 700, 800 yields [500, 700]. A
                        // real reading of 0 is dropped the same way.
                        if (serialPorttestCall!=null){
                            serialPorttestCall.gather(bytes);
                        }
                        break;
                }
                break;

            case MOTHERBOARD:
                switch (controlNumber) {
                    case (byte) 0x04:
                        // Byte 6 is the ID-card error code.
                        int error = Integer.parseInt(data.substring(12, 14), 16);
                        if (error != 0x00) {
                            // Error codes 1–5 reset the read address and the buffer and throw. Any
                            // other nonzero code falls through and is ignored.
                            switch (error) {
                                case 0x01:
                                    startingAddress = 0;
                                    idCardData = "";
                                    throw new SerialPortException(Language.unpluggedCard);
                                case 0x02:
                                    startingAddress = 0;
                                    idCardData = "";
                                    throw new SerialPortException(Language.startingAddressError);
                                case 0x03:
                                    startingAddress = 0;
                                    idCardData = "";
                                    throw new SerialPortException(Language.readLengthError);
                                case 0x04:
                                    startingAddress = 0;
                                    idCardData = "";
                                    throw new SerialPortException(Language.readFailure);
                                case 0x05:
                                    startingAddress = 0;
                                    idCardData = "";
                                    throw new SerialPortException(Language.writeFail);
                            }
                        } else {
                            try {
                                // Drops the first 9 bytes and the last three (checksum and end),
                                // leaving this block's payload as hex text.
                                String dataString = data.substring(18, data.length() - 6);
                                idCardData = idCardData + dataString;
                                //身份证读完的标识
                                if ("0000000000".equals(data.substring((data.length() - 16), data.length() - 6))) {
                                    Log.i(TAG, "ID卡Hex数据: " + idCardData);
                                    idCardData = StringUtil.asciiToString(idCardData, "UTF-8");
                                    serialPorttestCall.readIdCard(idCardData);
                                    //清空缓存
                                    startingAddress = 0;
                                    idCardData = "";
                                } else {
                                    //循环读身份证
                                    startingAddress += 1024;
                                    // Each reply requests the next block without any
                                    // waitForCompletion between blocks: after the first reply the
                                    // address is 1024 (04 00), then 2048 (08 00). Only the low 16
                                    // bits are sent, so 65536 would go out as 00 00.
                                    writeSpeed(MOTHERBOARD, MotherBoard.ID_CARD_READING_WRIT, (byte) 0x00, intToLengthTwoByteArray(startingAddress), intToLengthTwoByteArray(1024));

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure while collecting or decoding, including a reply that
                                // is too short, resets the address and the buffer and surfaces as
                                // readFailure.
                                startingAddress = 0;
                                idCardData = "";
                                throw new SerialPortException(Language.readFailure);
                            }
                        }
                        break;
                    case (byte) 0x03:
                        // Byte 5 is the scan status. On 0 the text from byte 7 up to the checksum
                        // is decoded as GB2312; statuses 1 and 2 throw, and other values produce
                        // no callback.
                        int scanStatus = Integer.parseInt(data.substring(10, 12), 16);
                        if (scanStatus == 0x00) {
                            int qualification = Integer.parseInt(data.substring(12, 14), 16);
                            String codinginformation = StringUtil.asciiToString(data.substring(14, data.length() - 6), "GB2312");
                            if (serialPorttestCall!=null){
                                serialPorttestCall.scanCode(codinginformation);
                            }
                        } else {
                            switch (scanStatus) {
                                case 0x01:
                                    throw new SerialPortException(Language.communicationAbnormality);
                                case 0x02:
                                    throw new SerialPortException(Language.timeout);
                            }
                        }
                        break;

                    case (byte) 0x07:
                        int dataLength = Integer.parseInt(data.substring(10, 12), 16) * 2;//获取数据域长度
                        String versionHex = data.substring(12, 12 + dataLength);

                        // 将字符串拆分为单个的字节数字
                        String[] versionCodes = IntStream.range(0, 4)
                                .mapToObj(i -> versionHex.substring(i * 2, (i + 1) * 2))
                                .toArray(String[]::new);

                        // 将字节数字转换为十进制
                        String versionCode = "V";
                        for (String versionCodeStr : versionCodes) {
                            versionCode += Integer.parseInt(versionCodeStr, 16);
                            versionCode += ".";
                        }

                        Log.i(TAG, "硬件版本号====>" + versionCode.substring(0, versionCode.length() - 1));
                        SharedData.sharedPreferences.edit().putString("temperatureControlVersion", versionCode.substring(0, versionCode.length() - 1)).commit();
                        break;
                    case (byte) 0x01:
                        int source = 0;
                        int value = 0;
                        int type = 0;
                        try {
                            // Byte 5 is the type, byte 6 the source and bytes 7–10 the value. A
                            // parse failure logs and returns; the drive was already marked done,
                            // so waiting callers are still released.
                            type = Integer.parseInt(data.substring(10, 12), 16);
                            source = Integer.parseInt(data.substring(12, 14), 16);
                            value = Integer.parseInt(data.substring(14, 22), 16);
                        } catch (Exception e) {
                            Log.i(TAG, "获取温度错误");
                            e.printStackTrace();
                            return;
                        }

                        // Type 0 is a temperature in hundredths, so 2534 reports 25.34. Source 3
                        // goes to ambientTemperature and every other source to rotaryTemperature.
                        // Type 1 throws only for value 1, and other types are ignored.
                        if (type == 0) {
                            if (serialPorttestCall != null) {
                                if (source == 3) {
                                    serialPorttestCall.ambientTemperature(value / 100f);
                                } else {
                                    serialPorttestCall.rotaryTemperature(value / 100f);
                                }
                            }
                        } else if (type == 1) {
                            if (value == 1) {
                                throw new SerialPortException(Language.temperatureTooHigh);
                            }
                        }
                        break;
                }
                break;
        }

    }

    /**
     * 分割串口发送过来的版本号
     */
    private static String splitVersionNumber(String data) {
        // Reads byte 5 as the data length and joins the first four data bytes, as decimals, with
        // dots after V: 01 00 03 0C gives V1.0.3.12. Extra bytes are ignored, and fewer than four
        // make substring throw.
        int dataLength = Integer.parseInt(data.substring(10, 12), 16) * 2;//获取数据域长度
        String versionHex = data.substring(12, 12 + dataLength);

        // 将字符串拆分为单个的字节数字
        String[] versionCodes = IntStream.range(0, 4).mapToObj(i -> versionHex.substring(i * 2, (i + 1) * 2)).toArray(String[]::new);

        // 将字节数字转换为十进制
        String versionCode = "V";
        for (String code : versionCodes) {
            versionCode += Integer.parseInt(code, 16);
            versionCode = versionCode + ".";
        }

        return versionCode.substring(0, versionCode.length() - 1);
    }


    /**
     * 拼接结束帧
     */
    private static byte[] endFrame(byte[] data) {
        // The frame must arrive with three spare bytes at the end. The length field is the array
        // length minus 2, taken before escaping. The sum runs from byte 1 to the byte before the
        // checksum, so header, checksum and end byte are left out.
        int length = data.length - 2;
        //数据域长度
        data[2] = (byte) (length >> 8 & 0xff);
        data[3] = (byte) (length & 0xff);

        // 计算校验和
        int sum = 0;
        for (int i = 1; i < data.length - 3; i++) {
            sum += data[i] & 0xff;
        }
        // 将总和转换为补码格式，并拆分成两个字节
        int checksum = 0x10000 - (sum & 0xffff);
        // The checksum is 0x10000 minus the low 16 bits of the sum, so sum plus checksum is 0
        // modulo 65536. A sum that is a multiple of 65536 gives 0x10000, whose two stored bytes
        // are 00 00.
        data[data.length - 3] = (byte) ((checksum >> 8) & 0xff);
        data[data.length - 2] = (byte) (checksum & 0xff);
        data[data.length - 1] = (byte) FRAME_END;//结束帧标志

        //插入转义符
        for (int i = 1; i < data.length - 1; i++) {
            // Escaping runs after the checksum, so the checksum covers the unescaped bytes. Each
            // 0xAA, 0x1B or 0x55 between header and end byte becomes 0x1B followed by E8, 00 or
            // E7; a checksum byte 55 goes out as 1B E7. The loop bound follows the growing array,
            // and the next step lands on the substitute byte, which never matches, so nothing is
            // escaped twice.
            switch (data[i]) {
                case (byte) 0xAA:
                    data = insertArr(data, (byte) 0xE8, i);
                    break;
                case (byte) 0x1B:
                    data = insertArr(data, (byte) 0x00, i);
                    break;
                case (byte) 0x55:
                    data = insertArr(data, (byte) 0xE7, i);
                    break;
            }
        }
        return data;
    }

    /**
     * Returns a copy one byte longer, with the byte at index replaced by 0x1B then value, and
     * later bytes shifted right by one. [55, AA, 00] at index 1 with E8 gives [55, 1B, E8, 00].
     */
    public static byte[] insertArr(byte[] arr, byte value, int index) {
        byte[] newArr = Arrays.copyOf(arr, arr.length + 1);
        for (int i = 0; i < newArr.length; i++) {
            if (i < index) {
                newArr[i] = arr[i];
            } else if (i == index) {
                newArr[i] = (byte) 0x1b;
            } else if (i == index + 1) {
                newArr[i] = value;
            } else {
                newArr[i] = arr[i - 1];
            }
        }
        return newArr;
    }


    /**
     * 串口发送方法
     */
    public static void sendSerialPortData(byte[] data) {
        // Every frame marks its drive number as pending, including status and version reads, so
        // the next waitForCompletion also waits for their replies. Frames to the same drive share
        // one entry, so one reply releases all of them. The mark comes before the write, so a quick
        // reply that is handled before this method returns is not overwritten.
        SharedData.motroStatus.put(data[1], false);
        // Drives 0 and 1 share serialPorts[0], and drives 2 and 3 share serialPorts[1]. Any other
        // drive number matches no case and nothing is written, though its entry was still set to
        // false.
        switch (data[1]) {
            case TURNTABLE_MOTOR_CONTROL_BOARD:
                serialPorts[0].sendSerialPort(data, 0);
                break;
            case MOTHERBOARD:
                serialPorts[0].sendSerialPort(data, 0);
                break;
            case PIPETT_MOTOR_CONTROL_BOARD:
            case HOLE_MOTOR_CONTROL_BOARD:
                serialPorts[1].sendSerialPort(data, 1);
                break;
            case COLLECTION_CONTROL_BOARD:
                serialPorts[2].sendSerialPort(data, 2);
                break;

        }
        //用于电机动作阻塞
        StringBuilder stringBuilder = new StringBuilder();
        // Records the drive and byte 5 of the sent frame as signed ints; pipette 07 02 FF gives
        // 2-2. Each send overwrites it, so a timeout names the last frame sent, which may not be
        // the one still pending.
        stringBuilder.append((int) data[1]);
        stringBuilder.append("-");
        stringBuilder.append((int) data[5]);

        motorNumber = stringBuilder.toString();
    }


    /**
     * Writes data to the print port as given, with no framing, no escaping and no pending mark, so
     * waitForCompletion never waits on it.
     */
    public static void sendPrintSerialPortData(byte[] data) {
        serialPorts[3].sendSerialPort(data, 3);
    }


    /**
     * 将int类型转换为4字节的byte数组
     *
     * @return 4字节的byte数组
     */
    public static byte[] intToByteArray(int impulse) {
        // Big-endian: 640 gives 00 00 02 80, and -1 gives FF FF FF FF.
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte) ((impulse >> 24) & 0xFF);
        byteArray[1] = (byte) ((impulse >> 16) & 0xFF);
        byteArray[2] = (byte) ((impulse >> 8) & 0xFF);
        byteArray[3] = (byte) ((impulse) & 0xFF);
        return byteArray;
    }

    public static byte[] intToLengthTwoByteArray(int impulse) {
        // Keeps only the low 16 bits, big-endian: 1024 gives 04 00, and 65536 gives 00 00.
        byte[] twoByteArray = new byte[2];
        twoByteArray[0] = (byte) ((impulse >> 8) & 0xFF);
        twoByteArray[1] = (byte) ((impulse) & 0xFF);
        return twoByteArray;
    }

    /**
     * 初始帧
     */
    private static byte[] startFrame() {
        // Bytes 1–6 start at zero; callers set drive, control and data, and endFrame fills the
        // length.
        byte[] byteStart = new byte[DATA_START_LENGTH];
        byteStart[0] = FRAME_HEADER;//起始帧标志
        return byteStart;
    }


}
