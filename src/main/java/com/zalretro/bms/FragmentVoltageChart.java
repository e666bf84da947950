/*
 * Shows one battery cell's voltage history as a scrollable line chart. The chart has three lines,
 * all keyed by database record id on the x axis: the cell's voltage, the mean of every value in
 * each record, and the current. Records are read from the VoltageRecord DAO in pages of up to 600.
 * The prev and next buttons clear the chart and load the page before or after the ids currently
 * shown. getVoltageDatasFromDB refills three shared entry lists and the id-to-record map,
 * getVoltageDatas wraps those lists in datasets, and TimeXAxisFormat reads the same map to label
 * the x axis.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.db.VoltageRecordDao;
import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.TimeUtil;
import com.zalretro.bms.view.ChartMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentVoltageChart#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentVoltageChart extends Fragment implements OnChartGestureListener,
        View.OnClickListener {
    /**
     * Passed to getVoltageDatas as moveType 0, which loads records older than those shown.
     */
    private static final int PAGE_MIN = 0;
    /**
     * Passed as moveType 1, which loads records newer than those shown.
     */
    private static final int PAGE_MAX = 1;
    private static final String ARG_CELL_INDEX = "param1";
    private int mCellIndex;//电池组的序号
    private Context mContext;
    private LineChart mVoltageChart;
    private TextView startDateView;
    private TextView endDateView;
    private Handler mhandler;
    /**
     * Used both as the query limit for one page and as the widest x span visible at once; since x
     * values are record ids, a full page of consecutive ids fits exactly.
     */
    private static final int CHART_NUMBER = 600;
    int rangeNum = CHART_NUMBER;//  visiableRange;
    int pageNum = CHART_NUMBER;//  each moveNum of page;
    private int chartDimension = 10;
    private List<Entry> entries = new ArrayList<>();
    /**
     * Reset to 0 by the handler after a refresh; nothing shown here sets it to another value.
     */
    private int loadDataState = 0; //loading data state
    private List<Entry> avgVolEntries = new ArrayList<>();
    private List<Entry> currentEntries = new ArrayList<>();
    private LineDataSet chartDataset;
    private VoltageRecordDao voltageRecordDao;
    private OnFragmentInteractionListener mListener;
    /**
     * Maps each plotted x value (a record id as float) to its record; the axis formatter and the
     * date labels look records up here by exact float key.
     */
    private HashMap<Float, VoltageRecord> datas = new HashMap<>();
    private ImageButton preBtn;
    private ImageButton nextBtn;

    public FragmentVoltageChart() {
    }


    /**
     * The index is zero-based: it selects one value from each record's comma-separated voltage
     * string, and the dataset label shows it plus one.
     */
    public static FragmentVoltageChart newInstance(int index) {
        FragmentVoltageChart fragment = new FragmentVoltageChart();
        Bundle arg = new Bundle();
        arg.putInt(ARG_CELL_INDEX, index);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCellIndex = getArguments().getInt(ARG_CELL_INDEX);
        }
        // The DAO must be set here before onCreateView runs, because onCreateView triggers the
        // first database read.
        voltageRecordDao = MainDbHelper.getDaoSession().getVoltageRecordDao();
        // On message 1, tells the data and the chart that the entries changed, restores the
        // visible range to pageNum and marks loading as finished.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    float lastX = msg.getData().getFloat("x");
                    mVoltageChart.getData().notifyDataChanged();
                    Log.i("MPAndroidChart", "start notifyDataSetChanged");
                    mVoltageChart.notifyDataSetChanged();
                    mVoltageChart.setVisibleXRangeMaximum(pageNum);
                    loadDataState = 0;
                    Log.i("LoadingDB", "end  lastX:" + lastX + "   nx:" + mVoltageChart.getHighestVisibleX()
                            + "  mvTOX:" + (mVoltageChart.getHighestVisibleX() + pageNum)
                            + "    " + msg.getData().getString("moveType"));
                }
            }
        };
        // Kept for the dataset labels and colours built in getVoltageDatas.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voltage_chart, container, false);
        preBtn = (ImageButton) view.findViewById(R.id.prev);
        nextBtn = (ImageButton) view.findViewById(R.id.next);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        startDateView = (TextView) view.findViewById(R.id.startDate);
        endDateView = (TextView) view.findViewById(R.id.endDate);
        mVoltageChart = (LineChart) view.findViewById(R.id.voltageChart);
        //设置开起log
        mVoltageChart.setLogEnabled(true);
        //支持拖动
        mVoltageChart.setDragEnabled(true);
        //设置可触摸
        mVoltageChart.setTouchEnabled(true);
        //设置手势监听
        mVoltageChart.setOnChartGestureListener(this);
        mVoltageChart.getDescription().setEnabled(false);
        mVoltageChart.setScaleEnabled(true);
        ChartMarker mv = new ChartMarker(getActivity(), R.layout.custom_marker_view);
        mv.setChartView(mVoltageChart); // For bounds control
        mVoltageChart.setMarker(mv); // Set the marker to the chart
        // The first load (moveType -1) reads the newest 600 records; it runs before the axes are
        // set up, and the chart is redrawn after the formatters are attached.
        getVoltageDatas(-1);
        XAxis xAxis = mVoltageChart.getXAxis();
        //设置x轴时间格式
        xAxis.setValueFormatter(new TimeXAxisFormat());
        //设置x轴展示gridline
        xAxis.setDrawGridLines(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        YAxis leftAxis = mVoltageChart.getAxisLeft();
        // The left axis is pinned to 2.5–4.5 for cell and average voltage; the current set draws
        // against the right axis, which gets no range here.
        leftAxis.setAxisMinValue(2.5f);
        leftAxis.setAxisMaxValue(4.5f);
        //限制线绘制在图表数据的后面
        leftAxis.setDrawLimitLinesBehindData(true);
        //设置左侧y轴数据显示格式
        leftAxis.setValueFormatter(new VoltageFormat());
        YAxis rightAxis = mVoltageChart.getAxisRight();
        // Disables vertical zoom only; horizontal pinch zoom stays on through setScaleEnabled
        // above.
        mVoltageChart.setScaleYEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * 目前没使用
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * 关联chart与电压数据
     *
     * @param moveType 是否前后翻页获取数据,-1  初始获取数据 0,向前翻页  1 向后翻页
     */
    private void getVoltageDatas(int moveType) {
        // Builds new datasets only when the chart has none, which is the case on first load and
        // after onClick calls clearValues.
        if (mVoltageChart.getData() == null ||
                mVoltageChart.getData().getDataSetCount() <= 0) {
            getVoltageDatasFromDB(moveType);
            // The three datasets wrap the shared entry lists, so refilling those lists changes
            // what a later rebuild plots.
            chartDataset = new LineDataSet(entries, mContext.getString(R.string.battery_serial) + "-" + (mCellIndex + 1));
            chartDataset.setDrawIcons(false);
            LineDataSet avgSet = new LineDataSet(avgVolEntries, mContext.getString(R.string.avg_voltage));
            LineDataSet currentSet = new LineDataSet(currentEntries, mContext.getString(R.string.total_current));
            chartDataset.setDrawCircles(false);
            avgSet.setDrawCircles(false);
            currentSet.setDrawCircles(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            chartDataset.setAxisDependency(YAxis.AxisDependency.LEFT);
            avgSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSets.add(chartDataset);
            avgSet.setColor(mContext.getResources().getColor(R.color.yellow));
            currentSet.setColor(mContext.getResources().getColor(R.color.start_chat_text_color));
            dataSets.add(avgSet);
            dataSets.add(currentSet);
            // Only the current set uses the right axis, since current and voltage have different
            // scales.
            currentSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            LineData data = new LineData(dataSets);
            mVoltageChart.setData(data);
            mVoltageChart.setVisibleXRangeMaximum(rangeNum);
            mVoltageChart.invalidate();
            // Scrolls to the newest point when the page's x span is wider than the visible range.
            if(entries.size()>0 && entries.get(entries.size()-1).getX()-entries.get(0).getX()>rangeNum){
                mVoltageChart.moveViewToX(entries.get(entries.size()-1).getX());
            }
        }

    }

    /**
     * 从DB中读取数据更新ui
     *
     * @param moveType 是否前后翻页获取数据,-1  初始获取数据 0,向前翻页  1 向后翻页
     */
    private void getVoltageDatasFromDB(int moveType) {
        List<VoltageRecord> voltageRecords;
        // The previous page is the 600 ids just below the smallest id shown, taken newest first.
        if (moveType == 0 && entries.size() > 0) {
            voltageRecords = voltageRecordDao.queryBuilder()
                    .where(VoltageRecordDao.Properties.Id.lt(entries.get(0).getX()))
                    .orderDesc(VoltageRecordDao.Properties.Id)
                    .limit(CHART_NUMBER)
                    .list();
        } else if (moveType == 1 && entries.size() > 0) {
            // The next page is the 600 ids just above the largest id shown, taken oldest first.
            voltageRecords = voltageRecordDao.queryBuilder()
                    .where(VoltageRecordDao.Properties.Id.gt(entries.get(entries.size() - 1).getX()))
                    .orderAsc(VoltageRecordDao.Properties.Id)
                    .limit(CHART_NUMBER)
                    .list();
        } else {
            // Also used when no entries are loaded yet, even if moveType is 0 or 1.
            voltageRecords = voltageRecordDao.queryBuilder()
                    .orderDesc(VoltageRecordDao.Properties.Id)
                    .limit(CHART_NUMBER)
                    .list();
        }
        // If the query returns nothing, the lists and map keep the last page, so the rebuilt chart
        // shows that page again.
        if (voltageRecords.size() > 0) {
            entries.clear();
            avgVolEntries.clear();
            currentEntries.clear();
            if (datas == null)
                datas = new HashMap<>();
            datas.clear();
            for (VoltageRecord voltageRecord : voltageRecords) {
                String voltageString = voltageRecord.getVoltages();
                String[] voltageStrings = voltageString.split(",");
                // Records with too few comma separated values for battery mCellIndex are skipped. A
                // blank or non-numeric value makes parseFloat throw.
                if (voltageStrings.length > mCellIndex) {
                    float chartPoint = Float.parseFloat(voltageStrings[mCellIndex]);
                    float totalV = 0;
                    for (int i = 0; i < voltageStrings.length; i++) {
                        totalV += Float.parseFloat(voltageStrings[i]);
                    }
                    // The record id becomes the x value, which keeps points ordered and lets the
                    // formatter find the record again.
                    float recordId = voltageRecord.getId().longValue();
                    if (moveType == 1) {
                        // The average is over every value in the record, not just mCellIndex. For
                        // "3.30,3.40,3.50" it is 10.2 / 3 = 3.4.
                        avgVolEntries.add(new Entry(recordId, totalV / voltageStrings.length));
                        entries.add(new Entry(recordId, chartPoint));
                        currentEntries.add(new Entry(recordId, voltageRecord.getCurrent().floatValue()));
                    } else {
                        avgVolEntries.add(0, new Entry(recordId, totalV / voltageStrings.length));
                        entries.add(0, new Entry(recordId, chartPoint));
                        currentEntries.add(0, new Entry(recordId, voltageRecord.getCurrent().floatValue()));
                    }
                    // Stored before the date lookup below, because that lookup needs this record
                    // in the map.
                    datas.put(recordId, voltageRecord);
                    // Recomputed after every accepted record; once the loop ends, the labels show
                    // the month-day of the lowest and highest ids on the page.
                    String startDTString = TimeUtil.getFormatTime(datas.get(entries.get(0).getX()).getCreateTime(), "MM-dd");
                    String endDTString = TimeUtil.getFormatTime(datas.get(entries.get(entries.size() - 1).getX()).getCreateTime(), "MM-dd");
                    startDateView.setText(startDTString);
                    endDateView.setText(endDTString);
                }
            }
        }

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i("Gesture", "START, x: " + me.getX() + ", y: " + me.getY());
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // Logs the data's x extent and the visible x window after each gesture, for tracing scroll
        // position.
        Log.i("Gesture", "END, lastGesture: " + lastPerformedGesture + " size:" + mVoltageChart.getLineData().getXMin() + "  xMAx:" + mVoltageChart.getLineData().getXMax() + "  me: " +
                mVoltageChart.getHighestVisibleX() + "  Y:+" + mVoltageChart.getLowestVisibleX() + " max:" + mVoltageChart.getExtraRightOffset());
    }

    /**
     * 前后翻页重新加载数据
     */
    @Override
    public void onClick(View v) {
        // Each button press reloads from the database relative to the current first or last entry,
        // then refreshes the chart.
        switch (v.getId()) {
            case R.id.prev:
                // Removing all data sets lets the guard in getVoltageDatas pass, so new datasets
                // are built for the new page.
                mVoltageChart.clearValues();
                getVoltageDatas(PAGE_MIN);
                // Recomputes the chart's extents after the new data is set.
                mVoltageChart.notifyDataSetChanged();
                break;
            case R.id.next:
                mVoltageChart.clearValues();
                getVoltageDatas(PAGE_MAX);
                mVoltageChart.notifyDataSetChanged();
                break;

        }


    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    /**
     * x轴坐标与时间的对应显示
     */
    public class TimeXAxisFormat implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Only x values equal to a stored record id get a label; grid values falling between
            // ids get an empty string.
            if (datas.get(value) != null) {
                return TimeUtil.getHourAndMin(datas.get(value).getCreateTime());
            } else {
                return "";
            }
        }
    }

    /**
     * 电压轴数值格式
     */
    public class VoltageFormat implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Shows left-axis voltages with two decimal places, e.g. 3.5 as 3.50 when formatFloat
            // pads.
            return CommonUtil.formatFloat(value, 2);
        }
    }
}
