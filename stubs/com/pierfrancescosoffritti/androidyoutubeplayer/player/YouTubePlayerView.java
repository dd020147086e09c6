/*
 * Stand-in for the Android YouTube Player library's view (not served; YouTube's player can't be
 * embedded here): a plain view. initialize() hands its player to the init listener and then
 * reports it ready; loadVideo() shows the video's YouTube address, and a tap opens it in
 * whatever app handles it.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.LinkedHashSet;
import java.util.Set;

public class YouTubePlayerView extends FrameLayout {

    private final TextView label;
    private final Player player = new Player();

    public YouTubePlayerView(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Hands the player to initListener, then reports onReady to the player's listeners. There is
     * no network player, so handleNetworkEvents changes nothing.
     */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        post(new Runnable() {
            @Override
            public void run() {
                initListener.onInitSuccess(player);
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (YouTubePlayerListener listener : player.listeners.toArray(
                                new YouTubePlayerListener[0])) {
                            listener.onReady();
                        }
                    }
                });
            }
        });
    }

    private class Player implements YouTubePlayer {

        final Set<YouTubePlayerListener> listeners = new LinkedHashSet<>();

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return listeners.add(listener);
        }

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            final Uri address = Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId)
                    + "&t=" + (int) startSeconds + "s");
            label.setText(address.toString());
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, address)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }
    }
}
