package com.bt.voiceapps.dolby.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which kind of network the device is connected through.
 */
public class NetworkUtil {

    /**
     * @param context any context
     * @return true when the active network is a connected Wi-Fi network
     */
    public static boolean isWifiNetworkAvailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @param context any context
     * @return true when the active network is connected mobile data
     */
    public static boolean is3GNetworkAvailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * One line describing the active network, for the support e-mail, e.g.
     * "WIFI CONNECTED" or "MOBILE LTE CONNECTED"; "NONE" without a network.
     *
     * @param context any context
     * @return the description
     */
    public static String toString(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return info.getTypeName()
                + (subtype == null || subtype.isEmpty() ? "" : " " + subtype)
                + " " + info.getState();
    }

    private static boolean isConnected(Context context, int type) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
