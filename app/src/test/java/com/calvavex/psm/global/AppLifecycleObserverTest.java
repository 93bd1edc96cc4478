/*
 * Builds a plain Activity and moves it through its lifecycle so that ProcessLifecycleOwner reports
 * the app coming to the foreground. The tests then read the application's queue of started
 * activities to see whether LoginActivity was opened. leaveTheForeground pauses and stops the
 * activity and idles the looper, so the process-wide owner ends each test stopped. Each test also
 * calls it mid-test before building a new activity, to make a second return. The
 * media-import-dismissed preference serves as the sign that the return handling ran.
 */
package com.calvavex.psm.global;

import static com.calvavex.psm.worker.TestJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.calvavex.psm.Activities.LoginActivity;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.webservices.WSCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * A return to the foreground is ProcessLifecycleOwner's ON_START: an activity starts after the
 * app's activities stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleObserverTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Writes to the same application's preferences that the app reads on a return.
     */
    private final DefaultPreferences mDefaultPreferences = new DefaultPreferences(mApp);
    private ActivityController<Activity> mActivity;

    @Before
    public void createProviders()
    {
        // The provider must be set up before any activity is built, or ProcessLifecycleOwner would
        // not follow activity lifecycles.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        mActivity = Robolectric.buildActivity(Activity.class);
    }

    @After
    public void leaveTheForeground()
    {
        // ProcessLifecycleOwner outlives the test: it must be left stopped
        mActivity.pause().stop();
        // ProcessLifecycleOwner posts its stop report with a delay on the main looper, so idling
        // for a second lets that report run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void withPersistentLoginAReturnRenewsTheSessionAndAFailedRenewalOpensLoginActivity() throws Exception
    {
        new DeviceSettingsPreferences(mApp).setAllowPersistentLogin(true);
        mDefaultPreferences.setUsername("jdoe");
        mDefaultPreferences.setPassword("scan123");
        // A real sign-in against the StubServer with the stored credentials, before the first
        // return.
        WSCalls.signIn("jdoe", "scan123", "CALVAVEX");
        // The renewal clears this flag just before it asks the server
        mDefaultPreferences.setUserDismissedMediaImportScreen(true);

        mActivity.setup();
        // The renewal clears the flag, so waiting for it to flip shows the renewal has begun.
        assertTrue(waitFor(() -> !mDefaultPreferences.getUserDismissedMediaImportScreen()));
        // The pause lets the renewal answer arrive and idling runs anything it posted, so a
        // LoginActivity start would be visible if the renewal had failed.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(mApp).peekNextStartedActivity());

        leaveTheForeground();
        // An unknown token makes the next renewal fail.
        mDefaultPreferences.setAuthenticationToken("expired");
        // A new activity starting after the stop counts as a fresh return to the foreground.
        mActivity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null));
        assertLoginActivityStarted();
    }

    @Test
    public void withoutPersistentLoginAReturnOpensLoginActivityUnlessTheImportScreenWasJustDismissed()
    {
        mDefaultPreferences.setUserDismissedMediaImportScreen(true);
        mActivity.setup();
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        assertFalse(mDefaultPreferences.getUserDismissedMediaImportScreen());

        leaveTheForeground();
        mActivity = Robolectric.buildActivity(Activity.class).setup();
        assertLoginActivityStarted();
    }

    private void assertLoginActivityStarted()
    {
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from the application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
