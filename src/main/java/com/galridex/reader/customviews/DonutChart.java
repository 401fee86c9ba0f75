/*
 * Draws a quiz result ring with one reused paint, in three passes. The full grey ring goes first,
 * then the correct arc from the top, then the incorrect arc starting where the correct one ended.
 * setDonutChartIndexes stores the two sweeps and asks for a redraw.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring split into the correct share (green), then the incorrect share (red), clockwise from the
 * top; the rest of the ring, the skipped share, stays grey. Shares are given in degrees.
 */
public class DonutChart extends View {

    private static final int CORRECT_COLOR = 0xFF4CAF79;
    private static final int INCORRECT_COLOR = 0xFFEB5054;
    private static final int SKIPPED_COLOR = 0xFFBDBDBD;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    /**
     * Sweep in degrees. Zero draws no arc.
     */
    private int mCorrectAngle;
    private int mIncorrectAngle;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setDonutChartIndexes(int correctAngle, int incorrectAngle) {
        mCorrectAngle = correctAngle;
        mIncorrectAngle = incorrectAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a sixth of the shorter side. Example: 120x120 gives a 20 px stroke and a
        // 10 px inset.
        float stroke = Math.min(getWidth(), getHeight()) / 6f;
        float inset = stroke / 2;
        // The bounds use the full padded width and height, not a square, so a view that is not
        // square draws an oval ring.
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(SKIPPED_COLOR);
        // Grey goes first as the background, and the later arcs paint over it. Grey stays visible
        // only where they do not reach.
        canvas.drawArc(mBounds, 0, 360, false, mPaint);
        mPaint.setColor(CORRECT_COLOR);
        canvas.drawArc(mBounds, -90, mCorrectAngle, false, mPaint);
        mPaint.setColor(INCORRECT_COLOR);
        // Example: correct 90 and incorrect 60 give a red arc that starts at 0 degrees (the right
        // side) and sweeps 60 degrees clockwise.
        canvas.drawArc(mBounds, -90 + mCorrectAngle, mIncorrectAngle, false, mPaint);
    }
}
