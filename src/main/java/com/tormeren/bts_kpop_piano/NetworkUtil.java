/*
 * Reports the device as online when some network interface is up and is not loopback; a null
 * interface list or a SocketException while scanning counts as offline.
 */
package com.tormeren.bts_kpop_piano;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {
    /**
     * Online means some network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check treats an absent list as having no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && ! networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
