/*
 * Keeps one process-wide first-in, first-out queue of jobs in memory and mirrors changes to the
 * database through RealmDBWrapper, opening a fresh wrapper per call and destroying it in finally.
 * The queue methods run under one static lock. Jobs are matched by getID(); add and addToQueueOnly
 * skip a job whose ID string is already queued. add, dequeue and updateStatus call registered
 * listeners without null checks, so registration must come first.
 */
package com.calvavex.psm.worker;

import android.content.Context;

import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.eventlisteners.IDBEventListener;
import com.calvavex.psm.eventlisteners.IJobQueueListener;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Iterator;

class JobQueue implements Serializable, IDBEventListener {
    private ArrayDeque<JobDBObject> mJobQueue = new ArrayDeque<>();

    protected IJobQueueListener mOnAddEventListener;
    protected IJobQueueListener mOnRemoveEventListener;
    protected IJobQueueListener mOnUpdateEventListener;

    private Context mContext;

    private static JobQueue mInstance;

    private static Object mQueueLock = new Object();

    /**
     * Creates the queue on first call; later calls return it and ignore their context.
     */
    protected static JobQueue getInstance(Context context) {
        synchronized (mQueueLock) {
            if (mInstance == null) {
                mInstance = new JobQueue(context);
            }
            return mInstance;
        }
    }

    private JobQueue(Context context) {
        this.mContext = context;
    }

    /**
     * A duplicate ID is neither queued nor written, yet the add listener is still called, so
     * callers get the event either way. A database failure is caught and ignored, leaving the job
     * in memory only.
     */
    protected void add(JobDBObject job) {
        synchronized (mQueueLock) {
            Iterator<JobDBObject> mJobQueueIt = mJobQueue.iterator();
            while (mJobQueueIt.hasNext()) {
                JobDBObject t = mJobQueueIt.next();
                if (t.getID().toString().equals(job.getID().toString())) {
                    mOnAddEventListener.onJobAddEventDone();
                    return;
                }
            }

            mJobQueue.add(job);
            RealmDBWrapper dbWrapper = null;

            try {
                dbWrapper = new RealmDBWrapper(mContext);
                dbWrapper.writeObject(job);
            }
            catch (Exception ex) {

            }
            finally {
                if (dbWrapper != null) {
                    dbWrapper.destroy();
                }
            }

            mOnAddEventListener.onJobAddEventDone();
        }
    }

    /**
     * Same duplicate check as add, but memory only: no database write and no listener call.
     */
    protected void addToQueueOnly(JobDBObject job) {
        synchronized (mQueueLock) {
            Iterator<JobDBObject> mJobQueueIt = mJobQueue.iterator();
            while (mJobQueueIt.hasNext()) {
                JobDBObject t = mJobQueueIt.next();
                if (t.getID().toString().equals(job.getID().toString())) {
                    return;
                }
            }

            mJobQueue.add(job);
        }
    }

    /**
     * An ID with no stored record changes nothing and calls no listener; otherwise the database
     * status is written, then the queue is searched for the entry, then the update listener is
     * called.
     */
    protected void updateStatus(String jobID, String status) {
        synchronized (mQueueLock) {

            RealmDBWrapper dbWrapper = null;

            try {
                dbWrapper = new RealmDBWrapper(mContext);
                JobDBObject job = dbWrapper.readJob(jobID);

                if(job != null) {
                    dbWrapper.updateJobStatus(job.getID().toString(), status);

                    if (mJobQueue != null && mJobQueue.size() > 0) {
                        Iterator<JobDBObject> mJobQueueIt = mJobQueue.iterator();
                        while (mJobQueueIt.hasNext()) {
                            JobDBObject t = mJobQueueIt.next();
                            if (t.getID().equals(job.getID().toString())) {
                                t.setStatus(job.getStatus());
                                break;
                            }
                        }
                    } else {
                        // With an empty queue a clone of the stored record is queued instead of
                        // searched for.
                        mJobQueue.add(JobDBObject.clone(job));
                    }

                    mOnUpdateEventListener.onJobUpdateEventDone();
                }
            }
            catch (Exception ex) {

            }
            finally {
                if (dbWrapper != null) {
                    dbWrapper.destroy();
                }
            }
        }
    }

