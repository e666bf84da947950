/*
 * Builds a settings screen for a connected BMS device, binding switches, spinners and text rows to
 * values kept through ConfigUtil and sending device commands over the activity's Bluetooth LE
 * service. onCreateView inflates the layout, creates the command entities, fills the controls
 * through initParams, then attaches listeners; local settings are saved as soon as a control
 * changes. Password and charge-time changes take two steps: the confirm button sends a command and
 * leaves the dialog open, then mGattUpdateReceiver saves the value and closes the dialog when the
 * device replies. That receiver is registered only between onResume and onPause. The open dialog
 * is shared through curDialogInterface and the two reflection helpers at the end.
 */
package com.zalretro.bms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.OffsetCapacity;
import com.zalretro.bms.db.OffsetCapacityDao;
import com.zalretro.bms.entity.BLENameCMDEntity;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSPasswdChangeCMDEntity;
import com.zalretro.bms.entity.BMSSetChargeTimeCMDEntity;
import com.zalretro.bms.util.ConfigUtil;
import com.zalretro.bms.util.SingleToast;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the single click listener for every row, switch and the name label registered in
 * onCreateView; any other view id falls through to the default case and is ignored.
 */
public class FragmentAppSetting extends Fragment implements View.OnClickListener {
	private static final String TAG = FragmentAppSetting.class.getName();

	/**
	 * Host activity, cast in onAttach; the fragment reads its Bluetooth service and device entity
	 * directly, so it only works when hosted by MainActivity.
	 */
	private MainActivity mActivity;

	private Handler mHandler;
	private View mFragView;
	private PopupWindow mPopupWindow;
	/**
	 * Window attributes of the host activity, shared with the popup's dismiss listener so it can
	 * set the alpha back to fully opaque.
	 */
	private WindowManager.LayoutParams lp;
	private LinearLayout mItemBmsSoftwareUpdate;
	private LinearLayout mItemMaxSpeed, mItemLockPasswd, mItemAutoUnlock, mItemChargeTime, mItemTempController,
			mItemConfigOffsetCapacity;
	/**
	 * One builder serves every dialog; each click case sets its own view and both buttons before
	 * create, replacing whatever the previous case set.
	 */
	private AlertDialog.Builder builder;
	
	private TextView mLockPasswdTextView, mChargeTimeTextView, mBleNameView, mConfigOffsetCapacity, mLastOffsetCapacityTxt;
	private AlertDialog alertDialog;
	/**
	 * Dialog whose button was pressed last, set at the top of each button handler so that both
	 * helpers, and the receiver's later dismissDialog call, act on that dialog.
	 */
	private DialogInterface curDialogInterface;

	private Spinner mMaxSpeedSpinner, mBoardShowTempSpinner, mDashboardTypeSpinner;
	private Switch mAutoUnlockSwitch, mGpsOpenSwitch, mRecordPathSwitch, mBoardSleepSwitch, mCalCapacityOffsetSwitch;
	/**
	 * speedList holds the selectable maximum speeds, indexed by spinner position; chargeTime is
	 * the charge limit shown with a minute suffix, where 0 means no limit, updated on confirm and
	 * saved only after the device accepts it.
	 */
	private int speedList[], chargeTime;
	/**
	 * Password typed in the change dialog, held until the device's reply arrives so the receiver
	 * can save it.
	 */
	private String newPasswd;

	private LinearLayout mItemBoardShowTemp;
	private LinearLayout mItemGpsOpen;
	private LinearLayout mItemBoardSleep;

	/**
	 * Command entities are created once in onCreateView and reused for every send; the receiver
	 * matches their command actions against incoming broadcasts.
	 */
	private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
	private BMSFactoryModeCMDEntity factoryModeCMDEntity;
	private BLENameCMDEntity mBleNameCmdEntity;
	private BMSBaseInfoCMDEntity mBaseInfoCMDEntity;
	private BMSPasswdChangeCMDEntity mPasswdChangeCMDEntity;
	private BMSSetChargeTimeCMDEntity mSetChargeTimeCMDEntity;
	private OffsetCapacityDao mOffsetCapacityDao;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragView = inflater.inflate(R.layout.frag_app_setting, container,
				false);

