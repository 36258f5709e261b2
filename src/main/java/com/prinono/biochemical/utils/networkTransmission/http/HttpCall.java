/*
 * Callbacks for HTTP results: plain success, success with the parsed reply, or failure.
 */
package com.prinono.biochemical.utils.networkTransmission.http;

import java.util.Map;

//发送http请求的回调函数
public interface HttpCall {
    void onSuccess();
    void onSuccess(Map<String,Object> result);
    void onError(String msg);

}
