/*
 * Player listener that loads the video held by its VideoLoadInitListener as soon as the player
 * signals it is ready.
 */
package com.talreto.light.android.Chats;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

class VideoReadyListener extends AbstractYouTubePlayerListener {
    final VideoLoadInitListener initListener;
    final YouTubePlayer player;

    VideoReadyListener(VideoLoadInitListener initListener, YouTubePlayer player)
    {
        super();
        this.initListener = initListener;
        this.player = player;
    }

    @Override
    public void onReady()
    {
        // The start offset is 0 seconds, so loading begins at the start of the video.
        player.loadVideo(initListener.url, 0.0F);
    }
}
