/*
 * Stores jobs, their metadata and their media in one encrypted Realm file, and offers synchronous
 * and asynchronous operations on them. The constructor opens a single Realm instance that all the
 * synchronous methods share. Each of those methods queries by a string field name, edits or
 * deletes the first match or all matches inside a begin/commit pair, and reports through a new
 * DBResult. The asynchronous methods run their work on a background Realm and report through the
 * shared mDBResult and the registered IDBEventListener, so registerDBEventListener must be called
 * before any of them. After destroy(), the synchronous methods either return a failed DBResult or
 * throw ExceptionInInitializerError, depending on the method.
 */
package com.calvavex.psm.db;

import android.content.Context;

import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.eventlisteners.IDBEventListener;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MediaDBObject;
import com.calvavex.psm.models.db.MetaDataDBObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * description: Wrapper class for managing all database connections.  All database connections should be routed through
 * this class.
 */
public class RealmDBWrapper {
    /**
     * Static, so every wrapper shares it, and each new wrapper overwrites the value set by the
     * previous one.
     */
    private static Context mInstanceContext;
    /**
     * The one Realm that the constructor opens. Realm instances are bound to the thread that
     * opened them, so the synchronous methods and the async calls must run on the constructing
     * thread. It is null after destroy().
     */
    private Realm mRealmInstance;
    /**
     * Only the async success and error callbacks notify this listener; the synchronous methods
     * never call it. It must be set before any async method runs, because the callbacks use it
     * without a null check.
     */
    private IDBEventListener mDBEventListener;
    /**
     * Holds the outcome of the latest async operation. onSuccess sets only the flag, so an error
     * message left by an earlier failure stays readable after a later success.
     */
    private DBResult mDBResult;
    private static Object mSyncLock = new Object();

    /**
     * Read once in the constructor to get the encryption key; it is not used afterwards.
     */
    StandardDevicePreferences mStandardDevicePreferences;

    /**
     * Returns the shared result that the async callbacks update. Read it after onDBCallDoneEvent
     * fires; the synchronous methods return their own DBResult and leave this one unchanged.
     */
    public DBResult getDBResult() {
        return mDBResult;
    }

    /**
     * This constructor initializes the database.  The context is passed so the StandardDevicePreferences
     * can supply the database encryption key.
     */
    public RealmDBWrapper(Context context) {
        // Stored in the static field before Realm.init, which must run before any
        // RealmConfiguration is built.
        mInstanceContext = context;

        //Initializes the database.
        Realm.init(context);

        // One DBResult for the whole life of the wrapper. Async callbacks overwrite it in place,
        // so overlapping async calls share it.
        mDBResult = new DBResult();

        // Must be created before the configuration below, because the builder asks it for the
        // encryption key.
        mStandardDevicePreferences = new StandardDevicePreferences(context);

        //Builds the encrypted database configuration.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("PSM_DB.realm")
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .encryptionKey(mStandardDevicePreferences.getRealmEncryptionKey())
                .build();


        //Sets the Realm configuration to be used as the default.
        Realm.getInstance(realmConfiguration).close();
        // The getInstance/close call just above opens the file once with this configuration. A
        // schema version change is then handled by deleteRealmIfMigrationNeeded, which deletes all
        // stored jobs, metadata and media. A file that cannot be opened fails here, before the
        // configuration becomes the default.
        Realm.setDefaultConfiguration(realmConfiguration);
        // Opens the long-lived instance with the configuration just registered; it stays open
        // until destroy().
        mRealmInstance = Realm.getDefaultInstance();
        // Moves the instance to the newest version of the file, so the first query sees the latest
        // commits.
        mRealmInstance.refresh();
    }

    /**
     * Registers a db event listener on the wrapper class.
     * @param eventListener - Event Listener
     */
    public void registerDBEventListener(IDBEventListener eventListener) {
        // Only one listener is held; a second registration replaces the first.
        mDBEventListener = eventListener;
    }


    /**
     * Closes the connection to the database
     */
    public void destroy() {
        // Guards against a second destroy(); closing an instance twice is avoided because the
        // field is nulled just below.
        if(mRealmInstance != null) {
            mRealmInstance.close();
        }

        // Nulling the field is what makes the later initialization checks fire. Managed objects
        // already returned by the read methods cannot be read once the instance is closed.
        mRealmInstance = null;
    }

