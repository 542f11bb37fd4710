/*
 * Stand-in for the ad network's banner view, which is not rebuilt here: a plain placeholder
 * strip with the word "Ad". It loads and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the real AdView, a ViewGroup, this is a plain TextView.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#455A64"));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
