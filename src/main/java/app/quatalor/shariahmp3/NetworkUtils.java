package app.quatalor.shariahmp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Only checks that some non-loopback interface is up; whether any host can actually be reached is
 * not tested.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /*
     * Returns true when a network interface other than the loopback is up.
     */
    static boolean isOnline() {

        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                if (networkInterface.isUp() && !networkInterface.isLoopback()) {

                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be read, so we are offline
        }
        return false;
    }
}
