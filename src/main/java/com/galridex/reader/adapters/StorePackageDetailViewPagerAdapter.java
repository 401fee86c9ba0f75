/*
 * Supplies the tabs of a package detail page. The caller provides the ordered titles and the
 * package's web URL. getItem matches the title at a position against localized strings to choose a
 * fragment. Courses and ebooks share the book list fragment and differ only by ITEM_TYPE;
 * assessments and videos get no arguments; the description tab receives the package type and URL.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BookstorePackageDetailPageAssessmentListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageBookListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageVideoListFragment;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StorePackageDetailViewPagerAdapter extends FragmentPagerAdapter
{

    /**
     * Supplied by the caller, so the tab count and order come from outside and must use the same
     * localized strings that getItem compares against.
     */
    private ArrayList<String> TITLES;
    private ApplicationLevel mApp;
    private Activity mActivity;
    private String packageWebUrl;

    public StorePackageDetailViewPagerAdapter(FragmentManager fm, ArrayList<String> titles, Activity activity, String url) {
        super(fm);
        mActivity = activity;

        mApp = ApplicationLevel.getInstance();
        packageWebUrl = url;

        TITLES = titles;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = null;

        // Each title is matched against getSpString with the same resource id and key the caller
        // is expected to use when building the list.
        if (TITLES.get(position).equals(mApp.getSpString(R.string.courses,"courses"))) {
            fragment = new BookstorePackageDetailPageBookListFragment();
            Bundle articleBundle = new Bundle();
            articleBundle.putString("ITEM_TYPE", "courses");
            fragment.setArguments(articleBundle);
        } else if (TITLES.get(position).equals(mApp.getSpString(R.string.ebooks,"ebooks"))) {
            fragment = new BookstorePackageDetailPageBookListFragment();
            Bundle articleBundle = new Bundle();
            articleBundle.putString("ITEM_TYPE", "eBooks");
            fragment.setArguments(articleBundle);
        }
        else if (TITLES.get(position).equals(mApp.getSpString(R.string.STORE_ASSESSMENTS_TAB,"STORE_ASSESSMENTS_TAB"))) {
            fragment = new BookstorePackageDetailPageAssessmentListFragment();
        }
        else if (TITLES.get(position).equals(mApp.getSpString(R.string.videos,"videos"))) {
            fragment = new BookstorePackageDetailPageVideoListFragment();
        }
        else if (TITLES.get(position).equals(mApp.getSpString(R.string.coursedescription,"coursedescription"))) {
            fragment = new StoreItemDescriptionFragment();

            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "packages");
            args.putString("ITEM_WEB_URL", packageWebUrl);
            fragment.setArguments(args);
        }

        return fragment;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }
}
