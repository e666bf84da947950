/*
 * Reads a battery management board's parameter table over Bluetooth LE into a list and writes
 * single edits back. The replies to the open-factory-mode command and to table commands arrive in
 * callbacks that only post a message number to mHandler, so the sequencing lives in handleMessage.
 * It opens factory mode, sends the entries of params one at a time by cmdIndex, and closes factory
 * mode after the last. An edit opens one of three dialogs, sets isWrite, requests factory mode and
 * sends one entity in write mode; that reply then closes factory mode again. Rows that share one
 * device command are linked in initCmd and written through a single entity.
 */
package com.zalretro.bms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.adapter.BatteryParamListAdapter;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.CommandDefineEntity;
import com.zalretro.bms.entity.HardDSGFormat;
import com.zalretro.bms.entity.HardTimeFormat;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.entity.ParamFormat;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Its state lives in fields shared by the Bluetooth callbacks, the handler and the dialogs. Each
 * new view rebuilds the entities and both open and close commands, while cmdIndex, factoryFailNum
 * and isWrite carry over.
 */
public class FragmentBMSParam extends Fragment implements View.OnClickListener {

	/**
	 * Used as the page name for the analytics start and end calls in onResume and onPause.
	 */
	private static final String TAG = FragmentBMSParam.class.getCanonicalName();
	
	private View mFragView;
	private Handler mHandler;
	private ListView mParamList;
	private BatteryParamListAdapter mBatteryParamListAdapter;
	/**
	 * Horizontal bar whose maximum is the number of entries in params; handleMessage sets its
	 * progress to cmdIndex after each read reply.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Entries in the order they are shown and read. The adapter is built on this same list, so
	 * values updated inside an entity appear after notifyDataSetChanged with no copying.
	 */
	private ArrayList<BMSBatchExecCMDEntity> params;
	/**
	 * Keyed by command character. After the first entry of a pass, handleMessage sends an entry
	 * only if its character is a key here. put replaces any earlier entity with the same
	 * character, so for the rows built with the literal '8' the key ends up holding
	 * mHardDSGOCDelayCMD.
	 */
	private HashMap<Character, BMSBatchExecCMDEntity> paramsMap;
	private MainActivity mActivity;
	private BMSFactoryModeCMDEntity factoryModeCMDEntity;
	private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
	
	/**
	 * Each format object is created once and passed to many entities in initCmd, so one instance
	 * is shared by every row that uses it.
	 */
	private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
	private ParamFormat.TwoByte2SignedInt twoByte2SignedInt = new ParamFormat.TwoByte2SignedInt();
	private ParamFormat.FormatDate mFormatDate = new ParamFormat.FormatDate();
	private ParamFormat.Byte2Sting mByte2String = new ParamFormat.Byte2Sting();
	
	private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
	
	private ParamFormat.TenMill2NormalUnitSwitch tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch();
	private ParamFormat.Temp2NormalUnitSwitch temp2NormalUnitSwitch = new ParamFormat.Temp2NormalUnitSwitch();
	private ParamFormat.TenUnitSwitch tenUnitSwitch = new ParamFormat.TenUnitSwitch();
		
	private BMSBatchExecCMDEntity mCellOverVoltageCMD;  //单体过压
	private BMSBatchExecCMDEntity mCellOVReleaseCMD; //单体过压释放参数 
	private BMSBatchExecCMDEntity mCellOVReleaseDelayCMD; //单体过压释放延时
	private BMSBatchExecCMDEntity mCellUnderVoltageCMD;//单体欠压保护参数
	private BMSBatchExecCMDEntity mCellUVReleaseCMD;//单体欠压释放
	private BMSBatchExecCMDEntity mCellUVReleaseDelayCMD;//单体欠压释放延时
	private BMSBatchExecCMDEntity mPackOverVoltageCMD; //总压过压保护
	private BMSBatchExecCMDEntity mPackOVReleaseCMD;  //总压过压释放
	private BMSBatchExecCMDEntity mPackOVReleaseDelayCMD;//总压过压延时
	private BMSBatchExecCMDEntity mPackUnderVoltageCMD; //总压欠压保护
	private BMSBatchExecCMDEntity mPackUVReleaseCMD; //总压欠压释放
	private BMSBatchExecCMDEntity mPackUVReleaseDelayCMD;//总压欠压延时
	private BMSBatchExecCMDEntity mChgOverTempCMD; //充电高温保护
	private BMSBatchExecCMDEntity mChgOTReleaseCMD;//充电高温释放
	private BMSBatchExecCMDEntity mChgOTReleaseDelayCMD;//充电高温延时释放
	private BMSBatchExecCMDEntity mChgLowTempCMD;  //充电低温保护
	private BMSBatchExecCMDEntity mChgLTReleaseCMD;//充电低温释放
	private BMSBatchExecCMDEntity mChgLTReleaseDelayCMD;//充电低温释放延时
	private BMSBatchExecCMDEntity mDisOverTempCMD; //放电高温保护
	private BMSBatchExecCMDEntity mDisOTReleaseCMD; //放电高温释放
	private BMSBatchExecCMDEntity mDisOTReleaseDelayCMD; //放电高温保护延时
	private BMSBatchExecCMDEntity mDisLowTempCMD;  //放电低温保护
	private BMSBatchExecCMDEntity mDisLTReleaseCMD; //放电低温释放
	private BMSBatchExecCMDEntity mDisLTReleaseDelayCMD; //放电低温释放延时
	
