/*
 * Shows how many times each protection event has fired on the battery, as a label-to-count list.
 * onCreateView builds the protection-statistics command entity with eleven localized labels.
 * onResume binds BluetoothLeService and registers a receiver whose filter includes that entity's
 * action, so onCreateView must run first. The first service connection starts a SendCMDThread that
 * sends the command about every five seconds. Each reply broadcast is parsed by the entity into
 * list rows for the adapter. onPause undoes the binding and registration and calls the thread's
 * onPause, and onDestroy interrupts it.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalretro.bms.adapter.BatteryProtectionListAdapter;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSProtectionStatCMDEntity;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.thread.SendCMDThread;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FragmentBatteryProtection extends Fragment implements View.OnClickListener {

    private final static String TAG = FragmentBatteryProtection.class.getName();
    private Activity mActivity;

    /**
     * Set on connect and cleared on disconnect. The send loop copies it into a local variable
     * before each use.
     */
    private BluetoothLeService mBluetoothLeService;

    private View mFragView;

    private ListView mProtectionListView;
    /**
     * Replaced by each parsed reply. The adapter is handed the new list through setDatas.
     */
    private ArrayList<KeyValEntity> protectionDataList;
    private BatteryProtectionListAdapter mProtectionListAdapter;

    private Intent gattServiceIntent;

    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSProtectionStatCMDEntity protectionStatCMDEntity;

    private SendCMDThread sendThread;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is already attached by onCreate, so this returns the host that is used for
        // strings, binding and receivers.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mFragView = inflater.inflate(R.layout.frag_battery_protectioninfo, container, false);
        mProtectionListView = (ListView) mFragView.findViewById(R.id.protectionStatList);

        // The list starts empty, so the ListView shows nothing until the first reply is parsed.
        protectionDataList = new ArrayList<KeyValEntity>();
        mProtectionListAdapter = new BatteryProtectionListAdapter(mActivity, protectionDataList);
        mProtectionListView.setAdapter(mProtectionListAdapter);

        protectionStatCMDEntity = new BMSProtectionStatCMDEntity();
        // Eleven labels, handed to the entity in this order. formatDatas is what pairs them with
        // values from the reply.
        String[] protectItems = new String[]{
                mActivity.getString(R.string.DSG_protection_times),
                mActivity.getString(R.string.charge_over_current_times),
                mActivity.getString(R.string.output_over_current_times),
                mActivity.getString(R.string.cell_over_vol_times),
                mActivity.getString(R.string.cell_under_vol_times),
                mActivity.getString(R.string.charge_over_temp_times),
                mActivity.getString(R.string.charge_low_temp_times),
                mActivity.getString(R.string.output_over_temp_times),
                mActivity.getString(R.string.output_low_temp_times),
                mActivity.getString(R.string.pack_over_vol_times),
                mActivity.getString(R.string.pack_under_vol_times)
        };

        protectionStatCMDEntity.setProtectItems(protectItems);

        return mFragView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Built in onStart because onResume, which runs after it, binds with this intent.
        gattServiceIntent = new Intent(mActivity, BluetoothLeService.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // BIND_AUTO_CREATE starts the service if needed. Each bind here is matched by
        // unbindService in onPause, and each registration by unregisterReceiver there.
        mActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // The thread exists only after the first onServiceConnected, so on the first resume there
        // is nothing to resume.
        if (sendThread != null) {
            if (sendThread.isPause()) {
                sendThread.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        mActivity.unregisterReceiver(mGattUpdateReceiver);
        mActivity.unbindService(mServiceConnection);
        // Called alongside the unbind, so the thread's onPause is invoked while the fragment is
        // not in the foreground.
        if (sendThread != null) {
            sendThread.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendThread != null) {
            // The run loop's only exit is the return taken when sleep throws InterruptedException,
            // so this interrupt is what ends the thread.
            sendThread.interrupt();
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works because the service hands out its LocalBinder to callers in the same
            // process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();

            // onResume binds again on every resume, so this callback can fire many times. The null
            // check keeps it to one sender thread.
            if (sendThread == null) {
                sendThread = new SendCMDThread(new Runnable() {

                    @Override
                    public void run() {
                        // Each pass calls pauseThread, sends once if connected, then sleeps 5000
                        // ms. This gives at most one request every five seconds.
                        while (true) {
                            sendThread.pauseThread();
                            // mBluetoothLeService is cleared on disconnect; no command is sent
                            // until the service connects again.
                            BluetoothLeService service = mBluetoothLeService;
                            if (service != null) {
                                service.send(protectionStatCMDEntity);
                            }
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                return; // interrupted by onDestroy
                            }
                        }
                    }
                });

                sendThread.start();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }

    };

    // Handles events fired by the Service; only the protection statistics
    // response updates the list.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The default of −1 means broadcasts without a status extra are never dropped by the
            // check below.
            int responseStatus = intent.getIntExtra("RESPONSE_STATUS", -1);

            // Failed or timed-out replies are ignored, so the list keeps showing the last good
            // data.
            if (responseStatus == BMSCommandEntity.RESPONSE_DATA_ERROR || responseStatus == BMSCommandEntity.RESPONSE_TIMEOUT) {
                return;
            }

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
                    .equals(action)) {

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
                    .equals(action)) {

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE
                    .equals(action)) {

            } else if (protectionStatCMDEntity.getCmdAction()
                    .equals(action)) {
                // The raw reply bytes come from EXTRA_DATA. formatDatas turns them into the rows
                // that replace the adapter's data.
                final byte[] data = intent.getByteArrayExtra(
                        BluetoothLeService.EXTRA_DATA);
                try {
                    protectionDataList = protectionStatCMDEntity
                            .formatDatas(data);
                    mProtectionListAdapter.setDatas(protectionDataList);
                } catch (ArrayIndexOutOfBoundsException e) {

                }
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * The last action comes from protectionStatCMDEntity, so this must not be called before
     * onCreateView has created it.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter
                .addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(protectionStatCMDEntity.getCmdAction());
        return intentFilter;
    }
}
