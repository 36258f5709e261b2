/*
 * Handles client events for MqttSubscriberManager by working directly on its package-visible
 * fields. connectComplete clears the reconnect counter and renews the topic subscriptions.
 * connectionLost schedules a delayed reconnect on the main thread, gives up after
 * MAX_RECONNECT_COUNT attempts, or rebinds the service when it is no longer bound. messageArrived
 * dispatches on the second topic segment: lockDevice payloads overwrite the lock preferences that
 * LockMachineJudgment reads, and testFile payloads are saved to the database.
 */
package com.prinono.biochemical.utils.mqtt;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinono.biochemical.utils.JsonUtil;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.databaseUtils.DatabaseUtils;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttCallbackImpl implements MqttCallbackExtended {
    final MqttSubscriberManager manager;

    MqttCallbackImpl(MqttSubscriberManager manager) {
        this.manager = manager;
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // 连接成功：重置重连计数 + 订阅主题
        Log.i("MqttSubscriber", "MQTT连接成功, 地址: " + serverURI);
        // Clearing the counter here as well as in ConnectActionListener means a later loss starts
        // again at the first, shortest delay.
        manager.reconnectCount = 0;
        try {
            // 先取消旧订阅，再重新订阅；取消失败不影响后续订阅
            if (manager.mqttClient.isConnected()) {
                manager.mqttClient.unsubscribe(MqttSubscriberManager.MQTT_TOPIC);
                Log.i("MqttSubscriber", "连接成功后, 已取消旧订阅: " + String.join(", ", MqttSubscriberManager.MQTT_TOPIC));
            }
        } catch (MqttException e) {
            e.printStackTrace();
            // 取消订阅异常不影响核心功能（第一次连接时本来就没有订阅），仅日志记录
            Log.w("MqttSubscriber", "取消旧订阅失败(可能无残留)", e);
        }
        // Runs even when the unsubscribe failed; with cleanSession false the broker may still hold
        // the old subscription, and subscribing to the same topics again replaces it.
        manager.subscribeToTopic();
    }

    @Override
    public void connectionLost(Throwable cause) {
        // 连接丢失：最多3次重连 + 指数退避 + 主线程延迟
        Log.e("MqttSubscriber", "MQTT连接断开", cause);
        // A reconnect is scheduled only while the service is bound and fewer than three attempts
        // have been made.
        if (manager.isServiceConnected && manager.reconnectCount < MqttSubscriberManager.MAX_RECONNECT_COUNT) {
            manager.reconnectCount++;
            // 指数退避：2s → 4s → 8s
            long delay = MqttSubscriberManager.BASE_RECONNECT_DELAY * (1 << Math.min(manager.reconnectCount, 5));
            Log.i("MqttSubscriber", "准备重连, 第" + manager.reconnectCount + "次, 延迟" + delay + "ms");

            // 主线程延迟重连
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // doMqttConnect builds the new client on its own thread, so the main thread only
            // triggers it.
            mainHandler.postDelayed(() -> manager.doMqttConnect(), delay);
        } else if (manager.reconnectCount >= MqttSubscriberManager.MAX_RECONNECT_COUNT) {
            Log.e("MqttSubscriber", "已达到最大重连次数3, 停止重连");
            // After this reset, the next loss starts the cycle again from the first attempt.
            manager.reconnectCount = 0; // 重置计数，等待下次手动连接
        } else {
            // Reached when the service is not bound and attempts remain; bindMqttService connects
            // again once onServiceConnected fires.
            manager.bindMqttService();// 服务断开，重新绑定服务
        }
    }

    // 消息到达回调
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // 处理监听的主题消息
        String payload = new String(message.getPayload(), "UTF-8");
        Log.i("MqttSubscriber", "收到消息 - 主题: " + topic + ", 内容: " + payload);
        // Topics are expected in the form prefix/name; parts[1] picks the name, and unknown names
        // fall through with no action.
        String[] parts = topic.split("\\/");
        switch (parts[1]){
            case "lockDevice":
                Map<String, Object> objectMap = JsonUtil.parseJsonToMap(payload);
                // Each value is committed separately. The casts require the JSON to hold a
                // boolean, a string and an integer under these keys. A lock of true makes
                // LockMachineJudgment report the device as locked.
                manager.sharedPreferences.edit().putBoolean("lock", (Boolean) objectMap.get("lock")).commit();
                manager.sharedPreferences.edit().putString("expirationDate",(String)objectMap.get("expirationDate")).commit();
                manager.sharedPreferences.edit().putInt("usageCount",(Integer)objectMap.get("usageCount")).commit();
                break;
            case "testFile":
                // The database handle is taken before parsing so that the finally block below
                // always has a handle to end.
                SQLiteDatabase db = SharedData.liteDatabase.getWritableDB();
                Map<String, Object> valueMap = JsonUtil.parseJsonToMap(payload);
                boolean isSuccess = false;
                try {
                    // 保存文件，并获取文件路径
                    String saveError = DatabaseUtils.saveTestFile(db, valueMap,payload);
                    // A non-null result is an error text; the break leaves the switch, and the
                    // finally block still runs first.
                    if (saveError != null) {
                        break;
                    }
                    isSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Thrown on, the message is not acknowledged, so the service keeps it for
                    // delivery again.
                    throw e;
                } finally {
                    // Runs after success, after the early break and before the rethrow, so the
                    // transaction is ended on every path.
                    db.endTransaction();
                }

                if (!isSuccess) {
                    return;
                }
                break;
        }

    }

    // 消息发布完成回调
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}
