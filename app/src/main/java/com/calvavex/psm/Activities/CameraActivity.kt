/*
 * Runs the photo capture screen of the current job: a live camera preview, a capture button, an
 * item counter and a thumbnail of the last item, plus buttons for video capture, importing a
 * gallery video and going on to the media collection. onResume sets up the camera and starts a
 * two-minute inactivity timer, and onPause stops the timer, removes the preview and writes the
 * image count to the job. An imported video's path passes through DefaultPreferences:
 * onActivityResult stores it, the next onResume hands it to copyImportedVideo, and that copies it
 * on an IO coroutine and adds a media record before switching back to the main thread.
 */
package com.calvavex.psm.Activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.calvavex.pacsscanmobile.R
import com.calvavex.psm.Camera.CameraPreview
import com.calvavex.psm.Camera.PhotoHandler
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences
import com.calvavex.psm.Utilities.AlertManager
import com.calvavex.psm.Utilities.ApplicationUtility
import com.calvavex.psm.Utilities.Constants
import com.calvavex.psm.eventlisteners.ICameraMediaCapturedEventListener
import com.calvavex.psm.global.PACSScanMobileApp
import com.calvavex.psm.models.db.MediaDBObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Timer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passed as itself to PhotoHandler and CameraPreview; mediaCaptured is its listener callback, and
 * it moves the counter and thumbnail forward.
 */
class CameraActivity : AppCompatActivity(), ICameraMediaCapturedEventListener {

    /**
     * Request code for the gallery video picker started by the import button.
     */
    private val MEDIA_PICKER = 1

    /**
     * Set when a copy starts; onResume takes a non-null job as a copy under way and shows the
     * copying layout again instead of starting another copy.
     */
    var coroutineJob: CompletableJob? = null

    var mCamera: Camera? = null
    var mCameraPreviewFrameLayout: FrameLayout? = null
    var mPreviewImageView: ImageView? = null
    var mImageCounter: TextView? = null
    /**
     * Media count of the current job as this screen keeps it: initCameraView reloads it from the
     * job, mediaCaptured adds one, and onPause writes it back. A new photo or imported video is
     * numbered one above it.
     */
    var mImageCounterNumber: Int = 0
    var mTakePhotoButton: ImageButton? = null
    var mSpinnerLayout: ConstraintLayout? = null
    var mNextButton: TextView? = null
    var mVideoModeButton: Button? = null
    var mImportVideoButton: Button? = null
    /**
     * Assigned in setupUIComponents from onCreate; reading them before that throws.
     */
    lateinit var mCopyingImportedVideoConstraintLayout: ConstraintLayout
    lateinit var mCopyingImportedVideoTextView: TextView
    lateinit var mCopyingImportedVideoProgressBar: ProgressBar

    var mDefaultPreferences: DefaultPreferences? = null
    var mDeviceSettingsPreferences: DeviceSettingsPreferences? = null
    var mAlertManager: AlertManager? = null
    var mApplicationUtility: ApplicationUtility? = null

