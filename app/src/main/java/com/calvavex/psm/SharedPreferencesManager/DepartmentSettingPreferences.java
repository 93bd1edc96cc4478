package com.calvavex.psm.SharedPreferencesManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.calvavex.psm.models.settings.DepartmentSettings;
import com.calvavex.psm.models.settings.DeviceSettings;

import java.util.ArrayList;

/*
 * This class stores all the settings related to department stored 
 * in the Shared Preferences file named DepartmentSettingsPreferences
 */
public class DepartmentSettingPreferences {		
	
	//Shared Preferences file name
	private static final String CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME = "DepartmentSettingsPreferences";
	
	//Declare Context
	Context mContext;
	
	//Declare Editor and SharedPreferences variables
	SharedPreferences.Editor mEditor;
	SharedPreferences mDepartmentSettingsPrefs;
	Gson mGson;
	DeviceSettingsPreferences mDeviceSettingsPreferences;
	
	/*
	 * Constructor for the DepartmentSettingsPreferences. 
	 */
	public DepartmentSettingPreferences(Context context) {
		mContext = context;
		// Kept so that setSelectedDepartment can copy the Android device's values into the
		// separate device settings file.
		mDeviceSettingsPreferences = new DeviceSettingsPreferences(mContext);
		// MODE_PRIVATE means only this app can read the file. This file is separate from
		// the one DeviceSettingsPreferences uses.
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		mGson = new Gson();
	}
	
	/************************************
	 * 	   Department Name Section		*
	 *  Setter: setDepartmentPrefsName	*
	 *  Getter: getDepartmentPrefsName	*
	 ************************************/
	//Set department name.
	public void setDepartmentPrefsName(String deperatmentName){
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.putString("departmentPrefsName", deperatmentName);
		// commit writes to disk before returning, so the value is persisted by the time a setter
		// returns.
		mEditor.commit();
	}	
	/*
	 * Getter method for department name.
	 */
	public String getDepartmentPrefsName(){
		// getSharedPreferences returns the same cached instance for a file name within one
		// process, so this re-fetch sees what the setters committed through the constructor's
		// instance.
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDepartmentSettingsPrefs.getString("departmentPrefsName", "");
	}
	
	/******************************************
	 * 	       Department series description	  *
	 *  Setter: setDepartmentPrefsSeriesDescri.. *
	 *  Getter: getDepartmentPrefsSeriesDes..     *
	 ******************************************/
	//Set department series descriptions.
	public void setDepartmentPrefsSeriesDescriptions(ArrayList<String> series){
		mEditor = mDepartmentSettingsPrefs.edit();
		// A null list is serialised as "null" and is read back as a null array.
		String json = mGson.toJson(series);
		mEditor.putString("departmentSeriesDescriptions", json);
		mEditor.commit();
	}	
	/*
	 * Getter method for department series descriptions.
	 */
	public String[] getDepartmentPrefsSeriesDescriptions(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		String json = mDepartmentSettingsPrefs.getString("departmentSeriesDescriptions", "");
		// With nothing stored the key yields an empty string, which Gson turns into null, so
		// callers get null rather than an empty array. The other list getters behave the same way.
		String[] arrayString = mGson.fromJson(json,String[].class);
		return arrayString;
	}
	
	/******************************************
	 * 	       Supported Device List	      *
	 *  Setter: setSupportedDeviceList         *
	 *  Getter: getSupportedDeviceList         *
	 ******************************************/
	
	public void setSupportedDeviceList(ArrayList<DeviceSettings> supportedDeviceList){
		mEditor = mDepartmentSettingsPrefs.edit();
		String json = mGson.toJson(supportedDeviceList);
		mEditor.putString("supportedDeviceList", json);
		mEditor.commit();
	
	}
	
	public DeviceSettings[] getSupportedDeviceList(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		String json = mDepartmentSettingsPrefs.getString("supportedDeviceList", "");
		DeviceSettings[] arrayDeviceSettings = mGson.fromJson(json,DeviceSettings[].class);
		return arrayDeviceSettings;
	}
	

