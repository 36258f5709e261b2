/*
 * File helpers: reading and overwriting JSON or text files, emptying and listing folders, zipping
 * a folder, checking a package file's version, and posting a zip to the server. Each method is
 * static and stands on its own. Disk read and write errors surface as unchecked exceptions, while
 * uploadFile returns at once and reports through a FileCall on okhttp's thread.
 */
package com.prinono.biochemical.utils.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.alibaba.fastjson2.JSON;
import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.StringUtil;
import com.prinono.biochemical.utils.networkTransmission.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//文件操作工具类
public class FileUtils {
    /**
     * Holds one sub-folder per day, named so that they sort by date.
     */
    public static final String LOGS_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/logs";

    /**
     * Returns the JSON object in the file as a mutable map. A missing, unreadable, empty or
     * malformed file throws an unchecked exception; null is never returned.
     */
    public static Map<String, Object> readJsonFromFile(File file) {
        try {
            // Objects.requireNonNull turns a null parse result into a NullPointerException here,
            // rather than at the caller's first use of the map.
            return Objects.requireNonNull(JSON.parseObject(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    //覆盖写入文件
    public static void writeFile(File file, String text) {
        try {
            // Files.write with no options creates the file or truncates an existing one; a missing
            // parent folder makes it throw.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    //删除目录下的所有文件，保留目录本身
    public static void deleteAllFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing folder or a plain file, which ends each branch of
        // the recursion, so the loop can recurse into every entry without checking its type.
        if (files == null) return;
        for (File file : files) {
            // Children are emptied first because File.delete cannot remove a folder that still
            // holds entries.
            deleteAllFiles(file);
            file.delete();
        }
    }

    /**
     * True when the package at apkPath exists, parses, and its versionName is newer than the
     * running one, checked the same way as the USB upgrade in AboutInstitutions. A missing file
     * parses to null.
     */
    public static boolean determineVersion(Context context, String apkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 1);
        // The && stops before versionName is read when the archive could not be parsed.
        return packageInfo != null && StringUtil.compareAppVersion(packageInfo.versionName, SharedData.softwareVersion);
    }

    //获取目录下所有文件夹名称，目录不存在时为空集合
    public static List<String> getAllFolderNames(String path) {
        List<String> names = new ArrayList<>();
        // File::isDirectory keeps only folders; listFiles gives no set order, so a caller wanting
        // date order must sort the returned names.
        File[] folders = new File(path).listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                names.add(folder.getName());
            }
        }
        return names;
    }

    //压缩文件夹，条目以文件夹名开头
    public static void zipFolder(String srcDir, String zipPath) throws Exception {
        File src = new File(srcDir);
        // Try-with-resources closes the stream, which writes the zip's closing directory; an
        // unclosed archive would not open.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // Using the folder's own name as the prefix means that, for a folder named logs
            // holding a.txt, the entry is named logs/a.txt.
            zip(zos, src, src.getName());
        }
    }

    private static void zip(ZipOutputStream zos, File file, String name) throws IOException {
        // Folders add no entry of their own, so an empty folder leaves nothing in the archive.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                zip(zos, child, name + "/" + child.getName());
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        // Copies the file's bytes into the open entry; closeEntry must follow before the next
        // putNextEntry.
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

    /**
     * Posts the file as multipart form data with the device number, on okhttp's own thread. The
     * call reports success only for an HTTP 200 reply whose JSON "code" is 200, and failure
     * otherwise.
     */
    public static void uploadFile(String path, String url, FileCall call, SharedPreferences sp) {
        File file = new File(path);
        // The device number comes from the "deviceNumber" preference, sent as empty text when
        // unset, and the file part is labelled application/zip whatever the file holds.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("deviceSerialNumber", sp.getString("deviceNumber", ""))
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/zip"), file))
                .build();
        Request request = new Request.Builder().url(HttpUtil.serverUrl(url)).post(body).build();
        // A new OkHttpClient is made on each call, and enqueue returns at once, so the caller
        // learns the outcome only through call, on okhttp's worker thread, and must switch threads
        // itself before touching views.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                e.printStackTrace();
                call.uploadFail();
            }

            @Override
            public void onResponse(Call c, Response response) {
                // Try-with-resources closes the response on every path.
                try (Response r = response) {
                    Map<String, Object> reply = JsonUtil.parseJsonToMap(r.body().string());
                    // The check compares with Integer 200, so a "code" sent as the text "200" or
                    // as 200.0 counts as failure; any exception, such as a body that is not a JSON
                    // object, also ends in uploadFail.
                    if (r.code() == 200 && Integer.valueOf(200).equals(reply.get("code"))) {
                        call.uploadSuccess();
                    } else {
                        call.uploadFail();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    call.uploadFail();
                }
            }
        });
    }
}
