// Stand-in for the YouTube Android Player API's YouTubePlayerView: initialises at once with a player that records what it is asked to play.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final RecordingPlayer player = new RecordingPlayer();

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Any key is taken: there is no service to check it against.
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Runs inside initialize; the library answers later, asynchronously.
        listener.onInitializationSuccess(this, player, false);
    }

    // For tests: the player handed to the listener.
    public RecordingPlayer getPlayer() {
        return player;
    }

    public static class RecordingPlayer implements YouTubePlayer {
        private String cuedVideoId;
        private boolean playing;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void cueVideo(String videoId) {
            cuedVideoId = videoId;
            playing = false;
        }

        @Override
        public void play() {
            playing = true;
        }

        public String getCuedVideoId() {
            return cuedVideoId;
        }

        public boolean isPlaying() {
            return playing;
        }
    }
}
