/*
 * Finds an IPv4 address by walking the device's network interfaces in the order Java lists them.
 */
package com.prinono.biochemical.utils.networkTransmission;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

//网络信息工具类
public class NetWork {

    /**
     * Returns the first non-loopback IPv4 address of any interface (Wi-Fi or Ethernet), or null
     * when there is none.
     */
    public static String getIP(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Interfaces are not checked for being up and IPv6 addresses are skipped, so
                    // the first non-loopback IPv4 address in list order wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException is only logged, and the method then returns null just as when
            // nothing is found.
            e.printStackTrace();
        }
        return null;
    }
}
