/*
 * Fills the maintenance screen's title, message and retry button with text from
 * ApplicationLevel.getSpString, passing each string's resource and key. Tapping the button calls
 * Utility.doRestart and then finishes this activity, so the maintenance screen does not stay on
 * the back stack behind the restarted app.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

/**
 * Shown when the server answers 503 (down for maintenance). "Try again" starts the app anew.
 */
public class AppMaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_maintenance);
        ApplicationLevel app = ApplicationLevel.getInstance();
        TextView title = findViewById(R.id.maintenance_title);
        TextView message = findViewById(R.id.maintenance_message);
        Button retryButton = findViewById(R.id.retry_button);
        title.setText(app.getSpString(R.string.maintenance_title, "maintenance_title"));
        message.setText(app.getSpString(R.string.maintenance_msg, "maintenance_msg"));
        retryButton.setText(app.getSpString(R.string.try_again, "try_again"));
        retryButton.setOnClickListener(v -> {
            Utility.doRestart(this);
            finish();
        });
    }
}
