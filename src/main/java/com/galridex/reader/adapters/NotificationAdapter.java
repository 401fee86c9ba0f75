/*
 * Lists notifications in a RecyclerView and, when a row is tapped, opens the screen that the
 * notification's category and link describe. Binding loads the custom image through Glide, falling
 * back to the launcher icon, and fills the title, message and date. Binding the last row requests
 * another page through the listener, guarded by the static isLoading flag. The click handler maps
 * each category to an Intent, taking course, blog or post ids from the tail of the link string.
 * Any case that builds no Intent falls back to the splash screen, except web links that open in a
 * custom tab.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<NotificationEntity> mDataList;
    private GlideRequests mGlideRequests;
    /**
     * Static, so one flag is shared by every NotificationAdapter instance; this class sets it but
     * never clears it.
     */
    public static boolean isLoading;
    private final NotificationListenerListener listener;

    public NotificationAdapter(Context context, NotificationListenerListener mListener,
                               ArrayList<NotificationEntity> mDataList) {
        this.mContext = context;
        this.listener = mListener;
        this.mDataList = mDataList;
        mGlideRequests = GlideApp.with(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Requesting the next page before the row is filled lets loading start as soon as the
        // final row is bound.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        NotificationEntity entity = mDataList.get(position);
        mGlideRequests.load(entity.getCustomImage()).error(R.drawable.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade()).into(itemViewHolder
                .mThumbnail);
        itemViewHolder.mNotificationTitle.setText(entity.getTitle());
        itemViewHolder.mNotifacationMessage.setText(entity.getMessage());
        itemViewHolder.mNotificationDate.setText(entity.getDate());
        // The lambda captures this row's entity, so a recycled holder gets a new listener on every
        // bind and never opens a stale notification.
        itemViewHolder.itemView.setOnClickListener(view -> onNotificationClicked(entity));
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private boolean closeToEnd(int position) {
        return mDataList.size() - 1 == position;
    }

    private void loadMoreData() {
        // fewer items than a full page means there is nothing more to load
        if (mDataList.size() < (listener.getSkipCount() + 12)) {
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mThumbnail;
        private TextView mNotificationTitle;
        private TextView mNotificationDate;
        private TextView mNotifacationMessage;

        private ItemViewHolder(@NonNull View view) {
            super(view);
            mThumbnail = view.findViewById(R.id.profile_pic);
            mNotificationTitle = view.findViewById(R.id.notification_text_view);
            mNotificationDate = view.findViewById(R.id.notification_time);
            mNotifacationMessage = view.findViewById(R.id.notification_sub_title);
        }
    }

    /**
     * Builds at most one Intent per category and starts it once at the end. Cases that exit early,
     * leave the Intent null or launch a custom tab skip that shared start.
     */
    private void onNotificationClicked(NotificationEntity obj) {
        String link = obj.getLink();
        String subLink = obj.getSubLink();
        String courseID = "";
        Intent mIntent = null;


        SessionUtility sessionUtility = SessionUtility.getInstance(mContext);
        // Matching is exact and case-sensitive; an unlisted category leaves mIntent null and lands
        // on the splash screen.
        switch (obj.getCategory()) {
            case "CATEGORY":
                mIntent = new Intent(mContext, StoreCategoryActivity.class);
                mIntent.putExtra("ITEM_TYPE", "courses");
                mIntent.putExtra("ITEM_LEVEL", "1");
                // The title is the last path segment of the link; for example, "/store/science"
                // gives "science".
                mIntent.putExtra("ITEM_TITLE", obj.getLink().substring(obj.getLink().lastIndexOf('/') + 1));
                mIntent.putExtra("QUERY_DATA", "");
                mIntent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<>());
                break;
            case "COURSE":
                mIntent = new Intent(mContext, StoreCourseDetailActivity.class);
                // A non-empty subLink takes priority; otherwise the last path segment of the link
                // serves as the course identifier.
                if (subLink != null && subLink.length() > 0)
                    mIntent.putExtra("COURSE_WEB_URL", subLink);
                else
                    mIntent.putExtra("COURSE_WEB_URL",
                            obj.getLink().substring(obj.getLink().lastIndexOf('/') + 1));
                // Any course type other than "normal", in any letter case, is opened as a package
                // course.
                if (!obj.getCourseType().equalsIgnoreCase("normal")) {
                    mIntent.putExtra("IS_PACKAGE_COURSE", true);
                }
                break;
            case "BLOG_PAGE":
                mIntent = new Intent(mContext, NewsDetailActivity.class);
                if (subLink != null && subLink.length() > 0) {
                    String blogId = subLink;
                    mIntent.putExtra("blog_id", blogId);
                } else {
                    String blogId = obj.getLink().substring(obj.getLink().lastIndexOf('/') + 1);
                    mIntent.putExtra("blog_id", blogId);
                }

                break;
            case "COURSE_PLAYER":
                // Without a link or a logged-in session the case exits with no Intent, so the user
                // is sent to the splash screen.
                if (link == null || !sessionUtility.isLoggedIn())
                    break;
                mIntent = new Intent(mContext, CourseTocActivity2.class);
                // Order matters because every branch after this one contains "/take#": the
                // specific fragments must be tested before the generic "/take#" branch. For
                // example, "/c/abc/take" gives course id "abc".
                if (link.endsWith("/take")) {
                    String cID = link.replace("/take", "");
                    courseID = cID.substring(cID.lastIndexOf('/') + 1);
                } else if (link.contains("/take#high=")) {
                    if (link.endsWith("/take#high=")) {
                        String cID = link.replace("/take#high=", "");
                        courseID = cID.substring(cID.lastIndexOf('/') + 1);
                    } else {
                        // For example, "/c/abc/take#high=5" gives ITEMS_ADDED "5" (the text after
                        // the first '=') and course id "abc".
                        String itemsAdded = link.split("=")[1];
                        String cID = link.substring(0, link.indexOf("/take#high="));
                        courseID = cID.substring(cID.lastIndexOf('/') + 1);
                        mIntent.putExtra("ITEMS_ADDED", itemsAdded);
                    }
                } else if (link.endsWith("/take#discussions")) {
                    String cID = link.replace("/take#discussions", "");
                    courseID = cID.substring(cID.lastIndexOf('/') + 1);
                    mIntent.putExtra("OPEN_DISCUSSION", true);
                } else if (link.contains("/take#discussions-")) {
                    // For example, "/c/abc/take#discussions-42" gives post id "42" (the text after
                    // the last '-'), and removing the fragment leaves course id "abc".
                    String mPostID = link.substring(link.lastIndexOf('-') + 1);
                    String cID = link.replace("/take#discussions-" + mPostID, "");
                    courseID = cID.substring(cID.lastIndexOf('/') + 1);
                    mIntent.putExtra("OPEN_DISCUSSION", true);
                    mIntent.putExtra("POST_ID", mPostID);
                } else if (link.contains("/take#")) {
                    // For example, "/c/abc/take#item7" opens item "item7" in course "abc". A link
                    // that matches no branch keeps courseID empty but still opens the player.
                    String mItemID = link.split("#")[1];
                    String cID = link.substring(0, link.indexOf("/take#"));
                    courseID = cID.substring(cID.lastIndexOf('/') + 1);
                    mIntent.putExtra("OPEN_ITEM", mItemID);
                }
                mIntent.putExtra("IS_DOWNLOADED", false);
                mIntent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                mIntent.putExtra("TITLE", "");
                mIntent.putExtra("COURSE_ID", courseID);
                mIntent.putExtra("COURSE_TYPE", "normal");
                mIntent.putExtra("IS_SAMPLE", false);

                break;
            case "COURSE_DISCUSSION":
                // Only links with a discussions fragment are handled. A link such as
                // "/take#discussionsX" matches neither branch below and leaves the course id
                // empty.
                if (link == null || !sessionUtility.isLoggedIn() || !link.contains("/take#discussions"))
                    break;
                mIntent = new Intent(mContext, CourseTocActivity2.class);
                String mPostID = "";
                String mCourseID = "";
                mIntent.putExtra("IS_DOWNLOADED", false);
                mIntent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                mIntent.putExtra("TITLE", "");
                mIntent.putExtra("COURSE_TYPE", "normal");
                mIntent.putExtra("IS_SAMPLE", false);
                if (link.endsWith("/take#discussions")) {
                    String cID = link.replace("/take#discussions", "");
                    mCourseID = cID.substring(cID.lastIndexOf('/') + 1);
                    mIntent.putExtra("OPEN_DISCUSSION", true);
                } else if (link.contains("/take#discussions-")) {
                    mPostID = link.substring(link.lastIndexOf('-') + 1);
                    String cID = link.replace("/take#discussions-" + mPostID, "");
                    mCourseID = cID.substring(cID.lastIndexOf('/') + 1);
                    mIntent.putExtra("OPEN_DISCUSSION", true);
                    mIntent.putExtra("POST_ID", mPostID);
                }
                mIntent.putExtra("COURSE_ID", mCourseID);
                break;
            case "HOMEPAGE":
                mIntent = new Intent(mContext, SplashScreenActivity.class);
                break;
            case "NOTIFICATION":
                mIntent = new Intent(mContext, NotificationActivity.class);
                break;
            case "DISCUSSION":
                // A link that is neither the forum root nor a forum post leaves mIntent null and
                // falls back to the splash screen.
                if (link == null)
                    break;
                if (link.endsWith("/s/discussions")) {
                    mIntent = new Intent(mContext, SplashScreenActivity.class);
                    mIntent.putExtra("GO_TO_TAB", "Public Forum");
                } else if (link.contains("/s/discussions#")) {
                    // For example, "/s/discussions#99" opens post "99" with empty item type and
                    // comment id.
                    String discussionPostID = link.split("#")[1];
                    mIntent = new Intent(mContext, PostDetailActivity.class);
                    mIntent.putExtra("post_id", discussionPostID);
                    mIntent.putExtra("item_type", "");
                    mIntent.putExtra("comment_id", "");
                }
                break;
            case "LINK":
            case "CUSTOM_PAGE":
            case "CUSTOM":
                if (link.contains("play.google.com") && link.contains("?id=")) {
                    String appPackageName = link.split("id=")[1];
                    mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                } else {
                    // Site pages load in the in-app WebView with mobile=true appended, using '&'
                    // when a query string already exists and '?' otherwise.
                    if (link.contains("/s/pages/")) {
                        if (link.contains("?")) {
                            link += "&mobile=true";
                        } else {
                            link += "?mobile=true";
                        }
                        mIntent = new Intent(mContext, WebviewActivity.class);
                        mIntent.putExtra("TITLE", obj.getTitle());
                        mIntent.putExtra("URL", link);
                    } else {
                        // Other links prefer a custom tab. When none is available, the WebView
                        // below is used instead.
                        CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(mContext);
                        if (customTabsIntent != null) {
                            customTabsIntent.launchUrl(mContext, Uri.parse(link));
                            // Returning here skips the shared startActivity call, because the
                            // custom tab has already been launched.
                            return;
                        }
                        mIntent = new Intent(mContext, WebviewActivity.class);
                        mIntent.putExtra("TITLE", obj.getTitle());
                        mIntent.putExtra("URL", link);
                    }
                }
                break;
            case "WALLET":
                // If the user is not logged in, mIntent stays null and the splash screen opens
                // instead.
                if (sessionUtility.isLoggedIn())
                    mIntent = new Intent(mContext, WalletTransactionsActivity.class);
                break;
        }

        // The single fallback for every case that built no Intent.
        if (null == mIntent)
            mIntent = new Intent(mContext, SplashScreenActivity.class);

        mContext.startActivity(mIntent);
    }

    public interface NotificationListenerListener {
        int getSkipCount();
        void loadMoreData(boolean loadMoreData);
    }
}
