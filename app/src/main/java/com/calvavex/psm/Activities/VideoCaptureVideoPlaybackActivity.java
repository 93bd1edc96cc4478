/*
 * Shows the recorded video in a VideoView with a default MediaController and starts playback at
 * once. Back does not return to the screen below; it restarts video capture and finishes this
 * screen.
 */
package com.calvavex.psm.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;

/**
 * Plays the video file given as "file" from VideoCaptureActivity.
 */
public class VideoCaptureVideoPlaybackActivity extends AppCompatActivity
{
    VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture_video_playback);
        mVideoView = findViewById(R.id.video_capture_video_playback_video_view);
        // The controller is not anchored here, so the VideoView serves as its anchor.
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoPath(getIntent().getStringExtra("file"));
        mVideoView.start();
    }

    /**
     * VideoCaptureActivity finished when it opened playback, so leaving starts it again.
     */
    @Override
    public void onBackPressed()
    {
        startActivity(new Intent(this, VideoCaptureActivity.class));
        // Finishing after the start means this screen is removed and video capture is the screen
        // that shows.
        finish();
    }
}
