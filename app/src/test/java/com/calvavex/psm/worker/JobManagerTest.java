/*
 * Runs JobManager end to end against TestApplication.server: a job built by TestJobs.newJob is set
 * to JOB_READY, and each test polls until JobManager has sent it, retried it or given up on it.
 * Each test steers the server with setRefuseMetadata or failNextMediaPosts, and tearDown resets
 * both so the next test meets a normally answering server. setUp sets the retry interval to 0 so
 * retries do not wait between attempts. Server job IDs are compared with a snapshot taken before
 * the job is made, so only the uploads made for this job are counted.
 */
package com.calvavex.psm.worker;

import static com.calvavex.psm.worker.TestJobs.mediaFolder;
import static com.calvavex.psm.worker.TestJobs.status;
import static com.calvavex.psm.worker.TestJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.TestApplication;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JobManagerTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The app's shared JobManager; tests drive it through updateJobStatus and read jobs back
     * through getJob.
     */
    private final JobManager mJobManager = PACSScanMobileApp.getJobManager();

    @Before
    public void setUp()
    {
        new DefaultPreferences(mContext).setRetryInterval(0);
    }

    @After
    public void tearDown()
    {
        TestApplication.server.setRefuseMetadata(false);
        TestApplication.server.failNextMediaPosts(0);
    }

    @Test
    public void aReadyJobSendsItsMetadataAndMedia() throws Exception
    {
        Set<String> before = TestApplication.server.getJobIds();
        String jobId = TestJobs.newJob("SMITH^JOHN");

        mJobManager.updateJobStatus(jobId, "JOB_READY");

        // The wait is on the job's media folder being deleted once the job is sent; the status is
        // then SENDING_MEDIA_COMPLETE.
        assertTrue(waitFor(() -> !mediaFolder(jobId).exists()));
        assertEquals("SENDING_MEDIA_COMPLETE", status(jobId));
        // The foreground service is kept while the job sends.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent stopped = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(ForegroundService.class.getName(), stopped.getComponent().getClassName());
        Set<String> serverJobs = TestApplication.server.getJobIds();
        // Removing the snapshot leaves only uploads made for this job, and exactly one is
        // expected.
        serverJobs.removeAll(before);
        assertEquals(1, serverJobs.size());
        String serverJob = serverJobs.iterator().next();
        // newJob splits SMITH^JOHN at the caret, so the last name sent is SMITH.
        assertEquals("SMITH", TestApplication.server.getMetadata(serverJob).get("patient_last_name"));
        // Each item is kept, though both photos have one file name, and a body part's "|" is taken.
        Map<Integer, StubServer.MediaItem> items = TestApplication.server.getMediaItems(serverJob);
        assertEquals(Set.of(1, 2, 3), items.keySet());
        assertEquals("1767268800000.jpg", items.get(2).fileName());
        assertEquals("Right Arm|Forearm", items.get(1).bodyPart());
        // The video goes up under clip.mp4, the name newJob gave it, not under its full file path.
        assertEquals("clip.mp4", items.get(3).fileName());
        JobDBObject job = mJobManager.getJob(jobId);
        // Three sent and none failed, one per media item.
        assertEquals(3, job.getSentCount());
        assertEquals(0, job.getFailedCount());
    }

    @Test
    public void refusedMetadataEndsInErrorAfterTheSetRetries() throws Exception
    {
        // Two retries are allowed; with every metadata post refused, the job ends once they are
        // used.
        new DefaultPreferences(mContext).setNumberOfMaxRetires(2);
        TestApplication.server.setRefuseMetadata(true);
        Set<String> before = TestApplication.server.getJobIds();
        String jobId = TestJobs.newJob("SMITH^JOHN");

        mJobManager.updateJobStatus(jobId, "JOB_READY");

        // The service is stopped once the retries are spent.
        assertTrue(waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null));
        JobDBObject job = mJobManager.getJob(jobId);
        assertEquals("SENDING_METADATA_ERROR", job.getStatus());
        assertEquals(2, job.getRetryCount());
        // The failed count equals the job's three media items.
        assertEquals(3, job.getFailedCount());
        // No job is added on the server because every metadata post was refused.
        assertEquals(before, TestApplication.server.getJobIds());
    }

    @Test
    public void aFailedMediaItemRestartsTheJobOnTheServer() throws Exception
    {
        // Only the first media post fails; the server accepts the posts after it.
        TestApplication.server.failNextMediaPosts(1);
        Set<String> before = TestApplication.server.getJobIds();
        String jobId = TestJobs.newJob("SMITH^JOHN");

        mJobManager.updateJobStatus(jobId, "JOB_READY");

        assertTrue(waitFor(() -> "SENDING_MEDIA_COMPLETE".equals(status(jobId))));
        Set<String> serverJobs = TestApplication.server.getJobIds();
        serverJobs.removeAll(before);
        // The failed upload was deleted on the server and sent again from its metadata.
        assertEquals(1, serverJobs.size());
        assertEquals(3, TestApplication.server.getMediaItems(serverJobs.iterator().next()).size());
        JobDBObject job = mJobManager.getJob(jobId);
        // One retry was used, after which all three items reached a single server job with none
        // failed.
        assertEquals(1, job.getRetryCount());
        assertEquals(3, job.getSentCount());
        assertEquals(0, job.getFailedCount());
    }

    @Test
    public void aFinishedJobLeavesOnlyItselfOffTheQueue() throws Exception
    {
        String first = TestJobs.newJob("SMITH^JOHN");
        mJobManager.updateJobStatus(first, "JOB_READY");
        // The second job is made only once the first is in SENDING_MEDIA, so it has to wait in the
        // queue.
        assertTrue(waitFor(() -> "SENDING_MEDIA".equals(status(first))));
        String waiting = TestJobs.newJob("GARCIA^LUIS");

        assertTrue(waitFor(() -> !mediaFolder(first).exists()));
        // Once the first job's folder is gone, the waiting job must still be in JobQueue, so
        // finishing a job removes only its own entry.
        assertTrue(waitFor(() -> JobQueue.getInstance(mContext).get(waiting) != null));
    }
}
