// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: a placeholder view and a player that keeps its video id and playing state.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener initListener;
    private final Player player = new Player();
    private TextView label;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** The player is handed over after the view's first layout, when the views of the screen around it exist too. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and nothing is contacted, so initialization always succeeds
        // here; the real fragment can report onInitializationFailure.
        initListener = listener;
        if (getView() != null) getView().post(this::handOver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.BLACK);
        label = new TextView(inflater.getContext());
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.show();
        frame.post(this::handOver);
        return frame;
    }

    private void handOver() {
        YouTubePlayer.OnInitializedListener l = initListener;
        initListener = null;
        if (l != null) l.onInitializationSuccess(this, player, false);
    }

    private class Player implements YouTubePlayer {

        private PlayerStateChangeListener stateListener;
        private OnFullscreenListener fullscreenListener;
        private String videoId;
        private boolean playing;
        private boolean fullscreen;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void loadVideo(String id) {
            // Fires the loading, loaded and started callbacks synchronously and plays nothing,
            // unlike the real player, which loads and plays the video asynchronously.
            videoId = id;
            playing = false;
            show();
            if (stateListener != null) stateListener.onLoading();
            if (stateListener != null) stateListener.onLoaded(id);
            play();
            if (stateListener != null) stateListener.onVideoStarted();
        }

        @Override
        public void setFullscreen(boolean on) {
            // Only records the flag and notifies the listener; no fullscreen view is shown, unlike
            // the real player.
            if (fullscreen == on) return;
            fullscreen = on;
            if (fullscreenListener != null) fullscreenListener.onFullscreen(on);
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void play() {
            playing = videoId != null;
            show();
        }

        @Override
        public void pause() {
            playing = false;
            show();
        }

        void show() {
            if (label != null) label.setText(videoId == null ? "Video player" : "Video player\n" + videoId + (playing ? "\nplaying" : "\npaused"));
        }
    }
}