	private BMSBatchExecCMDEntity mBarCodeCMD; //厂商条码
	private BMSBatchExecCMDEntity mManufacturerNameCMD; //厂商名称
	private BMSBatchExecCMDEntity mDeviceNameCMD; //设备名称
	private BMSBatchExecCMDEntity mManufactureDateCMD; //生产日期
	private BMSBatchExecCMDEntity mSerialNumberCMD;//序列号
	private BMSBatchExecCMDEntity mCycleCountCMD;//循环次数
	private BMSBatchExecCMDEntity mPackNumCMD; //串数
	private BMSBatchExecCMDEntity mDischargingRateCMD; //自放电速率
	private BMSBatchExecCMDEntity mVoltageCap20CMD; //20%容量点电压
	private BMSBatchExecCMDEntity mVoltageCap40CMD;//40%容量点电压
	private BMSBatchExecCMDEntity mVoltageCap60CMD;//60%容量点电压
	private BMSBatchExecCMDEntity mVoltageCap80CMD;//80%容量点电压
	private BMSBatchExecCMDEntity mChargeEndVolCMD;//充电截止电压
	private BMSBatchExecCMDEntity mFullChargeVolCMD;//满充电压
	private BMSBatchExecCMDEntity mCycleCapacityCMD;//循环容量
	private BMSBatchExecCMDEntity mFCCapacityCMD;//标称容量
	private BMSBatchExecCMDEntity mFetCtrlTimeCMD;//MOS控制时间
	private BMSBatchExecCMDEntity mBalanceStartVoltageCMD;//均衡开启电压
	private BMSBatchExecCMDEntity mBalanceWindowCMD;//均衡压差
	private BMSBatchExecCMDEntity mHardCellOverVoltageCMD;//硬件单体过压保护
	private BMSBatchExecCMDEntity mHardCellOVDelayCMD;//硬件单体过压延时
	private BMSBatchExecCMDEntity mHardCellLowVoltageCMD;//硬件单体欠压保护
	private BMSBatchExecCMDEntity mHardCellLVDelayCMD;//硬件单体欠压延时
	private BMSBatchExecCMDEntity mSCReleaseTimeCMD;//放电短路释放时间
	private BMSBatchExecCMDEntity mDisOverCurrentCMD; //放电过流保护
	private BMSBatchExecCMDEntity mDisOCReleaseCMD; //放电过流释放
	private BMSBatchExecCMDEntity mDisOCReleaseDelayCMD; //放电过流保护延时
	private BMSBatchExecCMDEntity mChgOverCurrentCMD; //充电过流保护
	private BMSBatchExecCMDEntity mChgOCReleaseCMD; //充电过流释放
	private BMSBatchExecCMDEntity mChgOCReleaseDelayCMD; //充电过流保护延时

	private BMSBatchExecCMDEntity mHardDisOverCurrentCMD; //硬件放电过流保护
	private BMSBatchExecCMDEntity mHardDisOCDelayCMD;//硬件放电过流延时
	/**
	 * Filled from the short-circuit current spinner in showOCSCEditDialog, and mHardDSGOCDelayCMD
	 * from its delay spinner; of this group, only mHardDSGOCDelayCMD is sent.
	 */
	private BMSBatchExecCMDEntity mHardDSGOverCurrentCMD;
	private BMSBatchExecCMDEntity mHardDSGOCDelayCMD;
	private BMSBatchExecCMDEntity mSenseResistorCMD;//采样电阻
	/**
	 * Holds the double-current switch as 1 or 0 in val. It is never added to params and gets no
	 * response callback, so it is neither listed nor sent itself; it is one of the entities handed
	 * to HardDSGFormat.
	 */
	private BMSBatchExecCMDEntity mDoubleHardValCmd;
	/**
	 * Choice strings for the two hardware cell delay spinners, rebuilt each time
	 * showHardTimeEditDialog opens.
	 */
	private List hardCellOVDelayArray;
	private List hardCellUVDelayArray;
	/**
	 * Current choices for the two current spinners in showOCSCEditDialog. They are replaced when
	 * the double-current switch is toggled and come from dividing table values by the sense
	 * resistor value.
	 */
	List hardDISCurrentArray;
	List hardDSGCurrentArray;
	
	/**
	 * Counts resends of the factory-mode command after failed replies; a successful reply resets
	 * it to 0.
	 */
	private int factoryFailNum = 0;
	/**
	 * Position in params of the entry being read. It is not reset when the fragment pauses, so a
	 * pass that was cut short continues from here on the next resume.
	 */
	private int cmdIndex = 0;
	/**
	 * Set while an edit dialog's write is pending, so the factory-mode reply it brings does not
	 * start a read pass alongside the write. The write's reply (message 4 or 5) clears it.
	 */
	private boolean isWrite = false;
	
	/**
	 * Reply to the open-factory-mode command. Success posts 1, which starts or continues a read
	 * pass; any other state posts -1, which retries.
	 */
	private ICMDResponse	factoryCMDResponse = new ICMDResponse() {
		
		public void response(BMSCommandEntity cmdEntity, int state) {
			if(state == 0){
				mHandler.sendEmptyMessage(1);
			}else{
				mHandler.sendEmptyMessage(-1);
			}
		}
	};

	/**
	 * Whatever the state, the close reply only calls setUnInit on the close entity. handleMessage
	 * calls setInit on that entity before the close it sends after a successful write.
	 */
	private ICMDResponse	closeFactoryCMDResponse = new ICMDResponse() {
		
		public void response(BMSCommandEntity cmdEntity, int state) {
			closeFactoryModeCMDEntity.setUnInit();
		}
	};
	
