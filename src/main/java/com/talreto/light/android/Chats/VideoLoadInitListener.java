/*
 * When the YouTube player reports successful initialization, registers a VideoReadyListener that
 * loads url once the player is ready.
 */
package com.talreto.light.android.Chats;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

class VideoLoadInitListener
    implements YouTubePlayerInitListener
{

    /**
     * Read by VideoReadyListener when the player becomes ready.
     */
    final String url;

    VideoLoadInitListener(ActivityChatDetails activity, String url)
    {
        this.url = url;
    }

    @Override
    public void onInitSuccess(YouTubePlayer player)
    {
        player.addListener(new VideoReadyListener(this, player));
    }
}
