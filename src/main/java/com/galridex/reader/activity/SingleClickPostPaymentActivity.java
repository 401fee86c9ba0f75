/*
 * Shows the outcome of a one-click purchase from intent extras. For a guest it signs the buyer in
 * from the account JSON passed along, so the single button leads either to the My Courses tab or
 * to the login screen. onCreate fills the labels, calls signIn when needed, and then reads the
 * login state once. That captured value sets both the button text and its click target.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Success screen of a one-click checkout. A guest buyer is signed in with the account that the
 * server sent back as USER_JSON (the login response: userId, authToken, userEmail, phone), so the
 * button can open My courses.
 */
public class SingleClickPostPaymentActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private SessionUtility mSessionUtility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_payment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Colours the toolbar with the green used for success.
        toolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(toolbar);
        mApp = ApplicationLevel.getInstance();
        mSessionUtility = SessionUtility.getInstance(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.payment_successful, "payment_successful"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent i = getIntent();
        ((TextView) findViewById(R.id.pos_payment_status)).setText(i.getStringExtra("MESSAGE"));
        ((TextView) findViewById(R.id.orderIdText)).setText(i.getStringExtra("ORDER_ID"));
        ((TextView) findViewById(R.id.subTotalText)).setText(i.getStringExtra("SUB_TOTAL"));
        ((TextView) findViewById(R.id.subTotalLabel)).setText(mApp.getSpString(R.string.amount, "amount"));
        ((TextView) findViewById(R.id.orderIdLabel)).setText(mApp.getSpString(R.string.checkout_order_id, "checkout_order_id"));
        String supportEmail = mSessionUtility.getOrganizationInfoByString("supportEmailBCC");
        // Falls back to a fixed support contact when the organisation info has none.
        if (supportEmail.isEmpty()) {
            supportEmail = "care@support.example";
        }
        ((TextView) findViewById(R.id.payment_remark)).setText(mApp.getSpString(R.string.post_payment_support_msg, "post_payment_support_msg", supportEmail));

        // Only a guest with a USER_JSON extra is signed in, so an existing session is never
        // replaced.
        if (!mSessionUtility.isLoggedIn() && i.getStringExtra("USER_JSON") != null) {
            signIn(i.getStringExtra("USER_JSON"));
        }

        Button goToCoursesButton = (Button) findViewById(R.id.go_to_library_btn);
        // Read after signIn, so a successful sign-in shows My Courses here; if signIn failed, the
        // guest sees the login button.
        boolean loggedIn = mSessionUtility.isLoggedIn();
        goToCoursesButton.setText(loggedIn ? mApp.getSpString(R.string.go_to_my_courses, "go_to_my_courses")
                : mApp.getSpString(R.string.login, "login"));
        goToCoursesButton.setOnClickListener(v -> {
            Intent forwardIntent;
            if (loggedIn) {
                forwardIntent = new Intent(this, HomeScreenActivity.class);
                // Clearing the top and starting a new task drops this screen and the checkout
                // screens above the home screen.
                forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                forwardIntent.putExtra("GO_TO_TAB", "My Courses");
            } else {
                forwardIntent = new Intent(this, LoginScreenActivity.class);
            }
            startActivity(forwardIntent);
            finish();
        });
    }

    /**
     * userId and authToken are read with getString, so a missing key throws before anything is
     * stored; phone is optional and falls back to an empty string.
     */
    private void signIn(String userJson) {
        try {
            JSONObject user = new JSONObject(userJson);
            String userId = user.getString("userId");
            String authToken = user.getString("authToken");
            mApp.setUserId(userId);
            mApp.setSessionId(authToken);
            // Besides the in-memory IDs set above, the login is stored in the session, so
            // isLoggedIn reports true right after.
            mSessionUtility.createLoginSession(user.getString("userEmail"), "", user.optString("phone", ""), "", userId, authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
