/*
 * Hosts a three-page ViewPager in a child fragment manager and links it to the activity's shared
 * tab strip. onAttach keeps the activity and the app singleton, onCreateView finds the pager, and
 * onActivityCreated sets the title, installs DiscussionPagerAdapter and links the tabs. The
 * adapter creates a DiscussionFragment for the All and Mine pages and a TrendingFeedFragment for
 * the third.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;

/**
 * Discussion section of the home screen: the public feed, the user's own feed and the trending
 * hashtags, as pages in the home screen's tab strip.
 */
public class DiscussionFeedFragment extends Fragment {

    private Activity mActivity;
    private ApplicationLevel mApp;
    private ViewPager mViewPager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Taken here, before the view exists, because the pager adapter reads its TITLES from it
        // when the adapter is built.
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discussion_feed_fragment, container, false);
        // The pager id is the one DiscussionFragment looks for to switch back to the first page.
        mViewPager = (ViewPager) view.findViewById(R.id.store_home_viewpager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.setTitle(mApp.getSpString(R.string.publicforum, "publicforum"));
        // The child fragment manager ties the pages to this fragment's lifecycle, so they go away
        // with it instead of staying in the activity.
        mViewPager.setAdapter(new DiscussionPagerAdapter(getChildFragmentManager()));
        TabLayout tabs = (TabLayout) mActivity.findViewById(R.id.tabs);
        // The tab strip belongs to the activity; a host without R.id.tabs shows the pager with no
        // tabs.
        if (tabs != null) {
            tabs.setupWithViewPager(mViewPager);
        }
    }

    /**
     * Pages get setUserVisibleHint calls, which DiscussionFragment uses to reload a stale feed.
     */
    private class DiscussionPagerAdapter extends FragmentPagerAdapter {

        /**
         * Built once per adapter, in page order; getCount depends on its length, so adding a page
         * means adding a title here and a case in getItem.
         */
        private final String TITLES[] = {mApp.getSpString(R.string.all, "all"),
                mApp.getSpString(R.string.discussion_my_feed, "discussion_my_feed"),
                mApp.getSpString(R.string.discussion_trending, "discussion_trending")};

        private DiscussionPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 2 is the trending page and every other position is a feed, with only
            // position 0 mapped to All, so a fourth title would produce another Mine feed.
            if (position == 2) {
                return new TrendingFeedFragment();
            }
            Fragment fragment = new DiscussionFragment();
            Bundle args = new Bundle();
            // FEED_TYPE is the only argument the feed pages receive.
            args.putString("FEED_TYPE", position == 0 ? "All" : "Mine");
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
