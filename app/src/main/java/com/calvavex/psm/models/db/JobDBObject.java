/*
 * Realm-persisted record of one job. It holds a status string, progress, total, sent and failed
 * counts, a retry count, a patient name, a server post location and a creation time. Identity
 * rests on the string ID, which is the Realm primary key. equals and hashCode use only that ID, so
 * two instances with the same ID count as equal whatever their other fields hold. clone builds a
 * new standalone instance and copies each field into it, the ID included.
 */
package com.calvavex.psm.models.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

public class JobDBObject extends RealmObject {
    /**
     * Realm keeps at most one stored object for each primary key value, so each job needs a
     * distinct ID.
     */
    @PrimaryKey
    private String ID;
    private String Status;
    private int Progress;
    private String ServerMediaPostLocation;
    private int RetryCount;
    private String PatientName;
    private int TotalCount;
    private int FailedCount;
    private int SentCount;
    private Date DateCreated;

    /**
     * Each new instance gets a random UUID string as its ID, status JOB_CREATED, zeroed counts and
     * progress, and the current time; PatientName is left null.
     */
    public JobDBObject(){
        ID = UUID.randomUUID().toString();
        Status = "JOB_CREATED";
        Progress = 0;
        ServerMediaPostLocation = "";
        RetryCount = 0;
        TotalCount = 0;
        FailedCount = 0;
        SentCount = 0;
        DateCreated = new Date();
    }

    /**
     * Returns false for null or for a non-JobDBObject, and otherwise compares only the two ID
     * strings.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj==null){
            return false;
        }

        if(!(obj instanceof JobDBObject)){
            return false;
        }

        JobDBObject job = (JobDBObject) obj;
        return job.getID().equals(this.getID().toString());
    }

    /**
     * From the ID alone, as equals, so a job and its clone hash alike.
     */
    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public int getProgress() {
        return Progress;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }

    public String getID() {
        return ID;
    }

    /**
     * Private, so within this class only clone replaces the generated ID.
     */
    private void setID(String ID) {
        this.ID = ID;
    }

    public void setRetryCount(int retryCount){
        RetryCount = retryCount;
    }

    public int getRetryCount(){
        return RetryCount;
    }

    public String getServerMediaPostLocation() {
        return ServerMediaPostLocation;
    }

    public void setServerMediaPostLocation(String serverMediaPostLocation) {
        ServerMediaPostLocation = serverMediaPostLocation;
    }

    public void setFailedCount(int failedCount) {
        FailedCount = failedCount;
    }

    public int getFailedCount() {
        return FailedCount;
    }

    public void setTotalCount(int totalCount) {
        TotalCount = totalCount;
    }

    public int getTotalCount() {
        return TotalCount;
    }

    public void setSentCount(int sentCount) {
        SentCount = sentCount;
    }

    public int getSentCount() {
        return SentCount;
    }

    public String getPatientName() {
        return PatientName;
    }

    public void setPatientName(String patientName) {
        PatientName = patientName;
    }

    public Date getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        DateCreated = dateCreated;
    }

    /**
     * new JobDBObject() first draws its own UUID, and setID then overwrites it with the source ID,
     * so the copy equals the source and hashes the same.
     */
    public static JobDBObject clone(JobDBObject job){
        JobDBObject newObj = new JobDBObject();
        newObj.setID(job.getID().toString());
        newObj.setPatientName(job.getPatientName().toString());
        newObj.setServerMediaPostLocation(job.getServerMediaPostLocation().toString());
        newObj.setRetryCount(job.getRetryCount());
        newObj.setStatus(job.getStatus());
        newObj.setProgress(job.getProgress());
        newObj.setFailedCount(job.getFailedCount());
        newObj.setSentCount(job.getSentCount());
        newObj.setTotalCount(job.getTotalCount());
        newObj.setDateCreated(job.getDateCreated());

        return newObj;
    }
}
