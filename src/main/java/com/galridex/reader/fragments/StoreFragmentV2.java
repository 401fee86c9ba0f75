/*
 * Sets up the store's ViewPager and binds it to the tab strip that the host activity owns.
 * onActivityCreated reads the build's package name and the organisation's androidOptions from the
 * session; these choose which tabs StoreHomeViewPagerAdapter builds. It then connects the
 * activity's TabLayout and hides it when there is at most one page. mActivity is set in onAttach,
 * and the pager is found in onCreateView, before both are used here.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.adapters.StoreHomeViewPagerAdapter;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store section of the home screen: one page per store tab (courses, blogs, eBooks, assessments,
 * videos, packages), shown in the home screen's own tab strip.
 */
public class StoreFragmentV2 extends Fragment {

    private Activity mActivity;
    private ApplicationLevel mApp;
    private ViewPager mViewPager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_fragment_v2, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.store_view_pager);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.setTitle(mApp.getSpString(R.string.store, "store"));
        SessionUtility session = SessionUtility.getInstance(mActivity);

        // Builds named after gate or upsc list their own package categories (companion lists).
        String packageName = getResources().getString(R.string.packageName);
        // A plain substring match: "gate" anywhere in the package name sets the flag.
        boolean companionListFlag = packageName.contains("gate") || packageName.contains("upsc");

        // A blog that is enabled but not placed in the sidebar is a store tab.
        boolean blogFlag = false;
        String storeTheme = null;
        try {
            JSONObject androidOptions = session.getOrgResponseJson().getJSONObject("androidOptions");
            // Example: blog true with blogLocation "Sidebar" gives false, since case is ignored. A
            // missing blogLocation counts as not sidebar.
            blogFlag = androidOptions.optBoolean("blog", false) && !androidOptions.optString("blogLocation", "").equalsIgnoreCase("sidebar");
            // A missing androidOptions object throws, which leaves blogFlag false and storeTheme
            // null.
            storeTheme = androidOptions.optString("storeTheme", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The child fragment manager makes the tab pages belong to this fragment, so they go with
        // it.
        StoreHomeViewPagerAdapter adapter = new StoreHomeViewPagerAdapter(getChildFragmentManager(), mActivity,
                companionListFlag, blogFlag, storeTheme);
        mViewPager.setAdapter(adapter);
        // The strip is looked up in the activity's layout, not this fragment's. Without one, the
        // pager works with no tabs.
        TabLayout tabs = (TabLayout) mActivity.findViewById(R.id.tabs);
        if (tabs != null) {
            tabs.setupWithViewPager(mViewPager);
        }
        // A single tab needs no tab strip.
        if (adapter.getCount() <= 1 && mActivity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) mActivity).hideStoreTabLayout();
        }
    }
}
