/*
 * Shows one row per battery cell with its serial number, its voltage formatted by CommonUtil with
 * a precision of 3, and a marker when balancing is on. setDatas replaces the list and redraws.
 */
package com.zalretro.bms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalretro.bms.R;
import com.zalretro.bms.entity.VoltageDataStruct;
import com.zalretro.bms.util.CommonUtil;

import java.util.ArrayList;

public class VoltageListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<VoltageDataStruct> dataList;

    /**
     * The list is kept by reference and must not be null, since getCount reads its size.
     */
    public VoltageListAdapter(Context mContext, ArrayList<VoltageDataStruct> dataList) {
        this.mContext = mContext;
        this.dataList = dataList;
    }

    public void setDatas(ArrayList<VoltageDataStruct> dataList) {
        this.dataList = dataList;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.voltage_listitem, null);
        }

        VoltageDataStruct data = dataList.get(position);

        TextView itemSerial = (TextView) convertView.findViewById(R.id.itemSerial);
        TextView itemVoltage = (TextView) convertView.findViewById(R.id.itemVoltage);
        TextView itemBalance = (TextView) convertView.findViewById(R.id.itemBalance);

        // Integer.toString is needed because setText with a bare int would be read as a resource
        // id.
        itemSerial.setText(Integer.toString(data.serial));
        itemVoltage.setText(CommonUtil.formatFloat(data.voltage,3));
        // A fixed Chinese label meaning enabled is shown when balancing is on. Otherwise the empty
        // string clears any text left from a recycled row.
        itemBalance.setText(data.isBalance? "已开启":"");

        return convertView;
    }
}
