/*
 * Robolectric tests that drive the real sign-in screens against the running API server. They check
 * both the UI (dialogs, field errors, toasts, started screens) and the state the server records in
 * data and received. The helpers at the end fill fields and click buttons as a user would, and the
 * tests then wait with Jobs.waitFor or settle because requests run in background tasks. started
 * drains the application's started-intent queue, so each check sees only screens opened since the
 * last drain. State lives in app singletons and on the server, so tests that add accounts build
 * unique emails.
 */
package com.galridex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.reciever.CustomInstallListener;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.galridex.stub.ReaderApiServer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Start and sign-in: logging in, password reset, sign-up, logout, install referrer, maintenance and re-login. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void logInWithRightPasswordReachesHome() throws Exception {
        LoginScreenActivity login = loginScreen();
        logIn(login, Jobs.EMAIL, Jobs.PASSWORD);
        // The login screen finishes once the response is handled, so waiting on isFinishing covers
        // the background request.
        assertTrue(Jobs.waitFor(login::isFinishing));
        assertNotNull(started(HomeScreenActivity.class));
        SessionUtility session = SessionUtility.getInstance(login);
        assertTrue(session.isLoggedIn());
        // u1 is the server's id for the default account; the reset and session-expiry tests rely
        // on the same id.
        assertEquals("u1", ApplicationLevel.getInstance().getUserId_2());
        assertEquals("Lena Learner", new JSONObject(session.getUser()).getString("name"));
    }

    @Test
    public void logInRefusesWrongPasswordUnknownUserAndMalformedEmail() throws Exception {
        LoginScreenActivity login = loginScreen();
        logIn(login, Jobs.EMAIL, "wrong-password");
        // Passing null accepts any non-progress alert; the next wait passes wrong, so the
        // unknown-user refusal must be a new dialog.
        AlertDialog wrong = waitForDialog(null);
        assertEquals("The password is not correct.", shadowOf(wrong).getMessage().toString());
        assertFalse(SessionUtility.getInstance(login).isLoggedIn());

        logIn(login, "nobody@galridex.example", Jobs.PASSWORD);
        AlertDialog unknown = waitForDialog(wrong);
        assertEquals("There is no account for nobody@galridex.example.", shadowOf(unknown).getMessage().toString());
        // The positive button on the unknown-account alert leads to sign-up; settle lets the
        // click's work run before started is read.
        unknown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(100);
        assertNotNull(started(UserSignUpActivity.class));

        // The request count is taken before the malformed emails, so the later equality shows
        // validation rejected them without contacting the server.
        int requests = Jobs.server().received.size();
        TextInputLayout emailLayout = login.findViewById(R.id.input_layout_email);
        // Empty, missing @ and missing domain all give the same error on the email layout.
        for (String email : new String[]{"", "learner.galridex.example", "learner@"}) {
            logIn(login, email, Jobs.PASSWORD);
            Jobs.settle(200);
            assertEquals(string(R.string.valid_email_id_alert), String.valueOf(emailLayout.getError()));
        }
        assertEquals(requests, Jobs.server().received.size());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgottenPasswordResetReachesTheServer() throws Exception {
        LoginScreenActivity login = loginScreen();
        // list gives an empty array when the key is absent, so before is 0 on a fresh server and
        // the new reset sits at index before.
        int before = list("accountPasswordResets").length();
        ((EditText) login.findViewById(R.id.emailId)).setText(Jobs.EMAIL);
        login.findViewById(R.id.forgotPassword).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation's neutral button sends the reset; the result dialog is the next alert
        // after confirm.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog done = waitForDialog(confirm);
        assertEquals(string(R.string.reset_password), shadowOf(done).getTitle().toString());
        // The expected message is the app's string for that key with the email passed as its
        // argument.
        assertEquals(ApplicationLevel.getInstance().getSpString(R.string.reset_password_success_msg, "reset_password_success_msg", Jobs.EMAIL),
                shadowOf(done).getMessage().toString());
        JSONArray resets = list("accountPasswordResets");
        assertEquals(before + 1, resets.length());
        assertEquals("u1", resets.getJSONObject(before).getString("userId"));
    }

    @Test
    public void forgottenPasswordRefusesMissingEmailAndUnknownAccount() throws Exception {
        LoginScreenActivity login = loginScreen();
        int requests = Jobs.server().received.size();
        // With the email field empty, the validation alert shows at once without a wait, and the
        // unchanged count shows no request went out.
        login.findViewById(R.id.forgotPassword).performClick();
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.valid_email_id_alert), shadowOf(missing).getMessage().toString());
        assertEquals(requests, Jobs.server().received.size());

        ((EditText) login.findViewById(R.id.emailId)).setText("nobody@galridex.example");
        login.findViewById(R.id.forgotPassword).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog refused = waitForDialog(confirm);
        assertEquals(string(R.string.no_user_exist_msg), shadowOf(refused).getMessage().toString());
    }

    @Test
    public void signUpThenLogInWithTheNewAccount() throws Exception {
        // A random 8-character suffix keeps each run's address distinct from accounts already on
        // the server.
        String email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        UserSignUpActivity signUp = signUpScreen();
        signUp(signUp, "Nina New", email, "newpass1");
        assertTrue(Jobs.waitFor(signUp::isFinishing));
        assertNotNull(started(HomeScreenActivity.class));
        // serverUser throws AssertionError when no account has the email, so this also shows the
        // server stored the new account.
        JSONObject user = serverUser(email);
        assertEquals("Nina New", user.getString("name"));

        // The stored session is cleared first, so the login screen opens as it would for a
        // signed-out user.
        SessionUtility.getInstance(signUp).logoutUser("");
        LoginScreenActivity login = loginScreen();
        logIn(login, email, "newpass1");
        assertTrue(Jobs.waitFor(login::isFinishing));
        assertNotNull(started(HomeScreenActivity.class));
        // The id set at login must be the one the server gave the new account, not u1.
        assertEquals(user.getString("_id"), ApplicationLevel.getInstance().getUserId_2());
    }

    @Test
    public void signUpRefusesMissingNameTakenEmailAndShortPassword() throws Exception {
        UserSignUpActivity signUp = signUpScreen();
        int requests = Jobs.server().received.size();
        // A missing name is caught before any request; the count comparison shows nothing was
        // sent.
        signUp(signUp, "", "someone@galridex.example", "newpass1");
        assertEquals(string(R.string.valid_name_alert), String.valueOf(((TextInputLayout) signUp.findViewById(R.id.input_layout_name)).getError()));
        assertEquals(requests, Jobs.server().received.size());

        signUp(signUp, "Lena Again", Jobs.EMAIL, "newpass1");
        TextInputLayout emailLayout = signUp.findViewById(R.id.input_layout_email);
        // The taken-email refusal comes back from the server, so the field error appears only
        // after the request and must be waited for.
        assertTrue(Jobs.waitFor(() -> emailLayout.getError() != null));
        assertEquals(string(R.string.email_already_exists_alert), emailLayout.getError().toString());

        // A fresh address keeps this case apart from the taken-email one; the short password is
        // reported in an alert, not as a field error.
        signUp(signUp, "Sam Short", "short-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example", "abc");
        AlertDialog refused = waitForDialog(null);
        assertEquals("The password needs at least 6 characters.", shadowOf(refused).getMessage().toString());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void logOutFromHomeClearsTheSession() throws Exception {
        // The session is set up without the UI, so HomeScreenActivity starts as it would for a
        // returning user.
        Jobs.signIn();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class)).setup().get();
        // settle lets home's start-up requests finish, and started(null) discards the intents they
        // produced, so the logout check sees only later screens.
        Jobs.settle(500);
        started(null);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The drawer item's action is triggered directly, without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
        Jobs.settle(200);
        assertTrue(home.isFinishing());
        Intent next = started(LoginScreenActivity.class);
        // Logout opens the login screen with IS_LOGOUT set; stored email and password read back as
        // empty strings, and the session id is cleared.
        assertTrue(next.getBooleanExtra("IS_LOGOUT", false));
        SessionUtility session = SessionUtility.getInstance(home);
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getUserDetails().get("email"));
        assertEquals("", session.getUserDetails().get("password"));
        assertEquals("", ApplicationLevel.getInstance().getSessionId());
        // When opened with IS_LOGOUT, the login screen stays open instead of finishing straight
        // away.
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
    }

    @Test
    public void installReferrerIsRecordedAndSentWithTheSignUp() throws Exception {
        // The broadcast is limited to the app's package and carries the referrer percent-encoded;
        // the stored source must come out decoded.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail"));
        Jobs.settle(100);
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("newsletter", session.getPrefValueByKey("utm_source"));

        String email = "ref-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        UserSignUpActivity signUp = signUpScreen();
        signUp(signUp, "Rita Referred", email, "newpass1");
        assertTrue(Jobs.waitFor(signUp::isFinishing));
        // The stored source is sent with the sign-up request, and the server records it as
        // utmSource.
        assertEquals("newsletter", serverUser(email).getString("utmSource"));
    }

    @Test
    public void installReferrerKeepsOnlyTheFirstSource() {
        // Only the first utm_source counts: here it is written with - instead of = and still
        // yields abc, while the later utm_source=later is ignored.
        assertEquals("abc", referrer("utm_medium=cpc&utm_source-abc&utm_source=later"));
        // Decoding is applied twice: %3D becomes = and %2520 becomes %20, then a space.
        assertEquals("partner site", referrer("utm_source%3Dpartner%2520site"));
        // No utm_source, and no referrer extra at all, both leave an empty string.
        assertEquals("", referrer("utm_medium=cpc&utm_campaign=spring"));
        assertEquals("", referrer(null));
    }

    @Test
    public void serverMaintenanceOpensTheMaintenanceScreen() throws Exception {
        LoginScreenActivity login = loginScreen();
        ReaderApiServer server = Jobs.server();
        // maintenance is reset in finally, so a failed wait cannot leave the shared server
        // refusing calls in other tests.
        server.maintenance = true;
        try {
            logIn(login, Jobs.EMAIL, Jobs.PASSWORD);
            // The maintenance reply shows a toast, which marks the response as handled before the
            // started screens are checked.
            assertTrue(Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        } finally {
            server.maintenance = false;
        }
        Intent maintenance = started(AppMaintenanceActivity.class);
        assertNotNull(maintenance);
        assertFalse(SessionUtility.getInstance(login).isLoggedIn());
        AppMaintenanceActivity screen = Robolectric.buildActivity(AppMaintenanceActivity.class, maintenance).setup().get();
        assertEquals(string(R.string.maintenance_title), ((TextView) screen.findViewById(R.id.maintenance_title)).getText().toString());
        screen.findViewById(R.id.retry_button).performClick();
        // Retry goes back to the splash screen.
        assertNotNull(started(SplashScreenActivity.class));
    }

    @Test
    public void sessionTimeOutLogsInAgainAndRepeatsTheCall() throws Exception {
        Jobs.signIn();
        String oldToken = ApplicationLevel.getInstance().getSessionId();
        // Expiring the token makes the send-code call fail first; the toast and the new token
        // below show it logged in again and was repeated.
        Jobs.server().expireSessions();
        VerifyEmailActivity verify = Robolectric.buildActivity(VerifyEmailActivity.class).setup().get();
        ((EditText) verify.findViewById(R.id.email_id)).setText(Jobs.EMAIL);
        verify.findViewById(R.id.send_code_button).performClick();
        assertTrue(Jobs.waitFor(() -> string(R.string.code_sent).equals(ShadowToast.getTextOfLatestToast())));
        String newToken = ApplicationLevel.getInstance().getSessionId();
        // The new token must be non-empty and must differ from the one used before the expiry.
        assertFalse(newToken.isEmpty() || newToken.equals(oldToken));
        // The email code saved under u1 shows the repeated call reached the server.
        assertNotNull(Jobs.server().data.getJSONObject("accountEmailCodes").optJSONObject("u1"));

        Map<String, String> params = new HashMap<>();
        Jobs.server().expireSessions();
        // The same recovery inside a direct ApiClient call gives status 200, the user's record and
        // yet another token.
        ServiceResponse response = ApiClient.doGetRequest("user/getById", params);
        assertEquals(200, response.getStatusCode());
        assertEquals("u1", new JSONObject(response.getResponse()).getString("_id"));
        assertFalse(ApplicationLevel.getInstance().getSessionId().equals(newToken));

        // a login refused during maintenance fails that call only; the next one logs in again
        ApplicationLevel.getInstance().setSessionId("");
        Jobs.server().maintenance = true;
        try {
            // The result of the refused call is not asserted; only the 200 of the next call, after
            // maintenance ends, is checked.
            ApiClient.doGetRequest("user/getById", params, true);
        } finally {
            Jobs.server().maintenance = false;
        }
        assertEquals(200, ApiClient.doGetRequest("user/getById", params, true).getStatusCode());
    }

    // ---- helpers ----

    /** The login screen as the launcher opens it, with the organisation settings the start loaded. */
    static LoginScreenActivity loginScreen() throws Exception {
        ReaderApiServer server = Jobs.server();
        // The org settings and id are stored before the activity is built, so it starts with them
        // present.
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).saveOrgResponse(server.data.getJSONObject("org").toString());
        ApplicationLevel.getInstance().setOrgId(server.data.getJSONObject("org").getString("_id"));
        return Robolectric.buildActivity(LoginScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginScreenActivity.class)).setup().get();
    }

    /** The sign-up screen as the login screen's sign-up button opens it. */
    private static UserSignUpActivity signUpScreen() throws Exception {
        LoginScreenActivity login = loginScreen();
        login.findViewById(R.id.signUpButton).performClick();
        // The screen is rebuilt from the intent the sign-up click started; started also drains any
        // other pending screens.
        return Robolectric.buildActivity(UserSignUpActivity.class, started(UserSignUpActivity.class)).setup().get();
    }

    private static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static void signUp(Activity signUp, String name, String email, String password) {
        ((EditText) signUp.findViewById(R.id.name)).setText(name);
        ((EditText) signUp.findViewById(R.id.emailId)).setText(email);
        ((EditText) signUp.findViewById(R.id.password)).setText(password);
        signUp.findViewById(R.id.signUpButton).performClick();
    }

    /** Drains the started screens and returns the last one of the given class (null: just drain). */
    static Intent started(Class<?> screen) {
        Intent found = null;
        // The application shadow's queue is read until it returns null, keeping the last match, so
        // earlier screens of the same class are discarded too.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents without a component never match.
            if (screen != null && intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Waits for a new alert (not the progress dialog of a running task) and returns it. */
    static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        // ProgressDialog extends AlertDialog, so the loading dialog of a running request would
        // otherwise be taken as the answer; comparing with previous skips the alert already seen.
        assertTrue(Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String string(int id) {
        // The resource's entry name is passed with its id, so the expected text is looked up
        // through the same getSpString the app uses.
        return ApplicationLevel.getInstance().getSpString(id, RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    }

    static JSONObject serverUser(String email) throws Exception {
        JSONArray users = Jobs.server().data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // optString gives an empty string for users without an email, so they never match.
            if (email.equals(users.getJSONObject(i).optString("email"))) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no user " + email);
    }

    private static JSONArray list(String key) throws Exception {
        JSONArray list = Jobs.server().data.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    private static String referrer(String value) {
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        // The pref is reset first, so a case that stores nothing reads back an empty string rather
        // than the previous case's source.
        session.setPrefValueByKey("utm_source", "");
        // The receiver is called directly, without a broadcast, so its result is stored when
        // onReceive returns.
        new CustomInstallListener().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("referrer", value));
        return session.getPrefValueByKey("utm_source");
    }
}
