/*
 * Shows the courses of one package in a grid, loading them on a background task from a server
 * endpoint or, with no connection, from a locally stored copy of the last good JSON response.
 * onCreate reads the package id from the intent extras and starts LoadMyCourseListTask, which
 * fills the shared mItemsList off the main thread and hands it to MyCourseListAdapter in
 * onPostExecute. After a successful load, the days since the last sync are compared with an
 * organization limit to show a warning or a blocking dialog. Taps on a course route by expiry and
 * course type to the store screen, the table-of-contents screen or adapter prompts, and a
 * folder-picker result feeds course import.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPackageCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.OnItemClickListener {

    /**
     * Holds -1, the same value as Activity.RESULT_OK, and onActivityResult compares the picker
     * result against it.
     */
    public static final int RESULT_OK = -1;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    private RecyclerView mItemsRecyclerView;
    private MyCourseListAdapter mAdapter;
    /**
     * The same list instance is given to the adapter at creation and is refilled in place by
     * parseResponse on the background thread.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    /**
     * Kept so loadCourseListTask can cancel a load that is still running before it starts a new
     * one.
     */
    public LoadMyCourseListTask mLoadMyCourseListTask;
    public String mType = "courses";
    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    /**
     * Passed to Utility.getMyCourse for every parsed course; stays an empty list when the
     * preference string is empty.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private String mPackageId;
    /**
     * Set by onStartCourseImport and read when the folder picker returns in onActivityResult, so
     * an import needs that call order.
     */
    private String importedCourseId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_package_courses);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);

        mNoContentIcon = findViewById(R.id.empty_list_icon);
        mNoContentMessage = findViewById(R.id.no_data_text);
        mItemsRecyclerView = findViewById(R.id.course_items_list);
        mProgressBar = findViewById(R.id.course_progress_bar);
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this,
                getResources().getInteger(R.integer.store_courses_columns_count_list)));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPackageId = bundle.getString("PACKAGE_ID");
            getSupportActionBar().setTitle(bundle.getString("PACKAGE_TITLE"));
        }

        // The split pattern also drops spaces around commas, so "a, b ,c" gives ["a", "b", "c"];
        // the empty check avoids a list holding one empty id.
        if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }

        mAdapter = new MyCourseListAdapter(this, this, mItemsList, false);
        mItemsRecyclerView.setAdapter(mAdapter);

        // A freshly created activity has an empty list here, so a load starts on each onCreate.
        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static flag shared with MyCoursesFragment; clearing it before reloading makes one
        // refresh request cause one reload.
        if (MyCoursesFragment.sRefreshCourseListFlag) {
            MyCoursesFragment.sRefreshCourseListFlag = false;
            loadCourseListTask();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows only the home button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Async task for loading course list ...
     */
    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {
        /**
         * doInBackground returns this field on every path, so onPostExecute can test the field and
         * see the same value as its argument.
         */
        String result = "";
        /**
         * Filled from the active-users count endpoint only when the online course list comes back
         * empty.
         */
        int learnerCount = 0;
        /**
         * Set by parseResponse. It is true only when the last parse completed without a JSON error.
         */
        boolean parsed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(MyPackageCoursesActivity.this)) {
                // Gives the checks below a response to read when the request throws, since then
                // serviceResponse is never reassigned.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                String callName = "v1/users/circleData/get";
                Map<String, String> mapData = new HashMap<>();
                mapData.put("type", "courses");

                try {
                    JSONObject queryObject = new JSONObject();
                    // The package id travels inside a JSON string, e.g. queryData =
                    // {"packageId":"p1"}.
                    queryObject.put("packageId", mPackageId);
                    mapData.put("queryData", queryObject.toString());
                } catch (JSONException e) {
                }

                mapData.put("categoryLevel", "1");
                mapData.put("isVerticalFilters", "false");
                // A single page of up to 500 courses from offset 0 is requested; no further pages
                // are fetched.
                mapData.put("limit", "500");
                mapData.put("skip", "0");
                mapData.put("apiVersion", "5");

                try {
                    serviceResponse = ApiClient.doGetRequest(callName, mapData, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // An auth mismatch is recognised by the exact body text and returns before any
                // parsing.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return result;
                }

                // On status 200 a parse failure gives "false", a non-empty list is cached and
                // gives "true", and an empty list fetches the learner count and gives "no_data";
                // any other status gives "false".
                if (serviceResponse.getStatusCode() == 200) {
                    parseResponse(serviceResponse.getResponse());
                    if (!parsed) {
                        result = "false";
                    } else if (mItemsList.size() > 0) {
                        // The raw body is stored per package so the offline branch can parse the
                        // same JSON later.
                        GalridexDbUtility.insertUpdateMyPackageCoursesTable(mPackageId, MyPackageCoursesActivity.this, serviceResponse.getResponse());
                        result = "true";
                    } else {
                        // The reused map is cleared so the count request carries none of the
                        // course query parameters.
                        mapData.clear();
                        try {
                            ServiceResponse response = ApiClient.doGetRequest("organizations/" + mApp.getOrgId() + "/activeUsers/count", mapData, true);
                            if (response.getStatusCode() == 200) {
                                JSONObject jsonObject = new JSONObject(response.getResponse());
                                learnerCount = jsonObject.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        result = "no_data";
                    }
                } else {
                    result = "false";
                }
            } else {//no internet
                // Offline, the cached JSON for this package is parsed instead. The final size
                // check decides the result, so a cached copy that yields no courses also ends as
                // "no_data".
                result = GalridexDbUtility.getMyPackageCoursesJsonFromDb(mPackageId, MyPackageCoursesActivity.this).trim();
                if (result.isEmpty()) {
                    result = "no_data";
                } else {
                    parseResponse(result);
                }
                if (mItemsList.size() > 0) {
                    result = "true";
                } else {
                    result = "no_data";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            // An auth mismatch sends the user to the login screen and closes this one.
            if (this.result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(MyPackageCoursesActivity.this);
                finish();
            } else if (this.result.equals("true")) {
                mAdapter.upDateEntries(mItemsList);
                // The sync time is refreshed only when online, so loads served from the cache keep
                // the older timestamp and keep ageing toward the limit.
                if (Utility.isInternetConnected(MyPackageCoursesActivity.this)) {
                    mPrefs.saveCourseSyncTime(); // save last sync time .
                }
                String lastSyncTime = mPrefs.getCourseSyncTime();
                if (!lastSyncTime.isEmpty()) {
                    // The stored value is epoch milliseconds; toDays truncates, so 3.9 days counts
                    // as 3.
                    long lastSyncTimeLong = Long.parseLong(lastSyncTime);
                    long currentTimeLong = System.currentTimeMillis();
                    long timeDiff = currentTimeLong - lastSyncTimeLong;
                    long noOfDays = TimeUnit.MILLISECONDS.toDays(timeDiff);
                    String daysWithoutLogin = mPrefs.getOrganizationInfoByString("daysWithoutOnline");
                    int daysWithoutLoginInt = 0;
                    if (!daysWithoutLogin.isEmpty()) {
                        daysWithoutLoginInt = Integer.parseInt(daysWithoutLogin);
                    }
                    // A missing or zero setting turns the whole check off.
                    if (daysWithoutLoginInt == 0) {
                        return;
                    }
                    // With a limit of 30, more than 30 days shows the forced dialog, 26 to 30 days
                    // shows the dismissable warning, and 25 or fewer shows nothing.
                    if (noOfDays > daysWithoutLoginInt) {
                        showForcedDialog(getString(R.string.days_without_login_forced_msg));
                    } else if (noOfDays > (daysWithoutLoginInt - 5)) {
                        showFlexibleDialog(getString(R.string.days_without_login_flexible_msg));
                    }
                }

            } else if (this.result.equals("no_internet")) {
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText(mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else {
                // Every other result, including "false" and "no_data", ends here with a generic
                // toast.
                Toast.makeText(MyPackageCoursesActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }

        /*
         * parse Json to BookEntity entity list
         */
        private void parseResponse(String response) {
            // Reset first so any exception below leaves parsed false for doInBackground to read.
            parsed = false;
            try {
                // Expects {"data":{"data":[...]}}. The list is cleared only once both levels are
                // found, so a malformed body keeps the previous items, while an error inside the
                // loop leaves a partly filled list with parsed still false.
                JSONObject data = new JSONObject(response).getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("data");
                mItemsList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    mItemsList.add(Utility.getMyCourse(MyPackageCoursesActivity.this, mPrefs, jsonArray.getJSONObject(i), downloadedCoursesIdList));
                }
                parsed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadCourseListTask() {
        // AsyncTask does not run onPostExecute for a cancelled task, so only the newest load
        // updates the adapter.
        if (mLoadMyCourseListTask != null) {
            mLoadMyCourseListTask.cancel(true);
        }
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        // The string argument is not read by doInBackground.
        mLoadMyCourseListTask.execute("");
    }

    /*
     * Listener on course
     */
    @Override
    public void onItemClick(BookEntity item) {
        String noInternetConnectionMessage = getString(R.string.nointernet);

        // Expired courses never open: off-market ones get a toast, market ones get a dialog that
        // opens the store detail screen by web URL id, or a toast when that id is empty.
        if (item.isExpired()) {
            if (!item.isAvailableForMarket()) {
                Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setMessage(getString(R.string.course_validity_expired_msg))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(getString(R.string.gotostore), (dialog, which) -> {
                            dialog.dismiss();
                            if (!item.getWebUrlId().isEmpty()) {
                                Intent intent = new Intent(this, StoreCourseDetailActivity.class);
                                intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                                this.startActivity(intent);
                            } else {
                                showToast(getResources().getString(R.string.somethingwentwrong));
                            }
                        })
                        .show();
            }
            return;
        }
        // The package-name resource can force the gamified or sdcard branch whatever the course's
        // own type is.
        String pkgName = this.getResources().getString(R.string.packageName);
        // Normal courses open directly when online; offline they open only if a downloaded
        // table-of-contents file exists, otherwise a no-internet toast is shown.
        if (item.getCourseType().equalsIgnoreCase("normal")) {
            if (Utility.isInternetConnected(this)) {
                startCourseActivity(item, false);
            } else {
                String courseBasePath = mPrefs.getDownloadedBooksBasePath("normal");
                if (courseBasePath.length() > 0) {
                    // With base "/x", user "u1" and book "b7" the path is
                    // "/x/u1/b7/course_toc.json".
                    String tocCourseFullPath = courseBasePath
                            + File.separator
                            + mApp.getUserId_2()
                            + File.separator
                            + item.getBookId() + File.separator + "course_toc.json";
                    File tocCourseFile = new File(tocCourseFullPath);
                    if (tocCourseFile.exists()) {
                        startCourseActivity(item, false);
                    } else {
                        showToast(noInternetConnectionMessage);
                    }
                } else {
                    showToast(noInternetConnectionMessage);
                }
            }
        } else if (item.getCourseType().equalsIgnoreCase("gamified") || pkgName.contains("suraasa")) {
            String courseBasePath = mPrefs.getDownloadedBooksBasePath("gamified");
            if (courseBasePath.length() > 0) {
                String tocCourseFullPath = courseBasePath
                        + File.separator
                        + mApp.getUserId_2()
                        + File.separator
                        + item.getBookId() + File.separator + "course_toc.json";
                File tocCourseFile = new File(tocCourseFullPath);
                if (tocCourseFile.exists()) {
                    startCourseActivity(item, false);
                    return;
                }
            }
            if (mAdapter.isCourseDownloaded(item.getBookId())) {
                startCourseActivity(item, true);
            } else {
                startCourseActivity(item, false);
            }
        } else if (item.getCourseType().equalsIgnoreCase("sdcard") || pkgName.contains("idams")) {
            if (mAdapter.isCourseDownloaded(item.getBookId())) {
                startCourseActivity(item, true);
            } else if (mAdapter.isCourseDownloadable(item.getBookId())) {
                if (Utility.isInternetConnected(MyPackageCoursesActivity.this)) {
                    mAdapter.handleSdCardTypeCoursesOnClickEvent(item);
                } else {
                    mAdapter.showCourseActivationAlertMessage();
                }
            } else {
                mAdapter.showCourseNotDownloadableAlert();
            }
        }
    }

    /**
     * Left empty, so archive requests coming from the adapter have no effect on this screen.
     */
    @Override
    public void archiveCourse(String courseId, int pos) {

    }

    @Override
    public void unArchiveCourse(String courseId, int pos) {

    }

    @Override
    public void onStartCourseImport(BookEntity entity) {
        importedCourseId = entity.getBookId();
        // The document-tree picker needs API 21; request code 42 is not checked when the result
        // returns.
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 42);
        } else {
            Toast.makeText(this, getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the extras read by CourseTocActivity2; COURSE_TYPE comes from the package-name
     * resource when it matches a marker, otherwise from the course.
     */
    private void startCourseActivity(BookEntity item, boolean isDownloaded) {
        String pkgName = this.getResources().getString(R.string.packageName);
        Intent tocIntent = new Intent(MyPackageCoursesActivity.this, CourseTocActivity2.class);
        tocIntent.putExtra("IS_DOWNLOADED", isDownloaded);
        tocIntent.putExtra("IS_ITEM_DOWNLOADABLE", item.isAllowOffLine());
        tocIntent.putExtra("TITLE", item.getTitle());
        tocIntent.putExtra("COURSE_ID", item.getBookId());
        if (pkgName.contains("suraasa")) {
            tocIntent.putExtra("COURSE_TYPE", "gamified");
        } else if (pkgName.contains("idams")) {
            tocIntent.putExtra("COURSE_TYPE", "sdcard");
        } else {
            tocIntent.putExtra("COURSE_TYPE", item.getCourseType());
        }
        tocIntent.putExtra("IS_SAMPLE", false);
        tocIntent.putExtra("VALIDITY_TYPE", item.getValidityType());
        startActivity(tocIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any request code with an OK result is treated as the folder pick. Taking a persistable
        // permission keeps access to the chosen tree after the app restarts, and the adapter then
        // imports into importedCourseId.
        if (resultCode == RESULT_OK && mAdapter != null) {
            Uri uri = resultData.getData();
            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mAdapter.processImportedCourse2(uri, importedCourseId);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    /**
     * Content URIs are queried for the DATA column and the first row's value is returned; any
     * exception, including a null cursor, yields null. File URIs return their path, and other
     * schemes return null.
     */
    public static String getPath(final Context context, final Uri uri) throws URISyntaxException {

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String dataColumn = MediaStore.Images.Media.DATA;
            String[] projection = {
                    dataColumn
            };

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(dataColumn);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /*
     * show Dialog for syncing
     */
    private void showForcedDialog(String message) {
        // Not cancelable, so the user must press OK, which closes this screen and brings the home
        // launcher to the front.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();
                        /*. Bring Home activity in Foreground*/
                        Intent localIntent = new Intent(Intent.ACTION_MAIN);
                        localIntent.addCategory(Intent.CATEGORY_HOME);
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(localIntent);
                    }
                })
                .show();
    }

    /**
     * Cancelable warning whose OK button only dismisses it, leaving the course list usable.
     */
    private void showFlexibleDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
