/*
 * Defines a Realm-persisted record for one media item tied to a job by its job ID string, holding
 * file metadata, note and body-part text, and several image byte arrays. Three constructors fill
 * every field with either caller values or empty strings and empty arrays, and each draws a fresh
 * random UUID as the primary key. The clone method builds a copy through the full constructor and
 * then restores the source's ID, so the copy refers to the same stored row.
 */
package com.calvavex.psm.models.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class MediaDBObject extends RealmObject {

    /**
     * Primary key; every constructor assigns a random UUID string, so two objects share an ID only
     * after clone copies it over.
     */
    @PrimaryKey
    private String ID;
    private String FilePath;
    private String FileName;
    private String MimeType;
    private String BodyPart;
    private String ModifiedBodyPart;
    /**
     * The image fields hold raw bytes in the object itself rather than behind FilePath; an empty
     * array stands for no data.
     */
    private byte[] OriginalImageBytes;
    private byte[] ModifiedImageBytes;
    private byte[] Thumbnail;
    private String Note;
    private int MediaNumber;
    private boolean IsSent;
    private int ImageOrientation;
    private boolean IsImported;
    private String BelongsToJobID;
    /**
     * These three CurrentSession fields sit beside Note, BodyPart and the image arrays and are set
     * separately from them; no method here copies one set into the other.
     */
    private String CurrentSessionNote;
    private String CurrentSessionBodyPart;
    private byte[] CurrentSessionMediaBytes;

    /**
     * IsSent always starts false and Thumbnail starts as an empty array, whatever the caller's
     * other values are.
     */
    public MediaDBObject (String belongsToJobID, String filePath, String fileName, String mimeType, int mediaNumber, String imageSectionBodyPart, String modifiedImageSectionBodyPart, byte[] originalImageBytes, byte[] modifiedImageBytes, int imageOrientation, boolean isImported, String note, String currentSessionNote, String currentSessionBodyPart, byte[] currentSessionMediaBytes){

        this.ID = UUID.randomUUID().toString();
        this.BelongsToJobID = belongsToJobID;
        this.FilePath = filePath;
        this.IsSent = false;
        this.MimeType = mimeType;
        this.MediaNumber = mediaNumber;
        this.FileName = fileName;
        this.BodyPart = imageSectionBodyPart;
        this.ModifiedBodyPart = modifiedImageSectionBodyPart;
        this.OriginalImageBytes = originalImageBytes;
        this.ModifiedImageBytes = modifiedImageBytes;
        // Thumbnail has no constructor parameter, so only setThumbnail can fill it.
        this.Thumbnail = new byte[0];
        this.ImageOrientation = imageOrientation;
        this.IsImported = isImported;
        this.Note = note;
        this.CurrentSessionBodyPart = currentSessionBodyPart;
        this.CurrentSessionNote = currentSessionNote;
        this.CurrentSessionMediaBytes = currentSessionMediaBytes;
    }

    /**
     * Fills every field but the job ID with empty values and a MimeType of "jpeg", so a new item
     * can be saved before any file data exists.
     */
    public MediaDBObject (String belongsToJobID){
        this.ID = UUID.randomUUID().toString();
        this.BelongsToJobID = belongsToJobID;
        this.FilePath = "";
        this.IsSent = false;
        this.MimeType = "jpeg";
        this.MediaNumber = 0;
        this.FileName = "";
        this.BodyPart = "";
        this.ModifiedBodyPart = "";
        this.OriginalImageBytes = new byte[0];
        this.ModifiedImageBytes = new byte[0];
        this.Thumbnail = new byte[0];
        this.ImageOrientation = 0;
        this.IsImported = false;
        this.Note = "";
        this.CurrentSessionMediaBytes = new byte[0];
        this.CurrentSessionNote = "";
        this.CurrentSessionBodyPart = "";
    }

    /**
     * Realm requires a public no-argument constructor to create instances itself; this one leaves
     * BelongsToJobID as an empty string.
     */
    public MediaDBObject (){
        this.ID = UUID.randomUUID().toString();
        this.BelongsToJobID = "";
        this.FilePath = "";
        this.IsSent = false;
        this.MimeType = "jpeg";
        this.MediaNumber = 0;
        this.FileName = "";
        this.BodyPart = "";
        this.ModifiedBodyPart = "";
        this.OriginalImageBytes = new byte[0];
        this.Thumbnail = new byte[0];
        this.ImageOrientation = 0;
        this.IsImported = false;
        this.Note = "";
        this.CurrentSessionMediaBytes = new byte[0];
        this.CurrentSessionNote = "";
        this.CurrentSessionBodyPart = "";
    }

    /**
     * Reads only from the argument and never from this, so any instance can be used to call it;
     * copied arrays are the same references as the source's, not new arrays.
     */
    public MediaDBObject clone(MediaDBObject instance)
    {
        // Calling toString on the job ID, path, file name or mime type throws NullPointerException
        // if any of them is null. IsSent and Thumbnail are not passed, so the copy has IsSent
        // false and an empty thumbnail even when the source differs.
        MediaDBObject item = new MediaDBObject(instance.getBelongsToJobID().toString(), instance.getFilePath().toString(), instance.getFileName().toString(), instance.getMimeType().toString(), instance.getMediaNumber(), instance.getBodyPart(), instance.ModifiedBodyPart, instance.getOriginalImageBytes(), instance.getModifiedImageBytes(), instance.getImageOrientation(),instance.getIsImported(), instance.getNote(), instance.getCurrentSessionNote(), instance.getCurrentSessionBodyPart(), instance.getCurrentSessionMediaBytes());
        // Must run after the constructor, which has just drawn a new UUID; without it the copy
        // would carry a different primary key.
        item.setID(instance.getID().toString());
        return item;
    }

    public String getID(){
        return this.ID;
    }

    /**
     * Private so only clone can overwrite the primary key after construction.
     */
    private void setID(String anID){
        this.ID = anID;
    }

    public String getBelongsToJobID(){
        return this.BelongsToJobID;
    }

    public String getMimeType(){
        return this.MimeType;
    }

    public String getFilePath(){
        return this.FilePath;
    }

    public void setFilePath(String filePath){
        this.FilePath = filePath;
    }

    public boolean isSent(){return this.IsSent;}

    public void setIsSent(boolean isSent){this.IsSent = isSent;}

    public String getFileName(){
        return this.FileName;
    }

    public String getBodyPart(){
        return this.BodyPart;
    }

    public void setBodyPart(String bodyPartName){
        this.BodyPart = bodyPartName;
    }

    public String getNote(){
        return this.Note;
    }

    public void setNote(String note){
        this.Note = note;
    }

    public void setImageOrientation(int imageOrientation){
        this.ImageOrientation = imageOrientation;
    }

    public int getImageOrientation(){
        return this.ImageOrientation;
    }

    public void setOriginalImageBytes(byte[] originalImageBytes){
        this.OriginalImageBytes = originalImageBytes;
    }

    /**
     * Returns the stored array itself, so writing into the result changes this object's bytes.
     */
    public byte[] getOriginalImageBytes(){
        return this.OriginalImageBytes;
    }

    public void setModifiedImageBytes(byte[] modifiedImageBytes){
        this.ModifiedImageBytes = modifiedImageBytes;
    }

    public byte[] getModifiedImageBytes(){
        return this.ModifiedImageBytes;
    }

    public byte[] getThumbnail(){
        return this.Thumbnail;
    }

    public void setThumbnail(byte[] thumbnail){
        this.Thumbnail = thumbnail;
    }

    public void setIsImported(boolean isImported){
        this.IsImported = isImported;
    }

    public boolean getIsImported(){
        return this.IsImported;
    }

    public void setCurrentSessionBodyPart(String bodyPart){
        this.CurrentSessionBodyPart = bodyPart;
    }

    public String getCurrentSessionBodyPart(){
        return this.CurrentSessionBodyPart;
    }

    public void setCurrentSessionNote(String note){
        this.CurrentSessionNote = note;
    }

    public String getCurrentSessionNote(){
        return this.CurrentSessionNote;
    }

    public void setCurrentSessionMediaBytes(byte[] mediaBytes){
        this.CurrentSessionMediaBytes = mediaBytes;
    }

    public byte[] getCurrentSessionMediaBytes(){
        return this.CurrentSessionMediaBytes;
    }

    /**
     * MediaNumber is set to 0 by the two short constructors; nothing here checks the value for
     * range or duplicates.
     */
    public void setMediaNumber(int mediaNumber){
        this.MediaNumber = mediaNumber;
    }

    public int getMediaNumber(){
        return this.MediaNumber;
    }

}
