/*
 * Drives photo review over the shared three-item job, opened as the media collection opens it. The
 * tests cover undo of one item and Undo All back to the last saved state. They check that
 * deletions count only once Done is confirmed, that pages are rebuilt after a delete deep into a
 * long job, that a resume after every item is gone is handled, and that a video plays from its
 * page's overlay. Confirmations go through answer, which idles the main looper around the click.
 * Screens a button restarts are picked up with next.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MediaDBObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoReviewActivityTest
{
    String[] mIds;

    @Before
    public void setUp() throws Exception
    {
        mIds = ReviewJob.create();
    }

    @Test
    public void undoTakesTheItemsChangeBack()
    {
        PhotoReviewActivity review = ReviewJob.note(ReviewJob.review(0), "left forearm");

        // Undoing a single item asks for confirmation; once it is accepted, the note is gone and
        // review is started again on the same index.
        review.mUndoIndividualPhotoButton.performClick();
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("", ReviewJob.row(mIds[0]).getNote());
        PhotoReviewActivity relaunched = ReviewJob.next(review, PhotoReviewActivity.class);
        assertEquals(0, relaunched.mViewPager.getCurrentItem());
        assertTrue(ReviewJob.saveEnabled(relaunched));
    }

    @Test
    public void undoAllRestoresTheSavedState()
    {
        // "first" is saved, "second" is not
        PhotoReviewActivity review = ReviewJob.note(ReviewJob.review(0), "first");
        // Done plus a positive answer saves "first", so the later note "second" is the only
        // unsaved change and the cancel button offers Undo All.
        review.mDoneButton.performClick();
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);
        review = ReviewJob.note(ReviewJob.review(0), "second");

        assertEquals("Undo All", review.mCancelButton.getText().toString());
        review.mCancelButton.performClick();
        // Confirming Undo All restores the saved note and leaves for the media collection, which
        // next asserts as the started screen.
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("first", ReviewJob.row(mIds[0]).getNote());
        ReviewJob.next(review, MediaCollectionActivity.class);
    }

    @Test
    public void deleteThenSaveRemovesTheRow()
    {
        PhotoReviewActivity review = ReviewJob.review(1);
        // Delete alone enables save; the row, the job's media list and its total count drop from
        // three to two only after Done is confirmed.
        review.mDeleteButton.performClick();
        assertTrue(ReviewJob.saveEnabled(review));
        review.mDoneButton.performClick();
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);

        assertNull(ReviewJob.row(mIds[1]));
        assertEquals(2, PACSScanMobileApp.getJobManager().getMediaObjects(ReviewJob.jobID).size());
        assertEquals(2, PACSScanMobileApp.getJobManager().getJob(ReviewJob.jobID).getTotalCount());
        assertEquals(2, ReviewJob.next(review, MediaCollectionActivity.class).mGridView.getCount());
    }

    @Test
    public void deletionsOnEitherSideOfAnUndoAreBothSaved()
    {
        PhotoReviewActivity review = ReviewJob.review(0);
        // Deletes index 0, then undoes on the item shown after it; the relaunched review deletes
        // index 0 again. One save must keep both deletions, so two rows go and the total count
        // falls from 3 to 1.
        review.mDeleteButton.performClick();
        review.mUndoIndividualPhotoButton.performClick();
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);
        review = ReviewJob.next(review, PhotoReviewActivity.class);
        review.mDeleteButton.performClick();
        review.mDoneButton.performClick();
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);

        assertNull(ReviewJob.row(mIds[0]));
        assertNull(ReviewJob.row(mIds[1]));
        assertEquals(1, PACSScanMobileApp.getJobManager().getJob(ReviewJob.jobID).getTotalCount());
    }

    @Test
    public void deletingFarIntoALongJobRebuildsItsSampledPages()
    {
        byte[] bytes = ReviewJob.jpeg(Color.GRAY);
        // Photos numbered 4 to 103 make 103 items in all, so review(102) opens the last one.
        for (int number = 4; number <= 103; number++)
        {
            PACSScanMobileApp.getJobManager().addJobMedia(new MediaDBObject(ReviewJob.jobID, number + ".jpg", number + ".jpg", "jpg", number, "", "", bytes, null, 0, false, "", "", "", bytes));
        }
        PhotoReviewActivity review = ReviewJob.review(102);
        review.mDeleteButton.performClick();

        assertEquals(102, review.mViewPager.getAdapter().getCount());
        // a 400x300 photo is decoded at an eighth of its size
        ImageView page = review.mViewPager.findViewWithTag(101);
        // Pages are tagged with their index, so tag 101 is the page before the deleted one; a
        // width of 400 / 8 = 50 shows it was rebuilt with the same sampling after the pager shrank
        // to 102.
        assertEquals(50, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void comingBackAfterDeletingEveryItemShowsNone()
    {
        PhotoReviewActivity review = ReviewJob.review(0);
        for (int i = 0; i < mIds.length; i++)
        {
            // Clicks Delete as many times as there are items, then pauses and resumes, so the
            // screen is rebuilt with nothing to show and the body part label must come back empty.
            review.mDeleteButton.performClick();
        }
        review.onPause();
        review.onResume();

        assertEquals(0, review.mViewPager.getAdapter().getCount());
        assertEquals("", review.mBodyPartTextView.getText().toString());
    }

    @Test
    public void theVideosPlayMarkPlaysItsFileUntilItEnds()
    {
        PhotoReviewActivity review = ReviewJob.review(2);
        View overlay = null;
        // Neighbouring pages are attached as well as the current one, so the visible overlay is
        // what picks out the video page among them.
        for (int i = 0; i < review.mViewPager.getChildCount(); i++)
        {
            View page = review.mViewPager.getChildAt(i).findViewById(R.id.overlay);
            if (page.getVisibility() == View.VISIBLE) overlay = page;
        }
        overlay.performClick();

        VideoPlaybackActivity playback = ReviewJob.next(review, VideoPlaybackActivity.class);
        VideoView video = playback.mVideoView;
        assertEquals(ReviewJob.row(mIds[2]).getFilePath(), shadowOf(video).getVideoPath());
        // Firing the completion listener by hand plays the part of the video reaching its end,
        // after which the playback screen must be finishing.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(playback.isFinishing());
    }
}
