/*
 * Package variant of the item detail page. Once the item loads, bindItem publishes the package id
 * and builds tabs whose titles depend on whether the organisation has course support.
 */
package com.galridex.reader.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StorePackageDetailViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Store page of a package (PACKAGE_URL): its price and, in tabs, its description, courses (where
 * the organisation sells courses), eBooks, tests and videos.
 */
public class StorePackageDetailActivity extends StoreItemDetailActivity {

    /** Id of the package shown; the content tabs read it when they are created. */
    public static String packageId = "";

    @Override
    protected String itemType() {
        return "packages";
    }

    @Override
    protected String webUrlExtra() {
        return "PACKAGE_URL";
    }

    @Override
    protected void bindItem() {
        // the content tabs take the package id when the adapter creates them
        packageId = mBook.getBookId();
        // There are four tabs, or five with courses; the adapter gets this list together with the
        // web URL.
        ArrayList<String> titles = new ArrayList<>();
        titles.add(mApp.getSpString(R.string.coursedescription, "coursedescription"));
        if (mPrefs.hasCourseSupport()) {
            titles.add(mApp.getSpString(R.string.courses, "courses"));
        }
        titles.add(mApp.getSpString(R.string.ebooks, "ebooks"));
        titles.add(mApp.getSpString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
        titles.add(mApp.getSpString(R.string.videos, "videos"));
        ViewPager viewPager = findViewById(R.id.item_detail_viewpager);
        TabLayout tabs = findViewById(R.id.item_detail_tabs);
        viewPager.setAdapter(new StorePackageDetailViewPagerAdapter(getSupportFragmentManager(), titles, this, mWebUrl));
        // The limit equals the tab count, so every page stays alive once created instead of being
        // rebuilt on switching.
        viewPager.setOffscreenPageLimit(titles.size());
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(viewPager);
        viewPager.setVisibility(View.VISIBLE);
        tabs.setVisibility(View.VISIBLE);
    }
}
