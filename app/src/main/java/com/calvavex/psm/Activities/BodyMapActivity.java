/*
 * Lets the user tag one media item of the current job with a body part, stored as a
 * "Region|Sub-part" string, and then returns to PhotoReviewActivity. onCreate builds the views and
 * click listeners. onResume reads the "index" and "mediaID" extras, loads the media object through
 * RealmDBWrapper, shows its stored body part when both halves are present, and arms a two-minute
 * inactivity timer. Each region button opens a list of sub-parts; the choice is kept in
 * bodyPartSelected until the save menu writes it through the job manager, to this item or to every
 * item of the job. Touches re-arm the timer, pause and destroy disarm it, and when it fires it can
 * send the user to LoginActivity.
 */
package com.calvavex.psm.Activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.Utilities.AlertManager;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MediaDBObject;
import com.calvavex.psm.models.settings.BodyParts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Views are bound in onCreate, and the media fields are replaced on each onResume. Until one of
 * the save dialogs writes it, a selection lives only in bodyPartSelected and the two labels.
 */
public class BodyMapActivity extends AppCompatActivity
{
    // Button references
    Button  mHeadButton, mTorsoButton, mLeftArmButton, mRightArmButton, mRightLegButton, mLeftLegButton, mLowerTorsoButton;
    /**
     * Main label shows the region, sub label the chosen sub-part. Both are filled from a stored
     * value in onResume and after each dialog choice.
     */
    TextView mMainBodypartTextView, mSubbodyPartTextView;
    Switch mApplyAllSwitch;

    // General use objects
    BodyParts mBodyParts;

    // Alert manager
    AlertManager mAlertManager;

    // Preferences
    DepartmentSettingPreferences mDepartmentSettingPreferences;
    /**
     * Supplies the sub-part lists for each region, the current job ID, the launch-job flag and the
     * array where earlier body parts are kept before a save overwrites them.
     */
    DefaultPreferences mDefaultPreferences;
    /**
     * Read by the inactivity runnable. When persistent login is allowed, neither log-off branch
     * runs.
     */
    DeviceSettingsPreferences mDeviceSettingsPreferences;

    // Utility
    ApplicationUtility applicationUtility;

    // String for current body part
    String bodyPartSelected;
    /**
     * Taken from the "mediaID" extra in onResume and used to read the media object from Realm.
     */
    String currentMediaID;
    /**
     * An empty object from onCreate until onResume replaces it with the stored one. Its
     * getBodyPart() is the value written back on cancel, because selections never change this
     * object.
     */
    MediaDBObject currentMediaObject;

    // Boolean to check if body part has been applied
    Boolean applyBodyPartToAllMedia = false;
    /**
     * This is set as soon as a region button is tapped, even if the sub-part dialog is then
     * dismissed. It decides whether leaving asks for confirmation; saving writes only once a
     * sub-part has been chosen (bodyPartSelected).
     */
    Boolean bodyPartApplied = false;

    // Flag to identify which photo is being edited for the current job
    int mediaObjectIndex;

    // CONSTANTS
    public enum BodyPartType
    {
        Head,
        UpperTorso,
        LowerTorso,
        LeftArm,
        RightArm,
        LeftLeg,
        RightLeg
    }

    // NOTE: Inactivity Handler
    Handler handler;
    /**
     * Both are created anew by every startInActivityTimer call. onPause removes the pending
     * runnable first, so reassigning them on the next onResume leaves no earlier runnable queued.
     */
    Runnable inactivityRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUIComponents, because its findViewById calls return
        // views only from the inflated layout.
        setContentView(R.layout.activity_body_map);

        mBodyParts = new BodyParts();
        mDefaultPreferences = new DefaultPreferences(this);
        applicationUtility = new ApplicationUtility(this);

        // Listeners are attached after the buttons are bound, since they are set on those
        // references.
        initUIComponents();
        setOnClickListeners();

