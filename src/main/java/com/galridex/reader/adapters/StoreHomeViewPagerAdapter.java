/*
 * Builds the store home tabs and the fragment behind each one. The constructor reads session
 * preferences and two flags to fill an ordered list of localized tab titles. That list is the only
 * state the other methods share: getCount and getPageTitle read it directly, and getItem looks up
 * the title at a position and matches it back to a fragment. Tabs are matched by the localized
 * text from getSpString, so initializeTitles and getItem must use the same resource id and key for
 * each tab.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.StoreCourseHomeFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.fragments.StoreFragment;
import com.galridex.reader.fragments.StoreVideosFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class StoreHomeViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Ordered tab labels; a pager position is an index into this list, so its order is the
     * on-screen tab order.
     */
    private ArrayList<String> TITLES;
    private ApplicationLevel mApp;
    /**
     * clFlag changes the rule for showing the packages tab, and hasBlogs adds the blog tab, but
     * only when the courses tab is present.
     */
    private boolean clFlag, hasBlogs;
    private SessionUtility mPrefs;
    private String mStoreTheme;

    public StoreHomeViewPagerAdapter(FragmentManager fm, Activity activity, boolean CompanionListFlag, boolean blogFlag,
                                     String storeTheme) {
        super(fm);
        clFlag = CompanionListFlag;
        hasBlogs = blogFlag;
        mStoreTheme = storeTheme;
        mPrefs = SessionUtility.getInstance(activity);
        mApp = ApplicationLevel.getInstance();
        // Runs last because it reads mPrefs, mApp, clFlag and hasBlogs, all of which must already
        // be assigned.
        initializeTitles();
    }

    @Override
    public Fragment getItem(int position) {
        // Each branch compares the title at this position with the same localized string
        // initializeTitles added for that tab, so a title only matches the tab it was built for.
        if (TITLES.get(position).equals(mApp.getSpString(R.string.courses, "courses"))) {
            Fragment fragment;
            // A null theme falls through to StoreCoursesFragment; the theme match ignores case, so
            // "FilterView" also picks StoreCourseHomeFragment.
            if (mStoreTheme != null && mStoreTheme.equalsIgnoreCase("filterview")) {
                fragment = new StoreCourseHomeFragment();
            } else {
                fragment = new StoreCoursesFragment();
            }
            Bundle courseBundle = new Bundle();
            courseBundle.putString("ITEM_TYPE", "courses");
            fragment.setArguments(courseBundle);
            return fragment;
        } else if (TITLES.get(position).equals(mApp.getSpString(R.string.ebooks, "ebooks"))) {
            // The ebooks, assessments and packages tabs share StoreFragment and differ only by the
            // ITEM_TYPE argument; note the mixed-case "eBooks" value.
            Fragment fragment = new StoreFragment();
            Bundle ebooksBundle = new Bundle();
            ebooksBundle.putString("ITEM_TYPE", "eBooks");
            fragment.setArguments(ebooksBundle);
            return fragment;
        } else if (TITLES.get(position).equals(mApp.getSpString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
            Fragment fragment = new StoreFragment();
            Bundle assessmentBundle = new Bundle();
            assessmentBundle.putString("ITEM_TYPE", "assessments");
            fragment.setArguments(assessmentBundle);
            return fragment;
        } else if (TITLES.get(position).equals(mApp.getSpString(R.string.videos, "videos"))) {
            return new StoreVideosFragment();
        } else if (TITLES.get(position).equals(mApp.getSpString(R.string.packages, "packages"))) {
            Fragment fragment = new StoreFragment();
            Bundle packagesBundle = new Bundle();
            packagesBundle.putString("ITEM_TYPE", "packages");
            fragment.setArguments(packagesBundle);
            return fragment;
        } else if (TITLES.get(position).equals(mApp.getSpString(R.string.BLOGS_TAB, "BLOGS_TAB"))) {
            return new BlogContainerFragment();
        }

        return null;
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    private void initializeTitles() {
        TITLES = new ArrayList<>();
        // The blog tab is added directly after courses, so with courses, blogs and ebooks enabled
        // the order is [courses, blogs, ebooks].
        if (mPrefs.hasStoreCourses()) {
            TITLES.add(mApp.getSpString(R.string.courses, "courses"));
            if (hasBlogs) {
                TITLES.add(mApp.getSpString(R.string.BLOGS_TAB, "BLOGS_TAB"));
            }
        }
        if (mPrefs.getBooleanFromOrgByTag("storeEbooks")) {
            TITLES.add(mApp.getSpString(R.string.ebooks, "ebooks"));
        }
        if (mPrefs.getBooleanFromOrgByTag("storeAssessments")) {
            TITLES.add(mApp.getSpString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
        }
        if (mPrefs.getBooleanFromOrgByTag("storeVideos")) {
            TITLES.add(mApp.getSpString(R.string.videos, "videos"));
        }
        // When clFlag is set, the storePackages tag is ignored: packages shows only if the
        // organization text contains either category key. Otherwise the tag alone decides.
        if (clFlag) {
            if ((mPrefs.getOrganization().contains("gatePackagesCategories")) || mPrefs.getOrganization().contains("upscPackagesCategories")) {
                TITLES.add(mApp.getSpString(R.string.packages, "packages"));
            }
        } else if (mPrefs.getBooleanFromOrgByTag("storePackages")) {
            TITLES.add(mApp.getSpString(R.string.packages, "packages"));
        }
    }
}
