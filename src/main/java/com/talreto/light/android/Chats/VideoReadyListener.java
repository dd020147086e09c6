package com.talreto.light.android.Chats;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

/**
 * Waits for the player to report ready, then loads the outer listener's url from the start, at 0
 * seconds.
 */
class VideoReadyListener extends AbstractYouTubePlayerListener {
    final VideoLoadInitListener this$0;
    final YouTubePlayer val$player;

    VideoReadyListener(VideoLoadInitListener videoloadinitlistener, YouTubePlayer youtubeplayer)
    {
        super();
        this$0 = videoloadinitlistener;
        val$player = youtubeplayer;
    }

    @Override
    public void onReady()
    {
        String s = this$0.url;
        float f = 0.0F;
        // Loading only after onReady, not at init, follows this listener's registration order.
        val$player.loadVideo(s, f);
    }
}
