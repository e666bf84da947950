/*
 * Hosts the battery state screen: a ViewPager whose three child pages are built here, each with a
 * title string id at the same index, plus a nested first page that shows base info replies. The
 * first page creates its command entity when its view is made. On resume it registers a receiver
 * for that entity's reply action and sends the command; on pause it unregisters. Each good reply
 * is parsed into the entity and turned into a fresh list of labelled rows for the adapter. Both
 * fragments take their host as MainActivity in onAttach and reach the Bluetooth service through
 * it.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalretro.bms.adapter.BatteryBaseInfoListAdapter;
import com.zalretro.bms.adapter.BatteryStatePagerAdapter;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.service.BluetoothLeService;

import java.util.ArrayList;

/**
 * Battery state: three titled pages in a ViewPager, the base info, the cell voltages and the
 * protection counters.
 */
public class FragmentBatteryState extends Fragment {

    private MainActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity; every
        // later use of mActivity relies on it.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_battery_state, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.batteryStatePager);

        ArrayList<Fragment> pages = new ArrayList<Fragment>();
        pages.add(new BaseInfoPage());
        pages.add(new FragmentBatteryVoltageList());
        pages.add(new FragmentBatteryProtection());
        // Titles are matched to pages by index, so this array must list them in the same order as
        // the pages list above.
        int[] titles = new int[]{R.string.battery_base_info, R.string.cell_voltage_list,
                R.string.protection_statistics};
        // The pages are children of this fragment, so they go away with it.
        pager.setAdapter(new BatteryStatePagerAdapter(getChildFragmentManager(), mActivity, pages, titles));
        return view;
    }

    /**
     * First page: the base info (0x03) values and its protection flags. It asks once when resumed
     * and then follows every base info reply, including those the cell voltage page polls for.
     */
    public static class BaseInfoPage extends Fragment {

        private MainActivity mActivity;
        /**
         * Created in onCreateView and reused for every reply; formatParams overwrites its fields
         * each time, so the rows reflect the latest reply.
         */
        private BMSBaseInfoCMDEntity baseInfoCMDEntity;
        private BatteryBaseInfoListAdapter mListAdapter;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (MainActivity) activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.frag_battery_baseinfo, container, false);
            ListView listView = (ListView) view.findViewById(R.id.baseInfoList);
            mListAdapter = new BatteryBaseInfoListAdapter(mActivity, new ArrayList<KeyValEntity>());
            listView.setAdapter(mListAdapter);
            // Must exist before onResume, which reads its reply action and sends it; onCreateView
            // runs before onResume in the fragment lifecycle.
            baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
            baseInfoCMDEntity.setTempText(mActivity.getString(R.string.temp));
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The receiver is registered before the command is sent, so a fast reply is not
            // missed; the filter matches only this entity's action.
            mActivity.registerReceiver(mBaseInfoReceiver, new IntentFilter(baseInfoCMDEntity.getCmdAction()));
            mActivity.mBluetoothLeService.send(baseInfoCMDEntity);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the register in onResume; unregistering a receiver that is not registered
            // throws IllegalArgumentException, so the two calls must stay balanced.
            mActivity.unregisterReceiver(mBaseInfoReceiver);
        }

        private final BroadcastReceiver mBaseInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a good reply carries the data to parse.
                if (intent.getIntExtra("RESPONSE_STATUS", -1) != 0) {
                    return;
                }
                // A missing status extra reads as -1 and is skipped like any non-zero status, so
                // only status 0 reaches this parse.
                baseInfoCMDEntity.formatParams(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));

                // A new list is built for each reply, so rows do not pile up across replies; fixed
                // rows come first, then the entity's temperature rows and protection flag rows in
                // the order it holds them.
                ArrayList<KeyValEntity> items = new ArrayList<KeyValEntity>();
                items.add(new KeyValEntity(R.string.total_voltage, baseInfoCMDEntity.totalVoltage + "V"));
                items.add(new KeyValEntity(R.string.total_current, baseInfoCMDEntity.current + "A"));
                items.add(new KeyValEntity(R.string.remaind_power, baseInfoCMDEntity.remaindPower + "AH"));
                items.add(new KeyValEntity(R.string.nominal_power, baseInfoCMDEntity.nominalPower + "AH"));
                // RSOC is the one label passed as plain text rather than as a string resource id.
                items.add(new KeyValEntity("RSOC", baseInfoCMDEntity.RSOC + "%"));
                items.add(new KeyValEntity(R.string.cycle_count, Integer.toString(baseInfoCMDEntity.cycleTimes)));
                items.add(new KeyValEntity(R.string.manufacture_date, baseInfoCMDEntity.productDate));
                items.add(new KeyValEntity(R.string.pack_num, Integer.toString(baseInfoCMDEntity.serial)));
                items.add(new KeyValEntity(R.string.charge, baseInfoCMDEntity.chargeSwithOnOff));
                items.add(new KeyValEntity(R.string.discharge, baseInfoCMDEntity.outputSwitchOnOff));
                items.addAll(baseInfoCMDEntity.tempList);
                items.addAll(baseInfoCMDEntity.protectionStateList);
                mListAdapter.setDatas(items);
            }
        };
    }
}
