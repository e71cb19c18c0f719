// Stand-in for MPAndroidChart (com.github.mikephil.charting), not served by a registry: a small view
// that draws the bars it is given sideways, values growing to the right between the left axis'
// minimum and maximum, with the limit lines and axis labels it is given.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class HorizontalBarChart extends View {
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private Description mDescription;
    private float mPhaseY = 1f;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    /**
     * Grows the bars from the axis minimum to their values over the given time.
     */
    public void animateY(int durationMillis, final Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = easing.getInterpolation((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.start();
    }

    private float minValue() {
        return mAxisLeft.getAxisMinimum() != null ? mAxisLeft.getAxisMinimum() : 0f;
    }

    private float maxValue() {
        if (mAxisLeft.getAxisMaximum() != null) {
            return mAxisLeft.getAxisMaximum();
        }
        float max = minValue() + 1f;
        if (mData != null) {
            for (BarDataSet set : mData.getDataSets()) {
                for (BarEntry e : set.getValues()) {
                    max = Math.max(max, e.getY());
                }
            }
        }
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + (mAxisLeft.isDrawLabelsEnabled() ? textSize * 1.5f : 0);
        float bottom = getHeight() - getPaddingBottom() - (mAxisRight.isDrawLabelsEnabled() ? textSize * 1.5f : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        float min = minValue();
        float range = Math.max(maxValue() - min, 1e-6f);

        // entries run down the chart: x from the lowest to the highest, a bar width around each
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
            }
        }
        float half = mData.getBarWidth() / 2f;
        float xRange = (xMax - xMin) + 2 * half;
        mPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (BarEntry e : set.getValues()) {
                float barTop = top + (e.getX() - xMin) / xRange * (bottom - top);
                float barBottom = barTop + 2 * half / xRange * (bottom - top);
                float value = Math.min(Math.max(e.getY(), min), min + range);
                float end = left + (value - min) * mPhaseY / range * (right - left);
                canvas.drawRect(left, barTop, end, barBottom, mPaint);
            }
        }

        mPaint.setTextSize(textSize);
        int count = mAxisLeft.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = min + range * i / (count - 1);
            float x = left + (value - min) / range * (right - left);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                mPaint.setStrokeWidth(1f);
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
            mPaint.setColor(Color.DKGRAY);
            if (mAxisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(mAxisLeft.getFormattedLabel(value), x, top - textSize * 0.4f, mPaint);
            }
            if (mAxisRight.isDrawLabelsEnabled()) {
                canvas.drawText(mAxisRight.getFormattedLabel(value), x, bottom + textSize * 1.2f, mPaint);
            }
        }

        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float x = left + (line.getLimit() - min) / range * (right - left);
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(line.getLineWidth());
            canvas.drawLine(x, top, x, bottom, mPaint);
            if (line.getLabel() != null) {
                mPaint.setColor(line.getTextColor());
                mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, line.getTextSize(), getResources().getDisplayMetrics()));
                canvas.drawText(line.getLabel(), x + 4, bottom - 4, mPaint);
                mPaint.setTextSize(textSize);
            }
        }

        if (mDescription != null && mDescription.isEnabled() && mDescription.text.length() > 0) {
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(mDescription.text, left, bottom - 4, mPaint);
        }
    }
}
