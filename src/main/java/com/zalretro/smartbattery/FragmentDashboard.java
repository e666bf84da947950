/*
 * Drives a live dashboard for one battery pack connected over Bluetooth LE. A background thread
 * asks the pack for cell voltages and base info about once a second, and replies come back as
 * broadcasts, which the receiver parses into fields. The receiver then posts message 311, and the
 * handler runs updateTravelData and then updateUi on the UI thread. GPS fixes add distance to the
 * trip counters, and the drop in remaining capacity per ten-second window feeds the
 * remaining-mileage and remaining-time estimates. On each resume a read chain runs: factory mode,
 * then the over-voltage read, then close factory mode, which sets the battery-type label; a lock
 * button sends lock or unlock commands.
 */
package com.zalretro.smartbattery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.FragmentBatteryCheck;
import com.zalretro.bms.FragmentBatteryVoltageList2;
import com.zalretro.bms.FragmentCurrentChart;
import com.zalretro.bms.FragmentProtectionTimeLine;
import com.zalretro.bms.MainActivity;
import com.zalretro.bms.R;
import com.zalretro.bms.adapter.VoltageListAdapter;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.MileRSOC;
import com.zalretro.bms.db.MileRSOCDao;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSLockCMDEntity;
import com.zalretro.bms.entity.BMSLockOldCMDEntity;
import com.zalretro.bms.entity.CommandDefineEntity;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.entity.ParamFormat;
import com.zalretro.bms.entity.RealTimeCalRemaindMile;
import com.zalretro.bms.entity.VoltageDataStruct;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.thread.SendCMDThread;
import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.ConfigUtil;
import com.zalretro.bms.util.SingleToast;
import com.zalretro.bms.util.TimeUtil;
import com.zalretro.bms.view.GaugeView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared state is all instance fields: the receiver and location callbacks write them, and the
 * handler reads them. onCreateView must find a live connection or it builds nothing and returns
 * null; onResume restores per-device trip data keyed by the device address, and onPause saves the
 * consumption rate and releases listeners.
 */
public class FragmentDashboard extends Fragment implements View.OnClickListener{
    private final String TAG = FragmentDashboard.class.getName();
    private MainActivity mActivity;
    private View mFragView;
    private View mDetailParamsView;
    private PopupWindow mPopupWindow;
    private TextView currentView;
    private TextView tempView;
    private TextView remaindMileView;
    private GaugeView gaugeView;
    private TextView totalMileTxt;
    private TextView curMileTxt;
    private TextView avgSpeedTxt;
    private TextView curTravelTime;
    private TextView mTotalVoltageView;
    private TextView mVoltageRangeView;
    private TextView mRemaindTimeView;
    private TextView mRemaindPower;
    private TextView mPowerView;
    private TextView mChargeStateView;
    private TextView mDischargeStateView;
    private TextView mProtectionView;
    private TextView mVoltageDiffView;
    private TextView mRemaindMileTitle;
    private LinearLayout mItemVoltageRange;
    private TextView mRemaindTimeTitle;
    private ImageButton menuBtn;
    private Button lockBtn;
    /**
     * Length in seconds of one sampling window passed to insertTimeData; it matches the ten passes
     * of the send loop that updateTravelData waits for before sampling.
     */
    private final int REMAIND_MILE_UPDATE_TIME = 10;
    private ImageButton batteryInfoBtn;
    private ImageButton protectionDetailBtn;
    private ImageButton upBtn;
    private ImageButton downBtn;
    private TextView mCurrentTitle;
    private TextView mBatteryType;
    /**
     * Created only once per fragment instance, guarded by the null check in onCreateView.
     */
    private SendCMDThread sendThread;
    private PowerManager.WakeLock wakeLock;
    /**
     * Incremented by the send thread once per pass and reset to 0 on the UI thread by
     * updateTravelData, so it counts roughly the seconds since the last sample.
     */
    private int timerCount;
    /**
     * Replaced wholesale by each parsed voltage reply rather than updated in place; updateUi reads
     * it to find the cell minimum and maximum.
     */
    private ArrayList<VoltageDataStruct> mVoltageList = new ArrayList<>();
    private VoltageListAdapter mVoltageListAdapter;

    private BMSBatteryVoltageCMDEntity voltageCmdEntity;
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSBatchExecCMDEntity overVoltageCMD;
    /**
     * Stays null when there is no connection at creation; every use in this class checks for null
     * first.
     */
    private BMSLockCMDEntity mLockCMDEntity;

    /**
     * Read from settings: 0 selects the speed gauge with remaining mileage, any other value
     * selects the current gauge with power.
     */
    private int dashboarType;

    private float mCurrent;
    private int mRSOC;
    private float maxVoltage;
    private float minVoltage;
    private float mTotalVoltage;
    private float mRemaindCapacity;
    private ArrayList<KeyValEntity> mProtectionStateList;
    private ArrayList<KeyValEntity> tempList;

    /**
     * Holds both the per-distance and per-time consumption data; timePowerUse is restored in
     * onResume and saved in onPause.
     */
    private RealTimeCalRemaindMile mRealTimeRemaindMile;
    private MileRSOCDao mMileRSOCDao;

    private int gaugeMaxSpeed;
    /**
     * Speed in km/h, set from GPS fixes and, while positive, refreshed from the last known
     * location in getSpeed.
     */
    private float mSpeed;
    private float mCurSpeed;
    /**
     * Metres between the last two fixes.
     */
    private float mMoveDistance;

    private float mTemp;
    private float mRemaindMile;
    private long dischargeStartTime;

    private Handler mHandler;

    private LocationManager lm;
    private Location mLocation;
    private Location preLocation;
    private long preGpsTime = 0;
    private double preLongitude = 0;
    private double preAltitude = 0;
    private float preRemaidCapacity = 0;

