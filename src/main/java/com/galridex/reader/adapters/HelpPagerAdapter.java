/*
 * Supplies a two-page help pager, with FAQs first and contact details second. Page titles are
 * localized once in the constructor, and their count sets the number of pages.
 */
package com.galridex.reader.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ContactUsFragment;
import com.galridex.reader.fragments.FaqFragment;

import java.util.ArrayList;

public class HelpPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order must match getItem: index 0 is the FAQ title and index 1 the contact title.
     */
    private ArrayList<String> TITLES = new ArrayList<>();

    public HelpPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        ApplicationLevel app = ApplicationLevel.getInstance();
        TITLES.add(app.getSpString(R.string.faqs, "faqs"));
        TITLES.add(app.getSpString(R.string.contactus, "contactus"));
    }

    @Override
    public Fragment getItem(int page) {
        // Pages other than 0 and 1 return null; getCount keeps the pager at two pages.
        Fragment f = null;
        switch (page) {
            case 0: f = new FaqFragment();
                break;
            case 1: f = new ContactUsFragment();
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }
}
