/*
 * A WebView that takes part in nested scrolling by delegating the NestedScrollingChild calls to a
 * NestedScrollingChildHelper. onTouchEvent starts a vertical nested scroll on DOWN. On each MOVE
 * it first offers the drag to the parent, lets the WebView scroll with what is left, then reports
 * the used and unused parts back. Any other action ends the nested scroll. When the parent
 * scrolls, this view shifts in the window, so the copied event is offset by the shift built up
 * during the gesture.
 */
package com.galridex.reader.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * WebView that takes part in nested scrolling, so a page inside a scrolling parent (for example
 * the course detail screen) hands the vertical drag it does not use on to that parent.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Filled by the helper, and only index 1 (vertical) is read. mScrollOffset holds how far this
     * view moved in the window. mScrollConsumed holds how much of the drag the parent took.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    private int mLastY;
    /**
     * Total window shift during the current gesture. It is reset on DOWN and added to each copied
     * event.
     */
    private int mNestedOffsetY;
    private NestedScrollingChildHelper mChildHelper;

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy, so the offsets below do not change the caller's event. It is recycled before
        // returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        event.offsetLocation(0, mNestedOffsetY);
        boolean handled;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: last y 500 and now 480 give 20.
                int deltaY = mLastY - eventY;
                // the parent scrolls first; the page gets what is left
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    // Example: the parent takes 15 of the 20, so 5 is left for the page.
                    deltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                // Subtracting the view's shift measures the next delta in the same frame as this
                // one. Without it, the parent's movement would be counted again as finger
                // movement.
                mLastY = eventY - mScrollOffset[1];
                int oldScrollY = getScrollY();
                handled = super.onTouchEvent(event);
                // The WebView reports no amount, so what it scrolled is measured from the change
                // in scrollY.
                int consumedY = getScrollY() - oldScrollY;
                // what the page could not scroll goes back to the parent
                if (dispatchNestedScroll(0, consumedY, 0, deltaY - consumedY, mScrollOffset)) {
                    event.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                handled = super.onTouchEvent(event);
                mLastY = eventY;
                // Started after the WebView has seen DOWN, so it only affects the MOVE events that
                // follow.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            // UP, CANCEL and all other actions end the nested scroll.
            default:
                handled = super.onTouchEvent(event);
                stopNestedScroll();
                break;
        }
        event.recycle();
        return handled;
    }

    /**
     * The helper is null until the constructor body runs. The other delegate methods do not check
     * for this.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // WebView's constructor may call this before the helper exists
        if (mChildHelper != null) {
            mChildHelper.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
