/*
 * Root object that ConfigurationWS deserializes the whole configuration reply into; it groups the
 * department, device, modality and other settings. After that step, fetchUserDepartments may
 * replace the departments list with a filtered one through setDepartmentsList. Readers should
 * therefore take the list from the getter instead of keeping an earlier reference.
 */
package com.calvavex.psm.models.settings;

import java.util.ArrayList;

public class SettingsCollection {
    private ArrayList<DepartmentSettings> m_DepartmentsList;
    private OtherSettings m_OtherSettings;
    private ArrayList<DeviceSettings> m_DeviceList;
    private ArrayList<String> m_ModalityList;


    //    Properties
    public ArrayList<DepartmentSettings> getDepartmentsList() {
        return m_DepartmentsList;
    }

    public void setDepartmentsList(ArrayList<DepartmentSettings> _value) {
        m_DepartmentsList = _value;
    }

    public OtherSettings getOtherSettings() {
        return m_OtherSettings;
    }

    public void setOtherSettings(OtherSettings _value) {
        m_OtherSettings = _value;
    }

    public ArrayList<DeviceSettings> getDeviceList() {
        return m_DeviceList;
    }

    public void setDeviceList(ArrayList<DeviceSettings> _value) {
        m_DeviceList = _value;
    }

    public ArrayList<String> getModalityList() {
        return m_ModalityList;
    }

    public void setModalityList(ArrayList<String> _value) {
        m_ModalityList = _value;
    }
}
