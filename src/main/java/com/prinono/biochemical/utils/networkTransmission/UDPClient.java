/*
 * Sends each byte array as a single UDP datagram to a host and port fixed at construction. Each
 * send runs on its own thread with a new socket that is closed afterwards. Failures, including a
 * host name that cannot be resolved, are only logged and never reported to the caller.
 */
package com.prinono.biochemical.utils.networkTransmission;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP客户端工具类
 * 用于向指定IP地址和端口发送UDP消息
 */
public class UDPClient {
    private static final String TAG = "UDPClient";
    private String remoteIp;
    private int port;

    public UDPClient(String remoteIp, int port) {
        this.remoteIp = remoteIp;
        this.port = port;
    }

    public void sendMsg(byte[] msg) {
        // 校验消息和IP非空
        if (msg == null || msg.length == 0 || remoteIp == null || remoteIp.isEmpty()) {
            Log.w(TAG, "发送失败: 消息为空或目标IP无效");
            return;
        }

        new Thread(() -> {
            DatagramSocket datagramSocket = null;
            try {
                // Name resolution can block on a lookup, so it happens here on the worker thread.
                InetAddress address = InetAddress.getByName(remoteIp);
                datagramSocket = new DatagramSocket();
                DatagramPacket datagramPacket = new DatagramPacket(
                        msg, msg.length, address, port);
                datagramSocket.send(datagramPacket);
                Log.d(TAG, "UDP消息发送成功, 目标：" + remoteIp + ":" + port);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "信息发送失败, 异常原因：" + e.getMessage());
            } finally {
                if (datagramSocket != null && !datagramSocket.isClosed()) {
                    datagramSocket.close(); // 确保关闭socket
                }
            }
        }).start();
    }
}
