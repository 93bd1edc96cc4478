/*
 * Checks the note editor reached from photo review's Edit menu. A saved note lands on the chosen
 * item's row alone and enables review's save button. Saving the editor as it opened changes
 * neither the row nor the button.
 */
package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest
{
    String[] mIds;

    @Before
    public void setUp() throws Exception
    {
        mIds = ReviewJob.create();
    }

    @Test
    public void aNoteChangesTheItemsRowAndEnablesSave()
    {
        // Index 1 is the second photo by MediaNumber, so only mIds[1] may change, and only its
        // saved note, not its current-session note.
        PhotoReviewActivity review = ReviewJob.note(ReviewJob.review(1), "left forearm");

        assertEquals("left forearm", ReviewJob.row(mIds[1]).getNote());
        assertEquals("", ReviewJob.row(mIds[1]).getCurrentSessionNote());
        assertEquals("", ReviewJob.row(mIds[0]).getNote());
        assertEquals(1, review.mViewPager.getCurrentItem());
        assertTrue(ReviewJob.saveEnabled(review));
    }

    @Test
    public void savingTheNoteUnchangedChangesNothing()
    {
        NoteActivity note = ReviewJob.edit(ReviewJob.review(1), 0, NoteActivity.class);
        // The field is left as the editor opened it, empty for this new job, so Save has nothing
        // to change.
        note.mSaveButton.performClick();

        assertEquals("", ReviewJob.row(mIds[1]).getNote());
        assertFalse(ReviewJob.saveEnabled(ReviewJob.next(note, PhotoReviewActivity.class)));
    }
}
