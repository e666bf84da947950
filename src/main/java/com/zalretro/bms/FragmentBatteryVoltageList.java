/*
 * Shows the per-cell voltages of a battery management system in a list, refreshed by polling over
 * a bound Bluetooth LE service. The fragment binds the service in onStart, and once the service
 * connects, a background SendCMDThread sends a voltage request and a base-info request every five
 * seconds. Replies arrive as broadcasts whose action is the command's own action string. A
 * receiver catches them, but it is registered only between onResume and onPause. The receiver
 * keeps the voltage list and the latest balance flags, merges the flags into the list by cell
 * index, and hands the result to the adapter. onPause and onResume pause and resume the thread,
 * and onDestroy interrupts it.
 */
package com.zalretro.bms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalretro.bms.adapter.VoltageListAdapter;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.VoltageDataStruct;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.thread.SendCMDThread;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class FragmentBatteryVoltageList extends Fragment implements
		View.OnClickListener {

	private static final String TAG = FragmentBatteryVoltageList.class
			.getName();

	/**
	 * Both command entities are created in onCreateView and used three ways: to build the intent
	 * filter, to be sent by the polling thread and to parse their replies.
	 */
	private BMSBatteryVoltageCMDEntity voltageCmdEntity;
	private BMSBaseInfoCMDEntity baseInfoCMDEntity;
	/**
	 * Starts empty and is bound to the adapter; each voltage reply replaces it with a new list
	 * object, which is then passed to the adapter again.
	 */
	private ArrayList<VoltageDataStruct> mVoltageList = new ArrayList<VoltageDataStruct>();

	private Activity mActivity;

	private Handler mHandler;

	/**
	 * Set when the service connects and cleared when it disconnects; the polling thread copies it
	 * into a local on each pass.
	 */
	private BluetoothLeService mBluetoothLeService;

	private VoltageListAdapter mVoltageListAdapter;

	private View mFragView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragView = inflater
				.inflate(R.layout.frag_battery_voltage, container, false);
		voltageCmdEntity = new BMSBatteryVoltageCMDEntity();
		baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
		mVoltageListAdapter = new VoltageListAdapter(mActivity, mVoltageList);
		ListView voltageListView = (ListView) mFragView
				.findViewById(R.id.voltageList);
		voltageListView.setAdapter(mVoltageListAdapter);
		return mFragView;
	}

	@Override
	public void onStart() {
		super.onStart();
		mHandler = new Handler();
		Intent gattServiceIntent = new Intent(mActivity,
				BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if needed; the polling thread is created only in
		// the connection callback, not here.
		mActivity.bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		// The filter needs the command entities, which exist by now because onCreateView runs
		// before onResume.
		mActivity.registerReceiver(mGattUpdateReceiver,
				makeGattUpdateIntentFilter());
		// Null until the service first connects; after that, only a paused thread is resumed.
		if (sendThread != null && sendThread.isPause()) {
			sendThread.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		mActivity.unregisterReceiver(mGattUpdateReceiver);
		// The send thread only exists once the service has connected
		if (sendThread != null) {
			sendThread.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with the bind in onStart, so a pause and resume without a stop keeps the binding.
		mActivity.unbindService(mServiceConnection);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sendThread != null) {
			sendThread.interrupt();
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// Prevents a second thread on a rebind in a later onStart; the existing thread keeps
			// running and reaches the new service through the field.
			if (sendThread == null) {
				sendThread = new SendCMDThread(new Runnable() {

					@Override
					public void run() {
						while (true) {
							sendThread.pauseThread();
							// Voltage is requested before base info; the balance flags from base
							// info are then applied to the latest voltage list.
							// mBluetoothLeService is cleared on disconnect; no command is sent
							// until the service connects again.
							BluetoothLeService service = mBluetoothLeService;
							if (service != null) {
								service.send(voltageCmdEntity);
								service.send(baseInfoCMDEntity);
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

	private SendCMDThread sendThread;

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Kept in the receiver so the last base-info flags survive later voltage replies and are
		// reapplied to each new list.
		private boolean[] balanceStates;

		@SuppressLint("ShowToast")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Defaults to -1 when no status extra is present, which matches neither error code, so
			// such broadcasts are still processed.
			int status = intent.getIntExtra("RESPONSE_STATUS", -1);
			if (status == BMSCommandEntity.RESPONSE_DATA_ERROR) {
				return;
			}
			if (status == BMSCommandEntity.RESPONSE_TIMEOUT) {
				return;
			}
			// Connection-state and generic data broadcasts do nothing here but still fall through
			// to the flag merge and adapter refresh below.
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {

			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
			} else {
				if (voltageCmdEntity.getCmdAction().equals(action)) {
					byte[] cmdResponse = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					// Replaces the list object, so flags set on the previous list are gone until
					// the merge below runs.
					mVoltageList = voltageCmdEntity.getVoltageList(cmdResponse);
				} else if (baseInfoCMDEntity.getCmdAction().equals(action)) {
					byte[] cmdResponse = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					baseInfoCMDEntity.formatParams(cmdResponse);
					balanceStates = baseInfoCMDEntity.balanceStates;
				}
			}
			// Example: with 16 cells and 8 flags, cells 0 to 7 take the flags; with 4 cells and 8
			// flags, only the first four flags are used.
			if (balanceStates != null && balanceStates.length > 0) {
				// Indexes balanceStates by cell position; cells past the flag array keep their flag.
				for (int i = 0; i < mVoltageList.size() && i < balanceStates.length; i++) {
					mVoltageList.get(i).isBalance = balanceStates[i];
				}
			}
			// Runs for every broadcast that passed the status checks, including those that changed
			// nothing.
			mVoltageListAdapter.setDatas(mVoltageList);
		}
	};

	/**
	 * The last two actions are the per-command reply actions; without them the receiver would
	 * never see voltage or base-info replies.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(voltageCmdEntity.getCmdAction());
		intentFilter.addAction(baseInfoCMDEntity.getCmdAction());
		return intentFilter;
	}

	@Override
	public void onClick(View v) {
		// No view id is handled; every click falls to the default branch.
		switch (v.getId()) {
		default:
			break;
		}
	}
}
