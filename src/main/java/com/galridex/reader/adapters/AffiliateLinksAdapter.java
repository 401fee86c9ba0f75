/*
 * Lists affiliate entries as either links or codes, picking the row layout from the isLink flag.
 * Each row shows a title, a link and a Glide-loaded thumbnail, and passes copy and share taps to
 * the listener. Binding the last row starts pagination, which the listener handles. The static
 * isLoading flag keeps that request from being repeated.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AffiliateLinksEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class AffiliateLinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    private final AffiliateListener listener;
    private Context mContext;
    private GlideRequests mGlideRequests;
    private ArrayList<AffiliateLinksEntity> mItems;
    /**
     * Static, so it is shared by every instance. bind sets it to true before asking for more.
     */
    public static boolean isLoading = false; //indicate if more data is loading for pagination or not
    private boolean isLink;

    /**
     * The list is kept by reference, so the caller can append entries and then call upDateEntries.
     */
    public AffiliateLinksAdapter(Context context, ArrayList<AffiliateLinksEntity> dataList, AffiliateListener listener, boolean isLink) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mGlideRequests = GlideApp.with(context);
        mItems = dataList;
        this.listener = listener;
        this.isLink = isLink;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if(isLink) {
            itemView = mInflater.inflate(R.layout.affiliate_links_item, parent, false);
        }else {
            itemView = mInflater.inflate(R.layout.affiliate_codes_item, parent, false);
        }
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AffiliateLinksEntity currItem = mItems.get(position);
        ((ItemViewHolder) holder).bind(currItem, position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void upDateEntries() {
        notifyDataSetChanged();
    }

    /**
     * True only for the final position.
     */
    private boolean closeToEnd(int position) {
        return (mItems.size() - 1) == position;
    }

    private void loadMoreData() {
        // only page further when the last page was full
        if (mItems.size() < (listener.getSkipCount() + 12)) {
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TextView mLink;
        private ImageView mThumbnail;
        private ImageView mCopyIcon;
        private ImageView mShareIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.course_item_title);
            mLink = itemView.findViewById(R.id.course_item_link);
            mThumbnail = itemView.findViewById(R.id.course_item_thumnail);
            mCopyIcon = itemView.findViewById(R.id.link_copy);
            mShareIcon = itemView.findViewById(R.id.link_share);
        }

        public void bind(final AffiliateLinksEntity item, final int position, final AffiliateListener listener) {

            // Fires while the last row binds. The isLoading check stops repeated binds of that row
            // from sending the request again.
            if (closeToEnd(position)) {
                if (!isLoading) {
                    loadMoreData();
                }
            }

            // set course title
            mTitle.setText(item.getTitle());

            //set link
            mLink.setText(item.getLink());

            //set thumbnail
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mThumbnail);

            //set click listener for copy icon
            mCopyIcon.setOnClickListener(v -> listener.copyItem(item.getLink()));

            //set click listener for share icon
            mShareIcon.setOnClickListener(v -> listener.shareItem(item.getLink()));
        }
    }

    /**
     * The host supplies paging (loadMoreData and getSkipCount) and the copy and share actions for
     * a row's link.
     */
    public interface AffiliateListener {
        void loadMoreData(boolean loading);
        int getSkipCount();
        void copyItem(String link);
        void shareItem(String link);
    }
}
