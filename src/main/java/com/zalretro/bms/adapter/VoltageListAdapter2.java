/*
 * Shows one row per cell voltage record, drawing each cell as a coloured bar whose width and hue
 * follow where its voltage sits between the under- and over-voltage limits. setProtectionVoltage
 * must supply those limits before rows are drawn, because getVolPercent divides by their
 * difference. getView inflates a view once per position, keeps it in a map, and rebinds it on
 * later calls. All rows share one measured bar width and one blinking animation for the balance
 * marker.
 */
package com.zalretro.bms.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.bms.R;
import com.zalretro.bms.entity.VoltageDataStruct;
import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.LinearGradientUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class VoltageListAdapter2 extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<VoltageDataStruct> dataList = null;
	/**
	 * Row views keyed by position. Entries are never removed, even by setDatas, so each position
	 * keeps the same view for the adapter's lifetime.
	 */
	private HashMap<Integer,View> itemViews = null;
	private OnClickListener itemListener = null;
	
	private float overVoltage = 0.00f;
	private float underVoltage = 0.00f;
	
	private LinearGradientUtil mLinearGradent = null;
	private LinearGradientUtil mLinearGradent2 = null;
	private AlphaAnimation balanceAnimation;
	private AlphaAnimation tipAnimation;
	
	private int batteryLayoutWidth = 0;

	@SuppressWarnings("deprecation")
	public VoltageListAdapter2(Context ctx, ArrayList<VoltageDataStruct> datas){
		this.mContext = ctx;
		this.dataList = datas;
		this.mLinearGradent = new LinearGradientUtil(0xFFFFFF00, Color.GREEN);//黄色, 绿色
		this.mLinearGradent2 = new LinearGradientUtil(Color.RED, 0xFFFFFF00);//红色, 黄色
		this.itemViews = new HashMap<Integer, View>();
		
		//提示"B"的闪烁效果
		balanceAnimation = new AlphaAnimation(0.1f, 1.0f);
		balanceAnimation.setRepeatCount(Animation.INFINITE);
		balanceAnimation.setRepeatMode(Animation.REVERSE);
		balanceAnimation.setDuration(1000);
		
		tipAnimation = new AlphaAnimation(0.1f, 1.0f);
		tipAnimation.setRepeatCount(0);
		tipAnimation.setRepeatMode(Animation.REVERSE);
		tipAnimation.setStartTime(3000);
		tipAnimation.setDuration(1500);
	}
	
	public void setItemClickListener(OnClickListener listener){
		this.itemListener = listener;
	}
	
	/**
	 * 传递进过压、欠压保护值
	 * @param overVolValue : 过压 
	 * @param underVolValue : 欠压
	 */
	public void setProtectionVoltage(float overVolValue, float underVolValue){
		this.overVoltage = overVolValue;
		this.underVoltage = underVolValue;
	}
	
	public void setDatas(ArrayList<VoltageDataStruct> datas){
		this.dataList = datas;
		this.notifyDataSetChanged();
		
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		
		// convertView is ignored. A position's view is inflated on its first call and taken from
		// itemViews on every later call.
		if(!itemViews.containsKey(position)){
			view = LayoutInflater.from(mContext).inflate(R.layout.voltage_listitem2, null);
			itemViews.put(position, view);
		}else{
			view = itemViews.get(position);
		}
		
		view.setTag(position);
		
		if (itemListener !=null) {
			view.setOnClickListener(itemListener);
		}

		VoltageDataStruct vo = dataList.get(position);

		int color;
		float volPercent = getVolPercent(vo.voltage);// 电池电压占最大可充电电池的百分比
		// Keeps a 3% floor so that a cell at or below the lower limit still shows a visible
		// sliver. This also lifts the negative ratios that getVolPercent returns for voltages
		// under the limit.
		if(volPercent <= 0.03f){
			volPercent = 0.03f;
		}
		// 40% splits the two gradients. For example, 0.7 gives (0.7 - 0.4) / 0.6 = 0.5 on the
		// yellow-to-green gradient, and 0.2 gives 0.2 / 0.4 = 0.5 on the red-to-yellow one.
		if (volPercent > 0.4f) {
			color = mLinearGradent.getColor((volPercent - 0.4f) / 0.6f);
		} else {
			color = mLinearGradent2.getColor(volPercent / 0.4f);
		}
		
		RelativeLayout bgview = (RelativeLayout) view.findViewById(R.id.batteryBg);
		
		// A freshly inflated view reports a measured width of 0. The check therefore repeats on
		// each call until some row has been measured, and bars are 0 px wide until then.
		if(this.batteryLayoutWidth == 0){
			this.batteryLayoutWidth = bgview.getMeasuredWidth();
		}
		
		ImageView volImage = (ImageView) view.findViewById(R.id.itemVoltageGraph);
		volImage.setBackgroundColor(color);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (batteryLayoutWidth * volPercent), ViewGroup.LayoutParams.MATCH_PARENT);
		volImage.setLayoutParams(lp);

		// A voltageLevel of 2 or 1 overrides the gradient colour with red or grey. Any other level
		// keeps the gradient colour.
		if (vo.voltageLevel == 2) {
			volImage.setBackgroundColor(mContext.getResources().getColor(R.color.red));
		}
		if (vo.voltageLevel == 1) {
			volImage.setBackgroundColor(mContext.getResources().getColor(R.color.gray_cc));
		}
		
		TextView serialView = (TextView)view.findViewById(R.id.itemSerial);
		TextView voltageView = (TextView)view.findViewById(R.id.itemVoltage);
		TextView balanceView = (TextView)view.findViewById(R.id.itemBalance);
		serialView.setText(Integer.toString(vo.serial));
		voltageView.setText(CommonUtil.formatFloat(vo.voltage, 3));
		if(vo.isBalance){
			balanceView.setText("B");
			balanceView.setBackground(mContext.getResources().getDrawable(R.drawable.oval_balance));
			// A cached row may already hold the animation, so it is restarted rather than attached
			// again.
			if(balanceView.getAnimation() == null){
				balanceView.startAnimation(balanceAnimation);
			}
			else{
				balanceView.getAnimation().startNow();//重新启动
			}
			balanceView.setVisibility(View.VISIBLE);
		}
		else{
			if(balanceView.getAnimation() != null){
				balanceView.clearAnimation();
			}
			balanceView.setText("");
			balanceView.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	private float getVolPercent(float vol){
		// Maps the voltage linearly onto the limit range: with limits of 2.8 and 3.6, a 3.4 V cell
		// gives 0.6 / 0.8 = 0.75. Ratios above 1 are capped at 1. While both limits are still 0,
		// the float division yields NaN or infinity instead of throwing.
		float vl = overVoltage - underVoltage;
		float vlPer = (vol - underVoltage)/vl;
		if(vlPer > 1){//查缺补漏
			vlPer = 1;
		}
		return vlPer;
	}


}
