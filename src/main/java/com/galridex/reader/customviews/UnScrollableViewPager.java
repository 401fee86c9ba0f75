/*
 * Gates both touch entry points of the support ViewPager on one flag, so a disabled pager neither
 * intercepts gestures from its pages nor drags between them.
 */
package com.galridex.reader.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still moves it.
 */
public class UnScrollableViewPager extends ViewPager {

    /**
     * True by default, so swiping works until it is turned off.
     */
    private boolean mPagingEnabled = true;

    public UnScrollableViewPager(Context context) {
        super(context);
    }

    public UnScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, super never sees the event, so no drag begins, and false reports the
        // event as not consumed.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while disabled lets the touch go on to the page's own views instead of
        // the pager claiming it.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
