/*
 * Shows the sign-in form and checks the login-id and password fields as they change. It signs the
 * user in on a background task that posts the credentials, saves the returned session and user
 * profile, and then routes by intent extras to course detail, checkout, back to the caller or the
 * home screen. When the organisation has single sign-on enabled, onCreate hands off to the SSO
 * screen and forwards the same routing extras. A second background task asks for a password reset
 * for the typed email. Both tasks share the single progressDialog field, which each creates on
 * first use and clears after dismissing, and both read the mPrefs and mApp references set in
 * onCreate.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Routing values are read once from the incoming intent in onCreate (cart flag, course URL, target
 * tab, book flag). The login task and both signup paths forward them to whichever screen comes
 * next.
 */
public class LoginScreenActivity extends AppCompatActivity {

    /**
     * Kept as the raw string extra; a successful login goes to checkout only when it is exactly
     * "true".
     */
    private String isCartReady;
    private EditText mEmail;
    private EditText mPassword;
    /**
     * Shared by both background tasks: each builds a dialog only when this is null and nulls it
     * after dismissing, so the message set at creation stays until the field is cleared.
     */
    private ProgressDialog progressDialog;
    // error message to display in case of app redirection.
    private String mErrorMessage = null;
    private SessionUtility mPrefs;
    // Application level fields and methods.
    private ApplicationLevel mApp;
    private String orgType = "";
    private TextInputLayout mInputLayoutEmail;
    private TextInputLayout mInputLayoutPassword;
    /**
     * Stays empty unless the organisation turns on alternate login. Once non-empty, it changes
     * validation, the request's email format and the wording of error messages.
     */
    private String mEmailHintText = "";
    // course web url - passed on to the signup/course detail screen after login/signup.
    private String mCourseWebUrlId;
    // go to tab flag
    private String mGoToTab;
    // book/course entity flag.
    private boolean mBookEntityFlag;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mApp = ApplicationLevel.getInstance();

        }
        mPrefs = SessionUtility.getInstance(this);
        // retrieve the data from calling intent.
        Intent incomingIntent = getIntent();
        // get following required values from the intent.
        isCartReady = incomingIntent.getStringExtra("IS_CART_READY");
        // Only a non-empty message is shown, in an error dialog at the end of onCreate.
        if (incomingIntent.hasExtra("ERROR_MESSAGE")) {
            mErrorMessage = incomingIntent.getStringExtra("ERROR_MESSAGE");
        }

        // check if the course web url has been passed in the intent.
        if (incomingIntent.hasExtra("COURSE_WEB_URL")) {
            mCourseWebUrlId = incomingIntent.getStringExtra("COURSE_WEB_URL");
        }

        // check if the tab goto info has been passed in the intent.
        if (incomingIntent.hasExtra("GO_TO_TAB")) {
            mGoToTab = incomingIntent.getStringExtra("GO_TO_TAB");
        }

        // check if the book entity flag has come in the intent.
        if (incomingIntent.hasExtra("BOOK_ENTITY_FLAG")) {
            // Defaults to false when the extra is present but not a boolean.
            mBookEntityFlag = incomingIntent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }

        // Get SSO state
        boolean ssoState = mPrefs.getBooleanFromOrgByTag("ssoEnabled", false);
        //Check for SSO
        if (ssoState) {
            // The SSO screen always gets the cart flag and target tab; the course URL is forwarded
            // only when the book entity flag is set.
            Intent intent = new Intent(this, SSOActivity.class);

            intent.putExtra("IS_CART_READY", isCartReady);

            intent.putExtra("GO_TO_TAB", mGoToTab);

            // check for logout intent data
            if (incomingIntent.hasExtra("IS_LOGOUT") && incomingIntent.getBooleanExtra("IS_LOGOUT", false)) {
                // The logout URL is added only when the caller explicitly set IS_LOGOUT to true.
                intent.putExtra("LOGOUT_URL", mPrefs.getOrganizationInfoByString("ssoLogoutUrl"));
            }

            if (mBookEntityFlag) {
                if (incomingIntent.hasExtra("COURSE_WEB_URL")) {
                    intent.putExtra("COURSE_WEB_URL", incomingIntent.getStringExtra("COURSE_WEB_URL"));
                }

            }
            // The organisation's SSO login URL tells the SSO screen where to start.
            intent.putExtra("URL", mPrefs.getOrganizationInfoByString("ssoLoginUrl"));
            startActivity(intent);
            finish();
        }

        mApp = ApplicationLevel.getInstance();

        setContentView(R.layout.activity_login_screen);

        // Runtime permissions for storage and phone state.
        String permissions[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
        // The permission request is asynchronous; setup below goes on without waiting for the
        // user's answer.
        if (!Utility.hasPermissions(LoginScreenActivity.this, permissions)) {
            ActivityCompat.requestPermissions(LoginScreenActivity.this, permissions, 1);
        }

        //Label Login
        TextView txtLoginLabel = (TextView) findViewById(R.id.loginLabel);
        // Each visible label is set through mApp.getSpString from a resource id plus a key name
        // rather than left to the layout text.
        txtLoginLabel.setText(mApp.getSpString(R.string.log_in, "log_in"));

        // initializing the handles, variables ad reference.

        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button signupButton = (Button) findViewById(R.id.signUpButton);
        TextView instituteUserLogin = (TextView) findViewById(R.id.institute_login_button);
        TextView forgotPassWord = (TextView) findViewById(R.id.forgotPassword);


        mPassword = (EditText) findViewById(R.id.password);
        mEmail = (EditText) findViewById(R.id.emailId);

        mInputLayoutEmail = findViewById(R.id.input_layout_email);
        mInputLayoutPassword = findViewById(R.id.input_layout_password);

        //Textview Text Set
        Button txtLoginButton = (Button) findViewById(R.id.loginButton);
        // These lookups return the same views held in loginButton, signupButton, mPassword and
        // mEmail; they are used only to set text and hints.
        txtLoginButton.setText(mApp.getSpString(R.string.login, "login"));

        Button txtSignupButton = (Button) findViewById(R.id.signUpButton);
        txtSignupButton.setText(mApp.getSpString(R.string.signup, "signup"));

        //password
        TextView txtpassword = (TextView) findViewById(R.id.password);
        txtpassword.setHint(mApp.getSpString(R.string.password, "password"));

        //forgotpassword
        TextView txtforgotPassWord = (TextView) findViewById(R.id.forgotPassword);
        txtforgotPassWord.setText(mApp.getSpString(R.string.forgotpassword, "forgotpassword"));

        //email
        TextView txtpassword2 = (TextView) findViewById(R.id.emailId);
        txtpassword2.setHint(mApp.getSpString(R.string.email, "email"));

        // add text watcher to login credential fields.
        mEmail.addTextChangedListener(new MyTextWatcher(mEmail));
        // Each watcher re-runs the matching validator after every edit, so a field's error clears
        // as soon as it becomes non-empty.
        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));

        // Alternate login field supported: the hint shows email and the alternate field name.
        if (mPrefs.getOrganizationInfoByString("alternateLoginSupport").equalsIgnoreCase("true")) {

            // Example: with an email label of "Email" and altLoginDispName "Roll No", the hint and
            // mEmailHintText become "Email/Roll No".
            mEmailHintText = mApp.getSpString(R.string.email, "email") + "/" + mPrefs.getOrganizationInfoByString("altLoginDispName");
            mEmail.setHint(mEmailHintText);
        }

        // hide the institute login button.
        instituteUserLogin.setVisibility(View.GONE);
        TextView additionalRemark = findViewById(R.id.additional_remark);
        // The extra remark is shown only when the configured package name contains a particular
        // marker.
        if (getResources().getString(R.string.packageName).contains("iitianspace")) {
            additionalRemark.setVisibility(View.VISIBLE);
        } else {
            additionalRemark.setVisibility(View.GONE);
        }

        orgType = mPrefs.getOrgType();

        // The Signup button will be made invisible for coaching app.
        if (mPrefs.getOrgType().equals("coaching")) {
            signupButton.setVisibility(View.GONE);
            LinearLayout mLoginSignupSeperator = (LinearLayout) findViewById(R.id.login_signup_seperator);
            if (mLoginSignupSeperator != null) {
                mLoginSignupSeperator.setVisibility(View.GONE);
            }
            mGoToTab = Utility.getDefaultLibraryTab(this);
        } else if (mGoToTab != null && !mGoToTab.isEmpty()) {
            // do nothing here as the value has been set from incoming intent.
        } else if (mPrefs.isCoursePlatform()) {
            mGoToTab = Utility.getDefaultLandingTab(this);
        } else if (getString(R.string.packageName).contains("suraasa")) {
            mGoToTab = "My Courses";
        }

        // Linkage with Activity
        //onClick instituteLogin Button
        instituteUserLogin.setOnClickListener(v -> {
            // Forwards only the cart and book flags, not the target tab or course URL.
            Intent intent = new Intent(this,
                    InstituteUserLoginActivity.class);
            intent.putExtra("IS_CART_READY", isCartReady);
            intent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
            startActivity(intent);
            finish();
        });

        loginButton.setOnClickListener(v -> {

            doLoginTask();

        });

        forgotPassWord.setOnClickListener(v -> {

            // Empty and malformed input both raise the same alert. Only a well-formed email
            // reaches the confirmation dialog, and the reset task starts only if the device is
            // online when OK is pressed.
            String emailId = mEmail.getText().toString();
            String message = "";
            if (emailId.length() == 0) {
                message = mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert");

            } else if (!Utility.isValidEmail(emailId)) {
                message = mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert");
            }
            if (message.length() != 0) {
                Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"), message);

            } else {

                new AlertDialog.Builder(this)
                        .setTitle(mApp.getSpString(R.string.reset_password, "reset_password"))
                        .setMessage(mApp.getSpString(R.string.resetpasswordconfmsg, "resetpasswordconfmsg"))
                        .setCancelable(true)
                        .setNeutralButton(mApp.getSpString(R.string.ok, "ok"), (dialogInterface, i) -> {

                            boolean isOnline = Utility
                                    .isInternetConnected(this);
                            if (isOnline) {
                                // emailId was captured when the link was tapped and is not re-read
                                // from the field when OK is pressed.
                                new ResetPasswordTask().execute(emailId);
                            } else {

                                Toast.makeText(
                                        this,
                                        mApp.getSpString(R.string
                                                        .no_internet_connection2,
                                                "no_internet_connection2"), Toast.LENGTH_LONG)
                                        .show();
                            }
                        })
                        .show();
            }
        });

        signupButton.setOnClickListener(v -> {

            // Signup gets the cart flag, book flag and target tab, plus the course URL when one
            // came in, so it can route the same way after registration.
            Intent signupIntent = new Intent(
                    LoginScreenActivity.this, UserSignUpActivity.class);

            signupIntent.putExtra("IS_CART_READY", isCartReady);
            signupIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
            signupIntent.putExtra("GO_TO_TAB", mGoToTab);

            if (mCourseWebUrlId != null) {
                signupIntent.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
            }

            startActivity(signupIntent);
            finish();
            // The transition override comes right after startActivity and finish so the slide
            // animation replaces the default one.
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

        });

        if (mErrorMessage != null) {
            if (mErrorMessage.length() > 0) {
                Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"), mErrorMessage);

            }
        }

        // Logs a level-start event tagged with the screen name each time the activity is created,
        // including recreations.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Login Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed but the field stays set, so a later task reuses this instance
        // and shows it again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field here means a task finishing after destruction skips the dismiss step.
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Runs the empty-field checks first; each one marks its own field and stops the login. Email
     * format is enforced only when alternate login is off, so an alternate id without '@' passes.
     * When online, the keyboard is hidden and the task gets email as params[0] and password as
     * params[1].
     */
    private void doLoginTask() {


        if  (!validateEmail()) {
            return;
        }

        if ( !validatePassword()) {
            return;
        }

        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        // The format error goes on the layout, and focus moves to the field so the keyboard opens
        // on it.
        if (mEmailHintText.isEmpty() && !Utility.isValidEmail(email)) {
            mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            requestFocus(mEmail);
        } else if (Utility.isInternetConnected(getApplicationContext())) {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            new doBackgroundTask().execute(email, password);
        } else {

            Toast.makeText(
                    LoginScreenActivity.this,
                    mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Trims before testing, so whitespace-only input counts as empty. The error text names the
     * alternate field when mEmailHintText is set. On success the error is cleared and the error
     * slot disabled so the layout takes back its space.
     */
    private boolean validateEmail() {
        String email = mEmail.getText().toString().trim();
        String errorMessage = "";

        if (email.isEmpty()) {


            if (mEmailHintText.length() == 0) {
                errorMessage =  mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert");
            } else {
                errorMessage = mApp.getSpString(R.string.please_enter_post_parameter, "please_enter_post_parameter", mEmailHintText);
            }
            mInputLayoutEmail.setError(errorMessage);
            requestFocus(mEmail);
            return false;
        } else {
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same pattern as validateEmail: whitespace-only passwords fail, and success clears and
     * disables the error slot.
     */
    private boolean validatePassword() {
        if (mPassword.getText().toString().trim().isEmpty()) {
            mInputLayoutPassword.setError(mApp.getSpString(R.string.please_enter_password, "please_enter_password"));
            requestFocus(mPassword);
            return false;
        } else {
            mInputLayoutPassword.setError(null);
            mInputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private void requestFocus(View view) {
        // Forces the soft keyboard visible only if the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // A Background Task
    private class doBackgroundTask extends
            AsyncTask<String, String, String> {
        /**
         * Starts with a NULL_STATUS_CODE response, so response is never null when the POST throws;
         * the status check below then reads that initial code.
         */
        ServiceResponse response = new ServiceResponse("",
                Utility.NULL_STATUS_CODE);
        String email = "";
        String password = "";
        int mErrorCode = 0;
        /**
         * Shadows the activity's field of the same name; filled only from a 403 body and read by
         * onPostExecute.
         */
        String mErrorMessage;

        public doBackgroundTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Builds the spinner only if no dialog exists yet, then shows it if hidden, so a
            // dialog kept after onPause is reused.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.loading, "loading"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> parameters = new HashMap<>();
            // alternate login id (no '@') is sent as entered, otherwise it is prefixed with the org alias.
            if ((mEmailHintText.length() != 0) && (params[0].indexOf('@') <= 0)) {
                parameters.put("email", params[0]);
                mPrefs.saveEmailId2(params[0]);

            } else {
                email = mPrefs.getOrgAlias() + "-" + params[0];
                mPrefs.saveEmailId2(email);
                parameters.put("email", email);
            }
            // Kept in the field so createLoginSession below can store it with the session.
            password = params[1];
            parameters.put("password", params[1]);
            parameters.put("app","android");

            parameters.put("model", mApp.getDeviceName());
            parameters.put("deviceId",
                    Utility.getDeviceId(LoginScreenActivity.this));
            parameters.put("osversion", mApp.getOsVersion());
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                parameters.put("pubId", mPrefs.getInstituteLoginPubId());
            }
            try {
                response = ApiClient.doPostRequest("login", parameters);
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }
            try {
                if (response.getStatusCode() == 200) {
                    JSONObject object = new JSONObject(
                            response.getResponse());

                    // When the server returns userEmail, it replaces the prefixed email stored in
                    // the session.
                    if (object.has("userEmail"))
                        email = object.getString("userEmail");


                    // getString throws when _id, userId or authToken is missing; the outer catch
                    // turns that into "false".
                    mApp.setOrgId(object.getString("_id"));

                    mApp.setUserId(object.getString("userId"));

                    mApp.setSessionId(object.getString("authToken"));
                    if (object.has("booksLastReadLocation")) {
                        mPrefs.saveLastReadLoacationOnLineJson(object.getJSONObject("booksLastReadLocation").toString());
                    }
                    // save the download book list info on line also in offline.
                    if (object.has("downloadedBooks")) {
                        // Course download counts are saved only when the body has no
                        // downloadedBooks. Book lists are also synced against this userId.
                        mPrefs.saveBookDownloadCountJson(object.getJSONArray("downloadedBooks").toString());
                        mPrefs.syncDownloadBookListOnReLogin(LoginScreenActivity.this, object.getString("userId"));
                    } else if (object.has("downloadedCourses")) {
                        mPrefs.saveCourseDownloadCountJson(object.getJSONArray("downloadedCourses").toString());

                    }
                    // Clear the previous user's download data if this user's folder does not exist yet.
                    if (!mPrefs.getDownloadedBooksBasePath("").isEmpty()) {
                        // Old download data is cleared only when a base path is set and no folder
                        // named after getUserId_2 exists under it yet.
                        String ownerPath = mPrefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2();
                        File ownFile = new File(ownerPath);
                        if (!ownFile.exists()) {
                            mPrefs.clearOldDownloadData(LoginScreenActivity.this);
                        }
                    }

                    // The phone number defaults to empty; userId and authToken come from the login
                    // body, not the later profile call.
                    mPrefs.createLoginSession(email,
                            password, object.optString("phone", ""), "",
                            object.getString("userId"), object
                                    .getString("authToken"));
                    // Update FCM push notification id.
                    Utility.updatePushNotificationId(mPrefs.getFcmPushToken());

                    // parameters is emptied so the profile GET sends no fields. response is reset
                    // so that if the GET throws, the check below does not see the login call's 200
                    // and parse the login body as the user.
                    parameters.clear();
                    response = new ServiceResponse("",
                            Utility.NULL_STATUS_CODE);
                    try {
                        response = ApiClient.doGetRequest("user/getById",
                                parameters);
                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {

                        JSONObject userObject = new JSONObject(
                                response.getResponse());
                        // The whole profile JSON is saved as one string; a non-200 profile call
                        // fails the login even though the session was already created above.
                        mPrefs.saveUserInPrefs(userObject.toString());

                    } else {
                        return "false";
                    }


                    return "true";
                }

                else if (response.getStatusCode() == 403) {
                    // The body is parsed twice; a missing message or errorCode throws, and the
                    // catch returns "false" instead of "403".
                    mErrorMessage = new JSONObject(
                            response.getResponse()).getString("message");
                    mErrorCode = new JSONObject(
                            response.getResponse()).getInt("errorCode");
                    return "403";
                } else {
                    return "false";
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismisses and clears the shared dialog before any routing, so the next task builds a
            // fresh one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // After a successful login, a course URL takes first priority, then a cart flag of
            // "true", then the book entity flag, which simply returns to the caller; otherwise the
            // home screen opens with the target tab.
            if (result.equals("true")) {
                finish();
                if (Utility.mRestartHomeScreen) {
                    // Raises a static flag on HomeScreenActivity only when
                    // Utility.mRestartHomeScreen is set.
                    HomeScreenActivity.mActivitityRestartedFlag = true;
                }
                if (mCourseWebUrlId != null) {
                    Intent courseIntent = new Intent(LoginScreenActivity.this,
                            StoreCourseDetailActivity.class);
                    courseIntent.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
                    startActivity(courseIntent);
                } else if ("true".equals(isCartReady)) {
                    Intent checkoutIntent = new Intent(LoginScreenActivity.this,
                            BillingDetailsActivity.class);
                    startActivity(checkoutIntent);
                    finish();
                } else if (mBookEntityFlag) { // case when login decision has come from the book/course open
                    finish();
                } else {
                    Intent intent = new Intent(LoginScreenActivity.this,
                            HomeScreenActivity.class);
                    // pass the course discovery tab info here.
                    intent.putExtra("GO_TO_TAB", mGoToTab);
                    startActivity(intent);
                    finish();
                }
            } else if (result.equals("404")) {

                String errMessage = mEmailHintText.length() == 0 ? mApp.getSpString(R.string.wrong_email_or_password_msg, "wrong_email_or_password_msg")
                        : mApp.getSpString(R.string.wrong_email_or_password_parameterized_msg, "wrong_email_or_password_parameterized_msg", mEmailHintText);
                Toast.makeText(LoginScreenActivity.this,
                        errMessage,
                        Toast.LENGTH_LONG).show();

            } else if (result.equals("403") && !isFinishing()) {
                // The !isFinishing guard keeps a dialog off a closing window. Error codes 100 and
                // 102, or any coaching organisation, get a plain error dialog; other 403s offer
                // signup or a retry.
                if (mErrorCode == 100 || mErrorCode == 102
                        || orgType
                        .equals("coaching")) {

                    Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"), mErrorMessage);

                } else {

                    new AlertDialog.Builder(LoginScreenActivity.this)
                            .setTitle(mApp.getSpString(R.string.authentication_error, "authentication_error"))
                            .setMessage(mErrorMessage)
                            .setCancelable(true)
                            .setPositiveButton(mApp.getSpString(R.string.signup, "signup"),
                                    (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        Intent nextActivity2 = new Intent(
                                                LoginScreenActivity.this,
                                                UserSignUpActivity.class);

                                        nextActivity2.putExtra("IS_CART_READY",
                                                isCartReady);
                                        nextActivity2.putExtra("BOOK_ENTITY_FLAG",
                                                mBookEntityFlag);

                                        nextActivity2.putExtra("GO_TO_TAB", mGoToTab);

                                        if (mCourseWebUrlId != null) {
                                            nextActivity2.putExtra("COURSE_WEB_URL",
                                                    mCourseWebUrlId);
                                        }

                                        // Unlike the signup button, this path leaves the login
                                        // screen in place beneath the signup screen.
                                        startActivity(nextActivity2);
                                    })
                            .setNegativeButton(mApp.getSpString(R.string.try_again, "try_again"),
                                    (dialogInterface, i) -> dialogInterface.dismiss()

                            ).show();

                }
            } else {
                Toast.makeText(LoginScreenActivity.this,
                        mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Remembers the view it watches and dispatches on its id in afterTextChanged; ids other than
     * email and password are ignored.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.emailId:
                    validateEmail();
                    break;
                case R.id.password:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Posts the org-alias-prefixed email to the v2 reset endpoint on course platforms and to v1
     * otherwise, then reports the outcome in a dialog.
     */
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {

        ServiceResponse response = new ServiceResponse("",
                Utility.NULL_STATUS_CODE);
        String userEmail = "";
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reuses the shared dialog when one exists, so its message stays whatever it was set
            // to at creation.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.resetting_password, "resetting_password"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String url = mPrefs.isCoursePlatform() ?"users/resetPassword/v2": "users/resetPassword/v1";
            Map<String, String> parameters = new HashMap<>();
            String email = mPrefs.getOrgAlias() + "-" + params[0];

            parameters.put("email", email);
            try {
                response = ApiClient.doPostRequest(url, parameters);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any 200 counts as success even if the body fails to parse. Status "123" sets a
            // valid-user alert, but a message field, if also present, overrides it because it is
            // read later.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(
                            response.getResponse());
                    if (object.has("status")) {
                        if (object.getString("status").equals("123")) {
                            message = mApp.getSpString(R.string.valid_user_alert, "valid_user_alert");
                        }
                    }
                    if (object.has("email")) {
                        userEmail = object.getString("email");
                    }
                    if (object.has("message")) {
                        message = object.getString("message");
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                return "true";
            } else {
                // Every non-200 status, including the initial one left after a thrown request,
                // maps to the no-user message.
                return "500";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;

            }
            if (result.equals("true")) {
                // Falls back to the current field text when the server did not echo an email, for
                // use in the default message.
                if (userEmail.isEmpty()) {
                    userEmail = mEmail.getText().toString();
                }
                if (message.isEmpty()) {
                    // Default success text is used only when the server gave no message and status
                    // "123" was absent.
                    message = mApp.getSpString(R.string.reset_password_success_msg, "reset_password_success_msg", userEmail);
                }
                // A toast replaces the dialog when the activity is finishing, since a dialog needs
                // a live window.
                if (!isFinishing()) {
                    Utility.alertdialog(LoginScreenActivity.this,mApp.getSpString(R.string.reset_password, "reset_password"),
                           message);
                } else {
                    Toast.makeText(LoginScreenActivity.this, message,
                            Toast.LENGTH_LONG).show();
                }
            } else if (result.equals("500")) {
                Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"),
                        mApp.getSpString(R.string.no_user_exist_msg, "no_user_exist_msg"));
            } else {
                Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"),
                        mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
            }

        }
    }
}
