/*
 * Exercises MainActivity and PatientLookupActivity after a signed-in setup. The tests cover
 * stub-server lookups, filling the form from a chosen study, storing a capture job with its
 * metadata, choosing the capture screen, editing a patient from video capture, and the inactivity
 * log off. Main-thread work only runs when settle advances the main looper by 50 ms, so each
 * helper settles after an action whose effect is posted. lookup also sleeps between settles while
 * the Lookup button stays disabled, waiting for a reply that arrives later. Results are read off
 * each activity's shadow queue of started intents, which getNextStartedActivity drains one at a
 * time.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.Patient;
import com.calvavex.psm.models.Study;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MetaDataDBObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    Context mContext;
    /**
     * Wraps the same application as the screens, so tests set lookup sources and flags here before
     * building them.
     */
    DefaultPreferences mPreferences;

    @Before
    public void signIn() throws Exception
    {
        mContext = RuntimeEnvironment.getApplication();
        SignedIn.asJdoe(mContext);
        // Created after the signed-in setup, so it reads the state that setup left.
        mPreferences = new DefaultPreferences(mContext);
    }

    private static void settle()
    {
        // Runs every main-looper task due within the next 50 ms of simulated time, including short
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static MainActivity startMain(Intent intent)
    {
        // A null intent is allowed; Robolectric then builds a default one for the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    static EditText patientRow(MainActivity main, int position)
    {
        // position is an adapter index such as MainActivity.MRN. The row must be laid out, since
        // findViewHolderForAdapterPosition returns null otherwise.
        return ((RecyclerView) main.findViewById(R.id.main_activity_patient_info_recycler_view))
                .findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.patient_info_value_label);
    }

    private static EditText studyRow(MainActivity main, int position)
    {
        return ((RecyclerView) main.findViewById(R.id.main_activity_study_recycler_view))
                .findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main_activity_study_value);
    }

    // Taps Lookup and waits, 10 s at most, for the answer on the main thread
    static Intent lookup(MainActivity main) throws InterruptedException
    {
        View button = main.findViewById(R.id.main_activity_lookup_button);
        button.performClick();
        // At most 200 rounds of 50 ms, which is 10 s. The button is disabled while the lookup runs
        // and re-enabled once its answer is handled.
        for (int i = 0; i < 200 && !button.isEnabled(); i++)
        {
            Thread.sleep(50);
            settle();
        }
        assertTrue(button.isEnabled());
        // Null when the lookup started nothing, as with no match or a failed query; otherwise the
        // results intent.
        return shadowOf(main).getNextStartedActivity();
    }

    private static PatientLookupActivity showResults(Intent intent)
    {
        // The started intent must target the results screen before it is built from it.
        assertEquals(PatientLookupActivity.class.getName(), intent.getComponent().getClassName());
        PatientLookupActivity lookup = Robolectric.buildActivity(PatientLookupActivity.class, intent).setup().get();
        settle();
        return lookup;
    }

    // Looks up by what is typed in one patient row and lists the results in PatientLookupActivity
    private static ExpandableListAdapter lookupResults(int position, String typed) throws InterruptedException
    {
        MainActivity main = startMain(null);
        patientRow(main, position).setText(typed);
        return ((ExpandableListView) showResults(lookup(main)).findViewById(R.id.patient_lookup_expandable_view)).getExpandableListAdapter();
    }

    // Picks the patient's newest study in PatientLookupActivity and hands MainActivity the return
    static void chooseStudy(MainActivity main, Intent lookupIntent)
    {
        PatientLookupActivity lookup = showResults(lookupIntent);
        ExpandableListView list = lookup.findViewById(R.id.patient_lookup_expandable_view);
        // The packed position of group 0, child 0 is turned into a flat list index. Since children
        // are listed newest first, that index is the first patient's newest study.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertTrue(lookup.isFinishing());
        // Robolectric does not deliver results by itself. MainActivity is handed RESULT_CANCELED
        // with no data, yet the form fills, so the choice reaches it some other way than the
        // result intent.
        shadowOf(main).receiveResult(lookupIntent, Activity.RESULT_CANCELED, null);
        settle();
    }

    private static String dialogMessage()
    {
        // Reads the latest alert's message, which the refusal tests compare against string
        // resources.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aLookupByNameListsTheMatchingPatientsSorted() throws Exception
    {
        ExpandableListAdapter results = lookupResults(MainActivity.LAST_NAME, "smith");

        // Both patients whose names match "smith" are listed, SMITH^JOHN^A before SMITHSON^MARY.
        assertEquals(2, results.getGroupCount());
        assertEquals("SMITH^JOHN^A", ((Patient) results.getGroup(0)).getName());
        assertEquals("SMITHSON^MARY", ((Patient) results.getGroup(1)).getName());
    }

    @Test
    public void aLookupByMrnListsThatPatientsStudiesNewestFirst() throws Exception
    {
        ExpandableListAdapter results = lookupResults(MainActivity.MRN, "MRN1003");

        assertEquals(1, results.getGroupCount());
        assertEquals("GARCIA^LUIS", ((Patient) results.getGroup(0)).getName());
        // Children of the single group come in accession order 2006, 2005, 2004, newest first.
        assertEquals("ACC2006", ((Study) results.getChild(0, 0)).getAcc());
        assertEquals("ACC2005", ((Study) results.getChild(0, 1)).getAcc());
        assertEquals("ACC2004", ((Study) results.getChild(0, 2)).getAcc());
    }

    @Test
    public void anEpicLookupWithNoStudyTodayListsTheTwoNewest() throws Exception
    {
        // With this query source set, a patient without a study today lists only his two newest
        // studies, not all three.
        mPreferences.setLookupQuerySource("Epic");
        ExpandableListAdapter results = lookupResults(MainActivity.MRN, "MRN1003");

        assertEquals(2, results.getChildrenCount(0));
        assertEquals("ACC2006", ((Study) results.getChild(0, 0)).getAcc());
        assertEquals("ACC2005", ((Study) results.getChild(0, 1)).getAcc());
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void choosingAStudyFillsTheForm() throws Exception
    {
        MainActivity main = startMain(null);
        patientRow(main, MainActivity.MRN).setText("MRN1001");
        chooseStudy(main, lookup(main));

        // Chosen values appear as hints, not text; the MRN field's typed text is cleared to empty.
        assertEquals("SMITH", patientRow(main, MainActivity.LAST_NAME).getHint().toString());
        assertEquals("JOHN", patientRow(main, MainActivity.FIRST_NAME).getHint().toString());
        assertEquals("A", patientRow(main, MainActivity.MIDDLE_NAME).getHint().toString());
        assertEquals("MRN1001", patientRow(main, MainActivity.MRN).getHint().toString());
        // The date is shown as MM/dd/yyyy, while the stored metadata keeps yyyyMMdd, as 19881009
        // in the next test.
        assertEquals("04/12/1960", patientRow(main, MainActivity.DOB).getHint().toString());
        assertEquals("", patientRow(main, MainActivity.MRN).getText().toString());
        // ACC2002 is the newest study of MRN1001, the one chooseStudy picks.
        assertEquals("ACC2002", studyRow(main, MainActivity.ACCESSION).getHint().toString());
        assertEquals("Lesion follow-up", studyRow(main, MainActivity.STUDY_DESCRIPTION).getHint().toString());
    }

    @Test
    public void startingCaptureStoresTheJobWithItsMetadataAndOpensTheCamera() throws Exception
    {
        MainActivity main = startMain(null);
        patientRow(main, MainActivity.MRN).setText("MRN1003");
        chooseStudy(main, lookup(main));
        ((Spinner) main.findViewById(R.id.main_activity_series_description_spinner)).setSelection(1);
        // The spinner listener runs only once the looper is settled, before capture is started.
        settle();

        main.findViewById(R.id.main_activity_start_capture_button).performClick();

        // Starting capture stores exactly one job, in the JOB_CREATED state.
        List<JobDBObject> jobs = PACSScanMobileApp.getJobManager().getJobList();
        assertEquals(1, jobs.size());
        JobDBObject job = jobs.get(0);
        assertEquals("JOB_CREATED", job.getStatus());
        // The patient name is stored as "LAST, FIRST", here from GARCIA^LUIS.
        assertEquals("GARCIA, LUIS", job.getPatientName());
        assertEquals(job.getID(), mPreferences.getCurrentJobID());
        MetaDataDBObject metaData = new RealmDBWrapper(mContext).readMetaDataObject(job.getID());
        assertEquals("MRN1003", metaData.getPatientMrn());
        assertEquals("19881009", metaData.getPatientDob());
        assertEquals("ACC2006", metaData.getStudyAccession());
        assertEquals("1.2.826.0.1.3680043.10.1.2006", metaData.getStudyUid());
        // Spinner index 1 maps to "Lesion"; in a later test index 2 maps to "Rash".
        assertEquals("Lesion", metaData.getSeriesDesc());
        // An unchecked confidential box gives "Normal"; a checked one gives "Restricted".
        assertEquals("Normal", metaData.getConfidentialityCode());
        assertEquals("Dermatology", metaData.getDepartmentName());
        assertEquals("Main Archive", metaData.getDestinationArchive());
        assertEquals("XC", metaData.getModality());
        assertEquals("jdoe", metaData.getSubmittedBy());
        // In Photo mode with images allowed, capture opens CameraActivity.
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCaptureScreenFollowsTheCaptureModeAndWhatTheDeviceMayDo() throws Exception
    {
        DeviceSettingsPreferences device = new DeviceSettingsPreferences(mContext);
        StandardDevicePreferences standard = new StandardDevicePreferences(mContext);
        MainActivity main = startMain(null);
        // A last name alone is enough to start capture without any lookup.
        patientRow(main, MainActivity.LAST_NAME).setText("DOE");
        View start = main.findViewById(R.id.main_activity_start_capture_button);

        // Traced: Video mode opens video capture. Video disallowed falls back to the camera even
        // in Video mode. Photo mode with images disallowed opens video capture. Each click's
        // intent is consumed before the next one.
        standard.setCaptureMode("Video");
        start.performClick();
        assertEquals(VideoCaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        device.setAllowVideo(false);
        start.performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        standard.setCaptureMode("Photo");
        device.setAllowVideo(true);
        device.setAllowImage(false);
        start.performClick();
        assertEquals(VideoCaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyLookupIsRefusedWithItsMessage() throws Exception
    {
        MainActivity main = startMain(null);

        // Clicked with every field empty.
        main.findViewById(R.id.main_activity_lookup_button).performClick();

        assertEquals(main.getString(R.string.main_activity_empty_lookup_alert_detail), dialogMessage());
        assertTrue(main.findViewById(R.id.main_activity_lookup_button).isEnabled());
        // Nothing started and the button re-enabled, showing the request was refused before any
        // lookup.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aLookupThatFindsNobodyOrFailsSaysSo() throws Exception
    {
        MainActivity main = startMain(null);
        patientRow(main, MainActivity.LAST_NAME).setText("NOBODY");
        // An unknown name starts nothing and shows the no-match alert.
        assertNull(lookup(main));
        assertEquals(main.getString(R.string.main_activity_no_match_alert_detail), dialogMessage());

        // An unknown query source makes the lookup fail; only the message's opening words are
        // fixed.
        mPreferences.setLookupQuerySource("Nowhere");
        assertNull(lookup(main));
        assertTrue(dialogMessage().startsWith("The lookup failed."));
    }

    @Test
    public void theJobTakesTheChosenSeriesDescriptionAndConfidentialityAndAForcedOneMustBeChosen() throws Exception
    {
        mPreferences.setForceSeriesDescriptionSelection(true);
        MainActivity main = startMain(null);
        patientRow(main, MainActivity.LAST_NAME).setText("DOE");

        // Forced selection with nothing chosen refuses capture; before any job exists, the job
        // list is null rather than empty.
        main.findViewById(R.id.main_activity_start_capture_button).performClick();
        assertEquals(main.getString(R.string.main_activity_series_description_alert_detail), dialogMessage());
        assertNull(PACSScanMobileApp.getJobManager().getJobList());

        ((Spinner) main.findViewById(R.id.main_activity_series_description_spinner)).setSelection(2);
        ((CheckBox) main.findViewById(R.id.main_activity_confidential_checkbox)).setChecked(true);
        // Settled so the spinner and checkbox changes reach the activity before capture is started
        // again.
        settle();
        main.findViewById(R.id.main_activity_start_capture_button).performClick();
        MetaDataDBObject metaData = new RealmDBWrapper(mContext).readMetaDataObject(mPreferences.getCurrentJobID());
        assertEquals("Rash", metaData.getSeriesDesc());
        assertEquals("Restricted", metaData.getConfidentialityCode());
        // The chosen series description and confidentiality are also remembered in preferences.
        assertEquals("Rash", mPreferences.getSeriesDescription());
        assertTrue(mPreferences.getIsConfidential());
    }

    @Test
    public void aPatientEditFromVideoCaptureChangesTheCurrentJob() throws Exception
    {
        MainActivity main = startMain(null);
        patientRow(main, MainActivity.LAST_NAME).setText("DOE");
        patientRow(main, MainActivity.FIRST_NAME).setText("JANE");
        main.findViewById(R.id.main_activity_start_capture_button).performClick();
        // Drops the capture screen's intent so it is not mistaken for anything the edit screen
        // starts.
        shadowOf(main).getNextStartedActivity();
        String jobID = mPreferences.getCurrentJobID();

        // The edit is marked by both extras, naming video capture as the screen that asked for it.
        Intent patientEdit = new Intent(mContext, MainActivity.class)
                .putExtra("PatientEdit", "patientEdit").putExtra("sourceActivity", "VideoCaptureActivity");
        MainActivity edit = startMain(patientEdit);
        // The edit screen shows the current job's values as hints.
        assertEquals("DOE", patientRow(edit, MainActivity.LAST_NAME).getHint().toString());
        patientRow(edit, MainActivity.LAST_NAME).setText("ROE");
        // In edit mode, Start capture rewrites the current job and finishes. It does not add a
        // job, change the current ID or start a screen.
        edit.findViewById(R.id.main_activity_start_capture_button).performClick();

        List<JobDBObject> jobs = PACSScanMobileApp.getJobManager().getJobList();
        assertEquals(1, jobs.size());
        assertEquals("ROE, JANE", jobs.get(0).getPatientName());
        assertEquals(jobID, mPreferences.getCurrentJobID());
        assertEquals("ROE", new RealmDBWrapper(mContext).readMetaDataObject(jobID).getPatientLastName());
        assertTrue(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void aLaunchJobLooksItsPatientUpByItself() throws Exception
    {
        mPreferences.setIsLaunchJob(true);
        mPreferences.setLaunchJobAllowAutoQuery(true);
        // A launch job with auto query and a remembered MRN makes MainActivity look up by itself.
        mPreferences.setLastSearchMRN("MRN1004");
        // Built directly rather than with startMain, so the automatic lookup starts during setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same 10 s poll as lookup, waiting for the automatic lookup's reply to re-enable the
        // button.
        for (int i = 0; i < 200 && !main.findViewById(R.id.main_activity_lookup_button).isEnabled(); i++)
        {
            Thread.sleep(50);
            settle();
        }

        // The results intent comes from the automatic lookup, not a click.
        chooseStudy(main, shadowOf(main).getNextStartedActivity());

        // The chosen study updates the launch job's metadata as well as the form.
        assertEquals("NGUYEN", mPreferences.getLaunchJobMetadataObject().getPatientLastName());
        assertEquals("NGUYEN", patientRow(main, MainActivity.LAST_NAME).getHint().toString());
        assertEquals("ACC2007", studyRow(main, MainActivity.ACCESSION).getHint().toString());
    }

    @Test
    public void jobStatusOpensFromTheMainScreen()
    {
        MainActivity main = startMain(null);
        main.findViewById(R.id.main_activity_job_status_button).performClick();
        assertEquals(JobStatusActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoMinutesWithoutATouchLogOffUnlessLoginPersists()
    {
        DeviceSettingsPreferences device = new DeviceSettingsPreferences(mContext);
        device.setAllowPersistentLogin(true);
        MainActivity main = startMain(null);
        // With persistent login allowed, two idle minutes start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(main).getNextStartedActivity());

        device.setAllowPersistentLogin(false);
        // Persistent login is off and interaction restarts the countdown. Nothing at 119 s,
        // LoginActivity at 120 s, so the log off falls within the window from 119 to 120 s after
        // the last touch.
        main.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the lookup results screen logs off the same way
        PatientLookupActivity lookup = Robolectric.buildActivity(PatientLookupActivity.class).setup().get();
        // A results screen built with no intent also logs off to LoginActivity after two idle
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(lookup).getNextStartedActivity().getComponent().getClassName());
    }
}
