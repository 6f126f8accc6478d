/*
 * The constructor wraps the video surface and ad container in a VideoPlayerWithAdPlayback and
 * creates an AdsLoader. setContentVideo has to come before play, because the content path is read
 * only when playContent runs. play shows the progress bar and requests the ad tag; the error
 * callback starts the content. pause and resume pass straight through to the wrapper.
 */
package si.elsaza.rtv.avavideoplayer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.ads.interactivemedia.v3.api.AdsLoader;

/**
 * Plays an archive recording: first asks the ad service for the pre-roll of the VAST ad tag, then
 * plays the content.
 */
public class VideoPlayerController {

    private static final String TAG = "VideoPlayerController";
    /**
     * Public so screens can read the wrapper's mIsAdDisplayed flag.
     */
    public VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
    private final AdsLoader adsLoader;
    private final String adTagUrl;
    private final ProgressBar progressBar;

    public VideoPlayerController(Context context, VideoPlayerCustom videoPlayer, ViewGroup adUiContainer,
                                 String adTagUrl, ProgressBar progressBar) {
        mVideoPlayerWithAdPlayback = new VideoPlayerWithAdPlayback(videoPlayer, adUiContainer);
        adsLoader = new AdsLoader(context);
        this.adTagUrl = adTagUrl;
        this.progressBar = progressBar;
    }

    public void setContentVideo(String videoPath) {
        mVideoPlayerWithAdPlayback.setContentVideoPath(videoPath);
    }

    /**
     * Without a pre-roll the content starts at once.
     */
    public void play() {
        // The progress bar may be null; every use of it checks first.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        adsLoader.requestAds(adTagUrl, new AdsLoader.AdErrorListener() {
            @Override
            public void onAdError(String message) {
                Log.d(TAG, "No pre-roll: " + message);
                // The progress bar is handed on so it hides once the content is prepared, not when
                // the request fails.
                mVideoPlayerWithAdPlayback.playContent(progressBar);
            }
        });
    }

    public void pause() {
        mVideoPlayerWithAdPlayback.pause();
    }

    public void resume() {
        mVideoPlayerWithAdPlayback.resume();
    }
}