    private boolean isShowSpeed = false;
    /**
     * Trip and lifetime distances are kept in metres and divided by 1000 only for display.
     */
    private float curMoveMile = 0;
    private float totalMoveMile = 0;
    /**
     * Trip distance at the last ten-second sample, so the next sample can take the difference.
     */
    private float preMoveMile = 0;
    /**
     * False forces updateTravelData to take a sample at once instead of waiting for ten loop
     * passes; onResume resets it.
     */
    private boolean isInitDatas = false;
    /**
     * Both times are epoch milliseconds; 0 means unset, which formatTravelTime and calAvgSpeed
     * treat as no trip.
     */
    private long moveStartTime;
    private long movePauseTime;
    private float moveState = 0;
    private float offsetRSOC = 0;// 获取剩余电量偏移

    private final int MOVE_STATE_START = 1;
    private final int MOVE_STATE_Stop = 0;
    /**
     * One of the four LOCK_STATE values below; only SHOW and LOCKED make the lock button visible.
     */
    private int lockState = 0;
    private final int LOCK_STATE_HIDE = 0;
    private final int LOCK_STATE_WAIT_SHOW = 1;
    private final int LOCK_STATE_SHOW = 2;
    private final int LOCK_STATE_LOCKED = 3;

    /**
     * Both delays are 10000 ms, the wait before the lock button reappears after an unlock or after
     * the vehicle stops.
     */
    private final int UNLOCK_SHOW_LOCK_DELAY = 10000;
    private final int STOP_SHOW_LOCK_DELAY = 10000;
    /**
     * A stop lasting 3 × 60 × 1000 = 180000 ms ends the current trip in updateTravelData.
     */
    private final int MOVE_TIME_INTERVAL = 3 * 60 * 1000;
    /**
     * -1 means the user has not yet been asked, 1 means GPS tracking is on, 0 means it is off;
     * initGps sets it from settings.
     */
    private int isOpenGps = -1;

    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
    private ParamFormat.TenMill2NormalUnitSwitch tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch();
    private String batteryType = "";// 电池类型


