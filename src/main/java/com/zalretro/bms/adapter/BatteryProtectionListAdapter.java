/*
 * Feeds a ListView with protection rows, each a KeyValEntity shown as two text fields; setDatas
 * swaps in a whole new list and tells the view to redraw.
 */
package com.zalretro.bms.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalretro.bms.R;
import com.zalretro.bms.entity.KeyValEntity;

import java.util.ArrayList;

/**
 * Protection counters: one row per protection type with its label (key) and count (val).
 */
public class BatteryProtectionListAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<KeyValEntity> dataList;

    public BatteryProtectionListAdapter(Activity activity, ArrayList<KeyValEntity> dataList) {
        this.mActivity = activity;
        this.dataList = dataList;
    }

    public void setDatas(ArrayList<KeyValEntity> dataList) {
        // The list is kept by reference, so later changes to it show only after
        // notifyDataSetChanged is called again.
        this.dataList = dataList;
        notifyDataSetChanged();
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
        // Ids are plain positions, so they change whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the ListView offers no view to reuse; a reused row gets
            // both texts set again below.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.protection_listitem, null);
        }
        // key and val are shown through toString, so both must be non-null.
        KeyValEntity data = dataList.get(position);
        ((TextView) convertView.findViewById(R.id.protectionName)).setText(data.key.toString());
        ((TextView) convertView.findViewById(R.id.protectionTimes)).setText(data.val.toString());
        return convertView;
    }
}
