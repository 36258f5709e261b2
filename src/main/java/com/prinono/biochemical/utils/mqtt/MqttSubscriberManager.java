/*
 * Keeps the device's MQTT subscription alive over TLS through the Paho Android service. connect
 * checks the network and calls bindMqttService. Once the service binds, doMqttConnect builds a
 * fresh client on a background thread, and MqttCallbackImpl subscribes when the connection
 * completes and handles losses and incoming messages. The client, the preferences, the reconnect
 * counter and the service flag are package-visible state shared with MqttCallbackImpl and
 * ConnectActionListener. disconnect releases the client and unbinds the service.
 */
package com.prinono.biochemical.utils.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttSubscriberManager {

    private static final String TAG = "MqttSubscriber";
    /**
     * Default broker, used only when no mqttAddress is stored in preferences.
     */
    private static final String MQTT_BROKER_URL = "ssl://broker.example:8883";
    /**
     * Each entry needs a second path segment, because MqttCallbackImpl switches on it.
     */
    static final String[] MQTT_TOPIC = {
            "biochemical/lockDevice",
            "biochemical/testFile",
    };
    /*标识订阅主题的服务质量*/
    /**
     * 0：接收者最多接收一次这条消息，消息到达不了，也不会再次发布
     * 1：消息尝试发布一次，如果接收者不可用会在后面继续发布，保证接收者至少收到一次，但消息可能会重复
     * 2：确保消息恰好到达一次
     */
    private static final int[] MQTT_QOS = {1, 2};
    /**
     * Replaced on every doMqttConnect and read by MqttCallbackImpl when it renews subscriptions.
     */
    MqttAndroidClient mqttClient;

    /**
     * Supplies deviceNumber and mqttAddress, and receives the lock values that MqttCallbackImpl
     * writes.
     */
    SharedPreferences sharedPreferences;
    private ServiceConnection mqttServiceConnection;
    private Context context;

    // 重连配置
    static final int MAX_RECONNECT_COUNT = 3;
    /**
     * Base delay in milliseconds, doubled per attempt by MqttCallbackImpl.
     */
    static final long BASE_RECONNECT_DELAY = 1000;
    /**
     * Cleared on every successful connect, so it counts attempts since the last one.
     */
    int reconnectCount = 0; // 已重连次数
    /**
     * Set only by the service callbacks and by disconnect; decides whether bindMqttService binds
     * or connects directly.
     */
    boolean isServiceConnected = false; // 跟踪服务连接状态

    public MqttSubscriberManager(SharedPreferences sharedPreferences, Context context) {
        this.sharedPreferences = sharedPreferences;
        this.context = context;
        // The connection callback must exist before connect can bind with it.
        initServiceConnection();
    }

    // 初始化服务连接回调
    private void initServiceConnection() {
        mqttServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "MqttService 连接成功, 服务已启动");
                isServiceConnected = true;
                doMqttConnect(); // 服务连接成功后执行MQTT连接
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "MqttService 断开连接");
                isServiceConnected = false;
                // Rebinding right away keeps a single path back to doMqttConnect, through
                // onServiceConnected.
                bindMqttService(); // 断开后尝试重新绑定
            }
        };
    }

    /**
     * Without Wi-Fi or cellular (or, on older versions, internet capability), nothing is bound and
     * no retry is scheduled.
     */
    public void connect() {
        // 轻量化网络检查
        if (!isNetworkAvailable()) {
            Log.e(TAG, "连接失败, 网络不可用");
            return;
        }
        // 绑定MQTT服务
        bindMqttService();
    }

    // 绑定 MQTT 服务
    final void bindMqttService() {
        // An already bound service produces no new onServiceConnected, so the connect has to be
        // started here.
        if (isServiceConnected) {
            Log.i(TAG, "MqttService 已连接, 直接执行MQTT连接");
            doMqttConnect();
            return;
        }

        Log.i(TAG, "开始绑定MqttService");
        // BIND_AUTO_CREATE starts MqttService if needed; the result arrives later in
        // onServiceConnected.
        Intent intent = new Intent(context, MqttService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 绑定服务时传入回调
        boolean isBound = context.bindService(
                intent,
                mqttServiceConnection, // 传入服务连接回调
                Context.BIND_AUTO_CREATE // 自动创建服务
        );

        if (!isBound) {
            Log.e(TAG, "MqttService 绑定失败, 无法启动服务");
        } else {
            Log.i(TAG, "MqttService 绑定请求已发送");
        }
    }

    // 执行MQTT连接（从服务连接回调中调用）
    final void doMqttConnect() {
        // Connects off the calling thread, which can be the main thread when called from a Handler
        // or a service callback.
        new Thread(() -> {
            try {
                // 1. 取 deviceNumber 作为 clientId 基础（空时兜底，保证唯一性）
                String deviceNumber = sharedPreferences.getString("deviceNumber", "");
                String clientId;
                // Example: deviceNumber A12 gives android-client-A12. An empty value gives the
                // prefix plus the first 8 characters of a random UUID, so each such connect uses a
                // new id and therefore a new broker session.
                if (TextUtils.isEmpty(deviceNumber)) {
                    // 空值兜底：用 "android-client-" + 短随机字符串，避免固定ID
                    clientId = "android-client-" + UUID.randomUUID().toString().substring(0, 8);
                    Log.w(TAG, "deviceNumber为空, 使用随机客户端ID: " + clientId);
                } else {
                    // 正常值：前缀 + deviceNumber
                    clientId = "android-client-" + deviceNumber;
                }
                Log.i(TAG, "使用客户端ID: " + clientId);

                // 2. 创建 MQTT 客户端实例
                // The client made before is let go first, so that it neither stays connected nor
                // hands its messages and connection losses to this manager again.
                if (mqttClient != null) {
                    if (mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                    mqttClient.unregisterResources();
                }
                String brokerUrl = sharedPreferences.getString("mqttAddress", MQTT_BROKER_URL);
                Log.i(TAG, "创建MqttAndroidClient, 地址: " + brokerUrl);
                // MemoryPersistence keeps in-flight message state in memory only, so that state is
                // lost if the process ends.
                mqttClient = new MqttAndroidClient(context, brokerUrl, clientId, new MemoryPersistence());

                // 3. 配置连接参数（使用 MQTT 协议） 4. 设置回调（独立类）
                MqttConnectOptions options = new MqttConnectOptions();
                //设置客户端断开重连拉取离线消息
                options.setCleanSession(false);
                options.setConnectionTimeout(30);       // 连接超时 30s
                options.setKeepAliveInterval(60);       // 心跳间隔 60s
                options.setUserName("YOUR_MQTT_USERNAME");
                options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
                Log.i(TAG, "初始化SSL上下文");
                // The TLS socket factory comes from createSslContext, so the broker certificate is
                // checked against the platform trust store.
                options.setSocketFactory(createSslContext().getSocketFactory());
                // 记录主机名验证，验证本身交给系统默认实现
                HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                // Replaces the process-wide default verifier for HttpsURLConnection. Each run of
                // doMqttConnect wraps the current default again, so the log line repeats once per
                // wrap while the decision still comes from the system verifier.
                HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> {
                    Log.i(TAG, "验证主机名: " + hostname + ", 目标IP: 203.0.113.10");
                    return defaultVerifier.verify(hostname, session);
                });
                // 非阻塞连接（无需等待，由回调处理结果）
                mqttClient.setCallback(new MqttCallbackImpl(this)); // 注册回调（独立类）

                // 检查客户端是否已连接，避免重复连接
                if (!mqttClient.isConnected()) {
                    Log.i(TAG, "发起MQTT连接请求");
                    // setCallback above must come before this call so connectComplete, and with it
                    // the subscription, is not missed. The call returns at once; the result goes
                    // to ConnectActionListener and, on success, to
                    // MqttCallbackImpl.connectComplete.
                    mqttClient.connect(options, null, new ConnectActionListener(this)); // 注册连接结果回调（独立类）
                } else {
                    Log.i(TAG, "MQTT客户端已连接, 无需重复连接");
                    subscribeToTopic(); // 若已连接，直接订阅主题
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "MQTT连接过程异常", e);
            }
        }).start();
    }

    // 订阅主题（连接成功后自动执行）
    final void subscribeToTopic() {
        try {
            // Called from connectComplete and doMqttConnect; a missing or unconnected client only
            // logs and subscribes to nothing.
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.subscribe(MQTT_TOPIC, MQTT_QOS, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(TAG, "订阅主题成功: " + String.join(", ", MQTT_TOPIC));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "订阅主题失败: " + String.join(", ", MQTT_TOPIC), exception);
                    }
                });
            } else {
                Log.w(TAG, "订阅失败, 客户端未连接");
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "订阅主题异常", e);
        }
    }

    // SSL 上下文（使用系统默认CA）
    private SSLContext createSslContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CAs.
        tmf.init((KeyStore) null);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        Log.i(TAG, "SSL上下文初始化成功(使用系统默认CA)");
        return sslContext;
    }

    // 断开连接（可选：释放资源时调用）
    public void disconnect() {
        // Disconnects, releases the client's registrations, then unbinds. isServiceConnected is
        // cleared here because Android does not call onServiceDisconnected for an intentional
        // unbind, so no rebind follows.
        new Thread(() -> {
            try {
                if (mqttClient != null && mqttClient.isConnected()) {
                    mqttClient.disconnect();
                    Log.i(TAG, "MQTT已断开连接");
                }
                if (mqttClient != null) {
                    mqttClient.unregisterResources();
                }
                // 解绑服务（避免内存泄漏）
                if (isServiceConnected && mqttServiceConnection != null) {
                    context.unbindService(mqttServiceConnection);
                    isServiceConnected = false;
                    Log.i(TAG, "MqttService已解绑");
                }
            } catch (Exception e) {
                Log.e(TAG, "断开连接异常", e);
            }
        }).start();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        // Android 10+ 只检查当前使用的默认网络
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and above, a network counts only if it carries Wi-Fi or cellular transport;
            // other transports such as Ethernet return false.
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }

        // Android 9 及以下：直接用 active network capabilities
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Older versions accept any active network that reports internet capability.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
