/*
 * Signs the user in to the configured server and prepares the stored settings that the other
 * screens read. Each web service call registers this activity as its listener; its done event
 * arrives on another thread, is moved to the main thread, and onWSCallDone picks the next step by
 * the finished call's class, so mCurrentWS must name the call in flight. Server address, domain
 * and token go from the form and preferences into each call's endpoint and headers through
 * startWS. A launch URL and a fingerprint success both end by filling the form and calling signIn,
 * the same path a tap on the button takes.
 */
package com.calvavex.psm.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.Utilities.BiometricAuthenticationManager;
import com.calvavex.psm.Utilities.Constants;
import com.calvavex.psm.Utilities.FingerprintHandler;
import com.calvavex.psm.eventlisteners.IWebServiceEventListener;
import com.calvavex.psm.models.DomainSetting;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.psm.models.settings.DepartmentSettings;
import com.calvavex.psm.models.settings.SettingsCollection;
import com.calvavex.psm.webservices.AuthenticationWS;
import com.calvavex.psm.webservices.BaseWS;
import com.calvavex.psm.webservices.BodyMapWS;
import com.calvavex.psm.webservices.ConfigurationWS;
import com.calvavex.psm.webservices.DomainWS;
import com.calvavex.psm.webservices.LookupTypeListWS;
import com.calvavex.psm.webservices.ServerVersionWS;
import com.calvavex.psm.webservices.URLLaunchWS;
import com.calvavex.psm.webservices.results.AuthenticationWSResult;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.BodyMapWSResult;
import com.calvavex.psm.webservices.results.ConfigurationWSResult;
import com.calvavex.psm.webservices.results.LookupTypeListWSResult;
import com.calvavex.psm.webservices.results.URLLaunchResult;

import java.util.ArrayList;

/**
 * The launcher. A sign-in asks the server's version, signs in, then fetches the user's ID, the
 * configuration, the lookup types and the body map one after another, stores what the other
 * screens read and opens MainActivity. A deep link's launch job, a fingerprint success and the
 * end of a launch job arrive here as extras.
 */
public class LoginActivity extends AppCompatActivity implements IWebServiceEventListener
{
    EditText mServerAddressEditText, mUsernameEditText, mPasswordEditText;
    Spinner mDomainSpinner;
    Button mSignInButton;

    // Preferences
    DefaultPreferences mDefaultPreferences;
    StandardDevicePreferences mStandardDevicePreferences;
    DepartmentSettingPreferences mDepartmentSettingPreferences;
    DeviceSettingsPreferences mDeviceSettingsPreferences;

    // The call in flight: the calls of a sign-in run one at a time
    BaseWS mCurrentWS;
    // Credentials being signed in with, stored once the server accepts them
    String mUsername, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mDefaultPreferences = new DefaultPreferences(this);
        mStandardDevicePreferences = new StandardDevicePreferences(this);
        mDepartmentSettingPreferences = new DepartmentSettingPreferences(this);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(this);
        // Touch ID is allowed where the device has a fingerprint reader with a finger enrolled
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // Worked out again on every start, so enrolling or removing fingerprints counts from the
        // next start.
        mDeviceSettingsPreferences.setBiometricAuthenticationAllowed(fingerprintManager != null
                && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints());

        // The form must exist before the extras are handled, because the launch and fingerprint
        // paths write into it.
        initUIComponents();
        setOnClickListeners();

        Intent intent = getIntent();
        if (intent.hasExtra("LaunchJobEnded"))
        {
            // The launch job's user is forgotten, so a return to the foreground asks for a fresh sign-in
            mDefaultPreferences.setUsername("");
            mDefaultPreferences.setPassword("");
        }

