package com.calvavex.psm.Activities

/**
 * Extension function for CameraActivity for resume init camera view
 */
fun CameraActivity.resumeInitCameraView() {
    // Initialize the camera view when the activity is resumed
    initCameraView()
}
