/*
 * Hosts either the profile view or its editor in one content frame, swapping them with fragment
 * replace transactions. The static flag records which one is shown, so back can ask the editor to
 * zoom out instead of closing the activity. Fragments are added only on a fresh start; after
 * recreation the fragment manager restores the last one shown, and the static flag keeps its value
 * while the process lives.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;

/**
 * The user's profile (ProfileFragment) and its editor (ProfileZoomFragment). The extra IS_ZOOM
 * opens the editor at once; back from the editor zooms out to the profile.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * True while the editor is shown; ProfileZoomFragment clears it when it hands back to the
     * profile.
     */
    public static boolean flag = false;
    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // On recreation the restored fragment is kept; replacing it here would discard its state
        // for a fresh one.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("IS_ZOOM", false)) {
                showProfileEditor();
            } else {
                // Reset here because the static flag can still hold true from an earlier instance
                // of this activity.
                flag = false;
                setTitle(mApp.getSpString(R.string.myprofile, "myprofile"));
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ProfileFragment()).commit();
            }
        }
    }

    /**
     * Sets flag before the transaction so that back routes to the editor's zoomOut as soon as it
     * is shown.
     */
    public void showProfileEditor() {
        flag = true;
        setTitle(mApp.getSpString(R.string.edit_profile, "edit_profile"));
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ProfileZoomFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Both checks are needed: the static flag can be stale, and the fragment type confirms the
        // editor is actually in the frame.
        if (flag && fragment instanceof ProfileZoomFragment) {
            ((ProfileZoomFragment) fragment).zoomOut();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same path as back, so from the editor it zooms out rather than closing.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
