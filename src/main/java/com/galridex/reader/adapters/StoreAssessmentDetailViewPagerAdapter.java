/*
 * Supplies a pager with exactly one page, a description of a store assessment. The constructor
 * fixes the single title and keeps the web URL. getItem passes that URL to the page's fragment,
 * together with the item type "assessments".
 */
package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StoreAssessmentDetailViewPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> TITLES;
    private String assessmentWebUrl;

    public StoreAssessmentDetailViewPagerAdapter(FragmentManager fm, String assessmentWebUrl) {
        super(fm);
        this.TITLES = new ArrayList<String>();
        this.assessmentWebUrl = assessmentWebUrl;
        // One title means getCount returns 1, so the pager only ever requests position 0.
        TITLES.add(ApplicationLevel.getInstance().getSpString(R.string.coursedescription, "coursedescription"));
    }

    @Override
    public Fragment getItem(int position) {
        StoreItemDescriptionFragment fragment;

        switch (position) {
            case 0:
                fragment = new StoreItemDescriptionFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ITEM_TYPE", "assessments");
                bundle.putString("ITEM_WEB_URL", assessmentWebUrl);
                fragment.setArguments(bundle);
                return fragment;

            // Any other position yields null; the count of 1 keeps the pager from asking for one.
            default:
                return null;
        }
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
