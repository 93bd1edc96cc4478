/*
 * Pairs one Patient with a list of Study entries; both stay null until their setters are called.
 */
package com.calvavex.psm.models;

import java.util.ArrayList;

public class LookupResult {
    private ArrayList<Study> m_StudyList;
    private Patient m_PatientInfo;

    public Patient getPatientInfo() {
        return m_PatientInfo;
    }

    public void setPatientInfo(Patient m_PatientInfo) {
        this.m_PatientInfo = m_PatientInfo;
    }

    public ArrayList<Study> getStudyList() {
        return m_StudyList;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show here.
     */
    public void setStudyList(ArrayList<Study> m_StudyList) {
        this.m_StudyList = m_StudyList;
    }
}
