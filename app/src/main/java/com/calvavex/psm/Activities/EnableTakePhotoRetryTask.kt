/*
 * Timer callback that puts the camera activity's take photo button back into its enabled and
 * clickable state.
 */
package com.calvavex.psm.Activities

import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnableTakePhotoRetryTask(private val activity: CameraActivity): TimerTask() {

    /**
     * Called on the Timer's own background thread, where views must not be touched directly.
     */
    override fun run() {
        // Re-enable the take photo button on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            activity.mTakePhotoButton!!.isEnabled = true
            activity.mTakePhotoButton!!.isClickable = true
        }
    }

}