	/**
	 * Shared by every entity in the table. The entity's mode tells a write reply from a read
	 * reply: write replies post 4 or 5, read replies post 2 or 3, and state 0 counts as success in
	 * both.
	 */
	private ICMDResponse	commonCMDResponse = new ICMDResponse() {
		
		public void response(BMSCommandEntity cmdEntity, int state) {
			// 90 为写入模式
			if(cmdEntity.getMode() == BMSCommandEntity.WRITE_MODE){
				// Setting read mode before posting means a later send of this entity in a read
				// pass no longer goes out in write mode.
				cmdEntity.setReadMode();
				if(state == 0){
					mHandler.sendEmptyMessage(4);
				}else{
					mHandler.sendEmptyMessage(5);
				}
			}else{
				if(state == 0){
					mHandler.sendEmptyMessage(2);
				}else{
					mHandler.sendEmptyMessage(3);
				}
			}
		}
	};
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity, or the cast throws ClassCastException. Its
		// mBluetoothLeService carries every command this fragment sends.
		this.mActivity = (MainActivity) activity;
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created in onCreate with no Looper argument, so it is bound to the main thread's looper,
		// and the work the reply callbacks post runs on that thread.
		this.mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					// Opening factory mode failed. Up to three resends are made: failures move
					// factoryFailNum from 0 to 1, 1 to 2 and 2 to 3 with a resend each, and a
					// fourth failure returns without sending. The counter stays at 3 until a
					// success, so later failures also send nothing.
					case -1:
						if(factoryFailNum == 3){
							return;
						}else{
							factoryFailNum += 1;
							mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
						}
						break;
					// Factory mode is open. Send the command at cmdIndex. If cmdIndex equals the
					// list size, everything has already been read and nothing is sent; nor is
					// anything read when factory mode was opened for a write.
					case 1:
						factoryFailNum = 0;
						if(cmdIndex == params.size() || isWrite) return;
						mActivity.mBluetoothLeService.send(params.get(cmdIndex));
						break;
					case 2: //读取成功
						// Counting the finished entry first makes cmdIndex both the number done
						// and the index of the next candidate.
						cmdIndex ++;
						// Refreshes the list on each of the first four replies, then only when the
						// count is a multiple of 5, and at the end; with 50 entries that is after
						// 1, 2, 3, 4, 5, 10 up to 45, and 50. Skipped entries also advance
						// cmdIndex, so a multiple of 5 can be passed over.
						if(cmdIndex < 5 || cmdIndex%5 == 0 || cmdIndex == params.size()){
							mBatteryParamListAdapter.notifyDataSetChanged();
						}									
						progressDialog.setProgress(cmdIndex);
						// End of a pass: cmdIndex goes back to 0, so the next factory-mode reply
						// starts from the first entry, and factory mode is closed.
						if(cmdIndex == params.size()){							
							cmdIndex = 0;
							progressDialog.hide();
							mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
							return;						
						}
						// Skips entries whose command character has no key in paramsMap. The scan
						// stops before the end only because the last entry, mBarCodeCMD, is put in
						// paramsMap; an unmapped last entry would let cmdIndex reach the list size
						// and make params.get throw.
						while(true){
							if(paramsMap.containsKey(params.get(cmdIndex).getCmd())){								
								break;
							}else{
								cmdIndex ++;
							}							
						}
						// The reply to this send returns through commonCMDResponse to case 2 or 3,
						// which continues the chain.
						mActivity.mBluetoothLeService.send(params.get(cmdIndex));
						break;
					case 3: //读取出错
						// A failed read still advances, so one entry that cannot be read does not
						// stop the pass.
						cmdIndex ++;
						if(cmdIndex < 5 || cmdIndex%5 == 0 || cmdIndex == params.size()){
							mBatteryParamListAdapter.notifyDataSetChanged();
						}
						progressDialog.setProgress(cmdIndex);
						// As after a successful last read: start the next pass from the top and
						// hide progress.
						if(cmdIndex == params.size()){							
							cmdIndex = 0;
							progressDialog.hide();
							mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
							return;						
						}
						while(true){
							if(paramsMap.containsKey(params.get(cmdIndex).getCmd())){								
								break;
							}
							cmdIndex ++;
						}
						mActivity.mBluetoothLeService.send(params.get(cmdIndex));
						break;
					case 4:  //修改成功
						// Clearing isWrite lets later factory-mode replies start reading again.
						// The row is refreshed, and the close entity gets setInit before factory
						// mode is closed.
						isWrite = false;
						mBatteryParamListAdapter.notifyDataSetChanged();
						Toast.makeText(mActivity, R.string.setup_succ, Toast.LENGTH_SHORT).show();
						closeFactoryModeCMDEntity.setInit();
						mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
						break;
					case 5:
						// The entity was already put back in read mode by commonCMDResponse; here
						// factory mode is closed and the list is not refreshed.
						isWrite = false;
						Toast.makeText(mActivity, R.string.setup_fail, Toast.LENGTH_SHORT).show();
						mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
						break;
					default:
						break;
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Everything the list needs is rebuilt per view: params and paramsMap are new, initCmd
		// fills them, and the progress maximum is taken from the filled list, so initCmd has to
		// run before setMax.
		mFragView = inflater.inflate(R.layout.frag_bms_paramlist, container, false);
		mParamList = (ListView) mFragView.findViewById(R.id.paramList);
		mParamList.setOnItemClickListener(onItemClickListener);	
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		params = new ArrayList<BMSBatchExecCMDEntity>();
		paramsMap = new HashMap<Character, BMSBatchExecCMDEntity>();
		initCmd();
		progressDialog.setMax(params.size());
		// Shown before any reply; the read pass itself starts in onResume. It is hidden at the end
		// of a pass and shown again only when a new view is created.
		progressDialog.show();
		// The open and close commands are created after initCmd and before onResume sends the
		// first of them. Each gets its own callback instead of commonCMDResponse.
		factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
		factoryModeCMDEntity.setCmdResponse(factoryCMDResponse);
		closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
		closeFactoryModeCMDEntity.setCmdResponse(closeFactoryCMDResponse);
		mBatteryParamListAdapter = new BatteryParamListAdapter(mActivity, params);
		mParamList.setAdapter(mBatteryParamListAdapter);
		
