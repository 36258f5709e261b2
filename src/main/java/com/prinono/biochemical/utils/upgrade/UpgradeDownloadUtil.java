/*
 * Downloads an APK through Android's DownloadManager into the public Downloads folder, reports the
 * result, and can launch the installer on it. download enqueues the request and stores its id and
 * the manager. A receiver set up by registerReceiver waits for the completion broadcast with that
 * id, then checkStatus reads the download row and calls UpgradeDownloadCall. download must have
 * run before the broadcast is handled, because checkStatus uses the stored manager.
 */
package com.prinono.biochemical.utils.upgrade;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.prinono.biochemical.utils.Language;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;

import java.io.File;

public class UpgradeDownloadUtil {

    /**
     * -1 means nothing has been enqueued; the receiver ignores every broadcast until download
     * replaces it with the manager's id.
     */
    private long downloadId = -1;
    private DownloadManager downloadManager;
    private BroadcastReceiver broadcastReceiver;
    private UpgradeDownloadCall call;

    public UpgradeDownloadUtil(UpgradeDownloadCall call) {
        this.call = call;
    }

    /**
     * 下载APK
     * @param context
     * @param url
     * @param title
     * @param description
     */
    public void download(Context context,String url, String title, String description) {
        // The address actually requested is whatever HttpUtil.serverUrl returns for the given url.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(HttpUtil.serverUrl(url)));
        // 设置请求进度条显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // 显示的文件名
        request.setTitle(title);
        // 可以是空
        request.setDescription(description);
        // The file name is always SharedData.downloadFileName, so every download targets the same
        // path. getDownloadDirectory returns null when external storage is not mounted.
        File destinationFile = new File(getDownloadDirectory(),SharedData.downloadFileName);
        request.setDestinationUri(Uri.fromFile(destinationFile));
        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only the latest enqueue id is kept, so with two downloads in flight only the second
        // one's completion is reported.
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * 注册Receiver
     * @param context
     */
    public void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // 检查DOWNLOAD_ID是否相等
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts come for every download, so ids from other or earlier
                // downloads are dropped here.
                if (id == -1 || downloadId == -1 || id != downloadId) {
                    return;
                }
                // For a receiver registered this way onReceive runs on the main thread, so the
                // callbacks from checkStatus run there too.
                checkStatus(context);
            }
        };
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * 注销Receiver
     * @param context
     */
    public void unRegisterReceiver(Context context) {
        // Guarded, so calling this before registerReceiver does nothing.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * 检查下载状态
     * @param context context
     */
    private void checkStatus(Context context) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor, for example after the download row was removed, ends the check with no
        // callback.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // 下载的文件所在的目录
        String localPath;
        // On Android N and later the path is rebuilt from the known directory and file name
        // instead of being read from COLUMN_LOCAL_FILENAME.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            localPath = getDownloadDirectory() + "/" + SharedData.downloadFileName;
        } else {
            localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        }
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            // Only SUCCESSFUL and FAILED reach the callback; paused, pending and running states
            // are only logged.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Log.d("VersionControl", "下载暂停");
                    cursor.close();
                    break;

                case DownloadManager.STATUS_PENDING:
                    Log.d("VersionControl", "下载延迟");
                    cursor.close();
                    break;

                case DownloadManager.STATUS_RUNNING:
                    Log.d("VersionControl", "正在下载");
                    cursor.close();
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.d("VersionControl", "下载完成");
                    // Success hands over the path chosen above, which can be passed to installApk.
                    call.downloadSuccess(localPath);
                    cursor.close();
                    break;

                case DownloadManager.STATUS_FAILED:
                    Log.d("VersionControl", "下载失败");
                    // The failure reason in the download row is not read; a fixed message goes to
                    // the callback.
                    call.downloadFailed(Language.downloadError);
                    cursor.close();
                    break;
            }
        }
    }

    /**
     * 获取下载文件的目录
     * @return /storage/emulated/0/Download
     */
    public String getDownloadDirectory() {
        String state = Environment.getExternalStorageState();
        // The public Downloads directory is returned only while external storage is mounted;
        // otherwise the result is null.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return null;
    }

    /**
     * 安装APK文件
     * @param context
     * @param localPath
     */
    public void installApk(Context context, String localPath) {
        File saveFile = new File(localPath);
        // Made readable by all users, not only the owner, so the installer can open the file.
        saveFile.setReadable(true, false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing file means no installer is started and nothing is reported.
        if (saveFile.exists()) {
            // 7.0 及以上通过 FileProvider 提供 Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Gives the receiving installer temporary read access to the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority string must match a FileProvider declared in the app manifest, and
                // the file must lie under a path that provider exposes; otherwise getUriForFile
                // throws IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(context, "com.prinono.desktopComputer.fileProvider", saveFile);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }
    }

}
