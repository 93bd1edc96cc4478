/*
 * Robolectric tests of the drawing screen opened from review. A stroke plus a quarter turn are
 * saved as modified bytes, and the original bytes stay the same. Saving with neither a stroke nor
 * a turn changes nothing and leaves Save off.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest
{
    String[] mIds;

    @Before
    public void setUp() throws Exception
    {
        mIds = ReviewJob.create();
    }

    @Test
    public void aStrokeAndARotationChangeTheItemsRowAndEnableSave()
    {
        byte[] original = ReviewJob.row(mIds[1]).getOriginalImageBytes();
        // Reviews item 1 and opens its drawing screen.
        DrawingActivity drawing = ReviewJob.edit(ReviewJob.review(1), 1, DrawingActivity.class);

        // A red stroke across the middle of the green 400x300 photo, drawn in the image's pixel
        // coordinates on the image's own canvas (Robolectric's default graphics record it, paint none)
        ReviewJob.drag(drawing.mDrawingView, 0.3f, 0.5f, 0.7f, 0.5f);
        // The first line drawn on the view's canvas, read from the ShadowCanvas history.
        ShadowCanvas.LinePaintHistoryEvent stroke = shadowOf(drawing.mDrawingView.mCanvas).getDrawnLine(0);
        assertEquals(Color.RED, stroke.paint.getColor());
        // Half of 300 rows is 150; the delta of 1 allows for rounding between view and image
        // coordinates.
        assertEquals(150, stroke.startY, 1);
        assertEquals(150, stroke.stopY, 1);
        // 0.3 to 0.7 of 400 pixels is 120 to 280. The check only asks that the stroke crosses the
        // middle, 200.
        assertTrue(stroke.startX < 200 && stroke.stopX > 200);

        // Then a quarter turn
        drawing.mRotateButton.performClick();
        drawing.mSaveButton.performClick();

        byte[] modified = ReviewJob.row(mIds[1]).getModifiedImageBytes();
        Bitmap saved = BitmapFactory.decodeByteArray(modified, 0, modified.length);
        // The quarter turn swaps 400x300 to 300x400.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // Only the modified bytes change; the original bytes are kept exactly.
        assertArrayEquals(original, ReviewJob.row(mIds[1]).getOriginalImageBytes());
        assertTrue(ReviewJob.saveEnabled(ReviewJob.next(drawing, PhotoReviewActivity.class)));
    }

    @Test
    public void savingWithoutDrawingOrRotatingChangesNothing()
    {
        // Item 0 this time, saved with no stroke and no turn.
        DrawingActivity drawing = ReviewJob.edit(ReviewJob.review(0), 1, DrawingActivity.class);
        drawing.mSaveButton.performClick();

        assertNull(ReviewJob.row(mIds[0]).getModifiedImageBytes());
        assertFalse(ReviewJob.saveEnabled(ReviewJob.next(drawing, PhotoReviewActivity.class)));
    }
}
