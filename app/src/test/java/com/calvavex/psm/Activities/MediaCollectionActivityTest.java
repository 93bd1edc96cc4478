/*
 * Exercises the media collection screen against the three-item job that ReviewJob.create builds
 * and makes current. A fresh activity is built for each test after that job exists. The tests
 * cover grid order and the tap into photo review, Send handing off to job status, cancellation
 * removing the job's rows and folder, and the two-minute idle log-off.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MediaDBObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaCollectionActivityTest
{
    String[] mIds;
    MediaCollectionActivity mActivity;

    @Before
    public void setUp() throws Exception
    {
        // The job has to exist and be current before the activity is built, because the grid is
        // checked right after setup with no further idling.
        mIds = ReviewJob.create();
        mActivity = Robolectric.buildActivity(MediaCollectionActivity.class).setup().get();
    }

    @Test
    public void listsTheJobsMediaInMediaNumberOrderAndATapReviewsThatItem()
    {
        assertEquals(3, mActivity.mGridView.getCount());
        for (int position = 0; position < 3; position++)
        {
            // The rows were stored video first (number 3, then 1 and 2), so matching mIds position
            // by position shows the grid sorts by MediaNumber rather than by insertion order.
            assertEquals(mIds[position], ((MediaDBObject) mActivity.mGridView.getItemAtPosition(position)).getID());
        }

        // Tapping index 1, the second photo, must open review on that same index; the counter is
        // one-based, so index 1 reads as 2 of 3.
        mActivity.mGridView.performItemClick(mActivity.mGridView.getChildAt(1), 1, 1);
        PhotoReviewActivity review = ReviewJob.next(mActivity, PhotoReviewActivity.class);
        assertEquals(1, review.mViewPager.getCurrentItem());
        assertEquals("Photo 2 of 3", review.mediaCounterTextView.getText().toString());
    }

    @Test
    public void sendMarksTheJobReadyAndOpensJobStatus()
    {
        mActivity.mSendButton.performClick();

        assertEquals("JOB_READY", PACSScanMobileApp.getJobManager().getJob(ReviewJob.jobID).getStatus());
        assertEquals(3, PACSScanMobileApp.getJobManager().getJob(ReviewJob.jobID).getTotalCount());
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(JobStatusActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void cancellingTheJobRemovesItAndItsMedia()
    {
        mActivity.mCancelJobButton.performClick();
        // Cancel only asks for confirmation; the job, its media rows and its folder are gone only
        // after the positive button is pressed and the looper idled.
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);

        assertNull(PACSScanMobileApp.getJobManager().getJob(ReviewJob.jobID));
        assertNull(PACSScanMobileApp.getJobManager().getMediaObjects(ReviewJob.jobID));
        // This is the job's media folder, where create wrote the video file, so the delete covers
        // files as well as rows.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "PSM_Job_Media/" + ReviewJob.jobID).exists());
        assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoIdleMinutesLogOffAndMarkALaunchJob()
    {
        DefaultPreferences preferences = new DefaultPreferences(RuntimeEnvironment.getApplication());
        // The launch-job flag is set before time passes, so the log-off has a launch job to
        // record; idling the main looper for two minutes fires the inactivity timer without a real
        // wait.
        preferences.setIsLaunchJob(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preferences.getDidLogOffLaunchJobFromMediaCollectionActivity());
    }
}
