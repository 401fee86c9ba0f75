/*
 * Draws a progress ring with a centred text. The setters only store values and invalidate, and
 * onDraw works out the ring's geometry from the current size and padding on every frame.
 * setValueAnimated moves the value over 900 ms, starting from wherever it is now. Both setValue
 * and setValueAnimated cancel a running animation first, so only the latest call drives the ring.
 * Colour setters go through setupPaints, which rebuilds all three paints.
 */
package com.galridex.reader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top in proportion to value / max value, with a text in its
 * centre drawn in the unit colour.
 */
public class CircleProgressView extends View {

    /**
     * Any unit works, because only the ratio to mValue is drawn. A max of zero or less draws no
     * bar.
     */
    private float mMaxValue = 100f;
    private float mValue = 0f;
    private int mBarColor = 0xFF009688;
    private int mRimColor = 0xAA83D0C9;
    private int mUnitColor = 0xFF009688;
    private String mText = "";
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    /**
     * Holds the most recent animation, so the next set call can cancel it.
     */
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaints();
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        // If the animation were not cancelled, its update listener would overwrite the new value
        // on the next frame.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mValue = value;
        invalidate();
    }

    public void setValueAnimated(float value) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The animation starts from mValue, which may sit midway through a cancelled animation, so
        // the bar moves on from where it is without jumping.
        mAnimator = ValueAnimator.ofFloat(mValue, value);
        mAnimator.setDuration(900);
        mAnimator.addUpdateListener(animation -> {
            mValue = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void setBarColor(int color) {
        mBarColor = color;
        setupPaints();
    }

    public void setRimColor(int color) {
        mRimColor = color;
        setupPaints();
    }

    public void setUnitColor(int color) {
        mUnitColor = color;
        setupPaints();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /**
     * Called by the constructor and by every colour setter. Strokes are 6 dp wide and the text is
     * 14 sp, both converted with the current display metrics.
     */
    public void setupPaints() {
        float density = getResources().getDisplayMetrics().density;
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(6 * density);
        mBarPaint.setColor(mBarColor);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(6 * density);
        mRimPaint.setColor(mRimColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Because scaledDensity is used, the text follows the user's font size setting.
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setColor(mUnitColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the whole ring
        // inside the square.
        float inset = mBarPaint.getStrokeWidth() / 2;
        // The ring fits the largest square inside the padding, centred in the leftover space.
        // Example: 200x120 with no padding gives size 120, left 40, top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mCircleBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(mCircleBounds, 0, 360, false, mRimPaint);
        if (mMaxValue > 0 && mValue > 0) {
            // The sweep starts at the top (-90) and is clamped to a full circle. Example: value 25
            // of 100 sweeps 90 degrees, and 150 of 100 sweeps 360.
            canvas.drawArc(mCircleBounds, -90, 360 * Math.min(mValue, mMaxValue) / mMaxValue, false, mBarPaint);
        }
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs sit centred on the ring's middle.
        float textY = mCircleBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mCircleBounds.centerX(), textY, mTextPaint);
    }
}
