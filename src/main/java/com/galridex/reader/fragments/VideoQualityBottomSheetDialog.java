/*
 * Builds one row per quality from the arguments and sends the picked one to the listener given to
 * setListener. The check mark goes to the row whose label matches QUALITY, ignoring case; when no
 * label matches, each item's own checked state decides. Any dismissal, by a pick or otherwise,
 * calls the listener's restUiFlags.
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
 * Bottom sheet listing the video qualities of the QUALITY_URLS argument, with a check on the
 * current one: the one labelled as the QUALITY argument, or else the one marked checked. The choice
 * goes to the listener and the sheet closes.
 */
public class VideoQualityBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Not kept with the fragment's saved state. Until setListener is called, a pick only closes
     * the sheet.
     */
    private PlayerSettingListener mListener;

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
                ApplicationLevel.getInstance().getSpString(R.string.player_quality_title, "player_quality_title"));

        // QUALITY_URLS must be present, or the loop below throws. A null QUALITY simply matches no
        // label.
        String quality = getArguments().getString("QUALITY");
        ArrayList<FiltersEntity> qualities = (ArrayList<FiltersEntity>) getArguments().getSerializable("QUALITY_URLS");
        boolean hasQualityLabel = false;
        // This first pass only decides which rule marks the current row. Example: QUALITY "720p"
        // with labels "480p" and "720P" checks "720P".
        for (FiltersEntity item : qualities) {
            hasQualityLabel |= item.getLabel().equalsIgnoreCase(quality);
        }

        LinearLayout optionsList = content.findViewById(R.id.options_list);
        for (FiltersEntity item : qualities) {
            View row = inflater.inflate(R.layout.player_option_item, optionsList, false);
            ((TextView) row.findViewById(R.id.option_label)).setText(item.getLabel());
            // isChecked is used only as the fallback, so two rows are never both marked when a
            // matching label and a checked item differ.
            if (hasQualityLabel ? item.getLabel().equalsIgnoreCase(quality) : item.isChecked()) {
                ((ImageView) row.findViewById(R.id.option_icon)).setImageResource(R.drawable.ic_right_gray);
            }
            // The listener gets the new quality before dismiss(), so restUiFlags in onDismiss
            // comes after it.
            row.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.changePlayBackQuality(item);
                }
                dismiss();
            });
            optionsList.addView(row);
        }
        return content;
    }

    public void setListener(PlayerSettingListener listener) {
        mListener = listener;
    }

    public interface PlayerSettingListener {
        void changePlayBackQuality(FiltersEntity quality);

        void restUiFlags();
    }
}
