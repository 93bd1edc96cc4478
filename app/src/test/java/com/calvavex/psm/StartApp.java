/*
 * Starts the app the way a device would and prints what its first screen shows. It starts a
 * StubServer on a free port and points the app's server address at it. It then runs the
 * ProcessLifecycleOwnerInitializer provider, looks up the launcher activity through the package
 * manager, and builds that activity from the launch intent. printTexts walks the window's decor
 * view depth-first, printing the text or hint of each visible TextView, and the server is stopped
 * at the end.
 */
package com.calvavex.psm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start, as the device does it: the application from the manifest, its providers, then
 * the manifest's launcher activity, pointed at the imaging server stand-in on a localhost port.
 * Run with the README's start command; it prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PACSScanMobileApp.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Port 0 lets the system choose a free port, which getPort then reports.
        StubServer server = new StubServer().start(0);
        PACSScanMobileApp.mStandardDevicePreferences.setServerAddress("127.0.0.1:" + server.getPort());
        // Sets up the provider an installed app runs before its activities, so
        // ProcessLifecycleOwner is initialised.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity comes from the manifest, so its class is read from the intent's
        // component rather than named here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        System.out.println("Server stand-in: http://127.0.0.1:" + server.getPort());
        System.out.println("Showing: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        server.stop();
    }

    private static void printTexts(View view)
    {
        // Returning before the recursion skips whole hidden subtrees, not just the hidden view.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field still prints its hint.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
