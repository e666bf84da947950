// A small stand-in for MPAndroidChart's LineChart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each data set as a polyline against its y axis (left or right), with axis labels, grid
 * lines, a legend and the description. The x window is at most the visible range wide and can be
 * dragged sideways; a tap highlights the nearest entry and draws the marker there. No zoom.
 */
public class LineChart extends View {

    private static final int Y_LABEL_COUNT = 6;
    private static final int X_LABEL_COUNT = 5;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private MarkerView mMarker;
    private OnChartGestureListener mGestureListener;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mRequestedLowX = -Float.MAX_VALUE;
    private Highlight mHighlight;
    private Entry mHighlightEntry;

    // Viewport, recomputed by computeViewport().
    private final RectF mContent = new RectF();
    private float mLowX, mHighX;
    private final float[] mLeftRange = new float[2];
    private final float[] mRightRange = new float[2];

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mDownX, mLastX;
    private boolean mDragging;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextSize(10 * mDensity);
    }

    public void setData(LineData data) {
        mData = data;
        mRequestedLowX = -Float.MAX_VALUE;
        mHighlight = null;
        mHighlightEntry = null;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public LineData getLineData() {
        return mData;
    }

    public void clearValues() {
        if (mData != null) {
            mData.clearValues();
        }
        mHighlight = null;
        mHighlightEntry = null;
        invalidate();
    }

    /**
     * Only redraws; MPAndroidChart's notifyDataSetChanged also recalculates the data's min and max
     * and the chart offsets, which this stub recomputes in computeViewport on each draw, touch or
     * visible-x query instead.
     */
    public void notifyDataSetChanged() {
        invalidate();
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

    public Description getDescription() {
        return mDescription;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * Ignored here, while MPAndroidChart's setLogEnabled turns on the chart's log output.
     */
    public void setLogEnabled(boolean enabled) {
    }

    /**
     * Ignored because the stub never zooms, while in MPAndroidChart this enables or disables
     * scaling on both axes.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Ignored, unlike MPAndroidChart, where it controls scaling on the y axis.
     */
    public void setScaleYEnabled(boolean enabled) {
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /**
     * Moves the left edge of the x window to xValue, as far as the data allows.
     */
    public void moveViewToX(float xValue) {
        mRequestedLowX = xValue;
        invalidate();
    }

    public float getLowestVisibleX() {
        computeViewport();
        return mLowX;
    }

    public float getHighestVisibleX() {
        computeViewport();
        return mHighX;
    }

    /**
     * Fixed at 0 with no setter, while MPAndroidChart returns the extra right offset set through
     * setExtraRightOffset.
     */
    public float getExtraRightOffset() {
        return 0f;
    }

    private boolean hasEntries() {
        if (mData == null) {
            return false;
        }
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            if (mData.getDataSetByIndex(i).getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private void computeViewport() {
        mContent.set(40 * mDensity, 12 * mDensity, getWidth() - 40 * mDensity, getHeight() - 40 * mDensity);
        if (!hasEntries()) {
            mLowX = mHighX = 0;
            return;
        }
        float xMin = mData.getXMin();
        float xMax = mData.getXMax();
        if (xMin == xMax) {
            xMin -= 1;
            xMax += 1;
        }
        float range = Math.min(xMax - xMin, mVisibleXRangeMaximum);
        mLowX = Math.max(xMin, Math.min(mRequestedLowX, xMax - range));
        mHighX = mLowX + range;
        boolean leftUsed = computeYRange(YAxis.AxisDependency.LEFT, mAxisLeft, mLeftRange);
        boolean rightUsed = computeYRange(YAxis.AxisDependency.RIGHT, mAxisRight, mRightRange);
        // An axis with no data set of its own shows the other axis's range.
        if (!leftUsed) {
            computeYRange(YAxis.AxisDependency.RIGHT, mAxisLeft, mLeftRange);
        }
        if (!rightUsed) {
            computeYRange(YAxis.AxisDependency.LEFT, mAxisRight, mRightRange);
        }
    }

    /**
     * Range of the entries on the given side, widened by 10% each way unless the axis has its
     * own minimum or maximum. Returns false when no entry is on that side.
     */
    private boolean computeYRange(YAxis.AxisDependency side, AxisBase axis, float[] range) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (set.getAxisDependency() == side) {
                for (int j = 0; j < set.getEntryCount(); j++) {
                    min = Math.min(min, set.getEntryForIndex(j).getY());
                    max = Math.max(max, set.getEntryForIndex(j).getY());
                }
            }
        }
        boolean used = min <= max;
        if (!used) {
            min = 0;
            max = 1;
        } else if (min == max) {
            min -= 1;
            max += 1;
        }
        float space = (max - min) * 0.1f;
        range[0] = axis.isAxisMinCustom() ? axis.getAxisMinimum() : min - space;
        range[1] = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : max + space;
        return used;
    }

    private float xToPixel(float x) {
        return mContent.left + (x - mLowX) / (mHighX - mLowX) * mContent.width();
    }

    private float yToPixel(float y, float[] range) {
        return mContent.bottom - (y - range[0]) / (range[1] - range[0]) * mContent.height();
    }

    private float[] rangeOf(ILineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mRightRange : mLeftRange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeViewport();
        mTextPaint.setColor(Color.GRAY);
        if (!hasEntries()) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        mLinePaint.setStrokeWidth(1);
        mLinePaint.setColor(Color.LTGRAY);

        // Y labels (left and right) and the left axis grid.
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float y = mContent.bottom - mContent.height() * i / (Y_LABEL_COUNT - 1);
            float left = mLeftRange[0] + (mLeftRange[1] - mLeftRange[0]) * i / (Y_LABEL_COUNT - 1);
            float right = mRightRange[0] + (mRightRange[1] - mRightRange[0]) * i / (Y_LABEL_COUNT - 1);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
            }
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mAxisLeft.getValueFormatter().getFormattedValue(left, mAxisLeft),
                    mContent.left - 4 * mDensity, y + mTextPaint.getTextSize() / 3, mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(mAxisRight.getValueFormatter().getFormattedValue(right, mAxisRight),
                    mContent.right + 4 * mDensity, y + mTextPaint.getTextSize() / 3, mTextPaint);
        }

        // X labels at evenly spaced visible entries of the first data set that has any, so a
        // formatter keyed on the entries' x values finds them.
        List<Entry> visible = new ArrayList<>();
        for (int i = 0; i < mData.getDataSetCount() && visible.isEmpty(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (e.getX() >= mLowX && e.getX() <= mHighX) {
                    visible.add(e);
                }
            }
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < X_LABEL_COUNT && !visible.isEmpty(); i++) {
            float x = visible.get(i * (visible.size() - 1) / (X_LABEL_COUNT - 1)).getX();
            float px = xToPixel(x);
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, mContent.top, px, mContent.bottom, mLinePaint);
            }
            canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(x, mXAxis),
                    px, mContent.bottom + 14 * mDensity, mTextPaint);
        }

        // The data sets, clipped to the content area.
        int saveId = canvas.save();
        canvas.clipRect(mContent);
        mLinePaint.setStrokeWidth(mDensity);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            Path path = new Path();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float px = xToPixel(e.getX());
                float py = yToPixel(e.getY(), rangeOf(set));
                if (j == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            mLinePaint.setColor(set.getColor());
            canvas.drawPath(path, mLinePaint);
        }
        canvas.restoreToCount(saveId);

        // Legend along the bottom left, description at the bottom right.
        float legendY = getHeight() - 8 * mDensity;
        float legendX = 8 * mDensity;
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            mTextPaint.setColor(set.getColor());
            canvas.drawRect(legendX, legendY - 8 * mDensity, legendX + 8 * mDensity, legendY, mTextPaint);
            mTextPaint.setColor(Color.GRAY);
            canvas.drawText(set.getLabel(), legendX + 12 * mDensity, legendY, mTextPaint);
            legendX += 20 * mDensity + mTextPaint.measureText(set.getLabel());
        }
        if (mDescription.isEnabled()) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - 8 * mDensity, legendY, mTextPaint);
        }

        // The highlighted entry: a vertical line and the marker.
        if (mHighlightEntry != null && mHighlightEntry.getX() >= mLowX && mHighlightEntry.getX() <= mHighX) {
            float px = xToPixel(mHighlightEntry.getX());
            float py = yToPixel(mHighlightEntry.getY(), rangeOf(mData.getDataSetByIndex(mHighlight.getDataSetIndex())));
            mLinePaint.setColor(Color.rgb(255, 187, 115));
            canvas.drawLine(px, mContent.top, px, mContent.bottom, mLinePaint);
            if (mMarker != null) {
                mMarker.refreshContent(mHighlightEntry, mHighlight);
                mMarker.draw(canvas, px, py);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasEntries()) {
            return false;
        }
        computeViewport();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDragging = false;
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragEnabled && (mDragging
                        || Math.abs(event.getX() - mDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    mDragging = true;
                    mRequestedLowX = mLowX - (event.getX() - mLastX) / mContent.width() * (mHighX - mLowX);
                    mLastX = event.getX();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    highlightNearest(event.getX(), event.getY());
                    if (mGestureListener != null) {
                        mGestureListener.onChartSingleTapped(event);
                    }
                }
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(event, mDragging
                            ? ChartTouchListener.ChartGesture.DRAG : ChartTouchListener.ChartGesture.SINGLE_TAP);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.NONE);
                }
                break;
        }
        return true;
    }

    /**
     * Highlights the visible entry closest to the touch; touching the highlighted entry again
     * clears the highlight.
     */
    private void highlightNearest(float touchX, float touchY) {
        Entry nearest = null;
        int nearestSet = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (e.getX() < mLowX || e.getX() > mHighX) {
                    continue;
                }
                float dx = xToPixel(e.getX()) - touchX;
                float dy = yToPixel(e.getY(), rangeOf(set)) - touchY;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        if (nearest == null || nearest == mHighlightEntry) {
            mHighlight = null;
            mHighlightEntry = null;
        } else {
            mHighlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            mHighlightEntry = nearest;
        }
        invalidate();
    }
}
