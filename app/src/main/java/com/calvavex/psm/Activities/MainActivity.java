/*
 * Builds a capture job from patient and study details, taken either from what the user types or
 * from a lookup web service. Two RecyclerView forms show the value lists as hints, and
 * getFormValue reads typed text first, falling back to those lists. A lookup stores its matches in
 * DefaultPreferences and opens PatientLookupActivity. onActivityResult then reads the chosen study
 * back from the same preferences and refills the lists. Start Capture turns the form into a
 * MetaDataDBObject and either adds a new job or updates the current one. A Handler posts an
 * inactivity runnable that is restarted on every touch and removed in onPause.
 */
package com.calvavex.psm.Activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Adapters.PatientInfoAdapter;
import com.calvavex.psm.Adapters.StudyAdapter;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.Utilities.AlertManager;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.Utilities.Constants;
import com.calvavex.psm.eventlisteners.IWebServiceEventListener;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.psm.webservices.LookupWS;
import com.calvavex.psm.webservices.results.LookupWSResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Home screen after sign-in. The patient and study are typed in or looked up, a series description
 * and confidentiality are chosen, and Start Capture makes the job and opens the capture screen.
 * Opened from VideoCaptureActivity with "PatientEdit", it changes the current job's patient
 * instead. The session is logged out after two minutes of inactivity unless persistent login is on.
 */
public class MainActivity extends AppCompatActivity implements IWebServiceEventListener
{
    // Row positions in the patient and study forms
    static final int LAST_NAME = 0, FIRST_NAME = 1, MIDDLE_NAME = 2, MRN = 3, DOB = 4, SEX = 5;
    /**
     * Positions in mStudyValues and rows of the study form; they must match the order of
     * mStudyKeys built in setupForm.
     */
    static final int ACCESSION = 0, STUDY_DESCRIPTION = 1;
    /**
     * Request code checked in onActivityResult to recognise the return from PatientLookupActivity.
     */
    static final int PATIENT_LOOKUP_REQUEST = 1;

    RecyclerView mPatientInfoRecyclerView;
    RecyclerView mStudyRecyclerView;
    Spinner mSeriesDescriptionSpinner;
    CheckBox mConfidentialCheckBox;
    Button mLookupButton;
    Button mStartCaptureButton;
    Button mJobStatusButton;

    // Values are shown as the rows' hints; typed text takes their place
    ArrayList<String> mPatientInfoKeys = new ArrayList<>();
    /**
     * Pre-filled with six empty strings so set(index, value) works before any lookup; set on a
     * shorter list would throw IndexOutOfBoundsException. The size must equal the six keys added
     * in setupForm.
     */
    ArrayList<String> mPatientInfoValues = new ArrayList<>(Collections.nCopies(6, ""));
    ArrayList<String> mStudyKeys = new ArrayList<>();
    /**
     * Two empty slots, one per study row, for the same reason as the patient values.
     */
    ArrayList<String> mStudyValues = new ArrayList<>(Collections.nCopies(2, ""));
    /**
     * Position 0 holds the placeholder entry, so spinner positions index this list directly and
     * department entries start at 1.
     */
    ArrayList<String> mSeriesDescriptions = new ArrayList<>();

    DefaultPreferences mDefaultPreferences;
    DepartmentSettingPreferences mDepartmentSettingsPreferences;
    DeviceSettingsPreferences mDeviceSettingsPreferences;
    StandardDevicePreferences mStandardDevicePreferences;
    ApplicationUtility mAppUtility;
    AlertManager mAlertManager;
    LookupWS mLookupWS;

    // The study chosen in PatientLookupActivity, or the current job's metadata when editing
    MetaDataDBObject mSelectedMetaData;
    /**
     * Set in onCreate from the mere presence of the extra; any non-null value, even an empty
     * string, turns edit mode on.
     */
    boolean mIsPatientEdit = false;
    /**
     * Read by setupNavigationBar, so it must be set before that call.
     */
    boolean isDarkModeEnabled = false;

