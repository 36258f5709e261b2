/*
 * Scans the storage volumes reported by StorageManager for a removable one. getUSBStatus only
 * reports whether such a volume exists. getExternalPath returns the first removable volume's path,
 * read through reflection on StorageVolume.getPath, and returns an empty string when no removable
 * volume is found or reflection fails.
 */
package com.prinono.biochemical.utils.usb;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class USBUtil {

    /**
     * 获取硬件外接存储设备状态
     * @param context
     * @return 一个boolean值  true代表已经有外接存储设备  false代表无外接存储设备
     */
    public static boolean getUSBStatus(Context context){
        // Stays false unless the loop finds a removable volume, so an empty volume list returns
        // false.
        boolean extralFlag=false;
        StorageManager mStorageManager= (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = mStorageManager.getStorageVolumes();
        for(int i=0;i<storageVolumes.size();i++){
            if (storageVolumes.get(i).isRemovable()){
                extralFlag=true;
                break;
            }
        }
        return extralFlag;
    }

    /**
     * 获取外置储存设备路径
     * @param context
     * @return USB路径存在时返回路径，否则为""
     */
    public static String getExternalPath(Context context){
        String res="";
        StorageManager mStorageManager= (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = mStorageManager.getStorageVolumes();
        try {
            // getPath is looked up by name at runtime instead of called directly; if the lookup or
            // invocation throws, the catch leaves res as "".
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getPath = volumeClass.getMethod("getPath");
            volumeClass.getMethod("isRemovable");
            for (int i = 0; i < storageVolumes.size(); i++) {
                StorageVolume storageVolume = storageVolumes.get(i);
                // The path is read for each volume in list order, so the first removable volume
                // wins.
                String path = (String) getPath.invoke(storageVolume);
                storageVolume.getDescription(context);
                if (storageVolume.isRemovable()) {
                    res=path;
                    break;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("getExternalPath--"," e:"+e);
        }
        return res;
    }



}
