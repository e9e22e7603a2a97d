/*
 * Starts playback of the Uri carried as the starting intent's data in a full-screen VideoView,
 * with the standard play, pause and seek controls attached; it keeps no state of its own.
 */
package com.evritec.vidn.fb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video Uri that the activity is started with.
 */
public class ActivityVideoPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }
}
