package com.calvavex.psm.Activities;

import androidx.appcompat.app.AppCompatActivity;

public class VideoCaptureVideoPlaybackActivity extends AppCompatActivity
{
}
