/*
 * newInstance stores the clip ids in the fragment arguments. onCreate starts player initialization
 * with this fragment as the listener. On success the list of clips is loaded, unless the player
 * was restored; on failure the result is only logged.
 */
package si.elsaza.rtv;

import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.Arrays;

/**
 * Plays an article's YouTube clips in their order.
 */
public class YouTubeFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener {

    private static final String TAG = "YouTubeFragment";
    private static final String ARG_VIDEO_IDS = "video_ids";
    private static final String DEVELOPER_KEY = "YOUR_API_KEY";

    public static YouTubeFragment newInstance(String[] videoIds) {
        YouTubeFragment fragment = new YouTubeFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_VIDEO_IDS, videoIds);
        // The ids travel in the arguments, so the fragment needs to be created through
        // newInstance.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(DEVELOPER_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own list and position; loading again would restart from the
        // first clip.
        if (!wasRestored) {
            // loadVideos takes the list in array order and begins with the first id.
            player.loadVideos(Arrays.asList(getArguments().getStringArray(ARG_VIDEO_IDS)));
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Log.e(TAG, "YouTube player failed: " + result);
    }
}
