/*
 * Lists blog posts from RSS items, showing a title, a description, a date and, for items flagged
 * as having a cover, an image loaded with Glide. Before the image is requested, the cover's
 * width-to-height ratio is applied to the thumbnail's constraints, so the row is laid out at the
 * image's proportions while the image loads. A tap on any row hands the whole RSSItem to the
 * caller's OnItemClickListener.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class BlogsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<RSSItem> mRssItemList;
    private GlideRequests mGlideRequests;
    /**
     * One ConstraintSet is shared by all holders. Each bind clones the row's own layout into it
     * first, so no constraints from a previously bound row are carried into applyTo.
     */
    private ConstraintSet set = new ConstraintSet();
    /**
     * Host name read once from the org_domain_name string resource; every cover image is fetched
     * over https from this host.
     */
    private String orgDomainName;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(RSSItem item);
    }

    public BlogsListAdapter(Context c, ArrayList<RSSItem> rssItems, final OnItemClickListener listener) {
        mRssItemList = rssItems;
        this.listener = listener;
        mGlideRequests = GlideApp.with(c);
        orgDomainName = c.getResources().getString(R.string.org_domain_name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.blog_item_list_row, parent, false);

        return new BlogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((BlogViewHolder)holder).bind(mRssItemList.get(position));
    }

    @Override
    public int getItemCount() {
        return mRssItemList.size();
    }

    public void refreshData(ArrayList<RSSItem> entities){
        mRssItemList = entities;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The item id is the position, so it tracks the row slot rather than the post.
        return i;
    }

    private class BlogViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        TextView title;
        TextView date;
        ImageView thumbnail;
        private ConstraintLayout mLayout;

        public BlogViewHolder(View v) {
            super(v);
            mLayout = (ConstraintLayout) v.findViewById(R.id.parent_container);
            description = (TextView) v.findViewById(R.id.news_description);
            title = (TextView) v.findViewById(R.id.news_title);
            date = (TextView) v.findViewById(R.id.pub_date);
            thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
        }

        public void bind(final RSSItem item){
            description.setText(item.getDescription());
            title.setText(item.getTitle());
            date.setText(item.getPubdate());

            if (item.isCover()) {
                // Order matters: clone copies the row's current constraints, setDimensionRatio
                // changes only the thumbnail's ratio, and applyTo writes the set back. For
                // example, a 1200 by 630 image gives the ratio "1200:630".
                set.clone(mLayout);
                set.setDimensionRatio(thumbnail.getId(),String.format("%d:%d", item.getImgWidth(), item.getImgHeight()));
                set.applyTo(mLayout);
                // The cover address is the domain followed by a blog path holding the item id and
                // a cover suffix. SIZE_ORIGINAL stops Glide from resizing the image to the view,
                // and the crossfade blends it in once loaded.
                mGlideRequests
                        .load("https://" + orgDomainName + "/blog/" + item.getId() + "/cover")
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .override(Target.SIZE_ORIGINAL)
                        .into(thumbnail);
                thumbnail.setVisibility(View.VISIBLE);
            } else {
                // Items without a cover hide the thumbnail, which removes it from the row's
                // layout.
                thumbnail.setVisibility(View.GONE);
            }

            // The listener receives the bound item itself, not its position, so no list lookup
            // happens at click time.
            itemView.setOnClickListener(view -> listener.onItemClick(item));
        }
    }
}
