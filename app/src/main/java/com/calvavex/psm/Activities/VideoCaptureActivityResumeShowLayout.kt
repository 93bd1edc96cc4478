package com.calvavex.psm.Activities

/**
 * Extension function for VideoCaptureActivity for onResume to remain on copying layout
 */
fun VideoCaptureActivity.resumeShowCopyingLayout() {
    // show copying video layout
    showCopyingImportedVideoLayout()
}
