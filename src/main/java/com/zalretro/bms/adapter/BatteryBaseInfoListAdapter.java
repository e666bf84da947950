/*
 * Feeds a list of key/value rows into a list view, inflating one row layout per item and filling a
 * title and a value field. Keys may be literal text or string resource ids. Values may be text or
 * a boolean shown as a localized yes or no. setDatas swaps the whole list and redraws.
 */
package com.zalretro.bms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalretro.bms.R;
import com.zalretro.bms.entity.KeyValEntity;

import java.util.ArrayList;

public class BatteryBaseInfoListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<KeyValEntity> dataList;

    private final String TAG = BatteryBaseInfoListAdapter.class.getName();
    /**
     * The list is held by reference, not copied, and must not be null because getCount reads its
     * size.
     */
    public BatteryBaseInfoListAdapter(Context mContext, ArrayList<KeyValEntity> dataList) {
        this.mContext = mContext;
        this.dataList = dataList;
    }

    public void setDatas(ArrayList<KeyValEntity> dataList) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.baseinfo_listitem, null);
        }

        KeyValEntity data = dataList.get(position);

        TextView itemTitle = (TextView) convertView.findViewById(R.id.itemTitle);
        TextView itemVal = (TextView) convertView.findViewById(R.id.itemVal);

        // Any key that is not a String is cast to Integer and used as a string resource id, so a
        // key of another type throws ClassCastException.
        if(data.key instanceof String) {
            itemTitle.setText((String)data.key);
        }else{
            itemTitle.setText(mContext.getString((Integer) data.key));
        }
        if(data.val instanceof Boolean){
            Boolean valBoolean = (Boolean) data.val;
            itemVal.setText(valBoolean? mContext.getString(R.string.yes): mContext.getString(R.string.no));
        }else{
            itemVal.setText((String)data.val);
        }

        return convertView;
    }
}
