/*
 * Shows and updates one system notification per download, drawn from a custom layout, through its
 * stages: started, progress, processing, paused, failed and finished. Each update method fetches
 * the builder for its id, creating it and a channel named after that id on first use, sets a fresh
 * RemoteViews, icon, progress and flags, and posts it under the same id, replacing what was shown
 * before. Reused builders keep anything a later call does not reset, such as the tap intent or the
 * category. getInstance hands out one shared instance; close drops it so the next getInstance
 * starts with an empty map.
 */
package com.galridex.reader.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galridex.learn.reader.R;

import java.util.HashMap;

public class GalridexNotificationManager {

    /**
     * Shared instance: created by the first getInstance call and set back to null by close.
     */
    private static GalridexNotificationManager sInstance = null;
    /**
     * Posts and cancels notifications; close sets it to null, and cancelAllNotifications checks
     * for that.
     */
    private NotificationManagerCompat notificationManager;
    /**
     * Builders keyed by the download id as decimal text, so id 42 becomes "42". One builder per id
     * is kept until removeBuilder or close, so settings made by earlier calls stay on it.
     */
    private HashMap<String, NotificationCompat.Builder> mBuilders = new HashMap<>();
    /**
     * Context from the call that created the instance; contexts passed to later getInstance calls
     * are ignored while this instance lives.
     */
    private Context mContext;


    private GalridexNotificationManager(Context context) {
        mContext = context;
        notificationManager = NotificationManagerCompat.from(mContext);
    }