		speedList = mActivity.getResources().getIntArray(
				R.array.max_speed_value);
		
		// DAO that getOffsetCapacity uses to read stored offset records.
		mOffsetCapacityDao = MainDbHelper.getDaoSession().getOffsetCapacityDao();

		mItemBmsSoftwareUpdate = (LinearLayout) mFragView
				.findViewById(R.id.itemBmsSoftwareUpdate);
		mItemMaxSpeed = (LinearLayout) mFragView
				.findViewById(R.id.itemMaxSpeed);
		mItemLockPasswd = (LinearLayout) mFragView
				.findViewById(R.id.itemLockPasswd);
		mItemAutoUnlock = (LinearLayout) mFragView
				.findViewById(R.id.itemAutoUnlock);
		mItemChargeTime = (LinearLayout) mFragView
				.findViewById(R.id.itemChargeTime);
		mItemTempController = (LinearLayout) mFragView
				.findViewById(R.id.itemTempController);
		mItemBoardShowTemp = (LinearLayout) mFragView
				.findViewById(R.id.itemBoardShowTemp);
		
		mBleNameView = (TextView) mFragView.findViewById(R.id.bleName);

		mItemGpsOpen = (LinearLayout) mFragView.findViewById(R.id.itemGpsOpen);
		mItemBoardSleep = (LinearLayout) mFragView
				.findViewById(R.id.itemBoardSleep);

		mMaxSpeedSpinner = (Spinner) mFragView
				.findViewById(R.id.maxSpeedSpinner);
		mDashboardTypeSpinner = (Spinner) mFragView.findViewById(R.id.dashboardType);
		
		mCalCapacityOffsetSwitch = (Switch) mFragView.findViewById(R.id.isCalCapacityOffset);
		mLastOffsetCapacityTxt = (TextView) mFragView.findViewById(R.id.lastOffsetCapacity);
		
		mConfigOffsetCapacity = (TextView) mFragView.findViewById(R.id.configOffsetCapacity);
		mItemConfigOffsetCapacity = (LinearLayout) mFragView.findViewById(R.id.itemConfigOffsetCapacity);
		
		mPasswdChangeCMDEntity = new BMSPasswdChangeCMDEntity();
		mSetChargeTimeCMDEntity = new BMSSetChargeTimeCMDEntity();

		closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
		factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
		
		mBleNameCmdEntity = new BLENameCMDEntity();

