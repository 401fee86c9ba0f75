/*
 * Binds assessment entities into grid items that show a publisher, a title and a thumbnail. One
 * GlideRequests instance is built from the constructor's context and reused for every bind.
 * upDateEntries swaps in a new list and redraws, and the item count follows whichever list is
 * current.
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
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class StorePackageDetailPageAssessmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "StorePackageDetailPageAssessmentListAdapter";

    private Context mContext;
    /**
     * Created once from mContext, so image loads are tied to that context's Glide lifecycle rather
     * than created on each bind.
     */
    private GlideRequests mGlideRequests;

    private ArrayList<AssessmentEntity> assessmentList;

    public StorePackageDetailPageAssessmentListAdapter(Context context, ArrayList<AssessmentEntity> list) {
        assessmentList = list;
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
        ((SpViewHolder) holder).publisher.setText(assessmentList.get(position).getPublisher());
        ((SpViewHolder) holder).title.setText(assessmentList.get(position).getTitle());
        String bookThumbnailUrl = assessmentList.get(position).getThumbnailUrl();
        // Loading into the holder's ImageView through Glide replaces any earlier request on that
        // view, so a recycled row does not end up with the previous row's thumbnail.
        mGlideRequests.load(bookThumbnailUrl).transition(DrawableTransitionOptions.withCrossFade()).into(((SpViewHolder) holder).thumbnail);
    }

    @Override
    public int getItemCount() {
        if (assessmentList != null)
            return assessmentList.size();
        else
            return -1;
    }


    /**
     * Looks up its views in bookstore_package_detail_page_gridview_item; the book list adapter
     * inflates the same layout and uses the same ids.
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
     * Replaces the list reference wholesale and redraws every row, without comparing old and new
     * entries.
     */
    public void upDateEntries(ArrayList<AssessmentEntity> list) {
        assessmentList = list;
        notifyDataSetChanged();
    }
}
