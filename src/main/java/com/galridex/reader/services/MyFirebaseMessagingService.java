/*
 * Turns incoming Firebase data messages into system notifications and keeps the in-app
 * notification list in step with them. onMessageReceived copies the payload into instance fields
 * and into a JSON object, picks a target activity from the category and link, and saves the JSON
 * to the notification table. It then passes the intent and the saved row id to sendNotification,
 * which builds the notification from the same fields and loads its bitmaps synchronously through
 * Glide. onNewToken posts a refreshed token to the server on a background task and stores it
 * locally only after an HTTP 200.
 */
package com.galridex.reader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * These per-message values are kept as fields so sendNotification can read them without
     * parameters. A key missing from a message leaves whatever value the field already holds.
     */
    private String title = "", message = "", type = "", link = "", customImage = "", customIcon = "", subLink = "",courseType = "";
    private SessionUtility mPrefs;
    /**
     * Comes from the courseId key or is parsed from the link below. It is added to the saved JSON
     * and used to fetch a course cover image.
     */
    private String mCourseId = "";
    /**
     * Set for each message from whether the packageName resource contains a fixed substring. When
     * it is true, sendNotification skips the course cover fallback.
     */
    private boolean isStucorApp=false;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The preferences are fetched here because the login checks and the unread-count
            // update below both use them.
            mPrefs = SessionUtility.getInstance(this);
            String packageName= MyFirebaseMessagingService.this.getString(R.string.packageName);
            isStucorApp= packageName.contains("stucor");
            Map<String, String> params = remoteMessage.getData();
            JSONObject object = new JSONObject();
            Set<Map.Entry<String, String>> entries = params.entrySet();

            // Every entry goes into the JSON object under its own key. Only the keys listed in the
            // switch are also copied to fields.
            for (Map.Entry<String, String> entry : entries) {
                try {
                    object.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switch (entry.getKey()) {
                    case "title":
                        title = entry.getValue();
                        break;
                    case "message":
                        message = entry.getValue();
                        break;
                    case "category":
                        type = entry.getValue();
                        break;
                    case "link":
                        link = entry.getValue();
                        break;
                    case "customImage":
                        customImage = entry.getValue();
                        break;
                    case "customIcon":
                        customIcon = entry.getValue();
                        break;
                    case "subLink":
                        subLink = entry.getValue();
                        break;
                    case "courseType":
                        courseType = entry.getValue();
                        break;
                    case "courseId":
                        mCourseId = entry.getValue();
                        break;
                }
            }

            Intent intent = null;

            // The category value chooses the screen. A branch that leaves intent null falls back
            // to the splash screen after the switch.
            switch (type) {
                case "NOTIFICATION":
                        intent = new Intent(MyFirebaseMessagingService.this, NotificationActivity.class);
                    break;
                case "COURSE_PLAYER":
                    // Course links open the course only for a logged-in user. Otherwise intent
                    // stays null and the splash screen is used.
                    if(link != null && mPrefs.isLoggedIn()) {
                        String id = "";
                        intent = new Intent(MyFirebaseMessagingService.this, CourseTocActivity2.class);
                        // The course id is the last path segment once the suffix is removed, e.g.
                        // .../courses/abc/take becomes .../courses/abc and then abc.
                        if(link.endsWith("/take")){
                            id = link.replace("/take","");
                            mCourseId = id.substring(id.lastIndexOf('/') + 1);
                        } else {

                            if(link.contains("/take#high=")) {
                                if(link.endsWith("/take#high=")) {
                                    id = link.replace("/take#high=", "");
                                    mCourseId = id.substring(id.lastIndexOf('/') + 1);
                                }else {
                                    // For .../courses/abc/take#high=5 the text after the first =
                                    // is 5. The link is cut just after that =, and stripping
                                    // /take#high= leaves .../courses/abc, so the id is abc.
                                    String addedItem = link.split("=")[1];
                                    id = link.substring(0, link.indexOf('=') + 1);
                                    id = id.replace("/take#high=", "");
                                    mCourseId = id.substring(id.lastIndexOf('/') + 1);
                                    intent.putExtra("ITEMS_ADDED", addedItem);
                                }
                            } else if(link.endsWith("/take#discussions")) {
                                id = link.replace("/take#discussions", "");
                                mCourseId = id.substring(id.lastIndexOf('/') + 1);
                                intent.putExtra("OPEN_DISCUSSION", true);
                            } else if(link.contains("/take#discussions-")) {
                                // For .../courses/abc/take#discussions-42 the post id is the text
                                // after the last hyphen, 42. Removing /take#discussions-42 leaves
                                // .../courses/abc, giving the id abc.
                                String postId = link.substring(link.lastIndexOf('-') + 1);
                                id = link.replace("/take#discussions-" + postId, "");
                                mCourseId = id.substring(id.lastIndexOf('/') + 1);
                                intent.putExtra("OPEN_DISCUSSION", true);
                                intent.putExtra("POST_ID", postId);
                            } else if(link.contains("/take#")) {
                                // Any other fragment becomes the item to open, e.g.
                                // .../courses/abc/take#lesson3 gives OPEN_ITEM lesson3 and the
                                // course id abc.
                                String[] courseData = link.split("#");
                                String openItem = courseData[1];
                                id = link.substring(0, link.indexOf('#') + 1);
                                id = id.replace("/take#","");
                                mCourseId = id.substring(id.lastIndexOf('/') + 1);
                                intent.putExtra("OPEN_ITEM", openItem);
                            }
                        }

                        // These extras are always set on the course screen, whichever link form
                        // matched. If none matched, COURSE_ID carries the courseId key or the
                        // earlier field value.
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);

                        String packageName1 = getResources().getString(R.string.packageName);

                        // The course type extra depends only on substrings of the packageName
                        // resource, not on the payload.
                        if(packageName1.contains("suraasa")){
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if(packageName1.contains("idams")){
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        } else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }
                        intent.putExtra("IS_SAMPLE", false);

                    }
                    break;
                case "COURSE_DISCUSSION":
                    if(link != null && mPrefs.isLoggedIn()){
                        // A discussion link without /take#discussions leaves intent null, so the
                        // splash screen opens instead.
                        if(link.contains("/take#discussions")) {
                            String id = "";
                            intent = new Intent(MyFirebaseMessagingService.this, CourseTocActivity2.class);

                            intent.putExtra("IS_DOWNLOADED", false);
                            intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                            intent.putExtra("TITLE", "");

                            String packageName1 = getResources().getString(R.string.packageName);
                            if(packageName1.contains("suraasa")){
                                intent.putExtra("COURSE_TYPE", "gamified");
                            } else if(packageName1.contains("idams")){
                                intent.putExtra("COURSE_TYPE", "sdcard");
                            } else {
                                intent.putExtra("COURSE_TYPE", "normal");
                            }
                            intent.putExtra("IS_SAMPLE", false);

                            if(link.endsWith("/take#discussions")){
                                id = link.replace("/take#discussions","");
                                mCourseId = id.substring(id.lastIndexOf('/') + 1);
                                intent.putExtra("OPEN_DISCUSSION", true);
                            } else if(link.contains("/take#discussions-")){
                                String postId = link.substring(link.lastIndexOf('-') + 1);
                                id = link.replace("/take#discussions-" + postId,"");
                                mCourseId = id.substring(id.lastIndexOf('/') + 1);
                                intent.putExtra("OPEN_DISCUSSION", true);
                                intent.putExtra("POST_ID", postId);
                            }
                            // COURSE_ID is set after the link parsing so that it picks up the id
                            // derived from the link.
                            intent.putExtra("COURSE_ID", mCourseId);
                        }
                    }
                    break;
                case "COURSE":
                    intent = new Intent(MyFirebaseMessagingService.this, StoreCourseDetailActivity.class);
                    // A non-empty subLink is preferred. Otherwise the last path segment of the
                    // link is used, e.g. .../courses/my-course gives my-course.
                    if(subLink!=null && subLink.length()>0){
                        intent.putExtra("COURSE_WEB_URL", subLink);
                    }else {
                        intent.putExtra("COURSE_WEB_URL", link.substring(link.lastIndexOf('/') + 1));
                    }
                    // Any courseType other than normal, in any case and including an empty value,
                    // marks the course as a package course.
                    if (!courseType.equalsIgnoreCase("normal")){
                        intent.putExtra("IS_PACKAGE_COURSE",true);
                    }
                    break;
                case "WALLET":
                    if(mPrefs.isLoggedIn())
                        intent = new Intent(MyFirebaseMessagingService.this, WalletTransactionsActivity.class);
                    break;
                case "DISCUSSION":
                    // A link ending in /s/discussions opens the forum tab on the splash screen. A
                    // link such as .../s/discussions#p9 opens post p9 directly.
                    if(link==null) break;
                    if(link.endsWith("/s/discussions")){
                        intent = new Intent(MyFirebaseMessagingService.this, SplashScreenActivity.class);
                        intent.putExtra("GO_TO_TAB","Public Forum");
                    }else if(link.contains("/s/discussions#")){
                        String[] courseData = link.split("#");
                        String post_id = courseData[1];
                        intent = new Intent(MyFirebaseMessagingService.this, PostDetailActivity.class);
                        intent.putExtra("post_id",post_id);
                        intent.putExtra("item_type","");
                        intent.putExtra("comment_id","");
                    }
                    break;
                case "LINK":
                    case "CUSTOM_PAGE":
                    case "CUSTOM":
                    // Store links open in the store app through the market scheme. The id is the
                    // text after the first id=, so a link ending ?id=com.example.app gives
                    // com.example.app.
                    if(link.contains("play.google.com") && link.contains("?id=")){
                        String id = link.split("id=")[1];
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
                    }else {
                        intent = new Intent(MyFirebaseMessagingService.this, WebviewActivity.class);
                        intent.putExtra("TITLE",title);
                        // Pages links get mobile=true appended, using & if the link already has a
                        // query string and ? if it does not.
                        if(link.contains("/s/pages/")){
                            if(link.contains("?")){
                                link=link+"&mobile=true";
                            }else {
                                link=link+"?mobile=true";
                            }
                        }
                        intent.putExtra("URL",link);
                    }
                    break;
                case "BLOG_PAGE":
                    intent = new Intent(MyFirebaseMessagingService.this, NewsDetailActivity.class);
                    // Uses the same choice as COURSE: subLink if it is non-empty, otherwise the
                    // last path segment of the link.
                    if(subLink!=null && subLink.length()>0){
                        intent.putExtra("blog_id", subLink);
                    }else {
                        intent.putExtra("blog_id", link.substring(link.lastIndexOf('/') + 1));
                    }
                    break;
                case "HOMEPAGE":
                    intent = new Intent(MyFirebaseMessagingService.this, SplashScreenActivity.class);
                    break;
                case "CATEGORY":
                    intent = new Intent(MyFirebaseMessagingService.this, StoreCategoryActivity.class);
                    intent.putExtra("ITEM_TYPE", "courses");
                    intent.putExtra("ITEM_LEVEL", "1");
                    // This local variable shadows the title field, so the notification title is
                    // not changed by the category name.
                    String title = link.substring(link.lastIndexOf('/') + 1);
                    intent.putExtra("ITEM_TITLE", title);
                    intent.putExtra("QUERY_DATA","");
                    intent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<>());
                    break;
                default:
                    intent = new Intent(MyFirebaseMessagingService.this, SplashScreenActivity.class);
                    break;
            }

            // The splash screen is the fallback for every case that did not build an intent.
            if(intent == null){
                intent = new Intent(MyFirebaseMessagingService.this, SplashScreenActivity.class);
            }

            // Store the payload so it shows up in the in-app notification list
            long row = 0;
            if(object.length()>0){
                try {
                    // The receive time and any resolved course id are stored next to the raw
                    // payload fields.
                    object.put("timeInMillis",System.currentTimeMillis());
                    if(!mCourseId.isEmpty()){
                        object.put("courseId",mCourseId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The returned row id is later used as the notification id. The unread counter
                // goes up only when the insert returns a positive row.
                row = GalridexDbUtility.saveDataInNotificationTable(MyFirebaseMessagingService.this, object.toString());
                if(row>0){
                    mPrefs.incrementNotificationCount();
                }
            }
            // If nothing was saved, row stays 0 and the notification is posted with id 0.
            sendNotification(intent, row);

        }
    }

    /**
     * Called if the FCM token is updated. This is also called when the token
     * is initially generated.
     *
     * @param token The new token.
     */
    @Override
    public void onNewToken(String token) {
        // The token is sent only when an organisation id is known. Otherwise it is neither sent
        // nor saved.
        GalridexLogger.debug(TAG, "Refreshed token: " + token);
        mPrefs = SessionUtility.getInstance(this);
        if(!(ApplicationLevel.getInstance().getOrgId()).isEmpty()) {
            // The network post runs on the shared thread pool so it does not block the messaging
            // callback.
            new SaveFcmPushToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
        }
    }

    private class SaveFcmPushToken extends AsyncTask<String, Void, Void> {
        String token;
        @Override
        protected Void doInBackground(String... strings) {
            token = strings[0];
            // The response starts with the null status code, so a request that throws leaves a
            // non-200 status and the token is not saved.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> records = new HashMap<String, String>();
                records.put("token", token);
                records.put("platform", "ANDROID");
                try {
                    response = ApiClient.doPostRequest("fcm/token" ,records);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

            if(response.getStatusCode() == HttpURLConnection.HTTP_OK){
                    // This uses the outer service's mPrefs, which onNewToken sets before it starts
                    // the task.
                    mPrefs.saveFcmPushToken(token);
            }
            return null;
        }
    }

    /**
     * Create and show a notification for the received FCM message.
     *
     * @param intent   Intent opened when the notification is tapped.
     * @param uniqueId ID of the notification.
     */
    private void sendNotification(Intent intent, long uniqueId) {
        // The current time, truncated to int, is used as the request code, which makes each
        // PendingIntent distinct. Without it, a later notification could reuse an earlier one's
        // intent extras.
        int id = (int) System.currentTimeMillis();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_IMMUTABLE stops other apps
        // from changing its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        try {
            Bitmap myBitmap = null;
            Bitmap customBitmap = null;

            // The literal string null is treated as absent, just like an empty value.
            if(customIcon!=null && !customIcon.equalsIgnoreCase("null") && customIcon.length()>0) {
               // submit().get() blocks this thread until the image is loaded. A failed load throws
               // ExecutionException and skips the rest of the try, so no style is set.
               myBitmap = Glide.with(MyFirebaseMessagingService.this).asBitmap().load(customIcon).submit().get();
            } else {
                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
            notificationBuilder.setLargeIcon(myBitmap);

            if(customImage!=null && !customImage.equalsIgnoreCase("null") && customImage.length()>0) {
                customBitmap = Glide.with(MyFirebaseMessagingService.this).asBitmap().load(customImage).submit().get();
            } else if((type.equalsIgnoreCase("COURSE") || type.equalsIgnoreCase("COURSE_PLAYER")) && !mCourseId.isEmpty() && !isStucorApp){
                customBitmap = Glide.with(MyFirebaseMessagingService.this).asBitmap().load(ApiClient.BASE_URL + "courses/"+ mCourseId+ "/cover").submit().get();
            }

            // A loaded picture gets the expanded picture style. Otherwise the full message is
            // shown as expandable text.
            if(customBitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(customBitmap));
            } else {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));
            }

        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves any settings the user changed on it
            // intact.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting again with an existing id replaces that notification, so messages that were not
        // saved (id 0) replace one another.
        notificationManager.notify((int) uniqueId /* ID of notification */, notificationBuilder.build());
        // The icon and image are cleared so a later message without these keys does not reuse
        // them.
        customIcon = "";
        customImage = "";
    }
}
