/*
 * Renders discussion posts for TrendingFeedsActivity: author avatar and name, an HTML body with
 * clickable links, an optional image shaped by its own width and height, the timestamp, a comment
 * count and a pin marker. Tapping the comment count or the answer button opens
 * CommentDetailActivity with the whole entity. Binding the last row calls back into the activity's
 * loadFeedTask, gated by the static isLoading flag and the activity's getSkip value. updateEntries
 * swaps the list.
 */
package com.galridex.reader.adapters;

import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class TrendingFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the concrete activity, not an interface: it starts the comment screen and supplies
     * getSkip and loadFeedTask for paging.
     */
    private TrendingFeedsActivity mItemParent;
    private ArrayList<DiscussionEntity> mDataList;
    private ApplicationLevel mApp;
    private GlideRequests mGlideRequests;
    /**
     * Static, so one flag is shared by every instance of this adapter; within this class it is
     * only set to true, just before loadFeedTask is called.
     */
    public static boolean isLoading = false;
    /**
     * One ConstraintSet is shared by all rows; each bind clones the row's current constraints into
     * it before changing them, so nothing carries over from another row.
     */
    private ConstraintSet set = new ConstraintSet();

    public TrendingFeedsAdapter(TrendingFeedsActivity activity, ArrayList<DiscussionEntity> dataList) {

        this.mDataList = dataList;
        mItemParent = activity;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = GlideApp.with(mItemParent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item, parent, false);
        return new ItemViewHolder(itemView1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The paging check runs before the row is filled, so the request goes out as the last row
        // appears.
        if(closeToEnd(position) && !TrendingFeedsAdapter.isLoading){
            loadMoreData();
        }
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final DiscussionEntity entity   = mDataList.get(position);

        mGlideRequests.load(entity.getProfileImageUrl()).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(itemHolder.mProfileImageView);

        itemHolder.mProfileName.setText(entity.getName());
        // Both branches set the drawable because rows are recycled; without the else, a non-admin
        // row could keep the verified badge.
        if(entity.isAdmin()) {
            itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_verified_account,0);
        } else {
            itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        // LinkMovementMethod makes links in the HTML body respond to taps.
        itemHolder.mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        itemHolder.mQuestionTextView.setText(Html.fromHtml(entity.getPostHtml()));

        if(entity.getImgUrl() != null) {
            // The image ratio comes from the entity: width 800 and height 600 give "800:600",
            // which becomes the image view's dimension ratio.
            set.clone(itemHolder.mLayout);
            set.setDimensionRatio(itemHolder.mFeedItemImageView.getId(),String.format("%d:%d", entity.getImgWidth(), entity.getImgHeight()));
            set.applyTo(itemHolder.mLayout);
            mGlideRequests.load(entity.getImgUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(itemHolder.mFeedItemImageView);
            itemHolder.mFeedItemImageView.setVisibility(View.VISIBLE);

        } else {

            itemHolder.mFeedItemImageView.setVisibility(View.GONE);
        }

        itemHolder.mTimeStamp.setText(entity.getCreatedDate());
        // A null or empty comment list hides the count with INVISIBLE, which keeps its space in
        // the row, unlike GONE.
        if(entity.getComments() != null && entity.getComments().size() > 0) {
            itemHolder.mCommentCount.setText(mApp.getSpString(R.string.view_comment, "view_comment", entity.getComments().size()));
            itemHolder.mCommentCount.setVisibility(View.VISIBLE);
        } else {
            itemHolder.mCommentCount.setVisibility(View.INVISIBLE);
        }

        // The options icon is hidden on every row of this feed.
        itemHolder.otherOptionsIcon.setVisibility(View.GONE);
        if(entity.isPinned()) {
            itemHolder.pinIcon.setVisibility(View.VISIBLE);
        } else {
            itemHolder.pinIcon.setVisibility(View.GONE);
        }

        // The count and the answer button both open the same comment screen, with the entity under
        // comments_data.
        itemHolder.mCommentCount.setOnClickListener(v -> {
            Intent intent = new Intent(mItemParent, CommentDetailActivity.class);
            intent.putExtra("comments_data", entity);
            mItemParent.startActivity(intent);
        });

        itemHolder.mAnswerTextView.setOnClickListener(v -> {
            Intent intent = new Intent(mItemParent, CommentDetailActivity.class);
            intent.putExtra("comments_data", entity);
            mItemParent.startActivity(intent);
        });

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateEntries(ArrayList<DiscussionEntity> feedList){
        mDataList = feedList;
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private ImageView mProfileImageView;
        private ImageView mFeedItemImageView;
        private TextView mProfileName;
        private TextView mTimeStamp;
        private TextView mQuestionTextView;
        private TextView mAnswerTextView;
        private TextView mCommentCount;
        private ImageView otherOptionsIcon;
        private ImageView pinIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mLayout = (ConstraintLayout)itemView.findViewById(R.id.linearLayout);
            mProfileImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
            otherOptionsIcon = (ImageView) itemView.findViewById(R.id.drop_down_icon);
            mFeedItemImageView = (ImageView) itemView.findViewById(R.id.feed_image);
            pinIcon = (ImageView) itemView.findViewById(R.id.pin_icon);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            mQuestionTextView = (TextView) itemView.findViewById(R.id.txt_question);
            mAnswerTextView = (TextView) itemView.findViewById(R.id.btn_answer);
            mCommentCount = (TextView) itemView.findViewById(R.id.txt_comments_count);

        }

    }

    private boolean closeToEnd(int index){

        return mDataList.size() - 1 == index;
    }

    private void loadMoreData(){
        // With getSkip() at 12 and 20 posts, 20 < 24, so nothing loads; at 24 or more, isLoading
        // is set and loadFeedTask is called with an empty string.
        if(mDataList.size() < (mItemParent.getSkip() + 12)){
            return;
        }
        isLoading = true;
        mItemParent.loadFeedTask("");

    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow the slot in the list, not the post in it.
        return position;
    }
}
