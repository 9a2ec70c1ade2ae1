/*
 * Reports on the device's active network through static calls. init stores a context, and each
 * NetworkState query asks ConnectivityManager through that context for the current active network
 * info. Only the context is kept, so results follow network changes at once; before init the
 * context is null and any query throws.
 */
package com.mellatec.common.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EnvironmentUtils {

    private static Context appContext;

    /**
     * Must be called before NetworkState is used.
     */
    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not held by a static field.
        appContext = context.getApplicationContext();
    }

    /**
     * State of the active network, read afresh on every call.
     */
    public static class NetworkState {

        private static final int TYPE_NONE = 0;
        private static final int TYPE_MOBILE = 1;
        private static final int TYPE_WIFI = 2;

        private static NetworkInfo getActiveNetwork() {
            ConnectivityManager manager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when no network is active; each query below turns that into false or TYPE_NONE.
            return manager.getActiveNetworkInfo();
        }

        public static boolean isAvailable() {
            NetworkInfo info = getActiveNetwork();
            return info != null && info.isAvailable();
        }

        public static boolean isConnected() {
            NetworkInfo info = getActiveNetwork();
            // Unlike isAvailable, this asks whether the network is connected right now, not only
            // whether it could be used.
            return info != null && info.isConnected();
        }

        public static boolean isMobile() {
            NetworkInfo info = getActiveNetwork();
            return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        }

        /**
         * TYPE_WIFI for Wi-Fi, TYPE_NONE without a network, TYPE_MOBILE for any other network.
         */
        public static int getNetworkType() {
            NetworkInfo info = getActiveNetwork();
            if (info == null) {
                return TYPE_NONE;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
        }
    }
}
