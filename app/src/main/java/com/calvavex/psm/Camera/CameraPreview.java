/*
 * Configures a camera passed in by the caller once this view's drawing surface exists, then shows
 * its live preview. Flash mode, zoom index and photo quality come from device settings
 * preferences. The quality selects the picture size, the display rotation selects the orientation,
 * and the result is applied in one parameter write before the preview starts. The flash button and
 * zoom slider in the host activity are wired to the same camera. Each reads the camera's current
 * parameters, changes one setting, writes them back and stores the choice in preferences. When the
 * surface is destroyed, the camera is stopped and released.
 */
package com.calvavex.psm.Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Activities.MediaCollectionActivity;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.Utilities.ApplicationUtility;

import java.io.IOException;
import java.util.List;

/**
 * Registers itself as its own holder callback, so surface lifecycle events are what drive camera
 * setup and teardown.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Last zoom index received from the slider; the same value is also persisted.
     */
    int zoomFactor;
    ImageButton mFlashButton;
    Boolean mFlashOn = false;
    Activity mActivity;
    SeekBar mZoomSlider;
    ApplicationUtility mApplicationUtility;
    DeviceSettingsPreferences mDeviceSettingsPreferences;
    Context mContext;

    /**
     * The camera must already be open. No camera parameters are touched until surfaceCreated runs.
     */
    public CameraPreview(Context context, Camera camera, Activity activity) {
        super(context);
        mCamera = camera;
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mActivity = activity;
        mApplicationUtility = new ApplicationUtility(context);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(context);
        mContext = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Both controls are looked up in the activity's layout, so that layout must be inflated
        // before the surface is created.
        mZoomSlider = mActivity.findViewById(R.id.camera_activity_zoom_slider);
        Camera.Parameters params = mCamera.getParameters();
        if (params.isZoomSupported()) {
            mZoomSlider.setVisibility(VISIBLE);
            // Slider progress runs from 0 to getMaxZoom, so progress can be used directly as the
            // zoom index. The listener comes after setMax, whose progress refresh would otherwise
            // store zoom 0 over the zoom restored below.
            mZoomSlider.setMax(params.getMaxZoom());
            mZoomSlider.setOnSeekBarChangeListener(zoomSliderChangeListener);
        } else {
            mZoomSlider.setVisibility(INVISIBLE);
        }

        mFlashButton = mActivity.findViewById(R.id.camera_activity_flash_button);

        // Visibility depends only on the device having a flash; the flash mode below is set either
        // way.
        if (mApplicationUtility.deviceHasFlash())
            mFlashButton.setVisibility(VISIBLE);
        else
            mFlashButton.setVisibility(INVISIBLE);

        // The flash flag wins over the auto flag if both are set. When neither is set, the third
        // branch applies and the mode is off.
        if (mDeviceSettingsPreferences.getIsCameraFlashActivated()) {
            mFlashButton.setImageResource(R.drawable.flash_on_icon);
            params.setFlashMode("on");
        } else if (mDeviceSettingsPreferences.getIsCameraAutoFlashActivated()) {
            mFlashButton.setImageResource(R.drawable.camera_flash_auto);
            params.setFlashMode("auto");
        } else if (!mDeviceSettingsPreferences.getIsCameraAutoFlashActivated() && !mDeviceSettingsPreferences.getIsCameraFlashActivated()) {
            mFlashButton.setImageResource(R.drawable.flash_off_icon);
            params.setFlashMode("off");
        }
        // Restores the saved zoom index into the parameters that are written in one call further
        // down.
        params.setZoom(mDeviceSettingsPreferences.getCameraZoomFactor());
        String photoQuality = mDeviceSettingsPreferences.getPhotoQuality();
        List<Camera.Size> cameraSizes = params.getSupportedPictureSizes();
        Camera.Size mSize = null;
        // LOW and unknown qualities fall back to the last listed size; MED and HIGH only accept an exact match
        for (Camera.Size size : cameraSizes) {
            // Worked case: for MED with listed sizes 1920x1080, 1280x720 and 640x480, the first
            // and third are skipped and 1280x720 is kept. For LOW, the loop stops at 640x480.
            if (photoQuality.equals("LOW")) {
                if (size.height == 480 && size.width == 640) {
                    mSize = size;
                    break;
                }
            } else if (photoQuality.equals("MED")) {
                if (size.height != 720 || size.width != 1280)
                    continue;
            } else if (photoQuality.equals("HIGH")) {
                if (size.height != 1080 || size.width != 1920)
                    continue;
            } else if (photoQuality.equals("MAX")) {
                // MAX takes the largest listed size.
                if (mSize == null || size.width * size.height > mSize.width * mSize.height)
                    mSize = size;
                continue;
            }

            mSize = size;
        }

        // Null only when the list is empty or MED/HIGH found no exact match. The alert is shown,
        // and no parameters are written and no preview is started.
        if (mSize == null) {
            showUnsupportedResolutionAlert();
            return;
        }

        // ROTATION_180 matches no case, so neither the display orientation nor the picture
        // rotation is changed for it.
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                params.set("orientation", "portrait");
                // The preview turn and the JPEG rotation get the same angle in each case, so the
                // saved photo matches what the preview showed.
                mCamera.setDisplayOrientation(90);
                params.setRotation(90);
                break;

            case Surface.ROTATION_90:
                params.set("orientation", "landscape");
                mCamera.setDisplayOrientation(0);
                params.setRotation(0);
                break;

            case Surface.ROTATION_270:
                params.set("orientation", "portrait");
                mCamera.setDisplayOrientation(180);
                params.setRotation(180);
                break;
        }

        String[] mStringFlashModes = new String[]{
                "on"
        };

        // Captures the picture size before mSize may be replaced by a preview size below, so flash
        // clicks re-apply the picture size and not the preview size.
        final Camera.Size finalMSize = mSize;
        // Each click cycles off → on → auto → off, persists the new state, and sends the camera's
        // current parameters with it, so the zoom the slider set is kept.
        mFlashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Camera.Parameters params = mCamera.getParameters();
                mApplicationUtility.vibrate();

                if (!mDeviceSettingsPreferences.getIsCameraFlashActivated() && !mDeviceSettingsPreferences.getIsCameraAutoFlashActivated()) {
                    mDeviceSettingsPreferences.setIsCameraFlashActivated(true);
                    mDeviceSettingsPreferences.setIsCameraAutoFlashActivated(false);
                    mFlashButton.setImageResource(R.drawable.flash_on_icon);
                    Toast.makeText(getContext(), "Flash Mode On", Toast.LENGTH_SHORT).show();
                } else if (mDeviceSettingsPreferences.getIsCameraFlashActivated()) {
                    mDeviceSettingsPreferences.setIsCameraFlashActivated(false);
                    mDeviceSettingsPreferences.setIsCameraAutoFlashActivated(true);
                    mFlashButton.setImageResource(R.drawable.camera_flash_auto);
                    Toast.makeText(getContext(), "Auto Flash On", Toast.LENGTH_SHORT).show();
                } else if (mDeviceSettingsPreferences.getIsCameraAutoFlashActivated()) {
                    mDeviceSettingsPreferences.setIsCameraAutoFlashActivated(false);
                    mDeviceSettingsPreferences.setIsCameraFlashActivated(false);
                    mFlashButton.setImageResource(R.drawable.flash_off_icon);
                    Toast.makeText(getContext(), "Flash Mode Off", Toast.LENGTH_SHORT).show();
                }

                // Parameters read back from the camera already hold this size; setting it again
                // keeps clicks independent of what was last written.
                params.setPictureSize(finalMSize.width, finalMSize.height);

                if (mDeviceSettingsPreferences.getIsCameraFlashActivated()) {
                    params.setFlashMode("on");
                } else if (mDeviceSettingsPreferences.getIsCameraAutoFlashActivated()) {
                    params.setFlashMode("auto");
                } else {
                    params.setFlashMode("off");
                }
                mCamera.setParameters(params);
            }
        });

        // Continuous-picture focus is preferred, then auto. With neither supported, the camera's
        // default focus mode is left as is.
        List<String> FocusModes = params.getSupportedFocusModes();
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // Set before the preview-size decision, which may overwrite mSize.
        params.setPictureSize(mSize.width, mSize.height);

        // For MAX, and for a picture size the preview cannot show, the preview uses the first
        // supported preview size. Otherwise the chosen picture size is the preview size.
        if (photoQuality.equals("MAX") || !params.getSupportedPreviewSizes().contains(mSize)) {
            // Only the first listed preview size is taken. If the list were empty, mSize would
            // stay the picture size.
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            for (Camera.Size elemSize : sizes) {
                mSize = elemSize;
                break;
            }
        }

        // mSize here is either the chosen picture size or the first supported preview size.
        params.setPreviewSize(mSize.width, mSize.height);

        // Flash, zoom, focus, sizes and rotation all take effect together here, before the preview
        // is attached to the surface.
        mCamera.setParameters(params);

        // An IOException is only printed, leaving the preview not started.
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Surface size or format changes do not reconfigure the camera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After release the camera object cannot be used again, so a new preview needs a newly
        // opened camera.
        mCamera.stopPreview();
        mCamera.release();
    }

    /**
     * The OK button opens MediaCollectionActivity through the stored context; the other button
     * does nothing beyond closing the dialog.
     */
    public void showUnsupportedResolutionAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder
                .setMessage("This device does not support the current camera resolution. Please change your settings on the server side.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent goToSettings = new Intent(mContext, MediaCollectionActivity.class);
                        mContext.startActivity(goToSettings);
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Progress lies between 0 and getMaxZoom because of setMax, so it is passed straight to
     * setZoom. It fires for code-driven changes as well as user drags.
     */
    SeekBar.OnSeekBarChangeListener zoomSliderChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            zoomFactor = progress;
            Camera.Parameters params = mCamera.getParameters();
            params.setZoom(zoomFactor);
            mCamera.setParameters(params);
            // Persisting each step means the next surfaceCreated restores the last slider
            // position.
            mDeviceSettingsPreferences.setCameraZoomFactor(zoomFactor);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
