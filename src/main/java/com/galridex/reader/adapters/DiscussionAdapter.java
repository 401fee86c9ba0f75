/*
 * Feeds a RecyclerView with a discussion feed in which position 0 is a header row and every later
 * position shows one post from mDataList, shifted by one. The header holds the viewer's avatar, an
 * entry point for starting a post, and a horizontal strip of group tabs backed by the shared
 * mGroupList. The hosting DiscussionFragment appends pages through updateEntries, and binding the
 * last post asks it for the next page via loadMoreData. Tapping a tab clears the posts, resets the
 * fragment's skip to zero and reloads for that tab. Delete and report run as AsyncTasks that share
 * one progress dialog and send the user to login when the server reports an auth-token mismatch.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.TextViewLinkHandler;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There are two view types, and getItemCount counts the posts plus one header, so adapter position
 * p maps to mDataList index p - 1.
 */
public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Static, so it is shared by every instance of this adapter. loadMoreData sets it to true
     * before requesting a page, and nothing in this class sets it back to false. Until something
     * resets it, binding the last row requests no further pages.
     */
    public static boolean isLoading = false;
    private ArrayList<DiscussionEntity> mDataList = new ArrayList<>();
    /**
     * Backs the header's tab strip and is filled lazily by GroupsAdapter.setData. After any tab
     * tap exactly one entry is active. The same list is handed to StartDiscussionActivity as
     * "groups_data".
     */
    private ArrayList<GroupEntity> mGroupList = new ArrayList<>();
    private DiscussionFragment mItemParent;
    /**
     * Compared case-insensitively with "all". For "all", groups are loaded from the server and
     * delete is offered only on the viewer's own posts. Any other value gets fixed
     * Started/Commented/Tagged tabs and hides the compose area in the header.
     */
    private String mType;
    private GlideRequests mGlideRequests;
    /**
     * Shared by the report and delete tasks. Whichever task finds it null creates it, and it is
     * set back to null after dismissal so the next task builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private boolean isCoursePlatform = false;
    private String userId = "";

    private ApplicationLevel mApp;
    /**
     * One ConstraintSet is reused for every bound post. Each bind calls clone, which overwrites it
     * from that row's layout, so no constraints leak from one row to the next.
     */
    private ConstraintSet set = new ConstraintSet();
    private boolean isFromCourse;
    private String discussionCircleId;
    private String mCourseID;
    private String mItemId;
    private boolean isCourseDownloaded;
    private boolean isSample;


    /**
     * Stores the course context, which is later copied into the extras of every launched activity.
     * Glide is bound to the fragment's context when it exists and to the activity otherwise. If
     * both are null, mGroupRequests stays null and every image load in this adapter is skipped.
     */
    public DiscussionAdapter(final DiscussionFragment itemParent, String type, boolean isFromCourse, String discussionCircleId, String courseID, String itemId, boolean isCourseDownloaded, boolean isSample) {
        this.discussionCircleId = discussionCircleId;
        this.mType = type;
        this.mCourseID = courseID;
        this.mItemId = itemId;
        mItemParent = itemParent;
        this.isFromCourse = isFromCourse;
        this.isCourseDownloaded = isCourseDownloaded;
        this.isSample = isSample;
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        if (mItemParent.getContext() != null) {
            mGlideRequests = GlideApp.with(mItemParent.getContext());
        } else if (mItemParent.getActivity() != null) {
            mGlideRequests = GlideApp.with(mItemParent.getActivity());
        }
        if (SessionUtility.getInstance(mItemParent.getActivity()).isCoursePlatform()) {
            isCoursePlatform = true;
        }
    }

    /**
     * getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so one of the two branches always
     * handles this adapter's own types.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        Context mContext = parent.getContext();
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item_header, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.discussion_feed_item, parent, false);
            return new ItemViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder_pos, int pos) {

        if (holder_pos instanceof ItemViewHolder) {
            // The check is true only for the last post. For example, with 24 posts the item count
            // is 25, and binding adapter position 24 gives index 23, which equals size - 1; that
            // triggers a page request unless a load is already flagged.
            if (closeToEnd(pos - 1)) {
                if (!isLoading)
                    loadMoreData();
            }
            final ItemViewHolder holder = (ItemViewHolder) holder_pos;
            // The data index is captured when the row is bound, and the delete task later removes
            // this same index unchanged.
            final int position = pos - 1;
            final DiscussionEntity mEntity = mDataList.get(position);
            holder.otherOptionsIcon.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(mItemParent.getActivity(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.discussion_overflow_menu, popup.getMenu());
                popup.getMenu().findItem(R.id.report_post).setTitle(mApp.getSpString(R.string.reportabuse, "reportabuse"));
                MenuItem deleteMenuItem = popup.getMenu().findItem(R.id.delete_post);
                deleteMenuItem.setTitle(mApp.getSpString(R.string.delete_post, "delete_post"));
                // Only in the "all" feed is delete hidden for posts owned by someone else; in
                // every other feed type the delete item stays visible for all posts.
                if (mType.equalsIgnoreCase("all")) {
                    if (!mEntity.getOwnerId().equalsIgnoreCase(userId))
                        deleteMenuItem.setVisible(false);
                }
                // Delete is sent without a login check, while report requires a logged-in session
                // and otherwise only shows a toast.
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.delete_post) {
                        deletePostInBackground(position, mEntity.getFeedId());
                    } else if (item.getItemId() == R.id.report_post) {
                        if (SessionUtility.getInstance(mItemParent.getActivity()).isLoggedIn()) {
                            reportPostInBackground(mEntity.getFeedId());
                        } else {
                            Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return false;
                });
                popup.show();
            });
            if (mEntity.isPinned()) {
                holder.pinIcon.setVisibility(View.VISIBLE);
            } else {
                holder.pinIcon.setVisibility(View.GONE);
            }
            // getCourseItemTitle must not return null here. An empty title hides both the dot
            // separator and the tag.
            if (!mEntity.getCourseItemTitle().isEmpty()) {
                holder.mCourseTitleTag.setText(mEntity.getCourseItemTitle());
                holder.dot.setVisibility(View.VISIBLE);
                holder.mCourseTitleTag.setVisibility(View.VISIBLE);
            } else {
                holder.dot.setVisibility(View.GONE);
                holder.mCourseTitleTag.setVisibility(View.GONE);
            }
            if (mGlideRequests != null) {
                mGlideRequests.load(mEntity.getProfileImageUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.mProfileImageView);
            }
            // The ratio string is the image's width and height formatted as integers; for example,
            // 1200 and 800 give "1200:800". This lets the image view reserve the correct shape
            // before Glide finishes. SIZE_ORIGINAL then loads the image at its full resolution.
            if (mEntity.getImgUrl() != null) {
                set.clone(holder.mLayout);
                set.setDimensionRatio(holder.mFeedItemImageView.getId(), String.format("%d:%d", mEntity.getImgWidth(), mEntity.getImgHeight()));
                set.applyTo(holder.mLayout);
                if (mGlideRequests != null) {
                    mGlideRequests.load(mEntity.getImgUrl())
                            .transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL)
                            .into(holder.mFeedItemImageView);
                }
                holder.mFeedItemImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mFeedItemImageView.setVisibility(View.GONE);
            }
            holder.mProfileName.setText(mEntity.getName());
            // Recycled rows keep their old compound drawables, so the non-admin branch must clear
            // the verified badge explicitly.
            if (mEntity.isAdmin()) {
                holder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
            } else {
                holder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Links inside the post HTML open in a Custom Tab when Utility provides one. Otherwise
            // they fall back to a plain ACTION_VIEW intent resolved by the system.
            holder.mQuestionTextView.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(final String url) {

                    CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(holder.mQuestionTextView.getContext());
                    if (customTabsIntent != null) {
                        customTabsIntent.launchUrl(holder.mQuestionTextView.getContext(), Uri.parse(url));
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        holder.mQuestionTextView.getContext().startActivity(intent);
                    }

                }
            });
            holder.mQuestionTextView.setText(Html.fromHtml(mEntity.getPostHtml()));

            holder.mTimeStamp.setText(mEntity.getCreatedDate());
            // A null or empty comment list makes the count INVISIBLE rather than GONE, so the row
            // keeps the same height whether or not there are comments.
            if (mEntity.getComments() != null && mEntity.getComments().size() > 0) {
                holder.mCommentCount.setText(mApp.getSpString(R.string.view_comment, "view_comment", mEntity.getComments().size()));
                holder.mCommentCount.setVisibility(View.VISIBLE);
            } else {
                holder.mCommentCount.setVisibility(View.INVISIBLE);
            }
            // The comment count and the answer button both lead to the same comment screen.
            holder.mCommentCount.setOnClickListener(v -> startCommentsActivity(mEntity));
            holder.mAnswerTextView.setOnClickListener(v -> startCommentsActivity(mEntity));
            // Tapping the image opens the post detail screen with the whole entity as an extra.
            // The course extras are added only when the feed belongs to a course.
            holder.mFeedItemImageView.setOnClickListener(v -> {
                Intent intent = new Intent(mItemParent.getActivity(), PostDetailActivity.class);
                intent.putExtra("comments_data", mEntity);
                if (isFromCourse) {
                    intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                    intent.putExtra("COURSE_ID", mCourseID);
                    intent.putExtra("ITEM_ID", mItemId);
                    intent.putExtra("IS_SAMPLE", isSample);
                }
                mItemParent.getActivity().startActivity(intent);
            });
        } else if (holder_pos instanceof HeaderViewHolder) {
            HeaderViewHolder mHeaderViewHolder = (HeaderViewHolder) holder_pos;
            // The tag strip is hidden only for the main "all" feed on a course platform outside a
            // course. In every other case setData builds the list or redraws it.
            if (!isFromCourse && isCoursePlatform && mType.equalsIgnoreCase("all")) {
                mHeaderViewHolder.tagsViewList.setVisibility(View.GONE);
            } else {
                mHeaderViewHolder.tagsAdapter.setData();
                mHeaderViewHolder.tagsViewList.setVisibility(View.VISIBLE);
            }

            // There is no else branch, so outside a course the hint keeps the text from the
            // layout.
            if (isFromCourse)
                mHeaderViewHolder.mHintTextView.setText(mApp.getSpString(R.string.enter_chat_hint, "enter_chat_hint"));

            if (mGlideRequests != null) {
                // The avatar URL is built as BASE_URL + "profile/" + user id + "/thumb"; the
                // identical string is passed to StartDiscussionActivity as "profile_url".
                mGlideRequests.load(ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb")
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mHeaderViewHolder.mProfileImageView);
            }
            mHeaderViewHolder.mPostQuestionConatiner.setOnClickListener(v -> {
                // When groups load successfully, the list starts with a synthetic All tab, so a
                // size of one or less means the user belongs to no real group. Non-"all" feeds
                // hold three fixed tabs and therefore pass this check.
                if (!isFromCourse && !isCoursePlatform && (mGroupList == null || mGroupList.size() <= 1)) {
                    Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.user_not_part_of_any_group_alert, "user_not_part_of_any_group_alert"), Toast.LENGTH_LONG).show();
                } else {
                    // Sample course content blocks posting entirely and shows an enrol prompt
                    // instead.
                    if (isSample) {
                        Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.enroll_in_course_alert, "enroll_in_course_alert"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(mItemParent.getActivity(), StartDiscussionActivity.class);
                    intent.putExtra("profile_url", ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb");
                    if (isFromCourse) {
                        intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        intent.putExtra("IS_FROM_COURSE", true);
                        intent.putExtra("CIRCLE_ID", discussionCircleId);
                        intent.putExtra("COURSE_ID", mCourseID);
                        intent.putExtra("ITEM_ID", mItemId);
                    }
                    // On a course platform the compose screen gets the IS_COURSE flag; otherwise
                    // it receives the group list to choose from.
                    if (isCoursePlatform) {
                        intent.putExtra("IS_COURSE", true);
                    } else {
                        intent.putExtra("groups_data", mGroupList);
                    }
                    mItemParent.getActivity().startActivity(intent);
                }
            });
            // mType is fixed for the adapter's lifetime, so hiding the compose area and dividers
            // without an else branch still gives the same header on every bind.
            if (!mType.equalsIgnoreCase("all")) {
                mHeaderViewHolder.mPostQuestionConatiner.setVisibility(View.GONE);
                mHeaderViewHolder.devider1.setVisibility(View.GONE);
                mHeaderViewHolder.devider2.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shared by the comment-count and answer buttons. It adds the course extras only for course
     * feeds, matching the image tap handler.
     */
    private void startCommentsActivity(DiscussionEntity mEntity) {
        Intent intent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
        intent.putExtra("comments_data", mEntity);
        if (isFromCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("ITEM_ID", mItemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        mItemParent.getActivity().startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * The ID is the adapter position itself, so it changes for a post whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The +1 accounts for the header, so an empty feed still shows the header row.
        return mDataList.size() + 1;
    }

    /**
     * Called when a group tab is tapped, before the fragment reloads. The full notify also rebinds
     * the header, which redraws the tab highlight through setData.
     */
    public void clearAdapterData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends a page to the existing posts; it never replaces them.
     */
    public void updateEntries(ArrayList<DiscussionEntity> mEntries) {
        mDataList.addAll(mEntries);
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        return mDataList.size() - 1 == position;
    }

    /**
     * The number 12 acts as the page size. Fewer than 12 posts means the first page was short, so
     * nothing is requested. If the count is below skip + 12, the last page came back short and the
     * end view is shown. For example, skip 12 with 20 posts gives 20 < 24 and shows the end view,
     * while skip 12 with 24 posts requests the next page.
     */
    private void loadMoreData() {
        if (mDataList.size() < 12) {
            return;
        } else if (mDataList.size() < mItemParent.getSkip() + 12) {
            mItemParent.showFeedEndView();
            return;
        }
        // The flag is set before the request so that rebinding the last row while the page loads
        // does not start a second request.
        isLoading = true;
        mItemParent.loadFeedTask(mType);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mProfileName, mTimeStamp, mCourseTitleTag;
        private TextView mQuestionTextView;
        private TextView mAnswerTextView;
        private TextView mCommentCount;
        private View dot;
        private ImageView mFeedItemImageView;
        private ImageView mProfileImageView;
        private ImageView otherOptionsIcon;
        private ImageView pinIcon;
        private ConstraintLayout mLayout;

        public ItemViewHolder(View v) {
            super(v);
            mLayout = v.findViewById(R.id.linearLayout);
            mProfileImageView = v.findViewById(R.id.profile_pic);
            mFeedItemImageView = v.findViewById(R.id.feed_image);
            otherOptionsIcon = v.findViewById(R.id.drop_down_icon);
            pinIcon = v.findViewById(R.id.pin_icon);
            mProfileName = v.findViewById(R.id.profile_name);
            mCourseTitleTag = v.findViewById(R.id.course_item_tag);
            mTimeStamp = v.findViewById(R.id.timestamp);
            mQuestionTextView = v.findViewById(R.id.txt_question);
            mAnswerTextView = v.findViewById(R.id.btn_answer);
            mCommentCount = v.findViewById(R.id.txt_comments_count);
            dot = v.findViewById(R.id.dot);
        }
    }

    /**
     * Each header holder builds its own GroupsAdapter. All of them read the outer mGroupList, so
     * the tab data outlives any one holder. Nested scrolling is off so the horizontal strip does
     * not interfere with the outer list's scrolling.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfileImageView;
        private TextView mHintTextView;
        private RecyclerView tagsViewList;
        private LinearLayout mPostQuestionConatiner;
        private GroupsAdapter tagsAdapter;
        private View devider1, devider2;

        public HeaderViewHolder(View v) {
            super(v);
            Context mContext = v.getContext();
            tagsViewList = v.findViewById(R.id.discussion_groups_recycler_view);
            mProfileImageView = v.findViewById(R.id.profile_pic);
            mHintTextView = v.findViewById(R.id.profile_name);
            mPostQuestionConatiner = v.findViewById(R.id.post_question_container);
            devider1 = v.findViewById(R.id.devider1);
            devider2 = v.findViewById(R.id.devider2);
            tagsViewList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            tagsViewList.setNestedScrollingEnabled(false);
            tagsAdapter = new GroupsAdapter();
            tagsViewList.setAdapter(tagsAdapter);
        }
    }

    //Report discussion post

    public class ReportDiscussionTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading message is set only when the dialog is created here. A dialog that
            // already exists keeps whatever message it was given.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mItemParent.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.reporting_post, "reporting_post"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            // Connectivity is checked first. The result is passed to onPostExecute as one of four
            // strings: "true", "false", "no_internet" or the auth-mismatch text.
            if (Utility.isInternetConnected(mItemParent.getActivity())) {
                ServiceResponse mServiceResponse;
                HashMap<String, String> mMap = new HashMap<String, String>();
                try {
                    // The feed ID goes in the path and the request body map is empty. An
                    // IOException or IllegalStateException is reported as "false".
                    mServiceResponse = ApiClient.doPostRequest("/feeds/" + params[0] + "/reportabuse", mMap);
                } catch (IllegalStateException | IOException e1) {
                    e1.printStackTrace();
                    return "false";
                }

                // The auth mismatch is detected by comparing the response body, and this check
                // runs before the status code is examined.
                if (mServiceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (mServiceResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Every path in doInBackground returns a string, so the switch never receives null.
            // Any unexpected value falls to the generic error toast.
            switch (result) {
                case "true":
                    Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.post_reported, "post_reported"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                // An auth-token mismatch sends the user to the login screen and finishes the
                // current activity.
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(mItemParent.getActivity());
                    mItemParent.getActivity().finish();
                    break;
                default:
                    Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }

    /*==========================DELETE DISCUSSION======================================================================*/
    //Delete Task
    public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {
        /**
         * The data index to remove if the delete succeeds, taken from the row's bind-time
         * position.
         */
        int pos;

        DeleteDiscussionTask(int position) {
            this.pos = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mItemParent.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.deleting_post, "deleting_post"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(mItemParent.getActivity())) {
                ServiceResponse mServiceResponse;
                HashMap<String, String> mMap = new HashMap<String, String>();
                try {
                    // Delete uses the activities endpoint with the feed ID in the path. Apart from
                    // that, the request and result handling match the report task.
                    mServiceResponse = ApiClient.doPostRequest("/activities/" + params[0] + "/delete", mMap);
                } catch (IllegalStateException | IOException e1) {
                    e1.printStackTrace();
                    return "false";
                }

                if (mServiceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (mServiceResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (result) {
                case "true":
                    // Marks the opposite feed in DiscussionFragment's static flags for refresh:
                    // "all" sets mRefreshMyFeed and any other type sets mRefreshFeed.
                    if (mType.equalsIgnoreCase("all")) {
                        DiscussionFragment.mRefreshMyFeed = true;
                    } else {
                        DiscussionFragment.mRefreshFeed = true;
                    }
                    mDataList.remove(pos);
                    notifyDataSetChanged();
                    // Removing the last post switches the fragment to its no-content view.
                    if (mDataList.size() == 0)
                        mItemParent.showNoContentView();
                    break;
                case "no_internet":
                    Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(mItemParent.getActivity());
                    mItemParent.getActivity().finish();
                    break;
                default:
                    Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }

    /**
     * Only the latest report task is kept. Starting a new one cancels the previous task, and
     * AsyncTask then calls onCancelled instead of onPostExecute for the cancelled one.
     */
    private ReportDiscussionTask mReportDiscussionTask;

    private void reportPostInBackground(String feedId) {
        if (null != mReportDiscussionTask) {
            mReportDiscussionTask.cancel(true);
        }
        mReportDiscussionTask = new ReportDiscussionTask();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        mReportDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    private DeleteDiscussionTask mDeleteDiscussionTask;

    private void deletePostInBackground(int pos, String feedId) {
        if (null != mDeleteDiscussionTask) {
            mDeleteDiscussionTask.cancel(true);
        }
        mDeleteDiscussionTask = new DeleteDiscussionTask(pos);
        mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes the caller makes show up in
     * the tab strip.
     */
    public ArrayList<GroupEntity> getUserGroups() {
        return mGroupList;
    }

    /**
     * Moves the selection back to the first tab. It does not call notify, so the strip redraws
     * only the next time it is bound.
     */
    public void refreshAllGroupData() {
        if (mGroupList != null && mGroupList.size() > 0) {
            for (GroupEntity mGroups : mGroupList) {
                mGroups.setIsActive(false);
            }
            mGroupList.get(0).setIsActive(true);
        }
    }

    /**
     * A nested adapter for the tab strip that reads and writes the outer mGroupList. It also
     * serves as the delegate that receives groups loaded from the server.
     */
    private class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupDelegate {
        private LoadGroupDataTask mLoadGroups;


        @Override
        public void onTaskFinishGettingData(ArrayList<GroupEntity> mGroups) {
            addData(mGroups);
        }

        /**
         * The list is built only while it is empty. Course feeds get four fixed tabs, "all" feeds
         * load groups asynchronously, and other feeds get three fixed tabs. Because the header
         * calls this on every bind, later calls just redraw the strip.
         */
        public void setData() {
            if (mGroupList.size() == 0) {
                if (isFromCourse) {
                    GroupEntity mGroups = new GroupEntity();
                    mGroups.setGroupName("All");
                    mGroups.setGroupId("");
                    mGroups.setIsActive(true);
                    mGroupList.add(mGroups);

                    GroupEntity mGroups2 = new GroupEntity();
                    mGroups2.setGroupName("Started");
                    mGroups2.setGroupId("");
                    mGroups2.setIsActive(false);
                    mGroupList.add(mGroups2);

                    GroupEntity mGroups3 = new GroupEntity();
                    mGroups3.setGroupName("Commented");
                    mGroups3.setGroupId("");
                    mGroups3.setIsActive(false);
                    mGroupList.add(mGroups3);

                    GroupEntity mGroups4 = new GroupEntity();
                    mGroups4.setGroupName("Tagged");
                    mGroups4.setGroupId("");
                    mGroups4.setIsActive(false);
                    mGroupList.add(mGroups4);
                    notifyDataSetChanged();
                } else if (mType.equalsIgnoreCase("all")) {
                    loadGroupData();
                } else {
                    GroupEntity mGroups = new GroupEntity();
                    mGroups.setGroupName("Started");
                    mGroups.setGroupId("");
                    mGroups.setIsActive(true);
                    mGroupList.add(mGroups);

                    GroupEntity mGroups3 = new GroupEntity();
                    mGroups3.setGroupName("Commented");
                    mGroups3.setGroupId("");
                    mGroups3.setIsActive(false);
                    mGroupList.add(mGroups3);

                    GroupEntity mGroups4 = new GroupEntity();
                    mGroups4.setGroupName("Tagged");
                    mGroups4.setGroupId("");
                    mGroups4.setIsActive(false);
                    mGroupList.add(mGroups4);
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * Null results are ignored, but the strip is still notified.
         */
        public void addData(ArrayList<GroupEntity> mEntries) {
            if (mEntries != null)
                mGroupList.addAll(mEntries);
            notifyDataSetChanged();
        }

        public GroupsAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mTagsViews = LayoutInflater.from(parent.getContext()).inflate(R.layout.textview_with_rounded_end_gray, parent, false);
            return new GroupViewHolder(mTagsViews);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;
            final GroupEntity mGroups = mGroupList.get(position);
            viewHolder.tag.setText(mGroups.getGroupName());
            if (!mGroups.isActive()) {
                viewHolder.tag.setBackgroundResource(R.drawable.bg_rounded_end_gray);
            } else {
                viewHolder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }
            viewHolder.tag.setOnClickListener(v -> {
                // Tapping the tab that is already active does nothing. Otherwise the tapped tab
                // becomes the only active one, the posts are cleared and the skip is reset to 0
                // before the reload.
                if (!mGroups.isActive()) {
                    for (GroupEntity mGroup : mGroupList) {
                        mGroup.setIsActive(false);
                    }
                    mGroupList.get(position).setIsActive(true);
                    clearAdapterData();
                    mItemParent.setSkip(0);
                    // The key passed to loadFeedTask depends on the feed. An All tab always
                    // reloads with mType. Otherwise course feeds and fixed-tab feeds pass the tab
                    // name, while "all" feeds pass the group ID. The trim is needed because the
                    // server-loaded All tab is named with padding spaces.
                    if (isFromCourse) {
                        if (mGroups.getGroupName().trim().equalsIgnoreCase("All"))
                            mItemParent.loadFeedTask(mType);
                        else
                            mItemParent.loadFeedTask(mGroups.getGroupName());
                    } else if (mType.equalsIgnoreCase("all")) {
                        if (mGroups.getGroupName().trim().equalsIgnoreCase("All"))
                            mItemParent.loadFeedTask(mType);
                        else
                            mItemParent.loadFeedTask(mGroups.getGroupId());
                    } else {
                        if (mGroups.getGroupName().trim().equalsIgnoreCase("All"))
                            mItemParent.loadFeedTask(mType);
                        else
                            mItemParent.loadFeedTask(mGroups.getGroupName());
                    }
                }
            });


        }

        @Override
        public int getItemCount() {
            return mGroupList.size();
        }

        private class GroupViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public GroupViewHolder(View itemView) {
                super(itemView);
                tag = itemView.findViewById(R.id.tag_textview);
            }
        }

        /**
         * Cancels any load still running so that only the newest result calls back. The single
         * empty parameter is not used by doInBackground.
         */
        private void loadGroupData() {
            if (mLoadGroups != null) {
                mLoadGroups.cancel(true);
            }
            mLoadGroups = new LoadGroupDataTask();
            mLoadGroups.setDelegate(this);
            mLoadGroups.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        }
    }


    /*===============================Load Data from Server==========================================================*/
    private class LoadGroupDataTask extends AsyncTask<String, String, ArrayList<GroupEntity>> {
        ServiceResponse mServiceResponse;
        GroupDelegate delegate;

        private void setDelegate(GroupDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ArrayList<GroupEntity> doInBackground(String... params) {
            // The placeholder response has a non-200 status code, so a failed request returns an
            // empty list instead of failing on a null response.
            mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String mUrl;
            mUrl = "/circles/discussions/enabled/get";

            HashMap<String, String> mMap = new HashMap<>();
            try {
                mServiceResponse = ApiClient.doGetRequest(mUrl, mMap);
            } catch (IllegalStateException | IOException e1) {
                e1.printStackTrace();
            }
            ArrayList<GroupEntity> mGroupD = new ArrayList<>();
            if (mServiceResponse.getStatusCode() == 200) {
                JSONObject mOb;
                JSONArray mAr;
                try {
                    mOb = new JSONObject(mServiceResponse.getResponse());
                    mAr = mOb.getJSONArray("data");
                    // The synthetic All tab is added only after the "data" array has parsed, so a
                    // response without that array yields an empty list. If parsing fails partway
                    // through the loop, the tabs built so far are kept.
                    GroupEntity mGroup = new GroupEntity();
                    mGroup.setGroupId("All");
                    mGroup.setGroupName("  All  ");
                    mGroup.setIsActive(true);
                    mGroupD.add(mGroup);
                    for (int i = 0; i < mAr.length(); i++) {
                        GroupEntity mGroup2 = new GroupEntity();
                        JSONObject obj = mAr.getJSONObject(i);
                        mGroup2.setGroupId(obj.getString("_id"));
                        mGroup2.setGroupName(obj.getString("name"));
                        mGroup2.setIsActive(false);
                        mGroupD.add(mGroup2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mGroupD;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEntity> result) {
            // doInBackground always returns a list and never null. The callback is skipped only
            // when no delegate was set.
            if (delegate != null)
                delegate.onTaskFinishGettingData(result);

        }
    }


    /**
     * Callback that hands the parsed group list from LoadGroupDataTask back to GroupsAdapter on
     * the main thread.
     */
    private interface GroupDelegate {
        void onTaskFinishGettingData(ArrayList<GroupEntity> mGroups);
    }

}
