/*
 * Pages stored notifications out of the local database into a list, twelve at a time, with the
 * adapter asking for more through the listener methods. skip holds the offset of the last page
 * asked for: loadMoreData(false) resets it to zero and the list is cleared when that page arrives,
 * while loadMoreData(true) advances it by 12 and appends. Each page is read and parsed on a
 * background task, and onPostExecute updates the list, the empty-state label and the adapter's
 * static loading flag on the main thread.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.NotificationAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push notifications received on this device, the newest first, 12 per page. A tap opens the
 * screen that the notification's category names.
 */
public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.NotificationListenerListener {

    /**
     * Shared with the adapter by reference; changed only in onPostExecute, always followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<NotificationEntity> mItemsList = new ArrayList<>();
    private NotificationAdapter mAdapter;
    private TextView mNoItemTextLabel;
    /**
     * Offset of the most recently requested page; it moves when a page is asked for, before that
     * page arrives.
     */
    private int skip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(ApplicationLevel.getInstance().getSpString(R.string.notifications, "notifications"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mNoItemTextLabel = findViewById(R.id.no_data_text);
        RecyclerView recyclerView = findViewById(R.id.notifications_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity is also the listener, so the adapter reaches getSkipCount and loadMoreData
        // through it.
        mAdapter = new NotificationAdapter(this, this, mItemsList);
        recyclerView.setAdapter(mAdapter);
        loadMoreData(false);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification, this may be the only screen: go back to the home screen.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", Utility.getDefaultLandingTab(this));
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getSkipCount() {
        // This is the requested offset, not the row count: after a second page is asked for it is
        // 12 even while that page is still loading.
        return skip;
    }

    @Override
    public void loadMoreData(boolean loadMoreData) {
        // From 0, two loadMoreData(true) calls give 12 then 24, and false always returns to 0; the
        // task receives the value, so later changes to skip do not alter a running task.
        skip = loadMoreData ? skip + 12 : 0;
        new LoadNotificationsTask(this, skip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadNotificationsTask extends AsyncTask<Void, Void, ArrayList<NotificationEntity>> {

        private final Context context;
        private final int offset;

        LoadNotificationsTask(Context context, int offset) {
            // The application context keeps the background read from holding on to the activity.
            this.context = context.getApplicationContext();
            this.offset = offset;
        }

        @Override
        protected ArrayList<NotificationEntity> doInBackground(Void... voids) {
            ArrayList<NotificationEntity> page = new ArrayList<>();
            // Rows come back as JSON strings, at most 12 starting at offset.
            for (String data : GalridexDbUtility.getNotificationsFromDb(context, 12, offset)) {
                try {
                    page.add(new NotificationEntity(new JSONObject(data)));
                } catch (JSONException e) {
                    // A row that fails to parse is skipped, so a page may hold fewer than 12
                    // items.
                    e.printStackTrace();
                }
            }
            return page;
        }

        @Override
        protected void onPostExecute(ArrayList<NotificationEntity> page) {
            // Results for a closing screen are dropped, and the loading flag is then left as it
            // was.
            if (isFinishing()) return;
            // A page at offset 0 replaces the list, so a reload does not duplicate rows.
            if (offset == 0) {
                mItemsList.clear();
            }
            mItemsList.addAll(page);
            mAdapter.notifyDataSetChanged();
            if (mItemsList.isEmpty()) {
                mNoItemTextLabel.setText(ApplicationLevel.getInstance().getSpString(R.string.no_data_found, "no_data_found"));
                mNoItemTextLabel.setVisibility(View.VISIBLE);
            } else {
                mNoItemTextLabel.setVisibility(View.GONE);
            }
            // Static flag shared through NotificationAdapter; cleared only after the page is
            // applied, including an empty page.
            NotificationAdapter.isLoading = false;
        }
    }
}
