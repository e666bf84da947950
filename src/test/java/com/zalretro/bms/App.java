package com.zalretro.bms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalretro.bms.entity.BluetoothClientSingle;
import com.zalretro.bms.service.BluetoothLeService;
import com.zalretro.bms.util.HexConvert;
import com.zalretro.standin.BmsDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for tests and the start: the stand-in BMS in range, Bluetooth and GPS on,
 * BluetoothLeService bound through its own LocalBinder, MainActivity through its life cycle, and
 * the main looper run while real time passes for the service's threads.
 */
public class App {
    public static final String DEVICE_FILE = System.getProperty("bms.device", "stubs/bms-device.txt");

    public static BmsDevice device;
    public static ActivityController<MainActivity> controller;
    public static MainActivity activity;

    private static Application deviceApp;

    /**
     * Puts the stand-in device from the device file in range; nothing is started yet. An earlier
     * test's app is closed first, so its threads neither poll this device nor record into this
     * test's database.
     */
    public static BmsDevice device() throws Exception {
        if (activity != null && activity.mBluetoothLeService != null) {
            activity.mBluetoothLeService.close();
        }
        deviceApp = RuntimeEnvironment.getApplication();
        Field single = BluetoothClientSingle.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        BmsDevice.clear();
        device = BmsDevice.load(DEVICE_FILE);
        BmsDevice.add(device);
        return device;
    }

    /** Starts the app as Android does and runs it until it has settled (welcome, scan, connect). */
    public static MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (deviceApp != app) {
            device();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter.getRemoteDevice(device.address)).setName(device.name);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent bind = new Intent(app, BluetoothLeService.class);
        // Android calls onServiceDisconnected only when the service dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(12000);
        return activity;
    }

    /** Taps the first device on the connect page, as a user does, and waits for the dashboard. */
    public static void connect() {
        ListView list = view(R.id.FoundDeviceList);
        list.getChildAt(0).performClick();
        run(8000);
    }

    /** Lets ms of time pass: the main looper's clock and the real clock the service's threads use. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T view(int id) {
        return (T) activity.getWindow().getDecorView().findViewById(id);
    }

    /** Lets time pass in 50 ms steps until done holds, for at most 8 s. */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int t = 0; t < 8000 && !done.call(); t += 50) {
            run(50);
        }
    }

    public static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Opens the side menu and taps one of its items. */
    public static void menu(int id) {
        activity.menuToggle();
        click(id);
    }

    public static void click(int id) {
        view(id).performClick();
        run(3000);
    }

    /** Every request frame the device received from index from on, as hex, one a line. */
    public static String frames(int from) {
        StringBuilder sb = new StringBuilder();
        synchronized (device.frames) {
            for (byte[] f : device.frames.subList(from, device.frames.size())) {
                sb.append(hex(f)).append('\n');
            }
        }
        return sb.toString();
    }

    public static String hex(byte[] data) {
        return HexConvert.byte2HexStr(data, data.length);
    }

    /** The texts of every shown TextView on the screen, one a line. */
    public static String screen() {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
