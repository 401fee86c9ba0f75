/*
 * Shows a two-tab pager of bookmarked questions and bookmarked PDFs, reusing the blog container
 * layout with its progress bar hidden. The tab strip is the activity's when IS_FROM_HOME is true
 * and the fragment's own otherwise, as in the blog container. Once the activity exists, it sets
 * the secure flag on the activity's window, and nothing in this fragment clears it again.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;

public class BookmarksContainerFragment extends Fragment {

    private ViewPager mViewPager;
    private TabLayout tabs;
    private Activity mActivity;
    private ApplicationLevel mApp;

    /**
     * Sets mApp this early because BookmarkPagerAdapter reads it for its titles as soon as it is
     * built.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blog_container_fragment, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.blogs_view_pager);
        // This container loads nothing itself, so the progress bar from the shared layout is
        // always hidden.
        view.findViewById(R.id.rss_progress_bar).setVisibility(View.GONE);
        Bundle bundle = getArguments();
        if(bundle != null && bundle.containsKey("IS_FROM_HOME") && bundle.getBoolean("IS_FROM_HOME")){
            tabs = (TabLayout) mActivity.findViewById(R.id.tabs);
            view.findViewById(R.id.tabScrollable).setVisibility(View.GONE);
            mActivity.setTitle(mApp.getSpString(R.string.mybookmarks,"mybookmarks"));
        } else {
            tabs = (TabLayout) view.findViewById(R.id.tabScrollable);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity()!=null) {
            // Block screenshots and screen recording of bookmarked content
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Behaviour 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
        // visible page is resumed and the other page stays started.
        BookmarkPagerAdapter blogsPagerAdapter = new BookmarkPagerAdapter(getChildFragmentManager(), 1);
        mViewPager.setAdapter(blogsPagerAdapter);
        tabs.setupWithViewPager(mViewPager);
    }

    private class BookmarkPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are resolved once, when the adapter is created, and their indexes match the pages
         * that getItem returns.
         */
        private final String TITLES[] = new String[] {mApp.getSpString(R.string.questions,"questions"),mApp.getSpString(R.string.pdfs,"pdfs")};
        public BookmarkPagerAdapter(FragmentManager fm, int behaviour) {
            super(fm, behaviour);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Any position other than 0 gives the PDF page; getCount of 2 limits positions to 0
            // and 1.
            if (position == 0) {
                fragment = new MyBookmarkedQuestions();
            } else {
                fragment = new MyPdfBookmarks();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
