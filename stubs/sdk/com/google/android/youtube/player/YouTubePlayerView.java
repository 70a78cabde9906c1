/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (a player, not rebuilt here):
 * initialize reports success to its listener, and the player keeps what it was asked to play.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Player player = new Player();

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Succeeds at once and ignores the key; the real view connects to the service first.
        listener.onInitializationSuccess(this, player, false);
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    /** The player kept by this view: its style, its listener and the video it was asked to play. */
    public static class Player implements YouTubePlayer {

        public PlayerStyle style = PlayerStyle.DEFAULT;
        public PlayerStateChangeListener listener;
        public String videoId;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            if (listener != null) {
                // Called synchronously; the real player loads asynchronously.
                listener.onLoading();
                listener.onLoaded(videoId);
            }
        }
    }
}
