/*
 * Plots stored battery history as three lines, using each record's database Id as the x value:
 * pack voltage and remaining capacity on the left axis, and current on the right. Records are read
 * in windows of at most CHART_NUMBER rows. getVoltageDatasFromDB fills entries, capacityEntries,
 * currentEntries and the datas map from x to record, and getVoltageDatas wraps those lists into
 * LineData on mCurrentChart. The prev and next buttons clear the chart and ask for the window
 * before the first shown Id or after the last one. TimeXAxisFormat and the date labels read datas
 * to turn x values back into record times.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zalretro.bms.db.BatteryBaseRecord;
import com.zalretro.bms.db.BatteryBaseRecordDao;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.TimeUtil;
import com.zalretro.bms.view.ChartMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentCurrentChart extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Maximum visible x range; since x is a record Id, at most 600 consecutive Id values show at
     * once.
     */
    int rangeNum = CHART_NUMBER;
    int pageNum = 300;
    /**
     * Page size for every query; rangeNum can refer to it before this line because it is a static
     * constant.
     */
    private static final int CHART_NUMBER = 600 ;
    private MainActivity mActivity ;
    private LineChart mCurrentChart;
    private LineDataSet chartDataset;
    private CombinedData mVoltageDataset;
    private int chartDimension = 10;
    private TextView startDateView, endDateView ;
    private ImageButton preBtn, nextBtn;
    private String mParam1;
    private String mParam2;
    
    private List<Entry> entries = new ArrayList<Entry>();
    private int loadDataState = 0 ;
    /**
     * Maps each plotted x (the record Id as a float) to its record so that axis and date labels
     * can look up creation times; rebuilt with every loaded window.
     */
    private HashMap<Float, BatteryBaseRecord> datas = new HashMap<Float, BatteryBaseRecord>();
    private BatteryBaseRecordDao mBBaseRecordDao;
    private List<Entry> capacityEntries = new ArrayList<Entry>();
    private List<Entry> currentEntries = new ArrayList<Entry>();

    /**
     * Page codes for getVoltageDatas; any other value, such as the -1 used on first load, reads
     * the newest window.
     */
    private static final int PAGE_MIN = 0;
    private static final int PAGE_MAX = 1;
    private Handler mhandler;

    private OnFragmentInteractionListener mListener;

    public FragmentCurrentChart() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentCurrentChart.
     */
    public static FragmentCurrentChart newInstance(String param1, String param2) {
        FragmentCurrentChart fragment = new FragmentCurrentChart();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The DAO comes from MainDbHelper's shared session and serves every window query.
        mBBaseRecordDao = MainDbHelper.getDaoSession().getBatteryBaseRecordDao();
    }

   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_current_chart, container, false);
        preBtn = (ImageButton) view.findViewById(R.id.prev);
        nextBtn = (ImageButton) view.findViewById(R.id.next);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        startDateView = (TextView) view.findViewById(R.id.startDate);
        endDateView = (TextView) view.findViewById(R.id.endDate);
        mCurrentChart = (LineChart) view.findViewById(R.id.currentChart);
        mCurrentChart.setLogEnabled(true);
        mCurrentChart.setDragEnabled(true);
        mCurrentChart.setTouchEnabled(true);
        mCurrentChart.getDescription().setEnabled(false);
        mCurrentChart.setScaleEnabled(true);
        final ChartMarker mv = new ChartMarker(getActivity(), R.layout.custom_marker_view);
        // Set the marker to the chart
        mv.setChartView(mCurrentChart);
        mCurrentChart.setMarker(mv);
        // The first window loads before the axes are configured; -1 selects the newest records.
        getVoltageDatas(-1);
        // 控制x轴基础属性
        XAxis xAxis = mCurrentChart.getXAxis();
        xAxis.setValueFormatter(new TimeXAxisFormat());
        xAxis.setDrawGridLines(true); // 设置坐标线
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); // 设置x值数显示位置
        // 控制左侧Y轴
        YAxis leftAxis = mCurrentChart.getAxisLeft();
        leftAxis.setDrawLimitLinesBehindData(true);
        // The left axis carries both voltage and remaining capacity, so both lines share
        // VoltageFormat labels.
        leftAxis.setValueFormatter(new VoltageFormat());
        YAxis rightAxis = mCurrentChart.getAxisRight();
        
        mCurrentChart.setScaleYEnabled(false);  //no scale of y axis
        return view;
    }

    /**
     * Does nothing while mListener is null, which is also its state after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mActivity.showActionBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prev : {
            	// The chart is cleared first because getVoltageDatas only rebuilds when the chart
            	// has no data or no data sets.
            	mCurrentChart.clearValues();
                getVoltageDatas(PAGE_MIN) ;
                mCurrentChart.notifyDataSetChanged(); // let the chart know it's data changed
                break ;
            }
            case R.id.next : {
            	mCurrentChart.clearValues();
                getVoltageDatas(PAGE_MAX) ;
                mCurrentChart.notifyDataSetChanged();// let the chart know it's data changed
                break ;
            }
        }
    }
    private void getVoltageDatas(int page) {
    	// With data sets already on the chart, nothing is queried or redrawn.
    	if(mCurrentChart.getData() ==null || mCurrentChart.getData().getDataSetCount() <= 0 ) {
            getVoltageDatasFromDB(page) ;
            // The new sets wrap the same lists getVoltageDatasFromDB just filled; if the query
            // found nothing, those lists still hold the previous window, which is drawn again.
            chartDataset = new LineDataSet(entries, mActivity.getString(R.string.total_voltage));
            // 清除图表上的icon，横向标识电量等
            chartDataset.setDrawIcons(false);
            LineDataSet capacityDaSet = new LineDataSet(capacityEntries, mActivity.getString(R.string.remaind_power)) ;
            LineDataSet currentDaSet  = new LineDataSet(currentEntries, mActivity.getString(R.string.total_current)) ;
            chartDataset.setDrawCircles(false);
            capacityDaSet.setDrawCircles(false) ;
            currentDaSet.setDrawCircles(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
    		chartDataset.setAxisDependency(YAxis.AxisDependency.LEFT); // use left axis
    		capacityDaSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSets.add(chartDataset); // add the datasets
            capacityDaSet.setColor(mActivity.getResources().getColor(R.color.yellow));
            currentDaSet.setColor(mActivity.getResources().getColor(R.color.start_chat_text_color));



            dataSets.add(capacityDaSet);
            dataSets.add(currentDaSet) ;
            // Only current is bound to the right axis, so its scale is independent of the two
            // left-axis lines.
            currentDaSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            LineData d = new LineData(dataSets);
            mCurrentChart.setData(d);
            mCurrentChart.setVisibleXRangeMaximum(rangeNum);
            mCurrentChart.invalidate();
    	}
    }
    private void getVoltageDatasFromDB(int page) {
    	List<BatteryBaseRecord> baseRecordTmps = null;
        // Older page: the CHART_NUMBER Ids just below the first shown x, newest first. Example:
        // with Ids 1001..1600 shown, this returns 1000 down to 401.
        if(page == PAGE_MIN && entries.size() > 0){
        	baseRecordTmps =
            		mBBaseRecordDao.queryBuilder().where(
            				BatteryBaseRecordDao.Properties.Id.lt(entries.get(0).getX())).orderDesc(BatteryBaseRecordDao.Properties.Id).limit(CHART_NUMBER).list() ;
        }else if(page==PAGE_MAX && entries.size() > 0){
        	// Newer page: Ids above the last shown x, oldest first. With 1001..1600 shown it
        	// returns 1601..2200, or fewer near the end of the table.
        	baseRecordTmps =
            		mBBaseRecordDao.queryBuilder().where(
            				BatteryBaseRecordDao.Properties.Id.gt(entries.get(entries.size() -1).getX())).orderAsc(BatteryBaseRecordDao.Properties.Id).limit(CHART_NUMBER).list() ;
        }else{
        	// First load, an empty window, or any other page code: the newest CHART_NUMBER
        	// records, newest first.
        	baseRecordTmps =
            		mBBaseRecordDao.queryBuilder().orderDesc(BatteryBaseRecordDao.Properties.Id).limit(CHART_NUMBER).list() ;
        }
        // An empty result leaves all three lists and datas untouched, so at either end of the
        // table the current window stays in place.
        if(baseRecordTmps.size() > 0){
        	entries.clear();
        	capacityEntries.clear();
        	currentEntries.clear();
        	if(this.datas == null) {
        		this.datas = new HashMap<Float, BatteryBaseRecord>();
        	}
        	datas.clear();
            for (BatteryBaseRecord baseRecord : baseRecordTmps) {
            	float x =  (float) baseRecord.getId();
            	// Descending results are inserted at index 0 so that all three lists end up in
            	// ascending Id order; the newer page already arrives ascending and is appended.
            	// Example: 1000, 999, …, 401 inserted at the front gives 401..1000.
            	if(page != PAGE_MAX) {
            		capacityEntries.add(0 , new Entry(x, baseRecord.getRemaindCapacity()));
                    entries.add(0, new Entry(x, baseRecord.getPackVoltage()));
                    currentEntries.add(0, new Entry(x, baseRecord.getCurrent()));
            	}else {
            		capacityEntries.add(new Entry(x, baseRecord.getRemaindCapacity()));
                    entries.add(new Entry(x, baseRecord.getPackVoltage()));
                    currentEntries.add(new Entry(x, baseRecord.getCurrent()));
            	}
            	this.datas.put(x, baseRecord) ;
            	// The date labels are recomputed after every record, so when the loop ends they
            	// show the month and day of the first and last x in the window.
            	String startDate = TimeUtil.getFormatTime(datas.get(entries.get(0).getX()).getCreateTime(), "MM-dd");
            	String endDate   = TimeUtil.getFormatTime(datas.get(entries.get(entries.size() - 1).getX()).getCreateTime(), "MM-dd");
            	this.startDateView.setText(startDate);
            	this.endDateView.setText(endDate);
            }
        }
    }
    
    public class TimeXAxisFormat implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
        	
            // Only an axis value that exactly matches a stored Id gets a time label; positions
            // between records or outside the window show an empty string.
            return datas.get(value) != null? TimeUtil.getHourAndMin(datas.get(value).getCreateTime()) : "";
        }
    }
    
    public class VoltageFormat implements IAxisValueFormatter{

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			// Applied to the left axis only, passing 2 as the second argument to
			// CommonUtil.formatFloat.
			return CommonUtil.formatFloat(value, 2);
		}
    	
    }
}
