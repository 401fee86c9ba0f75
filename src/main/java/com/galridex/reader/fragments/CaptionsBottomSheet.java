/*
 * Builds one row per caption from the arguments, marks the current one, and reports a tapped row
 * through CaptionsListner before dismissing. Every dismissal, by a row tap or otherwise, ends with
 * restUiFlags, so setListener must be called before the sheet is shown for either callback to be
 * heard.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

/**
 * Bottom sheet listing the captions of the CAPTIONS argument (the first one, with no URL, turns
 * captions off), with a check on the CAPTION argument, or on "off" when it is not set. The choice
 * goes to the listener, with whether it turns captions on, and the sheet closes.
 */
public class CaptionsBottomSheet extends BottomSheetDialogFragment {

    /**
     * Held only in the fragment instance, not in its arguments, so a sheet the system recreates
     * has no listener and its taps just close it.
     */
    private CaptionsListner mListener;

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.restUiFlags();
        }
        super.onDismiss(dialog);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.player_options_bottom_sheet, container, false);
        ((TextView) content.findViewById(R.id.options_title)).setText(
                ApplicationLevel.getInstance().getSpString(R.string.player_captions_title, "player_captions_title"));

        // Both argument reads need arguments to be set, and CAPTIONS must hold a list, because the
        // loop below iterates it without a check.
        String caption = getArguments().getString("CAPTION");
        ArrayList<FiltersEntity> captions = (ArrayList<FiltersEntity>) getArguments().getSerializable("CAPTIONS");

        LinearLayout optionsList = content.findViewById(R.id.options_list);
        for (FiltersEntity item : captions) {
            // An empty language key marks the off row; any other key turns captions on, and this
            // flag goes to changeCaption.
            boolean turnsOn = !item.getLanguageKey().isEmpty();
            View row = inflater.inflate(R.layout.player_option_item, optionsList, false);
            ((TextView) row.findViewById(R.id.option_label)).setText(item.getLabel());
            // With no current caption, only the off rows get the check; otherwise labels are
            // matched ignoring case, so a CAPTION of "English" checks a row labelled "english".
            if (caption == null ? !turnsOn : item.getLabel().equalsIgnoreCase(caption)) {
                ((ImageView) row.findViewById(R.id.option_icon)).setImageResource(R.drawable.ic_right_gray);
            }
            row.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.changeCaption(item, turnsOn);
                }
                // Dismissing after the callback means changeCaption runs before restUiFlags is
                // called from onDismiss.
                dismiss();
            });
            optionsList.addView(row);
        }
        return content;
    }

    public void setListener(CaptionsListner listener) {
        mListener = listener;
    }

    /**
     * Callbacks to the screen that opened the sheet: the chosen caption with whether it turns
     * captions on, and a call on every dismissal.
     */
    public interface CaptionsListner {
        void changeCaption(FiltersEntity caption, boolean isChecked);

        void restUiFlags();
    }
}
