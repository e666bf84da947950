// A small stand-in for MPAndroidChart's ChartTouchListener, written for this project.
package com.github.mikephil.charting.listener;

/**
 * Only its gesture enum is used: LineChart handles its own touches.
 */
public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP
    }
}
