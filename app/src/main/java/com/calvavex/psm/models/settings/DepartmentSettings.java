/*
 * Holds the configuration for one department, which ConfigurationWS receives as an element of
 * SettingsCollection's departments list when Gson turns the server reply into objects. No field
 * has an initializer, so the lists and strings are null and m_Default is false until a setter or
 * Gson fills them. A plain new Gson() matches JSON keys to the field names exactly as written here
 * (m_Name, m_AETitle and so on), so renaming a field changes which key fills it.
 */
package com.calvavex.psm.models.settings;

import java.util.ArrayList;

public class DepartmentSettings {
    private String m_AETitle;
    private String m_Name;
    /**
     * Kept separate from m_SeriesDesc below, and setting one list leaves the other unchanged.
     */
    private ArrayList<String> m_SeriesDescriptions;
    private ArrayList<String> m_SeriesDesc;
    private String m_Modality;
    private boolean m_Default;
    private ArrayList<DeviceSettings> m_SupportedDeviceList;
    private ArrayList<String> m_LookupList;
    private String m_DefaultQuerySource;
    private ArrayList<String> m_DestinationGroupList;
    private ArrayList<String> m_EHRDepartmentCodes;


    /**
     * ConfigurationWS.fetchUserDepartments compares this name to the user's department names with
     * equalsIgnoreCase, so a department whose name is null throws a NullPointerException there.
     */
    public String getName() {
        return m_Name;
    }

    public void setName(String _value) {
        m_Name = _value;
    }

    public ArrayList<String> getSeriesDescriptions() {
        return m_SeriesDescriptions;
    }

    public void setSeriesDescriptions(ArrayList<String> _value) {
        m_SeriesDescriptions = _value;
    }

    public ArrayList<String> getSeriesDesc() {
        return m_SeriesDesc;
    }

    public void setSeriesDesc(ArrayList<String> _value) {
        m_SeriesDesc = _value;
    }

    public ArrayList<DeviceSettings> getSupportedDeviceList() {
        return m_SupportedDeviceList;
    }

    public void setSupportedDeviceList(ArrayList<DeviceSettings> _value) {
        m_SupportedDeviceList = _value;
    }

    public ArrayList<String> getLookupList() {
        return m_LookupList;
    }

    public void setLookupList(ArrayList<String> _value) {
        m_LookupList = _value;
    }

    public String getDefaultQuerySource() {
        return m_DefaultQuerySource;
    }

    public void setDefaultQuerySource(String _value) {
        m_DefaultQuerySource = _value;
    }

    public ArrayList<String> getDestinationGroupList() {
        return m_DestinationGroupList;
    }

    public void setDestinationGroupList(ArrayList<String> _value) {
        m_DestinationGroupList = _value;
    }

    public String getAETitle() {
        return m_AETitle;
    }

    public void setAETitle(String _value) {
        m_AETitle = _value;
    }

    public boolean isDefault() {
        return m_Default;
    }

    public void setDefault(boolean _value) {
        m_Default = _value;
    }

    public String getModality() {
        return m_Modality;
    }

    public void setModality(String _value) {
        m_Modality = _value;
    }

    public ArrayList<String> getEHRDepartmentCodes() {
        return m_EHRDepartmentCodes;
    }

    public void setEHRDepartmentCodes(ArrayList<String> _value) {
        m_EHRDepartmentCodes = _value;
    }

}
