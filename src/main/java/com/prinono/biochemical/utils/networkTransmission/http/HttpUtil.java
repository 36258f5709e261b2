/*
 * Posts JSON commands to a server with OkHttp and reports the outcome through an HttpCall. A Msg
 * is serialized and sent synchronously on a new thread, and the reply is parsed into a map. A code
 * of 500 reports failure, a GetHexFile reply is stored in the database, and any other reply counts
 * as success. uploadDeviceData gathers device, registration and usage data from preferences, a
 * JSON config file and the database, then sends it as a DeviceDetails command through the same
 * path. The database handle is a field shared by both methods.
 */
package com.prinono.biochemical.utils.networkTransmission.http;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;
import com.prinono.biochemical.utils.file.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//操作发送http请求的工具类
public class HttpUtil {
    private String TAG="HttpUtil";
    private String url;
    private HttpCall call;
    private OkHttpClient client;
    private MediaType type;
    private SQLiteDatabase sqLiteDatabase;

    public HttpUtil(String url, HttpCall call) {
        this.client=new OkHttpClient();
        this.type=MediaType.parse("application/json;charset=utf-8");
        // The url is rewritten once here, so a later change to the server address setting affects
        // only instances created afterwards.
        this.url=serverUrl(url);
        this.call=call;
    }

