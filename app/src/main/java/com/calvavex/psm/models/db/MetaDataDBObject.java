/*
 * Persists one set of patient and study descriptive text as a Realm record, keyed by a random UUID
 * string and tied to a job through BelongsToJobID. Both constructors give each field an empty
 * string, so a fresh record has no null values until a setter is passed null. The static clone
 * copies every stored value, including ID, into a new object. Callers read and change the values
 * through the paired getters and setters; ID has no setter, so it is fixed once the object exists.
 */
package com.calvavex.psm.models.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

@SuppressWarnings("ALL")
public class MetaDataDBObject extends RealmObject {

    /**
     * Realm primary key: assigned from UUID.randomUUID() in both constructors and never changed
     * afterwards except by clone, so two records only share an ID when one was cloned from the
     * other.
     */
    @PrimaryKey
    private String ID;
    /**
     * Patient fields are plain strings with no format checks; the date of birth, for example, is
     * stored exactly as given by setPatientDob.
     */
    private String PatientLastName;
    private String PatientFirstName;
    private String PatientMiddleName;
    private String PatientMrn;
    private String PatientDob;
    private String PatientSex;
    private String PatientHistory;

    /**
     * Study and routing fields; StudyDate and StudyTime are kept as separate free-form strings, so
     * any ordering or parsing must be done by the code that reads them.
     */
    private String StudyAccession;
    private String StudyDesc;
    private String StudyDate;
    private String StudyTime;
    private String StudyUid;
    private String Modality;
    private String SeriesDesc;
    private String BodyPart;
    private String DestinationArchive;
    private String DepartmentName;
    private String StationName;
    private String SubmittedBy;
    private String LookupName;
    private String ConfidentialityCode;
    private String ReferringPhysician;
    private String PerformingPhysician;

    /**
     * The EpicParam and EpicUrlLaunch fields are opaque strings here; this class only stores,
     * copies and returns them.
     */
    private String EpicParamDat;
    private String EpicParamOp;
    private String EpicParamEnv;
    private String EpicParamMode;
    private String EpicParamProv;
    private String EpicUrlLaunch;

    /**
     * Links the record to a job by ID string; it is the only field the one-argument constructor
     * sets from its caller.
     */
    private String BelongsToJobID;

    /**
     * Builds a record already attached to a job, with a fresh UUID key and every other field set
     * to "".
     */
    public MetaDataDBObject(String BelongsToJobID) {
        this.ID = UUID.randomUUID().toString();
        this.BelongsToJobID = BelongsToJobID;
        // Filling each field with "" rather than leaving it null lets callers concatenate or
        // compare values without null checks on a new record.
        this.PatientLastName = "";
        this.PatientFirstName = "";
        this.PatientMiddleName = "";
        this.PatientMrn = "";
        this.PatientDob = "";
        this.PatientSex = "";
        this.PatientHistory = "";
        this.StudyAccession = "";
        this.StudyDesc = "";
        this.StudyDate = "";
        this.StudyTime = "";
        this.StudyUid = "";
        this.Modality = "";
        this.SeriesDesc = "";
        this.BodyPart = "";
        this.DestinationArchive = "";
        this.DepartmentName = "";
        this.StationName = "";
        this.SubmittedBy = "";
        this.LookupName = "";
        this.ConfidentialityCode = "";
        this.ReferringPhysician = "";
        this.PerformingPhysician = "";

        this.EpicParamDat = "";
        this.EpicParamOp = "";
        this.EpicParamEnv = "";
        this.EpicParamMode = "";
        this.EpicParamProv = "";
        this.EpicUrlLaunch = "";
    }

    /**
     * No-argument form, as Realm requires for the objects it creates; the job link starts as ""
     * and must be set later through setBelongsToJobID.
     */
    public MetaDataDBObject() {
        this.ID = UUID.randomUUID().toString();
        this.BelongsToJobID = "";
        this.PatientLastName = "";
        this.PatientFirstName = "";
        this.PatientMiddleName = "";
        this.PatientMrn = "";
        this.PatientDob = "";
        this.PatientSex = "";
        this.PatientHistory = "";
        this.StudyAccession = "";
        this.StudyDesc = "";
        this.StudyDate = "";
        this.StudyTime = "";
        this.StudyUid = "";
        this.Modality = "";
        this.SeriesDesc = "";
        this.BodyPart = "";
        this.DestinationArchive = "";
        this.DepartmentName = "";
        this.StationName = "";
        this.SubmittedBy = "";
        this.LookupName = "";
        this.ConfidentialityCode = "";
        this.ReferringPhysician = "";
        this.PerformingPhysician = "";

        this.EpicParamDat = "";
        this.EpicParamOp = "";
        this.EpicParamEnv = "";
        this.EpicParamMode = "";
        this.EpicParamProv = "";
        this.EpicUrlLaunch = "";
    }

