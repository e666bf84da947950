/*
 * Reads and edits a battery management board's protection and balancing parameters over Bluetooth
 * LE. initCmd builds one BMSBatchExecCMDEntity per parameter, kept in a list for reads and in a
 * map keyed by command character for replies and writes; setValidate later binds each entity to an
 * EditText or Spinner. On resume the fragment binds to BluetoothLeService and registers a
 * receiver; once bound it sends the enter-factory-mode command, and that command's reply starts
 * either a read of every listed parameter or a write of every mapped one, ending with the
 * exit-factory-mode command. The isWrite flag decides which branch runs: the submit button sets it
 * and the exit reply clears it.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalretro.bms.config.IBatteryParamConfig;
import com.zalretro.bms.config.LithiumIronParamConfig;
import com.zalretro.bms.config.PolymerParamsConfig;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.CommandDefineEntity;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity.EditViewShow;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity.IViewShow;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity.SpinnerViewwShow;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.FunctionConfigFormat;
import com.zalretro.bms.entity.HardDSGFormat;
import com.zalretro.bms.entity.ParamFormat;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The fragment is its own click listener, so the four hardware level buttons and the submit button
 * share one onClick that switches on the view id.
 */
public class FragmentBMSParamSet extends Fragment implements View.OnClickListener {

    /**
     * Used as the page name for the analytics onPageStart/onPageEnd pair in onResume and onPause.
     */
    private static final String TAG = FragmentBMSParamSet.class.getName();

    // 存储配置信息
    private ArrayList<BMSBatchExecCMDEntity> params;
    /**
     * Holds one entity per command character. The four '8' hardware entities are not put here;
     * only mHardDSGOCDelayCMD is. HashMap iteration order is unspecified, so loops over this map
     * do not follow the order in initCmd, unlike the params list.
     */
    private HashMap<Character, BMSBatchExecCMDEntity> paramsMap;
    // 依赖的Activity
    private MainActivity mActivity;

    // ---------------UI---------------
    private EditText mCellOverVoltageView, mCellOVReleaseView, // 电压
            mCellUnderVoltageView, mCellUVReleaseView, mOverDisCurrentView, // 电流
            mNominalPowerView, mCyclePowerView, mChargeTimeView, // 额定容量、循环容量和充电时间
            mHardwareOverCurrentView, mHardwareDsgOverCurrentView, // 硬件放电过流和充电过流
            mBalanceStartView, mBalanceWindowView; // 均衡电压
    /**
     * At submit, the selected positions (0, 1, ...) become the val of the two FunctionConfig
     * entities.
     */
    private Spinner mOpenBalanceSpinner, mBalanceModeSpinner; // 均衡配置、均衡模式
    private Button mSubmitBtn, mHardDisOCPlus, mHardDisOCMinus, // 提交、放电增、放电减
            mHardDsgOCPlus, mHardDsgOCMinus; // 充电增、充电减
    private View mFragView;

    // ---------------保存数据部分---------------
    // 通用命令配置参数
    private char[] paramsCmds = new char[]{
            '\u0010', // 额定容量
            '\u0011', // 循环容量
            '$', // 单节过压
            '%', // 单节过压释放
            '&', // 单节欠压
            '\'', // 单节欠压释放
            ')', // 过流，-_-只包含放电过流
            '8', // 硬件过流
            '9',

    };
    // 配置的具体描述
    private BMSBatchExecCMDEntity nominalPowerCmd, cyclePowerCmd, chargeTimeCmd, // 额定容量、循环容量和充电时间
            cellOverVoltageCmd, cellOVReleaseCmd, // 电压
            cellUnderVoltageCmd, cellUVReleaseCmd, overDisCurrentCmd, // 电流
            mHardDisOverCurrentCMD, // 放电硬件过流
            hardDsgOverCurrentCmd, // 充电硬件过流
            // 均衡部分
            mBalanceStartVoltageCMD, mBalanceWindowCMD, mOpenBalanceCMD,
            mBalanceModeCMD;
    private BMSBatchExecCMDEntity mFunctionConfigCMD;

