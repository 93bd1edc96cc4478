/*
 * Persists device-level settings in one private SharedPreferences file: server addresses, protocol
 * choice, remembered and fingerprint credentials, launch and capture flags, and generated
 * encryption keys. Every setter opens a fresh editor on mStandardDevicePrefs and commits
 * synchronously, so the value is on disk when the setter returns. Each getter re-fetches the same
 * file by name and returns a per-key default when the key was never written. getHttpProtocolString
 * derives its answer from the IsSecureURL flag. The key getters return whatever the matching
 * generator method last stored.
 */
package com.calvavex.psm.SharedPreferencesManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

public class StandardDevicePreferences {

    //region VARIABLE DECLARATION
    SharedPreferences mStandardDevicePrefs;
    /**
     * Replaced with a new editor by each setter, so no edit stays pending from one call to the
     * next.
     */
    SharedPreferences.Editor mEditor;
    Context mContext;
    /**
     * The constructor and every getter open the file by this name; renaming it leaves values
     * written under the old name unreachable.
     */
    private static final String CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME = "HardwareSettingsPreferences";
    //endregion

    public StandardDevicePreferences(Context context) {
        this.mContext = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setServerAddress(String serverAddress) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("ServerAddress", serverAddress);
        // commit() writes synchronously on the calling thread, unlike apply(); its boolean result
        // is not checked.
        mEditor.commit();
    }

    public String getServerAddress() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("ServerAddress", "");
    }

    public void setOldServerAddress(String serverAddress) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("OldServerAddress", serverAddress);
        mEditor.commit();
    }

    public String getOldServerAddress() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("OldServerAddress", "");
    }

    public void setLookupName(String lookupName) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("lookupName", lookupName);
        mEditor.commit();
    }

    public String getLookupName() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Unlike the other string getters this one defaults to null, so callers must null-check
        // the result.
        return mStandardDevicePrefs.getString("lookupName", null);
    }

    public void setRememberUserCredentials(Boolean rememberUserCredentials) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putBoolean("rememberUserCredentials", rememberUserCredentials);
        mEditor.commit();
    }

    public Boolean getRememberUserCredentials() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, so credentials are not remembered until this flag is
        // explicitly set.
        return mStandardDevicePrefs.getBoolean("rememberUserCredentials", false);
    }

    public void setRememberMeUsername(String username){
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("rememberMeUsername", username);
        mEditor.commit();
    }

    public void setFingerprintUsername(String username) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("fingerprintusername", username);
        mEditor.commit();
    }

    public String getFingerprintUsername() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("fingerprintusername", "");
    }

    public String getRememberMeUsername(){
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("rememberMeUsername", "");
    }

    public void setFingerprintPassword(String password) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("fingerprintpassword", password);
        mEditor.commit();
    }

    public String getFingerprintPassword() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("fingerprintpassword", "");
    }

    public void setRememberMePassword(String password){
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("rememberMePassword", password);
        mEditor.commit();
    }

    public String getRememberMePassword(){
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("rememberMePassword", "");
    }

    public void setIsSecureURL(Boolean isSecureURL) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putBoolean("IsSecureURL", isSecureURL);
        mEditor.commit();
    }

    public Boolean getIsSecureURL() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getBoolean("IsSecureURL", false);
    }

    public void setHttpProtocol() {
        if (getIsSecureURL()) {
            mEditor = mStandardDevicePrefs.edit();
            mEditor.putString("HttpProtocol", "https://");
            mEditor.commit();
        } else {
            mEditor = mStandardDevicePrefs.edit();
            mEditor.putString("HttpProtocol", "http://");
            mEditor.commit();
        }
    }

    public String getHttpProtocolString() {
        // Rewrites HttpProtocol from the secure flag before reading it, so the returned prefix
        // never lags behind that flag.
        setHttpProtocol();
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("HttpProtocol", "http://");
    }

    public void setRealmEncryptionKey() {
        mEditor = mStandardDevicePrefs.edit();
        // 64 bytes from SecureRandom encode to 88 Base64 characters, with line breaks added by
        // Base64.DEFAULT; Base64.decode in getRealmEncryptionKey accepts those breaks and returns
        // the same 64 bytes. Each call replaces the previous key.
        byte [] key = new byte[64];
        new SecureRandom().nextBytes(key);
        String random = Base64.encodeToString(key, Base64.DEFAULT);
        mEditor.putString("realmEncryptionKey", random);
        mEditor.commit();
    }

    public void setInternalStorageEncryptionKey() {

        try {
            mEditor = mStandardDevicePrefs.edit();
            // The generator is not initialised, so the key length is the provider's default; the
            // encoded key bytes are stored as Base64 text.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
             byte [] key = keyGenerator.generateKey().getEncoded();
            String internal = Base64.encodeToString(key, Base64.DEFAULT);
            mEditor.putString("internalStorageEncryptionKey", internal);
            mEditor.commit();

        } catch (Exception e) {
            // On any failure nothing is committed, so the getter keeps returning the previously
            // stored key or its default.
            Log.e("Encryption init Error:", e.getMessage());
        }

    }

    public String getInternalStorageEncryptionKey() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return mStandardDevicePrefs.getString("internalStorageEncryptionKey", "");
    }

    public String getParamSpec() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // No setter in this class writes this key, so the empty default is returned unless the key
        // is stored by other code.
        return mStandardDevicePrefs.getString("internalStorageParamSpec", "");
    }

    public byte [] getRealmEncryptionKey() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Decodes the Base64 text written by setRealmEncryptionKey; call that setter first,
        // because nothing here generates a key on demand.
        return Base64.decode(mStandardDevicePrefs.getString("realmEncryptionKey", ""), Base64.DEFAULT);
    }

    public static String byteArrayToHex(byte[] bytes) {
        // Capacity is exactly two hex characters per byte.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for ( byte a : bytes) {
            // %02x formats a byte as unsigned and zero-padded, so {0x0A, (byte) 0xFF} becomes
            // "0aff".
            sb.append(String.format("%02x",a));
        }

        return sb.toString();
    }

    public void setIsFirstLaunch(Boolean isFirstLaunch) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putBoolean("isFirstLaunch", isFirstLaunch);
        mEditor.commit();
    }

    public boolean getIsFirstLaunch() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install reports a first launch until
        // setIsFirstLaunch(false) is committed.
        return mStandardDevicePrefs.getBoolean("isFirstLaunch", true);
    }

    public void setCaptureMode(String captureMode) {
        mEditor = mStandardDevicePrefs.edit();
        mEditor.putString("captureMode", captureMode);
        mEditor.commit();
    }

    public String getCaptureMode() {
        mStandardDevicePrefs = mContext.getSharedPreferences(CONST_STANDARD_DEVICE_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Falls back to "Photo" when no capture mode has been saved.
        return mStandardDevicePrefs.getString("captureMode", "Photo");
    }
}