    /**
     * Returns null for null input; otherwise returns a new object carrying the same ID and all 30
     * other values, read from the original through its getters. Because the ID is copied, the
     * result shares the original's primary key rather than being a separate record.
     */
    public static MetaDataDBObject clone(MetaDataDBObject original) {
        MetaDataDBObject retVal = null;

        if (original != null) {
            // The no-argument constructor generates a new UUID here, but it is overwritten on the
            // next line, so the copy never keeps a fresh key.
            retVal = new MetaDataDBObject();

            // ID is assigned directly because the class exposes no setter for it.
            retVal.ID = original.ID;
            // Order of these copies does not matter: each setter writes only its own field and
            // reads nothing else.
            retVal.setDestinationArchive(original.getDestinationArchive());
            retVal.setSubmittedBy(original.getSubmittedBy());
            retVal.setDepartmentName(original.getDepartmentName());
            retVal.setLookupName(original.getLookupName());
            retVal.setBelongsToJobID(original.getBelongsToJobID());
            retVal.setConfidentialityCode(original.getConfidentialityCode());
            retVal.setStationName(original.getStationName());
            retVal.setBodyPart(original.getBodyPart());
            retVal.setPatientDob(original.getPatientDob());
            retVal.setPatientFirstName(original.getPatientFirstName());
            retVal.setPatientLastName(original.getPatientLastName());
            retVal.setPatientMrn(original.getPatientMrn());
            retVal.setPatientMiddleName(original.getPatientMiddleName());
            retVal.setPatientSex(original.getPatientSex());
            retVal.setEpicUrlLaunch(original.getEpicUrlLaunch());
            retVal.setEpicParamDat(original.getEpicParamDat());
            retVal.setEpicParamEnv(original.getEpicParamEnv());
            retVal.setEpicParamMode(original.getEpicParamMode());
            retVal.setEpicParamOp(original.getEpicParamOp());
            retVal.setEpicParamProv(original.getEpicParamProv());
            retVal.setModality(original.getModality());
            retVal.setPerformingPhysician(original.getPerformingPhysician());
            retVal.setReferringPhysician(original.getReferringPhysician());
            retVal.setPatientHistory(original.getPatientHistory());
            retVal.setStudyAccession(original.getStudyAccession());
            retVal.setStudyDesc(original.getStudyDesc());
            retVal.setStudyDate(original.getStudyDate());
            retVal.setStudyTime(original.getStudyTime());
            retVal.setStudyUid(original.getStudyUid());
            retVal.setSeriesDesc(original.getSeriesDesc());
        }

        // Still null when original was null, so callers must check the result before use.
        return retVal;
    }

    /**
     * Read-only key; there is no matching setter, so the key cannot be replaced after construction
     * outside clone.
     */
    public String getID() {
        return ID;
    }

    /**
     * Returns "" for records made with the no-argument constructor until setBelongsToJobID is
     * called.
     */
    public String getBelongsToJobID() {
        return BelongsToJobID;
    }

    public String getPatientLastName() {
        return PatientLastName;
    }

    /**
     * Setters store the argument as given, null included, which overrides the empty-string default
     * the constructors provide.
     */
    public void setPatientLastName(String PatientLastName) {
        this.PatientLastName = PatientLastName;
    }

    public String getPatientFirstName() {
        return PatientFirstName;
    }

    public void setPatientFirstName(String PatientFirstName) {
        this.PatientFirstName = PatientFirstName;
    }

    public String getPatientMiddleName() {
        return PatientMiddleName;
    }

    public void setPatientMiddleName(String PatientMiddleName) {
        this.PatientMiddleName = PatientMiddleName;
    }

    public String getPatientMrn() {
        return PatientMrn;
    }

    public void setPatientMrn(String PatientMrn) {
        this.PatientMrn = PatientMrn;
    }

    public String getPatientDob() {
        return PatientDob;
    }

    public void setPatientDob(String PatientDob) {
        this.PatientDob = PatientDob;
    }

    public String getPatientSex() {
        return PatientSex;
    }

    public void setPatientSex(String PatientSex) {
        this.PatientSex = PatientSex;
    }

    public String getPatientHistory() {
        return PatientHistory;
    }

    public void setPatientHistory(String PatientHistory) {
        this.PatientHistory = PatientHistory;
    }