    // ---------------设置数据部分---------------
    private boolean isWrite = false; // 是否是写数据
    /**
     * Reaching the board in either direction always starts by sending this command; its reply is
     * what triggers the reads or writes in mGattUpdateReceiver.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity; // 进入工厂模式
    /**
     * Its action depends on setUnInit/setInit, which selects the read or the write form of the
     * exit command.
     */
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity; // 退出工厂模式
    // 硬件过流的第二次派发命令
    private BMSBatchExecCMDEntity mHardDisOCDelayCMD, mHardDSGOCDelayCMD, // 硬件过流延时
            mSenseResistorCMD, // 感应电阻
            mDoubleHardValCmd; // 电流用哪套参数
    /**
     * Raw FunctionConfig response bytes captured after a read completes. Submit hands them to
     * mOpenBalanceCMD. It stays null until one read has finished.
     */
    private byte[] mFunctionOldConfig; // 配置功能过去的配置
    // ---------------参数设置部分---------------
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int(); // 双字节转成int
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch(); // 毫单位转正常单位
    private ParamFormat.TenMill2NormalUnitSwitch tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch(); // 10 * 毫单位转正常单位
    private ParamFormat.TenMill2NormalUnitSwitch2 tenMill2NormalUnitSwitch2 = new ParamFormat.TenMill2NormalUnitSwitch2(); // 10 * 毫单位转正常单位
    private ParamFormat.Temp2NormalUnitSwitch temp2NormalUnitSwitch = new ParamFormat.Temp2NormalUnitSwitch(); // 温度转正常单位
    // ---------------蓝牙设置部分---------------
    private BluetoothLeService mBluetoothLeService;
    private Intent gattServiceIntent;

    private Thread sendThread;

