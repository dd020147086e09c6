/*
 * Stand-in for the Android YouTube Player library (not served; YouTube itself can't be reached
 * here): the player a YouTubePlayerView hands to its YouTubePlayerInitListener.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {

    /** Adds a listener for the player's events; false if it was already added. */
    boolean addListener(YouTubePlayerListener listener);

    /** Loads the video with this YouTube id, to play from startSeconds. */
    void loadVideo(String videoId, float startSeconds);
}
