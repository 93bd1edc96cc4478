/*
 * Shows the patient lookup results stored in DefaultPreferences as an expandable list, with one
 * group per patient and that patient's studies as children. When a study is tapped, it builds a
 * metadata object, saves it back to preferences and closes. onCreate picks the theme, builds the
 * helpers and views, then fills the list. Patients are sorted by name and each study list by date
 * string, newest first. For the QUERY_EPIC_WS lookup the lists are trimmed to today's studies or
 * to the two most recent. A Handler-posted runnable sends the user to LoginActivity after two
 * minutes without touch unless persistent login is allowed; it restarts on every interaction and
 * is cancelled in onPause and onDestroy.
 */
package com.calvavex.psm.Activities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Adapters.PatientLookupAdapter;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.models.LookupResult;
import com.calvavex.psm.models.Patient;
import com.calvavex.psm.models.Study;
import com.calvavex.psm.models.db.MetaDataDBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The list state below is filled once during onCreate and read again by the child click handler.
 */
public class PatientLookupActivity extends AppCompatActivity {
    Handler handler;
    DefaultPreferences mDefaultPreferences;
    ApplicationUtility mAppUtility;
    DepartmentSettingPreferences mDepartmentSettingsPreferences;
    DeviceSettingsPreferences mDeviceSettingsPreferences;
    ExpandableListView mExpandableListView;
    Runnable inactivityRunnable;
    /**
     * mPatient_headings and mPatient_children are parallel lists: the patient at index i owns the
     * study list at index i, and both are appended in the sorted patient order.
     */
    List<Patient> mPatient_headings = new ArrayList<>();
    ArrayList<ArrayList<Study>> mPatient_children = new ArrayList<>();
    /**
     * Maps each heading to its possibly trimmed study list; the adapter and onChildClick read
     * children through this map rather than through mPatient_children.
     */
    final HashMap<Patient, List<Study>> mPatient_studies = new HashMap<>();
    /**
     * Filled only for the QUERY_EPIC_WS lookup and pooled across every patient, so whether any
     * study is today's is decided over the whole result set, not per patient.
     */
    ArrayList<Study> todaysStudies = new ArrayList<>();
    ArrayList<Study> notTodaysStudies = new ArrayList<>();
    boolean isDarkModeEnabled = false;
    /**
     * Scratch list of studies to drop; it is cleared after each removeAll pass so the next pass
     * starts empty.
     */
    ArrayList<Study> studiesToRemove = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if dark mode enabled. If so, set dark mode
        ApplicationUtility appUtility = new ApplicationUtility(this);
        // The theme has to be applied before setContentView so the inflated views use it;
        // isDarkModeEnabled is read later by setupNavigationBar.
        int themeFlags = appUtility.getSystemThemeConfiguration();
        if (themeFlags == Configuration.UI_MODE_NIGHT_YES) {
            setTheme(R.style.DarkTheme);
            isDarkModeEnabled = true;
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_patient_lookup);
        // Order matters: initUIComponents and initOthers set mExpandableListView and the
        // preference helpers that setupExpandableList and setOnClickListeners dereference.
        initUIComponents();
        initOthers();
        setupNavigationBar();
        setupExpandableList();
        setOnClickListeners();
        setExpandableListCollapseSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes the pending runnable, so each resume builds a fresh Handler and runnable
        // and starts a new two-minute countdown.
        startInActivityTimer();
    }

    // start inactivity timer. If user is inactive for two minutes, user will be logged out and
    // taken back to login screen
    private void startInActivityTimer() {
        handler = new Handler();
        inactivityRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs once, 120000 ms after the latest post; the screen check means the logout
                // branch only fires while the display is on.
                boolean isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
                if (isScreenOn && !mDeviceSettingsPreferences.getAllowPersistentLogin()) {
                    // no touch for two minutes: log user out and take back to login page.
                    Intent intent = new Intent(PatientLookupActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // startHandler followed by stopHandler removes the run just posted, so after
                    // this branch no further check is pending until the next interaction or
                    // resume.
                    startHandler();
                    // The inactivity-logoff flag is recorded only when the session is a launch
                    // job.
                    if (mDefaultPreferences.getIsLaunchJob()) {
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
                    }
                    Toast.makeText(getApplicationContext(), "Logged off due to inactivity", Toast.LENGTH_SHORT).show();
                    stopHandler();
                }
                // Checked separately from the screen-on branch, so both branches can run in the
                // same pass.
                if (isAppIsInBackground(PatientLookupActivity.this)
                        && !mDeviceSettingsPreferences.getAllowPersistentLogin()) {
                    // app running in background. Log user out and bring home screen to front
                    Intent intent = new Intent(PatientLookupActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // Starting the home screen after LoginActivity brings the launcher to the
                    // front while the app's task is left with the login screen on top.
                    Intent intentHome = new Intent("android.intent.action.MAIN");
                    intentHome.addCategory("android.intent.category.HOME");
                    intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentHome);
                    if (mDefaultPreferences.getIsLaunchJob()) {
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
                    }
                }
            }
        };
        startHandler();
    }

    /**
     * any user interaction within app will reset timer back to two minute inactivity timer
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Removing before posting keeps a single pending run, so the two-minute window always
        // counts from the latest touch.
        stopHandler();//stop first and then start
        startHandler();
    }
    public void stopHandler() {
        handler.removeCallbacks(inactivityRunnable);
    }
    public void startHandler() {
        // 120000 ms is two minutes.
        handler.postDelayed(inactivityRunnable, 120000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown while the activity is not in front; onResume starts a new one.
        stopHandler();
    }

    /**
     * Returns true unless this app's package is seen in the foreground. On Lollipop and later it
     * scans running processes marked IMPORTANCE_FOREGROUND for a pkgList entry equal to this
     * package. On older versions it checks the package of the top activity in the most recent
     * task.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        boolean containsAppPackage = activeProcess.equals(context.getPackageName());
                        if (containsAppPackage) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }


    // sets up expandable listview with heading / children data
    private void setupExpandableList() {
        // sort lookup results by patient name
        LookupResult[] studyList = mDefaultPreferences.getLookupResults();
        if (studyList == null) {
            return;
        }
        // Arrays.asList is backed by the array, so sorting the list also reorders studyList
        // itself; names compare case-insensitively, so "doe" and "DOE" sort as equal.
        List<LookupResult> listToSort = Arrays.asList(studyList);
        Collections.sort(listToSort, new Comparator<LookupResult>() {
            @Override
            public int compare(LookupResult o1, LookupResult o2) {
                return o1.getPatientInfo().getName().compareToIgnoreCase(o2.getPatientInfo().getName());
            }
        });


        if (studyList != null) {
            for (LookupResult singleResult : listToSort) {
                mPatient_headings.add(singleResult.getPatientInfo()); // headings
                // Heading and children are appended together, keeping the index pairing that the
                // map built further down depends on.
                mPatient_children.add(singleResult.getStudyList());
            }
            for (int i = 0; i < mPatient_children.size(); i++) {
                ArrayList<Study> lookupResultStudyList = mPatient_children.get(i);
                // Dates are compared as strings, so the order is chronological only when every
                // date has the same fixed-width, year-first form such as YYYYMMDD; the ascending
                // sort plus the reverse gives newest first.
                Collections.sort(lookupResultStudyList, new Comparator<Study>() {
                    @Override
                    public int compare(Study o1, Study o2) {
                        // sort by date ascending, reversed below so the most recent comes first
                        return o1.getDate().compareToIgnoreCase(o2.getDate());
                    }
                });
                Collections.reverse(mPatient_children.get(i));
            }

            // have to check if current lookup integration type is Epic. If so, need to check if there
            // are studies today. If so, display them, because they are studies of interest (probably).
            // if there are no studies for the current date, and the study list count is over 2,
            // get rid of the rest, show two most recent.
            if (mDefaultPreferences.getLookupValue().equals("QUERY_EPIC_WS")) {

                // used for Epic integration
                for (int i = 0; i < mPatient_children.size(); i++) {
                    ArrayList<Study> lookupResultStudyList = mPatient_children.get(i);
                    for (Study singleStudy : lookupResultStudyList) {
                        // Today is rebuilt as a four-digit year, two-digit month and two-digit day
                        // with no separators, and a study counts as today's only when its date
                        // string matches exactly; any other form, such as one with dashes, goes to
                        // notTodaysStudies.
                        Date currentTime = new Date();
                        CharSequence day = DateFormat.format("dd", currentTime);
                        CharSequence month = DateFormat.format("MM", currentTime);
                        CharSequence year = DateFormat.format("yyyy", currentTime);
                        String dateToCompare = year + "" + month + "" + day;
                        if (!dateToCompare.equals(singleStudy.getDate().toString())) {
                            // add to not todays list
                            notTodaysStudies.add(singleStudy);
                        } else {
                            // add to todays list
                            todaysStudies.add(singleStudy);
                        }
                    }
                }

                if (mDefaultPreferences.getLookupValue().equals("QUERY_EPIC_WS")) {
                    // When any patient has a study today, every study in notTodaysStudies is
                    // marked and removed from every list. Each patient then keeps only today's
                    // studies, and a patient with none today is left with an empty child list.
                    if (todaysStudies != null && todaysStudies.size() > 0) {

                        for (int i = 0; i < mPatient_children.size(); i++) {
                            ArrayList<Study> lookupResultStudyList = mPatient_children.get(i);
                            for (Study todaysStudy : lookupResultStudyList) {
                                for (Study studyToMaybeRemove : notTodaysStudies) {
                                    // Reference comparison: a study is marked only if this same
                                    // object was placed in notTodaysStudies above.
                                    if (todaysStudy == studyToMaybeRemove) {
                                        studiesToRemove.add(todaysStudy);
                                    }
                                }
                            }
                        }
                        for (ArrayList<Study> lookupResultStudyList : mPatient_children) {
                            // removeAll matches by equals, and each patient's list is checked
                            // against the combined set from all patients.
                            lookupResultStudyList.removeAll(studiesToRemove);
                        }
                        studiesToRemove.clear();
                    }
                    else {
                            // With no study dated today anywhere, each list longer than two keeps
                            // only indexes 0 and 1, the two newest after the reverse above; five
                            // studies shrink to two, and a list of two or fewer is left alone.
                            for (int i = 0; i < mPatient_children.size(); i++) {
                                ArrayList<Study> lookupResultStudyList = mPatient_children.get(i);
                                for (Study studyToMaybeRemove : lookupResultStudyList) {
                                    // Items are only collected inside this loop and removed after
                                    // it, since removing from a list during its own for-each would
                                    // throw ConcurrentModificationException.
                                    int index = lookupResultStudyList.indexOf(studyToMaybeRemove);
                                    if (lookupResultStudyList.size() > 2) {
                                        if ( index != 0 && index != 1 ){
                                            studiesToRemove.add(studyToMaybeRemove);
                                        }
                                    }
                                }
                            }
                            for (ArrayList<Study> lookupResultStudyList : mPatient_children) {
                                lookupResultStudyList.removeAll(studiesToRemove);
                            }
                            studiesToRemove.clear();
                        }
                    }
                }

            for (int i = 0; i < mPatient_headings.size(); i++) {
                // Keys are Patient objects, so later lookups through this map go through Patient's
                // equals and hashCode.
                mPatient_studies.put(mPatient_headings.get(i), mPatient_children.get(i));
            }

            // reset the study adapter.
            PatientLookupAdapter expandableListAdapter = new PatientLookupAdapter(PatientLookupActivity.this, mPatient_headings, mPatient_studies);
            mExpandableListView.setAdapter(expandableListAdapter);

            // if there is just one patient to fill the list, expand it.
            if (studyList.length == 1) {
                // With exactly one patient, that single group is opened straight away.
                mExpandableListView.expandGroup(0);
            }

            mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {
                    Patient groupHeading = mPatient_headings.get(groupPosition);
                }
            });
        }
    }

    private void initUIComponents() {
        mExpandableListView = findViewById(R.id.patient_lookup_expandable_view);
    }

    private void setOnClickListeners() {
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are read through mPatient_studies, so childPosition indexes the
                // trimmed, newest-first list the adapter shows.
                final Study selectedStudy = mPatient_studies.get(mPatient_headings.get(groupPosition)).get(childPosition);
                final Patient selectedPatient = mPatient_headings.get(groupPosition);

                String patientName = selectedPatient.getName();
                // Names are caret-separated as last^first^middle; "LAST^FIRST^MIDDLE" gives all
                // three parts, and any part missing from the split becomes an empty string.
                String[] patientNameSplit = patientName.split("\\^");
                String lastName;
                if (patientNameSplit.length > 0) {
                    lastName = patientNameSplit[0];
                } else {
                    lastName = "";
                }
                String firstName;
                if (patientNameSplit.length > 1) {
                    firstName = patientNameSplit[1];
                } else {
                    firstName = "";
                }
                String middleName;
                if (patientNameSplit.length > 2) {
                    middleName = patientNameSplit[2];
                } else {
                    middleName = "";
                }
                String dob = mAppUtility.formatDateForDisplay(selectedPatient.getDOB());
                String dobNoSlash;
                // The display date is split on slashes and read as month, day, year, then joined
                // as year+month+day, so "MM/DD/YYYY" becomes "YYYYMMDD".
                String[] dateSplit = dob.split("/");
                String month;
                if (dateSplit.length > 0) {
                    month = Arrays.asList(dateSplit).get(0);
                } else {
                    month = "";
                }
                String day;
                if (dateSplit.length > 1) {
                    day = Arrays.asList(dateSplit).get(1);
                } else {
                    day = "";
                }
                String year;
                if (dateSplit.length > 2) {
                    year = Arrays.asList(dateSplit).get(2);
                } else {
                    year = "";
                }
                dobNoSlash = year + month + day;

                String mrn = selectedPatient.getMRN();
                String sex = selectedPatient.getSex();
                String referringPhysician = selectedStudy.getReferringPhysician();
                String patientHistory = selectedStudy.getAdditionalPatientHistory();
                String modality = selectedStudy.getMod();
                // String concatenation never yields null, so in practice only an empty join, where
                // every part was blank, falls back to "000000".
                if (dobNoSlash == null || dobNoSlash.equals("")) {
                    dobNoSlash = "000000";
                }

                // Only one of the two objects gets filled, chosen by whether this is a launch job,
                // and each is saved to its own preference slot.
                MetaDataDBObject lookupMetaData  = new MetaDataDBObject();
                MetaDataDBObject launchJobMetaData = new MetaDataDBObject();
                if (mDefaultPreferences.getIsLaunchJob()) {
                    launchJobMetaData.setPatientFirstName(firstName);
                    launchJobMetaData.setPatientLastName(lastName);
                    launchJobMetaData.setPatientMiddleName(middleName);
                    launchJobMetaData.setPatientDob(dobNoSlash);
                    launchJobMetaData.setPatientMrn(mrn);
                    launchJobMetaData.setPatientSex(sex);
                    launchJobMetaData.setStudyDesc(selectedStudy.getDesc());
                    launchJobMetaData.setStudyAccession(selectedStudy.getAcc());
                    launchJobMetaData.setStudyDate(selectedStudy.getDate());
                    // Modality set here is overwritten below, where a null or empty study modality
                    // falls back to the department's configured modality.
                    launchJobMetaData.setModality(selectedStudy.getMod());
                    launchJobMetaData.setReferringPhysician(selectedStudy.getReferringPhysician());
                    launchJobMetaData.setPatientHistory(selectedStudy.getAdditionalPatientHistory());
                    launchJobMetaData.setStudyUid(selectedStudy.getUID());
                    // Confidentiality follows the stored preference: "Normal" when not
                    // confidential, "Restricted" otherwise.
                    if (!mDefaultPreferences.getIsConfidential()) {
                        launchJobMetaData.setConfidentialityCode("Normal");
                    }
                    else {
                        launchJobMetaData.setConfidentialityCode("Restricted");
                    }
                    if (selectedStudy.getMod() != null && !selectedStudy.getMod().equals("")) {
                        launchJobMetaData.setModality(selectedStudy.getMod());
                    }
                    else {
                        launchJobMetaData.setModality(mDepartmentSettingsPreferences.getModality());
                    }
                    launchJobMetaData.setSeriesDesc(mDefaultPreferences.getSeriesDescription());
                    launchJobMetaData.setLookupName(mDefaultPreferences.getLookupQuerySource());
                    launchJobMetaData.setDepartmentName(mDepartmentSettingsPreferences.getSelectedDepartment());
                    launchJobMetaData.setSubmittedBy(mDefaultPreferences.getUsername());
                    mDefaultPreferences.setIsLookupJob(true);
                    mDefaultPreferences.setLaunchJobMetadataObject(launchJobMetaData);
                }
                else  {
                    lookupMetaData.setPatientFirstName(firstName);
                    lookupMetaData.setPatientLastName(lastName);
                    lookupMetaData.setPatientMiddleName(middleName);
                    lookupMetaData.setPatientDob(dobNoSlash);
                    lookupMetaData.setPatientMrn(mrn);
                    lookupMetaData.setPatientSex(sex);
                    lookupMetaData.setStudyDesc(selectedStudy.getDesc());
                    lookupMetaData.setStudyAccession(selectedStudy.getAcc());
                    lookupMetaData.setStudyDate(selectedStudy.getDate());
                    lookupMetaData.setModality(selectedStudy.getMod());
                    lookupMetaData.setReferringPhysician(selectedStudy.getReferringPhysician());
                    lookupMetaData.setPatientHistory(selectedStudy.getAdditionalPatientHistory());
                    lookupMetaData.setStudyUid(selectedStudy.getUID());
                    if (!mDefaultPreferences.getIsConfidential()) {
                        lookupMetaData.setConfidentialityCode("Normal");
                    }
                    else {
                        lookupMetaData.setConfidentialityCode("Restricted");
                    }
                    if (selectedStudy.getMod() != null && !selectedStudy.getMod().equals("")) {
                        lookupMetaData.setModality(selectedStudy.getMod());
                    }
                    else {
                        lookupMetaData.setModality(mDepartmentSettingsPreferences.getModality());
                    }
                    lookupMetaData.setSeriesDesc(mDefaultPreferences.getSeriesDescription());
                    lookupMetaData.setLookupName(mDefaultPreferences.getLookupQuerySource());
                    lookupMetaData.setDepartmentName(mDepartmentSettingsPreferences.getSelectedDepartment());
                    lookupMetaData.setSubmittedBy(mDefaultPreferences.getUsername());

                    // Saved first and then read back, so the flag below reflects the study
                    // description held in the stored object.
                    mDefaultPreferences.setMetadataObject(lookupMetaData);
                    mDefaultPreferences.setIsLookupJob(true);
                    final MetaDataDBObject studyDescriptionIsEmptyFromWorklist;
                    studyDescriptionIsEmptyFromWorklist = mDefaultPreferences.getMetadataObject();
                    // Records whether the selected study came with a null or empty description.
                    if ((studyDescriptionIsEmptyFromWorklist.getStudyDesc()) == null || (studyDescriptionIsEmptyFromWorklist.getStudyDesc().equals(""))) {
                        mDefaultPreferences.setStudyDescriptionIsEmptyFromWorklist(true);
                    }
                    else  {
                        mDefaultPreferences.setStudyDescriptionIsEmptyFromWorklist(false);
                    }
                }
                // Closes the lookup screen once the selection is saved; returning false reports
                // the click as not consumed.
                finish();
                return false;
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // setIndicatorBounds takes pixel offsets, so the expand indicator sits in the rightmost 90
        // pixels. A list spanning 0 to 1080 gets bounds 990 to 1080. This runs on focus because
        // view sizes are zero before layout.
        mExpandableListView.setIndicatorBounds( mExpandableListView.getRight()-90,mExpandableListView.getWidth());
    }

    private void setupNavigationBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (isDarkModeEnabled) {
            // Black action bar in dark mode, dark blue otherwise, matching the theme chosen in
            // onCreate.
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(com.calvavex.pacsscanmobile.R.color.colorBlack)));

        }
        else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.calvavex.pacsscanmobile.R.color.colorHylandDarkBlue)));
        }
        getSupportActionBar().setTitle(R.string.alert_cancel);
    }

    private void initOthers() {
        // These helpers must exist before setupExpandableList and setOnClickListeners run, which
        // onCreate calls afterwards.
        mDefaultPreferences = new DefaultPreferences(this);
        mAppUtility = new ApplicationUtility(this);
        mDepartmentSettingsPreferences = new DepartmentSettingPreferences(this);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in setupNavigationBar, closes the screen
        // without storing a selection.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * only allows one group at a time to be selected at a given time, collapsing other groups
     */
    private void setExpandableListCollapseSettings() {
        // Called after setupExpandableList in onCreate, so this is the expand listener left in
        // effect on the list.
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Starts at -1 so that no real group position matches it before the first expansion.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapsing the previously opened group keeps at most one group open;
                // re-expanding the same group collapses nothing.
                if (groupPosition != previousGroup)
                    mExpandableListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });
    }

}
