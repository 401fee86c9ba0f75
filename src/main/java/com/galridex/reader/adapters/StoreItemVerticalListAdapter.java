/*
 * Lists store categories one per row, using the platform's single-line list item layout. Each row
 * shows a localized "title with count" string and reports a tap to the listener with that row's
 * category. refreshData swaps in a new list and redraws every row.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreItemVerticalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Holds the reference passed in; refreshData replaces it rather than merging into it.
     */
    private ArrayList<StoreCategoryEntity> mCategories;
    private final OnItemClickListener listener;
    private ApplicationLevel mApp;

    public StoreItemVerticalListAdapter(ArrayList<StoreCategoryEntity> categories,
                                        OnItemClickListener listener)
    {
        mCategories = categories;
        this.listener = listener;
        mApp = ApplicationLevel.getInstance();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // android.R.layout.simple_list_item_1 holds a single TextView with id android.R.id.text1,
        // which the holder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new StoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((StoreViewHolder) holder).bind(mCategories.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    public void refreshData(ArrayList<StoreCategoryEntity> categories)
    {
        mCategories = categories;
        // Redraws every row, because there is no comparison between the old list and the new one.
        notifyDataSetChanged();
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder
    {

        TextView mTitleView;

        public StoreViewHolder(@NonNull View itemView)
        {
            super(itemView);
            mTitleView = (TextView)itemView.findViewById(android.R.id.text1);
        }


        public void bind(final StoreCategoryEntity categoryEntity, final OnItemClickListener listener)
        {
            // The category title and count are passed as format arguments to the title_with_count
            // string.
            mTitleView.setText(mApp.getSpString(R.string.title_with_count,"title_with_count",categoryEntity.getTitle(),categoryEntity.getCount()));
            // The click lambda captures the category bound here, so a recycled row reports
            // whichever category it was last bound to.
            itemView.setOnClickListener(view -> listener.onItemClick(categoryEntity));
        }
    }

    /**
     * The id equals the position, so the same category gets a different id once its index changes.
     */
    public long getItemId(int position) {
        return position;
    }


    public interface OnItemClickListener
    {
        void onItemClick(StoreCategoryEntity categoryEntity);
    }
}
