/*
 * Shows per-cell voltages in a grid alongside cell protection limits. It polls through
 * MainActivity's Bluetooth LE service and gets results from ICMDResponse callbacks rather than
 * broadcasts. onCreate builds the command entities, wires each one to its callback and loads the
 * stored over- and under-voltage limits for the connected device address. If either limit is
 * missing, onStart sends a factory-mode command; its reply triggers the two limit reads and then a
 * close-factory-mode command. A SendCMDThread created in onResume requests voltages and base info
 * every three seconds. The base-info reply merges balance flags into the voltage list and posts
 * the list and limits to the adapter on the UI thread.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalretro.bms.adapter.VoltageListAdapter2;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.CommandDefineEntity;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.entity.ParamFormat;
import com.zalretro.bms.entity.VoltageDataStruct;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.thread.SendCMDThread;
import com.zalretro.bms.util.ConfigUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FragmentBatteryVoltageList2 extends Fragment implements View.OnClickListener {

    private static final String TAG = FragmentBatteryVoltageList2.class
            .getName();

    private BMSBatteryVoltageCMDEntity voltageCmdEntity;
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private ArrayList<VoltageDataStruct> mVoltageList = new ArrayList<VoltageDataStruct>();
    /**
     * Latest balance flags from a base-info reply, applied by index to mVoltageList only when both
     * have the same length.
     */
    private boolean[] balanceStates;

    /**
     * Cast from getActivity in onCreate; the fragment depends on MainActivity exposing
     * mBluetoothLeService, showActionBar and goToFragment.
     */
    private MainActivity mActivity;

    private Handler mHandler;

    private BluetoothLeService mBluetoothLeService;

    private VoltageListAdapter2 mVoltageListAdapter;

    private View mFragView;

    private BMSFactoryModeCMDEntity factoryModeCMDEntity;

    private BMSBatchExecCMDEntity mCellOverVoltageCMD;

    private BMSBatchExecCMDEntity mCellUnderVoltageCMD;

    /**
     * Zero means no limit is known for this device; onStart uses that to decide whether to read
     * the limits from the battery.
     */
    private float overVol = 0;
    private float underVol = 0;

    /**
     * Read only in onResume, so setShowActionBar takes effect only if called before the fragment
     * resumes.
     */
    private boolean showActionBar = false;

    public void setShowActionBar(boolean showActionBar) {
        this.showActionBar = showActionBar;
    }

    private ICMDResponse batteryCMDResponse = new ICMDResponse() {

        @Override
        public void response(BMSCommandEntity cmd, int status) {
            // Only stores the list; the grid is refreshed from the base-info reply, which the
            // polling thread requests right after this one.
            mVoltageList = ((BMSBatteryVoltageCMDEntity) cmd).getVoltageList();
        }
    };
    private ICMDResponse baseinfoCMDResponse = new ICMDResponse() {

        @Override
        public void response(BMSCommandEntity cmd, int status) {
            balanceStates = ((BMSBaseInfoCMDEntity) cmd).balanceStates;
            if (mVoltageList != null && balanceStates != null && balanceStates.length > 0) {
                // A length mismatch, such as 16 voltages against 8 flags, returns before the
                // refresh, so that pass leaves the grid showing the previous data.
                if (mVoltageList.size() != balanceStates.length) {
                    return;
                }
                for (int i = 0; i < mVoltageList.size(); i++) {
                    mVoltageList.get(i).isBalance = balanceStates[i];
                }
            }
            // Null or empty flags skip the merge but still reach this refresh; the adapter update
            // is posted to the UI thread.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mVoltageList != null) {
                        mVoltageListAdapter.setProtectionVoltage(overVol, underVol);
                        mVoltageListAdapter.setDatas(mVoltageList);
                    }
                }
            });
        }
    };

    private ICMDResponse factoryCMDResponse = new ICMDResponse() {

        @Override
        public void response(BMSCommandEntity cmd, int status) {
            // The limit reads are sent only after factory mode replies, and closing factory mode
            // is queued last, after both reads.
            mActivity.mBluetoothLeService.send(mCellOverVoltageCMD);
            mActivity.mBluetoothLeService.send(mCellUnderVoltageCMD);
            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
        }
    };

    private ICMDResponse closeFactoryCMDResponse = new ICMDResponse() {

        @Override
        public void response(BMSCommandEntity cmd, int status) {

        }
    };

    private ICMDResponse cellUVCMDResponse = new ICMDResponse() {

        @Override
        public void response(BMSCommandEntity cmd, int status) {
            // Keeps the decoded limit in memory and persists it under the current device address,
            // so a later onCreate for the same device loads it and onStart skips factory mode.
            underVol = ((BMSBatchExecCMDEntity) cmd).val;
            ConfigUtil.setCellUV(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), underVol);
        }
    };
    private ICMDResponse cellOVCMDResponse = new ICMDResponse() {

        @Override
        public void response(BMSCommandEntity cmd, int status) {
            // Same as the under-voltage reply, but for the over-voltage limit.
            overVol = ((BMSBatchExecCMDEntity) cmd).val;
            ConfigUtil.setCellOV(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), overVol);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public static FragmentBatteryVoltageList2 newInstance(String param1,
                                                          String param2) {
        FragmentBatteryVoltageList2 fragment = new FragmentBatteryVoltageList2();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        voltageCmdEntity = new BMSBatteryVoltageCMDEntity();
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        voltageCmdEntity.setCmdResponse(batteryCMDResponse);
        baseInfoCMDEntity.setCmdResponse(baseinfoCMDResponse);

        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        // Both limit commands decode their reply with the same two ParamFormat converters and
        // label it V; they differ only in command code and title.
        mCellOverVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellOverVoltage, mActivity.getString(R.string.cell_over_voltage),
                ParamFormat.getTwoByte2Int(),
                ParamFormat.getMill2NormalUnitSwitch(), "V");
        mCellUnderVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellUnderVoltage, mActivity.getString(R.string.cell_under_voltage),
                ParamFormat.getTwoByte2Int(),
                ParamFormat.getMill2NormalUnitSwitch(), "V");

        factoryModeCMDEntity.setCmdResponse(factoryCMDResponse);
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryCMDResponse);
        mCellOverVoltageCMD.setCmdResponse(cellOVCMDResponse);
        mCellUnderVoltageCMD.setCmdResponse(cellUVCMDResponse);
        mVoltageListAdapter = new VoltageListAdapter2(mActivity, mVoltageList);
        mVoltageListAdapter.setItemClickListener(batteryItemClickListener);
        // Requires mActivity.mBluetoothLeService to be set when the fragment is created; its
        // device address keys the stored limits.
        overVol = ConfigUtil.getCellOV(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
        underVol = ConfigUtil.getCellUV(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
    }

    private View.OnClickListener batteryItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The clicked view must carry an Integer tag, which is used as the cell index for the
            // chart fragment.
            int index = (Integer) v.getTag();
            ((MainActivity) getActivity()).goToFragment(
                    FragmentVoltageChart.newInstance(index), true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragView = inflater
                .inflate(R.layout.frag_battery_voltage2, container, false);
        GridView voltageListView = (GridView) mFragView
                .findViewById(R.id.voltageList);
        voltageListView.setAdapter(mVoltageListAdapter);
        return mFragView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler = new Handler();
        // Without stored protection voltages, read them via factory mode
        if (overVol == 0 || underVol == 0) {
            // The reply to this command starts the chain in factoryCMDResponse that reads and
            // stores both limits.
            mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (showActionBar) {
            mActivity.showActionBar();
        }
        MobclickAgent.onPageStart(TAG);
        // Created once, on the first resume; later resumes only resume the paused thread.
        if (sendThread == null) {
            sendThread = new SendCMDThread(new Runnable() {

                @Override
                public void run() {
                    while (true) {
                        sendThread.pauseThread();
                        // The activity clears its service when the service disconnects; no
                        // command is sent then.
                        BluetoothLeService service = mActivity.mBluetoothLeService;
                        if (service != null) {
                            // Voltage is sent before base info so that the base-info reply finds
                            // the new list when it merges flags and refreshes.
                            service.send(voltageCmdEntity,
                                    batteryCMDResponse);
                            service.send(baseInfoCMDEntity,
                                    baseinfoCMDResponse);
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            return; // interrupted by onDestroy
                        }
                    }
                }
            });
            sendThread.start();
        }
        if (sendThread != null && sendThread.isPause()) {
            sendThread.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        // Not null here, because onResume always creates the thread before any onPause.
        sendThread.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendThread != null) {
            // The loop ends when this interrupt lands during its sleep, because the catch returns.
            sendThread.interrupt();
        }
    }

    private SendCMDThread sendThread;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
}
