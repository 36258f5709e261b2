/*
 * Callback for a download outcome: the saved file path or a failure message.
 */
package com.prinono.biochemical.utils.upgrade;

public interface UpgradeDownloadCall {

    void downloadSuccess(String path);

    void downloadFailed(String msg);

}
