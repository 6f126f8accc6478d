// Stand-in for the YouTube Android Player API, which no registry serves (the player is a remote
// service): the player interface and its callbacks.
package com.google.android.youtube.player;

import java.util.List;

public interface YouTubePlayer {
    void loadVideo(String videoId);

    void loadVideos(List<String> videoIds);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
