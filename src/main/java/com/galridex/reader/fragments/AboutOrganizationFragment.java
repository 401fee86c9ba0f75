/*
 * Gives OrgWebPageFragment the page path to load, and sets the activity title once the base setup
 * is done.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;

/**
 * The About section of the home screen: the organisation's about page, from its web domain.
 */
public class AboutOrganizationFragment extends OrgWebPageFragment {

    @Override
    protected String pagePath() {
        return "about-us";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super so the base class finishes its own setup first; getActivity() is
        // dereferenced without a null check.
        getActivity().setTitle(ApplicationLevel.getInstance().getSpString(R.string.aboutus, "aboutus"));
    }
}
