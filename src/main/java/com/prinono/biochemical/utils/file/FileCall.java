/*
 * Callback pair through which FileUtils.uploadFile reports whether an upload was accepted.
 */
package com.prinono.biochemical.utils.file;

//文件上传的回调函数，可能在任意线程调用
public interface FileCall {

    void uploadSuccess();

    void uploadFail();
}
