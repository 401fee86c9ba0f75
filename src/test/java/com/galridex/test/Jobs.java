/*
 * Shared helpers for the Robolectric job tests. They reach the running API server and put a
 * signed-in session into the ApplicationLevel and SessionUtility singletons, following the login
 * screen's steps. They also drive the main looper so that background work and posted callbacks
 * finish. signIn stores the server's org record before it sends the login request. waitFor and
 * settle both poll in 40 ms steps and idle the main looper each time, so assertions run only after
 * posted work has run.
 */
package com.galridex.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.stub.ReaderApiServer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the job tests share: the stand-in server, signing in as the login screen does, and waiting for the app. */
public final class Jobs {

    public static final String EMAIL = "learner@galridex.example";
    public static final String PASSWORD = "secret123";

    private Jobs() {
    }

    /**
     * The tests read data and received through this helper on each call, relying on it reaching
     * the running server.
     */
    public static ReaderApiServer server() throws Exception {
        return ReaderApiServer.running();
    }

    /** Signs in through the stand-in's login and keeps the session as LoginScreenActivity does, with the org settings. */
    public static void signIn(String email, String password) throws Exception {
        ReaderApiServer server = server();
        ApplicationLevel app = ApplicationLevel.getInstance();
        SessionUtility session = SessionUtility.getInstance(app);
        // The org record is saved and its _id set before the POST, in the same order loginScreen
        // in SignInJobsTest uses.
        session.saveOrgResponse(server.data.getJSONObject("org").toString());
        app.setOrgId(server.data.getJSONObject("org").getString("_id"));
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // The status is not checked: a body that is not JSON, or that lacks userId or authToken,
        // makes the parsing below throw JSONException.
        ServiceResponse response = ApiClient.doPostRequest("login", params);
        JSONObject login = new JSONObject(response.getResponse());
        app.setUserId(login.getString("userId"));
        app.setSessionId(login.getString("authToken"));
        // phone falls back to an empty string when absent; userId and authToken go to both the
        // singleton and the stored session.
        session.createLoginSession(email, password, login.optString("phone", ""), "", login.getString("userId"), login.getString("authToken"));
    }

    public static void signIn() throws Exception {
        signIn(EMAIL, PASSWORD);
    }

    /** Runs the main looper, with the app's background tasks, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10000 ms of wall-clock time, polled about every 40 ms, so about 250
        // checks happen before it returns false.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before the check so that callbacks posted by finished tasks have
            // run when the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Sleeping lets background threads progress, and the results they post run on the next
            // idle.
            Thread.sleep(40);
        }
        return false;
    }

    /** Lets background tasks run for a while. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        // One last idle after the deadline runs anything posted during the final sleep before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, or null. */
    public static Intent started(Activity activity) {
        // Each call removes the intent it returns from the queue, so repeated calls do not see it
        // again.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts the screen shows: every visible TextView's text, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view prunes its whole subtree, so texts inside an invisible container
        // are skipped even when they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are dropped; Button and EditText extend TextView, so their labels and typed
        // text are collected too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first with children in index order, which gives the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
