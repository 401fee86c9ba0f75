/*
 * Robolectric tests that push messages into the messaging service and check what it stores, shows
 * and opens. push builds a data message whose title is the category plus push and delivers it to a
 * fresh service; the test then reads the system notifications, the notifications table and the
 * session's counters. NotificationActivity lists stored notifications newest first, and tap opens
 * a row and returns the intent it started. Each test signs in first, and a signed-out push takes a
 * different path.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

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
import com.galridex.reader.services.MyFirebaseMessagingService;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.test.Jobs;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push messages kept in the app's database, the notifications list and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Links in pushes are built on this base and then parsed by the service into screens and ids.
     */
    private static final String SITE = "https://www.galridex.example";

    // ---- a push is stored and shown as a notification ----

    @Test
    public void pushIsStoredAndShownAsANotificationThatOpensItsScreen() throws Exception {
        Jobs.signIn();
        // A normal course type opens the course detail screen without the package flag.
        push("COURSE", "link", SITE + "/s/store/courses/phonics-basics", "courseType", "normal", "message", "Phonics basics is out");

        List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("COURSE push", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Phonics basics is out", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent of the notification's pending intent is the screen a tap on it would
        // open.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(StoreCourseDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("phonics-basics", opens.getStringExtra("COURSE_WEB_URL"));
        assertFalse(opens.hasExtra("IS_PACKAGE_COURSE"));

        // The push is stored as a JSON string whose title is the one the notification showed, and
        // the user's unread count goes up by one.
        List<String> stored = GalridexDbUtility.getNotificationsFromDb(RuntimeEnvironment.getApplication(), 12, 0);
        assertEquals(1, stored.size());
        assertEquals("COURSE push", new JSONObject(stored.get(0)).getString("title"));
        assertEquals(1, SessionUtility.getInstance(RuntimeEnvironment.getApplication()).getUserNotificationCount());
    }

    // ---- the list, and what a tap opens ----

    @Test
    public void notificationsAreListedNewestFirstAndEachOpensTheScreenItsTypeNames() throws Exception {
        Jobs.signIn();
        // A package course carries its id in subLink instead of link, and its intent sets
        // IS_PACKAGE_COURSE.
        push("COURSE", "subLink", "reading-fundamentals", "courseType", "package");
        push("CATEGORY", "link", SITE + "/s/store/courses/Language");
        push("BLOG_PAGE", "link", SITE + "/s/news/news-42");
        push("DISCUSSION", "link", SITE + "/s/discussions#post-7");
        push("WALLET");
        push("LINK", "link", SITE + "/s/pages/terms");

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.notifications_list);
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 6));

        // Rows are newest first, so the last push, LINK, is at 0 and the first push, COURSE, is at
        // 5; web links get mobile=true appended.
        Intent web = tap(activity, list, 0, "LINK push");
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(SITE + "/s/pages/terms?mobile=true", web.getStringExtra("URL"));
        assertEquals(WalletTransactionsActivity.class.getName(), tap(activity, list, 1, "WALLET push").getComponent().getClassName());
        Intent post = tap(activity, list, 2, "DISCUSSION push");
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("post-7", post.getStringExtra("post_id"));
        Intent news = tap(activity, list, 3, "BLOG_PAGE push");
        assertEquals(NewsDetailActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("news-42", news.getStringExtra("blog_id"));
        Intent category = tap(activity, list, 4, "CATEGORY push");
        assertEquals(StoreCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Language", category.getStringExtra("ITEM_TITLE"));
        Intent course = tap(activity, list, 5, "COURSE push");
        assertEquals(StoreCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("reading-fundamentals", course.getStringExtra("COURSE_WEB_URL"));
        assertTrue(course.getBooleanExtra("IS_PACKAGE_COURSE", false));
    }

    // ---- rules: paging, course player links, signed-out pushes, device token ----

    @Test
    public void notificationsPageTwelveAtATimeAndAnEmptyListSaysSo() throws Exception {
        Jobs.signIn();
        NotificationActivity empty = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertTrue(Jobs.waitFor(() -> Jobs.texts(empty.getWindow().getDecorView()).contains("No data found")));

        // Rows saved straight into the table skip the service, so no system notifications are
        // shown for them.
        for (int i = 1; i <= 14; i++) {
            GalridexDbUtility.saveDataInNotificationTable(RuntimeEnvironment.getApplication(),
                    new JSONObject().put("title", "Note " + i).put("category", "HOMEPAGE").toString());
        }
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.notifications_list);
        // The first page holds 12 of the 14 rows; scrolling to position 11, the last loaded row,
        // loads the remaining 2.
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 12));
        list.scrollToPosition(11);
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 14));
        // Scrolling to the end after everything is loaded must not add rows, and the oldest note,
        // Note 1, is last.
        list.scrollToPosition(13);
        Jobs.settle(300);
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals("Note 1", Jobs.texts(list.findViewHolderForAdapterPosition(13).itemView).get(0));
    }

    @Test
    public void coursePlayerPushOpensTheItemAndSignedOutPushesOpenTheSplashScreen() throws Exception {
        Jobs.signIn();
        // A course player link gives the course id from its path and the item after the hash.
        push("COURSE_PLAYER", "link", SITE + "/s/courses/c1/take#item-3");
        Intent player = shadowOf(shadowOf(notificationManager()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CourseTocActivity2.class.getName(), player.getComponent().getClassName());
        assertEquals("c1", player.getStringExtra("COURSE_ID"));
        assertEquals("item-3", player.getStringExtra("OPEN_ITEM"));
        // Reading one row from the table gives the latest push, whose stored courseId must match.
        assertEquals("c1", new JSONObject(GalridexDbUtility.getNotificationsFromDb(RuntimeEnvironment.getApplication(), 1, 0).get(0)).getString("courseId"));
        // an item or highlight named like part of the course id leaves the course id whole
        push("COURSE_PLAYER", "link", SITE + "/s/courses/c1/take#c1");
        assertEquals("c1", new JSONObject(GalridexDbUtility.getNotificationsFromDb(RuntimeEnvironment.getApplication(), 1, 0).get(0)).getString("courseId"));
        push("COURSE_PLAYER", "link", SITE + "/s/courses/c1/take#high=1");
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.notifications_list);
        assertTrue(Jobs.waitFor(() -> rows.getAdapter().getItemCount() == 3));
        Intent highlighted = tap(list, rows, 0, "COURSE_PLAYER push");
        assertEquals("c1", highlighted.getStringExtra("COURSE_ID"));
        assertEquals("1", highlighted.getStringExtra("ITEMS_ADDED"));

        // After logout, the shown notifications are compared before and after the push, because
        // the shadow's list keeps the earlier ones; the one new notification must open the splash
        // screen.
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).logoutUser("");
        List<Notification> before = shadowOf(notificationManager()).getAllNotifications();
        push("WALLET");
        List<Notification> after = shadowOf(notificationManager()).getAllNotifications();
        after.removeAll(before);
        assertEquals(1, after.size());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(after.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewDeviceTokenIsRegisteredForTheUser() throws Exception {
        Jobs.signIn();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A new token is saved in the session and sent to the server as an ANDROID entry for the
        // signed-in user.
        service.onNewToken("device-token-5");
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(Jobs.waitFor(() -> "device-token-5".equals(session.getFcmPushToken())));
        JSONArray tokens = Jobs.server().data.getJSONArray("accountDeviceTokens");
        JSONObject entry = null;
        for (int i = 0; i < tokens.length(); i++) {
            // The loop keeps the last entry whose token matches, so repeated registrations of the
            // same token are read from the newest.
            entry = "device-token-5".equals(tokens.getJSONObject(i).getString("token")) ? tokens.getJSONObject(i) : entry;
        }
        assertEquals("ANDROID", entry.getString("platform"));
        assertEquals(ApplicationLevel.getInstance().getUserId_2(), entry.getString("userId"));
    }

    // ---- helpers ----

    /** Delivers a data message to the service on a worker thread, as Firebase does; its title is "CATEGORY push". */
    private static void push(String category, String... pairs) throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("category", category).addData("title", category + " push");
        for (int i = 0; i < pairs.length; i += 2) {
            message.addData(pairs[i], pairs[i + 1]);
        }
        RemoteMessage built = message.build();
        // The join waits at most ten seconds, and the settle after it lets work the handler posted
        // to the main looper run.
        Thread worker = new Thread(() -> service.onMessageReceived(built));
        worker.start();
        worker.join(10000);
        Jobs.settle(50);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the row at the position, which shows the given title, and returns the screen it started. */
    private static Intent tap(NotificationActivity activity, RecyclerView list, int position, String title) throws InterruptedException {
        // Scrolling first makes the row at this position bound, so
        // findViewHolderForAdapterPosition does not return null for rows off screen.
        list.scrollToPosition(position);
        Jobs.settle(50);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertEquals(title, Jobs.texts(row.itemView).get(0));
        row.itemView.performClick();
        return Jobs.started(activity);
    }
}
