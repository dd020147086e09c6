/*
 * Activity that plays the video at the path given in the launching intent's vidpath extra. It
 * shows the video in a VideoView with media controls and starts playback as soon as it is created.
 */
package com.talreto.light;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class playvid extends Activity {

    private String videoPath;
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vidconsult);

        VideoView video=(VideoView)findViewById(R.id.vidview);

        MediaController mediaController= new MediaController(this);
        mediaController.setAnchorView(video);

        // getStringExtra returns null when the extra is absent.
        videoPath = getIntent().getStringExtra("vidpath");

        Log.e("tttggt  ", videoPath);
        video.setVideoPath(videoPath);

        video.setMediaController(new MediaController(this));
        video.requestFocus();

        video.start();
    }
}