    // 电池参数校验
    private IBatteryParamConfig mBatteryParamStd;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException if the fragment is attached to any other Activity;
        // initCmd needs mActivity for its strings.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragView = inflater.inflate(R.layout.frag_bms_paramset, container,
                false);

        // Recreated on every view creation, so a rebuilt view never sees entities bound to old
        // views.
        params = new ArrayList<BMSBatchExecCMDEntity>();
        paramsMap = new HashMap<Character, BMSBatchExecCMDEntity>();

        // 工厂模式命令
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity(); // 退出工厂模式
        // Both factory-mode entities must exist before onResume, because
        // makeGattUpdateIntentFilter reads their actions.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity(); // 进入工厂模式

        // 初始化UI
        mCellOverVoltageView = (EditText) mFragView
                .findViewById(R.id.cellOverVoltage);
        mCellOVReleaseView = (EditText) mFragView
                .findViewById(R.id.cellOVRelease);
        mCellUnderVoltageView = (EditText) mFragView
                .findViewById(R.id.cellUnderVoltage);
        mCellUVReleaseView = (EditText) mFragView
                .findViewById(R.id.cellUVRelease);
        mOverDisCurrentView = (EditText) mFragView
                .findViewById(R.id.overDisCurrent);
        mNominalPowerView = (EditText) mFragView
                .findViewById(R.id.nominalPower);
        mCyclePowerView = (EditText) mFragView.findViewById(R.id.cyclePower);
        mChargeTimeView = (EditText) mFragView.findViewById(R.id.chargeTime);
        mHardwareOverCurrentView = (EditText) mFragView
                .findViewById(R.id.hardwareOverCurrent);
        mHardwareDsgOverCurrentView = (EditText) mFragView
                .findViewById(R.id.hardwareDsgOverCurrent);
        mBalanceStartView = (EditText) mFragView
                .findViewById(R.id.balanceStartVol);
        mBalanceWindowView = (EditText) mFragView
                .findViewById(R.id.balanceAccuracy);
        mOpenBalanceSpinner = (Spinner) mFragView
                .findViewById(R.id.openBalance);
        mBalanceModeSpinner = (Spinner) mFragView
                .findViewById(R.id.balanceMode);
        mHardDisOCMinus = (Button) mFragView
                .findViewById(R.id.hardOverCurrentMinus);
        mHardDisOCPlus = (Button) mFragView
                .findViewById(R.id.hardOverCurrentPlus);
        mHardDsgOCMinus = (Button) mFragView
                .findViewById(R.id.hardDsgOverCurrentMinus);
        mHardDsgOCPlus = (Button) mFragView
                .findViewById(R.id.hardDsgOverCurrentPlus);
        // The plus/minus buttons change only the level index kept in the view's tag and the shown
        // current; nothing is sent until submit.
        mHardDisOCMinus.setOnClickListener(this);
        mHardDisOCPlus.setOnClickListener(this);
        mHardDsgOCMinus.setOnClickListener(this);
        mHardDsgOCPlus.setOnClickListener(this);

        // initCmd only creates entities. They get no views until setValidate runs after the first
        // complete read, so the submit loop finds no viewShow before then.
        initCmd();
        mSubmitBtn = (Button) mFragView.findViewById(R.id.submit);
        mSubmitBtn.setOnClickListener(this);

        return mFragView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The intent is rebuilt on each start and used by the bind in onResume.
        gattServiceIntent = new Intent(mActivity, BluetoothLeService.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        MobclickAgent.onPageStart(TAG); // 统计页面

        // 注册BLE接口
        // 绑定BLE服务
        mActivity.bindService(gattServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // The filter is rebuilt on every resume; unregisterReceiver in onPause must pair with this
        // call.
        mActivity.registerReceiver(mGattUpdateReceiver,
                makeGattUpdateIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        
        MobclickAgent.onPageEnd(TAG); // 统计页面

        // 撤销注册的蓝牙接口
        mActivity.unregisterReceiver(mGattUpdateReceiver);
        mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each level button reads the current index from its EditText's tag, moves it by one
        // within the limits, looks up the table value and shows it divided by the sense resistor
        // value.
        switch (id) {
        case R.id.hardOverCurrentMinus:
            // The tag holds the level index as a string; it is set after a read (from tagVal) and
            // by these buttons.
            int index = Integer.parseInt(mHardwareOverCurrentView.getTag()
                    .toString());
            // Returns when the index is below the level read from the board (tagVal) or already at
            // slot 0. Example: tagVal "3", tag "3" → index becomes 2; the next press finds 2 < 3
            // and returns.
            if (index < Integer.parseInt(mHardDisOverCurrentCMD.tagVal) ||
            		index <= 0) { // 硬件放电最小值的极限
                return;
            }
            index--;
            // mDoubleHardValCmd.val of 0 selects the _0 table; any other value selects _1.
            // Example: a table entry of 100 with a sense resistor val of 2 shows "50.00".
            float current = mDoubleHardValCmd.val == 0.0F ? HardDSGFormat.hardDISCurrentArray_0[index] : HardDSGFormat.hardDISCurrentArray_1[index];
            current /= mSenseResistorCMD.val;
            // The tag is updated along with the text, because the next press and submit both read
            // the index from the tag.
            mHardwareOverCurrentView.setTag(Integer.toString(index));
            mHardwareOverCurrentView.setText(CommonUtil.formatFloat(current, 2));
            break;

        case R.id.hardOverCurrentPlus:
            index = Integer.parseInt(mHardwareOverCurrentView.getTag()
                    .toString());
            // Returns when the index is above the level read from the board or at the last slot.
            // That last slot is taken from the _0 table's length even when the _1 table is used.
            if (index > Integer.parseInt(mHardDisOverCurrentCMD.tagVal) ||
            		index == HardDSGFormat.hardDISCurrentArray_0.length - 1) { // 硬件放电最大值的极限
                return;
            }
            index++;
            current = mDoubleHardValCmd.val == 0.0F ? HardDSGFormat.hardDISCurrentArray_0[index] : HardDSGFormat.hardDISCurrentArray_1[index];
            current /= mSenseResistorCMD.val;
            mHardwareOverCurrentView.setTag(Integer.toString(index));
            mHardwareOverCurrentView.setText(CommonUtil.formatFloat(current, 2));
            break;

        // Same stepping as the discharge level, using the hardDSG tables and the charge current
        // view and entity.
        case R.id.hardDsgOverCurrentMinus:
            index = Integer.parseInt(mHardwareDsgOverCurrentView.getTag()
                    .toString());
            if (index < Integer.parseInt(hardDsgOverCurrentCmd.tagVal) ||
            		index <= 0) { // 硬件充电最小值的极限
                return;
            }
            index--;
            current = mDoubleHardValCmd.val == 0.0F ? HardDSGFormat.hardDSGCurrentArray_0[index] : HardDSGFormat.hardDSGCurrentArray_1[index];
            current /= mSenseResistorCMD.val;
            mHardwareDsgOverCurrentView.setTag(Integer.toString(index));
            mHardwareDsgOverCurrentView.setText(CommonUtil.formatFloat(current, 2));
            break;

        case R.id.hardDsgOverCurrentPlus:
            index = Integer.parseInt(mHardwareDsgOverCurrentView.getTag()
                    .toString());
            // Upper limit from tagVal and from the last index of hardDSGCurrentArray_0, as in the
            // discharge case.
            if (index > Integer.parseInt(hardDsgOverCurrentCmd.tagVal) ||
            		index == HardDSGFormat.hardDSGCurrentArray_0.length - 1) { // 硬件充电最大值的极限
                return;
            }
            index++;
            current = mDoubleHardValCmd.val == 0.0F ? HardDSGFormat.hardDSGCurrentArray_0[index] : HardDSGFormat.hardDSGCurrentArray_1[index];
            current /= mSenseResistorCMD.val;
            mHardwareDsgOverCurrentView.setTag(Integer.toString(index));
            mHardwareDsgOverCurrentView.setText(CommonUtil.formatFloat(current, 2));
            break;

        case R.id.submit: // 提交，保存设置，同时进入工厂模式
            // Set before anything is sent, so the factory-mode reply triggered at the end of this
            // case takes the write branch.
            isWrite = true;

            Iterator<Map.Entry<Character, BMSBatchExecCMDEntity>> entries = paramsMap
                    .entrySet().iterator();
            Map.Entry<Character, BMSBatchExecCMDEntity> entry = null;
            // Entities without a bound view are skipped: the sense resistor and the '8' delay
            // entity.
            while (entries.hasNext()) {
                entry = entries.next();
                BMSBatchExecCMDEntity param = entry.getValue();
                IViewShow viewShow = param.getViewShow();
                if (viewShow != null) {
                    // The balance mode spinner is not checked or parsed as text; its val comes
                    // from the spinner position after the loop.
                    if (param == mBalanceModeCMD) { // spinner的，特殊
                        continue;
                    }

                    // The check is done by EditViewShow, with the bounds given in setValidate; the
                    // four cell voltage fields get bounds from mBatteryParamStd.
                    if (!viewShow.isValueAvailable()) {
                        Toast.makeText(mActivity,
                                param.CMDName + " 值不正确，请修正后再提交",
                                Toast.LENGTH_SHORT).show();
                        isWrite = false; // nothing was submitted, so the next factory reply reads again
                        return;
                    }
                    // 设置val值
                    param.setVal(Float.parseFloat(viewShow.getValue()));
                    param.setContent(param.getMillVal());
                }
            }

            // The sense resistor has no view, so the loop skips it; its content is refreshed from
            // the val last read.
            mSenseResistorCMD.setContent(mSenseResistorCMD.getMillVal());
            // mOpenBalanceCMD is not in paramsMap. It is referenced only by the
            // FunctionConfigFormat that mBalanceModeCMD was built with.
            mBalanceModeCMD.setVal(mBalanceModeSpinner
                    .getSelectedItemPosition());
            mOpenBalanceCMD.setVal(mOpenBalanceSpinner.getSelectedItemPosition());
            // Null here if no read has finished since the view was created.
            mOpenBalanceCMD.setResponseSrcDatas(mFunctionOldConfig); // 原有配置
            mBalanceModeCMD.setContent(mBalanceModeSpinner
                    .getSelectedItemPosition());

            // 硬件过流界面的值
            hardDsgOverCurrentCmd.tagVal = mHardwareDsgOverCurrentView.getTag()
                    .toString();
            mHardDisOverCurrentCMD.tagVal = mHardwareOverCurrentView.getTag().toString();
            // 硬件充电延时
            mHardDSGOCDelayCMD.setContent(mHardDSGOCDelayCMD.getMillVal());
            // 先进入工厂模式
            mBluetoothLeService.send(factoryModeCMDEntity);
            break;
        }

    }

    /**
     * 初始命令
     */
    private void initCmd() {
        // onCreateView can run again after the view is destroyed; clearing keeps the list and map
        // from holding entities of an earlier view.
        params.clear();
        paramsMap.clear();

        // Uses its own unit switch and unit "mR". Its val is the divisor for every hardware level
        // current shown.
        mSenseResistorCMD = new BMSBatchExecCMDEntity(
                CommandDefineEntity.SenseResistor,
                mActivity.getString(R.string.sense_resistor),
                twoByte2Int, new ParamFormat.SensorResistorUnitSwitch(), "mR");
        params.add(mSenseResistorCMD);
        paramsMap.put(mSenseResistorCMD.getCmd(), mSenseResistorCMD);

        // 硬件过流，硬件充电过流
        mHardDisOverCurrentCMD = new BMSBatchExecCMDEntity(
                '8', 
                mActivity.getString(R.string.hardware_over_current), null, null, "A");
        // Empty name and unit. Its val selects which level table the plus/minus buttons use: the
        // _0 tables when it is 0.
        mDoubleHardValCmd = new BMSBatchExecCMDEntity('8',"", null, null, "");
        mHardDisOCDelayCMD = new BMSBatchExecCMDEntity(
                '8', mActivity.getString(R.string.hardware_over_current_delay), null, null, "mS");
        hardDsgOverCurrentCmd = new BMSBatchExecCMDEntity('8',
                mActivity.getString(R.string.hardware_DsgOver_current), null, null, "A");

        // Capacities are two-byte values converted by the ten-milli unit switch and shown in AH.
        nominalPowerCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.FCCCapacity, mActivity.getString(R.string.nominal_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        params.add(nominalPowerCmd);
        paramsMap.put(nominalPowerCmd.getCmd(), nominalPowerCmd);

        // 循环容量
        cyclePowerCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.CycleCapacity, mActivity
                        .getString(R.string.cycle_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        params.add(cyclePowerCmd);
        paramsMap.put(cyclePowerCmd.getCmd(), cyclePowerCmd);

        // 充电时间
        chargeTimeCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.ChargeTime, mActivity
                        .getString(R.string.charge_time), twoByte2Int, null, "");
        params.add(chargeTimeCmd);
        paramsMap.put(chargeTimeCmd.getCmd(), chargeTimeCmd);

        // 单节过压保护
        cellOverVoltageCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.CellOverVoltage, mActivity
                        .getString(R.string.cell_over_voltage), twoByte2Int,
                mill2NormalUnitSwitch, "V");
        params.add(cellOverVoltageCmd);
        paramsMap.put(cellOverVoltageCmd.getCmd(), cellOverVoltageCmd);

        // 单节过压释放
        cellOVReleaseCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.CellOVRelease, mActivity
                        .getString(R.string.cell_OV_release), twoByte2Int,
                mill2NormalUnitSwitch, "V");
        params.add(cellOVReleaseCmd);
        paramsMap.put(cellOVReleaseCmd.getCmd(), cellOVReleaseCmd);

        // 单节欠压保护
        cellUnderVoltageCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.CellUnderVoltage, mActivity
                        .getString(R.string.cell_under_voltage), twoByte2Int,
                mill2NormalUnitSwitch, "V");
        params.add(cellUnderVoltageCmd);
        paramsMap.put(cellUnderVoltageCmd.getCmd(), cellUnderVoltageCmd);

        // 单节欠压释放
        cellUVReleaseCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.CellUVRelease, mActivity
                        .getString(R.string.cell_UV_release), twoByte2Int,
                mill2NormalUnitSwitch, "V");
        params.add(cellUVReleaseCmd);
        paramsMap.put(cellUVReleaseCmd.getCmd(), cellUVReleaseCmd);

        // 均衡开启电压
        mBalanceStartVoltageCMD = new BMSBatchExecCMDEntity(
                CommandDefineEntity.BalanceStartVoltage,
                mActivity.getString(R.string.balance_start_voltage),
                twoByte2Int, mill2NormalUnitSwitch, "V");
        params.add(mBalanceStartVoltageCMD);
        paramsMap.put(mBalanceStartVoltageCMD.getCmd(),
                mBalanceStartVoltageCMD);

        // 均衡精度
        mBalanceWindowCMD = new BMSBatchExecCMDEntity(
                CommandDefineEntity.BalanceWindow,
                mActivity.getString(R.string.balance_window), twoByte2Int,
                mill2NormalUnitSwitch, "V");
        params.add(mBalanceWindowCMD);
        paramsMap.put(mBalanceWindowCMD.getCmd(), mBalanceWindowCMD);

        // 放电过流
        overDisCurrentCmd = new BMSBatchExecCMDEntity(
                CommandDefineEntity.OverDisCurrent, mActivity
                        .getString(R.string.over_dis_current), twoByte2Int,
                tenMill2NormalUnitSwitch2, "A");
        params.add(overDisCurrentCmd);
        paramsMap.put(overDisCurrentCmd.getCmd(), overDisCurrentCmd);

        // 硬件充电过流延时
        mHardDSGOCDelayCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_DsgOver_current_delay),null, null, "uS");
        mHardDSGOCDelayCMD.setFormatCMDParam(new HardDSGFormat(mHardDSGOCDelayCMD, mHardDisOverCurrentCMD, mHardDisOCDelayCMD, hardDsgOverCurrentCmd, mSenseResistorCMD, mDoubleHardValCmd));
        params.add(mHardDSGOCDelayCMD);
        paramsMap.put(mHardDSGOCDelayCMD.getCmd(), mHardDSGOCDelayCMD);
        
        
        // 均衡开启和均衡功能配置
        mOpenBalanceCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.FunctionConfig, "", null, null, "");
        mBalanceModeCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.FunctionConfig, "", new FunctionConfigFormat(mOpenBalanceCMD), null, "");
        params.add(mBalanceModeCMD);
        paramsMap.put(mBalanceModeCMD.getCmd(), mBalanceModeCMD);
    }

    /**
     * Requires initCmd to have run, because it reads action strings from the command entities.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter
                .addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(factoryModeCMDEntity.getCmdAction());

        // 退出工厂模式会有两种action，一种是读的action，一种是写的action，通过isWrite来判断
        closeFactoryModeCMDEntity.setUnInit();
        intentFilter.addAction(closeFactoryModeCMDEntity.getCmdAction());
        closeFactoryModeCMDEntity.setInit();
        intentFilter.addAction(closeFactoryModeCMDEntity.getCmdAction());

        // 参数读取的响应
        intentFilter.addAction(nominalPowerCmd.getCmdAction());

        return intentFilter;
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder service) {
            // The service runs in the same process, so its binder is cast straight to LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();

            // 发送失败时提示连接设备
            if (!mBluetoothLeService.send(factoryModeCMDEntity)) {
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.please_connect_device),
                        Toast.LENGTH_LONG).show();
            } else {
                mActivity.showProgressWait(mActivity
                        .getString(R.string.param_loading));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so no call reaches a disconnected service; submit sends through this field.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Defaults to -1 when the extra is missing. Error and timeout replies are dropped
            // before any branch, so isWrite and the progress dialog stay as they were.
            final int responseStatus = intent.getIntExtra(
                    "RESPONSE_STATUS", -1);
            if ((responseStatus == BMSCommandEntity.RESPONSE_DATA_ERROR) || (responseStatus == BMSCommandEntity.RESPONSE_TIMEOUT)) {
                return;
            }

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
                    .equals(action)) {

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
                    .equals(action)) {

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

            } else if ((factoryModeCMDEntity.getCmdAction()).equals(action)) { // 接收到启动命令
                // Read path: every entity in params, in list order, is switched to read mode and
                // sent. The exit command then goes out in its read form (setUnInit).
                if (!isWrite) { // 读数据
                    // 发送查询参数命令
                    for (BMSBatchExecCMDEntity param : params) {
                        param.setReadMode();
                        mBluetoothLeService.send(param);
                    }
                    // 发送完毕后退出工厂模式
                    closeFactoryModeCMDEntity.setUnInit();
                    mBluetoothLeService.send(closeFactoryModeCMDEntity);
                } else { // 写数据
                    // Write path: every entry in paramsMap is sent in write mode, in HashMap
                    // order. These are the sense resistor, capacities, charge time, cell voltages,
                    // balance voltages, discharge over-current, the '8' delay entity and the
                    // balance mode entity.
                    mActivity.showProgressWait(mActivity
                            .getString(R.string.param_writing));
                    Iterator<Map.Entry<Character, BMSBatchExecCMDEntity>> entries = paramsMap
                            .entrySet().iterator();
                    Map.Entry<Character, BMSBatchExecCMDEntity> entry;

                    // 先去写硬件的，电流值取tag里记录的电流档位
                    hardDsgOverCurrentCmd.tagVal = mHardwareDsgOverCurrentView.getTag()
                            .toString();
                    mHardDisOverCurrentCMD.tagVal = mHardwareOverCurrentView.getTag().toString();

                    while (entries.hasNext()) {
                        entry = entries.next();
                        BMSBatchExecCMDEntity param = entry.getValue();
                        param.setWriteMode();
                        mBluetoothLeService.send(param);
                    }
                    // 发送完毕后退出工厂模式
                    closeFactoryModeCMDEntity.setInit();
                    mBluetoothLeService.send(closeFactoryModeCMDEntity);
                }
            } else if (action.equals(nominalPowerCmd.getCmdAction())) {
                // Replies arriving during a write are ignored; only reads fill entities.
                if (!isWrite) { // 读数据
                	 final byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                     // Defaults to char 0 when the extra is missing; a char with no entity in the
                     // map finds null and is ignored.
                     final char cmd = intent.getCharExtra("CMD", (char) 0);
                     // 根据命令取得配置命令的描述对象
                     BMSBatchExecCMDEntity param = paramsMap.get(cmd);
                     if (null != param) {
                         // 将数据封装到对象里
                         param.formatParams(data, 3);
                     }
                }

            }
            // 退出工厂模式命令
            else if (action.equals(closeFactoryModeCMDEntity.getCmdAction())) {
                // Read completion: the exit reply is taken as the end of the read, and the
                // collected vals are shown.
                if (!isWrite) {
                    Toast.makeText(mActivity,
                            mActivity.getString(R.string.param_readed),
                            Toast.LENGTH_SHORT).show();
                    // 参数读取，校验
                    if (cellOverVoltageCmd.val >= 4.0f) { // 三元电池单节过压电压4V，相应配置
                        mBatteryParamStd = new PolymerParamsConfig();
                    } else { // 铁锂电池
                        mBatteryParamStd = new LithiumIronParamConfig();
                    }
                    // Must run before the display loop, because it creates the viewShow objects
                    // that the loop writes to. It also rebuilds them with bounds for the chosen
                    // battery type.
                    setValidate();

                    // 显示读取的参数
                    Iterator<Map.Entry<Character, BMSBatchExecCMDEntity>> entries = paramsMap
                            .entrySet().iterator();
                    Map.Entry<Character, BMSBatchExecCMDEntity> entry = null;
                    // Entities with no view, the sense resistor and the '8' delay entity, are
                    // skipped.
                    while (entries.hasNext()) {
                        entry = entries
                                .next();
                        BMSBatchExecCMDEntity param = entry
                                .getValue();
                        IViewShow viewShow = param.getViewShow();
                        if (viewShow != null) {
                            viewShow.setValue(Float.toString(param.val));
                        }
                    }

                    // 显示均衡命令
                    mOpenBalanceCMD.getViewShow().setValue(Float.toString(mOpenBalanceCMD.val));

                    // 放电电流按照电流档位显示
                    mHardDisOverCurrentCMD.getViewShow().setValue(CommonUtil
                            .formatFloat(mHardDisOverCurrentCMD.val, 2), mHardDisOverCurrentCMD.tagVal);

                    // 充电电流按照电流档位显示
                    hardDsgOverCurrentCmd.getViewShow()
                            .setValue(CommonUtil.formatFloat(hardDsgOverCurrentCmd.val, 2), hardDsgOverCurrentCmd.tagVal);

                    // 读取原有的均衡功能设置
                    mFunctionOldConfig = mBalanceModeCMD.getResponseSrcDatas();
                } else {
                    Toast.makeText(mActivity,
                            mActivity.getString(R.string.param_writed),
                            Toast.LENGTH_SHORT).show();
                }
                // Cleared after either branch, so the next factory-mode reply, such as the one
                // sent on the next resume, reads again.
                isWrite = false;
                mActivity.hideProgressWait();
            }
        }
    };

    /**
     * Binds each entity to its view with new EditViewShow/SpinnerViewwShow objects on every
     * completed read. Only the four cell voltage fields get bounds from mBatteryParamStd; the rest
     * pass 0f, 0f.
     */
    private void setValidate() {
        // 额定容量
        nominalPowerCmd.setViewShow(new EditViewShow(mNominalPowerView, 0f, 0f));
        cyclePowerCmd.setViewShow(new EditViewShow(mCyclePowerView, 0f, 0f));
        chargeTimeCmd.setViewShow(new EditViewShow(mChargeTimeView, 0f, 0f));

        cellOverVoltageCmd.setViewShow(new EditViewShow(mCellOverVoltageView,
                mBatteryParamStd.getCellOverVoltageMin(),
                mBatteryParamStd.getCellOverVoltageMax()));
        cellOVReleaseCmd.setViewShow(new EditViewShow(mCellOVReleaseView,
                mBatteryParamStd.getCellOVReleaseMin(),
                mBatteryParamStd.getCellOVReleaseMax()));
        cellUnderVoltageCmd.setViewShow(new EditViewShow(mCellUnderVoltageView,
                mBatteryParamStd.getCellUnderVoltageMin(),
                mBatteryParamStd.getCellUnderVoltageMax()));
        cellUVReleaseCmd.setViewShow(new EditViewShow(mCellUVReleaseView,
                mBatteryParamStd.getCellUVReleaseMin(),
                mBatteryParamStd.getCellUVReleaseMax()));

        overDisCurrentCmd.setViewShow(new EditViewShow(mOverDisCurrentView,
                0f, 0f));

        mHardDisOverCurrentCMD.setViewShow(new EditViewShow(
                mHardwareOverCurrentView, 0f, 0f));

        hardDsgOverCurrentCmd.setViewShow(new EditViewShow(
                mHardwareDsgOverCurrentView, 0f, 0f));
        // 均衡
        mBalanceStartVoltageCMD.setViewShow(new EditViewShow(
                mBalanceStartView, 0f, 0f));
        mBalanceWindowCMD.setViewShow(new EditViewShow(mBalanceWindowView,
                0f, 0f));
        // ------------------起始----------------
        mOpenBalanceCMD.setViewShow(new SpinnerViewwShow(
                mOpenBalanceSpinner));
        mBalanceModeCMD.setViewShow(new SpinnerViewwShow(
                mBalanceModeSpinner));
    }
}