		// Keeps the activity window fully opaque while enabling background dimming; the popup's
		// dismiss listener reapplies alpha 1 later.
		lp = mActivity.getWindow().getAttributes();
		lp.alpha = 1.f;
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mActivity.getWindow().setAttributes(lp);
		mPopupWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(false);

		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				lp.alpha = 1.f;
				mActivity.getWindow().setAttributes(lp);
			}
		});

		builder = new AlertDialog.Builder(mActivity);

		mLockPasswdTextView = (TextView) mFragView.findViewById(R.id.lockPasswdTxt);
		mAutoUnlockSwitch = (Switch) mFragView.findViewById(R.id.autoUnlockSwitch);
		mChargeTimeTextView = (TextView) mFragView.findViewById(R.id.chargeTimeTxt);
		mBoardShowTempSpinner = (Spinner) mFragView.findViewById(R.id.boardShowTempSpinner);
		mGpsOpenSwitch = (Switch) mFragView.findViewById(R.id.gpsOpenSwitch);
		mRecordPathSwitch = (Switch) mFragView.findViewById(R.id.recordPathSwitch);
		mBoardSleepSwitch = (Switch) mFragView.findViewById(R.id.boardSleepSwitch);

		// Switches use click listeners rather than change listeners, so only user taps are saved;
		// the setChecked calls in initParams do not write anything back.
		mAutoUnlockSwitch.setOnClickListener(this);

		mItemBmsSoftwareUpdate.setOnClickListener(this);
		mItemMaxSpeed.setOnClickListener(this);
		mItemLockPasswd.setOnClickListener(this);
		mItemChargeTime.setOnClickListener(this);
		mItemTempController.setOnClickListener(this);
		mItemBoardShowTemp.setOnClickListener(this);

		mGpsOpenSwitch.setOnClickListener(this);
		mRecordPathSwitch.setOnClickListener(this);
		mBoardSleepSwitch.setOnClickListener(this);
		
		mItemConfigOffsetCapacity.setOnClickListener(this);
		mCalCapacityOffsetSwitch.setOnClickListener(this);
		
		mBleNameView.setOnClickListener(this);
		// The label shows the name reported by the Bluetooth service; tapping it opens the rename
		// dialog.
		mBleNameView.setText(mActivity.mBluetoothLeService.getmBluetoothDeviceName());

		// Charge time is stored per device address, so each BMS keeps its own limit.
		chargeTime = ConfigUtil.getChargeTime(mActivity,
				mActivity.mBmsDeviceEntity.getAddress());

		List<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		// One entry per NTC sensor: with getNtcNum() of 3 the spinner lists the temp string
		// followed by -1, -2 and -3, and position 0 selects the first sensor.
		for (int i = 0; i < mActivity.mBmsDeviceEntity.getNtcNum(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tempName", mActivity.getString(R.string.temp)+"-"+(i+1));

			listItem.add(map);
		}
		String[] from = { "tempName" };
		int[] to = { R.id.showText };

		SimpleAdapter adapter = new SimpleAdapter(mActivity, listItem,
				R.layout.simple_listitem, from, to);

		mBoardShowTempSpinner.setAdapter(adapter);

		// Fills every control from saved settings; it needs speedList, the temperature adapter and
		// chargeTime, all set above.
		initParams();

		mMaxSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the speed value, not the position, so initParams has to search speedList
				// to find the position again; the spinner's entries must line up with speedList in
				// order and length.
				ConfigUtil.setMaxSpeed(mActivity,
						speedList[mMaxSpeedSpinner.getSelectedItemPosition()]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		
		mDashboardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The dashboard type is stored as the raw spinner position, so reordering the
				// spinner's entries changes what saved values mean.
				ConfigUtil.setDashboardType(mActivity,
						mDashboardTypeSpinner.getSelectedItemPosition());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		mBoardShowTempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected sensor index is saved per device address, matching how initParams
				// reads it back.
				ConfigUtil.setShowTemp(mActivity,
						mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(),
						position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		return mFragView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();
		mHandler = new Handler();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking starts here and ends in onPause.
		MobclickAgent.onPageStart(TAG);
		// Registered only while resumed, so replies that arrive while paused are not handled and
		// any open dialog stays as it is.
		mActivity.registerReceiver(mGattUpdateReceiver,
				makeGattUpdateIntentFilter());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		// Mirrors the registration in onResume; unregistering a receiver that is not registered
		// throws, so the two calls must stay paired.
		mActivity.unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Dialog cases build a new AlertDialog for each tap; switch cases save their new state
	 * immediately.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.itemChargeTime: {
			final View setChargeTimeView = mActivity.getLayoutInflater()
					.inflate(R.layout.subview_charge_time, null);
			EditText chargeTimeValue = (EditText) setChargeTimeView
					.findViewById(R.id.chargeTime);
			// Pre-fills the current limit; no limit appears here as "0" rather than as the
			// no-limit text.
			chargeTimeValue.setText(Integer.toString(chargeTime));
			builder.setView(setChargeTimeView)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String val = ((EditText) setChargeTimeView
											.findViewById(R.id.chargeTime))
											.getText().toString().trim();

									curDialogInterface = dialog;
									// Keeps the dialog open after this handler returns; it closes
									// only when the receiver sees a successful reply.
									cancelDismissDialog();

									// Empty input is taken as 0, meaning no limit.
									if (val.equals("")) {
										val = "0";
									}
									chargeTime = Integer.parseInt(val);
									// The factory-mode command goes out before the charge-time
									// command; only the charge-time action is in the receiver's
									// filter, so only that reply is handled.
									mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
									mSetChargeTimeCMDEntity.setChargeTime(chargeTime);
									mActivity.mBluetoothLeService.send(mSetChargeTimeCMDEntity);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									curDialogInterface = dialog;
									dismissDialog();
								}
							});
			alertDialog = builder.create();

			alertDialog.show();
		} 
			break;
		case R.id.itemLockPasswd: {
			final View changePasswdView = mActivity.getLayoutInflater()
					.inflate(R.layout.dialog_passwd_change, null);
			builder.setView(changePasswdView)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String oldPasswd = ((EditText) changePasswdView
											.findViewById(R.id.oldPasswd))
											.getText().toString().trim();

									curDialogInterface = dialog;
									// Keeps the dialog open whether or not the passwords match, so
									// a mismatch can be corrected without retyping everything.
									cancelDismissDialog();

									newPasswd = ((EditText) changePasswdView
											.findViewById(R.id.newPasswd))
											.getText().toString().trim();
									String confirmPasswd = ((EditText) changePasswdView
											.findViewById(R.id.confirmPasswd))
											.getText().toString().trim();

									// Both new-password fields must match after trimming;
									// otherwise the toast is shown and nothing is sent.
									if (!newPasswd.equals(confirmPasswd)) {
										SingleToast.makeText(
												mActivity,
												mActivity
														.getString(R.string.twice_passwd_err),
												Toast.LENGTH_SHORT).show();
										return;
									}
									// Sends the old and new passwords together; a reply status of
									// 1 or 128 makes the receiver show old_passwd_err.
									mPasswdChangeCMDEntity.setPasswd(oldPasswd, newPasswd);
									mActivity.mBluetoothLeService.send(mPasswdChangeCMDEntity);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									curDialogInterface = dialog;
									dismissDialog();
								}
							});
			alertDialog = builder.create();

			alertDialog.show();
		} 
			break;
		case R.id.autoUnlockSwitch:
			// isChecked is read after the tap has toggled the switch, so the new state is saved.
			ConfigUtil.setAutoUnlock(mActivity, mAutoUnlockSwitch.isChecked());
			break;
		case R.id.gpsOpenSwitch:
			// The GPS setting is stored as an int, 1 for on and 0 for off, matching the == 1 test
			// in initParams.
			ConfigUtil.setOpenGps(mActivity, mGpsOpenSwitch.isChecked() ? 1 : 0);
			break;
		case R.id.recordPathSwitch:
			ConfigUtil.setRecordPath(mActivity, mRecordPathSwitch.isChecked());
			break;
		case R.id.boardSleepSwitch:
			ConfigUtil.setBoardSleep(mActivity, mBoardSleepSwitch.isChecked());
			break;
		case R.id.itemConfigOffsetCapacity:
			final View configView = mActivity.getLayoutInflater()
			.inflate(R.layout.subview_textview, null);
			TextView title = (TextView) configView.findViewById(R.id.title);
			TextView unit = (TextView) configView.findViewById(R.id.unit);
			EditText configOffsetCapacity = (EditText) configView.findViewById(R.id.value);
			
			// Starts from the value currently shown, which initParams filled from the saved float,
			// such as "2.5".
			configOffsetCapacity.setText(mConfigOffsetCapacity.getText());
			
			title.setText(mActivity.getString(R.string.config_offset_capacity_title));
			unit.setText(mActivity.getString(R.string.capacity_unit));
			builder.setView(configView)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String configCapacityOffset = ((EditText) configView
											.findViewById(R.id.value))
											.getText().toString().trim();
									
									
									// This dialog does not call cancelDismissDialog; it saves
									// locally with no device command, then closes itself.
									curDialogInterface = dialog;
									
									if (configCapacityOffset.equals("")) {
										configCapacityOffset = "0";
									}
									
									mConfigOffsetCapacity.setText(configCapacityOffset);
									
									// Empty input saves 0.0; the label keeps the typed text, while
									// initParams later shows Float.toString of the saved value, so
									// a typed "3" reappears as "3.0".
									ConfigUtil.setConfigCapacityOffset(mActivity, Float.parseFloat(configCapacityOffset));

									dismissDialog();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									curDialogInterface = dialog;
									dismissDialog();
								}
							});
			alertDialog = builder.create();

			alertDialog.show();
		break;
		case R.id.isCalCapacityOffset:
			// The manual offset row is visible only while automatic calculation is off.
			if (!mCalCapacityOffsetSwitch.isChecked()) {
				mItemConfigOffsetCapacity.setVisibility(View.VISIBLE);
			} else {
				mItemConfigOffsetCapacity.setVisibility(View.GONE);
			}
			
			ConfigUtil.setCalCapacityOffset(mActivity, mCalCapacityOffsetSwitch.isChecked());
		break;
		case R.id.bleName: {
			final View setBleNameView = mActivity.getLayoutInflater()
					.inflate(R.layout.subview_textview, null);
			EditText bleNameEditView = (EditText) setBleNameView
					.findViewById(R.id.value);
			bleNameEditView.setText(mActivity.mBluetoothLeService.getmBluetoothDeviceName());
			builder.setView(setBleNameView)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String val = ((EditText) setBleNameView
											.findViewById(R.id.value))
											.getText().toString().trim();
									
									curDialogInterface = dialog;
									// dismissDialog follows below, so the rename dialog closes
									// within this handler without waiting for a reply.
									cancelDismissDialog();
									
									// The name is sent as the string's bytes in the platform
									// default charset, and the label is updated at once without
									// waiting for the device.
									mBleNameCmdEntity.setContent(val.getBytes());

									mActivity.mBluetoothLeService.send(mBleNameCmdEntity);
									
									mBleNameView.setText(val);

									dismissDialog();
									
									Toast.makeText(mActivity,
											R.string.change_blename_tip, Toast.LENGTH_SHORT)
											.show();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									curDialogInterface = dialog;
									dismissDialog();
								}
							});
			alertDialog = builder.create();

			alertDialog.show();
		} 
			break;
		default:
			break;
		}
	}

	private void initParams() {
		int index = 0;
		// Picks the position whose speed equals the saved one; if several match the last one wins,
		// and if none matches position 0 is used.
		int curSpeed = ConfigUtil.getMaxSpeed(mActivity);
		for (int i = 0; i < speedList.length; i++) {
			if (curSpeed == speedList[i]) {
				index = i;
			}
		}
		mMaxSpeedSpinner.setSelection(index);
		mBoardShowTempSpinner
				.setSelection(ConfigUtil.getShowTemp(mActivity,
						mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()));
		mDashboardTypeSpinner
				.setSelection(ConfigUtil.getDashboardType(mActivity));

		String lockPasswd = mActivity.getString(R.string.null_passwd);

		// Only the saved password "000000" shows the no-password text; any other value is masked
		// as six asterisks.
		if (!"000000".equals(ConfigUtil.getLockPasswd(mActivity,
				mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()))) {
			lockPasswd = "******";
		}

		mLockPasswdTextView.setText(lockPasswd);

		mAutoUnlockSwitch.setChecked(ConfigUtil.getAutoUnlock(mActivity));

		if (chargeTime == 0) {
			mChargeTimeTextView.setText(mActivity.getResources().getString(
					R.string.no_limit));
		} else {
			mChargeTimeTextView.setText(Integer.toString(chargeTime)
					+ mActivity.getString(R.string.minuate));
		}

		mGpsOpenSwitch.setChecked(ConfigUtil.getOpenGps(mActivity) == 1);
		mRecordPathSwitch.setChecked(ConfigUtil.getRecordPath(mActivity));
		mBoardSleepSwitch.setChecked(ConfigUtil.getBoardSleep(mActivity));
		Boolean isCalCapacityOffset = ConfigUtil.getCalCapacityOffset(mActivity);
		mCalCapacityOffsetSwitch.setChecked(isCalCapacityOffset);
		// Shows the manual offset row when automatic calculation is off, the same rule the
		// switch's click case applies.
		if (!isCalCapacityOffset) {
			mItemConfigOffsetCapacity.setVisibility(View.VISIBLE);
		}
		
		mConfigOffsetCapacity.setText(Float.toString(ConfigUtil.getConfigCapacityOffset(mActivity)));
		
		getOffsetCapacity();
		// The label shows the smallest recent offset as computed by getOffsetCapacity.
		mLastOffsetCapacityTxt.setText(Float.toString(getOffsetCapacity()));
	}
	
	/**
	 * Reads up to five OffsetCapacity rows, highest id first, and keeps the smallest offsetRSOC,
	 * with 0 meaning nothing held yet: for 5, 2, 4 it returns 2, while for 3, 0, 2 the zero
	 * replaces 3 and the 2 then replaces the zero. With no rows it returns 0.
	 */
	private float getOffsetCapacity(){
		float offsetCapacity = 0.0f;
		
		List<OffsetCapacity> list = mOffsetCapacityDao.queryBuilder().orderDesc(OffsetCapacityDao.Properties.Id).limit(5).list();
		
		for (OffsetCapacity item : list) {
			if (offsetCapacity == 0) {
				offsetCapacity = item.getOffsetRSOC();
			} else {
				if (offsetCapacity > item.getOffsetRSOC()) {
					offsetCapacity = item.getOffsetRSOC();
				}
			}
		}
		
		return offsetCapacity;
	}

	/**
	 * Handles device replies to the password and charge-time commands; a failure status leaves the
	 * dialog open so the user can retry or cancel.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A missing RESPONSE_STATUS extra defaults to -1, which is reported as a BMS timeout
			// before any action is checked, as is -2, the service's status for a timeout or a
			// bad checksum.
			int responseStatus = intent.getIntExtra("RESPONSE_STATUS", -1);
            if (responseStatus == BMSCommandEntity.RESPONSE_DATA_ERROR || responseStatus == BMSCommandEntity.RESPONSE_TIMEOUT) {
            	SingleToast.makeText(mActivity, mActivity.getString(R.string.bms_response_timeout_tip), Toast.LENGTH_SHORT).show();
            	return;
            }
			if (mPasswdChangeCMDEntity.getCmdAction().equals(action)) {
				
				// The status is read from the entity rather than the intent; 1 or 128 is reported
				// as a wrong old password.
				responseStatus = mPasswdChangeCMDEntity.getResponseStatus();
				if (responseStatus == 1
						|| responseStatus == 128) {
					SingleToast.makeText(mActivity,
							mActivity.getString(R.string.old_passwd_err),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Saves newPasswd under the device address only after the device accepts, then
				// closes the dialog that cancelDismissDialog kept open.
				ConfigUtil.setLockPasswd(mActivity, mActivity.mBmsDeviceEntity.getAddress(), newPasswd);
				dismissDialog();
				SingleToast.makeText(mActivity,
						mActivity.getString(R.string.modify_passwd_succ),
						Toast.LENGTH_SHORT).show();
			} else if (mSetChargeTimeCMDEntity.getCmdAction().equals(action)) {
				responseStatus = mSetChargeTimeCMDEntity.getResponseStatus();

				if (responseStatus == 1
						|| responseStatus == 128) {
					SingleToast.makeText(mActivity,
							mActivity.getString(R.string.bms_response_err_tip),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// chargeTime already holds the value confirmed in the dialog, so that value is
				// what gets saved.
				ConfigUtil.setChargeTime(mActivity,
						mActivity.mBmsDeviceEntity.getAddress(), chargeTime);
				// Shown as initParams() shows it: 0 is no limit, else minutes.
				if (chargeTime == 0) {
					mChargeTimeTextView.setText(R.string.no_limit);
				} else {
					mChargeTimeTextView.setText(Integer.toString(chargeTime)
							+ mActivity.getString(R.string.minuate));
				}
				dismissDialog();
				SingleToast.makeText(mActivity,
						mActivity.getString(R.string.handle_succ),
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Only these two actions are received; replies to the factory-mode and BLE-name commands are
	 * not handled here.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(mPasswdChangeCMDEntity.getCmdAction());
		intentFilter.addAction(mSetChargeTimeCMDEntity.getCmdAction());
		return intentFilter;
	}

	/**
	 * Sets the private mShowing flag, declared on the dialog's superclass, to false and then calls
	 * dismiss. The platform Dialog's dismiss does nothing while that flag is false, so the dialog
	 * stays up, including through the automatic dismiss after a button click. Any reflection
	 * failure is only printed.
	 */
	private void cancelDismissDialog() {
		try {
			Field field = curDialogInterface.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing变量设为false，表示对话框已关闭
			field.set(curDialogInterface, false);
			curDialogInterface.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Undoes cancelDismissDialog on the same dialog so that this dismiss really closes it; a
	 * reflection failure is only printed.
	 */
	private void dismissDialog() {
		try {
			Field field = curDialogInterface.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing变量设为true，使dismiss能真正关闭对话框
			field.set(curDialogInterface, true);
			curDialogInterface.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
