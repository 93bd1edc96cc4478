/*
 * Puts the process in the foreground with a low-importance notification for as long as the service
 * runs. Each start command builds that notification and calls startForeground. The service cannot
 * be bound.
 */
package com.calvavex.psm.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.calvavex.pacsscanmobile.R;

/**
 * Keeps the app in the foreground while JobManager sends jobs. JobManager starts and stops it.
 */
public class ForegroundService extends Service
{
    private static final String CHANNEL_ID = "PACSScanMobileUpload";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification.Builder builder;
        // Notification channels exist from API 26 on, and there the channel has to be created
        // before a builder can name it. Creating a channel whose id already exists does not make a
        // second one, so every start command can safely call it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.foreground_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.foreground_service_notification_text))
                .setSmallIcon(R.drawable.ic_upload_notification)
                .build();

        // From API 29 on, the foreground service type is passed explicitly as data sync. It has to
        // be a type the manifest declares for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        else
        {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // someone starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so there is no binder.
        return null;
    }
}
