/*
 * Robolectric tests of the crop screen, opened from the first item's review. A dragged rectangle
 * is saved as modified image bytes and enables Save back in review. A tap saves nothing and shows
 * no dialog. The job comes from ReviewJob.create in setUp, with its ids kept in mIds.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest
{
    String[] mIds;

    @Before
    public void setUp() throws Exception
    {
        mIds = ReviewJob.create();
    }

    private CropActivity openCrop()
    {
        // Opens review of item 0, presses crop, and returns the crop screen that was started.
        PhotoReviewActivity review = ReviewJob.review(0);
        review.mCropButton.performClick();
        return ReviewJob.next(review, CropActivity.class);
    }

    @Test
    public void aCropChangesTheItemsRowAndEnablesSave()
    {
        CropActivity crop = openCrop();

        // From the centre to past the bottom right corner: the lower right quarter of the 400x300 photo
        ReviewJob.drag(crop.mCropView, 0.5f, 0.5f, 1f, 1f);
        crop.mSaveButton.performClick();
        // The positive answer confirms the crop.
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);

        byte[] modified = ReviewJob.row(mIds[0]).getModifiedImageBytes();
        Bitmap saved = BitmapFactory.decodeByteArray(modified, 0, modified.length);
        // Half of 400 by half of 300 gives the 200x150 crop.
        assertEquals(200, saved.getWidth());
        assertEquals(150, saved.getHeight());
        assertTrue(ReviewJob.saveEnabled(ReviewJob.next(crop, PhotoReviewActivity.class)));
    }

    @Test
    public void savingWithoutDraggingARectangleChangesNothing()
    {
        CropActivity crop = openCrop();

        // A tap is no rectangle
        ReviewJob.drag(crop.mCropView, 0.5f, 0.5f, 0.5f, 0.5f);
        crop.mSaveButton.performClick();

        // Without a rectangle there is no confirmation dialog, no modified bytes are written and
        // Save stays off.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ReviewJob.row(mIds[0]).getModifiedImageBytes());
        assertFalse(ReviewJob.saveEnabled(ReviewJob.next(crop, PhotoReviewActivity.class)));
    }
}
