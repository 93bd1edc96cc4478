package com.calvavex.psm.Activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MetaDataDBObject;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the capture tests share: the current job the screens before them set up, and the device's
 * part where Robolectric's media shadows have none (a gallery, a video's frames, a JPEG).
 */
public class CaptureTestHelper
{
    /** A current job for SMITH^JOHN^A, through the app's own calls. */
    public static String startJob()
    {
        JobDBObject job = new JobDBObject();
        job.setPatientName("SMITH^JOHN^A");
        PACSScanMobileApp.getJobManager().addJob(job);
        MetaDataDBObject metaData = new MetaDataDBObject(job.getID());
        metaData.setPatientLastName("SMITH");
        metaData.setPatientFirstName("JOHN");
        metaData.setPatientMrn("MRN1001");
        PACSScanMobileApp.getJobManager().addJobMetaData(metaData);
        PACSScanMobileApp.mDefaultPref.setCurrentJobID(job.getID());
        PACSScanMobileApp.mDefaultPref.setMetadataObject(metaData);
        return job.getID();
    }

    /** Runs the main looper, its clock too, while a copy works on another thread: up to 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public static byte[] jpeg(int width, int height)
    {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** A small video file at path, with the frame the device's decoder would give for a thumbnail. */
    public static File video(String path) throws IOException
    {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[4096]);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** The device's gallery holding one file: content://gallery/1 answers with it. */
    public static Uri gallery(File file, String mimeType)
    {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "gallery");
        gallery.mFile = file;
        gallery.mMimeType = mimeType;
        return Uri.parse("content://gallery/1");
    }

    public static class Gallery extends ContentProvider
    {
        File mFile;
        String mMimeType;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public String getType(Uri uri)
        {
            return mMimeType;
        }

        /** MediaStore's columns "orientation" and "_data"; like SQLite, a text column also reads as a blob. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            MatrixCursor cursor = new MatrixCursor(projection)
            {
                @Override
                public byte[] getBlob(int column)
                {
                    return getString(column).getBytes();
                }
            };
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = projection[i].equals("_data") ? mFile.getPath() : 0;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            return ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
