/*
 * Shows prompt dialogs built from the alert_prompt layout and runs a numbered action when the user
 * confirms. promptWaitInfoView shows a message with both buttons hidden and returns the dialog for
 * the caller to dismiss. promptInfoView wires Cancel to dismiss and Confirm to processEvent
 * followed by dismiss. processEvent maps codes 0 to 5 to date settings, factory reset, the test
 * screen, an APK upgrade download, exit and a printer serial command. hideSoftKeyboard works apart
 * from the dialogs.
 */
package com.prinono.biochemical.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.prinono.biochemical.MyApplication;
import com.prinono.biochemical.R;
import com.prinono.biochemical.mainProgram.Test;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;
import com.prinono.biochemical.utils.upgrade.UpgradeDownloadCall;
import com.prinono.biochemical.utils.upgrade.UpgradeDownloadUtil;

import java.io.File;

public class ViewUtils {
    public static AlertDialog promptWaitInfoView(final Context context, String msg){

        final AlertDialog alertDialog;
        final Button button_Cancel, button_Confirm;
        TextView content;
        View layout = LayoutInflater.from(context).inflate(R.layout.alert_prompt, null);
        button_Cancel = layout.findViewById(R.id.cancel);
        button_Confirm = layout.findViewById(R.id.confirm);
        content = layout.findViewById(R.id.content);
        content.setText(msg);

        // With both buttons hidden and the dialog not cancelable, it stays open until code
        // dismisses the returned AlertDialog.
        button_Cancel.setVisibility(View.INVISIBLE);
        button_Confirm.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setCancelable(false);

        alertDialog = builder.create();
        // Zero spacing removes the default padding around the custom layout.
        alertDialog.setView(layout, 0, 0, 0, 0);
        alertDialog.show();
        return alertDialog;
    }

    public static void promptInfoView(final Context context, String msg, int button_CancelVisibility,final int event){
        final AlertDialog alertDialog;
        final Button button_Cancel, button_Confirm;
        TextView content;
        View layout = LayoutInflater.from(context).inflate(R.layout.alert_prompt, null);
        button_Cancel = layout.findViewById(R.id.cancel);
        button_Confirm = layout.findViewById(R.id.confirm);
        content = layout.findViewById(R.id.content);
        content.setText(msg);
        // Takes a View visibility constant such as View.VISIBLE or View.GONE; Confirm keeps its
        // visibility from the layout.
        button_Cancel.setVisibility(button_CancelVisibility);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setCancelable(false);

        alertDialog = builder.create();
        alertDialog.setView(layout, 0, 0, 0, 0);
        alertDialog.show();
        button_Cancel.setOnClickListener(v -> alertDialog.dismiss());
        button_Confirm.setOnClickListener(v -> {
            // The action runs before dismiss; for codes 1 and 4 the process exits inside
            // processEvent, so dismiss is never reached.
            processEvent(context,event);
            alertDialog.dismiss();
        });
    }

    private static void processEvent(Context context, int event) {
        switch (event){
            case 0:
                //设置系统时间
                context.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                break;
            case 1:
                //恢复出厂设置
                SharedData.liteDatabase.deleteDB(context);
                SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                // commit writes synchronously, so the cleared settings are stored before
                // System.exit below ends the process.
                sharedPreferences.edit().clear().commit();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // The launch intent is started first, and then System.exit ends the current
                // process.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                System.exit(0);
                break;
            case 2:
                //进入测试模式
                context.startActivity(new Intent(context, Test.class));
                break;
            // Deletes any earlier copy of the download file in the public Downloads folder, then
            // fetches downloadUrl plus the same name. The context is cast to UpgradeDownloadCall,
            // so this code throws ClassCastException from a context that does not implement it.
            case 3:
                //升级：删除文件
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SharedData.downloadFileName).delete();
                //升级：开始下载APK
                UpgradeDownloadUtil upgradeDownloadUtil = new UpgradeDownloadUtil((UpgradeDownloadCall) context);
                upgradeDownloadUtil.download(context, SharedData.downloadUrl + SharedData.downloadFileName, context.getString(R.string.appName),"Downloading......");
                //注册广播监听
                upgradeDownloadUtil.registerReceiver(context);
                break;
            case 4:
                //退出程序
                MyApplication.exit();
                System.exit(0);
                break;
            case 5:
                //打印缓冲区清洗
                byte[] bytes = new byte[]{0x1c,0x76,0x00};
                SerialPortUtil.sendPrintSerialPortData(bytes);
                break;
            // Any other event code does nothing, and the caller still dismisses the dialog.
            default:
                break;
        }
    }

    //收起软键盘
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            // With no focused view, the decor view's window token is used so the keyboard can
            // still be hidden.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
