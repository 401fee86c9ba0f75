/*
 * Shows the help pages in a ViewPager bound to the activity's shared TabLayout. onCreateView only
 * finds the pager. onActivityCreated, which runs after it, sets the activity title, attaches
 * HelpPagerAdapter and links the tabs, so the pager must already exist by then.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.HelpPagerAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * The help section of the home screen: FAQ and Contact Us pages under the home screen's tabs.
 */
public class HelpFragment extends Fragment {

    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_fragment, container, false);
        mViewPager = view.findViewById(R.id.help_view_pager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(ApplicationLevel.getInstance().getSpString(R.string.HELP_TAB, "HELP_TAB"));
        // The child fragment manager keeps the page fragments inside this fragment, so they are
        // removed along with it.
        mViewPager.setAdapter(new HelpPagerAdapter(getChildFragmentManager(), getActivity()));
        // The tabs live in the activity layout, not in this fragment's view.
        TabLayout tabs = getActivity().findViewById(R.id.tabs);
        tabs.setupWithViewPager(mViewPager);
    }
}
