package com.calvavex.psm.Activities

/**
 * Extension function for CameraActivity for resume showing the copying imported video layout
 */
fun CameraActivity.resumeShowCopyingLayout() {
    // Show copying imported video layout
    showCopyingImportedVideoLayout()
}
