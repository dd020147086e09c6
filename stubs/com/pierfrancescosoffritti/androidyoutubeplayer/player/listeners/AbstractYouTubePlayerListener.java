/*
 * Stand-in for the Android YouTube Player library (not served): a YouTubePlayerListener whose
 * callbacks do nothing, to override only those needed.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {

    public AbstractYouTubePlayerListener() {
    }

    @Override
    public void onReady() {
    }
}