    /**
     * Generic write routine to be called.
     * @param dbObject - Database object to be written to the database.
     * @return DBResult indicating a successful or unsuccessful transaction.
     */
    public DBResult writeObject(Object dbObject) {
        // A new DBResult is used for each call, so concurrent callers do not share outcomes,
        // unlike the async path.
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            // Dispatch compares exact classes, so only plain unmanaged instances match. A managed
            // object read from Realm is an instance of a generated proxy subclass and matches no
            // branch. A null argument throws here, inside the try, so the caller gets a failed
            // result rather than an exception.
            Class obClass = dbObject.getClass();

            if(obClass == JobDBObject.class) {
                JobDBObject dbJobObject = (JobDBObject) dbObject;

                // Checks whether a job with this ID is already stored. The null check at the top
                // of the method keeps readJob from throwing here.
                JobDBObject doesExist = readJob(dbJobObject.getID());

                // If the ID is already stored, nothing is written and the method returns without
                // setting the success flag. A repeated write of job "J1" therefore leaves the
                // first stored copy unchanged.
                if(doesExist == null) {
                    mRealmInstance.beginTransaction();
                    // copyToRealm stores a copy, and the argument stays unmanaged. Later edits to
                    // dbJobObject are not saved; use the update methods instead.
                    mRealmInstance.copyToRealm(dbJobObject);
                    mRealmInstance.commitTransaction();
                    dbResult.setSuccessful(true);
                }
            }
            else if(obClass == MetaDataDBObject.class) {
                MetaDataDBObject metaDataDBObject = (MetaDataDBObject) dbObject;

                // Metadata and media are inserted without an existence check, unlike jobs.
                mRealmInstance.beginTransaction();
                mRealmInstance.copyToRealm(metaDataDBObject);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else if(obClass == MediaDBObject.class) {
                MediaDBObject mediaDBObject = (MediaDBObject) dbObject;

                mRealmInstance.beginTransaction();
                mRealmInstance.copyToRealm(mediaDBObject);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
        }
        catch(Exception ex) {
            // This rolls back the transaction opened in the failing branch, so the instance is not
            // left in a write transaction. A failure before beginTransaction has none to roll back.
            if(mRealmInstance.isInTransaction())
                mRealmInstance.cancelTransaction();
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Sets BodyPart on the first media object whose ID matches. The query runs outside the
     * transaction, and only the setter is wrapped by begin/commit. If nothing matches, the result
     * is a failure with "Media object not found."
     */
    public DBResult updateMediaObjectBodyPart(String mediaObjectId, String bodyPart) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaObjectId);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            // findAll returns an empty result rather than null when nothing matches, so a missing
            // ID takes the else branch with size 0.
            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                // If several rows share the ID, only the first returned is changed.
                realmResults.first().setBodyPart(bodyPart);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Same lookup and transaction pattern as the body-part update, but the media number is
     * written.
     */
    public DBResult updateMediaObjectMediaNumber(String mediaObjectId, int mediaNumber) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaObjectId);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setMediaNumber(mediaNumber);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Writes CurrentSessionBodyPart, not BodyPart, so this method and updateMediaObjectBodyPart
     * set two separate fields.
     */
    public DBResult updateMediaObjectInitialBodyPart(String mediaObjectId, String bodyPart) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaObjectId);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setCurrentSessionBodyPart(bodyPart);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Generic write routine that write asynchronously to be called
     * @param dbObject - Database object to be written to the database.
     */
    public void writeObjectAsync(Object dbObject) {
       // A null argument throws here on the caller's thread, before any transaction is queued, and
       // nothing reaches the listener.
       Class obClass = dbObject.getClass();

       // executeTransactionAsync runs execute() on a background thread with its own Realm, then
       // delivers onSuccess or onError back on the thread that owns mRealmInstance. Calling this
       // after destroy() fails because mRealmInstance is null.
       mRealmInstance.executeTransactionAsync(new Realm.Transaction() {
                   @Override
                   public void execute(Realm realm) {
                       // Only jobs are handled. Any other type commits an empty transaction, and
                       // onSuccess still reports success.
                       if(dbObject.getClass() == JobDBObject.class) {
                           // Unlike writeObject, which skips a job whose ID is already stored,
                           // this path uses copyToRealmOrUpdate, so an existing row with the same
                           // primary key is overwritten.
                           realm.copyToRealmOrUpdate((JobDBObject)dbObject);
                       }
                   }
               }, new Realm.Transaction.OnSuccess() {
                   @Override
                   public void onSuccess() {
                       mDBResult.setSuccessful(true);
                       // Called after the shared result is updated, so a listener that reads
                       // getDBResult sees this outcome.
                       mDBEventListener.onDBCallDoneEvent();
                   }
               }, new Realm.Transaction.OnError() {
                   @Override
                   public void onError(Throwable error) {
                       mDBResult.setSuccessful(false);
                       // The failure message replaces whatever the shared result held before; a
                       // message from an earlier success cannot be there, because onSuccess never
                       // sets one.
                       mDBResult.setErrorMessage(error.getMessage());
                       mDBEventListener.onDBCallDoneEvent();
                   }
               }
        );
    }

