package com.calvavex.psm.Activities;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.View;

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

/**
 * Pictures of the capture screens for a current job, written to app/target (needs native
 * graphics, so it is run by name: -Dtest=CaptureScreens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreens
{
    @Before
    public void setUp()
    {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(VideoCaptureActivityTest.PERMISSIONS);
        CaptureTestHelper.startJob();
    }

    @Test
    public void photo() throws Exception
    {
        write(Robolectric.buildActivity(CameraActivity.class).setup().get(), "target/camera-screen.png");
    }

    @Test
    @Config(qualifiers = "land")
    public void video() throws Exception
    {
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        write(Robolectric.buildActivity(VideoCaptureActivity.class).setup().get(), "target/video-capture-screen.png");
    }

    static void write(Activity activity, String file) throws Exception
    {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
