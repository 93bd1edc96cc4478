package com.calvavex.psm.Camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview surface of the video screen. It shows the camera's preview, and its holder's surface is
 * MediaRecorder's preview display. The camera belongs to VideoCaptureActivity, which releases it:
 * this view never releases it, and a camera already released is left alone.
 */
public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;

    public VideoCameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // The activity released this camera before the surface came up.
            Log.d("VideoCameraPreview", "Camera preview not started: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
