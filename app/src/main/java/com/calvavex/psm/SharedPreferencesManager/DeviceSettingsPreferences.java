/*
 * Reads and writes device-level options (camera, video, image, login, biometric and zoom settings)
 * in a private SharedPreferences file, one key per option. Each setter takes a fresh editor from
 * the held preferences, puts a single value and commits it straight away; each getter fetches the
 * preferences again by file name and returns a fixed default when the key is absent. The only
 * state shared between calls is the latest editor and the preferences handle kept in fields, so no
 * call order is required. DepartmentSettingPreferences.setSelectedDepartment fills most of these
 * keys from the department's ANDROID device entry, but not DeviceType, the Touch ID, 4k, flash or
 * zoom keys.
 */
package com.calvavex.psm.SharedPreferencesManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/*
 * This class stores all the settings related to device app settings stored 
 * in the Shared Preferences file named DeviceSettingsPreferences
 */
public class DeviceSettingsPreferences {
	
	
	
	
	//Shared Preferences file name
	private static final String CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME = "DeviceSettingsPreferences";
	
	//Declare Context
	Context mContext;
	
	//Declare Editor and SharedPreferences variables
	SharedPreferences.Editor mEditor;
	/**
	 * Set by the constructor and reassigned by every getter; getSharedPreferences returns the same
	 * instance for the same name within a process, so the reassignment points at the object the
	 * setters already write through.
	 */
	SharedPreferences mDeviceSettingsPrefs;
	
	Gson mGson;
	
	/*
	 * Constructor for the DeviceSettingsPreferences. 
	 */
	public DeviceSettingsPreferences(Context context) {
		// The context is kept because every getter calls getSharedPreferences on it again.
		mContext = context;
		// MODE_PRIVATE keeps the file private to the app. DepartmentSettingPreferences also writes into
		// this file when a department is selected.
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		mGson = new Gson();
	}
	
	/**********************************************************
	 * 	     		AllowCameraImport             		   	  *
	 * 	Setter: setAllowCameraImport	     		  	 	  *
	 * 	Getter:getAllowCameraImport	     			     	  *
	 **********************************************************/
	
	public void setAllowCameraImport(Boolean allowCameraImport){
		// edit() returns a new editor each time, so one setter's pending change never rides along
		// with another's; the field only remembers the latest editor.
		mEditor = mDeviceSettingsPrefs.edit();
		// putBoolean takes a primitive, so a null Boolean argument throws a NullPointerException
		// while unboxing, before anything is stored.
		mEditor.putBoolean("allowCameraImport", allowCameraImport);
		// commit writes on the calling thread and returns a success flag that is ignored here.
		mEditor.commit();
	}	
	
	public Boolean getAllowCameraImport(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Camera import stays off until something stores true.
		return mDeviceSettingsPrefs.getBoolean("allowCameraImport", false);
	}
	
	
	/**********************************************
	 * 	     AllowPersistentLogin             	  *
	 * 	Setter: setAllowPersistentLogin	     	  *
	 * 	Getter:getAllowPersistentLogin	     	  *
	 **********************************************/
	
	
	public void setAllowPersistentLogin(Boolean allowPersistentLogin){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putBoolean("allowPersistentLogin", allowPersistentLogin);
		mEditor.commit();
	}	
	
	public Boolean getAllowPersistentLogin(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Persistent login is off by default, so a fresh install or a cleared file reads false.
		return mDeviceSettingsPrefs.getBoolean("allowPersistentLogin", false);
	}
	
	
	/**********************************************
	 * 	     AllowVideo             			  *
	 * 	Setter: setAllowVideo      	     		  *
	 * 	Getter:getAllowVideo         			  *
	 **********************************************/
	
	public void setAllowVideo(Boolean allowVideo){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putBoolean("allowVideo", allowVideo);
		mEditor.commit();
	}	
	
	public Boolean getAllowVideo(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Unlike most flags here, video defaults to allowed; setSelectedDepartment also stores
		// true when the department's ANDROID entry has no allowVideo value, so both paths agree.
		return mDeviceSettingsPrefs.getBoolean("allowVideo", true);
	}
	
	
	/**********************************************
	 * 	     AllowImage             			  *
	 * 	Setter: setAllowImage     	     		  *
	 * 	Getter:getAllowImage        			  *
	 **********************************************/
	
	public void setAllowImage(Boolean allowImage){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putBoolean("allowImage", allowImage);
		mEditor.commit();
	}	
	
	public Boolean getAllowImage(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Image capture defaults to allowed, matching the true that setSelectedDepartment stores
		// when allowImage is null.
		return mDeviceSettingsPrefs.getBoolean("allowImage",true);
	}
	
	
	
