// Stand-in for Google Mobile Ads (com.google.android.gms.ads): plain placeholder ads, no ad service.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

/** A full-screen ad: a plain dialog, whose close the listener hears. */
public class InterstitialAd {

    private final Context context;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Loading only checks whether the device is online, unlike the Google Mobile Ads SDK,
        // which requests an ad from its ad service.
        AdLoader.load(context, new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded = true;
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public void show() {
        if (!loaded) return;
        new AlertDialog.Builder(context)
                .setMessage("Advertisement")
                .setPositiveButton("Close", null)
                .setOnDismissListener(dialog -> adListener.onAdClosed())
                .show();
    }
}
