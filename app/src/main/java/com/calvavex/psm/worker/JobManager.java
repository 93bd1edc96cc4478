/*
 * Coordinates upload jobs: a singleton keeps one shared JobQueue, listens to its add and update
 * events, and hands each dequeued job to a thread pool where processJob advances it by its status
 * string. A job in JOB_READY or SENDING_METADATA_ERROR first has its metadata posted. On success
 * the returned server location is saved and the job is put back on the queue as
 * SENDING_METADATA_COMPLETE, after which its unsent media are posted one at a time. Failures raise
 * a retry count and re-queue the job after a configured pause, and a finished job has its media
 * folder and stored data deleted. The other public methods each open a RealmDBWrapper for one read
 * or write and destroy it in a finally block, swallowing exceptions so callers get null, an
 * unsuccessful DBResult or nothing back. A foreground service is started while jobs run and
 * stopped once no stored job is sending.
 */
package com.calvavex.psm.worker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.Utilities.DataUtility;
import com.calvavex.psm.db.DBResult;
import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.eventlisteners.IJobQueueListener;
import com.calvavex.psm.eventlisteners.IJobStatusUpdateListener;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MediaDBObject;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.psm.webservices.DeleteJobWS;
import com.calvavex.psm.webservices.MediaWS;
import com.calvavex.psm.webservices.MetaDataWS;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.MetaDataWSResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JobManager implements IJobQueueListener {
    /**
     * Core thread count of the pool. The maximum is twice this, but with the unbounded
     * LinkedBlockingQueue below, ThreadPoolExecutor only adds threads past the core size when its
     * queue is full, so at most this many jobs run at once.
     */
    int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    int KEEP_ALIVE_TIME = 1;
    TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    CountDownTimer jobSendCountDownTimer;
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static JobManager mInstance = null;
    private Context mAppContext;
    private BlockingQueue<Runnable> mTaskQueue;
    private ExecutorService mJobExecutorService;
    /**
     * Static reference to the shared JobQueue singleton, set in the constructor.
     */
    private static JobQueue mJobQueue;
    /**
     * Holds a single listener; a second registration replaces the first, and every notification in
     * processJob checks it for null.
     */
    private IJobStatusUpdateListener mJobStatusUpdateListener;
    private static Object mSyncLock = new Object();

    /**
     * Registers this manager for the queue's add, remove and update events, which come back
     * through the three on...EventDone callbacks below.
     */
    private JobManager(Context context) {
        mAppContext = context;
        mJobQueue = JobQueue.getInstance(context);
        mJobQueue.registerOnAddEventListener(this);
        mJobQueue.registerOnRemoveEventListener(this);
        mJobQueue.registerOnUpdateEventListener(this);

        mTaskQueue =
                new LinkedBlockingQueue<Runnable>();

        mJobExecutorService =
                new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES * 2,
                        KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                        mTaskQueue, new BackgroundThreadFactory());
    }

    /**
     * Every call takes the lock, so two threads cannot both build an instance. The context passed
     * on the first call is kept, and contexts passed later are ignored.
     */
    public static JobManager getInstance(Context context) {
        /** Ensuring Singleton functionality and thread safe */
        synchronized (mSyncLock) {
            if(mInstance == null) {
                mInstance = new JobManager(context);
            }
        }

        return mInstance;
    }

    /**
     * A fresh wrapper is opened for each call and destroyed in finally even when the update
     * throws. The exception is dropped, so the caller cannot tell whether the body part was saved;
     * the helpers below follow the same pattern.
     */
    public void updateMediaObjectBodyPart(String mediaId, String bodyPart){
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.updateMediaObjectBodyPart(mediaId, bodyPart);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void updateMediaObjectInitialBodyPart(String mediaId, String bodyPart){
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.updateMediaObjectInitialBodyPart(mediaId, bodyPart);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public Context getAppContext(){
      return mAppContext;
    };

    public void registerJobStatusUpdateListener(IJobStatusUpdateListener listener){
        mJobStatusUpdateListener = listener;
    }

    public void addJob(JobDBObject jobDBObject){
        // The queue works on its own copy, never on a stored row handed in from the job list.
        mJobQueue.add(JobDBObject.clone(jobDBObject));
    }

    /**
     * getJob already returns a clone, and addJob clones again before queueing. An unknown id or a
     * failed read gives null, and nothing is queued.
     */
    public void addJob(String jobId){
        JobDBObject jobDBObject = getJob(jobId);
        if(jobDBObject != null){
            addJob(jobDBObject);
        }
    }

    /**
     * Returns whatever the wrapper read, or null if the read threw; the object is handed back
     * after its wrapper has been destroyed.
     */
    public MediaDBObject readMediaObject(String mediaId){
        RealmDBWrapper wrapper = null;
        MediaDBObject mediaDBObject = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            mediaDBObject = wrapper.readMediaObject(mediaId);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }

        return mediaDBObject;
    }

    public JobDBObject getJob(String jobId){
        RealmDBWrapper wrapper = null;
        JobDBObject jobDBObject = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            jobDBObject = wrapper.readJob(jobId);
            // The copy is made while the wrapper is still open, ahead of destroy in finally, so
            // callers get a clone and not the object the wrapper returned.
            jobDBObject = JobDBObject.clone(jobDBObject);
        } catch (Exception e) {
            // Any exception, including one raised while cloning, makes the method return null.
            jobDBObject = null;
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }

        return jobDBObject;
    }

    public void addJobMetaData(MetaDataDBObject metaDataDBObject)
    {
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.writeObject(metaDataDBObject);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public DBResult addJobMedia(MediaDBObject mediaDBObject)
    {
        // Default result, replaced by the wrapper's result when the write runs, and marked
        // unsuccessful below if anything throws.
        DBResult result = new DBResult();
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            result = wrapper.writeObject(mediaDBObject);
        } catch (Exception e) {
            result.setSuccessful(false);
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }

        return result;
    }

    /**
     * Forwards to the queue as given; processJob passes -1 for counters it does not set there.
     */
    public void updateJobMediaCounters(String jobId, int totalCount, int failedCount, int sentCount){
        mJobQueue.updateJobMediaCounters(jobId, totalCount, failedCount, sentCount);
    }

    public void updateJobStatus(String jobId, String status){
        mJobQueue.updateStatus(jobId, status);
    }

    public void updateJobServerMediaPostLocation(String jobId, String location){
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            // The stored job is handed to the queue while the wrapper is still open, and it is not
            // cloned here.
            JobDBObject jobDBObject = wrapper.readJob(jobId);
            mJobQueue.updateServerMediaPostLocation(jobDBObject, location);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void updateJobPatientName(String jobId, String newPatientName) {
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.updateJobPatientName(jobId, newPatientName);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }

        }
    }

    public void updateMetaDataDestGroupName(String metaDataId, String newDestGroupName) {
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.updateMetaDataDestinationGroup(metaDataId, newDestGroupName);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void deleteJobWithData(String jobId) {
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            // Deletes from the database first; if that throws, the queue removal on the next line
            // is skipped and the job stays queued.
            wrapper.deleteJobCompletely(jobId);
            mJobQueue.removeJob(jobId);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void deleteMedia(String mediaId) {
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.deleteMediaObject(mediaId);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void deleteJobDataOnly(String jobId) {
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.deleteJobDataOnly(jobId);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void deleteJobOnly(String jobId) {
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            // The stored row is cloned and the copy is what deleteObject receives.
            JobDBObject job = JobDBObject.clone(wrapper.readJob(jobId));
            wrapper.deleteObject(job);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void updateMediaObjectModifiedImage(String mediaId, byte[] imageBytes){
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.updateMediaObjectModifiedImage(mediaId, imageBytes);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void updateMediaObjectInitialMediaBytes(String mediaId, byte[] imageBytes){
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.updateMediaObjectInitialMediaBytes(mediaId, imageBytes);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void updateMetaDataObject(String metaDataId, MetaDataDBObject metaDataDBObject){
        RealmDBWrapper wrapper = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            wrapper.updateMetaData(metaDataId, metaDataDBObject);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public byte[] getModifiedImageBytes(String mediaId){
        RealmDBWrapper wrapper = null;
        byte[] imageBytes = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            MediaDBObject mediaDBObject = wrapper.readMediaObject(mediaId);

            // Prefers the edited image and falls back to the original bytes when no edit is
            // stored. A missing media row throws on access, and null is returned.
            if(mediaDBObject.getModifiedImageBytes() !=null) {
                imageBytes = mediaDBObject.getModifiedImageBytes();
            }
            else
            {
               imageBytes = mediaDBObject.getOriginalImageBytes();
            }
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }

        return imageBytes;
    }

    public byte[] getOriginalImageBytes(String mediaId){
        RealmDBWrapper wrapper = null;
        byte[] imageBytes = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            MediaDBObject mediaDBObject = wrapper.readMediaObject(mediaId);
            imageBytes = mediaDBObject.getOriginalImageBytes();
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }

        return imageBytes;
    }

    /**
     * Returns null, not an empty list, when the read fails.
     */
    public List<JobDBObject> getJobList() {
        RealmDBWrapper wrapper = null;
        List<JobDBObject> jobDBObjectList = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            jobDBObjectList = wrapper.readAllJobs();
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }

        return jobDBObjectList;
    }

    public void RetryJob(String jobId) {
        RealmDBWrapper wrapper = null;
        JobDBObject jobDBObject = null;
        try {
            wrapper = new RealmDBWrapper(mAppContext);
            jobDBObject = wrapper.readJob(jobId);
            // addJob clones the job before this method's finally destroys the wrapper, which is
            // why the read and the enqueue share one try block.
            addJob(jobDBObject);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }

    public void loadSavedJobs() { }

    @Override
    public void onJobAddEventDone() {
        // Takes one job per add event; a null from dequeue means there was nothing to take. The
        // work then runs on a pool thread, not on the thread that raised the event.
        final JobDBObject jobDBObject = mJobQueue.dequeue();
        if(jobDBObject == null) return;

        mJobExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                processJob(jobDBObject);
            }
        });
    }

    @Override
    public void onJobUpdateEventDone() {
        // Same as the add path, except that the pool task first starts ForegroundService when it
        // is not already running in the foreground. Both branches go on to process the job.
        final JobDBObject jobDBObject = mJobQueue.dequeue();
        if(jobDBObject == null) return;

        mJobExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                if(!isServiceRunningInForeground(mAppContext, ForegroundService.class) ) {
                    startForegroundService();
                    processJob(jobDBObject);
                } else {
                    processJob(jobDBObject);
                }
            }
        });
    }

    @Override
    public void onJobRemoveEventDone() {

    }

    /**
     * Scans the running services and reports true only when one has this class name and is flagged
     * as foreground; a running background instance counts as false.
     */
    private boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }

            }
        }
        return false;
    }

    private void startForegroundService(){
        Intent startIntent = new Intent(mAppContext, ForegroundService.class);
        // From Android O the platform needs startForegroundService to start such a service from
        // the background, so older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAppContext.startForegroundService(startIntent);
        }
        else
        {
            mAppContext.startService(startIntent);
        }
    }

    /**
     * Stops the service only when no stored job has status SENDING_METADATA or SENDING_MEDIA. It
     * reads statuses from the database, not from the queue.
     */
    private void stopForegroundService(){
        List<JobDBObject> jobDBObjectList = getJobList();
        Boolean activeJob = false;
        for (JobDBObject jobDBObject: jobDBObjectList) {
            if (jobDBObject.getStatus().equals("SENDING_METADATA") || jobDBObject.getStatus().equals("SENDING_MEDIA")) {
                activeJob = true;
            }
        }

        if(!activeJob) {
            Intent stopIntent = new Intent(mAppContext, ForegroundService.class);
            mAppContext.stopService(stopIntent);
        }

    }

    public void updateJobQueueStatus(String jobId, String jobStatus) {
        mJobQueue.updateStatus(jobId, jobStatus);
    }

    public List<MediaDBObject> getMediaObjects(String jobId) {
        RealmDBWrapper wrapper = null;
        List<MediaDBObject> mediaDBObjectList = null;
        try {
            wrapper = new RealmDBWrapper(PACSScanMobileApp.getJobManager().getAppContext());
            mediaDBObjectList = wrapper.readAllMediaObjects(jobId);
        } catch (Exception e) {
            // TODO: Handle exception
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }

        return mediaDBObjectList;
    }

    /**
     * Runs on a pool thread and advances one job by its status. The metadata branch posts metadata
     * and re-queues the job, the media branch posts the unsent media, and any other status is
     * re-queued untouched, except SENDING_MEDIA, which is dropped. Every exit path closes the
     * wrapper in the outer finally.
     */
    private void processJob(JobDBObject jobDBObject)
    {
        RealmDBWrapper wrapper = null;
        try {
            DefaultPreferences preferences = new DefaultPreferences(mAppContext);
            StandardDevicePreferences standardDevicePreferences = new StandardDevicePreferences(mAppContext);
            MetaDataWSResult result = null;

            Log.d("!!!!JOB STATUS!!!",jobDBObject.getID().toString() + "--" + jobDBObject.getStatus().toString());

            // Metadata stage, entered for a new job or after a failed metadata post.
            if(jobDBObject.getStatus().toString().equals("JOB_READY") || jobDBObject.getStatus().equals("SENDING_METADATA_ERROR"))
            {
                MetaDataWS metaDataWS = new MetaDataWS();
                // Endpoint is built from the stored protocol prefix and server address plus a
                // fixed API path.
                metaDataWS.setBaseEndpointUrl(standardDevicePreferences.getHttpProtocolString() + standardDevicePreferences.getServerAddress() + "/api/v2/data/metadata");
                metaDataWS.setAuthToken(preferences.getAuthenticationToken());

                wrapper = new RealmDBWrapper(PACSScanMobileApp.getJobManager().getAppContext());
                MetaDataDBObject metaDataDBObject = wrapper.readMetaDataObject(jobDBObject.getID().toString());
                // The clone is what gets serialised by setMetaData.
                metaDataDBObject = MetaDataDBObject.clone(metaDataDBObject);

                metaDataWS.setMetaData(metaDataDBObject, mAppContext);
                result = (MetaDataWSResult)metaDataWS.doApiCallSynchronous();
                if(result.IsSuccessful())
                {
                    // After the network call the read wrapper is closed and a new one is opened
                    // for the location write.
                    wrapper.destroy();
                    wrapper = new RealmDBWrapper(PACSScanMobileApp.getJobManager().getAppContext());
                    wrapper.updateJobServerMediaPostLocation(jobDBObject.getID().toString(), result.getLocation());
                    jobDBObject.setServerMediaPostLocation(result.getLocation());
                    jobDBObject.setStatus("SENDING_METADATA_COMPLETE");
                    // The job is put back on the queue, carrying its new status and location,
                    // before the queue's status is updated. A later dequeue then finds it at the
                    // media stage.
                    mJobQueue.addToQueueOnly(jobDBObject);
                    mJobQueue.updateServerMediaPostLocation(jobDBObject, result.getLocation());
                    mJobQueue.updateStatus(jobDBObject.getID().toString(), "SENDING_METADATA_COMPLETE");
                    if(mJobStatusUpdateListener != null)
                        mJobStatusUpdateListener.onJobStatusUpdate();
                }
                else
                {
                    // The retry count is raised both in storage and on the in-memory job, so the
                    // next pass through this branch starts from the new value.
                    int currentRetryCount = jobDBObject.getRetryCount() + 1;
                    wrapper.updateJobRetryCount(jobDBObject.getID(), currentRetryCount);
                    jobDBObject.setRetryCount(currentRetryCount);
                    // Passes -1 for the total and sent counts and sets the failed count to the
                    // job's total, counting every media item as failed.
                    updateJobMediaCounters(jobDBObject.getID().toString(), -1, jobDBObject.getTotalCount(), -1);

                    if(mJobStatusUpdateListener != null)
                        mJobStatusUpdateListener.onJobStatusUpdate();
                    // Strict comparison: with a maximum of 3, failures that bring the count to 1
                    // and 2 are retried, and the one that brings it to 3 ends here, so the
                    // metadata is posted at most 3 times.
                    if(currentRetryCount < preferences.getNumberOfMaxRetries())
                    {
                        try {
                            Log.d("SLEEP_METADATA","processJob: Sleeping now...");
                            // The configured interval is in seconds and is multiplied by 1000 for
                            // Thread.sleep.
                            Thread.sleep(preferences.getRetryInterval()*1000);
                        } catch (InterruptedException ie) {
                            ie.getMessage();
                        } finally {
                            // Runs even when the sleep is interrupted, so after the wait the job
                            // is always re-queued as SENDING_METADATA_ERROR.
                            wrapper.destroy();
                            Log.d("AWAKE_METADATA","processJob: adding job");
                            jobDBObject.setStatus("SENDING_METADATA_ERROR");
                            mJobQueue.addToQueueOnly(jobDBObject);
                            mJobQueue.updateStatus(jobDBObject.getID().toString(), "SENDING_METADATA_ERROR");
                        }
                    }
                    else
                    {
                        // Retries used up: the job is not re-queued, and the service stops if no
                        // other stored job is sending.
                        stopForegroundService();
                    }
                }
            }
            else if(jobDBObject.getStatus().equals("SENDING_METADATA_COMPLETE") || jobDBObject.getStatus().equals("SENDING_MEDIA_ERROR"))
            {
                // Media stage, entered once metadata succeeded or after a failed media post; only
                // media not yet marked sent are read.
                wrapper = new RealmDBWrapper(PACSScanMobileApp.getJobManager().getAppContext());
                List<MediaDBObject> mediaDBObjectList = wrapper.readMediaObjectsNotSent(jobDBObject.getID());
                wrapper.readJob(jobDBObject.getID().toString());
                ArrayList<MediaDBObject> mediaDBObjects = new ArrayList<MediaDBObject>();

                // Null when nothing is left to send.
                for (MediaDBObject mediaDBObject: mediaDBObjectList != null ? mediaDBObjectList : new ArrayList<MediaDBObject>())
                {
                    // Every pending item is copied into a separate list before the first post.
                    mediaDBObject = mediaDBObject.clone(mediaDBObject);
                    mediaDBObjects.add(mediaDBObject);
                }

                for (MediaDBObject mediaDBObject: mediaDBObjects)
                {
                    MediaWS mediaWS = new MediaWS();
                    mediaWS.setBaseEndpointUrl(standardDevicePreferences.getHttpProtocolString() + standardDevicePreferences.getServerAddress() + "/api/v2/data/media");
                    mediaWS.setAuthToken(preferences.getAuthenticationToken());
                    mediaWS.setMediaDBObject(mediaDBObject);
                    // Each item sets SENDING_MEDIA and notifies the listener before its post.
                    jobDBObject.setStatus("SENDING_MEDIA");
                    mJobQueue.updateStatus(jobDBObject.getID().toString(), "SENDING_MEDIA");
                    if(mJobStatusUpdateListener != null)
                        mJobStatusUpdateListener.onJobStatusUpdate();
                    // A fixed 3-second pause before every media post, separate from the retry
                    // interval.
                    Thread.sleep(3000);
                    BaseWSResult baseWSResult = mediaWS.doApiCallSynchronous();

                    if(baseWSResult.IsSuccessful()) {
                        jobDBObject.setStatus("SENDING_MEDIA");
                        mJobQueue.updateStatus(jobDBObject.getID().toString(), "SENDING_MEDIA");
                        // The counters are read from the stored job on each success, not from the
                        // in-memory copy.
                        JobDBObject storedJobDBObject = wrapper.readJob(jobDBObject.getID().toString());
                        int sentCount = storedJobDBObject.getSentCount();
                        int failedCount = storedJobDBObject.getFailedCount();
                        sentCount += 1;
                        // The failed count never drops below zero. Example: total 3, stored sent 2
                        // and failed 1 become sent 3 and failed 0, which meets the completion
                        // check below.
                        if(failedCount > 0) {
                            failedCount -=1;
                        }
                        wrapper.updateMediaObjectIsSent(mediaDBObject.getID(), true);
                        updateJobMediaCounters(jobDBObject.getID().toString(), -1, failedCount, sentCount);

                        // Completion needs every item counted as sent and none failed. The stored
                        // status is set before stopForegroundService, so this job no longer counts
                        // as sending there.
                        if(failedCount <=0 && sentCount == jobDBObject.getTotalCount())
                        {
                            wrapper.updateJobStatus(jobDBObject.getID().toString(), "SENDING_MEDIA_COMPLETE");
                            stopForegroundService();
                        }
                        if(mJobStatusUpdateListener != null)
                            mJobStatusUpdateListener.onJobStatusUpdate();
                    }
                    else
                    {
                        // A 404 resets every media item of the job to unsent, zeroes the counters
                        // and returns the job to JOB_READY, so its metadata is posted again. The
                        // return skips the remaining items and the cleanup.
                        if(baseWSResult.getWSHttpResponseCode() == 404)
                        {
                            Log.d("!!!STATUS 404!!!", Integer.toString(baseWSResult.getWSHttpResponseCode()));
                            wrapper.resetMediaObjectSent(jobDBObject.getID());
                            updateJobMediaCounters(jobDBObject.getID().toString(), -1, 0, 0);
                            mJobQueue.updateStatus(jobDBObject.getID().toString(),"JOB_READY");
                            jobDBObject.setStatus("JOB_READY");

                            if(mJobStatusUpdateListener != null)
                                mJobStatusUpdateListener.onJobStatusUpdate();
                            return;
                        }
                        else if(baseWSResult.getWSHttpResponseCode() == 1000)
                        {
                            // Response code 1000 forces the retry count to the maximum, stores
                            // SENDING_MEDIA_ERROR and deletes the job on the server. The job is
                            // not re-queued.
                            wrapper.updateJobRetryCount(jobDBObject.getID(), preferences.getNumberOfMaxRetries());
                            jobDBObject.setRetryCount(preferences.getNumberOfMaxRetries());
                            Log.d("!!!RETRY DONE!!!", "done");
                            wrapper.updateJobStatus(jobDBObject.getID().toString(), "SENDING_MEDIA_ERROR");
                            new DeleteJobWS().deleteJobSync(jobDBObject);
                            stopForegroundService();
                            if(mJobStatusUpdateListener != null) {
                                mJobStatusUpdateListener.onJobStatusUpdate();
                            }
                            return;
                        }

                        Log.d("!!!MEDIA SEND STATUS!!!", Integer.toString(baseWSResult.getWSHttpResponseCode()));
                        // The raised count is stored only while it stays within the maximum.
                        int currentRetryCount = jobDBObject.getRetryCount() + 1;
                        if(currentRetryCount <= preferences.getNumberOfMaxRetries()) {
                            wrapper.updateJobRetryCount(jobDBObject.getID(), currentRetryCount);
                            jobDBObject.setRetryCount(currentRetryCount);
                        }

                        // Counters are recomputed from what is still unsent. Example: total 5 with
                        // 2 unsent gives failed 2 and sent 3.
                        int failedCount = wrapper.readMediaObjectsNotSent(jobDBObject.getID().toString()).size();
                        int sentCount = jobDBObject.getTotalCount() - failedCount;

                        updateJobMediaCounters(jobDBObject.getID().toString(), -1, failedCount, sentCount);
                        Log.d("!!!!RETRY COUNT!!!", Integer.toString(currentRetryCount));
                        // Unlike the metadata stage this compares with <=. With a maximum of 3,
                        // failures at counts 1, 2 and 3 are all retried, and only the fourth gives
                        // up.
                        if(currentRetryCount <= preferences.getNumberOfMaxRetries())
                        {
                            try {
                                Log.d("SLEEP_MEDIA","processJob: Sleeping now...");
                                Thread.sleep(preferences.getRetryInterval()*1000);
                            }catch (InterruptedException ie) {
                            } finally {
                                // After the pause the server copy of the job is deleted. If that
                                // works, all media are reset and the job restarts from JOB_READY,
                                // posting its metadata again. Otherwise it is re-queued as
                                // SENDING_MEDIA_ERROR, so the next pass resends only the unsent
                                // items.
                                boolean jobDeleted = new DeleteJobWS().deleteJobSync(jobDBObject).isSuccessful();
                                if (jobDeleted)
                                {
                                    wrapper.resetMediaObjectSent(jobDBObject.getID());
                                    updateJobMediaCounters(jobDBObject.getID().toString(), -1, 0, 0);
                                    mJobQueue.updateStatus(jobDBObject.getID().toString(),"JOB_READY");
                                    jobDBObject.setStatus("JOB_READY");
                                    mJobQueue.addToQueueOnly(jobDBObject);
                                    if(mJobStatusUpdateListener != null)
                                        mJobStatusUpdateListener.onJobStatusUpdate();
                                }
                                else
                                {
                                    Log.d("Error deleting job: ", "Name = " + jobDBObject.getPatientName() + "totalcount = " + jobDBObject.getTotalCount() );
                                    jobDBObject.setStatus("SENDING_MEDIA_ERROR");
                                    mJobQueue.updateStatus(jobDBObject.getID().toString(),"SENDING_MEDIA_ERROR");
                                    mJobQueue.addToQueueOnly(jobDBObject);
                                    if(mJobStatusUpdateListener != null)
                                        mJobStatusUpdateListener.onJobStatusUpdate();
                                }
                            }
                            // Returns after the first failed item, so the remaining items in the
                            // list are not tried on this pass.
                            return;
                        }
                        else
                        {
                            // Retries exhausted: the error status is stored, the job is not
                            // re-queued, and the service stops if nothing else is sending.
                            Log.d("!!!RETRY DONE!!!", "done");
                            wrapper.updateJobStatus(jobDBObject.getID().toString(), "SENDING_MEDIA_ERROR");
                            stopForegroundService();
                            if(mJobStatusUpdateListener != null)
                                mJobStatusUpdateListener.onJobStatusUpdate();
                            return;
                        }
                    }
                }
                // Reached only when every pending item posted successfully, or when none was
                // pending.
                if(mJobStatusUpdateListener != null)
                    mJobStatusUpdateListener.onJobStatusUpdate();
                // The job leaves the queue first, then its media folder and stored data are
                // deleted.
                mJobQueue.removeJob(jobDBObject.getID()); //remove job after finished processing
                File absoluteFile = mAppContext.getFilesDir().getAbsoluteFile();
                // The job's media folder sits under the app's private files directory, named by
                // job id.
                File mediaDir = new File(absoluteFile + "/PSM_Job_Media/" + jobDBObject.getID());

                DataUtility.deleteJobMediaDirectory(mediaDir);
                wrapper.deleteJobDataOnly(jobDBObject.getID());
            }
            else
            {
                // A job already in SENDING_MEDIA is dropped here without being re-queued. Any
                // other status is put back on the queue without being processed.
                if(jobDBObject.getStatus().equals("SENDING_MEDIA"))
                    return;
                mJobQueue.addToQueueOnly(jobDBObject);
            }
        } catch (Exception e) {
            e.getMessage();
            // Any exception ends this pass with only a log line; the job is not re-queued by this
            // method.
            Log.d("JobManager", e.toString());
        } finally {
            if (wrapper != null) {
                wrapper.destroy();
            }
        }
    }
}
