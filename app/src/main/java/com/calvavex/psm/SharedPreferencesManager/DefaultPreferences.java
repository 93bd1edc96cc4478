/*
 * Keeps the app's session data, settings and in-progress media-editing state in the default
 * SharedPreferences, one key per value. Plain strings, booleans and ints go through matching
 * setter and getter pairs. Objects, arrays and maps are turned into JSON with Gson and parsed back
 * on read, so those getters return null when their key is absent or holds an empty string. Each
 * setter opens an editor in the shared mEditor field and commits synchronously, and each getter
 * first fetches the default preferences again from the stored Context. The add methods build
 * append-only lists by reading the whole stored JSON list, appending one entry and writing it
 * back, and the clear methods remove the key.
 */
package com.calvavex.psm.SharedPreferencesManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvavex.psm.models.DomainSetting;
import com.calvavex.psm.models.LookupResult;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.psm.models.settings.DeviceSettings;
import com.calvavex.psm.models.settings.OtherSettings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All values live in the app's default preferences file rather than in the object, so two
 * instances built from Contexts of the same app read and write the same keys.
 */
public class DefaultPreferences {

    /**
     * Kept so that every getter can fetch the default preferences again before it reads.
     */
    Context mContext;
    /**
     * Set in the constructor; setters and clear methods write through it, and getters reassign it
     * before reading.
     */
    SharedPreferences mDefaultPrefs;
    /**
     * Shared editor slot: every setter and add method assigns a new editor here and commits it
     * before returning, so nothing in it carries over from one call to the next.
     */
    SharedPreferences.Editor mEditor;
    DepartmentSettingPreferences mDepartmentSettingPreferences;
    DeviceSettingsPreferences mDeviceSettingsPreferences;

    /**
     * A single Gson with default settings serialises every object, array and map stored here.
     * Several list getters create their own default Gson, which reads the same JSON format.
     */
    Gson mGson;

    public DefaultPreferences(Context context) {
        mContext = context;
        // The default preferences file is tied to the application package, so any Context of the
        // app gives the same store.
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDepartmentSettingPreferences = new DepartmentSettingPreferences(context);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(context);

        mGson = new Gson();
    }

    public void setURLLaunchParameters(Uri url) {
        //set urlLaunchParameters in sharedPreferences
        if (url == null) {
            return;
        }

        mEditor = mDefaultPrefs.edit();
        // Stored as the Uri's string form; the getter hands back that string, not a Uri.
        mEditor.putString("urlLaunchParameters", url.toString());
        mEditor.commit();
    }

    public String getURLLaunchParameters() {
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns null when no launch URL was ever stored.
        return mDefaultPrefs.getString("urlLaunchParameters", null);
    }

    public void setAuthenticationToken(String token){
        mEditor = mDefaultPrefs.edit();
        // Passing null for a string value removes the key, as SharedPreferences.Editor.putString
        // documents, so the getter then falls back to its default of null. The same rule holds for
        // every string setter in this class.
        mEditor.putString("AuthenticationToken", token);
        mEditor.commit();
    }

    public String getAuthenticationToken(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // null, not an empty string, when no token is stored.
        return mDefaultPrefs.getString("AuthenticationToken", null);
    }

    public void setUserID(String userID){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("userID", userID);
        mEditor.commit();
    }

    public String getUserID(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Like the token, this defaults to null, while most other string getters here default to
        // "".
        return mDefaultPrefs.getString("userID",null);
    }

    public void setPassword(String password){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("userpassword", password);
        mEditor.commit();
    }

    public String getPassword(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns null when no value has been stored.
        return mDefaultPrefs.getString("userpassword", null);
    }

    public void setDeviceName(String name){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("DeviceName", name);
        mEditor.commit();
    }

    public String getDeviceName(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "" so callers can use the result without a null check.
        return mDefaultPrefs.getString("DeviceName","");
    }

    public void setForceSeriesDescriptionSelection(Boolean bool){
        mEditor = mDefaultPrefs.edit();
        // The Boolean is unboxed by putBoolean, so a null argument throws a NullPointerException;
        // the same holds for every Boolean setter here.
        mEditor.putBoolean("forceSeriesDescriptionSelection", bool);
        mEditor.commit();
    }

    public Boolean getForceSeriesDescriptionSelection(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // false until setForceSeriesDescriptionSelection or setOtherSettings writes the key.
        return mDefaultPrefs.getBoolean("forceSeriesDescriptionSelection", false);
    }

    public void setSeriesDescriptionAsStudyDescription(Boolean bool){
        mEditor = mDefaultPrefs.edit();
        // setOtherSettings also writes this key, taking its value from isUseSeriesDesc.
        mEditor.putBoolean("seriesDescriptionAsStudyDescription", bool);
        mEditor.commit();
    }

    public Boolean getSeriesDescriptionAsStudyDescription(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("seriesDescriptionAsStudyDescription", false);
    }

    public void setLookupQuerySource(String lookupQuerySource){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("LookupQuerySource", lookupQuerySource);
        mEditor.commit();
    }

    public String getLookupQuerySource(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "", which getLookupValue treats as having no lookup source and answers with
        // "".
        return mDefaultPrefs.getString("LookupQuerySource","");
    }


    public void setIsLaunchJob(Boolean isLaunchJob){

        // Turning the launch-job flag off first blanks the stored operator with a separate commit,
        // so getLaunchJobOperator returns "" afterwards. Turning it on leaves the operator alone.
        // The unboxing in this test throws on a null argument before anything is written.
        if(!isLaunchJob){
            setLaunchJobOperator("");
        }

        // Written after the operator is cleared, so the two keys change in two separate commits.
        mEditor = mDefaultPrefs.edit();
        mEditor.putBoolean("isLaunchJob", isLaunchJob);
        mEditor.commit();
    }

    public Boolean getIsLaunchJob(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDefaultPrefs.getBoolean("isLaunchJob",false);
        // Defaults to false when the flag was never written.
        return mDefaultPrefs.getBoolean("isLaunchJob",false);
    }

    public void setReturnURL(String url){
        mEditor = mDefaultPrefs.edit();
        // A null url removes the key, so the getter's toLowerCase always runs on a string, at
        // worst on "".
        mEditor.putString("returnURL", url);
        mEditor.commit();
    }

    public String getReturnURL(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getString("returnURL","").toLowerCase();
    }

    public void setSeriesDescription(String seriesDescription){
        mEditor = mDefaultPrefs.edit();
        // resetDefaultPreferences keeps this one key when it wipes everything else.
        mEditor.putString("SeriesDescription", seriesDescription);
        mEditor.commit();
    }

    public String getSeriesDescription(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("SeriesDescription","");
    }

    public void setUsername(String userName){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("username", userName);
        mEditor.commit();
    }

    public String getUsername(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "", while userID defaults to null.
        return mDefaultPrefs.getString("username","");
    }
    public void setDeviceList(ArrayList<DeviceSettings> deviceList){

        mEditor = mDefaultPrefs.edit();
        // Gson writes the ArrayList as a JSON array, the same form it gives a Java array, which is
        // why getDeviceList can read it back as DeviceSettings[].
        String deviceListString = mGson.toJson(deviceList);
        mEditor.putString("deviceList", deviceListString);
        mEditor.commit();

    }

