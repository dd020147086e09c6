/*
 * Stand-in for the Android YouTube Player library (not served): the player's event callbacks.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public interface YouTubePlayerListener {

    /** The player is ready to load videos. */
    void onReady();
}
