/*
 * Main screen of a Bluetooth LE battery-management app. It binds BluetoothLeService, scans for an
 * address saved in ConfigUtil, connects to it, picks one of two known GATT services, enables
 * notifications and sends the voltage and base-info commands. Replies come back as broadcasts to
 * mGattUpdateReceiver: the first good base-info reply builds mBmsDeviceEntity, then either sends
 * the saved lock password or opens the dashboard, and a failed password opens an input dialog.
 * Pages are fragments swapped into content_frame; goToFragment(int) forces the connect page while
 * the service is not connected, and the sliding menu is built only once a device has answered.
 * onCreate must create the command entities before registering the receiver, and onResume shows a
 * welcome page and binds the service after 3 s.
 */
package com.zalretro.bms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalretro.bms.app.BaseActivity;
import com.zalretro.bms.app.XXApplication;
import com.zalretro.bms.entity.BMSBaseInfoCMDEntity;
import com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSCommandEntity;
import com.zalretro.bms.entity.BMSFactoryModeCMDEntity;
import com.zalretro.bms.entity.BMSManufacturerCMDEntity;
import com.zalretro.bms.entity.BMSPasswdPairCMDEntity;
import com.zalretro.bms.entity.BluetoothClientSingle;
import com.zalretro.bms.entity.DeviceEntity;
import com.zalretro.bms.entity.ICMDResponse;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.util.ConfigUtil;
import com.zalretro.bms.util.SingleToast;
import com.zalretro.bms.view.CustomActionBar;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
    private static String TAG = MainActivity.class.getClass().getName();

    public static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    private XXApplication mApplication;
    private Context mContext;
    private Handler mHandler;
    private ProgressDialog mProgressDialog;

    private RelativeLayout mMenuAppSettingPanel;
    private RelativeLayout mMenuFunctionSettingPanel;
    private RelativeLayout mMenuParamSetPanel;
    private RelativeLayout mMenuBatteryStatePanel;
    private RelativeLayout mMenuParamListPanel;

    private ListView mMenuListView;

    private Button mMenuAppSettingBtn;
    private Button mMenuFunctionSettingBtn;
    private Button mMenuParamSetBtn;
    private Button mMenuBatteryStateBtn;
    private Button mMenuParamListBtn;
    private Button mMenuConnectBtn;
    private Button mMenuDashboardBtn;
    private Button mMenuAboutusBtn;

    private ImageView mConnectStateImg;

    //当前所在fragment
    private Fragment curFragment;

    private SlidingMenu menu;

    //当前页面元素所在容器
    private FrameLayout mContentLayout;

    //fragment管理器
    public FragmentManager mFragmentManager;
    private FragmentTransaction transaction;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set by scanBluetooth when a search starts, and cleared when a saved device is found, by
     * cancelScan, or by a second scanBluetooth call while a search is running.
     */
    private boolean mScanning = false;

    private static int SCAN_PERIOD = 8000;  // 扫描超时

    //类Bms设备唯一id
    private String connectingBleAddress = "";

    private boolean isReconnecting = false;

    /**
     * Counts resends of the base-info command after a data error or timeout. It is reset to 0 on a
     * good reply and after the fourth failure.
     */
    private int reconnectTimes = 0;

    private static int RECONNECT_TIMES = 5;

    private boolean isNeedReconnected = false;

    /**
     * One instance serves every manufacturer request, so each sendManufacturerCMD call replaces
     * the text view that the next reply will update.
     */
    private ManufacturerResponse manufacturyResponse = new ManufacturerResponse();

    /**
     * Handles the reply to the manufacturer command. It stores the name and shows it in the action
     * bar and in the optional title view.
     */
    class ManufacturerResponse implements ICMDResponse {
        private TextView titleView;

        public void setTitleView(TextView titleView) {
            this.titleView = titleView;
        }

        @Override
        public void response(BMSCommandEntity cmd, int result) {
            Log.i(TAG, "manufacturer:" + ((BMSManufacturerCMDEntity) cmd).valStr);
            String manufacturer = ((BMSManufacturerCMDEntity) cmd).valStr;
            // A name that is blank after trimming, or the fixed value "DGJBD", is replaced by the
            // app name. For example, a reply of "   " trims to "" and the app name is shown.
            if (manufacturer.trim().equals("") || manufacturer.trim().equals("DGJBD")) {
                manufacturer = getString(R.string.app_name);
            }
            // Cached so that setManufacturer can show the name later without asking the device
            // again.
            ConfigUtil.setPackManufacturer(mContext, "", manufacturer);
            final String s = manufacturer;
            // Views are only touched inside runOnUiThread, so this callback may run on any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCustomActionBar.setTitle(s);
                    if (titleView != null) {
                        titleView.setText(s);
                    }
                }
            });
        }
    }

    /**
     * These command entities are created in onCreate. Their action strings feed
     * makeGattUpdateIntentFilter, so they must exist before registerReceiver runs.
     */
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;
    private BMSBatteryVoltageCMDEntity voltageCMDEntity;
    private BMSFactoryModeCMDEntity mFactoryModeCMD;
    private BMSCloseFactoryModeCMDEntity mCloseFactoryCMD;
    private BMSPasswdPairCMDEntity mPasswdPairCMDEntity;

    private BMSManufacturerCMDEntity mManufacturerCMD;

    /**
     * Stays null until the first successful base-info reply, and is cleared again on a status-32
     * change. While it is null, base-info replies are processed, sendManufacturerCMD does nothing,
     * and the back key may exit the app.
     */
    public DeviceEntity mBmsDeviceEntity;

    public BluetoothDevice mBluetoothDevice;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Most navigation
     * and scan callbacks call it without a null check, so they depend on the bind having
     * completed.
     */
    public BluetoothLeService mBluetoothLeService;

    // Set once bindService has been called, so onDestroy unbinds only a registered connection.
    private boolean mServiceBound = false;

    public static final boolean isCustomer = false;

    /**
     * Menu buttons use their view ids as goToFragment keys. The menu toggles closed after each
     * navigation.
     */
    private View.OnClickListener mOnMenuItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goToFragment(view.getId());
            menu.toggle();
        }
    };

    /**
     * 蓝牙服务连接
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // If initialization fails, only a toast is shown and the current page stays. With no saved
        // device addresses the connect page opens. Otherwise a scan starts, unless the service
        // already reports STATE_CONNECTED.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize(mContext)) {
                Toast.makeText(MainActivity.this, getString(R.string.unable_init_device), Toast.LENGTH_SHORT).show();
            } else {
                Set<String> devices = ConfigUtil.getConnecteDevices(mContext);
                if (devices == null || devices.size() == 0) {
                    goToFragment(R.id.menuConnect);
                } else {
                    if (mBluetoothLeService.getConnectedState() != BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "start scan devices");
                        scanBluetooth(mLeScanCallback, scanProgress, SCAN_PERIOD);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            // Runs once per back-stack entry counted before the loop. Each pass pops by the
            // connect page's class name, inclusively, so the connect entry and everything above it
            // are removed.
            int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < backStackEntryCount; i++) {
                getSupportFragmentManager().popBackStackImmediate(FragmentConnectDevice.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            goToConnect();
        }
    };

    /**
     * connect response
     */
    public BleConnectResponse mBleConnectResponse = new BleConnectResponse() {
        // Receives the result of the connect call started in onDeviceFounded. Code 0 selects a
        // service and starts the command exchange; code -1 closes the connection and returns to
        // the connect page.
        @Override
        public void onResponse(int code, BleGattProfile data) {
            Log.i("BluetoothConnect", "cr ble disconnected:" + code + "   connect response");
            if (code == 0) {
                BleGattService bleGattService = null;
                // Every service is checked, so if both known UUIDs are present, the one listed
                // last decides the type (1 or 2) and the service used.
                for (BleGattService service : data.getServices()) {
                    if (service.getUUID().equals(BluetoothClientSingle.rwServiceUUID_1)) {
                        mBluetoothLeService.setBlueToothType(1);
                        bleGattService = service;
                    } else if (service.getUUID().equals(BluetoothClientSingle.rwServiceUUID_2)) {
                        mBluetoothLeService.setBlueToothType(2);
                        bleGattService = service;
                    }
                }
                //如果没有发现匹配的服务则连接失败
                if (bleGattService == null) {
                    mBluetoothLeService.close();
                    Toast.makeText(mContext, getString(R.string.connecting_failed_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                bleGattService.getCharacters();
                // Notifications are enabled before any command is sent, so the replies can reach
                // the receiver. The base-info reply then drives the rest of the setup through
                // mGattUpdateReceiver.
                mBluetoothLeService.setNotify();
                mBluetoothLeService.send(voltageCMDEntity);
                mBluetoothLeService.send(baseInfoCMDEntity);
            } else if (code == -1) {

                mBluetoothLeService.close();
                // Pages are compared by class name, so an already open connect page is not
                // replaced by a new instance.
                if (!curFragment.getClass().getName().equals(FragmentConnectDevice.class.getName())) {
                    goToFragment(R.id.menuConnect);
                }
            }
        }
    };

    /**
     * Assigned in onCreate. onScanStop sends the user to the connect page unless the service
     * reports STATE_CONNECTED.
     */
    public IScanProgress scanProgress;

    /**
     * 连接设备被断开
     */
    public BleConnectStatusListener mBleConListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            Log.i("BluetoothConnect", "cs ble disconnected:" + status);
            // On status 32 the menu shows the unconnected state, and the device and entity are
            // cleared, so the next base-info reply builds a fresh DeviceEntity.
            if (status == 32) {
                setUnconnectedState();
                mBluetoothDevice = null;
                mBmsDeviceEntity = null;
                if (!curFragment.getClass().getName().equals(FragmentConnectDevice.class.getName())) {
                    goToFragment(R.id.menuConnect);
                }
            }
        }
    };

    /**
     * 蓝牙扫描搜索设备
     */
    private SearchResponse mLeScanCallback = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            Log.i(TAG, "search start");
        }

        // Stop and cancel share one rule. While STATE_CONNECTING, the connect page opens (unless
        // already shown); otherwise the dashboard is requested. Because goToFragment(int)
        // redirects when not connected, a DISCONNECTED state also ends on the connect page.
        @Override
        public void onSearchStopped() {
            Log.i(TAG, "search stopped");
            if (mBluetoothLeService.getConnectedState() == BluetoothProfile.STATE_CONNECTING) {
                if (!curFragment.getClass().getName().equals(FragmentConnectDevice.class.getName())) {
                    goToFragment(R.id.menuConnect);
                }
            } else {
                goToFragment(R.id.menuDashbord);
            }
        }

        @Override
        public void onSearchCanceled() {
            Log.i(TAG, "search canceled");
            if (mBluetoothLeService.getConnectedState() == BluetoothProfile.STATE_CONNECTING) {
                if (!curFragment.getClass().getName().equals(FragmentConnectDevice.class.getName())) {
                    goToFragment(R.id.menuConnect);
                }
            } else {
                goToFragment(R.id.menuDashbord);
            }
        }

        // Devices whose address is not in the saved set are ignored and the search keeps running.
        // The first saved address found stops the search and starts the connect.
        @Override
        public void onDeviceFounded(SearchResult device) {
            Set<String> savedDevices = ConfigUtil.getConnecteDevices(mContext);
            if (mBluetoothLeService.getConnectedState() == BluetoothProfile.STATE_CONNECTED) {
                mScanning = false;
                mBluetoothLeService.stopSearch();
            } else if (savedDevices != null && savedDevices.contains(device.getAddress())) {
                connectingBleAddress = device.getAddress();
                mScanning = false;
                mBluetoothLeService.stopSearch();
                // Waits 200 ms between stopping the search and connecting. This blocks whichever
                // thread delivers this callback.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mBluetoothDevice = device.device;
                // 连接已保存的设备，并设置连接结果、连接状态监听
                mBluetoothLeService.connect(connectingBleAddress,
                        mBluetoothDevice.getName(),
                        mBleConnectResponse,
                        mBleConListener
                );
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and uses only shared preferences and a toast.
        OnAppLoadedMessage();
        super.onCreate(savedInstanceState);

        initWindows();

        PropertyConfigurator.getConfigurator(this).configure();

        setContentView(R.layout.activity_main);

        this.mContext = this;
        // Up to Android P, fine and coarse location are requested with code 1. Newer versions also
        // request background location, with code 2, which onRequestPermissionsResult does not
        // check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Log.i(TAG, "sdk < 28 Q");
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
            }
        }
        // From P on, if the GPS provider is off, a tip dialog is shown and the location settings
        // screen opens with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

                //dialog参数设置
                dialog.setMessage(getString(R.string.tip_opengps));  //内容
                dialog.show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        }

        // Automatic activity timing is turned off. onResume and onPause report to the analytics
        // agent themselves.
        MobclickAgent.openActivityDurationTrack(false);
        mApplication = ((XXApplication) getApplication());
        // The title stays "-" until a manufacturer name is set.
        initCustomActionBar(CustomActionBar.TITLE_WITH_LEFT, "-");

        mContentLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The frame is emptied so that only fragments committed by goToFragment fill it.
        mContentLayout.removeAllViews();
        mFragmentManager = getSupportFragmentManager();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Handles no message types. It only carries the delayed bind posted in onResume, which
        // onDestroy removes.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    default:
                        break;
                }
            }
        };

        mProgressDialog = new ProgressDialog(this);

        scanProgress = new IScanProgress() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanStop() {
                if (mBluetoothLeService.getConnectedState() != BluetoothProfile.STATE_CONNECTED) {
                    goToFragment(R.id.menuConnect);
                }
            }
        };

        // Must come before registerReceiver below. makeGattUpdateIntentFilter reads the base-info
        // and password actions, and would get null entities if this moved later.
        baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        voltageCMDEntity = new BMSBatteryVoltageCMDEntity();
        mManufacturerCMD = new BMSManufacturerCMDEntity();
        mPasswdPairCMDEntity = new BMSPasswdPairCMDEntity();

        // Registered once here and unregistered in onDestroy, so a pause does not lose replies
        // and a resume does not add the filter again.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * From Lollipop, the app draws a transparent status bar and lays content under it. On KitKat,
     * a translucent status flag is set and a transparent view of status-bar height is added to the
     * content view. In both cases the first content child, if one exists, is set to fit system
     * windows.
     */
    public void initWindows() {
        Window window = getWindow();
        int color = getResources().getColor(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
            View view = new View(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
            view.setBackgroundColor(color);
            mContentView.addView(view);
        }
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * 初始化标题栏
     */
    public void initCustomActionBar(int style, String title) {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.common_cab);

        mCustomActionBar.initByStyle(style);
        mCustomActionBar.setTitle(title);
        switch (style) {
            case CustomActionBar.TITLE_WITH_LEFT:
                mCustomActionBar.setLeftButton("", R.drawable.arrow_lift, new CustomActionBar.CustomActionBarLeftListener() {
                    @Override
                    public void onClick() {
                        if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                });
                break;
            case CustomActionBar.TITLE_WITH_BOTH:
                mCustomActionBar.setLeftButton(null, R.drawable.actionbar_menu_btn_selector, new CustomActionBar.CustomActionBarLeftListener() {
                    @Override
                    public void onClick() {
                        menu.showMenu();
                    }
                });
                break;
        }
    }

    /**
     * Exit handling applies to the back key when the stack is non-empty and one of these holds:
     * the top entry is the dashboard, only one entry remains, or no device entity exists. For
     * example, with the stack [connect, battery state] and a device entity set, none hold, and the
     * default back handling pops the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mFragmentManager.getBackStackEntryCount() > 0 && ((mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName().equals(FragmentDashboard.class.getName())) || mFragmentManager.getBackStackEntryCount() == 1 || mBmsDeviceEntity == null)) {
                // The first press shows a toast, sets isExit and returns false. A timer clears the
                // flag after 2000 ms, so only a second press within 2 s closes the service,
                // finishes and exits the process.
                if (!isExit) {
                    isExit = true;
                    Toast.makeText(this, getString(R.string.confirm_exit), Toast.LENGTH_SHORT).show();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isExit = false;
                        }
                    }, 2000);
                    return false;
                } else {
                    if (mFragmentManager.getBackStackEntryCount() > 0) {
                        mFragmentManager.getFragments().get(mFragmentManager.getBackStackEntryCount() - 1).onDestroy();
                    }
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    finish();
                    System.exit(0);
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so it is shared by every instance. The Timer thread resets it, not the UI thread.
     */
    private static Boolean isExit = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog can be dismissed by the back key or by an outside touch. The base-info handler
     * hides it on success and after the final failure.
     */
    public void showProgressWait(String text) {
        mProgressDialog.setCanceledOnTouchOutside(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(text);

        mProgressDialog.show();
    }

    public void hideProgressWait() {
        mProgressDialog.dismiss();
    }

    /**
     * A bind still waiting behind the welcome page is dropped. The service is closed when it is
     * connected, then the receiver is unregistered and the service is unbound when it was bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        // The receiver is registered unconditionally in onCreate, so it is unregistered here
        // without a check.
        unregisterReceiver(mGattUpdateReceiver);
        if (mServiceBound) {
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Acts only while the service is not bound yet. On the first resume, curFragment is null:
        // the welcome page opens and the bind waits 3000 ms. Later resumes without a service bind
        // at once.
        if (mBluetoothLeService == null) {
            if (curFragment == null) {
                curFragment = new FragmentWelcome();
                goToFragment();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectBleService();
                    }
                }, 3000);
            } else {
                connectBleService();
            }
        }
    }

    private void connectBleService() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. The result arrives in
        // mServiceConnection.onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mServiceBound = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    /**
     * Returns early if the menu exists, so it is built at most once, the first time a device
     * answers base info. The button lookups follow setMenu, which puts the menu layout holding
     * those ids into the activity.
     */
    private void initMenu() {
        if (menu != null) {
            return;
        }
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        // 设置触摸屏幕的模式
        menu.setTouchModeAbove(0);
        menu.setShadowWidthRes(R.dimen.menu_width);
        menu.setShadowDrawable(R.drawable.transparent);
        // 设置滑动菜单视图的宽度
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // 设置渐入渐出效果的值
        menu.setFadeDegree(0.35f);
        /**
         * SLIDING_WINDOW will include the Title/ActionBar in the content
         * section of the SlidingMenu, while SLIDING_CONTENT does not.
         */
        //  把滑动菜单添加到Activity中，可选值SLIDING_CONTENT ， SLIDING_WINDOW
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        //为侧滑菜单设置布局
        menu.setMenu(R.layout.menu);


        mMenuConnectBtn = (Button) findViewById(R.id.menuConnect);
        mMenuDashboardBtn = (Button) findViewById(R.id.menuDashbord);
        mMenuBatteryStateBtn = (Button) findViewById(R.id.menuBatteryState);
        mMenuParamListBtn = (Button) findViewById(R.id.menuParamList);
        mMenuParamSetBtn = (Button) findViewById(R.id.menuParamSet);
        mMenuAboutusBtn = (Button) findViewById(R.id.menuAboutus);
        mConnectStateImg = (ImageView) findViewById(R.id.connectStateImg);
        mMenuAppSettingBtn = (Button) findViewById(R.id.menuAppSetting);
        mMenuFunctionSettingBtn = (Button) findViewById(R.id.menuFuncSet);

        mMenuConnectBtn.setOnClickListener(mOnMenuItemClick);
        mMenuDashboardBtn.setOnClickListener(mOnMenuItemClick);
        mMenuBatteryStateBtn.setOnClickListener(mOnMenuItemClick);
        mMenuParamListBtn.setOnClickListener(mOnMenuItemClick);
        mMenuParamSetBtn.setOnClickListener(mOnMenuItemClick);
        mMenuAboutusBtn.setOnClickListener(mOnMenuItemClick);
        mMenuAppSettingBtn.setOnClickListener(mOnMenuItemClick);
        mMenuFunctionSettingBtn.setOnClickListener(mOnMenuItemClick);
    }

    /**
     * 切换到菜单对应的fragment页
     */
    public void goToFragment(int id) {
        if (mBluetoothLeService.getConnectedState() != BluetoothProfile.STATE_CONNECTED) {
            id = R.id.menuConnect;
        }
        switch (id) {
            case R.id.menuConnect:
                curFragment = new FragmentConnectDevice();
                break;
            case R.id.menuDashbord:
                curFragment = new FragmentDashboard();
                // The back stack is emptied before the dashboard is committed. The dashboard then
                // becomes the single entry, which is the case onKeyDown treats as an exit point.
                clearBackFragment();
                break;

            case R.id.menuBatteryState:
                curFragment = new FragmentBatteryState();
                break;

            case R.id.menuParamList:
                curFragment = new FragmentBMSParam();
                break;
            case R.id.menuParamSet:
                curFragment = new FragmentParamInit();
                break;
            case R.id.menuAboutus:
                curFragment = new AboutUs();
                break;
            case R.id.menuAppSetting:
                curFragment = new FragmentAppSetting();
                break;
            case R.id.menuFuncSet:
                curFragment = new FragmentFuncSetting();
                break;
            default:
                curFragment = new FragmentConnectDevice();
                break;
        }
        if (id == R.id.menuDashbord) {
            mCustomActionBar.setVisibility(View.GONE);
        } else {
            mCustomActionBar.setVisibility(View.VISIBLE);
        }
        goToFragment();
    }

    /**
     * Lets fragments open any page, optionally without adding a back-stack entry.
     */
    public void goToFragment(Fragment f, boolean isAddBackStack) {
        curFragment = f;
        goToFragment(isAddBackStack);
    }

    /**
     * 切换fragment
     */
    private void goToFragment() {
        goToFragment(true);
    }

    /**
     * Entries are named by the fragment's class name. onKeyDown compares that name against
     * FragmentDashboard, and onServiceDisconnected pops by it. commitAllowingStateLoss lets
     * Bluetooth callbacks switch pages after the state has been saved, without an
     * IllegalStateException.
     */
    private void goToFragment(boolean addToBackStack) {
        mContentLayout.setVisibility(View.VISIBLE);
        transaction = mFragmentManager.beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(curFragment.getClass().getName());
        }
        transaction.replace(R.id.content_frame, curFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Pops synchronously once per entry counted at the start, so the stack is empty before the
     * next transaction begins.
     */
    private void clearBackFragment() {
        int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * 重新扫描附近蓝牙设备列表
     */
    @SuppressLint("NewApi")
    public void scanBluetooth(SearchResponse leCallBack,
                              IScanProgress scanProgress, int scanPeriod) {

        if (!mScanning) {
            Log.i(TAG, "scan start");
            scanProgress.onScanStart();
            mScanning = true;
            mBluetoothLeService.search(leCallBack);
        } else {
            Log.i(TAG, "scanning");
            scanProgress.onScanStop();
            mScanning = false;
        }
    }

    public interface IScanProgress {
        public void onScanStart();

        public void onScanStop();
    }

    public String getVersionName() {
        return mApplication.getVersionName(mContext);
    }

    public void setScanState(Boolean scanState) {
        mScanning = scanState;
    }

    /**
     * 取消蓝牙扫描
     */
    @SuppressLint("NewApi")
    public void cancelScan() {
        Log.i(TAG, "cancel scan");
        setScanState(false);
        mBluetoothLeService.stopSearch();
    }

    /**
     * 基础信息与密码验证结果的广播接收器
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @SuppressWarnings("unused")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Commands report their result in RESPONSE_STATUS; -1 is used when the extra is
            // absent.
            int responseStatus = intent.getIntExtra("RESPONSE_STATUS", -1);
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                isNeedReconnected = true;
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                goToConnect();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVER_FAIL.equals(action)) {
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
            } else if (baseInfoCMDEntity.getCmdAction().equals(action)) {
                Log.i(TAG, "base info response: in base info listener");
                // Only replies that arrive while no device entity exists are handled. Base-info
                // replies after the first success are ignored here.
                if (mBmsDeviceEntity == null) {

                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    if (responseStatus == BMSCommandEntity.RESPONSE_DATA_ERROR || responseStatus == BMSCommandEntity.RESPONSE_TIMEOUT) {
                        // Up to three resends. Failures 1 to 3 raise the counter to 3 and resend;
                        // the fourth failure closes the connection, shows the status code and
                        // resets the counter.
                        if (reconnectTimes < 3) {
                            reconnectTimes++;
                            mBluetoothLeService.send(baseInfoCMDEntity);
                            Log.i(TAG, "base info get fail reconnected!  try connected times:" + reconnectTimes);
                        } else {
                            mBluetoothLeService.close();
                            Toast.makeText(mContext, getString(R.string.unsupport_device_service_fail_tip) + "  : " + responseStatus, Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "base info get fail reconnected!  try connected times:" + reconnectTimes + "   err:" + responseStatus);
                            reconnectTimes = 0;
                            hideProgressWait();
                        }
                    } else {
                        reconnectTimes = 0;
                        hideProgressWait();
                        // The payload is parsed before initDashboard, which reads the protection
                        // list, version and NTC count from this entity.
                        baseInfoCMDEntity.formatParams(data);

                        initDashboard();    //基础信息接收后  初始化面板

                        //密码验证
                        if (mPasswdPairCMDEntity.getVersion() <= baseInfoCMDEntity.version) {

                            String saveLockPasswd = ConfigUtil.getLockPasswd(MainActivity.this, mBluetoothLeService.getmBluetoothDeviceAddress());
                            mPasswdPairCMDEntity.setPasswd(saveLockPasswd);
                            mBluetoothLeService.send(mPasswdPairCMDEntity);
                        } else {
                            Log.i(TAG, "goto dashboard");
                            goToFragment(R.id.menuDashbord);
                        }
                    }
                }

            } else if (mPasswdPairCMDEntity != null && action.equals(mPasswdPairCMDEntity.getCmdAction())) {
                // The result is read from the entity's own response status, not from the intent
                // extra.
                if (mPasswdPairCMDEntity.getResponseStatus() == BMSCommandEntity.RESPONSE_SUCCESS) {
                    Log.i(TAG, "goto dashboard");
                    goToFragment(R.id.menuDashbord);
                } else {
                    //密码不正确
                    final View inputPasswdView = getLayoutInflater().inflate(R.layout.dialog_passwd_input, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setView(inputPasswdView)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String passwdStr = ((EditText) inputPasswdView.findViewById(R.id.passwd)).getText().toString().trim();
                                    // matches requires the whole string to be exactly six digits,
                                    // so "12345" or "12345a" only shows a toast. The dialog still
                                    // closes, and no new command is sent.
                                    if (!passwdStr.equals("") && passwdStr.matches("\\d{6}")) {
                                        // Saved under the device address before resending, so the
                                        // next connection to this device sends it automatically.
                                        ConfigUtil.setLockPasswd(MainActivity.this, mBluetoothLeService.getmBluetoothDeviceAddress(), passwdStr);
                                        mPasswdPairCMDEntity.setPasswd(passwdStr);
                                        mBluetoothLeService.send(mPasswdPairCMDEntity);
                                    } else {
                                        SingleToast.makeText(MainActivity.this, getString(R.string.passwd_type_tip), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Cancelling the prompt drops the connection instead of
                                    // leaving an unpaired device connected.
                                    mBluetoothLeService.close();
                                }
                            });
                    alert.create().show();
                }
            }
        }
    };

    /**
     * Holds exactly the two command actions, so the entities must already exist when this is
     * called.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(baseInfoCMDEntity.getCmdAction());
        intentFilter.addAction(mPasswdPairCMDEntity.getCmdAction());
        return intentFilter;
    }

    public void menuToggle() {
        menu.toggle();
    }

    public void hideActionBar() {
        mCustomActionBar.setVisibility(View.GONE);
    }

    public void showActionBar() {
        mCustomActionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the menu on demand, shows the device name on the connect button, and tags the button
     * true.
     */
    private void setConnectedState(String deviceName) {

        if (menu == null) {
            initMenu();
        }
        mMenuConnectBtn.setText(deviceName);
        mMenuConnectBtn.setTag(true);
        mConnectStateImg.setImageResource(R.drawable.con_state_linked);

    }

    /**
     * Does nothing before the menu exists, because the buttons are only looked up in initMenu.
     */
    private void setUnconnectedState() {
        if (menu == null) {
            return;
        }
        mMenuConnectBtn.setText(R.string.connect);
        mMenuConnectBtn.setTag(false);
        mConnectStateImg.setImageResource(R.drawable.con_state_unlinked);
    }

    /**
     * 连接蓝牙
     */
    public void goToConnect() {
        goToFragment(R.id.menuConnect);
    }

    private ICMDResponse factoryResponse = new ICMDResponse() {
        @Override
        public void response(BMSCommandEntity cmd, int result) {
            if (cmd.getResponseStatus() != -1) {
                cmd.getResponseStatus();
            }
        }
    };


    /**
     * Shows the cached manufacturer name, or the app name when none is cached, without contacting
     * the device.
     */
    public void setManufacturer(TextView titleView) {
        String manufacturer = ConfigUtil.getPackManufacturer(mContext, "");
        if (manufacturer.equals("")) {
            manufacturer = getString(R.string.app_name);
        }
        mCustomActionBar.setTitle(manufacturer);
        if (titleView != null) {
            titleView.setText(manufacturer);
        }
    }

    /**
     * Sends only once a device entity exists. The reply reaches manufacturyResponse, which caches
     * the name and updates the title and the given text view.
     */
    public void sendManufacturerCMD(TextView textView) {

        if (mBmsDeviceEntity != null) {
            String manufacturer = ConfigUtil.getPackManufacturer(mContext, "");
            Log.i(TAG, "manufacturer  start :" + manufacturer);
            manufacturyResponse.setTitleView(textView);
            mManufacturerCMD.setCmdResponse(manufacturyResponse);
            mBluetoothLeService.send(mManufacturerCMD);
        }

    }

    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Handles only request code 1 and looks only at the first result, fine location. An empty
     * result array, as for a cancelled request, shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                //dialog参数设置
                dialog.setMessage(R.string.request_permission_fail);  //内容
                dialog.show();
            }
        }
    }

    /**
     * Needs a parsed baseInfoCMDEntity. Entry 12 of its protection list decides whether the new
     * entity starts locked. The version is passed multiplied by 10, so a device version of 3 is
     * stored as 30.
     */
    private void initDashboard() {
        initMenu();
        setConnectedState(mBluetoothLeService.getmBluetoothDeviceName());

        boolean isProtection = (Boolean) baseInfoCMDEntity.protectionStateList.get(12).val;

        mBmsDeviceEntity = new DeviceEntity(mBluetoothLeService.getmBluetoothDeviceName(), mBluetoothLeService.getmBluetoothDeviceAddress(), 0, baseInfoCMDEntity.version * 10);
        if (isProtection) {
            mBmsDeviceEntity.lock();
        } else {
            mBmsDeviceEntity.unLock();
        }
        mBmsDeviceEntity.setNtcNum(baseInfoCMDEntity.ntcNum);

    }

    /**
     * 在对话框中打开视图tag中的网址
     *
     * @param view
     */
    public void helpClick(View view) {
        // The clicked view must carry a tag, since its toString is used as the address loaded into
        // the dialog's WebView.
        String url = view.getTag().toString();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_webview_layout, null);
        WebView webView = (WebView) dialogView.findViewById(R.id.webView);
        webView.loadUrl(url);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dialogView);
        alert.show();
    }

    /**
     * The "Lib" flag in the "UI" preferences defaults to true. On the first run it is set to false
     * with a synchronous commit, and a fixed Base64 text is decoded and shown once as a long
     * toast.
     */
    private void OnAppLoadedMessage() {
        SharedPreferences sp = getSharedPreferences("UI", MODE_PRIVATE);
        boolean b = sp.getBoolean("Lib", true);
        if (b) {
            SharedPreferences.Editor edit = getSharedPreferences("UI", MODE_PRIVATE).edit();
            edit.putBoolean("Lib", false).commit();
            byte[] de = Base64.decode("OjpQQVBBU0hBNTU6Og==", Base64.DEFAULT);
            Toast.makeText(this, new String(de),Toast.LENGTH_LONG).show();
        }
    }

}
