package com.zalretro.bms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.CommandDefineEntity;
import com.zalretro.bms.entity.HardDSGFormat;
import com.zalretro.bms.entity.HardTimeFormat;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.entity.ParamFormat;
import com.zalretro.bms.view.CustomActionBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Also the click listener for the four preset buttons; onClick maps each one to its own asset
 * properties file.
 */
public class FragmentParamInit extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    //MainActivity
    private MainActivity mActivity;
    //View
    private View mFragview;
    private Button mPolymerNormalBtn;
    private Button mPolymerLowBtn;
    private Button mLiFePO4LowBtn;
    private Button mLiFePO4NormalBtn;
    /**
     * Each edit field below is wrapped in an EditViewShow in initCmd, and read-back values reach
     * it through that binding, so initView must have found the field before initCmd runs.
     */
    private EditText mPackNumView;
    private EditText mNominalPowerView;
    private EditText mSenseResistorView;
    private EditText mOverVoltageView;
    private EditText mCellOVReleaseView;
    private EditText mCellOVDelayView;

    private EditText mCellUnderVoltageView;
    private EditText mCellUVReleaseView;
    private EditText mCellUVDelayView;

    /**
     * No preset supplies these four pack voltage fields. Once the watchers are attached, they are
     * rewritten as the cell count times the matching cell field; for example, 4 cells × 3.5 gives
     * 14.0.
     */
    private EditText mPackOverVoltageView;
    private EditText mPackOVReleaseView;
    private EditText mPackOverDelayView;

    private EditText mPackUnderVoltageView;
    private EditText mPackUVReleaseView;
    private EditText mPackUVDelayView;


    private EditText mChgOTView;
    private EditText mChgOTReleaseView;
    private EditText mChgOTDelayView;

    private EditText mChgLTView;
    private EditText mChgLTReleaseView;
    private EditText mChgLTDelayView;


    private EditText mDisOTView;
    private EditText mDisOTReleaseView;
    private EditText mDisOTDelayView;

    private EditText mDisLTView;
    private EditText mDisLTReleaseView;
    private EditText mDisLTDelayView;

    // 充电过流
    private EditText mChgOCView;
    private EditText mChgOCReleaseView;
    private EditText mChgOCDelayView;

    // 放电过流
    private EditText mDisOCView;
    private EditText mDisOCReleaseView;
    private EditText mDisOCDelayView;


    private Spinner mBalanceModeView;
    private EditText mBalanceStartVolView;
    private EditText mBalanceAccuracyView;

    /**
     * Each spinner position indexes the int array from HardDSGFormat or HardTimeFormat that
     * initView gives its adapter, and initParams selects by that same position.
     */
    private Spinner mHardwareDisOverCurrentView;
    private Spinner mHardwareDisOCDelayView;
    private Spinner mHardwareSCView;
    private Spinner mHardwareSCDelayView;
    private Spinner mSCReleaseDelayView;

    private EditText mHardCellOVView;
    private Spinner mHardCellOVDelayView;
    private EditText mHardCellUVView;
    private Spinner mHardCellUVDelayView;

    /**
     * Besides its read-back value, this field is overwritten by nominalPowerWatcher with 0.8 × the
     * nominal capacity.
     */
    private EditText mCyclePowerView;
    private EditText mFullChargeVolView;
    private EditText mEndVoltageView;
    private EditText mDischargingRateView;
    private EditText mVoltageCap80View;
    private EditText mVoltageCap60View;
    private EditText mVoltageCap40View;
    private EditText mVoltageCap20View;

    private EditText mProductDateView;
    private EditText mBarcodeView;
    private EditText mManufacturerView;
    private EditText mDeviceNameView;
    private EditText mSerialNumberView;


    /**
     * 单体过压报警，单体过压解除 单体欠压 单体欠压解除 单体过压参数 单体过压解除参数  单体欠压参数 单体欠压解除参数
     */
    private BMSBatchExecCMDEntity mCellOverVoltageCMD, mCellOVReleaseCMD, mCellOVReleaseDelayCMD, mCellUnderVoltageCMD, mCellUVReleaseCMD;
    private BMSBatchExecCMDEntity mCellUVReleaseDelayCMD, mPackOverVoltageCMD, mPackOVReleaseCMD, mPackOVReleaseDelayCMD;
    private BMSBatchExecCMDEntity mPackUnderVoltageCMD, mPackUVReleaseCMD, mPackUVReleaseDelayCMD;
    private BMSBatchExecCMDEntity mChgOverTempCMD, mChgOTReleaseCMD, mChgOTReleaseDelayCMD, mChgLowTempCMD, mChgLTReleaseCMD;
    private BMSBatchExecCMDEntity mChgLTReleaseDelayCMD, mDisOverTempCMD, mDisOTReleaseCMD, mDisOTReleaseDelayCMD;
    private BMSBatchExecCMDEntity mDisLowTempCMD, mDisLTReleaseCMD, mDisLTReleaseDelayCMD, mChgOverCurrentCMD;
    private BMSBatchExecCMDEntity mChgOCReleaseCMD, mChgOCReleaseDelayCMD, mDisOverCurrentCMD, mDisOCReleaseCMD, mDisOCReleaseDelayCMD;
    private BMSBatchExecCMDEntity mHardDisOverCurrentCMD, mHardDisOCDelayCMD, mHardDSGOverCurrentCMD, mHardDSGOCDelayCMD, mHardCellOverVoltageCMD;
    private BMSBatchExecCMDEntity mHardCellOVDelayCMD, mHardCellLowVoltageCMD, mHardCellLVDelayCMD, mSCReleaseTimeCMD, mBalanceStartVoltageCMD;
    private BMSBatchExecCMDEntity mBalanceWindowCMD, mFullChargeVolCMD, mChargeEndVolCMD, mVoltageCap80CMD, mVoltageCap60CMD, mVoltageCap40CMD;
    private BMSBatchExecCMDEntity mVoltageCap20CMD, mFCCapacityCMD, mCycleCapacityCMD, mBarCodeCMD;
    private BMSBatchExecCMDEntity mManufactureDateCMD, mManufacturerNameCMD, mDeviceNameCMD, mSerialNumberCMD, mSenseResistorCMD;
    /**
     * mDoubleHardValCmd is never added to params and gets no response callback, so neither loop
     * sends it; it is only handed to HardDSGFormat and linked through setRelativeEntity.
     */
    private BMSBatchExecCMDEntity mDischargingRateCMD, mPackNumCMD, mDoubleHardValCmd;

    /**
     * Cell count as last parsed by a watcher. It stays 0 until the pack number, cell OV or cell OV
     * release watcher runs. The two cell UV watchers multiply by it without reparsing, so before
     * then they write 0.0 into the pack fields.
     */
    private int packNum;

    /**
     * Every command entry the Handler walks, in send order. Its size is both the progress maximum
     * and the end test for both loops, and its last entry is mapped in paramsMap.
     */
    private ArrayList<BMSBatchExecCMDEntity> params;
    /**
     * Keyed by getCmd(); holds the entries that are sent on their own. Membership is tested by
     * code, not by identity, so an entry left out of the map still counts as mapped if a mapped
     * entry returns the same code.
     */
    private HashMap<Character, BMSBatchExecCMDEntity> paramsMap;

    /**
     * Built once in onCreateView and reused by the pack number watcher for every alert, each time
     * with a new title and message set before show.
     */
    private AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Its maximum is params.size() and its progress is cmdIndex, so it shows how far the current
     * read or write has got; each loop hides it at the end rather than dismissing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreateView on the main thread, so it uses the main looper and the callbacks'
     * messages are handled where the views can be changed.
     */
    private Handler mHandler;

    private String mParam1;
    private String mParam2;

    /**
     * Converter objects shared by several command entries; each of those entries gets the same
     * instance, not its own copy.
     */
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.TwoByte2SignedInt twoByte2SignedInt = new ParamFormat.TwoByte2SignedInt();
    private ParamFormat.FormatDate mFormatDate = new ParamFormat.FormatDate();
    private ParamFormat.Byte2Sting mByte2String = new ParamFormat.Byte2Sting();
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
    private ParamFormat.TenMill2NormalUnitSwitch tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch();
    private ParamFormat.Temp2NormalUnitSwitch temp2NormalUnitSwitch = new ParamFormat.Temp2NormalUnitSwitch();
    private ParamFormat.TenUnitSwitch tenUnitSwitch = new ParamFormat.TenUnitSwitch();
    /**
     * Both are created in initCmd and reused for every read and write. Before it is sent, the
     * close entity gets setUnInit after a read and setInit after a write.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity;
    private BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity;
    /**
     * Factory mode sends since the last success. The -101/-201 case stops sending once this
     * reaches 3, and only the 101/201 cases reset it to 0.
     */
    private int factoryFailNum = 0;

    /**
     * Message codes the callbacks post. They stay 0 until setReadMode (101, -101, 102, 103, 104)
     * or setWriteMode (201, -201, 202, 203, 204) runs. The callbacks read these fields when a
     * reply arrives, not when the command was sent.
     */
    private int factoryErr;
    private int factorySucc;
    private int cmdMsgErr;
    private int cmdMsgSucc;
    private int closeFactorySucc;

    /**
     * Index in params of the next entry to send. Each send advances it, so when a reply arrives,
     * the entry it answers is at cmdIndex - 1. A failure case steps it back by one, and the
     * success case then resends that entry.
     */
    private int cmdIndex = 0;

    /**
     * Status 0 counts as success. Any other status posts the factory error code, which the Handler
     * turns into another factory mode send.
     */
    private ICMDResponse factoryCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int status) {
            if (status == 0) {
                mHandler.sendEmptyMessage(factorySucc);
            } else {
                mHandler.sendEmptyMessage(factoryErr);
            }
        }
    };


    /**
     * Posts closeFactorySucc whatever the status, so after a read the watcher setup in case 104
     * runs even if the close failed. In write mode this posts 204, which no case handles.
     */
    private ICMDResponse closeFactoryCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int status) {
            mHandler.sendEmptyMessage(closeFactorySucc);
        }
    };

    /**
     * Shared by every entry in params. Success posts cmdMsgSucc with the entry's code in arg1;
     * failure posts cmdMsgErr, which makes the Handler resend the same entry.
     */
    private ICMDResponse commonCMDResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int status) {
            if (status == 0) {
                Message msg = new Message();
                msg.what = cmdMsgSucc;
                msg.arg1 = cmd.getCmd();
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(cmdMsgErr);
            }
        }
    };


    /**
     * Last cell threshold values parsed by the watchers. initParams uses locals with the same
     * names and does not touch these fields.
     */
    private float cellOV, cellOVRelease, cellUV, cellUVRelease;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentParamInit.
     */
    public static FragmentParamInit newInstance(String param1, String param2) {
        FragmentParamInit fragment = new FragmentParamInit();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host must be a MainActivity; for any other activity the cast throws ClassCastException.
     * The submit listener is registered here, but it uses progressDialog and params, which exist
     * only once onCreateView has run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
        mActivity.mCustomActionBar.setRightButton("submit", R.drawable.commit, new CustomActionBar.CustomActionBarRightListener() {
            @Override
            public void onClick(View v) {
                // Starting a write: reset the progress bar to the full list, switch the codes to
                // write mode, then post the factory error code so that the -201 case sends the
                // first factory mode command.
                progressDialog.setMax(params.size());
                progressDialog.setProgress(0);
                progressDialog.show();
                setWriteMode();
                mHandler.sendEmptyMessage(factoryErr);
            }
        });
    }

    /**
     * The submit button is shown only while this fragment is resumed; onPause hides it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.mCustomActionBar.showRight();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.mCustomActionBar.hiddenRight();
    }

    public FragmentParamInit() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mFragview = inflater.inflate(R.layout.fragment_param_init, container, false);
        // params and paramsMap are rebuilt each time the view is created, so a recreated view gets
        // a fresh list bound to its own widgets.
        params = new ArrayList<>();
        paramsMap = new HashMap<>();
        mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Order matters: initView must find the widgets before initCmd wraps them in view
        // bindings, and setReadMode must set the codes before the first post. Without it,
        // factoryErr would still be 0, and no case handles 0.
        initHandler();
        initView();
        initCmd();
        setReadMode();
        // Starts the first read. Posting -101 makes the Handler send the factory mode command,
        // whose successful reply leads to case 101 and then to reading entry by entry.
        progressDialog.setMax(params.size());
        progressDialog.show();
        mHandler.sendEmptyMessage(factoryErr);
        return mFragview;
    }

    /**
     * One state machine for both modes. Negative codes retry factory mode, 101 and 201 start the
     * list, 102 and 202 handle a successful reply and send the next entry, 103 and 203 retry the
     * failed one, and 104 follows the close at the end of a read.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -201:
                    case -101: {
                        // Counting from 0, the first post sends and sets the count to 1. Two
                        // failed replies send again at 2 and at 3. The third failure finds 3 and
                        // returns without sending, so there are at most three sends per run until
                        // a success resets the count.
                        if (factoryFailNum == 3) {
                            return;
                        }
                        factoryFailNum++;
                        mActivity.mBluetoothLeService.send(factoryModeCMDEntity);
                        break;
                    }
                    // Factory mode is open in read mode. Reset the attempt count and send the
                    // entry at cmdIndex, which is 0 on a fresh start. As in 102, cmdIndex then
                    // moves past it, so a failed reply (103) steps back to it and not before it.
                    case 101: {
                        factoryFailNum = 0;
                        mActivity.mBluetoothLeService.send(params.get(cmdIndex));
                        cmdIndex++;
                        break;
                    }
                    // The reply to the entry at cmdIndex - 1 succeeded, or 103 rewound so that it
                    // can be resent. The mapped entry's read-back value goes to its view, then the
                    // next mapped entry is sent.
                    case 102: {
                        progressDialog.setProgress(cmdIndex);
                        // Only mapped entries are shown here; the others wait for
                        // setReleativeViewShow. The cmdIndex > 0 guard covers a failure of the
                        // first entry: 103 rewinds to 0 and there is no earlier entry to show. On
                        // a later resend, the entry before the failed one is shown a second time
                        // with the same value.
                        if (cmdIndex > 0 && paramsMap.containsKey(params.get(cmdIndex - 1).getCmd())) {
                            BMSBatchExecCMDEntity cmd = params.get(cmdIndex - 1);
                            if(cmd.getViewShow() != null && cmd.showVal != null){
                                cmd.getViewShow().setValue(cmd.showVal,cmd.tagVal);
                            }
                        }
                        // Every entry has been answered, so fill the unmapped views, rewind, and
                        // close factory mode. The close reply posts 104, which attaches the
                        // watchers.
                        if (cmdIndex == params.size()) {
                            setReleativeViewShow();
                            cmdIndex = 0;
                            closeFactoryModeCMDEntity.setUnInit();
                            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                            progressDialog.hide();
                            return;
                        }
                        // Skips entries whose code is not a key. For example, at index 6
                        // (mCellOVReleaseDelayCMD), if its code is not a key, the loop moves to 7
                        // and sends mCellUnderVoltageCMD, leaving cmdIndex at 8. The loop ends
                        // inside the list only because the last entry, mDischargingRateCMD, is
                        // mapped.
                        while (!paramsMap.containsKey(params.get(cmdIndex).getCmd())) {
                            cmdIndex++;
                        }
                        mActivity.mBluetoothLeService.send(params.get(cmdIndex));
                        cmdIndex++;
                        break;
                    }
                    // Failed reply: step back to the entry just sent and let case 102 send it
                    // again. Nothing counts these retries, so an entry that keeps failing is
                    // resent after every failed reply.
                    case 103: {
                        cmdIndex--;
                        mHandler.sendEmptyMessage(cmdMsgSucc);
                        break;
                    }
                    // Factory mode is open in write mode. Rewind to the start and let case 202
                    // send the first entry.
                    case 201: {
                        factoryFailNum = 0;
                        cmdIndex = 0;
                        mHandler.sendEmptyMessage(cmdMsgSucc);
                        break;
                    }
                    // The reply to the written entry succeeded, or 203 rewound so that it can be
                    // rewritten; move on to the next mapped entry and write it.
                    case 202: {
                        progressDialog.setProgress(cmdIndex);
                        if (cmdIndex == params.size()) {
                            cmdIndex = 0;
                            progressDialog.hide();
                            // Unlike the end of a read, the close entity gets setInit here. Its
                            // reply posts 204, which no case handles, so the watchers are not
                            // attached a second time.
                            closeFactoryModeCMDEntity.setInit();
                            mActivity.mBluetoothLeService.send(closeFactoryModeCMDEntity);
                            Toast.makeText(mActivity, "提交完成", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Unmapped entries are not sent, but setSettingValue still runs on each
                        // one. initCmd adds each of them before the mapped entry whose format was
                        // built with it, so that call has already happened when the mapped entry
                        // is written.
                        while (!paramsMap.containsKey(params.get(cmdIndex).getCmd())) {
                            params.get(cmdIndex).setSettingValue();
                            cmdIndex++;
                        }
                        // Write step: put the entry in write mode, run setSettingValue, then send
                        // getMillVal() as the payload. setSettingValue comes before getMillVal is
                        // read.
                        BMSBatchExecCMDEntity bmsBatchExecCMDEntity = params.get(cmdIndex);
                        bmsBatchExecCMDEntity.setWriteMode();
                        bmsBatchExecCMDEntity.setSettingValue();
                        bmsBatchExecCMDEntity.setContent(bmsBatchExecCMDEntity.getMillVal());
                        mActivity.mBluetoothLeService.send(bmsBatchExecCMDEntity);
                        cmdIndex++;
                        break;
                    }
                    // Failed write: step back by one and let case 202 write the same entry again,
                    // with no retry count, as in case 103.
                    case 203: {
                        cmdIndex--;
                        mHandler.sendEmptyMessage(cmdMsgSucc);
                        break;
                    }

                    // The read has closed factory mode. The watchers are attached only now, so the
                    // values the read put into these fields did not fire them.
                    case 104:
                        mPackNumView.addTextChangedListener(packNumChangeListener);
                        mNominalPowerView.addTextChangedListener(nominalPowerWatcher);
                        mOverVoltageView.addTextChangedListener(cellOVWatcher);
                        mCellOVReleaseView.addTextChangedListener(cellOVReleaseWatcher);
                        mCellUnderVoltageView.addTextChangedListener(cellUVWatcher);
                        mCellUVReleaseView.addTextChangedListener(cellUVReleaseWatcher);
                        break;

                }
            }
        };
    }

    /**
     * Finds every widget that initCmd and the watchers use, hooks the four preset buttons to
     * onClick, and fills the seven hardware spinners from the int arrays of the two format
     * classes.
     */
    private void initView() {
        mPolymerNormalBtn = (Button) mFragview.findViewById(R.id.polymerNormal);
        mPolymerNormalBtn.setOnClickListener(this);

        mPolymerLowBtn = (Button) mFragview.findViewById(R.id.polymerLow);
        mPolymerLowBtn.setOnClickListener(this);

        mLiFePO4LowBtn = (Button) mFragview.findViewById(R.id.LiFePO4Low);
        mLiFePO4LowBtn.setOnClickListener(this);

        mLiFePO4NormalBtn = (Button) mFragview.findViewById(R.id.LiFePO4Normal);
        mLiFePO4NormalBtn.setOnClickListener(this);

        mPackNumView = (EditText) mFragview.findViewById(R.id.packNum);
        mNominalPowerView = (EditText) mFragview.findViewById(R.id.nominalPower);
        mSenseResistorView = (EditText) mFragview.findViewById(R.id.senseResistor);
        mOverVoltageView = (EditText) mFragview.findViewById(R.id.overVoltage);
        mCellOVReleaseView = (EditText) mFragview.findViewById(R.id.cellOVRelease);
        mCellOVDelayView = (EditText) mFragview.findViewById(R.id.cellOVDelay);

        mCellUnderVoltageView = (EditText) mFragview.findViewById(R.id.cellUnderVoltage);
        mCellUVReleaseView = (EditText) mFragview.findViewById(R.id.cellUVRelease);
        mCellUVDelayView = (EditText) mFragview.findViewById(R.id.cellUVDelay);

        mPackOverVoltageView = (EditText) mFragview.findViewById(R.id.packOverVoltage);
        mPackOVReleaseView = (EditText) mFragview.findViewById(R.id.packOVRelease);
        mPackOverDelayView = (EditText) mFragview.findViewById(R.id.packOverDelay);

        mPackUnderVoltageView = (EditText) mFragview.findViewById(R.id.packUnderVoltage);
        mPackUVReleaseView = (EditText) mFragview.findViewById(R.id.packUVRelease);
        mPackUVDelayView = (EditText) mFragview.findViewById(R.id.packUVDelay);


        mChgOTView = (EditText) mFragview.findViewById(R.id.chgOT);
        mChgOTReleaseView = (EditText) mFragview.findViewById(R.id.chgOTRelease);
        mChgOTDelayView = (EditText) mFragview.findViewById(R.id.chgOTDelay);

        mChgLTView = (EditText) mFragview.findViewById(R.id.chgLT);
        mChgLTReleaseView = (EditText) mFragview.findViewById(R.id.chgLTRelease);
        mChgLTDelayView = (EditText) mFragview.findViewById(R.id.chgLTDelay);

        mDisOTView = (EditText) mFragview.findViewById(R.id.disOT);
        mDisOTReleaseView = (EditText) mFragview.findViewById(R.id.disOTRelease);
        mDisOTDelayView = (EditText) mFragview.findViewById(R.id.disOTDelay);

        mDisLTView = (EditText) mFragview.findViewById(R.id.disLT);
        mDisLTReleaseView = (EditText) mFragview.findViewById(R.id.disLTRelease);
        mDisLTDelayView = (EditText) mFragview.findViewById(R.id.disLTDelay);

        //充电过流
        mChgOCView = (EditText) mFragview.findViewById(R.id.chgOC);
        mChgOCReleaseView = (EditText) mFragview.findViewById(R.id.chgOCRelease);
        mChgOCDelayView = (EditText) mFragview.findViewById(R.id.chgOCDelay);

        //放电过流
        mDisOCView = (EditText) mFragview.findViewById(R.id.disOC);
        mDisOCReleaseView = (EditText) mFragview.findViewById(R.id.disOCRelease);
        mDisOCDelayView = (EditText) mFragview.findViewById(R.id.disOCDelay);


        mBalanceModeView = (Spinner) mFragview.findViewById(R.id.balanceMode);
        mBalanceStartVolView = (EditText) mFragview.findViewById(R.id.balanceStartVol);
        mBalanceAccuracyView = (EditText) mFragview.findViewById(R.id.balanceAccuracy);

        mHardwareDisOverCurrentView = (Spinner) mFragview.findViewById(R.id.hardwareDisOverCurrent);
        mHardwareDisOCDelayView = (Spinner) mFragview.findViewById(R.id.hardwareDisOCDelay);
        mHardwareSCView = (Spinner) mFragview.findViewById(R.id.hardwareSC);
        mHardwareSCDelayView = (Spinner) mFragview.findViewById(R.id.hardwareSCDelay);
        mSCReleaseDelayView = (Spinner) mFragview.findViewById(R.id.scReleaseDelay);

        mHardCellOVView = (EditText) mFragview.findViewById(R.id.hardCellOV);
        mHardCellOVDelayView = (Spinner) mFragview.findViewById(R.id.hardCellOVDelay);
        mHardCellUVView = (EditText) mFragview.findViewById(R.id.hardCellUV);
        mHardCellUVDelayView = (Spinner) mFragview.findViewById(R.id.hardCellUVDelay);

        mCyclePowerView = (EditText) mFragview.findViewById(R.id.cyclePower);
        mFullChargeVolView = (EditText) mFragview.findViewById(R.id.fullChargeVol);
        mEndVoltageView = (EditText) mFragview.findViewById(R.id.endVoltage);
        mDischargingRateView = (EditText) mFragview.findViewById(R.id.dischargingRate);
        mVoltageCap80View = (EditText) mFragview.findViewById(R.id.voltageCap80);
        mVoltageCap60View = (EditText) mFragview.findViewById(R.id.voltageCap60);
        mVoltageCap40View = (EditText) mFragview.findViewById(R.id.voltageCap40);
        mVoltageCap20View = (EditText) mFragview.findViewById(R.id.voltageCap20);

        mManufacturerView = (EditText) mFragview.findViewById(R.id.manufacturer);
        mDeviceNameView = (EditText) mFragview.findViewById(R.id.deviceName);
        mProductDateView = (EditText) mFragview.findViewById(R.id.productDate);
        mBarcodeView = (EditText) mFragview.findViewById(R.id.barcode);
        mSerialNumberView = (EditText) mFragview.findViewById(R.id.serialNumber);


        // Rate 1 leaves each number unchanged, so item i is array element i as a float string; for
        // example, 5 shows as "5.0".
        ArrayAdapter<String> disOverAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinneritem, getIntToString(HardDSGFormat.hardDISCurrentArray_1, 1));
        mHardwareDisOverCurrentView.setAdapter(disOverAdapter);
        disOverAdapter.notifyDataSetChanged();
        ArrayAdapter<String> disOCDelayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinneritem, getIntToString(HardDSGFormat.hardDISCurrentDelayArray, 1));
        mHardwareDisOCDelayView.setAdapter(disOCDelayAdapter);
        disOCDelayAdapter.notifyDataSetChanged();


        ArrayAdapter<String> scAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinneritem, getIntToString(HardDSGFormat.hardDSGCurrentArray_1, 1));
        mHardwareSCView.setAdapter(scAdapter);
        scAdapter.notifyDataSetChanged();
        ArrayAdapter<String> scDelayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinneritem, getIntToString(HardDSGFormat.hardDSGCurrentDelayArray, 1));
        mHardwareSCDelayView.setAdapter(scDelayAdapter);
        scDelayAdapter.notifyDataSetChanged();

        ArrayAdapter<String> cellOVDelayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinneritem, getIntToString(HardTimeFormat.hardCellOVDelays, 1));
        mHardCellOVDelayView.setAdapter(cellOVDelayAdapter);
        cellOVDelayAdapter.notifyDataSetChanged();
        ArrayAdapter<String> cellUVDelayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinneritem, getIntToString(HardTimeFormat.hardCellUVDelays, 1));
        mHardCellUVDelayView.setAdapter(cellUVDelayAdapter);
        cellUVDelayAdapter.notifyDataSetChanged();
        ArrayAdapter<String> scReleaseDelayAdapter = new ArrayAdapter<String>(mActivity, R.layout.simple_spinneritem, getIntToString(HardTimeFormat.hardSCRTime, 1));
        mSCReleaseDelayView.setAdapter(scReleaseDelayAdapter);
        scReleaseDelayAdapter.notifyDataSetChanged();

    }

    /**
     * Builds the command list. Each entry gets a command code, a label from resources, two
     * converter objects (either may be null) and a unit text, then a response callback and a view
     * binding. The order of the params.add calls is the send order, and it must keep each unmapped
     * partner ahead of the mapped entry built with it.
     */
    private void initCmd() {
        // The factory mode entities have their own callbacks, so their replies post the factory
        // codes and not the per-entry ones.
        factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
        factoryModeCMDEntity.setCmdResponse(factoryCMDResponse);
        closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        closeFactoryModeCMDEntity.setCmdResponse(closeFactoryCMDResponse);

        // First in the list, so the cell count field is filled before any other. It has no unit
        // converter and an empty unit text.
        mPackNumCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackNum, mActivity.getString(R.string.pack_num), twoByte2Int, null, "");
        mPackNumCMD.setCmdResponse(commonCMDResponse);
        mPackNumCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mPackNumView));
        params.add(mPackNumCMD);
        paramsMap.put(mPackNumCMD.getCmd(), mPackNumCMD);

        // This entry is mapped and written on its own at index 1. It is also passed to
        // HardDSGFormat and linked to mHardDSGOCDelayCMD further down.
        mSenseResistorCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.SenseResistor, mActivity.getString(R.string.sense_resistor), twoByte2Int, new ParamFormat.SensorResistorUnitSwitch(), "mR");
        mSenseResistorCMD.setCmdResponse(commonCMDResponse);
        mSenseResistorCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mSenseResistorView));
        params.add(mSenseResistorCMD);
        paramsMap.put(mSenseResistorCMD.getCmd(), mSenseResistorCMD);

        // Fills the nominal capacity field, from which nominalPowerWatcher derives the cycle
        // capacity field.
        mFCCapacityCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.FCCCapacity, mActivity.getString(R.string.nominal_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        mFCCapacityCMD.setCmdResponse(commonCMDResponse);
        mFCCapacityCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mNominalPowerView));
        params.add(mFCCapacityCMD);
        paramsMap.put(mFCCapacityCMD.getCmd(), mFCCapacityCMD);

        mCycleCapacityCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CycleCapacity, mActivity.getString(R.string.cycle_power), twoByte2Int, tenMill2NormalUnitSwitch, "AH");
        mCycleCapacityCMD.setCmdResponse(commonCMDResponse);
        mCycleCapacityCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mCyclePowerView));
        params.add(mCycleCapacityCMD);
        paramsMap.put(mCycleCapacityCMD.getCmd(), mCycleCapacityCMD);

        mCellOverVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellOverVoltage, mActivity.getString(R.string.cell_over_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
        mCellOverVoltageCMD.setCmdResponse(commonCMDResponse);
        mCellOverVoltageCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mOverVoltageView));
        params.add(mCellOverVoltageCMD);
        paramsMap.put(mCellOverVoltageCMD.getCmd(), mCellOverVoltageCMD);

        mCellOVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellOVRelease, mActivity.getString(R.string.cell_OV_release), twoByte2Int, mill2NormalUnitSwitch, "V");
        mCellOVReleaseCMD.setCmdResponse(commonCMDResponse);
        mCellOVReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mCellOVReleaseView));
        params.add(mCellOVReleaseCMD);
        paramsMap.put(mCellOVReleaseCMD.getCmd(), mCellOVReleaseCMD);

        // Not added to paramsMap. The mCellUVReleaseDelayCMD entry built two steps later takes it
        // in a TwoCmdValueFormat, and in read mode its view is filled by setReleativeViewShow. The
        // same pairing repeats for the pack, charge-temperature and discharge-temperature delays
        // below.
        mCellOVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellOVDelay, mActivity.getString(R.string.cell_OV_release_delay), null, null, "S");
        mCellOVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mCellOVReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mCellOVDelayView, 2, 10));
        params.add(mCellOVReleaseDelayCMD);


        mCellUnderVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellUnderVoltage, mActivity.getString(R.string.cell_under_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
        mCellUnderVoltageCMD.setCmdResponse(commonCMDResponse);
        mCellUnderVoltageCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mCellUnderVoltageView));
        params.add(mCellUnderVoltageCMD);
        paramsMap.put(mCellUnderVoltageCMD.getCmd(), mCellUnderVoltageCMD);

        mCellUVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellUVRelease, mActivity.getString(R.string.cell_UV_release), twoByte2Int, mill2NormalUnitSwitch, "V");
        mCellUVReleaseCMD.setCmdResponse(commonCMDResponse);
        mCellUVReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mCellUVReleaseView));
        params.add(mCellUVReleaseCMD);
        paramsMap.put(mCellUVReleaseCMD.getCmd(), mCellUVReleaseCMD);

        // The mapped half of the pair. Its format wraps mCellOVReleaseDelayCMD, so that entry must
        // be created first.
        mCellUVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.CellUVDelay, mActivity.getString(R.string.cell_UV_release_delay), new ParamFormat.TwoCmdValueFormat(mCellOVReleaseDelayCMD), null, "S");
        mCellUVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mCellUVReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mCellUVDelayView, 2, 10));
        params.add(mCellUVReleaseDelayCMD);
        paramsMap.put(mCellUVReleaseDelayCMD.getCmd(), mCellUVReleaseDelayCMD);

        mPackOverVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackOverVoltage, mActivity.getString(R.string.pack_over_voltage), twoByte2Int, tenMill2NormalUnitSwitch, "V");
        mPackOverVoltageCMD.setCmdResponse(commonCMDResponse);
        mPackOverVoltageCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mPackOverVoltageView));
        params.add(mPackOverVoltageCMD);
        paramsMap.put(mPackOverVoltageCMD.getCmd(), mPackOverVoltageCMD);

        mPackOVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackOVRelease, mActivity.getString(R.string.pack_OV_release), twoByte2Int, tenMill2NormalUnitSwitch, "V");
        mPackOVReleaseCMD.setCmdResponse(commonCMDResponse);
        mPackOVReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mPackOVReleaseView));
        params.add(mPackOVReleaseCMD);
        paramsMap.put(mPackOVReleaseCMD.getCmd(), mPackOVReleaseCMD);


        mPackOVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackOVDelay, mActivity.getString(R.string.pack_OV_release_delay), null, null, "S");
        mPackOVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mPackOVReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mPackOverDelayView, 2, 10));
        params.add(mPackOVReleaseDelayCMD);


        mPackUnderVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackUnderVoltage, mActivity.getString(R.string.pack_under_voltage), twoByte2Int, tenMill2NormalUnitSwitch, "V");
        mPackUnderVoltageCMD.setCmdResponse(commonCMDResponse);
        mPackUnderVoltageCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mPackUnderVoltageView));
        params.add(mPackUnderVoltageCMD);
        paramsMap.put(mPackUnderVoltageCMD.getCmd(), mPackUnderVoltageCMD);


        mPackUVReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackUVRelease, mActivity.getString(R.string.pack_UV_release), twoByte2Int, tenMill2NormalUnitSwitch, "V");
        mPackUVReleaseCMD.setCmdResponse(commonCMDResponse);
        mPackUVReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mPackUVReleaseView));
        params.add(mPackUVReleaseCMD);
        paramsMap.put(mPackUVReleaseCMD.getCmd(), mPackUVReleaseCMD);

        mPackUVReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.PackUVDelay, mActivity.getString(R.string.pack_UV_release_delay), new ParamFormat.TwoCmdValueFormat(mPackOVReleaseDelayCMD), null, "S");
        mPackUVReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mPackUVReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mPackUVDelayView, 2, 10));
        params.add(mPackUVReleaseDelayCMD);
        paramsMap.put(mPackUVReleaseDelayCMD.getCmd(), mPackUVReleaseDelayCMD);

        // The temperature entries use temp2NormalUnitSwitch and pass two extra ints to
        // EditViewShow that differ per field: 45 and 100 here, 40 and 80 for the release fields,
        // -30 and 20 for the low-temperature ones.
        mChgOverTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOverTemp, mActivity.getString(R.string.chg_over_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mChgOverTempCMD.setCmdResponse(commonCMDResponse);
        mChgOverTempCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgOTView, 45, 100));
        params.add(mChgOverTempCMD);
        paramsMap.put(mChgOverTempCMD.getCmd(), mChgOverTempCMD);


        mChgOTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOTRelease, mActivity.getString(R.string.chg_OT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mChgOTReleaseCMD.setCmdResponse(commonCMDResponse);
        mChgOTReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgOTReleaseView, 40, 80));
        params.add(mChgOTReleaseCMD);
        paramsMap.put(mChgOTReleaseCMD.getCmd(), mChgOTReleaseCMD);

        mChgOTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOTDelay, mActivity.getString(R.string.chg_OT_release_delay), null, null, "S");
        mChgOTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mChgOTReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgOTDelayView, 2, 10));
        params.add(mChgOTReleaseDelayCMD);

        mChgLowTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgLowTemp, mActivity.getString(R.string.chg_low_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mChgLowTempCMD.setCmdResponse(commonCMDResponse);
        mChgLowTempCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgLTView, -30, 20));
        params.add(mChgLowTempCMD);
        paramsMap.put(mChgLowTempCMD.getCmd(), mChgLowTempCMD);

        mChgLTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgUTRelease, mActivity.getString(R.string.chg_LT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mChgLTReleaseCMD.setCmdResponse(commonCMDResponse);
        mChgLTReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgLTReleaseView, -30, 20));
        params.add(mChgLTReleaseCMD);
        paramsMap.put(mChgLTReleaseCMD.getCmd(), mChgLTReleaseCMD);

        mChgLTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgUTDelay, mActivity.getString(R.string.chg_LT_release_delay), new ParamFormat.TwoCmdValueFormat(mChgOTReleaseDelayCMD), null, "S");
        mChgLTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mChgLTReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgLTDelayView, 2, 10));
        params.add(mChgLTReleaseDelayCMD);
        paramsMap.put(mChgLTReleaseDelayCMD.getCmd(), mChgLTReleaseDelayCMD);


        mDisOverTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DisOverTemp, mActivity.getString(R.string.dis_over_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisOverTempCMD.setCmdResponse(commonCMDResponse);
        mDisOverTempCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisOTView, 45, 100));
        params.add(mDisOverTempCMD);
        paramsMap.put(mDisOverTempCMD.getCmd(), mDisOverTempCMD);

        mDisOTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOTRelease, mActivity.getString(R.string.dis_OT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisOTReleaseCMD.setCmdResponse(commonCMDResponse);
        mDisOTReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisOTReleaseView, 40, 80));
        params.add(mDisOTReleaseCMD);
        paramsMap.put(mDisOTReleaseCMD.getCmd(), mDisOTReleaseCMD);

        mDisOTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOTDelay, mActivity.getString(R.string.dis_OT_release_delay), null, null, "S");
        mDisOTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mDisOTReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisOTDelayView, 2, 10));
        params.add(mDisOTReleaseDelayCMD);

        mDisLowTempCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DisLowTemp, mActivity.getString(R.string.dis_low_temp), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisLowTempCMD.setCmdResponse(commonCMDResponse);
        mDisLowTempCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisLTView, -30, 20));
        params.add(mDisLowTempCMD);
        paramsMap.put(mDisLowTempCMD.getCmd(), mDisLowTempCMD);

        mDisLTReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgUTRelease, mActivity.getString(R.string.dis_LT_release), twoByte2Int, temp2NormalUnitSwitch, "℃");
        mDisLTReleaseCMD.setCmdResponse(commonCMDResponse);
        mDisLTReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisLTReleaseView, -30, 20));
        params.add(mDisLTReleaseCMD);
        paramsMap.put(mDisLTReleaseCMD.getCmd(), mDisLTReleaseCMD);

        mDisLTReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgUTDelay, mActivity.getString(R.string.dis_LT_release_delay), new ParamFormat.TwoCmdValueFormat(mDisOTReleaseDelayCMD), null, "S");
        mDisLTReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mDisLTReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisLTDelayView, 2, 10));
        params.add(mDisLTReleaseDelayCMD);
        paramsMap.put(mDisLTReleaseDelayCMD.getCmd(), mDisLTReleaseDelayCMD);

        // The current thresholds use twoByte2SignedInt, while the voltage entries use twoByte2Int.
        mChgOverCurrentCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.OverChargeCurrent, mActivity.getString(R.string.over_charge_current), twoByte2SignedInt, tenMill2NormalUnitSwitch, "A");
        mChgOverCurrentCMD.setCmdResponse(commonCMDResponse);
        mChgOverCurrentCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgOCView));
        params.add(mChgOverCurrentCMD);
        paramsMap.put(mChgOverCurrentCMD.getCmd(), mChgOverCurrentCMD);


        // Unmapped. mChgOCReleaseDelayCMD takes it in a TwoCmdValueFormat, and setRelativeEntity
        // links it there. mDisOCReleaseCMD below follows the same pattern.
        mChgOCReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOCRDelay, mActivity.getString(R.string.over_charge_current_release), null, null, "S");
        mChgOCReleaseCMD.setCmdResponse(commonCMDResponse);
        mChgOCReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgOCReleaseView));
        params.add(mChgOCReleaseCMD);


        mChgOCReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChgOCDelay, mActivity.getString(R.string.over_charge_current_delay), new ParamFormat.TwoCmdValueFormat(mChgOCReleaseCMD), null, "S");
        mChgOCReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mChgOCReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mChgOCDelayView, 5, 30));
        params.add(mChgOCReleaseDelayCMD);
        paramsMap.put(mChgOCReleaseDelayCMD.getCmd(), mChgOCReleaseDelayCMD);


        mDisOverCurrentCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.OverDisCurrent, mActivity.getString(R.string.over_dis_current), twoByte2SignedInt, tenMill2NormalUnitSwitch, "A");
        mDisOverCurrentCMD.setCmdResponse(commonCMDResponse);
        mDisOverCurrentCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisOCView));
        params.add(mDisOverCurrentCMD);
        paramsMap.put(mDisOverCurrentCMD.getCmd(), mDisOverCurrentCMD);


        mDisOCReleaseCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOCRDelay, mActivity.getString(R.string.over_dis_current_release), null, null, "S");
        mDisOCReleaseCMD.setCmdResponse(commonCMDResponse);
        mDisOCReleaseCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisOCReleaseView));
        params.add(mDisOCReleaseCMD);


        mDisOCReleaseDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DsgOCDelay, mActivity.getString(R.string.over_dis_current_delay), new ParamFormat.TwoCmdValueFormat(mDisOCReleaseCMD), null, "S");
        mDisOCReleaseDelayCMD.setCmdResponse(commonCMDResponse);
        mDisOCReleaseDelayCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDisOCDelayView, 5, 30));
        params.add(mDisOCReleaseDelayCMD);
        paramsMap.put(mDisOCReleaseDelayCMD.getCmd(), mDisOCReleaseDelayCMD);


        // Built with the literal '8' rather than a CommandDefineEntity constant. The three
        // hardware current entries below use the same literal as mHardDSGOCDelayCMD, and of the
        // four in params only mHardDSGOCDelayCMD is put in paramsMap.
        mDoubleHardValCmd = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.double_current), null, null, "");

        // Spinner-backed entries get a SpinnerViewwShow instead of an EditViewShow.
        mHardDisOverCurrentCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_over_current), null, null, "A");
        mHardDisOverCurrentCMD.setCmdResponse(commonCMDResponse);
        mHardDisOverCurrentCMD.setViewShow(new BMSBatchExecCMDEntity.SpinnerViewwShow(mHardwareDisOverCurrentView));
        params.add(mHardDisOverCurrentCMD);


        mHardDisOCDelayCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_over_current_delay), null, null, "mS");
        mHardDisOCDelayCMD.setCmdResponse(commonCMDResponse);
        mHardDisOCDelayCMD.setViewShow(new BMSBatchExecCMDEntity.SpinnerViewwShow(mHardwareDisOCDelayView));
        params.add(mHardDisOCDelayCMD);


        mHardDSGOverCurrentCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_DsgOver_current), null, null, "A");
        mHardDSGOverCurrentCMD.setCmdResponse(commonCMDResponse);
        mHardDSGOverCurrentCMD.setViewShow(new BMSBatchExecCMDEntity.SpinnerViewwShow(mHardwareSCView));
        params.add(mHardDSGOverCurrentCMD);


        mHardDSGOCDelayCMD = new BMSBatchExecCMDEntity('8', mActivity.getString(R.string.hardware_DsgOver_current_delay), null, null, "uS");
        // The format is set after the constructor because HardDSGFormat takes the entry itself,
        // along with the three spinner entries, the sense resistor entry and mDoubleHardValCmd, so
        // all of them must already exist.
        mHardDSGOCDelayCMD.setFormatCMDParam(new HardDSGFormat(mHardDSGOCDelayCMD, mHardDisOverCurrentCMD, mHardDisOCDelayCMD, mHardDSGOverCurrentCMD, mSenseResistorCMD,mDoubleHardValCmd));
        mHardDSGOCDelayCMD.setCmdResponse(commonCMDResponse);
        mHardDSGOCDelayCMD.setViewShow(new BMSBatchExecCMDEntity.SpinnerViewwShow(mHardwareSCDelayView));
        params.add(mHardDSGOCDelayCMD);
        paramsMap.put(mHardDSGOCDelayCMD.getCmd(), mHardDSGOCDelayCMD);


        mHardCellOverVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardCellOverVoltage, mActivity.getString(R.string.hard_cell_over_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
        mHardCellOverVoltageCMD.setCmdResponse(commonCMDResponse);
        mHardCellOverVoltageCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mHardCellOVView));
        params.add(mHardCellOverVoltageCMD);
        paramsMap.put(mHardCellOverVoltageCMD.getCmd(), mHardCellOverVoltageCMD);


        // Both hardware cell delay entries use CommandDefineEntity.HardTime, neither is mapped,
        // and the HardTimeFormat of mSCReleaseTimeCMD takes both of them.
        mHardCellOVDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardTime, mActivity.getString(R.string.hard_cell_over_voltage_delay), null, null, "S");
        mHardCellOVDelayCMD.setCmdResponse(commonCMDResponse);
        mHardCellOVDelayCMD.setViewShow(new BMSBatchExecCMDEntity.SpinnerViewwShow(mHardCellOVDelayView));
        params.add(mHardCellOVDelayCMD);


        mHardCellLowVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardCellUnderVoltage, mActivity.getString(R.string.hard_cell_under_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
        mHardCellLowVoltageCMD.setCmdResponse(commonCMDResponse);
        mHardCellLowVoltageCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mHardCellUVView));
        params.add(mHardCellLowVoltageCMD);
        paramsMap.put(mHardCellLowVoltageCMD.getCmd(), mHardCellLowVoltageCMD);


        mHardCellLVDelayCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.HardTime, mActivity.getString(R.string.hard_cell_under_voltage_delay), null, null, "S");
        mHardCellLVDelayCMD.setCmdResponse(commonCMDResponse);
        mHardCellLVDelayCMD.setViewShow(new BMSBatchExecCMDEntity.SpinnerViewwShow(mHardCellUVDelayView));
        params.add(mHardCellLVDelayCMD);

        mSCReleaseTimeCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.SCReleaseTime, mActivity.getString(R.string.SC_release_time), null, null, "S");
        // As with HardDSGFormat, the format needs the entry itself, so it is set after the
        // constructor.
        mSCReleaseTimeCMD.setFormatCMDParam(new HardTimeFormat(mSCReleaseTimeCMD, mHardCellOVDelayCMD, mHardCellLVDelayCMD));
        mSCReleaseTimeCMD.setCmdResponse(commonCMDResponse);
        mSCReleaseTimeCMD.setViewShow(new BMSBatchExecCMDEntity.SpinnerViewwShow(mSCReleaseDelayView));
        params.add(mSCReleaseTimeCMD);
        paramsMap.put(mSCReleaseTimeCMD.getCmd(), mSCReleaseTimeCMD);


        mBalanceStartVoltageCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.BalanceStartVoltage, mActivity.getString(R.string.balance_start_voltage), twoByte2Int, mill2NormalUnitSwitch, "V");
        mBalanceStartVoltageCMD.setCmdResponse(commonCMDResponse);
        mBalanceStartVoltageCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mBalanceStartVolView));
        params.add(mBalanceStartVoltageCMD);
        paramsMap.put(mBalanceStartVoltageCMD.getCmd(), mBalanceStartVoltageCMD);


        mBalanceWindowCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.BalanceWindow, mActivity.getString(R.string.balance_window), twoByte2Int, mill2NormalUnitSwitch, "V");
        mBalanceWindowCMD.setCmdResponse(commonCMDResponse);
        mBalanceWindowCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mBalanceAccuracyView));
        params.add(mBalanceWindowCMD);
        paramsMap.put(mBalanceWindowCMD.getCmd(), mBalanceWindowCMD);

        mFullChargeVolCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.FullChargeVol, mActivity.getString(R.string.full_charge_vol), twoByte2Int, mill2NormalUnitSwitch, "V");
        mFullChargeVolCMD.setCmdResponse(commonCMDResponse);
        mFullChargeVolCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mFullChargeVolView));
        params.add(mFullChargeVolCMD);
        paramsMap.put(mFullChargeVolCMD.getCmd(), mFullChargeVolCMD);

        mChargeEndVolCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.ChargeEndVol, mActivity.getString(R.string.charge_end_vol), twoByte2Int, mill2NormalUnitSwitch, "V");
        mChargeEndVolCMD.setCmdResponse(commonCMDResponse);
        mChargeEndVolCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mEndVoltageView));
        params.add(mChargeEndVolCMD);
        paramsMap.put(mChargeEndVolCMD.getCmd(), mChargeEndVolCMD);


        mVoltageCap80CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap80, mActivity.getString(R.string.voltage_cap80), twoByte2Int, mill2NormalUnitSwitch, "V");
        mVoltageCap80CMD.setCmdResponse(commonCMDResponse);
        mVoltageCap80CMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mVoltageCap80View));
        params.add(mVoltageCap80CMD);
        paramsMap.put(mVoltageCap80CMD.getCmd(), mVoltageCap80CMD);


        mVoltageCap60CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap60, mActivity.getString(R.string.voltage_cap60), twoByte2Int, mill2NormalUnitSwitch, "V");
        mVoltageCap60CMD.setCmdResponse(commonCMDResponse);
        mVoltageCap60CMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mVoltageCap60View));
        params.add(mVoltageCap60CMD);
        paramsMap.put(mVoltageCap60CMD.getCmd(), mVoltageCap60CMD);

        mVoltageCap40CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap40, mActivity.getString(R.string.voltage_cap40), twoByte2Int, mill2NormalUnitSwitch, "V");
        mVoltageCap40CMD.setCmdResponse(commonCMDResponse);
        mVoltageCap40CMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mVoltageCap40View));
        params.add(mVoltageCap40CMD);
        paramsMap.put(mVoltageCap40CMD.getCmd(), mVoltageCap40CMD);


        mVoltageCap20CMD = new BMSBatchExecCMDEntity(CommandDefineEntity.VoltageCap20, mActivity.getString(R.string.voltage_cap20), twoByte2Int, mill2NormalUnitSwitch, "V");
        mVoltageCap20CMD.setCmdResponse(commonCMDResponse);
        mVoltageCap20CMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mVoltageCap20View));
        params.add(mVoltageCap20CMD);
        paramsMap.put(mVoltageCap20CMD.getCmd(), mVoltageCap20CMD);


        // Last in params and mapped. The skip loops in the Handler stop inside the list only
        // because the final entry is mapped, so an unmapped entry must not be added after it.
        mDischargingRateCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.DischargingRate, mActivity.getString(R.string.discharging_rate), twoByte2Int, tenUnitSwitch, "%");
        mDischargingRateCMD.setCmdResponse(commonCMDResponse);
        mDischargingRateCMD.setViewShow(new BMSBatchExecCMDEntity.EditViewShow(mDischargingRateView));
        params.add(mDischargingRateCMD);
        paramsMap.put(mDischargingRateCMD.getCmd(), mDischargingRateCMD);


        // Links each unmapped partner, plus the sense resistor and mDoubleHardValCmd, to the
        // mapped entry whose format was built with it; the pairs match the format constructors
        // above.
        mCellOVReleaseDelayCMD.setRelativeEntity(mCellUVReleaseDelayCMD);
        mPackOVReleaseDelayCMD.setRelativeEntity(mPackUVReleaseDelayCMD);
        mChgOTReleaseDelayCMD.setRelativeEntity(mChgLTReleaseDelayCMD);
        mDisOTReleaseDelayCMD.setRelativeEntity(mDisLTReleaseDelayCMD);
        mChgOCReleaseCMD.setRelativeEntity(mChgOCReleaseDelayCMD);
        mDisOCReleaseCMD.setRelativeEntity(mDisOCReleaseDelayCMD);
        mHardCellLVDelayCMD.setRelativeEntity(mSCReleaseTimeCMD);
        mHardCellOVDelayCMD.setRelativeEntity(mSCReleaseTimeCMD);
        mHardDisOverCurrentCMD.setRelativeEntity(mHardDSGOCDelayCMD);
        mHardDisOCDelayCMD.setRelativeEntity(mHardDSGOCDelayCMD);
        mHardDSGOverCurrentCMD.setRelativeEntity(mHardDSGOCDelayCMD);
        mSenseResistorCMD.setRelativeEntity(mHardDSGOCDelayCMD);
        mDoubleHardValCmd.setRelativeEntity(mHardDSGOCDelayCMD);

    }

    /**
     * Runs once, after the last read reply. It covers exactly the 11 entries that are in params
     * but not in paramsMap, whose views case 102 never updates.
     */
    private void setReleativeViewShow() {
        mCellOVReleaseDelayCMD.getViewShow().setValue(mCellOVReleaseDelayCMD.showVal,mCellOVReleaseDelayCMD.tagVal);
        mPackOVReleaseDelayCMD.getViewShow().setValue(mPackOVReleaseDelayCMD.showVal,mPackOVReleaseDelayCMD.tagVal);
        mChgOTReleaseDelayCMD.getViewShow().setValue(mChgOTReleaseDelayCMD.showVal,mChgOTReleaseDelayCMD.tagVal);
        mDisOTReleaseDelayCMD.getViewShow().setValue(mDisOTReleaseDelayCMD.showVal,mDisOTReleaseDelayCMD.tagVal);
        mChgOCReleaseCMD.getViewShow().setValue(mChgOCReleaseCMD.showVal,mChgOCReleaseCMD.tagVal);
        mDisOCReleaseCMD.getViewShow().setValue(mDisOCReleaseCMD.showVal,mDisOCReleaseCMD.tagVal);
        mHardCellLVDelayCMD.getViewShow().setValue(mHardCellLVDelayCMD.showVal,mHardCellLVDelayCMD.tagVal);
        mHardCellOVDelayCMD.getViewShow().setValue(mHardCellOVDelayCMD.showVal,mHardCellOVDelayCMD.tagVal);
        mHardDisOverCurrentCMD.getViewShow().setValue(mHardDisOverCurrentCMD.showVal,mHardDisOverCurrentCMD.tagVal);
        mHardDisOCDelayCMD.getViewShow().setValue(mHardDisOCDelayCMD.showVal,mHardDisOCDelayCMD.tagVal);
        mHardDSGOverCurrentCMD.getViewShow().setValue(mHardDSGOverCurrentCMD.showVal,mHardDSGOverCurrentCMD.tagVal);
    }

    /**
     * Turns an int array into float strings by dividing each element by rate; for example, {5, 10}
     * with rate 2 gives "2.5" and "5.0". The result always has the input's length.
     */
    private String[] getIntToString(int[] ints, float rate) {
        String[] strings = new String[ints.length];
        // With rate 0 the array is returned unfilled, so every element is null.
        if (rate == 0) {
            return strings;
        }
        for (int i = 0; i < ints.length; i++) {
            strings[i] = Float.toString(ints[i] / rate);
        }
        return strings;
    }

    /**
     * Read-mode codes, handled by the 101, -101, 102, 103 and 104 cases.
     */
    private void setReadMode() {
        factorySucc = 101;
        factoryErr = -101;
        cmdMsgSucc = 102;
        cmdMsgErr = 103;
        closeFactorySucc = 104;
    }

    /**
     * Write-mode codes. Since 204 has no case in the Handler, the close reply after a write ends
     * the exchange.
     */
    private void setWriteMode() {
        factorySucc = 201;
        factoryErr = -201;
        cmdMsgSucc = 202;
        cmdMsgErr = 203;
        closeFactorySucc = 204;
    }

    /**
     * Each preset button loads its own asset file into the fields. Nothing is sent until submit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.polymerNormal:
                initParams("BMSPolymerNormal.properties");
                break;
            case R.id.polymerLow:
                initParams("BMSPolymerLow.properties");
                break;
            case R.id.LiFePO4Low:
                initParams("BMSLiFePO4Low.properties");
                break;
            case R.id.LiFePO4Normal:
                initParams("BMSLiFePO4Normal.properties");
                break;
        }
    }


    /**
     * Fills the fields from a properties file in the app's assets. If opening or loading fails,
     * the catch leaves pro empty. Every key read through parseFloat or parseInt below must be
     * present, since a missing one makes the parse throw.
     */
    private void initParams(String filePath) {
        Properties pro = new Properties();
        try {
            InputStream in = mActivity.getAssets().open(filePath);
            try {
                pro.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }

        // These locals shadow the fields with the same names; the fields change only when the
        // setText calls below fire the watchers.
        float cellOV = Float.parseFloat((String) pro.get("cellOV"));
        float cellOVRelease = Float.parseFloat((String) pro.get("cellOVRelease"));
        float cellUV = Float.parseFloat((String) pro.get("cellUV"));
        float cellUVRelease = Float.parseFloat((String) pro.get("cellUVRelease"));

        // With the watchers attached, order matters. Setting the OV field makes cellOVWatcher
        // write OV minus 0.1 into the release field. The next line then overwrites that with the
        // file's value, which cellOVReleaseWatcher keeps 0.05 to 0.3 below OV.
        mOverVoltageView.setText(Float.toString(cellOV));
        mCellOVReleaseView.setText(Float.toString(cellOVRelease));
        mCellOVDelayView.setText((String) pro.get("cellOVDelay"));
        mCellUnderVoltageView.setText(Float.toString(cellUV));
        mCellUVReleaseView.setText(Float.toString(cellUVRelease));
        mCellUVDelayView.setText((String) pro.get("cellUVDelay"));
        mPackOverDelayView.setText((String) pro.get("packOVDelay"));
        mPackUVDelayView.setText((String) pro.get("packUVDelay"));

        mChgOTView.setText((String) pro.get("chgOT"));
        mChgOTReleaseView.setText((String) pro.get("chgOTRelease"));
        mChgOTDelayView.setText((String) pro.get("chgOTDelay"));

        mChgLTView.setText((String) pro.get("chgLT"));
        mChgLTReleaseView.setText((String) pro.get("chgLTRelease"));
        mChgLTDelayView.setText((String) pro.get("chgLTDelay"));

        mDisOTView.setText((String) pro.get("disOT"));
        mDisOTReleaseView.setText((String) pro.get("disOTRelease"));
        mDisOTDelayView.setText((String) pro.get("disOTDelay"));

        mDisLTView.setText((String) pro.get("disLT"));
        mDisLTReleaseView.setText((String) pro.get("disLTRelease"));
        mDisLTDelayView.setText((String) pro.get("disLTDelay"));

        mChgOCReleaseView.setText((String) pro.get("chgOCReleaseTime"));
        mChgOCDelayView.setText((String) pro.get("chgOCDelay"));

        mDisOCReleaseView.setText((String) pro.get("disOCReleaseTime"));
        mDisOCDelayView.setText((String) pro.get("disOCDelay"));

        mBalanceStartVolView.setText((String) pro.get("balanceStartVol"));
        mBalanceAccuracyView.setText((String) pro.get("balanceAccuracy"));

        // Spinner positions come from the file as plain indexes, so each one must name an item of
        // the array behind that spinner's adapter.
        mHardwareDisOverCurrentView.setSelection(Integer.parseInt((String) pro.get("hdDisOC")));
        mHardwareDisOCDelayView.setSelection(Integer.parseInt((String) pro.get("hdDisOCDelay")));
        mHardwareSCView.setSelection(Integer.parseInt((String) pro.get("hdSC")));
        mHardwareSCDelayView.setSelection(Integer.parseInt((String) pro.get("hdSCDelay")));
        mSCReleaseDelayView.setSelection(Integer.parseInt((String) pro.get("hdSCReleaseTime")));

        mHardCellOVView.setText((String) pro.get("hdCellOV"));
        mHardCellOVDelayView.setSelection(Integer.parseInt((String) pro.get("hdCellOVDelay")));
        mHardCellUVView.setText((String) pro.get("hdCellUV"));
        mHardCellUVDelayView.setSelection(Integer.parseInt((String) pro.get("hdCellUVDelay")));

        mFullChargeVolView.setText((String) pro.get("fullVol"));
        mEndVoltageView.setText((String) pro.get("nullVol"));

        mDischargingRateView.setText((String) pro.get("dischargingRate"));
        mVoltageCap80View.setText((String) pro.get("cap80"));
        mVoltageCap60View.setText((String) pro.get("cap60"));
        mVoltageCap40View.setText((String) pro.get("cap40"));
        mVoltageCap20View.setText((String) pro.get("cap20"));
    }

    private boolean paramsCheck(){

        return false;
    }

    /**
     * Runs on each edit of the cell count, returning early on blank text. The count is parsed as a
     * float and truncated, so "13.9" becomes 13. Below 3 an alert is shown and nothing else
     * changes. It also parses all four cell fields, so each of them must hold a number.
     */
    private TextWatcher packNumChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.toString().trim().equals("")){
                return;
            }
            packNum = (int) Float.parseFloat(mPackNumView.getText().toString());
            if (packNum < 3) {
                mAlertDialogBuilder.setTitle("error");
                mAlertDialogBuilder.setMessage("电池串数错误");
                mAlertDialogBuilder.show();
                return;
            }
            cellOV = Float.parseFloat(mOverVoltageView.getText().toString());
            cellOVRelease = Float.parseFloat(mCellOVReleaseView.getText().toString());
            if (cellOV < 4.4 && cellOV > 3.2 && cellOV > cellOVRelease + 0.15) {
                mAlertDialogBuilder.setTitle("error");
                mAlertDialogBuilder.setMessage("单体过压错误");
                mAlertDialogBuilder.show();
                return;
            }

            cellUV = Float.parseFloat(mCellUnderVoltageView.getText().toString());
            cellUVRelease = Float.parseFloat(mCellUVReleaseView.getText().toString());

            if (cellUV < 2 && cellUV < cellUVRelease - 0.3) {
                mAlertDialogBuilder.setTitle("error");
                mAlertDialogBuilder.setMessage("单体欠压错误");
                mAlertDialogBuilder.show();
                return;
            }

            // Rewrites the four pack fields as count × cell value. For example, 4 cells with OV
            // 3.5, OV release 3.375, UV 2.5 and UV release 3.0 give 14.0, 13.5, 10.0 and 12.0. If
            // any alert above was shown, the method has already returned.
            mPackOverVoltageView.setText(Float.toString(packNum * cellOV));
            mPackOVReleaseView.setText(Float.toString(packNum * cellOVRelease));
            mPackUnderVoltageView.setText(Float.toString(packNum * cellUV));
            mPackUVReleaseView.setText(Float.toString(packNum * cellUVRelease));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Runs on each edit of the cell OV field. Values outside 3.2 to 4.4 only get an error hint.
     * Inside that range it writes OV minus 0.1 into the release field, which fires
     * cellOVReleaseWatcher, then sets pack OV to count × OV. For example, 3.5 gives a release of
     * about 3.4 and, with 4 cells, a pack OV of 14.0.
     */
    private TextWatcher cellOVWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.toString().trim().equals("")){
                return;
            }
            // The cell count field must hold a number here, because it is parsed without the blank
            // check applied to s.
            packNum = (int) Float.parseFloat(mPackNumView.getText().toString());
            cellOV = Float.parseFloat(mOverVoltageView.getText().toString());
            if(cellOV > 4.4 || cellOV < 3.2){
                mOverVoltageView.setError("3.4v-4.4v");
            }else {
                mCellOVReleaseView.setText(Float.toString(cellOV - 0.1f));
                mPackOverVoltageView.setText(Float.toString(packNum * cellOV));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Keeps the release 0.05 to 0.3 below cell OV. With OV 3.5, a typed 3.49 is lowered to about
     * 3.45 and 3.0 is raised to about 3.2. Each reset calls setText from inside this watcher,
     * which fires it again. The stored value parses back to the same float and sits on the bound,
     * so it passes both tests and the nesting stops after one call.
     */
    private TextWatcher cellOVReleaseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.toString().trim().equals("")){
                return;
            }
            packNum = (int) Float.parseFloat(mPackNumView.getText().toString());
            cellOVRelease = Float.parseFloat(mCellOVReleaseView.getText().toString());
            cellOV = Float.parseFloat(mOverVoltageView.getText().toString());
            if(cellOVRelease > cellOV - 0.05f){
                cellOVRelease = cellOV - 0.05f;
                mCellOVReleaseView.setText(Float.toString(cellOVRelease));
            }
            if(cellOVRelease < cellOV - 0.3f){
                cellOVRelease = cellOV - 0.3f;
                mCellOVReleaseView.setText(Float.toString(cellOVRelease));
            }

            // The pack release uses the clamped value; for example, 4 × 3.375 gives 13.5.
            mPackOVReleaseView.setText(Float.toString(packNum * cellOVRelease));

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Clamps cell UV to 2.0 to 3.2 and sets pack UV to packNum × cell UV, using the count stored
     * by another watcher. For example, a typed 1.5 becomes 2.0 and, with packNum 4, pack UV
     * becomes 8.0. The re-entry through setText stops after one nested call, since the clamped
     * value is in range. The release field is not adjusted here.
     */
    private TextWatcher cellUVWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(mCellUnderVoltageView.getText().toString().trim().equals("")){
                return;
            }
            cellUV = Float.parseFloat(mCellUnderVoltageView.getText().toString());
            if (cellUV < 2.0f) {
                cellUV = 2.0f;
                mCellUnderVoltageView.setText(Float.toString(cellUV));
            }

            if (cellUV > 3.2f) {
                cellUV = 3.2f;
                mCellUnderVoltageView.setText(Float.toString(cellUV));
            }

            mPackUnderVoltageView.setText(Float.toString(packNum * cellUV));

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Keeps the UV release between cell UV and cell UV + 1. With cell UV 2.5, a typed 4.0 becomes
     * 3.5 and 2.0 becomes 2.5. The cell UV field must hold a number. Pack UV release is packNum ×
     * the clamped value.
     */
    private TextWatcher cellUVReleaseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(mCellUVReleaseView.getText().toString().trim().equals("")){
                return;
            }
            cellUVRelease = Float.parseFloat(mCellUVReleaseView.getText().toString());
            cellUV = Float.parseFloat(mCellUnderVoltageView.getText().toString());

            if (cellUVRelease < cellUV) {
                cellUVRelease = cellUV;
                mCellUVReleaseView.setText(Float.toString(cellUVRelease));
            }

            if (cellUVRelease > cellUV + 1) {
                cellUVRelease = cellUV + 1;
                mCellUVReleaseView.setText(Float.toString(cellUVRelease));
            }
            mPackUVReleaseView.setText(Float.toString(packNum * cellUVRelease));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Each edit of the nominal capacity sets the cycle capacity field to 80 percent of it; for
     * example, 100 gives 80.0. No watcher is attached to the cycle field, so nothing is triggered
     * in turn.
     */
    private TextWatcher nominalPowerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.toString().trim().equals("")){
                return;
            }
            mCyclePowerView.setText(Float.toString(Float.parseFloat(s.toString()) * 0.8f));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
