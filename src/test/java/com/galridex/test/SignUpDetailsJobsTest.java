/*
 * Drives the screens a freshly signed-up account meets next, using Robolectric against the
 * ReaderApiServer from Jobs.server(). Each test first calls newUser, which posts a sign-up through
 * ApiClient and starts the session, so the activities find the new account in the session. Tests
 * then press views and use Jobs.waitFor for the asynchronous replies. Three places must then
 * agree: the latest toast or dialog, the server's stored data read through serverUser or
 * server().data, and the user JSON kept by SessionUtility.
 */
package com.galridex.test;

import static com.galridex.test.SignInJobsTest.serverUser;
import static com.galridex.test.SignInJobsTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CompleteMyCourseUserDetailsActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.galridex.stub.ReaderApiServer;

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

/** After sign-up: email and mobile verification, and completing the profile details with a photo. */
@RunWith(RobolectricTestRunner.class)
public class SignUpDetailsJobsTest {

    @Test
    public void verifyEmailWithTheServerIssuedCode() throws Exception {
        String email = newUser();
        String userId = ApplicationLevel.getInstance().getUserId_2();
        VerifyEmailActivity verify = Robolectric.buildActivity(VerifyEmailActivity.class).setup().get();
        // The verify screen is prefilled with the bare address that newUser returns, not the
        // prefixed one it sent at sign-up.
        assertEquals(email, ((EditText) verify.findViewById(R.id.email_id)).getText().toString());
        verify.findViewById(R.id.send_code_button).performClick();
        ViewFlipper flipper = verify.findViewById(R.id.verify_email_view_flipper);
        // Child 1 of the flipper is the code-entry page, and it appears only after the send
        // request is answered, hence the wait.
        assertTrue(Jobs.waitFor(() -> flipper.getDisplayedChild() == 1));
        // The expected code is read from the server's own store, keyed by the user id captured
        // after sign-up.
        String code = Jobs.server().data.getJSONObject("accountEmailCodes").getJSONObject(userId).getString("code");

        // The test expects this first entry to be refused: an error toast, the screen still open
        // and the account still unverified on the server.
        enterCode(verify, "00000");
        assertTrue(Jobs.waitFor(() -> string(R.string.somethingwentwrong).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(verify.isFinishing());
        assertFalse(serverUser(email).getBoolean("emailVerified"));

        // With the issued code the screen finishes itself, and both the server record and the
        // session's user JSON must then carry the flag.
        enterCode(verify, code);
        assertTrue(Jobs.waitFor(verify::isFinishing));
        assertEquals(string(R.string.email_verified_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(serverUser(email).getBoolean("emailVerified"));
        assertTrue(SessionUtility.getInstance(verify).getBooleanFromUserJson("emailVerified"));
    }

    @Test
    public void verifyMobileNumberByOtp() throws Exception {
        String email = newUser();
        VerifyEmailActivity verify = Robolectric.buildActivity(VerifyEmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerifyEmailActivity.class).putExtra("IS_MOBILE", true)).setup().get();
        ((EditText) verify.findViewById(R.id.phone_number_edit)).setText("9876501234");
        verify.findViewById(R.id.send_code_button).performClick();
        ViewFlipper flipper = verify.findViewById(R.id.verify_email_view_flipper);
        assertTrue(Jobs.waitFor(() -> flipper.getDisplayedChild() == 1));
        // OTPs are keyed by the number with a leading 1, so the typed 9876501234 is found as
        // 19876501234, and the account later stores +19876501234.
        String otp = Jobs.server().data.getJSONObject("accountPhoneOtps").getString("19876501234");

        enterCode(verify, "000000");
        // The refused OTP is checked after a fixed pause rather than a wait, so its toast must
        // appear within 100 ms of settling.
        Jobs.settle(100);
        assertEquals(string(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());

        enterCode(verify, otp);
        assertTrue(Jobs.waitFor(verify::isFinishing));
        assertEquals(string(R.string.phone_verified_successfully), ShadowToast.getTextOfLatestToast());
        JSONObject user = serverUser(email);
        assertTrue(user.getBoolean("phoneVerified"));
        assertEquals("+19876501234", user.getString("phone"));
        assertTrue(SessionUtility.getInstance(verify).getBooleanFromUserJson("phoneVerified"));
    }

    @Test
    public void verificationRefusesMissingOrInvalidPhoneAndMalformedEmail() throws Exception {
        newUser();
        // The count of requests so far; the empty-number attempt must leave it unchanged, so that
        // refusal happens before any call.
        int requests = Jobs.server().received.size();
        VerifyEmailActivity mobile = Robolectric.buildActivity(VerifyEmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerifyEmailActivity.class).putExtra("IS_MOBILE", true)).setup().get();
        mobile.findViewById(R.id.send_code_button).performClick();
        assertEquals(string(R.string.valid_phone_number_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(requests, Jobs.server().received.size());

        ((EditText) mobile.findViewById(R.id.phone_number_edit)).setText("12");
        // A short number passes the first check but is refused with a toast, leaving the flipper
        // on its first page.
        mobile.findViewById(R.id.send_code_button).performClick();
        assertTrue(Jobs.waitFor(() -> "Enter a valid phone number.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, ((ViewFlipper) mobile.findViewById(R.id.verify_email_view_flipper)).getDisplayedChild());

        VerifyEmailActivity email = Robolectric.buildActivity(VerifyEmailActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.email_id)).setText("reader.galridex.example");
        email.findViewById(R.id.send_code_button).performClick();
        assertEquals(string(R.string.valid_email_id_alert),
                String.valueOf(((com.google.android.material.textfield.TextInputLayout) email.findViewById(R.id.input_layout_email)).getError()));
        // Across the short number and the malformed email exactly one request reaches the server
        // in total.
        assertEquals(requests + 1, Jobs.server().received.size());
    }

    @Test
    public void completeProfileDetailsWithPhoto() throws Exception {
        String email = newUser();
        String userId = ApplicationLevel.getInstance().getUserId_2();
        // Both permissions are granted before the activity is built, so its setup already finds
        // them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        CompleteMyCourseUserDetailsActivity details = Robolectric.buildActivity(CompleteMyCourseUserDetailsActivity.class).setup().get();
        LinearLayout fields = details.findViewById(R.id.inner_container);
        // A fresh user has no city, and here the skip button stays hidden; the next test shows it
        // once a city is present.
        assertFalse(details.findViewById(R.id.skip_button).isShown());

        details.findViewById(R.id.dynamic_upload_button).performClick();
        // The upload button starts a picker for a result, and the test answers it with a picked
        // image URI as the system would.
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PickedImages.pick("portrait.png", 40)));
        EditText photoLabel = fields.findViewWithTag("photo");
        // The photo field shows the picked file's name only once the image has been handled
        // asynchronously.
        assertTrue(Jobs.waitFor(() -> "portrait.png".equals(photoLabel.getText().toString())));

        ((EditText) fields.findViewWithTag("city")).setText("Nashik");
        ((Spinner) fields.findViewWithTag("qualification")).setSelection(2);
        // Spinner position 2 is expected to reach the server as Graduate, sent in the same submit
        // as the city and photo.
        details.findViewById(R.id.submit_button).performClick();
        assertTrue(Jobs.waitFor(details::isFinishing));
        assertEquals(string(R.string.profile_updated_msg), ShadowToast.getTextOfLatestToast());
        JSONObject user = serverUser(email);
        assertEquals("Nashik", user.getString("city"));
        assertEquals("Graduate", user.getString("qualification"));
        // The user's photo field holds a file id, and the record under accountFiles ties it back
        // to the uploader and the picked name.
        JSONObject file = Jobs.server().data.getJSONObject("accountFiles").getJSONObject(user.getString("photo"));
        assertEquals(userId, file.getString("userId"));
        assertEquals("portrait.png", file.getString("originalName"));
        // The session's stored user must also hold the new city, so later screens read it without
        // a fetch.
        assertEquals("Nashik", new JSONObject(SessionUtility.getInstance(details).getUser()).getString("city"));
    }

    @Test
    public void profileDetailsRefuseMissingRequiredFieldAndShowOnlyMissingOnes() throws Exception {
        String email = newUser();
        CompleteMyCourseUserDetailsActivity details = Robolectric.buildActivity(CompleteMyCourseUserDetailsActivity.class).setup().get();
        int requests = Jobs.server().received.size();
        // Submitting with the city empty must raise a dialog naming the missing field and send no
        // request.
        details.findViewById(R.id.submit_button).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ApplicationLevel.getInstance().getSpString(R.string.please_enter_post_parameter, "please_enter_post_parameter", " City"),
                shadowOf(refused).getMessage().toString());
        assertEquals(requests, Jobs.server().received.size());
        // Back does not close the screen while the required city is missing.
        details.onBackPressed();
        assertFalse(details.isFinishing());
        assertFalse(serverUser(email).has("city"));

        // Stores a user JSON holding only a city, then opens a new screen to see how it builds its
        // fields from the session.
        SessionUtility.getInstance(details).saveUserDataInPrefs(new JSONObject().put("city", "Pune").toString());
        CompleteMyCourseUserDetailsActivity again = Robolectric.buildActivity(CompleteMyCourseUserDetailsActivity.class).setup().get();
        LinearLayout fields = again.findViewById(R.id.inner_container);
        // A field the user already has is not rendered; with city filled the skip button shows,
        // and fields still missing such as qualification remain.
        assertNull(fields.findViewWithTag("city"));
        assertTrue(again.findViewById(R.id.skip_button).isShown());
        assertNotNull(fields.findViewWithTag("qualification"));
    }

    // ---- helpers ----

    private static void enterCode(Activity verify, String code) {
        ((EditText) verify.findViewById(R.id.verification_code)).setText(code);
        // Presses verify right after setting the code and does not wait, so callers check the
        // outcome themselves.
        verify.findViewById(R.id.verify_code_button).performClick();
    }

    /** Signs up a fresh account through the stand-in and keeps its session as UserSignUpActivity does; its email. */
    private static String newUser() throws Exception {
        ReaderApiServer server = Jobs.server();
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Copies the server's org into the session and the application before signing up.
        SessionUtility.getInstance(app).saveOrgResponse(server.data.getJSONObject("org").toString());
        app.setOrgId(server.data.getJSONObject("org").getString("_id"));
        // A random eight-character suffix keeps each call's address distinct on the shared server.
        String email = "reader-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        Map<String, String> params = new HashMap<>();
        params.put("fname", "Ravi Reader");
        // The sign-up sends the address with a galridex- prefix, while the method returns the bare
        // address that callers look up.
        params.put("email", "galridex-" + email);
        params.put("password", Jobs.PASSWORD);
        params.put("phone", "");
        JSONObject login = new JSONObject(ApiClient.doPostRequest("signup", params).getResponse());
        // startUserSession must accept the sign-up reply and store the session, so every test
        // starts signed in.
        assertTrue(Utility.startUserSession(app, login, "galridex-" + email, Jobs.PASSWORD, "", "Ravi Reader"));
        return email;
    }
}
