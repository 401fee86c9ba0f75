/*
 * Shows a bottom sheet listing six playback speeds from 0.75 to 2.0 and reports the user's choice
 * to a PlayerSettingListener. The caller sets the listener and the current speed before showing
 * the sheet. onCreateView marks the row that matches currentSpeed and wires each row to pickSpeed,
 * which reports the speed and dismisses the sheet. Every dismissal calls restUiFlags, and
 * onViewCreated keeps the sheet fully expanded.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;

public class VideoSpeedBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Defaults to 1.0, so the "normal" row is marked when updateCurrentSpeed was not called. The
     * value is not saved in the bundle, so a recreated sheet starts again at 1.0.
     */
    private float currentSpeed = 1.0f;
    private PlayerSettingListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // pickSpeed also ends in dismiss, so choosing a row calls changePlayBackSpeed first and
        // restUiFlags second.
        if (mListener != null) {
            mListener.restUiFlags();
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View content = inflater.inflate(R.layout.video_speed_bottom_sheet, container, false);

        TextView textSpeed0 = content.findViewById(R.id.speed0);
        TextView textSpeed1 = content.findViewById(R.id.speed1);
        TextView textSpeed2 = content.findViewById(R.id.speed2);
        TextView textSpeed3 = content.findViewById(R.id.speed3);
        TextView textSpeed4 = content.findViewById(R.id.speed4);
        TextView textSpeed5 = content.findViewById(R.id.speed5);

        textSpeed1.setText(ApplicationLevel.getInstance().getSpString(R.string.normal,"normal"));

        ImageView icSpeed0 = content.findViewById(R.id.speed_icon0);
        ImageView icSpeed1 = content.findViewById(R.id.speed_icon1);
        ImageView icSpeed2 = content.findViewById(R.id.speed_icon2);
        ImageView icSpeed3 = content.findViewById(R.id.speed_icon3);
        ImageView icSpeed4 = content.findViewById(R.id.speed_icon4);
        ImageView icSpeed5 = content.findViewById(R.id.speed_icon5);

        // Exact float comparison works here because every speed listed is an exact binary
        // fraction; any other value, for example 1.1f, marks no row.
        if(currentSpeed == 0.75f) {
            icSpeed0.setImageResource(R.drawable.ic_right_gray);
        }

        else if(currentSpeed == 1.0f) {
            icSpeed1.setImageResource(R.drawable.ic_right_gray);
        } else if(currentSpeed == 1.25f) {
            icSpeed2.setImageResource(R.drawable.ic_right_gray);
        } else if(currentSpeed == 1.5f) {
            icSpeed3.setImageResource(R.drawable.ic_right_gray);
        } else if(currentSpeed == 1.75f) {
            // The speed5 row stands for 1.75 and the speed4 row for 2.0, matching the click
            // listeners below.
            icSpeed5.setImageResource(R.drawable.ic_right_gray);
        } else if(currentSpeed == 2.0f) {
            icSpeed4.setImageResource(R.drawable.ic_right_gray);
        }

        textSpeed0.setOnClickListener(view -> pickSpeed(0.75f));
        textSpeed1.setOnClickListener(view -> pickSpeed(1.0f));
        textSpeed2.setOnClickListener(view -> pickSpeed(1.25f));
        textSpeed3.setOnClickListener(view -> pickSpeed(1.5f));
        textSpeed5.setOnClickListener(view -> pickSpeed(1.75f));
        textSpeed4.setOnClickListener(view -> pickSpeed(2.0f));
        return content;
    }

    /** A sheet recreated without setListener has no listener; its rows then only close it. */
    private void pickSpeed(float speed) {
        if (mListener != null) {
            mListener.changePlayBackSpeed(speed);
        }
        dismiss();
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Runs on every layout pass of the view and does not remove itself, so the expanded state
        // is applied again each time. By then the dialog's sheet container exists.
        view.getViewTreeObserver().addOnGlobalLayoutListener(()
                -> {
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();

            FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(us.zoom.videomeetings.R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // With a peek height of 0, dragging the sheet down hides it completely instead of
            // leaving a collapsed strip.
            behavior.setPeekHeight(0);
        });
    }

    public void setListener(PlayerSettingListener listener) {
        this.mListener = listener;
    }

    /**
     * Must be called before the view is created, because onCreateView reads currentSpeed only
     * once, to mark the row.
     */
    public void updateCurrentSpeed(float speed) {
        this.currentSpeed = speed;
    }

    public interface PlayerSettingListener {
        void changePlayBackSpeed(float speed);
        void restUiFlags();
    }
}
