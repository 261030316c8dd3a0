// Stand-in for Google Mobile Ads (com.google.android.gms.ads): plain placeholder ads, no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: a plain labelled bar once its ad has loaded. */
public class AdView extends TextView {

    /**
     * This is a TextView, where the SDK's AdView is a ViewGroup.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        AdLoader.load(getContext(), new AdListener() {
            @Override
            public void onAdLoaded() {
                setBackgroundColor(Color.DKGRAY);
                setTextColor(Color.WHITE);
                setText("Advertisement");
            }
        });
    }
}
