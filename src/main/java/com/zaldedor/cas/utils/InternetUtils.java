/*
 * Asks the platform's ConnectivityManager whether a network is connected at the moment.
 */
package com.zaldedor.cas.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class InternetUtils {

    private InternetUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isConnectedToNetwork(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as not connected, never as an
        // error.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
