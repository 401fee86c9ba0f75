/*
 * Only supplies the path that OrgWebPageFragment loads; all loading is inherited.
 */
package com.galridex.reader.fragments;

/**
 * The Contact Us page of the help section: the organisation's contact page, from its web domain.
 */
public class ContactUsFragment extends OrgWebPageFragment {

    @Override
    protected String pagePath() {
        return "contact-us";
    }
}
