/*
 * Tests the live class screens against the server and Firestore: the countdown, live and ended
 * states of LiveClassActivity, the recording player, polling of a class waiting to go live, which
 * page requests carry the session, live chat in VideoPlayerActivity and the Zoom join flow.
 * liveClassIntent fetches a class from the server and builds the extras a course screen would
 * pass, so each test starts its screen directly. Checks read visible texts, started intents and
 * the server's received requests, which are counted from an index taken before the action. Chat
 * tests write Firestore documents themselves to act as another client or an admin.
 */
package com.galridex.reader.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.activity.ZoomNativeActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.Utility;
import com.galridex.stub.ReaderApiServer;
import com.galridex.test.Jobs;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs of live classes: their states, recordings and chat, and Zoom classes joined through the meeting stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassJobsTest {

    @Test
    public void liveClassShowsItsStateBeforeDuringAndAfterAndPlaysItsRecording() throws Exception {
        Jobs.signIn();
        // The class that starts in two hours is in c1's list only while its intent is fetched. The
        // finally removes it, and the intent keeps the fetched values.
        JSONArray classes = addClassInTwoHours("c1live9", "Evening reading", "Have chapter two open.");
        Intent beforeIntent;
        try {
            beforeIntent = liveClassIntent("c1live9", LiveClassActivity.class);
        } finally {
            classes.remove(classes.length() - 1);
        }
        LiveClassActivity before = start(LiveClassActivity.class, beforeIntent);
        List<String> texts = Jobs.texts(before.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Have chapter two open."));
        assertTrue(texts.toString(), texts.contains(spString(R.string.time_to_go_live, "time_to_go_live")));
        // The countdown reads as hours, minutes and seconds. Two hours minus the time spent
        // fetching shows as 01h, or 02h if no second has passed, hence 0[12].
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("0[12]h:\\d\\dm:\\d\\ds")));

        // c1live2 is live: the timer is hidden and the web view loads the URL from the intent.
        Intent duringIntent = liveClassIntent("c1live2", LiveClassActivity.class);
        LiveClassActivity during = start(LiveClassActivity.class, duringIntent);
        assertEquals(View.GONE, during.findViewById(R.id.timer_view).getVisibility());
        assertEquals(duringIntent.getStringExtra("URL"), shadowOf((WebView) during.findViewById(R.id.webview)).getLastLoadedUrl());

        // c1live1 has ended: the post-class message shows, and the recording button starts the
        // video player for recording c1rec1.
        LiveClassActivity after = start(LiveClassActivity.class, liveClassIntent("c1live1", LiveClassActivity.class));
        texts = Jobs.texts(after.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(spString(R.string.post_live_class_message, "post_live_class_message")));
        after.findViewById(R.id.view_recording_button).performClick();
        Intent[] started = new Intent[1];
        assertTrue(Jobs.waitFor(() -> (started[0] = startedScreen(after)) != null));
        Intent recording = started[0];
        assertEquals(VideoPlayerActivity2.class.getName(), recording.getComponent().getClassName());
        assertEquals("c1rec1", recording.getStringExtra("ITEM_ID"));
        // Requests are counted from this index, so only the player's own requests match. The
        // player must ask for the recording playlist under the live class's path.
        int requests = Jobs.server().received.size();
        start(VideoPlayerActivity2.class, recording);
        assertTrue(Jobs.waitFor(() -> since(requests, "courses/c1/liveclasses/c1live1/videos/c1rec1/index.m3u8")));
    }

    @Test
    public void aClassWaitingToGoLiveIsAskedAfterOnlyByTheScreenShown() throws Exception {
        Jobs.signIn();
        JSONArray classes = addClassInTwoHours("c1live8", "Late reading", "");
        try {
            // TIME_TO_LIVE is forced to 0 even though the class starts in two hours. recreate then
            // destroys the first screen and shows a new one, as a rotation does.
            Intent intent = liveClassIntent("c1live8", LiveClassActivity.class).putExtra("TIME_TO_LIVE", 0L);
            ActivityController<LiveClassActivity> screen = Robolectric.buildActivity(LiveClassActivity.class, intent).setup();
            screen.recreate();
            int before = Jobs.server().received.size();
            // Requests are counted from after recreation, over fifteen seconds of looper time in
            // five-second steps.
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                Jobs.settle(500);
            }
            // the rotated-away screen asks once more, as it had already planned, then stops
            assertEquals(4, count(before, "v1/courses/c1/liveclasses/c1live8/get"));
        } finally {
            classes.remove(classes.length() - 1);
        }
    }

    @Test
    public void aRecordingPageSendsTheSessionOnlyToTheAppsServer() throws Exception {
        Jobs.signIn();
        Intent intent = liveClassIntent("c1live1", LiveClassActivity.class).putExtra("SHOW_RECORDING", true);
        LiveClassActivity activity = start(LiveClassActivity.class, intent);
        WebViewClient client = shadowOf((WebView) activity.findViewById(R.id.webview)).getWebViewClient();
        // localhost reaches the same server under another host name, so the checks depend on the
        // host in the URL, not on where the request lands.
        String otherHost = ApiClient.BASE_URL.replace("127.0.0.1", "localhost");
        int before = Jobs.server().received.size();
        for (String url : new String[] {ApiClient.BASE_URL + "media/logo.png", otherHost + "media/logo.png", otherHost + "media/player.js"}) {
            // A dynamic proxy implements WebResourceRequest and returns the parsed URL for any
            // method called on it. Each of the three URLs goes through the web view client's
            // interception.
            client.shouldInterceptRequest(null, (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url)));
        }
        // The copy is taken before subList so the slice holds only these three requests, in order.
        // The app's own host gets the session id as authToken, while the other host gets an empty
        // authToken for both the image and the script.
        List<ReaderApiServer.Request> sent = new ArrayList<>(Jobs.server().received).subList(before, Jobs.server().received.size());
        assertEquals(3, sent.size());
        assertEquals(ApplicationLevel.getInstance().getSessionId(), sent.get(0).get("authToken"));
        assertEquals("media/logo.png", sent.get(1).path);
        assertEquals("", sent.get(1).get("authToken"));
        assertEquals("media/player.js", sent.get(2).path);
        assertEquals("", sent.get(2).get("authToken"));
    }

    @Test
    public void liveClassChatSendsAndReceivesMessages() throws Exception {
        Jobs.signIn();
        Intent intent = liveClassIntent("c1live2", VideoPlayerActivity.class);
        // With IS_LIVE_CHAT and the chat token, the player shows its chat input row once the chat
        // is ready.
        VideoPlayerActivity activity = start(VideoPlayerActivity.class, intent);
        View input = activity.findViewById(R.id.chat_input_row);
        assertTrue(Jobs.waitFor(() -> input.isShown()));

        // The nanoTime suffix keeps the match from hitting an older message in the same room.
        String mine = "Page 12 is unclear " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.chat_input)).setText(mine);
        activity.findViewById(R.id.chat_send_button).performClick();
        RecyclerView messages = activity.findViewById(R.id.chat_message_recycler_view);
        assertTrue(Jobs.waitFor(() -> Jobs.texts(messages).contains(mine)));

        String theirs = "Read it aloud " + System.nanoTime();
        Map<String, Object> message = new HashMap<>();
        // The tutor's message is written directly into chats/c1live2/messages with a server
        // timestamp, as another client would. The list must show its text and the sender's name.
        message.put("date", FieldValue.serverTimestamp());
        message.put("txt", theirs);
        message.put("uname", "Tutor");
        message.put("uid", "tutor-1");
        FirebaseFirestore.getInstance().collection("chats").document("c1live2").collection("messages").add(message);
        assertTrue(Jobs.waitFor(() -> Jobs.texts(messages).contains(theirs)));
        assertTrue(Jobs.texts(messages).contains("Tutor"));
    }

    @Test
    public void chatIsClosedToABlockedUserAndWhenTheAdminTurnsItOff() throws Exception {
        Jobs.signIn();
        VideoPlayerActivity activity = start(VideoPlayerActivity.class, liveClassIntent("c1live2", VideoPlayerActivity.class));
        TextView status = activity.findViewById(R.id.chat_status_text);
        assertTrue(Jobs.waitFor(() -> activity.findViewById(R.id.chat_input_row).isShown()));

        // Merging chatEnabled false into the room document closes chat and shows
        // live_chat_disabled. Merging true again brings the input row back.
        Map<String, Object> off = new HashMap<>();
        off.put("chatEnabled", false);
        room().set(off, com.google.firebase.firestore.SetOptions.merge());
        assertTrue(Jobs.waitFor(() -> status.isShown()));
        assertEquals(spString(R.string.live_chat_disabled, "live_chat_disabled"), status.getText().toString());
        off.put("chatEnabled", true);
        room().set(off, com.google.firebase.firestore.SetOptions.merge());
        assertTrue(Jobs.waitFor(() -> activity.findViewById(R.id.chat_input_row).isShown()));

        // A document under users with this user's id and isBlocked true closes chat for this user
        // only, with live_chat_blocked. Clearing it reopens the input.
        Map<String, Object> blocked = new HashMap<>();
        blocked.put("isBlocked", true);
        room().collection("users").document(ApplicationLevel.getInstance().getUserId_2()).set(blocked, com.google.firebase.firestore.SetOptions.merge());
        assertTrue(Jobs.waitFor(() -> status.isShown()));
        assertEquals(spString(R.string.live_chat_blocked, "live_chat_blocked"), status.getText().toString());
        blocked.put("isBlocked", false);
        room().collection("users").document(ApplicationLevel.getInstance().getUserId_2()).set(blocked, com.google.firebase.firestore.SetOptions.merge());
        assertTrue(Jobs.waitFor(() -> activity.findViewById(R.id.chat_input_row).isShown()));
    }

    @Test
    public void zoomClassJoinsThroughTheMeetingStandInAndSendsTimeSpent() throws Exception {
        Jobs.signIn();
        // TIME_TO_LIVE 0 and IS_LIVE true make the class joinable now, so the screen shows the
        // nowlive text.
        Intent intent = liveClassIntent("c1live3", ZoomLiveClassActivity.class).putExtra("TIME_TO_LIVE", 0L).putExtra("IS_LIVE", true);
        ZoomLiveClassActivity activity = start(ZoomLiveClassActivity.class, intent);
        assertTrue(Jobs.texts(activity.getWindow().getDecorView()).contains(spString(R.string.nowlive, "nowlive")));
        activity.findViewById(R.id.join_class_button).performClick();
        // Join starts ZoomNativeActivity. The peek waits without taking the intent, then
        // Jobs.started takes it.
        assertTrue(Jobs.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent meeting = Jobs.started(activity);
        assertEquals(ZoomNativeActivity.class.getName(), meeting.getComponent().getClassName());

        ActivityController<ZoomNativeActivity> controller = Robolectric.buildActivity(ZoomNativeActivity.class, meeting).setup();
        // The meeting screen shows the meeting id from the server's answer.
        assertTrue(Jobs.texts(controller.get().getWindow().getDecorView()).toString().contains("81234567890"));
        int before = Jobs.server().received.size();
        // Pausing and stopping the meeting screen must post the time spent to
        // courses/c1/time/update.
        controller.pause().stop();
        assertTrue(Jobs.waitFor(() -> since(before, "courses/c1/time/update")));
    }

    @Test
    public void zoomClassRefusesToJoinBeforeItsStartOrWithoutTheMeetingKeys() throws Exception {
        Jobs.signIn();
        // Without the overrides, c1live3 is not live yet, so join is disabled and its pre-class
        // message shows.
        ZoomLiveClassActivity early = start(ZoomLiveClassActivity.class, liveClassIntent("c1live3", ZoomLiveClassActivity.class));
        assertFalse(early.findViewById(R.id.join_class_button).isEnabled());
        assertTrue(Jobs.texts(early.getWindow().getDecorView()).contains("Bring your reading journal."));

        // An empty KEY, the SDK key extra, makes join fail with the generic error toast and start
        // nothing.
        Intent noKeys = liveClassIntent("c1live3", ZoomLiveClassActivity.class).putExtra("TIME_TO_LIVE", 0L)
                .putExtra("IS_LIVE", true).putExtra("KEY", "");
        ZoomLiveClassActivity refused = start(ZoomLiveClassActivity.class, noKeys);
        refused.findViewById(R.id.join_class_button).performClick();
        Jobs.settle(200);
        assertEquals(spString(R.string.somethingwentwrong, "somethingwentwrong"), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(refused).peekNextStartedActivity() == null);
    }

    // ---- helpers ----

    /** Adds to c1's live classes one that starts in two hours; answers the list, for the test to take it out again. */
    private static JSONArray addClassInTwoHours(String itemId, String title, String preClassMessage) throws Exception {
        // The third section of c1's toc is taken as the live classes list. The new item is
        // appended at its end, which is why callers remove the last element. It starts in 7200000
        // ms (two hours) and ends in 10800000 ms (three hours).
        JSONArray classes = Jobs.server().data.getJSONObject("courses").getJSONObject("c1").getJSONArray("toc")
                .getJSONObject(2).getJSONArray("items");
        classes.put(new JSONObject().put("_id", itemId).put("type", "liveclass").put("title", title)
                .put("startTime", System.currentTimeMillis() + 7200000L).put("endTime", System.currentTimeMillis() + 10800000L)
                .put("preClassMessage", preClassMessage));
        return classes;
    }

    /** The extras that the course's table of contents gives a live class screen, from the server's answer. */
    private static Intent liveClassIntent(String itemId, Class<? extends Activity> screen) throws Exception {
        Map<String, String> params = new HashMap<>();
        // chatToken=true asks the server for a chat token. The VideoPlayerActivity branch reads it
        // with getString, so it must be in the answer.
        params.put("chatToken", "true");
        JSONObject answer = new JSONObject(ApiClient.doGetRequest("v1/courses/c1/liveclasses/" + itemId + "/get", params, true).getResponse());
        JSONObject resource = answer.getJSONObject("galridex:resource");
        boolean ended = resource.optBoolean("galridex:streamEnded");
        // A recording counts as native only when the stream ended and recordingVersion is 1, and
        // SHOW_RECORDING2 carries that.
        boolean nativeRecording = ended && resource.optInt("galridex:recordingVersion") == 1;
        ApplicationLevel app = ApplicationLevel.getInstance();
        // c1's ordinary video with the session, user and org parameters. Only the
        // VideoPlayerActivity branch uses it.
        String video = ApiClient.BASE_URL + "courses/c1/videos/c1video/index.m3u8?authToken=" + app.getSessionId()
                + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId() + "&mobile=mobile";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("URL", answer.optString("url")).putExtra("COURSE_ID", "c1").putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_TITLE", resource.optString("galridex:title")).putExtra("TIME_TO_LIVE", answer.optLong("secondsTillLive"))
                .putExtra("IS_LIVE", resource.optBoolean("galridex:isLive")).putExtra("IS_STREAM_ENDED", ended)
                .putExtra("SHOW_RECORDING", false).putExtra("SHOW_RECORDING2", nativeRecording)
                .putExtra("RECORDING_ID", resource.optString("galridex:recordingId"))
                .putExtra("PRE_LIVE_MESSAGE", resource.optString("galridex:preClassMessage"))
                .putExtra("POST_LIVE_MESSAGE", resource.optString("galridex:postClassMessage"))
                .putExtra("START_DATE", Utility.getDateFromTimeInMillies(resource.optLong("galridex:startTime"), "dd MMMM yyyy HH:mm"))
                .putExtra("ITEM_ID", itemId)
                .putExtra("ZOOM_MEETING_ID", resource.optString("galridex:zoomMeetingId"))
                .putExtra("ZOOM_PASSWORD", resource.optString("galridex:zoomPassword")).putExtra("IS_ZOOM_NATIVE", true)
                .putExtra("KEY", answer.optString("sdkkey")).putExtra("SECRET", answer.optString("sdksecret"));
        // The video player also gets the data URI, a file map keyed 360p, KEY set to that quality
        // over the SDK key, the chat token and the player's view action.
        if (screen == VideoPlayerActivity.class) {
            intent.setData(Uri.parse(video)).putExtra("IS_ITEM_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", false)
                    .putExtra("IS_DOWNLOADED", false).putExtra("IS_COMPLETED", false).putExtra("SEEK_TO", 0)
                    .putExtra("IS_SAMPLE", false).putExtra("ALLOW_DISCUSSION", true).putExtra("ITEM_DESCRIPTION", "")
                    .putExtra("ALLOW_WATER_MARK", false).putExtra("VIDEO_FILES", new JSONObject().put("360p", video).toString())
                    .putExtra("KEY", "360p").putExtra("CHAT_TOKEN", answer.getString("chatToken")).putExtra("IS_LIVE_CHAT", true)
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");
        }
        return intent;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
        // Runs the whole create, start and resume setup, then settles before returning the
        // activity.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Jobs.settle(200);
        return activity;
    }

    /** The next screen the activity started, past its permission requests. */
    private static Intent startedScreen(Activity activity) {
        // Intents without a component are taken off the queue and skipped, and the first one with
        // a component is returned.
        for (Intent intent = Jobs.started(activity); intent != null; intent = Jobs.started(activity)) {
            if (intent.getComponent() != null) {
                return intent;
            }
        }
        return null;
    }

    private static com.google.firebase.firestore.DocumentReference room() {
        return FirebaseFirestore.getInstance().collection("chats").document("c1live2");
    }

    private static String spString(int id, String key) {
        return ApplicationLevel.getInstance().getSpString(id, key);
    }

    private static int count(int index, String path) throws Exception {
        ReaderApiServer server = Jobs.server();
        // Counts requests to exactly this path from index to the end, read under the list's lock.
        synchronized (server.received) {
            return (int) server.received.subList(index, server.received.size()).stream().filter(r -> r.path.equals(path)).count();
        }
    }

    private static boolean since(int index, String path) {
        // Turns count's checked exception into an AssertionError so it can run inside waitFor
        // lambdas.
        try {
            return count(index, path) > 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
