/*
 * Shows the comments of one discussion entry and lets the user delete their own comments or report
 * any comment from a per-row overflow menu. Each delete or report runs as an AsyncTask that posts
 * to a comments/<id>/... endpoint. In the background it reduces the outcome to a result string,
 * then acts on that string on the UI thread: a toast, removing the row, or sending the user to
 * login on a token mismatch. A successful delete also writes static fields of DiscussionFragment
 * so that screen can refresh the same feed. Both task types share one progress dialog field, which
 * is created lazily and cleared when a task completes.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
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
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The hosting activity serves as context for dialogs and toasts, and it is finished when the
     * server reports a token mismatch.
     */
    private CommentDetailActivity mContext;

    /**
     * This is the comment list taken from the DiscussionEntity by reference, and deletes and
     * additions change it in place; it may be null, which getItemCount and addComment both handle.
     */
    private ArrayList<CommentsEntity> mDataList;

    private ProgressDialog progressDialog;
    /**
     * activityId is the feed id sent as "activityId" with every request; userId is the logged-in
     * user's id, compared with each comment's author.
     */
    private String activityId, userId;
    /**
     * The last started task of each kind is kept so that a new request can cancel the previous
     * one.
     */
    private ReportCommentTask mReportCommentTask;
    private DeleteCommentTask mDeleteCommentTask;
    private ApplicationLevel mApp;
    private GlideRequests mGlideRequests;

    public CommentsAdapter(CommentDetailActivity commentDetailActivity, DiscussionEntity discussionEntity) {
        mContext = commentDetailActivity;
        mDataList = discussionEntity.getComments();
        activityId = discussionEntity.getFeedId();
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_view, parent, false);
        RecyclerView.ViewHolder vh = new ItemViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {

        // Only ItemViewHolder instances are created in onCreateViewHolder, so this cast always
        // matches.
        final ItemViewHolder holder = (ItemViewHolder) holder1;
        final CommentsEntity data = mDataList.get(position);
        holder.otherOptionsIcon.setVisibility(View.VISIBLE);
        holder.otherOptionsIcon.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(mContext, v);
            popupMenu.getMenuInflater().inflate(R.menu.comments_overflow_menu, popupMenu.getMenu());
            popupMenu.getMenu().findItem(R.id.report_comment).setTitle(mApp.getSpString(R.string.reportabuse, "reportabuse"));
            MenuItem deleteItem = popupMenu.getMenu().findItem(R.id.delete_comment);
            deleteItem.setTitle(mApp.getSpString(R.string.delete_comment, "delete_comment"));
            // Delete is offered only when the comment's author id equals the current user id,
            // ignoring case; Report stays visible on every comment.
            if (!data.getUserId().equalsIgnoreCase(userId)) {
                deleteItem.setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.delete_comment) {
                    // The position bound to this row is passed along so that a successful delete
                    // can remove that index from the list.
                    deleteCommentInBackground(position, data.getCommentId());
                } else if (item.getItemId() == R.id.report_comment) {
                    // Reporting requires a logged-in session; otherwise only a login prompt toast
                    // is shown.
                    if (SessionUtility.getInstance(mContext).isLoggedIn()) {
                        reportCommentInBackground(data.getCommentId());
                    } else {
                        Toast.makeText(mContext, mApp.getSpString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            });
            popupMenu.show();
        });

        mGlideRequests.load(data.getProfileUrl()).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(holder.mProfileImageView);
        holder.mProfileName.setText(data.getName());
        if (data.isAdmin()) {
            holder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            holder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Links inside the comment open in a Chrome Custom Tab when Utility can build one, and
        // otherwise through a plain ACTION_VIEW intent.
        holder.mCommentTextView.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                CustomTabsIntent customTabIntent = Utility.getChromeCustomTab(holder.mCommentTextView.getContext());
                if (customTabIntent != null) {
                    customTabIntent.launchUrl(holder.mCommentTextView.getContext(), Uri.parse(url));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    holder.mCommentTextView.getContext().startActivity(intent);
                }
            }
        });
        // Html.fromHtml turns the comment markup into spans, and the link handler set above
        // receives the clicks on its links.
        holder.mCommentTextView.setText(Html.fromHtml(data.getCommentHtml()));
        holder.mTimetampTextView.setText(data.getTime());
        // The attached image view is shown only when the comment has an image URL; otherwise it is
        // set to GONE so a recycled row does not show space for an image.
        if (data.getImgUrl() != null) {
            mGlideRequests.load(data.getImgUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.mCommentItemImageView);
            holder.mCommentItemImageView.setVisibility(View.VISIBLE);
        } else {
            holder.mCommentItemImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain positions, so every id after a removed comment shifts down by one.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null or empty list both give a count of 0.
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Creates the list if the entity had none, appends the comment at the end and redraws every
     * row.
     */
    public void addComment(CommentsEntity comment) {
        if (mDataList == null) {
            mDataList = new ArrayList<>();
        }
        mDataList.add(comment);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, including any deletions and additions made through this adapter.
     */
    public ArrayList<CommentsEntity> getCommentsData() {
        return mDataList;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mProfileImageView, otherOptionsIcon, mCommentItemImageView;
        private TextView mProfileName, mTimetampTextView, mCommentTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
            otherOptionsIcon = itemView.findViewById(R.id.drop_down_icon);
            mCommentItemImageView = itemView.findViewById(R.id.comment_image);
            mProfileName = itemView.findViewById(R.id.profile_name);
            mTimetampTextView = itemView.findViewById(R.id.timestamp);
            mCommentTextView = itemView.findViewById(R.id.txt_comment);
        }
    }

    /**
     * Cancels any earlier report task before starting a new one; the thread-pool executor lets it
     * run alongside a delete task instead of waiting behind it on the serial executor.
     */
    private void reportCommentInBackground(String commentId) {
        if (mReportCommentTask != null) {
            mReportCommentTask.cancel(true);
        }
        mReportCommentTask = new ReportCommentTask();
        mReportCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId);
    }

    private void deleteCommentInBackground(int pos, String cId) {
        if (mDeleteCommentTask != null) {
            mDeleteCommentTask.cancel(true);
        }
        mDeleteCommentTask = new DeleteCommentTask(pos);
        mDeleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cId);
    }

    /**
     * The row position is captured when the task is created so that onPostExecute knows which
     * entry to remove.
     */
    public class DeleteCommentTask extends AsyncTask<String, Void, String> {

        int pos;

        DeleteCommentTask(int position) {
            pos = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is built only when none exists; if another task's dialog is still
            // present it is reused and keeps that task's message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.deleting_comment, "deleting_comment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Produces one of four results: "no_internet" with no connection, "Auth token do not
            // match" when the response body is exactly that text, "true" on HTTP 200, and "false"
            // on any other status or on a request exception.
            if (Utility.isInternetConnected(mContext)) {
                Map<String, String> dataToSend = new HashMap<>();
                dataToSend.put("activityId", activityId);
                ServiceResponse response;
                try {
                    response = ApiClient.doPostRequest("comments/" + params[0] + "/delete", dataToSend);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The body is checked before the status, so a mismatch message wins even if the
                // status is 200.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    if (response.getStatusCode() == 200) {
                        return "true";
                    } else {
                        return "false";
                    }
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is nulled after it is dismissed so the next task builds a fresh one with
            // its own message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (result) {
                case "no_internet":
                    Toast.makeText(mContext, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "true":
                    // After a delete, DiscussionFragment gets a refresh flag, the updated list and
                    // the feed id to refresh.
                    DiscussionFragment.mRefreshMyFeed = true;
                    // Removal is by index, so pos 2 removes the third comment, and
                    // notifyDataSetChanged then redraws all rows.
                    mDataList.remove(pos);
                    DiscussionFragment.refreshCommentData = mDataList;
                    DiscussionFragment.mRefreshFeedId = activityId;
                    notifyDataSetChanged();
                    break;
                case "Auth token do not match":
                    // On a token mismatch the login screen is started and the hosting activity is
                    // finished.
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    mContext.finish();
                    break;
                default:
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Follows the same flow and result strings as DeleteCommentTask, but posts to the reportabuse
     * endpoint; on success it only shows a confirmation toast and leaves the list unchanged.
     */
    public class ReportCommentTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.reporting_comment, "reporting_comment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(mContext)) {
                Map<String, String> dataToSend = new HashMap<>();
                dataToSend.put("activityId", activityId);
                ServiceResponse response;
                try {
                    // The comment id is the first task parameter and becomes part of the path, so
                    // id "c7" posts to "comments/c7/reportabuse".
                    response = ApiClient.doPostRequest("comments/" + params[0] + "/reportabuse", dataToSend);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    if (response.getStatusCode() == 200) {
                        return "true";
                    } else {
                        return "false";
                    }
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
            // These cases match the strings returned by doInBackground; "false" and any other
            // value fall through to the generic error toast.
            switch (result) {
                case "no_internet":
                    Toast.makeText(mContext, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "true":
                    Toast.makeText(mContext, mApp.getSpString(R.string.comment_reported, "comment_reported"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    mContext.finish();
                    break;
                default:
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    }
}
