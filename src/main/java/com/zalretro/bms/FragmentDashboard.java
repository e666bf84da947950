/*
 * Runs a live battery dashboard for a BMS pack over the activity's Bluetooth LE service and drives
 * the setup commands sent to that pack. onCreateView builds one command entity per request, each
 * with a response callback, and starts a background loop that sends a cell-voltage request and a
 * base-info request about once a second. Each callback stores its reply in fields and posts a
 * Message to mHandler. handleMessage then either refreshes gauges, text, switches and the cell
 * list, or moves a multi-step chain forward: enter factory mode, read or write capacities or
 * calibrate a temperature, then close factory mode. factoryMsg, capacityMsg and cycleCapacityMsg
 * are the shared state that decides which chain a reply continues. onResume restarts the loop and
 * may take a wake lock, onPause pauses the loop and releases the lock, and onDestroy ends the
 * loop.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.adapter.TempListAdapter;
import com.zalretro.bms.adapter.VoltageListForBoardAdapter;
import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.db.MileRSOC;
import com.zalretro.bms.db.MileRSOCDao;
import com.zalretro.bms.entity.BMSBalanceCMDEntity;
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
import com.zalretro.bms.thread.SendCMDThread;
import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.ConfigUtil;
import com.zalretro.bms.util.TimeUtil;
import com.zalretro.bms.view.GaugeView;
import com.zalretro.bms.view.ScrollGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 触摸板仪表盘
 */
public class FragmentDashboard extends Fragment implements View.OnClickListener{
    /**
     * Used as the page name for the analytics calls in onResume and onPause, and as the wake-lock
     * tag.
     */
    private final String TAG = FragmentDashboard.class.getName();
    /**
     * updateTravelData samples capacity when timerCount is a multiple of this value, which is
     * about every 20 poll rounds. The same 20 is passed as the interval length to insertTimeData.
     */
    private final int REMAIND_MILE_UPDATE_TIME = 20; //剩余时间更新，时间间隔（s）
    private final int MOVE_STATE_START = 1;
    private final int MOVE_STATE_Stop = 0;
    /**
     * onResume sets SHOW or LOCKED from the device entity. updateUi moves HIDE to WAIT_SHOW when
     * the current is zero, and delayShowLockRunnable promotes WAIT_SHOW to SHOW after
     * UNLOCK_SHOW_LOCK_DELAY.
     */
    private final int LOCK_STATE_HIDE = 0; //锁车显示状态
    private final int LOCK_STATE_WAIT_SHOW = 1; //锁车显示状态
    private final int LOCK_STATE_SHOW = 2; //锁车显示状态
    private final int LOCK_STATE_LOCKED = 3; //锁车显示状态
    /**
     * Delay in milliseconds that updateUi passes to postDelayed before delayShowLockRunnable runs.
     */
    private final int UNLOCK_SHOW_LOCK_DELAY = 10 * 1000;
    private final int STOP_SHOW_LOCK_DELAY = 10 * 1000;
    private final int MOVE_TIME_INTERVAL = 3 * 60 * 1000; //运动停止时间间隔（ms）

    /**
     * Set in onAttach. The cast there means the host activity must be a MainActivity, or attaching
     * throws ClassCastException.
     */
    private MainActivity mActivity;
    private Button lockBtn;
    private View mFragView;
    private View mDetailParamsView;
    private TextView mCurrentTitle;
    private TextView mTotalVoltageView;
    private TextView mRemaindPower;
    private TextView mPowerView;
    private Switch mChargeStateView;
    private Switch mDischargeStateView;
    private TextView mVoltageRangeTitle;
    private TextView mVoltageRangeView;
    private TextView mVoltageDiffTitle;
    private TextView mVoltageDiffView;
    private Button btnOpenBalance;
    private Button btnCloseBalance;
    private TextView mRemaindTimeTitle;
    private TextView mRemaindTimeView;
    private TextView mRemaindMileTitle;
    private GaugeView gaugeView;
    private TextView currentView;
    private TextView tempView;
    private RelativeLayout tempBarView;
    private TextView remaindMileView;
    private TextView totalMileTxt;
    private TextView avgSpeedTxt;
    private TextView curMileTxt;
    private TextView curTravelTime;
    private ImageButton menuBtn;
    private ImageButton batteryInfoBtn;
    private ImageButton protectionDetailBtn;
    private ImageButton upBtn;
    private ImageButton downBtn;
    private TextView mBalanceStateView;
    private TextView mProtectionView;
    private LinearLayout mItemVoltageRange;
    private VoltageListForBoardAdapter mVoltageListAdapter;
    /**
     * Held only between onResume and onPause, and only when the board-sleep setting is off.
     * onPause releases it and sets it back to null.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Starts empty so the adapter and the min/max loop in updateUi have a list before the first
     * reply. voltageCMDResponse replaces the whole reference with the list from each voltage
     * reply.
     */
    private ArrayList<VoltageDataStruct> mVoltageList = new ArrayList<>();
    /**
     * Copied from the latest base-info reply. updateUi shows getMaxTemp only when this list is
     * non-null and non-empty.
     */
    private ArrayList<KeyValEntity> tempList;
    private ArrayList<KeyValEntity> mProtectionStateList;

    //设备基本信息
    private float mCurrent;
    private int mRSOC;
    private float mRemaindCapacity;
    private float mTotalVoltage;
    private float mTemp;
    private float mSpeed;
    private float mMoveDistance;
    /**
     * Per-cell balancing flags from the base-info reply. Case 311 copies them into mVoltageList by
     * index.
     */
    private boolean[] balanceStates;
    /**
     * Recomputed on every updateUi call, with -1 meaning no cell has been seen yet.
     */
    private float minVoltage, maxVoltage;
    private LinearLayout balanceContainer;

    /**
     * Incremented by the poll thread once per round. updateTravelData reads it on the main thread
     * to decide when to sample.
     */
    private int timerCount; //定时器计数
    private SendCMDThread sendThread;
    private ExecutorService singleThreadExecutor;
    /**
     * Replaced by the reply object on every base-info callback. The loop keeps sending whatever
     * object this field holds at the time.
     */
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSBatchExecCMDEntity capacityCMD;
    private BMSBatchExecCMDEntity cycleCapacityCMD;
    private BMSBatteryVoltageCMDEntity voltageCmdEntity;
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    private BMSBalanceCMDEntity balanceCMDEntity;
    /**
     * Rebuilt on each calibration button press, with the command code of that sensor. Case 310
     * sends it once factory mode has answered.
     */
    private BMSBatchExecCMDEntity adjustCmdEntity;
    /**
     * Stays null when building BMSLockOldCMDEntity throws. Every lock path checks this field
     * first.
     */
    private BMSLockCMDEntity mLockCMDEntity;
    /**
     * These converters are shared by the two capacity commands, and the temperature converter by
     * every calibration command.
     */
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
    private ParamFormat.TenMill2NormalUnitSwitch tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch();
    private ParamFormat.Temp2NormalUnitSwitch tempUnit = new ParamFormat.Temp2NormalUnitSwitch();

