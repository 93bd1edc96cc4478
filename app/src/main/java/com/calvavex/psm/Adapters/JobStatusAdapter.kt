/*
 * Shows a list of jobs as RecyclerView rows, each with its patient name, counts, a progress bar
 * and a colored status. Swiping a row left deletes its job, and tapping a row resends a job that
 * failed or is ready. The adapter registers with the app's job manager for status updates and with
 * one session-renewal web service for its result. Both callbacks arrive off the main thread and
 * are posted to it before any view is touched. Each tap also renews the session, and a failed
 * renewal sends the user back to login. Rows find their job through the list position that
 * onBindViewHolder stores in each item view's tag.
 */
package com.calvavex.psm.Adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.calvavex.pacsscanmobile.R
import com.calvavex.psm.Activities.LoginActivity
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences
import com.calvavex.psm.Utilities.ApplicationUtility
import com.calvavex.psm.eventlisteners.IJobStatusUpdateListener
import com.calvavex.psm.eventlisteners.IWebServiceEventListener
import com.calvavex.psm.global.PACSScanMobileApp
import com.calvavex.psm.models.db.JobDBObject
import com.calvavex.psm.db.RealmDBWrapper
import com.calvavex.psm.webservices.DeleteJobWS
import com.calvavex.psm.webservices.RenewSessionWS
import com.calvavex.psm.webservices.results.AuthenticationWSResult

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The job list may be null, in which case the adapter reports no rows. The context is cast to
 * Activity when the renewal dialog's OK button is pressed, so it must be an Activity, and it must
 * share a main looper with the views.
 */
class JobStatusAdapter(mJobList: MutableList<JobDBObject>?, mContext: Context, recyclerView: RecyclerView, activity: Activity) : RecyclerView.Adapter<JobStatusAdapter.ViewHolder>(), IJobStatusUpdateListener, IWebServiceEventListener {

    /**
     * A null list counts as empty. showJobStatusUpdate replaces this list with the job manager's
     * list on every status update.
     */
    var mJobList: MutableList<JobDBObject>? = null
    var mContext: Context = mContext
    var mDefaultPreferences: DefaultPreferences? = null
    var mDepartmentSettingsPreferences: DepartmentSettingPreferences? = null
    /**
     * Holds the holder passed to the latest onBindViewHolder call, not one holder per row.
     */
    var mHolder: ViewHolder? = null
    var mStandardDevicePreferences: StandardDevicePreferences? = null
    /**
     * One shared instance: renewSession fills its request fields and calls it, and
     * onWSCallDoneEvent reads apiCallResult back from this same object.
     */
    var mRenewSessionWS: RenewSessionWS = RenewSessionWS()
    var mApplicationUtility: ApplicationUtility
    var mRecyclerView: RecyclerView
    var mActivity: Activity

    /**
     * initPreferences runs first because the preference fields stay null until then, and later
     * code dereferences them with !!.
     */
    init {
        this.mJobList = mJobList
        initPreferences()
        mApplicationUtility = ApplicationUtility(mContext)
        mRecyclerView = recyclerView
        // From here on, onJobStatusUpdate can be called by the job manager for any job change.
        PACSScanMobileApp.getJobManager().registerJobStatusUpdateListener(this)
        mRenewSessionWS.registerApiCallDoneEventListener(this)

        this.mActivity = activity

        // Swiping a row to the left deletes its job
        val swipeHandler = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Dragging is turned off by the 0 passed as drag directions, so moves are refused.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The tag holds the position written by onBindViewHolder, for example 2 for the
                // third row.
                val i = (viewHolder.itemView.tag) as Int
                // The ID is read from the list before the entry is removed on the next line.
                // Swapping these two lines would delete the job that moves into this slot.
                PACSScanMobileApp.getJobManager().deleteJobOnly(this@JobStatusAdapter.mJobList!![i].getID())
                this@JobStatusAdapter.mJobList!!.removeAt(i)
                // A full rebind is needed so every row's tag matches its new position. For
                // example, after index 1 of 3 is removed, the old index 2 becomes index 1.
                notifyDataSetChanged()

                val toast = Toast.makeText(
                    this@JobStatusAdapter.mContext,
                    "Deleted successfully",
                    Toast.LENGTH_SHORT
                )
                // Toast.view can be null for plain text toasts on newer Android versions, so the
                // coloring is skipped there and only the default toast appears.
                val toastView = toast.view
                if (toastView != null) {
                    val toastTextView = toastView.findViewById<View>(android.R.id.message) as TextView
                    toastTextView.setTextColor(Color.WHITE)
                    toast.view!!.setBackgroundColor(this@JobStatusAdapter.mContext.resources.getColor(R.color.colorPrimaryDark))
                }
                toast.show()
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(mRecyclerView)
    }


