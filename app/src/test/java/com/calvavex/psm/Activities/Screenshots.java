/*
 * Renders chosen screens into PNG files, each built from the same state its own tests use. A
 * signed-in user backs the main screen and a started capture job backs the camera screens. The
 * shared review job backs the collection and review screens, and sent and failed jobs back the
 * status screen. Every test ends in write, which draws the window at its laid-out size. The target
 * paths are relative, so they resolve against the working directory the run starts in.
 */
package com.calvavex.psm.Activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures of the app's screens, written to app/target as PNGs. They need native graphics, which
 * has no Linux Arm build, so this is no test of the default run: it is run by name
 * (-Dtest=Screenshots, see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screenshots
{
    @Before
    public void setUp()
    {
        // Granting the capture permissions for every test lets the camera and video screens get
        // past their permission requests when built.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VideoCaptureActivityTest.PERMISSIONS);
    }

    @Test
    public void signIn() throws Exception
    {
        write(Robolectric.buildActivity(LoginActivity.class).setup().get(), "target/sign-in-screen.png");
    }

    /** The main screen with a looked-up patient's newest study chosen. */
    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void mainScreen() throws Exception
    {
        SignedIn.asJdoe(RuntimeEnvironment.getApplication());
        MainActivity main = MainActivityTest.startMain(null);
        // The MRN row is filled before the lookup so that the lookup has a key; the study chosen
        // from its result is what the picture shows.
        MainActivityTest.patientRow(main, MainActivity.MRN).setText("MRN1001");
        MainActivityTest.chooseStudy(main, MainActivityTest.lookup(main));
        write(main, "target/main-screen.png");
    }

    @Test
    public void photo() throws Exception
    {
        CaptureTestHelper.startJob();
        write(Robolectric.buildActivity(CameraActivity.class).setup().get(), "target/camera-screen.png");
    }

    @Test
    @Config(qualifiers = "land")
    public void video() throws Exception
    {
        CaptureTestHelper.startJob();
        // Turns the display to match the land qualifier, as the video capture tests do in their
        // setUp.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        write(Robolectric.buildActivity(VideoCaptureActivity.class).setup().get(), "target/video-capture-screen.png");
    }

    @Test
    public void mediaCollection() throws Exception
    {
        ReviewJob.create();
        MediaCollectionActivity collection = Robolectric.buildActivity(MediaCollectionActivity.class).setup().get();

        // The photo cells fill in once Glide has decoded them
        for (int i = 0; i < 200 && ((ImageView) collection.mGridView.getChildAt(0).findViewById(R.id.media_cell)).getDrawable() == null; i++)
        {
            // Idles the main looper every 50 ms, for up to 200 rounds or about ten seconds, until
            // the first cell has an image; after that the picture is taken whatever the cells
            // show.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        write(collection, "target/media-collection-screen.png");
    }

    @Test
    public void photoReview() throws Exception
    {
        ReviewJob.create();
        write(ReviewJob.note(ReviewJob.review(0), "left forearm"), "target/photo-review-screen.png");
    }

    @Test
    public void jobStatus() throws Exception
    {
        new DefaultPreferences(RuntimeEnvironment.getApplication()).setRetryInterval(0);
        JobStatusActivityTest.sentJob("SMITH^JOHN");
        JobStatusActivityTest.failedJob("GARCIA^LUIS");
        write(Robolectric.buildActivity(JobStatusActivity.class).setup().get(), "target/job-status-screen.png");
    }

    /** Draws the activity's window into a bitmap and writes it to file as a PNG. */
    private static void write(Activity activity, String file) throws IOException
    {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the activity must already be laid out
        // by setup; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