    /**
     * factoryMsg, capacityMsg and cycleCapacityMsg hold what-codes. setReadMode, setWriteMode and
     * setAdjustTemp set them, and the response callbacks copy them into Message.what, so one set
     * of entities serves both the read chain and the write chain.
     */
    private int factoryMsg; //厂商模式响应消息
    private int capacityMsg; //额定容量
    private int cycleCapacityMsg; //循环容量
    /**
     * Inflated once and reused. capacitySetting shows it as the dialog body, and cases 302 and 303
     * write the values read back into its fields.
     */
    private View capacityView;
    private PopupWindow mPopupWindow;
    /**
     * Created in initHandler with the no-argument Handler constructor during onCreateView. It is
     * therefore bound to the main thread's looper, and handleMessage runs there.
     */
    private Handler mHandler;
    private LocationManager lm; //定位管理
    private String bestProvider;
    private Location preLocation; //上一次定位
    private Location mLocation; //当前定位
    private long preGpsTime = 0; //上一次的gps时间
    private double preLongitude = 0; //上一次经度
    private double preAltitude = 0; //上一次海拔
    private long dischargeStartTime; //放电开始的时间
    /**
     * Starts at 0, so the first sample after the fragment is created finds no drop and records no
     * use.
     */
    private float preRemaidCapacity = 0; //从上次记录的剩余容量
    private float mRemaindMile; //计算剩余里程 (单位：km)
    private float mCurSpeed; //当前速度 km/h
    private boolean isShowSpeed = false; //是否显示速度
    private float curMoveMile = 0; //当前移动的距离
    private float totalMoveMile = 0; //总累计移动距离
    private float preMoveMile = 0; //上一次在此辆单车上累计的总里程
    /**
     * Read from configuration in onCreateView. updateUi divides by it to get the gauge value.
     */
    private int gaugeMaxSpeed; //gauge表的最大刻度
    private MileRSOCDao mMileRSOCDao;
    /**
     * Carries timePowerUse, the consumption per sample interval. onResume restores it per device
     * address, and updateTravelData stores it again after each sample.
     */
    private RealTimeCalRemaindMile mRealTimeRemaindMile;
    /**
     * Reset in onResume, so the first updateTravelData after a resume samples at once instead of
     * waiting for a multiple of 20.
     */
    private boolean isInitDatas = false; //是否初始加载
    private long moveStartTime; //运动开始时间(ms)
    private long movePauseTime; //停止开始时间(ms)
    private float moveState = 0;
    private float offsetRSOC = 0; //RSOC偏移

    private int lockState = 0; //锁车显示状态
    private int isOpenGps = -1; //是否打开过GPS
    private int dashboarType = 1; //默认仪表盘类型
    /**
     * Cell over- and under-voltage limits, read per device address in onCreateView and handed to
     * the voltage list adapter on every refresh.
     */
    private float overVol = 0, underVol = 0; //过放上下限电压

    public FragmentDashboard() {
        super();
    }