    /**
     * Deletes stored jobs whose ID equals that of the given unmanaged JobDBObject; its other
     * fields are ignored. Any other type leaves the result exactly as constructed.
     */
    public DBResult deleteObject(Object dbObject) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            if(dbObject.getClass() == JobDBObject.class) {
                JobDBObject jobDbObject = (JobDBObject) dbObject;

                // The transaction opens before the query. The query only reads, so building it
                // inside the write transaction does not change its result.
                mRealmInstance.beginTransaction();
                RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
                query.equalTo("ID", jobDbObject.getID());
                RealmResults<JobDBObject> results = query.findAll();
                // Removes every row with the ID. If there are none, this does nothing and the call
                // still reports success.
                results.deleteAllFromRealm();
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while deleting object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Deletes a job and everything linked to it by BelongsToJobID, in one transaction. For job
     * "J1" with one metadata row and three media rows, five objects are removed at a single
     * commit.
     */
    public DBResult deleteJobCompletely(String jobID) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            //First delete the job
            mRealmInstance.beginTransaction();
            // Nothing is committed until all three deletes have run, so another reader never sees
            // the job gone while its media remain.
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> results = query.findAll();
            results.deleteAllFromRealm();

            //Next delete MetaData
            RealmQuery<MetaDataDBObject> metaDataQuery = mRealmInstance.where(MetaDataDBObject.class);
            // Metadata and media point back to their job through the BelongsToJobID field, not
            // through ID, which is each row's own key.
            metaDataQuery.equalTo("BelongsToJobID", jobID);
            RealmResults<MetaDataDBObject> metaDataResults = metaDataQuery.findAll();
            metaDataResults.deleteAllFromRealm();

            //Last, delete any media objects
            RealmQuery<MediaDBObject> mediaQuery = mRealmInstance.where(MediaDBObject.class);
            mediaQuery.equalTo("BelongsToJobID", jobID);
            RealmResults<MediaDBObject> mediaResults = mediaQuery.findAll();
            mediaResults.deleteAllFromRealm();

            // This single commit applies all three deletes together.
            mRealmInstance.commitTransaction();

            dbResult.setSuccessful(true);
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while deleting object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * This will not delete the job itself, instead, it will delete the metadata and all of the media objects
     * associated with the job
     */
    public DBResult deleteJobDataOnly(String jobID) {
        // Leaves the job row and all its own fields, such as status and counts, as they were. Only
        // the rows linked by BelongsToJobID are removed. For a job with two media rows, the job
        // survives with its stored totals while readAllMediaObjects then returns null.
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            //First delete MetaData
            mRealmInstance.beginTransaction();
            RealmQuery<MetaDataDBObject> query = mRealmInstance.where(MetaDataDBObject.class);
            query.equalTo("BelongsToJobID", jobID);
            RealmResults<MetaDataDBObject> metaDataResults = query.findAll();
            metaDataResults.deleteAllFromRealm();

            //Last, delete any media objects
            RealmQuery<MediaDBObject> mediaQuery = mRealmInstance.where(MediaDBObject.class);
            mediaQuery.equalTo("BelongsToJobID", jobID);
            RealmResults<MediaDBObject> mediaResults = mediaQuery.findAll();
            mediaResults.deleteAllFromRealm();

            mRealmInstance.commitTransaction();

            dbResult.setSuccessful(true);
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while deleting object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Async counterpart of deleteObject. The result goes to the shared mDBResult and the listener
     * instead of being returned.
     */
    public void deleteObjectAsync(Object dbObject) {
        mRealmInstance.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Types other than JobDBObject commit an empty transaction, and onSuccess still
                // fires.
                if(dbObject.getClass() == JobDBObject.class) {
                    JobDBObject jobDbObject = (JobDBObject) dbObject;

                    //Runs inside the background transaction, so the background realm is used
                    RealmQuery<JobDBObject> query = realm.where(JobDBObject.class);
                    query.equalTo("ID", jobDbObject.getID());
                    RealmResults<JobDBObject> results = query.findAll();
                    // Runs inside the background transaction, so no begin or commit is written
                    // here; executeTransactionAsync commits when execute returns.
                    results.deleteAllFromRealm();
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                mDBResult.setSuccessful(true);
                mDBEventListener.onDBCallDoneEvent();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                mDBResult.setSuccessful(false);
                mDBResult.setErrorMessage(error.getMessage());
                mDBEventListener.onDBCallDoneEvent();
            }
        });
    }