	/**********************************************
	 * 	     DTFFormat             			  *
	 * 	Setter: setDTFFormat     	     		  *
	 * 	Getter:getDTFFormat        			  *
	 **********************************************/
	
	public void setDTFFormat(String DTFFormat){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putString("DTFFormat", DTFFormat);
		mEditor.commit();
	}	
	
	public String getDTFFormat(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Returns the empty string until setDTFFormat has run, for example through a department
		// selection.
		return mDeviceSettingsPrefs.getString("DTFFormat","");
	}
	
	
	/**********************************************
	 * 	     DeviceLanguage             			  *
	 * 	Setter: setDeviceLanguage     	     		  *
	 * 	Getter:getDeviceLanguage        			  *
	 **********************************************/
	
	public void setDeviceLanguage(String deviceLanguage){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putString("DeviceLanguage", deviceLanguage);
		mEditor.commit();
	}	
	
	public String getDeviceLanguage(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// An empty string means no language has been stored yet.
		return mDeviceSettingsPrefs.getString("DeviceLanguage","");
	}
	
	
	/**********************************************
	 * 	     DeviceType             			  *
	 * 	Setter: setDeviceType     	     		  *
	 * 	Getter:getDeviceType        			  *
	 **********************************************/
	
	public void setDeviceType(String DeviceType){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putString("DeviceType", DeviceType);
		// setSelectedDepartment does not write this key, so it only changes when a caller sets it
		// directly.
		mEditor.commit();
	}	
	
	public String getDeviceType(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDeviceSettingsPrefs.getString("DeviceType","");
	}
	
	
	
	/**************************************************
	 * 	     maxVideoLength             			  *
	 * 	Setter: setMaxVideoLength     	     		  *
	 * 	Getter:getMaxVideoLength        			  *
	 **************************************************/
	
	
	
	public void setMaxVideoLength(int maxVideoLength){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putInt("maxVideoLength", maxVideoLength);
		mEditor.commit();
	}	
	
	public int getMaxVideoLength(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no length was stored; the setter accepts any int with no range check.
		return mDeviceSettingsPrefs.getInt("maxVideoLength", 0);
	}
	
	
	/**********************************************
	 * 	     PhotoQuality             			  *
	 * 	Setter: setPhotoQuality     	     		  *
	 * 	Getter:getPhotoQuality        			  *
	 **********************************************/
	
	public void setPhotoQuality(String photoQuality){
		mEditor = mDeviceSettingsPrefs.edit();
		// Photo quality is stored under the key maxPhotoQuality, so anything reading the file by
		// key must use that name rather than photoQuality.
		mEditor.putString("maxPhotoQuality", photoQuality);
		mEditor.commit();
	}	
	
	public String getPhotoQuality(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDeviceSettingsPrefs.getString("maxPhotoQuality","");
	}
	
	
	
	/**********************************************
	 * 	     VideoFrameRate             		  *
	 * 	Setter: setVideoFrameRate     	     	  *
	 * 	Getter:getVideoFrameRate        		  *
	 **********************************************/
	
	public void setVideoFrameRate(int videoFrameRate){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putInt("videoFrameRate", videoFrameRate);
		mEditor.commit();
	}	
	
	public int getVideoFrameRate(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Frame rate falls back to 30 when unset; getInt throws ClassCastException if this key
		// ever held a value of another type.
		return mDeviceSettingsPrefs.getInt("videoFrameRate", 30);
		
	}
	
	
	/**********************************************
	 * 	     VideoQuality             			  *
	 * 	Setter: setVideoQuality     	     	  *
	 * 	Getter:getVideoQuality        			  *
	 **********************************************/
	
	public void setVideoQuality(String videoQuality){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putString("videoQuality", videoQuality);
		mEditor.commit();
	}	
	
	public String getVideoQuality(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// An empty string is returned when no video quality has been stored.
		return mDeviceSettingsPrefs.getString("videoQuality", "");
		
	}
	
	/**********************************************
	 * 	    TouchIDEnabled           			  *
	 * 	Setter: setTouchIDEnabled     	     	  *
	 * 	Getter:getTouchIDEnabled        		  *
	 **********************************************/
	
	
	public void setTouchIDEnabled(boolean isTouchIDEnabled){
		// The setter takes a primitive boolean, so null cannot reach putBoolean, while the getter
		// hands back a boxed Boolean.
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putBoolean("TouchIDEnabled", isTouchIDEnabled);
		mEditor.commit();
	}	
	
