package si.elsaza.rtv.avavideoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The archive's video surface: plays an HLS playlist or a progressive file; isPlaying and
 * getCurrentPosition (ms) drive the subtitles.
 */
public class VideoPlayerCustom extends VideoView {

    public VideoPlayerCustom(Context context) {
        super(context);
    }

    public VideoPlayerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
