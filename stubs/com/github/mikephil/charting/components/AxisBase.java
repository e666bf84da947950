// A small stand-in for MPAndroidChart's AxisBase, written for this project.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase {

    private IAxisValueFormatter mValueFormatter;
    private boolean mDrawGridLines = true;
    private boolean mCustomAxisMin = false;
    private boolean mCustomAxisMax = false;
    private float mAxisMinimum;
    private float mAxisMaximum;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * Without a formatter of the caller's, values are shown with up to two decimals.
     */
    public IAxisValueFormatter getValueFormatter() {
        if (mValueFormatter == null) {
            // Fixed pattern, while MPAndroidChart's default formatter takes its decimal count from
            // the axis label spacing.
            mValueFormatter = new IAxisValueFormatter() {
                private final DecimalFormat mFormat = new DecimalFormat("#.##");

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return mFormat.format(value);
                }
            };
        }
        return mValueFormatter;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /**
     * No limit lines are drawn here, so their order does not matter.
     */
    public void setDrawLimitLinesBehindData(boolean enabled) {
    }

    public void setAxisMinValue(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    /**
     * 0 until setAxisMinValue is called; MPAndroidChart computes it from the data.
     */
    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