    /**
     * Both are created in startInActivityTimer from onResume, and stopHandler and startHandler
     * dereference them with !!, so those need onResume to have run first.
     */
    var handler: Handler? = null
    var inactivityRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        mDefaultPreferences = DefaultPreferences(this)
        mDeviceSettingsPreferences = DeviceSettingsPreferences(this)
        mAlertManager = AlertManager(this)
        mApplicationUtility = ApplicationUtility(this)
        // The helpers are built first because setupUIComponents reads the device settings to show
        // or hide the video buttons.
        setupUIComponents()
        setOnClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // The picker's result reaches onActivityResult before onResume, so a just-picked path is
        // already stored here.
        val importedVideoFile = mDefaultPreferences!!.getUserImportedVideoFile()
        // A live job means only the copying layout is shown again; otherwise a stored path starts
        // a new copy.
        if (coroutineJob != null) {
            resumeShowCopyingLayout()
        } else if (!importedVideoFile.isNullOrEmpty()) {
            copyImportedVideo(importedVideoFile)
        }
        // Camera and timer are set up again on each resume, since onPause tears both down.
        resumeInitCameraView()
        startInActivityTimer()
    }

    override fun onPause() {
        super.onPause()
        // Keeps the log-off runnable from firing while the screen is in the background.
        stopHandler()
        // Removing the preview destroys its surface, and CameraPreview releases the camera with it
        mCameraPreviewFrameLayout!!.removeAllViews()
        // Writes the count kept on this screen to the current job's counters; the two other
        // counters are passed as -1.
        PACSScanMobileApp.getJobManager().updateJobMediaCounters(
            mDefaultPreferences!!.getCurrentJobID(),
            mImageCounterNumber,
            -1,
            -1
        )
    }

    private fun setupUIComponents() {
        mCameraPreviewFrameLayout = findViewById<View>(R.id.camera_activity_camera_preview) as FrameLayout
        mPreviewImageView = findViewById<View>(R.id.camera_activity_preview_image_view) as ImageView
        mImageCounter = findViewById<View>(R.id.activity_camera_image_counter) as TextView
        mTakePhotoButton = findViewById<View>(R.id.camera_activity_capture_image_button) as ImageButton
        mSpinnerLayout = findViewById<View>(R.id.activity_camera_spinner_view) as ConstraintLayout
        mNextButton = findViewById<View>(R.id.camera_activity_next_button) as TextView
        mVideoModeButton = findViewById<View>(R.id.camera_activity_video_mode_button) as Button
        mImportVideoButton = findViewById<View>(R.id.camera_activity_import_video_button) as Button
        mCopyingImportedVideoConstraintLayout = findViewById<View>(R.id.activity_camera_copying_imported_video_constraint_layout) as ConstraintLayout
        mCopyingImportedVideoTextView = findViewById<View>(R.id.activity_camera_copying_imported_video_text_view) as TextView
        mCopyingImportedVideoProgressBar = findViewById<View>(R.id.activity_camera_copying_imported_video_progress_bar) as ProgressBar

        //Hide Video Mode and Import Buttons If Turned off in Config.
        mVideoModeButton!!.visibility = if (mDeviceSettingsPreferences!!.getAllowVideo()) View.VISIBLE else View.INVISIBLE
        mImportVideoButton!!.visibility = if (mDeviceSettingsPreferences!!.getAllowCameraImport()) View.VISIBLE else View.INVISIBLE
    }

    private fun setOnClickListeners() {
        mTakePhotoButton!!.setOnClickListener {
            mApplicationUtility!!.vibrate()
            // A session total of 999 MB or more stops the capture, e.g. 998.5 passes and 999 is
            // refused.
            if (mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes() >= 999) {
                mAlertManager!!.createStandardAlert("Attention", "Reached max file size limit of 1GB.", "OK", "")
                return@setOnClickListener
            }
            // The MAX-quality limit applies only on devices flagged as under 5 GB RAM: with ten
            // such images in the job, the eleventh is refused.
            if (mDeviceSettingsPreferences!!.getPhotoQuality() == "MAX" && mDefaultPreferences!!.getIsDeviceRamLessThan5GB()
                && mDefaultPreferences!!.getNumberOfMaxResImagesInCurrentJob() >= 10) {
                mAlertManager!!.createStandardAlert("Attention", "Reached number of MAX resolution images that can be captured for this job.", "OK", "")
                return@setOnClickListener
            }
            // Spinner and disabled button are set before takePicture, so a second tap cannot start
            // a capture while this one runs.
            mSpinnerLayout!!.visibility = View.VISIBLE
            mTakePhotoButton!!.isEnabled = false
            try {
                // The photo is numbered one above the counter and given the display's current
                // rotation; this activity is passed as context and as both listeners.
                mCamera!!.takePicture(null, null, PhotoHandler(this, this, mImageCounterNumber + 1, windowManager.defaultDisplay.rotation, this))
                // EnableTakePhotoTask runs two seconds later on the Timer's own background thread.
                Timer().schedule(EnableTakePhotoTask(this), 2000)
            } catch (e: RuntimeException) {
                // The camera is still busy with the previous picture
                mSpinnerLayout!!.visibility = View.GONE
                Toast.makeText(this, "Could not take photo. Please try again.", Toast.LENGTH_SHORT).show()
                // After a failed capture the retry task is scheduled sooner, after one second.
                Timer().schedule(EnableTakePhotoRetryTask(this), 1000)
            }
        }
        mNextButton!!.setOnClickListener {
            mApplicationUtility!!.vibrate()
            // Finishing here makes onPause run, which stores the counter for the next screen.
            startActivity(Intent(this, MediaCollectionActivity::class.java))
            finish()
        }
        mVideoModeButton!!.setOnClickListener {
            startActivity(Intent(this, VideoCaptureActivity::class.java))
            finish()
        }
        mImportVideoButton!!.setOnClickListener {
            // ACTION_PICK with a video MIME type opens a picker over the device's videos; its
            // answer comes back to onActivityResult.
            val pickVideo = Intent(Intent.ACTION_PICK)
            pickVideo.type = "video/*"
            startActivityForResult(pickVideo, MEDIA_PICKER)
        }
    }

    /**
     * Keeps the picked video's path; onResume then copies it into the job
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The content URI is resolved to a file path through the MediaStore DATA column; a
            // null cursor or one without rows stores nothing.
            val cursor = contentResolver.query(data!!.data!!, arrayOf(MediaStore.Video.Media.DATA), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                mDefaultPreferences!!.setUserImportedVideoFile(cursor.getString(0))
            }
            cursor?.close()
        }
    }

    /**
     * Opens a new camera and shows its preview; CameraPreview configures the camera and releases it
     * when its surface goes. Also loads the counter and last thumbnail of the job's media.
     */
    fun initCameraView() {
        // Only the last item of the list gives the preview image.
        val localMediaFiles = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences!!.getCurrentJobID())
        // A null list counts as zero items.
        mImageCounterNumber = localMediaFiles?.size ?: 0
        mImageCounter!!.text = mImageCounterNumber.toString()
        if (mImageCounterNumber > 0) {
            val mediaDBObject = localMediaFiles!![mImageCounterNumber - 1]
            // A jpg item shows its full image bytes; any other type, such as an imported MP4,
            // shows its stored thumbnail.
            val bytes = if (mediaDBObject.getMimeType() == "jpg") mediaDBObject.getOriginalImageBytes() else mediaDBObject.getThumbnail()
            mPreviewImageView!!.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        }
        try {
            // Camera.open throws a RuntimeException when the camera cannot be connected; then no
            // preview is added and mCamera keeps its earlier value.
            mCamera = Camera.open()
        } catch (e: RuntimeException) {
            Toast.makeText(this, "Trouble accessing camera.", Toast.LENGTH_LONG).show()
            return
        }
        mCameraPreviewFrameLayout!!.addView(CameraPreview(this, mCamera, this))
    }

    /**
     * Adds one to the counter, e.g. 3 becomes 4, and shows the bitmap that came with the captured
     * photo.
     */
    override fun mediaCaptured(bitmap: Bitmap) {
        mImageCounterNumber++
        mImageCounter!!.text = mImageCounterNumber.toString()
        mPreviewImageView!!.setImageBitmap(bitmap)
    }

    /**
     * Copies the imported video into the job's media folder in the background while the copying
     * layout shows; finishImportedVideoCopy ends it.
     */
    private fun copyImportedVideo(importedVideoFile: String) {
        // The path is cleared first, so a later onResume does not copy the same video again, even
        // when the size check below refuses it.
        mDefaultPreferences!!.setUserImportedVideoFile(null)
        val importedFile = File(importedVideoFile)
        // The video's size and the session total, both in megabytes as getFileSizeMegaBytes gives
        // them, must not add up to more than Constants.CONST_1000MB.
        if (getFileSizeMegaBytes(importedFile) + mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes() > Constants.CONST_1000MB) {
            mAlertManager!!.createStandardAlert("Attention", "Reached max file size limit of 1GB.", "OK", "")
            return
        }
        showCopyingImportedVideoLayout()
        // The bar's maximum is the video's length in bytes.
        mCopyingImportedVideoProgressBar.max = importedFile.length().toInt()
        // Lets the coroutine hand the copied byte count over to finishImportedVideoCopy.
        val totalFileLength = Ref.IntRef()
        // A fresh Job for each copy; holding it in coroutineJob is how onResume knows a copy is
        // under way.
        coroutineJob = Job()
        CoroutineScope(Dispatchers.IO + coroutineJob!!).launch {
            // A MINI_KIND thumbnail made from the source path before copying.
            val videoThumbnail = ThumbnailUtils.createVideoThumbnail(importedVideoFile, MediaStore.Images.Thumbnails.MINI_KIND)!!
            // Job media live under filesDir/PSM_Job_Media/<job ID>; mkdirs creates missing folders
            // and leaves existing ones alone.
            val jobMediaDirectory = File(filesDir, "/PSM_Job_Media/" + mDefaultPreferences!!.getCurrentJobID())
            jobMediaDirectory.mkdirs()
            // Named from the current time as VideoCaptureActivity.utcToLocal converts it, with an
            // .mp4 extension.
            val mediaFile = File(jobMediaDirectory, VideoCaptureActivity.utcToLocal(System.currentTimeMillis()).toString() + ".mp4")
            // use closes both streams even when copying fails; copyTo returns the number of bytes
            // copied, kept as an Int.
            importedFile.inputStream().use { input -> mediaFile.outputStream().use { totalFileLength.element = input.copyTo(it).toInt() } }
            val thumbnailStream = ByteArrayOutputStream()
            videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailStream)
            val noBytes = ByteArray(0)
            // The record takes the next media number, one above the counter, with empty byte
            // arrays where no image bytes exist.
            val mediaDBObject = MediaDBObject(mDefaultPreferences!!.getCurrentJobID(), mediaFile.path, mediaFile.name, "MP4",
                mImageCounterNumber + 1, "", "", noBytes, noBytes, 0, true, "", "", "", noBytes)
            mediaDBObject.setThumbnail(thumbnailStream.toByteArray())
            PACSScanMobileApp.getJobManager().addJobMedia(mediaDBObject)
            // Views may only be touched on the main thread, so the finishing step switches to
            // Dispatchers.Main.
            withContext(Dispatchers.Main) {
                finishImportedVideoCopy(importedFile, totalFileLength, videoThumbnail)
            }
        }
    }

    /**
     * The copying layout covers the screen and takes its touches, so the controls need no disabling
     */
    fun showCopyingImportedVideoLayout() {
        mCopyingImportedVideoConstraintLayout.visibility = View.VISIBLE
    }

    fun hideCopyingImportedVideoLayout() {
        mCopyingImportedVideoConstraintLayout.visibility = View.INVISIBLE
    }

    fun getFileSizeMegaBytes(file: File): Double {
        // Divides by 1,048,576 bytes, e.g. a 52,428,800-byte file gives 50.0.
        return file.length().toDouble() / (1024 * 1024)
    }

    /**
     * Logs the user off after two minutes without interaction unless persistent login is allowed
     */
    private fun startInActivityTimer() {
        // A new Handler on each start, bound to the looper of the thread calling onResume, the
        // main thread.
        handler = Handler()
        inactivityRunnable = Runnable {
            // With persistent login allowed the runnable does nothing and the user stays here.
            if (!mDeviceSettingsPreferences!!.getAllowPersistentLogin()) {
                // LoginActivity opens on top; this activity is not finished.
                startActivity(Intent(this, LoginActivity::class.java))
                if (mDefaultPreferences!!.getIsLaunchJob()) {
                    // Set only for a launch job; LoginActivity's finishSignIn reads it to show the
                    // launch job's patient again.
                    mDefaultPreferences!!.setDidAutomaticallyLogOffUserDueToInactivity(true)
                }
                Toast.makeText(applicationContext, "Logged off due to inactivity", Toast.LENGTH_SHORT).show()
            }
        }
        startHandler()
    }

    /**
     * Each touch, key or trackball event restarts the two-minute countdown.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        stopHandler() //stop first and then start
        startHandler()
    }

    fun stopHandler() {
        // Removes any pending run of the log-off runnable.
        handler!!.removeCallbacks(inactivityRunnable!!)
    }

    fun startHandler() {
        // 2 * 60 * 1000 gives 120,000 ms, two minutes.
        handler!!.postDelayed(inactivityRunnable!!, (2 * 60 * 1000).toLong())
    }
}
