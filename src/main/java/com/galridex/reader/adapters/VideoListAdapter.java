/*
 * Binds a list of BookEntity items to grid cells that show a title and a thumbnail loaded through
 * Glide. The adapter holds the list it is given and only reads it. upDateEntries swaps in a whole
 * new list and redraws every cell. A tap passes the item bound to that cell to the
 * OnItemClickListener.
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
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

/**
 * Grid of videos (thumbnail and title); a tap hands the video to the listener.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private ArrayList<BookEntity> mItems;
    private OnItemClickListener mListener;
    /**
     * A single request manager, built from the constructor's context, serves every thumbnail load,
     * so the loads follow that context's lifecycle.
     */
    private GlideRequests mGlideRequests;

    public VideoListAdapter(Context context, ArrayList<BookEntity> items, OnItemClickListener listener) {
        mItems = items;
        mListener = listener;
        mGlideRequests = GlideApp.with(context);
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        BookEntity item = mItems.get(position);
        holder.mTitle.setText(item.getTitle());
        // Loading into a recycled ImageView replaces Glide's earlier request for that view, so a
        // slow image from a previous item does not land in a reused cell.
        mGlideRequests.load(item.getThumbnailUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.mThumbnail);
        // The click listener is set again on every bind, so a recycled cell reports the item it
        // shows now. mListener must not be null when a cell is tapped.
        holder.itemView.setOnClickListener(view -> mListener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so null can be passed to the constructor or to
        // upDateEntries.
        return mItems == null ? 0 : mItems.size();
    }

    /** Shows the given list, which replaces the one held so far. */
    public void upDateEntries(ArrayList<BookEntity> items) {
        mItems = items;
        // Every cell is rebound, with no per-item change animations.
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView mThumbnail;
        private TextView mTitle;

        VideoViewHolder(View view) {
            super(view);
            mThumbnail = view.findViewById(R.id.video_thumbnail);
            mTitle = view.findViewById(R.id.video_title);
        }
    }
}
