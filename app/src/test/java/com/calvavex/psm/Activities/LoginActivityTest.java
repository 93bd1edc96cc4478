/*
 * Drives LoginActivity under Robolectric against the test application's stub server. Each test
 * checks what a sign-in leaves behind: the preferences later screens read, the next started
 * activity, and any toast or dialog. The four preference helpers wrap the same application the
 * activity uses, so a test seeds values through them before building the screen and reads the
 * results through them afterwards. signIn fills the form, clicks, and waits for the first visible
 * outcome. assertStarted then takes started intents off the application's queue in launch order.
 * Fingerprint and biometric tests set up the shadow FingerprintManager, keyguard, permissions and
 * features before the activity is built.
 */
package com.calvavex.psm.Activities;

import static com.calvavex.psm.worker.TestJobs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.TestApplication;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    /**
     * Every preference helper below wraps this application, so values written here are the ones
     * LoginActivity reads and writes.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DefaultPreferences mDefaultPreferences = new DefaultPreferences(mApp);
    private final StandardDevicePreferences mStandardDevicePreferences = new StandardDevicePreferences(mApp);
    private final DeviceSettingsPreferences mDeviceSettingsPreferences = new DeviceSettingsPreferences(mApp);
    private final DepartmentSettingPreferences mDepartmentSettingPreferences = new DepartmentSettingPreferences(mApp);

    @Test
    public void goodSignInStoresWhatTheScreensReadAndOpensMainActivity() throws Exception
    {
        // Seeded true so that the false read after sign-in shows the login overwrote it.
        mDefaultPreferences.setIsServerLowerThan51(true);
        mDefaultPreferences.setSelectedDomain("CALVAVEX");
        // setup() takes the activity through create, start and resume before the form is filled.
        LoginActivity activity = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "jdoe", "scan123");

        assertStarted(MainActivity.class);
        assertTrue(activity.isFinishing());
        // No fingerprint reader: no touch-ID offer
        assertFalse(mDeviceSettingsPreferences.getDidPromptUserForTouchID());
        assertFalse(mDefaultPreferences.getIsServerLowerThan51());
        // A refused sign-in leaves the token null (see aWrongPassword…), so a non-empty token
        // marks a completed login.
        assertFalse(mDefaultPreferences.getAuthenticationToken().isEmpty());
        assertEquals("jdoe", mDefaultPreferences.getUsername());
        assertEquals("scan123", mDefaultPreferences.getPassword());
        // The user ID, departments and the settings below are not typed anywhere, so they can only
        // come from the server's replies.
        assertEquals("101", mDefaultPreferences.getUserID());
        assertEquals(2, mDepartmentSettingPreferences.getDepartments().length);
        // With two departments returned, the selected one is also the department whose AE title is
        // stored on the next line.
        assertEquals("Dermatology", mDepartmentSettingPreferences.getSelectedDepartment());
        assertEquals("DERM_SCAN", mDepartmentSettingPreferences.getAETitle());
        assertEquals(3, mDefaultPreferences.getNumberOfMaxRetries());
        assertEquals(1, mDefaultPreferences.getDeviceList().length);
        assertEquals("PACS", mDefaultPreferences.getLookupQuerySource());
        assertEquals("QUERY_PACS", mDefaultPreferences.getLookupValue());
        // Each body-map region keeps its own array, and the order of entries matters to
        // assertArrayEquals.
        assertArrayEquals(new String[] {"Face", "Scalp", "Neck"}, mDefaultPreferences.getBodyMapHeadArray());
        assertArrayEquals(new String[] {"Elbow", "Hand", "Thumb", "Palm"}, mDefaultPreferences.getBodyMapArmArray());
        assertArrayEquals(new String[] {"Knee", "Foot", "Heel", "Toe"}, mDefaultPreferences.getBodyMapLegArray());
        assertArrayEquals(new String[] {"Chest", "Upper Back"}, mDefaultPreferences.getBodyMapUpperTorsoArray());
        assertArrayEquals(new String[] {"Abdomen", "Lower Back"}, mDefaultPreferences.getBodyMapLowerTorsoArray());
    }

    @Test
    public void theChosenDomainSignsInAndAUserWithoutTheDefaultDepartmentGetsHisFirst() throws Exception
    {
        // A fingerprint reader with no finger enrolled: no touch-ID offer, as with no reader at all
        fingerprintReader().setIsHardwareDetected(true);
        // Built only after the hardware flag is set, so the screen sees a reader with zero
        // enrolled fingers.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner domains = activity.findViewById(R.id.login_activity_domain_spinner);
        // The spinner fills after setup() returns, so waitFor polls until both domains are
        // present; selecting earlier would hit an empty adapter.
        assertTrue(waitFor(() -> domains.getCount() == 2));
        // Index 1 is the second domain. The selection reaches preferences through the spinner's
        // listener, and waitFor confirms that before signing in.
        domains.setSelection(1);
        assertTrue(waitFor(() -> mDefaultPreferences.getSelectedDomain().equals("NORTHWING")));

        signIn(activity, "asmith", "wound456");

        assertStarted(MainActivity.class);
        assertFalse(mDeviceSettingsPreferences.getDidPromptUserForTouchID());
        // The selected department and lookup value differ from the first test's, so they follow
        // the chosen domain and user rather than stored defaults.
        assertEquals("Wound Care", mDepartmentSettingPreferences.getSelectedDepartment());
        assertEquals("QUERY_EPIC_WS", mDefaultPreferences.getLookupValue());
    }

    @Test
    public void anEmptyFieldIsToldAndNothingIsCalled()
    {
        // signIn is not used here because no request, toast-after-reply or dialog is expected to
        // arrive later; the toasts are checked right after each click.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the username is filled, so the empty password alone triggers the credentials toast.
        setText(activity, R.id.login_activity_username_editText, "jdoe");
        activity.findViewById(R.id.login_activity_sign_in_button).performClick();
        assertEquals(activity.getString(R.string.login_activity_empty_credentials), ShadowToast.getTextOfLatestToast());

        setText(activity, R.id.login_activity_password_editText, "scan123");
        // Credentials are now complete, so clearing the server address is the only remaining empty
        // field and gives the second toast.
        setText(activity, R.id.login_activity_server_address_editText, "");
        activity.findViewById(R.id.login_activity_sign_in_button).performClick();
        assertEquals(activity.getString(R.string.login_activity_empty_server_address), ShadowToast.getTextOfLatestToast());

        // The button stays enabled and nothing starts or finishes, showing validation stops before
        // any request is made.
        assertTrue(activity.findViewById(R.id.login_activity_sign_in_button).isEnabled());
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersReasonAndStays() throws Exception
    {
        mDefaultPreferences.setSelectedDomain("CALVAVEX");
        LoginActivity activity = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "jdoe", "wrong");

        // signIn returns on any toast, so this polls until the latest toast is exactly the
        // server's reason text.
        assertTrue(waitFor(() -> "Invalid user name, password or domain.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(activity.findViewById(R.id.login_activity_sign_in_button).isEnabled());
        // The token stays null rather than empty when the server refuses the credentials.
        assertNull(mDefaultPreferences.getAuthenticationToken());
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDeepLinkWithLaunchArgsSignsInAndOpensMainActivityOnTheLaunchJob() throws Exception
    {
        // The port is the stub server's. In patientname, %5E encodes the ^ separators, and %20 in
        // department and studydesc encodes spaces.
        String launchURL = "pacsscanmobile://launch?isssl=false&serverip=127.0.0.1:" + TestApplication.server.getPort()
                + "&username=jdoe&password=scan123&domain=CALVAVEX&autoquery=true&returnurl=epichaiku://"
                + "&mrn=MRN1001&acc=ACC2001&patientname=SMITH%5EJOHN%5EA&dob=19600412&sex=M"
                + "&department=Wound%20Care&operator=nurse1&studydesc=Skin%20lesion%20photo";
        // The whole launch URL travels as the single args parameter, encoded by the stub server's
        // helper.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("pacsscanmobile://launch?args=" + StubServer.encodeLaunchArgs(launchURL)));
        // The deep-link screen sets the launch-job flag and starts LoginActivity, which the next
        // assertion consumes.
        Robolectric.buildActivity(DeepLinkActivity.class, deepLink).setup();
        assertTrue(mDefaultPreferences.getIsLaunchJob());
        Intent login = assertStarted(LoginActivity.class);

        // Built with the forwarded intent, LoginActivity signs in by itself; no field is typed and
        // no button clicked.
        Robolectric.buildActivity(LoginActivity.class, login).setup();

        assertTrue(waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null));
        assertStarted(MainActivity.class);
        assertTrue(mDefaultPreferences.getIsLaunchJob());
        assertEquals("jdoe", mDefaultPreferences.getUsername());
        MetaDataDBObject launchJob = mDefaultPreferences.getLaunchJobMetadataObject();
        assertEquals("MRN1001", launchJob.getPatientMrn());
        // Traced: SMITH%5EJOHN%5EA decodes to SMITH^JOHN^A and splits at each caret into last
        // SMITH, first JOHN, middle A.
        assertEquals("SMITH", launchJob.getPatientLastName());
        assertEquals("JOHN", launchJob.getPatientFirstName());
        assertEquals("A", launchJob.getPatientMiddleName());
        assertEquals("ACC2001", launchJob.getStudyAccession());
        assertEquals("Skin lesion photo", launchJob.getStudyDesc());
        // The MRN is also kept as the last searched MRN, the value MainActivityTest seeds for a
        // launch job's automatic lookup.
        assertEquals("MRN1001", mDefaultPreferences.getLastSearchMRN());
        assertTrue(mDefaultPreferences.getLaunchJobAllowAutoQuery());
        assertEquals("nurse1", mDefaultPreferences.getLaunchJobOperator());
        assertEquals("epichaiku://", mDefaultPreferences.getReturnURL());
        // The department named in the launch arguments is the one selected after sign-in.
        assertEquals("Wound Care", mDepartmentSettingPreferences.getSelectedDepartment());
    }

    @Test
    public void afterAnInactivityLogOffALaunchJobSignInShowsItsPatientAgain() throws Exception
    {
        mDefaultPreferences.setIsLaunchJob(true);
        // Both flags are seeded, as if the user had been logged off for inactivity during a launch
        // job.
        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
        mDefaultPreferences.setSelectedDomain("CALVAVEX");
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "jdoe", "scan123");

        assertStarted(MainActivity.class);
        // Signing in clears the inactivity flag and marks a lookup job, so the launch job's
        // patient is shown again.
        assertFalse(mDefaultPreferences.getDidAutomaticallyLogOffUserDueToInactivity());
        assertTrue(mDefaultPreferences.getIsLookupJob());
    }

    @Test
    public void theEndOfALaunchJobForgetsItsUser()
    {
        mDefaultPreferences.setUsername("jdoe");
        mDefaultPreferences.setPassword("scan123");
        // Only the extra's presence under the key "LaunchJobEnded" is set; no sign-in is
        // attempted.
        Robolectric.buildActivity(LoginActivity.class, new Intent(mApp, LoginActivity.class).putExtra("LaunchJobEnded", "LaunchJobEnded")).setup();

        // The stored credentials end as empty strings, not null.
        assertEquals("", mDefaultPreferences.getUsername());
        assertEquals("", mDefaultPreferences.getPassword());
    }

    @Test
    public void touchIDIsOfferedOnceAndYesKeepsTheCredentials() throws Exception
    {
        // One enrolled finger on detected hardware is what makes the touch-ID offer appear, unlike
        // the reader with none.
        fingerprintReaderWithAFingerEnrolled();
        mDefaultPreferences.setSelectedDomain("CALVAVEX");
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "jdoe", "scan123");

        // The offer is a dialog shown in place of starting MainActivity, so nothing is started
        // until it is answered.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so idling it is needed before
        // MainActivity is started.
        ShadowLooper.idleMainLooper();

        assertStarted(MainActivity.class);
        assertTrue(mDeviceSettingsPreferences.getDidPromptUserForTouchID());
        assertTrue(mDeviceSettingsPreferences.getTouchIDEnabled());
        // The typed credentials are copied into the device-wide store that fingerprint sign-in
        // later reads.
        assertEquals("jdoe", mStandardDevicePreferences.getFingerprintUsername());
        assertEquals("scan123", mStandardDevicePreferences.getFingerprintPassword());
    }

    @Test
    public void fingerprintSuccessSignsInWithTheKeptCredentials() throws Exception
    {
        keepCredentialsForFingerprint();
        // No fingerprint or face feature declared: no biometric prompt, the reader is used
        shadowOf(mApp).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Built after the permission is granted, with kept credentials and no biometric feature
        // declared.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The shadow invokes the success callback; idling the main looper lets the activity act on
        // it.
        fingerprintReader().authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Success does not sign in directly. It finishes this screen and restarts LoginActivity
        // with the marker extra.
        Intent fingerprintSignIn = assertStarted(LoginActivity.class);
        assertTrue(fingerprintSignIn.hasExtra("fingerPrintActivated"));

        // The restarted screen signs in with the kept credentials, with no typing, then starts
        // MainActivity.
        Robolectric.buildActivity(LoginActivity.class, fingerprintSignIn).setup();
        assertTrue(waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null));
        assertStarted(MainActivity.class);
        assertEquals("jdoe", mDefaultPreferences.getUsername());
        assertFalse(mDefaultPreferences.getAuthenticationToken().isEmpty());
    }

    @Test
    public void aBiometricPromptSuccessReopensTheScreenAsTheFingerprintDoes()
    {
        keepCredentialsForFingerprint();
        // Declaring the fingerprint feature makes the screen use the biometric prompt instead of
        // the reader.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Completes the current prompt session successfully; the result then mirrors the reader
        // path, a finish plus a marked restart.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertTrue(assertStarted(LoginActivity.class).hasExtra("fingerPrintActivated"));
    }

    private ShadowFingerprintManager fingerprintReader()
    {
        // The shadow of the application's fingerprint service, so settings made on it apply to the
        // manager the activity obtains from the same application.
        return Shadow.extract(mApp.getSystemService(FingerprintManager.class));
    }

    private void fingerprintReaderWithAFingerEnrolled()
    {
        fingerprintReader().setIsHardwareDetected(true);
        // Enrolls exactly one fingerprint.
        fingerprintReader().setDefaultFingerprints(1);
    }

    private void keepCredentialsForFingerprint()
    {
        fingerprintReaderWithAFingerEnrolled();
        // As on a device: a finger enrolled means a secure lock screen; USE_BIOMETRIC is granted at install
        shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        // Touch ID is on and the offer counts as already made, so sign-in goes straight on without
        // the dialog.
        mDeviceSettingsPreferences.setTouchIDEnabled(true);
        mDeviceSettingsPreferences.setDidPromptUserForTouchID(true);
        mStandardDevicePreferences.setFingerprintUsername("jdoe");
        mStandardDevicePreferences.setFingerprintPassword("scan123");
        // A domain must be selected for the kept credentials to sign in against the stub server.
        mDefaultPreferences.setSelectedDomain("CALVAVEX");
    }

    private LoginActivity signIn(LoginActivity activity, String username, String password) throws InterruptedException
    {
        setText(activity, R.id.login_activity_username_editText, username);
        setText(activity, R.id.login_activity_password_editText, password);
        activity.findViewById(R.id.login_activity_sign_in_button).performClick();
        // Returns on the first of three outcomes: a started activity, any toast, or a dialog.
        // peekNextStartedActivity leaves the intent queued for assertStarted.
        assertTrue(waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0
                || ShadowAlertDialog.getLatestAlertDialog() != null));
        return activity;
    }

    private static void setText(LoginActivity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Intent assertStarted(Class<?> activityClass)
    {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through
        // launches in order.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        // Compares only the target class name, not extras, which callers check on the returned
        // intent.
        assertEquals(activityClass.getName(), started.getComponent().getClassName());
        return started;
    }
}