	/******************************************
	 * 	       Lookup List				      *
	 *  Setter: setLookupList   			  *
	 *  Getter: getLookupList				  *
	 ******************************************/
	//Set department lookup list.
	public void setLookupList(ArrayList<String> lookupList){
		
		ArrayList<String> list = new ArrayList<String>();
		
		
		// lookupList must be non-null. The filter is a case-sensitive substring test, so
		// "PDQ-Local" is dropped but "pdq" is kept. An empty input is stored as "[]".
		for(int i = 0; i < lookupList.size(); i++){
			String strLookUp = lookupList.get(i);
			if(!strLookUp.contains("PDQ")) // PDQ entries are excluded from the LookupList
				list.add(strLookUp);
		}
		
		
		
		
		mEditor = mDepartmentSettingsPrefs.edit();
		String json = mGson.toJson(list);
		mEditor.putString("lookupList", json);
		mEditor.commit();
	}	
	
	//Getter method for department lookup list.
	public String[] getLookupList(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		String json = mDepartmentSettingsPrefs.getString("lookupList", "");
		String[] arrayString = mGson.fromJson(json,String[].class);
		return arrayString;
	}
	
	/******************************************
	 * 	       Default query source			  *
	 *  Setter: setDefaultQuerySource   	      *
	 *  Getter: getDefaultQuerySource		  *
	 ******************************************/
	//Set department default query source.
	public void setDefaultQuerySource(String defaultQuerySource){
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.putString("defaultQuerySource", defaultQuerySource);
		mEditor.commit();
		mEditor.commit();
	}	
	
	//Getter method for department default query source.
	public String getDefaultQuerySource(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDepartmentSettingsPrefs.getString("defaultQuerySource", "");
	}
	
	/*****************************************
	 * 	     Destination Group			     *
	 * 	Setter: setDestinationGroupList	     *
	 * 	Getter:getDestinationGroupList	     *
	 *****************************************/
	//Set department Destination Group
	public void setDestinationGroupList(ArrayList<String> destinationGroupList){
		mEditor = mDepartmentSettingsPrefs.edit();
		String json = mGson.toJson(destinationGroupList);
		mEditor.putString("destinationGroupList", json);
		mEditor.commit();
	}	
	
	//Getter method for department Destination Group
	public String[] getDestinationGroupList(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		String json = mDepartmentSettingsPrefs.getString("destinationGroupList", "");
		String[] arrayString = mGson.fromJson(json,String[].class);
		return arrayString;
	}
	
	
	/**********************************************
	 * 	     AE Title             		   	 *
	 * 	Setter: setAETitle	     		  	 *
	 * 	Getter:getAETitle	     			 *
	 **********************************************/
	//Set department AE Title
	public void setAETitle(String sAETitle){
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.putString("aeTitleSetting", sAETitle);
		mEditor.commit();
	}	
	
	//Getter method for department AE Title
	public String getAETitle(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDepartmentSettingsPrefs.getString("aeTitleSetting", "");
	}
	
	/**********************************************
	 * 	     IsDefault             		   	 *
	 * 	Setter: setIsDefault	     		  	 *
	 * 	Getter:getIsDefault	     			 *
	 **********************************************/
	//Set whether the department is the default one
	public void setIsDefault(Boolean iDefaultSetting){
		// putBoolean takes a primitive, so a null iDefaultSetting throws when it is unboxed.
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.putBoolean("isDefaultSetting", iDefaultSetting);
		mEditor.commit();
	}	
	
	//Getter method for the department default flag
	public Boolean getIsDefault(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// With no stored value, a department counts as default.
		return mDepartmentSettingsPrefs.getBoolean("isDefaultSetting", true);
	}
	
	/**********************************************
	 * 	      Modality 				   	         *
	 * 	Setter: setModality	     		  	     *
	 * 	Getter:getModality	     			     *
	 **********************************************/
	//Set department modality
	public void setModality(String sModality){
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.putString("ModalitySetting", sModality);
		mEditor.commit();
	}	
	
	//Getter method for department modality
	public String getModality(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDepartmentSettingsPrefs.getString("ModalitySetting", "");
	}
	
	
	
