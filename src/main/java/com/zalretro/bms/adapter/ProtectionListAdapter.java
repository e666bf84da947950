/*
 * Renders stored battery records as a timeline. Each row gets a coloured node with a short label,
 * a date, a state title, and a detail line of voltages, current and temperature. Records with a
 * protection state are styled from the protection table. For other records, getPackState reduces
 * the pack-state bit field to one bit, which selects a style from the charge/discharge table. Both
 * tables are built once in the constructor and hold resource ids in the same four-slot layout. The
 * record list starts null and is supplied later through setDatas.
 */
package com.zalretro.bms.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalretro.bms.R;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.VoltageRecordEntity;
import com.zalretro.bms.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ProtectionListAdapter extends BaseAdapter{

    private Activity mActivity;
    /**
     * Keys are the single bits that getPackState returns, plus 0 for the case where no listed bit
     * is set.
     */
    private HashMap<Integer,int[]> mChgDsgType;
    /**
     * Keys are protection state codes 0x00 to 0x0d as stored in a record.
     */
    private HashMap<Integer,int[]> mProtectionType;
    private ArrayList<VoltageRecord> list;

    public ProtectionListAdapter(Activity context){
        this.mActivity = context;
        mChgDsgType = new HashMap<>();
        mProtectionType = new HashMap<>();
        initProtectionStruct();
    }

    public void setDatas(ArrayList<VoltageRecord> list){
        this.list = list;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Until setDatas is called the list is null, and the timeline shows no rows.
        if(list == null) return 0;
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            convertView = mActivity.getLayoutInflater().inflate(R.layout.timeline_item,null);
        }

        TextView node = (TextView) convertView.findViewById(R.id.node);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        TextView stateType = (TextView) convertView.findViewById(R.id.stateType);
        TextView stateDetail = (TextView) convertView.findViewById(R.id.stateDetail);
        View separateLine = convertView.findViewById(R.id.separateLine);

        VoltageRecord record = list.get(position);
        // A protection state of -1 marks a record with no protection event, and only then is the
        // pack state used.
        if(record.getProtectionState()!=-1){
            int[] strRes = mProtectionType.get(record.getProtectionState());
            node.setText(mActivity.getString(strRes[3]));
            int color = mActivity.getResources().getColor(strRes[1]);
            node.setBackground(mActivity.getResources().getDrawable(strRes[0]));
            separateLine.setBackgroundColor(color);
            date.setText(TimeUtil.getFormatTime(record.getCreateTime(),"MM-dd"));
            // The title comes from BMSBaseInfoCMDEntity.protectionTypes indexed by the same state
            // code, so slot 2 of the protection table is not read in this branch.
            stateType.setText(mActivity.getString(BMSBaseInfoCMDEntity.protectionTypes[record.getProtectionState()]));
            stateType.setTextColor(color);
        }else {
            // Several bits may be set at once, and only the bit that getPackState picks decides
            // the style.
            int state = getPackState(record.getPackState());

            int[] strRes = mChgDsgType.get(state);
            node.setText(mActivity.getString(strRes[3]));
            int color = mActivity.getResources().getColor(strRes[1]);
            node.setBackground(mActivity.getResources().getDrawable(strRes[0]));
            separateLine.setBackgroundColor(color);
            date.setText(TimeUtil.getFormatTime(record.getCreateTime(),"MM-dd"));
            stateType.setText(mActivity.getString(strRes[2]));
            stateType.setTextColor(color);
        }

        VoltageRecordEntity recordEntity = new VoltageRecordEntity(record);
        // Each {n} placeholder in the note resource becomes %s. The six values then fill them in
        // order: highest cell voltage, its index, lowest cell voltage, its index, current and
        // highest temperature.
        String note = mActivity.getString(R.string.timeline_note).replace("{n}","%s");
        String detail = String.format(note,
                Float.toString(recordEntity.maxVol), Float.toString(recordEntity.maxVolIndex),Float.toString(recordEntity.minVol),
                Float.toString(recordEntity.minVolindex), Float.toString(record.getCurrent()), Float.toString(recordEntity.maxTemp));
        // The hour and minute are prefixed to the detail line, while the date field shows
        // month-day only.
        stateDetail.setText(TimeUtil.getHourAndMin(record.getCreateTime()) + detail);

        return convertView;
    }

    /**
     * 时间线节点的类型
     */
    private void initProtectionStruct(){

        // Each array holds, in order: the node background drawable, the colour for the separator
        // line and title, the state title string, and the node label string. getView reads the
        // slots by these positions.
        mChgDsgType.put(0x00,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.current_static,R.string.current_node});
        mChgDsgType.put(0x08,new int[]{R.drawable.oval_red,R.color.red,R.string.temp_unexcepted,R.string.temp_node});
        mChgDsgType.put(0x10,new int[]{R.drawable.oval_red,R.color.red,R.string.over_temp,R.string.temp_node});
        mChgDsgType.put(0x02,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.start_discharge,R.string.discharge_node});
        mChgDsgType.put(0x04,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.start_charge,R.string.charge_node});
        mChgDsgType.put(0x40,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.after_charge,R.string.stop_charge_node});
        mChgDsgType.put(0x100,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.after_discharge,R.string.stop_discharge_node});
        mChgDsgType.put(0x80,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.pre_discharge,R.string.discharge_node});
        mChgDsgType.put(0x20,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.pre_charge,R.string.charge_node});
        mChgDsgType.put(0x200,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.stop_charge,R.string.stop_charge_node});
        mChgDsgType.put(0x400,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.stop_discharge,R.string.stop_discharge_node});

        mProtectionType.put(0x00,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.cell_over_vol,R.string.ov_node});
        mProtectionType.put(0x01,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.cell_under_vol,R.string.uv_node});
        mProtectionType.put(0x02,new int[]{R.drawable.oval_yellow,R.color.yellow,R.string.pack_over_vol,R.string.ov_node});
        mProtectionType.put(0x03,new int[]{R.drawable.oval_yellow,R.color.yellow,R.string.pack_under_vol,R.string.uv_node});
        mProtectionType.put(0x04,new int[]{R.drawable.oval_red,R.color.red,R.string.charge_over_temp,R.string.temp_node});
        mProtectionType.put(0x05,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.charge_low_temp,R.string.temp_node});
        mProtectionType.put(0x06,new int[]{R.drawable.oval_red,R.color.red,R.string.output_over_temp,R.string.temp_node});
        mProtectionType.put(0x07,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.output_low_temp, R.string.temp_node});
        mProtectionType.put(0x08,new int[]{R.drawable.oval_red,R.color.red,R.string.charge_over_current, R.string.current_node});
        mProtectionType.put(0x09,new int[]{R.drawable.oval_red,R.color.red,R.string.outpub_over_current, R.string.current_node});
        mProtectionType.put(0x0a,new int[]{R.drawable.oval_red,R.color.red,R.string.DSG_protection, R.string.DSG_node});
        mProtectionType.put(0x0b,new int[]{R.drawable.oval_red,R.color.red,R.string.IC_error, R.string.IC_node});
        mProtectionType.put(0x0c,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.software_lock_mos, R.string.lock_node});
        mProtectionType.put(0x0d,new int[]{R.drawable.oval_green,R.color.green_7c,R.string.charge_over_time, R.string.charge_node});
    }

    /**
     * Returns the first set bit in the fixed order 8, 16, 2, 4, 32, 64, 128, 256, 512, 1024, or 0
     * if none is set, so temperature bits win over charge and discharge bits. For state 0x0C (bits
     * 8 and 4) the result is 8, and the row gets the temperature style. Every possible result has
     * an entry in mChgDsgType.
     */
    private int getPackState(int state){
        if((state & 8)==0x08) return 8;
        if((state & 16)==0x10) return 16;
        if((state & 2)==0x02) return 2;
        if((state & 4)==0x04) return 4;
        if((state & 32)==0x20) return 32;
        if((state & 64)==0x40) return 64;
        if((state & 128)==0x80) return 128;
        if((state & 256)==0x100) return 256;
        if((state & 512)==0x200) return 512;
        if((state & 1024)==0x400) return 1024;
        return 0;
    }
}
