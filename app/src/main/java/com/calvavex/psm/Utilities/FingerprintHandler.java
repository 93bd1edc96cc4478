package com.calvavex.psm.Utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.calvavex.psm.Activities.LoginActivity;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.webservices.AuthenticationWS;

/***
 * FingerprintHandler.java
 *
 * This class is used when logging in with fingerprint authentication.
 *
 */

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private CancellationSignal cancellationSignal;
    final AuthenticationWS mAuthWebService = new AuthenticationWS();
    StandardDevicePreferences mStandardDefaultPrefs;
    String mDeviceName;

    /**
     * Constructor to initialise the FingerprintHandler class.
     *
     * @param context
     *            The current context where the class was called.
     */
    public FingerprintHandler(Context context) {
        this.context = context;
        mStandardDefaultPrefs = new StandardDevicePreferences(context);
    }

    /**
     * Method to start fingerprint authentication.
     *
     * @param manager
     *            The current FingerPrintManager.
     * @param cryptoObject
     *            The current cryptoObject.
     */
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // A fresh signal is made per attempt, since a cancelled signal cannot be reused.
        cancellationSignal = new CancellationSignal();
        // Without the fingerprint permission, this returns quietly and no scan starts.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // FingerprintManager.authenticate exists only from API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //auth handler
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }
    }

    /**
     * Method to handle fingerprint authentication error.
     *
     * @param errMsgId
     *            The error message id.
     * @param errString
     *            The error message.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    }

    /**
     * Method to handle fingerprint authentication help.
     *
     * @param helpMsgId
     *            The error help id.
     * @param helpString
     *            The error help message.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    /**
     * Method to handle successful fingerprint authentication.
     *
     * @param result
     *            The authentication result object.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Success reopens LoginActivity with an extra whose key and value are both
        // "fingerPrintActivated".
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("fingerPrintActivated", "fingerPrintActivated");
        // The context must be an Activity, because it is cast and finished below.
        context.startActivity(i);
        ((Activity)context).finish();
    }

    /**
     * Method to handle failed fingerprint authentication.
     */
    @Override
    public void onAuthenticationFailed() {
        // Called for each unrecognised finger. Scanning goes on, so the user can retry or type a
        // password.
        Toast.makeText(context, "Authentication failed. " +
                        "Please enter password or try again.",
                Toast.LENGTH_LONG).show();
    }
}
