/*
 * Shows the signed-in user's courses in a grid and switches between that grid and several
 * empty-state messages. LoadMyCourseListTask first uploads any stored offline analytics. It then
 * fetches the course list from the server when online, or reads a local database copy when
 * offline, and parses it into its own list. Its onPostExecute copies that list into mItemsList,
 * which MyCourseListAdapter reads, and then applies an offline-days limit. Item clicks are routed
 * by course type to a package screen, the course table of contents, or adapter helpers. Archiving
 * runs AddCourseToArchiveTask, which removes the entry by its grid position once the server
 * accepts it.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.customviews.ViewTooltip;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCoursesFragment extends Fragment implements MyCourseListAdapter.OnItemClickListener {
    public static boolean mDownloading = false;
    /**
     * Consumed by onResume: when it is set, onResume clears it and reloads the list
     * unconditionally.
     */
    public static boolean sRefreshCourseListFlag = false;
    private RecyclerView mItemsRecyclerView;
    /**
     * Backing list handed to the adapter; it is only replaced wholesale in
     * LoadMyCourseListTask.onPostExecute and shrunk by one in
     * AddCourseToArchiveTask.onPostExecute, both on the main thread.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private MyCourseListAdapter mAdapter;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    private Button mNoContentButton, mNoContentButton2, mNoContentButton3;
    private TextView mNoContentMessage2, mNoContentMessage3;
    private LinearLayout mSepratorLayout, mSepratorLayout2;
    public Activity mActivity;
    private Context mContext;
    public String mType = "courses";
    private SessionUtility mPrefs;
    /**
     * Same value as Activity.RESULT_OK, compared against in onActivityResult.
     */
    public static final int RESULT_OK = -1;
    private ProgressBar mProgressBar;
    private ApplicationLevel mApp;
    /**
     * Filled in onActivityCreated from a comma-separated preference string; Arrays.asList makes it
     * fixed-size, so it is replaced rather than added to.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    private LoadMyCourseListTask mLoadMyCourseListTask;
    /**
     * Set just before RedeemCouponActivity is opened, so returning from that screen triggers a
     * reload in onResume.
     */
    private boolean reLoadPage = false;
    /**
     * Course id remembered between onStartCourseImport and the folder-picker result in
     * onActivityResult.
     */
    private String importedCourseId = "";
    private RelativeLayout mParentContainer;
    private Drawable mParentBackground;
    /**
     * Raw stored archive string, or null when the preference is empty; parseResponse matches
     * course ids against it by substring search.
     */
    private String archiveCourseIdsList;
    private AddCourseToArchiveTask mArchiveCourseTask;
    private View mToolTipView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
        mApp = ApplicationLevel.getInstance();
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After returning from the redeem screen, the list is reloaded only if it is still empty;
        // a list that already has courses is left as it is.
        if (reLoadPage) {
            reLoadPage = false;

            if (mItemsList.size() == 0) {
                loadCourseListTask();
            }
        }

        // A pending refresh request forces a reload even when courses are already shown.
        if (sRefreshCourseListFlag) {
            sRefreshCourseListFlag = false;
            loadCourseListTask();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_courses_fragment, container, false);
        mParentContainer = rootView.findViewById(R.id.parent_container);
        mItemsRecyclerView = rootView.findViewById(R.id.course_items_list);
        mProgressBar = rootView.findViewById(R.id.course_progress_bar);
        mNoContentMessage = rootView.findViewById(R.id.no_data_text);
        mNoContentButton = rootView.findViewById(R.id.no_content_button);
        mNoContentMessage2 = rootView.findViewById(R.id.no_data_text2);
        mNoContentButton2 = rootView.findViewById(R.id.no_content_button2);
        mSepratorLayout = rootView.findViewById(R.id.seprator);
        mNoContentIcon = rootView.findViewById(R.id.empty_list_icon);

        mNoContentMessage3 = rootView.findViewById(R.id.no_data_text3);
        mNoContentButton3 = rootView.findViewById(R.id.no_content_button3);
        mSepratorLayout2 = rootView.findViewById(R.id.seprator2);
        mToolTipView = rootView.findViewById(R.id.tooltip_view);

        // Column count comes from an integer resource, so it can differ per screen-size qualifier.
        int mNoOfColumns = getResources().getInteger(R.integer.store_courses_columns_count_list);
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), mNoOfColumns));

        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);

        // The background choice is driven by a string resource compared to "true", not a boolean
        // resource. Whichever background wins is saved on the next step, so the "true" result path
        // can restore it after the empty states clear it.
        if (mContext.getString(R.string.is_my_course_bg_image).equals("true"))
            mParentContainer.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
        else
            mParentContainer.setBackgroundColor(getResources().getColor(R.color.bg_my_course));
        mParentBackground = mParentContainer.getBackground();

        mPrefs = SessionUtility.getInstance(mContext);

        // One button serves two roles. Its label is set to the try-again text only in the
        // no_internet branch of onPostExecute, and showNoDataViews can set it to the access-code
        // text. Any label other than try-again opens the redeem screen.
        mNoContentButton.setOnClickListener(view -> {
            if (mNoContentButton.getText().toString().equalsIgnoreCase(mApp.getSpString(R.string.try_again, "try_again"))) {
                if (Utility.isInternetConnected(mContext)) {
                    loadCourseListTask();
                }
            } else {
                reLoadPage = true;
                startActivity(new Intent(mActivity, RedeemCouponActivity.class));
            }
        });

        mNoContentButton2.setOnClickListener(view -> {
            // An organization-level default course URL takes priority. When it is empty, the host
            // activity switches to its Store section, which requires the host to be a
            // HomeScreenActivity.
            String mStoreWebUrl = mPrefs.getOrganizationInfoByString("defaultCourseURL");

            if (!mStoreWebUrl.isEmpty()) {
                Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
                intent.putExtra("COURSE_WEB_URL", mStoreWebUrl);
                startActivity(intent);
            } else {
                ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
            }
        });

        mNoContentButton3.setOnClickListener(view -> ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Public Forum"));

        return rootView;
    }

    @Override
    public void onStart() {
        // The adapter is created in onActivityCreated, and mItemsList only gains entries after a
        // load that starts from there. The size check therefore keeps this from touching a missing
        // adapter, while a re-created view gets the list the fragment already holds.
        if (mItemsList != null && mItemsList.size() > 0) {
            mAdapter.upDateEntries(mItemsList);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks for storage and phone-state permissions with request code 1 whenever either is
        // missing; the result is not handled here.
        String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

        if (!Utility.hasPermissions(getActivity(), permission)) {
            ActivityCompat.requestPermissions(getActivity(), permission, 1);
        }

        if (getActivity() != null)
            getActivity().setTitle(mApp.getSpString(R.string.mycourses, "mycourses"));

        // Splits on commas with any surrounding whitespace, so "a , b,c" yields [a, b, c].
        if (!mPrefs.getDownloadedCoursesIdList().isEmpty())
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));

        String mUserId = mApp.getUserId_2();
        if (!mPrefs.getArchivedCoursesIdList(mUserId).isEmpty())
            archiveCourseIdsList = mPrefs.getArchivedCoursesIdList(mUserId);

        // The adapter must exist before the first load, because onPostExecute and updateData call
        // into it.
        mAdapter = new MyCourseListAdapter(this, mContext, mItemsList);
        mItemsRecyclerView.setAdapter(mAdapter);

        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }

        // Mobile verification is checked before email verification, so at most one verification
        // screen is launched even when both are pending.
        if (mPrefs.getBooleanFromOrgByTag("userMobileVerify") && mPrefs.isLoggedIn() && !mPrefs.getBooleanFromUserJson("phoneVerified")) {
            Intent intent = new Intent(mContext, VerifyEmailActivity.class);
            intent.putExtra("IS_MOBILE", true);
            mContext.startActivity(intent);
        } else if (mPrefs.getBooleanFromOrgByTag("userEmailVerify") && mPrefs.isLoggedIn() && !mPrefs.getBooleanFromUserJson("emailVerified")) {
            Intent intent = new Intent(mContext, VerifyEmailActivity.class);
            mContext.startActivity(intent);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "My Course Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * Cancelling the running task keeps a stale load from overwriting the list. A cancelled
     * AsyncTask does not get onPostExecute, so its parsed items are never copied into mItemsList.
     */
    private void loadCourseListTask() {
        if (mLoadMyCourseListTask != null) {
            mLoadMyCourseListTask.cancel(true);
        }
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        mLoadMyCourseListTask.execute("");
    }

    /**
     * Runs only on a successful load. After pushing the new list to the adapter, it uploads saved
     * progress for each downloaded course that has a stored report, and only while online.
     */
    private void updateData() {
        mAdapter.upDateEntries(mItemsList);

        if (downloadedCoursesIdList.size() > 0 && Utility.isInternetConnected(mContext)) {

            JSONObject mCourseProgressData;

            for (String mCourseId : downloadedCoursesIdList) {
                mCourseProgressData = mPrefs.getCourseReportJsonObjByCourseId(mCourseId);
                if (mCourseProgressData != null)
                    Utility.syncOfflineCourseProgress(mCourseProgressData, mCourseId, mContext);
            }
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        String mIsCourseApplicableOnAndroidKey = "course_not_available_on_device_alert";

        // Packages open their own course list regardless of expiry or platform flags; every other
        // type is first checked for Android availability, then for expiry.
        if (item.getCourseType().equalsIgnoreCase("package")) {
            Intent i = new Intent(mContext, MyPackageCoursesActivity.class);
            i.putExtra("PACKAGE_ID", item.getBookId());
            i.putExtra("PACKAGE_TITLE", item.getTitle());
            mContext.startActivity(i);
        } else {
            if (item.isAvailableOnAndroid()) {
                String mNointernet = mApp.getSpString(R.string.nointernet, "nointernet");

                if (item.isExpired()) {
                    // Expired courses that are still sold get a dialog leading to the store page,
                    // which uses the item's web URL id. Expired courses that are not sold only get
                    // a toast.
                    if (item.isAvailableForMarket()) {
                        new AlertDialog.Builder(mContext).setTitle(item.getTitle()).setMessage(mApp.getSpString(R.string.course_validity_expired_msg, "course_validity_expired_msg")).setCancelable(true).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, whichButton) -> dialog.dismiss()).setPositiveButton(mApp.getSpString(R.string.gotostore, "gotostore"), (dialog, which) -> {
                            dialog.dismiss();

                            if (!item.getWebUrlId().isEmpty()) {
                                Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
                                intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                                startActivity(intent);
                            } else {
                                showToast(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                            }
                        }).show();
                    } else {
                        Toast.makeText(mContext, mApp.getSpString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A normal course opens directly when online. Offline, it opens only if
                    // base/userId/bookId/course_toc.json exists under the normal-course download
                    // path, and otherwise shows the no-internet toast. In all these cases the
                    // downloaded flag is false.
                    if (item.getCourseType().equalsIgnoreCase("normal")) {
                        if (Utility.isInternetConnected(getActivity())) {
                            startCourseActivity(item, false);
                        } else {
                            String mJsonDirPath = mPrefs.getDownloadedBooksBasePath("normal");

                            if (mJsonDirPath.length() > 0) {

                                mJsonDirPath = mJsonDirPath + File.separator + mApp.getUserId_2() + File.separator + item.getBookId() + File.separator + "course_toc.json";

                                File f1 = new File(mJsonDirPath);
                                if (f1.exists()) {
                                    startCourseActivity(item, false);
                                } else {
                                    showToast(mNointernet);
                                }
                            } else {
                                showToast(mNointernet);
                            }
                        }
                    } else if (item.getCourseType().equalsIgnoreCase("gamified")) {
                        // A gamified course always opens. The downloaded flag is true only when no
                        // local course_toc.json exists and the adapter reports the course as
                        // downloaded. For example, with the toc file present the flag is false
                        // even for a downloaded course.
                        String mJsonDirPath = mPrefs.getDownloadedBooksBasePath("gamified");

                        if (mJsonDirPath.length() > 0) {

                            mJsonDirPath = mJsonDirPath + File.separator + mApp.getUserId_2() + File.separator + item.getBookId() + File.separator + "course_toc.json";

                            File f1 = new File(mJsonDirPath);
                            if (f1.exists()) {
                                startCourseActivity(item, false);
                            } else if (mAdapter.isCourseDownloaded(item.getBookId())) {
                                startCourseActivity(item, true);
                            } else {
                                startCourseActivity(item, false);
                            }
                        } else if (mAdapter.isCourseDownloaded(item.getBookId())) {
                            startCourseActivity(item, true);
                        } else {
                            startCourseActivity(item, false);
                        }
                    } else if (item.getCourseType().equalsIgnoreCase("sdcard")) {
                        if (mAdapter.isCourseDownloaded(item.getBookId())) {
                            startCourseActivity(item, true);
                        } else if (mAdapter.isCourseDownloadable(item.getBookId())) {
                            if (Utility.isInternetConnected(mContext))
                                mAdapter.handleSdCardTypeCoursesOnClickEvent(item);
                            else
                                mAdapter.showCourseActivationAlertMessage();
                        } else
                            mAdapter.showCourseNotDownloadableAlert();
                    }
                }
            } else {
                Toast.makeText(mContext, mApp.getSpString(R.string.course_not_available_on_device_alert, mIsCourseApplicableOnAndroidKey), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onStartCourseImport(BookEntity item) {
        // The id must be saved before the picker opens, because onActivityResult has only the
        // chosen URI to go on.
        importedCourseId = item.getBookId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Opens the system folder picker, which exists only from Lollipop on; older devices
            // get a not-supported toast.
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            startActivityForResult(intent, 42);
        } else {
            Toast.makeText(getActivity(), mApp.getSpString(R.string.device_not_supported, "device_not_supported"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void archiveCourse(String courseId, int pos) {
        // Only the latest archive request is kept alive. pos is the grid position at click time
        // and is later used to remove the entry from mItemsList.
        if (mArchiveCourseTask != null)
            mArchiveCourseTask.cancel(true);

        mArchiveCourseTask = new AddCourseToArchiveTask(pos, courseId);
        // Runs on the thread pool rather than the default serial executor, so archiving does not
        // wait behind a course-list load.
        mArchiveCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void unArchiveCourse(String courseId, int pos) {
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void showArchiveToolTip() {
        // Anchored to the tooltip placeholder view; it hides itself after 3000 ms or on tap.
        ViewTooltip
                .on(mActivity, mToolTipView)
                .autoHide(true, 3000)
                .color(getResources().getColor(R.color.textColorPrimary))
                .corner(30)
                .clickToHide(true)
                .position(ViewTooltip.Position.BOTTOM)
                .text(mApp.getSpString(R.string.unarchive_course_tooltip_msg, "unarchive_course_tooltip_msg"))
                .show();
    }

    /**
     * Returns one of "true", "false", "no_data" or the auth-mismatch text, and onPostExecute
     * switches on that string. parseResponse builds the task's own items list, which reaches
     * mItemsList only in onPostExecute.
     */
    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {
        String result = "";
        /**
         * Set only on the online path when the course list is empty, from the organization's
         * active-user count; it feeds the discussion message in showNoDataViews.
         */
        int learnerCount = 0;
        /**
         * Set by parseResponse. It is true only when the last parse completed without a JSON error.
         */
        boolean parsed = false;
        /** The courses parseResponse found; mItemsList, which the adapter reads, takes them in onPostExecute. */
        final ArrayList<BookEntity> items = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            // Hides the primary empty-state message while loading; the other empty-state views
            // keep their previous visibility until onPostExecute.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> body = new HashMap<>();
                String mAnalyticsData = mPrefs.getCourseAnalyticsJson();

                // Pending analytics are uploaded only when stored as a JSON object; an empty or
                // array-shaped value is skipped. The local copy is cleared only on HTTP 200, and
                // any failure is logged without stopping the list load.
                if (!mAnalyticsData.isEmpty() && !mAnalyticsData.startsWith("[")) {
                    try {
                        JSONObject analyticsData = new JSONObject(mAnalyticsData);
                        JSONArray jsonArray = Utility.toJSONArray(analyticsData);
                        body.put("data", jsonArray.toString());
                        response = ApiClient.doPostRequest("courses/offline/sync", body);

                        if (response != null && response.getStatusCode() == 200)
                            mPrefs.clearCourseAnalyticsData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A fresh map is needed because the analytics body is a separate request. skip 0
                // with limit 500 is the only page this task asks for.
                body = new HashMap<>();
                body.put("type", "courses");
                JSONObject queryData = new JSONObject();
                body.put("queryData", queryData.toString());
                body.put("categoryLevel", "1");
                body.put("isVerticalFilters", "false");
                body.put("limit", "500");
                body.put("skip", "0");
                body.put("apiVersion", "5");
                try {
                    // On an exception, response keeps the placeholder built above. result is set
                    // to "false" here but is assigned again by the status check that follows.
                    response = ApiClient.doGetRequest("v1/users/circleData/get", body, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // An auth-mismatch body ends the task at once, and onPostExecute then sends the
                // user to login.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return result;
                }

                // parseResponse fills the task's own list; the adapter's list is only replaced in
                // onPostExecute, on the main thread.
                if (response.getStatusCode() == 200) {
                    parseResponse(response.getResponse());

                    // A 200 reply that fails to parse counts as an error. A non-empty list is
                    // cached in the local database, which is what the offline branch reads next
                    // time.
                    if (!parsed) {
                        result = "false";
                    } else if (items.size() > 0) {
                        GalridexDbUtility.insertUpdateMyCoursesTable(mApp.getUserId_2(), mActivity, response.getResponse());
                        result = "true";
                    } else {
                        // An empty list triggers a second request for the organization's
                        // active-user count. Its failure is logged and leaves learnerCount at 0,
                        // and the result is "no_data" either way.
                        body.clear();
                        try {
                            response = ApiClient.doGetRequest("organizations/" + mApp.getOrgId() + "/activeUsers/count", body, true);
                            if (response.getStatusCode() == 200) {
                                JSONObject json = new JSONObject(response.getResponse());
                                learnerCount = json.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        result = "no_data";
                    }
                } else {
                    result = "false";
                }
            } else {
                // Offline, the cached raw response is parsed the same way as a live one. If the
                // cache is empty or unparsable, items stays empty and the result becomes
                // "no_data".
                result = GalridexDbUtility.getMyCoursesJsonFromDb(mApp.getUserId_2(), mActivity).trim();

                if (result.isEmpty())
                    result = "no_data";
                else
                    parseResponse(result);

                if (items.size() > 0)
                    result = "true";
                else
                    result = "no_data";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            // The list is replaced before the isAdded check, so a successful parse still updates
            // the fragment's data even if its view is gone. A failed parse keeps the previous
            // courses.
            if (parsed) {
                mItemsList.clear();
                mItemsList.addAll(items);
            }
            if (!isAdded()) return;

            switch (result) {
                case "no_data":
                    mParentContainer.setBackground(null);
                    showNoDataViews(learnerCount);
                    break;
                case "no_internet":
                    mParentContainer.setBackground(null);
                    mItemsRecyclerView.setVisibility(View.GONE);
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                    mNoContentMessage.setText(mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"));
                    mNoContentButton.setText(mApp.getSpString(R.string.try_again, "try_again"));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                    mNoContentButton2.setVisibility(View.GONE);
                    mNoContentMessage2.setVisibility(View.GONE);
                    mSepratorLayout.setVisibility(View.GONE);
                    mNoContentButton3.setVisibility(View.GONE);
                    mNoContentMessage3.setVisibility(View.GONE);
                    mSepratorLayout2.setVisibility(View.GONE);
                    break;
                case "true":
                    updateData();
                    mItemsRecyclerView.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.GONE);
                    mNoContentMessage.setVisibility(View.GONE);
                    mNoContentButton.setVisibility(View.GONE);
                    mNoContentButton2.setText(mApp.getSpString(R.string.gotostore, "gotostore"));
                    mNoContentMessage2.setText(mApp.getSpString(R.string.donthavecourse, "donthavecourse"));
                    mNoContentButton2.setVisibility(View.GONE);
                    mNoContentMessage2.setVisibility(View.GONE);
                    mSepratorLayout.setVisibility(View.GONE);
                    mNoContentButton3.setVisibility(View.GONE);
                    mNoContentMessage3.setVisibility(View.GONE);
                    mSepratorLayout2.setVisibility(View.GONE);
                    mParentContainer.setBackground(mParentBackground);


                    // The sync time is saved only when online, so offline loads measure their age
                    // from the last online load.
                    if (Utility.isInternetConnected(mContext))
                        mPrefs.saveCourseSyncTime();

                    String mCourseSyncTime = mPrefs.getCourseSyncTime();

                    if (!mCourseSyncTime.isEmpty()) {
                        long lastSyncedTime = Long.parseLong(mCourseSyncTime);
                        long currentTime = System.currentTimeMillis();
                        long diffMillis = currentTime - lastSyncedTime;
                        // toDays truncates, so 29.9 days counts as 29. A missing or zero
                        // daysWithoutOnline setting turns the check off.
                        long daysWithoutLoginInMs = TimeUnit.MILLISECONDS.toDays(diffMillis);
                        String mDaysWithoutOnlineConf = mPrefs.getOrganizationInfoByString("daysWithoutOnline");

                        int daysWithoutOnline = !mDaysWithoutOnlineConf.isEmpty() ? Integer.parseInt(mDaysWithoutOnlineConf) : 0;

                        if (daysWithoutOnline == 0)
                            break;

                        // With daysWithoutOnline = 30, 31 days offline shows the forced dialog, 26
                        // to 30 days show the flexible warning, and 25 or fewer show nothing. The
                        // forced check comes first, so only one dialog appears.
                        if (daysWithoutLoginInMs > daysWithoutOnline) {
                            showForcedDialog(mApp.getSpString(R.string.days_without_login_forced_msg, "days_without_login_forced_msg"));
                            break;
                        }

                        int flexibleDays = 5;
                        flexibleDays = daysWithoutOnline - flexibleDays;

                        if (daysWithoutLoginInMs > flexibleDays) {
                            showFlexibleDialog(mApp.getSpString(R.string.days_without_login_flexible_msg, "days_without_login_flexible_msg"));
                            break;
                        }
                    }
                    break;
                case "Auth token do not match":
                    // The task is already finished here, so cancel has no work to stop. The user
                    // is sent to login and the host activity is closed.
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    getActivity().finish();
                    break;
                default:
                    // Covers "false", meaning a network or parse failure or a non-200 status.
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Fills items with the courses under data.data, skipping any whose id appears in the
         * stored archive list. Malformed JSON is logged and leaves parsed false, so mItemsList
         * keeps the previous list.
         */
        private void parseResponse(String result) {
            // Reset first so a failure anywhere in this call leaves parsed false. items is cleared
            // only after the data.data array is found, so a malformed reply keeps whatever items
            // held before.
            parsed = false;
            try {
                JSONObject jObject = new JSONObject(result);
                JSONArray jsonArray = jObject.getJSONObject("data").getJSONArray("data");
                items.clear();

                if (archiveCourseIdsList != null && !archiveCourseIdsList.isEmpty()) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (!archiveCourseIdsList.contains(jsonArray.getJSONObject(i).getString("_id"))) {
                            // Courses are added only while the fragment is attached to an
                            // activity; a detached fragment yields an empty but successful parse.
                            if (getActivity() != null)
                                items.add(Utility.getMyCourse(getActivity(), mPrefs, jsonArray.getJSONObject(i), downloadedCoursesIdList));
                        }
                    }
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (getActivity() != null)
                            items.add(Utility.getMyCourse(getActivity(), mPrefs, jsonArray.getJSONObject(i), downloadedCoursesIdList));
                    }
                }
                parsed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Common launcher for the table-of-contents screen. isCourseDownloaded comes from the caller's
     * click branch, and the other extras come from the item, with IS_SAMPLE always false from this
     * screen.
     */
    private void startCourseActivity(BookEntity item, boolean isCourseDownloaded) {
        Intent intent = new Intent(getActivity(), CourseTocActivity2.class);
        intent.putExtra("IS_DOWNLOADED", isCourseDownloaded);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", item.isAllowOffLine());
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("COURSE_ID", item.getBookId());
        intent.putExtra("COURSE_TYPE", item.getCourseType());
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", item.getValidityType());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The result data contains a URI for the document or directory that
        // the user selected.
        if (resultCode == RESULT_OK && mAdapter != null) {
            // Perform operations on the document using its URI.
            Uri uri = resultData.getData();
            // Both read and write permission on the picked folder are persisted so the adapter can
            // keep using the tree URI later. The request code is not examined; a successful result
            // is taken as the folder for importedCourseId.
            mContext.grantUriPermission(mContext.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mAdapter.processImportedCourse2(uri, importedCourseId);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Resolves a content URI through its "_data" column, or returns the path of a file URI. Query
     * failures are ignored, and both those failures and any other scheme return null.
     */
    public static String getPath(final Context context, final Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private void showNoDataViews(int learnerCount) {
        mItemsRecyclerView.setVisibility(View.GONE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentIcon.setVisibility(View.VISIBLE);

        // The store prompt appears when the organization is a course platform or flags store
        // courses; otherwise both store views are hidden.
        boolean isStoreOrganization = mPrefs.isCoursePlatform() || mPrefs.getBooleanFromOrgByTag("storeCourses");

        if (isStoreOrganization) {
            mNoContentButton2.setText(mApp.getSpString(R.string.gotostore, "gotostore"));
            mNoContentMessage2.setText(mApp.getSpString(R.string.donthavecourse, "donthavecourse"));
            mNoContentButton2.setVisibility(View.VISIBLE);
            mNoContentMessage2.setVisibility(View.VISIBLE);

            // Whether the access-code and learner-discussion prompts appear depends on the
            // package-name string resource containing one particular substring. learnerCount fills
            // the discussion message.
            if (getResources().getString(R.string.packageName).contains("suraasa")) {
                mNoContentMessage.setText(getResources().getString(R.string.no_course_message));
                mNoContentButton.setText(mApp.getSpString(R.string.apply_access_code, "apply_access_code"));
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);
                mSepratorLayout.setVisibility(View.VISIBLE);

                mNoContentMessage3.setText(getString(R.string.discuss_with_learners_msg, learnerCount));
                mNoContentButton3.setVisibility(View.VISIBLE);
                mNoContentMessage3.setVisibility(View.VISIBLE);
                mSepratorLayout2.setVisibility(View.VISIBLE);
            } else {
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);

                mNoContentButton3.setVisibility(View.GONE);
                mNoContentMessage3.setVisibility(View.GONE);
                mSepratorLayout2.setVisibility(View.GONE);
            }
        } else {
            mNoContentButton2.setVisibility(View.GONE);
            mNoContentMessage2.setVisibility(View.GONE);
            mSepratorLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Cannot be dismissed by tapping outside it. OK finishes the host activity and opens the home
     * screen in a new task, which ends offline use once the day limit is passed.
     */
    private void showForcedDialog(String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(mApp.getSpString(R.string.time_error_label, "time_error_label"))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, whichButton) -> {
                    dialog.dismiss();
                    getActivity().finish();
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }).show();
    }

    /**
     * A dismissible warning shown within five days of the offline limit; it only closes itself.
     */
    private void showFlexibleDialog(String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(mApp.getSpString(R.string.time_error_label, "time_error_label"))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, whichButton) -> dialog.dismiss()).show();
    }

    /**
     * Posts an archive request for a single course and, on success, records it locally and removes
     * it from the grid by position.
     */
    public class AddCourseToArchiveTask extends AsyncTask<Void, Void, String> {
        int pos;
        String courseId;

        public AddCourseToArchiveTask(int pos, String courseId) {
            this.pos = pos;
            this.courseId = courseId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "false";
            // Returns "no_internet" offline, the auth-mismatch text, "true" on HTTP 200, and
            // "false" on exceptions or any other status.
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> body = new HashMap<>();

                try {
                    response = ApiClient.doPostRequest("courses/" + courseId + "/archive", body);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (response.getResponse().equals("Auth token do not match"))
                    return "Auth token do not match";

                if (response.getStatusCode() == 200) {
                    return "true";
                }
                return result;
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (!isAdded()) return;

            switch (result) {
                case "true":
                    try {
                        // The local archive record is written before the entry is removed. A JSON
                        // error here is only logged, and the entry is still removed from the grid.
                        mPrefs.addCourseToArchiveCourseList(mApp.getUserId_2(), courseId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // pos must still index the same course in mItemsList. A list reload that
                    // finishes between the click and this point could shift the entries.
                    mItemsList.remove(pos);
                    mAdapter.upDateEntries(mItemsList);

                    // An empty list after archiving shows the empty-state views with a learner
                    // count of 0, so no count request is made.
                    if (mItemsList.size() == 0)
                        showNoDataViews(0);

                    showToast(mApp.getSpString(R.string.archive_course_success_msg, "archive_course_success_msg"));

                    // The unarchive tooltip is shown once; the flag is set on every success, so
                    // later archives skip it.
                    if (!mPrefs.getArchiveCourseTooltipFlag()) {
                        showArchiveToolTip();
                    }
                    mPrefs.setArchiveCourseTooltipFlag();
                    break;
                case "no_internet":
                    showToast(mApp.getSpString(R.string.nointernet, "nointernet"));
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    getActivity().finish();
                    break;
                case "false":
                    showToast(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                    break;
            }
        }
    }
}
