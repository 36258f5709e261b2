/*
 * Logs the outcome of each connect request that MqttSubscriberManager.doMqttConnect starts.
 * Success clears the manager's shared reconnect counter. Failure only logs the reason code and
 * cause and schedules no retry, so recovery after a failed attempt depends on other calls.
 */
package com.prinono.biochemical.utils.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

class ConnectActionListener implements IMqttActionListener {
    final MqttSubscriberManager manager;

    ConnectActionListener(MqttSubscriberManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.i("MqttSubscriber", "MQTT连接回调: 连接成功");
        manager.reconnectCount = 0; // 连接成功重置重连计数
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.e("MqttSubscriber", "MQTT连接回调: 连接失败", exception);
        // Only MqttException carries a reason code; any other throwable is logged by the line
        // above alone.
        if (exception instanceof MqttException) {
            MqttException mqttEx = (MqttException) exception;
            Log.e("MqttSubscriber", "MQTT错误代码: " + mqttEx.getReasonCode());
            Log.e("MqttSubscriber", "MQTT错误原因: " + (mqttEx.getCause() != null ? mqttEx.getCause().getMessage() : "无"));
        }
    }
}
