package com.calvavex.psm.Activities

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences
import kotlinx.coroutines.CompletableJob
import java.io.File

class CameraActivity : AppCompatActivity() {
    var mDefaultPreferences: DefaultPreferences? = null
    lateinit var mCopyingImportedVideoTextView: TextView
    lateinit var mCopyingImportedVideoProgressBar: ProgressBar
    var mPreviewImageView: ImageView? = null
    var mImageCounterNumber: Int = 0
    var mImageCounter: TextView? = null
    var coroutineJob: CompletableJob? = null
    var mTakePhotoButton: ImageButton? = null

    fun getFileSizeMegaBytes(file: File): Double {
        return file.length().toDouble() / (1024 * 1024)
    }

    fun hideCopyingImportedVideoLayout() {}

    fun showCopyingImportedVideoLayout() {}

    fun initCameraView() {}
}
