/*
 * Lists leaderboard entries below an extra first row, so row p shows entity p-1. With the Context
 * constructor, row 0 is a header with localized name, marks and rank labels and no avatar. With
 * the LeaderBoardActivity constructor, row 0 shows the current user's name, rank, marks and photo,
 * and binding the last row can ask the activity for the next page. The shared static isLoading
 * flag stops repeat requests.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The current user's values for row 0, set only by the pagination constructor.
     */
    private String userName, marks, rank, profileUrl;
    private ArrayList<LeaderBoardEntity> mDataList;
    private Context mContext;
    /**
     * Null in the plain constructor; it is only used when isPagination is true.
     */
    private LeaderBoardActivity mItemParent;
    private boolean isPagination;
    private GlideRequests mGlideRequests;
    private ApplicationLevel mApp;

    /**
     * Static, so it is shared by every LeaderboardAdapter; loadMoreData sets it before asking the
     * activity for data.
     */
    public static boolean isLoading = false;

    public LeaderboardAdapter(Context context, ArrayList<LeaderBoardEntity> entities) {
        this.mDataList = entities;
        this.mContext = context;
        this.isPagination = false;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = GlideApp.with(this.mContext);
    }

    public LeaderboardAdapter(LeaderBoardActivity parent, ArrayList<LeaderBoardEntity> entities, String userName, String rank, String marks, String profile) {
        this.mDataList = entities;
        this.mItemParent = parent;
        this.isPagination = true;
        this.userName = userName;
        this.marks = marks;
        this.rank = rank;
        this.profileUrl = profile;
        this.mContext = parent;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = GlideApp.with(this.mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder p = (ItemViewHolder) holder;

        // isPagination is tested first, so the plain mode never reaches loadMoreData and its null
        // mItemParent.
        if (isPagination && closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        // Row 0 is drawn in bold, as a user summary or as the column header.
        if (position == 0) {
            p.mProfileName.setTypeface(p.mProfileName.getTypeface(), Typeface.BOLD);
            p.mRankTextView.setTypeface(p.mRankTextView.getTypeface(), Typeface.BOLD);
            p.mMarksTextView.setTypeface(p.mMarksTextView.getTypeface(), Typeface.BOLD);

            if (isPagination) {
                p.mProfileName.setText(userName);
                p.mMarksTextView.setText(marks);
                p.mRankTextView.setText(rank);
                mGlideRequests.load(profileUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(p.mProfileImageView);
            } else {
                p.mProfileName.setText(mApp.getSpString(R.string.name, "name"));
                p.mMarksTextView.setText(mApp.getSpString(R.string.marks, "marks"));
                p.mRankTextView.setText(mApp.getSpString(R.string.rank, "rank"));
                // The header hides the avatar; data rows make it visible again, since holders are
                // recycled.
                p.mProfileImageView.setVisibility(View.INVISIBLE);
            }

        } else {
            // Shifted by one to skip row 0.
            LeaderBoardEntity entity = mDataList.get(position - 1);
            // Data rows ask for the normal style because a recycled holder may have been row 0.
            p.mProfileName.setTypeface(p.mProfileName.getTypeface(), Typeface.NORMAL);
            p.mRankTextView.setTypeface(p.mRankTextView.getTypeface(), Typeface.NORMAL);
            p.mMarksTextView.setTypeface(p.mMarksTextView.getTypeface(), Typeface.NORMAL);

            p.mProfileName.setText(entity.getName());
            p.mMarksTextView.setText(entity.getMarksObtainer());
            p.mRankTextView.setText(String.valueOf(entity.getRank()));
            p.mProfileImageView.setVisibility(View.VISIBLE);
            mGlideRequests.load(entity.getProfileImageUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .error(R.drawable.avatar)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(p.mProfileImageView);
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // One more than the data for row 0: 10 entities give 11 rows.
        return mDataList.size() + 1;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mProfileName;
        private TextView mRankTextView;
        private TextView mMarksTextView;
        private ImageView mProfileImageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mRankTextView = (TextView) itemView.findViewById(R.id.rank_text_view);
            mMarksTextView = (TextView) itemView.findViewById(R.id.marks_text_view);
            mProfileImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
        }
    }

    /**
     * Only redraws; the list is held by reference, so the caller changes it before calling this.
     */
    public void updateEntries() {
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        // Because of row 0, the last adapter position equals the list size: with 10 entries, it is
        // position 10.
        return mDataList.size() == position;
    }

    private void loadMoreData() {
        // Requests more only when the list holds at least skip plus 12 entries: with skip 20, a
        // list of 25 stops here while 32 loads.
        if (mDataList.size() < mItemParent.getSkip() + 12) {
            return;
        }
        isLoading = true;
        mItemParent.loadLeaderBoardData();
    }
}
