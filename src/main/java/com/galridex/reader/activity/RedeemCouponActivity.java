/*
 * Takes a trimmed code from the text field, checks it is non-empty and that a connection exists,
 * then posts it on a background task. The task turns the server answer into one string: "true" on
 * success, the auth-mismatch text, or a message to show, and onPostExecute branches on that
 * string. On success it raises the course list's refresh flag and shows a dialog whose OK closes
 * the screen; a token mismatch sends the user to login; anything else becomes the field's error.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * Redeems an access code (coupon) that adds products to the user's library. The server answers
 * {"valid": true} or {"valid": false, "error": message}.
 */
public class RedeemCouponActivity extends AppCompatActivity {

    private EditText mCodeEditText;
    private Button mRedeemButton;
    private ProgressBar mProgressBar;
    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mApp = ApplicationLevel.getInstance();
        setTitle(mApp.getSpString(R.string.apply_access_code, "apply_access_code"));

        mCodeEditText = findViewById(R.id.access_code_edit_text);
        mRedeemButton = findViewById(R.id.redeem_button);
        mProgressBar = findViewById(R.id.redeem_progress_bar);
        mCodeEditText.setHint(mApp.getSpString(R.string.enter_access_code, "enter_access_code"));
        mRedeemButton.setText(mApp.getSpString(R.string.submit, "submit"));
        mRedeemButton.setOnClickListener(v -> {
            // Checks run in order, empty code first, so the no-connection error only appears for a
            // non-empty code.
            String code = mCodeEditText.getText().toString().trim();
            if (code.isEmpty()) {
                mCodeEditText.setError(mApp.getSpString(R.string.enter_coupon_code, "enter_coupon_code"));
            } else if (!Utility.isInternetConnected(this)) {
                mCodeEditText.setError(mApp.getSpString(R.string.nointernet, "nointernet"));
            } else {
                // A new task per tap; onPreExecute runs before this returns and disables the
                // button, so further taps are ignored until it finishes.
                new RedeemCouponTask(code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns "true", "Auth token do not match", or the message to show when the code is refused.
     */
    private class RedeemCouponTask extends AsyncTask<Void, Void, String> {
        private final String code;

        RedeemCouponTask(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mRedeemButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Read up front so every refusal and failure path below can return it.
            String invalidMessage = mApp.getSpString(R.string.invalid_access_code, "invalid_access_code");
            try {
                // The code is encoded as one path segment, so "AB 12/x" becomes "AB%2012%2Fx"; the
                // POST carries an empty parameter map.
                ServiceResponse response = ApiClient.doPostRequest("accesscodes/" + Uri.encode(code) + "/redeem", new HashMap<>());
                if (response == null) return mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong");
                // Checked before parsing, since that body is plain text and would fail as JSON.
                if (response.getResponse().equals("Auth token do not match")) return response.getResponse();
                JSONObject data = new JSONObject(response.getResponse());
                // Success needs both status 200 and "valid": true; a 200 without "valid" counts as
                // refused.
                if (response.getStatusCode() == 200 && data.optBoolean("valid", false)) return "true";
                // The server's error text wins; {"valid": false} with no "error" shows the
                // invalid-code message.
                return data.optString("error", invalidMessage);
            } catch (IOException | IllegalStateException | JSONException e) {
                e.printStackTrace();
                return invalidMessage;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Restored before the finishing check so the views are reset whatever the outcome.
            mProgressBar.setVisibility(View.GONE);
            mRedeemButton.setEnabled(true);
            if (isFinishing()) return;
            if (result.equals("true")) {
                // Raised only on success, so the course list side sees that the library changed.
                MyCoursesFragment.sRefreshCourseListFlag = true;
                new AlertDialog.Builder(RedeemCouponActivity.this)
                        .setMessage(mApp.getSpString(R.string.access_code_applied, "access_code_applied"))
                        .setCancelable(false)
                        .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }).show();
            } else if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(RedeemCouponActivity.this);
                finish();
            } else {
                // Every other result, including a server message, becomes the field's error.
                mCodeEditText.setError(result);
            }
        }
    }
}
