/*
 * Shows the current jobs in a list, leaving out those still in JOB_CREATED or JOB_READY status,
 * and lets the user delete finished jobs or resend failed ones from the action bar menu. onCreate
 * picks the theme and action bar colour, loads the preference helpers and registers for
 * session-renewal callbacks. onResume rebuilds the list and arms an inactivity runnable on a
 * Handler; onUserInteraction re-posts it, and onPause and onDestroy remove it. When the runnable
 * fires with persistent login off, it opens the login screen. "Retry all" renews the session on
 * its own thread, and onWSCallDoneEvent either stores the new token or shows a dialog that leads
 * back to login.
 */
package com.calvavex.psm.Activities

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvavex.pacsscanmobile.R
import com.calvavex.psm.Adapters.JobStatusAdapter
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences
import com.calvavex.psm.Utilities.ApplicationUtility
import com.calvavex.psm.eventlisteners.IWebServiceEventListener
import com.calvavex.psm.global.PACSScanMobileApp
import com.calvavex.psm.db.RealmDBWrapper
import com.calvavex.psm.models.db.JobDBObject
import com.calvavex.psm.webservices.DeleteJobWS
import com.calvavex.psm.webservices.RenewSessionWS
import com.calvavex.psm.webservices.results.AuthenticationWSResult

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JobStatusActivity : AppCompatActivity(), IWebServiceEventListener {
    var mLayoutManager: RecyclerView.LayoutManager? = null
    var mAdapter: RecyclerView.Adapter<*>? = null
    var mApplicationUtility: ApplicationUtility? = null
    var mRecyclerView: RecyclerView? = null
    var mJobList: List<JobDBObject>? = null
    /**
     * The jobs the adapter shows. setupActivity only adds entries that are not already contained
     * (by equals), and nothing here removes them, so a job stays listed across resumes even if its
     * status changes.
     */
    var mJobDBObjects: ArrayList<JobDBObject> = ArrayList<JobDBObject>()
    var mSentFailedImageView: ImageView? = null
    var mStandardDevicePreferences: StandardDevicePreferences? = null
    var mDefaultPreferences: DefaultPreferences? = null
    var mDepartmentSettingsPreferences: DepartmentSettingPreferences? = null
    /**
     * handler and inactivityRunnable stay null until the first onResume. stopHandler and
     * startHandler dereference both with !!, so they must not run before startInActivityTimer has.
     */
    var handler: Handler? = null
    var inactivityRunnable: Runnable? = null
    var mDeviceSettingsPreferences: DeviceSettingsPreferences? = null
    var mRenewSessionWS: RenewSessionWS = RenewSessionWS()
    /**
     * onCreate sets this before setupActionBar reads it. The local val of the same name in
     * onCreate shadows it, which is why the assignment goes through this.
     */
    var isDarkModeEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is chosen before setContentView so the layout is inflated with it.
        val isDarkModeEnabled = ApplicationUtility(this).getSystemThemeConfiguration() ==
                Configuration.UI_MODE_NIGHT_YES
        if (isDarkModeEnabled) {
            setTheme(R.style.DarkTheme)
            this.isDarkModeEnabled = true
        } else {
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.activity_job_status)

        // setupActionBar depends on isDarkModeEnabled having been set above. The preference
        // helpers must exist before onResume, because the inactivity runnable and the menu
        // handlers read them.
        setupActionBar()
        initPreferences()
        registerEventListeners()
    }

    /**
     * Runs on every onResume and replaces both the Handler and the runnable. onPause has already
     * removed the previous runnable, so only one is pending at a time.
     */
    private fun startInActivityTimer() {
        // Get the handler associated with the current thread's message loop.
        handler = Handler()
        val activity: Activity = this
        // Runs once the inactivity timeout has passed without user interaction.
        inactivityRunnable = Runnable {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            if(powerManager.isScreenOn) {
                if(!mDeviceSettingsPreferences!!.getAllowPersistentLogin()) {
                    // open the login page.
                    startActivity(Intent(activity, LoginActivity::class.java))
                    // The post made by startHandler here is removed again by the stopHandler call
                    // below, so after this branch no further inactivity check is pending until the
                    // next touch or resume.
                    startHandler()

                    // Remember the automatic logoff while a job launch is pending
                    if (mDefaultPreferences!!.getIsLaunchJob()) {
                        mDefaultPreferences!!.setDidAutomaticallyLogOffUserDueToInactivity(true)
                    }

                    val offlineMessageToast = Toast.makeText(
                        applicationContext,
                        "Logged off due to inactivity", Toast.LENGTH_SHORT
                    )
                    offlineMessageToast.show()
                    stopHandler()
                }
            } else {
                // With the screen off, the user is logged out only if no foreground process lists
                // this package. This branch does not re-post the runnable, so each arming fires at
                // most once.
                if(isAppIsInBackground(this@JobStatusActivity)) {
                    if (!mDeviceSettingsPreferences!!.getAllowPersistentLogin()) {
                        // open the login page, then the home screen.
                        startActivity(Intent(this@JobStatusActivity, LoginActivity::class.java))
                        val home = Intent(Intent.ACTION_MAIN)
                        home.addCategory(Intent.CATEGORY_HOME)
                        home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(home)

                        // Remember the automatic logoff while a job launch is pending
                        if (mDefaultPreferences!!.getIsLaunchJob()) {
                            mDefaultPreferences!!.setDidAutomaticallyLogOffUserDueToInactivity(true)
                        }
                    }
                }
            }
        }
        startHandler()
    }

    override fun onPause() {
        super.onPause()
        //stop handler when activity not visible
        stopHandler()
    }

    /**
     * Each touch restarts the full countdown. For example, a touch 1:50 into the wait moves the
     * logout to 3:50 after the first arming.
     */
    override fun onUserInteraction() {
        // stop handler when touch user detected
        super.onUserInteraction()
        stopHandler() //stop first and then start
        startHandler()
    }

    fun stopHandler() {
        // removeCallbacks drops every pending post of this runnable, so calling it when nothing is
        // queued is harmless.
        handler!!.removeCallbacks(inactivityRunnable!!)
    }

    fun startHandler() {
        // Inactivity timeout of two minutes.
        handler!!.postDelayed(inactivityRunnable!!, (2 * 60 * 1000).toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop the inactivity timer
        stopHandler()
    }

    /**
     * The result starts as true and turns false only when a match is found, so an empty process
     * list counts as background.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            // A foreground-importance process matches when any package in its pkgList equals this
            // app's package name.
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            // On older releases, only the single top task is checked, by comparing its top
            // activity's package with this app's package.
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo!!.packageName == context.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }

    override fun onResume() {
        super.onResume()

        setupActivity()
        startInActivityTimer()
    }

    private fun setupActivity() {
        // Views are looked up again and a new adapter is built on every resume, but the adapter is
        // always given the same shared mJobDBObjects list.
        mRecyclerView = findViewById<View?>(R.id.job_status_activity_recycler_view) as RecyclerView
        mSentFailedImageView =
            findViewById<View?>(R.id.job_status_activity_sentfailed_image_view) as ImageView?

        mJobList = PACSScanMobileApp.getJobManager().getJobList()

        // Skip jobs with the following status
        if (mJobList != null) {
            // The loop dereferences each element with !!, so the job manager's list must contain
            // no null entries.
            for (job: JobDBObject? in mJobList as MutableList<JobDBObject?>) {
                // For example, a job in SENDING_MEDIA_ERROR is added, while one in JOB_READY is
                // skipped.
                if (!(job!!.getStatus() == "JOB_CREATED" || job.getStatus() == "JOB_READY")) {
                    if (!mJobDBObjects.contains(job)) {
                        mJobDBObjects.add(job)
                    }
                }
            }
        }
        mLayoutManager = LinearLayoutManager(this)
        mAdapter = JobStatusAdapter(mJobDBObjects, this, mRecyclerView!!, this)

        mRecyclerView!!.setLayoutManager(mLayoutManager)
        mRecyclerView!!.setAdapter(mAdapter)

        mApplicationUtility = ApplicationUtility(this)
    }

    private fun initPreferences() {
        mStandardDevicePreferences = StandardDevicePreferences(this)
        mDefaultPreferences = DefaultPreferences(this)
        mDepartmentSettingsPreferences = DepartmentSettingPreferences(this)
        mDeviceSettingsPreferences = DeviceSettingsPreferences(this)
    }

    private fun registerEventListeners() {
        mRenewSessionWS.registerApiCallDoneEventListener(this)
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds menu items to the action bar if it is present.
        val inflater: MenuInflater = getMenuInflater()
        inflater.inflate(R.menu.job_status_activity_retry_all_button, menu)
        /* Center the first menu item's title. */
        val item = menu.getItem(0)
        val s = SpannableString(item.title)
        s.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length, 0)
        item.title = s
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupActionBar() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (isDarkModeEnabled) {
            supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(
                    (resources.getColor(R.color.colorBlack))
                )
            )
        } else {
            supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(
                    (resources.getColor(R.color.colorHylandDarkBlue))
                )
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        mApplicationUtility!!.vibrate()

        val jobs = PACSScanMobileApp.getJobManager().getJobList()

        val id = item.itemId
        // After finish and starting MainActivity, this method does not return. It falls through to
        // the checks below, and because the id matches neither button it ends at super.
        if (id == android.R.id.home) {
            finish() // close this activity as oppose to navigating up
            startActivity(Intent(this, MainActivity::class.java))
        }

        // With no job list, both menu actions are skipped.
        if (jobs == null) {
            return true
        }
        if (id == R.id.job_status_activity_clear_all_button) {
            val activity: Activity = this
            // display alert
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.job_status_activity_delete_all_jobs_alert__header_string)
            builder.setMessage(R.string.job_status_activity_delete_all_jobs_alert_detail_string)
            builder.setPositiveButton(R.string.alert_yes) { dialog, which ->
                val jobs = PACSScanMobileApp.getJobManager().getJobList()
                if (jobs == null) {
                    return@setPositiveButton
                }
                for (job in jobs) {
                    if (job!!.getStatus() == "SENDING_MEDIA_COMPLETE") {
                        PACSScanMobileApp.getJobManager().deleteJobWithData(job.getID())
                    }
                }
                // Restarting with this activity's own intent and no transition animations creates
                // a fresh instance whose mJobDBObjects starts empty. That is what removes the
                // deleted jobs from the screen.
                activity.finish()
                activity.overridePendingTransition(0, 0)
                activity.startActivity(getIntent())
                activity.overridePendingTransition(0, 0)
                // show toast message
                Toast.makeText(
                    activity, R.string.job_status_activity_job_deletion_successful_string,
                    Toast.LENGTH_SHORT
                ).show()
            }
            builder.setNegativeButton(R.string.alert_no,
                { dialog, which ->
                })
            builder.show() // create and show the alert dialog
        } else if (id == R.id.job_status_activity_retry_all_button) {

            // The retry item stays disabled for 15 seconds whether or not there is a network.
            // TimerTask.run executes on the Timer's own thread, so the re-enable is sent to the
            // main dispatcher.
            item.setEnabled(false)

            // Without a network connection, the only effect is the 15-second disable; no job is
            // touched.
            if (!mApplicationUtility!!.deviceHasNetworkConnection()) {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // the timer's thread ends after this run
                        timer.cancel()
                        // re-enable the menu item on the main thread
                        CoroutineScope(Dispatchers.Main).launch {
                            item.setEnabled(true)
                        }
                    }
                }, 15000L)
                return true
            } else {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        CoroutineScope(Dispatchers.Main).launch {
                            item.setEnabled(true)
                        }
                    }
                }, 15000L)
                // renewSession starts its own thread and returns at once. The retry loop below is
                // therefore not ordered after the renewal finishes.
                renewSession()

                for (job in jobs) {
                    // Jobs in either error status, and jobs already in JOB_READY, are resent.
                    if (job!!.getStatus() == "SENDING_METADATA_ERROR"
                        || job.getStatus() == "SENDING_MEDIA_ERROR" || job.getStatus() == "JOB_READY"
                    ) {

                        // The IO block works only on the copy. The original job is used only
                        // inside withContext(Dispatchers.Main), after the server delete and the
                        // media reset have finished.
                        val jobClone = JobDBObject.clone(job)
                        CoroutineScope(Dispatchers.IO).launch {
                            //let the server know to delete the job
                            DeleteJobWS().deleteJobSync(jobClone)

                            RealmDBWrapper(this@JobStatusActivity).resetMediaObjectSent(jobClone.getID())

                            withContext(Dispatchers.Main) {
                                PACSScanMobileApp.getJobManager().updateJobMediaCounters(
                                    job.getID().toString(),
                                    -1,
                                    0,
                                    0
                                )
                                // Only the stored status: the queue's status update would start
                                // the job as well as addJob, so it would be sent twice at once.
                                RealmDBWrapper(this@JobStatusActivity).updateJobStatus(
                                    job.getID().toString(),
                                    "JOB_READY"
                                )
                                // The stored status is set to JOB_READY first, and then the
                                // original job object is queued.
                                PACSScanMobileApp.getJobManager().addJob(job)
                            }
                        }
                    }
                }
            }
        }
        // Every path that does not return early ends here, including the home button and both
        // button handlers.
        return super.onOptionsItemSelected(item)
    }

    private fun renewSession() {
        val thread = Thread(Runnable {
            // The protocol string, server address and path are joined with no separator added, so
            // the first two together must already form a valid URL prefix.
            val uri =
                mStandardDevicePreferences!!.getHttpProtocolString() +
                        mStandardDevicePreferences!!.getServerAddress() + "/api/v2/user/renewsession"
            mRenewSessionWS.setBaseEndpointUrl(uri)
            // The station name sent with the request is the device manufacturer string.
            mRenewSessionWS.setStationName(Build.MANUFACTURER)
            mRenewSessionWS.setAuthToken(mDefaultPreferences!!.getAuthenticationToken())
            mRenewSessionWS.setDepartmentName(mDepartmentSettingsPreferences!!.getSelectedDepartment())
            // doApiCall runs on this worker thread. Its completion is reported through the
            // listener registered in onCreate, which ends in onWSCallDoneEvent.
            mRenewSessionWS.doApiCall()
        })
        // Run the renewal off the main thread
        thread.start()
    }

    /**
     * Only the session-renewal callback is used; the domain and user ID callbacks do nothing here.
     */
    override fun onDomainCallDoneEvent() {
       return
    }

    override fun onUserIDCallDoneEvent() {
        return
    }

    override fun onWSCallDoneEvent() {
        // The result is cast to AuthenticationWSResult without a check, so the renewal service
        // must return that type.
        val result = mRenewSessionWS.getApiCallResult() as AuthenticationWSResult

        // Only HTTP 200 stores the new token. Any other code, not just one particular error, shows
        // the login dialog.
        if (result.getWSHttpResponseCode() == 200) {
            mDefaultPreferences!!.setAuthenticationToken(result.getToken())
        } else {
            // Called on the web service's thread; the dialog needs the main thread.
            runOnUiThread { showRenewSessionError409Alert(this) }
        }
    }

    /**
     * Builds the dialog with this activity as its context and starts LoginActivity from it, while
     * OK finishes the activity that was passed in. The only caller passes this, so both refer to
     * the same activity.
     */
    fun showRenewSessionError409Alert(activity: Activity) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Failed to Renew Session")
        builder.setMessage("Please login again to renew your session.")
        // OK finishes the activity and opens the login screen.
        builder.setPositiveButton("OK") { dialog, which ->
            activity.finish() // close previous activity
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // The negative button only dismisses the dialog.
        builder.setNegativeButton("") { dialog, which ->
            // Nothing to do.
        }
        builder.show() // create and show the alert dialog
    }
}
