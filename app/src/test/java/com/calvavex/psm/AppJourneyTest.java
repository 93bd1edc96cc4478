/*
 * Drives the app's screens under Robolectric the way a user would: each step clicks a button,
 * takes the intent the current activity started, checks its target class in next and builds that
 * activity from the intent. Both tests share signIn and sendOnePhoto. sendOnePhoto compares the
 * StubServer's job IDs before and after the send, so only this send's job is checked even though
 * TestApplication keeps one server for all tests. Waits go through waitFor because the domain
 * list, lookup screen, sign-in and upload status are not ready when a click returns.
 */
package com.calvavex.psm;

import static com.calvavex.psm.worker.TestJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Activities.CameraActivity;
import com.calvavex.psm.Activities.CameraActivityTest;
import com.calvavex.psm.Activities.JobStatusActivity;
import com.calvavex.psm.Activities.LoginActivity;
import com.calvavex.psm.Activities.MainActivity;
import com.calvavex.psm.Activities.MediaCollectionActivity;
import com.calvavex.psm.Activities.PatientLookupActivity;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.Study;
import com.calvavex.psm.worker.TestJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.Set;

/**
 * The screens as the app joins them, each opened from the intent the one before started: sign-in,
 * the main screen, capture, the media collection and job status, and the upload reaching the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class AppJourneyTest
{
    @Test
    public void aLookedUpPatientsPhotoReachesTheServer()
    {
        MainActivity main = signIn();
        // Row 3 is the field the upload later reports as patient_mrn, and the lookup searches by
        // it.
        patientRow(main, 3).setText("MRN1001");
        main.findViewById(R.id.main_activity_lookup_button).performClick();
        // The lookup screen is started asynchronously, so this polls with peek. Peek leaves the
        // intent queued for the get on the next line.
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent lookupIntent = shadowOf(main).getNextStartedActivity();
        PatientLookupActivity lookup = Robolectric.buildActivity(PatientLookupActivity.class, lookupIntent).setup().get();
        ExpandableListView list = lookup.findViewById(R.id.patient_lookup_expandable_view);
        // Keeps the first study of the first patient so its accession can be matched against the
        // uploaded metadata.
        String accession = ((Study) list.getExpandableListAdapter().getChild(0, 0)).getAcc();
        // performItemClick takes a flat row index, so the packed group 0 / child 0 pair is first
        // turned into the list's flat position.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertTrue(lookup.isFinishing());
        // Activities built separately do not pass results to each other, so the lookup's result
        // code and intent are handed to the main screen by hand, as the system would.
        shadowOf(main).receiveResult(lookupIntent, shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
        // Runs the UI work posted by the result handler before the row is read.
        ShadowLooper.idleMainLooper();
        // The found patient's last name shows as the row's hint, not its text.
        assertEquals("SMITH", patientRow(main, 0).getHint().toString());

        Map<String, String> metadata = sendOnePhoto(main);
        assertEquals("MRN1001", metadata.get("patient_mrn"));
        assertEquals(accession, metadata.get("study_accession"));
    }

    @Test
    public void aTypedPatientsPhotoReachesTheServer()
    {
        MainActivity main = signIn();
        // With no lookup, rows 0 and 3 are typed directly and go out as patient_last_name and
        // patient_mrn.
        patientRow(main, 0).setText("DOE");
        patientRow(main, 1).setText("JANE");
        patientRow(main, 3).setText("MRN9009");

        Map<String, String> metadata = sendOnePhoto(main);
        assertEquals("MRN9009", metadata.get("patient_mrn"));
        assertEquals("DOE", metadata.get("patient_last_name"));
    }

    /** The device's and user's part: camera allowed, jdoe's credentials typed, Sign In tapped. */
    private static MainActivity signIn()
    {
        // Granted up front so the app finds the camera permission already held when capture opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner domains = login.findViewById(R.id.login_activity_domain_spinner);
        // The domain spinner fills asynchronously, so this waits for both entries before selecting
        // the first.
        assertTrue(waitFor(() -> domains.getCount() == 2));
        domains.setSelection(0);
        ((EditText) login.findViewById(R.id.login_activity_username_editText)).setText("jdoe");
        ((EditText) login.findViewById(R.id.login_activity_password_editText)).setText("scan123");
        login.findViewById(R.id.login_activity_sign_in_button).performClick();
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        return next(login, MainActivity.class);
    }

    /** Start Capture, one photo, Next, Send; returns the metadata the stand-in got with the photo. */
    private static Map<String, String> sendOnePhoto(MainActivity main)
    {
        Set<String> before = TestApplication.server.getJobIds();
        main.findViewById(R.id.main_activity_start_capture_button).performClick();
        CameraActivity camera = next(main, CameraActivity.class);
        camera.findViewById(R.id.camera_activity_capture_image_button).performClick();
        camera.findViewById(R.id.camera_activity_next_button).performClick();
        MediaCollectionActivity collection = next(camera, MediaCollectionActivity.class);
        // Exactly one captured photo must reach the collection grid.
        assertEquals(1, ((GridView) collection.findViewById(R.id.media_collection_activity_grid_view)).getCount());
        collection.findViewById(R.id.media_collection_activity_send_button).performClick();
        next(collection, JobStatusActivity.class);

        // TestApplication resets JobManager and deletes stored jobs for each test, so index 0 is
        // the job this send created.
        String jobId = PACSScanMobileApp.getJobManager().getJobList().get(0).getID();
        assertTrue(waitFor(() -> "SENDING_MEDIA_COMPLETE".equals(TestJobs.status(jobId))));
        Set<String> serverJobs = TestApplication.server.getJobIds();
        // Leaves only the IDs that appeared during this send, and exactly one must remain.
        serverJobs.removeAll(before);
        assertEquals(1, serverJobs.size());
        String serverJob = serverJobs.iterator().next();
        assertEquals(1, TestApplication.server.getMediaItems(serverJob).size());
        return TestApplication.server.getMetadata(serverJob);
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows not laid out, so the positions used
     * must be on screen.
     */
    private static EditText patientRow(MainActivity main, int position)
    {
        return ((RecyclerView) main.findViewById(R.id.main_activity_patient_info_recycler_view))
                .findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.patient_info_value_label);
    }

    /** The activity the given one started, checked for its class and brought up. */
    private static <T extends Activity> T next(Activity from, Class<T> type)
    {
        // getNextStartedActivity takes the intent off the queue, so each call consumes exactly one
        // started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
