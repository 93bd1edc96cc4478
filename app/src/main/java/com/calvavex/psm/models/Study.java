/*
 * Plain holder for one study's descriptive fields, every one a string that is stored without
 * parsing or validation. The class has no constructor, so each field starts null until its setter
 * runs. A first group covers the identifying and scheduling values, and a second group, declared
 * further down, covers physicians, procedure code, patient history and a scheduled procedure ID.
 * Every accessor is a direct read or write with no checks.
 */
package com.calvavex.psm.models;

public class Study {
    private String Acc;
    private String Desc;
    /**
     * Date and Time are separate strings; nothing here combines them, checks their format or
     * compares them as time values.
     */
    private String Date;
    private String Time;
    private String Mod;
    private String ID;
    private String UID;

    public String getAcc() {
        return Acc;
    }

    public void setAcc(String acc) {
        Acc = acc;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getMod() {
        return Mod;
    }

    public void setMod(String mod) {
        Mod = mod;
    }

    public String getID() {
        return ID;
    }

    public void setID(String id) {
        ID = id;
    }

    public String getUID(){
        return UID;
    }

    public void setUID(String uid){
        UID = uid;
    }

    /**
     * These fields are declared after the first accessors but behave the same way: private, null
     * by default, and set only through their setters.
     */
    private String ReferringPhysician;
    private String PerfPhysician;
    private String ProcedureCode;
    private String AdditionalPatientHistory;
    private String SchedProcID;

    public String getReferringPhysician() {
        return ReferringPhysician;
    }

    public void setReferringPhysician(String referringPhysician) {
        ReferringPhysician = referringPhysician;
    }

    public String getPerfPhysician() {
        return PerfPhysician;
    }

    public void setPerfPhysician(String perfPhysician) {
        PerfPhysician = perfPhysician;
    }

    public String getProcedureCode() {
        return ProcedureCode;
    }

    public void setProcedureCode(String procedureCode) {
        ProcedureCode = procedureCode;
    }

    public String getAdditionalPatientHistory() {
        return AdditionalPatientHistory;
    }

    public void setAdditionalPatientHistory(String additionalPatientHistory) {
        AdditionalPatientHistory = additionalPatientHistory;
    }

    public String getSchedProcID() {
        return SchedProcID;
    }

    public void setSchedProcID(String schedProcID) {
        SchedProcID = schedProcID;
    }
}
