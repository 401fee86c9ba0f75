/*
 * Shows a no-connection message and a try-again button in place of a home screen section.
 * TAB_TITLE is read once, then used as the activity title and again when the button asks
 * HomeScreenActivity to reopen that section. A retry while still offline only shows a toast.
 * Outside HomeScreenActivity, a retry with a connection does nothing.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.utility.Utility;

/**
 * Stands in for a home screen section (TAB_TITLE) while there is no connection; "try again" opens
 * the section once the connection is back.
 */
public class NoConnectionFragment extends Fragment {

    /**
     * Stays empty when no arguments are given, and the title and the reopened tab are then empty
     * too.
     */
    private String mTabTitle = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_connection_fragment, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (getArguments() != null) {
            mTabTitle = getArguments().getString("TAB_TITLE", "");
        }
        if (getActivity() != null) {
            getActivity().setTitle(mTabTitle);
        }
        ((TextView) view.findViewById(R.id.no_connection_text)).setText(app.getSpString(R.string.no_internet_connection2, "no_internet_connection2"));
        Button retryButton = view.findViewById(R.id.retry_button);
        retryButton.setText(app.getSpString(R.string.try_again, "try_again"));
        retryButton.setOnClickListener(v -> {
            // The connection is checked again on every click, so the button works once the network
            // returns.
            if (!Utility.isInternetConnected(getActivity())) {
                Toast.makeText(getActivity(), app.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else if (getActivity() instanceof HomeScreenActivity) {
                // The static flag is set before the tab is selected, so it is already true when
                // selectItemWithInvalidateOptionsMenu runs.
                HomeScreenActivity.mRefreshTab = true;
                ((HomeScreenActivity) getActivity()).selectItemWithInvalidateOptionsMenu(mTabTitle);
            }
        });
        return view;
    }
}
