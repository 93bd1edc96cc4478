package com.calvavex.psm.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MediaDBObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The current job as capture leaves it: two photos (MediaNumber 1 and 2, 400x300 JPEGs) and a video
 * (MediaNumber 3, a file under the job's folder), stored video first. Plus the steps the review
 * tests share.
 */
final class ReviewJob
{
    static String jobID;

    /** Returns the media IDs in MediaNumber order. */
    static String[] create() throws IOException
    {
        Context context = RuntimeEnvironment.getApplication();
        JobDBObject job = new JobDBObject();
        job.setPatientName("SMITH^JOHN^A");
        PACSScanMobileApp.getJobManager().addJob(job);
        jobID = job.getID();
        new DefaultPreferences(context).setCurrentJobID(jobID);

        File video = new File(context.getFilesDir(), "PSM_Job_Media/" + jobID + "/clip.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[64]);
        MediaDBObject clip = new MediaDBObject(jobID, video.getPath(), "clip.mp4", "MP4", 3, "", "", new byte[0], new byte[0], 0, false, "", "", "", new byte[0]);
        clip.setThumbnail(jpeg(Color.BLUE));
        PACSScanMobileApp.getJobManager().addJobMedia(clip);

        String[] ids = new String[3];
        for (int number = 1; number <= 2; number++)
        {
            byte[] bytes = jpeg(number == 1 ? Color.RED : Color.GREEN);
            MediaDBObject photo = new MediaDBObject(jobID, number + ".jpg", number + ".jpg", "jpg", number, "", "", bytes, null, 0, false, "", "", "", bytes);
            PACSScanMobileApp.getJobManager().addJobMedia(photo);
            ids[number - 1] = photo.getID();
        }
        ids[2] = clip.getID();
        // As capture's Next leaves the job
        PACSScanMobileApp.getJobManager().updateJobMediaCounters(jobID, 3, -1, -1);
        return ids;
    }

    static byte[] jpeg(int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    static MediaDBObject row(String id)
    {
        return PACSScanMobileApp.getJobManager().readMediaObject(id);
    }

    /** Photo review on one item, opened as the media collection opens it. */
    static PhotoReviewActivity review(int index)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoReviewActivity.class);
        intent.putExtra("fromActivity", "MediaCollectionActivity");
        intent.putExtra("indexClicked", index);
        return Robolectric.buildActivity(PhotoReviewActivity.class, intent).setup().get();
    }

    /** The activity the given one started last, checked for its class and brought up. */
    static <T extends Activity> T next(Activity from, Class<T> type)
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks "Add Note" (0) or "Draw/Rotate" (1) from the review's Edit button. */
    static <T extends Activity> T edit(PhotoReviewActivity review, int choice, Class<T> type)
    {
        review.mEditButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        return next(review, type);
    }

    /** Writes a note through the note editor; returns the review it goes back to. */
    static PhotoReviewActivity note(PhotoReviewActivity review, String text)
    {
        NoteActivity note = edit(review, 0, NoteActivity.class);
        note.mNoteEditText.setText(text);
        note.mSaveButton.performClick();
        return next(note, PhotoReviewActivity.class);
    }

    /** A finger moving across the view between two points given as fractions of its size. */
    static void drag(View view, float fromX, float fromY, float toX, float toY)
    {
        float w = view.getWidth(), h = view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX * w, toY * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
    }

    static boolean saveEnabled(PhotoReviewActivity review)
    {
        return review.mDoneButton.isEnabled();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void answer(int button)
    {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
