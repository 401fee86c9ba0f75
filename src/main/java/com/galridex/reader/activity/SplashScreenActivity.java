package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Loads the organisation settings of the app's domain, then sends a signed-in user
 * to the home screen and anyone else to the login screen, passing on the tab a notification asked
 * for (GO_TO_TAB). Offline, the settings saved last time are used.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private SessionUtility mSession;
    private ProgressBar mProgressBar;
    private TextView mMessage;
    private Button mRetryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mApp = ApplicationLevel.getInstance();
        mSession = SessionUtility.getInstance(this);
        mProgressBar = findViewById(R.id.splash_progress);
        mMessage = findViewById(R.id.splash_message);
        mRetryButton = findViewById(R.id.retry_button);
        mRetryButton.setText(mApp.getSpString(R.string.try_again, "try_again"));
        mRetryButton.setOnClickListener(v -> loadOrganization());
        loadOrganization();
    }

    private void loadOrganization() {
        mProgressBar.setVisibility(View.VISIBLE);
        mMessage.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
        new LoadOrganizationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openNextScreen() {
        Intent intent = new Intent(this, mSession.isLoggedIn() ? HomeScreenActivity.class : LoginScreenActivity.class);
        if (getIntent().hasExtra("GO_TO_TAB")) {
            intent.putExtra("GO_TO_TAB", getIntent().getStringExtra("GO_TO_TAB"));
        }
        startActivity(intent);
        finish();
    }

    private class LoadOrganizationTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(SplashScreenActivity.this)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("domain", getString(R.string.org_domain_name));
            try {
                ServiceResponse response = ApiClient.doGetRequest("organizations/getByDomain", params);
                // ApiClient has opened the maintenance screen
                if (response == null) return "maintenance";
                if (response.getStatusCode() == 200) {
                    JSONObject org = new JSONObject(response.getResponse());
                    mSession.saveOrgResponse(org.toString());
                    mApp.setOrgId(org.getString("_id"));
                    return "true";
                }
            } catch (IOException | JSONException | IllegalStateException e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;
            if (result.equals("maintenance")) {
                finish();
            } else if (result.equals("true") || !mSession.getOrganization().isEmpty()) {
                openNextScreen();
            } else {
                mProgressBar.setVisibility(View.GONE);
                mMessage.setText(result.equals("no_internet")
                        ? mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2")
                        : mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                mMessage.setVisibility(View.VISIBLE);
                mRetryButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
