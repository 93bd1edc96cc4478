package com.calvavex.psm.global

import android.content.Intent
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calvavex.psm.Activities.LoginActivity
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences
import com.calvavex.psm.webservices.RenewSessionWS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Observes app lifecycle events and decides on each foreground return whether to renew the session
 * silently or show the login screen.
 */
class AppLifecycleObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        val defPref = DefaultPreferences(PACSScanMobileApp.getJobManager().appContext)
        val devPref = DeviceSettingsPreferences(PACSScanMobileApp.getJobManager().appContext)
        val departmentSettings = DepartmentSettingPreferences(PACSScanMobileApp.getJobManager().appContext)
        val standardDevicePrefs = StandardDevicePreferences(PACSScanMobileApp.getJobManager().appContext)

        // While a launch job is running, the foreground check is skipped entirely, so no renewal
        // or login screen happens.
        if(defPref.isLaunchJob) {
            return
        }


        // Check whether the job list holds at least one job that has not been submitted to the server yet.
        val jobList = PACSScanMobileApp.getJobManager().jobList
        var shouldSegueToMediaCollectionScreen = false
        if (jobList != null) {
            if (jobList.size > 0) {
                for (job in jobList) {
                    if (job.status == "JOB_CREATED") {
                        shouldSegueToMediaCollectionScreen = true
                        break
                    }
                }
            }
        }

        // Stored credentials only count when persistent login is allowed; otherwise control falls
        // through to the dismissed-flag check below.
        if(devPref.allowPersistentLogin) {
            // The device allows persistent login, so a stored username / password skips the login screen.
            if (!defPref.username.isNullOrEmpty() && !defPref.password.isNullOrEmpty()) {

                // Try to renew the session silently. If that succeeds, the user stays on the screen they came from.
                CoroutineScope(Dispatchers.IO).launch {

                    // This runs on an IO thread after onMoveToForeground has already returned.
                    val renewSessionWS = RenewSessionWS()
                    renewSessionWS.baseEndpointUrl = standardDevicePrefs.httpProtocolString + standardDevicePrefs.serverAddress + "/api/v2/user/renewsession"
                    renewSessionWS.stationName = Build.MANUFACTURER
                    renewSessionWS.authToken = defPref.authenticationToken
                    renewSessionWS.departmentName = departmentSettings.selectedDepartment

                    // Reset the flag set when the user dismissed the media import screen.
                    if(defPref.userDismissedMediaImportScreen) {
                        // Cleared before the network call, so the flag is consumed whether renewal
                        // succeeds or fails.
                        defPref.userDismissedMediaImportScreen = false
                    }

                    val renewSessionResult = renewSessionWS.doApiCallSynchronous() // since I'm already kicking this code off on its own thread, I don't have to make an asynchronous rest call here.

                    if (renewSessionResult.IsSuccessful()) {
                        // Session renewed; the user stays on the current screen either way.
                        if (shouldSegueToMediaCollectionScreen) {
                        } else {
                        }
                    } else {
                        // we couldn't silently renew the session. Send them over to the login activity..

                        // Reset the flag set when the user dismissed the media import screen.
                        if(defPref.userDismissedMediaImportScreen) {
                            defPref.userDismissedMediaImportScreen = false
                        }

                        // Started from the application context rather than an activity, so
                        // FLAG_ACTIVITY_NEW_TASK is required.
                        val loginScreenIntent = Intent(PACSScanMobileApp.getJobManager().appContext, LoginActivity::class.java)
                        loginScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        loginScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        PACSScanMobileApp.getJobManager().appContext.startActivity(loginScreenIntent)

                    }

                }

                // Return without waiting so the fallback below never opens the login screen while
                // renewal is still pending.
                return
            }
        }


        // The dismissed flag spares only one foreground return; the next start without it goes to
        // the login screen.
        if(defPref.userDismissedMediaImportScreen) {  // if the user dismissed the media import screen, just reset the flag and stay on the current screen.
            defPref.userDismissedMediaImportScreen = false
            return
        } else {
            val loginScreenIntent = Intent(PACSScanMobileApp.getJobManager().appContext, LoginActivity::class.java)
            loginScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            loginScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            PACSScanMobileApp.getJobManager().appContext.startActivity(loginScreenIntent)
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
    }
}