        if (intent.hasExtra("deepLinkURI"))
        {
            // The server decrypts the launch args (pacsscanmobile://...?args=...) into the launch URL
            URLLaunchWS urlLaunchWS = new URLLaunchWS();
            urlLaunchWS.setLaunchArgs(Uri.parse(intent.getStringExtra("deepLinkURI")).getQueryParameter("args"));
            // Its result reaches onWSCallDone as a URLLaunchWS, which fills the form and signs in.
            startWS(urlLaunchWS, Constants.CONST_LAUNCH_BASE_URL);
        }
        else if (intent.hasExtra("fingerPrintActivated"))
        {
            // The credentials kept when the user turned touch ID on are signed in with at once.
            mUsernameEditText.setText(mStandardDevicePreferences.getFingerprintUsername());
            mPasswordEditText.setText(mStandardDevicePreferences.getFingerprintPassword());
            signIn();
        }
        else
        {
            // A plain start loads the domains of the stored server and offers fingerprint sign-in.
            getDomains();
            offerFingerprintSignIn();
        }
    }

    private void initUIComponents()
    {
        mServerAddressEditText = findViewById(R.id.login_activity_server_address_editText);
        mUsernameEditText = findViewById(R.id.login_activity_username_editText);
        mPasswordEditText = findViewById(R.id.login_activity_password_editText);
        mDomainSpinner = findViewById(R.id.login_activity_domain_spinner);
        mSignInButton = findViewById(R.id.login_activity_sign_in_button);

        mServerAddressEditText.setText((mStandardDevicePreferences.getIsSecureURL() ? "https://" : "") + mStandardDevicePreferences.getServerAddress());
    }

    private void setOnClickListeners()
    {
        mSignInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signIn();
            }
        });

        // Another server address brings that server's domains
        mServerAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Leaving the field saves the address, then asks that server for its domains.
                if (!hasFocus)
                {
                    saveServerAddress();
                    getDomains();
                }
            }
        });

        mDomainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Spinner positions match the stored domain list, since showDomains builds the
                // entries from it in the same order.
                mDefaultPreferences.setSelectedDomain(mDefaultPreferences.getDomainList()[position].getDomain());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    // "https://" before the address makes the connection secure
    private void saveServerAddress()
    {
        String serverAddress = mServerAddressEditText.getText().toString().trim();
        mStandardDevicePreferences.setIsSecureURL(serverAddress.startsWith("https://"));
        mStandardDevicePreferences.setServerAddress(serverAddress.replaceFirst("^https?://", ""));
    }

    private void getDomains()
    {
        // Set up here only with this listener; its done event comes through onDomainCallDoneEvent.
        DomainWS domainWS = new DomainWS();
        domainWS.registerApiCallDoneEventListener(this);
        domainWS.doApiCall();
    }

    // Lists the stored domains with the selected one chosen
    private void showDomains()
    {
        DomainSetting[] domains = mDefaultPreferences.getDomainList();
        // Without a stored list the spinner keeps its present entries.
        if (domains == null)
        {
            return;
        }
        String[] domainNames = new String[domains.length];
        int selectedDomain = 0;
        for (int i = 0; i < domains.length; i++)
        {
            domainNames[i] = domains[i].getName();
            // Matched on the domain value while names are shown; with no match the first entry
            // stays selected.
            if (domains[i].getDomain().equals(mDefaultPreferences.getSelectedDomain()))
            {
                selectedDomain = i;
            }
        }
        mDomainSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, domainNames));
        mDomainSpinner.setSelection(selectedDomain);
    }

    /**
     * Fingerprint sign-in, when the device allows touch ID, the user turned it on and credentials
     * were kept: the system's biometric prompt where it can be shown, the fingerprint reader
     * otherwise. Both reopen this screen with "fingerPrintActivated". The scan unlocks no key, so
     * there is no crypto object.
     */
    private void offerFingerprintSignIn()
    {
        // No prompt unless touch ID is allowed on the device, turned on by the user and a username
        // was kept.
        if (!mDeviceSettingsPreferences.getTouchIDAllowed() || !mDeviceSettingsPreferences.getTouchIDEnabled()
                || mStandardDevicePreferences.getFingerprintUsername().isEmpty())
        {
            return;
        }
        // The || stops at the version test, so checkForBiometricSupport is only asked on P and
        // above; otherwise, or when it answers false, the fingerprint reader is used through
        // FingerprintHandler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !new BiometricAuthenticationManager(this).checkForBiometricSupport())
        {
            new FingerprintHandler(this).startAuth((FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE), null);
        }
    }

    private void signIn()
    {
        // Saved first, so the empty-address check and startWS use what the field holds now.
        saveServerAddress();
        mUsername = mUsernameEditText.getText().toString().trim();
        // The password is taken as typed, while the username is trimmed.
        mPassword = mPasswordEditText.getText().toString();
        if (mStandardDevicePreferences.getServerAddress().isEmpty())
        {
            showMessage(getString(R.string.login_activity_empty_server_address));
            return;
        }
        if (mUsername.isEmpty() || mPassword.isEmpty())
        {
            showMessage(getString(R.string.login_activity_empty_credentials));
            return;
        }
        // Stays disabled through the whole chain of calls; a failed call enables it again in
        // onWSCallDone.
        mSignInButton.setEnabled(false);
        // The server's version decides how AuthenticationWS signs in
        startWS(new ServerVersionWS(), Constants.CONST_GET_CORE_SERVER_VERSION_BASE_URL);
    }

    private void startWS(BaseWS webService, String path)
    {
        // Remembered so the done event can tell which call finished; each new call replaces it.
        mCurrentWS = webService;
        // Endpoint is protocol, stored address and the call's path, e.g. the address followed by
        // Constants.CONST_CONFIGURATION_BASE_URL for the configuration.
        webService.setBaseEndpointUrl(mStandardDevicePreferences.getHttpProtocolString() + mStandardDevicePreferences.getServerAddress() + path);
        // Every call carries the stored token, so calls after authentication send the token it
        // just stored.
        webService.setAuthToken(mDefaultPreferences.getAuthenticationToken());
        webService.registerApiCallDoneEventListener(this);
        webService.doApiCall();
    }

    // The listeners run on the web services' threads; their results are handled on the main thread
    @Override
    public void onDomainCallDoneEvent()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showDomains();
            }
        });
    }

    @Override
    public void onUserIDCallDoneEvent()
    {
        // Follows AuthenticationWS.doUserIDApiCall, so the configuration is asked for only once
        // the user ID has come.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // ConfigurationWS reads the user ID just stored
                startWS(new ConfigurationWS(), Constants.CONST_CONFIGURATION_BASE_URL);
            }
        });
    }

    @Override
    public void onWSCallDoneEvent()
    {
        // Read now, before the handoff, so the Runnable handles the call that just finished.
        final BaseWS doneWS = mCurrentWS;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onWSCallDone(doneWS);
            }
        });
    }

    // Stores what a call brought and starts the next one
    private void onWSCallDone(BaseWS doneWS)
    {
        BaseWSResult result = doneWS.getApiCallResult();
        if (!result.IsSuccessful())
        {
            // e.g. why the server refused the sign-in
            showMessage(result.getWSResponseMessage().isEmpty() ? getString(R.string.login_activity_server_error) : result.getWSResponseMessage());
            // Enables the button again so the user can retry.
            mSignInButton.setEnabled(true);
            return;
        }

        if (doneWS instanceof URLLaunchWS)
        {
            // The launch URL fills the form, then signIn runs with those values as a tap would.
            applyLaunchParameters(((URLLaunchResult) result).getDecryptedLaunchURL());
            signIn();
        }
        else if (doneWS instanceof ServerVersionWS)
        {
            // The version comes as the response message
            mDefaultPreferences.setIsServerLowerThan51(isVersionLowerThan(result.getWSResponseMessage(), Constants.CONST_CORE_VERSION_511));
            AuthenticationWS authenticationWS = new AuthenticationWS();
            authenticationWS.setUsername(mUsername);
            authenticationWS.setPassword(mPassword);
            authenticationWS.setDomain(mDefaultPreferences.getSelectedDomain());
            // Started with an empty path, so its base URL is protocol and server address alone.
            startWS(authenticationWS, "");
        }
        else if (doneWS instanceof AuthenticationWS)
        {
            // Token and credentials are stored only now, after the server accepted them.
            mDefaultPreferences.setAuthenticationToken(((AuthenticationWSResult) result).getToken());
            mDefaultPreferences.setUsername(mUsername);
            mDefaultPreferences.setPassword(mPassword);
            ((AuthenticationWS) doneWS).doUserIDApiCall();
        }
        else if (doneWS instanceof ConfigurationWS)
        {
            SettingsCollection settings = ((ConfigurationWSResult) result).getSettingsCollection();
            // Departments are stored before one is picked, and getDepartmentToSelect picks among
            // them.
            mDepartmentSettingPreferences.setDepartments(settings.getDepartmentsList());
            mDepartmentSettingPreferences.setSelectedDepartment(getDepartmentToSelect(settings.getDepartmentsList()));
            mDefaultPreferences.setOtherSettings(settings.getOtherSettings());
            mDefaultPreferences.setDeviceList(settings.getDeviceList());
            startWS(new LookupTypeListWS(), Constants.CONST_LOOKUP_TYPE_LIST_BASE_URL);
        }
        else if (doneWS instanceof LookupTypeListWS)
        {
            mDefaultPreferences.setLookupSourceDictionary(((LookupTypeListWSResult) result).getLookupTypeList());
            // The default query source comes from the department settings the configuration step
            // just stored.
            mDefaultPreferences.setLookupQuerySource(mDepartmentSettingPreferences.getDefaultQuerySource());
            startWS(new BodyMapWS(), Constants.CONST_BODYMAP_BASE_URL);
        }
        else if (doneWS instanceof BodyMapWS)
        {
            BodyMapWSResult bodyMap = (BodyMapWSResult) result;
            // toArray with an empty array returns a new String array sized to the list.
            mDefaultPreferences.setBodyMapArmArray(bodyMap.getArmArray().toArray(new String[0]));
            mDefaultPreferences.setBodyMapHeadArray(bodyMap.getHeadArray().toArray(new String[0]));
            mDefaultPreferences.setBodyMapLegArray(bodyMap.getLegArray().toArray(new String[0]));
            mDefaultPreferences.setBodyMapUpperTorsoArray(bodyMap.getUpperTorsoArray().toArray(new String[0]));
            mDefaultPreferences.setBodyMapLowerTorsoArray(bodyMap.getLowerTorsoArray().toArray(new String[0]));
            // Last call of the chain, so sign-in completes here.
            finishSignIn();
        }
    }

    // The launch job's department when its launch names one, else the default department, else the first
    private String getDepartmentToSelect(ArrayList<DepartmentSettings> departments)
    {
        MetaDataDBObject launchJobMetaData = mDefaultPreferences.getLaunchJobMetadataObject();
        // A launch job's department name wins even when no configured department carries that
        // name.
        if (mDefaultPreferences.getIsLaunchJob() && launchJobMetaData != null && !launchJobMetaData.getDepartmentName().isEmpty())
        {
            return launchJobMetaData.getDepartmentName();
        }
        for (DepartmentSettings department : departments)
        {
            if (department.isDefault())
            {
                return department.getName();
            }
        }
        // An empty list gives the empty string.
        return departments.isEmpty() ? "" : departments.get(0).getName();
    }

    // Compares dotted version numbers part by part, e.g. "5.0.9" is lower than "5.1.0"
    private boolean isVersionLowerThan(String version, String otherVersion)
    {
        // split takes a regular expression, so the dot is escaped.
        String[] parts = version.split("\\.");
        String[] otherParts = otherVersion.split("\\.");
        // Only the parts both versions have are compared, e.g. "5.1" against "5.1.1" compares two
        // parts and is not lower.
        for (int i = 0; i < parts.length && i < otherParts.length; i++)
        {
            // Only the server's parts are trimmed; a part that is not a number makes parseInt
            // throw NumberFormatException.
            int part = Integer.parseInt(parts[i].trim());
            int otherPart = Integer.parseInt(otherParts[i]);
            if (part != otherPart)
            {
                return part < otherPart;
            }
        }
        // Equal shared parts count as not lower.
        return false;
    }

    /**
     * Stores the launch URL's parameters in their preferences and the launch job's metadata, and
     * puts its server address and credentials in the form. Names are DICOM style
     * (LAST^FIRST^MIDDLE) in patientname; lastname, firstname and middlename win over it.
     */
    private void applyLaunchParameters(Uri launchURL)
    {
        // The whole URL is stored first; the named parameters follow one by one.
        mDefaultPreferences.setURLLaunchParameters(launchURL);
        mDefaultPreferences.setReturnURL(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_RETURN_URL, ""));
        // parseBoolean is true only for "true", any case, so any other value counts as false.
        mDefaultPreferences.setLaunchJobAllowAutoQuery(Boolean.parseBoolean(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_AUTO_QUERY, "false")));
        mDefaultPreferences.setLaunchJobAllowQuery(Boolean.parseBoolean(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_ALLOW_QUERY, "false")));
        mDefaultPreferences.setIsAutomaticScrollingEnabled(Boolean.parseBoolean(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_SCROLL, "true")));
        mDefaultPreferences.setLaunchJobOperator(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_OPERATOR, ""));
        // Without a domain parameter the selected domain stays as it was.
        mDefaultPreferences.setSelectedDomain(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_DOMAIN, mDefaultPreferences.getSelectedDomain()));

        // The two carets and limit -1 give at least three parts: "DOE^JOHN" becomes "DOE^JOHN^^"
        // and splits into DOE, JOHN, "" and "", and an absent name gives three empty parts.
        String[] patientName = (launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_PATIENTNAME, "") + "^^").split("\\^", -1);
        MetaDataDBObject launchJobMetaData = new MetaDataDBObject();
        launchJobMetaData.setPatientLastName(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_LASTNAME, patientName[0]));
        launchJobMetaData.setPatientFirstName(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_FIRSTNAME, patientName[1]));
        launchJobMetaData.setPatientMiddleName(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_MIDDLENAME, patientName[2]));
        launchJobMetaData.setPatientMrn(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_MRN, ""));
        launchJobMetaData.setPatientDob(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_DOB, ""));
        launchJobMetaData.setPatientSex(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_SEX, ""));
        launchJobMetaData.setStudyAccession(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_ACC, ""));
        launchJobMetaData.setStudyDesc(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_STUDY_DESCRIPTION, ""));
        launchJobMetaData.setDepartmentName(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_DEPARTMENT, ""));
        mDefaultPreferences.setLaunchJobMetadataObject(launchJobMetaData);

        // The launch job's patient is what a lookup searches for
        mDefaultPreferences.setLastSearchMRN(launchJobMetaData.getPatientMrn());
        mDefaultPreferences.setLastSearchAccessionNumber(launchJobMetaData.getStudyAccession());
        mDefaultPreferences.setLastSearchLastname(launchJobMetaData.getPatientLastName());

        String serverAddress = launchURL.getQueryParameter(Constants.CONST_URL_LAUNCH_PARAM_SERVERIP);
        if (serverAddress != null)
        {
            boolean isSecureURL = Boolean.parseBoolean(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_ISSSL, "false"));
            mServerAddressEditText.setText((isSecureURL ? "https://" : "") + serverAddress);
        }
        // Absent credentials clear the fields, so signIn then stops at its empty-credentials
        // check.
        mUsernameEditText.setText(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_USERNAME, ""));
        mPasswordEditText.setText(launchParameter(launchURL, Constants.CONST_URL_LAUNCH_PARAM_PASSWORD, ""));
    }

    // The launch URL's parameter, or absentValue when the URL leaves it out
    private String launchParameter(Uri launchURL, String name, String absentValue)
    {
        // getQueryParameter returns null only for a missing parameter and the decoded value
        // otherwise, so an empty parameter stays empty rather than taking absentValue.
        String value = launchURL.getQueryParameter(name);
        return value == null ? absentValue : value;
    }

    private void finishSignIn()
    {
        // Back from an inactivity log-off, a launch job shows its patient again: MainActivity
        // fills its form from the launch job's metadata as from a lookup
        if (mDefaultPreferences.getIsLaunchJob() && (mDefaultPreferences.getDidAutomaticallyLogOffUserDueToInactivity()
                || mDefaultPreferences.getDidLogOffLaunchJobFromMediaCollectionActivity()))
        {
            // Both flags are cleared, so the patient is shown again only for this sign-in.
            mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(false);
            mDefaultPreferences.setLogOffLaunchJobFromMediaCollectionActivity(false);
            mDefaultPreferences.setIsLookupJob(true);
        }

        // Touch ID is offered once
        if (mDeviceSettingsPreferences.getTouchIDAllowed() && !mDeviceSettingsPreferences.getDidPromptUserForTouchID())
        {
            showTouchIDAlert();
        }
        else
        {
            startMainActivity();
        }
    }

    private void showTouchIDAlert()
    {
        // Marked before the answer, so the alert appears once whichever button is chosen.
        mDeviceSettingsPreferences.setDidPromptUserForTouchID(true);

        AlertDialog.Builder touchIDAlert = new AlertDialog.Builder(this);
        touchIDAlert.setTitle(R.string.login_activity_touch_id_alert_header_string);
        touchIDAlert.setMessage(R.string.login_activity_touch_id_alert_detail_string);
        // Not cancelable: a button must be chosen, and both open MainActivity.
        touchIDAlert.setCancelable(false);
        touchIDAlert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The credentials are kept for fingerprint sign-in
                mStandardDevicePreferences.setFingerprintUsername(mUsername);
                mStandardDevicePreferences.setFingerprintPassword(mPassword);
                mDeviceSettingsPreferences.setTouchIDEnabled(true);
                startMainActivity();
            }
        });
        touchIDAlert.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startMainActivity();
            }
        });
        touchIDAlert.show();
    }

    private void startMainActivity()
    {
        startActivity(new Intent(this, MainActivity.class));
        // Removes this screen from the back stack, so Back from MainActivity does not return to
        // the form.
        finish();
    }

    private void showMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
