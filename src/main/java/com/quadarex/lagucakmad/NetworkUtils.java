package com.quadarex.lagucakmad;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether a network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface that is up counts, even if no host can be reached through it.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        // This is also false when the interfaces cannot be listed.
        return false;
    }
}
