/*
 * Builds and shows alert dialogs on the stored context: a generic two-button alert whose buttons
 * only dismiss it, and a cancel-job confirmation. Confirming the cancel closes the given activity
 * and routes to the main or login screen according to the launch-job flag. It then clears the
 * job's metadata and URL parameters, deletes the job's media folder under the app's files
 * directory, resets per-job counters and flags, and finally asks the app's job manager to delete
 * the job. The context must be able to host a dialog window.
 */
package com.calvavex.psm.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Activities.LoginActivity;
import com.calvavex.psm.Activities.MainActivity;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;

import java.io.File;

public class AlertManager {

    //region VARIABLE DECLARATION

    Context mContext;
    /**
     * Created in showCancelJobAlert, not in the constructor, so it is null until that method runs.
     */
    DefaultPreferences mDefaultPreferences;
    Handler mMainHandler;
    DataUtility mDataUtility;

    //endregion

    public AlertManager(Context context) {
        this.mContext = context;
    }

    //region STANDARD ALERT

    public void createStandardAlert(String title, String body, String buttonOneTitle, String buttonTwoTitle) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setTitle(title);
        alertDialog.setMessage(body);

        // Both listeners are empty, so tapping either button only dismisses the dialog.
        alertDialog.setPositiveButton(buttonOneTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.setNegativeButton(buttonTwoTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // BadTokenException is thrown when the context's window is no longer valid, for example
        // when an activity is finishing; the alert is then dropped instead of crashing.
        try {
            alertDialog.show();

        } catch (WindowManager.BadTokenException e) {
        }
    }

    //endregion

    //region CANCEL JOB ALERT

    public void showCancelJobAlert(Activity alertActivity) {

        mDefaultPreferences = new DefaultPreferences(mContext);
        mDataUtility = new DataUtility(mContext);
        AlertDialog.Builder cancelJobAlert = new AlertDialog.Builder(mContext);

        cancelJobAlert.setTitle(R.string.media_collection_activity_cancel_job_alert_header_string);

        cancelJobAlert.setMessage(R.string.media_collection_activity_cancel_job_alert_detail_string);

        cancelJobAlert.setPositiveButton(R.string.alert_yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // finish current activity and return to main or login activity

                       alertActivity.finish();

                        mDefaultPreferences.setMetadataObject(null);
                        // Must be read before setIsLaunchJob(false) further down; reading it
                        // afterwards would always send the user to MainActivity.
                        if (!mDefaultPreferences.getIsLaunchJob()) {
                            Intent i = new Intent(mContext, MainActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                            // instance of the target from the back stack.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            alertActivity.startActivity(i);
                        } else {
                            Intent i = new Intent(mContext, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            alertActivity.startActivity(i);
                        }

                        //set url parameters to null
                        mDefaultPreferences.setURLLaunchParameters(null);

                        //delete all media collected for the job from app data
                        File path = mContext.getFilesDir();
                        File filesDirectory = path.getAbsoluteFile();
                        // Nothing in this handler clears the current job id, so this folder and
                        // the job deleted at the end refer to the same job; id 42 gives
                        // <filesDir>/PSM_Job_Media/42.
                        File jobFolder = new File(filesDirectory + "/PSM_Job_Media/" + mDefaultPreferences.getCurrentJobID());
                        DataUtility.deleteJobMediaDirectory(jobFolder);

                        // Resets the per-job image count and session size so the next job starts
                        // from zero.
                        mDefaultPreferences.setNumberOfMaxResImagesInCurrentJob(0);
                        mDefaultPreferences.setCurrentCaptureSessionTotalMegaBytes(0);
                        mDefaultPreferences.setIsLookupJob(false);
                        mDefaultPreferences.setIsLaunchJob(false);
                        mDefaultPreferences.setReturnURL("");

                        //delete job with its data
                        PACSScanMobileApp.getJobManager().deleteJobWithData(mDefaultPreferences.getCurrentJobID());
                    }
                });

        // The negative label is a literal string, unlike the positive label, which comes from
        // resources.
        cancelJobAlert.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        cancelJobAlert.show();
    }
    //endregion
}
