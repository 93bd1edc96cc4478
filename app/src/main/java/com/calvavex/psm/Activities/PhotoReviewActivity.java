/*
 * Shows the current job's media in a swipeable pager so the user can review each item, open the
 * crop, body-map, note or drawing screens for it, mark items for deletion, undo one item's edits,
 * and then save or roll back the whole session. Pending work is kept in DefaultPreferences
 * (modified-file IDs, deleted-object maps, IDs to delete, undo flags) so it survives when the
 * screen finishes and restarts itself. onResume rebuilds the sorted list from the job manager,
 * hides entries recorded as deleted, and sets the Save and Cancel buttons from that stored state.
 * Save deletes the marked media, adjusts the job counters and capture size, and records each
 * remaining item's values as its initial ones; Undo All writes the session values back instead. A
 * two-minute inactivity timer, restarted on every touch, sends the user to login unless persistent
 * login is allowed, and a decryption listener handed to the adapter blocks the controls while a
 * video decrypts.
 */
package com.calvavex.psm.Activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Adapters.PhotoReviewAdapter;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.Utilities.AlertManager;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.Utilities.DataUtility;
import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.eventlisteners.IDecryptingVideoListener;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MediaDBObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoReviewActivity extends AppCompatActivity implements IDecryptingVideoListener {

    ImageView mCurrentMediaItem;

    /**
     * The Delete button reads the IDs stored in preferences, including those deleted in earlier
     * instances of this screen, into mediaIDsToDelete, adds one and writes them back.
     */
    ArrayList<String> mMediaFiles = new ArrayList<>();
    /**
     * IDs read from the stored modified-files list by setupModifiedFiles. Entries are appended on
     * every onResume without clearing first, so one ID can appear more than once; only the list's
     * size is tested. It is cleared by Save and Undo All.
     */
    ArrayList<String> modifiedFiles = new ArrayList<>();
    /**
     * Replaced by a fresh copy of the stored IDs on each Delete tap. showDeleteMediaAlert only
     * adds to this in-memory list and does not write it to preferences.
     */
    ArrayList<String> mediaIDsToDelete = new ArrayList<>();
    ViewPager mViewPager;
    /**
     * Recreated on every onResume by setupPagerView, which passes it mMediaDBObjects and the
     * decryption listener.
     */
    PhotoReviewAdapter mViewPagerAdapter;

    Button mDoneButton, mCancelButton;
    ImageView mRotateButton, mCropButton, mBodyMapButton, mDeleteButton, mUndoIndividualPhotoButton, mEditButton, mDrawMediaButton, mAddNoteButton;
    TextView mediaCounterTextView, mBodyPartTextView, mDecryptingTextView, mNextButton, mPrevButton;
    TextView cropTextView, bodyMapTextView, editTextView, undoTextView, deleteTextView;

    private DefaultPreferences mDefaultPreferences;
    DeviceSettingsPreferences mDeviceSettingsPreferences;
    DataUtility mDataUtility;
    ApplicationUtility mApplicationUtility;
    AlertManager mAlertManager;

    //holds state for deletion, etc
    private ArrayList<MediaDBObject> mMediaDBObjects = new ArrayList<>();
    private HashMap<MediaDBObject, byte[]> mModifiedMediaDBObjects = new HashMap<>();

    /**
     * Overlay with a progress bar. It stays hidden until a video decrypts or the user confirms
     * Undo All.
     */
    ConstraintLayout mProcessingConstraintLayout;
    ProgressBar mProgressBar;

    /**
     * Created fresh by startInActivityTimer on each onResume and reused by stopHandler and
     * startHandler until the next onResume.
     */
    Handler handler;
    Runnable inactivityRunnable;
    /**
     * Handed to the adapter. Each callback posts its UI change to the main looper, so the views
     * are touched on the main thread whichever thread reports the decryption.
     */
    IDecryptingVideoListener mIDecryptingVideoListener;
    // Whether Save was enabled when a video began decrypting
    boolean mSaveEnabledBeforeDecryption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_review);
        // initUIComponents must run before setOnClickListeners, which attaches listeners to the
        // views it looks up. The utilities from initOthers and the preferences created below are
        // read only inside click handlers, which run after onCreate returns.
        initUIComponents();
        initOthers();
        setOnClickListeners();
        lockScreenToPortraitForPhones();

        // Created here, before onResume, because onResume and the setup methods it calls all read
        // these preferences.
        mDefaultPreferences = new DefaultPreferences(this);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(this);

        mIDecryptingVideoListener = new IDecryptingVideoListener() {
            @Override
            public void videoDecryptionBegan() {
                Handler mainThread = new Handler(PhotoReviewActivity.this.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        enableVideoDecryptionUI();
                    }
                }); }

            @Override
            public void videoDecryptionEnded() {
                Handler mainThread = new Handler(PhotoReviewActivity.this.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        disableVideoDecryptionUI();
                    }
                }); }
        };

        /** modify status bar for lollipop or above */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = this.getWindow();
            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.BLACK);
        }

        // Marks a new review session only when MediaCollectionActivity opened the screen. Any
        // other sender, including the restart after a single-item undo (which passes "self"), or a
        // missing extra clears the flag.
        Intent senderActivity = getIntent();
        String senderAct = senderActivity.getStringExtra("fromActivity");

        if(senderAct != null) {
            if(senderAct.equals("MediaCollectionActivity")) {
                mDefaultPreferences.setIsNewSessionForPhotoReviewActivity(true);
            }else {
                mDefaultPreferences.setIsNewSessionForPhotoReviewActivity(false);
            }
        }else {
            mDefaultPreferences.setIsNewSessionForPhotoReviewActivity(false);
        }
    }

    /**
     * Builds the runnable that fires two minutes after the last interaction. If the screen is on
     * and persistent login is off, it opens login, records the auto-logoff for launch jobs, shows
     * a toast and cancels the timer. Otherwise, if the app is in the background and persistent
     * login is off, it opens login and then the home screen.
     */
    private void startInActivityTimer() {
        // Called from onResume on the main thread, so the no-argument Handler binds to the main
        // looper and the runnable runs there.
        handler = new Handler();
        inactivityRunnable = new Runnable() {
            @Override
            public void run() {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();

                if (isScreenOn && !mDeviceSettingsPreferences.getAllowPersistentLogin()) {
                    final Intent loginActivity = new Intent(PhotoReviewActivity.this, LoginActivity.class);
                    startActivity(loginActivity);

                    // The auto-logoff is recorded only for launch jobs; other jobs are logged off
                    // without that mark.
                    if(mDefaultPreferences.getIsLaunchJob()) {
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
                    }

                    Toast.makeText(getApplicationContext(), "Logged off due to inactivity", Toast.LENGTH_SHORT).show();

                    // Removes any pending copy so the runnable does not fire again. A new timer
                    // starts only when onResume runs again.
                    stopHandler();

                    return;
                }

                // Reached when the screen is off, or when persistent login is on (in which case
                // neither branch acts). This branch does not cancel the timer.
                if (isAppIsInBackground(PhotoReviewActivity.this) && !mDeviceSettingsPreferences.getAllowPersistentLogin()) {

                    final Intent inActiveActivity = new Intent(PhotoReviewActivity.this, LoginActivity.class);
                    startActivity(inActiveActivity);

                    // Starting the home screen after login moves the task to the background behind
                    // the launcher.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startMain);

                    if(mDefaultPreferences.getIsLaunchJob()) {
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
                    }
                }
            }
        };

        startHandler();
    }

    /**
     * Works out the screen's physical diagonal in inches from pixel counts and dpi. Anything under
     * 6.5 inches is treated as a phone and locked to portrait; larger screens keep the orientation
     * they had.
     */
    private void lockScreenToPortraitForPhones() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Pixel count divided by dots per inch gives inches; the int-by-float division yields a
        // float. For example, 1920 px tall at 420 ydpi is about 4.57 in, and 1080 px wide at 420
        // xdpi is about 2.57 in, so the diagonal is sqrt(4.57² + 2.57²) ≈ 5.24 in, which is below
        // 6.5 and locks portrait.
        float x = dm.heightPixels/dm.ydpi;
        float y = dm.widthPixels/dm.xdpi;
        double screenInches = Math.sqrt(y*y+x*x);

        if(!(screenInches >= 6.5)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Any touch or key cancels the pending logoff and schedules a new one, so the two minutes
        // count from the last interaction.
        stopHandler();//stop first and then start
        startHandler();
    }

    public void stopHandler(){
        handler.removeCallbacks( inactivityRunnable );
    }

    public void startHandler(){
        // 120000 milliseconds is two minutes.
        handler.postDelayed( inactivityRunnable, 120000L );
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        stopHandler();
    }

    /**
     * Starts from true and clears it only on positive evidence of being in front. On API levels
     * above 20 it looks for a process at foreground importance whose package list contains this
     * app's package. On older levels it compares the package of the top activity in the most
     * recent task.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // Asking for one task returns only the top task, so get(0) is the one in front.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setupPagerView must run first: it builds mMediaDBObjects and the adapter, and it sets
        // the pager position that setupBodyparts and the label code below read.
        setupPagerView();
        setupModifiedFiles();
        setupBodyparts();

        //list of deleted images
        ArrayList<HashMap<String, String>> deletedMediaObjectArray = mDefaultPreferences.getDeletedMediaObjectToArray();
        if(deletedMediaObjectArray != null){
            for (HashMap<String, String> hashMap : deletedMediaObjectArray) {
                Iterator it = hashMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String key = (String)pair.getKey();

                    RealmDBWrapper realmDBWrapper = new RealmDBWrapper(this);
                    MediaDBObject mediaDBObject = realmDBWrapper.readMediaObject(key);

                    mMediaDBObjects.remove(mediaDBObject);
                    mViewPagerAdapter.notifyDataSetChanged();
                }
            }
        }

        // The single-item undo sets this flag and then restarts the screen. Checking it here keeps
        // Save enabled in the new instance even when no modified files or deletions are stored.
        if(mDefaultPreferences.getUserDidUndoIndividualMediaObject()) {
            enableSaveButton();
        }

        // With every object deleted there is none to read, and the label is blank.
        MediaDBObject mediaDBObject = mMediaDBObjects.size() > 0 ? mMediaDBObjects.get(mViewPager.getCurrentItem()) : null;

        if(mediaDBObject != null && mediaDBObject.getBodyPart() != null && !mediaDBObject.getBodyPart().equals("")) {
            mBodyPartTextView.setText(mediaDBObject.getBodyPart());
        } else {
            mBodyPartTextView.setText("");
        }

        // Started at the end of every onResume; onPause cancels it. A fresh handler and runnable
        // replace the previous ones on each call.
        startInActivityTimer();
    }

    /**
     * Save's text colour switches between white and the disabled colour so its state is visible as
     * well as enforced.
     */
    private void enableSaveButton() {
        mDoneButton.setEnabled(true);
        mDoneButton.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    private void disableSaveButton() {
        mDoneButton.setEnabled(false);
        mDoneButton.setTextColor(getResources().getColor(R.color.buttonDisabledColor));
    }

    /**
     * Initializes the UI components
     */
    private void initUIComponents() {
        mViewPager = findViewById(R.id.view_pager);

        mDoneButton = findViewById(R.id.activity_photo_review_save_button);
        mCancelButton = findViewById(R.id.activity_photo_review_cancel_button);
        mDeleteButton = findViewById(R.id.activity_photo_review_delete_button);
        mBodyMapButton = findViewById(R.id.activity_photo_review_body_map_button);
        mEditButton = findViewById(R.id.activity_photo_review_edit_button);
        mUndoIndividualPhotoButton = findViewById(R.id.activity_photo_review_undo_button);
        mCropButton = findViewById(R.id.activity_photo_review_crop_button);
        mBodyPartTextView = findViewById(R.id.photo_review_activity_body_part_textview);
        mDecryptingTextView = findViewById(R.id.photo_review_activity_decrytping_processing_text_view);

        cropTextView = findViewById(R.id.activity_photo_review_crop_word);
        bodyMapTextView = findViewById(R.id.activity_photo_review_bodymap_word);
        editTextView = findViewById(R.id.activity_photo_review_edit_word);
        undoTextView = findViewById(R.id.activity_photo_review_undo_word);
        deleteTextView = findViewById(R.id.activity_photo_review_delete_word);

        mNextButton = findViewById(R.id.photo_review_activity_next_button);
        mPrevButton = findViewById(R.id.photo_review_activity_prev_button);
        mediaCounterTextView = findViewById(R.id.photo_review_activity_media_counter_textview);

        mProgressBar = findViewById(R.id.photo_review_activity_progress_bar);
        mProcessingConstraintLayout = findViewById(R.id.photo_review_activity_processing_view);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ConstraintLayout constraintLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.sliding_media, null);

        // Both are hidden at start; enableVideoDecryptionUI and the Undo All confirmation show
        // them.
        mProgressBar.setVisibility(View.INVISIBLE);
        mProcessingConstraintLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Merges the job's media into mMediaDBObjects, sorts them, attaches a new adapter, chooses the
     * starting page, and sets the counter and the visibility of the navigation arrows.
     */
    private void setupPagerView() {
        Intent intent = getIntent();
        // -999 marks a missing "indexClicked" extra. In that case the page comes from
        // "mediaIndexFromEdit", which defaults to 0. For example, a restart that passes only
        // mediaIndexFromEdit=3 opens page 3, while a launch with indexClicked=1 opens page 1.
        Integer index = intent.getIntExtra("indexClicked", -999);
        Integer mediaIndexFromEditActivity = intent.getIntExtra("mediaIndexFromEdit", 0);

        List<MediaDBObject> mMediaDBObjectLists = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());
        for (MediaDBObject mediaDBObject : mMediaDBObjectLists) {
            // The contains check prevents duplicates when onResume runs again in the same instance
            // and re-reads the job's full list.
            if (!mMediaDBObjects.contains(mediaDBObject)) {
                mMediaDBObjects.add(mediaDBObject);
            }
        }

        // Orders items by ascending media number. The comparator returns the difference, so
        // numbers 2 and 5 give -3 and the item numbered 2 comes first.
        Collections.sort(mMediaDBObjects, new Comparator<MediaDBObject>() {
            @Override
            public int compare(MediaDBObject mediaDBObject1, MediaDBObject mediaDBObject2) {
                return mediaDBObject1.getMediaNumber() - mediaDBObject2.getMediaNumber();
            }
        });

        mViewPagerAdapter = new PhotoReviewAdapter(this, mMediaDBObjects, mIDecryptingVideoListener);
        mViewPager.setAdapter(mViewPagerAdapter);

        if(index == -999){
            mViewPager.setCurrentItem(mediaIndexFromEditActivity);
        }else {
            mViewPager.setCurrentItem(index);
        }

        // Keeps up to 100 pages on each side of the current one created and attached, rather than
        // destroyed when they scroll away.
        mViewPager.setOffscreenPageLimit(100);

        // The counter is 1-based: position 0 of four items reads "Photo 1 of 4". It is computed
        // here before onResume removes entries marked as deleted, and the page listener refreshes
        // it on the next scroll.
        String text = "Photo " + String.valueOf(mViewPager.getCurrentItem() + 1) + " of " + String.valueOf(mMediaDBObjects.size());
       mediaCounterTextView.setText(text);

        // With fewer than two items there is nowhere to move, so both arrows are hidden.
        if(mMediaDBObjects.size() < 2) {
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the ID in the "modifiedFile" extra, which edit screens send back, in the stored
     * modified list. It then reloads that list into modifiedFiles and sets Save and Cancel from
     * it.
     */
    private void setupModifiedFiles() {
        Intent intent = getIntent();

        List<MediaDBObject> mMediaDBObjectLists = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());
        String uuid = intent.getStringExtra("modifiedFile");
        for (MediaDBObject mediaDBObject : mMediaDBObjectLists) {
            if (mediaDBObject.getID() == uuid) {
                mDefaultPreferences.addModifiedFile(mediaDBObject.getID());
            }
        }
        // A null or empty extra adds nothing to the stored list.
        if (uuid != null && !uuid.equals("")) {
            mDefaultPreferences.addModifiedFile(uuid);
        }

        //Files that have been modified
        String[] modifiedFilesArray = mDefaultPreferences.getModifiedFilesList();
        if (modifiedFilesArray != null && modifiedFilesArray.length > 0) {
            for (String file : modifiedFilesArray){
                modifiedFiles.add(file);
            }
        }

        // Save is enabled, and Cancel is relabelled as Undo All, when any modified file or
        // deleted-object record is stored. Otherwise Save is disabled and Cancel keeps its normal
        // label.
        if ((modifiedFiles != null && modifiedFiles.size() > 0) || (mDefaultPreferences.getDeletedMediaObjectToArray() != null && mDefaultPreferences.getDeletedMediaObjectToArray().size() > 0)) {
            enableSaveButton();
            mCancelButton.setText(getString(R.string.photo_review_activity_undoall_string));
        } else {
            disableSaveButton();
            mCancelButton.setText(getString(R.string.photo_review_activity_cancel_string));
        }
    }

    /**
     * Indexes the job manager's list, not the sorted mMediaDBObjects, by the pager position.
     * onResume then overwrites this label from mMediaDBObjects. If the job list is empty, get
     * throws.
     */
    private void setupBodyparts() {
        List<MediaDBObject> mediaObjectLists = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());
        MediaDBObject mediaDBObject = mediaObjectLists.get(mViewPager.getCurrentItem());

        mBodyPartTextView.setText(mediaDBObject.getBodyPart());
    }

    private void setOnClickListeners() {
        mBodyMapButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mApplicationUtility.vibrate();

                        Intent intent = new Intent(getApplicationContext(), BodyMapActivity.class);

                        //get the uuid of the MediaDBObject we're dealing with
                        List<MediaDBObject> mListOfMediaDBObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());

                        intent.putExtra("index", mViewPager.getCurrentItem());

                        String uuid = null;
                        for (MediaDBObject mediaDBObject : mListOfMediaDBObjects) {
                            MediaDBObject currentMediaDBObject = mMediaDBObjects.get(mViewPager.getCurrentItem());

                            if (mediaDBObject.getID().equals(currentMediaDBObject.getID())) {
                                uuid = mediaDBObject.getID();
                            }
                        }

                        if (uuid != null) {
                            intent.putExtra("mediaID", uuid);
                        }

                        startActivity(intent);
                    }
                }
        );

        mDoneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mApplicationUtility.vibrate();
                        showSaveMediaAlert("Save Changes?", "Would you like to save all changes?", "Yes", "No");
                    }
                }
        );

        mCancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mApplicationUtility.vibrate();
                        // Cancel asks for confirmation, through the Undo All dialog, when there is
                        // anything to roll back: the single-item undo flag, modified files, stored
                        // IDs to delete, or stored undone-image or undone-body-part records. With
                        // none of these it simply returns to MediaCollectionActivity.
                        if (mDefaultPreferences.getUserDidUndoIndividualMediaObject() || modifiedFiles.size() > 0 || (mDefaultPreferences.getMediaIdsToDelete() != null && mDefaultPreferences.getMediaIdsToDelete().length > 0)) {
                            String headerText = getString(R.string.photo_review_activity_undo_all_media_alert_header_string);
                            String detailText = getString(R.string.photo_review_activity_undo_all_media_alert_detail_string);
                            String positiveText = getString(R.string.alert_yes);
                            String negativeText = getString(R.string.alert_no);

                            showCancelChangedMediaAlert(headerText, detailText, positiveText, negativeText );
                        }else if(mDefaultPreferences.getModifiedMediaObjectThatWasUndoneArray() != null && mDefaultPreferences.getModifiedMediaObjectThatWasUndoneArray().size() > 0 ||
                                mDefaultPreferences.getMediaObjectBodyPartsThatWereUndoneArray() != null && mDefaultPreferences.getMediaObjectBodyPartsThatWereUndoneArray().size() > 0) {
                            String headerText = getString(R.string.photo_review_activity_undo_all_media_alert_header_string);
                            String detailText = getString(R.string.photo_review_activity_undo_all_media_alert_detail_string);
                            String positiveText = getString(R.string.alert_yes);
                            String negativeText = getString(R.string.alert_no);

                            showCancelChangedMediaAlert(headerText, detailText, positiveText, negativeText );
                        }else {
                            // finish only marks the activity to close; the code below still runs
                            // and launches MediaCollectionActivity.
                            PhotoReviewActivity.this.finish();

                            mDefaultPreferences.setIsNewSessionForPhotoReviewActivity(false);

                            Intent intent = new Intent(PhotoReviewActivity.this, MediaCollectionActivity.class);
                            startActivity(intent);
                        }
                    }
                }
        );

        mDeleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<MediaDBObject> mListOfMediaDBObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());
                        // Unlike showDeleteMediaAlert, this deletes at once without a confirmation
                        // dialog. The media stays in the database until Save, and until then the
                        // stored records hide it.
                        MediaDBObject currentMediaDBObject = mMediaDBObjects.get(mViewPager.getCurrentItem());

                        String uuid = currentMediaDBObject.getID();
                        HashMap<String, String> hashMapObjectToBeDeleted = new HashMap<>();
                        // The value stored is the page position at the moment of deletion, as a
                        // string, for example "2" for the third page.
                        hashMapObjectToBeDeleted.put(uuid, String.valueOf(mViewPager.getCurrentItem()));

                        mDefaultPreferences.addDeletedMediaObjectToArray(hashMapObjectToBeDeleted);
                        String[] storedIds = mDefaultPreferences.getMediaIdsToDelete();
                        // The stored array goes through a new ArrayList because Arrays.asList
                        // returns a fixed-size list, and add on that list would throw
                        // UnsupportedOperationException.
                        mediaIDsToDelete = storedIds != null ? new ArrayList<>(Arrays.asList(storedIds)) : new ArrayList<String>();
                        mediaIDsToDelete.add(currentMediaDBObject.getID());
                        // The stored IDs plus this one are written back to preferences on each
                        // delete, replacing the stored array.
                        String[] deletedIds = mediaIDsToDelete.toArray(new String[mediaIDsToDelete.size()]);
                        mDefaultPreferences.setMediaIdsToDelete(deletedIds);

                        // The current page's view (its image view is tagged with the page
                        // position) is removed before the list entry at the current position; the
                        // adapter is then notified of the new count.
                        mViewPager.removeView((View) mViewPager.findViewWithTag(mViewPager.getCurrentItem()).getParent());
                        // getCurrentItem returns an int, so remove(int) is called and removes the
                        // entry by position, not by object equality.
                        mMediaDBObjects.remove(mViewPager.getCurrentItem());
                        mViewPagerAdapter.notifyDataSetChanged();

                        // A pending deletion is an unsaved change, so Save becomes available.
                        enableSaveButton();

                        // When the last item is deleted the screen stays open: Delete is disabled
                        // and the counter reads "Photo 0 of 0".
                        if(mMediaDBObjects.size() == 0) {
                            Intent intent = new Intent(PhotoReviewActivity.this, MediaCollectionActivity.class);

                            mDeleteButton.setEnabled(false);

                            String text = "Photo 0 of 0";
                            mediaCounterTextView.setText(text);
                        }
                    }
                }
        );

        mEditButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Offers two choices. A choice is matched by its text, so any item other
                        // than "Add Note" opens DrawingActivity.
                        final String[] editAlertArray = {"Add Note", "Draw/Rotate"};
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhotoReviewActivity.this);
                        alertDialog.setTitle("Edit Media");

                        alertDialog.setItems(editAlertArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (Arrays.asList(editAlertArray).get(i).equals("Add Note")) {
                                    final Intent intent = new Intent(PhotoReviewActivity.this, NoteActivity.class);
                                    // NoteActivity receives the page position as "image" and, when
                                    // the current ID is found in the job's list, that ID as
                                    // "mediaID".
                                    intent.putExtra("image", mViewPager.getCurrentItem());

                                    //get the uuid of the MediaDBObject we're dealing with
                                    List<MediaDBObject> mListOfMediaDBObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());

                                    String uuid = null;
                                    for (MediaDBObject mediaDBObject : mListOfMediaDBObjects) {
                                        MediaDBObject currentMediaDBObject = mMediaDBObjects.get(mViewPager.getCurrentItem());

                                        if (mediaDBObject.getID().equals(currentMediaDBObject.getID())) {
                                            uuid = mediaDBObject.getID();
                                        }
                                    }

                                    if (uuid != null) {
                                        intent.putExtra("mediaID", uuid);
                                    }

                                    startActivity(intent);
                                } else {
                                    final Intent intent = new Intent(PhotoReviewActivity.this, DrawingActivity.class);

                                    //get the uuid of the MediaDBObject we're dealing with
                                    List<MediaDBObject> mListOfMediaDBObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());

                                    String uuid = null;
                                    for (MediaDBObject mediaDBObject : mListOfMediaDBObjects) {
                                        MediaDBObject currentMediaDBObject = mMediaDBObjects.get(mViewPager.getCurrentItem());

                                        if (mediaDBObject.getID().equals(currentMediaDBObject.getID())) {
                                            uuid = mediaDBObject.getID();
                                        }
                                    }

                                    intent.putExtra("image", mViewPager.getCurrentItem());
                                    if (uuid != null) {
                                        intent.putExtra("mediaID", uuid);
                                    }

                                    startActivity(intent);
                                }
                            }
                        });

                        // The click already runs on the main thread; posting makes the dialog show
                        // after this click callback returns.
                        Handler mainThread = new Handler(PhotoReviewActivity.this.getMainLooper());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.create().show();
                            }
                        }); }
                }
        );

        mUndoIndividualPhotoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The page position is captured now and used when the user confirms.
                        showUndoCurrentPhotoAlert(mViewPager.getCurrentItem());
                    }
                }
        );

        mCropButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mApplicationUtility.vibrate();

                        Intent intent = new Intent(PhotoReviewActivity.this, CropActivity.class);
                        // CropActivity receives the page position as "image", plus "mediaID" when
                        // the current item's ID is found in the job's list.
                        intent.putExtra("image", mViewPager.getCurrentItem());

                        List<MediaDBObject> mListOfMediaDBObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());

                        String uuid = null;
                        for (MediaDBObject mediaDBObject : mListOfMediaDBObjects) {
                            MediaDBObject currentMediaDBObject = mMediaDBObjects.get(mViewPager.getCurrentItem());

                            if (mediaDBObject.getID().equals(currentMediaDBObject.getID())){
                                uuid = mediaDBObject.getID();
                            }
                        }

                        if(uuid != null) {
                            intent.putExtra("mediaID", uuid);
                        }

                        startActivity(intent);
                    }
                }
        );

        mNextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ViewPager clamps the requested item to the valid range, so tapping Next
                        // on the last page, or Prev on the first, leaves the page unchanged.
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    }
                }
        );

        mPrevButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                    }
                }
        );

        // Keeps the bottom controls, the undo button's state and the counter in step with the page
        // being scrolled.
        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // position is the leftmost page visible during a drag, so while the user
                        // drags from page 2 toward page 3 it stays 2 until the scroll settles.
                        MediaDBObject mediaDBObject = mMediaDBObjects.get(position);
                        // For MP4 items crop, edit and undo are hidden, but undo is shown again
                        // when the video has a body part, since a body part can be undone on a
                        // video.
                        if(mediaDBObject.getMimeType().equals("MP4")){
                            hideBottomControlPanel();

                            if(mediaDBObject.getBodyPart() != null && !mediaDBObject.getBodyPart().equals("")){
                                mUndoIndividualPhotoButton.setVisibility(View.VISIBLE);
                            }
                        }else{
                            showBottomControlPanel();
                        }

                        // The net rule is that undo is enabled when the item has modified image
                        // bytes, a non-empty body part, or a non-empty note. For example, an item
                        // with no modified bytes but a note "x" ends up enabled.
                        if(mediaDBObject.getModifiedImageBytes() == null){
                            mUndoIndividualPhotoButton.setEnabled(false);
                        }else{
                            mUndoIndividualPhotoButton.setEnabled(true);
                        }

                        if(mediaDBObject.getBodyPart() != null && !mediaDBObject.getBodyPart().equals("")){
                            mUndoIndividualPhotoButton.setEnabled(true);
                        }

                        if (mediaDBObject.getNote() != null && !mediaDBObject.getNote().equals("")) {
                            mUndoIndividualPhotoButton.setEnabled(true);
                        }

                        // Uses the pager's current item, not the scroll position, so it shows the
                        // selected page throughout a drag.
                        String text = "Photo " + String.valueOf(mViewPager.getCurrentItem() + 1) + " of " + String.valueOf(mMediaDBObjects.size());
                        mediaCounterTextView.setText(text);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The loop variable is never read; every pass assigns the same entry. So
                        // mediaDBObject ends up as the entry at the current pager position
                        // whenever the job's list has at least one item.
                        List<MediaDBObject> mediaDBObjectLists = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());
                        MediaDBObject mediaDBObject = null;
                        for (MediaDBObject mediaDBObject1 : mediaDBObjectLists) {
                            mediaDBObject = mMediaDBObjects.get(mViewPager.getCurrentItem());
                        }

                        if(mediaDBObject.getBodyPart() != null && !mediaDBObject.getBodyPart().equals("")) {
                            mBodyPartTextView.setText(mediaDBObject.getBodyPart());
                        } else {
                            mBodyPartTextView.setText("");
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                }
        );
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Cancels the pending logoff while another screen is in front; onResume starts a new
        // timer.
        stopHandler();
    }

    /**
     * After confirmation, clears the chosen item's edits and restarts this screen in place. For
     * MP4 it records the ID and body part as undone and clears only the body part. For other media
     * it clears the modified image, the note and the body part.
     */
    private void showUndoCurrentPhotoAlert(final int index) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.photo_review_activity_undo_media_alert_header_string));
        builder.setMessage(getString(R.string.photo_review_activity_undo_media_alert_detail_string));
        builder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MediaDBObject mediaDBObject = mMediaDBObjects.get(index);

                if(mediaDBObject.getMimeType().equals("MP4")){
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put(mediaDBObject.getID(), mediaDBObject.getBodyPart());
                    mDefaultPreferences.addMediaObjectBodyPartThatWasUndoneToArray(hashMap);

                    //updating the database
                    RealmDBWrapper realmDBWrapper = new RealmDBWrapper(PhotoReviewActivity.this);
                    PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(mediaDBObject.getID(), "");

                    // The restart finishes this instance and starts a new one with "fromActivity"
                    // set to "self" (so the new-session flag is cleared) and the current page in
                    // "mediaIndexFromEdit". overridePendingTransition(0, 0) suppresses the close
                    // and open animations, and the adapter and pager calls that follow act on the
                    // finishing instance.
                    finish();
                    overridePendingTransition(0, 0);
                    Intent intent = new Intent(PhotoReviewActivity.this, PhotoReviewActivity.class);
                    intent.putExtra("fromActivity", "self");
                    intent.putExtra("mediaIndexFromEdit", mViewPager.getCurrentItem());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    mViewPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem());

                    // Set before this callback returns, so the restarted instance's onResume,
                    // which runs later on the main thread, finds the flag and enables Save.
                    mDefaultPreferences.setUserDidUndoIndividualMediaObject(true);

                    return;
                } else {
                    PACSScanMobileApp.getJobManager().updateMediaObjectModifiedImage(mediaDBObject.getID(), null);

                    RealmDBWrapper realmDBWrapper = new RealmDBWrapper(PhotoReviewActivity.this);
                    realmDBWrapper.updateMediaObjectNote(mediaDBObject.getID(), "");
                    realmDBWrapper.updateMediaObjectBodyPart(mediaDBObject.getID(), "");

                    mDefaultPreferences.setUserDidUndoIndividualMediaObject(true);

                    finish();
                    overridePendingTransition(0,0);
                    Intent intent = new Intent(PhotoReviewActivity.this, PhotoReviewActivity.class);
                    intent.putExtra("fromActivity", "self");
                    intent.putExtra("mediaIndexFromEdit", mViewPager.getCurrentItem());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    mViewPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem());
                }
            }
        });
        builder.setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Confirmation-based deletion of the item at the given page index. It removes the page view
     * and the list entry and adds the ID only to the in-memory mediaIDsToDelete; it writes no
     * preferences.
     */
    public void showDeleteMediaAlert(final MediaDBObject mediaDBObject, final int index){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.photo_review_activity_delete_media_alert_header_string));
        builder.setMessage(getString(R.string.photo_review_activity_delete_media_alert_detail_string));
        builder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mediaIDsToDelete.add(mediaDBObject.getID());
                mViewPager.removeView((View) mViewPager.findViewWithTag(index).getParent());
                mMediaDBObjects.remove(index);
                mViewPagerAdapter.notifyDataSetChanged();

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.photo_review_activity_media_deleted_string), Toast.LENGTH_SHORT);
                View view = toast.getView();
                view.setBackgroundColor(Color.BLACK);
                toast.show();

                enableSaveButton();

                if(mMediaDBObjects.size() == 0) {
                    Intent intent = new Intent(PhotoReviewActivity.this, MediaCollectionActivity.class);

                }
            }
        });
        builder.setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Used for videos. Body map and delete stay visible because they apply to videos as well.
     */
    private void hideBottomControlPanel() {
        mCropButton.setVisibility(View.INVISIBLE);
        mEditButton.setVisibility(View.INVISIBLE);
        mUndoIndividualPhotoButton.setVisibility(View.INVISIBLE);

        cropTextView.setVisibility(View.INVISIBLE);
        editTextView.setVisibility(View.INVISIBLE);
        undoTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Also shows the body-map button and label, which hideBottomControlPanel never hides.
     */
    private void showBottomControlPanel(){
        mBodyMapButton.setVisibility(View.VISIBLE);
        mCropButton.setVisibility(View.VISIBLE);
        mEditButton.setVisibility(View.VISIBLE);
        mUndoIndividualPhotoButton.setVisibility(View.VISIBLE);

        bodyMapTextView.setVisibility(View.VISIBLE);
        cropTextView.setVisibility(View.VISIBLE);
        editTextView.setVisibility(View.VISIBLE);
        undoTextView.setVisibility(View.VISIBLE);
    }

    private void initOthers() {
        mDataUtility = new DataUtility(this);
        mApplicationUtility = new ApplicationUtility(this);
        mAlertManager = new AlertManager(this);
    }

    /**
     * Undo All: after confirmation, writes each listed item's current-session image bytes, note
     * and body part back to the database, then clears every stored record of this session and
     * returns to MediaCollectionActivity.
     */
    public void showCancelChangedMediaAlert(String headerText, String detailText, String positiveText, String negativeText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(headerText);
        builder.setMessage(detailText);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                mProcessingConstraintLayout.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);

                //restore every media object to the state it had at the start of the session
                for (MediaDBObject mediaDBObject : mMediaDBObjects) {
                    PACSScanMobileApp.getJobManager().updateMediaObjectModifiedImage(mediaDBObject.getID(), mediaDBObject.getCurrentSessionMediaBytes());

                    RealmDBWrapper realmDBWrapper = new RealmDBWrapper(PhotoReviewActivity.this);
                    realmDBWrapper.updateMediaObjectNote(mediaDBObject.getID(), mediaDBObject.getCurrentSessionNote());
                    realmDBWrapper.updateMediaObjectBodyPart(mediaDBObject.getID(), mediaDBObject.getCurrentSessionBodyPart());
                }

                // Clearing these makes the next visit start with no pending changes, so Save is
                // disabled and Cancel returns to its normal label.
                modifiedFiles.clear();
                mDefaultPreferences.clearModifiedFilesList();
                mDefaultPreferences.clearModifiedMediaNoteArray();
                mDefaultPreferences.clearDeletedMediaObjectToArray();
                mDefaultPreferences.addModifiedMediaObjectThatWasUndone(null);
                mDefaultPreferences.clearMediaObjectBodyPartsThatWereUndoneArray();
                mDefaultPreferences.setUserDidUndoIndividualMediaObject(false);
                mDefaultPreferences.setIsNewSessionForPhotoReviewActivity(false);
                mDefaultPreferences.clearInitialMediaNoteArray();
                mDefaultPreferences.clearMediaIdsToDelete();

                //navigate to MediaCollectionActivity
                PhotoReviewActivity.this.finish();
                Intent intent = new Intent(PhotoReviewActivity.this, MediaCollectionActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    public void showSaveMediaAlert(String headerText, String detailText, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(headerText);
        builder.setMessage(detailText);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                /**
                 *  Does three things:
                 *  Delete user selected media -> update count -> update database
                 *  Update user selected media where body part was changed -> update database
                 *  Update user selected media where changes were made -> update database
                 */

                String[] userDeletedMediaIDs = mDefaultPreferences.getMediaIdsToDelete();

                // Writes back the body part of each remaining item that has one; items with a null
                // or empty body part are skipped.
                for(MediaDBObject mediaDBObject: mMediaDBObjects){
                    if (mediaDBObject.getBodyPart() != null && !mediaDBObject.getBodyPart().equals("")) {
                        PACSScanMobileApp.getJobManager().updateMediaObjectBodyPart(mediaDBObject.getID(), mediaDBObject.getBodyPart());
                    }
                }

                if(userDeletedMediaIDs != null){
                    List<String> mListOfUserSelectedDeletedMediaIDs = new ArrayList<>(Arrays.asList(userDeletedMediaIDs));
                    if(mListOfUserSelectedDeletedMediaIDs.size() > 0) {
                        //start with the job's total count and subtract the files that were deleted
                        int runningTotalCount = PACSScanMobileApp.getJobManager().getJob(mDefaultPreferences.getCurrentJobID()).getTotalCount();

                        for(String userDeletedMediaID : mListOfUserSelectedDeletedMediaIDs){

                            // Re-read on every pass because the previous pass stored the reduced
                            // value.
                            double currentTotalMediaBeingCapturedInMegaBytes = mDefaultPreferences.getCurrentCaptureSessionTotalMegaBytes();

                            MediaDBObject mediaDBObject = PACSScanMobileApp.getJobManager().readMediaObject(userDeletedMediaID);

                            if(mediaDBObject.getMimeType().equals("jpg")) {
                                // Max-resolution images are counted only on devices flagged as
                                // having under 5 GB of RAM with photo quality "MAX", so only then
                                // is that count decremented.
                                if(mDefaultPreferences.getIsDeviceRamLessThan5GB() && mDeviceSettingsPreferences.getPhotoQuality().equals("MAX")){
                                    int newNumber = mDefaultPreferences.getNumberOfMaxResImagesInCurrentJob();
                                    newNumber = newNumber - 1;
                                    mDefaultPreferences.setNumberOfMaxResImagesInCurrentJob(newNumber);
                                }
                                if(mediaDBObject.getModifiedImageBytes() != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(mediaDBObject.getModifiedImageBytes(),0, mediaDBObject.getModifiedImageBytes().length, new BitmapFactory.Options());
                                    // The amount subtracted is the decoded bitmap's allocation
                                    // size in MB, not the length of the stored bytes. Modified
                                    // bytes are used when present, the original bytes otherwise.
                                    // Both operands are truncated to int before subtracting: 250.7
                                    // minus 11.9 becomes 250 minus 11, which is 239.
                                    currentTotalMediaBeingCapturedInMegaBytes = (int) currentTotalMediaBeingCapturedInMegaBytes - (int) ApplicationUtility.bytesToMB((double) bitmap.getAllocationByteCount()).doubleValue();

                                    mDefaultPreferences.setCurrentCaptureSessionTotalMegaBytes((int)currentTotalMediaBeingCapturedInMegaBytes);
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(mediaDBObject.getOriginalImageBytes(),0,mediaDBObject.getOriginalImageBytes().length, new BitmapFactory.Options());
                                    currentTotalMediaBeingCapturedInMegaBytes = (int) currentTotalMediaBeingCapturedInMegaBytes - (int) ApplicationUtility.bytesToMB((double) bitmap.getAllocationByteCount()).doubleValue();

                                    mDefaultPreferences.setCurrentCaptureSessionTotalMegaBytes((int)currentTotalMediaBeingCapturedInMegaBytes);
                                }
                            } else {
                                // Non-jpg media are measured by the size of the file at the item's
                                // file path, truncated to whole MB the same way.
                                File file = new File(mediaDBObject.getFilePath());

                                currentTotalMediaBeingCapturedInMegaBytes = (int) currentTotalMediaBeingCapturedInMegaBytes - (int) ApplicationUtility.getFileSizeMegaBytes(file).doubleValue();
                                mDefaultPreferences.setCurrentCaptureSessionTotalMegaBytes((int)currentTotalMediaBeingCapturedInMegaBytes);
                            }
                            // The size is taken from the object and its file before deleteMedia is
                            // called for the ID.
                            PACSScanMobileApp.getJobManager().deleteMedia(userDeletedMediaID);

                            runningTotalCount = runningTotalCount - 1;
                        }

                        // Only the total is passed; the two -1 arguments go to
                        // updateJobMediaCounters for its other counters.
                        PACSScanMobileApp.getJobManager().updateJobMediaCounters(mDefaultPreferences.getCurrentJobID(), runningTotalCount, -1, -1);
                    }
                }

                //store the current state of every media object as its initial state
                for (MediaDBObject mediaDBObject : mMediaDBObjects) {
                    // Takes the values from the in-memory objects left after the deletions, so
                    // items deleted in this session are skipped.
                    PACSScanMobileApp.getJobManager().updateMediaObjectInitialMediaBytes(mediaDBObject.getID(), mediaDBObject.getModifiedImageBytes());

                    RealmDBWrapper realmDBWrapper = new RealmDBWrapper(PhotoReviewActivity.this);
                    realmDBWrapper.updateMediaObjectInitialNote(mediaDBObject.getID(), mediaDBObject.getNote());
                    realmDBWrapper.updateMediaObjectInitialBodyPart(mediaDBObject.getID(), mediaDBObject.getBodyPart());
                }

                // Clears every stored record of the session, so Undo All after a save has nothing
                // left to revert and the next visit starts fresh.
                mDefaultPreferences.clearModifiedFilesList();
                mDefaultPreferences.clearMediaObjectNotesThatWereUndoneArray();
                mDefaultPreferences.clearModifiedMediaObjectThatWasUndoneArray();
                mDefaultPreferences.clearDeletedMediaObjectToArray();
                mDefaultPreferences.setUserDidUndoIndividualMediaObject(false);
                mDefaultPreferences.clearModifiedMediaObjectArray();
                mDefaultPreferences.clearMediaObjectBodyPartsThatWereUndoneArray();
                mDefaultPreferences.clearModifiedMediaBodyPartArray();
                mDefaultPreferences.clearModifiedMediaNoteArray();
                mDefaultPreferences.clearMediaIdsToDelete();
                modifiedFiles.clear();
                mDefaultPreferences.setIsNewSessionForPhotoReviewActivity(false);

                PhotoReviewActivity.this.finish();
                Intent intent = new Intent(PhotoReviewActivity.this, MediaCollectionActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    @Override
    public void videoDecryptionBegan() {
        final Intent mediaCollectionIntent = new Intent(this, MediaCollectionActivity.class);
    }

    @Override
    public void videoDecryptionEnded() {
        final Intent mediaCollectionIntent = new Intent(this, MediaCollectionActivity.class);
    }

    /**
     * Shows the overlay, disables the navigation and editing controls, and stops the screen from
     * rotating while a video decrypts.
     */
    private void enableVideoDecryptionUI() {
        mProcessingConstraintLayout.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        mDecryptingTextView.setText("Decrypting Video...");

        mCancelButton.setEnabled(false);
        mCancelButton.setClickable(false);

        // Save's state is recorded before it is disabled so disableVideoDecryptionUI can restore
        // it. If this runs twice without an end callback in between, the second call records
        // false.
        mSaveEnabledBeforeDecryption = mDoneButton.isEnabled();
        mDoneButton.setEnabled(false);
        mPrevButton.setEnabled(false);
        mNextButton.setEnabled(false);
        mBodyMapButton.setEnabled(false);
        mDeleteButton.setEnabled(false);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Re-enables the controls, Save only if it was enabled before and Delete only while items
     * remain, and lets the orientation follow the user's rotation setting, except on phones.
     */
    private void disableVideoDecryptionUI() {
        mProcessingConstraintLayout.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

        mCancelButton.setEnabled(true);
        mCancelButton.setClickable(true);

        mDoneButton.setEnabled(mSaveEnabledBeforeDecryption);
        mPrevButton.setEnabled(true);
        mNextButton.setEnabled(true);
        mBodyMapButton.setEnabled(true);
        mDeleteButton.setEnabled(mMediaDBObjects.size() > 0);

        // USER first releases the lock set during decryption; lockScreenToPortraitForPhones then
        // forces portrait again on screens under 6.5 inches.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        lockScreenToPortraitForPhones();
    }
}
