package com.zalretro.bms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalretro.bms.adapter.ProtectionListAdapter;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.VoltageRecord;
import com.zalretro.bms.db.VoltageRecordDao;

import java.util.ArrayList;

/**
 * Timeline of the connected device's state changes: the VoltageRecord rows the service saved with
 * isStateChange set, newest first.
 */
public class FragmentProtectionTimeLine extends Fragment {

    private MainActivity mActivity;

    /**
     * The parameters are not used; the page always shows the connected device's records.
     */
    public static FragmentProtectionTimeLine newInstance(String param1, String param2) {
        return new FragmentProtectionTimeLine();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_protection_timeline, container, false);
        ListView timeLineView = (ListView) view.findViewById(R.id.timeLineList);
        ProtectionListAdapter adapter = new ProtectionListAdapter(mActivity);
        timeLineView.setAdapter(adapter);

        VoltageRecordDao dao = MainDbHelper.getDaoSession().getVoltageRecordDao();
        // Rows are keyed by the device's MAC address; a higher id is a later record.
        adapter.setDatas(new ArrayList<VoltageRecord>(dao.queryBuilder()
                .where(VoltageRecordDao.Properties.IsStateChange.eq(true),
                        VoltageRecordDao.Properties.Mac.eq(mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()))
                .orderDesc(VoltageRecordDao.Properties.Id)
                .list()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opened from the dashboard, which hides the title bar.
        mActivity.showActionBar();
    }
}
