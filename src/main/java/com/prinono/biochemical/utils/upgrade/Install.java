/*
 * Lets a caller holding only a Context install a package file by path.
 */
package com.prinono.biochemical.utils.upgrade;

import android.content.Context;

/**
 * Installs an APK through UpgradeDownloadUtil.installApk, which does the actual work.
 */
public class Install {
    private final Context context;

    public Install(Context context) {
        this.context = context;
    }

    public void installApk(String path) {
        // A fresh UpgradeDownloadUtil, built with null, is made on each call and given the stored
        // context.
        new UpgradeDownloadUtil(null).installApk(context, path);
    }
}