	public Boolean getTouchIDEnabled(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Touch ID is treated as disabled until true is stored.
		return mDeviceSettingsPrefs.getBoolean("TouchIDEnabled", false);
	}
	
	
	/**********************************************
	 * 	   Video 4k                  			  *
	 * 	Setter: set4kVideoEnabled     	     	  *
	 * 	Getter:get4kVideoEnabled        		  *
	 **********************************************/
	
	
	public void set4kVideoEnabled(boolean is4kVideoEnabled){
		mEditor = mDeviceSettingsPrefs.edit();
		// Stored under is4kVideoEnabled; the getter below reads the same key and defaults to
		// false.
		mEditor.putBoolean("is4kVideoEnabled", is4kVideoEnabled);
		mEditor.commit();
	}	
	
	public Boolean get4kVideoEnabled(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDeviceSettingsPrefs.getBoolean("is4kVideoEnabled", false);
	}
	
	/**********************************************
	 * 	   BiometricAuthenticationAllowed         *
	 * 	Setter: setBiometricAuthenticationAllowed *
	 * 	Getter:getTouchIDAllowed               	  *
	 **********************************************/
	
	
	public void setBiometricAuthenticationAllowed(boolean isBioAuthAllowed){
		mEditor = mDeviceSettingsPrefs.edit();
		// Writes the key touchIDAllowed, which getTouchIDAllowed reads, so this setter and that
		// getter form one pair despite their different names.
		mEditor.putBoolean("touchIDAllowed", isBioAuthAllowed);
		mEditor.commit();
	}	
	
	public Boolean getTouchIDAllowed(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDeviceSettingsPrefs.getBoolean("touchIDAllowed", false);
	}
	
	
	/**********************************************
	 * 	   DidPromptUserForTouchID  			  *
	 * 	Setter: setDidPromptUserForTouchID 	     *
	 * 	Getter:getDidPromptUserForTouchID  		  *
	 **********************************************/
	
	
	public void setDidPromptUserForTouchID(Boolean value){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putBoolean("didPromptUserForTouchID", value);
		// apply updates the in-memory values at once and writes to disk in the background, so an
		// immediate getDidPromptUserForTouchID already sees the new value; every other setter here
		// uses commit instead.
		mEditor.apply();
	}	
	
	public Boolean getDidPromptUserForTouchID(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDeviceSettingsPrefs.getBoolean("didPromptUserForTouchID", false);
	}
	
	
	
	/**********************************************
	 * 	   Camera Flash  			  			  *
	 * 	Setter: setIsCameraFlashActivated		  *
	 * 	Getter:getIsCameraFlashActivated  		  *
	 **********************************************/
	
	
	public void setIsCameraFlashActivated(Boolean isCameraFlashActivated){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putBoolean("isCameraFlashActivated", isCameraFlashActivated);
		// A null Boolean argument fails at unboxing here, as in the other Boolean setters.
		mEditor.commit();
	}	
	
	public Boolean getIsCameraFlashActivated(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Flash reads as off until true is stored.
		return mDeviceSettingsPrefs.getBoolean("isCameraFlashActivated", false);
	}
	
	
	
	
	/******************************************
	 * 	     Auto Flash Camera             			  *
	 * 	Setter: setIsCameraAutoFlashActivated     	 *
	 * 	Getter:getIsCameraAutoFlashActivated          *
	 ******************************************/
	
	
	
	public void setIsCameraAutoFlashActivated(Boolean isCameraAutoFlashActivated){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putBoolean("isCameraAutoFlashActivated", isCameraAutoFlashActivated);
		// Auto flash uses its own key, separate from isCameraFlashActivated; nothing here clears
		// one when the other is set, so both can read true at once.
		mEditor.commit();
	}	
	
	public Boolean getIsCameraAutoFlashActivated(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Auto flash also defaults to false.
		return mDeviceSettingsPrefs.getBoolean("isCameraAutoFlashActivated", false);
	}
	
	
	
	
	/******************************************
	 * 	     Camera Zoom Factor             			  *
	 * 	Setter: setCameraZoomFactor     	     *
	 * 	Getter:getCameraZoomFactor          	  *
	 ******************************************/
	
	public void setCameraZoomFactor(int cameraZoomFactor){
		mEditor = mDeviceSettingsPrefs.edit();
		mEditor.putInt("cameraZoomFactor", cameraZoomFactor);
		// Any int is stored as given; no range is enforced.
		mEditor.commit();
	}	
	
	public int getCameraZoomFactor(){
		mDeviceSettingsPrefs = mContext.getSharedPreferences(CONST_DEVICE_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Zoom falls back to 3 when no factor has been stored.
		return mDeviceSettingsPrefs.getInt("cameraZoomFactor", 3);
	}
	
	
	
	
	
}