    public DeviceSettings[] getDeviceList(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // When nothing is stored, the default "" reaches Gson.fromJson, which returns null for
        // empty input. Callers therefore get null, not an empty array.
        String deviceListString = mDefaultPrefs.getString("deviceList","");
        DeviceSettings[] deviceArray = mGson.fromJson(deviceListString, DeviceSettings[].class);
        return deviceArray;
    }

    public void setDomainList(DomainSetting [] domainList){

        mEditor = mDefaultPrefs.edit();
        // Serialised as a JSON array of DomainSetting objects under "domainList".
        String domainListString = mGson.toJson(domainList);
        mEditor.putString("domainList", domainListString);
        mEditor.commit();

    }
    public DomainSetting[] getDomainList(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String domainListString = mDefaultPrefs.getString("domainList","");
        // null when the key is absent, for example after clearDomainList.
        DomainSetting[] domainArray = mGson.fromJson(domainListString, DomainSetting[].class);
        return domainArray;
    }


    public void setSelectedDomain(String domain){
        mEditor = mDefaultPrefs.edit();
        // Stored apart from the domain list, so clearing the list leaves the selected domain in
        // place.
        mEditor.putString("selectedDomain", domain);
        mEditor.commit();
    }

    public String getSelectedDomain(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getString("selectedDomain","");
    }

    public void clearDomainList(){
        // Removes only the list; the selected domain and every other key are untouched.
        mDefaultPrefs.edit().remove("domainList").commit();
    }

    public void setOtherSettings(OtherSettings otherSettings){

        mEditor = mDefaultPrefs.edit();
        // The whole object is stored as JSON first. The calls below then copy selected fields into
        // their own keys, so getters such as getNumberOfMaxRetries see the new values without
        // parsing this JSON.
        mEditor.putString("otherSettings", mGson.toJson(otherSettings));
        mEditor.commit();

        // Each copy below is its own commit, so the JSON and the individual keys are written as
        // eight separate commits.
        setForceSeriesDescriptionSelection(otherSettings.isForceSeriesDescSelection());
        setNumberOfMaxRetires(otherSettings.getMaxRetries());
        setRetryInterval(otherSettings.getRetryInterval());
        // isUseSeriesDesc feeds two keys, useSeriesDescription and
        // seriesDescriptionAsStudyDescription, so both flags always match after this call.
        setUseSeriesDescription(otherSettings.isUseSeriesDesc());
        setSeriesDescriptionAsStudyDescription(otherSettings.isUseSeriesDesc());
        setBarcodeFormat(otherSettings.getBarcodeFormat());
        setBarcodeFieldDelimiter(otherSettings.getBarcodeFieldDelimiter());

    }


    public void setNumberOfMaxRetires(int numberOfRetries){
        mEditor = mDefaultPrefs.edit();
        // Stored under "maxRetries"; the getter with the corrected spelling reads this same key.
        mEditor.putInt("maxRetries", numberOfRetries);
        mEditor.commit();
    }

    public int getNumberOfMaxRetries(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to 3 retries when neither this setter nor setOtherSettings has run.
        return mDefaultPrefs.getInt("maxRetries", 3);

    }

    public void setRetryInterval(int numOfSeconds){
        mEditor = mDefaultPrefs.edit();
        // Stored as a plain int; the parameter name gives the unit as seconds.
        mEditor.putInt("retryInterval", numOfSeconds);
        mEditor.commit();
    }

    public int getRetryInterval(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to 10 when never set.
        return mDefaultPrefs.getInt("retryInterval", 10);

    }

    public void setUseSeriesDescription(Boolean bool){
        mEditor = mDefaultPrefs.edit();
        mEditor.putBoolean("useSeriesDescription", bool);
        mEditor.commit();
    }

    public Boolean getUseSeriesDescription(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // false until written directly or through setOtherSettings.
        return mDefaultPrefs.getBoolean("useSeriesDescription", false);
    }


    public void setIsConfidential(Boolean bool) {
        mEditor = mDefaultPrefs.edit();
        mEditor.putBoolean("isConfidential", bool);
        mEditor.commit();
    }

    public Boolean getIsConfidential(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false.
        return mDefaultPrefs.getBoolean("isConfidential",false);
    }

    public void setBarcodeFieldDelimiter(String delimiter){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("barcodeFieldDelimiter", delimiter);
        mEditor.commit();
    }

    public String getBarcodeFieldDelimiter(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "" when neither this setter nor setOtherSettings has stored a delimiter.
        return mDefaultPrefs.getString("barcodeFieldDelimiter", "");
    }

    public void setBarcodeFormat(String barcodeFormat){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("barcodeFormat", barcodeFormat);
        mEditor.commit();
    }

    public String getBarcodeFormat(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("barcodeFormat", "");
    }


    public OtherSettings getOtherSettings(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns null when setOtherSettings was never called, because Gson parses the empty
        // default to null. The individual keys it fans out into are read through their own getters
        // instead.
        OtherSettings otherSettings = mGson.fromJson(mDefaultPrefs.getString("otherSettings",""), OtherSettings.class);
        return otherSettings;
    }


    public void resetDefaultPreferences() {
        // The editor is cleared, and then SeriesDescription is put back using the current value,
        // read before the commit. On commit, SharedPreferences applies the clear first and the
        // puts after it, so every key is dropped except SeriesDescription. For example, with
        // SeriesDescription "Left knee" and userID "u1" stored, only SeriesDescription survives.
        mEditor = mDefaultPrefs.edit();
        mEditor.clear();
        // getSeriesDescription reads the committed store, which the pending clear has not yet
        // touched, so it still returns the old value. If the key was absent, "" is written.
        mEditor.putString("SeriesDescription", getSeriesDescription());
        mEditor.commit();
    }


    public void setLookupResults(LookupResult[] lookupResults) {
        mEditor = mDefaultPrefs.edit();
        // Serialised as a JSON array of LookupResult objects.
        String lookupResultsString = mGson.toJson(lookupResults);
        mEditor.putString("lookupResults", lookupResultsString);
        mEditor.commit();
    }

    public LookupResult[] getLookupResults() {
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String lookupResultsString =
                mDefaultPrefs.getString("lookupResults", "");
        // null when nothing was stored.
        LookupResult[] lookupResults = mGson.fromJson(lookupResultsString, LookupResult[].class);
        return lookupResults;
    }

    public void setMetadataObject(MetaDataDBObject metaDataDBObject){
        mEditor = mDefaultPrefs.edit();
        // The current metadata object, kept as JSON under its own key.
        String metaDataObjectString = mGson.toJson(metaDataDBObject);
        mEditor.putString("metadataObject", metaDataObjectString);
        mEditor.commit();
    }

    public MetaDataDBObject getMetadataObject(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String metaDataObjectString = mDefaultPrefs.getString("metadataObject","");
        // Returns a new object parsed from JSON, or null when the key is absent. Changes to the
        // returned object are not stored until setMetadataObject is called again.
        MetaDataDBObject metaDataDBObject = mGson.fromJson(metaDataObjectString, MetaDataDBObject.class);
        return metaDataDBObject;
    }

    public void setLaunchJobMetadataObject(MetaDataDBObject metaDataDBObject){
        mEditor = mDefaultPrefs.edit();
        String metaDataObjectString = mGson.toJson(metaDataDBObject);
        // A separate key from "metadataObject", so the launch-job copy and the working copy can
        // differ.
        mEditor.putString("launchJobMetadataObject", metaDataObjectString);
        mEditor.commit();
    }

