// Small stand-in for BluetoothKit's BluetoothClient, written for this project: it talks to the stand-in BMS devices in this process.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.zalretro.standin.BmsDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Searches, connects to and writes to the devices in BmsDevice's registry. Every callback is
 * posted to the main thread. getConnectStatus answers 0 (disconnected), 1 (connecting) or 2
 * (connected); status listeners hear 16 (connected) and 32 (disconnected).
 */
public class BluetoothClient {
    private static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Integer> mStatus = new HashMap<String, Integer>();
    private final HashMap<String, List<BleConnectStatusListener>> mConnectListeners = new HashMap<String, List<BleConnectStatusListener>>();
    private final HashMap<String, BmsDevice> mDevices = new HashMap<String, BmsDevice>();
    private final HashMap<String, Notify> mNotifies = new HashMap<String, Notify>();
    private final List<BluetoothStateListener> mStateListeners = new ArrayList<BluetoothStateListener>();
    private SearchResponse mSearchResponse;

    private static class Notify {
        UUID service, character;
        BleNotifyResponse response;
    }

    /**
     * The context is ignored; BluetoothKit's client uses it to set up its own implementation,
     * while this one only reaches BmsDevice's registry.
     */
    public BluetoothClient(Context context) {
    }

    /**
     * Posts onSearchStarted and onDeviceFounded for each device in range, then onSearchStopped
     * when the request's total time is up. The response object tags the posted callbacks, so
     * stopSearch can drop those not yet run.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        mSearchResponse = response;
        long now = SystemClock.uptimeMillis();
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                response.onSearchStarted();
            }
        }, response, now);
        for (final BmsDevice device : BmsDevice.all()) {
            final SearchResult result = new SearchResult(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address),
                    device.rssi, device.name);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    response.onDeviceFounded(result);
                }
            }, response, now);
        }
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                mSearchResponse = null;
                response.onSearchStopped();
            }
        }, response, now + request.duration);
    }

    /**
     * Cancels the running search, if any, with onSearchCanceled.
     */
    public void stopSearch() {
        final SearchResponse response = mSearchResponse;
        if (response == null) {
            return;
        }
        mSearchResponse = null;
        mHandler.removeCallbacksAndMessages(response);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onSearchCanceled();
            }
        });
    }

    public void connect(String mac, BleConnectResponse response) {
        connect(mac, null, response);
    }

    /**
     * A device in range is connecting (1) at once; then its status listeners hear 16 and the
     * response gets 0 with its profile. An unknown address gets -1.
     */
    public void connect(final String mac, BleConnectOptions options, final BleConnectResponse response) {
        // options is never read, so there are none of the connect or service-discovery retries or
        // timeouts that BluetoothKit applies from them; an address in range connects on the next
        // main-thread turn.
        final BmsDevice device = BmsDevice.find(mac);
        if (device != null) {
            setStatus(mac, 1);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (device == null) {
                    response.onResponse(-1, null);
                    return;
                }
                synchronized (BluetoothClient.this) {
                    mDevices.put(mac, device);
                }
                setStatus(mac, 2);
                for (BleConnectStatusListener listener : listeners(mac)) {
                    listener.onConnectStatusChanged(mac, 16);
                }
                response.onResponse(0, profile(device));
            }
        });
    }

    /**
     * Drops the link and its notify callback; the listeners still registered when the callback
     * runs hear 32.
     */
    public void disconnect(final String mac) {
        setStatus(mac, 0);
        synchronized (this) {
            mNotifies.remove(mac);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BleConnectStatusListener listener : listeners(mac)) {
                    listener.onConnectStatusChanged(mac, 32);
                }
            }
        });
    }

    /**
     * Hands the bytes to the device connected under mac (response 0, or -1 when not connected); its reply
     * goes to the notify callback registered for mac, in chunks of at most 20 bytes.
     */
    public void write(final String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response) {
        final BmsDevice device;
        synchronized (this) {
            device = getConnectStatus(mac) == 2 ? mDevices.get(mac) : null;
        }
        // service and character are not checked: the device takes the bytes whatever
        // characteristic is named, where BluetoothKit writes to that characteristic of the
        // connected device.
        byte[] reply = device == null ? null : device.write(value);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(device == null ? -1 : 0);
            }
        });
        if (reply == null) {
            return;
        }
        for (int i = 0; i < reply.length; i += 20) {
            final byte[] chunk = Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Notify notify;
                    synchronized (BluetoothClient.this) {
                        notify = mNotifies.get(mac);
                    }
                    if (notify != null) {
                        notify.response.onNotify(notify.service, notify.character, chunk);
                    }
                }
            });
        }
    }

    /**
     * The stand-in characteristics hold no value, so a read answers an empty one.
     */
    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        final int code = getConnectStatus(mac) == 2 ? 0 : -1;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code, new byte[0]);
            }
        });
    }

    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        Notify notify = new Notify();
        notify.service = service;
        notify.character = character;
        notify.response = response;
        synchronized (this) {
            // One callback per address: a later notify or indicate replaces it whatever the
            // characteristic, and 0 is posted even for an address that is not connected, where
            // BluetoothKit fails the request.
            mNotifies.put(mac, notify);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(0);
            }
        });
    }

    public void indicate(String mac, UUID service, UUID character, BleNotifyResponse response) {
        // Same as notify here, while BluetoothKit enables indications, not notifications, on the
        // characteristic.
        notify(mac, service, character, response);
    }

    public synchronized void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (!mConnectListeners.containsKey(mac)) {
            mConnectListeners.put(mac, new ArrayList<BleConnectStatusListener>());
        }
        mConnectListeners.get(mac).add(listener);
    }

    public synchronized void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (mConnectListeners.containsKey(mac)) {
            mConnectListeners.get(mac).remove(listener);
        }
    }

    public synchronized int getConnectStatus(String mac) {
        Integer status = mStatus.get(mac);
        return status == null ? 0 : status;
    }

    public boolean isBluetoothOpened() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Enables the default adapter, then tells the state listeners whether it is on.
     */
    public boolean openBluetooth() {
        boolean result = BluetoothAdapter.getDefaultAdapter().enable();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BluetoothStateListener> listeners;
                synchronized (BluetoothClient.this) {
                    listeners = new ArrayList<BluetoothStateListener>(mStateListeners);
                }
                for (BluetoothStateListener listener : listeners) {
                    listener.onBluetoothStateChanged(isBluetoothOpened());
                }
            }
        });
        return result;
    }

    public synchronized void registerBluetoothStateListener(BluetoothStateListener listener) {
        mStateListeners.add(listener);
    }

    public synchronized void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        mStateListeners.remove(listener);
    }

    private synchronized void setStatus(String mac, int status) {
        mStatus.put(mac, status);
    }

    private synchronized List<BleConnectStatusListener> listeners(String mac) {
        List<BleConnectStatusListener> listeners = mConnectListeners.get(mac);
        return listeners == null ? new ArrayList<BleConnectStatusListener>()
                : new ArrayList<BleConnectStatusListener>(listeners);
    }

    /**
     * Profile 1 is service ffe0 with characteristic ffe1; profile 2 is service ff00 with ff02
     * (write) and ff01 (notify).
     */
    private static BleGattProfile profile(BmsDevice device) {
        BleGattService service;
        if (device.profile == 1) {
            service = new BleGattService(UUID.fromString("0000ffe0" + BASE_UUID),
                    Arrays.asList(UUID.fromString("0000ffe1" + BASE_UUID)));
        } else {
            service = new BleGattService(UUID.fromString("0000ff00" + BASE_UUID),
                    Arrays.asList(UUID.fromString("0000ff02" + BASE_UUID),
                            UUID.fromString("0000ff01" + BASE_UUID)));
        }
        return new BleGattProfile(Arrays.asList(service));
    }
}
