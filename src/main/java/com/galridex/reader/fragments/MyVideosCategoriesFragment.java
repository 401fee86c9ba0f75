/*
 * Shows a vertical list of video categories passed in through the fragment's arguments and, when
 * one is tapped, replaces the hosting activity with LibraryVideoCategoryActivity. The arguments
 * are captured in onCreateView and unpacked in onActivityCreated, so the list view exists before
 * the adapter is attached. On every tap the type, level, query data and breadcrumb trail read
 * there are forwarded unchanged, with only the tapped item's title added.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class MyVideosCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {
    private RecyclerView mCategoriesList;
    Bundle args;
    private ArrayList<StoreCategoryEntity> mCategories;
    private ArrayList<String> mBreadCrum = new ArrayList<>();

    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = v.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        args = getArguments();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing key overwrites the field's default: Bundle.getString and getStringArrayList
        // give null, and getInt gives 0.
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            mLevel = args.getInt("ITEM_LEVEL");
        }
        StoreItemVerticalListAdapter adapter = new StoreItemVerticalListAdapter(mCategories, this);
        mCategoriesList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(StoreCategoryEntity item) {
        Intent intent = new Intent(getActivity(), LibraryVideoCategoryActivity.class);
        intent.putExtra("ITEM_TYPE", mType);
        intent.putExtra("ITEM_LEVEL", mLevel);
        intent.putExtra("ITEM_TITLE", item.getTitle());
        intent.putExtra("QUERY_DATA", mQueryData);
        intent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // The current activity is finished before the new one is started, so Back from the
        // category screen does not return to this list.
        getActivity().finish();
        getActivity().startActivity(intent);
    }
}
