/*
 * Lists the current job's media, read through the job manager by the current job ID in
 * preferences. Each onResume refills the adapter's list, sorts it by media number and redraws the
 * grid. Send stores the item count and marks the job ready; capture and send both finish this
 * screen before starting the next one. An inactivity timer is posted each onResume, restarted on
 * every user interaction and removed in onPause. If it fires while the screen is on and persistent
 * login is off, it opens the login screen.
 */
package com.calvavex.psm.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvavex.pacsscanmobile.R;
import com.calvavex.psm.Adapters.MediaCollectionAdapter;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DeviceSettingsPreferences;
import com.calvavex.psm.Utilities.AlertManager;
import com.calvavex.psm.Utilities.ApplicationUtility;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MediaDBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The current job's media in a grid. A tap opens photo review on that item; from here the job is
 * sent, cancelled, or more media is captured.
 */
public class MediaCollectionActivity extends AppCompatActivity
{
    /**
     * Bound to the layout in onCreate; the button handlers are attached in setOnClickListeners.
     */
    GridView mGridView;
    Button mCancelJobButton, mCaptureButton, mSendButton;

    // Held by the adapter, so it is refilled in place
    ArrayList<MediaDBObject> mMediaDBObjects = new ArrayList<>();
    MediaCollectionAdapter mMediaCollectionAdapter;

    DefaultPreferences mDefaultPreferences;
    DeviceSettingsPreferences mDeviceSettingsPreferences;
    AlertManager mAlertManager;
    ApplicationUtility mApplicationUtility;

    // NOTE: Inactivity Handler
    Handler handler;
    /**
     * Replaced, along with handler, on each onResume, so stopHandler and startHandler always act
     * on the current pair.
     */
    Runnable inactivityRunnable;

    /**
     * The grid's adapter starts on an empty list here and gets its items only when onResume runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_collection);

        mDefaultPreferences = new DefaultPreferences(this);
        mDeviceSettingsPreferences = new DeviceSettingsPreferences(this);
        mAlertManager = new AlertManager(this);
        mApplicationUtility = new ApplicationUtility(this);

        mGridView = findViewById(R.id.media_collection_activity_grid_view);
        mCancelJobButton = findViewById(R.id.media_collection_activity_cancel_job_button);
        mCaptureButton = findViewById(R.id.media_collection_activity_capture_button);
        mSendButton = findViewById(R.id.media_collection_activity_send_button);

        mMediaCollectionAdapter = new MediaCollectionAdapter(this, mMediaDBObjects);
        mGridView.setAdapter(mMediaCollectionAdapter);

        setOnClickListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The review screens change the rows before they come back, so the list is read again.
        // It is sorted as photo review sorts it, so a position is the same item on both screens.
        mMediaDBObjects.clear();
        // If the job manager returns null, the list stays empty, the grid shows nothing, and Send
        // would record a count of zero.
        List<MediaDBObject> mediaDBObjects = PACSScanMobileApp.getJobManager().getMediaObjects(mDefaultPreferences.getCurrentJobID());
        if (mediaDBObjects != null)
        {
            mMediaDBObjects.addAll(mediaDBObjects);
        }
        Collections.sort(mMediaDBObjects, new Comparator<MediaDBObject>()
        {
            @Override
            public int compare(MediaDBObject mediaDBObject1, MediaDBObject mediaDBObject2)
            {
                // This sorts by ascending media number: items numbered 3 and 1 give 3 - 1 = 2, so
                // 1 comes first. Collections.sort is stable, so items with equal numbers keep
                // their loaded order.
                return mediaDBObject1.getMediaNumber() - mediaDBObject2.getMediaNumber();
            }
        });
        // The adapter holds this same list, so it must be told to redraw after the clear, fill and
        // sort.
        mMediaCollectionAdapter.notifyDataSetChanged();

        // The timer starts here rather than in onCreate because onPause removes it, and it must
        // run again each time the screen returns.
        startInActivityTimer();
    }

    private void setOnClickListeners()
    {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(MediaCollectionActivity.this, PhotoReviewActivity.class);
                intent.putExtra("fromActivity", "MediaCollectionActivity");
                // The grid position is a 0-based index into the sorted list.
                intent.putExtra("indexClicked", position);
                startActivity(intent);
            }
        });

        mCancelJobButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mApplicationUtility.vibrate();
                // The alert takes this activity as its context; the cancel itself happens in
                // AlertManager.
                mAlertManager.showCancelJobAlert(MediaCollectionActivity.this);
            }
        });

        // Back to capture for more media
        mCaptureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mApplicationUtility.vibrate();
                // Finishing first keeps this screen off the back stack, so Back from the camera
                // does not return here.
                finish();
                startActivity(new Intent(MediaCollectionActivity.this, CameraActivity.class));
            }
        });

        // Setting the job ready starts its upload in the background
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mApplicationUtility.vibrate();
                String jobID = mDefaultPreferences.getCurrentJobID();
                // The count is the size of the list as last loaded in onResume; it is not read
                // again from the job manager.
                PACSScanMobileApp.getJobManager().updateJobMediaCounters(jobID, mMediaDBObjects.size(), -1, -1);
                PACSScanMobileApp.getJobManager().updateJobStatus(jobID, "JOB_READY");

                finish();
                startActivity(new Intent(MediaCollectionActivity.this, JobStatusActivity.class));
            }
        });
    }

    // NOTE: Inactivity Timer
    private void startInActivityTimer()
    {
        // Created in onResume on the main thread, so the runnable runs on the main thread and can
        // start activities and show a toast.
        handler = new Handler();
        inactivityRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

                // If the screen is off or persistent login is on, the run does nothing, and
                // nothing is posted again until the next interaction or resume.
                if (powerManager.isScreenOn() && !mDeviceSettingsPreferences.getAllowPersistentLogin())
                {
                    // This screen is not finished, so the login screen opens on top of it.
                    startActivity(new Intent(MediaCollectionActivity.this, LoginActivity.class));

                    // A launch job remembers that it was logged off from this screen
                    if (mDefaultPreferences.getIsLaunchJob())
                    {
                        mDefaultPreferences.setDidAutomaticallyLogOffUserDueToInactivity(true);
                        mDefaultPreferences.setLogOffLaunchJobFromMediaCollectionActivity(true);
                    }

                    Toast.makeText(getApplicationContext(), "Logged off due to inactivity", Toast.LENGTH_SHORT).show();
                }
            }
        };
        startHandler();
    }

    /**
     * This runs on each touch or key event. Removing and reposting restarts the full two minutes:
     * a touch at 90 s moves the logoff to 210 s.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        stopHandler();
        startHandler();
    }

    public void stopHandler()
    {
        // This removes only pending posts of the current runnable on the current handler.
        handler.removeCallbacks(inactivityRunnable);
    }

    public void startHandler()
    {
        // Two minutes without a touch
        handler.postDelayed(inactivityRunnable, 120000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the post here means the timer cannot fire while the screen is hidden; onResume
        // sets up a fresh one.
        stopHandler();
    }
}
