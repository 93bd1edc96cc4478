package com.calvavex.psm.Activities

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.media.AudioManager
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.text.format.Time
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.calvavex.pacsscanmobile.R
import com.calvavex.psm.Camera.VideoCameraPreview
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences
import com.calvavex.psm.Utilities.AlertManager
import com.calvavex.psm.Utilities.ApplicationUtility
import com.calvavex.psm.Utilities.Constants
import com.calvavex.psm.db.DBResult
import com.calvavex.psm.global.PACSScanMobileApp
import com.calvavex.psm.models.db.MediaDBObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sqrt

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the MediaRecorder info listener so that duration and file size limits arrive
 * in onInfo, which stops and saves the recording.
 */
class VideoCaptureActivity : AppCompatActivity(), MediaRecorder.OnInfoListener {

    //Camera
    private var myCamera: Camera? = null

    /**
     * Preview surface bound to myCamera; prepareMediaRecorder also hands its surface to the
     * recorder, and onPause removes it from myCameraPreview while onResume builds a new one.
     */
    private var mVideoCameraSurfaceView: VideoCameraPreview? = null
    /**
     * Elapsed-time display, started from SystemClock.elapsedRealtime when recording begins and
     * stopped in stopMediaRecorder.
     */
    var mVideoChronometer: Chronometer? = null


    /**
     * Set when the preview thumbnail is tapped, so that onPause does not send the user to
     * MediaCollectionActivity while the overlay or the playback screen is showing.
     */
    var videoPlaybackClicked: Boolean = false

    /**
     * Request code given to both the photo picker and the video picker; onActivityResult tells
     * them apart by the MIME type of the returned URI, not by this code.
     */
    private val MEDIA_PICKER = 1

    /**
     * Full path of the file being recorded; prepareMediaRecorder sets it and stopMediaRecorder
     * passes it to saveEncryptVideoFile.
     */
    var mCurrentFilename: String? = null
    /**
     * Timestamp string that prepareMediaRecorder uses as both folder name and file base name;
     * saveEncryptVideoFile appends ".mp4" to it for the stored name.
     */
    var mDateForCurrentFile: String? = null

    /**
     * Non-null while an imported video is being copied. onResume will not start a second copy, and
     * enableMediaButtons leaves the record button disabled, until this is set back to null.
     */
    var coroutineJob: CompletableJob? = null


    var mApplicationUtility: ApplicationUtility? = null

    var mPreviewImageView: ImageView? = null
    var mBackButton: Button? = null

    /**
     * Newest media record of the job; a tap on the preview thumbnail opens it as an image overlay
     * or hands its path to the playback screen.
     */
    var lastCapturedMediaObject:MediaDBObject? = null

    /**
     * Shows mMediaCounterNumber; visible only when the job already has at least one media item.
     */
    var mMediaCounterTextView: TextView? = null

    var mTakePhotoButton: Button? = null

    var mNextButton: TextView? = null


    var mImportMediaButton: Button? = null

    var mStartRecordingButton: Button? = null

    var mRecordingLabel: TextView? = null

    var mBlinkingRecordingIcon: Button? = null

    var myCameraPreview: FrameLayout? = null


    var isRecording   = false
    private var mMediaRecorder: MediaRecorder? = null

    /**
     * True from MediaRecorder.start until stopMediaRecorder; it decides whether the record button
     * stops or starts, whether onPause releases the camera, and whether the inactivity logoff may
     * fire.
     */
    var mRecording =    false
    /**
     * Decoded image of the newest job item, or null when that item is a video;
     * showMediaPreviewOverlay displays it.
     */
    var mPreviouslyCapturedBitmap: Bitmap?  = null
    /**
     * Set only in setupUIComponents, so hideCopyingImportedVideoLayout (called early in onResume)
     * depends on setup having finished first.
     */
    lateinit var mCopyingImportedVideoConstraintLayout: ConstraintLayout
    lateinit var mCopyingImportedVideoTextView: TextView
    lateinit var mCopyingImportedVideoProgressBar: ProgressBar

    var mRotateDeviceWarningTextView: TextView? = null
    var mPatientNameLabel: TextView? = null
    var mMRNLabel:TextView? = null
    var mAlertManager: AlertManager? = null
    var mDecryptionSpinner: ProgressBar? = null
    var mDecryptingVideoLabel:TextView? = null

    var mMediaPreviewConstraintLayout:ConstraintLayout? = null
    var mMediaPreviewImageView:ImageView? = null
    var mMediaOverlayCloseButton:ImageView? = null

    /**
     * In-memory count of the job's media, loaded from the database by checkForExistingFiles,
     * incremented on each save, and written back through updateJobMediaCounters in onPause.
     */
    var mMediaCounterNumber: Int  = 0
    var mDefaultPreferences:DefaultPreferences? = null
    var mDeviceSettingPreferences:DeviceSettingsPreferences? = null
    var mDeviceSettingsPreferences:DeviceSettingsPreferences? = null
    var mStandardDevicePreferences:StandardDevicePreferences? = null

    /**
     * Created in startInActivityTimer; until then stopHandler and startHandler are no-ops, because
     * a safe call on a null receiver skips its argument, inactivityRunnable!! included.
     */
    var handler: Handler? = null

    //For Hardware Microphone
    var mAudioManager: AudioManager? = null
    var mMuteButton:ImageView? = null

