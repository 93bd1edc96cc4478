/*
 * Application subclass that sets up process-wide state when the app starts. It creates the job
 * manager and two preference stores, and on first launch generates the Realm and internal storage
 * encryption keys. It then records whether device RAM is under 5 GB and registers for activity and
 * process lifecycle callbacks. The job manager and preferences sit in static fields, so other code
 * can reach them without a Context, but they stay null until onCreate has run.
 */
package com.calvavex.psm.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.worker.JobManager;

public class PACSScanMobileApp extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static JobManager mJobManager = null;

    public static StandardDevicePreferences mStandardDevicePreferences;
    public static DefaultPreferences mDefaultPref;

    public PACSScanMobileApp(){
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mJobManager = JobManager.getInstance(getApplicationContext());

        mStandardDevicePreferences = new StandardDevicePreferences(getApplicationContext());
        mDefaultPref = new DefaultPreferences(getApplicationContext());

        // Encryption keys are generated only once, on the first launch
        if(mStandardDevicePreferences.getIsFirstLaunch()){
            mStandardDevicePreferences.setRealmEncryptionKey();
            mStandardDevicePreferences.setInternalStorageEncryptionKey();
            // The flag is cleared only after both key setters return, so if either setter throws,
            // it stays true.
            mStandardDevicePreferences.setIsFirstLaunch(false);
        }

        // This call must come after mDefaultPref is created, because checkDeviceRam writes its
        // result there.
        checkDeviceRam();
        // Every activity callback below is empty, so registering them adds no behaviour of its
        // own.
        registerActivityLifecycleCallbacks(this);

        AppLifecycleObserver lifecycleObserver = new AppLifecycleObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    private void checkDeviceRam() {
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        double totalMemory = memInfo.totalMem;
        // totalMem is in bytes, and dividing by 2^30 gives GiB; for example, 4294967296 bytes
        // gives 4.0, which is below 5, so the flag is set true.
        double totalMemoryInGB = totalMemory / 1073741824.0;

        if(totalMemoryInGB < 5)
            mDefaultPref.setIsDeviceRamLessThan5GB(true);
        else
            mDefaultPref.setIsDeviceRamLessThan5GB(false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    public static JobManager getJobManager(){
        return  mJobManager;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