    /**
     * The host must be a MainActivity, otherwise the cast throws ClassCastException; every later
     * method reaches the Bluetooth service through this field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the command entities first and every view only when the service reports a live
     * connection, because the handler, views and threads built here are all used by onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragView = inflater.inflate(R.layout.frag_dashboard, container, false);
        // Inflated without attaching, so the capacity dialog can reuse it as its content.
        capacityView = inflater.inflate(R.layout.dialog_capacity_setting, container, false);
        mDetailParamsView = inflater.inflate(R.layout.dashboard_more_info, null);

        // One worker thread, so the trip saves and database inserts from updateTravelData run one
        // at a time and in submit order.
        singleThreadExecutor = Executors.newSingleThreadExecutor();

        voltageCmdEntity = new BMSBatteryVoltageCMDEntity();
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryCMDResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryCMDResponse);
        // Each reply-driven command gets a listener that turns its reply into a handler message;
        // the message codes come from the fields set in setReadMode.
        overVoltageCMD =  new BMSBatchExecCMDEntity(CommandDefineEntity.CellOverVoltage, "", twoByte2Int, null, "V");
        overVoltageCMD.setCmdResponse(overVoltageCMDResponse);
        capacityCMD =  new BMSBatchExecCMDEntity(CommandDefineEntity.FCCCapacity, mActivity.getString(R.string.nominal_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        capacityCMD.setCmdResponse(capacityCMDResponse);
        cycleCapacityCMD =  new BMSBatchExecCMDEntity(CommandDefineEntity.CycleCapacity, mActivity.getString(R.string.cycle_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        cycleCapacityCMD.setCmdResponse(cycleCapacityCMDResponse);

        // Without a connection none of the views below are looked up, which is why the else branch
        // returns null rather than a half-built view.
        if (mActivity.mBluetoothLeService != null && mActivity.mBluetoothLeService.getConnectedState() == BluetoothProfile.STATE_CONNECTED) {
            try {
                mLockCMDEntity = new BMSLockOldCMDEntity();
            } catch (NullPointerException e) {

            }

            currentView = (TextView) mFragView.findViewById(R.id.currentTxt);
            currentView.setOnClickListener(this);
            tempView = (TextView) mFragView.findViewById(R.id.tempTxt);
            remaindMileView = (TextView) mFragView.findViewById(R.id.remaindMile);
            gaugeView = (GaugeView) mFragView.findViewById(R.id.gaugeView);

            totalMileTxt = (TextView) mDetailParamsView.findViewById(R.id.totalMileTxt);
            curMileTxt = (TextView) mDetailParamsView.findViewById(R.id.curMileTxt);
            curTravelTime = (TextView) mDetailParamsView.findViewById(R.id.curTravelTime);
            avgSpeedTxt = (TextView) mDetailParamsView.findViewById(R.id.avgSpeedTxt);
            mTotalVoltageView = (TextView) mFragView.findViewById(R.id.totalVal);
            mVoltageRangeView = (TextView) mFragView.findViewById(R.id.voltageRange);
            mRemaindPower = (TextView) mFragView.findViewById(R.id.remaindPower);
            mPowerView = (TextView) mFragView.findViewById(R.id.power);
            mChargeStateView = (TextView) mFragView.findViewById(R.id.chargeSwitch);
            mDischargeStateView = (TextView) mFragView.findViewById(R.id.dischargeSwitch);
            mVoltageDiffView = (TextView) mFragView.findViewById(R.id.voltageDiff);
            mRemaindTimeView = (TextView) mFragView.findViewById(R.id.remaindTime);
            mProtectionView = (TextView) mFragView.findViewById(R.id.protectionState);
            mRemaindTimeTitle = (TextView) mFragView.findViewById(R.id.remaindTimeTitle);
            mRemaindMileTitle = (TextView) mFragView.findViewById(R.id.remaindMileTitle);
            mCurrentTitle = (TextView) mFragView.findViewById(R.id.currentTitle);
            mBatteryType = (TextView) mFragView.findViewById(R.id.batteryType);
            mItemVoltageRange = (LinearLayout) mFragView.findViewById(R.id.itemVoltageRange);
            mItemVoltageRange.setOnClickListener(this);

            menuBtn = (ImageButton) mFragView.findViewById(R.id.cab_left_button);
            menuBtn.setOnClickListener(this);

            lockBtn = (Button)mFragView.findViewById(R.id.lockBtn);
            lockBtn.setOnClickListener(this);
            // The pack is assumed unlocked here; onResume corrects this from the device entity.
            lockState = LOCK_STATE_SHOW;
            setLockBtnState();

            upBtn = (ImageButton)mFragView.findViewById(R.id.upBtn);
            upBtn.setOnClickListener(this);
            downBtn = (ImageButton)mDetailParamsView.findViewById(R.id.downBtn);
            downBtn.setOnClickListener(this);

            batteryInfoBtn = (ImageButton)mFragView.findViewById(R.id.batteryInfoBtn);
            batteryInfoBtn.setOnClickListener(this);

            protectionDetailBtn = (ImageButton)mFragView.findViewById(R.id.batteryProtectionDetailBtn);
            protectionDetailBtn.setOnClickListener(this);

            mPopupWindow=new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });

            // The DAO is shared by getKmPowerUse and the insert task in updateTravelData.
            mMileRSOCDao = MainDbHelper.getDaoSession().getMileRSOCDao();

            gaugeMaxSpeed = ConfigUtil.getMaxSpeed(mActivity);
            dashboarType = ConfigUtil.getDashboardType(mActivity);
            mRealTimeRemaindMile = new RealTimeCalRemaindMile();
            // Loads past distance and consumption records off the UI thread so the mileage
            // estimator starts with history.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getKmPowerUse();
                }
            }).start();
            // The thread is created once per fragment instance. onPause pauses it and onResume
            // resumes it; no new thread is started. onDestroy stops it.
            if(sendThread == null) {
                sendThread = new SendCMDThread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            sendThread.pauseThread();
                            mActivity.mBluetoothLeService.send(voltageCmdEntity);
                            mActivity.mBluetoothLeService.send(baseInfoCMDEntity);

                            // Ten passes, about ten seconds, make updateTravelData take a new
                            // consumption sample.
                            timerCount ++;
                            try {
                                // An interrupt, sent by onDestroy, ends the loop.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                });
                sendThread.start();
            }

            // The handler must exist before onResume registers the receiver, because the receiver
            // posts to it.
            initHandler();

            return mFragView;
        } else {
            // The activity is sent back to its connect screen, and the fragment has no view.
            mActivity.goToConnect();
            return null;
        }
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    /**
     * The receiver is registered here and unregistered in onPause, so broadcasts are handled only
     * while the fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 统计页面
        MobclickAgent.onPageStart(TAG);
        mActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mActivity.mBmsDeviceEntity != null && mActivity.mBluetoothLeService.getConnectedState() == BluetoothProfile.STATE_CONNECTED) {
            mActivity.hideActionBar();
            mActivity.cancelScan();
            // Lock state comes from the device entity, which the lock branch of the receiver keeps
            // current.
            if (mActivity.mBmsDeviceEntity.isLocked()) {
                lockState = LOCK_STATE_LOCKED;
            } else {
                lockState = LOCK_STATE_SHOW;
            }
            // Forces an immediate sample on the next update, since timerCount may be far from 10
            // after a pause.
            isInitDatas = false;
            setLockBtnState();
            // Trip counters and times are stored per device address, so switching packs keeps
            // separate trips.
            totalMoveMile = ConfigUtil.getTotalMile(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
            curMoveMile = ConfigUtil.getCurMoveMile(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
            moveStartTime = ConfigUtil.getStartMoveTime(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
            movePauseTime = ConfigUtil.getMovePauseTime(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
            mRealTimeRemaindMile.timePowerUse = ConfigUtil.getPowerUse(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());

            boolean boardSleep = ConfigUtil.getBoardSleep(mActivity);
            if (!boardSleep) {
                PowerManager pManager = ((PowerManager)mActivity.getSystemService(Context.POWER_SERVICE));
                // Keeps the screen on and bright unless the user turned dashboard sleep on; the
                // lock is released and cleared in onPause.
                wakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
                wakeLock.acquire();
            }

            // May show a dialog or request permissions the first time; later resumes go straight
            // to registering listeners.
            initGps();
            if (sendThread != null && sendThread.isPause()) {
                sendThread.onResume();
            }
            mActivity.mBluetoothLeService.startRecordBatteryInfos();
            // The read-mode message codes must be set before the factory-mode command goes out,
            // because its reply is routed by factoryMsg.
            setReadMode();
            // Starts the chain handled by cases 301 and 304 in the handler.
            mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
        } else {
            mActivity.goToConnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 统计页面
        MobclickAgent.onPageEnd(TAG);

        // This saves the per-time consumption rate for this device, so onResume can restore it.
        // Without a connection onCreateView built no estimator, and there is nothing to save.
        if (mRealTimeRemaindMile != null) {
            ConfigUtil.setPowerUse(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), (float) mRealTimeRemaindMile.timePowerUse);
        }
        // Must match the register call in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        mActivity.unregisterReceiver(mGattUpdateReceiver);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // Removal needs the location manager, which gpsListener sets up only once it has the
        // location permission.
        if (isOpenGps == 1 && lm != null) {
            lm.removeGpsStatusListener(listener);
            lm.removeUpdates(locationListener);
        }
        // Stops the polling while the fragment is hidden; onResume starts it again through the
        // isPause check.
        if (sendThread != null) {
            sendThread.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendThread != null) {
            // Interrupting ends the sleep in the loop, which returns and lets the thread finish.
            sendThread.interrupt();
        }
    }

    /**
     * Created on the UI thread, so handleMessage runs there; codes not listed below, such as 302,
     * 303 and the 40x codes from setWriteMode, reach the default branch and are ignored.
     */
    private void initHandler() {
        mHandler = new Handler(){
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // updateTravelData runs first so moveState and mRemaindMile are current when
                    // updateUi draws them.
                    case 311://规定311为【更新界面】消息
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTravelData();
                                updateUi();
                            }
                        });
                        break;
                    // The over-voltage reply: a flag of 0 lets the label be set, and the close
                    // command is sent whatever the flag, so factory mode is always left.
                    case 304:
                        if (msg.arg1 == 0) {
                            // A value above 4000 selects the ION label, anything else the po4
                            // label.
                            if (overVoltageCMD.val > 4000) {
                                batteryType = mActivity.getString(R.string.battery_type_ION);
                            } else {
                                batteryType = mActivity.getString(R.string.battery_type_po4);
                            }
                            mBatteryType.setText(batteryType);
                        }
                        mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        break;
                    // The factory-mode reply: with flag 0 the retry count is cleared and the
                    // over-voltage read goes out; otherwise the command is resent while
                    // cmdTryEnable allows it.
                    case 301:
                        if (msg.arg1 == 0) {
                            factoryModeCMDEntity.clearCmdTry();
                            mActivity.mBluetoothLeService.send(overVoltageCMD);
                        } else {
                            if (factoryModeCMDEntity.cmdTryEnable()) {
                                mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                            } else {
                                // Once retries run out the count is cleared and the chain stops
                                // without a battery-type label.
                                factoryModeCMDEntity.clearCmdTry();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The lock action is added only when the lock entity exists.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(voltageCmdEntity.getCmdAction());
        intentFilter.addAction(baseInfoCMDEntity.getCmdAction());
        if (mLockCMDEntity != null) {
            intentFilter.addAction(mLockCMDEntity.getCmdBaseWriteAction());
        }
        return intentFilter;
    }

    /**
     * Runs on the UI thread and only copies parsed values into fields; drawing waits for message
     * 311.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A missing status defaults to -1. Statuses -1 and -2 drop the broadcast before any
            // parsing, except a -2 for the lock command, which the lock branch reports.
            int responseStatus = intent.getIntExtra("RESPONSE_STATUS", -1);
            if (responseStatus == BMSCommandEntity.RESPONSE_DATA_ERROR || (responseStatus == BMSCommandEntity.RESPONSE_TIMEOUT && (mLockCMDEntity == null || !action.equals(mLockCMDEntity.getCmdAction())))) {
                return ;
            }

            // A voltage reply only replaces the cell list; it posts no message, so the new values
            // show on the next base-info update.
            if (voltageCmdEntity.getCmdAction().equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);

                try {
                    // A reply that fails to parse is dropped, and the previous list stays on
                    // screen.
                    mVoltageList = voltageCmdEntity.getVoltageList(data);
                } catch (Exception e) {
                    return ;
                }
            }  else if (baseInfoCMDEntity.getCmdAction().equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);

                try {
                    baseInfoCMDEntity.formatParams(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    return ;
                }

                // These fields are read by updateTravelData and calUseTime; updateUi reads most
                // other values straight from baseInfoCMDEntity.
                mCurrent = baseInfoCMDEntity.current;
                mRSOC = baseInfoCMDEntity.RSOC;
                mTotalVoltage = baseInfoCMDEntity.totalVoltage;
                mRemaindCapacity = baseInfoCMDEntity.remaindPower;
                mProtectionStateList = baseInfoCMDEntity.protectionStateList;
                tempList = baseInfoCMDEntity.tempList;

                // arg1 1 marks the update as coming from a battery reply; the handler does not
                // check it.
                android.os.Message msg = new android.os.Message();
                msg.what = 311;
                msg.arg1 = 1;
                mHandler.sendMessage(msg);
            } else if (mLockCMDEntity != null && action.equals(mLockCMDEntity.getCmdAction())) {
                // Re-enabled before any status check, so a timeout or error still lets the user
                // try again.
                lockBtn.setEnabled(true);
                if (responseStatus == BMSCommandEntity.RESPONSE_TIMEOUT) {
                    SingleToast.makeText(mActivity, mActivity.getString(R.string.bms_response_timeout_tip), Toast.LENGTH_SHORT).show();
                    return ;
                }

                // A response status of 128 is reported as an error, and the lock state stays
                // unchanged.
                if (mLockCMDEntity.getResponseStatus() == 128) {
                    SingleToast.makeText(mActivity, mActivity.getString(R.string.bms_response_err_tip), Toast.LENGTH_SHORT).show();
                    return ;
                }
                if (mLockCMDEntity.lockCmd == BMSLockCMDEntity.lockFlag) {
                    lockState = LOCK_STATE_LOCKED;
                    // 蓝牙锁定
                    mActivity.mBmsDeviceEntity.lock();
                    setLockBtnState();
                } else {
                    // After unlocking, the button is hidden at once and then shown again after
                    // UNLOCK_SHOW_LOCK_DELAY; removing callbacks first keeps only one delayed show
                    // queued.
                    lockState = LOCK_STATE_HIDE;
                    // 蓝牙解锁
                    mActivity.mBmsDeviceEntity.unLock();
                    setLockBtnState();
                    mHandler.removeCallbacks(delayShowLockRunnable);
                    lockState = LOCK_STATE_WAIT_SHOW;
                    // delay show unlock state
                    mHandler.postDelayed(delayShowLockRunnable, UNLOCK_SHOW_LOCK_DELAY);
                }
            }
        }
    };

    /**
     * Each fix sets the speed, adds the step distance to both trip counters and posts message 311
     * with arg1 2.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            double curSpeed = location.getSpeed();
            // getSpeed gives metres per second, and × 3.6 turns it into km/h, for example 5 m/s
            // becomes 18 km/h.
            mSpeed = ((float)(curSpeed* 3.6f));
            // On the first fix the previous point is a copy of the current one, so the first step
            // adds 0 m.
            if (preLocation == null) {
                preLocation = new Location(location);
            }
            mLocation = location;
            // 运动距离，单位为米
            float[] result = new float[1];
            Location.distanceBetween(preLocation.getLatitude(), preLocation.getLongitude(), mLocation.getLatitude(), mLocation.getLongitude(), result);
            mMoveDistance = result[0];
            // 更新上一个位置信息点
            preLocation = new Location(mLocation);
            totalMoveMile += mMoveDistance;
            curMoveMile += mMoveDistance;
            android.os.Message msg = new android.os.Message();
            msg.what = 311;
            msg.arg1 = 2;
            mHandler.sendMessage(msg);
        }

        // Only logs provider status, plus a toast when the provider is out of service; fixes are
        // not stopped.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status)
            {
                case LocationProvider.AVAILABLE:
                    Log.i(TAG, "当前GPS状态为可见状态");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.i(TAG, "当前GPS状态为服务区外状态");
                    Toast.makeText(mActivity, "GPS 不在服务区", Toast.LENGTH_SHORT).show();
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.i(TAG, "当前GPS状态为暂停服务状态");
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Registered next to locationListener in gpsListener and removed with it in onPause.
     */
    GpsStatus.Listener listener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.i(TAG, "第一次定位");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // getGpsStatus needs the fine location permission, so the event is ignored
                    // without it.
                    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    //获取当前状态
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    //获取卫星颗数的默认最大值
                    int maxSatellites = gpsStatus.getMaxSatellites();
                    //创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                    int count = 0;

                    while (iters.hasNext() && count <= maxSatellites) {
                        count++;
                        iters.next();
                    }
                    break;
            }
        }
    };

    /**
     * Taps on the current value, voltage range and info buttons open other fragments through the
     * activity, adding them to its back stack.
     */
    @Override
    public void onClick(View v) {
        Fragment fg;
        switch (v.getId()) {
            case R.id.currentTxt:
                mActivity.goToFragment(FragmentCurrentChart.newInstance(null, null), true);
                break;
            case R.id.lockBtn:
                // A pack with no lock entity gets an unsupported-device toast, and no command is
                // sent.
                if (mLockCMDEntity == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.unsupport_device_tip), Toast.LENGTH_SHORT).show();
                    return ;
                }
                // The button toggles: a locked pack gets an unlock command and any other state a
                // lock command, both with the password stored for this device address.
                if (lockState == LOCK_STATE_LOCKED) {
                    mLockCMDEntity.setUnlock(ConfigUtil.getLockPasswd(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()));
                    mActivity.mBluetoothLeService.send(mLockCMDEntity);
                } else {
                    mLockCMDEntity.setLock(ConfigUtil.getLockPasswd(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()));
                    mActivity.mBluetoothLeService.send(mLockCMDEntity);
                }
                // Disabled until the lock reply arrives, so a second tap cannot send another
                // command while one is pending.
                lockBtn.setEnabled(false);
                break;
            case R.id.cab_left_button:
                mActivity.menuToggle();
                break;
            case R.id.upBtn:
                // The detail view with trip mileage, travel time and average speed opens as a
                // bottom popup; downBtn inside it dismisses it.
                mPopupWindow.setContentView(mDetailParamsView);
                mPopupWindow.showAtLocation(mFragView, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.downBtn:
                mPopupWindow.dismiss();
                break;
            case R.id.batteryInfoBtn:
                fg = FragmentBatteryCheck.newInstance(null,null);
                mActivity.goToFragment(fg, true);
                break;
            case R.id.batteryProtectionDetailBtn:
                fg = FragmentProtectionTimeLine.newInstance(null,null);
                mActivity.goToFragment(fg, true);
                break;
            // Asks the voltage list fragment to show its action bar before opening it.
            case R.id.itemVoltageRange:
                fg = FragmentBatteryVoltageList2.newInstance(null,null);
                ((FragmentBatteryVoltageList2)fg).setShowActionBar(true);
                mActivity.goToFragment(fg, true);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the saved GPS choice; with no choice yet a dialog asks, and the answer is saved so
     * later resumes do not ask again.
     */
    private void initGps() {
        isOpenGps = ConfigUtil.getOpenGps(mActivity);
        if (isOpenGps == -1) {
            new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.is_enable_gps)
                    .setPositiveButton(R.string.open,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ConfigUtil.setOpenGps(mActivity, 1);
                                    // Only the positive answer sets the field in memory; after a
                                    // negative answer it stays -1 until the next initGps reads 0
                                    // from settings.
                                    isOpenGps = 1;
                                    gpsListener();
                                }
                            }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConfigUtil.setOpenGps(mActivity, 0);
                }
            }).create().show();
        } else if (isOpenGps == 1) {
            gpsListener();
        }
    }

    /**
     * Registers location and GPS status listeners, but only with a location permission and with
     * the GPS provider on.
     */
    private void gpsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                // The request is answered later; the fragment resumes after it, and onResume
                // calls this again.
                return;
            }
        }
        lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the system location settings open instead, and no listener is added this
        // time; the next resume comes back here through initGps.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 0);
        } else {
            // enabledOnly is true, so only a provider that is currently enabled can be chosen.
            bestProvider = lm.getBestProvider(getCriteria(), true);
            // 绑定监听，有4个参数
            // 参数1，设备：有GPS_PROVIDER和NETWORK_PROVIDER两种
            // 参数2，位置信息更新周期，单位毫秒
            // 参数3，位置变化最小距离：当位置距离变化超过此值时，将更新位置信息
            // 参数4，监听
            // 1秒更新一次，或最小位移变化超过1米更新一次；
            lm.requestLocationUpdates(bestProvider, 1000, 1, locationListener);
            lm.addGpsStatusListener(listener);
        }
    }

    /**
     * Also used by getSpeed to read the last known location.
     */
    private String bestProvider;
    /**
     * 返回查询条件
     * @return
     */
    private Criteria getCriteria(){
        // Asks for fine accuracy, speed, no cost and high power, with bearing and altitude not
        // needed.
        Criteria criteria=new Criteria();
        // 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则较为精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_FINE);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_FINE);
        criteria.setBearingAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否要求速度
        criteria.setSpeedRequired(true);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        // 设置是否需要方位信息
        criteria.setBearingRequired(false);
        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        return criteria;
    }

    /**
     * Redraws every value from the latest fields; it is called only from message 311.
     */
    private synchronized void updateUi() {
        // Power is |voltage × current| cut to whole watts, for example 52.4 V × -10.0 A gives 524.
        int power = (int)Math.abs(baseInfoCMDEntity.totalVoltage * baseInfoCMDEntity.current);

        // tempView shows the total voltage to one decimal place.
        tempView.setText(CommonUtil.formatFloat(baseInfoCMDEntity.totalVoltage, 1));
        // Speed mode: the gauge needle follows GPS speed, and the side values are current and
        // remaining mileage.
        if (dashboarType == 0) {
            // While moving, the speed is refreshed from the last known fix.
            if (mSpeed > 0) {
                getSpeed();
            }
            int rotateDegrees = 0;
            // Stopping while the button is hidden starts the STOP_SHOW_LOCK_DELAY countdown before
            // the lock button shows.
            if (mSpeed == 0 && lockState == LOCK_STATE_HIDE) {
                lockState = LOCK_STATE_WAIT_SHOW;
                mHandler.removeCallbacks(delayShowLockRunnable);
                mHandler.postDelayed(delayShowLockRunnable, STOP_SHOW_LOCK_DELAY);
                setLockBtnState();
                rotateDegrees = 0;
            } else if (moveState == MOVE_STATE_START) {
                // The needle is a percent of the configured maximum: 30 km/h with a maximum of 60
                // gives round(30 / 60 × 100) = 50.
                rotateDegrees = Math.round(mSpeed / gaugeMaxSpeed * 100);
                lockState = LOCK_STATE_HIDE;
                setLockBtnState();
            } else {
                // Neither stopped nor moving: the needle and the shown speed go to 0.
                rotateDegrees = 0;
                mSpeed = 0;
            }
            gaugeView.setUpdateInfo(rotateDegrees, mRSOC, CommonUtil.formatFloat(mSpeed, 1), "km/h");

            currentView.setText(CommonUtil.formatFloat(mCurrent, 1));
            remaindMileView.setText(CommonUtil.formatFloat(mRemaindMile, 1));
            mRemaindMileTitle.setText(R.string.remaind_mile);
            mCurrentTitle.setText(R.string.current_and_unit);
        } else {
            // Current mode: the needle follows current, and the side values are total voltage and
            // power.
            int rotateDegrees = 0;
            if (mCurrent == 0 && lockState == LOCK_STATE_HIDE) {
                lockState = LOCK_STATE_WAIT_SHOW;
                mHandler.removeCallbacks(delayShowLockRunnable);
                mHandler.postDelayed(delayShowLockRunnable, STOP_SHOW_LOCK_DELAY);
                setLockBtnState();
            } else {
                // The same maximum scales current, for example -15 A with a maximum of 60 gives
                // -25.
                rotateDegrees = Math.round(mCurrent / gaugeMaxSpeed * 100);
                lockState = LOCK_STATE_HIDE;
                setLockBtnState();
            }
            gaugeView.setUpdateInfo(rotateDegrees, mRSOC, CommonUtil.formatFloat(mCurrent, 1), "A");

            currentView.setText(CommonUtil.formatFloat(mTotalVoltage, 1));
            remaindMileView.setText(Integer.toString(power));
            mRemaindMileTitle.setText(mActivity.getString(R.string.power) + "(w)");
            mCurrentTitle.setText(mActivity.getString(R.string.total_voltage) + "(v)");
        }
        // Trip values are stored in metres, so 12345 m shows as 12.3km.
        totalMileTxt.setText(CommonUtil.formatFloat(totalMoveMile / 1000.0f, 1) + "km");
        curMileTxt.setText(CommonUtil.formatFloat(curMoveMile / 1000.0f, 1) + "km");
        curTravelTime.setText(formatTravelTime());
        avgSpeedTxt.setText(calAvgSpeed() + "km/h");
        mTotalVoltageView.setText(CommonUtil.formatFloat(baseInfoCMDEntity.totalVoltage, 2) + "v");
        mRemaindPower.setText(CommonUtil.formatFloat(baseInfoCMDEntity.remaindPower, 2) + "AH");
        mPowerView.setText(Integer.toString(power) + "w");
        String chargeState = mActivity.getString(baseInfoCMDEntity.chargeSwithOnOff ? R.string.on : R.string.off);
        String dischargeState = mActivity.getString(baseInfoCMDEntity.outputSwitchOnOff ? R.string.on : R.string.off);
        mChargeStateView.setText(mActivity.getString(R.string.charge) + ":" + chargeState);
        mDischargeStateView.setText(mActivity.getString(R.string.discharge) + ":" + dischargeState);

        // Remaining time and the protection label are recomputed on each redraw.
        calUseTime();
        setProtectionState();

        // -1 means unset; the min test takes the first cell, and because the max test uses > it
        // relies on cell voltages above -1.
        minVoltage = -1;
        maxVoltage = -1;
        if (mVoltageList != null && mVoltageList.size() > 0) {
            for (VoltageDataStruct item : mVoltageList) {
                if (minVoltage == -1 || item.voltage < minVoltage) {
                    minVoltage = item.voltage;
                }
                if (item.voltage > maxVoltage) {
                    maxVoltage = item.voltage;
                }
            }
            // Cells of 3.30, 3.35 and 3.32 V show 3.30v~3.35v with a difference of 0.050V; with an
            // empty list both views keep their old text.
            mVoltageRangeView.setText(CommonUtil.formatFloat(minVoltage, 2) + "v~" + CommonUtil.formatFloat(maxVoltage, 2) + "v");
            mVoltageDiffView.setText(CommonUtil.formatFloat((maxVoltage - minVoltage), 3) + "V");
        }
    }

    /**
     * Overwrites the speed from the last known location of bestProvider; a permission request is
     * raised if neither location permission is granted, but the read still follows.
     */
    private void getSpeed() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
        }

        Location location = lm.getLastKnownLocation(bestProvider);
        // Without a last known fix, the speed from the location listener stays.
        if (location != null) {
            // Converted from m/s to km/h in the same way as in locationListener.
            mSpeed = location.getSpeed() * 3.6f;
        }
    }

    /**
     * Runs on the thread started in onCreateView; it reads the 100 newest records with a nonzero
     * distance, newest id first.
     */
    private void getKmPowerUse() {
        List<MileRSOC> listFromDb = mMileRSOCDao.queryBuilder().where(MileRSOCDao.Properties.Mile.notEq(0)).orderDesc(MileRSOCDao.Properties.Id).limit(100).list();
        for (MileRSOC item : listFromDb) {
            // Each record pairs a distance in metres with the capacity used over it.
            mRealTimeRemaindMile.insertData(item.getMile(), item.getUsePower());
        }
        // Computes the per-distance rate from the records just inserted.
        mRealTimeRemaindMile.calKmPowerUse();
    }

    /**
     * Keeps the moving state, resets a trip after a long stop and takes a consumption sample every
     * ten loop passes.
     */
    private void updateTravelData() {
        // Moving needs both a nonzero current and a positive speed; the first such update starts
        // the trip clock.
        if (mCurrent != 0 && mSpeed > 0) {
            if (moveStartTime == 0) {
                moveStartTime = System.currentTimeMillis();
            }
            moveState = MOVE_STATE_START;
            movePauseTime = 0;
        } else if (mCurrent == 0 && mSpeed == 0) {
            // Stopped needs zero current and zero speed; the first such update records and saves
            // the pause time. A mix such as current with no speed leaves moveState unchanged.
            moveState = MOVE_STATE_Stop;
            if (movePauseTime == 0) {
                movePauseTime = System.currentTimeMillis();
                ConfigUtil.setMovePauseTime(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(),movePauseTime);
            }
        }
        // A pause of 180000 ms or more clears the trip distance and both times and saves them, so
        // the next motion starts a new trip.
        if (movePauseTime > 0) {
            long moveCostTime = System.currentTimeMillis() - movePauseTime;
            if (moveCostTime >= MOVE_TIME_INTERVAL) {
                curMoveMile = 0;
                moveStartTime = 0;
                movePauseTime = 0;
                ConfigUtil.setCurMoveMile(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(),curMoveMile);
                ConfigUtil.setStartMoveTime(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(),moveStartTime);
                ConfigUtil.setMovePauseTime(mActivity,mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(),movePauseTime);
            }
        }

        //每10秒判断一下
        if (timerCount >= 10 || isInitDatas == false) {
            // The sample covers the distance since the last sample; after a resume preMoveMile is
            // 0, so a restored trip of 5000 m gives 5000 and is rejected by the 350 m check below.
            float tmpMoveDistance = curMoveMile - preMoveMile;
            float usePower = 0;
            // Only a drop in remaining capacity counts as use; a rise while charging gives 0, and
            // because preRemaidCapacity starts at 0 the first sample also gives 0.
            if (preRemaidCapacity > mRemaindCapacity) {
                usePower = preRemaidCapacity - mRemaindCapacity;
            }
            // The time-based sample is added whether or not the vehicle moved, which keeps
            // timePowerUse current for calUseTime.
            mRealTimeRemaindMile.insertTimeData(REMAIND_MILE_UPDATE_TIME, usePower);
            preRemaidCapacity = mRemaindCapacity;
            preMoveMile = curMoveMile;
            timerCount = 0;

            // For example, 1200 m now and 1050 m at the last sample give 150 m, which is recorded
            // if moveState is MOVE_STATE_START.
            if (tmpMoveDistance > 0 && tmpMoveDistance < 350) {// 10秒内移动距离不小于350米视为异常数据
                // 只在车动的时候记录
                if (moveState == MOVE_STATE_START) {
                    // 插入数据，缓存数据处理
                    mRealTimeRemaindMile.insertDataAndCal(tmpMoveDistance, usePower);
                    // The use is copied into a final local for the task; the trip fields are read
                    // when the task runs, not when it is submitted.
                    final float tmpUsePower = usePower;
                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            ConfigUtil.setTotalMile(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), totalMoveMile);
                            ConfigUtil.setCurMoveMile(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), curMoveMile);
                            ConfigUtil.setStartMoveTime(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), moveStartTime);
                            ConfigUtil.setMovePauseTime(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), movePauseTime);
                            final MileRSOC mileRSOC = new MileRSOC();
                            mileRSOC.setMile(tmpMoveDistance);
                            mileRSOC.setUsePower(tmpUsePower);
                            mileRSOC.setCreateTime(System.currentTimeMillis());
                            mMileRSOCDao.insert(mileRSOC);
                        }
                    };
                    // The settings writes and the database insert run on the single worker thread,
                    // off the UI thread.
                    singleThreadExecutor.submit(task);
                }
            }
            // Remaining mileage is recomputed at every sample, moving or not, from the remaining
            // capacity.
            mRemaindMile = mRealTimeRemaindMile.getRemaindKM(mRemaindCapacity, offsetRSOC);
            isInitDatas = true;
        }
    }

    /**
     * Positive current is charging and shows the time to full; otherwise the time left at the
     * current use rate is shown.
     */
    private void calUseTime() {
        if (mCurrent > 0) {// 充电
            // For example, 20 nominal, 15 remaining and 5 A give (20 − 15) / 5 = 1.0 for the
            // formatter.
            float timeRemaindCharge = (baseInfoCMDEntity.nominalPower - baseInfoCMDEntity.remaindPower)
                    / Math.abs(mCurrent);
            // 当前充电时间
            mRemaindTimeView.setText(
                    TimeUtil.formatTimeHourMin(timeRemaindCharge));
            // 剩余充电时间
            mRemaindTimeTitle.setText(R.string.remaind_charge_time);
        } else {// 放电 或 没有拔插充电器或没有拔插负载
            // With no use rate yet, timePowerUse is 0, and both views keep their previous text.
            if (mCurrent <= 0 && mRealTimeRemaindMile.timePowerUse > 0) {
                // 剩余可用时间
                mRemaindTimeTitle.setText(R.string.remaind_time);
                // For example, 15 remaining at a rate of 3 gives 5.0.
                float remaindtime = (float) (baseInfoCMDEntity.remaindPower / mRealTimeRemaindMile.timePowerUse);
                mRemaindTimeView.setText(TimeUtil.formatTimeHourMin(remaindtime));
            }
        }
    }

    /**
     * Shows the first active protection in list order, so earlier entries take priority, or the
     * none string when none is active.
     */
    private void setProtectionState() {
        if (baseInfoCMDEntity == null || baseInfoCMDEntity.protectionStateList == null) {
            return ;
        }

        for (int i = 0; i < baseInfoCMDEntity.protectionStateList.size(); i++) {
            boolean val = (Boolean) baseInfoCMDEntity.protectionStateList.get(i).val;
            if (val) {
                // The key of each entry holds a string resource id, passed straight to setText.
                mProtectionView.setText(((Integer) baseInfoCMDEntity.protectionStateList.get(i).key).intValue());
                return ;
            }
        }

        mProtectionView.setText(R.string.none);
    }

    /**
     * SHOW and LOCKED show the button with the unlock or lock image and hide the gauge arc text;
     * HIDE and WAIT_SHOW hide the button and show the arc text.
     */
    private void setLockBtnState() {
        if (lockState == LOCK_STATE_SHOW) {
            lockBtn.setBackgroundResource(R.drawable.unlock);
            lockBtn.setTag(lockState);
            lockBtn.setVisibility(View.VISIBLE);
            gaugeView.setArcTextHide();
        } else if (lockState == LOCK_STATE_LOCKED) {
            lockBtn.setBackgroundResource(R.drawable.lock);
            lockBtn.setTag(lockState);
            lockBtn.setVisibility(View.VISIBLE);
            gaugeView.setArcTextHide();
        } else {
            lockBtn.setVisibility(View.GONE);
            gaugeView.setArcTextShow();
        }
    }

    /**
     * Only promotes WAIT_SHOW to SHOW; if motion set HIDE or a lock set LOCKED during the delay,
     * the run changes nothing.
     */
    private Runnable delayShowLockRunnable = new Runnable() {
        @Override
        public void run() {
            if (lockState == LOCK_STATE_WAIT_SHOW) {
                lockState = LOCK_STATE_SHOW;
                setLockBtnState();
            }
        }
    };

    /**
     * Gives elapsed time since the trip start as hours and minutes, dropping the hours when there
     * are none.
     */
    private String formatTravelTime() {
        if (moveStartTime == 0) {
            return "0" + mActivity.getString(R.string.time_minute);
        }
        long timeNow = System.currentTimeMillis();
        // For example, 3725 s gives 1 hour and 2 minutes, since 3725 / 3600 = 1 and 125 / 60 = 2.
        int totalSeconds = (int)(timeNow - moveStartTime) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds % 3600 / 60;
        if (hours == 0) {
            return minutes + mActivity.getString(R.string.time_minute);
        }
        return hours + mActivity.getString(R.string.time_hour) + minutes + mActivity.getString(R.string.time_minute);
    }

    /**
     * Average speed is trip metres over trip seconds, × 3.6 for km/h.
     */
    private String calAvgSpeed() {
        if (moveStartTime == 0) {
            return "0";
        }
        long timeNow = System.currentTimeMillis();
        // For example, 1500 m over 300 s gives 5 m/s, shown as 18.0.
        float avg = curMoveMile / ((timeNow - moveStartTime) / 1000.0f) * 3.6f;
        return CommonUtil.formatFloat(avg, 1);
    }

    /**
     * Writes nominal and cycle capacity through the factory-mode reply path, with the write
     * message codes.
     */
    private void capacitySetting() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.mActivity);
        dialogBuilder.setView(capacityView);
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The write codes must be set before the factory-mode command is sent, because its
                // reply is routed by factoryMsg.
                setWriteMode();
                EditText nominalPowerView = (EditText)capacityView.findViewById(R.id.nominalPower);
                capacityCMD.setWriteMode();
                capacityCMD.setContent(nominalPowerView.getText().toString());

                // 保存循环容量
                EditText cyclePowerView = (EditText)capacityView.findViewById(R.id.cyclePower);
                cycleCapacityCMD.setWriteMode();
                // A blank cycle capacity defaults to 80% of the nominal value, for example 50
                // gives 40.0; a nominal field that is not a number makes parseFloat throw.
                if (cyclePowerView.getText().toString().trim().equals("")) {
                    float defaultCyclePower = Float.parseFloat(nominalPowerView.getText().toString().trim()) * 0.8f;
                    cyclePowerView.setText(Float.toString(defaultCyclePower));
                }
                cycleCapacityCMD.setContent(cyclePowerView.getText().toString());
                // Only the factory-mode command is sent here; the two capacity commands hold the
                // content for whatever follows in the chain.
                mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setTitle(R.string.capacity_setting);
        dialogBuilder.show();
    }

    /**
     * Each response listener only forwards the flag as arg1 under the code chosen by the current
     * mode, so the handler does all the work on the UI thread.
     */
    private ICMDResponse factoryCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmdEntity, int flag) {
            android.os.Message msg = new android.os.Message();
            msg.what = factoryMsg;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * The reply to closing factory mode is ignored.
     */
    private ICMDResponse closeFactoryCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmdEntity, int flag) {
        }
    };
    
    private ICMDResponse overVoltageCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmdEntity, int flag) {
            android.os.Message msg = new android.os.Message();
            msg.what = overVoltageMsg;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    private ICMDResponse capacityCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmdEntity, int flag) {
            android.os.Message msg = new android.os.Message();
            msg.what = capacityMsg;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    private ICMDResponse cycleCapacityCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmdEntity, int flag) {
            android.os.Message msg = new android.os.Message();
            msg.what = cycleCapacityMsg;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    private ExecutorService singleThreadExecutor;
    /**
     * Set by setReadMode and setWriteMode, and read by the response listeners when a reply
     * arrives, so the mode at reply time decides the routing.
     */
    private int factoryMsg;
    private int capacityMsg;
    private int cycleCapacityMsg;
    private int overVoltageMsg;
    private View capacityView;
    /**
     * Read codes 301 to 304; 301 and 304 have handler cases.
     */
    private void setReadMode() {
        factoryMsg = 301;
        capacityMsg = 302;
        cycleCapacityMsg = 303;
        overVoltageMsg = 304;
    }

    /**
     * Write codes 401 to 403; overVoltageMsg keeps its read value of 304.
     */
    private void setWriteMode() {
        factoryMsg = 401;
        capacityMsg = 402;
        cycleCapacityMsg = 403;
    }

    private BMSBatchExecCMDEntity capacityCMD;
    private BMSBatchExecCMDEntity cycleCapacityCMD;

    /**
     * Starts from -1000 so that any parsed reading is larger; each entry's val is parsed from its
     * text form, and a non-number there throws NumberFormatException.
     */
    private float getMaxTemp() {
        float maxTemp = -1000;
        for (int i = 0; i < tempList.size(); i++) {
            float val = Float.parseFloat(tempList.get(i).val.toString());
            if (val > maxTemp) {
                maxTemp = val;
            }
        }
        return maxTemp;
    }
}
