/*
 * Binds book or course entities into the same grid item layout used for package detail lists:
 * publisher, title and a thumbnail loaded through one reused GlideRequests. The type string given
 * at construction sets the thumbnail size on every bind. upDateEntries swaps the list and redraws.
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
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class StorePackageDetailPageBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private GlideRequests mGlideRequests;

    private ArrayList<BookEntity> bookList;
    /**
     * Compared with "courses" ignoring case; equalsIgnoreCase is called on it, so it must be
     * non-null.
     */
    private String mType;

    public StorePackageDetailPageBookListAdapter(Context context, ArrayList<BookEntity> list, String type) {
        bookList = list;
        mType = type;
        mContext = context;
        mGlideRequests = GlideApp.with(mContext);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new SpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ((SpViewHolder) holder).publisher.setText(bookList.get(position).getPublisher());
        ((SpViewHolder) holder).title.setText(bookList.get(position).getTitle());

        // Courses get a 105 by 70 landscape thumbnail and every other type gets 50 by 70. Both
        // sizes go through Utility.pixelsToDip and are applied before the image loads, so Glide
        // fits the image to the new bounds.
        if(mType.equalsIgnoreCase("courses")) {
            ((SpViewHolder) holder).thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext, 105);
            ((SpViewHolder) holder).thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext, 70);
        } else {
            ((SpViewHolder) holder).thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext, 50);
            ((SpViewHolder) holder).thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext, 70);
        }

        // Glide cancels any earlier request on this ImageView, so a recycled row shows only this
        // position's thumbnail.
        String bookThumbnailUrl = bookList.get(position).getThumbnailUrl();
        mGlideRequests.load(bookThumbnailUrl).transition(DrawableTransitionOptions.withCrossFade()).into(((SpViewHolder) holder).thumbnail);
    }

    @Override
    public int getItemCount() {
        if (bookList != null)
            return bookList.size();
        else
            return -1;
    }


    /**
     * Uses the same ids as the assessment adapter's holder because both inflate the same layout.
     */
    private class SpViewHolder extends RecyclerView.ViewHolder {
        TextView publisher;
        TextView title;
        ImageView thumbnail;

        public SpViewHolder(View itemView) {
            super(itemView);
            publisher = (TextView) itemView.findViewById(R.id.bs_package_item_publisher);
            title = (TextView) itemView.findViewById(R.id.bs_package_item_title);
            thumbnail = (ImageView) itemView.findViewById(R.id.bs_package_item_thumnail);
        }
    }

    /**
     * The new list replaces the old reference, and notifyDataSetChanged rebinds every visible row,
     * reapplying the thumbnail size for mType.
     */
    public void upDateEntries(ArrayList<BookEntity> list) {
        bookList = list;
        notifyDataSetChanged();
    }
}
