// Stand-in for Google Mobile Ads' banner AdView: an empty FrameLayout, sized to the ad size; no
// real ad is loaded or shown. loadAd answers as an ad service would, with onAdLoaded posted to the
// main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(adSize.width > 0 ? (int) (adSize.width * density) : 0);
        setMinimumHeight(adSize.height > 0 ? (int) (adSize.height * density) : 0);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // The request and unit id are ignored; the real AdView throws if the size or unit id is
        // unset.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null)
                    listener.onAdLoaded();
            }
        });
    }
}