    /**
     * The four flags below are read by onPause to tell a departure through this screen's own
     * controls (photo, import, back, permission prompt) from the user leaving the app.
     */
    var mTakePhotoClicked = false
    var mImportVideoClicked = false
    var mBackButtonClicked = false
    var mRequestPermissionCalled = false
    /**
     * True when the camera is granted and at least one of the audio or storage permissions is
     * granted; onCreate checks audio separately afterwards.
     */
    fun arePermissionsGranted(): Boolean {
        val camPermissionCheck = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.CAMERA
        )
        val volumePermissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        )

        val writePermissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        val readPermissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // The camera is needed; of the others, any one granted will do (audio is checked on its own)
        return !(camPermissionCheck != PackageManager.PERMISSION_GRANTED || (volumePermissionCheck != PackageManager.PERMISSION_GRANTED
                && writePermissionCheck != PackageManager.PERMISSION_GRANTED && readPermissionCheck != PackageManager.PERMISSION_GRANTED))
    }

    /**
     * Used after arePermissionsGranted, since that check can pass without audio, and the recorder
     * needs RECORD_AUDIO for its CAMCORDER audio source.
     */
    fun isAudioPermissionGranted(): Boolean {
        val volumePermissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        )
        return volumePermissionCheck == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Uses request code 0, the same as requestAllPermissions, so onRequestPermissionsResult
     * handles both requests in one branch.
     */
    private fun requestAudioPermission() {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        val requestVolumeCode = 0
        ActivityCompat.requestPermissions(this, permissions, requestVolumeCode)
        // Marks the permission dialog as the cause of the coming onPause, so that pause does not
        // redirect to MediaCollectionActivity.
        mRequestPermissionCalled = true
    }

    /**
     * Asks for all four permissions at once; the result arrives in onRequestPermissionsResult
     * under code 0.
     */
    private fun requestAllPermissions() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val requestCode = 0
        ActivityCompat.requestPermissions(this, permissions, requestCode)
        mRequestPermissionCalled = true
    }

    /**
     * On Ok the user is sent to MediaCollectionActivity, because without audio this screen never
     * finishes setup.
     */
    private fun showAudioPermissionDisabledAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Permission Disabled")
        builder.setMessage("PACSScan Mobile does not have permission to access your audio. Please enable the audio in the Settings application.")
        builder.setPositiveButton("Ok") { dialog, which ->
            val intent = Intent(
                this,
                MediaCollectionActivity::class.java
            )
            startActivity(intent)
        }
        builder.show()
    }

    /**
     * Same exit as the audio alert, shown when the first permission in the result array was
     * denied.
     */
    private fun showCameraPermissionDisabledAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Permission Disabled")
        builder.setMessage("PACSScan Mobile does not have permission to access your camera. Please enable the camera in the Settings application.")
        builder.setPositiveButton("Ok") { dialog, which ->
            val intent = Intent(
                this,
                MediaCollectionActivity::class.java
            )
            startActivity(intent)
        }
        builder.show()
    }

    /**
     * Runs the same setup chain as onCreate. Only grantResults[0] is checked: CAMERA for the full
     * request, RECORD_AUDIO for the audio-only request; audio is then checked again before setup.
     */
    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            0 -> {
                // An empty result array, which the system can deliver when the request is
                // interrupted, counts as denied and shows the camera alert.
                if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    if (isAudioPermissionGranted()) {
                        initVideoRotationUI()
                        initCamera()
                        initOthers()
                        setStatusBar()
                        setupUIComponents()
                        setOnClickListeners()
                    } else {
                        showAudioPermissionDisabledAlert()
                    }
                } else {
                    showCameraPermissionDisabledAlert()
                }
                return
            }
        }
    }

    /**
     * Setup waits on permissions: if any are missing it is deferred to onRequestPermissionsResult,
     * and until then mDefaultPreferences stays null, which onResume, onPause and
     * onConfigurationChanged treat as a signal to return early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_capture)
        if (!arePermissionsGranted()) {
            requestAllPermissions()
        } else if (!isAudioPermissionGranted()) {
            requestAudioPermission()
        } else {
            // Order matters: initCamera calls showRotateWarning and disableMediaButtons, which
            // need the views found here; initOthers wraps the camera opened by initCamera;
            // setupUIComponents adds that preview and reads the preferences built in initOthers.
            initVideoRotationUI()
            initCamera()
            initOthers()
            setStatusBar()
            setupUIComponents()
            setOnClickListeners()
        }
    }

    /**
     * Logoff check posted by startHandler; it has two cases, screen on and app in the background,
     * and each ends by opening LoginActivity.
     */
    var inactivityRunnable: Runnable? = null
    /**
     * Called from every onResume; each call creates a new Handler and Runnable and posts it, and
     * onPause removes it through stopHandler.
     */
    private fun startInActivityTimer() {
        handler = Handler()
        inactivityRunnable = Runnable {
            // Screen-on case: with persistent login off and no recording running, the user is sent
            // to LoginActivity; when the session was started as a launch job, that is noted in
            // preferences.
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val isScreenOn = pm.isScreenOn
            if (isScreenOn) {
                if (!mDeviceSettingPreferences!!.getAllowPersistentLogin() && !mRecording) {
                    val i = Intent(this, LoginActivity::class.java)
                    startActivity(i)
                    val isLaunchJob = mDefaultPreferences!!.getIsLaunchJob()
                    if (isLaunchJob) {
                        mDefaultPreferences!!.setDidAutomaticallyLogOffUserDueToInactivity(true)
                    }
                    Toast.makeText(applicationContext, "Logged off due to inactivity", Toast.LENGTH_SHORT).show()
                    // Stops the pending callback; the Runnable posts nothing itself, so it fires
                    // once per posting.
                    stopHandler()
                    return@Runnable
                }
            }
            // Background case: with persistent login off, LoginActivity is started and the home
            // screen is then brought up, so the app stays out of view behind the login screen;
            // this case ignores mRecording.
            if (isAppIsInBackground(this)) {
                if (!mDeviceSettingPreferences!!.getAllowPersistentLogin()) {
                    val i = Intent(this, LoginActivity::class.java)
                    startActivity(i)
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(startMain)
                    val isLaunchJob = mDefaultPreferences!!.getIsLaunchJob()
                    if (isLaunchJob) {
                        mDefaultPreferences!!.setDidAutomaticallyLogOffUserDueToInactivity(true)
                    }
                    return@Runnable
                }
            }
        }
        startHandler()
    }

    /**
     * Any touch or key press resets the two-minute countdown, and that includes touches during a
     * recording.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        stopHandler() //stop first and then start
        startHandler()
    }

    fun stopHandler() {
        handler?.removeCallbacks(inactivityRunnable!!)
    }

    fun startHandler() {
        handler?.postDelayed(inactivityRunnable!!, (5 * 24000).toLong()) //120 SECONDS: 2 MINUTES
    }

    /**
     * Counts the app as foreground when a running process with IMPORTANCE_FOREGROUND lists this
     * package; on older releases it compares the package of the top running task instead.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            // An empty process list leaves isInBackground true, so the logoff case for a
            // backgrounded app applies.
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo!!.packageName == context.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }

    /**
     * Updates the camera orientation and controls when the device rotates
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Before permissions are granted nothing has been set up, and the warning and button views
        // used below would be null.
        if (mDefaultPreferences == null) {
            return
        }
        // Only ROTATION_90 counts as the usable landscape: it turns the camera image to 0 degrees,
        // enables recording and hides the warning. ROTATION_0 turns it to 90 and ROTATION_270 to
        // 180; ROTATION_180 leaves the camera orientation as it was.
        val rotation = windowManager.defaultDisplay.rotation
        when (rotation) {
            Surface.ROTATION_0 -> {
                myCamera?.setDisplayOrientation(90)
                disableMediaButtons()
                showRotateWarning()
            }
            Surface.ROTATION_90 -> {
                myCamera?.setDisplayOrientation(0)
                enableMediaButtons()
                hideRotateWarning()
            }
            Surface.ROTATION_180 -> {
                disableMediaButtons()
                showRotateWarning()
            }
            Surface.ROTATION_270 -> {
                myCamera?.setDisplayOrientation(180)
                disableMediaButtons()
                showRotateWarning()
            }
            else -> {
                disableMediaButtons()
                showRotateWarning()
            }
        }

        /**
         * Outside landscape mode the start recording button stays disabled unless a recording is in progress.
         */
        if (windowManager.defaultDisplay.rotation != Surface.ROTATION_90) {
            showRotateWarning()
            if (!mRecording) {
                disableMediaButtons()
            } else {
                enableMediaButtons()
            }
        } else {
            hideRotateWarning()
            enableMediaButtons()
        }
    }

    /**
     * Sets Patient name and mrn labels and checks for existing files
     */
    fun initCameraView() {
        // Fills the patient labels from the stored metadata object, as "Last, First" and the MRN
        // string resource plus the MRN, then applies the same orientation rule as
        // onConfigurationChanged and shows Take Photo according to the AllowImage setting.
        if (mDefaultPreferences!!.getMetadataObject() != null) {
            val metaDataDBObject = mDefaultPreferences!!.getMetadataObject()
            mPatientNameLabel!!.text = metaDataDBObject.getPatientLastName() + ", " + metaDataDBObject.getPatientFirstName()
            mMRNLabel!!.text =
                getString(R.string.camera_activity_mrn_string) + metaDataDBObject.getPatientMrn()
        }
        // Run first so that the counter, back button and thumbnail reflect the database before the
        // button states below are applied.
        checkForExistingFiles()
        // Matches the literal strings returned by getScreenOrientation; only the landscape value
        // enables recording.
        when (getScreenOrientation(this@VideoCaptureActivity)) {
            "SCREEN_ORIENTATION_LANDSCAPE" -> {
                hideRotateWarning()
                enableMediaButtons()
            }
            "SCREEN_ORIENTATION_REVERSE_LANDSCAPE" -> {
                showRotateWarning()
                disableMediaButtons()
            }
            "SCREEN_ORIENTATION_PORTRAIT" -> {
                showRotateWarning()
                disableMediaButtons()
            }
            "SCREEN_ORIENTATION_REVERSE_PORTRAIT" -> {
                showRotateWarning()
                disableMediaButtons()
            }
        }
        when (mDeviceSettingPreferences!!.getAllowImage()) {
            false -> {
                mTakePhotoButton!!.visibility = View.INVISIBLE
            }
            else -> {
                mTakePhotoButton!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Until a first-run grant, onRequestPermissionsResult has not set up the views and preferences
        if (mDefaultPreferences == null) {
            return
        }
        // onPause released the camera: open it again into a new preview
        if (myCamera == null) {
            initCamera()
            mVideoCameraSurfaceView = VideoCameraPreview(this, myCamera)
            myCameraPreview!!.addView(mVideoCameraSurfaceView)
        }
        // With no copy running, hides any copy overlay left over from before; this also re-enables
        // every control, and initCameraView or onConfigurationChanged then reapplies the
        // orientation rule to the record button.
        if (coroutineJob == null) {
            hideCopyingImportedVideoLayout()
        }
        // A path parked by onActivityResult means a picked video is waiting; it is copied only
        // when no copy is already running.
        val importedVideoFile = mDefaultPreferences!!.getUserImportedVideoFile()
        if (!importedVideoFile.isNullOrEmpty() && coroutineJob == null) {
            val importedVideoFileObj = File(importedVideoFile)
            val fileSizeAsMegaBytes = getFileSizeMegaBytes(importedVideoFileObj)
            // Size check before copying: for example a 300 MB file with 800 MB already in the
            // session gives 1100, which is compared against Constants.CONST_1000MB; if it is too
            // large the parked path is cleared so the import is not retried.
            if (fileSizeAsMegaBytes + mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes() > Constants.CONST_1000MB) {
                mDefaultPreferences!!.setUserImportedVideoFile(null)
                showMediaFilesExceed1GBAlert()
                coroutineJob = null
                hideCopyingImportedVideoLayout()
                initCameraView()
                return
            }
            // The Job both marks a copy as running and is the parent of the IO coroutine; UI
            // changes are switched to Main, and initCameraView runs on Main after the copy so that
            // the new item shows in the counter and thumbnail.
            coroutineJob = Job()
            coroutineJob!!.also {
                CoroutineScope(Dispatchers.IO + it).launch {
                    withContext(Dispatchers.Main) {
                        resumeShowCopyingLayout()
                    }
                    // Reread from preferences inside the coroutine;
                    // copyImportedVideoFileToInternalStorage clears the stored path as its first
                    // step.
                    val importedVideoFile = mDefaultPreferences!!.getUserImportedVideoFile()
                    copyImportedVideoFileToInternalStorage(importedVideoFile)
                    launch(Dispatchers.Main) {
                        initCameraView()
                    }
                }
            }
        } else {
            resumePermissionsAndInitCamera(CoroutineScope(Dispatchers.Main))
        }
        // Restarts the inactivity countdown that onPause stopped.
        startInActivityTimer()
        // Set by onActivityResult when saving an imported photo fails; the alert is shown once
        // after the restart and the flag is then cleared.
        when (mDefaultPreferences!!.getDidUserImportedLargeFileError()) {
            true -> {
                showErrorImportingPhotoAlert()
                mDefaultPreferences!!.setDidUserImportLargeFileAttempt(false)
            }
        }
    }

    /**
     * The back key is not passed to the superclass; leaving this screen goes through the Back,
     * Next or preview controls.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> //your action here
                false
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Shows rotate device warning
     */
    private fun showRotateWarning() {
        mRotateDeviceWarningTextView!!.visibility = View.VISIBLE
    }

    /**
     * Hides rotate device warning
     */
    private fun hideRotateWarning() {
        mRotateDeviceWarningTextView!!.visibility = View.INVISIBLE
    }

    /**
     * Checks for existing files and if there are any, then they will be
     * loaded into the file preview area
     *
     *
     * It also populates a member variable size from existing files
     * and shows/hides the back button and media counter
     */
    private fun checkForExistingFiles() {

        // Reads all media records for the current job and rebuilds the counter, thumbnail, back
        // button, last-item reference and overlay bitmap from them.
        val jobManager = PACSScanMobileApp.getJobManager()
        val localMediaFiles =
            jobManager.getMediaObjects(mDefaultPreferences!!.getCurrentJobID())
        //If count exists, set media counter member variable and update screen
        if (localMediaFiles != null && localMediaFiles.size > 0) {
            mMediaCounterTextView!!.text = localMediaFiles.size.toString()
            mMediaCounterNumber = localMediaFiles.size
            // Each item replaces the thumbnail in turn, so the last item in the list is what stays
            // shown. JPEG items decode their modified bytes when present and their original bytes
            // otherwise; other types decode their stored thumbnail.
            for (`object` in localMediaFiles) {
                //Populate thumbnail preview if this is an image
                var bitmap:Bitmap?
                if (`object`.getMimeType() == "jpg") {
                        bitmap =
                        if (`object`.getModifiedImageBytes() != null) {
                            `object`.getModifiedImageBytes()
                                .let { BitmapFactory.decodeByteArray(it, 0, `object`.getModifiedImageBytes().size) }
                        } else `object`.getOriginalImageBytes().let {
                            BitmapFactory.decodeByteArray(
                                it,
                                0,
                                `object`.getOriginalImageBytes().size
                            )
                        }
                } else {
                    val byte = `object`.getThumbnail()
                    bitmap = BitmapFactory.decodeByteArray(byte, 0, byte.size)
                }
                mPreviewImageView!!.setImageBitmap(bitmap)
                mPreviewImageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
            }
            //get the latest object for the preview click
            if (localMediaFiles.size > 0 ) {
                // The newest item is the last in the list; a tap on the thumbnail opens this one.
                lastCapturedMediaObject = localMediaFiles[localMediaFiles.size-1]
            }
        } else {
            mMediaCounterNumber = 0
            mMediaCounterTextView!!.text = "0"
        }
        // Once the job holds any media, Back is hidden and the counter shown, so the user leaves
        // through Next instead.
        if (localMediaFiles != null && localMediaFiles.size >= 1) {
            mBackButton!!.visibility = View.INVISIBLE
            mMediaCounterTextView!!.visibility = View.VISIBLE
        } else {
            mBackButton!!.visibility = View.VISIBLE
            mMediaCounterTextView!!.visibility = View.INVISIBLE
        }
        // A video has no image bytes, so the overlay bitmap is cleared for an MP4; the MIME test
        // ignores case, unlike the "jpg" test in the loop above.
        if (localMediaFiles != null && localMediaFiles.size > 0) {
            val mediaDBObject = localMediaFiles[localMediaFiles.size - 1]
            mPreviouslyCapturedBitmap = if (mediaDBObject.getMimeType().equals("MP4", ignoreCase = true)) {
                null
            } else {
                BitmapFactory.decodeByteArray(
                    mediaDBObject.getOriginalImageBytes(),
                    0,
                    mediaDBObject.getOriginalImageBytes().size
                )
            }
        }
    }

    /**
     * While an import copy is running the call does nothing, so orientation changes during a copy
     * cannot re-enable recording.
     */
    private fun enableMediaButtons() {
        when {
            coroutineJob != null -> {
            }
            else -> {
                mStartRecordingButton!!.isEnabled = true
            }
        }
    }

    private fun disableMediaButtons() {
        mStartRecordingButton!!.isEnabled = false
    }

    /**
     * Makes the status bar on the Application black
     */
    private fun setStatusBar() {
        // Colours the status bar only on Lollipop and later, where Window.setStatusBarColor
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }
    }

    /**
     * Builds the preview around the camera that initCamera just opened, then creates the
     * preference and alert helpers that nearly every other method dereferences with !!.
     */
    private fun initOthers(){

        //custom videoCameraSurface
        mVideoCameraSurfaceView =  VideoCameraPreview(this, myCamera)
        // Init SharedPreferences Objects
        mDefaultPreferences = DefaultPreferences(this)
        mDeviceSettingPreferences = DeviceSettingsPreferences(this)
        mStandardDevicePreferences =  StandardDevicePreferences(this)
        mAlertManager = AlertManager(this)
        mDeviceSettingPreferences = DeviceSettingsPreferences(this)

    }

    /** Enables recording & preview label */
    private fun enableRecordingLabels() {
        // Shows the recording indicators and hides the controls that must not be used while
        // recording; stopMediaRecorder reverses this.
        mBlinkingRecordingIcon!!.visibility = View.VISIBLE
        mRecordingLabel!!.visibility = View.VISIBLE
        mVideoChronometer!!.visibility = View.VISIBLE
        mTakePhotoButton!!.visibility = View.INVISIBLE
        mImportMediaButton!!.visibility = View.INVISIBLE
        mBackButton!!.visibility = View.INVISIBLE
    }

    /*                     Video Region                        */
    /**
     * Initialize Video Specific UI Controls
     **/
    private fun initVideoRotationUI() { //Warning textView from findViewById
        // Finds only the two views that initCamera touches, so that initCamera can run before the
        // rest of the layout is wired.
        mStartRecordingButton = findViewById<View>(R.id.activity_video_capture_record_button) as Button
        mRotateDeviceWarningTextView =
            findViewById<View>(R.id.video_capture_activity_landscape_mode_prompt_textview) as TextView
    }

    /**
     * Finds the remaining views, adds the preview made in initOthers to the frame layout, and
     * applies the import and microphone settings; it must run after initOthers.
     */
    private fun setupUIComponents() {
        mDecryptionSpinner =
            findViewById<View>(R.id.video_capture_activity_spinner) as ProgressBar

        myCameraPreview = findViewById<View>(R.id.videoview) as FrameLayout
        myCameraPreview!!.addView(mVideoCameraSurfaceView)
        mBlinkingRecordingIcon =
            findViewById<View>(R.id.activity_video_capture_blinking_icon) as Button
        mRecordingLabel =
            findViewById<View>(R.id.activity_video_capture_recording_label) as TextView

        // Init ui controls

        mImportMediaButton =
            findViewById<View>(R.id.activity_video_capture_import_media_button) as Button
        mApplicationUtility = ApplicationUtility(this)
        mTakePhotoButton =
            findViewById<View>(R.id.activity_video_capture_take_photo_button) as Button
        mNextButton = findViewById<View>(R.id.video_capture_activity_next_button) as TextView
        mVideoChronometer = findViewById<View>(R.id.chronometer) as Chronometer
        mPreviewImageView =
            findViewById<View>(R.id.video_activity_preview_image_view) as ImageView
        mMediaCounterTextView =
            findViewById<View>(R.id.video_activity_media_counter) as TextView
        mPatientNameLabel =
            findViewById<View>(R.id.video_capture_activity_patient_name_label) as TextView
        mMRNLabel = findViewById<View>(R.id.video_capture_activity_mrn_label) as TextView
        mMuteButton =
            findViewById<View>(R.id.video_capture_activity_mute_imageview) as ImageView
        mBackButton = findViewById<View>(R.id.video_capture_activity_back_button) as Button
        mDecryptingVideoLabel = findViewById<View>(R.id.video_capture_activity_decrypting_video_label) as TextView
        mMediaPreviewConstraintLayout = findViewById<View>(R.id.video_capture_activity_media_preview_overlay) as ConstraintLayout
        mMediaPreviewImageView = findViewById<View>(R.id.video_capture_activity_media_preview_overlay_image_view) as ImageView
        mMediaOverlayCloseButton = findViewById<View>(R.id.video_capture_activity_media_preview_overlay_close_button) as ImageView
        mAudioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mCopyingImportedVideoConstraintLayout = findViewById<View>(R.id.activity_video_capture_copying_imported_video_constraint_layout) as ConstraintLayout
        mCopyingImportedVideoTextView = findViewById<View>(R.id.activity_video_capture_copying_imported_video_text_view) as TextView
        mCopyingImportedVideoProgressBar = findViewById<View>(R.id.activity_video_capture_copying_imported_video_progress_bar) as ProgressBar

        //Hide Take Photo Button on Lollipop and older
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            mTakePhotoButton!!.visibility = View.INVISIBLE
        }

        //Hide Import Media Button If Turned off in Config.
        when (mDeviceSettingPreferences!!.getAllowCameraImport()) {
            true -> {
                mImportMediaButton!!.visibility = View.VISIBLE
            }
            else -> {
                mImportMediaButton!!.visibility = View.INVISIBLE
            }
        }
        // Applies the saved mute choice to the system microphone so that it carries over between
        // visits; the mute button's listener keeps the preference and the AudioManager in step.
        when (mDefaultPreferences!!.getIsMicrophoneMuted()) {
            true -> {
                mMuteButton!!.setImageResource(R.drawable.microphone_off_icon)
                mAudioManager!!.isMicrophoneMute = true
            }
            else -> {
                mAudioManager!!.isMicrophoneMute = false
                mMuteButton!!.setImageResource(R.drawable.microphone_on_icon)
            }
        }
    }

    /**
     * Determine the current screen orientation
     *
     * @param context The application context
     * @return Current screen orientation
     */
    fun getScreenOrientation(context: Context): String {
        // Maps the display rotation to a label; every rotation not listed, including ROTATION_270,
        // becomes "SCREEN_ORIENTATION_REVERSE_LANDSCAPE".
        return when ((context.getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay
            .orientation) {
            Surface.ROTATION_0 -> "SCREEN_ORIENTATION_PORTRAIT"
            Surface.ROTATION_90 -> "SCREEN_ORIENTATION_LANDSCAPE"
            Surface.ROTATION_180 -> "SCREEN_ORIENTATION_REVERSE_PORTRAIT"
            else -> "SCREEN_ORIENTATION_REVERSE_LANDSCAPE"
        }
    }

    /**
     * Configures a new MediaRecorder in the order the API requires: camera unlocked and attached,
     * then audio and video sources, then a CamcorderProfile, then output file and limits, then
     * preview surface, and finally prepare. It returns false when the folder cannot be created or
     * prepare throws.
     */
    private fun prepareMediaRecorder(): Boolean {
        // Opens a new camera instance; the record button's listener released the preview camera
        // just before calling this.
        myCamera = getCameraInstance()
        mMediaRecorder = MediaRecorder()
        mMediaRecorder!!.setOnInfoListener(this)

        // Unlocked so the recorder process can use the camera; releaseMediaRecorder locks it again
        // afterwards.
        myCamera!!.unlock()

        mMediaRecorder!!.setCamera(myCamera)

        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)

        mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)


        // "LOW" selects 480P; "HIGH" selects 1080P, or 2160P when 4K is enabled and the device has
        // that profile; any other value selects 720P.
        when(mDeviceSettingPreferences!!.getVideoQuality()) {
            "LOW" -> {
                //480P
                mMediaRecorder!!.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P))
            }
            "HIGH" -> {
                //1080P, or 2160P if 4k is enabled
                val use4kVideo = mDeviceSettingPreferences!!.get4kVideoEnabled()
                //This preference turns on 2160P instead of 1080P
                if (use4kVideo) {

                    //This checks if device supports 4k recording!
                    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
                            mMediaRecorder!!.setProfile(
                                CamcorderProfile.get(
                                    CamcorderProfile.QUALITY_2160P
                                )
                            )
                    } else {
                            mMediaRecorder!!.setProfile(
                                CamcorderProfile.get(
                                    CamcorderProfile.QUALITY_1080P
                                )
                            )
                    }
                } else {
                        mMediaRecorder!!.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_1080P))
                }
            }
            else -> {
                //720P
                mMediaRecorder!!.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P))
            }
        }
        // Formats the current time and parses it back, which gives the same epoch milliseconds;
        // utcToLocal then shifts them by the zone offset. With an offset of +2 h,
        // 1,700,000,000,000 becomes 1,700,007,200,000, which names the folder and the file.
        val crunchifyFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        crunchifyFormat.timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone())
        val datetimeUTCFormatRightNow = crunchifyFormat.format(Date())
        var parsedCrunchifyTimeFormat: Date? = null
        try {
            parsedCrunchifyTimeFormat = crunchifyFormat.parse(datetimeUTCFormatRightNow)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val utcTimeInMillis = parsedCrunchifyTimeFormat!!.time
        val localTimeInMillis = utcToLocal(utcTimeInMillis)
        val fileName = "$localTimeInMillis.mp4"
        mDateForCurrentFile = localTimeInMillis.toString()
        val fileNameID = localTimeInMillis.toString()
        // Each recording gets its own folder:
        // <filesDir>/PSM_Job_Media/<jobID>/<millis>/<millis>.mp4.
        val file =
            File(internalFileDir.toString() + File.separator + fileNameID + File.separator)
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d("PhotoHandler", "Can't create directory to save image.")
                Toast.makeText(
                    this,
                    "Can't create directory to save image.",
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
        }
        val mediaFile =
            file.path + File.separator + fileName
        mCurrentFilename = mediaFile
        mMediaRecorder!!.setOutputFile(mediaFile)
        // The setting is in seconds and becomes milliseconds by appending "000": a setting of 90
        // gives "90000", which is 90,000 ms.
        val tempMillis = mDeviceSettingPreferences!!.getMaxVideoLength().toString() + "000"
        val maxVideoLengthAsMillis = tempMillis.toInt() //In milliseconds
        mDeviceSettingPreferences!!.getVideoFrameRate()
        mMediaRecorder!!.setMaxDuration(maxVideoLengthAsMillis)
        // The size limit is 1,048,576,000 bytes less what the session has already used: with 200
        // MB used, 1,048,576,000 − 209,715,200 = 838,860,800 bytes, after which onInfo reports
        // MAX_FILESIZE_REACHED.
        val megaBytes = mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes()
        val bytes = megaBytes * 1024 * 1024
        val max_allowed_file_size_temp: Long = 1048576000
        val max_allowed_file_size = max_allowed_file_size_temp - bytes
        val absFileSize = abs(max_allowed_file_size)
        mMediaRecorder!!.setMaxFileSize(absFileSize)
        // The recorder draws into the same surface as the on-screen preview.
        mMediaRecorder!!.setPreviewDisplay(mVideoCameraSurfaceView!!.holder.surface)
        // On failure releaseMediaRecorder resets the recorder, nulls it and locks the camera
        // again, so the next attempt builds a new one.
        return try {
            mMediaRecorder!!.prepare()
            true
        } catch (e: IllegalStateException) {
            releaseMediaRecorder()
            false
        } catch (e: IOException) {
            releaseMediaRecorder()
            false
        }
    }

    /**
     * Saves the recorded video
     */
    private fun saveEncryptVideoFile(
        filePath: String?,
        fileName: String?,
        isImported: Boolean,
        orientation: Int
    ) {
        // Turns a finished recording into a job item: takes a thumbnail from the video, updates
        // the counter and thumbnail, stores an MP4 MediaDBObject with empty image arrays and a
        // JPEG thumbnail, adds the file's size to the session total and reapplies the orientation
        // rule.
        val mFileName = "$fileName.mp4"
        val jobManager = PACSScanMobileApp.getJobManager()
        val localMediaFiles =
            jobManager.getMediaObjects(mDefaultPreferences!!.getCurrentJobID())
        // The new item's order is the database count plus one; for example three stored items make
        // this item order 4.
        val order =
            if (localMediaFiles != null && localMediaFiles.size > 0) localMediaFiles.size else 0
        val file = File(filePath)
        // Taken from the first frame at MINI_KIND size; if the frame cannot be read this is null
        // and the !! dereferences below throw.
        var bitmap = ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Images.Thumbnails.MINI_KIND)
        if (isTablet()) {
            val matrix = Matrix()
            matrix.postRotate(0f)
            val backBitmap = Bitmap.createScaledBitmap(bitmap!!, bitmap.width, bitmap.height, true)
            bitmap = Bitmap.createBitmap(backBitmap, 0, 0, backBitmap.width, backBitmap.height, matrix, true)
        }
        mPreviewImageView!!.setImageBitmap(bitmap)
        // The in-memory counter grows here, but the job's stored counters are written only in
        // onPause or on Next.
        mMediaCounterNumber++
        mMediaCounterTextView!!.text = "" + mMediaCounterNumber
        var byteArray = ByteArray(0)
        AsyncTask.execute(Runnable {})
        val bos = ByteArrayOutputStream()
        // JPEG at quality 100 is the format the thumbnail bytes are stored in;
        // checkForExistingFiles decodes them for non-JPEG items.
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        byteArray = bos.toByteArray()
        val originalImageData = ByteArray(0)
        // The record keeps the file path and "<millis>.mp4" as its name with MIME "MP4"; the flag
        // argument is false here, while imported media pass true.
        val mobject = MediaDBObject(
            mDefaultPreferences!!.getCurrentJobID(),
            file.path,
            mFileName,
            "MP4",
            order + 1,
            "",
            "",
            originalImageData,
            originalImageData,
            0,
            false,
            "",
            "",
            "",
            originalImageData
        )
        mobject.setIsSent(false)
        mobject.setThumbnail(byteArray)
        PACSScanMobileApp.getJobManager().addJobMedia(mobject)

        //Update last captured file object
        lastCapturedMediaObject = mobject

        //update current capture session to include current videos size in case user opens camera again
        val fileSizeMegaBytes = getFileSizeMegaBytes(file)
        // The file size is truncated to whole megabytes before it is added: 12.9 MB adds 12, so
        // the session total can run slightly below the real size.
        mDefaultPreferences!!.setCurrentCaptureSessionTotalMegaBytes(
            mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes() +
                    fileSizeMegaBytes.toInt()
        )
        Toast.makeText(applicationContext, "Video Saved", Toast.LENGTH_SHORT).show()
        //In portrait mode the start recording button is disabled
        // until the user re-orients the phone back to landscape mode
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRotateDeviceWarningTextView!!.visibility = View.VISIBLE
            disableMediaButtons()
        } else {
            mRotateDeviceWarningTextView!!.visibility = View.INVISIBLE
            enableMediaButtons()
        }
        // Next shows once something has been saved; it was hidden when recording started.
        mNextButton!!.visibility = View.VISIBLE
        mNextButton!!.isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        // Permissions were not granted yet, so there is nothing to release or save.
        if (mDefaultPreferences == null) {
            return
        }
        when {
            // When the user leaves by some other way than the photo, import, preview or back
            // controls or a permission prompt, and persistent login is on, MediaCollectionActivity
            // is started so it is what they return to.
            !(mTakePhotoClicked || mImportVideoClicked) && !videoPlaybackClicked && !mBackButtonClicked -> {
                if (!mRequestPermissionCalled) {
                    when (mDeviceSettingPreferences!!.getAllowPersistentLogin()) {
                        true -> {
                            startActivity(
                                Intent(
                                    this,
                                    MediaCollectionActivity::class.java
                                )
                            )
                        }
                    }
                }
            }
        }
        // Stops the logoff countdown while away; onResume starts a new one.
        stopHandler()
        // Frees the camera for the photo screen and other apps unless it is recording; onResume opens it again
        if (!mRecording) {
            myCameraPreview!!.removeView(mVideoCameraSurfaceView)
            releaseMediaRecorder()
            releaseCamera()
        }
        // Writes the in-memory media count to the job; the other two arguments are passed as -1.
        val jobManager = PACSScanMobileApp.getJobManager()
        jobManager.updateJobMediaCounters(
            mDefaultPreferences!!.getCurrentJobID(),
            mMediaCounterNumber,
            -1,
            -1
        )
    }

    /**
     * Releases the recorder before the camera, because releaseMediaRecorder locks the camera and
     * therefore needs it still open.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseMediaRecorder()
        releaseCamera()
        stopHandler()
    }

    /**
     * Release Media Recorder
     */
    private fun releaseMediaRecorder() {
        // Does nothing when no recorder exists. Otherwise it resets and releases the recorder and
        // locks the camera again, which requires myCamera to be non-null at that point.
        if (mMediaRecorder != null) {
            mMediaRecorder!!.reset() // clear recorder configuration
            mMediaRecorder!!.release() // release the recorder object
            mMediaRecorder = null
            myCamera!!.lock() // lock camera for later use
        }
    }

    /**
     * Release Camera
     */
    private fun releaseCamera() {
        // Releasing frees the device camera for other screens and apps; a null reference
        // afterwards is what onResume checks to reopen it.
        if (myCamera != null) {
            myCamera!!.release() //release cam.
            myCamera = null //Set cam = null;
        }
    }

    /**
     * Shows an alert that the number of MAX resolution images
     * allowed for this job has been reached
     */
    private fun showExceedNumberOfMaxResImagesAlert() {
        // Shown from onActivityResult when a low-RAM device has reached ten MAX-quality images in
        // the job.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention")
        builder.setMessage("Reached number of MAX resolution images that can be captured for this job.")
        builder.setNegativeButton("Ok") { dialog, which -> }
        builder.show()
    }

    /**
     * Handles the gallery picker. A video path is parked for onResume to copy. A photo is rotated,
     * checked against the size cap and saved right here. In every other case, cancellation
     * included, the activity restarts itself at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Records that the picker was dismissed in any case, whatever the result.
        mDefaultPreferences!!.setUserDismissedMediaImportScreen(true)
        DBResult()
        if (resultCode == Activity.RESULT_OK) {
            val mime = contentResolver.getType(data!!.data!!)
            if (mime!!.toLowerCase().contains("video")) {
                // For a video nothing is saved yet: the path is stored and the method returns
                // without restarting, so the onResume that follows starts the copy.
                val selectedVideoPath = getSelectedVideoPath(data.data)
                mDefaultPreferences!!.setUserImportedVideoFile(selectedVideoPath)
                return
                //Import Image
            } else if (mime.toLowerCase().contains("image")) {
                try {
                    // On devices under 5 GB RAM with MAX photo quality, a job is limited to ten
                    // images; at ten or more the import is refused before decoding.
                    if ((mDeviceSettingPreferences!!.getPhotoQuality() == "MAX")) {
                        if (mDefaultPreferences!!.getIsDeviceRamLessThan5GB()) {
                            if (mDefaultPreferences!!.getNumberOfMaxResImagesInCurrentJob() >= 10) {
                                showExceedNumberOfMaxResImagesAlert()
                                return
                            }
                        }
                    }
                    val uri = data.data
                    // Degrees from the MediaStore orientation column, for example 90; the image is
                    // rotated by that amount before it is stored.
                    val orientation = getImageInfo(this, uri)
                    var image =
                        BitmapFactory.decodeStream(contentResolver.openInputStream(uri!!))
                    // The phone and tablet branches apply the same rotation by orientation, so the
                    // stored image is upright on both.
                    if (!isTablet()) {
                        val matrix = Matrix()
                        matrix.postRotate(orientation.toFloat())
                        val backBitmap =
                            Bitmap.createScaledBitmap(image, image.width, image.height, true)
                        image = Bitmap.createBitmap(
                            backBitmap,
                            0,
                            0,
                            backBitmap.width,
                            backBitmap.height,
                            matrix,
                            true
                        )
                    }
                    if (isTablet()) {
                        val matrix = Matrix()
                        matrix.postRotate(orientation.toFloat())
                        val backBitmap =
                            Bitmap.createScaledBitmap(image, image.width, image.height, true)
                        image = Bitmap.createBitmap(
                            backBitmap,
                            0,
                            0,
                            backBitmap.width,
                            backBitmap.height,
                            matrix,
                            true
                        )
                    }
                    // Re-encoded as JPEG at quality 100; the size of these bytes, not the picked
                    // file's size, is what counts against the cap.
                    val originalImageByteStream = ByteArrayOutputStream()
                    image.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        originalImageByteStream
                    )
                    // For example 3,145,728 bytes give 3.0 MB, which with 998 MB already in the
                    // session gives 1001 and is compared against Constants.CONST_1000MB.
                    val fileSizeInMB: Double =
                        bytesToMB(originalImageByteStream.toByteArray().size.toDouble())
                    val maxFileSize = Constants.CONST_1000MB
                    if (fileSizeInMB + mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes() > maxFileSize) {
                        showMediaFilesExceed1GBAlert()
                        return
                    }

                    //Update total megabyte size
                    mDefaultPreferences!!.setCurrentCaptureSessionTotalMegaBytes(
                        mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes() +
                                fileSizeInMB.toInt()
                    )
                    val byteArray = originalImageByteStream.toByteArray()
                    // "<millis>.jpg" serves as both file path and name; the image lives only as
                    // bytes inside the record, with no file on disk.
                    val timestamp = getDateInMillis() + ".jpg"
                    // Order here is the in-memory counter plus one, while recorded videos use the
                    // database count plus one; the bytes are passed as original and as last
                    // argument, with null in the second image slot.
                    val mobject = MediaDBObject(
                        mDefaultPreferences!!.getCurrentJobID(),
                        timestamp,
                        timestamp,
                        "jpg",
                        mMediaCounterNumber + 1,
                        "",
                        "",
                        byteArray,
                        null,
                        orientation,
                        true,
                        "",
                        "",
                        "",
                        byteArray
                    )
                    mobject.setFilePath(timestamp)
                    mobject.setIsSent(false)
                    val savedImagePath = PACSScanMobileApp.getJobManager().addJobMedia(mobject)
                    mPreviewImageView!!.setImageBitmap(image)
                    // When the database rejects the record, the screen restarts and the large-file
                    // flag makes onResume show the "smaller photo" alert.
                    if (!savedImagePath.isSuccessful()) {
                        finish()
                        overridePendingTransition(0, 0)
                        startActivity(
                            intent
                        )
                        overridePendingTransition(0, 0)
                        mDefaultPreferences!!.setDidUserImportLargeFileAttempt(true)
                        return
                    }

                    /** Perform This After Successful Saved Image && Only if device is < 5GB RAM*/
                    if (mDefaultPreferences!!.getIsDeviceRamLessThan5GB()) {
                        // The MAX-quality image count grows only after a save succeeded, so a
                        // failed import does not use up one of the ten.
                        val photoQuality = mDeviceSettingPreferences!!.getPhotoQuality()
                        when {
                            photoQuality == "MAX" -> {
                                val numberOfMaxResImagesInCurrJob =
                                    mDefaultPreferences!!.getNumberOfMaxResImagesInCurrentJob()
                                val updateValue = numberOfMaxResImagesInCurrJob + 1
                                mDefaultPreferences!!.setNumberOfMaxResImagesInCurrentJob(
                                    updateValue
                                )
                            }
                        }
                    }

                    mPreviewImageView!!.setImageBitmap(image)
                    mMediaCounterNumber++
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        // Restarts the activity without animation so that checkForExistingFiles reloads the new
        // item; the same path runs after a cancelled pick.
        finish()
        overridePendingTransition(0, 0)
        startActivity(
            intent
        )
        overridePendingTransition(0, 0)
    }

    private fun showErrorImportingPhotoAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention")
        builder.setMessage("Please try importing a smaller photo")
        builder.setNegativeButton("Ok") { dialog, which -> }
        builder.show()
    }

    /**
     * Binary megabytes: 1,048,576 bytes give 1.0.
     */
    private fun bytesToMB(bytes: Double): Double {
        return bytes / (1024 * 1024)
    }

    /**
     * Copies a video into <job folder>/<millis>/<millis>.mp4 in 1 KB chunks, saves it through
     * saveEncryptVideoFile and finishes the activity. It returns true only when the source exists
     * and the copy and save finish without IOException.
     */
    fun copyFileToInternalStorage(
        originalFileSelectedByTheUser: File,
        isImported: Boolean,
        rotation: Int
    ): Boolean {
        var success = false
        val directory = internalFileDir
        val crunchifyFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        crunchifyFormat.timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone())
        val datetimeUTCFormatRightNow = crunchifyFormat.format(Date())
        var parsedCrunchifyTimeFormat: Date? = null
        try {
            parsedCrunchifyTimeFormat = crunchifyFormat.parse(datetimeUTCFormatRightNow)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val utcTimeInMillis = parsedCrunchifyTimeFormat!!.time
        val localTimeInMillis = utcToLocal(utcTimeInMillis)
        val fileName = "$localTimeInMillis.mp4"
        val fileNameID = localTimeInMillis.toString()
        val mediaFile =
            directory.path + File.separator + fileNameID + File.separator + fileName
        val file =
            File(directory.path + File.separator + fileNameID)
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.d("PhotoHandler", "Can't create directory to save image.")
                Toast.makeText(
                    this,
                    "Can't create directory to save image.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        val destFile = File(mediaFile)
        try {
            if (originalFileSelectedByTheUser.exists()) {
                val `in`: InputStream = FileInputStream(originalFileSelectedByTheUser)
                val out: OutputStream = FileOutputStream(destFile)

                // Transfer bytes from in to out
                val buf = ByteArray(1024)
                var len: Int
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
                `in`.close()
                out.close()

                //Add file to proper encrypt folders
                saveEncryptVideoFile(
                    destFile.path,
                    localTimeInMillis.toString(),
                    isImported,
                    rotation
                )

                //End of activity after saving the video file
                this.finish()
                success = true
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return success
    }

    /**
     * Treats a display whose diagonal is 6.5 inches or more as a tablet. For example 1080×2340 px
     * at 400 dpi is 2.7 × 5.85 in, a diagonal of about 6.44, so not a tablet.
     */
    fun isTablet(): Boolean {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val yInches = dm.heightPixels / dm.ydpi
        val xInches = dm.widthPixels / dm.xdpi
        val diagonalInches = sqrt((xInches * xInches + yInches * yInches).toDouble())
        return diagonalInches >= 6.5
    }

    /**
     * Reads the file path from the MediaStore DATA column of the picked URI; returns null when the
     * query gives no cursor.
     */
    private fun getSelectedVideoPath(selectedVideo: Uri?): String? {
        val filePath: String?
        val filePathColumn = arrayOf(MediaStore.Video.Media.DATA)
        val cursor = contentResolver.query(selectedVideo!!, filePathColumn, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            filePath = cursor.getString(columnIndex)
            cursor.getBlob(columnIndex)
            cursor.close()
            return filePath
        }
        return null
    }

    /**
     * Recomputed on every access from the current job ID, so a change of job in preferences
     * changes the folder.
     */
    private val internalFileDir: File
        private get() {
            return File(
                filesDir,
                "/PSM_Job_Media/" + mDefaultPreferences!!.getCurrentJobID()
            )
        }

    /**
     * Both hard limits, duration from the max-length setting and size from the remaining session
     * space, show an alert and then stop and save the recording as if the user had tapped stop.
     */
    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        when (what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                mAlertManager!!.createStandardAlert("Attention", "Reached Max Recording", "OK", "")
                Log.v("VIDEOCAPTURE", "Maximum Duration Reached")
                stopMediaRecorder()
            }
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                mAlertManager!!.createStandardAlert("Attention", "Reached max file size limit of 1GB", "OK", "")
                Log.v("VIDEOCAPTURE", "Maximum File Reached")
                stopMediaRecorder()
            }
            // Only a warning; recording continues until the size limit itself is reached.
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING -> {
                Toast.makeText(this, "Approaching 1GB Limit.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Stop must come before releaseMediaRecorder, which resets and releases the recorder and locks
     * the camera. The file is then saved, controls come back according to the settings, and the
     * inactivity countdown restarts.
     */
    private fun stopMediaRecorder() {
        mMediaRecorder!!.stop()
        mRecordingLabel!!.visibility = View.INVISIBLE
        mBlinkingRecordingIcon!!.clearAnimation()
        releaseMediaRecorder()
        mBlinkingRecordingIcon!!.visibility = View.INVISIBLE
        mVideoChronometer!!.visibility = View.INVISIBLE
        mStartRecordingButton!!.setBackgroundResource(R.drawable.capture_image_icon)
        mVideoChronometer!!.stop()
        saveEncryptVideoFile(mCurrentFilename, mDateForCurrentFile, false, 0)
        //Show or hide Import Media Button per Config.
        when (mDeviceSettingPreferences!!.getAllowCameraImport()) {
            true -> {
                mImportMediaButton!!.visibility = View.VISIBLE
            }
            else -> {
                mImportMediaButton!!.visibility = View.INVISIBLE
            }
        }
        when (mDeviceSettingPreferences!!.getAllowImage()) {
            true -> {
                mTakePhotoButton!!.visibility = View.VISIBLE
            }
            else -> {
                mTakePhotoButton!!.visibility = View.INVISIBLE
            }
        }
        mRecording = false
        mDefaultPreferences!!.setIsDeviceRecordingVideo(false)
        mMediaCounterTextView!!.visibility = View.VISIBLE
        mBackButton!!.visibility = View.INVISIBLE
        stopHandler() //stop first and then start
        startHandler() //back onto using the applications after stopping the mediarecorder video recording
    }

    /**
     * For a video the bitmap is null, but the preview listener opens the overlay only for JPEG
     * items.
     */
    private fun showMediaPreviewOverlay() {
        mMediaPreviewConstraintLayout!!.visibility = View.VISIBLE
        mMediaPreviewImageView!!.setImageBitmap(mPreviouslyCapturedBitmap)
    }

    private fun hideMediaPreviewOverlay() {
        mMediaPreviewConstraintLayout!!.visibility = View.INVISIBLE
    }

    /**
     * Shows the decrypting spinner and label and blocks navigation, import, photo and preview
     * taps; disableVideoDecryptionUI undoes each of these.
     */
    private fun enableVideoDecryptionUI() {
        mDecryptionSpinner!!.visibility = View.VISIBLE
        mNextButton!!.isEnabled = false
        mImportMediaButton!!.isEnabled = false
        mTakePhotoButton!!.isEnabled = false
        mPreviewImageView!!.isEnabled = false
        mDecryptingVideoLabel!!.visibility = View.VISIBLE
    }

    private fun disableVideoDecryptionUI() {
        mDecryptionSpinner!!.visibility = View.INVISIBLE
        mNextButton!!.isEnabled = true
        mImportMediaButton!!.isEnabled = true
        mTakePhotoButton!!.isEnabled = true
        mPreviewImageView!!.isEnabled = true
        mDecryptingVideoLabel!!.visibility = View.INVISIBLE
    }

    /**
     * Wires every control; it runs last in setup because the listeners dereference views and
     * preferences made earlier.
     */
    private fun setOnClickListeners() {
        mMediaOverlayCloseButton!!.setOnClickListener { hideMediaPreviewOverlay() }
        mBackButton!!.setOnClickListener {
            // Flag set so the coming onPause does not also start MediaCollectionActivity.
            mBackButtonClicked = true
            val videoCaptureIntent = Intent(this@VideoCaptureActivity, MainActivity::class.java)
            videoCaptureIntent.putExtra("PatientEdit", "patientEdit")
            videoCaptureIntent.putExtra("sourceActivity", "VideoCaptureActivity")
            startActivity(videoCaptureIntent)
        }
        // Images show in the in-screen overlay; videos open the playback screen with the file
        // path, and this activity finishes.
        mPreviewImageView!!.setOnClickListener {
            //Until the job has media there is nothing to preview
            if (lastCapturedMediaObject == null) return@setOnClickListener
            //If last captured media file is an image, display preview overlay

            if (lastCapturedMediaObject!!.getMimeType().equals("jpg", ignoreCase = true)) {
                videoPlaybackClicked = true
                showMediaPreviewOverlay()
            } else {
                //Show video preview of video
                videoPlaybackClicked = true
                val fileToPlay = lastCapturedMediaObject!!.getFilePath()
                val videoPlayerIntent = Intent(
                    this@VideoCaptureActivity,
                    VideoCaptureVideoPlaybackActivity::class.java
                )
                videoPlayerIntent.putExtra("file", fileToPlay)
                videoPlayerIntent.putExtra("sourceActivity", "VideoCaptureActivity")
                startActivity(videoPlayerIntent)
                finish()
            }
        }
        // Toggles the stored mute choice, the icon and the system microphone mute together, so all
        // three stay in step.
        mMuteButton!!.setOnClickListener {
            if (mDefaultPreferences!!.getIsMicrophoneMuted()) {
                mDefaultPreferences!!.setIsMicrophoneMuted(false)
                mMuteButton!!.setImageResource(R.drawable.microphone_on_icon)
                mAudioManager!!.isMicrophoneMute = false
            } else {
                mDefaultPreferences!!.setIsMicrophoneMuted(true)
                mMuteButton!!.setImageResource(R.drawable.microphone_off_icon)
                mAudioManager!!.isMicrophoneMute = true
            }
        }

        /**
         * Clicking the TakePhotoButton opens CameraActivity,
         * where the user can capture still photos.
         */

        mTakePhotoButton!!.setOnClickListener {
            // Flag set so onPause skips its redirect; onPause still releases the camera so that
            // the photo screen can open it.
            mTakePhotoClicked = true
            val intent = Intent(applicationContext, CameraActivity::class.java)
            startActivity(intent)
        }

        /**
         * Clicking the NextButton updates the job media counters
         * and brings you to MediaCollectionActivity.
         */
        mNextButton!!.setOnClickListener {
            // Recounts the job's media from the database rather than trusting mMediaCounterNumber,
            // then writes that count and moves on to MediaCollectionActivity.
            val jobManager = PACSScanMobileApp.getJobManager()
            val localMediaFiles =
                jobManager.getMediaObjects(mDefaultPreferences!!.getCurrentJobID())
            val order =
                if (localMediaFiles != null && localMediaFiles.size > 0) localMediaFiles.size else 0
            mApplicationUtility!!.vibrate()
            //update 'current capture session' counts
            val jobTableManager = PACSScanMobileApp.getJobManager()
            jobTableManager.updateJobMediaCounters(
                mDefaultPreferences!!.getCurrentJobID(),
                order,
                -1,
                -1
            )
            finish()
            val storageBreadcrumbsIntent = Intent(
                applicationContext,
                MediaCollectionActivity::class.java
            )
            startActivity(storageBreadcrumbsIntent)
        }

        /**
         * Clicking StartRecordingButton starts the recording of video, and clicking again finishes it.
         */
        mStartRecordingButton!!.setOnClickListener {
            mApplicationUtility!!.vibrate()
            // One button both starts and stops; mRecording decides which.
            if (mRecording) {
                //Stop Recording
                stopMediaRecorder()
            } else {
                // Refuses a new recording once the session total reaches 999 MB, leaving at least
                // about 1 MB of room under the cap.
                if (mDefaultPreferences!!.getCurrentCaptureSessionTotalMegaBytes() >= 999) {
                    showMediaFilesExceed1GBAlert()
                    return@setOnClickListener
                }
                // The preview camera is released because prepareMediaRecorder opens its own
                // instance through getCameraInstance.
                releaseCamera()
                // The button is disabled for 2000 ms after a start, so a quick second tap cannot
                // stop a recording that has barely begun.
                mStartRecordingButton!!.isEnabled = false
                Handler().postDelayed({
                    val freeTimeIntent = Intent(
                        applicationContext,
                        JobStatusActivity::class.java
                    )
                    mStartRecordingButton!!.isEnabled = true
                }, 2000)
                // If preparation fails the activity finishes rather than leaving a half-configured
                // camera on screen.
                if (!prepareMediaRecorder()) {
                    Toast.makeText(
                        this@VideoCaptureActivity,
                        "Failed to prepare media recorder. Please try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                    return@setOnClickListener
                }
                mStartRecordingButton!!.setBackgroundResource(R.drawable.camera_red_icon)

                //start timer
                mVideoChronometer!!.base = SystemClock.elapsedRealtime()
                mVideoChronometer!!.start()

                //start recording
                mStandardDevicePreferences!!.setCaptureMode("Video")
                // Starts after prepare and after the chronometer, so the on-screen time and the
                // file begin together.
                mMediaRecorder!!.start()

                //start blinking
                val anim: Animation = AlphaAnimation(0.0f, 1.0f)
                anim.duration = 400 //You can manage the blinking time with this parameter
                // Alpha 0→1 over 400 ms after a 400 ms offset, reversing forever, gives the
                // blinking icon; stopMediaRecorder clears it.
                anim.startOffset = 400
                anim.repeatMode = Animation.REVERSE
                anim.repeatCount = Animation.INFINITE
                mBlinkingRecordingIcon!!.startAnimation(anim)
                mBlinkingRecordingIcon!!.visibility = View.VISIBLE

                //enable recording & preview label
                enableRecordingLabels()

                //Set recording flag
                mRecording = true
                // Written to shared preferences as well, so that other code reading
                // DefaultPreferences can see a recording is running.
                mDefaultPreferences!!.setIsDeviceRecordingVideo(true)

                //Disable next button
                mNextButton!!.isEnabled = false
                mNextButton!!.visibility = View.INVISIBLE
                // The countdown stops while recording, but touches restart it through
                // onUserInteraction, which is why the logoff Runnable also checks mRecording.
                stopHandler()
            }
        }
        // Flag set so that the onPause caused by the picker does not redirect; the dialog then
        // offers the allowed media types.
        mImportMediaButton!!.setOnClickListener {
            mApplicationUtility!!.vibrate()
            isTablet()
            mImportVideoClicked = true
            showMediaPickerAlert()
        }
    }

    /**
     * Method for importing media from the devices
     * picture library or video library
     */
    private fun showMediaPickerAlert() {
        // Photo is the positive button when images are allowed and Video the negative button when
        // video is allowed; if neither is allowed the dialog has no buttons.
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle("Import Media")
        alertBuilder.setMessage("Import:")
        when (mDeviceSettingPreferences!!.getAllowImage()) {
            true -> {
                alertBuilder.setPositiveButton("Photo") { dialog, which ->
                    val pickPhoto = Intent(Intent.ACTION_PICK)
                    pickPhoto.type = "image/*"
                    startActivityForResult(pickPhoto, MEDIA_PICKER)
                }
            }
        }
        when (mDeviceSettingPreferences!!.getAllowVideo()) {
            true -> {
                alertBuilder.setNegativeButton("Video") { dialog, which ->
                    val pickVideo = Intent(Intent.ACTION_PICK)
                    pickVideo.type = "video/*"
                    startActivityForResult(pickVideo, MEDIA_PICKER)
                }
            }
        }
        alertBuilder.show()
    }

    /**
     * Initializes the camera for the video preview
     */
    private fun initCamera() {
        //Flag tracking if recording video in progress or not.
        mRecording = false

        //Get Camera for preview
        myCamera = getCameraInstance()
        // mRecording is reset above, since a freshly opened camera cannot be recording.
        Toast.makeText(applicationContext, "Video Mode", Toast.LENGTH_SHORT).show()
        // Same rotation mapping as onConfigurationChanged, except that ROTATION_90 does not enable
        // recording here; initCameraView does that later.
        val rotation = windowManager.defaultDisplay.rotation
        when (rotation) {
            Surface.ROTATION_0 -> {
                myCamera!!.setDisplayOrientation(90)
                disableMediaButtons()
                showRotateWarning()
            }
            Surface.ROTATION_90 -> myCamera!!.setDisplayOrientation(0)
            Surface.ROTATION_180 -> {
                // No change
            }
            Surface.ROTATION_270 -> {
                myCamera!!.setDisplayOrientation(180)
                disableMediaButtons()
                showRotateWarning()
            }
            else -> myCamera!!.setDisplayOrientation(0)
        }
        if (myCamera == null) {
            Toast.makeText(this, "Failed to get Camera", Toast.LENGTH_LONG).show()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Helper method to access the camera returns null
     * if it cannot get the camera or does not exist
     */
    private fun getCameraInstance(): Camera? {
        // Camera.open() opens the first back-facing camera. Any exception gives a toast and a null
        // return, and the caller then dereferences the null.
        var c: Camera? = null
        try {
            c = Camera.open()
            c.setDisplayOrientation(0)
        } catch (e: Exception) {
            Toast.makeText(this, "Trouble accessing camera.", Toast.LENGTH_LONG).show()
        }
        return c // returns null if camera is unavailable
    }

    /**
     * Disables controls while a background task is running
     */
    private fun disableAllUIControls() {
        // Used while an imported video is copied, so that nothing navigates away or starts a
        // recording during the copy.
        mNextButton!!.isEnabled = false
        mImportMediaButton!!.isEnabled = false
        mTakePhotoButton!!.isEnabled = false
        mPreviewImageView!!.isEnabled = false
        mBackButton!!.isEnabled = false
        mStartRecordingButton!!.isEnabled = false
    }

    /**
     * Enables controls when the background task is done processing
     */
    private fun enableAllUIControls() {
        // Enables the record button whatever the orientation; the callers then run initCameraView
        // or a configuration change, which reapply the landscape rule.
        mNextButton!!.isEnabled = true
        mImportMediaButton!!.isEnabled = true
        mTakePhotoButton!!.isEnabled = true
        mPreviewImageView!!.isEnabled = true
        mBackButton!!.isEnabled = true
        mStartRecordingButton!!.isEnabled = true
    }

    /**
     * Long Operation To Copy Imported File To Application
     */
    suspend fun copyImportedVideoFileToInternalStorage(importedFileVideoPath: String) {
        //Remove Media Picker Callback
        mDefaultPreferences!!.setUserImportedVideoFile(null)
        //Update Screen
        val retriever = MediaMetadataRetriever()
        // Clears the parked path above first, so a later onResume does not start the same copy
        // again.
        retriever.setDataSource(importedFileVideoPath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        retriever.release()
        // File size in bytes becomes the progress bar's maximum.
        val importedFileObj = File(importedFileVideoPath)
        val importedFileSizeBytes = Math.abs(importedFileObj.length().toInt())
        // Views may be touched only from the main thread, so UI updates switch there from the IO
        // dispatcher.
        withContext(Dispatchers.Main) {
            mCopyingImportedVideoTextView.text = "Loading file into application..."
            mCopyingImportedVideoProgressBar.max = importedFileSizeBytes
            mCopyingImportedVideoTextView.visibility = View.VISIBLE
        }
        //Build database object
        var thumbnailByteArray: ByteArray = byteArrayOf()
        val originalMediaDataByteArray = ByteArray(0)
        val jobManager = PACSScanMobileApp.getJobManager()
        val localMediaFiles =
            jobManager.getMediaObjects(mDefaultPreferences!!.getCurrentJobID())
        // Order is the database count plus one, matching recorded videos.
        val order =
            if (localMediaFiles != null && localMediaFiles.size > 0) localMediaFiles.size else 0
        // Copies go into the job folder itself, not into a per-file subfolder as recordings do; a
        // null folder from a failed mkdirs throws at the !! that follows.
        val mediaFolderDirForJob = createPSMJobMediaDirectoryForImportedVideoFile()
        val fullPathForMediaObjectStr = mediaFolderDirForJob!!.toString() + "/" + createFileNameForMediaObject()
        val movFile = File(importedFileVideoPath)
        val mp4File = File(fullPathForMediaObjectStr)
        // The thumbnail is taken from the source file before copying; when no frame can be read
        // the record keeps an empty thumbnail.
        val firstMediaFileFrame = ThumbnailUtils.createVideoThumbnail(importedFileVideoPath, MediaStore.Images.Thumbnails.MINI_KIND)
        val mediaObjectTimestampParent = getDateInMillis() + ".mp4"
        // The record points at the copied file path, and its name is a separate timestamp taken a
        // moment later, so path and name can differ by a few milliseconds.
        val importedMediaDBObject = MediaDBObject(
            mDefaultPreferences!!.getCurrentJobID(),
            fullPathForMediaObjectStr,
            mediaObjectTimestampParent,
            "MP4",
            order + 1,
            "",
            "",
            originalMediaDataByteArray,
            originalMediaDataByteArray,
            0,
            true,
            "",
            "",
            "",
            originalMediaDataByteArray
        )
        //Use first frame of the video as thumbnail image
        if (firstMediaFileFrame != null) {
            thumbnailByteArray = convertBitmapToByteArray(firstMediaFileFrame)
            importedMediaDBObject.setThumbnail(thumbnailByteArray)
        }
        //Copy File From Old Location To New One
        try {
            if (movFile.exists()) {
                val `in`: InputStream = FileInputStream(movFile)
                val out: OutputStream = FileOutputStream(mp4File)
                // Copies in 100,000-byte chunks until read returns -1 at the end of the file.
                val buf = ByteArray(100000)
                var i = 0
                var len: Int
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                    i += 80000
                    mCopyingImportedVideoProgressBar.progress = i
                }
                `in`.close()
                out.close()

                //Add Newly Imported File To DB
                PACSScanMobileApp.getJobManager().addJobMedia(importedMediaDBObject)

                //Update Imported Media Info & Size
                withContext(Dispatchers.Main) {
                    // After the database insert, completion is handed to the main thread with the
                    // byte size and first frame.
                    finishImportedVideoCopy(movFile, Ref.IntRef().apply { element = importedFileSizeBytes }, firstMediaFileFrame!!)
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            // The picked video is not in the job: say so, and end the copy as finishImportedVideoCopy does
            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, "Failed to import video. Please try again.", Toast.LENGTH_LONG).show()
                // Clearing the job lets onResume and enableMediaButtons treat the copy as over.
                coroutineJob = null
                hideCopyingImportedVideoLayout()
            }
        }
    }

    /**
     * Reads the frame width from the container metadata as text and parses it to an Int.
     */
    private fun getImportedVideoFileWidthDimension(importedFileVideoPath: String): Int {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(importedFileVideoPath)
        val imageWidthD =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        return imageWidthD!!.toInt()
    }

    /**
     * A width of 3840 pixels or more counts as 4K; for example 1920 does not.
     */
    private fun isImportedVideoFile4k(importedFileVideoPath: String): Boolean {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(importedFileVideoPath)
        val imageWidthD =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        return  imageWidthD!!.toInt() >= 3840
    }

    /**
     * Creates <filesDir>/PSM_Job_Media/<jobID> if it is missing, and returns null only when
     * creating it fails.
     */
    private fun createPSMJobMediaDirectoryForImportedVideoFile(): File? {
        val internalFileDir =
            File(filesDir, "/PSM_Job_Media/" + mDefaultPreferences!!.getCurrentJobID())
        if (!internalFileDir.exists()) {
            if (!internalFileDir.mkdirs()) {
                Log.d("PhotoHandler", "Can't create directory to save media.")
                Toast.makeText(
                    this,
                    "Can't create directory to save media.",
                    Toast.LENGTH_LONG
                ).show()
                return null
            }
        }
        return internalFileDir
    }

    /**
     * Same shifted-millisecond timestamp as getDateInMillis with ".mp4" appended.
     */
    private fun createFileNameForMediaObject(): String {
        val crunchifyFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        crunchifyFormat.timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone())
        val datetimeUTCFormatRightNow = crunchifyFormat.format(Date())
        var parsedCrunchifyTimeFormat: Date? = null
        try {
            parsedCrunchifyTimeFormat = crunchifyFormat.parse(datetimeUTCFormatRightNow)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val utcTimeInMillis = parsedCrunchifyTimeFormat!!.time
        val localTimeInMillis = utcToLocal(utcTimeInMillis)
        return localTimeInMillis.toString() + ".mp4"
    }

    /**
     * Returns the current time as epoch milliseconds shifted by the local zone offset, as a
     * string, for use in file names.
     */
    private fun getDateInMillis(): String {
        var localTimeInMillis: String? = null
        val crunchifyFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        crunchifyFormat.timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone())
        val datetimeUTCFormatRightNow = crunchifyFormat.format(Date())
        var parsedCrunchifyTimeFormat: Date? = null
        try {
            parsedCrunchifyTimeFormat = crunchifyFormat.parse(datetimeUTCFormatRightNow)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val utcTimeInMillis = parsedCrunchifyTimeFormat!!.time
        localTimeInMillis = utcToLocal(utcTimeInMillis).toString()
        return localTimeInMillis
    }

    /**
     * Method to convert imported bitmap to byte array
     * @param bitmapToConvertToByteArray
     * @return
     */
    private fun convertBitmapToByteArray(bitmapToConvertToByteArray: Bitmap): ByteArray {
        // PNG is lossless, so the quality value 90 is ignored and the bytes keep the full frame.
        val byteStream = ByteArrayOutputStream()
        bitmapToConvertToByteArray.compress(Bitmap.CompressFormat.PNG, 90, byteStream)
        return byteStream.toByteArray()
    }

    /**
     * Method to show layout
     * to inform user we are importing media
     * to their application
     */
    fun showCopyingImportedVideoLayout() {
        // Shows the copy overlay and disables every control; hideCopyingImportedVideoLayout
        // reverses both.
        mCopyingImportedVideoConstraintLayout.visibility = View.VISIBLE
        disableAllUIControls()
    }

    /**
     * Method to hide layout
     * to inform user we are importing media
     * to their application
     */
    fun hideCopyingImportedVideoLayout() {
        mCopyingImportedVideoConstraintLayout.visibility = View.INVISIBLE
        enableAllUIControls()
    }

    /**
     * Binary megabytes from the file's length: 5,242,880 bytes give 5.0; a missing file has length
     * 0 and so gives 0.0.
     */
    fun getFileSizeMegaBytes(file: File): Double {
        return file.length().toDouble() / (1024 * 1024)
    }

    private fun showMediaFilesExceed1GBAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Attention")
        builder.setMessage("Reached max file size limit of 1GB.")
        builder.setNegativeButton("Ok") { dialog, which -> }
        builder.show()
    }

    companion object {
        /**
         * Adds the default zone's offset at that instant to the time, then normalises it through
         * Time; with +2 h, 1,000,000 becomes about 7,201,000,000... no, 7,201,000 ms. On any
         * exception it returns the input unchanged.
         */
        fun utcToLocal(utcTime: Long): Long {
            return try {
                val _time = Time()
                _time.set(utcTime + TimeZone.getDefault().getOffset(utcTime))
                _time.toMillis(true)
            } catch (e: Exception) {
                e.printStackTrace()
                utcTime
            }
        }

        /**
         * Returns the ORIENTATION column of the first row for the URI, in degrees such as 0, 90,
         * 180 or 270.
         */
        fun getImageInfo(context: Context, photoUri: Uri?): Int {
            val contentResolver = context.contentResolver
            val cursor = contentResolver.query(
                photoUri!!,
                arrayOf<String>(MediaStore.Images.ImageColumns.ORIENTATION),
                null, null, null
            )
            cursor!!.moveToFirst()
            val orientation = cursor.getInt(0)
            cursor.close()
            return orientation
        }
    }
}