    /**
     * OK finishes the current activity and then starts LoginActivity, so the user has to sign in
     * again to get a new token.
     */
    fun showRenewSessionError409Alert() {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("Failed to Renew Session")
        builder.setMessage("Please login again to renew your session.")

        // add the buttons
        builder.setPositiveButton("OK") { dialog, which ->
            (mContext as Activity).finish()
            val loginIntent = Intent(mContext, LoginActivity::class.java)
            mContext.startActivity(loginIntent)
        }
        builder.setNegativeButton("") { dialog, which ->

        }

        // create and show the alert dialog
        builder.show()
    }

    /**
     * This is an inner class so its click handler can reach the adapter's list, utility object and
     * renewSession.
     */
    inner class ViewHolder : RecyclerView.ViewHolder {

        var mFullName: TextView
        var mTotalCount: TextView
        var mSentCount: TextView
        var mFailedCount: TextView
        var mJobProgressBar: ProgressBar
        var mRetry: TextView
        var mFailedSentImageView: ImageView
        var mCancelJobButton: Button? = null
        var mCurrentItem: ClipData.Item? = null
        var mView: View

        constructor(itemView: View) : super(itemView) {

            mFullName = itemView.findViewById(R.id.jobstatus_activity_patient_name_label)
            mFailedCount = itemView.findViewById(R.id.jobstatus_activity_failed_label)
            mTotalCount = itemView.findViewById(R.id.jobstatus_activity_total_label)
            mSentCount = itemView.findViewById(R.id.jobstatus_activity_sent_label)
            mRetry = itemView.findViewById(R.id.jobstatus_activity_retry_label)
            mJobProgressBar = itemView.findViewById(R.id.activity_job_status_job_progress_bar)
            mFailedSentImageView = itemView.findViewById(R.id.job_status_activity_sentfailed_image_view)
            mView = itemView

            itemView.setOnClickListener { v: View? ->

                mApplicationUtility.vibrate()

                // The renewal starts before the network check below, so it runs on every tap, even
                // one that stops early.
                renewSession()

                // The tag is read at tap time, so the job comes from the current list at the last
                // bound position.
                val position = (v!!.tag) as Int
                val jobToRetry = mJobList!![position]

                // Block repeated taps for a few seconds
                itemView.isEnabled = false
                // The row stays disabled for 4000 ms. The timer cancels itself inside its only
                // run, so its thread ends afterward.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, which ends after this run, so
                        // re-enabling the view is posted to the main dispatcher.
                        timer.cancel()
                        CoroutineScope(Dispatchers.Main).launch{
                            itemView.isEnabled = true
                        }
                    }
                }, 4000)

                // Without a network, a tap only vibrates, starts the renewal and disables the row
                // for four seconds.
                if (!mApplicationUtility.deviceHasNetworkConnection()) {
                    return@setOnClickListener
                }

