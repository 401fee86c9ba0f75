/*
 * Builds a bottom sheet with one radio button for each download variant and passes the chosen
 * quality to a listener. onCreateView parses QUERY_DATA and lists the known qualities low, medium
 * and high first, then any other keys. It checks the default button and wires the Download button.
 * On click, the chosen variant's size is compared with the usable space from getFreeSpace, and the
 * sheet calls either showLowMemoryAlert or startDownload. Cancelling the sheet calls resetUI. The
 * item fields captured in onCreateView are shared with the click handler and onCancel. With no
 * listener set, neither a click nor a cancel reports anything.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.DownloadUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lets the user pick the quality of a video download. QUERY_DATA is the item's download variants,
 * a JSON object from quality ("low", "medium", "high") to file size in bytes; QUALITY, when
 * given, is the quality picked by default. A size larger than the free storage reports low memory
 * instead of starting the download.
 */
public class DownloadQualityBottomSheet extends BottomSheetDialogFragment {

    /**
     * Set from outside through setListener. While it is null, the Download button returns early
     * and onCancel stays silent.
     */
    private DownloadQualityListener mListener;
    /**
     * Read from the arguments in onCreateView and handed back to the listener unchanged.
     */
    private String mItemId, mItemTitle, mItemType;

    public interface DownloadQualityListener {
        /**
         * setDefault carries the checkbox state at the moment Download is pressed.
         */
        void startDownload(String itemId, String itemTitle, String itemType, String quality, boolean setDefault);

        /** The sheet was closed without a choice. */
        void resetUI(String itemId);

        /**
         * Called in place of startDownload when the chosen variant is larger than the usable
         * space.
         */
        void showLowMemoryAlert(String itemId);
    }

    public void setListener(DownloadQualityListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_quality_bottom_sheet, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        Bundle args = getArguments();
        // Read with no default, so a missing key reaches the listener as null.
        mItemId = args.getString("ITEM_ID");
        mItemTitle = args.getString("ITEM_TITLE");
        mItemType = args.getString("ITEM_TYPE");
        // An empty default means no quality was preset, and the loop below checks the first button
        // instead.
        String defaultQuality = args.getString("QUALITY", "");

        ((TextView) view.findViewById(R.id.quality_sheet_title)).setText(app.getSpString(R.string.download_quality_title, "download_quality_title"));
        RadioGroup qualityGroup = view.findViewById(R.id.quality_group);
        CheckBox setDefaultBox = view.findViewById(R.id.set_default_quality);
        setDefaultBox.setText(app.getSpString(R.string.set_default_quality, "set_default_quality"));
        Button downloadButton = view.findViewById(R.id.download_button);
        downloadButton.setText(app.getSpString(R.string.download_label, "download_label"));

        JSONObject variants;
        try {
            // Missing or malformed JSON becomes an empty object. The group then has no buttons,
            // and Download does nothing because nothing can be checked.
            variants = new JSONObject(args.getString("QUERY_DATA", "{}"));
        } catch (JSONException e) {
            variants = new JSONObject();
        }
        List<String> qualities = new ArrayList<>();
        // Known qualities come first in a fixed order whatever their order in the JSON. For
        // example, keys high, hd and low give buttons low, high, hd.
        for (String known : new String[]{"low", "medium", "high"}) {
            if (variants.has(known)) qualities.add(known);
        }
        for (Iterator<String> keys = variants.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Skips the keys already added above, so each quality gets only one button.
            if (!qualities.contains(key)) qualities.add(key);
        }

        for (int i = 0; i < qualities.size(); i++) {
            String quality = qualities.get(i);
            // A missing or non-numeric size reads as 0, and the label is then shown without a
            // size.
            long size = variants.optLong(quality, 0);
            RadioButton button = new RadioButton(getContext());
            // RadioGroup tracks the checked button by id, so each button needs a unique id for
            // getCheckedRadioButtonId to find it later.
            button.setId(View.generateViewId());
            // The tag holds the raw quality key; that key, not the localized label, is what the
            // listener receives.
            button.setTag(quality);
            String label = getQualityLabel(app, quality);
            button.setText(size > 0 ? label + " (" + DownloadUtils.formatSize(size) + ")" : label);
            qualityGroup.addView(button);
            // With default "medium" and variants low and medium, medium is checked. A non-empty
            // default that matches no variant leaves nothing checked until the user picks one.
            if (quality.equals(defaultQuality) || (i == 0 && defaultQuality.isEmpty())) button.setChecked(true);
        }

        // Final copy so the click lambda can read the variants.
        final JSONObject sizes = variants;
        downloadButton.setOnClickListener(v -> {
            // With nothing checked the id is -1, findViewById returns null, and the click is
            // ignored.
            View checked = qualityGroup.findViewById(qualityGroup.getCheckedRadioButtonId());
            if (checked == null || mListener == null) return;
            String quality = (String) checked.getTag();
            // dismiss() does not go through onCancel, so a real choice never also triggers
            // resetUI.
            dismiss();
            // For example, a 500,000,000-byte variant with 200,000,000 bytes free reports low
            // memory. A size of 0 is never larger, so a variant of unknown size always starts.
            // When getFreeSpace returns 0, every variant with a known size reports low memory.
            if (sizes.optLong(quality, 0) > getFreeSpace()) {
                mListener.showLowMemoryAlert(mItemId);
            } else {
                mListener.startDownload(mItemId, mItemTitle, mItemType, quality, setDefaultBox.isChecked());
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs on back press or a tap outside the sheet, not after a choice.
        if (mListener != null) mListener.resetUI(mItemId);
    }

    /**
     * Unknown quality keys are shown exactly as they appear in the JSON.
     */
    private static String getQualityLabel(ApplicationLevel app, String quality) {
        switch (quality) {
            case "low":
                return app.getSpString(R.string.low, "low");
            case "medium":
                return app.getSpString(R.string.medium, "medium");
            case "high":
                return app.getSpString(R.string.high, "high");
            default:
                return quality;
        }
    }

    /** Free bytes where downloads are stored; 0 when there is no such storage. */
    private long getFreeSpace() {
        try {
            // requireContext throws IllegalStateException when the fragment is detached, and the
            // catch below turns that into 0.
            File baseDir = new File(DownloadUtils.getBasePath(requireContext()));
            // If the download folder does not exist yet, the space is measured on its parent, one
            // level up only.
            File dir = baseDir.exists() ? baseDir : baseDir.getParentFile();
            return dir != null ? dir.getUsableSpace() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
