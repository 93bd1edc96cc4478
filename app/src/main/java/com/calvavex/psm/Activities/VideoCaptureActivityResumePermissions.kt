package com.calvavex.psm.Activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Extension function for VideoCaptureActivity to check permissions and init the camera view on resume
 */
fun VideoCaptureActivity.resumePermissionsAndInitCamera(scope: CoroutineScope) {

    if (!arePermissionsGranted() || !isAudioPermissionGranted()) {
        scope.cancel()
    }

    // Cancelling the scope does not return early, so the camera view is initialised either way.
    initCameraView()

}
