// Stand-in for the ad service's banner view (ad services are not rebuilt): every request answers
// "no ad" (ERROR_CODE_NO_FILL) to the listener on the main thread, and the view shows nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdListener;

public class PublisherAdView extends FrameLayout {
    private AdListener adListener;

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(PublisherAdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