    /**
     * Reads a job object from the database based on the job ID passed.
     * @param jobID - The ID of the job to read.
     * @return A populated job DB object with its data.
     */
    public JobDBObject readJob(String jobID) {
        // Throws an Error rather than an Exception, so callers wrapped in catch(Exception) do not
        // catch it.
        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        // The query reads through mRealmInstance, so it must run on the thread that opened the
        // instance.
        RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
        query.equalTo("ID", jobID);
        RealmResults<JobDBObject> results = query.findAll();


        if(results != null && results.size() > 0) {
            // Returns a live managed object bound to mRealmInstance. Its fields can only be
            // changed inside a transaction, and it cannot be read after destroy().
            return results.first();
        }

        return null;
    }

    /**
     * Returns every stored job. If there are none, it returns null rather than an empty list, so
     * callers must check for null.
     */
    public ArrayList<JobDBObject> readAllJobs() {
        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);

        RealmResults<JobDBObject> results = query.findAll();
        ArrayList<JobDBObject> jobList = new ArrayList<>();

        if(results != null && results.size() > 0) {
            // Copies the references into an ArrayList. The set of jobs in the list stays fixed,
            // but each element is still a managed object that reflects later changes.
            for(JobDBObject job : results) {
                jobList.add(job);
            }

            return jobList;
        }

