/*
 * Robolectric tests of the photo capture screen against JpegCamera. They cover taking a photo, the
 * session size limit, flash and zoom settings across a resume, moving on to media collection or
 * video capture, the inactivity log-off, and importing a video from a gallery. setUp grants the
 * camera permission, reports a flash on the device and starts a current job through
 * CaptureTestHelper, so every capture lands in mJobId. media reads that job's items back from the
 * job manager.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Camera.CameraPreview;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MediaDBObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Installs JpegCamera in place of Robolectric's Camera shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest
{
    /**
     * The device's camera: a picture taken is a 40x30 JPEG, its parameters are handed out as
     * copies, and a preview size it does not list is refused.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera
    {
        /**
         * The real Camera this shadow is attached to, passed to the JPEG callback and to the
         * Parameters constructor.
         */
        @RealObject Camera mRealCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            // Calls only the JPEG callback, at once and on the calling thread, with a 40x30
            // picture; the shutter and raw callbacks are never called.
            jpeg.onPictureTaken(CaptureTestHelper.jpeg(40, 30), mRealCamera);
        }

        @Implementation
        protected Camera.Parameters getParameters()
        {
            // A new Parameters object filled from a flattened copy of the shadow's. Edits a caller
            // makes therefore reach the camera only through setParameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ReflectionHelpers.ClassParameter.from(Camera.class, mRealCamera));
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters)
        {
            // A preview size missing from the supported list throws, so the screen has to choose a
            // listed preview size when the surface comes up.
            if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }
    }

    String mJobId;

    @Before
    public void setUp()
    {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Every capture in these tests goes to this job.
        mJobId = CaptureTestHelper.startJob();
    }

    List<MediaDBObject> media()
    {
        // Returns null, not an empty list, for a job with no media, as
        // aTakeOverTheSessionSizeLimitIsRefused asserts.
        return PACSScanMobileApp.getJobManager().getMediaObjects(mJobId);
    }

    @Test
    public void takingAPhotoStoresItInTheJobAndMovesTheCounter()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The shadow's takePicture calls back synchronously, so the photo is already stored when
        // performClick returns.
        activity.findViewById(R.id.camera_activity_capture_image_button).performClick();

        assertEquals(1, media().size());
        MediaDBObject photo = media().get(0);
        assertEquals("jpg", photo.getMimeType());
        // Portrait: PhotoHandler turns the picture upright
        Bitmap stored = BitmapFactory.decodeByteArray(photo.getOriginalImageBytes(), 0, photo.getOriginalImageBytes().length);
        // Width and height swap: 40x30 taken, 30x40 stored.
        assertEquals(30, stored.getWidth());
        assertEquals(40, stored.getHeight());
        assertEquals("1", ((TextView) activity.findViewById(R.id.activity_camera_image_counter)).getText().toString());
        // After 300 ms of main-looper time, the capture button must be enabled again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.findViewById(R.id.camera_activity_capture_image_button).isEnabled());
    }

    @Test
    public void aTakeOverTheSessionSizeLimitIsRefused()
    {
        // With 999 MB already counted for this session, another picture would pass the 1 GB limit.
        PACSScanMobileApp.mDefaultPref.setCurrentCaptureSessionTotalMegaBytes(999);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        activity.findViewById(R.id.camera_activity_capture_image_button).performClick();

        assertEquals("Reached max file size limit of 1GB.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing was stored, so the job has no media list at all.
        assertNull(media());
    }

    @Test
    public void theFlashButtonCyclesAndKeepsItsSetting()
    {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        // Turns zoom on with a maximum of 10 through the shadow, so that a stored zoom factor can
        // be applied.
        Camera.Parameters zoomable = controller.get().getMCamera().getParameters();
        zoomable.set("zoom-supported", "true");
        zoomable.set("max-zoom", "10");
        controller.get().getMCamera().setParameters(zoomable);
        DeviceSettingsPreferences settings = new DeviceSettingsPreferences(controller.get());
        // Zoom factor 2 is stored before the surface comes up, and the camera has to show it
        // afterwards.
        settings.setCameraZoomFactor(2);
        // No photo quality set: the last picture size, 800x600, which the preview does not list
        surfaceCreated(controller.get());
        assertEquals(2, controller.get().getMCamera().getParameters().getZoom());
        ((SeekBar) controller.get().findViewById(R.id.camera_activity_zoom_slider)).setProgress(5);
        // The first press turns flash on and the second turns on auto flash. After four presses
        // the mode reads on again, as after the first.
        controller.get().findViewById(R.id.camera_activity_flash_button).performClick();
        assertTrue(settings.getIsCameraFlashActivated());
        controller.get().findViewById(R.id.camera_activity_flash_button).performClick();
        assertTrue(settings.getIsCameraAutoFlashActivated());
        controller.get().findViewById(R.id.camera_activity_flash_button).performClick();
        controller.get().findViewById(R.id.camera_activity_flash_button).performClick();
        assertEquals("on", controller.get().getMCamera().getParameters().getFlashMode());
        // The zoom the slider set is kept
        assertEquals(5, controller.get().getMCamera().getParameters().getZoom());

        // A resume opens a new camera, set as the button was left
        controller.pause().resume();
        // The camera opened on resume gets its settings only when the surface comes up again, and
        // it has to read flash on from the saved setting.
        surfaceCreated(controller.get());
        assertEquals("on", controller.get().getMCamera().getParameters().getFlashMode());
    }

    /** The device's part: the preview's surface comes up. */
    void surfaceCreated(CameraActivity activity)
    {
        // The camera preview is the first child of the preview frame.
        CameraPreview preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_activity_camera_preview)).getChildAt(0);
        // Robolectric never creates the surface itself, so the test makes the callback a device
        // would make.
        preview.surfaceCreated(preview.getHolder());
    }

    @Test
    public void nextOpensMediaCollection()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Next starts media collection and finishes the camera screen.
        activity.findViewById(R.id.camera_activity_next_button).performClick();

        assertEquals(MediaCollectionActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theVideoButtonSwitchesToVideoCapture()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The video button starts video capture and finishes this screen.
        activity.findViewById(R.id.camera_activity_video_mode_button).performClick();

        assertEquals(VideoCaptureActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoMinutesWithoutATouchLogTheUserOff()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // With no user interaction, two minutes of main-looper time log the user off to login and
        // show a toast.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Logged off due to inactivity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImportedVideoIsCopiedIntoTheJob() throws Exception
    {
        // Camera import is switched on before the screen opens.
        new DeviceSettingsPreferences(RuntimeEnvironment.getApplication()).setAllowCameraImport(true);
        // A 4096-byte clip under the cache directory's DCIM folder, with its metadata and a frame
        // registered for Robolectric's retriever.
        File clip = CaptureTestHelper.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/clip.mp4").getPath());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        controller.get().findViewById(R.id.camera_activity_import_video_button).performClick();
        Intent picker = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("video/*", picker.getType());

        // Pauses, then resumes around receiveResult, as when the screen is hidden behind the
        // picker.
        controller.pause();
        Shadows.shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(CaptureTestHelper.gallery(clip, "video/mp4")));
        controller.resume();
        // The copy runs off the main thread. Waits up to 10 s for the screen's coroutine job to
        // clear.
        CaptureTestHelper.idleUntil(() -> controller.get().getCoroutineJob() == null);

        assertEquals(1, media().size());
        assertEquals("MP4", media().get(0).getMimeType());
        // The copy in the job holds all 4096 bytes of the clip.
        assertEquals(4096, new File(media().get(0).getFilePath()).length());
        assertEquals("1", ((TextView) controller.get().findViewById(R.id.activity_camera_image_counter)).getText().toString());
    }
}