	/**********************************************
	 * 	      EHR Department Codes                *
	 * 	Setter: setEHRDepartmentCodes  		  	 *
	 * 	Getter: getEHRDepartmentCodes   	     *
	 **********************************************/
	//Set department EHR codes
	public void setEHRDepartmentCodes(ArrayList<String> EHRDepartmentCode){
		mEditor = mDepartmentSettingsPrefs.edit();
		String json = mGson.toJson(EHRDepartmentCode);
		mEditor.putString("ehrDepartmentCodes", json);
		mEditor.commit();
	}	
	
	//Getter method for department EHR codes
	public String [] getEHRDepartmentCodes(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		String json = mDepartmentSettingsPrefs.getString("ehrDepartmentCodes", "");
		String[] arrayString = mGson.fromJson(json,String[].class);
		return arrayString;
	}
	
	/**********************************************
	 * 	      Reset pref				   	         *
	 * 	resetDepartmentSettingPreferences        *
	 **********************************************/
	//Clear all department preferences
	public void resetDepartmentSettingPreferences(){
		// Clears only this file, including the stored department list and the selected name.
		// Values already copied into the device settings file stay.
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.clear();
		mEditor.commit();
	}	
	
	//Set the default department name
	public void setDefaultDepartment(String strDefaultDepartment){
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.putString("defaultDepartment", strDefaultDepartment);
		mEditor.commit();	
	}
	
	public String  getDefaultDepartment(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDepartmentSettingsPrefs.getString("defaultDepartment", "");  
	}
	
	
	
	//Set the selected Department and copy its settings into the preferences
	public void setSelectedDepartment(String SelectedDepartmentName){
		// The name is committed before the lookup below because, when nothing matches, the lookup
		// re-enters this method with the default department's name, and that later value must
		// overwrite this one.
		mEditor = mDepartmentSettingsPrefs.edit();
		mEditor.putString("DepartmentSetting", SelectedDepartmentName);
		mEditor.commit();
		// Null when no department list is stored, or when there is neither a name match nor a
		// default department. In that case none of the preferences below are written, and values
		// from an earlier department stay.
		DepartmentSettings departmentSettings = getSelectedDepartmentSettings(SelectedDepartmentName);
		if(departmentSettings != null)
		{
			//set the Selected Departments data into preferences
			setAETitle(departmentSettings.getAETitle());
			setIsDefault(departmentSettings.isDefault());
			setDefaultQuerySource(departmentSettings.getDefaultQuerySource());
			setDestinationGroupList(departmentSettings.getDestinationGroupList());
			setEHRDepartmentCodes(departmentSettings.getEHRDepartmentCodes());
			
			// This goes through setLookupList, so entries containing "PDQ" are dropped from the
			// copied list.
			setLookupList(departmentSettings.getLookupList());
			setModality(departmentSettings.getModality());
			setDepartmentPrefsName(departmentSettings.getName());
			setDepartmentPrefsSeriesDescriptions(departmentSettings.getSeriesDescriptions());
			setSupportedDeviceList(departmentSettings.getSupportedDeviceList());
			
			
			//Iterating through the device list to find the Android device and then setting the values
			//into the device settings from the department settings
			ArrayList<DeviceSettings> deviceSettings = departmentSettings.getSupportedDeviceList();
			
			// The department's device list must be non-null, or this loop throws before any device
			// setting is written. The department-level values above are already committed by then.
			for(DeviceSettings device : deviceSettings)
			{
				// Exact, case-sensitive match on "ANDROID", so every other device type is skipped.
				// If several Android entries exist, each one overwrites the previous one and the
				// last entry wins.
				if(device.getDeviceType().equals("ANDROID"))
				{
					mDeviceSettingsPreferences.setAllowCameraImport(device.isAllowCameraImport());
					mDeviceSettingsPreferences.setAllowPersistentLogin(device.isAllowPersistentLogin());
					mDeviceSettingsPreferences.setMaxVideoLength(device.getMaxVideoLength());
					mDeviceSettingsPreferences.setVideoFrameRate(device.getVideoFrameRate());
					mDeviceSettingsPreferences.setVideoQuality(device.getVideoQlty());
					mDeviceSettingsPreferences.setPhotoQuality(device.getPhotoQlty());
					mDeviceSettingsPreferences.setDeviceLanguage(device.getDeviceLanguage());
					// A missing allowVideo value enables video, which matches the true default of
					// getAllowVideo. When a value is present, only the exact string "true" enables
					// it, so "TRUE" or "yes" disable video.
					if(device.getAllowVideo()!= null)
					{
						String allowVideo = device.getAllowVideo();
						if(allowVideo.equals("true"))
							mDeviceSettingsPreferences.setAllowVideo(true);
						else
							mDeviceSettingsPreferences.setAllowVideo(false);
					}
					else
						mDeviceSettingsPreferences.setAllowVideo(true);
					
					// Same rule as for video: a missing value allows images, and a given value
					// allows them only when it is exactly "true".
					if(device.getAllowImage()!= null)
					{
						String allowImage = device.getAllowImage();
						if(allowImage.equals("true"))
							mDeviceSettingsPreferences.setAllowImage(true);
						else
							mDeviceSettingsPreferences.setAllowImage(false);
					}
					else
						mDeviceSettingsPreferences.setAllowImage(true);
					mDeviceSettingsPreferences.setDTFFormat(device.getDTFormat());
				}
				
			}
					
		}
	}	
	
	
	
