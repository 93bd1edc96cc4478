/*
 * Tests the video capture screen in landscape on a device with one back camera and a 720p
 * camcorder profile, starting from a fresh capture job each time. Most tests grant the four
 * permissions in start and build the activity fully. The last two build it without them to follow
 * the permission request path. Results are read back from the job's media list, the on-screen
 * counter, dialogs and toasts, and the intents the activity started. The main looper is idled
 * where timers, dialogs or background copies must finish first.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvavex.pacsscanmobile.R;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoCaptureActivityTest
{
    /**
     * The four permissions the screen needs; Screenshots reuses this array for its capture
     * screens.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * ID of the job startJob creates, used by media to read the job's rows back.
     */
    String mJobId;

    /** A landscape device with a back camera that records 720p. */
    @Before
    public void setUp()
    {
        // Rotation 90 matches the land qualifier, so the display and the configuration agree.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera ID 0 as back-facing, the same ID the 720p profile below is attached to.
        ShadowCamera.addCameraInfo(0, back);
        // Only the QUALITY_720P profile is registered for camera 0, so that is the one profile the
        // activity can find.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_720P, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 44100, 1));
        mJobId = CaptureTestHelper.startJob();
    }

    ActivityController<VideoCaptureActivity> start()
    {
        // Permissions are granted before the build so setup does not ask for them; the last two
        // tests build without this to take the request path.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(VideoCaptureActivity.class).setup();
    }

    List<MediaDBObject> media()
    {
        // Returns null rather than an empty list while the job has no media, which the refusal
        // test relies on with assertNull.
        return PACSScanMobileApp.getJobManager().getMediaObjects(mJobId);
    }

    @Test
    public void recordingThenStoppingStoresAnMp4ForItsFile() throws Exception
    {
        VideoCaptureActivity activity = start().get();
        // The first click starts recording and picks the target file name that the test reads
        // next; the second click stops it and stores the row.
        activity.findViewById(R.id.activity_video_capture_record_button).performClick();
        // The device's part: the recorder writes where it was told to
        String file = activity.getMCurrentFilename();
        CaptureTestHelper.video(file);
        activity.findViewById(R.id.activity_video_capture_record_button).performClick();

        assertEquals(1, media().size());
        assertEquals("MP4", media().get(0).getMimeType());
        // The stored row must point at the very path the activity chose, carry MP4 as its type,
        // and the counter must show one item.
        assertEquals(file, media().get(0).getFilePath());
        assertEquals("1", ((TextView) activity.findViewById(R.id.video_activity_media_counter)).getText().toString());
    }

    /** The intents are made with the application context, but the activity starts them, so no new task is needed. */
    @Test
    public void photoAndNextOpenTheirScreens()
    {
        VideoCaptureActivity activity = start().get();
        activity.findViewById(R.id.activity_video_capture_take_photo_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after Next sees only
        // Next's intent.
        assertEquals(CameraActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.video_capture_activity_next_button).performClick();
        assertEquals(MediaCollectionActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOnThePreviewBeforeAnyMediaOpensNothing()
    {
        VideoCaptureActivity activity = start().get();
        // The new job has no media yet, so the preview has nothing to open: no intent is started
        // and the screen stays.
        activity.findViewById(R.id.video_activity_preview_image_view).performClick();

        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** While paused (the photo screen on top) the camera is free for others; back on this screen it is opened again. */
    @Test
    public void pausingReleasesTheCameraAndResumingOpensItAgain()
    {
        ActivityController<VideoCaptureActivity> controller = start();
        // myCamera is private to the activity, so it is read by reflection before the pause and
        // again after the resume.
        Camera camera = ReflectionHelpers.getField(controller.get(), "myCamera");
        controller.pause();
        // The Camera object held at start must be released by the pause.
        assertTrue(Shadows.shadowOf(camera).isReleased());

        controller.resume();
        Camera reopened = ReflectionHelpers.getField(controller.get(), "myCamera");
        assertFalse(Shadows.shadowOf(reopened).isReleased());
        // After the resume the preview holder has exactly one child, so reopening the camera
        // leaves a single preview.
        assertEquals(1, ((FrameLayout) controller.get().findViewById(R.id.videoview)).getChildCount());
    }

    @Test
    public void recordingOverTheSessionSizeLimitIsRefused()
    {
        // With 999 MB already used, the next recording would pass the 1 GB limit the alert quotes,
        // so recording is refused with nothing stored.
        PACSScanMobileApp.mDefaultPref.setCurrentCaptureSessionTotalMegaBytes(999);
        VideoCaptureActivity activity = start().get();
        activity.findViewById(R.id.activity_video_capture_record_button).performClick();

        assertEquals("Reached max file size limit of 1GB.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.getMRecording());
        assertNull(media());
    }

    @Test
    public void aRecorderThatCannotBePreparedDoesNotStart() throws Exception
    {
        // A file stands where the job's media folder goes, so the recording's folder cannot be made
        File jobMedia = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PSM_Job_Media/" + mJobId);
        // mkdirs makes PSM_Job_Media, then createNewFile puts a plain file at the job's own path.
        jobMedia.getParentFile().mkdirs();
        jobMedia.createNewFile();
        VideoCaptureActivity activity = start().get();
        activity.findViewById(R.id.activity_video_capture_record_button).performClick();

        assertEquals("Failed to prepare media recorder. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getMRecording());
        // Besides the toast and recording staying off, a failed prepare closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withPersistentLoginTheInactivityTimerKeepsTheUserSignedIn()
    {
        // With persistent login allowed, the two-minute inactivity timer must start nothing, not
        // the login screen.
        new DeviceSettingsPreferences(RuntimeEnvironment.getApplication()).setAllowPersistentLogin(true);
        VideoCaptureActivity activity = start().get();
        // The app's process is no longer in the foreground
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, new String[] {activity.getPackageName()});
        // Only this one process is reported, and its CACHED importance is what the activity sees
        // when it checks whether the app is in front.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // Idling two minutes fires the inactivity timer without a real wait.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /** Picks from the import alert's button and answers the picker with the gallery's one file. */
    ActivityController<VideoCaptureActivity> importFromGallery(int button, File file, String mimeType)
    {
        // Turns on camera import in the device settings before the screen is built.
        new DeviceSettingsPreferences(RuntimeEnvironment.getApplication()).setAllowCameraImport(true);
        ActivityController<VideoCaptureActivity> controller = start();
        controller.get().findViewById(R.id.activity_video_capture_import_media_button).performClick();
        // The positive button leads to a picture pick and the negative to a video pick, as the two
        // import tests use them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent picker = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Pauses first, as the picker covering the screen would; the video test then resumes the
        // controller itself.
        controller.pause();
        // The result's data is the URI that gallery returns for the file and its MIME type,
        // answering the same picker intent.
        Shadows.shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(CaptureTestHelper.gallery(file, mimeType)));
        return controller;
    }

    @Test
    public void importingAPictureFromTheGalleryStoresIt() throws Exception
    {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        // A 40x30 JPEG: the stored original must decode at those same sizes, so the import keeps
        // the picture at its own size.
        java.nio.file.Files.write(picture.toPath(), CaptureTestHelper.jpeg(40, 30));
        VideoCaptureActivity activity = importFromGallery(AlertDialog.BUTTON_POSITIVE, picture, "image/jpeg").get();

        assertEquals(1, media().size());
        assertEquals("jpg", media().get(0).getMimeType());
        Bitmap stored = BitmapFactory.decodeByteArray(media().get(0).getOriginalImageBytes(), 0, media().get(0).getOriginalImageBytes().length);
        assertEquals(40, stored.getWidth());
        assertEquals(30, stored.getHeight());
        // The screen starts again to show it
        assertTrue(activity.isFinishing());
        assertEquals(VideoCaptureActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anImportedVideoIsCopiedIntoTheJobOnResume() throws Exception
    {
        // The clip sits in a DCIM folder under the cache; the job's copy is later checked by its
        // length of 4096 bytes and its MP4 type.
        File clip = CaptureTestHelper.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/clip.mp4").getPath());
        ActivityController<VideoCaptureActivity> controller = importFromGallery(AlertDialog.BUTTON_NEGATIVE, clip, "video/mp4");
        controller.resume();
        // The copy runs as a coroutine job; idleUntil keeps idling until that job field is
        // cleared, before the media is read.
        CaptureTestHelper.idleUntil(() -> controller.get().getCoroutineJob() == null);

        assertEquals(1, media().size());
        assertEquals("MP4", media().get(0).getMimeType());
        assertEquals(4096, new File(media().get(0).getFilePath()).length());
        assertEquals("1", ((TextView) controller.get().findViewById(R.id.video_activity_media_counter)).getText().toString());
    }

    @Test
    public void aTapOnTheVideoPreviewPlaysItsFileAndLeavingReturns()
    {
        // A video row with a thumbnail is added before start, so the preview has an item and a tap
        // opens playback for its path.
        MediaDBObject video = new MediaDBObject(mJobId, "/data/clip.mp4", "clip.mp4", "MP4", 1, "", "", new byte[0], new byte[0], 0, false, "", "", "", new byte[0]);
        video.setThumbnail(CaptureTestHelper.jpeg(64, 48));
        PACSScanMobileApp.getJobManager().addJobMedia(video);
        VideoCaptureActivity activity = start().get();
        activity.findViewById(R.id.video_activity_preview_image_view).performClick();

        Intent playback = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCaptureVideoPlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals("/data/clip.mp4", playback.getStringExtra("file"));
        // Opening playback finishes the capture screen, and backing out of the player starts it
        // again.
        assertTrue(activity.isFinishing());

        VideoCaptureVideoPlaybackActivity player = Robolectric.buildActivity(VideoCaptureVideoPlaybackActivity.class, playback).setup().get();
        VideoView videoView = player.findViewById(R.id.video_capture_video_playback_video_view);
        assertEquals("/data/clip.mp4", Shadows.shadowOf(videoView).getVideoPath());
        // The player is already playing once built, with no tap needed.
        assertTrue(videoView.isPlaying());
        player.onBackPressed();
        assertEquals(VideoCaptureActivity.class.getName(), Shadows.shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aFirstRunShowsTheJobOnceThePermissionsAreGranted()
    {
        // The permission request pauses the screen before anything is set up
        ActivityController<VideoCaptureActivity> controller = Robolectric.buildActivity(VideoCaptureActivity.class).setup().pause();
        // Request code 0 is the code the onRequestPermissionsResult call below answers.
        assertEquals(0, Shadows.shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        // The grant is made in the app first, so any checks made after the result also pass; the
        // result then reports all four as granted.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller.get().onRequestPermissionsResult(0, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only the resume after the grant fills the screen, and the patient label must then show
        // the job's patient.
        controller.resume();

        assertEquals("SMITH, JOHN", ((TextView) controller.get().findViewById(R.id.video_capture_activity_patient_name_label)).getText().toString());
    }

    /** With only audio granted the camera is asked for; denied, the screen stays unset yet rotates, returns and closes. */
    @Test
    public void withoutTheCameraItIsAskedForAndTheUnsetScreenDoesNotCrash()
    {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<VideoCaptureActivity> controller = Robolectric.buildActivity(VideoCaptureActivity.class).setup().pause();
        // Audio is already granted, so the camera is the first permission in the request.
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        // Switching to portrait with a configuration change while nothing is set up must not crash
        // the unset screen.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // The result denies the camera and both storage permissions and grants only audio, so the
        // screen stays unset.
        controller.get().onRequestPermissionsResult(0, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // As the alert asks, the user grants the camera in Settings, then comes back to this screen and leaves it
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Running the rest of the lifecycle to destroy is the whole check: the test passes if none
        // of these steps throws.
        controller.resume().pause().stop().destroy();
    }
}
