/*
 * Stand-in for the legacy AdMob SDK's AdView (not served by any registry). There is no ad network
 * here, so every request fails to fill: loadAd reports onFailedToReceiveAd on the main thread.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private final AdSize mAdSize;
    private AdListener mAdListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mAdSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null)
                    mAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        mAdListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (mAdSize.width * density), (int) (mAdSize.height * density));
    }
}
