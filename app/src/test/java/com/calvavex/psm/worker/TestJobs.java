/*
 * Builds a sendable job through JobManager's own calls, and gives the worker tests helpers to find
 * a job's files, poll for a condition and read a job's status. newJob signs in only when
 * preferences hold no token; it then stores the job, its metadata and three media items and sets
 * the media count. It returns only once the job is in JobQueue, the state JobManagerTest needs
 * before it sets JOB_READY. waitFor reports a timeout as false rather than failing, so callers
 * wrap it in assertTrue.
 */
package com.calvavex.psm.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MediaDBObject;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.psm.webservices.WSCalls;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * A job as the capture screens leave it, made with the app's own calls: jdoe signed in against
 * the server stand-in, the job stored and current, its metadata, two photos and a video. The
 * photos were taken in one second, so PhotoHandler gave them one file name, and the first is
 * tagged on the body map.
 */
public class TestJobs
{
    /**
     * Returns the new job's ID; the name is in LAST^FIRST form, and a name with no caret gives an
     * empty first name.
     */
    public static String newJob(String patientName) throws IOException
    {
        Context context = RuntimeEnvironment.getApplication();
        JobManager jobManager = PACSScanMobileApp.getJobManager();
        DefaultPreferences preferences = new DefaultPreferences(context);
        if (preferences.getAuthenticationToken() == null || preferences.getAuthenticationToken().isEmpty())
        {
            WSCalls.signIn("jdoe", "scan123", "CALVAVEX");
            // The username, domain and department are set only on the pass that signs in; later
            // jobs reuse what is already stored.
            preferences.setUsername("jdoe");
            preferences.setSelectedDomain("CALVAVEX");
            new DepartmentSettingPreferences(context).setSelectedDepartment("Wound Care");
        }

        JobDBObject job = new JobDBObject();
        job.setPatientName(patientName);
        jobManager.addJob(job);
        // The new job becomes the current job in preferences.
        preferences.setCurrentJobID(job.getID());

        MetaDataDBObject metaData = new MetaDataDBObject(job.getID());
        // The caret is escaped because split takes a regular expression; "SMITH^JOHN" gives SMITH
        // and JOHN.
        String[] name = patientName.split("\\^");
        metaData.setPatientLastName(name[0]);
        metaData.setPatientFirstName(name.length > 1 ? name[1] : "");
        metaData.setPatientMrn("MRN1001");
        metaData.setPatientDob("19600101");
        metaData.setPatientSex("M");
        metaData.setStudyAccession("ACC2001");
        metaData.setStudyDesc("Wound check");
        metaData.setStudyDate("20260101");
        metaData.setStudyTime("120000");
        metaData.setStudyUid("1.2.3.4");
        metaData.setModality("XC");
        metaData.setSeriesDesc("Left arm");
        metaData.setBodyPart("ARM");
        metaData.setDestinationArchive("Main");
        metaData.setDepartmentName("Wound Care");
        metaData.setStationName("Robolectric");
        metaData.setSubmittedBy("jdoe");
        metaData.setLookupName("PACS");
        metaData.setConfidentialityCode("N");
        jobManager.addJobMetaData(metaData);

        File folder = mediaFolder(job.getID());
        // The folder has to exist before the video file is written into it; the photos carry their
        // bytes in their MediaDBObjects instead.
        folder.mkdirs();
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < colours.length; i++)
        {
            // Each photo is a 64 by 48 bitmap filled with red or blue and compressed to JPEG at
            // quality 100, so the two photos differ in content.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            // Both photos get the same file name; only their item numbers, 1 and 2, tell them
            // apart.
            String fileName = "1767268800000.jpg";
            // Only the first photo, where i is 0, gets the body-part tag "Right Arm|Forearm".
            MediaDBObject photo = new MediaDBObject(job.getID(), fileName, fileName, "jpg", i + 1, i == 0 ? "Right Arm|Forearm" : "", "",
                    jpeg.toByteArray(), null, 0, false, "", "", "", jpeg.toByteArray());
            jobManager.addJobMedia(photo);
        }
        File video = new File(folder, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video))
        {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // The video is item 3, with the written file's path, the display name clip.mp4 and empty
        // byte arrays where the photos had JPEG data.
        jobManager.addJobMedia(new MediaDBObject(job.getID(), video.getPath(), "clip.mp4", "MP4", 3, "", "",
                new byte[0], new byte[0], 0, false, "", "", "", new byte[0]));
        // 3 is the job's media count; -1 is passed for the other two counters.
        jobManager.updateJobMediaCounters(job.getID(), 3, -1, -1);

        // addJob's pass over a JOB_CREATED job parks it back in the queue, where JOB_READY finds it.
        waitFor(() -> JobQueue.getInstance(context).get(job.getID()) != null);
        return job.getID();
    }

    /** Where the capture screens keep a job's files. */
    public static File mediaFolder(String jobId)
    {
        // The leading slash in the child path does not escape the files directory, because File
        // joins the child under its parent.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "/PSM_Job_Media/" + jobId);
    }

    /** Polls up to 20 s, running the main looper's posts in between; false if it never held. */
    public static boolean waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) return false;
            // Idling the main looper runs the callbacks posted there, such as those from Realm's
            // asynchronous transactions, which the condition may be waiting on.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return true;
    }

    public static String status(String jobId)
    {
        JobDBObject job = PACSScanMobileApp.getJobManager().getJob(jobId);
        // Gives null when no job has that ID.
        return job == null ? null : job.getStatus();
    }
}
