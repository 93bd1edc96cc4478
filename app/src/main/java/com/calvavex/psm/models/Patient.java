/*
 * Plain holder for a patient's MRN, name, date of birth and sex, all kept as strings with no
 * validation.
 */
package com.calvavex.psm.models;

public class Patient {

    private String MRN;
    private String Name;
    private String DOB;
    private String Sex;

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public Patient() {

    }

    public String getMRN() {
        return MRN;
    }

    public void setMRN(String MRN) {
        this.MRN = MRN;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getDOB() {
        return DOB;
    }

    public void setDOB(String DOB) {
        this.DOB = DOB;
    }

    public String getSex() {
        return Sex;
    }

    public void setSex(String Sex) {
        this.Sex = Sex;
    }
}