    /**
     * Lazily creates the shared instance; the context argument only matters on the call that
     * creates it.
     */
    public static GalridexNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GalridexNotificationManager(context);
        }
        return sInstance;
    }

    /**
     * Clears the builder map and drops the shared instance, so a later getInstance builds a new
     * one with a new map. Notifications already posted stay on screen; cancelAllNotifications is
     * what removes them.
     */
    public void close() {
        sInstance = null;
        notificationManager = null;
        if (mBuilders != null) {
            mBuilders.clear();
            mBuilders = null;
        }
    }

    /**
     * Returns the cached builder for this id, or creates a channel and a builder bound to it and
     * caches the builder, so channel setup happens once per id per map. Both branches return a
     * builder, so the null checks in callers always pass.
     */
    private NotificationCompat.Builder getNotificationBuilder(int downloadId) {
        String key = String.valueOf(downloadId);
        if (mBuilders.containsKey(key)) {
            return mBuilders.get(key);
        } else {
            String id = createNotificationChannel(downloadId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, id);
            mBuilders.put(key, builder);
            return builder;
        }
    }

    /**
     * Forgets the builder only; the posted notification stays. The next call for this id starts
     * from a new builder, losing the tap intent and other settings stored on the old one.
     */
    public void removeBuilder(int downloadId) {
        String key = String.valueOf(downloadId);
        mBuilders.remove(key);
    }


    /**
     * Builds the ongoing notification with all its elements.
     */

    public void buildNotification(Intent downloadUrl, String courseName, String itemName, int itemId) {
        // Starting state: an indeterminate bar via setProgress(0, 0, true) and ongoing, so the
        // user cannot swipe it away. Here the title shows itemName and the text shows courseName.
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(itemId);
        if (notificationBuilder != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            remoteViews.setTextViewText(com.facebook.R.id.title, itemName);
            remoteViews.setTextViewText(com.facebook.R.id.text, courseName);
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteViews);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);
            // setFlags replaces any flags the caller's intent already had and changes that intent
            // object itself. The activity opens in a new task that replaces any existing one.
            downloadUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 is used for every download, and FLAG_CANCEL_CURRENT cancels an
            // existing matching PendingIntent before making this one, so the newest intent and its
            // extras are the ones delivered.
            PendingIntent resultPending = PendingIntent.getActivity(mContext, 0, downloadUrl, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(resultPending);
            // Posting under itemId replaces any notification already shown with that id.
            notificationManager.notify(itemId, notificationBuilder.build());
        }
    }

    /**
     * Cancels the notification with the given id.
     */

    public void clearNotificationById(int itemId) {
        // The builder lookup always succeeds and, for an unknown id, also creates and caches a
        // builder and a channel; cancel then runs for every id.
        if (getNotificationBuilder(itemId) != null) {
            notificationManager.cancel(itemId);
        }
    }


    /**
     * This method will update notification's progress.
     */
    public void updateNotificationProgress(String courseName, String itemName, int max, int process, int id) {
        // Returns without posting anything when no context is held.
        if (mContext == null) {
            return;
        }
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(id);
        if (notificationBuilder != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            // Title gets courseName and text gets itemName, the reverse of the order
            // buildNotification uses.
            remoteViews.setTextViewText(com.facebook.R.id.title, courseName);
            remoteViews.setTextViewText(com.facebook.R.id.text, itemName);
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteViews);
            // Determinate bar: with max 200 and process 50 the bar is a quarter full. Ongoing is
            // turned off, so the user can dismiss the notification during progress updates; the
            // next update posts it again.
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(max, process, false)
                    .setOngoing(false);
            notificationManager.notify(id, notificationBuilder.build());
        }
    }


    public void updateNotificationOnPause(int itemId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(itemId);
        if (notificationBuilder != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            // Only the text line is set; the RemoteViews is newly inflated from the layout, so the
            // title shows whatever the layout itself holds, not the earlier title.
            remoteViews.setTextViewText(com.facebook.R.id.text, mContext.getString(R.string.download_paused));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteViews);
            // Progress (0, 0, false) removes the bar, and auto-cancel means tapping the
            // notification dismisses it.
            notificationBuilder.setSmallIcon(R.drawable.stat_sys_download_anim0)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(itemId, notificationBuilder.build());
        }

    }


    public void updateNotificationOnError(String courseName, int itemId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(itemId);
        if (notificationBuilder != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            remoteViews.setTextViewText(com.facebook.R.id.title, courseName);
            remoteViews.setTextViewText(com.facebook.R.id.text, mContext.getString(R.string.download_failed));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteViews);
            // Error icon, with the same bar removal and auto-cancel as the paused state.
            notificationBuilder
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(itemId, notificationBuilder.build());
        }
    }


    /**
     * No category or tap intent is set here, so those from earlier calls on this builder remain,
     * for example the intent set by buildNotification.
     */
    public void updateNotificationOnSuccess(String courseName, int itemId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(itemId);
        if (notificationBuilder != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            remoteViews.setTextViewText(com.facebook.R.id.title, courseName);
            remoteViews.setTextViewText(com.facebook.R.id.text, mContext.getString(R.string.download_complete));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteViews);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_download_complete)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(itemId, notificationBuilder.build());
        }
    }

    /**
     * Same as the two-argument form, but also replaces the tap intent, with the same flag and
     * request-code handling as buildNotification.
     */
    public void updateNotificationOnSuccess(String courseName, int itemId, Intent downloadIntent) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(itemId);
        if (notificationBuilder != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            remoteViews.setTextViewText(com.facebook.R.id.title, courseName);
            remoteViews.setTextViewText(com.facebook.R.id.text, mContext.getString(R.string.download_complete));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteViews);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_download_complete)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPending = PendingIntent.getActivity(mContext, 0, downloadIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(resultPending);
            notificationManager.notify(itemId, notificationBuilder.build());
        }
    }

    /**
     * Returns to the starting look, an indeterminate bar and ongoing, with a processing message as
     * the text.
     */
    public void updateNotificationOnProcess(String courseName, int itemId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(itemId);
        if (notificationBuilder != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            remoteViews.setTextViewText(com.facebook.R.id.title, courseName);
            remoteViews.setTextViewText(com.facebook.R.id.text, mContext.getString(R.string.processing_download));
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteViews);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);
            notificationManager.notify(itemId, notificationBuilder.build());
        }
    }

    private String createNotificationChannel(int downloadId) {
        // One channel per download id, for example id 42 gives "galridex_notification42". Creating a
        // channel again with the same id is allowed and keeps the existing one.
        String id = "galridex_notification" + downloadId;
        // Channels exist only from API 26; on older versions the id is still given to the builder
        // and no channel is created. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    id,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = mContext.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
        return id;
    }

    /**
     * The null check covers calls after close. This removes every notification this app has posted
     * through the manager, not only downloads, while the cached builders stay.
     */
    public void cancelAllNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
