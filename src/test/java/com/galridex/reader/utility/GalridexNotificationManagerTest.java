/*
 * Robolectric tests of GalridexNotificationManager, read back through a shadow of the system
 * NotificationManager. One test follows a single download's notification from started to in
 * progress to finished under the same id; the other keeps two downloads apart through pause, error
 * and clearing. setUp gets the manager from getInstance for the plain Application, and tearDown
 * closes it after every test. Each notification id gets its own channel, whose name is
 * galridex_notification followed by the id.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galridex.learn.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalridexNotificationManagerTest {

    private Application mApp;
    private GalridexNotificationManager mManager;
    private ShadowNotificationManager mShadow;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mManager = GalridexNotificationManager.getInstance(mApp);
        // The shadow holds every notification posted to the real manager, keyed by id, so the
        // tests can read back what each call posted.
        mShadow = shadowOf((NotificationManager) mApp.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // close() runs after every test, paired with the getInstance call in setUp.
        mManager.close();
    }

    @Test
    public void downloadGoesFromOngoingToProgressToSuccessUnderOneId() {
        // A started download with id 7 is ongoing, has an indeterminate progress bar, opens the
        // given intent when tapped, and gets a channel created for its id.
        mManager.buildNotification(new Intent(Intent.ACTION_VIEW), "Physics", "Chapter 1", 7);
        Notification started = mShadow.getNotification(7);
        assertTrue((started.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(started.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertNotNull(started.contentIntent);
        assertEquals("galridex_notification7", started.getChannelId());
        assertNotNull(mApp.getSystemService(NotificationManager.class).getNotificationChannel("galridex_notification7"));

        // The arguments are the maximum, 100, then the progress, 40; the progress notification is
        // no longer ongoing.
        mManager.updateNotificationProgress("Physics", "Chapter 1", 100, 40, 7);
        Notification progress = mShadow.getNotification(7);
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Success switches to the finished icon, lets a tap dismiss it, and removes the bar, so
        // the maximum reads 0.
        mManager.updateNotificationOnSuccess("Physics", 7);
        Notification done = mShadow.getNotification(7);
        assertEquals(R.drawable.ic_stat_download_complete, done.getSmallIcon().getResId());
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Each update replaced the notification under id 7, so only one is posted.
        assertEquals(1, mShadow.size());
    }

    @Test
    public void pauseAndErrorAreCancellableAndKeepOtherDownloadsApart() {
        // Two downloads with ids 1 and 2, each at its own progress, so the later calls can be
        // shown to touch only their own id.
        mManager.updateNotificationProgress("Physics", "Chapter 1", 10, 5, 1);
        mManager.updateNotificationProgress("Maths", "Algebra", 10, 2, 2);

        // A paused download uses the download icon, is in the error category and can be dismissed
        // by a tap.
        mManager.updateNotificationOnPause(1);
        Notification paused = mShadow.getNotification(1);
        assertEquals(R.drawable.stat_sys_download_anim0, paused.getSmallIcon().getResId());
        assertEquals(Notification.CATEGORY_ERROR, paused.category);
        assertTrue((paused.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        mManager.updateNotificationOnError("Maths", 2);
        Notification failed = mShadow.getNotification(2);
        assertEquals(android.R.drawable.stat_notify_error, failed.getSmallIcon().getResId());
        // The error notification stays on its own id's channel.
        assertEquals("galridex_notification2", failed.getChannelId());
        assertEquals(2, mShadow.size());

        // Clearing id 1 leaves id 2; cancelAllNotifications then removes everything.
        mManager.clearNotificationById(1);
        assertNull(mShadow.getNotification(1));
        assertNotNull(mShadow.getNotification(2));
        mManager.cancelAllNotifications();
        assertEquals(0, mShadow.size());
    }
}