    /**
     * Replaced with a new instance in each onResume; stopHandler and startHandler always act on
     * the latest one.
     */
    Handler handler;
    Runnable inactivityRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout
        ApplicationUtility appUtility = new ApplicationUtility(this);
        // The theme follows the system night mode as reported by ApplicationUtility.
        if (appUtility.getSystemThemeConfiguration() == Configuration.UI_MODE_NIGHT_YES)
        {
            setTheme(R.style.DarkTheme);
            isDarkModeEnabled = true;
        }
        else
        {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_main);
        // Order matters: setupForm and setupChoices read the preferences created in initOthers,
        // and setupForm also needs mIsPatientEdit from the line above it.
        initUIComponents();
        initOthers();
        setupNavigationBar();
        mIsPatientEdit = getIntent().getStringExtra("PatientEdit") != null;
        setupForm();
        setupChoices();
        // Listeners are attached after setupChoices has restored the stored spinner position and
        // checkbox state.
        setOnClickListeners();

        // A launch job may look its patient up by itself
        if (!mIsPatientEdit && mDefaultPreferences.getIsLaunchJob() && mDefaultPreferences.getLaunchJobAllowAutoQuery())
        {
            // Uses the last search terms stored in preferences; if all three are empty,
            // lookupPatient shows an alert and sends nothing.
            lookupPatient(mDefaultPreferences.getLastSearchLastname(), mDefaultPreferences.getLastSearchMRN(),
                    mDefaultPreferences.getLastSearchAccessionNumber());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A fresh two-minute countdown starts every time the screen comes to the front.
        startInActivityTimer();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removes the pending runnable, so the countdown does not run while this screen is paused.
        stopHandler();
    }

