/*
 * Validates the sign-up form and posts it to the signup endpoint on a worker thread. When the
 * server accepts it, the returned data starts the user's session. The four incoming extras are
 * kept only to pass on: to Utility.openScreenAfterLogin after success, or to LoginScreenActivity
 * if the user switches to login. progressDialog is shared between SignUpTask and onPause, which
 * dismisses it when the screen is paused.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account ("signup") and signs the new user in, then goes on as the login screen does
 * with the extras it was given (IS_CART_READY, BOOK_ENTITY_FLAG, GO_TO_TAB, COURSE_WEB_URL).
 */
public class UserSignUpActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private EditText mName, mEmail, mPassword, mPhone;
    private TextInputLayout mInputLayoutName, mInputLayoutEmail, mInputLayoutPassword;
    private CountryCodePicker mCcp;
    private ProgressDialog progressDialog;
    /**
     * These fields hold the extras unchanged for forwarding, and any of them may be null.
     */
    private String isCartReady;
    private boolean mBookEntityFlag;
    private String mGoToTab;
    private String mCourseWebUrlId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sign_up);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);

        Intent incomingIntent = getIntent();
        isCartReady = incomingIntent.getStringExtra("IS_CART_READY");
        mBookEntityFlag = incomingIntent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        mGoToTab = incomingIntent.getStringExtra("GO_TO_TAB");
        mCourseWebUrlId = incomingIntent.getStringExtra("COURSE_WEB_URL");

        TextView label = findViewById(R.id.sign_up_label);
        mName = findViewById(R.id.name);
        mEmail = findViewById(R.id.emailId);
        mPassword = findViewById(R.id.password);
        mPhone = findViewById(R.id.phone_number_edit);
        mInputLayoutName = findViewById(R.id.input_layout_name);
        mInputLayoutEmail = findViewById(R.id.input_layout_email);
        mInputLayoutPassword = findViewById(R.id.input_layout_password);
        mCcp = findViewById(R.id.ccp);
        Button signUpButton = findViewById(R.id.signUpButton);
        TextView loginLink = findViewById(R.id.login_link);

        label.setText(mApp.getSpString(R.string.sign_up, "sign_up"));
        mName.setHint(mApp.getSpString(R.string.name, "name"));
        mEmail.setHint(mApp.getSpString(R.string.email, "email"));
        mPassword.setHint(mApp.getSpString(R.string.password, "password"));
        mPhone.setHint(mApp.getSpString(R.string.phone, "phone"));
        signUpButton.setText(mApp.getSpString(R.string.signup, "signup"));
        mCcp.registerPhoneNumberTextView(mPhone);
        // Preselects the country from Utility.getDefaultCountryNameCode; the picker's code is put
        // in front of the phone number at submit.
        mCcp.setDefaultCountryUsingNameCodeAndApply(Utility.getDefaultCountryNameCode(this));

        signUpButton.setOnClickListener(v -> signUp());
        loginLink.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginScreenActivity.class);
            intent.putExtra("IS_CART_READY", isCartReady);
            intent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
            intent.putExtra("GO_TO_TAB", mGoToTab);
            // COURSE_WEB_URL is forwarded only when it was given; the other extras are passed even
            // when null.
            if (mCourseWebUrlId != null) {
                intent.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
            }
            startActivity(intent);
            // finish removes sign-up from the back stack, so leaving the login screen does not
            // return here.
            finish();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed so the dialog is not left showing over a paused screen. onPostExecute later
        // finds it not showing and just drops it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void signUp() {
        String name = mName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        // The password is sent untrimmed, but a password of only spaces is rejected below.
        String password = mPassword.getText().toString();
        // Old errors are cleared first. After that only the first failing check shows an error, in
        // the order name, email, password, connection.
        mInputLayoutName.setError(null);
        mInputLayoutEmail.setError(null);
        mInputLayoutPassword.setError(null);
        if (name.isEmpty()) {
            mInputLayoutName.setError(mApp.getSpString(R.string.valid_name_alert, "valid_name_alert"));
        } else if (!Utility.isValidEmail(email)) {
            mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
        } else if (password.trim().isEmpty()) {
            mInputLayoutPassword.setError(mApp.getSpString(R.string.please_enter_password, "please_enter_password"));
        } else if (!Utility.isInternetConnected(this)) {
            Toast.makeText(this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_LONG).show();
        } else {
            // Spaces are removed, and the country code is added only when a phone was typed:
            // "98765 43210" with +91 gives "+919876543210". An empty phone is sent as "".
            String phone = mPhone.getText().toString().replaceAll(" ", "");
            if (!phone.isEmpty()) {
                phone = mCcp.getSelectedCountryCodeWithPlus() + phone;
            }
            // The parameters go in the order name, email, password, phone, which doInBackground
            // reads by index.
            new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, email, password, phone);
        }
    }

    private class SignUpTask extends AsyncTask<String, Void, String> {

        private String mMessage = "";

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(UserSignUpActivity.this);
            // Not cancelable, so the user can't act on the form while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(mApp.getSpString(R.string.creating_account, "creating_account"));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String email = mPrefs.getOrgAlias() + "-" + params[1];
            Map<String, String> parameters = new HashMap<>();
            parameters.put("fname", params[0]);
            parameters.put("email", email);
            parameters.put("password", params[2]);
            parameters.put("phone", params[3]);
            parameters.put("app", "android");
            parameters.put("deviceId", Utility.getDeviceId(UserSignUpActivity.this));
            parameters.put("model", mApp.getDeviceName());
            parameters.put("osversion", mApp.getOsVersion());
            // pubId and utmSource are sent only when non-empty stored values exist.
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                parameters.put("pubId", mPrefs.getInstituteLoginPubId());
            }
            // the install referrer's source, as CustomInstallListener kept it
            String utmSource = mPrefs.getPrefValueByKey("utm_source");
            if (!utmSource.isEmpty()) {
                parameters.put("utmSource", utmSource);
            }
            try {
                ServiceResponse response = ApiClient.doPostRequest("signup", parameters);
                // A null response counts as maintenance, which closes the screen.
                if (response == null) return "maintenance";
                if (response.getStatusCode() == 200) {
                    // Success also depends on startUserSession accepting the returned JSON.
                    return Utility.startUserSession(UserSignUpActivity.this, new JSONObject(response.getResponse()),
                            email, params[2], params[3], params[0]) ? "true" : "false";
                } else if (response.getStatusCode() == 409) {
                    // 409 means the email is already taken, and the error is shown on the email
                    // field.
                    return "409";
                }
                // For other statuses the server's message, if any, becomes the alert text. A body
                // that is not JSON leaves it empty, and the generic text is used instead.
                mMessage = new JSONObject(response.getResponse()).optString("message", "");
            } catch (IOException | JSONException | IllegalStateException e) {
                e.printStackTrace();
            }
            // Exceptions also end here and lead to the alert.
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared so that onPause never touches a dialog that has already been dismissed.
            progressDialog = null;
            switch (result) {
                case "true":
                    Utility.openScreenAfterLogin(UserSignUpActivity.this, isCartReady, mBookEntityFlag, mCourseWebUrlId, mGoToTab);
                    break;
                case "409":
                    mInputLayoutEmail.setError(mApp.getSpString(R.string.email_already_exists_alert, "email_already_exists_alert"));
                    break;
                case "maintenance":
                    finish();
                    break;
                default:
                    Utility.alertdialog(UserSignUpActivity.this, mApp.getSpString(R.string.error, "error"),
                            mMessage.isEmpty() ? mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong") : mMessage);
                    break;
            }
        }
    }
}