    /**
     * With the "config" setting "serverAddress" (scheme://host:port, e.g. http://127.0.0.1:8080)
     * set, returns url with its scheme, host and port replaced by it; otherwise url unchanged.
     */
    public static String serverUrl(String url) {
        String address = SharedData.sharedPreferences == null ? "" : SharedData.sharedPreferences.getString("serverAddress", "").trim();
        if (address.isEmpty()) return url;
        // indexOf("://") + 3 is where the host starts, and the next '/' starts the path. For
        // example, with the host at 7 to 20 and "/receive/x" from 21, the result is the trimmed
        // address, without trailing slashes, plus "/receive/x". A url with no path yields the
        // address alone.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return address.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    public void sendAgentInformation(Msg msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = null;
                    Request request = null;
                    Map<String, Object> msgBody = null;
                    String result = "";
                    try{
                        // fastjson serializes Msg through its getters, so the body is an object
                        // with "msg" and "cmd" fields.
                        result = JSONObject.toJSON(msg).toString();
                        Log.i("发送消息",result);
                        RequestBody body = RequestBody.create(type, result);
                        try{
                            request = new Request.Builder().url(url).post(body).build();
                        }catch (Exception e){
                            e.printStackTrace();
                            // 地址无效时改用备用服务器
                            int index = url.indexOf("/receive");
                            String urls = "http://203.0.113.10:9093" + url.substring(index);
                            request = new Request.Builder().url(urls).post(body).build();
                        }
                        // execute() blocks this worker thread until the reply arrives, so every
                        // callback below runs on this thread, not on the caller's.
                        response = client.newCall(request).execute();
                        result = response.body().string();
                        msgBody = JsonUtil.parseJsonToMap(result);
                        // The cast needs an Integer code; any other type throws and is reported as
                        // a connection failure. A 500 reports failure and returns, and the finally
                        // still closes the response.
                        if (msgBody.containsKey("code")) {
                            if((int)msgBody.get("code")==500){
                                Log.i("返回消息: ", msgBody.get("msg").toString());
                                if ("GetHexFile".equals(msg.getCmd())) {
                                    call.onError(Language.downloadError);
                                } else {
                                    call.onError("");
                                }
                                return;
                            }
                        }
                        if ("GetHexFile".equals(msg.getCmd())) {
                            try{
                                sqLiteDatabase = SharedData.liteDatabase.getWritableDB();
                                //发送请求后保存测试文件
                                String saveError = DatabaseUtils.saveTestFile(sqLiteDatabase, msgBody, result);
                                if (saveError != null) {
                                    call.onError(saveError);
                                } else {
                                    //参数更新成功
                                    call.onSuccess(msgBody);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                call.onError(Language.downloadError);
                            }finally {
                                if(sqLiteDatabase!=null){
                                    // endTransaction runs after the save on every path once a
                                    // database handle is held, including when saveTestFile threw.
                                    sqLiteDatabase.endTransaction();
                                }
                            }
                        } else {
                            // Commands other than GetHexFile, including DeviceDetails, get the
                            // no-argument onSuccess, and their reply is discarded.
                            call.onSuccess();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        // Network errors, a missing body and a reply that does not yield a map all
                        // end here with the connection-failure text.
                        call.onError(Language.connectionFails);
                    }finally {
                        if(response!=null){
                            response.close();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    call.onError(Language.connectionFails);
                }
            }
        }).start();
    }
    /**
     * Preference, file and database reads happen synchronously on the caller's thread. Only the
     * final HTTP post moves to a worker thread.
     */
    public void uploadDeviceData(SharedPreferences sharedPreferences){
        String deviceNumber;
        String machineCode;
        String registrationCode;
        String institutionName;
        String androidVersion=Build.VERSION.RELEASE;
        String model = Build.MODEL;
        Log.i("查看安卓版本号",androidVersion);
        Log.i("查看安卓型号",model);
        if("rk3288".equals(model)){
            androidVersion=androidVersion+"(新)";
        }
        String areaCode=sharedPreferences.getString("areaCode","0");
        // The stored area code is hexadecimal: the default "0" gives 0 and "1A" gives 26. A
        // non-hex value throws NumberFormatException out of this method. The raw string, not this
        // number, is what is sent as areaCode.
        int encodedAreaCode=Integer.parseInt(areaCode,16);
        machineCode=sharedPreferences.getString("machineCode","");
        institutionName=sharedPreferences.getString("institutionName","");
        registrationCode= StringUtil.registrationCodeEncryption(machineCode,institutionName,encodedAreaCode);
        String lastUseTime;
        sqLiteDatabase=SharedData.liteDatabase.getReadableDB();
        String path= Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS)
                .getPath()+"/biochemical.config";
        File file=new File(path);
        Map<String,Object> config=FileUtils.readJsonFromFile(file);
        // The config file must hold usageCount, and its value is sent as lastUse.
        int usageCount=Integer.parseInt(config.get("usageCount").toString());
        lastUseTime= DatabaseUtils.queryLastUseTime(sqLiteDatabase);
        String registrationTime=DatabaseUtils.queryRegistrationTime(sqLiteDatabase);
        if(registrationTime==null) {
            // 无注册时间时从设备编号中截取日期
            deviceNumber=sharedPreferences.getString("deviceNumber","");
            // The fallback registration time is cut from a device number longer than 20
            // characters: the 6 characters ending 4 before the end. Pairing them with spaces,
            // splitting and concatenating gives the same 6 characters back. A dash then goes after
            // the fourth, so "123456" becomes "1234-56". Shorter numbers get a fixed default.
            if(deviceNumber.length()>20) {
                String time = deviceNumber.substring(deviceNumber.length() - 10, deviceNumber.length() - 4);
                String t = time.replaceAll("(.{2})", "$1 ");
                String[] ti = t.split(" ");
                String timex = "";
                for (int i = 0; i < ti.length; i++) {
                    timex += ti[i];
                }
                StringBuffer stringBuffer = new StringBuffer(timex);
                stringBuffer.insert(4, "-");
                registrationTime = stringBuffer.toString();
            }else {
                registrationTime = "2025-09-23";
            }
        }
        Map<String,Object> deviceData=new HashMap<>();
        deviceData.put("deviceSerialNumber",sharedPreferences.getString("deviceNumber",""));
        deviceData.put("machineCode",sharedPreferences.getString("machineCode",""));
        deviceData.put("registrationCode",registrationCode);
        deviceData.put("organizationName",sharedPreferences.getString("institutionName",""));
        deviceData.put("organizationAddress",sharedPreferences.getString("institutionAddress",""));
        deviceData.put("softwareVersion",SharedData.softwareVersion);
        deviceData.put("hardwareVersion",sharedPreferences.getString("temperatureControlVersion",""));
        deviceData.put("androidVersion",androidVersion);
        deviceData.put("lastUse",usageCount);
        deviceData.put("areaCode",sharedPreferences.getString("areaCode",""));
        deviceData.put("lastUseTime",lastUseTime);
        deviceData.put("registrationTime",registrationTime);
        deviceData.put("product", Language.biochemical);
        deviceData.put("company", Language.technicalSupport);
        // The map becomes the msg part of a DeviceDetails command, and the outcome reaches the
        // constructor's HttpCall like any other send.
        Msg deviceDetail = new Msg(deviceData, "DeviceDetails");
        sendAgentInformation(deviceDetail);
    }

}