    public String getStudyAccession() {
        return StudyAccession;
    }

    public void setStudyAccession(String StudyAccession) {
        this.StudyAccession = StudyAccession;
    }

    public String getStudyDesc() {
        return StudyDesc;
    }

    public void setStudyDesc(String StudyDesc) {
        this.StudyDesc = StudyDesc;
    }

    /**
     * Returns whatever string was stored; for example a never-set record yields "" rather than a
     * date.
     */
    public String getStudyDate() {
        return StudyDate;
    }

    public void setStudyDate(String StudyDate) {
        this.StudyDate = StudyDate;
    }

    public String getStudyTime() {
        return StudyTime;
    }

    public void setStudyTime(String StudyTime) {
        this.StudyTime = StudyTime;
    }

    public String getStudyUid() {
        return StudyUid;
    }

    /**
     * The study UID is stored with no uniqueness check; many records may hold the same value,
     * since only ID is the key.
     */
    public void setStudyUid(String StudyUid) {
        this.StudyUid = StudyUid;
    }

    public String getModality() {
        return Modality;
    }

    public void setModality(String Modality) {
        this.Modality = Modality;
    }

    public String getSeriesDesc() {
        return SeriesDesc;
    }

    public void setSeriesDesc(String SeriesDesc) {
        this.SeriesDesc = SeriesDesc;
    }

    public String getBodyPart() {
        return BodyPart;
    }

    public void setBodyPart(String BodyPart) {
        this.BodyPart = BodyPart;
    }

    public String getDestinationArchive() {
        return DestinationArchive;
    }

    public void setDestinationArchive(String DestinationArchive) {
        this.DestinationArchive = DestinationArchive;
    }

    public String getDepartmentName() {
        return DepartmentName;
    }

    public void setDepartmentName(String DepartmentName) {
        this.DepartmentName = DepartmentName;
    }

    public String getStationName() {
        return StationName;
    }

    public void setStationName(String StationName) {
        this.StationName = StationName;
    }

    public String getSubmittedBy() {
        return SubmittedBy;
    }

    public void setSubmittedBy(String SubmittedBy) {
        this.SubmittedBy = SubmittedBy;
    }

    public String getLookupName() {
        return LookupName;
    }

    public void setLookupName(String LookupName) {
        this.LookupName = LookupName;
    }

    public String getConfidentialityCode() {
        return ConfidentialityCode;
    }

    public void setConfidentialityCode(String ConfidentialityCode) {
        this.ConfidentialityCode = ConfidentialityCode;
    }

    public String getReferringPhysician() {
        return ReferringPhysician;
    }

    public void setReferringPhysician(String ReferringPhysician) {
        this.ReferringPhysician = ReferringPhysician;
    }

    public String getPerformingPhysician() {
        return PerformingPhysician;
    }

    public void setPerformingPhysician(String PerformingPhysician) {
        this.PerformingPhysician = PerformingPhysician;
    }

    /**
     * Getters and setters for the EpicParam fields are plain pass-throughs with no validation or
     * defaulting.
     */
    public String getEpicParamDat() {
        return EpicParamDat;
    }

    public void setEpicParamDat(String EpicParamDat) {
        this.EpicParamDat = EpicParamDat;
    }

    public String getEpicParamOp() {
        return EpicParamOp;
    }

    public void setEpicParamOp(String EpicParamOp) {
        this.EpicParamOp = EpicParamOp;
    }

    public String getEpicParamEnv() {
        return EpicParamEnv;
    }

    public void setEpicParamEnv(String EpicParamEnv) {
        this.EpicParamEnv = EpicParamEnv;
    }

    public String getEpicParamMode() {
        return EpicParamMode;
    }

    public void setEpicParamMode(String EpicParamMode) {
        this.EpicParamMode = EpicParamMode;
    }

    public String getEpicParamProv() {
        return EpicParamProv;
    }

    public void setEpicParamProv(String EpicParamProv) {
        this.EpicParamProv = EpicParamProv;
    }

    /**
     * Returns "" unless a caller has stored a launch string through setEpicUrlLaunch or clone.
     */
    public String getEpicUrlLaunch() {
        return EpicUrlLaunch;
    }

    public void setEpicUrlLaunch(String EpicUrlLaunch) {
        this.EpicUrlLaunch = EpicUrlLaunch;
    }

    /**
     * Sits apart from its getter but behaves like the other setters; it is the only way to attach
     * a record built with the no-argument constructor to a job.
     */
    public void setBelongsToJobID(String BelongsToJobID) {
        this.BelongsToJobID = BelongsToJobID;
    }
}
