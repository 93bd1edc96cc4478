/*
 * Checks whether biometric sign-in can be offered and, if so, immediately shows a system
 * BiometricPrompt through the context passed in. The class does not use its own activity
 * lifecycle. checkForBiometricSupport returns true once the prompt is launched, not when the user
 * is recognised; the outcome arrives later on the main executor. On success it opens LoginActivity
 * with the fingerPrintActivated extra and finishes the calling activity. Errors, help messages and
 * failed attempts go only to the base callbacks.
 */
package com.calvavex.psm.Utilities;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Activities.LoginActivity;

public class BiometricAuthenticationManager extends AppCompatActivity {

    /**
     * Replaced on every authenticateUser call and holds the signal of the most recent prompt.
     */
    private CancellationSignal cancellationSignal;

    Context mContext;

    public BiometricAuthenticationManager(Context context) {
        this.mContext = context;
    }


    private void authenticateUser() {

        // build() refuses a prompt without a title and a negative button
        final BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(mContext)
                .setTitle(mContext.getString(R.string.login_activity_biometric_prompt_title))
                .setNegativeButton(mContext.getString(R.string.alert_cancel), mContext.getMainExecutor(), (dialog, which) -> { })
                .setConfirmationRequired(false)
                .build();

        biometricPrompt.authenticate(getCancellationSignal(), mContext.getMainExecutor(), getAuthenticationCallback());
    }

    public Boolean checkForBiometricSupport() {

        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        PackageManager packageManager = mContext.getPackageManager();

        // Without a PIN, pattern or password lock, the prompt is never shown.
        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        }

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Either fingerprint or face hardware is enough to continue.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) && !packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            return false;
        }

        authenticateUser();

        return true;
    }

    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {

        return new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);

            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // As FingerprintHandler's success: LoginActivity signs in with the kept credentials
                Intent i = new Intent(mContext, LoginActivity.class);
                i.putExtra("fingerPrintActivated", "fingerPrintActivated");
                // The cast that follows needs an Activity context; a non-Activity context such as
                // the application context would throw ClassCastException.
                mContext.startActivity(i);
                ((Activity) mContext).finish();

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

            }
        };
    }

    private CancellationSignal getCancellationSignal() {

        cancellationSignal = new CancellationSignal();
        // The listener does nothing, so a cancellation only closes the prompt, with no cleanup of
        // its own.
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });

        return cancellationSignal;
    }

}
