// A small stand-in for MPAndroidChart's ILineDataSet, written for this project.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    String getLabel();

    YAxis.AxisDependency getAxisDependency();
}
