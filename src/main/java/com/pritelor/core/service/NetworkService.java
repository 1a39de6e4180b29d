/*
 * Reports whether the device lacks a usable network, judged only from ConnectivityManager's active
 * network.
 */
package com.pritelor.core.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * Connectivity of the device.
 */
public final class NetworkService {

    private NetworkService() {
    }

    /**
     * @return true when no network is connected (or connecting)
     */
    @SuppressWarnings("deprecation")
    public static boolean isOffline(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network, so the method
        // reports offline instead of failing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        return info == null || !info.isConnectedOrConnecting();
    }
}