        return null;
    }

    /**
     * This method will execute an update transaction asynchronously to update a job's status.  This is
     * done by querying for a specific job and then updating its status.
     */
    public void updateJobStatusAsync(String jobID, String status) {
        // Async counterpart of updateJobStatus. The lookup and edit run on the background Realm,
        // and the outcome goes to mDBResult and the listener.
        mRealmInstance.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<JobDBObject> query = realm.where(JobDBObject.class);
                query.equalTo("ID", jobID);
                RealmResults<JobDBObject> realmResults = query.findAll();

                // If no job matches, the transaction commits with no change, and onSuccess still
                // reports success.
                if(realmResults != null && realmResults.size() > 0) {
                    JobDBObject job = realmResults.first();
                    job.setStatus(status);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                mDBResult.setSuccessful(true);
                mDBEventListener.onDBCallDoneEvent();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                mDBResult.setSuccessful(false);
                mDBResult.setErrorMessage(error.getMessage());
                mDBEventListener.onDBCallDoneEvent();
            }
        });
    }

    /**
     * Sets Status on the first job whose ID matches. If there is no match, the result is a failure
     * with "Job not found." rather than an exception.
     */
    public DBResult updateJobStatus(String jobID, String status) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setStatus(status);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Job not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing job object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Same pattern as updateJobStatus, applied to the job's server media post location.
     */
    public DBResult updateJobServerMediaPostLocation(String jobID, String serverMediaPostLocation) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setServerMediaPostLocation(serverMediaPostLocation);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Job not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing job object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Stores the given value as it is; nothing is added to the old count. To record a third retry,
     * the caller reads the job, finds 2 and passes 3.
     */
    public DBResult updateJobRetryCount(String jobID, int retryCount) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setRetryCount(retryCount);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Job not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing job object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Sets the failed count outright. The wrapper does not relate it to the sent and total counts,
     * each of which has its own method.
     */
    public DBResult updateJobFailedMediaCount(String jobID, int failedCount) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setFailedCount(failedCount);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Job not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing job object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Sets the sent count outright. With a total of 5 and 3 sent, the caller passes 3; nothing
     * here checks the value against the total.
     */
    public DBResult updateJobSentMediaCount(String jobID, int sentCount) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setSentCount(sentCount);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Job not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing job object: " + ex.getMessage());
        }

        return dbResult;
    }


    /**
     * Sets the total media count. Changing it does not change the sent or failed counts stored on
     * the job.
     */
    public DBResult updateJobTotalMediaCount(String jobID, int totalCount) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setTotalCount(totalCount);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Job not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing job object: " + ex.getMessage());
        }

        return dbResult;
    }


    /**
     * Unlike the other job updates, this one throws ExceptionInInitializerError when the instance
     * is closed, instead of returning a failed result.
     */
    public DBResult updateJobPatientName(String jobID, String patientName) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        try {
            RealmQuery<JobDBObject> query = mRealmInstance.where(JobDBObject.class);
            query.equalTo("ID", jobID);
            RealmResults<JobDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setPatientName(patientName);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Finds the job's metadata through BelongsToJobID. writeObject does not prevent several
     * metadata rows for one job, so only the first match is returned, and null is returned when
     * there is none.
     */
    public MetaDataDBObject readMetaDataObject(String jobID) {
        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        RealmQuery<MetaDataDBObject> query = mRealmInstance.where(MetaDataDBObject.class);
        query.equalTo("BelongsToJobID", jobID);
        RealmResults<MetaDataDBObject> realmResults = query.findAll();

        if(realmResults != null && realmResults.size() > 0) {
            return realmResults.first();
        }

        return null;
    }

    /**
     * Matches on the metadata row's own ID, not the job ID, so the caller needs the metadata's
     * key, which it can take from readMetaDataObject.
     */
    public DBResult updateMetaDataDestinationGroup(String metadataId, String destinationGroup) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        try {
            RealmQuery<MetaDataDBObject> query = mRealmInstance.where(MetaDataDBObject.class);
            query.equalTo("ID", metadataId);
            RealmResults<MetaDataDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setDestinationArchive(destinationGroup);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Copies fourteen patient and study fields from a detached object onto the job's stored
     * metadata, found by BelongsToJobID. Fields not copied, such as the destination archive set by
     * updateMetaDataDestinationGroup, keep their stored values.
     */
    public DBResult updateMetaData(String jobID, MetaDataDBObject metaDataDBObject) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        try {
            RealmQuery<MetaDataDBObject> query = mRealmInstance.where(MetaDataDBObject.class);
            query.equalTo("BelongsToJobID", jobID);
            // The argument's own ID and BelongsToJobID are ignored; the target row is chosen only
            // by the jobID parameter.
            RealmResults<MetaDataDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                // All fourteen setters run inside one transaction, so a failure part way through
                // (the catch cancels it) does not commit a partial update.
                realmResults.first().setPatientDob(metaDataDBObject.getPatientDob());
                realmResults.first().setPatientFirstName(metaDataDBObject.getPatientFirstName());
                realmResults.first().setPatientLastName(metaDataDBObject.getPatientLastName());
                realmResults.first().setPatientMiddleName(metaDataDBObject.getPatientMiddleName());
                realmResults.first().setPatientMrn(metaDataDBObject.getPatientMrn());
                realmResults.first().setPatientSex(metaDataDBObject.getPatientSex());
                realmResults.first().setLookupName(metaDataDBObject.getLookupName());
                realmResults.first().setConfidentialityCode(metaDataDBObject.getConfidentialityCode());
                realmResults.first().setSeriesDesc(metaDataDBObject.getSeriesDesc());
                realmResults.first().setStudyAccession(metaDataDBObject.getStudyAccession());
                realmResults.first().setStudyDate(metaDataDBObject.getStudyDate());
                realmResults.first().setStudyDesc(metaDataDBObject.getStudyDesc());
                realmResults.first().setStudyTime(metaDataDBObject.getStudyTime());
                realmResults.first().setStudyUid(metaDataDBObject.getStudyUid());
                // One commit makes all fourteen changes visible together.
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            // Only the transaction opened above can be active here, so cancelling it rolls back
            // any setters that had already run.
            if(mRealmInstance.isInTransaction())
                mRealmInstance.cancelTransaction();
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }



    /**
     * Returns all of the MediaDBObjects for a specified jobID
     * @param jobID - The ID of the job the media objects belong to.
     * @return The media objects of the job, or null if there are none.
     */
    public List<MediaDBObject> readAllMediaObjects(String jobID) {
        // Returns the live RealmResults itself rather than a copy, so it changes as media for the
        // job are added or deleted, and it cannot be read after destroy().
        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
        query.equalTo("BelongsToJobID", jobID);
        RealmResults<MediaDBObject> results = query.findAll();

        if(results != null && results.size() > 0) {
            return results;
        }

        return null;
    }

    public List<MediaDBObject> readMediaObjectsNotSent(String jobID) {
        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
        query.equalTo("BelongsToJobID", jobID);
        // Conditions added one after another on a RealmQuery are joined with AND. The result is
        // therefore media of this job that are not yet sent, or null when all are sent.
        query.equalTo("IsSent", false);
        RealmResults<MediaDBObject> results = query.findAll();

        if(results != null && results.size() > 0) {
            return results;
        }

        return null;
    }

    /**
     * Returns a MediaDBObject from the database based on the mediaID passed.
     * @param mediaID - The ID of the media object to read.
     * @return MediaDBObject that was read from the database.
     */
    public MediaDBObject readMediaObject(String mediaID) {
        // Looks up by the media row's own ID. The result is a live managed object, or null when
        // nothing matches.
        if(mRealmInstance == null) {
            throw new ExceptionInInitializerError("Database instance not initialized.");
        }

        RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
        query.equalTo("ID", mediaID);
        RealmResults<MediaDBObject> results = query.findAll();


        if(results != null && results.size() > 0) {
            return results.first();
        }

        return null;
    }

    /**
     * Marks one media object as sent or unsent, which decides whether readMediaObjectsNotSent
     * returns it.
     */
    public DBResult updateMediaObjectIsSent(String mediaID, boolean isSent) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setIsSent(isSent);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Clears IsSent on every media object of the job in one transaction. With four media of which
     * two were sent, readMediaObjectsNotSent then returns all four. A job with no media gives a
     * failure result.
     */
    public DBResult resetMediaObjectSent(String jobID) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("BelongsToJobID", jobID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();

                // Changing IsSent does not affect the BelongsToJobID filter, so the loop visits
                // every media object of the job.
                for(MediaDBObject mediaObject : realmResults) {
                    mediaObject.setIsSent(false);
                }

                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Stores only the path string. The file at that path is not read, checked or moved here.
     */
    public DBResult updateMediaObjectFilePath(String mediaID, String filePath) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setFilePath(filePath);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Updates a single media object with a note.  The parameters are the ID of the media object and the string to
     * update the note object.
     * @param mediaID - ID of the media object to update
     * @param note - String of the note to update on the object
     * @return DBResult containing the success/failure of the write transaction
     */
    public DBResult updateMediaObjectNote(String mediaID, String note) {
        // Writes Note. updateMediaObjectInitialNote writes a separate field, CurrentSessionNote.
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setNote(note);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Writes CurrentSessionNote and leaves Note unchanged, matching the split between the
     * body-part setters.
     */
    public DBResult updateMediaObjectInitialNote(String mediaID, String note) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setCurrentSessionNote(note);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Stores the byte array in a binary field. Realm limits a binary value to 16 MB, so a larger
     * array makes the setter throw, and the catch reports a failure.
     */
    public DBResult updateMediaObjectModifiedImage(String mediaID, byte[] imageBytes) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setModifiedImageBytes(imageBytes);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Writes CurrentSessionMediaBytes, a separate field from the modified image bytes written by
     * updateMediaObjectModifiedImage.
     */
    public DBResult updateMediaObjectInitialMediaBytes(String mediaID, byte[] mediaBytes) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                realmResults.first().setCurrentSessionMediaBytes(mediaBytes);
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }

    /**
     * Unlike deleteObject, which reports success even when nothing matches, this method returns
     * "Media object not found." when no row has the ID.
     */
    public DBResult deleteMediaObject(String mediaID) {
        DBResult dbResult = new DBResult();

        if(mRealmInstance == null) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Realm instance not initialized.");
            return dbResult;
        }

        try {
            RealmQuery<MediaDBObject> query = mRealmInstance.where(MediaDBObject.class);
            query.equalTo("ID", mediaID);
            RealmResults<MediaDBObject> realmResults = query.findAll();

            if(realmResults != null && realmResults.size() > 0) {
                mRealmInstance.beginTransaction();
                //Delete all matching objects
                realmResults.deleteAllFromRealm();
                // Commits the removal of every row with this ID; managed references to those rows
                // held elsewhere can no longer be read.
                mRealmInstance.commitTransaction();
                dbResult.setSuccessful(true);
            }
            else {
                dbResult.setSuccessful(false);
                dbResult.setErrorMessage("Media object not found.");
            }
        }
        catch(Exception ex) {
            dbResult.setSuccessful(false);
            dbResult.setErrorMessage("Exception occurred while writing media object: " + ex.getMessage());
        }

        return dbResult;
    }
}