    public MetaDataDBObject getLaunchJobMetadataObject(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String metaDataObjectString = mDefaultPrefs.getString("launchJobMetadataObject","");
        // null when no launch-job metadata was stored.
        MetaDataDBObject metaDataDBObject = mGson.fromJson(metaDataObjectString, MetaDataDBObject.class);
        return metaDataDBObject;
    }

    public String getCurrentJobID(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "" when no job ID was stored.
        return mDefaultPrefs.getString("currentJobID", "");
    }
    public void setCurrentJobID(String jobID){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("currentJobID", jobID);
        mEditor.commit();
    }


    // String array for storing bodypart selection list for areas of body areas: head, arm, leg, upper and lower torso
    public void setBodyMapArmArray(String[] bodyPartList){
        mEditor = mDefaultPrefs.edit();
        // Each body area has its own key, and each list is stored as a JSON array of strings.
        String bodyParts = mGson.toJson(bodyPartList);
        mEditor.putString("armArray", bodyParts);
        mEditor.commit();
    }
    public String[] getBodyMapArmArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default here is null rather than "", and Gson also gives null for null input, so an
        // unset list comes back as null.
        String bodyParts = mDefaultPrefs.getString("armArray", null);
        String [] bodyPartList = mGson.fromJson(bodyParts, String[].class);
        return bodyPartList;
    }

    public void setBodyMapHeadArray(String[] bodyPartList){
        mEditor = mDefaultPrefs.edit();
        // Same layout as the arm list, under "headArray".
        String bodyParts = mGson.toJson(bodyPartList);
        mEditor.putString("headArray", bodyParts);
        mEditor.commit();
    }
    public String[] getBodyMapHeadArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String bodyParts = mDefaultPrefs.getString("headArray", null);
        // null when never set.
        String [] bodyPartList = mGson.fromJson(bodyParts, String[].class);
        return bodyPartList;
    }

    public void setBodyMapLegArray(String[] bodyPartList){
        mEditor = mDefaultPrefs.edit();
        String bodyParts = mGson.toJson(bodyPartList);
        // Stored under "legArray".
        mEditor.putString("legArray", bodyParts);
        mEditor.commit();
    }
    public String[] getBodyMapLegArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String bodyParts = mDefaultPrefs.getString("legArray", null);
        // null when never set.
        String [] bodyPartList = mGson.fromJson(bodyParts, String[].class);
        return bodyPartList;
    }
    public void setBodyMapUpperTorsoArray(String[] bodyPartList){
        mEditor = mDefaultPrefs.edit();
        String bodyParts = mGson.toJson(bodyPartList);
        // Stored under "upperTorsoArray".
        mEditor.putString("upperTorsoArray", bodyParts);
        mEditor.commit();
    }
    public String[] getBodyMapUpperTorsoArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String bodyParts = mDefaultPrefs.getString("upperTorsoArray", null);
        // null when never set.
        String [] bodyPartList = mGson.fromJson(bodyParts, String[].class);
        return bodyPartList;
    }
    public void setBodyMapLowerTorsoArray(String[] bodyPartList){
        mEditor = mDefaultPrefs.edit();
        String bodyParts = mGson.toJson(bodyPartList);
        // Stored under "lowerTorsoArray".
        mEditor.putString("lowerTorsoArray", bodyParts);
        mEditor.commit();
    }
    public String[] getBodyMapLowerTorsoArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String bodyParts = mDefaultPrefs.getString("lowerTorsoArray", null);
        // null when never set.
        String [] bodyPartList = mGson.fromJson(bodyParts, String[].class);
        return bodyPartList;
    }

    // stores modified file names with their associated crc
    public void setModifiedFilesList(String[] modfiedFileList){
        mEditor = mDefaultPrefs.edit();
        // Shares the "modFilesList" key with addModifiedFile, which writes the same JSON array of
        // strings, so entries added one at a time and lists set in bulk can be read here alike.
        String modifiedFileListString = mGson.toJson(modfiedFileList);
        mEditor.putString("modFilesList", modifiedFileListString);
        mEditor.commit();
    }

    public String[] getModifiedFilesList(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Absent key gives null from Gson, not an empty array.
        String modifiedFileListString = mDefaultPrefs.getString("modFilesList", null);
        String [] modifiedFileList = mGson.fromJson(modifiedFileListString, String[].class);
        return modifiedFileList;
    }

    public void addModifiedFile(String imageFile_Crc){
        // The editor is opened before the read, but nothing is written until the rebuilt list is
        // put below.
        mEditor = mDefaultPrefs.edit();
        // Reads the raw JSON string directly rather than going through getModifiedFilesList, so
        // the list can be grown in place.
        String modifiedFileListString = mDefaultPrefs.getString("modFilesList", null);
        // Parsed with the raw ArrayList class. Because the stored JSON holds only strings, Gson
        // fills it with String elements.
        ArrayList<String> modifiedFileArrayList = mGson.fromJson(modifiedFileListString, ArrayList.class);

        // No stored list yet, so the first call starts from an empty list. For example, adding
        // "a.jpg_123" to nothing stores ["a.jpg_123"], and a second add of "b.jpg_456" stores both
        // in order.
        if(modifiedFileArrayList==null) {
            modifiedFileArrayList = new ArrayList<>();
        }
            modifiedFileArrayList.add(imageFile_Crc);

        // The whole list is rewritten on every add; duplicates are kept as separate entries.
        modifiedFileListString = mGson.toJson(modifiedFileArrayList);
        mEditor.putString("modFilesList", modifiedFileListString);
        mEditor.commit();
    }

    // the last search values entered for a launch job
    public void setLastSearchMRN(String mrn){
        mEditor = mDefaultPrefs.edit();
        // Stored as given; the getter defaults to "".
        mEditor.putString("lastSearchMRN", mrn);
        mEditor.commit();
    }

    public String getLastSearchMRN(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getString("lastSearchMRN","");
    }

    public void setLastSearchAccessionNumber(String accessionNumber){
        mEditor = mDefaultPrefs.edit();
        // Stored as given; the getter defaults to "".
        mEditor.putString("lastSearchAccessionNumber", accessionNumber);
        mEditor.commit();
    }

    public String getLastSearchAccessionNumber(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getString("lastSearchAccessionNumber","");
    }

    public void setLastSearchLastname(String lastname){
        mEditor = mDefaultPrefs.edit();
        // Stored as given; the getter defaults to "".
        mEditor.putString("lastSearchLastname", lastname);
        mEditor.commit();
    }

    public String getLastSearchLastname(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getString("lastSearchLastname","");
    }


    //this flag tells whether the job is a lookup job or not.
    public void setIsLookupJob(Boolean isLookup){
        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read before any write.
        mEditor.putBoolean("isLookupJob", isLookup);
        mEditor.commit();
    }

    public Boolean getIsLookupJob(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return  mDefaultPrefs.getBoolean("isLookupJob", false);
    }

    public void setOriginalMetaDataDBObject(MetaDataDBObject originalMetaDataDBObject) {

        mEditor = mDefaultPrefs.edit();
        // Kept under its own key, apart from "metadataObject" and "launchJobMetadataObject", so
        // all three copies can be held at once.
        String data = mGson.toJson(originalMetaDataDBObject);
        mEditor.putString("originalMetaDataDBObject", data);
        mEditor.commit();
    }

    public MetaDataDBObject getOriginalMetaDataDBObject(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String originalMetaDataString = mDefaultPrefs.getString("originalMetaDataDBObject",null);
        // null when nothing was stored, because the default is null and Gson returns null for null
        // input.
        return mGson.fromJson(originalMetaDataString, MetaDataDBObject.class);
    }


    public void setUserStartedDrawing(Boolean isUserStartedDrawing) {

        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("userStartedDrawing", isUserStartedDrawing);
        mEditor.commit();
    }

    public Boolean getUserStartedDrawing(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("userStartedDrawing", false);
    }

    public void setUserDidUndoIndividualMediaObject(Boolean isUserDoesUndoIndividualMedia) {

        mEditor = mDefaultPrefs.edit();

        // Defaults to false when read.
        mEditor.putBoolean("userDidUndoIndividualMediaObject", isUserDoesUndoIndividualMedia);


        mEditor.commit();
    }

    public Boolean getUserDidUndoIndividualMediaObject(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDefaultPrefs.getBoolean("userDidUndoIndividualMediaObject", false);

        return mDefaultPrefs.getBoolean("userDidUndoIndividualMediaObject", false);
    }

    public void setModifiedMediaObjectThatWasUndone(HashMap<String,byte[]> modifiedImageFlag) {
        mEditor = mDefaultPrefs.edit();
        // Gson writes each byte[] value as a JSON array of numbers. This single map shares the
        // "undoModifiedImageFlag" key with addModifiedMediaObjectThatWasUndone, which stores a
        // list of such maps instead.
        String data = mGson.toJson(modifiedImageFlag);
        mEditor.putString("undoModifiedImageFlag", data);


        mEditor.commit();

    }

    public HashMap<String,byte[]> getModifiedMediaObjectThatWasUndone(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Reads the same key as getModifiedMediaObjectThatWasUndoneArray. Which setter wrote last
        // decides which of the two getters can parse it: a JSON list makes Gson fail when it
        // expects a map here.
        String data = mDefaultPrefs.getString("undoModifiedImageFlag", null);
        // A TypeToken carries the generic map type to Gson so values come back as byte[]. With a
        // raw map class, Gson would build number lists instead.
        Type type = new TypeToken<HashMap<String, byte[]>>(){}.getType();
        HashMap<String, byte[]> myMap = mGson.fromJson(data, type);

        return myMap;
    }


    public void setIsDeviceRecordingVideo(Boolean IsDeviceRecordingVideo) {

        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("isDeviceRecordingVideo", IsDeviceRecordingVideo);

        mEditor.commit();

    }

    public Boolean getIsDeviceRecordingVideo(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDefaultPrefs.getBoolean("isDeviceRecordingVideo", false);
        return mDefaultPrefs.getBoolean("isDeviceRecordingVideo", false);
    }

    public void setMediaIdsToDelete(String[] mediaIDsToDelete) {

        mEditor = mDefaultPrefs.edit();
        // Serialised as a JSON array of ID strings, replacing any earlier array.
        String data = mGson.toJson(mediaIDsToDelete);
        mEditor.putString("mediaIDsToDelete", data);

        mEditor.commit();

    }

    public String[] getMediaIdsToDelete(){

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String mediaIDsToDelete = mDefaultPrefs.getString("mediaIDsToDelete", null);
        // null when unset or after clearMediaIdsToDelete.
        return mGson.fromJson(mediaIDsToDelete, String[].class);
    }

    public void clearMediaIdsToDelete() {
        // Removes the key, so the getter returns null afterwards, not an empty array.
        mDefaultPrefs.edit().remove("mediaIDsToDelete").commit();
    }





    public void addModifiedMediaObjectThatWasUndone(HashMap<String,byte[]> modifiedImageFlag) {
        // Appends one map to the stored undo list and writes the whole list back.
        mEditor = mDefaultPrefs.edit();
        ArrayList<HashMap<String, byte[]>> undoModifiedImageFlag;
        // The getter is called up to three times here, and each call parses the stored JSON again.
        // A missing key and a stored empty list both lead to a new empty list.
        if (getModifiedMediaObjectThatWasUndoneArray() != null && getModifiedMediaObjectThatWasUndoneArray().size()>0) {
            undoModifiedImageFlag = getModifiedMediaObjectThatWasUndoneArray();
        } else {
            undoModifiedImageFlag = new ArrayList<>();
        }

        // For a null argument the local list is changed, but null is what gets written. putString
        // with null removes the key, so the stored undo list is cleared rather than extended.
        if (modifiedImageFlag == null) {
            undoModifiedImageFlag.add(null);

            mEditor.putString("undoModifiedImageFlag", null);
            mEditor.commit();

        }
        else {
            // Example: with [{"x": [1,2]}] stored, adding {"y": [3]} writes [{"x": [1,2]}, {"y":
            // [3]}].
            undoModifiedImageFlag.add(modifiedImageFlag);
            String data = mGson.toJson(undoModifiedImageFlag);
            mEditor.putString("undoModifiedImageFlag", data);
            mEditor.commit();
        }
    }

    public ArrayList<HashMap<String,byte[]>> getModifiedMediaObjectThatWasUndoneArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("undoModifiedImageFlag", null);
        Gson gson = new Gson();
        // The TypeToken keeps the list-of-maps type so each value comes back as byte[].
        Type type = new TypeToken<ArrayList<HashMap<String, byte[]>>>(){}.getType();
        ArrayList<HashMap<String, byte[]>>modifiedMediaObjectThatWasUndone = gson.fromJson(data, type);
        return modifiedMediaObjectThatWasUndone;
    }

    public void clearModifiedMediaObjectThatWasUndoneArray() {
        // Removes the key that getModifiedMediaObjectThatWasUndone also reads, so that single-map
        // getter returns null too.
        mDefaultPrefs.edit().remove("undoModifiedImageFlag").commit();
    }

    public void addMediaObjectNoteThatWasUndoneToArray(HashMap<String, String> mediaObjectNoteThatWasUndoneToArray) {
        mEditor = mDefaultPrefs.edit();

        ArrayList<HashMap<String, String>> undoMediaNoteFlag;

        // A missing key and an empty stored list both start a new list.
        if (getMediaObjectNotesThatWereUndoneArray() != null && getMediaObjectNotesThatWereUndoneArray().size()>0) {
            undoMediaNoteFlag = getMediaObjectNotesThatWereUndoneArray();
        } else {
            undoMediaNoteFlag = new ArrayList<>();
        }
        // There is no null branch here, unlike the byte-map variant, so a null argument is stored
        // as a JSON null entry in the list.
        undoMediaNoteFlag.add(mediaObjectNoteThatWasUndoneToArray);
        String data = mGson.toJson(undoMediaNoteFlag);
        // The key name differs from the getter's name but matches the one
        // getMediaObjectNotesThatWereUndoneArray reads.
        mEditor.putString("MediaObjectNoteThatWasUndoneToArray", data);
        mEditor.commit();
    }

    public ArrayList<HashMap<String, String>> getMediaObjectNotesThatWereUndoneArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("MediaObjectNoteThatWasUndoneToArray", null);

        Gson gson = new Gson();
        // Gives Gson the list-of-string-maps type so entries come back as HashMap, not as Gson's
        // own map class.
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        ArrayList<HashMap<String, String>>mediaObjectNotesThatWereUndoneArray = gson.fromJson(data, type);

        return mediaObjectNotesThatWereUndoneArray;
    }

    public void clearMediaObjectNotesThatWereUndoneArray(){
        // After removal, the getter returns null.
        mDefaultPrefs.edit().remove("MediaObjectNoteThatWasUndoneToArray").commit();
    }

    public void addMediaObjectBodyPartThatWasUndoneToArray(HashMap<String, String> mediaObjectBodyPartThatWasUndoneToArray) {
        mEditor = mDefaultPrefs.edit();

        ArrayList<HashMap<String, String>> undoModifiedImageFlag;
        // Same load-or-start-empty step as the notes list, reading
        // "MediaObjectBodyPartsThatWereUndoneArray".
        if (getMediaObjectBodyPartsThatWereUndoneArray() != null && getMediaObjectBodyPartsThatWereUndoneArray().size()>0) {
            undoModifiedImageFlag = getMediaObjectBodyPartsThatWereUndoneArray();
        } else {
            undoModifiedImageFlag = new ArrayList<>();
        }

        // A null argument is appended as a JSON null entry, since this method has no null branch.
        undoModifiedImageFlag.add(mediaObjectBodyPartThatWasUndoneToArray);
        String data = mGson.toJson(undoModifiedImageFlag);
        mEditor.putString("MediaObjectBodyPartsThatWereUndoneArray", data);
        mEditor.commit();
    }

    public ArrayList<HashMap<String, String>> getMediaObjectBodyPartsThatWereUndoneArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("MediaObjectBodyPartsThatWereUndoneArray", null);
        Gson gson = new Gson();
        // Typed as a list of string maps so entries can be read by key.
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        ArrayList<HashMap<String, String>>mediaObjectBodyPartsThatWereUndoneArray = gson.fromJson(data, type);
        return mediaObjectBodyPartsThatWereUndoneArray;
    }

    public void clearMediaObjectBodyPartsThatWereUndoneArray(){
        // Removes only the body-part undo list.
        mDefaultPrefs.edit().remove("MediaObjectBodyPartsThatWereUndoneArray").commit();
    }

    public void clearModifiedFilesList() {
        // Clears the list shared by setModifiedFilesList and addModifiedFile.
        mDefaultPrefs.edit().remove("modFilesList").commit();
    }

    public void addModifiedMediaObjectToArray(HashMap<String, byte[]> modifiedMediaObject) {
        mEditor = mDefaultPrefs.edit();

        ArrayList<HashMap<String, byte[]>> modifiedMediaObjectArray;
        // A missing or empty stored list both lead to a new list, so the first add stores a
        // one-element list.
        if (getModifiedMediaObjectArray() != null && getModifiedMediaObjectArray().size()>0) {
            modifiedMediaObjectArray = getModifiedMediaObjectArray();
        } else {
            modifiedMediaObjectArray = new ArrayList<>();
        }

        // A null argument writes null, which removes "modifiedMediaObject" and so clears the whole
        // list.
        if (modifiedMediaObject == null) {
            modifiedMediaObjectArray.add(null);

            mEditor.putString("modifiedMediaObject", null);
            mEditor.commit();

        }
        else {
            modifiedMediaObjectArray.add(modifiedMediaObject);
            // Rewrites the full list, with byte[] values as number arrays, on every add.
            String data = mGson.toJson(modifiedMediaObjectArray);
            mEditor.putString("modifiedMediaObject", data);
            mEditor.commit();
        }
    }

    public ArrayList<HashMap<String, byte[]>> getModifiedMediaObjectArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("modifiedMediaObject", null);
        Gson gson = new Gson();
        // The TypeToken restores byte[] values inside each map.
        Type type = new TypeToken<ArrayList<HashMap<String, byte[]>>>(){}.getType();
        ArrayList<HashMap<String, byte[]>>modifiedMediaObjectArray = gson.fromJson(data, type);
        return modifiedMediaObjectArray;
    }


    public void clearModifiedMediaObjectArray() {
        // After removal, getModifiedMediaObjectArray returns null.
        mDefaultPrefs.edit().remove("modifiedMediaObject").commit();
    }

    public void setDidAutomaticallyLogOffUserDueToInactivity(Boolean didAutomaticallyLogOffUserDueToInactivity) {
        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("didAutomaticallyLogOffUserDueToInactivity", didAutomaticallyLogOffUserDueToInactivity);
        mEditor.commit();
    }

    public Boolean getDidAutomaticallyLogOffUserDueToInactivity(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean didAutomaticallyLogOffUserDueToInactivity = mDefaultPrefs.getBoolean("didAutomaticallyLogOffUserDueToInactivity", false);
        return didAutomaticallyLogOffUserDueToInactivity;
    }

    public void setMRNSavedInstanceState(String mrn){
        mEditor = mDefaultPrefs.edit();
        // Saved form field values are stored here one key each, so they outlive an activity's own
        // saved state.
        mEditor.putString("MRNSavedInstanceState", mrn);
        mEditor.commit();
    }

    public String getMRNSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "", the same value clearPatientInfoSavedInstanceStates writes.
        return mDefaultPrefs.getString("MRNSavedInstanceState","");
    }

    public void setLastNameSavedInstanceState(String lastName){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("LastNameSavedInstanceState", lastName);
        mEditor.commit();
    }

    public String getLastNameSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("LastNameSavedInstanceState","");
    }

    public void setFirstNameSavedInstanceState(String firstName){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("FirstNameSavedInstanceState", firstName);
        mEditor.commit();
    }

    public String getFirstNameSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("FirstNameSavedInstanceState","");
    }

    public void setMiddleNameSavedInstanceState(String middleName){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("MiddleNameSavedInstanceState", middleName);
        mEditor.commit();
    }

    public String getMiddleNameSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("MiddleNameSavedInstanceState","");
    }

    public void setDOBSavedInstanceState(String dob){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("DOBSavedInstanceState", dob);
        mEditor.commit();
    }

    public String getDOBSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The date of birth is kept as the caller's string; no format is checked.
        return mDefaultPrefs.getString("DOBSavedInstanceState","");
    }

    public void setGenderSavedInstanceState(String gender){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("GenderSavedInstanceState", gender);
        mEditor.commit();
    }

    public String getGenderSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("GenderSavedInstanceState","");
    }

    public void setAccessionNumberSavedInstanceState(String accessionNumber){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("AccessionNumberSavedInstanceState", accessionNumber);
        mEditor.commit();
    }

    public String getAccessionNumberSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("AccessionNumberSavedInstanceState","");
    }

    public void setStudyDescriptionSavedInstanceState(String studyDescription){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("StudyDescriptionSavedInstanceState", studyDescription);
        mEditor.commit();
    }

    public String getStudyDescriptionSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("StudyDescriptionSavedInstanceState","");
    }

    public void setSeriesDescriptionSavedInstanceState(String seriesDescription){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("SeriesDescriptionSavedInstanceState", seriesDescription);
        mEditor.commit();
    }

    public String getSeriesDescriptionSavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Separate from the "SeriesDescription" key that resetDefaultPreferences keeps.
        return mDefaultPrefs.getString("SeriesDescriptionSavedInstanceState","");
    }

    public void setConfidentialitySavedInstanceState(String confidentiality){
        mEditor = mDefaultPrefs.edit();
        mEditor.putString("ConfidentialitySavedInstanceState", confidentiality);
        mEditor.commit();
    }

    public String getConfidentialitySavedInstanceState(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Kept as a string, not a Boolean like isConfidential.
        return mDefaultPrefs.getString("ConfidentialitySavedInstanceState","");
    }

    public void setIsPatientInfoSavedInstanceBundleNull(Boolean savedInstanceStateBundleNull){
        mEditor = mDefaultPrefs.edit();
        mEditor.putBoolean("isPatientInfoSavedInstanceBundleNull", savedInstanceStateBundleNull);
        mEditor.commit();
    }

    public Boolean getIsPatientInfoSavedInstanceBundleNull(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Unlike most flags here, this one defaults to true, so an unset value reads the same as a
        // freshly cleared one.
        return mDefaultPrefs.getBoolean("isPatientInfoSavedInstanceBundleNull", true);
    }

    public void clearPatientInfoSavedInstanceStates(){
        // Writes "" rather than removing each key, which gives the same reads since every getter
        // here defaults to "". Each call is its own commit, eleven in all.
        setMRNSavedInstanceState("");
        setLastNameSavedInstanceState("");
        setFirstNameSavedInstanceState("");
        setMiddleNameSavedInstanceState("");
        setDOBSavedInstanceState("");
        setAccessionNumberSavedInstanceState("");
        setStudyDescriptionSavedInstanceState("");
        setSeriesDescriptionSavedInstanceState("");
        setGenderSavedInstanceState("");
        setConfidentialitySavedInstanceState("");
        // Set back to true, its default, so a cleared state and a never-saved state look the same.
        setIsPatientInfoSavedInstanceBundleNull(true);
    }


    public void addDeletedMediaObjectToArray(HashMap<String, String> deletedMediaObjectToArray) {
        // Appends one string map to the deleted-media list under "deletedMediaObjectToArray".
        mEditor = mDefaultPrefs.edit();

        ArrayList<HashMap<String, String>> delMediaObjectArray;
        // A missing key and an empty list both start a new list.
        if (getDeletedMediaObjectToArray() != null && getDeletedMediaObjectToArray().size()>0) {
            delMediaObjectArray = getDeletedMediaObjectToArray();
        } else {
            delMediaObjectArray = new ArrayList<>();
        }

        // A null argument removes the stored key, which clears the whole list.
        if (deletedMediaObjectToArray == null) {
            delMediaObjectArray.add(null);

            mEditor.putString("deletedMediaObjectToArray", null);
            mEditor.commit();

        }
        else {
            // Example: with [{"id":"1"}] stored, adding {"id":"2"} writes [{"id":"1"},{"id":"2"}].
            delMediaObjectArray.add(deletedMediaObjectToArray);
            String data = mGson.toJson(delMediaObjectArray);
            mEditor.putString("deletedMediaObjectToArray", data);
            mEditor.commit();
        }
    }

    public ArrayList<HashMap<String, String>> getDeletedMediaObjectToArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("deletedMediaObjectToArray", null);
        Gson gson = new Gson();
        // Parsed as a list of string maps.
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        ArrayList<HashMap<String, String>>modifiedMediaObjectDelArray = gson.fromJson(data, type);
        return modifiedMediaObjectDelArray;
    }

    public void clearDeletedMediaObjectToArray() {
        // After removal, the getter returns null.
        mDefaultPrefs.edit().remove("deletedMediaObjectToArray").commit();
    }

    public void addModifiedMediaNoteToArray(HashMap<String, String> addModifiedMediaNoteToArray) {
        // Appends one string map to the list stored under "addModifiedMediaNoteToArray".
        mEditor = mDefaultPrefs.edit();

        ArrayList<HashMap<String, String>> modifiedImageNoteDelArray;
        // A missing key and an empty stored list both lead to a new list.
        if (getModifiedMediaNoteArray() != null && getModifiedMediaNoteArray().size()>0) {
            modifiedImageNoteDelArray = getModifiedMediaNoteArray();
        } else {
            modifiedImageNoteDelArray = new ArrayList<>();
        }

        // A null argument removes the key, clearing every note change recorded so far.
        if (addModifiedMediaNoteToArray == null) {
            modifiedImageNoteDelArray.add(null);

            mEditor.putString("addModifiedMediaNoteToArray", null);
            mEditor.commit();

        }
        else {
            // Entries keep insertion order, and duplicates are kept.
            modifiedImageNoteDelArray.add(addModifiedMediaNoteToArray);
            String data = mGson.toJson(modifiedImageNoteDelArray);
            mEditor.putString("addModifiedMediaNoteToArray", data);
            mEditor.commit();
        }
    }

    public ArrayList<HashMap<String, String>> getModifiedMediaNoteArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("addModifiedMediaNoteToArray", null);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        // Returns null when the key is absent.
        ArrayList<HashMap<String, String>>modifiedImageNoteArray = gson.fromJson(data, type);
        return modifiedImageNoteArray;



    }

    public void clearModifiedMediaNoteArray() {
        // Removes the note list only.
        mDefaultPrefs.edit().remove("addModifiedMediaNoteToArray").commit();
    }

    public void addModifiedMediaBodyPartToArray(HashMap<String, String> addModifiedMediaBodyPartToArray) {
        // Same append pattern as the note list, stored under "addModifiedMediaBodyPartToArray".
        mEditor = mDefaultPrefs.edit();

        ArrayList<HashMap<String, String>> modifiedImageBodyPartArray;
        // A missing or empty list both start a new list.
        if (getModifiedMediaBodyPartArray() != null && getModifiedMediaBodyPartArray().size()>0) {
            modifiedImageBodyPartArray = getModifiedMediaBodyPartArray();
        } else {
            modifiedImageBodyPartArray = new ArrayList<>();
        }

        // A null argument removes the key and so empties the list.
        if (addModifiedMediaBodyPartToArray == null) {
            modifiedImageBodyPartArray.add(null);

            mEditor.putString("addModifiedMediaBodyPartToArray", null);
            mEditor.commit();

        }
        else {
            // The whole list is rewritten on each add.
            modifiedImageBodyPartArray.add(addModifiedMediaBodyPartToArray);
            String data = mGson.toJson(modifiedImageBodyPartArray);
            mEditor.putString("addModifiedMediaBodyPartToArray", data);
            mEditor.commit();
        }
    }

    public ArrayList<HashMap<String, String>> getModifiedMediaBodyPartArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("addModifiedMediaBodyPartToArray", null);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        // Returns null when the key is absent.
        ArrayList<HashMap<String, String>>modifiedImageBodyPartArray = gson.fromJson(data, type);
        return modifiedImageBodyPartArray;
    }

    public void clearModifiedMediaBodyPartArray() {
        // Removes the body-part change list only.
        mDefaultPrefs.edit().remove("addModifiedMediaBodyPartToArray").commit();
    }

    public void setLogOffLaunchJobFromMediaCollectionActivity(Boolean isLogOffLaunchJobFromMediaCollectionActivity){
        mEditor = mDefaultPrefs.edit();
        // The getter reads the same key under a "getDid" name.
        mEditor.putBoolean("LogOffLaunchJobFromMediaCollectionActivity", isLogOffLaunchJobFromMediaCollectionActivity);
        mEditor.commit();
    }

    public Boolean getDidLogOffLaunchJobFromMediaCollectionActivity(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false.
        return mDefaultPrefs.getBoolean("LogOffLaunchJobFromMediaCollectionActivity", false);
    }

    public void setLookupSourceDictionary(JSONArray lookupSourceArray){
        // each entry is a "key:value" pair
        mEditor = mDefaultPrefs.edit();
        // Starts from an empty map, so the stored dictionary is replaced, not merged. An empty
        // JSONArray leaves the loop unentered and keeps any earlier dictionary.
        HashMap<String, String> dictionary = new HashMap<>();
        for (int i = 0; i < lookupSourceArray.length(); i ++) {
            try {
                String s = lookupSourceArray.getString(i);
                String[] temp = s.split(":");
                // A repeated key overwrites its earlier value, so the last entry with that key
                // wins.
                dictionary.put(temp[0], temp[1]);
                // The map built so far is written and committed after every entry. The final
                // commit holds the full dictionary, and an entry whose getString fails is simply
                // left out.
                String dictionaryString = mGson.toJson(dictionary);
                mEditor.putString("lookupSourceDictionary", dictionaryString);
                mEditor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }
    public HashMap<String, String> getLookupSourceDictionary(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // null when no dictionary was stored, and Gson returns null for it.
        String data = mDefaultPrefs.getString("lookupSourceDictionary", null);
        Gson gson = new Gson();

        // The TypeToken makes Gson build a HashMap<String, String> rather than its own map class.
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String>lookupSourceDictionary = gson.fromJson(data, type);
        return lookupSourceDictionary;

    }

    //use lookupQuerySource to get lookupValue
    public String getLookupValue(){
        // Result rules: an empty query source gives "". A missing dictionary, or a source with no
        // entry, gives null. Otherwise the mapped value is returned; for example, source "A" with
        // stored entry "A:x" returns "x".
        String lookupValue = null;
        String lookupQuerySource = getLookupQuerySource();
        HashMap<String, String> lookupSourceDictionary = getLookupSourceDictionary();
        // Checked before the dictionary, so "" is returned even when a dictionary exists.
        if (lookupQuerySource.equals("")){
            return "";
        } else if(lookupSourceDictionary!= null){
            lookupValue = lookupSourceDictionary.get(lookupQuerySource);
        }
       return lookupValue;
    }


    public void setStudyDescriptionIsEmptyFromWorklist(Boolean studyDescriptionIsEmptyFromWorklist){
        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("studyDescriptionIsEmptyFromWorklist", studyDescriptionIsEmptyFromWorklist);
        mEditor.commit();
    }
    public Boolean getStudyDescriptionIsEmptyFromWorklist(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("studyDescriptionIsEmptyFromWorklist", false);
    }

    public void setIsNewSessionForPhotoReviewActivity(Boolean isNewSessionForPhotoReviewActivity) {
        mEditor = mDefaultPrefs.edit();
        // The getter's name is spelled differently but reads this same key.
        mEditor.putBoolean("IsNewSessionForPhotoReviewActivity", isNewSessionForPhotoReviewActivity);
        mEditor.commit();
    }

    public Boolean getIsNewSessionForPhoteReviewActivity(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false.
        return mDefaultPrefs.getBoolean("IsNewSessionForPhotoReviewActivity",false);
    }



    public void addInitialMediaBytesToArray(HashMap<String, byte[]> InitialMediaBytesToArray) {
        // Appends one byte map to the list under "InitialMediaBytesToArray".
        ArrayList<HashMap<String, byte[]>> InitialMediaBytesArray;
        mEditor = mDefaultPrefs.edit();
        // Nested checks give the same result as the sibling methods: null or empty both start a
        // new list. The getter re-parses the stored JSON on each of its up to three calls.
        if (getInitialMediaBytesArray() != null) {
            if (getInitialMediaBytesArray().size() > 0) {
                InitialMediaBytesArray = getInitialMediaBytesArray();
            } else {
                InitialMediaBytesArray = new ArrayList<>();
            }
        } else {
            InitialMediaBytesArray = new ArrayList<>();
        }
        // A null argument removes the key and clears the whole stored list.
        if (InitialMediaBytesToArray == null) {
            InitialMediaBytesArray.add(null);

            mEditor.putString("InitialMediaBytesToArray", null);
            mEditor.commit();
        } else {
            InitialMediaBytesArray.add(InitialMediaBytesToArray);
            // byte[] values are written as JSON number arrays inside each map.
            String data = mGson.toJson(InitialMediaBytesArray);
            mEditor.putString("InitialMediaBytesToArray", data);
            mEditor.commit();

        }
    }

    public ArrayList<HashMap<String, byte[]>> getInitialMediaBytesArray() {
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default is "" rather than null, but Gson returns null for both, so callers see null
        // when the key is absent.
        String data = mDefaultPrefs.getString("InitialMediaBytesToArray", "");
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String, byte[]>>>() {
        }.getType();
        ArrayList<HashMap<String, byte[]>> InitialMediaBytesArray = gson.fromJson(data, type);
        return InitialMediaBytesArray;
    }

    public void clearInitialMediaBytesToArray() {
        // After removal, getInitialMediaBytesArray returns null.
        mDefaultPrefs.edit().remove("InitialMediaBytesToArray").commit();
    }

    public void addInitialMediaNoteToArray(HashMap<String, String> InitialMediaNoteToArray) {

        ArrayList<HashMap<String, String>> initialMediaNoteArray;



        mEditor = mDefaultPrefs.edit();
        // A missing key and an empty stored list both lead to a new list.
        if (getInitialMediaNoteArray() != null){
            if (getInitialMediaNoteArray().size() > 0) {
                initialMediaNoteArray = getInitialMediaNoteArray();
            }else {
                initialMediaNoteArray = new ArrayList<>();
            }
        } else {
            initialMediaNoteArray = new ArrayList<>();
        }
        // By this point the local list always holds a value, so a null argument is appended as a
        // JSON null entry rather than clearing the list.
        if (initialMediaNoteArray == null){
            initialMediaNoteArray.add(null);

            mEditor.putString("InitialMediaNoteToArray", null);
            mEditor.commit();
        } else {
            initialMediaNoteArray.add(InitialMediaNoteToArray);
            // The whole list is rewritten on every add.
            String data = mGson.toJson(initialMediaNoteArray);
            mEditor.putString("InitialMediaNoteToArray", data);
            mEditor.commit();

        }
    }

    public ArrayList<HashMap<String, String>> getInitialMediaNoteArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("InitialMediaNoteToArray", null);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        // Typed as a list of string maps.
        ArrayList<HashMap<String, String>>initialMediaNoteArray = gson.fromJson(data, type);
        return initialMediaNoteArray;
    }

    public void clearInitialMediaNoteArray(){
        // Removes only the initial note list.
        mDefaultPrefs.edit().remove("InitialMediaNoteToArray").commit();
    }

    public void addInitialMediaBodyPartToArray(HashMap<String, String> InitialMediaBodyPartToHashMap) {
        // Declared as a raw ArrayList, so anything can be added. On read the getter still types
        // the entries as string maps.
        ArrayList initialMediaBodyPartArray;
        mEditor = mDefaultPrefs.edit();
        // Missing or empty stored lists both start a new list.
        if (getInitialMediaBodyPartArray() != null){
            if (getInitialMediaBodyPartArray().size() > 0) {
                initialMediaBodyPartArray = getInitialMediaBodyPartArray();
            }else {
                initialMediaBodyPartArray = new ArrayList<>();
            }
        } else {
            initialMediaBodyPartArray = new ArrayList<>();
        }
        // For a null argument, "" goes into the local list, but null is written. That removes the
        // key and clears the stored list.
        if (InitialMediaBodyPartToHashMap == null){
            initialMediaBodyPartArray.add("");

            mEditor.putString("initialMediaBodyPartArray", null);
            mEditor.commit();
        } else {
            initialMediaBodyPartArray.add(InitialMediaBodyPartToHashMap);
            String data = mGson.toJson(initialMediaBodyPartArray);
            // Example: with [{"a":"b"}] stored, adding {"c":"d"} writes [{"a":"b"},{"c":"d"}].
            mEditor.putString("initialMediaBodyPartArray", data);
            mEditor.commit();

        }
    }
    public ArrayList<HashMap<String,String>> getInitialMediaBodyPartArray(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String data = mDefaultPrefs.getString("initialMediaBodyPartArray", null);
        Gson gson = new Gson();
        Type type =  new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
        // null when the key is absent.
        ArrayList<HashMap<String,String>> initialMediaBodyPartArray = gson.fromJson(data,type);
        return initialMediaBodyPartArray;
    }

    public void clearInitialMediaBodyPartArray(){
        // Removes only the initial body-part list.
        mDefaultPrefs.edit().remove("initialMediaBodyPartArray").commit();
    }

    public void setIsServerLowerThan51(boolean isServerLowerThan51) {
        mEditor = mDefaultPrefs.edit();
        // Primitive boolean parameter, so unlike the Boolean setters this one cannot receive null.
        mEditor.putBoolean("isServerLowerThan51", isServerLowerThan51);
        mEditor.commit();
    }

    public Boolean getIsServerLowerThan51(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false.
        return mDefaultPrefs.getBoolean("isServerLowerThan51", false);
    }

    public void setLaunchJobAllowAutoQuery(Boolean launchJobAllowAutoQuery) {

        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("launchJobAllowAutoQuery", launchJobAllowAutoQuery);
        mEditor.commit();
    }

    public Boolean getLaunchJobAllowAutoQuery(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("launchJobAllowAutoQuery", false);
    }

    public void setLaunchJobAllowQuery(Boolean launchJobAllowQuery) {
        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("launchJobAllowQuery", launchJobAllowQuery);
        mEditor.commit();
    }

    public Boolean getLaunchJobAllowQuery(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("launchJobAllowQuery", false);
    }

    public void setIsMicrophoneMuted(Boolean isMicrophoneMuted) {
        mEditor = mDefaultPrefs.edit();
        // Defaults to false, meaning not muted.
        mEditor.putBoolean("isMicrophoneMuted", isMicrophoneMuted);
        mEditor.commit();
    }

    public Boolean getIsMicrophoneMuted(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("isMicrophoneMuted", false);
    }

    public void setBiometricIsFaceID(Boolean IsFaceIDEnabled) {
        mEditor = mDefaultPrefs.edit();
        // Stored apart from the touch flag, so both can be true at once.
        mEditor.putBoolean("biometricIsFaceID", IsFaceIDEnabled);
        mEditor.commit();
    }

    public Boolean getBiometricIsFaceID(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false.
        return mDefaultPrefs.getBoolean("biometricIsFaceID", false);
    }

    public void setBiometricIsTouchID(Boolean IsTouchIDEnabled) {
        mEditor = mDefaultPrefs.edit();
        mEditor.putBoolean("biometricIsTouchID", IsTouchIDEnabled);
        mEditor.commit();
    }

    public Boolean getBiometricIsTouchID(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false.
        return mDefaultPrefs.getBoolean("biometricIsTouchID", false);
    }

    public void setLaunchJobOperator(String launchJobOperator) {
        mEditor = mDefaultPrefs.edit();
        // setIsLaunchJob(false) also calls this with "", which clears the operator.
        mEditor.putString("launchJobOperator", launchJobOperator);
        mEditor.commit();
    }
    public String getLaunchJobOperator() {
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("launchJobOperator", "");
    }

    public void setIsAutomaticScrollingEnabled(Boolean isAutomaticScrollingEnabled) {
        mEditor = mDefaultPrefs.edit();
        // Stored under "automaticScrolling".
        mEditor.putBoolean("automaticScrolling", isAutomaticScrollingEnabled);
        mEditor.commit();
    }

    public Boolean getIsAutomaticScrollingEnabled(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // One of the few flags that defaults to true, so scrolling counts as enabled until
        // something stores false.
        return mDefaultPrefs.getBoolean("automaticScrolling", true);
    }

    public void setUserImportedVideoFile(String UserImportedVideoFile) {
        mEditor = mDefaultPrefs.edit();
        // A null value removes the key, and the getter then returns "".
        mEditor.putString("UserImportedVideoFile", UserImportedVideoFile);
        mEditor.commit();
    }

    public String getUserImportedVideoFile(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "".
        return mDefaultPrefs.getString("UserImportedVideoFile", "");
    }

    public void setCurrentCaptureSessionTotalMegaBytes(int currentCaptureSessionTotalMegaBytes) {
        mEditor = mDefaultPrefs.edit();
        // Stored under "currentCaptureSessionTotalBytes"; the getter reads the same key. The value
        // is kept exactly as the caller passes it.
        mEditor.putInt("currentCaptureSessionTotalBytes", currentCaptureSessionTotalMegaBytes);
        mEditor.commit();
    }

    public int getCurrentCaptureSessionTotalMegaBytes(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Starts at 0 when no session total has been stored.
        return mDefaultPrefs.getInt("currentCaptureSessionTotalBytes", 0);
    }

    public void setUserDismissedMediaImportScreen(Boolean userDismissedMediaImportScreen) {
        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("userDismissedMediaImportScreen", userDismissedMediaImportScreen);
        mEditor.commit();
    }

    public Boolean getUserDismissedMediaImportScreen(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("userDismissedMediaImportScreen", false);
    }

    public void setDidUserImportLargeFileAttempt(Boolean didUserImportLargeFileAttempt) {
        mEditor = mDefaultPrefs.edit();
        // Read back by getDidUserImportedLargeFileError, which uses this same key.
        mEditor.putBoolean("didUserImportLargeFileAttempt", didUserImportLargeFileAttempt);
        mEditor.commit();
    }

    public Boolean getDidUserImportedLargeFileError(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false.
        return mDefaultPrefs.getBoolean("didUserImportLargeFileAttempt", false);
    }

    public void setIsDeviceRamLessThan5GB(Boolean isDeviceRamLessThan5GB) {
        mEditor = mDefaultPrefs.edit();
        // Defaults to false when read.
        mEditor.putBoolean("isDeviceRamLessThan5GB", isDeviceRamLessThan5GB);
        mEditor.commit();
    }

    public Boolean getIsDeviceRamLessThan5GB(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mDefaultPrefs.getBoolean("isDeviceRamLessThan5GB", false);
    }


    public void setNumberOfMaxResImagesInCurrentJob(int NumberOfMaxResImagesInCurrentJob) {
        mEditor = mDefaultPrefs.edit();
        // Stored as an int; the getter defaults to 0.
        mEditor.putInt("NumberOfMaxResImagesInCurrentJob", NumberOfMaxResImagesInCurrentJob);
        mEditor.commit();
    }

    public int getNumberOfMaxResImagesInCurrentJob(){
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns 0 when no count has been stored for the current job.
        return mDefaultPrefs.getInt("NumberOfMaxResImagesInCurrentJob", 0);
    }

}
