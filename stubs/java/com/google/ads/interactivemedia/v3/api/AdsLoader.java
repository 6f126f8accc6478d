// Stand-in for the video ad SDK's loader (ad services are not rebuilt): every pre-roll request for
// a VAST ad tag answers "no ad" to its listener on the main thread.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdsLoader {

    public interface AdErrorListener {
        void onAdError(String message);
    }

    public AdsLoader(Context context) {
    }

    public void requestAds(String adTagUrl, final AdErrorListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdError("no ad");
            }
        });
    }
}