	//Getter method for the selected department name
	public String getSelectedDepartment(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return mDepartmentSettingsPrefs.getString("DepartmentSetting", "");
	}
	
	
	public DepartmentSettings getSelectedDepartmentSettings(String SelectedDepartment){
		
		DepartmentSettings  requestedDepartmentSettings = null;
		DepartmentSettings[] departmentSettings = getDepartments();
		
		if(departmentSettings!= null)
		{
			for(DepartmentSettings departmentSetting : departmentSettings){
				String DepartmentName = departmentSetting.getName();
				
			   
				
				// The match is case-insensitive, so "Radiology" and "RADIOLOGY" select the same
				// department, and the first match in stored order wins. SelectedDepartment and
				// every stored name must be non-null.
				if(SelectedDepartment.toLowerCase().equals(departmentSetting.getName().toLowerCase()) )//Department name should be same like the selected Department 
					return departmentSetting;	
				
			}
			
		}
		
		//No match found: fall back to the default department
		if(departmentSettings!= null)
		{
			// Only reached when no name matched. The first department flagged as default, in
			// stored order, is used.
			for(DepartmentSettings departmentSetting: departmentSettings){
				if(departmentSetting.isDefault())
				{
					// This re-enters setSelectedDepartment, which calls back into this method. The
					// default's own name matches in the first loop, so the recursion stops after
					// one level and the default's settings are copied into the preferences.
					setSelectedDepartment(departmentSetting.getName());
					return departmentSetting;
				}
			}
		}
		
		// Still null here: either no list is stored, or there is no match and no default
		// department.
		return requestedDepartmentSettings; 
	}
	
	
	/**
	 * getSelectedDepartmentSettings searches this list, so it must be stored before
	 * setSelectedDepartment is called. Otherwise no department settings are copied.
	 */
	public void setDepartments(ArrayList<DepartmentSettings> departments){
		mEditor = mDepartmentSettingsPrefs.edit();
		String json = mGson.toJson(departments);
		mEditor.putString("departmentsList", json);
		mEditor.commit();
	}	
	
	//Getter method for the department list.
	public  DepartmentSettings[] getDepartments(){
		mDepartmentSettingsPrefs = mContext.getSharedPreferences(CONST_DEPARTMENT_SETTING_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// With no list stored, Gson receives null and returns null, and
		// getSelectedDepartmentSettings checks for that null.
		String json = mDepartmentSettingsPrefs.getString("departmentsList", null);
		 DepartmentSettings[] arrayDepartmentSettings = mGson.fromJson(json,DepartmentSettings[].class);
		
		return arrayDepartmentSettings;
		
	}
}
