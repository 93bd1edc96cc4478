/*
 * Plays the file given as "file" in a VideoView with an anchored MediaController. When the video
 * ends, the screen finishes by itself, so the user does not need to press Back.
 */
package com.calvavex.psm.Activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;

/**
 * Plays the video file photo review passes as "file". Finishing goes back to the review beneath.
 */
public class VideoPlaybackActivity extends AppCompatActivity
{
    VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        mVideoView = findViewById(R.id.video_playback_activity_video_view);

        MediaController mediaController = new MediaController(this);
        // Anchoring places the playback controls over the video view.
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        // The listener is set before start, so the end of any clip, even a short one, finishes
        // this screen.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                finish();
            }
        });

        mVideoView.setVideoPath(getIntent().getStringExtra("file"));
        mVideoView.start();
    }
}
