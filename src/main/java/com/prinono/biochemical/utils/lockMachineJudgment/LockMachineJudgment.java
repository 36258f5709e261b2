/*
 * Decides whether the device is locked from values in the given SharedPreferences and reports the
 * verdict to a LockMachineCall. isMachineLock checks, in order, an explicit lock flag, then a
 * usage quota compared against a count read from a config file in public Documents storage, and,
 * only when no quota is set, an expiration date checked through TimeManage. The flag and quota
 * paths answer directly. The date path hands this object to TimeManage as its TimeActionListener
 * and forwards whatever onTimeTriggered receives. The preference keys are the ones
 * MqttCallbackImpl writes for lockDevice messages.
 */
package com.prinono.biochemical.utils.lockMachineJudgment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.prinono.biochemical.R;
import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.file.FileUtils;
import com.prinono.biochemical.utils.time.TimeActionListener;
import com.prinono.biochemical.utils.time.TimeManage;

import java.io.File;

public class LockMachineJudgment implements TimeActionListener {
    private final String TAG="LockMachineJudgment";
    /**
     * Receives every verdict and must be non-null, since each path calls it without checking.
     */
    private LockMachineCall lockMachineCall=null;
    public LockMachineJudgment(LockMachineCall lockMachineCall) {
        this.lockMachineCall = lockMachineCall;
    }
    public void isMachineLock(SharedPreferences sharedPreferences, Context context){
        if (sharedPreferences.getBoolean("lock",false)) {
            lockMachineCall.isItLock(true,Language.lockDevice);
        }else{
            int usageCount=sharedPreferences.getInt("usageCount",0);
            // A positive usageCount selects quota mode; zero or an absent key falls through to
            // expiration-date mode.
            if (usageCount>0){
                String updataConfigPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath()+"/biochemical.config";
                // The used count is the usageCount field of a JSON config in public Documents
                // storage; it must parse as an integer or parseInt throws.
                int testUsageCount=Integer.parseInt(FileUtils.readJsonFromFile(new File(updataConfigPath)).get("usageCount").toString());
                Log.i(TAG,"可使用次数: "+usageCount);
                Log.i(TAG,"测试次数: "+testUsageCount);
                if (testUsageCount>=usageCount){
                    lockMachineCall.isItLock(true, Language.numberTimesUsedUp);
                }else{
                    //剩余次数不超过10次时，返回提示信息
                    int balanceNum=usageCount-testUsageCount;
                    // Example: with a quota of 50 and 45 used, 5 remain, so the device stays
                    // unlocked with the almostExhaust text. With 30 used, 20 remain and the
                    // message is null. With 50 or more used, the branch above locks.
                    if (balanceNum<=10){
                        lockMachineCall.isItLock(false, context.getString(R.string.almostExhaust,balanceNum));
                    }else{
                        lockMachineCall.isItLock(false,null);
                    }
                }
            }else{
                TimeManage timeManage=new TimeManage(this);
                String endTime=sharedPreferences.getString("expirationDate",null);
                // A missing expiration date is treated as locked, not as unlimited.
                if (endTime==null){
                    lockMachineCall.isItLock(true, Language.failedToObtainExpirationTime);
                }else{
                    // lastDate is the stored current date passed to the comparison; a fixed
                    // default applies when it was never saved.
                    String currentTime=sharedPreferences.getString("lastDate","2025/09/10");
                    Log.i(TAG,"过期时间: "+endTime);
                    Log.i(TAG,"当前时间: "+currentTime);
                    timeManage.isItExpir(endTime,currentTime,context);
                }
            }
        }
    }
    @Override
    public void onTimeTriggered(boolean isExpirOrUsageCount, String lockInformation) {
        // Relays the TimeManage result unchanged, so the date path reaches the same callback as
        // the other paths.
        lockMachineCall.isItLock(isExpirOrUsageCount,lockInformation);
    }
}