                // Only these three statuses are resent. A tap on a job in any other status does
                // nothing further.
                if ((jobToRetry.status == "SENDING_METADATA_ERROR") ||
                    (jobToRetry.status == "SENDING_MEDIA_ERROR") || (jobToRetry.status == "JOB_READY")) {

                    // The clone is made on the main thread before the coroutine starts. The server
                    // delete and the media reset then work on the copy, while jobToRetry itself is
                    // queued again.
                    val proxyJob = JobDBObject.clone(jobToRetry)
                    val mJobId = mJobList!![position].getID()

                   // The blocking web call and the Realm write run on the IO dispatcher. The queue
                   // work after them is switched back to the main thread.
                   CoroutineScope(Dispatchers.IO).launch {
                       DeleteJobWS().deleteJobSync(proxyJob)
                       RealmDBWrapper(mContext).resetMediaObjectSent(proxyJob.getID())

                       withContext(Dispatchers.Main) {
                           PACSScanMobileApp.getJobManager().updateJobMediaCounters(jobToRetry.getID().toString(), -1, 0, 0)
                           // Only the stored status: the queue's status update would start the job
                           // as well as addJob, so it would be sent twice at once.
                           RealmDBWrapper(mContext).updateJobStatus(jobToRetry.getID().toString(), "JOB_READY")
                           PACSScanMobileApp.getJobManager().addJob(jobToRetry)
                       }
                   }
                }
            }

        }
    }

    /**
     * Each row inflates job_status_custom_cell without attaching it, because RecyclerView attaches
     * the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobStatusAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.job_status_custom_cell, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: JobStatusAdapter.ViewHolder, position: Int) {
        // Only the most recently bound holder is kept; onJobStatusUpdate writes into this one
        // holder, and skips those writes until some row has been bound.
        mHolder = holder

        val job = mJobList!![position]
        if (job != null) {
            // The bar is scaled to the total. For example, total 5 with sent 3 fills three fifths
            // of it.
            holder.mJobProgressBar.max = job.totalCount//total
            holder.mJobProgressBar.progress =  job.sentCount//sent

            holder.mTotalCount.setText(job.totalCount.toString())//total
            holder.mFullName.setText(job.patientName.toString())
            holder.mSentCount.setText(job.sentCount.toString())//sent
            holder.mFailedCount.setText(job.failedCount.toString())
            holder.mFailedCount.setText(job.failedCount.toString())
            holder.mView.tag = position

            // Counts are checked before status, so a job with every item sent shows Sent whatever
            // its status. A job with total 0 and sent 0 also shows Sent.
            if (job.sentCount == job.totalCount) {
                holder.mRetry.setText("Sent")
                holder.mRetry.setTextColor(Color.parseColor("#006400"))
                holder.mFailedSentImageView.setImageResource(R.drawable.job_succeeded_icon)
            }
            else if (job.status == "SENDING_MEDIA_COMPLETE") {
                holder.mRetry.setText("Sent")
                holder.mRetry.setTextColor(Color.parseColor("#006400"))
                holder.mFailedSentImageView.setImageResource(R.drawable.job_succeeded_icon)
            }
            else if (job.status == "SENDING_METADATA") {
                holder.mRetry.setText("Sending...")
                holder.mRetry.setTextColor(Color.parseColor("#FF8C00"))
                holder.mFailedSentImageView.setImageResource(R.drawable.job_status_sending_icon)
            }
            else if (job.status == "SENDING_MEDIA") {
                holder.mRetry.setText("Sending...")
                holder.mRetry.setTextColor(Color.parseColor("#FF8C00"))
                holder.mFailedSentImageView.setImageResource(R.drawable.job_status_sending_icon)
            }
            else {
                holder.mRetry.setText("Retry")
                holder.mRetry.setTextColor(Color.RED)
                holder.mFailedSentImageView.setImageResource(R.drawable.job_failed_icon)
            }
        }
    }

    override fun onJobStatusUpdate() {
        // Called on the job manager's pool threads; the Toast and views below need the main thread.
        Handler(mContext.mainLooper).post { showJobStatusUpdate() }
    }

    /**
     * Runs on the main thread. First it handles the end of a launch job, then it reloads the list
     * and refreshes the rows.
     */
    private fun showJobStatusUpdate() {
        // Only the job whose ID is stored as the current job is checked. Updates for other jobs
        // skip straight to the list refresh below.
        if (PACSScanMobileApp.getJobManager().getJob(mDefaultPreferences!!.currentJobID).status.equals("SENDING_MEDIA_COMPLETE")) {
            if (mDefaultPreferences!!.isLaunchJob) {
                val loginPageIntent = Intent(mContext, LoginActivity::class.java)

                val manager: PackageManager = mContext.packageManager
                var launchIntent: Intent?

                if(mDefaultPreferences!!.returnURL == "epichaiku://") {
                    launchIntent = manager.getLaunchIntentForPackage("com.epic.haiku.android")
                    // Every branch clears the same five launch preferences. Because isLaunchJob
                    // becomes false, later updates for the same job do not start these activities
                    // again.
                    if (launchIntent != null) {
                        mDefaultPreferences!!.isLaunchJob = false
                        mDefaultPreferences!!.returnURL = ""
                        mDefaultPreferences!!.isLookupJob = false
                        mDefaultPreferences!!.didAutomaticallyLogOffUserDueToInactivity = false
                        mDefaultPreferences!!.setLogOffLaunchJobFromMediaCollectionActivity(false)

                        loginPageIntent.putExtra("LaunchJobEnded", "LaunchJobEnded")
                        mContext.startActivity(loginPageIntent)
                        mContext.startActivity(launchIntent)
                    }
                    else {
                        loginPageIntent.putExtra("LaunchJobEnded", "LaunchJobEnded")
                        mDefaultPreferences!!.isLaunchJob = false
                        mDefaultPreferences!!.returnURL = ""
                        mDefaultPreferences!!.isLookupJob = false
                        mDefaultPreferences!!.didAutomaticallyLogOffUserDueToInactivity = false
                        mDefaultPreferences!!.setLogOffLaunchJobFromMediaCollectionActivity(false)
                        mContext.startActivity(loginPageIntent)
                    }

                } else {
                    // resolveActivity returns null when no installed app handles the URI. In that
                    // case only the login screen is started.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mDefaultPreferences!!.returnURL))
                    if(intent.resolveActivity(manager) != null) {
                        mDefaultPreferences!!.isLaunchJob = false
                        mDefaultPreferences!!.returnURL = ""
                        mDefaultPreferences!!.isLookupJob = false
                        mDefaultPreferences!!.didAutomaticallyLogOffUserDueToInactivity = false
                        mDefaultPreferences!!.setLogOffLaunchJobFromMediaCollectionActivity(false)
                        mContext.startActivity(intent)
                        loginPageIntent.putExtra("LaunchJobEnded", "LaunchJobEnded")
                        mContext.startActivity(loginPageIntent)
                    }
                    else {
                        mDefaultPreferences!!.isLaunchJob = false
                        mDefaultPreferences!!.returnURL = ""
                        mDefaultPreferences!!.isLookupJob = false
                        mDefaultPreferences!!.didAutomaticallyLogOffUserDueToInactivity = false
                        mDefaultPreferences!!.setLogOffLaunchJobFromMediaCollectionActivity(false)
                        loginPageIntent.putExtra("LaunchJobEnded", "LaunchJobEnded")
                        mContext.startActivity(loginPageIntent)
                    }
                }

                // The success toast appears only while a launch job is flagged, after the intents
                // have been started.
                val toast = Toast.makeText(
                    mContext,
                    R.string.JobStatusJobSuccessfullySent,
                    Toast.LENGTH_LONG
                )
                toast.setGravity(Gravity.CENTER,0,0)
                toast.duration = Toast.LENGTH_SHORT
                toast.show()
            }
        }

        // Refresh the job list on the main thread and drop jobs that are only created
        val handler = Handler(mContext.mainLooper)
        // The posted block runs after the current main-thread message, so the list is swapped in
        // between frames rather than during a bind.
        handler.post {
            // mJobList now refers to whatever list the job manager returns, so the removals below
            // act on that list object.
            mJobList = PACSScanMobileApp.getJobManager().jobList

            // Each pass writes into the same holder, so after the loop it shows the values of the
            // last job. The notifyDataSetChanged call then has the RecyclerView rebind every row
            // from mJobList.
            for (job in mJobList!!) {
                mHolder?.mFullName?.setText(job.patientName.toString())
                mHolder?.mTotalCount?.setText(job.totalCount.toString())//total
                mHolder?.mSentCount?.setText(job.sentCount.toString())//sent
                mHolder?.mFailedCount?.setText(job.failedCount.toString())//failed
                mHolder?.mJobProgressBar?.progress = job.sentCount//sent

                // Here SENDING_METADATA_COMPLETE counts as sending. In onBindViewHolder the same
                // status shows Retry unless the counts match.
                if ((job.status.toString() == "SENDING_METADATA") ||
                    (job.status.toString() == "SENDING_MEDIA") ||
                    (job.status.toString() == "SENDING_METADATA_COMPLETE"))
                {
                    mHolder?.mRetry?.setText( "Sending...")
                    mHolder?.mRetry?.setTextColor(Color.parseColor("#FF8C00"))
                    mHolder?.mFailedSentImageView?.setImageResource(R.drawable.job_status_sending_icon)
                }
                else if (job.status.toString() == "SENDING_MEDIA_COMPLETE") {
                    mHolder?.mRetry?.setText("Sent")
                    mHolder?.mRetry?.setTextColor(Color.parseColor("#006400"))
                    mHolder?.mFailedSentImageView?.setImageResource(R.drawable.job_succeeded_icon)
                }
                else {
                    mHolder?.mRetry?.setText(  "Retry")
                    mHolder?.mRetry?.setTextColor(Color.RED)
                    mHolder?.mFailedSentImageView?.setImageResource(R.drawable.job_failed_icon)
                }

                 notifyDataSetChanged()

                mJobList = PACSScanMobileApp.getJobManager().jobList
                // Jobs still in JOB_CREATED are collected first and then removed in a separate
                // loop, so the list is never changed while this inner loop is iterating it.
                val list = ArrayList<JobDBObject>()

                if (mJobList != null) {
                    for (job in mJobList!!) {
                        if (job.status == "JOB_CREATED") {
                            list.add(job)
                        }
                    }
                }

                for (createdJob in list) {
                    mJobList!!.remove(createdJob)
                }
                list.clear()
            }
        }
    }

    /**
     * A null list gives zero rows instead of throwing.
     */
    override fun getItemCount(): Int {
        return if (mJobList == null) 0 else mJobList!!.size
    }

    // Renews the session token on a background thread
    private fun renewSession() {

        // A new thread is started on each call because doApiCall runs on the calling thread and
        // makes a network request.
        val thread = object : Thread() {
            override fun run() {
                // The endpoint is built from the stored protocol, the server address and the fixed
                // renewsession path. The token and department come from preferences read at this
                // moment.
                mRenewSessionWS.baseEndpointUrl = mStandardDevicePreferences!!.httpProtocolString + mStandardDevicePreferences!!.serverAddress + "/api/v2/user/renewsession"
                mRenewSessionWS.stationName = Build.MANUFACTURER
                mRenewSessionWS.authToken = mDefaultPreferences!!.authenticationToken
                mRenewSessionWS.departmentName = mDepartmentSettingsPreferences!!.selectedDepartment
                mRenewSessionWS.doApiCall()
            }
        }
        thread.start()
    }

    /**
     * Called once per renewal with the shared service's result. This cast requires that result to
     * be an AuthenticationWSResult.
     */
    override fun onWSCallDoneEvent() {
        val result = mRenewSessionWS.apiCallResult as AuthenticationWSResult
        // Only status 200 stores the new token. Any other code, such as 401 or 409, shows the
        // dialog that sends the user to login.
        if (result.wsHttpResponseCode == 200) {
            mDefaultPreferences!!.authenticationToken = result.getToken()
        }
        else {
            // Called on the web service's thread; the dialog needs the main thread.
            mActivity.runOnUiThread { showRenewSessionError409Alert() }
        }
    }
    override fun onDomainCallDoneEvent() {}
    override fun onUserIDCallDoneEvent() {}

    /**
     * All three preference wrappers are built from the adapter's context. Every later !! on these
     * fields depends on this having run in init.
     */
    private fun initPreferences() {
        mStandardDevicePreferences = StandardDevicePreferences(mContext)
        mDefaultPreferences = DefaultPreferences(mContext)
        mDepartmentSettingsPreferences = DepartmentSettingPreferences(mContext)
    }
}
