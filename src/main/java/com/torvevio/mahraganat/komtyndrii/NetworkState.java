/*
 * Answers whether the device is online, over any network or over Wi-Fi or mobile data in
 * particular, by asking the system ConnectivityManager through the application context. Nothing is
 * cached, so every call reflects the current state. A null NetworkInfo, as when no network is
 * active or the device lacks that type, counts as not connected.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks through the app context's ConnectivityManager.
 */
final class NetworkState {
    private NetworkState() {
    }

    /**
     * True while some network is connected; false when offline.
     */
    static boolean isAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifiAvailable() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    static boolean isMobileAvailable() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        NetworkInfo info = getConnectivityManager().getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
