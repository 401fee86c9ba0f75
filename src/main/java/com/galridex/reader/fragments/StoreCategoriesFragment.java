/*
 * Shows a vertical list of store categories taken from the fragment arguments. Tapping a category
 * finishes the current activity and opens StoreCategoryActivity with the same type, level, query
 * data and breadcrumb, plus the tapped title. The arguments are read in onCreateView and unpacked
 * in onActivityCreated, which also sets the adapter on the list created earlier.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {
    private ArrayList<StoreCategoryEntity> mCategories;
    Bundle args;
    /**
     * These defaults stay in place only when the fragment has no arguments at all.
     */
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";
    private RecyclerView mCategoriesList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = v.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        args = this.getArguments();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments mCategories stays null, and that null is passed to the adapter.
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            // Bundle.getInt returns 0 for a missing key, so a bundle without ITEM_LEVEL replaces
            // the default of 1 with 0. A missing string key gives null in the same way.
            mLevel = args.getInt("ITEM_LEVEL");
        }
        mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(mCategories, this));
    }

    @Override
    public void onItemClick(StoreCategoryEntity item) {
        Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
        intent.putExtra("ITEM_TYPE", mType);
        // The level is passed on unchanged, not incremented.
        intent.putExtra("ITEM_LEVEL", mLevel);
        intent.putExtra("ITEM_TITLE", item.getTitle());
        intent.putExtra("QUERY_DATA", mQueryData);
        intent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // Finishing first means the new category screen replaces this one rather than stacking on
        // top of it. The activity is still usable for startActivity because finish does not
        // destroy it right away.
        getActivity().finish();
        getActivity().startActivity(intent);

    }
}
