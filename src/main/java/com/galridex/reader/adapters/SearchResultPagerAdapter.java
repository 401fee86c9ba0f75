/*
 * Builds the pages of a search result pager. The mode string passed to the constructor picks one
 * of three layouts: a single forum page, a single affiliate-links page, or a set of store item
 * pages chosen by session and organisation flags. initializeTitles runs once in the constructor
 * and fixes the tab list. getItem then maps each tab title back to an item type by comparing it
 * with the same localized strings. Every page's fragment receives the current query and a search
 * flag, and updateSearchQuery rebuilds all pages with a new query.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class SearchResultPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page titles in display order; the list size is the page count, and the entry at a position
     * decides which store item type that page shows.
     */
    private ArrayList<String> TITLES;
    private Activity mActivity;
    private String mSearchQuery;
    private ApplicationLevel mApp;
    /**
     * Compared case-insensitively with "Public Forum" and "Affiliate Links"; any other value
     * selects the store item tabs.
     */
    private String fromTab;
    private Bundle discussionArgs;

    public SearchResultPagerAdapter(FragmentManager fm, Activity activity, String searchQuery, String fromTopic) {
        super(fm);
        mActivity = activity;
        mSearchQuery = searchQuery;
        fromTab = fromTopic;
        mApp = ApplicationLevel.getInstance();
        initializeTitles();
    }

    /**
     * The forum page uses this Bundle as its arguments, so it has to be set before the pager first
     * asks for that page.
     */
    public void setDiscussionArgs(Bundle discussionArgs) {
        this.discussionArgs = discussionArgs;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        Fragment fragment;
        if (fromTab.equalsIgnoreCase("Public Forum")) {
            fragment = new DiscussionFragment();
            bundle = discussionArgs;
        } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
            fragment = new AffiliateLinksFragment();
            bundle.putBoolean("IS_LINK", true);
            fragment.setArguments(bundle);
        } else {
            fragment = new StoreEndLevelItemsFragment();
            // Type is found by title text. With course support on, TITLES holds only the courses
            // title, so position 0 yields "courses". With only ebooks and videos enabled, position
            // 1 is the videos title and yields "videos". A title matching none leaves ITEM_TYPE
            // unset.
            if (TITLES.get(position).equals(mApp.getSpString(R.string.courses, "courses"))) {
                bundle.putString("ITEM_TYPE", "courses");
            } else if (TITLES.get(position).equals(mApp.getSpString(R.string.ebooks, "ebooks"))) {
                bundle.putString("ITEM_TYPE", "eBooks");
            } else if (TITLES.get(position).equals(mApp.getSpString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
                bundle.putString("ITEM_TYPE", "assessments");
            } else if (TITLES.get(position).equals(mApp.getSpString(R.string.videos, "videos"))) {
                bundle.putString("ITEM_TYPE", "videos");
            } else if (TITLES.get(position).equals(mApp.getSpString(R.string.packages, "packages"))) {
                bundle.putString("ITEM_TYPE", "packages");
            }
        }
        // These keys are added on every branch, so for the forum page they are written into the
        // Bundle passed to setDiscussionArgs.
        bundle.putBoolean("IS_SEARCH", true);
        bundle.putString("SEARCH_QUERY", mSearchQuery);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void updateSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale, so after notifyDataSetChanged in
        // updateSearchQuery the pager drops its fragments and calls getItem again, passing the new
        // query.
        return POSITION_NONE;
    }

    private void initializeTitles() {
        SessionUtility sessionUtility = SessionUtility.getInstance(mActivity);
        TITLES = new ArrayList<>();
        if (fromTab.equalsIgnoreCase("Public Forum")) {
            TITLES.add(mApp.getSpString(R.string.publicforum, "publicforum"));
        } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
            TITLES.add(mApp.getSpString(R.string.affiliatelinks, "affiliatelinks"));
        } else {
            // Course support shuts out the other store tabs. Otherwise each enabled flag adds one
            // tab in the fixed order ebooks, assessments, videos, packages, and with no flag set
            // the pager has no pages.
            if (sessionUtility.hasCourseSupport()) {
                TITLES.add(mApp.getSpString(R.string.courses, "courses"));
            } else {
                if (sessionUtility.getBooleanFromOrgByTag("storeEbooks")) {
                    TITLES.add(mApp.getSpString(R.string.ebooks, "ebooks"));
                }
                if (sessionUtility.getBooleanFromOrgByTag("storeAssessments")) {
                    TITLES.add(mApp.getSpString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
                }
                if (sessionUtility.getBooleanFromOrgByTag("storeVideos")) {
                    TITLES.add(mApp.getSpString(R.string.videos, "videos"));
                }
                if (sessionUtility.getBooleanFromOrgByTag("storePackages")) {
                    TITLES.add(mApp.getSpString(R.string.packages, "packages"));
                }
            }
        }
    }

}
