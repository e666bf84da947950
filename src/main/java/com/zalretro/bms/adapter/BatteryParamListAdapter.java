package com.zalretro.bms.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalretro.bms.MainActivity;
import com.zalretro.bms.R;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;

import java.util.ArrayList;

/**
 * One row per parameter command: its name, the value last read or written, and its unit. The list
 * is held by reference; the fragment calls notifyDataSetChanged as values arrive.
 */
public class BatteryParamListAdapter extends BaseAdapter {

    private MainActivity mActivity;
    private ArrayList<BMSBatchExecCMDEntity> dataList;

    public BatteryParamListAdapter(MainActivity activity, ArrayList<BMSBatchExecCMDEntity> dataList) {
        this.mActivity = activity;
        this.dataList = dataList;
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
            convertView = mActivity.getLayoutInflater().inflate(R.layout.param_listitem, null);
        }
        BMSBatchExecCMDEntity entity = dataList.get(position);
        ((TextView) convertView.findViewById(R.id.paramName)).setText(entity.CMDName);
        // showVal stays null until the value has been read, which shows an empty value.
        ((TextView) convertView.findViewById(R.id.paramVal)).setText(entity.showVal);
        ((TextView) convertView.findViewById(R.id.paramUnit)).setText(entity.valUnit);
        return convertView;
    }
}
