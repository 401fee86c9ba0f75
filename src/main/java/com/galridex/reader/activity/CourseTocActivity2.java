/*
 * Loads a course's table of contents and settings, then hosts CourseTocFragment with them.
 * LoadTocTask picks the source: the intent's JSON for a sample, the server when the course is not
 * marked downloaded and the device is online, or otherwise the saved course_toc JSON read through
 * CourseDecryptManager. A server answer is also cached as course_toc.json in the course folder.
 * The parsed items go into the per-course CourseTocDataManager and the flags into fields saved
 * with the instance state, so a recreated screen reuses both without reloading. onResume reloads
 * when another screen has set a static refresh flag, and the OPEN_COURSE_ITEM receiver forwards
 * next and previous requests to the listener set through setListener.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.fragments.CourseTocFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.CourseTocDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The course screen: loads the course's table of contents and settings (from the server, or
 * offline from the course folder, or for a sample from the store's list) and shows them in
 * CourseTocFragment. Players ask it to open the next or previous item through the local
 * broadcast OPEN_COURSE_ITEM; a player or discussion that changed an item's state sets
 * sRefreshItemFlag or sRefreshItemAfterDiscussion so the contents reload on return.
 */
public class CourseTocActivity2 extends AppCompatActivity {

    /**
     * Static so any screen can set them without a reference to this one; onResume clears both and
     * reloads once, whichever of them was set.
     */
    public static boolean sRefreshItemFlag = false;
    public static boolean sRefreshItemAfterDiscussion = false;

    /** The saved table of contents in the course folder, which lets the course open offline. */
    private static final String COURSE_TOC_JSON_ID = "course_toc";

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private String mCourseId;
    private String mCourseType;
    private String mTitle;
    private boolean isDownloaded;
    private boolean isItemDownloadable;
    private boolean isSample;
    /**
     * These four come from the loaded JSON and stay false until then; they are saved in
     * onSaveInstanceState because a restored screen does not reload.
     */
    private boolean isControlledFlow = false;
    private boolean allowDiscussions = false;
    private boolean bookmarkSupport = false;
    private boolean isContentScheduling = false;
    /**
     * The item to open on the first showing only; it is null when the intent has none.
     */
    private String mOpenItemId;
    /**
     * Filled from one comma-separated ITEMS_ADDED extra, so "a,b" becomes [a, b]; the list is
     * handed to the data manager on every load.
     */
    private List<String> mNewItemIds = new ArrayList<>();

    private ProgressBar mProgressBar;
    private TextView mMessageView;
    private Toolbar mToolbar;
    private CourseListener mListener;
    private LoadTocTask mLoadTocTask;

    /** What the hosted course fragment does for this screen. */
    public interface CourseListener {
        void openCourseItem(String currentItemId, String direction, boolean unlockNextItem);
    }

