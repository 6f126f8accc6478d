// Stand-in for the YouTube Android Player API, which no registry serves (the player is a remote
// service): a fragment whose player takes the queue of video ids and shows which one is queued
// first; it starts its player as soon as it is initialised.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private final List<String> queue = new ArrayList<>();
    private TextView screen;

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId) {
            loadVideos(Collections.singletonList(videoId));
        }

        @Override
        public void loadVideos(List<String> videoIds) {
            queue.clear();
            queue.addAll(videoIds);
            show();
        }
    };

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getActivity());
        show();
        return screen;
    }

    private void show() {
        if (screen != null) screen.setText(queue.isEmpty() ? "" : "YouTube: " + queue.get(0));
    }
}
