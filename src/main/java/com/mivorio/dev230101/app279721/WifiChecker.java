package com.mivorio.dev230101.app279721;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Looks at the device's network interfaces, so it needs no Context. Wi-Fi interfaces are the ones
 * named "wlan..." on Android.
 */
public class WifiChecker {

    /**
     * Only static checks are offered, so no instance is ever made.
     */
    private WifiChecker() {
    }

    /**
     * True when a Wi-Fi interface is up.
     */
    public static boolean isOnWifi() {
        for(NetworkInterface networkInterface : activeInterfaces()) {
            // Locale.US keeps the match independent of the device's language.
            if(networkInterface.getName().toLowerCase(Locale.US).startsWith("wlan")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the device has a network at all: some interface other than loopback is up.
     */
    public static boolean canDownload() {
        // Any interface counts, mobile data as well as Wi-Fi; when the interfaces cannot be read
        // this answers false.
        return !activeInterfaces().isEmpty();
    }

    /**
     * The interfaces that are up and not loopback; none when they cannot be read.
     */
    private static List<NetworkInterface> activeInterfaces() {
        List<NetworkInterface> active = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces at all.
            if(interfaces != null) {
                for(NetworkInterface networkInterface : Collections.list(interfaces)) {
                    try {
                        if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                            active.add(networkInterface);
                        }
                    } catch (SocketException e) {
                        // This interface cannot be read; the others still count
                    }
                }
            }
        } catch (SocketException e) {
            // The list stays empty here, so both checks answer false.
            e.printStackTrace();
        }
        return active;
    }
}
