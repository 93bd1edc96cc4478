/*
 * Checks that ForegroundService, once created and given a start command (flags 0, start ID 1)
 * through Robolectric's service controller, puts itself in the foreground with a notification
 * whose channel is registered in the NotificationManager.
 */
package com.calvavex.psm.worker;

import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest
{
    @Test
    public void aStartedServiceGoesToTheForegroundWithItsNotification()
    {
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();

        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The channel lookup gives null for a channel that was never created, so this proves the
        // service created the one its notification uses.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }
}