    /**
     * A negative count leaves that counter unchanged, but the in-memory total also ignores 0 while
     * the database accepts it: arguments (id, 0, -1, 3) write total 0 and sent 3 to the database
     * yet set only sent in memory. No listener is called.
     */
    protected void updateJobMediaCounters(String jobID, int totalMediaCount, int failedMediaCount, int sentMediaCount) {
        synchronized (mQueueLock) {

            RealmDBWrapper dbWrapper = null;

            try {
                dbWrapper = new RealmDBWrapper(mContext);
                JobDBObject job = dbWrapper.readJob(jobID);

                // Memory is searched only when the database holds jobID; the writes below run
                // regardless.
                for (JobDBObject job_i : mJobQueue) {
                    if (job != null && job_i.getID().equals(job.getID().toString())) {

                        if (totalMediaCount > 0)
                            job_i.setTotalCount(totalMediaCount);
                        if (failedMediaCount >= 0)
                            job_i.setFailedCount(failedMediaCount);
                        if (sentMediaCount >= 0)
                            job_i.setSentCount(sentMediaCount);

                        break;
                    }
                }

                if (failedMediaCount >= 0)
                    dbWrapper.updateJobFailedMediaCount(jobID, failedMediaCount);
                if (totalMediaCount >= 0)
                    dbWrapper.updateJobTotalMediaCount(jobID, totalMediaCount);
                if (sentMediaCount >= 0)
                    dbWrapper.updateJobSentMediaCount(jobID, sentMediaCount);
            } catch (Exception ex) {

            } finally {
                if (dbWrapper != null) {
                    dbWrapper.destroy();
                }
            }
        }
    }

    /**
     * Acts only on a job the queue contains by JobDBObject equality, and opens the database with
     * the job manager's application context.
     */
    protected void updateServerMediaPostLocation(JobDBObject job, String serverMediaPostLocation) {
        synchronized (mQueueLock) {
            if (mJobQueue.contains(job)) {
                RealmDBWrapper dbWrapper = null;

                try {
                    dbWrapper = new RealmDBWrapper(PACSScanMobileApp.getJobManager().getAppContext());
                    dbWrapper.updateJobServerMediaPostLocation(job.getID().toString(), serverMediaPostLocation);

                    for (JobDBObject job_i : mJobQueue) {
                        if (job_i.getID().equals(job.getID())) {
                            job_i.setServerMediaPostLocation(serverMediaPostLocation);
                            break;
                        }
                    }
                } catch (Exception ex) {

                } finally {
                    if (dbWrapper != null) {
                        dbWrapper.destroy();
                    }
                }
            }
        }
    }


    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    protected JobDBObject peek() {
        synchronized (mQueueLock) {
            return mJobQueue.peekFirst();
        }
    }

    /**
     * Removes and returns the head and calls the remove listener; on an empty queue returns null
     * without calling it.
     */
    protected JobDBObject dequeue() {
        synchronized (mQueueLock) {
            if (mJobQueue != null && mJobQueue.size() > 0) {
                JobDBObject dequeueJob = mJobQueue.pop();
                mOnRemoveEventListener.onJobRemoveEventDone();
                return dequeueJob;
            }
        }

        return null;
    }

    /**
     * Returns the first entry from the head whose getID() equals id, leaving it queued, or null.
     */
    protected JobDBObject get(String id) {
        synchronized (mQueueLock) {
            Iterator<JobDBObject> mJobQueueIt = mJobQueue.iterator();
            while (mJobQueueIt.hasNext()) {
                JobDBObject t = mJobQueueIt.next();
                if (t.getID().equals(id)) {
                    return t;
                }
            }
        }

        return null;
    }

    protected void removeJob(String jobID) {
        synchronized (mQueueLock) {
            Iterator<JobDBObject> mJobQueueIt = mJobQueue.iterator();
            while (mJobQueueIt.hasNext()) {
                JobDBObject t = mJobQueueIt.next();
                if (t.getID().equals(jobID)) {
                    // Returns right after removal, so the fail-fast iterator is never advanced on
                    // the changed deque; an unknown ID leaves the queue unchanged.
                    mJobQueue.remove(t);
                    return;
                }
            }
        }
    }

    /**
     * Each setter replaces any earlier listener and takes no lock.
     */
    public void registerOnAddEventListener(IJobQueueListener onAddEventListener)
    {
        this.mOnAddEventListener = onAddEventListener;
    }

    public void registerOnRemoveEventListener(IJobQueueListener onRemoveEventListener)
    {
        this.mOnRemoveEventListener = onRemoveEventListener;
    }

    public void registerOnUpdateEventListener(IJobQueueListener onUpdateEventListener)
    {
        this.mOnUpdateEventListener = onUpdateEventListener;
    }

    /**
     * Forwards the database done event as an update event on the add listener, not on the update
     * listener.
     */
    @Override
    public void onDBCallDoneEvent()
    {
        this.mOnAddEventListener.onJobUpdateEventDone();
    }
}
