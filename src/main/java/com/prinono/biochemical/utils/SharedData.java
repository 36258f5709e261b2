/*
 * Process-wide mutable state kept in public static fields: preferences and database handles,
 * language and version values, motor status, lens indexes, update settings, temperature readings
 * and a TCP client. Every class shares them until the process ends or something reassigns them.
 */
package com.prinono.biochemical.utils;

import android.content.SharedPreferences;

import com.prinono.biochemical.database.LiteDatabase;
import com.prinono.biochemical.utils.networkTransmission.TCPClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedData {
    /**
     * Starts null, as liteDatabase and tcpClient do, so these must be assigned before use.
     */
    public static SharedPreferences sharedPreferences = null;
    public static LiteDatabase liteDatabase = null;
    public static int lanauage = 0;
    public static String softwareVersion = "";
    /**
     * Keyed by Byte, so a get with an int literal boxes to Integer and never matches.
     */
    public static Map<Byte, Boolean> motroStatus = new HashMap<>();
    public static int mainUnderLensIndex;
    public static int subUnderLensIndex;
    public static String downloadUrl = "https://updates.example/Biochemical/";
    public static String downloadFileName = "Biochemical.apk";
    public static String[] upgradePath = {
            "/FIA_update/device0/",
            "/FIA_update/device1/",
            "/FIA_update/device2/",
            "/FIA_update/device3/",
            "/FIA_update/device4/"
    };
    public static String productCode = "001";

    //环温
    public static List<String> ambientTemperatureList = new ArrayList<>();
    //转盘
    public static List<String> rotaryTemperatureList = new ArrayList<>();
    //过期倒计时
    public static String deadlineReminder = "";
    //温度是否达标
    public static boolean temperatureState = false;
    //TCP连接
    public static TCPClient tcpClient = null;
}