    /**
     * Keeps the host activity for all later calls. The service, the device entity and navigation
     * are all reached through it.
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
     * Builds and wires every command entity before the connection check, so these fields exist
     * even when no view is returned. The views, the lock command, the poll thread and the handler
     * are set up only when the service reports a connected state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragView = inflater.inflate(R.layout.frag_dashboard, container, false);
        capacityView = inflater.inflate(R.layout.dialog_capacity_setting, container, false);
        mDetailParamsView = inflater.inflate(R.layout.dashboard_more_info, null);
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        voltageCmdEntity = new BMSBatteryVoltageCMDEntity(); //电池各电压
        voltageCmdEntity.setCmdResponse(voltageCMDResponse);
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity(); //获取电池信息
        baseInfoCMDEntity.setCmdResponse(baseinfoCMDResponse);
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity(); //进入厂商模式
        factoryModeCMDEntity.setCmdResponse(factoryCMDResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity(); //关闭厂商模式
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryCMDResponse);
        // Both capacity commands read a two-byte value, pass it through the ten-milli converter
        // and label it "AH". Their read or write mode is switched per chain step.
        capacityCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.FCCCapacity, mActivity.getString(R.string.nominal_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        capacityCMD.setCmdResponse(capacityCMDResponse);
        cycleCapacityCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CycleCapacity, mActivity.getString(R.string.cycle_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        cycleCapacityCMD.setCmdResponse(cycleCapacityCMDResponse);
        balanceCMDEntity = new BMSBalanceCMDEntity(); //均衡状态

        // Starting in read mode means case 316 shows or hides the balance container based on the
        // first balance reply. The open and close buttons later switch the entity to write mode.
        balanceCMDEntity.setReadMode();
        balanceCMDEntity.setCmdResponse(balanceCMDResponse);
        // Without a service, or without a connected state, the host is asked to connect and the
        // fragment returns no view. The poll thread and mHandler are then not created on this
        // pass.
        if (mActivity.mBluetoothLeService == null || mActivity.mBluetoothLeService.getConnectedState() != BluetoothProfile.STATE_CONNECTED) {
            mActivity.goToConnect();
            return null;
        }
        // If building the lock command throws NullPointerException, mLockCMDEntity stays null, and
        // lockBtn and both switches then show the "unsupported device" toast instead of sending.
        try {
            mLockCMDEntity = new BMSLockOldCMDEntity();
            mLockCMDEntity.setCmdResponse(lockCMDResponse);
        } catch (NullPointerException ex) {
            // 创建失败时不支持锁车
        }

        currentView = (TextView) mFragView.findViewById(R.id.currentTxt);
        currentView.setOnClickListener(this);

        tempView = (TextView)mFragView.findViewById(R.id.tempTxt);
        remaindMileView = (TextView)mFragView.findViewById(R.id.remaindMile);
        gaugeView = (GaugeView)mFragView.findViewById(R.id.gaugeView);
        totalMileTxt = (TextView)mDetailParamsView.findViewById(R.id.totalMileTxt);
        curMileTxt = (TextView)mDetailParamsView.findViewById(R.id.curMileTxt);
        curTravelTime = (TextView)mDetailParamsView.findViewById(R.id.curTravelTime);
        avgSpeedTxt = (TextView)mDetailParamsView.findViewById(R.id.avgSpeedTxt);

        mBalanceStateView = (TextView)mFragView.findViewById(R.id.balanceState);
        balanceContainer = (LinearLayout)mFragView.findViewById(R.id.balanceContainer);
        mVoltageRangeView = (TextView)mFragView.findViewById(R.id.voltageRange);
        mRemaindPower = (TextView)mFragView.findViewById(R.id.remaindPower);
        mPowerView = (TextView)mFragView.findViewById(R.id.power);
        mChargeStateView = (Switch)mFragView.findViewById(R.id.chargeSwitch);
        mChargeStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLockCMDEntity == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.unsupport_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The switch has already toggled when onClick runs, so the negated checked state
                // goes out as the charge flag. The discharge flag is derived the same way from the
                // other switch, and the pack's reply later resets both switches in updateUi.
                boolean isCharge = !((Switch) v).isChecked();
                mLockCMDEntity.setLockState(ConfigUtil.getLockPasswd(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress())
                        , !mDischargeStateView.isChecked(), isCharge);
                mActivity.mBluetoothLeService.send(mLockCMDEntity);
            }
        });
        mDischargeStateView = (Switch)mFragView.findViewById(R.id.dischargeSwitch);
        mDischargeStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLockCMDEntity == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.unsupport_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Mirrors the charge switch handler: the output flag is the negation of this
                // switch's new state, and the charge flag is the negation of the other switch.
                boolean isOut = !((Switch) v).isChecked();
                mLockCMDEntity.setLockState(ConfigUtil.getLockPasswd(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress())
                        , isOut, !mChargeStateView.isChecked());
                mActivity.mBluetoothLeService.send(mLockCMDEntity);
            }
        });
        mVoltageDiffView = (TextView)mFragView.findViewById(R.id.voltageDiff);
        btnOpenBalance = (Button)mFragView.findViewById(R.id.openBalance);
        btnOpenBalance.setOnClickListener(this);
        btnCloseBalance = (Button)mFragView.findViewById(R.id.closeBalance);
        btnCloseBalance.setOnClickListener(this);
        mProtectionView = (TextView)mFragView.findViewById(R.id.protectionState);
        mRemaindMileTitle = (TextView)mFragView.findViewById(R.id.remaindMileTitle);
        mCurrentTitle = (TextView)mFragView.findViewById(R.id.currentTitle);

        mItemVoltageRange = (LinearLayout)mFragView.findViewById(R.id.itemVoltageRange);
        mItemVoltageRange.setOnClickListener(this);
        menuBtn = (ImageButton)mFragView.findViewById(R.id.cab_left_button);
        menuBtn.setOnClickListener(this);
        lockBtn = (Button)mFragView.findViewById(R.id.lockBtn);
        lockBtn.setOnClickListener(this);
        // Set again in onResume from the device's locked state. Here it only gives the first value
        // before resume runs.
        lockState = LOCK_STATE_SHOW;

        upBtn = (ImageButton)mFragView.findViewById(R.id.upBtn);
        upBtn.setOnClickListener(this);
        downBtn = (ImageButton)mDetailParamsView.findViewById(R.id.downBtn);
        downBtn.setOnClickListener(this);
        batteryInfoBtn = (ImageButton)mFragView.findViewById(R.id.batteryInfoBtn);
        batteryInfoBtn.setOnClickListener(this);
        protectionDetailBtn = (ImageButton)mFragView.findViewById(R.id.batteryProtectionDetailBtn);
        protectionDetailBtn.setOnClickListener(this);
        tempBarView = (RelativeLayout)mFragView.findViewById(R.id.tempBar);
        tempBarView.setOnClickListener(this);
        // Holds the mVoltageList reference as it was at creation. Case 311 passes each newer list
        // to the adapter through setDatas.
        mVoltageListAdapter = new VoltageListForBoardAdapter(mActivity, mVoltageList);
        mPopupWindow = new PopupWindow(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景目的点击外部是可以关闭的，同事可以捕获返回键
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // The limits are stored per device, keyed by the connected device's address.
        overVol = ConfigUtil.getCellOV(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
        underVol = ConfigUtil.getCellUV(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());

        mMileRSOCDao = MainDbHelper.getDaoSession().getMileRSOCDao();
        gaugeMaxSpeed = ConfigUtil.getMaxSpeed(mActivity);
        mRealTimeRemaindMile = new RealTimeCalRemaindMile();
        // The null check means a view that is recreated on the same fragment instance keeps the
        // existing poll thread instead of starting a second one.
        if (sendThread == null) {
            sendThread = new SendCMDThread(new Runnable() {
                @Override
                public void run() {
                    // Each round polls cell voltages and then base info, then sleeps 1 s.
                    // timerCount therefore counts rounds, about one per second, and
                    // updateTravelData relies on that pace. onDestroy interrupts the thread to end
                    // the loop.
                    for (;;) {
                        sendThread.pauseThread();
                        // The voltage request goes out before base info in each round. When the
                        // base-info reply triggers a refresh, the cell list from the same round is
                        // likely already stored.
                        mActivity.mBluetoothLeService.send(voltageCmdEntity);
                        mActivity.mBluetoothLeService.send(baseInfoCMDEntity);
                        timerCount ++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            sendThread.start();
        }

        initHandler();

        return mFragView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Sends the user back to connecting when no device entity exists or the link is down.
     * Otherwise it restores per-device state and resumes the polling that onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG); //记录Tag名字
        if (mActivity.mBmsDeviceEntity == null || mActivity.mBluetoothLeService.getConnectedState() != BluetoothProfile.STATE_CONNECTED) {
            mActivity.goToConnect();
        } else {
            mActivity.hideActionBar();
            mActivity.cancelScan(); //取消扫描
            // Seeds lockState from the device entity, whose lock and unLock calls are made by case
            // 315 after a successful lock command.
            if (mActivity.mBmsDeviceEntity.isLocked()) {
                lockState = LOCK_STATE_LOCKED;
            } else {
                lockState = LOCK_STATE_SHOW;
            }
            isInitDatas = false;
            // Restores the last stored consumption rate for this device, so calUseTime can show a
            // remaining time before the first new sample.
            mRealTimeRemaindMile.timePowerUse = ConfigUtil.getPowerUse(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
            if (!ConfigUtil.getBoardSleep(mActivity)) {
                PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
                // ON_AFTER_RELEASE lets the screen stay on a little longer after onPause releases
                // it.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
                wakeLock.acquire();
            }

            // Resumes only a paused thread. On the first resume after creation the thread has not
            // been paused, so nothing changes.
            if (sendThread != null && sendThread.isPause()) {
                sendThread.onResume();
            }
            mActivity.mBluetoothLeService.startRecordBatteryInfos();
            ScrollGridView listView = (ScrollGridView)mFragView.findViewById(R.id.voltageList);
            listView.setAdapter(mVoltageListAdapter);

            // Runs the capacity dialog once per device address. The flag is saved right after the
            // dialog opens, so cancelling it does not bring it back on the next resume.
            if (!ConfigUtil.getInitDevice(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress())) {
                capacitySetting(); //设置电池容量
                ConfigUtil.setInitDevice(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), true); //设置初始化
            }
            mActivity.setManufacturer((TextView)mFragView.findViewById(R.id.cab_title));
        }
    }

    /**
     * Releases the wake lock and sets it to null, so a later onPause without a matching acquire
     * does not release it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        // The poll loop is paused instead of stopped, so onResume can continue the same thread.
        // onDestroy stops it.
        if (sendThread != null) {
            sendThread.onPause();
        }
    }

    /**
     * Interrupting the thread ends its loop at the sleep call, through the InterruptedException
     * return.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendThread != null) {
            sendThread.interrupt();
        }
    }

    /**
     * 用来处理返回来的消息
     */
    private void initHandler() {
        // Every what-code comes from a response callback. 311 is a base-info refresh; 301 to 303
        // and 401 to 403 are the capacity read and write chains; 310 and 312 are temperature
        // calibration; 315 is lock and 316 is balance. In the chain cases, arg1 is the command's
        // flag, and zero means success.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 311: //主页面显示
                        // A positive balanceState means at least some balancing is reported, so
                        // the label shows "balancing"; zero or below shows "unbalance".
                        if (baseInfoCMDEntity.balanceState > 0) {
                            mBalanceStateView.setText(R.string.balancing);
                        } else {
                            mBalanceStateView.setText(R.string.unbalance); //显示均衡
                        }

                        balanceStates = baseInfoCMDEntity.balanceStates;
                        if (null != mVoltageList && null != balanceStates && balanceStates.length > 0) {
                            // When the cell count and the flag count differ, the break leaves
                            // handleMessage before the UI refresh below. That message then updates
                            // nothing, and the screen waits for the next round.
                            if (mVoltageList.size() != balanceStates.length) {
                                break;
                            }

                            // Index i of balanceStates belongs to cell i. For example, with 4
                            // cells and flags {false, true, false, false}, only the second cell is
                            // marked as balancing.
                            for (int i = 0; i < mVoltageList.size(); i++) {
                                mVoltageList.get(i).isBalance = balanceStates[i];
                            }
                        }
                        // The handler already runs on the main thread, so this posts the refresh
                        // to the UI queue. updateUi runs after the current message finishes.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                                if (null != mVoltageList) {
                                    mVoltageListAdapter.setProtectionVoltage(overVol, underVol);
                                    mVoltageListAdapter.setDatas(mVoltageList);
                                }
                            }
                        });
                        break;
                    case 301: //读取容量时进入厂商模式
                        // Factory mode was accepted for a read. Its try counter is reset and the
                        // nominal capacity read starts; that reply comes back as capacityMsg,
                        // which is 302 in this mode.
                        if (msg.arg1 == 0) {
                            capacityCMD.setReadMode();
                            factoryModeCMDEntity.clearCmdTry(); //重置循环次数
                            mActivity.sendManufacturerCMD((TextView) mFragView.findViewById(R.id.cab_title));
                            mActivity.mBluetoothLeService.send(capacityCMD);
                        } else {
                            // A failed step is retried only while the entity's try counter allows
                            // it. When the counter runs out it is reset and the chain stops; the
                            // read steps below then also close factory mode.
                            if (factoryModeCMDEntity.cmdTryEnable()) {
                                mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                            } else {
                                factoryModeCMDEntity.clearCmdTry();
                            }
                        }
                        break;
                    case 302: //主容量
                        // A successful nominal read fills the dialog's nominal field with the
                        // value shown by capacityCMD and starts the cycle capacity read, which
                        // replies as 303.
                        if (msg.arg1 == 0) {
                            capacityCMD.clearCmdTry();
                            cycleCapacityCMD.setReadMode();
                            mActivity.mBluetoothLeService.send(cycleCapacityCMD);
                            EditText nominalPower = (EditText) capacityView.findViewById(R.id.nominalPower);
                            nominalPower.setText(capacityCMD.showVal);
                        } else {
                            if (capacityCMD.cmdTryEnable()) {
                                capacityCMD.setReadMode();
                                mActivity.mBluetoothLeService.send(capacityCMD);
                            } else {
                                capacityCMD.clearCmdTry();
                                mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                            }
                        }
                        break;
                    case 303: //循环容量
                        // A successful cycle read fills the dialog's cycle field and ends the read
                        // chain by closing factory mode.
                        if (msg.arg1 == 0) {
                            cycleCapacityCMD.clearCmdTry();
                            EditText cyclePower = (EditText) capacityView.findViewById(R.id.cyclePower);
                            cyclePower.setText(cycleCapacityCMD.showVal);
                            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        } else {
                            if (cycleCapacityCMD.cmdTryEnable()) {
                                cycleCapacityCMD.setReadMode();
                                mActivity.mBluetoothLeService.send(cycleCapacityCMD);
                            } else {
                                cycleCapacityCMD.clearCmdTry();
                                mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                            }
                        }
                        break;
                    // The write chain is 401, then 402, then 403, then close factory mode. A failed
                    // step is retried under the same try counters as the read chain.
                    case 401: //写入容量时进入厂商模式
                        // Factory mode was accepted for a write. capacityCMD already holds the
                        // text from the dialog, set in capacitySetting, and is sent in write mode.
                        if (msg.arg1 == 0) {
                            factoryModeCMDEntity.clearCmdTry();
                            capacityCMD.setWriteMode();
                            mActivity.mBluetoothLeService.send(capacityCMD);
                        } else if (factoryModeCMDEntity.cmdTryEnable()) {
                            mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                        } else {
                            factoryModeCMDEntity.clearCmdTry();
                        }
                        break;
                    case 402: //写入主容量
                        // After the nominal capacity is written, the cycle capacity is written
                        // next. Its content was also set when the dialog was confirmed.
                        if (msg.arg1 == 0) {
                            capacityCMD.clearCmdTry();
                            cycleCapacityCMD.setWriteMode();
                            mActivity.mBluetoothLeService.send(cycleCapacityCMD);
                        } else if (capacityCMD.cmdTryEnable()) {
                            capacityCMD.setWriteMode();
                            mActivity.mBluetoothLeService.send(capacityCMD);
                        } else {
                            capacityCMD.clearCmdTry();
                            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        }
                        break;
                    case 403: //写入循环容量
                        // The last write step. Success or running out of retries both end in
                        // closing factory mode.
                        if (msg.arg1 == 0) {
                            cycleCapacityCMD.clearCmdTry();
                            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        } else if (cycleCapacityCMD.cmdTryEnable()) {
                            cycleCapacityCMD.setWriteMode();
                            mActivity.mBluetoothLeService.send(cycleCapacityCMD);
                        } else {
                            cycleCapacityCMD.clearCmdTry();
                            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        }
                        break;
                    case 316: //电池均衡
                        // Success shows the balance container only for a read reply, and failure
                        // hides it only for a read reply. Write replies from the open and close
                        // buttons only toast.
                        if (msg.arg1 == 0) {
                            if (balanceCMDEntity.getMode() == BMSCommandEntity.READ_MODE) {
                                balanceContainer.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(mActivity, mActivity.getString(R.string.handle_succ), Toast.LENGTH_SHORT).show();
                        } else {
                            if (balanceCMDEntity.getMode() == BMSCommandEntity.READ_MODE) {
                                balanceContainer.setVisibility(View.GONE);
                            }
                            Toast.makeText(mActivity, mActivity.getString(R.string.handle_fail), Toast.LENGTH_SHORT).show();
                        }
                        // Factory mode is closed after every balance reply, whatever the outcome.
                        closeFactoryModeCMDEntity.setUnInit();
                        mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        break;
                    case 315: { //锁车执行命令
                        // Every reply, a timeout included, enables the lock button again. A done
                        // command also records the pack's new lock state, so the next press sends
                        // the opposite command.
                        lockBtn.setEnabled(true);
                        // The lock entity's last command decides the local state. A successful
                        // lock marks the device as locked, and any other successful command marks
                        // it unlocked, which picks the button's next action.
                        if (msg.arg1 == 0) {
                            if (mLockCMDEntity.getLockCmd() == BMSLockCMDEntity.lockFlag) {
                                mActivity.mBmsDeviceEntity.lock();
                            } else {
                                mActivity.mBmsDeviceEntity.unLock();
                            }
                            Toast.makeText(mActivity, mActivity.getString(R.string.handle_succ), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.handle_fail), Toast.LENGTH_SHORT).show();
                        }
                        closeFactoryModeCMDEntity.setUnInit();
                        mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        break;
                    }
                    case 310: //校准温度时进入厂商模式
                        // The calibration command goes out here whatever flag the factory mode
                        // reply carried.
                        mActivity.mBluetoothLeService.send(adjustCmdEntity);
                        break;
                    case 312: //温度校准结果
                        // adjustTempResponse has already sent close factory mode before posting
                        // 312. This case sends it once more after setUnInit.
                        if (msg.arg1 != 0) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.adjust_fail_tip), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.adjust_success_tip), Toast.LENGTH_SHORT).show();
                        }
                        closeFactoryModeCMDEntity.setUnInit();
                        mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                        break;
                    default:
                        break;
                }
            }
        };

    }

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        return intentFilter;
    }

    @Override
    public void onClick(View v) {
        // Each navigation case pushes a new fragment through the activity with true as the second
        // argument. The tempBar case instead builds a calibration dialog in place.
        switch (v.getId()) {
            case R.id.currentTxt:
                mActivity.goToFragment(FragmentCurrentChart.newInstance(null, null), true);
                break;
            case R.id.itemVoltageRange: {
                    FragmentBatteryVoltageList2 fragmentBatteryVoltageList = FragmentBatteryVoltageList2.newInstance(null, null);
                    fragmentBatteryVoltageList.setShowActionBar(true);
                    mActivity.goToFragment(fragmentBatteryVoltageList, true);
                }
                break;
            case R.id.cab_left_button:
                mActivity.menuToggle();
                break;
            case R.id.lockBtn:
                if (mLockCMDEntity == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.unsupport_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A device reported as locked at connect, or locked since by this button, gets
                // the unlock command; any other state locks. The button is disabled as soon as
                // the command is sent, until its reply arrives.
                if (mActivity.mBmsDeviceEntity.isLocked()) {
                    mLockCMDEntity.setUnlock(ConfigUtil.getLockPasswd(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()));
                    mActivity.mBluetoothLeService.send(mLockCMDEntity);
                } else {
                    //锁车
                    mLockCMDEntity.setLock(ConfigUtil.getLockPasswd(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress()));

                    mActivity.mBluetoothLeService.send(mLockCMDEntity);
                }
                lockBtn.setEnabled(false);
                break;
            case R.id.batteryInfoBtn:
                FragmentBatteryCheck fragmentBatteryCheck = FragmentBatteryCheck.newInstance(null, null);
                mActivity.goToFragment(fragmentBatteryCheck, true);
                break;
            case R.id.batteryProtectionDetailBtn:
                FragmentProtectionTimeLine fragmentProtectionTimeLine = FragmentProtectionTimeLine.newInstance(null, null);
                mActivity.goToFragment(fragmentProtectionTimeLine, true);
                break;
            // Builds a dialog with up to four sensor rows, and each row is shown only when
            // tempList has that many entries. For example, a list of 2 fills rows 1 and 2, and
            // rows 3 and 4 keep the visibility the layout gives them.
            case R.id.tempBar: {
                View retDialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_templist_layout, null);
                LinearLayout t1 = (LinearLayout)retDialogView.findViewById(R.id.temp_1);
                TextView t1n = (TextView)retDialogView.findViewById(R.id.tempName_1);
                TextView v1 = (TextView)retDialogView.findViewById(R.id.itemTemp_1);
                final EditText tempAdjust1 = (EditText)retDialogView.findViewById(R.id.tempCalibrate_1);
                Button btnAjust1 = (Button)retDialogView.findViewById(R.id.calibrateBtn_1);
                LinearLayout t2 = (LinearLayout)retDialogView.findViewById(R.id.temp_2);
                TextView t2n = (TextView)retDialogView.findViewById(R.id.tempName_2);
                TextView v2 = (TextView)retDialogView.findViewById(R.id.itemTemp_2);
                final EditText tempAdjust2 = (EditText)retDialogView.findViewById(R.id.tempCalibrate_2);
                Button btnAjust2 = (Button)retDialogView.findViewById(R.id.calibrateBtn_2);
                LinearLayout t3 = (LinearLayout)retDialogView.findViewById(R.id.temp_3);
                TextView t3n = (TextView)retDialogView.findViewById(R.id.tempName_3);
                TextView v3 = (TextView)retDialogView.findViewById(R.id.itemTemp_3);
                final EditText tempAdjust3 = (EditText)retDialogView.findViewById(R.id.tempCalibrate_3);
                Button btnAjust3 = (Button)retDialogView.findViewById(R.id.calibrateBtn_3);
                LinearLayout t4 = (LinearLayout)retDialogView.findViewById(R.id.temp_4);
                TextView t4n = (TextView)retDialogView.findViewById(R.id.tempName_4);
                TextView v4 = (TextView)retDialogView.findViewById(R.id.itemTemp_4);
                final EditText tempAdjust4 = (EditText)retDialogView.findViewById(R.id.tempCalibrate_4);
                Button btnAjust4 = (Button)retDialogView.findViewById(R.id.calibrateBtn_4);
                if (baseInfoCMDEntity.tempList.size() >= 1) {
                    t1.setVisibility(View.VISIBLE);
                    t1n.setText(mActivity.getString(R.string.temp) + "-1");
                    // Each row shows the sensor's current value as text, taken from the base-info
                    // object as it is when the dialog opens. Later replies do not update it.
                    v1.setText(baseInfoCMDEntity.tempList.get(0).val.toString());
                    btnAjust1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tempAdjust1.getText().toString().trim().equals("")) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.pls_input_temp), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Each sensor has its own command code, 0xd0 for sensor 1 through 0xd3
                            // for sensor 4. A fresh entity is built on every press, and factory
                            // mode is then entered with factoryMsg set to 310.
                            adjustCmdEntity = new BMSBatchExecCMDEntity((char) 0xd0, "", twoByte2Int, tempUnit, "");
                            adjustCmdEntity.setCmdResponse(adjustTempResponse);
                            adjustCmdEntity.setContent(tempAdjust1.getText().toString());
                            adjustCmdEntity.setWriteMode();
                            // setAdjustTemp must run before factory mode is sent, so its reply is
                            // routed to case 310, which then sends this calibration command.
                            setAdjustTemp();
                            mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                        }
                    });
                }
                if (baseInfoCMDEntity.tempList.size() >= 2) {
                    t2.setVisibility(View.VISIBLE);
                    t2n.setText(mActivity.getString(R.string.temp) + "-2");
                    v2.setText(baseInfoCMDEntity.tempList.get(1).val.toString());
                    btnAjust2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tempAdjust2.getText().toString().trim().equals("")) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.pls_input_temp), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            adjustCmdEntity = new BMSBatchExecCMDEntity((char) 0xd1, "", twoByte2Int, tempUnit, "");
                            adjustCmdEntity.setCmdResponse(adjustTempResponse);
                            adjustCmdEntity.setContent(tempAdjust2.getText().toString());
                            adjustCmdEntity.setWriteMode();
                            setAdjustTemp();
                            mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                        }
                    });
                }
                if (baseInfoCMDEntity.tempList.size() >= 3) {
                    t3.setVisibility(View.VISIBLE);
                    t3n.setText(mActivity.getString(R.string.temp) + "-3");
                    v3.setText(baseInfoCMDEntity.tempList.get(2).val.toString());
                    btnAjust3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tempAdjust3.getText().toString().trim().equals("")) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.pls_input_temp), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            adjustCmdEntity = new BMSBatchExecCMDEntity((char) 0xd2, "", twoByte2Int, tempUnit, "");
                            adjustCmdEntity.setCmdResponse(adjustTempResponse);
                            adjustCmdEntity.setContent(tempAdjust3.getText().toString());
                            adjustCmdEntity.setWriteMode();
                            setAdjustTemp();
                            mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                        }
                    });
                }
                if (baseInfoCMDEntity.tempList.size() >= 4) {
                    t4.setVisibility(View.VISIBLE);
                    t4n.setText(mActivity.getString(R.string.temp) + "-4");
                    v4.setText(baseInfoCMDEntity.tempList.get(3).val.toString());
                    btnAjust4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (tempAdjust4.getText().toString().trim().equals("")) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.pls_input_temp), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            adjustCmdEntity = new BMSBatchExecCMDEntity((char) 0xd3, "", twoByte2Int, tempUnit, "");
                            adjustCmdEntity.setCmdResponse(adjustTempResponse);
                            adjustCmdEntity.setContent(tempAdjust4.getText().toString());
                            adjustCmdEntity.setWriteMode();
                            setAdjustTemp();
                            mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                        }
                    });
                }

                ListView lvTempList = (ListView)retDialogView.findViewById(R.id.tempList);
                // The list below the rows shows every sensor in tempList, including any beyond the
                // four calibration rows.
                lvTempList.setAdapter(new TempListAdapter(mActivity, baseInfoCMDEntity.tempList));
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                AlertDialog dialogTemp = dialog.create();
                dialogTemp.setTitle(R.string.adjust_temp);
                dialogTemp.setView(retDialogView);
                dialogTemp.show();
            }
                break;
            case R.id.upBtn: {
                    FragmentBatteryVoltageList2 fragmentBatteryVoltageList = FragmentBatteryVoltageList2.newInstance(null, null);
                    fragmentBatteryVoltageList.setShowActionBar(true);
                    mActivity.goToFragment(fragmentBatteryVoltageList, true); // 电压详细
                }
                break;
            case R.id.openBalance:
                // Switching to write mode means the 316 reply only toasts and closes factory mode,
                // without changing the container's visibility.
                balanceCMDEntity.setWriteMode();
                balanceCMDEntity.openBalance();
                mActivity.mBluetoothLeService.send(balanceCMDEntity);
                break;
            case R.id.closeBalance:
                balanceCMDEntity.setWriteMode();
                balanceCMDEntity.closeBalance();
                mActivity.mBluetoothLeService.send(balanceCMDEntity);
                break;
            default:
                break;
        }
    }


    /**
     * 更新界面
     */
    private synchronized void updateUi() {
        // Power is the absolute value of voltage times current, truncated to an int. For example,
        // 52.3 V × -10.5 A = -549.15, which shows as "549w".
        int power = (int)Math.abs(baseInfoCMDEntity.totalVoltage * baseInfoCMDEntity.current);

        if (tempList != null && tempList.size() > 0) {
            tempView.setText(Float.toString(getMaxTemp())); //最大温度
        }


        int speed = 0;
        // Zero current with the lock hidden starts the wait-to-show delay. Any other reading
        // computes the gauge value from the current and sets the lock state back to hidden.
        if (mCurrent == 0 && lockState == LOCK_STATE_HIDE) {
            lockState = LOCK_STATE_WAIT_SHOW;
            // Removing the callback before posting keeps at most one delayShowLockRunnable
            // pending.
            mHandler.removeCallbacks(delayShowLockRunnable);
            mHandler.postDelayed(delayShowLockRunnable, UNLOCK_SHOW_LOCK_DELAY);
        } else {
            // The gauge value is the current as a percentage of gaugeMaxSpeed, rounded. For
            // example, 12.5 / 50 × 100 = 25, and a negative current gives a negative value, such
            // as -10 / 50 × 100 = -20.
            speed = Math.round(mCurrent / gaugeMaxSpeed * 100);
            lockState = LOCK_STATE_HIDE;
        }
        gaugeView.setUpdateInfo(speed, mRSOC, CommonUtil.formatFloat(mCurrent, 1), "A");
        currentView.setText( CommonUtil.formatFloat(mTotalVoltage, 1));
        mCurrentTitle.setText(mActivity.getString(R.string.total_voltage) + "(v)");
        mRemaindPower.setText(CommonUtil.formatFloat(baseInfoCMDEntity.remaindPower, 2) + "AH");
        mPowerView.setText(Integer.toString(power) + "w");
        // Both switches mirror the pack's reported charge and output state on every refresh, which
        // overrides the toggle a user made until the pack reports the change.
        mChargeStateView.setChecked(baseInfoCMDEntity.chargeSwithOnOff);
        mDischargeStateView.setChecked(baseInfoCMDEntity.outputSwitchOnOff);

        // calUseTime also runs updateTravelData, so consumption sampling happens at the pace of
        // base-info refreshes, gated by timerCount.
        calUseTime();
        setProtectionState();

        // -1 marks "unset". The minimum takes the first cell and then any lower one; the maximum
        // works because any cell voltage above -1 replaces it. For example, cells 3.30, 3.35 and
        // 3.28 show "3.28v~3.35v" and a difference of "0.070V".
        minVoltage = -1; maxVoltage = -1;
        if (mVoltageList != null && mVoltageList.size() > 0) {
            for (VoltageDataStruct voltage : mVoltageList) {
                if (minVoltage == -1 || voltage.voltage < minVoltage) {
                    minVoltage = voltage.voltage;
                }

                if (voltage.voltage > maxVoltage) {
                    maxVoltage = voltage.voltage;
                }
            }

            mVoltageRangeView.setText(CommonUtil.formatFloat(minVoltage, 2) + "v" + "~" + CommonUtil.formatFloat(maxVoltage, 2) + "v");
            mVoltageDiffView.setText(CommonUtil.formatFloat(maxVoltage - minVoltage, 3) + "V");
        }
    }

    /**
     * Loads up to the 100 newest records whose mile is not zero, newest id first, feeds each mile
     * and power-use pair into the estimator, then has it compute a per-kilometre consumption.
     */
    private void getKmPowerUse() {
        List<MileRSOC> mileRSOCList = mMileRSOCDao.queryBuilder()
                .where(MileRSOCDao.Properties.Mile.notEq(0))
                .orderDesc(MileRSOCDao.Properties.Id)
                .limit(100)
                .list();
        for (MileRSOC mileRSOC : mileRSOCList) {
            mRealTimeRemaindMile.insertData(mileRSOC.getMile(), mileRSOC.getUsePower());
        }
        mRealTimeRemaindMile.calKmPowerUse();
    }

    //定时器更新旅程数据
    private void updateTravelData() {
        // Called on every refresh, but the work below runs only on a round that is a multiple of
        // REMAIND_MILE_UPDATE_TIME, or on the first call after a resume.
        Log.i("caltimeruse", "timecount:" + timerCount);
        if (timerCount % REMAIND_MILE_UPDATE_TIME == 0 || !isInitDatas) {
            // Only a drop in remaining capacity counts as use. For example, 10.00 AH at the last
            // sample and 9.95 AH now inserts 0.05 for a 20-round interval, while a rise while
            // charging inserts nothing.
            if (preRemaidCapacity > mRemaindCapacity) { //放电
                float powerUse = preRemaidCapacity - mRemaindCapacity;
                mRealTimeRemaindMile.insertTimeData(REMAIND_MILE_UPDATE_TIME, powerUse);
            }
            Log.i("caltimeruse", mRealTimeRemaindMile.timePowerUse + "");
            // The baseline moves on every sample, rises included, so the next drop is measured
            // from the current level.
            preRemaidCapacity = mRemaindCapacity;
            // Stores the rate per device address, which onResume reads back into timePowerUse.
            ConfigUtil.setPowerUse(mActivity, mActivity.mBluetoothLeService.getmBluetoothDeviceAddress(), (float)mRealTimeRemaindMile.timePowerUse);
            isInitDatas = true;
        }
    }

    /**
     * 用户提示时间
     * 根据放电电流和容量/平均电流来算
     */
    private void calUseTime() {
        updateTravelData();
        float useTime = 0;
        if (mCurrent > 0) { //充电状态
            useTime = (baseInfoCMDEntity.nominalPower - baseInfoCMDEntity.remaindPower) / Math.abs(mCurrent);
            remaindMileView.setText(TimeUtil.formatTimeHourMin(useTime));
            mRemaindMileTitle.setText(mActivity.getString(R.string.remaind_charge_time));
        } else if (mCurrent <= 0 && mRealTimeRemaindMile.timePowerUse > 0) { //放电状态
            useTime =  (float)(baseInfoCMDEntity.remaindPower / mRealTimeRemaindMile.timePowerUse); //剩余时间
            remaindMileView.setText(TimeUtil.formatTimeHourMin(useTime));
            mRemaindMileTitle.setText(mActivity.getString(R.string.remaind_time));
        }

    }

    /**
     * 设置保护状态
     */
    private void setProtectionState() {
        if (baseInfoCMDEntity != null && baseInfoCMDEntity.protectionStateList != null) {
            for (int i = 0; i < baseInfoCMDEntity.protectionStateList.size(); i++) {
                if ((boolean)baseInfoCMDEntity.protectionStateList.get(i).val) {
                    mProtectionView.setText((int)baseInfoCMDEntity.protectionStateList.get(i).key);
                    return ;
                }
            }
            mProtectionView.setText(R.string.none);
        }
    }


    /**
     * Shows the capacity dialog, then starts the read chain right away, because show does not
     * block. The read replies fill the dialog fields while it is open.
     */
    private void capacitySetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(capacityView);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank nominal capacity, e.g. when the read chain did not fill it, writes
                // nothing.
                if (((EditText) capacityView.findViewById(R.id.nominalPower)).getText().toString().trim().equals("")) {
                    return;
                }
                // Switching to write codes before factory mode is sent makes that reply arrive as
                // 401, which starts the write chain.
                setWriteMode();
                EditText nominalPower = (EditText) capacityView.findViewById(R.id.nominalPower);
                capacityCMD.setWriteMode();
                capacityCMD.setContent(nominalPower.getText().toString());
                EditText cyclePower = (EditText) capacityView.findViewById(R.id.cyclePower);
                cycleCapacityCMD.setWriteMode();
                // A blank cycle capacity defaults to 80% of the nominal value. For example, a
                // nominal of 20 fills 16.0 into the field before it is sent.
                if (cyclePower.getText().toString().trim().equals("")) {
                    cyclePower.setText(Float.toString(Float.parseFloat(nominalPower.getText().toString().trim()) * 0.8f));
                }

                cycleCapacityCMD.setContent(cyclePower.getText().toString());
                mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.capacity_setting);
        builder.show();

        // Runs after the dialog is built, and the confirm button later switches the codes to write
        // mode, so the dialog's read and write chains use the same fields in turn.
        setReadMode();
        mActivity.mBluetoothLeService.send(factoryModeCMDEntity); //启用设置容量
    }

    /**
     * 读取容量设置
     */
    private void setReadMode() {
        factoryMsg = 301;
        capacityMsg = 302;
        cycleCapacityMsg = 303;
    }

    /**
     * 更新容量设置
     */
    private void setWriteMode() {
        factoryMsg = 401;
        capacityMsg = 402;
        cycleCapacityMsg = 403;
    }

    /**
     * Only the factory mode code changes. The calibration reply arrives as 312 from
     * adjustTempResponse directly.
     */
    private void setAdjustTemp() {
        factoryMsg = 310;
    }


    /**
     * Promotes only a state that is still waiting. If a nonzero current arrived during the delay,
     * updateUi has already set it back to hidden, and this run does nothing.
     */
    private Runnable delayShowLockRunnable = new Runnable() {
        @Override
        public void run() {
            if (lockState == LOCK_STATE_WAIT_SHOW) {
                lockState = LOCK_STATE_SHOW;
            }
        }
    }; //锁车界面

    /**
     * Replaces the polled entity with the reply object and copies its readings into fields. The
     * flag is not passed on; arg1 is always 1, and case 311 does not read it.
     */
    private ICMDResponse baseinfoCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //电池信息
            baseInfoCMDEntity = (BMSBaseInfoCMDEntity) cmd;
            mCurrent = baseInfoCMDEntity.current;
            mRSOC = baseInfoCMDEntity.RSOC;
            mTotalVoltage = baseInfoCMDEntity.totalVoltage;
            mRemaindCapacity = baseInfoCMDEntity.remaindPower;
            mProtectionStateList = baseInfoCMDEntity.protectionStateList;
            tempList = baseInfoCMDEntity.tempList;
            Message msg = new Message();
            msg.what = 311;
            msg.arg1 = 1;
            mHandler.sendMessage(msg);

        }
    }; //电池基本信息

    /**
     * Replaces the whole list reference on every reply. Case 311 later writes balance flags into
     * the objects of this new list.
     */
    private ICMDResponse voltageCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //电压信息
            mVoltageList = ((BMSBatteryVoltageCMDEntity) cmd).getVoltageList();
        }
    }; //电芯电压

    private ICMDResponse factoryCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //厂商模式
            Message msg = new Message();
            // The what-code comes from factoryMsg, so whatever mode was set last decides the next
            // step: 301 continues a capacity read, 401 a capacity write, 310 a temperature
            // calibration. setReadMode, setWriteMode or setAdjustTemp must run before
            // factoryModeCMDEntity is sent, or the reply is routed to the wrong flow.
            msg.what = factoryMsg;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Closing factory mode ends every chain, and its reply needs no follow-up.
     */
    private ICMDResponse closeFactoryCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //关闭厂商模式

        }
    };

    /**
     * Routes the nominal capacity reply through capacityMsg, so the same reply continues either
     * the read chain (302) or the write chain (402).
     */
    private ICMDResponse capacityCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //主容量
            Message msgCapacity= new Message();
            msgCapacity.what = capacityMsg;
            msgCapacity.arg1 = flag;
            mHandler.sendMessage(msgCapacity);
        }
    };

    /**
     * Routes the cycle capacity reply as 303 or 403, in the same way as the nominal one.
     */
    private ICMDResponse cycleCapacityCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //循环容量
            Message msgCycleCapacity= new Message();
            msgCycleCapacity.what = cycleCapacityMsg;
            msgCycleCapacity.arg1 = flag;
            mHandler.sendMessage(msgCycleCapacity);
        }
    };

    /**
     * Closes factory mode as soon as the calibration reply arrives, then posts 312 so the result
     * is shown as a toast.
     */
    private ICMDResponse adjustTempResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //电池校准温度命令
            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
            Message msg = new Message();
            msg.what = 312;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    private ICMDResponse balanceCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //电池均衡
            Message msg = new Message();
            msg.what = 316;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Posts 315 for every lock reply. That case enables the button again and updates the device's
     * lock state.
     */
    private ICMDResponse lockCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int flag) { //锁车
            Message msg = new Message();
            msg.what = 315;
            msg.arg1 = flag;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * 获取最大温度
     * @return
     */
    private float getMaxTemp() {
        float v = -1000f;
        for (int i = 0; i < tempList.size(); i ++) {
            float curV = Float.parseFloat(tempList.get(i).val.toString());
            if (curV > v) {
                v = curV;
            }
        }

        return v;
    }
}
