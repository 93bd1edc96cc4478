/*
 * Robolectric tests of the job status screen against the TestApplication server. They cover the
 * list rows, Clear All, retrying one job and all jobs, swiping a job away, finishing a launch job,
 * and a session that cannot be renewed. Jobs are made with TestJobs and sent by setting JOB_READY
 * on the app's JobManager. The sends finish asynchronously, so sentJob, failedJob and the tests
 * wait on them through waitFor. The retry interval is zeroed before each test, and the server's
 * metadata refusal is cleared after each test.
 */
package com.calvavex.psm.Activities;

import static com.calvavex.psm.worker.TestJobs.mediaFolder;
import static com.calvavex.psm.worker.TestJobs.status;
import static com.calvavex.psm.worker.TestJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.TestApplication;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.worker.JobManager;
import com.calvavex.psm.worker.TestJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JobStatusActivityTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final JobManager mJobManager = PACSScanMobileApp.getJobManager();
    private final DefaultPreferences mPreferences = new DefaultPreferences(mContext);

    @Before
    public void setUp()
    {
        // A retry interval of 0 keeps failed sends from waiting between attempts.
        mPreferences.setRetryInterval(0);
    }

    @After
    public void tearDown()
    {
        // failedJob leaves the server refusing metadata; clearing that here keeps it out of the
        // next test.
        TestApplication.server.setRefuseMetadata(false);
    }

    @Test
    public void listsTheJobsAndClearAllRemovesTheSentOnes() throws Exception
    {
        String sent = sentJob("SMITH^JOHN");
        String failed = failedJob("GARCIA^LUIS");
        JobStatusActivity activity = Robolectric.buildActivity(JobStatusActivity.class).setup().get();

        // Each row reads "name state sent/total". The sent job shows Sent 3/3, and the failed one
        // shows Retry with 0 of 3 sent.
        assertEquals(List.of("SMITH^JOHN Sent 3/3", "GARCIA^LUIS Retry 0/3"), rows(activity));

        Shadows.shadowOf(activity).clickMenuItem(R.id.job_status_activity_clear_all_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the confirmation.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Clear All deletes only the sent job. The failed job keeps its error status, and the
        // screen starts itself again.
        assertNull(mJobManager.getJob(sent));
        assertEquals("SENDING_METADATA_ERROR", status(failed));
        Intent restarted = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(JobStatusActivity.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void retryOnAFailedJobSendsItAgain() throws Exception
    {
        String failed = failedJob("GARCIA^LUIS");
        // Refusal is turned off so the retry can succeed, and the server's job ids are kept
        // beforehand so the new upload can be picked out.
        TestApplication.server.setRefuseMetadata(false);
        Set<String> before = TestApplication.server.getJobIds();
        // Gives the networks type names, as a device's have, before the screen opens.
        nameTheNetworks();
        JobStatusActivity activity = Robolectric.buildActivity(JobStatusActivity.class).setup().get();

        // Tapping the failed job's row sends it again.
        recycler(activity).findViewHolderForAdapterPosition(0).itemView.performClick();

        // The job's media folder is gone once the send has finished.
        assertTrue(waitFor(() -> !mediaFolder(failed).exists()));
        assertEquals("SENDING_MEDIA_COMPLETE", status(failed));
        Set<String> serverJobs = TestApplication.server.getJobIds();
        // Only the server job the retry added is left, and it holds the three media items.
        serverJobs.removeAll(before);
        assertEquals(1, serverJobs.size());
        assertEquals(3, TestApplication.server.getMediaItems(serverJobs.iterator().next()).size());
    }

    @Test
    public void aSwipeDeletesThatJob() throws Exception
    {
        String kept = failedJob("SMITH^JOHN");
        String swiped = failedJob("GARCIA^LUIS");
        JobStatusActivity activity = Robolectric.buildActivity(JobStatusActivity.class).setup().get();
        RecyclerView recycler = recycler(activity);
        // ItemTouchHelper keeps its callback in a private field, read here by reflection from the
        // helper attached as the recycler's first item decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);

        ((ItemTouchHelper.Callback) callback.get(recycler.getItemDecorationAt(0)))
                .onSwiped(recycler.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);

        // A left swipe on row 1 deletes only the second job, and one row remains.
        assertNull(mJobManager.getJob(swiped));
        assertEquals("SENDING_METADATA_ERROR", status(kept));
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    @Test
    public void aFinishedLaunchJobReturnsToTheCallerAndToLogin() throws Exception
    {
        // A launch job with a return URL that the package manager resolves to a caller's activity.
        mPreferences.setIsLaunchJob(true);
        mPreferences.setReturnURL("ehrapp://done");
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("ehrapp://done"));
        ResolveInfo caller = new ResolveInfo();
        caller.activityInfo = new android.content.pm.ActivityInfo();
        caller.activityInfo.packageName = "com.example.ehr";
        caller.activityInfo.name = "com.example.ehr.Main";
        Shadows.shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(back, caller);
        String jobId = TestJobs.newJob("SMITH^JOHN");
        mJobManager.updateJobStatus(jobId, "JOB_READY");
        // Waits until the job is sending media before the screen opens, so its status is shown
        // first.
        assertTrue(waitFor(() -> "SENDING_MEDIA".equals(status(jobId))));
        JobStatusActivity activity = Robolectric.buildActivity(JobStatusActivity.class).setup().get();

        // The job is finished off after its status is shown.
        assertTrue(waitFor(() -> !mPreferences.getIsLaunchJob() && !mediaFolder(jobId).exists()));

        // Latest first: the caller's return URL is opened, then the login screen.
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        // Started activities are read latest first, so login comes out before the return URL.
        Intent returned = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("ehrapp://done"), returned.getData());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login is started with the LaunchJobEnded extra.
        assertEquals("LaunchJobEnded", login.getStringExtra("LaunchJobEnded"));
    }

    @Test
    public void aScreenOpenedBeforeSendShowsTheJobOnceSent() throws Exception
    {
        String jobId = TestJobs.newJob("SMITH^JOHN");
        JobStatusActivity activity = Robolectric.buildActivity(JobStatusActivity.class).setup().get();
        // The job is not sent yet, so the list starts empty.
        assertEquals(List.of(), rows(activity));

        mJobManager.updateJobStatus(jobId, "JOB_READY");
        assertTrue(waitFor(() -> !mediaFolder(jobId).exists()));
        // Runs the main looper so the open screen can refresh its list after the send.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("SMITH^JOHN Sent 3/3"), rows(activity));
    }

    @Test
    public void retryAllSendsTheFailedJobsAgain() throws Exception
    {
        String first = failedJob("SMITH^JOHN");
        String second = failedJob("GARCIA^LUIS");
        TestApplication.server.setRefuseMetadata(false);
        // The server's job ids are kept beforehand, so the jobs added by Retry All can be counted.
        Set<String> before = TestApplication.server.getJobIds();
        nameTheNetworks();
        JobStatusActivity activity = Robolectric.buildActivity(JobStatusActivity.class).setup().get();

        // Retry All sends both failed jobs, and each becomes a new server job.
        Shadows.shadowOf(activity).clickMenuItem(R.id.job_status_activity_retry_all_button);

        assertTrue(waitFor(() -> !mediaFolder(first).exists() && !mediaFolder(second).exists()));
        assertEquals("SENDING_MEDIA_COMPLETE", status(first));
        assertEquals("SENDING_MEDIA_COMPLETE", status(second));
        Set<String> serverJobs = TestApplication.server.getJobIds();
        serverJobs.removeAll(before);
        assertEquals(2, serverJobs.size());
    }

    @Test
    public void aSessionThatCannotBeRenewedSendsTheUserToSignIn() throws Exception
    {
        // A sent job: tapping it or Retry All sends nothing, only renews the session.
        mJobManager.updateJobStatus(TestJobs.newJob("SMITH^JOHN"), "SENDING_MEDIA_COMPLETE");
        // A token the server cannot renew.
        mPreferences.setAuthenticationToken("expired");
        nameTheNetworks();
        JobStatusActivity activity = Robolectric.buildActivity(JobStatusActivity.class).setup().get();

        // A tap on a row renews the session through the list, Retry All through the screen.
        recycler(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Renewal fails asynchronously, and then a dialog titled Failed to Renew Session appears.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog fromRow = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Failed to Renew Session", Shadows.shadowOf(fromRow).getTitle().toString());
        fromRow.dismiss();
        Shadows.shadowOf(activity).clickMenuItem(R.id.job_status_activity_retry_all_button);
        // Waits for a second dialog, from Retry All. Confirming it finishes the screen and opens
        // login.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != fromRow));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Robolectric's networks (mobile data connected) have no type names; a device's do. */
    private void nameTheNetworks()
    {
        // Each network Robolectric reports gets WIFI or MOBILE as its type name, chosen by its
        // type.
        for (NetworkInfo network : mContext.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
        {
            // mTypeName is a private NetworkInfo field, so it is set through reflection.
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /**
     * A new job marked ready, returned once its media folder is gone, which means the send has
     * finished.
     */
    static String sentJob(String patientName) throws Exception
    {
        String jobId = TestJobs.newJob(patientName);
        PACSScanMobileApp.getJobManager().updateJobStatus(jobId, "JOB_READY");
        assertTrue(waitFor(() -> !mediaFolder(jobId).exists()));
        return jobId;
    }

    /** Its metadata refused until the three retries are spent. */
    static String failedJob(String patientName) throws Exception
    {
        // Refusal stays on after this returns; tearDown and the retry tests turn it off.
        TestApplication.server.setRefuseMetadata(true);
        String jobId = TestJobs.newJob(patientName);
        PACSScanMobileApp.getJobManager().updateJobStatus(jobId, "JOB_READY");
        assertTrue(waitFor(() -> PACSScanMobileApp.getJobManager().getJob(jobId).getRetryCount() == 3));
        return jobId;
    }

    private static RecyclerView recycler(JobStatusActivity activity)
    {
        return activity.findViewById(R.id.job_status_activity_recycler_view);
    }

    /** Each row as "name state sent/total". */
    private static List<String> rows(JobStatusActivity activity)
    {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler(activity);
        // Only rows the recycler has laid out as children are read, in on-screen order.
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            View row = recycler.getChildAt(i);
            rows.add(text(row, R.id.jobstatus_activity_patient_name_label) + " " + text(row, R.id.jobstatus_activity_retry_label)
                    + " " + text(row, R.id.jobstatus_activity_sent_label) + "/" + text(row, R.id.jobstatus_activity_total_label));
        }
        return rows;
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
