/*
 * Lists the current user's archived courses and lets each one be opened or unarchived.
 * LoadArchivedCoursesTask fetches the user's whole course list from the server and keeps the
 * entries whose id appears in the archived-id string stored in SessionUtility. UnArchiveCourseTask
 * posts the unarchive request; on success it drops the id from that stored string, flags My
 * Courses for a refresh and removes the row. Both tasks build their results off the main thread
 * and touch mItemsList, the list the adapter was built on, only in onPostExecute.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The courses the user archived from My Courses (their ids are kept per user in the session);
 * unarchiving one puts it back in My Courses.
 */
public class ArchiveCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.OnItemClickListener {

    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mNoDataTextView;
    private MyCourseListAdapter mAdapter;
    /**
     * Shared with mAdapter, which receives it in its constructor. Only onPostExecute of the two
     * tasks changes it, each time followed by upDateEntries so the adapter sees the change.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_courses);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        setTitle(mApp.getSpString(R.string.archived, "archived"));

        mItemsRecyclerView = findViewById(R.id.course_items_list);
        mProgressBar = findViewById(R.id.course_progress_bar);
        mNoDataTextView = findViewById(R.id.no_data_text);
        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mAdapter = new MyCourseListAdapter(this, this, mItemsList, true);
        mItemsRecyclerView.setAdapter(mAdapter);
        // Runs on the thread pool rather than AsyncTask's default serial executor, so it is not
        // queued behind other AsyncTasks in the app.
        new LoadArchivedCoursesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
     * The text is always set, but it is shown only while mItemsList is empty. Calling this after
     * every change keeps the label in step: unarchiving the last course empties the list and
     * reveals the message.
     */
    private void showNoData(String message) {
        mNoDataTextView.setText(message);
        mNoDataTextView.setVisibility(mItemsList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the user's courses as My Courses does and keeps the archived ones. Returns "true",
     * "no_internet", "Auth token do not match" or "false".
     */
    private class LoadArchivedCoursesTask extends AsyncTask<Void, Void, String> {
        /**
         * Filled on the background thread and copied into mItemsList only in onPostExecute, so the
         * adapter's list is never touched off the main thread.
         */
        private final ArrayList<BookEntity> courses = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(ArchiveCoursesActivity.this)) return "no_internet";
            String archivedIds = mPrefs.getArchivedCoursesIdList(mApp.getUserId_2());
            // With nothing archived the task skips the request and reports success with an empty
            // list, which shows the no-data message.
            if (archivedIds.isEmpty()) return "true";
            List<String> downloadedCoursesIdList = new ArrayList<>();
            // Splitting an empty string would yield one empty id, so the list stays empty in that
            // case. Otherwise "a, b,c" splits to [a, b, c], with spaces around commas dropped.
            if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
                downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
            }
            // One page of at most 500 courses starting at 0; only courses in that page can show up
            // as archived.
            Map<String, String> params = new HashMap<>();
            params.put("type", "courses");
            params.put("queryData", new JSONObject().toString());
            params.put("categoryLevel", "1");
            params.put("isVerticalFilters", "false");
            params.put("limit", "500");
            params.put("skip", "0");
            params.put("apiVersion", "5");
            try {
                ServiceResponse response = ApiClient.doGetRequest("v1/users/circleData/get", params, true);
                if (response == null || response.getStatusCode() != 200) {
                    // A null response and any other non-200 status both become "false"; only the
                    // exact auth-mismatch text is passed through, so it can send the user to
                    // login.
                    return response != null && response.getResponse().equals("Auth token do not match") ? response.getResponse() : "false";
                }
                JSONArray jsonArray = new JSONObject(response.getResponse()).getJSONObject("data").getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject course = jsonArray.getJSONObject(i);
                    // Same match as the filter of My Courses, so each course shows on one side only.
                    if (archivedIds.contains(course.getString("_id"))) {
                        courses.add(Utility.getMyCourse(ArchiveCoursesActivity.this, mPrefs, course, downloadedCoursesIdList));
                    }
                }
                return "true";
            } catch (IOException | IllegalStateException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            // The progress bar is hidden first, so it never stays up; a finishing activity gets no
            // list or login screen.
            if (isFinishing()) return;
            switch (result) {
                case "true":
                    // A reload replaces the list instead of appending, so loading twice does not
                    // duplicate rows.
                    mItemsList.clear();
                    mItemsList.addAll(courses);
                    mAdapter.upDateEntries(mItemsList);
                    showNoData(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    break;
                case "no_internet":
                    showNoData(mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"));
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(ArchiveCoursesActivity.this);
                    finish();
                    break;
                default:
                    Toast.makeText(ArchiveCoursesActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        // Expired courses stop at a toast and never open the table of contents.
        if (item.isExpired()) {
            Toast.makeText(this, mApp.getSpString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, CourseTocActivity2.class);
        // Whether the course is downloaded comes from the adapter, which holds the downloaded-id
        // state used for the rows.
        intent.putExtra("IS_DOWNLOADED", mAdapter.isCourseDownloaded(item.getBookId()));
        intent.putExtra("IS_ITEM_DOWNLOADABLE", item.isAllowOffLine());
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("COURSE_ID", item.getBookId());
        intent.putExtra("COURSE_TYPE", item.getCourseType());
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", item.getValidityType());
        startActivity(intent);
    }

    /**
     * Archived rows offer no import.
     */
    @Override
    public void onStartCourseImport(BookEntity item) {
    }

    /**
     * Archived rows offer only unarchiving.
     */
    @Override
    public void archiveCourse(String courseId, int position) {
    }

    @Override
    public void unArchiveCourse(String courseId, int position) {
        // The row position is captured at tap time. The response may come back after the list has
        // changed, which onPostExecute checks.
        new UnArchiveCourseTask(courseId, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class UnArchiveCourseTask extends AsyncTask<Void, Void, String> {
        private final String courseId;
        private final int position;

        UnArchiveCourseTask(String courseId, int position) {
            this.courseId = courseId;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(ArchiveCoursesActivity.this)) return "no_internet";
            try {
                ServiceResponse response = ApiClient.doPostRequest("courses/" + courseId + "/unarchive", new HashMap<>());
                if (response == null) return "false";
                // The auth text is checked before the status code, so it goes to the login screen
                // whatever status accompanies it.
                if (response.getResponse().equals("Auth token do not match")) return response.getResponse();
                return response.getStatusCode() == 200 ? "true" : "false";
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (isFinishing()) return;
            switch (result) {
                case "true":
                    // Removes the course from the locally stored archive list as well, so the next
                    // load here no longer matches it.
                    mPrefs.removeCourseFromArchiveCourseList(mApp.getUserId_2(), courseId);
                    // A static flag on MyCoursesFragment, set so My Courses knows its list has
                    // changed.
                    MyCoursesFragment.sRefreshCourseListFlag = true;
                    // The saved position may be stale, so the row is removed only if it still
                    // holds this course. For example, unarchive rows 0 and 1 of two: the first
                    // removal leaves size 1, so the second task's position 1 fails the check and
                    // the list is left as is.
                    if (position < mItemsList.size() && mItemsList.get(position).getBookId().equals(courseId)) {
                        mItemsList.remove(position);
                        mAdapter.upDateEntries(mItemsList);
                    }
                    showNoData(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    Toast.makeText(ArchiveCoursesActivity.this, mApp.getSpString(R.string.unarchive_course_success_msg, "unarchive_course_success_msg"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(ArchiveCoursesActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(ArchiveCoursesActivity.this);
                    finish();
                    break;
                default:
                    Toast.makeText(ArchiveCoursesActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
