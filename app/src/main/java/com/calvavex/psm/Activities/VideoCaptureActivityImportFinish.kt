package com.calvavex.psm.Activities

import android.graphics.Bitmap
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Updates the UI once an imported video has been copied, then hides the copying layout after a short pause
 */
suspend fun VideoCaptureActivity.finishImportedVideoCopy(
    importedFile: File,
    totalFileLength: Ref.IntRef,
    videoThumbnail: Bitmap
) {
    // Increment capture session mb total
    mDefaultPreferences!!.currentCaptureSessionTotalMegaBytes += getFileSizeMegaBytes(importedFile).toInt()

    // indicate copying complete
    mCopyingImportedVideoTextView.text = "Successfully Imported Video!"

    // set progress for UI
    mCopyingImportedVideoProgressBar.progress = totalFileLength.element

    // Update current video thumbnail view
    mPreviewImageView!!.setImageBitmap(videoThumbnail)

    // Update media counter
    mMediaCounterNumber++
    mMediaCounterTextView!!.text = mMediaCounterNumber.toString()

    // Holds the success message, full progress and updated counter on screen for two seconds;
    // coroutineJob is cleared only after this pause, so the copy still counts as running
    // meanwhile.
    delay(2000)

    // Indicate imported video is complete
    coroutineJob = null

    // Remove copying imported video layout
    hideCopyingImportedVideoLayout()
}
