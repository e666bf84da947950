package com.zalretro.bms.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.zalretro.bms.R;

/**
 * Chart marker that shows the touched entry's value in the layout's tvContent text view.
 */
public class ChartMarker extends MarkerView {

    private TextView tvContent;

    public ChartMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        tvContent.setText(Float.toString(e.getY()));
        super.refreshContent(e, highlight);
    }

    /**
     * Centred above the touched point.
     */
    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
