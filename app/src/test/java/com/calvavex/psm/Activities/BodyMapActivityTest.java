/*
 * Robolectric tests of the body map screen, opened from photo review. They cover choosing a head
 * sub-part and saving with and without applying it to all media, leaving without a choice,
 * dismissing the sub-part list, and the idle log-off. Before each test, ReviewJob.create makes a
 * job whose ids are kept in mIds, the first item is opened in review, and the body map button is
 * pressed. The head's sub-parts are set to Face and Scalp before the screen opens, which gives the
 * sub-part list a known order.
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

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BodyMapActivityTest
{
    String[] mIds;
    BodyMapActivity mBodyMap;

    @Before
    public void setUp() throws Exception
    {
        mIds = ReviewJob.create();
        // Fixes the head's sub-part list: index 0 is Face and index 1 is Scalp, and
        // chooseScalpAndSave relies on that order.
        new DefaultPreferences(RuntimeEnvironment.getApplication()).setBodyMapHeadArray(new String[] {"Face", "Scalp"});

        PhotoReviewActivity review = ReviewJob.review(0);
        review.mBodyMapButton.performClick();
        mBodyMap = ReviewJob.next(review, BodyMapActivity.class);
    }

    /** Head, then Scalp, then Save, answering whether to apply it to all media. */
    private void chooseScalpAndSave(int applyToAll)
    {
        mBodyMap.mHeadButton.performClick();
        // Runs pending main-looper work so the sub-part dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is Scalp, from the array set in setUp.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(mBodyMap).clickMenuItem(R.id.bodymap_menu_save_button);
        ReviewJob.answer(applyToAll);
    }

    @Test
    public void aBodyPartChangesTheItemsRowAndEnablesSave()
    {
        // The negative answer applies the choice to the edited item, mIds[0], alone. The value is
        // stored as main region and sub-part joined by a pipe.
        chooseScalpAndSave(AlertDialog.BUTTON_NEGATIVE);

        assertEquals("Head|Scalp", ReviewJob.row(mIds[0]).getBodyPart());
        assertEquals("", ReviewJob.row(mIds[1]).getBodyPart());
        // Back in review, Save has to be enabled and the label has to show the new body part.
        PhotoReviewActivity review = ReviewJob.next(mBodyMap, PhotoReviewActivity.class);
        assertTrue(ReviewJob.saveEnabled(review));
        assertEquals("Head|Scalp", review.mBodyPartTextView.getText().toString());
    }

    @Test
    public void applyingToAllTagsEveryItemAndReturnsTheEditedOne()
    {
        chooseScalpAndSave(AlertDialog.BUTTON_POSITIVE);

        for (String id : mIds)
        {
            assertEquals("Head|Scalp", ReviewJob.row(id).getBodyPart());
        }
        // The intent back to review carries the edited item's id and its index, 0.
        Intent back = shadowOf(mBodyMap).getNextStartedActivity();
        assertEquals(mIds[0], back.getStringExtra("modifiedFile"));
        assertEquals(0, back.getIntExtra("mediaIndexFromEdit", -1));
    }

    @Test
    public void leavingWithoutChoosingChangesNothing()
    {
        // The home button leaves without any choice.
        shadowOf(mBodyMap).clickMenuItem(android.R.id.home);

        assertEquals("", ReviewJob.row(mIds[0]).getBodyPart());
        // peek leaves the started intent queued, so it can still be followed to review below.
        Intent back = shadowOf(mBodyMap).peekNextStartedActivity();
        assertNull(back.getStringExtra("modifiedFile"));
        assertFalse(ReviewJob.saveEnabled(ReviewJob.next(mBodyMap, PhotoReviewActivity.class)));
    }

    @Test
    public void savingAfterDismissingTheSubPartsKeepsTheStoredBodyParts()
    {
        // mIds[1] already holds Head|Face. With the sub-part dialog dismissed, nothing is chosen,
        // so applying to all must keep that value and leave mIds[0] empty.
        PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(mIds[1], "Head|Face");
        mBodyMap.mHeadButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(mBodyMap).clickMenuItem(R.id.bodymap_menu_save_button);
        ReviewJob.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Head|Face", ReviewJob.row(mIds[1]).getBodyPart());
        assertEquals("", ReviewJob.row(mIds[0]).getBodyPart());
    }

    @Test
    public void aStoredMainRegionWithoutASubPartOpensAndStillLogsOffWhenIdle()
    {
        // A stored main region with no sub-part must not stop the screen from opening.
        PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(mIds[0], "Head");
        // A fresh body map built with the same intent, so it reads the stored value when it is
        // created.
        BodyMapActivity bodyMap = Robolectric.buildActivity(BodyMapActivity.class, mBodyMap.getIntent()).setup().get();
        // One touch, then two minutes of main-looper time, must send the user to the login screen.
        bodyMap.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertEquals(LoginActivity.class.getName(), shadowOf(bodyMap).getNextStartedActivity().getComponent().getClassName());
    }
}
