/*
 * Lists filter options as checkbox rows for StoreFiltersActivity and reports every change through
 * its addRemoveTags with the filter type, label, new checked state and position. The "price" type
 * acts as single choice, so checking one option clears the rest, while other types toggle options
 * independently. updateData swaps in a new list and type and redraws all rows.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

public class StoreFilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private ArrayList<FiltersEntity> mData;
    private StoreFiltersActivity mActivity;
    private String filterType;
    private ApplicationLevel mApp;


    public StoreFilterListAdapter(StoreFiltersActivity activity, ArrayList<FiltersEntity>list, String type) {
        mData = list;

        filterType = type;
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }
    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if(mData != null) {
            return mData.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FilterViewHolder holder = (FilterViewHolder) viewHolder;
        holder.filterTextView.setText(mApp.getSpString(R.string.title_with_count2, "title_with_count2",mData.get(position).getLabel(),mData.get(position).getCount()));
        holder.filterCheckBox.setChecked(mData.get(position).isChecked());

        // The listener captures the position from bind time. After a price click,
        // notifyDataSetChanged rebinds every row, so the listeners are replaced as well.
        holder.filterCheckBox.setOnClickListener(view -> {

            if (filterType.equals("price")) {
                // The old state is read before clearing. Clicking the selected price unchecks
                // everything, while clicking another price checks only that one: A checked, click
                // B gives just B; click A again gives none.
                boolean isChecked = mData.get(position).isChecked();
                clearAllCheckBoxes();
                mData.get(position).setChecked(!isChecked);
                mActivity.addRemoveTags("price",mData.get(position).getLabel(),!isChecked,position);
                notifyDataSetChanged();
            } else {
                // Multi-choice types change only this entity and update its checkbox directly, so
                // no full redraw is needed.
                mData.get(position).toggleChecked();
                holder.filterCheckBox.setChecked(mData.get(position).isChecked());
                mActivity.addRemoveTags(filterType,mData.get(position).getLabel(),mData.get(position).isChecked(),position);
            }

        });

        // The label repeats the checkbox logic, so tapping the text behaves the same as tapping
        // the box.
        holder.filterTextView.setOnClickListener(view -> {

            if (filterType.equals("price")) {
                boolean isChecked = mData.get(position).isChecked();
                clearAllCheckBoxes();
                mData.get(position).setChecked(!isChecked);
                mActivity.addRemoveTags("price",mData.get(position).getLabel(),!isChecked,position);
                notifyDataSetChanged();

            } else {
                mData.get(position).toggleChecked();
                holder.filterCheckBox.setChecked(mData.get(position).isChecked());
                mActivity.addRemoveTags(filterType,mData.get(position).getLabel(),mData.get(position).isChecked(),position);
            }

        });



    }

    /**
     * Changes only the entities, so the caller must notify the adapter for the checkboxes to
     * redraw.
     */
    private void clearAllCheckBoxes() {
        for (FiltersEntity filter: mData) {
            filter.setChecked(false);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.store_filter_list_adapter, viewGroup, false);

        return new FilterViewHolder(view);
    }


    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView filterTextView;
        private CheckBox filterCheckBox;
        public FilterViewHolder(View itemView) {
            super(itemView);
            filterTextView = itemView.findViewById(R.id.filter_textview);
            filterCheckBox = itemView.findViewById(R.id.filter_checkbox);
        }
    }

    /**
     * Keeps the caller's list, so later changes the caller makes to that list show up on the next
     * redraw.
     */
    public void updateData(ArrayList<FiltersEntity> list,String type) {
        mData = list;
        filterType = type;
        notifyDataSetChanged();
    }


}
