package com.calvavex.psm.Utilities;

import android.content.Context;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This is a collection of utility methods that manipulate data.
 *
 * Description of Methods:
 *
 * ArrayList<String> getMediaFiles(): Gets a list of media files for a given job.
 * boolean deleteJobMediaDirectory (File dir): Deletes a job directory and its contents.
 *
 */
public class DataUtility {

    Context mContext;
    /**
     * Static and shared by all instances, so each new DataUtility replaces the preferences every
     * instance uses.
     */
    private static DefaultPreferences mDefaultPreferences;

    /**
     * DataUtility constructor.
     * @param context: Context from where the method is called
     */
    public DataUtility(Context context) {

        mContext = context;
        mDefaultPreferences = new DefaultPreferences(mContext);

    }

    /**
     * getMediaFiles():
     *
     * This method takes in the current Job ID and looks in the specific media directory that contains the files
     * related to that job. This directory is named after the assigned Job ID.
     *
     * In the case where a photo was taken and modified by doing a drawing on the photo,  two
     * files are included in that directory. One for the original image and one for the modified image.
     * If a sub-directory holds more than one file, only the first file whose name contains "mod" is added to the
     * array list. Only one version of a modified image can either be sent or saved.
     *
     * @return
     * An arrayList of String filenames, each of which is the path to an individual media object, sorted ignoring case.
     */
    public ArrayList<String> getMediaFiles() {

        ArrayList<String> mediaFiles = new ArrayList<String>();
        File internalPath = mContext.getFilesDir().getAbsoluteFile();
        // The directory is named after the current job ID stored in the default preferences.
        File directory = new File(internalPath + Constants.CONST_JOB_MEDIA_PATH + mDefaultPreferences.getCurrentJobID());
        File[] files = directory.listFiles();

        // listFiles() returns null when the directory is missing, which gives an empty list.
        if (files != null){

            for (File file : files) {

                if (!file.isDirectory()) {
                    mediaFiles.add(new String(internalPath + Constants.CONST_JOB_MEDIA_PATH + mDefaultPreferences.getCurrentJobID() + "/" + file.getName()));
                } else {
                    File[] mediaObjectFiles = file.listFiles();
                    for (File mediaObjectfile : mediaObjectFiles) {
                        if (!mediaObjectfile.isDirectory()) {
                            // When a media folder holds several files, only the first one whose
                            // path contains "mod" is kept. If none matches, the folder adds
                            // nothing. The match is on the whole path, not only the file name.
                            if (mediaObjectFiles.length > 1) {
                                if (mediaObjectfile.toString().contains("mod")) {
                                    mediaFiles.add(mediaObjectfile.toString());
                                    break;
                                }

                            } else {
                                mediaFiles.add(mediaObjectfile.toString());
                            }

                        }

                    }

                }

            }
        }

        // The sort works on full paths, ignoring case, so the order follows file names within one
        // job directory.
        Collections.sort(mediaFiles, new Comparator<String>() {

            @Override
            public int compare(String f1, String f2) {

                return f1.compareToIgnoreCase(f2);

            }
        });

        return mediaFiles;
    }

    /**
     * deleteJobMediaDirectory(File dir):
     *
     * This method recursively removes a job media directory and everything in it.
     *
     * @param dir
     * The directory to be deleted.
     * @return
     * True if the directory was deleted.
     */
    public static boolean deleteJobMediaDirectory(File dir) {

        // Children are removed first because a directory can only be deleted once it is empty.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteJobMediaDirectory(new File(dir, children[i]));
                // Stops at the first failure and leaves the remaining entries in place.
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }
}
