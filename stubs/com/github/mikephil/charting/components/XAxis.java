// A small stand-in for MPAndroidChart's XAxis, written for this project.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * The labels are always drawn below the chart.
     */
    public void setPosition(XAxisPosition pos) {
    }
}
