package com.calvavex.psm.Activities

import android.graphics.Bitmap
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Updates the UI once an imported video has been copied, then hides the copying layout after a short pause
 */
suspend fun CameraActivity.finishImportedVideoCopy(
    importedFile: File,
    totalFileLength: Ref.IntRef,
    videoThumbnail: Bitmap,
) {
    // add size to current capture session total
    mDefaultPreferences!!.currentCaptureSessionTotalMegaBytes += getFileSizeMegaBytes(
        importedFile).toInt()

    mCopyingImportedVideoTextView.text = "Successfully Imported Video!"

    // set progress for UI
    mCopyingImportedVideoProgressBar.progress = totalFileLength.element

    mPreviewImageView!!.setImageBitmap(videoThumbnail)

    // Update image counter
    mImageCounterNumber++
    mImageCounter!!.text = mImageCounterNumber.toString()

    // Suspends without blocking the thread, so the success message, full progress bar and new
    // thumbnail stay visible for two seconds before the layout is hidden.
    delay(2000)

    // Indicate imported video is complete
    coroutineJob = null

    // Remove copying imported video layout
    hideCopyingImportedVideoLayout()
}