        // Make sure this activity is portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created here so it exists before onResume arms the timer whose runnable reads it.
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(this);
        currentMediaObject = new MediaDBObject();

        // Add ActionBar back caret
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caret's tap reaches onOptionsItemSelected as a non-save item, which runs the cancel
        // path.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // NOTE: Inactivity Timer
    private void startInActivityTimer()
    {
        // Called from onResume, so a new Handler and Runnable replace the previous pair each time
        // the activity resumes.
        handler = new Handler();
        inactivityRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // If the phone screen is on and we don't allow persistent login, log the user off
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

                // Screen on and no persistent login means the timeout ran out while the user was
                // looking at the app without touching it.
                if (powerManager.isScreenOn() && !mDeviceSettingsPreferences.getAllowPersistentLogin())
                {
                    // app is not in background, there is not interaction of user and it is not a persistent login
                    // log the user off
                    Intent loginIntent = new Intent(BodyMapActivity.this, LoginActivity.class);
                    // Opens the login screen on top of this activity; this activity is not
                    // finished here.
                    startActivity(loginIntent);

                    // The auto-log-off flag is recorded only during a launch job.
                    if(mDefaultPreferences.getIsLaunchJob())
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);

                    // Make a toast
                    Toast toast = Toast.makeText(getApplicationContext(), "Logged off due to inactivity", Toast.LENGTH_SHORT);
                    toast.show();

                    // The runnable is posted once per startHandler, so this only clears it;
                    // nothing re-arms the timer until the next touch or resume.
                    stopHandler();

                }
                else if(isAppIsInBackground(BodyMapActivity.this) && !mDeviceSettingsPreferences.getAllowPersistentLogin())
                {
                    // if the app is in the background and there is not interection from user log the user off
                    Intent loginIntent = new Intent(BodyMapActivity.this, LoginActivity.class);
                    // Login is started first and the home screen after it, so login is waiting in
                    // the task when the user returns to the app.
                    startActivity(loginIntent);

                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startMain);

