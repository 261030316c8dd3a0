/*
 * Ad helpers for the screens. The banner loads only while the stored showAds setting is on and is
 * hidden otherwise. The interstitial is created, loaded and shown in a single call, with a
 * non-cancelable loading dialog covering the wait.
 */
package com.quatero.businessgoal.utils;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Utils {

    /**
     * Lets a screen continue after an interstitial, whether it was shown and closed or failed to
     * load.
     */
    public interface InterstitialAdsCallback {
        void onAdLoaded();

        void onAdFailedToLoad();

        void onAdDismissed();
    }

    public static void loadBannerAd(Activity activity, AdView adView) {
        // showAds defaults to true, so a user with nothing stored sees banners.
        if (!SharedPrefsManager.getShowAds(activity)) {
            adView.setVisibility(View.GONE);
            return;
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the loading indicator while an interstitial loads, then shows the ad; the callback,
     * when given, hears of the load, a failed load and the ad's close.
     */
    public static void showInterstitialAdWithLoading(Activity activity, InterstitialAdsCallback callback) {
        Loading loading = new Loading();
        loading.showDialog(activity);
        // Each call makes a new ad and a new loading dialog; the listener's lambdas keep both
        // reachable until the ad's events arrive.
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading.dismiss();
                // The ad is shown as soon as it loads, before the callback hears of it.
                interstitialAd.show();
                if (callback != null) callback.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading.dismiss();
                if (callback != null) callback.onAdFailedToLoad();
            }

            @Override
            public void onAdClosed() {
                if (callback != null) callback.onAdDismissed();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
