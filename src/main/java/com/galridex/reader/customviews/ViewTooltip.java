/*
 * The chained setters only record options in fields. Text, colour, corner and clickToHide are read
 * when show() runs, while position and the auto-hide settings are read later inside the posted
 * block. Display waits for a post to the anchor, and an optional delayed dismissal is queued on
 * the same view.
 */
package com.galridex.reader.customviews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short text bubble shown next to a view, built with chained calls and shown with show().
 */
public class ViewTooltip {

    /**
     * Only BOTTOM exists, and show() has a branch for it alone; a new value without its own branch
     * there would never display the popup.
     */
    public enum Position {
        BOTTOM
    }

    private final Activity mActivity;
    private final View mAnchor;
    private boolean mAutoHide = false;
    /**
     * Read only when mAutoHide is true, as the delay in milliseconds before dismissal.
     */
    private long mDuration;
    private int mColor = Color.BLACK;
    private int mCorner = 0;
    private boolean mClickToHide = false;
    private Position mPosition = Position.BOTTOM;
    private String mText = "";

    private ViewTooltip(Activity activity, View anchor) {
        mActivity = activity;
        mAnchor = anchor;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long durationMs) {
        mAutoHide = autoHide;
        mDuration = durationMs;
        return this;
    }

    public ViewTooltip color(int color) {
        mColor = color;
        return this;
    }

    public ViewTooltip corner(int cornerPx) {
        mCorner = cornerPx;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        mClickToHide = clickToHide;
        return this;
    }

    /** BOTTOM places the bubble just below the view. */
    public ViewTooltip position(Position position) {
        mPosition = position;
        return this;
    }

    public ViewTooltip text(String text) {
        mText = text;
        return this;
    }

    /** Shows the bubble once the view is laid out; nothing shows when the activity is finishing. */
    public void show() {
        // 12dp converted to pixels for this screen, e.g. 36 px at a density of 3.0; the cast drops
        // any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mActivity.getResources().getDisplayMetrics());
        TextView textView = new TextView(mActivity);
        textView.setText(mText);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(mColor);
        background.setCornerRadius(mCorner);
        textView.setBackground(background);

        PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mClickToHide) textView.setOnClickListener(v -> popup.dismiss());

        // Posting runs the block after the anchor's pending layout, so showAsDropDown gets a
        // measured, attached anchor even when show() is called early.
        mAnchor.post(() -> {
            // A finishing activity or a detached anchor with no window token cannot host a popup,
            // so both cases quietly skip.
            if (mActivity.isFinishing() || mAnchor.getWindowToken() == null) return;
            if (mPosition == Position.BOTTOM) popup.showAsDropDown(mAnchor);
            // The timer is queued only after the popup is shown, so the duration counts from
            // display, not from the show() call.
            if (mAutoHide) mAnchor.postDelayed(() -> {
                // The isShowing check skips a popup that a tap has already closed.
                if (popup.isShowing()) popup.dismiss();
            }, mDuration);
        });
    }
}