                    // As in the first branch, the flag is recorded only during a launch job; no
                    // toast is shown because the app is not visible.
                    if(mDefaultPreferences.getIsLaunchJob())
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
                }
            }
        };
        // Start the timer
        startHandler();
    }

    /**
     * Runs for every touch, key or trackball event. stopHandler before startHandler keeps a single
     * pending runnable, so the two minutes restart from the latest interaction.
     */
    @Override
    public void onUserInteraction()
    {
        // Needed to properly detect user interaction with screen
        super.onUserInteraction();

        // Resets inactivity timer on ANY user interaction with the screen
        stopHandler();
        startHandler();
    }

    /**
     * Removes only the runnable currently in inactivityRunnable from the handler in the handler
     * field.
     */
    public void stopHandler()
    {
        // Removes inactivity handler callbacks
        handler.removeCallbacks(inactivityRunnable);
    }

    /**
     * Posts the runnable to run once after 120000 ms, which is two minutes.
     */
    public void startHandler()
    {
        // Starts inactivity handler
        handler.postDelayed(inactivityRunnable, 120000);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Disarming on destroy keeps the runnable from firing for a finished activity.
        stopHandler();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Disarmed while paused. onResume builds and posts a fresh timer, so time in the
        // background does not carry over.
        stopHandler();
    }

    /**
     * method to determine if the app is in the background or closed
     *
     * @param context
     *
     * returns true or false
     */
    private boolean isAppIsInBackground(Context context)
    {
        // Starts as true and becomes false only when a foreground match for this package is found.
        boolean isInBackground = true;
        ActivityManager am     = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // On API levels above 20 the running-process list is used; older levels ask for the top
        // task instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            //noinspection deprecation
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
            {
                // Only processes at foreground importance count. A match in any one of them is
                // enough, and later processes cannot turn the result back to true.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    for (String activeProcess : processInfo.pkgList)
                    {
                        // pkgList holds every package loaded in that process, and each is compared
                        // with this app's package name.
                        if (activeProcess.equals(context.getPackageName()))
                        {
                            isInBackground = false;
                        }
                    }
                }
            }
        }
        else
        {
            //noinspection deprecation
            List<ActivityManager.RunningTaskInfo> taskInfo      = am.getRunningTasks(1);
            // getRunningTasks(1) returns at most the single most recent task, and its top activity
            // is compared.
            ComponentName                         componentInfo = taskInfo.get(0).topActivity;

            if (componentInfo.getPackageName().equals(context.getPackageName()))
            {
                isInBackground = false;
            }
        }

        // True when no foreground process lists this package, or on older levels when the top
        // activity belongs to another package.
        return isInBackground;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the "index" extra is missing the index is 0. It is sent back to PhotoReviewActivity
        // as "mediaIndexFromEdit" on every exit path.
        int index = getIntent().getIntExtra("index", 0);
        currentMediaID = getIntent().getStringExtra("mediaID");
        mediaObjectIndex = index;

        PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());

        RealmDBWrapper realmDBWrapper = new RealmDBWrapper(this);
        // Reloaded on every resume, so the body part restored on cancel is whatever was stored
        // when the activity last resumed.
        currentMediaObject = realmDBWrapper.readMediaObject(currentMediaID);

        // With a null or empty stored body part, the labels keep their layout text and only the
        // timer is started below.
        if(currentMediaObject.getBodyPart() != null && !currentMediaObject.getBodyPart().equals(""))
        {
            String bodyPartString = currentMediaObject.getBodyPart();

            if(bodyPartString.equals(""))
            {
                bodyPartString = currentMediaObject.getBodyPart();
            }

            // split takes a regex in which a bare | is alternation, so it is escaped to split on
            // the literal pipe. "Head|Eye" gives ["Head","Eye"], while "Head|" gives ["Head"]
            // because trailing empty strings are dropped, and that falls to the else branch.
            String[] bodyPartArray = bodyPartString.split("\\|");

            // Both halves must be there and non-blank before the labels are filled. Otherwise the
            // labels are left as they are.
            if (bodyPartArray.length > 1 && Arrays.asList(bodyPartArray).get(0).trim().length() > 0 && Arrays.asList(bodyPartArray).get(1).trim().length() > 0)
            {
                // Determine which part of the human body is selected
                if (Arrays.asList(bodyPartArray).get(0) != null)
                {
                    // Index 0 is the region and index 1 the sub-part, the same order the selection
                    // dialogs build.
                    mMainBodypartTextView.setText(Arrays.asList(bodyPartArray).get(0));
                }

                if (Arrays.asList(bodyPartArray).get(1) != null)
                {
                    mSubbodyPartTextView.setText(Arrays.asList(bodyPartArray).get(1));
                }
            }
            else
            {
                // A missing or blank main or sub body part still starts the inactivity timer, which
                // the touch, pause and destroy handlers need
                startInActivityTimer();
                return;
            }
        }
        // Here no body part is stored yet, or a stored one has both a main and a sub part.
        startInActivityTimer();
    }

    /**
     * Binds the seven region buttons and the two labels from the layout set in onCreate.
     */
    private void initUIComponents()
    {
        mHeadButton = findViewById(R.id.head_button);
        mTorsoButton = findViewById(R.id.torso_Button);
        mLeftArmButton = findViewById(R.id.leftArmButton);
        mRightArmButton = findViewById(R.id.rightArmButton);
        mRightLegButton = findViewById(R.id.right_leg_button);
        mLeftLegButton = findViewById(R.id.left_leg_button);
        mLowerTorsoButton = findViewById(R.id.activity_body_map_lower_torso_button);
        mMainBodypartTextView = findViewById(R.id.body_map_activity_main_bodypart_textView);
        mSubbodyPartTextView = findViewById(R.id.activity_bodymap_subBodypart_textView);

        mAlertManager = new AlertManager(this);
    }

    /**
     * Sets the two labels to match a choice just made in a sub-part dialog, so the screen agrees
     * with bodyPartSelected.
     */
    private void updateBodypartLabels(String mainLabel, String subLabel)
    {
        mMainBodypartTextView.setText(mainLabel);
        mSubbodyPartTextView.setText(subLabel);
    }

    /**
     * Every region button follows the same steps: vibrate, mark bodyPartApplied, load that
     * region's sub-part list from preferences and show it as a list dialog. Picking an item stores
     * "Region|Sub-part" and updates the labels.
     */
    private void setOnClickListeners()
    {
        // Head selected
        mHeadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applicationUtility.vibrate();
                // Set before the dialog opens, so even dismissing the list makes leaving ask for
                // cancel confirmation.
                bodyPartApplied = true;

                // The array is final so the inner listener can index the same list that was shown.
                final String[] headArray = mDefaultPreferences.getBodyMapHeadArray();
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BodyMapActivity.this);

                builder.setTitle("Select a Body Part");
                // which is the position of the tapped row in headArray. It is always a valid index
                // because that same array fills the list.
                builder.setItems(headArray, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String selectedValue = Arrays.asList(headArray).get(which);
                        // The region and sub-part are joined with "|", the separator onResume
                        // splits on. Picking "Eye" stores "Head|Eye".
                        bodyPartSelected = "Head|" + selectedValue;
                        currentMediaObject.getID();

                        updateBodypartLabels("Head", selectedValue);
                    }
                });

                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Upper Torso selected
        mTorsoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applicationUtility.vibrate();
                bodyPartApplied = true;

                final String[] upperTorsoArray = mDefaultPreferences.getBodyMapUpperTorsoArray();
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(BodyMapActivity.this);

                builder.setTitle("Select a Body Part");
                builder.setItems(upperTorsoArray, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String selectedValue = Arrays.asList(upperTorsoArray).get(which);
                        // Written as "Upper Torso|<sub-part>". The label shows "Upper Torso", not
                        // the button's name.
                        bodyPartSelected = "Upper Torso" + "|" + selectedValue;

                        updateBodypartLabels("Upper Torso", selectedValue);
                    }
                });

                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // NOTE: Left Leg
        mLeftLegButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applicationUtility.vibrate();
                bodyPartApplied = true;

                // Both leg buttons read the same leg list, and only the region prefix in the
                // stored string tells left from right.
                final String[] legArray = mDefaultPreferences.getBodyMapLegArray();
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(BodyMapActivity.this);
                builder.setTitle("Select a Body Part");
                builder.setItems(legArray, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String selectedValue = Arrays.asList(legArray).get(which);
                        // Stored as "Left Leg|<sub-part>". Choosing again before saving replaces
                        // the earlier selection.
                        bodyPartSelected = "Left Leg" + "|" + selectedValue;

                        updateBodypartLabels("Left Leg", selectedValue);
                    }
                });
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // NOTE: Right Leg
        mRightLegButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applicationUtility.vibrate();
                bodyPartApplied = true;

                // Same leg list as the left leg button, stored under the "Right Leg" prefix.
                final String[] legArray = mDefaultPreferences.getBodyMapLegArray();
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(BodyMapActivity.this);
                builder.setTitle("Select a Body Part");
                builder.setItems(legArray, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String selectedValue = Arrays.asList(legArray).get(which);
                        bodyPartSelected = "Right Leg" + "|" + selectedValue;
                        updateBodypartLabels("Right Leg", selectedValue);

                    }
                });
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // NOTE: Left Arm
        mLeftArmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applicationUtility.vibrate();
                bodyPartApplied = true;

                // Both arm buttons share getBodyMapArmArray. The side is carried only by the "Left
                // Arm" or "Right Arm" prefix.
                final String[] leftArmArray = mDefaultPreferences.getBodyMapArmArray();
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(BodyMapActivity.this);
                builder.setTitle("Select a Body Part");
                builder.setItems(leftArmArray, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String selectedValue = Arrays.asList(leftArmArray).get(which);
                        bodyPartSelected = "Left Arm" + "|" + selectedValue;
                        updateBodypartLabels("Left Arm", selectedValue);
                    }
                });
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // NOTE: Right Arm
        mRightArmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applicationUtility.vibrate();
                bodyPartApplied = true;

                final String[] rightArmArray = mDefaultPreferences.getBodyMapArmArray();
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(BodyMapActivity.this);
                builder.setTitle("Select a Body Part");
                builder.setItems(rightArmArray, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String selectedValue = Arrays.asList(rightArmArray).get(which);
                        bodyPartSelected = "Right Arm" + "|" + selectedValue;
                        updateBodypartLabels("Right Arm", selectedValue);
                    }
                });
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // NOTE: Lower Torso
        mLowerTorsoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applicationUtility.vibrate();
                bodyPartApplied = true;

                // Lower torso reads its own list, distinct from the upper torso one.
                final String[] lowerTorsoArray = mDefaultPreferences.getBodyMapLowerTorsoArray();
                android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(BodyMapActivity.this);
                builder.setTitle("Select a Body Part");
                builder.setItems(lowerTorsoArray, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String selectedValue = Arrays.asList(lowerTorsoArray).get(which);
                        bodyPartSelected = "Lower Torso" + "|" + selectedValue;
                        updateBodypartLabels("Lower Torso", selectedValue);
                    }
                });

                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    // Menu initialization
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bodymap_menu_save_button, menu);
        // The inflated save button is handled in onOptionsItemSelected together with the up caret.
        return super.onCreateOptionsMenu(menu);
    }

    private void showSaveAlert()
    {
        // Display alert messages
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.crop_activity_save_changes_alert_header_string);
        alert.setMessage(R.string.crop_activity_save_changes_alert_detail_string);

        alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Apply body part to all media of the current job
                if (applyBodyPartToAllMedia)
                {
                    List<MediaDBObject> mediaObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());

                    for (int i = 0; i < mediaObjects.size(); i++)
                    {
                        currentMediaObject = mediaObjects.get(i);
                        PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(currentMediaObject.getID(), bodyPartSelected);
                    }
                }
                else
                {
                    // Update only the current media object
                    PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(currentMediaObject.getID(), bodyPartSelected);
                }

                // Return to photo review activity
                finish();

                Intent nextActivity = new Intent(BodyMapActivity.this, PhotoReviewActivity.class);
                nextActivity.putExtra("modifiedFile", currentMediaObject.getID());
                nextActivity.putExtra("mediaIndexFromEdit", mediaObjectIndex);

                startActivity(nextActivity);
            }
        });

        alert.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Do nothing
                return;
            }
        });

        alert.show();
    }

    /**
     * Confirms leaving after a region button was tapped. Yes returns to PhotoReviewActivity and
     * writes back the body part loaded in onResume, and No keeps the activity open with its
     * selection.
     */
    private void showCancelAlert()
    {
        // Display alert messages
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Cancel");
        alert.setMessage("Are you sure you want to cancel? All changes will be lost.");

        alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Return to photo review activity
                finish();

                // Unlike the save paths, no "modifiedFile" extra is sent, only the media index.
                Intent nextActivity = new Intent(BodyMapActivity.this, PhotoReviewActivity.class);
                nextActivity.putExtra("mediaIndexFromEdit", mediaObjectIndex);
                startActivity(nextActivity);

                // Write back the media object's original body part
                PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(currentMediaObject.getID(), currentMediaObject.getBodyPart());
            }
        });

        alert.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Do nothing
            }
        });

        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Vibrates for every menu item, the up caret included, before branching.
        applicationUtility.vibrate();

        if (item.getItemId() == R.id.bodymap_menu_save_button)
        {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BodyMapActivity.this);
            builder.setTitle("Body Map");
            // Yes writes the selection to every media item of the current job; No writes only the
            // item being edited.
            builder.setMessage("Do you wish to apply this change to all media captured?");
            builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // If no sub-part was chosen, Yes only closes the dialog and the activity stays
                    // open.
                    if(bodyPartSelected != null)
                    {
                        // The list of media for the current job is fetched again at save time.
                        List<MediaDBObject> mediaObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());

                        for(int i = 0; i < mediaObjects.size(); i ++)
                        {
                            // A local for each pass, so the field keeps the object being edited
                            // and its ID is sent as "modifiedFile".
                            MediaDBObject currentMediaObject = mediaObjects.get(i);

                            HashMap<String, String> mediaObjectInfo = new HashMap<>();

                            // A null body part is kept as "" so every recorded entry has a string
                            // value.
                            if(currentMediaObject.getBodyPart() == null)
                                mediaObjectInfo.put(currentMediaObject.getID(), "");
                            else
                                mediaObjectInfo.put(currentMediaObject.getID(), currentMediaObject.getBodyPart());

                            // Each pass adds a one-entry map of ID to earlier body part, and does
                            // so before updateMediaObjectBodyPart runs, so the saved value
                            // predates this change.
                            mDefaultPreferences.addModifiedMediaBodyPartToArray(mediaObjectInfo);


                            // Every item in the job gets the same "Region|Sub-part" string,
                            // whatever it held before.
                            PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(currentMediaObject.getID(), bodyPartSelected);
                        }

                        // finish() only marks this activity to close, so the startActivity calls
                        // that follow still open PhotoReviewActivity.
                        finish();

                        Intent nextActivity = new Intent(BodyMapActivity.this, PhotoReviewActivity.class);
                        // This is the field, not the loop local, so it is the ID of the item
                        // opened for editing.
                        nextActivity.putExtra("modifiedFile", currentMediaObject.getID());
                        nextActivity.putExtra("mediaIndexFromEdit", mediaObjectIndex);
                        startActivity(nextActivity);
                    }
                }
            });

            builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // No writes only the media object shown here, after keeping its previous body
                    // part in preferences, and does nothing when no sub-part was chosen.
                    if(bodyPartSelected != null)
                    {
                        // As in the Yes branch, the earlier value is recorded before the
                        // overwrite, with null kept as "".
                        HashMap<String, String> mediaObjectInfo = new HashMap<>();

                        if(currentMediaObject.getBodyPart() == null)
                            mediaObjectInfo.put(currentMediaObject.getID(), "");
                        else
                            mediaObjectInfo.put(currentMediaObject.getID(), currentMediaObject.getBodyPart());

                        mDefaultPreferences.addModifiedMediaBodyPartToArray(mediaObjectInfo);

                        // Only the item shown on this screen is written.
                        PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(currentMediaObject.getID(), bodyPartSelected);

                        finish();
                        Intent nextActivity = new Intent(BodyMapActivity.this, PhotoReviewActivity.class);
                        nextActivity.putExtra("modifiedFile", currentMediaObject.getID());
                        nextActivity.putExtra("mediaIndexFromEdit", mediaObjectIndex);
                        startActivity(nextActivity);
                    }
                }
            });
            builder.show();
        }
        else
        {
            // Every item that is not the save button lands here, including the up caret. Once a
            // region button has been tapped, the user must confirm through the cancel dialog.
            if (bodyPartApplied)
                showCancelAlert();
            else
            {
                // Nothing was tapped, so the activity leaves at once and then writes back the body
                // part loaded in onResume.
                finish();
                Intent nextActivity = new Intent(BodyMapActivity.this, PhotoReviewActivity.class);
                nextActivity.putExtra("mediaIndexFromEdit", mediaObjectIndex);
                startActivity(nextActivity);

                // Write back the media object's original body part
                PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(currentMediaObject.getID(), currentMediaObject.getBodyPart());
            }
        }

        // Returned for every item after the branch above; the save dialogs run later, when a
        // button is tapped.
        return super.onOptionsItemSelected(item);

    }
}