    /**
     * Requests are dropped while no listener is set; ACTION carries the direction, and
     * ENABLE_NEXT_ITEM is passed as unlockNextItem.
     */
    private final BroadcastReceiver mOpenItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener == null) return;
            mListener.openCourseItem(intent.getStringExtra("CURRENT_ITEM_ID"), intent.getStringExtra("ACTION"),
                    intent.getBooleanExtra("ENABLE_NEXT_ITEM", false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_toc2);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgressBar = findViewById(R.id.toc_progress_bar);
        mMessageView = findViewById(R.id.toc_message);

        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);

        Intent intent = getIntent();
        mCourseId = intent.getStringExtra("COURSE_ID");
        // COURSE_TYPE selects which stored base path getCoursePath reads; without it, "normal" is
        // used.
        mCourseType = intent.hasExtra("COURSE_TYPE") ? intent.getStringExtra("COURSE_TYPE") : "normal";
        // An empty title is replaced later by the title found in the loaded JSON.
        mTitle = intent.hasExtra("TITLE") ? intent.getStringExtra("TITLE") : "";
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        mOpenItemId = intent.getStringExtra("OPEN_ITEM");
        if (intent.hasExtra("ITEMS_ADDED")) {
            mNewItemIds = Arrays.asList(intent.getStringExtra("ITEMS_ADDED").split(","));
        }
        setTitle(mTitle);

        // Registered before any load, so a player started from the fragment can reach this screen;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOpenItemReceiver, new IntentFilter("OPEN_COURSE_ITEM"));

        // A fragment restored by the system reads the table of contents kept by the data
        // manager, so the contents are loaded only when there is none yet.
        if (savedInstanceState == null || CourseTocDataManager.getInstance(mCourseId).getTocItems() == null) {
            loadToc(true);
        } else {
            // Only the restored branch reads these back; a fresh load sets them from the JSON
            // instead.
            isControlledFlow = savedInstanceState.getBoolean("IS_CONTROLLED_FLOW");
            allowDiscussions = savedInstanceState.getBoolean("ALLOW_DISCUSSION");
            bookmarkSupport = savedInstanceState.getBoolean("BOOKMARK_SUPPORT");
            isContentScheduling = savedInstanceState.getBoolean("CONTENT_SCHEDULING");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_CONTROLLED_FLOW", isControlledFlow);
        outState.putBoolean("ALLOW_DISCUSSION", allowDiscussions);
        outState.putBoolean("BOOKMARK_SUPPORT", bookmarkSupport);
        outState.putBoolean("CONTENT_SCHEDULING", isContentScheduling);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are cleared even for a sample or while a load runs, so one change triggers at
        // most one refresh.
        if (sRefreshItemFlag || sRefreshItemAfterDiscussion) {
            sRefreshItemFlag = false;
            sRefreshItemAfterDiscussion = false;
            // Samples are skipped because their contents come only from the intent; a non-null
            // mLoadTocTask means a load is still running, so a second one is not started.
            if (!isSample && mLoadTocTask == null) loadToc(false);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOpenItemReceiver);
        // Cancelling keeps onPostExecute from running on the destroyed screen.
        if (mLoadTocTask != null) mLoadTocTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.course_toc_menu, menu);
        // allowDiscussions is known only after loading; showTocFragment calls
        // invalidateOptionsMenu so this runs again with the loaded value.
        menu.findItem(R.id.action_course_discussion).setVisible(allowDiscussions && !isSample);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_course_discussion) {
            openCourseDiscussion();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setListener(CourseListener listener) {
        mListener = listener;
    }

    /** Whether items open only from their scheduled date (see showContentSchedulingToast). */
    public boolean isContentScheduling() {
        return isContentScheduling;
    }

    public void showContentSchedulingToast(CourseTocItem item) {
        // The message embeds the item's drip date as day/month/year with 12-hour time.
        String date = Utility.getDate(item.getDripdate(), "dd/MM/yyyy hh:mm aaa");
        Toast.makeText(this, mApp.getSpString(R.string.item_scheduled_msg, "item_scheduled_msg", date), Toast.LENGTH_LONG).show();
    }

    private void loadToc(boolean firstLoad) {
        // Kept so that onResume and onDestroy can tell whether a load is running; onPostExecute
        // clears it.
        mLoadTocTask = new LoadTocTask(firstLoad);
        mLoadTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openCourseDiscussion() {
        Intent intent = new Intent(this, CourseItemDiscussionActivity.class);
        intent.putExtra("COURSE_ID", mCourseId);
        // An empty item id opens the discussion of the whole course.
        intent.putExtra("ITEM_ID", "");
        intent.putExtra("ITEM_TITLE", mTitle);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        startActivity(intent);
    }

    /**
     * Where the course's files are: <download base>/<userId>/<courseId>, or for a course on a
     * picked storage folder the folder's content uri (the course folder is looked up inside it).
     */
    private String getCoursePath() {
        String basePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
        // A base starting with "content" is the tree uri of a picked folder and is returned as is;
        // openCoursePackage finds the course folder inside it later.
        if (basePath.startsWith("content")) return basePath;
        // An empty stored path falls back to the app's default base; for example, base /d, user u1
        // and course c9 give /d/u1/c9.
        if (basePath.isEmpty()) basePath = DownloadUtils.getBasePath(this);
        return basePath + File.separator + mApp.getUserId_2() + File.separator + mCourseId;
    }

    private CourseDecryptManager openCoursePackage(String coursePath) {
        // A file path opens directly, but a tree uri needs the course folder found first.
        if (!coursePath.startsWith("content")) return CourseDecryptManager.getInstance(mCourseId, coursePath);
        DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(coursePath));
        // An exact name match is tried first; failing that, the first entry whose name contains
        // the course id is taken, such as a folder "c9_copy" for course c9.
        DocumentFile courseDirectory = tree != null ? tree.findFile(mCourseId) : null;
        if (tree != null && courseDirectory == null) {
            for (DocumentFile file : tree.listFiles()) {
                if (file.getName() != null && file.getName().contains(mCourseId)) {
                    courseDirectory = file;
                    break;
                }
            }
        }
        // courseDirectory stays null when the tree cannot be read or nothing matches, and it is
        // handed on as it is.
        return CourseDecryptManager.getInstance(this, mCourseId, courseDirectory);
    }

    private void showTocFragment(boolean firstLoad, String coursePath) {
        Bundle args = new Bundle();
        args.putString("COURSE_ID", mCourseId);
        args.putString("COURSE_TYPE", mCourseType);
        args.putString("COURSE_PATH", coursePath);
        args.putBoolean("IS_DOWNLOADED", isDownloaded);
        args.putBoolean("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        args.putBoolean("IS_SAMPLE", isSample);
        args.putBoolean("IS_CONTROLLED_FLOW", isControlledFlow);
        args.putBoolean("ALLOW_DISCUSSION", allowDiscussions);
        args.putBoolean("BOOKMARK_SUPPORT", bookmarkSupport);
        // Samples also pass on the section list from the intent unchanged.
        if (isSample) args.putString("SAMPLE_SECTIONS", getIntent().getStringExtra("SAMPLE_SECTIONS"));
        // The item to open and the page to go to apply to the first showing only.
        if (firstLoad) {
            args.putString("OPEN_ITEM", mOpenItemId);
            if (getIntent().hasExtra("GO_TO_PAGE")) args.putInt("GO_TO_PAGE", getIntent().getIntExtra("GO_TO_PAGE", 0));
        }
        CourseTocFragment fragment = new CourseTocFragment();
        fragment.setArguments(args);
        // This runs from an async callback that may arrive after the state was saved, when
        // commit() would throw; allowing state loss avoids that, and a restored screen reuses the
        // data manager's items.
        getSupportFragmentManager().beginTransaction().replace(R.id.toc_fragment_container, fragment).commitAllowingStateLoss();
        // Rebuilds the menu so the discussion entry reflects the allowDiscussions value just
        // loaded.
        invalidateOptionsMenu();

        // Runs only on the first load, so a refresh on returning to the screen does not reopen the
        // linked discussion.
        if (firstLoad) openLinkedDiscussion();
    }

    /** A notification link may ask for the course discussion or one of its posts. */
    private void openLinkedDiscussion() {
        Intent intent = getIntent();
        if (!intent.getBooleanExtra("OPEN_DISCUSSION", false)) return;
        String postId = intent.getStringExtra("POST_ID");
        if (postId != null && !postId.isEmpty()) {
            Intent postIntent = new Intent(this, PostDetailActivity.class);
            postIntent.putExtra("post_id", postId);
            postIntent.putExtra("COURSE_ID", mCourseId);
            postIntent.putExtra("ITEM_ID", "");
            postIntent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
            startActivity(postIntent);
        } else {
            openCourseDiscussion();
        }
    }

    /**
     * Loads the table of contents into CourseTocDataManager. The result is "true", "no_internet",
     * "false" or the server's auth-mismatch text.
     */
    private class LoadTocTask extends AsyncTask<Void, Void, String> {
        private final boolean firstLoad;
        /**
         * Stays empty for samples, which have no course folder.
         */
        private String coursePath = "";
        /**
         * -1 means the JSON had no progress, and then no subtitle is shown.
         */
        private int progress = -1;

        private LoadTocTask(boolean firstLoad) {
            this.firstLoad = firstLoad;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (isSample) {
                    // A missing extra gives an empty list rather than an error.
                    String tocItems = getIntent().getStringExtra("COURSE_TOC_ITEMS");
                    CourseTocDataManager.getInstance(mCourseId).setTocItems(mPrefs,
                            new JSONArray(tocItems != null ? tocItems : "[]"), mNewItemIds);
                    return "true";
                }
                coursePath = getCoursePath();
                String tocJson;
                // The server is used only for courses not marked downloaded and only when online;
                // every other case reads the saved JSON.
                if (!isDownloaded && Utility.isInternetConnected(CourseTocActivity2.this)) {
                    ServiceResponse response = ApiClient.doGetRequest("courses/" + mCourseId + "/toc/get", new HashMap<>(), true);
                    // The auth-mismatch text is checked before the status code, so it leads to
                    // login whatever code comes with it.
                    if (response.getResponse().equals("Auth token do not match")) return "Auth token do not match";
                    if (response.getStatusCode() != 200) return "false";
                    tocJson = response.getResponse();
                    // Saved only on a file path, through commons-io, which creates missing
                    // folders; a course on a tree uri keeps no offline copy here.
                    if (!coursePath.startsWith("content")) {
                        FileUtils.writeStringToFile(new File(coursePath, COURSE_TOC_JSON_ID + ".json"), tocJson, StandardCharsets.UTF_8);
                    }
                } else {
                    tocJson = openCoursePackage(coursePath).getJsonById(COURSE_TOC_JSON_ID);
                    // When there is no saved copy, the result is no_internet if offline and a
                    // generic failure if online.
                    if (tocJson.isEmpty()) return Utility.isInternetConnected(CourseTocActivity2.this) ? "false" : "no_internet";
                }
                JSONObject course = new JSONObject(tocJson);
                // A missing key turns the matching feature off.
                isControlledFlow = course.optBoolean("controlledFlow", false);
                allowDiscussions = course.optBoolean("allowDiscussion", false);
                bookmarkSupport = course.optBoolean("bookmarkSupport", false);
                isContentScheduling = course.optBoolean("contentScheduling", false);
                progress = course.optInt("progress", -1);
                if (mTitle.isEmpty()) mTitle = course.optString("title", "");
                // getJSONArray throws when "toc" is absent, which reports "false"; the items are
                // stored per course so the fragment can read them from the data manager.
                CourseTocDataManager.getInstance(mCourseId).setTocItems(mPrefs, course.getJSONArray("toc"), mNewItemIds);
                return "true";
            } catch (IOException | JSONException | IllegalStateException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared first so onResume can start a new load even when this one ends without
            // showing anything.
            mLoadTocTask = null;
            // A screen that is finishing is left untouched.
            if (isFinishing()) return;
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    setTitle(mTitle);
                    if (progress >= 0) {
                        // The subtitle appears only when the JSON had a progress value; a progress
                        // of 0 is still shown.
                        mToolbar.setSubtitle(mApp.getSpString(R.string.course_progress_label, "course_progress_label", progress));
                    }
                    showTocFragment(firstLoad, coursePath);
                    break;
                case "Auth token do not match":
                    // A mismatched token sends the user to log in and closes the course.
                    Utility.startLoginActivity(CourseTocActivity2.this);
                    finish();
                    break;
                default:
                    // A refresh that fails keeps the contents already shown.
                    if (!firstLoad) return;
                    // Only a first load reaches this point, when nothing has been shown yet.
                    String message = result.equals("no_internet")
                            ? mApp.getSpString(R.string.nointernet, "nointernet")
                            : mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong");
                    mMessageView.setText(message);
                    mMessageView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