		return mFragView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		// Each resume opens factory mode, and its reply drives a read pass from the current
		// cmdIndex.
		mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		// Closes factory mode on every pause, whether or not a pass or a write is in progress.
		mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The progress dialog belongs to this view; onCreateView makes a new one.
		progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();        
        return intentFilter;
    }
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Dispatch on the command character. Rows built with '8' open the current dialog, rows
			// whose character is '9' open the hardware time dialog, and all others open a
			// single-value text dialog. position is used directly as an index into params, the
			// list the adapter was built on.
			BMSBatchExecCMDEntity cmdEntity = params.get(position);
			if(cmdEntity.getCmd() == '8'){ //过流短路保护
				showOCSCEditDialog(cmdEntity);
			}else if(cmdEntity.getCmd() == '9'){
				showHardTimeEditDialog(cmdEntity);
			}else{ //普通输入字段			
				showCommonEditDialog(cmdEntity);
			}
		}
	};
	
	/**
	 * Builds each entity in display and read order and registers it. Each call passes the command
	 * character, a label from resources, two format objects (null where a row has none) and a unit
	 * text. An entity handed to another entity's format or link must already exist, so the order
	 * of construction matters: mCellOVReleaseDelayCMD, for example, is created before the
	 * TwoCmdValueFormat that takes it.
	 */
	private void initCmd(){
		mCellOverVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellOverVoltage, mActivity.getString(R.string.cell_over_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
		mCellOverVoltageCMD.setCmdResponse(commonCMDResponse);
		params.add(mCellOverVoltageCMD);
		paramsMap.put(CommandDefineEntity.CellOverVoltage, mCellOverVoltageCMD);		
		mCellOVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellOVRelease, mActivity.getString(R.string.cell_OV_release),  twoByte2Int, mill2NormalUnitSwitch, "V");
		mCellOVReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mCellOVReleaseCMD);
		paramsMap.put(CommandDefineEntity.CellOVRelease, mCellOVReleaseCMD);
		// First row of a pair: it gets no format and is not put in paramsMap, and it is later
		// linked to mCellUVReleaseDelayCMD, whose format holds this row. The pack, charge and
		// discharge temperature delays and the two over-current delays repeat this pattern.
		mCellOVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellOVDelay, mActivity.getString(R.string.cell_OV_release_delay), null, null, "S");		
		mCellOVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mCellOVReleaseDelayCMD);
		
		mCellUnderVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellUnderVoltage, mActivity.getString(R.string.cell_under_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
		mCellUnderVoltageCMD.setCmdResponse(commonCMDResponse);
		params.add(mCellUnderVoltageCMD);
		paramsMap.put(CommandDefineEntity.CellUnderVoltage, mCellUnderVoltageCMD);
		mCellUVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellUVRelease, mActivity.getString(R.string.cell_UV_release), twoByte2Int, mill2NormalUnitSwitch, "V");
		mCellUVReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mCellUVReleaseCMD);
		paramsMap.put(CommandDefineEntity.CellUVRelease, mCellUVReleaseCMD);
		// Second row of the pair. Its TwoCmdValueFormat takes the first row, which must already be
		// built; this row is the one put in paramsMap and the one that writes.
		mCellUVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellUVDelay, mActivity.getString(R.string.cell_UV_release_delay), new ParamFormat.TwoCmdValueFormat(mCellOVReleaseDelayCMD), null, "S");		
		mCellUVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mCellUVReleaseDelayCMD);
		paramsMap.put(mCellUVReleaseDelayCMD.getCmd(), mCellUVReleaseDelayCMD);
		
		mPackOverVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackOverVoltage, mActivity.getString(R.string.pack_over_voltage), twoByte2Int, tenMill2NormalUnitSwitch, "V");		
		mPackOverVoltageCMD.setCmdResponse(commonCMDResponse);
		params.add(mPackOverVoltageCMD);
		paramsMap.put(mPackOverVoltageCMD.getCmd(), mPackOverVoltageCMD);
		mPackOVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackOVRelease, mActivity.getString(R.string.pack_OV_release), twoByte2Int, tenMill2NormalUnitSwitch, "V");
		mPackOVReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mPackOVReleaseCMD);
		paramsMap.put(mPackOVReleaseCMD.getCmd(), mPackOVReleaseCMD);
		mPackOVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackOVDelay, mActivity.getString(R.string.pack_OV_release_delay), null, null, "S");		
		mPackOVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mPackOVReleaseDelayCMD);
		
		mPackUnderVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackUnderVoltage, mActivity.getString(R.string.pack_under_voltage), twoByte2Int, tenMill2NormalUnitSwitch, "V");
		mPackUnderVoltageCMD.setCmdResponse(commonCMDResponse);
		params.add(mPackUnderVoltageCMD);
		paramsMap.put(mPackUnderVoltageCMD.getCmd(), mPackUnderVoltageCMD);
		mPackUVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackUVRelease, mActivity.getString(R.string.pack_UV_release), twoByte2Int, tenMill2NormalUnitSwitch, "V");		
		mPackUVReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mPackUVReleaseCMD);
		paramsMap.put(mPackUVReleaseCMD.getCmd(), mPackUVReleaseCMD);
		mPackUVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackUVDelay, mActivity.getString(R.string.pack_UV_release_delay), new ParamFormat.TwoCmdValueFormat(mPackOVReleaseDelayCMD), null, "S");		
		mPackUVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mPackUVReleaseDelayCMD);
		paramsMap.put(mPackUVReleaseDelayCMD.getCmd(), mPackUVReleaseDelayCMD);
		
		mChgOverTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOverTemp, mActivity.getString(R.string.chg_over_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");		
		mChgOverTempCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgOverTempCMD);
		paramsMap.put(mChgOverTempCMD.getCmd(), mChgOverTempCMD);
		mChgOTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOTRelease, mActivity.getString(R.string.chg_OT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");		
		mChgOTReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgOTReleaseCMD);
		paramsMap.put(mChgOTReleaseCMD.getCmd(), mChgOTReleaseCMD);
		mChgOTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOTDelay, mActivity.getString(R.string.chg_OT_release_delay), null, null, "S");
		mChgOTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgOTReleaseDelayCMD);
		
		mChgLowTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgLowTemp, mActivity.getString(R.string.chg_low_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");		
		mChgLowTempCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgLowTempCMD);
		paramsMap.put(mChgLowTempCMD.getCmd(), mChgLowTempCMD);
		mChgLTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgUTRelease, mActivity.getString(R.string.chg_LT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");		
		mChgLTReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgLTReleaseCMD);
		paramsMap.put(mChgLTReleaseCMD.getCmd(), mChgLTReleaseCMD);
		mChgLTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgUTDelay, mActivity.getString(R.string.chg_LT_release_delay), new ParamFormat.TwoCmdValueFormat(mChgOTReleaseDelayCMD), null, "S");
		mChgLTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgLTReleaseDelayCMD);
		paramsMap.put(mChgLTReleaseDelayCMD.getCmd(), mChgLTReleaseDelayCMD);
		
		mDisOverTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DisOverTemp, mActivity.getString(R.string.dis_over_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");
		mDisOverTempCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisOverTempCMD);
		paramsMap.put(mDisOverTempCMD.getCmd(), mDisOverTempCMD);
		mDisOTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOTRelease, mActivity.getString(R.string.dis_OT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");
		mDisOTReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisOTReleaseCMD);
		paramsMap.put(mDisOTReleaseCMD.getCmd(), mDisOTReleaseCMD);
		mDisOTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOTDelay, mActivity.getString(R.string.dis_OT_release_delay), null, null, "S");
		mDisOTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisOTReleaseDelayCMD);
		
		mDisLowTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DisLowTemp, mActivity.getString(R.string.dis_low_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");
		mDisLowTempCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisLowTempCMD);
		paramsMap.put(mDisLowTempCMD.getCmd(), mDisLowTempCMD);
		mDisLTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgUTRelease, mActivity.getString(R.string.dis_LT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");
		mDisLTReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisLTReleaseCMD);
		paramsMap.put(mDisLTReleaseCMD.getCmd(), mDisLTReleaseCMD);
		mDisLTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgUTDelay, mActivity.getString(R.string.dis_LT_release_delay), new ParamFormat.TwoCmdValueFormat(mDisOTReleaseDelayCMD),null, "S");
		mDisLTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisLTReleaseDelayCMD);
		paramsMap.put(mDisLTReleaseDelayCMD.getCmd(), mDisLTReleaseDelayCMD);
		
		// Over-current limits are parsed with the signed two-byte format, unlike the other
		// two-byte rows.
		mChgOverCurrentCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.OverChargeCurrent, mActivity.getString(R.string.over_charge_current), twoByte2SignedInt, tenMill2NormalUnitSwitch, "A");
		mChgOverCurrentCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgOverCurrentCMD);
		paramsMap.put(mChgOverCurrentCMD.getCmd(), mChgOverCurrentCMD);
		mChgOCReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOCRDelay, mActivity.getString(R.string.over_charge_current_release), null, null, "S");
		mChgOCReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgOCReleaseCMD);
		mChgOCReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOCDelay, mActivity.getString(R.string.over_charge_current_delay), new ParamFormat.TwoCmdValueFormat(mChgOCReleaseCMD),null, "S");
		mChgOCReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mChgOCReleaseDelayCMD);
		paramsMap.put(mChgOCReleaseDelayCMD.getCmd(), mChgOCReleaseDelayCMD);
		
		mDisOverCurrentCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.OverDisCurrent, mActivity.getString(R.string.over_dis_current), twoByte2SignedInt, tenMill2NormalUnitSwitch, "A");
		mDisOverCurrentCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisOverCurrentCMD);
		paramsMap.put(mDisOverCurrentCMD.getCmd(), mDisOverCurrentCMD);
		mDisOCReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOCRDelay, mActivity.getString(R.string.over_dis_current_release), null, null, "S");
		mDisOCReleaseCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisOCReleaseCMD);
		mDisOCReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOCDelay, mActivity.getString(R.string.over_dis_current_delay), new ParamFormat.TwoCmdValueFormat(mDisOCReleaseCMD), null, "S");
		mDisOCReleaseDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mDisOCReleaseDelayCMD);
		paramsMap.put(mDisOCReleaseDelayCMD.getCmd(), mDisOCReleaseDelayCMD);
		
		// The sense resistor value is also the divisor for the hardware current choices in
		// showOCSCEditDialog, so it has to be read before that dialog is opened.
		mSenseResistorCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.SenseResistor, mActivity.getString(R.string.sense_resistor), twoByte2Int, new ParamFormat.SensorResistorUnitSwitch(), "mR");
		mSenseResistorCMD.setCmdResponse(commonCMDResponse);
		params.add(mSenseResistorCMD);	
		paramsMap.put(mSenseResistorCMD.getCmd(), mSenseResistorCMD);
		// All five entities of the hardware current group use the literal '8', the character
		// onItemClick tests to open showOCSCEditDialog. mDoubleHardValCmd is created here to be
		// passed to HardDSGFormat below.
		mDoubleHardValCmd = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.double_current), null, null, "");
		mHardDisOverCurrentCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_over_current), null, null, "A");
		mHardDisOverCurrentCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardDisOverCurrentCMD);				
		mHardDisOCDelayCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_over_current_delay), null, null, "mS");
		mHardDisOCDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardDisOCDelayCMD);			
		mHardDSGOverCurrentCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_DsgOver_current), null,null,"A");
		mHardDSGOverCurrentCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardDSGOverCurrentCMD);
		mHardDSGOCDelayCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_DsgOver_current_delay), null, null, "uS");
		// The delay row carries the whole group. HardDSGFormat is given this row, the three other
		// listed rows, the sense resistor row and the double-current entity, and this row is the
		// one of the group put in paramsMap and sent on confirm.
		mHardDSGOCDelayCMD.setFormatCMDParam(new HardDSGFormat(mHardDSGOCDelayCMD, mHardDisOverCurrentCMD, mHardDisOCDelayCMD, mHardDSGOverCurrentCMD, mSenseResistorCMD, mDoubleHardValCmd));
		mHardDSGOCDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardDSGOCDelayCMD);
		paramsMap.put(mHardDSGOCDelayCMD.getCmd(), mHardDSGOCDelayCMD);
		
		
		mHardCellOverVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardCellOverVoltage, mActivity.getString(R.string.hard_cell_over_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
		mHardCellOverVoltageCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardCellOverVoltageCMD);
		paramsMap.put(mHardCellOverVoltageCMD.getCmd(), mHardCellOverVoltageCMD);		
		// The cell delay rows use CommandDefineEntity.HardTime and are not put in paramsMap;
		// mSCReleaseTimeCMD below holds both in its HardTimeFormat.
		mHardCellOVDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardTime, mActivity.getString(R.string.hard_cell_over_voltage_delay), null, null, "S");
		mHardCellOVDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardCellOVDelayCMD);			
		mHardCellLowVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardCellUnderVoltage, mActivity.getString(R.string.hard_cell_under_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
		mHardCellLowVoltageCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardCellLowVoltageCMD);
		paramsMap.put(mHardCellLowVoltageCMD.getCmd(), mHardCellLowVoltageCMD);
		mHardCellLVDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardTime, mActivity.getString(R.string.hard_cell_under_voltage_delay), null, null, "S");
		mHardCellLVDelayCMD.setCmdResponse(commonCMDResponse);
		params.add(mHardCellLVDelayCMD);				
		mSCReleaseTimeCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.SCReleaseTime, mActivity.getString(R.string.SC_release_time), null, null, "S");
		// Built after both delay rows so that HardTimeFormat receives them; showHardTimeEditDialog
		// writes this row.
		mSCReleaseTimeCMD.setFormatCMDParam(new HardTimeFormat(mSCReleaseTimeCMD, mHardCellOVDelayCMD,mHardCellLVDelayCMD));
		mSCReleaseTimeCMD.setCmdResponse(commonCMDResponse);
		params.add(mSCReleaseTimeCMD);
		paramsMap.put(mSCReleaseTimeCMD.getCmd(), mSCReleaseTimeCMD);
		
		mBalanceStartVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.BalanceStartVoltage, mActivity.getString(R.string.balance_start_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
		mBalanceStartVoltageCMD.setCmdResponse(commonCMDResponse);
		params.add(mBalanceStartVoltageCMD);
		paramsMap.put(mBalanceStartVoltageCMD.getCmd(), mBalanceStartVoltageCMD);
		mBalanceWindowCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.BalanceWindow, mActivity.getString(R.string.balance_window), twoByte2Int, mill2NormalUnitSwitch, "V");
		mBalanceWindowCMD.setCmdResponse(commonCMDResponse);
		params.add(mBalanceWindowCMD);
		paramsMap.put(mBalanceWindowCMD.getCmd(), mBalanceWindowCMD);
		
		mFetCtrlTimeCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.fet_ctrl_time_set, mActivity.getString(R.string.fet_ctrl_time), twoByte2Int, null, "S");		
		mFetCtrlTimeCMD.setCmdResponse(commonCMDResponse);
		params.add(mFetCtrlTimeCMD);
		paramsMap.put(mFetCtrlTimeCMD.getCmd(), mFetCtrlTimeCMD);
		mFCCapacityCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.FCCCapacity, mActivity.getString(R.string.nominal_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");				
		mFCCapacityCMD.setCmdResponse(commonCMDResponse);
		params.add(mFCCapacityCMD);
		paramsMap.put(mFCCapacityCMD.getCmd(), mFCCapacityCMD);
		mCycleCapacityCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CycleCapacity, mActivity.getString(R.string.cycle_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");		
		mCycleCapacityCMD.setCmdResponse(commonCMDResponse);
		params.add(mCycleCapacityCMD);
		paramsMap.put(mCycleCapacityCMD.getCmd(), mCycleCapacityCMD);
		mFullChargeVolCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.FullChargeVol, mActivity.getString(R.string.full_charge_vol), twoByte2Int, mill2NormalUnitSwitch, "V");
		mFullChargeVolCMD.setCmdResponse(commonCMDResponse);
		params.add(mFullChargeVolCMD);
		paramsMap.put(mFullChargeVolCMD.getCmd(), mFullChargeVolCMD);
		mChargeEndVolCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChargeEndVol, mActivity.getString(R.string.charge_end_vol), twoByte2Int, mill2NormalUnitSwitch, "V");
		mChargeEndVolCMD.setCmdResponse(commonCMDResponse);
		params.add(mChargeEndVolCMD);
		paramsMap.put(mChargeEndVolCMD.getCmd(), mChargeEndVolCMD);		
		mVoltageCap80CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap80, mActivity.getString(R.string.voltage_cap80), twoByte2Int, mill2NormalUnitSwitch, "V");
		mVoltageCap80CMD.setCmdResponse(commonCMDResponse);
		params.add(mVoltageCap80CMD);
		paramsMap.put(mVoltageCap80CMD.getCmd(), mVoltageCap80CMD);
		mVoltageCap60CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap60, mActivity.getString(R.string.voltage_cap60), twoByte2Int, mill2NormalUnitSwitch, "V");
		mVoltageCap60CMD.setCmdResponse(commonCMDResponse);
		params.add(mVoltageCap60CMD);
		paramsMap.put(mVoltageCap60CMD.getCmd(), mVoltageCap60CMD);
		mVoltageCap40CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap40, mActivity.getString(R.string.voltage_cap40), twoByte2Int, mill2NormalUnitSwitch, "V");
		mVoltageCap40CMD.setCmdResponse(commonCMDResponse);
		params.add(mVoltageCap40CMD);
		paramsMap.put(mVoltageCap40CMD.getCmd(), mVoltageCap40CMD);
		mVoltageCap20CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap20, mActivity.getString(R.string.voltage_cap20), twoByte2Int, mill2NormalUnitSwitch, "V");		
		mVoltageCap20CMD.setCmdResponse(commonCMDResponse);
		params.add(mVoltageCap20CMD);
		paramsMap.put(mVoltageCap20CMD.getCmd(), mVoltageCap20CMD);
		mDischargingRateCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DischargingRate, mActivity.getString(R.string.discharging_rate), twoByte2Int, tenUnitSwitch, "%");
		mDischargingRateCMD.setCmdResponse(commonCMDResponse);
		params.add(mDischargingRateCMD);
		paramsMap.put(mDischargingRateCMD.getCmd(), mDischargingRateCMD);
		// Count and number rows take no unit switch and an empty unit text.
		mPackNumCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackNum, mActivity.getString(R.string.pack_num), twoByte2Int, null, "");
		mPackNumCMD.setCmdResponse(commonCMDResponse);
		params.add(mPackNumCMD);
		paramsMap.put(mPackNumCMD.getCmd(), mPackNumCMD);
		mCycleCountCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CycleCount, mActivity.getString(R.string.cycle_count), twoByte2Int, null, "");
		mCycleCountCMD.setCmdResponse(commonCMDResponse);
		params.add(mCycleCountCMD);
		paramsMap.put(mCycleCountCMD.getCmd(), mCycleCountCMD);
		mSerialNumberCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.SerialNumber, mActivity.getString(R.string.serial_number), twoByte2Int, null, "");
		mSerialNumberCMD.setCmdResponse(commonCMDResponse);
		params.add(mSerialNumberCMD);
		paramsMap.put(mSerialNumberCMD.getCmd(), mSerialNumberCMD);
		// Date and text rows use their own formats instead of the two-byte integer format.
		mManufactureDateCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ManufactureDate, mActivity.getString(R.string.manufacture_date), mFormatDate, null, "");
		mManufactureDateCMD.setCmdResponse(commonCMDResponse);
		params.add(mManufactureDateCMD);
		paramsMap.put(mManufactureDateCMD.getCmd(), mManufactureDateCMD);
		mDeviceNameCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DeviceName, mActivity.getString(R.string.device_name), mByte2String, null, "");
		mDeviceNameCMD.setCmdResponse(commonCMDResponse);
		params.add(mDeviceNameCMD);
		paramsMap.put(mDeviceNameCMD.getCmd(), mDeviceNameCMD);
		mManufacturerNameCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ManufacturerName, mActivity.getString(R.string.manufacturer_name), mByte2String, null, "");
		mManufacturerNameCMD.setCmdResponse(commonCMDResponse);
		params.add(mManufacturerNameCMD);
		paramsMap.put(mManufacturerNameCMD.getCmd(), mManufacturerNameCMD);
		mBarCodeCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.BarCode, mActivity.getString(R.string.barcode), mByte2String, null, "");		
		mBarCodeCMD.setCmdResponse(commonCMDResponse);
		params.add(mBarCodeCMD);
		paramsMap.put(mBarCodeCMD.getCmd(), mBarCodeCMD);

		// Links each first row of a shared-character pair to the row that actually writes.
		// showCommonEditDialog follows this link to send the combined command.
		mCellOVReleaseDelayCMD.setRelativeEntity(mCellUVReleaseDelayCMD);
		mPackOVReleaseDelayCMD.setRelativeEntity(mPackUVReleaseDelayCMD);
		mChgOTReleaseDelayCMD.setRelativeEntity(mChgLTReleaseDelayCMD);
		mDisOTReleaseDelayCMD.setRelativeEntity(mDisLTReleaseDelayCMD);
		mChgOCReleaseCMD.setRelativeEntity(mChgOCReleaseDelayCMD);
		mDisOCReleaseCMD.setRelativeEntity(mDisOCReleaseDelayCMD);
		// Both hardware cell delay rows link to the same release-time row, just as the four '8'
		// rows below link to the delay row, so a group of several rows is written as one command.
		mHardCellLVDelayCMD.setRelativeEntity(mSCReleaseTimeCMD);
		mHardCellOVDelayCMD.setRelativeEntity(mSCReleaseTimeCMD);
		mHardDisOverCurrentCMD.setRelativeEntity(mHardDSGOCDelayCMD);
		mHardDisOCDelayCMD.setRelativeEntity(mHardDSGOCDelayCMD);
		mHardDSGOverCurrentCMD.setRelativeEntity(mHardDSGOCDelayCMD);
		mDoubleHardValCmd.setRelativeEntity(mHardDSGOCDelayCMD);

	}
	
	/**
	 * Text dialog for a single row. It opens with the row's name, unit and shown value; cancelling
	 * changes nothing.
	 */
	private void showCommonEditDialog(final BMSBatchExecCMDEntity cmd){
		final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_paramsetting_input, null);
		TextView title = (TextView) dialogView.findViewById(R.id.title);
		TextView unitView = (TextView) dialogView.findViewById(R.id.unit);
		final EditText   valueEdit = (EditText)dialogView.findViewById(R.id.value);
		
		title.setText(cmd.CMDName);
		unitView.setText(cmd.valUnit);
		valueEdit.setText(cmd.showVal);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
		dialogBuilder.setView(dialogView);

		dialogBuilder.setTitle(R.string.menu_param_set);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {// 参数保存操作
				// A numeric row refuses text that is not a number, before factory mode is opened,
				// and keeps the value it showed.
				String oldVal = cmd.showVal;
				try {
					cmd.setContent(valueEdit.getText().toString());
				} catch (NumberFormatException e) {
					// Restores the shown text in case setContent changed it before failing.
					cmd.showVal = oldVal;
					Toast.makeText(mActivity, R.string.setup_fail, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Order: the value is checked first, then isWrite is set, then factory mode is
				// requested, then the write is sent, without waiting for the factory-mode reply.
				isWrite = true;
				mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
				// A row without a link is written itself. A linked row is written through its
				// partner, which is encoded again from its own shown value, or from "0" if it has
				// none yet; the partner's format was built in initCmd holding this row.
				if(!cmd.isRelativeEntity()) {
					cmd.setWriteMode();
					mActivity.mBluetoothLeService.send(cmd);
				}else{
					
					BMSBatchExecCMDEntity relSetCMD = cmd.getRelativeEntity();
					relSetCMD.setWriteMode();
					if (relSetCMD.showVal == null)
						relSetCMD.showVal = "0";
					relSetCMD.setContent(relSetCMD.showVal);
					mActivity.mBluetoothLeService.send(relSetCMD);
				}
			}
		});

		dialogBuilder.create().show();
	}

	/**
	 * Dialog for the '8' group: four spinners and the double-current switch, each opened on the
	 * stored choice.
	 */
	private void showOCSCEditDialog(final BMSBatchExecCMDEntity cmd){
		final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_paramsetting_ocsc, null);
		final Switch doubleCurrent = (Switch) dialogView.findViewById(R.id.double_current);// 双倍硬件电流设置
		final Spinner hardwareOC = (Spinner) dialogView.findViewById(R.id.hardwareDsgOverCurrent);
		final Spinner hardwareOCDelay = (Spinner) dialogView.findViewById(R.id.over_current_delay);
		final Spinner hardwareSC = (Spinner) dialogView.findViewById(R.id.hardware_SC_current);
		final Spinner hardwareSCDelay = (Spinner) dialogView.findViewById(R.id.hardware_SC_current_delay);
		doubleCurrent.setChecked(mDoubleHardValCmd.val==1.0?true:false);

		if(mDoubleHardValCmd.val==1.0){ //双倍硬件电流
			// Current choices are the table values divided by the sense resistor value, so a table
			// value of 100 with a resistor value of 2.0 shows as "50.0". The double flag picks the
			// _1 or the _0 tables.
			hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_1,mSenseResistorCMD.val));
			hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_1,mSenseResistorCMD.val));
		}else{
			hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_0,mSenseResistorCMD.val));
			hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_0,mSenseResistorCMD.val));
		}
		hardwareOC.setAdapter(new ArrayAdapter(mActivity,android.R.layout.simple_spinner_item,hardDISCurrentArray));
		// tagVal must hold a list position as decimal text before the dialog opens;
		// Integer.parseInt throws on null or other text. The short-circuit delay spinner instead
		// finds its position from the stored value with getArrayIndex.
		hardwareOC.setSelection(Integer.parseInt(mHardDisOverCurrentCMD.tagVal));

		// Delay tables are converted with scale 1.0, so each entry shows unchanged as float text,
		// for example 256 as "256.0".
		hardwareOCDelay.setAdapter(new ArrayAdapter(mActivity,android.R.layout.simple_spinner_item,getIntToString(HardDSGFormat.hardDISCurrentDelayArray,1.0f)));
		hardwareOCDelay.setSelection(Integer.parseInt(mHardDisOCDelayCMD.tagVal));

		hardwareSC.setAdapter(new ArrayAdapter(mActivity,android.R.layout.simple_spinner_item,hardDSGCurrentArray));
		hardwareSC.setSelection(Integer.parseInt(mHardDSGOverCurrentCMD.tagVal));

		hardwareSCDelay.setAdapter(new ArrayAdapter(mActivity,android.R.layout.simple_spinner_item,getIntToString(HardDSGFormat.hardDSGCurrentDelayArray,1.0f)));
		hardwareSCDelay.setSelection(HardDSGFormat.getArrayIndex((int)mHardDSGOCDelayCMD.val,HardDSGFormat.hardDSGCurrentDelayArray));
		doubleCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// "双倍硬件电流"跟着变
				// Toggling rebuilds both current spinners from the other pair of tables and resets
				// them to the positions stored in tagVal, not to what was picked in them before
				// the toggle.
				if (doubleCurrent.isChecked()){
					hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_1,mSenseResistorCMD.val));
					hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_1,mSenseResistorCMD.val));

				}
				else{
					hardDISCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDISCurrentArray_0,mSenseResistorCMD.val));
					hardDSGCurrentArray = Arrays.asList(getIntToString(HardDSGFormat.hardDSGCurrentArray_0,mSenseResistorCMD.val));
				}
				ArrayAdapter dsgAdapter = new ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, hardDSGCurrentArray);
				ArrayAdapter disAdapter = new ArrayAdapter(mActivity, android.R.layout.simple_spinner_item, hardDISCurrentArray);
				hardwareOC.setAdapter(disAdapter);
				hardwareOC.setSelection(Integer.parseInt(mHardDisOverCurrentCMD.tagVal));
				hardwareSC.setAdapter(dsgAdapter);
				hardwareSC.setSelection(Integer.parseInt(mHardDSGOverCurrentCMD.tagVal));
			}
		});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
		dialogBuilder.setView(dialogView);

		dialogBuilder.setTitle(R.string.menu_param_set);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {// 参数保存操作

				// Factory mode is requested first. Each spinner's position then goes to tagVal and
				// its text, parsed back to a float, to val, so the next opening selects the same
				// entries.
				isWrite = true;
				mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
				mHardDisOverCurrentCMD.tagVal = String.valueOf(hardwareOC.getSelectedItemPosition());
				mHardDisOverCurrentCMD.setVal(Float.parseFloat(hardwareOC.getSelectedItem().toString()));
				mHardDisOCDelayCMD.tagVal= String.valueOf(hardwareOCDelay.getSelectedItemPosition());
				mHardDisOCDelayCMD.setVal(Float.parseFloat(hardwareOCDelay.getSelectedItem().toString()));
				mHardDSGOverCurrentCMD.tagVal = String.valueOf(hardwareSC.getSelectedItemPosition());
				mHardDSGOverCurrentCMD.setVal(Float.parseFloat(hardwareSC.getSelectedItem().toString()));
				mHardDSGOCDelayCMD.tagVal = String.valueOf(hardwareSCDelay.getSelectedItemPosition());
				mHardDSGOCDelayCMD.setVal(Float.parseFloat(hardwareSCDelay.getSelectedItem().toString()));
				mDoubleHardValCmd.setVal(doubleCurrent.isChecked()?1.0f:0.0f);
				// Of the group, only the delay row is sent. Its HardDSGFormat holds the other rows
				// whose values were just set, so they are stored before this send.
				mHardDSGOCDelayCMD.setWriteMode();
				mHardDSGOCDelayCMD.setContent(Float.valueOf(mHardDSGOCDelayCMD.val));
				mActivity.mBluetoothLeService.send(mHardDSGOCDelayCMD);
			}
		});
		dialogBuilder.create().show();
	}

	/**
	 * Edits together the three values that mSCReleaseTimeCMD carries: two delays chosen from
	 * tables and a typed release time.
	 */
	private void showHardTimeEditDialog(final BMSBatchExecCMDEntity cmd){
		View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_paramsetting_hardrelease, null);
		final Spinner hardCellOVDelay = (Spinner) dialogView.findViewById(R.id.hardCellOVDelay);
		final Spinner hardCellUVDelay = (Spinner) dialogView.findViewById(R.id.hardCellUVDelay);
		final EditText scReleaseDelay = (EditText) dialogView.findViewById(R.id.hardwareSCRTime);

		// Delay tables are shown as float text with scale 1.0; each spinner opens at the position
		// stored in its row's tagVal.
		hardCellOVDelayArray = Arrays.asList(getIntToString(HardTimeFormat.hardCellOVDelays,1.0f));
		hardCellUVDelayArray = Arrays.asList(getIntToString(HardTimeFormat.hardCellUVDelays,1.0f));

		hardCellOVDelay.setAdapter(new ArrayAdapter(mActivity,android.R.layout.simple_spinner_item,hardCellOVDelayArray));
		hardCellOVDelay.setSelection(Integer.parseInt(mHardCellOVDelayCMD.tagVal));

		hardCellUVDelay.setAdapter(new ArrayAdapter(mActivity,android.R.layout.simple_spinner_item,hardCellUVDelayArray));
		hardCellUVDelay.setSelection(Integer.parseInt(mHardCellLVDelayCMD.tagVal));

		// The release time field starts from the stored value as float text, for example "2.0".
		scReleaseDelay.setText(Float.toString(mSCReleaseTimeCMD.val));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
		dialogBuilder.setView(dialogView);

		dialogBuilder.setTitle(R.string.menu_param_set);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {// 参数保存操作
				// The release time is typed freely. Text that is not a number is refused here,
				// before factory mode is opened or any value is taken.
				float scReleaseTime;
				try {
					scReleaseTime = Float.parseFloat(scReleaseDelay.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(mActivity, R.string.setup_fail, Toast.LENGTH_SHORT).show();
					return;
				}
				isWrite = true;
				mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
				// As in the current dialog, positions go to tagVal and parsed spinner text to val.
				// All are stored before the single write of mSCReleaseTimeCMD, whose
				// HardTimeFormat holds both delay rows.
				mHardCellOVDelayCMD.tagVal = String.valueOf(hardCellOVDelay.getSelectedItemPosition());
				mHardCellOVDelayCMD.setVal(Float.parseFloat(hardCellOVDelay.getSelectedItem().toString()));
				mHardCellLVDelayCMD.tagVal= String.valueOf(hardCellUVDelay.getSelectedItemPosition());
				mHardCellLVDelayCMD.setVal(Float.parseFloat(hardCellUVDelay.getSelectedItem().toString()));
				mSCReleaseTimeCMD.setVal(scReleaseTime);
				mSCReleaseTimeCMD.setWriteMode();
				mSCReleaseTimeCMD.setContent(Float.valueOf(mSCReleaseTimeCMD.val));
				mActivity.mBluetoothLeService.send(mSCReleaseTimeCMD);
			}
		});
		dialogBuilder.create().show();
	}

	/**
	 * 将整数数组按比例换算为字符串数组，比例为 0 时返回空元素数组
	 */
	private String[] getIntToString(int[] array,float scale){
		String[] strings = new String[array.length];

		// Float division by zero gives Infinity or NaN strings rather than an exception, so the
		// early return prevents them; every element it leaves is null.
		if(scale == 0)
			return strings;

		for (int i=0; i <array.length; i++){
			// Each entry is divided as a float: 5 with scale 2.0 gives "2.5", and 300 with scale
			// 3.0 gives "100.0".
			strings[i] = Float.toString((float)array[i]/scale);
		}
		return strings;
	}
}