    // start inactivity timer. If user is inactive for two minutes, user will be logged out and
    // taken back to login screen
    private void startInActivityTimer()
    {
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here, so the runnable runs on the UI thread.
        handler = new Handler();
        inactivityRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The screen-on branch logs out in place, and the background branch also brings
                // the launcher forward.
                boolean isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
                // When persistent login is allowed, neither branch runs and the runnable does
                // nothing.
                if (isScreenOn && !mDeviceSettingsPreferences.getAllowPersistentLogin())
                {
                    // no touch for two minutes: log user out and take back to login page
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    // The log-off flag is recorded only for launch jobs.
                    if (mDefaultPreferences.getIsLaunchJob())
                    {
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
                    }
                    Toast.makeText(getApplicationContext(), "Logged off due to inactivity", Toast.LENGTH_SHORT).show();
                }
                else if (isAppIsInBackground() && !mDeviceSettingsPreferences.getAllowPersistentLogin())
                {
                    // app running in background. Log user out and bring home screen to front
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    // The HOME intent is started after the login screen, so the launcher ends up
                    // in front of it.
                    Intent intentHome = new Intent(Intent.ACTION_MAIN);
                    intentHome.addCategory(Intent.CATEGORY_HOME);
                    intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentHome);
                    if (mDefaultPreferences.getIsLaunchJob())
                    {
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
    public void onUserInteraction()
    {
        super.onUserInteraction();
        stopHandler();//stop first and then start
        startHandler();
    }

    public void stopHandler()
    {
        // removeCallbacks drops every pending post of this runnable and does nothing if none is
        // queued.
        handler.removeCallbacks(inactivityRunnable);
    }

    public void startHandler()
    {
        // 120000 ms is two minutes.
        handler.postDelayed(inactivityRunnable, 120000L);
    }

    // true unless a foreground process lists this package
    private boolean isAppIsInBackground()
    {
        // Returns false at the first process that is in the foreground and lists this package; if
        // no process matches, the app counts as in the background.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses())
        {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && Arrays.asList(processInfo.pkgList).contains(getPackageName()))
            {
                return false;
            }
        }
        return true;
    }

    private void initUIComponents()
    {
        // Each id comes from activity_main, which must be inflated first, as onCreate does.
        mPatientInfoRecyclerView = findViewById(R.id.main_activity_patient_info_recycler_view);
        mStudyRecyclerView = findViewById(R.id.main_activity_study_recycler_view);
        mSeriesDescriptionSpinner = findViewById(R.id.main_activity_series_description_spinner);
        mConfidentialCheckBox = findViewById(R.id.main_activity_confidential_checkbox);
        mLookupButton = findViewById(R.id.main_activity_lookup_button);
        mStartCaptureButton = findViewById(R.id.main_activity_start_capture_button);
        mJobStatusButton = findViewById(R.id.main_activity_job_status_button);
    }

    private void initOthers()
    {
        mDefaultPreferences = new DefaultPreferences(this);
        mDepartmentSettingsPreferences = new DepartmentSettingPreferences(this);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(this);
        mStandardDevicePreferences = new StandardDevicePreferences(this);
        mAppUtility = new ApplicationUtility(this);
        mAlertManager = new AlertManager(this);
    }

    private void setupNavigationBar()
    {
        if (isDarkModeEnabled)
        {
            // The action bar colour follows the theme chosen in onCreate: black in dark mode, a
            // dark blue otherwise.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorBlack)));
        }
        else
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorHylandDarkBlue)));
        }
    }

    private void setupForm()
    {
        // The key order must match the LAST_NAME…SEX constants, because values are read and
        // written by those indexes.
        mPatientInfoKeys.addAll(Arrays.asList(getString(R.string.main_activity_last_name), getString(R.string.main_activity_first_name),
                getString(R.string.main_activity_middle_name), getString(R.string.main_activity_mrn),
                getString(R.string.main_activity_dob), getString(R.string.main_activity_sex)));
        mStudyKeys.addAll(Arrays.asList(getString(R.string.main_activity_accession), getString(R.string.main_activity_study_description)));

        // In edit mode with nothing saved, neither branch runs and the form stays empty.
        if (mIsPatientEdit && !mDefaultPreferences.getIsPatientInfoSavedInstanceBundleNull())
        {
            // back from capture: the form shows the current job's patient again
            mPatientInfoValues.set(LAST_NAME, mDefaultPreferences.getLastNameSavedInstanceState());
            mPatientInfoValues.set(FIRST_NAME, mDefaultPreferences.getFirstNameSavedInstanceState());
            mPatientInfoValues.set(MIDDLE_NAME, mDefaultPreferences.getMiddleNameSavedInstanceState());
            mPatientInfoValues.set(MRN, mDefaultPreferences.getMRNSavedInstanceState());
            mPatientInfoValues.set(DOB, mDefaultPreferences.getDOBSavedInstanceState());
            mPatientInfoValues.set(SEX, mDefaultPreferences.getGenderSavedInstanceState());
            mStudyValues.set(ACCESSION, mDefaultPreferences.getAccessionNumberSavedInstanceState());
            mStudyValues.set(STUDY_DESCRIPTION, mDefaultPreferences.getStudyDescriptionSavedInstanceState());
            // Keeps the earlier study so that makeMetaData can carry over its lookup-only fields,
            // such as the study UID.
            mSelectedMetaData = mDefaultPreferences.getMetadataObject();
        }
        else if (!mIsPatientEdit)
        {
            // A new job starts without the previous job's saved patient, so a later edit shows
            // only what this job saves.
            mDefaultPreferences.clearPatientInfoSavedInstanceStates();
        }

        mPatientInfoRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mStudyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The layout managers are set once here; showForm only swaps adapters.
        showForm();
    }

    // New adapters give fresh rows, so text typed before a lookup does not hide its values
    private void showForm()
    {
        // The two adapters take their arguments in different orders: keys, values, context versus
        // context, values, keys.
        mPatientInfoRecyclerView.setAdapter(new PatientInfoAdapter(mPatientInfoKeys, mPatientInfoValues, this));
        mStudyRecyclerView.setAdapter(new StudyAdapter(this, mStudyValues, mStudyKeys));
    }

    // Typed text wins; an untouched row keeps the value shown as its hint
    private String getFormValue(RecyclerView recyclerView, int valueViewId, ArrayList<String> values, int position)
    {
        // Returns null when the row is not laid out, for example when it is scrolled off, and then
        // the stored value is used.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null)
        {
            String typed = ((EditText) holder.itemView.findViewById(valueViewId)).getText().toString().trim();
            // Typed text is trimmed, so whitespace-only input counts as untouched. For example,
            // "123 " typed in MRN gives "123", while an untouched MRN after a lookup returns the
            // looked-up MRN.
            if (typed.length() > 0)
            {
                return typed;
            }
        }
        return values.get(position);
    }

    private String getPatientInfo(int position)
    {
        return getFormValue(mPatientInfoRecyclerView, R.id.patient_info_value_label, mPatientInfoValues, position);
    }

    private String getStudyInfo(int position)
    {
        return getFormValue(mStudyRecyclerView, R.id.main_activity_study_value, mStudyValues, position);
    }

    // the series description and confidentiality, as last chosen
    private void setupChoices()
    {
        // The placeholder at position 0 stands for "no series description" everywhere else in this
        // class.
        mSeriesDescriptions.add(Constants.CONST_SELECT_SERIES_DESCRIPTION_STRING);
        String[] departmentSeriesDescriptions = mDepartmentSettingsPreferences.getDepartmentPrefsSeriesDescriptions();
        if (departmentSeriesDescriptions != null)
        {
            mSeriesDescriptions.addAll(Arrays.asList(departmentSeriesDescriptions));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mSeriesDescriptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSeriesDescriptionSpinner.setAdapter(adapter);
        // indexOf gives -1 when the stored value is absent and 0 for the placeholder; both leave
        // the spinner at position 0. For example, a stored "" gives -1.
        int storedPosition = mSeriesDescriptions.indexOf(mDefaultPreferences.getSeriesDescription());
        if (storedPosition > 0)
        {
            mSeriesDescriptionSpinner.setSelection(storedPosition);
        }
        // Restores the last confidentiality choice, which the listener below keeps saving.
        mConfidentialCheckBox.setChecked(mDefaultPreferences.getIsConfidential());
    }

    private void setOnClickListeners()
    {
        mSeriesDescriptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // the unchosen entry is stored as no description
                mDefaultPreferences.setSeriesDescription(position == 0 ? "" : mSeriesDescriptions.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        mConfidentialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saved at once, so the choice carries over to the next time this screen opens.
                mDefaultPreferences.setIsConfidential(isChecked);
            }
        });
        mLookupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the typed text, or the shown values from a previous lookup, as the search
                // terms.
                lookupPatient(getPatientInfo(LAST_NAME), getPatientInfo(MRN), getStudyInfo(ACCESSION));
            }
        });
        mStartCaptureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startCapture();
            }
        });
        mJobStatusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the job list; this screen stays underneath it.
                startActivity(new Intent(MainActivity.this, JobStatusActivity.class));
            }
        });
    }

    private void showAlert(int headerId, String detail)
    {
        mAlertManager.createStandardAlert(getString(headerId), detail, getString(R.string.main_activity_alert_ok), "");
    }

    private void lookupPatient(String lastName, String mrn, String accession)
    {
        // nothing to search by: tell the user and send nothing
        if (lastName.isEmpty() && mrn.isEmpty() && accession.isEmpty())
        {
            showAlert(R.string.main_activity_lookup_alert_header, getString(R.string.main_activity_empty_lookup_alert_detail));
            return;
        }
        // Disabled until showLookupResult re-enables it, so a second click cannot start a new call
        // that replaces mLookupWS.
        mLookupButton.setEnabled(false);
        mLookupWS = new LookupWS();
        // The parts are joined with no separator, so the protocol, server address and base path
        // must each carry their own slashes or colons.
        mLookupWS.setBaseEndpointUrl(mStandardDevicePreferences.getHttpProtocolString()
                + mStandardDevicePreferences.getServerAddress() + Constants.CONST_LOOKUP_BASE_URL);
        mLookupWS.setLookupSourceName(mDefaultPreferences.getLookupValue());
        mLookupWS.setLookupPatientName(lastName);
        mLookupWS.setLookupMRN(mrn);
        mLookupWS.setLookupAccession(accession);
        mLookupWS.setAuthToken(mDefaultPreferences.getAuthenticationToken());
        // The device manufacturer is sent as the station name, the same value makeMetaData stores.
        mLookupWS.setStationName(Build.MANUFACTURER);
        mLookupWS.setDepartmentName(mDepartmentSettingsPreferences.getSelectedDepartment());
        // Registering this activity makes the call report back through onWSCallDoneEvent.
        mLookupWS.registerApiCallDoneEventListener(this);
        mLookupWS.doApiCall();
    }

    /**
     * Only the lookup reports here.
     */
    @Override
    public void onDomainCallDoneEvent()
    {
    }

    /**
     * Left empty for the same reason as onDomainCallDoneEvent.
     */
    @Override
    public void onUserIDCallDoneEvent()
    {
    }

    // Called on the lookup's own thread
    @Override
    public void onWSCallDoneEvent()
    {
        // The views can only be touched on the main thread, so the result is handled there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showLookupResult();
            }
        });
    }

    private void showLookupResult()
    {
        mLookupButton.setEnabled(true);
        // Casts the result from the last call to a LookupWSResult.
        LookupWSResult result = (LookupWSResult) mLookupWS.getApiCallResult();
        // There are three outcomes: the call failed, it succeeded with no matches (null or empty),
        // or it found matches and the chooser opens.
        if (!result.IsSuccessful())
        {
            showAlert(R.string.main_activity_lookup_alert_header,
                    getString(R.string.main_activity_lookup_failed_alert_detail, result.getWSResponseMessage()));
        }
        else if (result.getResult() == null || result.getResult().length == 0)
        {
            showAlert(R.string.main_activity_lookup_alert_header, getString(R.string.main_activity_no_match_alert_detail));
        }
        else
        {
            // The matches travel through preferences rather than the intent; PatientLookupActivity
            // reads them from there.
            mDefaultPreferences.setLookupResults(result.getResult());
            // nothing is chosen until PatientLookupActivity sets this again
            mDefaultPreferences.setIsLookupJob(false);
            startActivityForResult(new Intent(this, PatientLookupActivity.class), PATIENT_LOOKUP_REQUEST);
        }
    }

    /**
     * PatientLookupActivity sets no result; a chosen study is left in the preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode and data are ignored; only the request code and the lookup flag decide what
        // happens.
        super.onActivityResult(requestCode, resultCode, data);
        // The flag was set to false before the chooser opened, so backing out without a choice
        // leaves the form as it was.
        if (requestCode == PATIENT_LOOKUP_REQUEST && mDefaultPreferences.getIsLookupJob())
        {
            // A launch job keeps its chosen study in a separate preference.
            if (mDefaultPreferences.getIsLaunchJob())
            {
                fillForm(mDefaultPreferences.getLaunchJobMetadataObject());
            }
            else
            {
                fillForm(mDefaultPreferences.getMetadataObject());
            }
        }
    }

    private void fillForm(MetaDataDBObject metaData)
    {
        // Remembered so that makeMetaData can copy the study fields the form does not show.
        mSelectedMetaData = metaData;
        mPatientInfoValues.set(LAST_NAME, metaData.getPatientLastName());
        mPatientInfoValues.set(FIRST_NAME, metaData.getPatientFirstName());
        mPatientInfoValues.set(MIDDLE_NAME, metaData.getPatientMiddleName());
        mPatientInfoValues.set(MRN, metaData.getPatientMrn());
        // The DOB is shown in display format and converted back with formatDateForDicom in
        // makeMetaData.
        mPatientInfoValues.set(DOB, mAppUtility.formatDateForDisplay(metaData.getPatientDob()));
        mPatientInfoValues.set(SEX, metaData.getPatientSex());
        mStudyValues.set(ACCESSION, metaData.getStudyAccession());
        // a worklist study may come without a description (null too); the row is left to the user
        if (!mDefaultPreferences.getIsLaunchJob() && mDefaultPreferences.getStudyDescriptionIsEmptyFromWorklist())
        {
            mStudyValues.set(STUDY_DESCRIPTION, "");
        }
        else
        {
            mStudyValues.set(STUDY_DESCRIPTION, metaData.getStudyDesc());
        }
        // New adapters drop any typed text, so the rows show the filled values.
        showForm();
    }

    private void startCapture()
    {
        // 0 is the placeholder; a spinner with nothing selected reports -1, which also counts as
        // no choice here.
        int seriesPosition = mSeriesDescriptionSpinner.getSelectedItemPosition();
        // A choice is required only when the preference forces it; otherwise capture goes ahead
        // with an empty series description.
        if (seriesPosition <= 0 && mDefaultPreferences.getForceSeriesDescriptionSelection())
        {
            showAlert(R.string.main_activity_series_description_alert_header,
                    getString(R.string.main_activity_series_description_alert_detail));
            return;
        }
        // The name is built as "Last, First"; for example, "Doe" and "Jane" give "Doe, Jane", and
        // an empty first name gives "Doe, ".
        String patientName = getPatientInfo(LAST_NAME) + ", " + getPatientInfo(FIRST_NAME);
        // Saved before the two branches, so a later edit from the capture screen shows these
        // values.
        savePatientInfo();

        if (mIsPatientEdit)
        {
            // the job being captured gets the new patient; no new job is made
            String jobID = mDefaultPreferences.getCurrentJobID();
            // Reuses the current job's ID so that the stored metadata is replaced rather than
            // added.
            MetaDataDBObject metaData = makeMetaData(jobID, seriesPosition);
            PACSScanMobileApp.getJobManager().updateJobPatientName(jobID, patientName);
            PACSScanMobileApp.getJobManager().updateMetaDataObject(jobID, metaData);
            mDefaultPreferences.setMetadataObject(metaData);
            // Closes this screen and returns to the capture screen that opened it.
            finish();
            return;
        }

        // The job is added first, and its ID is read afterwards to set the current job and key the
        // metadata.
        JobDBObject job = new JobDBObject();
        job.setPatientName(patientName);
        PACSScanMobileApp.getJobManager().addJob(job);
        mDefaultPreferences.setCurrentJobID(job.getID());
        MetaDataDBObject metaData = makeMetaData(job.getID(), seriesPosition);
        PACSScanMobileApp.getJobManager().addJobMetaData(metaData);
        // the capture screens show the current job's patient from here
        mDefaultPreferences.setMetadataObject(metaData);

        // video only when it is allowed, and chosen or the only kind allowed
        if (mDeviceSettingsPreferences.getAllowVideo()
                && (mStandardDevicePreferences.getCaptureMode().equals(Constants.CONST_CAPTURE_MODE_VIDEO)
                || !mDeviceSettingsPreferences.getAllowImage()))
        {
            // For example, video allowed, image mode chosen and images not allowed gives video;
            // video allowed with video mode chosen also gives video.
            startActivity(new Intent(this, VideoCaptureActivity.class));
        }
        else
        {
            // Used whenever video is not allowed, or images are allowed and video mode is not
            // chosen.
            startActivity(new Intent(this, CameraActivity.class));
        }
    }

    private MetaDataDBObject makeMetaData(String jobID, int seriesPosition)
    {
        // Fields left unset here stay at whatever MetaDataDBObject gives them.
        MetaDataDBObject metaData = new MetaDataDBObject(jobID);
        // what only the lookup knows about the study is kept as it came
        if (mSelectedMetaData != null)
        {
            // These fields are copied only from a looked-up or saved study; a manual entry leaves
            // them unset.
            metaData.setStudyDate(mSelectedMetaData.getStudyDate());
            metaData.setStudyTime(mSelectedMetaData.getStudyTime());
            metaData.setStudyUid(mSelectedMetaData.getStudyUid());
            metaData.setReferringPhysician(mSelectedMetaData.getReferringPhysician());
            metaData.setPatientHistory(mSelectedMetaData.getPatientHistory());
            metaData.setLookupName(mSelectedMetaData.getLookupName());
            metaData.setModality(mSelectedMetaData.getModality());
        }
        else
        {
            // Without a looked-up study, the modality comes from the department settings.
            metaData.setModality(mDepartmentSettingsPreferences.getModality());
        }
        // Form values, typed or shown, override the looked-up patient and study fields.
        metaData.setPatientLastName(getPatientInfo(LAST_NAME));
        metaData.setPatientFirstName(getPatientInfo(FIRST_NAME));
        metaData.setPatientMiddleName(getPatientInfo(MIDDLE_NAME));
        metaData.setPatientMrn(getPatientInfo(MRN));
        // Turns the displayed DOB back into the stored date format.
        metaData.setPatientDob(mAppUtility.formatDateForDicom(getPatientInfo(DOB)));
        metaData.setPatientSex(getPatientInfo(SEX));
        metaData.setStudyAccession(getStudyInfo(ACCESSION));
        metaData.setStudyDesc(getStudyInfo(STUDY_DESCRIPTION));
        // The placeholder position (0) or no selection (-1) both store an empty series
        // description.
        metaData.setSeriesDesc(seriesPosition > 0 ? mSeriesDescriptions.get(seriesPosition) : "");
        // The checkbox state maps to one of two confidentiality codes: RESTRICTED when checked,
        // NORMAL otherwise.
        if (mConfidentialCheckBox.isChecked())
        {
            metaData.setConfidentialityCode(Constants.CONST_CONFIDENTIALITY_CODE_RESTRICTED);
        }
        else
        {
            metaData.setConfidentialityCode(Constants.CONST_CONFIDENTIALITY_CODE_NORMAL);
        }
        metaData.setDepartmentName(mDepartmentSettingsPreferences.getSelectedDepartment());
        // Only the first destination group is used; a null or empty list leaves the archive unset.
        String[] destinations = mDepartmentSettingsPreferences.getDestinationGroupList();
        if (destinations != null && destinations.length > 0)
        {
            metaData.setDestinationArchive(destinations[0]);
        }
        metaData.setStationName(Build.MANUFACTURER);
        // The signed-in username from preferences is recorded as the submitter.
        metaData.setSubmittedBy(mDefaultPreferences.getUsername());
        return metaData;
    }

    // kept so that "PatientEdit" from the capture screen shows this patient again
    private void savePatientInfo()
    {
        // Stores what getPatientInfo returns, so typed text wins over shown values here too.
        mDefaultPreferences.setLastNameSavedInstanceState(getPatientInfo(LAST_NAME));
        mDefaultPreferences.setFirstNameSavedInstanceState(getPatientInfo(FIRST_NAME));
        mDefaultPreferences.setMiddleNameSavedInstanceState(getPatientInfo(MIDDLE_NAME));
        mDefaultPreferences.setMRNSavedInstanceState(getPatientInfo(MRN));
        mDefaultPreferences.setDOBSavedInstanceState(getPatientInfo(DOB));
        mDefaultPreferences.setGenderSavedInstanceState(getPatientInfo(SEX));
        mDefaultPreferences.setAccessionNumberSavedInstanceState(getStudyInfo(ACCESSION));
        mDefaultPreferences.setStudyDescriptionSavedInstanceState(getStudyInfo(STUDY_DESCRIPTION));
        // setupForm checks this flag before restoring the values in edit mode.
        mDefaultPreferences.setIsPatientInfoSavedInstanceBundleNull(false);
    }
}
