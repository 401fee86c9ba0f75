/*
 * Lists course reviews with a rating, an avatar and featured, own-review and verified badges, and
 * lets users delete their own reviews. A deletion is optimistic: the entry leaves the list and
 * animates out first, then a background AsyncTask posts the delete to the server. One constructor
 * takes a ReviewDetailActivity and always paginates, using that activity's getSkip and
 * loadReviews. The other takes a plain Context and an explicit pagination flag. When pagination is
 * off, a finished delete notifies the context as a StoreCourseDetailActivity. The static isLoading
 * flag is set here and must be cleared elsewhere.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ReviewsEntity> mDataList;
    private Context mContext;
    /**
     * Set only by the ReviewDetailActivity constructor; loadMoreData reads the skip count and
     * requests reviews through it.
     */
    private ReviewDetailActivity mItemParent;
    /**
     * Only the latest delete task is tracked; starting a new one cancels the previous one.
     */
    private DeleteReviewTask mDeleteReviewTask;
    private String mCourseId;
    /**
     * Static, so it is shared by every ReviewAdapter instance; only this class sets it to true.
     */
    public static boolean isLoading;
    private boolean isPagination;
    private ApplicationLevel mApp;
    private GlideRequests mGlideRequests;

    /**
     * mItemParent is not assigned here, so this form depends on the caller's isPagination choice
     * and on the context type used by onPostExecute.
     */
    public ReviewAdapter(Context context, ArrayList<ReviewsEntity> dataList, String courseId, boolean isPagination) {
        this.mDataList = dataList;
        this.mContext = context;
        this.isPagination = isPagination;
        this.mCourseId = courseId;
        this.mApp = ApplicationLevel.getInstance();
        this.mGlideRequests = GlideApp.with(mContext);
    }

    /**
     * Always paginates and takes the activity both as context and as paging source.
     */
    public ReviewAdapter(ReviewDetailActivity context, ArrayList<ReviewsEntity> dataList, String courseId) {
        this.mDataList = dataList;
        this.mContext = context;
        this.mItemParent = context;
        this.isPagination = true;
        this.mCourseId = courseId;
        this.mApp = ApplicationLevel.getInstance();
        this.mGlideRequests = GlideApp.with(mContext);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.course_reviews_list_item, parent, false);

        return new ReviewAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ReviewAdapter.ItemViewHolder viewHolder = (ReviewAdapter.ItemViewHolder) holder;

        // Paging is checked during binding, so it fires when the last review is bound while no
        // load is in flight.
        if (isPagination) {
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
        }

        ReviewsEntity currentObject = mDataList.get(position);
        viewHolder.mProfileName.setText(currentObject.getOwnerName());
        viewHolder.mUserReviewTextView.setText(currentObject.getReviewTextm());
        viewHolder.mRatingBar.setRating(currentObject.getRating());
        viewHolder.mTimeStamp.setText(currentObject.getCreatedDate());

        // Every badge sets its visibility in both branches because rows are recycled across
        // reviews.
        if (currentObject.isFeatured()) {
            viewHolder.mFeaturedTagTextView.setText(mApp.getSpString(R.string.featured, "featured"));
            viewHolder.mFeaturedTagTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mFeaturedTagTextView.setVisibility(View.GONE);
        }

        if (currentObject.isMyReview()) {
            // The delete button appears only on the user's own review, so only those rows can
            // start a deletion.
            viewHolder.mMyReviewsTagTextView.setText(mApp.getSpString(R.string.my_review, "my_review"));
            viewHolder.mMyReviewsTagTextView.setVisibility(View.VISIBLE);
            viewHolder.mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mMyReviewsTagTextView.setVisibility(View.GONE);
            viewHolder.mDeleteButton.setVisibility(View.GONE);
        }

        if (currentObject.isVerifiedPurchase()) {
            viewHolder.mVerifiedTagTextView.setText(mApp.getSpString(R.string.verified, "verified"));
            viewHolder.mVerifiedTagTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mVerifiedTagTextView.setVisibility(View.GONE);
        }

        // Avatars are circle-cropped, and the avatar drawable is shown if loading fails.
        mGlideRequests.load(currentObject.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.mProfileImageView);

        viewHolder.mDeleteButton.setOnClickListener(view -> {

            // The live adapter position is used instead of the bound position because earlier
            // removals shift rows after binding.
            int currentPosition = viewHolder.getAdapterPosition();
            // the item may already be removed while its removal is animating
            if (currentPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // The id is read before removal because the index no longer points at this review
            // afterwards.
            String reviewId = mDataList.get(currentPosition).getId();
            // The entry is removed before the request runs and is not put back if the server
            // delete fails.
            mDataList.remove(currentPosition);
            notifyItemRemoved(currentPosition);

            // The id is passed as the task's first argument, which doInBackground reads as
            // strings[0].
            deleteReviewInBackground(reviewId);
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mUserReviewTextView;
        private TextView mMyReviewsTagTextView;
        private TextView mFeaturedTagTextView;
        private TextView mVerifiedTagTextView;
        private TextView mProfileName;
        private TextView mTimeStamp;
        private ImageView mDeleteButton;
        private RatingBar mRatingBar;
        private ImageView mProfileImageView;

        public ItemViewHolder(View view) {
            super(view);
            mUserReviewTextView = view.findViewById(R.id.user_review_text_view);
            mMyReviewsTagTextView = view.findViewById(R.id.my_review_tag_text_view);
            mFeaturedTagTextView = view.findViewById(R.id.featured_tag_text_view);
            mVerifiedTagTextView = view.findViewById(R.id.verified_tag_text_view);
            mProfileName = view.findViewById(R.id.profile_name);
            mTimeStamp = view.findViewById(R.id.timestamp);
            mDeleteButton = view.findViewById(R.id.delete_btn);
            mRatingBar = view.findViewById(R.id.user_rating_bar);
            mProfileImageView = view.findViewById(R.id.profile_pic);
        }
    }

    public void updateEntries() {
        // Rebinds every row after the caller has changed the shared list.
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        // True only for the final index; an empty list never binds, so it never triggers.
        return (mDataList.size() - 1) == position;
    }

    // only request the next page when the current one was full
    private void loadMoreData() {
        // Example: getSkip returns 12 and the list holds 20 reviews, so 20 < 24 and it returns. At
        // 24 reviews it sets isLoading and asks the activity to load.
        if (mDataList.size() < (mItemParent.getSkip() + 12)) {
            return;
        }
        isLoading = true;
        mItemParent.loadReviews();
    }

    private void deleteReviewInBackground(String reviewId) {
        if (mDeleteReviewTask != null) {
            // cancel(true) may interrupt the running request; the review is already gone from the
            // list either way.
            mDeleteReviewTask.cancel(true);
        }
        mDeleteReviewTask = new DeleteReviewTask();
        // Runs on the thread pool rather than the serial default, so it doesn't wait behind other
        // AsyncTasks.
        mDeleteReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reviewId);
    }

    public class DeleteReviewTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Results: "no_internet" when offline, "false" on an exception or a non-200 status,
            // "true" on 200, and the auth-mismatch text passed through unchanged.
            if (Utility.isInternetConnected(mContext)) {
                // Placeholder that the request below replaces; it is read only if the request
                // returns normally.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                HashMap<String, String> params = new HashMap<>();

                try {
                    // The path is built from the course id and the review id, and the POST body is
                    // an empty parameter map.
                    response = ApiClient.doPostRequest("/courses/" + mCourseId + "/review/" + strings[0] + "/delete", params);

                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The auth-mismatch text is checked before the status code, so it wins even when
                // the status is 200.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            }
            return "no_internet";
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The result string is not inspected; only the non-paginated form notifies its
            // context, whatever the outcome.
            if(!isPagination) {
                ((StoreCourseDetailActivity) mContext).onReviewDeleted();
            }
        }
    }
}
