// Stand-in for Google Mobile Ads (com.google.android.gms.ads): plain placeholder ads, no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/** Loads answer later on the main thread: loaded when the device is online, else failed. */
class AdLoader {

    static final int ERROR_CODE_NETWORK_ERROR = 2;

    static void load(Context context, AdListener listener) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) listener.onAdLoaded();
            else listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
        });
    }
}
