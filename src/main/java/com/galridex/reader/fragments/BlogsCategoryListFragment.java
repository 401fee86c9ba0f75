/*
 * Shows a list of blog categories handed in through the fragment's arguments in a vertical
 * RecyclerView, or a no-data message and icon when there are none. Tapping a category opens
 * BlogsCategoryListActivity with that category's title as its only extra.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BlogsCategoryListActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class BlogsCategoryListFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private TextView noNewsTextView;
    private ImageView mNoContentIcon;
    /**
     * Starts as an empty list, so with no arguments the size check below still runs and shows the
     * empty state.
     */
    private ArrayList<StoreCategoryEntity> mCategories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_item_list, container, false);
        mCategoriesList = (RecyclerView) view.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView) view.findViewById(R.id.rss_no_news);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            // The adapter and layout manager are set only when arguments exist; without them the
            // RecyclerView has no adapter.
            mCategories = (ArrayList<StoreCategoryEntity>) bundle.getSerializable("BLOG_CATEGORIES_LIST");
            StoreItemVerticalListAdapter mAdapter = new StoreItemVerticalListAdapter(mCategories,this);
            mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            mCategoriesList.setAdapter(mAdapter);
        }

        // The message and icon are hidden for a non-empty list; otherwise both get their text and
        // drawable and are shown.
        if(mCategories.size() > 0){
            noNewsTextView.setVisibility(View.GONE);
            mNoContentIcon.setVisibility(View.GONE);
        }else{
            noNewsTextView.setText(ApplicationLevel.getInstance()
                    .getSpString(R.string.no_data_message, "no_data_message"));
            noNewsTextView.setVisibility(View.VISIBLE);
            mNoContentIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_no_data_large));
            mNoContentIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(StoreCategoryEntity category) {
        Intent intent = new Intent(getActivity(), BlogsCategoryListActivity.class);
        // Only the title string is passed on, so the opened screen identifies the category by that
        // title alone.
        intent.putExtra("category",category.getTitle());
        startActivity(intent);
    }
}
