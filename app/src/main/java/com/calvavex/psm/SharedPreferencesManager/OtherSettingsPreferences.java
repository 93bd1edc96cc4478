package com.calvavex.psm.SharedPreferencesManager;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * This class manages the other app settings stored 
 * in the Shared Preferences file named OtherSettingsPreferences
 */
public class OtherSettingsPreferences {
	
	//Shared Preferences file name
	private static final String CONST_OTHER_SETTINGS_PREFERENCES_FILE_NAME = "OtherSettingsPreferences";
	
	//Declare Context
	Context mContext;
	
	//Declare Editor and SharedPreferences variables
	SharedPreferences.Editor mEditor;
	SharedPreferences mOtherSettingsPrefs;
	
	/*
	 * Constructor for the OtherSettingsPreferences. 
	 */
	public OtherSettingsPreferences(Context context) {
		mContext = context;
		// MODE_PRIVATE keeps the file private to the app.
		mOtherSettingsPrefs = mContext.getSharedPreferences(CONST_OTHER_SETTINGS_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Removes every key in this file only. The department and device settings files are left
	 * untouched.
	 */
	public void resetOtherSettingsPreferences(){
		mEditor = mOtherSettingsPrefs.edit();
		mEditor.clear();
		mEditor.commit();
	}

}
