/*
 * Handles the JPEG bytes the camera delivers after a capture, turning them into a stored job media
 * record. The data is decoded, rotated by the orientation given at construction and re-encoded as
 * JPEG at quality 100. A full-size bitmap decoded from those bytes becomes the preview thumbnail
 * and is handed to an optional listener. The record goes to the application job manager, and the
 * session megabyte total and the max-resolution image count are updated in preferences. The camera
 * preview is then restarted, and 300 ms later the spinner is hidden and the capture button is
 * enabled again.
 */
package com.calvavex.psm.Camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.eventlisteners.ICameraMediaCapturedEventListener;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MediaDBObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Counter, orientation and listener are fixed for the life of an instance, and the views come from
 * the activity at construction.
 */
public class PhotoHandler implements Camera.PictureCallback {
    private final Context mContext;
    private final Activity mActivity;
    private ImageView mImagePreviewView;
    private TextView mImageCounterTextView;
    private ProgressBar mSpinner;

    private ImageButton mTakePhotoButton;
    /**
     * Sequence number stored in the media record; nothing here increments it.
     */
    private Integer mImageCounter = 0;

    private ApplicationUtility mApplicationUtility;
    private DefaultPreferences mDefaultPreferences;
    private DeviceSettingsPreferences mDeviceSettingsPreferences;
    ICameraMediaCapturedEventListener mMediaCapturedEventListener = null;
    private int mOrientation;
    ConstraintLayout mSpinnerLayout;

    public PhotoHandler(Context context, Activity activity, int imageCounter, int orientation, ICameraMediaCapturedEventListener mediaCapturedEventListener) {
        mContext = context;
        mActivity = activity;
        mImageCounter = imageCounter;

        mOrientation = orientation;
        mMediaCapturedEventListener = mediaCapturedEventListener;

        initUIComponents(activity);
        initOthers(context);
    }

    /**
     * Adds the default zone's offset at that instant and normalises through Time.toMillis(true),
     * which ignores DST. For a zone one hour ahead, the result is the input plus 3,600,000. On any
     * exception, the input is returned unchanged.
     */
    public static long utcToLocal(long utcLong) {
        try {
            Time time = new Time();
            TimeZone tz = TimeZone.getDefault();

            // add the offset of the local time zone at that instant
            time.set(utcLong + tz.getOffset(utcLong));
            return time.toMillis(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return utcLong;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        //noinspection SpellCheckingInspection
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        s.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));
        String format = s.format(new Date());
        Date time = null;
        try {
            time = s.parse(format);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The name is the shifted millisecond count plus ".jpg", so two captures in the same
        // millisecond would share a name.
        String fileName = utcToLocal(time.getTime()) + ".jpg";

        try {

            // The stored bytes are this rotated re-encode, not the raw data from the camera.
            Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap rotatedBitmap = mApplicationUtility.getRotatedBitmap(photo, mOrientation);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            byte[] byteArray = stream.toByteArray();

            // intValue truncates to whole megabytes. For example, 2,621,440 bytes gives 2.5 and
            // then 2, so a photo under 1 MB adds 0 to the session total.
            int mediaSize = bytesToMB((double) byteArray.length).intValue();

            rotatedBitmap.recycle();

            // Decoded from the re-encoded bytes at full resolution; this same bitmap is shown in
            // the preview and passed to the listener.
            Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

            updateImagePreview(thumbnailBitmap, mOrientation);

            // The file name and the byte array are each passed in two positions of the record.
            MediaDBObject mediaDBObject = new MediaDBObject(mDefaultPreferences.getCurrentJobID(),
                    fileName,
                    fileName,
                    "jpg",
                    mImageCounter,
                    "",
                    "",
                    byteArray,
                    null,
                    mOrientation,
                    false,
                    "","","",byteArray);
            mediaDBObject.setFilePath(fileName);
            mediaDBObject.setIsSent(false);
            PACSScanMobileApp.getJobManager().addJobMedia(mediaDBObject);

            // Counted only when both the low-RAM flag and MAX quality hold.
            if (mDefaultPreferences.getIsDeviceRamLessThan5GB() && mDeviceSettingsPreferences.getPhotoQuality().equals("MAX")) {
                mDefaultPreferences.setNumberOfMaxResImagesInCurrentJob(mDefaultPreferences.getNumberOfMaxResImagesInCurrentJob() + 1);
            }

            bytesToMB((double) thumbnailBitmap.getAllocationByteCount());
            mDefaultPreferences.setCurrentCaptureSessionTotalMegaBytes(mDefaultPreferences.getCurrentCaptureSessionTotalMegaBytes() + mediaSize);
            if(mMediaCapturedEventListener != null)
                mMediaCapturedEventListener.mediaCaptured(thumbnailBitmap);

        } catch (Exception e) {
            Log.d("PhotoHandler", "File" + fileName + "not saved: " + e.getMessage());
            Toast.makeText(mContext, "Media could not be saved. Please try again.", Toast.LENGTH_LONG).show();
        }
        // The camera stops its preview after a picture is taken, so it is restarted here whether
        // or not saving succeeded.
        camera.startPreview();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unblockUIWithSpinner(); //Allow user interaction again once the photo is handled.
            }
        }, 300);
    }

    /**
     * Hides the whole spinner layout and makes the capture button usable again.
     */
    private void unblockUIWithSpinner() {
        mSpinnerLayout.setVisibility(View.GONE);
        mTakePhotoButton.setEnabled(true);
    }

    public void updateImagePreview(Bitmap bitmap, int orientation) {
        mImagePreviewView.setImageBitmap(bitmap);
        // CENTER_CROP fills the view, trimming the edges of the full-size image.
        mImagePreviewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Builds a folder named by the current job ID under PSM_Job_Media inside the app's internal
     * files directory.
     */
    private File getJobMediaDirectory() {
        File baseDir = mContext.getFilesDir();
        return new File(baseDir, "/PSM_Job_Media/" + mDefaultPreferences.getCurrentJobID());
    }

    /**
     * Each ID must exist in the activity's layout.
     */
    private void initUIComponents(Activity activity) {
        mImagePreviewView = activity.findViewById(R.id.camera_activity_preview_image_view);
        mImageCounterTextView = activity.findViewById(R.id.activity_camera_image_counter);
        mSpinner = activity.findViewById(R.id.camera_activity_spinner);
        mTakePhotoButton = activity.findViewById(R.id.camera_activity_capture_image_button);
        mSpinnerLayout = activity.findViewById(R.id.activity_camera_spinner_view);
    }

    private void initOthers(Context context) {
        mDefaultPreferences = new DefaultPreferences(context);
        mApplicationUtility = new ApplicationUtility(context);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(context);
    }

    /**
     * Divides by 1,048,576, so 524,288 bytes gives 0.5.
     */
    private Double bytesToMB(Double bytes) {
        final Double megaByte = 1024.0 * 1024.0;
        return bytes / megaByte;
    }
}
