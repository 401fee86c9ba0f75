/*
 * Shows a paged discussion feed in a RecyclerView, fetching 12 entries at a time from a server
 * endpoint picked by the feed type, and swaps in empty, offline or login views as needed. onAttach
 * and onCreateView must run before onActivityCreated, which reads the arguments, builds the
 * adapter and starts the first load through loadFeedTask. LoadFeedTask moves the shared offset in
 * onPreExecute, does the request off the main thread, then merges the page into ITEM_LIST and the
 * adapter. The static refresh fields let code outside this instance ask for a reload or a comment
 * update; onResume and setUserVisibleHint act on them and onPause clears them.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.adapters.DiscussionAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionFragment extends Fragment {

    /**
     * "All" selects the organisation feed; other values select a personal feed endpoint or, when
     * not recognised, are sent as a group id (see doInBackground). It also decides which static
     * refresh flag applies to this instance.
     */
    private String mType = "All";
    private Activity mActivity;
    private DiscussionAdapter mDiscussionAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mNoMoreFeedMessageView;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private Button mNoContentButton;
    private RelativeLayout mRootView;
    private LinearLayout mNoDataContainer;
    /**
     * Static, so shared by every instance; a comment update only happens when this list is
     * non-null and mRefreshFeedId is non-empty together.
     */
    public static ArrayList<CommentsEntity> refreshCommentData;
    public static String mRefreshFeedId = "";
    /**
     * Every entry fetched so far across pages; saved in instance state, while the adapter receives
     * each page separately.
     */
    private ArrayList<DiscussionEntity> ITEM_LIST = new ArrayList<>();
    /**
     * Offset of the page being requested; it moves in steps of 12, matching the "limit" request
     * parameter.
     */
    private int skip = 0;
    /**
     * True means the next task fetches a first page and resets skip to 0; onPostExecute sets it
     * back to false so later loads are next pages. While true it also keeps onActivityCreated from
     * starting a second initial load.
     */
    private boolean mLoadMoreFlag = false;
    SimpleDateFormat format;
    /**
     * mRefreshFeed applies when mType is "All", mRefreshMyFeed for any other type.
     */
    public static boolean mRefreshFeed = false;
    public static boolean mRefreshMyFeed = false;
    public LoadFeedTask mLoadFeedTask;
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;
    private boolean isSample =false;
    private boolean isVideo = false;
    private boolean isSearch = false;
    private String mCircleId = "";
    private String mCourseId = "";
    private String mItemID = "";
    private String mSearchQuery = "";
    /**
     * Feed type used by the latest first page; next-page loads reuse it in place of the type they
     * are given.
     */
    private String mFeedFilter;
    private SessionUtility prefs;
    ApplicationLevel mApp;

    /**
     * Applies the updated comments to the matching feed entry.
     */

    private void refreshComments() {
        // Only the first entry whose feed id matches is updated; if none matches the adapter is
        // not notified.
        boolean isFeedFound = false;
        if (!mRefreshFeedId.isEmpty() && refreshCommentData != null) {
            for (DiscussionEntity discussionEntity : ITEM_LIST) {
                if (discussionEntity.getFeedId().equals(mRefreshFeedId)) {
                    discussionEntity.setComments(refreshCommentData);
                    isFeedFound = true;
                    break;
                }
            }
            if(isFeedFound){
                mDiscussionAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending comment update takes precedence: while one is pending the feed is not reloaded
        // even if a refresh flag is set, and both comment fields are cleared afterwards.
        if (!mRefreshFeedId.isEmpty() && refreshCommentData != null) {
            refreshComments();
            mRefreshFeedId = "";
            refreshCommentData = null;
        } else {
            if (mType.equalsIgnoreCase("All") && mRefreshFeed) {
                refreshFeed();
            }
            if (!mType.equalsIgnoreCase("All") && mRefreshMyFeed) {
                refreshFeed();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // All pending requests are dropped here, so a request set before this pause is lost and
        // only one set while paused reaches the next onResume.
        mRefreshFeed = false;
        mRefreshMyFeed = false;
        mRefreshFeedId = "";
        refreshCommentData = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Same reload check as onResume, run when the fragment is made visible while already
        // resumed.
        if (isVisibleToUser && mType.equalsIgnoreCase("All") && mRefreshFeed) {
            refreshFeed();
        }
        if (isVisibleToUser && !mType.equalsIgnoreCase("All") && mRefreshMyFeed) {
            refreshFeed();
        }
    }

    private void refreshFeed() {
        // Only mRefreshMyFeed is cleared here; mRefreshFeed stays set until onPause, so an "All"
        // feed reloads again each time it is made visible before then.
        mRefreshMyFeed = false;
        // The list is cleared even when the adapter is still null, but a load only starts once the
        // adapter exists after onActivityCreated.
        ITEM_LIST.clear();
        if (mDiscussionAdapter != null) {
            // Marks the load as a first page, so onPreExecute sets skip to 0 and loadFeedTask
            // stores mType as the filter.
            mLoadMoreFlag = true;
            mDiscussionAdapter.clearAdapterData();
            if(!isFromCourse){
                mDiscussionAdapter.refreshAllGroupData();
            }
            loadFeedTask(mType);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is used later for the connectivity check, the layout manager and toasts; mApp
        // supplies localized strings and the user and session ids.
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A restored non-empty ITEM_LIST makes onActivityCreated hand it to the adapter instead of
        // fetching again.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            mType = savedInstanceState.getString("type");
            ITEM_LIST = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else {
            skip = 0;
        }
        View view = inflater.inflate(R.layout.discussion_fragment, container, false);
        mProgressBar = view.findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = view.findViewById(R.id.discussion_footer_progress_bar);
        mNoMoreFeedMessageView = view.findViewById(R.id.feed_end_message);
        mNoContentMessage = view.findViewById(R.id.no_data_message);
        mNoContentIcon = view.findViewById(R.id.empty_list_icon);
        mNoContentButton = view.findViewById(R.id.no_content_button);
        mRootView = view.findViewById(R.id.root);
        mNoDataContainer = view.findViewById(R.id.no_data_view);
        mRecyclerView = view.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity,LinearLayoutManager.VERTICAL,false));
        // The action is chosen by comparing the button label with the localized strings set by
        // showLoginView and showNoContentView; for example the "ask your doubts" label shown in a
        // course tab matches neither of the first two and falls to the last branch.
        mNoContentButton.setOnClickListener(view1 -> {
            if (mNoContentButton.getText().toString().equalsIgnoreCase(mApp.getSpString(R.string.login,"login"))) {
                Utility.mRestartHomeScreen = true;
                Intent intent = new Intent(getActivity(), LoginScreenActivity.class).putExtra("IS_CART_READY", "false");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("IS_CART_READY", "false");
                startActivity(intent);
            } else if(mNoContentButton.getText().toString().equalsIgnoreCase(mApp.getSpString(R.string.start_a_discussion,"start_a_discussion"))){
                Intent intent = new Intent(getActivity(), StartDiscussionActivity.class);
                // Thumbnail URL built from the base URL and the user id.
                String url = ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb";
                intent.putExtra("profile_url", url);
                intent.putExtra("IS_COURSE", true);
                startActivity(intent);
            }else {
                // In the "All" feed a discussion can be started only from a course or when the
                // user has more than one group; with exactly one group the toast is shown instead.
                if (mType.equalsIgnoreCase("All")) {
                    ArrayList<GroupEntity> userGroups = mDiscussionAdapter.getUserGroups();
                    if (isFromCourse || (userGroups != null && userGroups.size() > 1)) {
                        // This URL carries the user id and session id as query parameters.
                        String url = ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/pic?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();
                        Intent intent = new Intent(getActivity(), StartDiscussionActivity.class);
                        intent.putExtra("profile_url", url);
                        if (isFromCourse) {
                            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                            intent.putExtra("IS_FROM_COURSE", true);
                            intent.putExtra("CIRCLE_ID", mCircleId);
                            intent.putExtra("COURSE_ID", mCourseId);
                            intent.putExtra("ITEM_ID", mItemID);
                        }
                        // On a course platform only the IS_COURSE flag is sent; otherwise the
                        // group list is passed.
                        if(prefs.isCoursePlatform()){
                            intent.putExtra("IS_COURSE", true);
                        }else{
                            intent.putExtra("groups_data", userGroups);
                        }
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), mApp.getSpString(R.string.user_not_part_of_any_group_alert,"user_not_part_of_any_group_alert"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // For other feed types it switches the enclosing pager to its first page;
                    // nothing happens if the container or that pager is absent.
                    if (container != null) {
                        if (container.findViewById(R.id.store_home_viewpager) != null) {
                            ((ViewPager) container.findViewById(R.id.store_home_viewpager)).setCurrentItem(0);
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Replaces the footer spinner with the end-of-feed message.
     */
    public void showFeedEndView() {
        mFooterProgressBar.setVisibility(View.INVISIBLE);
        mNoMoreFeedMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the offline and login views, the list stays visible here; the button is hidden for
     * video.
     */
    public void showNoContentView() {
        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentMessage.setText(mApp.getSpString(R.string.no_data_found,"no_data_found"));
        if(isFromCourse){
            mNoContentButton.setText(mApp.getSpString(R.string.ask_your_doubts,"ask_your_doubts"));
        }else {
            mNoContentButton.setText(mApp.getSpString(R.string.start_a_discussion,"start_a_discussion"));

        }
        mNoContentButton.setVisibility(View.VISIBLE);
        if(isVideo){
            mNoContentButton.setVisibility(View.GONE);
        }
        mRecyclerView.setVisibility(View.VISIBLE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    /**
     * The list and the button are hidden, so nothing is actionable until a later load succeeds.
     */
    private void showNoInternetView() {
        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
        mNoContentMessage.setText(mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"));
        mNoContentButton.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    private void showLoginView() {
        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_logged_in));
        mNoContentMessage.setText(mApp.getSpString(R.string.login_discussion_alert,"login_discussion_alert"));
        mNoContentButton.setText(mApp.getSpString(R.string.login,"login"));
        mNoContentButton.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    /**
     * Restores the normal window background that the empty-state views replaced with white.
     */
    private void hideNoContentView() {
        mRootView.setBackgroundColor(getResources().getColor(R.color.windowBackground));
        mNoDataContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // RFC 3339 timestamp format

        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Dates are handled in UTC
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // prefs must be set before any load starts, since doInBackground and the button handler
        // both read it.
        prefs = SessionUtility.getInstance(getActivity());
        Bundle args = this.getArguments();
        // Every other argument is read only when FEED_TYPE is present; without it the defaults
        // stay in effect.
        if (args != null && args.containsKey("FEED_TYPE")) {
            mType = args.getString("FEED_TYPE");
            // The course ids are read only when FROM_COURSE_TAB is present; otherwise they stay
            // empty and no course parameters are sent.
            if (args.containsKey("FROM_COURSE_TAB")) {
                isCourseDownloaded = args.getBoolean("IS_DOWNLOADED");
                isFromCourse = args.getBoolean("FROM_COURSE_TAB");
                mCircleId = args.getString("CIRCLE_ID");
                mItemID = args.getString("ITEM_ID");
                mCourseId = args.getString("COURSE_ID");
                args.getString("DISCUSSION_TYPE");
            }
            if(args.containsKey("IS_SAMPLE")){
                isSample = args.getBoolean("IS_SAMPLE");
            }
            // Search mode clears the list, and each successful response then replaces what is
            // shown (see onPostExecute).
            if(args.containsKey("SEARCH_QUERY")){
                isSearch = true;
                mSearchQuery = args.getString("SEARCH_QUERY");
                ITEM_LIST.clear();
            }
            if(args.containsKey("IS_VIDEO")){
                isVideo = args.getBoolean("IS_VIDEO");
            }
        }
        mDiscussionAdapter = new DiscussionAdapter(this, mType, isFromCourse, mCircleId, mCourseId, mItemID, isCourseDownloaded,isSample);
        mRecyclerView.setAdapter(mDiscussionAdapter);
        // A course tab without a login shows the login prompt and starts no load.
        if (!prefs.isLoggedIn() && isFromCourse) {
            showLoginView();
        } else {
            // A fetch starts only when nothing was restored and no load is pending; otherwise the
            // restored entries go to the adapter.
            if (ITEM_LIST.size() == 0 && !mLoadMoreFlag) {
                mLoadMoreFlag = true;
                loadFeedTask(mType);
            } else {
                mDiscussionAdapter.updateEntries(ITEM_LIST);
            }
        }
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        // If a load starts while this flag is still true, onPreExecute treats it as a first page
        // and sets skip to 0, replacing the value stored here.
        this.mLoadMoreFlag = true;
        this.skip = skip;
    }

    // save various aspects about context
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the type, the offset and the fetched entries are saved. They are read back in
        // onCreateView.
        outState.putString("type", mType);
        outState.putInt("skip", skip);
        outState.putSerializable("data", ITEM_LIST);
    }


    @Override
    public void onDestroyView() {
        // Cancelling keeps the task from updating views that are being destroyed; a cancelled
        // AsyncTask runs onCancelled instead of onPostExecute.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        super.onDestroyView();
    }

    public void loadFeedTask(String type) {
        // A next page keeps the filter of the first page; the adapter pages with the feed type.
        if (mLoadMoreFlag || mFeedFilter == null) {
            mFeedFilter = type;
        } else {
            type = mFeedFilter;
        }
        // Any running task is cancelled so only the latest request updates the list.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = (LoadFeedTask) new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
    }

    /**
     * Each instance holds only the page it fetched; result carries "true", "false", "no_internet",
     * the auth-mismatch text, or stays empty for any other non-200 response.
     */
    public class LoadFeedTask extends AsyncTask<String, Void, String> {

        String result = "";
        private final ArrayList<DiscussionEntity> mEntries = new ArrayList<>();
        private boolean mFirstPage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured here because onPostExecute resets mLoadMoreFlag before it checks which kind
            // of page this was.
            mFirstPage = mLoadMoreFlag;
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                // Example: successive next pages request skip 12, then 24, each with limit 12.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... type) {
            if (Utility.isInternetConnected(mActivity)) {
                ServiceResponse data = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                String api = "";
                Map<String, String> reqParam = new HashMap<>();
                boolean isHeaderNeeded = true;
                // The logged-out "All" feed uses a public endpoint and sends no auth header.
                if (type[0].equalsIgnoreCase("All")) {
                    if (prefs.isLoggedIn()) {
                        api = "activities/organization/" + mApp.getOrgId();
                    } else {
                        api = "organization/feeds/all";
                        isHeaderNeeded = false;
                    }
                } else if (type[0].isEmpty() || type[0].equalsIgnoreCase("Mine") || type[0].equalsIgnoreCase("Started")) {
                    api = "userfeed/get";
                } else if (type[0].equalsIgnoreCase("Commented")) {
                    api = "commentedUserfeed/get";
                } else if (type[0].equalsIgnoreCase("Tagged")) {
                    api = "taggedUserfeed/get";
                } else {
                    // A group tag of the "All" feed passes its group id.
                    api = "activities/organization/" + mApp.getOrgId();
                    reqParam.put("circleId", type[0]);
                }
                reqParam.put("limit", "12");
                reqParam.put("skip", skip + "");
                if(isSearch){
                    reqParam.put("query", mSearchQuery);
                }
                // Course feeds are narrowed by course id, and by item id when one is set.
                if (isFromCourse) {
                    reqParam.put("courseId", mCourseId);
                    if (mItemID != null && !mItemID.isEmpty()) {
                        reqParam.put("courseItemId", mItemID);
                    }
                }
                // If the request throws, result is set to "false" and data keeps the placeholder
                // created above.
                try {
                    data = ApiClient.doGetRequest(api, reqParam, isHeaderNeeded);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    result = "false";
                }
                // The auth-mismatch text is checked before the status code; any other non-200
                // response leaves result empty and ends in the default branch.
                if (data.getResponse().equals("Auth token do not match")) {
                    this.result = "Auth token do not match";
                    return this.result;
                } else if (data.getStatusCode() == 200) {
                    try {
                        JSONObject tempObject = new JSONObject(data.getResponse());
                        JSONArray jsArray = tempObject.getJSONArray("data");
                        // The page just fetched is collected here and merged into the list on the
                        // main thread; that page is what goes to the adapter.
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject jsonobj = jsArray.getJSONObject(i);
                            mEntries.add(Utility.getDiscussionEntity(jsonobj));
                        }
                        this.result = "true";
                    } catch (JSONException je) {
                        je.printStackTrace();
                        this.result = "false";
                    }
                }
            } else {
                this.result = "no_internet";
            }
            return this.result;
        }

        @Override
        protected void onPostExecute(String requestResult) {
            super.onPostExecute(requestResult);
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Clearing the flag makes the next load a next page with the saved filter; the
            // adapter's loading flag is reset so it can ask for another page.
            mLoadMoreFlag = false;
            DiscussionAdapter.isLoading = false;
            // A failed next page moves the offset back so that page is requested again.
            if (!mFirstPage && !"true".equals(this.result)) {
                // Example: a next page at skip 24 fails, skip drops to 12, and the next attempt
                // advances to 24 again.
                skip -= 12;
            }
            switch (this.result) {
                case "true":
                    mRecyclerView.setVisibility(View.VISIBLE);
                    if(isSearch){
                        mDiscussionAdapter.clearAdapterData();
                    }
                    // A first page or a search result replaces the list; a next page is appended.
                    if (mFirstPage || isSearch) {
                        ITEM_LIST.clear();
                    }
                    ITEM_LIST.addAll(mEntries);
                    mDiscussionAdapter.updateEntries(mEntries);
                    // The empty state is decided by the adapter count, so an empty next page after
                    // earlier content keeps that content shown.
                    if (mDiscussionAdapter.getItemCount() > 0) {
                        hideNoContentView();
                    } else {
                        showNoContentView();
                    }
                    break;
                case "Auth token do not match":
                    // On an auth mismatch the user is sent to login and the host activity is
                    // finished.
                    cancel(true);
                    Utility.startLoginActivity(mActivity);
                    getActivity().finish();
                    break;
                case "no_internet":
                    showNoInternetView();
                    break;
                default:
                    // Reached for "false" and for an empty result.
                    Toast.makeText(mActivity, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
