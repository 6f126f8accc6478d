package si.elsaza.rtv.avavideoplayer;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * The video player with its ad container. mIsAdDisplayed is true while an ad plays instead of
 * the content.
 */
public class VideoPlayerWithAdPlayback {

    public boolean mIsAdDisplayed = false;
    private final VideoPlayerCustom videoPlayer;
    private final ViewGroup adUiContainer;
    private String contentVideoUrl;
    private boolean contentStarted = false;

    VideoPlayerWithAdPlayback(VideoPlayerCustom videoPlayer, ViewGroup adUiContainer) {
        this.videoPlayer = videoPlayer;
        this.adUiContainer = adUiContainer;
    }

    void setContentVideoPath(String contentVideoUrl) {
        this.contentVideoUrl = contentVideoUrl;
    }

    /**
     * Starts the content; the progress bar hides once the content is prepared.
     */
    void playContent(final ProgressBar progressBar) {
        mIsAdDisplayed = false;
        adUiContainer.setVisibility(View.VISIBLE);
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }
        });
        videoPlayer.setVideoPath(contentVideoUrl);
        videoPlayer.start();
        contentStarted = true;
    }

    void pause() {
        videoPlayer.pause();
    }

    void resume() {
        if (contentStarted) videoPlayer.start();
    }
}
