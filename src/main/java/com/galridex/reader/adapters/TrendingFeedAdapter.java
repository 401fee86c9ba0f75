/*
 * Lists trending tags as rows of the form #label (count) and opens TrendingFeedsActivity for a tag
 * when its row is tapped. The data list is read directly by index and can be swapped wholesale
 * through updateEntries.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.TrendsFeedItem;

import java.util.ArrayList;

public class TrendingFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<TrendsFeedItem> mDataList;

    public TrendingFeedAdapter(Context context, ArrayList<TrendsFeedItem> dataList) {
        // Kept to start TrendingFeedsActivity from row clicks.
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_feed_item, parent, false);
        return new ItemViewHolder(itemView1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final TrendsFeedItem item   = mDataList.get(position);
        // For example, label exam with count 42 gives "#exam (42)".
        itemHolder.mTagLabelTextView.setText("#" + item.getTrendLabel() + " (" + item.getTrendCount() + ")");
        // The listener is set again on each bind so a recycled row opens the tag it now shows;
        // FEED_ID carries the label without the # prefix.
        itemHolder.itemView.setOnClickListener(v -> {
            Intent trendingFeedIntent = new Intent(mContext, TrendingFeedsActivity.class);
            trendingFeedIntent.putExtra("FEED_ID", item.getTrendLabel());
            mContext.startActivity(trendingFeedIntent);
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void updateEntries(ArrayList<TrendsFeedItem> feedList){
        mDataList = feedList;
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mTagLabelTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTagLabelTextView = (TextView) itemView.findViewById(R.id.hash_tag);
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow the slot in the list, not the item in it.
        return position;
    }
}
