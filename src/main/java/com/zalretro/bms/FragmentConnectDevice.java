/*
 * Lists nearby Bluetooth LE devices and connects to the one the user taps, using the scan and
 * connection services held by MainActivity. In this class a scan is started only by posting a what
 * = 1 message to mHandler, which calls mActivity.scanBluetooth with mLeScanCallback. That callback
 * feeds results into mFoundDevicesAdapter and toggles the progress bar through scanProgress. A tap
 * runs mDeviceClickListener, which opens a connection whose result goes to connectRsp (service
 * check and first command) and whose later link changes go to connectStatusListener.
 * setConnectView reads the service's connection state to show or hide the connected-device panel,
 * and disconnect clears the activity's device fields before refreshing it.
 */
package com.zalretro.bms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.zalretro.bms.adapter.BluetoothDevicesAdapter;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatchExecCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BluetoothClientSingle;
import com.zalretro.bms.entity.CommandDefineEntity;
import com.zalretro.bms.entity.DeviceEntity;
import com.zalretro.bms.entity.ParamFormat;
import com.zalretro.bms.util.ConfigUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;

public class FragmentConnectDevice extends Fragment implements View.OnClickListener{

    private final static String TAG = FragmentConnectDevice.class.getName();
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private MainActivity mActivity;
    private View mFragView;
    private String mDeviceAddress;
    private LinearLayout mConnectedDevicePart;
    private boolean mScanning = false;
    private Handler mHandler;
    /**
     * Passed to scanBluetooth as the timeout argument each time mHandler starts a scan.
     */
    private static final int SCAN_TIMEOUT = 3000;
    private TextView mConnectedDeviceAddress, mConnectedDeviceName,mConnectStateView;
    private Button mBtnRefresh, mBtnRepaire;
    private Button mConnectedDeviceUnlink;
    private ProgressBar scanProgressBar;
    private BluetoothDevicesAdapter mFoundDevicesAdapter;
    private ListView newDevicesListView;
    private BMSBaseInfoCMDEntity   baseInfoCMDEntity;
    private BMSBatteryVoltageCMDEntity voltageCMDEntity;
    private BMSBatchExecCMDEntity mBarCodeCMD;
    private boolean isConnected = false ;
    private int tryTimes = 0 ;
    private Timer timer ;
    private BluetoothAdapter mBluetoothAdapter ;
    /**
     * Created once per fragment instance and handed to the bar code command each time onStart
     * rebuilds mBarCodeCMD.
     */
    private ParamFormat.Byte2Sting mByte2String = new ParamFormat.Byte2Sting() ;


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast is needed because the rest of the class reads MainActivity fields such as
        // mBluetoothLeService and mBmsDeviceEntity; attaching to any other activity type throws
        // ClassCastException here.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment; connectRsp sends baseInfoCMDEntity as the first command after a
        // supported read/write service is found.
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        voltageCMDEntity = new BMSBatteryVoltageCMDEntity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragView = inflater.inflate(R.layout.frag_device_connect, container,false);
        mActivity.setManufacturer(null);
        return mFragView;
    }

    @SuppressLint("NewApi")
    @Override
    public void onStart() {
        super.onStart();


        mBarCodeCMD = new BMSBatchExecCMDEntity(CommandDefineEntity.BarCode, mActivity.getString(R.string.barcode), 
                mByte2String, null, "");
        Log.i("bar code cmd:", mBarCodeCMD.getCmdApiStr()) ;

        // A fresh adapter is made on every start, so the found-device list begins empty each time
        // the fragment comes back to the foreground.
        mFoundDevicesAdapter = new BluetoothDevicesAdapter(getActivity());
        mFoundDevicesAdapter.setOnitemClickListener(mDeviceClickListener);

        mConnectedDevicePart = (LinearLayout)mFragView.findViewById(R.id.connectedDevicePart);
        mConnectedDeviceUnlink = (Button) mFragView.findViewById(R.id.connectedDeviceUnlink);
        mConnectedDeviceName = (TextView) mFragView.findViewById(R.id.connectedDeviceName);
        mConnectedDeviceAddress = (TextView) mFragView.findViewById(R.id.connectedDeviceAddress);

        mConnectedDeviceUnlink.setOnClickListener(this);

        newDevicesListView = (ListView) mFragView.findViewById(R.id.FoundDeviceList);
        newDevicesListView.setAdapter(mFoundDevicesAdapter);

        // Created in onStart on the main thread, so the message sent from the repair worker thread
        // is handled on the main thread; what == 1 is the only value acted on, and arg1 is never
        // read.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==1){
                    mActivity.scanBluetooth(mLeScanCallback, scanProgress, SCAN_TIMEOUT);
                }
            }
        };
        scanProgressBar = (ProgressBar) mFragView.findViewById(R.id.scanProgressBar);
        mBtnRefresh = (Button) mFragView.findViewById(R.id.BtnRefresh);

        mBtnRefresh.setOnClickListener(this);

        mBtnRepaire = (Button) mFragView.findViewById(R.id.BtnRepire);
        mBtnRepaire.setOnClickListener(this);

        // Shows the connected panel at once if the service still holds a link from an earlier
        // visit.
        setConnectView();

        // Bluetooth is switched on at every start so that the scan posted from onResume has an
        // enabled radio to use.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.enable() ;
    }


    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(FragmentConnectDevice.class.getName());
        mActivity.mCustomActionBar.setVisibility(View.VISIBLE);
        // The automatic scan runs only while no BMS device is known; any running scan is cancelled
        // first and the new one is posted 200 ms later through mHandler.
        if(mActivity.mBmsDeviceEntity == null){
            mActivity.cancelScan();
            Message msg = new Message();
            msg.what=1;
            msg.arg1=1;
            mHandler.sendMessageDelayed(msg, 200);
        }

    }


    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }


    public void onDestroy() {
        super.onDestroy();
        // cancelDiscovery acts on the system adapter directly and is separate from
        // mActivity.cancelScan, which the rest of this class uses.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Refresh cancels the current scan, re-reads the connection state for the panel, then
            // schedules a new scan 200 ms later.
            case R.id.BtnRefresh:
                Log.i(TAG, "scan refresh") ;
                this.mActivity.cancelScan();
                setConnectView();
                Message msg = new Message();
                msg.what=1;
                msg.arg1=1;
                mHandler.sendMessageDelayed(msg, 200);
                break ;
            case R.id.BtnRepire:
                this.mActivity.cancelScan();
                this.mActivity.showProgressWait(this.mActivity.getString(R.string.fixing));
                // disable() returns false when the shutdown could not start; the first wait loop
                // below is then skipped and the adapter is only re-enabled.
                final boolean disabling = mBluetoothAdapter.disable() ;
                // wait up to 10 seconds for the adapter to go off, turn it on again, wait up to 10
                // seconds for it to come back, then rescan
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each loop sleeps 1 s per pass and stops after 10 counted passes, so each
                        // phase waits about 10 s at most; an interrupted sleep does not increment
                        // i, so that pass is repeated.
                        int i = 0 ;
                        while(disabling && mBluetoothAdapter.isEnabled() && i < 10) {
                            try {
                                Thread.sleep(1000);
                                i++ ;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        mBluetoothAdapter.enable() ;
                        i = 0 ;
                        while(!mBluetoothAdapter.isEnabled() && i < 10) {
                            try {
                                Thread.sleep(1000);
                                i++ ;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The scan message is sent once both waits end, whether or not the adapter
                        // actually came back on within the limit.
                        mActivity.hideProgressWait();
                        Message msg = new Message();
                        msg.what=1;
                        msg.arg1=1;
                        mHandler.sendMessage(msg);
                    }
                }).start();
                break;
            // Unlink closes the service link, empties the found list and clears the activity's
            // device fields, then rescans 400 ms later.
            case R.id.connectedDeviceUnlink:
                this.mActivity.cancelScan();
                mActivity.mBluetoothLeService.close();
                mFoundDevicesAdapter.clearItems();

                disconnect() ;
                Message msg1 = new Message();
                msg1.what = 1;
                msg1.arg1 = 1;
                mHandler.sendMessageDelayed(msg1, 400);
                break ;
        }

    }


    private void updateConnectedState(int state) {
        if (mConnectStateView == null)
            return;
    }
    /**
     * Forgets the device on MainActivity and refreshes the panel; it does not close the link, so
     * the unlink and failed-connect paths call close before it.
     */
    private void disconnect() {
        isConnected = false ;
        mActivity.mBluetoothDevice = null ;
        mActivity.mBmsDeviceEntity = null ;
        setConnectView() ;
    }
    private void setConnectView() {
        // The panel follows the service's actual connection state, and isConnected is overwritten
        // here to match it.
        if(mActivity.mBluetoothLeService.getConnectedState() != BluetoothProfile.STATE_CONNECTED){
            mConnectedDevicePart.setVisibility(View.GONE);
            isConnected = false ;
        }else{
            isConnected = true ;
            mConnectedDevicePart.setVisibility(View.VISIBLE);
            mConnectedDeviceAddress.setText(mActivity.mBluetoothLeService.getmBluetoothDeviceAddress());
            mConnectedDeviceName.setText(mActivity.mBluetoothLeService.getmBluetoothDeviceName());
        }
    }

    /**
     * Routes scan events to the UI: a start shows the bar and empties the list so each scan shows
     * only what it finds, and a stop hides the bar.
     */
    private MainActivity.IScanProgress scanProgress = new MainActivity.IScanProgress() {
        @Override
        public void onScanStop() {
            scanProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onScanStart() {
            Log.i(TAG, "start scan process");
            scanProgressBar.setVisibility(View.VISIBLE);
            mFoundDevicesAdapter.clearItems();
        }
    };
    private View.OnClickListener mDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // An existing link is closed before a new one is opened; the 1 s sleep runs on the
            // thread that delivers the click.
            if(mActivity.mBluetoothLeService.getConnectedState() == BluetoothProfile.STATE_CONNECTED){
                mActivity.mBluetoothLeService.close();
                Toast.makeText(mActivity, "connect pre close", Toast.LENGTH_SHORT).show();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mActivity.cancelScan();
            // Each list row carries its device address as its view tag; the adapter must still
            // hold an item for that address, because its name is read for the connect call.
            mDeviceAddress = (String) v.getTag();
            ConfigUtil.setConnectedDevice(mActivity, mDeviceAddress);
            mActivity.showProgressWait(mActivity.getString(R.string.connecting_state));

            mActivity.mBluetoothLeService.connect(mDeviceAddress, mFoundDevicesAdapter.getItem(mDeviceAddress).getName() , connectRsp, connectStatusListener);
        }
    };


    @SuppressLint("NewApi")
    private SearchResponse mLeScanCallback = new SearchResponse(){
        @Override
        public void onSearchStarted() {
            scanProgress.onScanStart();
        }

        @Override
        public void onSearchStopped() {
            scanProgress.onScanStop();
        }

        @Override
        public void onSearchCanceled() {
            scanProgress.onScanStop();
        }
        @Override
        public void onDeviceFounded(final SearchResult result) {
            Log.i(TAG, "scan callback :" + result.getName());
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFoundDevicesAdapter.add(result.device, result.rssi);
                }
            });
        }
    };


    /**
     * Code 0 means connected: services are checked for one of the two read/write UUIDs,
     * notification is set and baseInfoCMDEntity is sent. Code -1 closes that address and resets
     * state. Any other code is ignored, and the wait dialog stays up.
     */
    private BleConnectResponse connectRsp = new BleConnectResponse() {
        @Override
        public void onResponse(int code, BleGattProfile profile) {
            if (code == 0) {
                Log.i("BluetoothConnect", "ble connected:" + code);
                BleGattService service = null;
                // pick the read/write service and remember which module type it belongs to
                for (BleGattService serviceTmp : profile.getServices()) {
                    if (serviceTmp.getUUID().equals(BluetoothClientSingle.rwServiceUUID_1)) {
                        mActivity.mBluetoothLeService.setBlueToothType(1);
                    } else if (serviceTmp.getUUID().equals(BluetoothClientSingle.rwServiceUUID_2)) {
                        mActivity.mBluetoothLeService.setBlueToothType(2);
                    } else {
                        continue;
                    }
                    // There is no break, so when both read/write UUIDs are present, the service
                    // listed last sets both the module type and the service that is used.
                    service = serviceTmp;
                }
                // No matching read/write service means this is not a supported module: the link is
                // closed, the connecting wait is hidden and no command is sent.
                if (service == null) {
                    mActivity.mBluetoothLeService.close();
                    mActivity.hideProgressWait();
                    Toast.makeText(mActivity, getString(R.string.connecting_failed_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                service.getCharacters();
                mActivity.mBluetoothLeService.setNotify();
                mActivity.mBluetoothLeService.send(baseInfoCMDEntity);
            } else if (code == -1) {
                Log.i(TAG, "connect fail :" + code);
                mActivity.mBluetoothLeService.close(mDeviceAddress);
                disconnect();
                mActivity.hideProgressWait();
            }
        }
    };

    /**
     * Status 16 is handled as connected and 32 as disconnected, following the inline comments; any
     * other value is only logged.
     */
    private BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {

            Log.i("BluetoothConnect", "ble disconnected:"+ status);
            if (status == 16) { // connected
                setConnectView();
                // A device found in the list is removed, because setConnectView has just shown it
                // in the connected panel. If it is missing, the method returns before the
                // last-connected address is saved.
                DeviceEntity device = mFoundDevicesAdapter.getItem(mac) ;
                if(device == null){
                    return;
                }
                BluetoothDevice  deviceTmp = device.device;
                isConnected = true ;
                if(deviceTmp != null){
                    mFoundDevicesAdapter.removeItem(deviceTmp);
                }
                Log.i(TAG, "ble connected" ) ;
                // Saves mDeviceAddress, the last tapped address, rather than the mac passed to
                // this callback.
                ConfigUtil.saveLastConnectedDevice(mActivity, mDeviceAddress); //save last connect device info
                return ;
            } else if (status == 32) { // disconnected
                Log.i(TAG, "ble disconnected  :" + mac);
                // A dropped link only resets state and the panel; no rescan is started here.
                disconnect() ;
            }
        }
    };


    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        return intentFilter;
    }

}
