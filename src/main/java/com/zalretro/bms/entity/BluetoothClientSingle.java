/*
 * Wraps the library's BluetoothClient in a lazily created shared instance that fixes the scan and
 * connect settings and the GATT service and characteristics used for data transfer. setUUIDS picks
 * one of two UUID sets. It has to run before write, read, notify or indicate, because those pass
 * the public UUID fields, which start out null. Writes go to rwCharaUUID, while reads,
 * notifications and indications use readCharaUUID. In set 1 both name the same characteristic.
 */
package com.zalretro.bms.entity;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

public class BluetoothClientSingle extends BluetoothClient {

    /**
     * Created on the first getInstance call. The constructor stays public, so separate instances
     * can still be built directly.
     */
    private static BluetoothClientSingle instance;
    private SearchRequest mSearchRequst;            //蓝牙搜索时的参数
    private BleConnectOptions mConOptions;          //蓝牙链接所需要的参数
    public UUID rwServiceUUID, rwCharaUUID, readCharaUUID;
    public static final UUID rwServiceUUID_1 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID rwCharaUUID_1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID readCharaUUID_1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static final UUID rwServiceUUID_2 = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID rwCharaUUID_2 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID readCharaUUID_2 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");


    /**
     * Synchronized so concurrent first calls cannot create two instances. Once an instance exists,
     * the context argument is ignored.
     */
    public static synchronized BluetoothClientSingle getInstance(Context context) {
        if (null == instance) {
            instance = new BluetoothClientSingle(context);
        }
        return instance;
    }

    public BluetoothClientSingle(Context context) {
        super(context);
        mSearchRequst = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 2)   // 先扫BLE设备2次，每次3s
                .build();

        mConOptions = new BleConnectOptions.Builder()
                .setConnectRetry(2)   // 连接如果失败重试2次
                .setConnectTimeout(10000)   // 连接超时10s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(4000)  // 发现服务超时4s
                .build();

    }

    /**
     * Any connect through this two-argument form uses mConOptions: 2 connect retries, a 10 s
     * timeout, and 3 service-discovery retries with a 4 s timeout.
     */
    @Override
    public void connect(String mac, final BleConnectResponse response) {
        super.connect(mac, mConOptions, response);
    }

    /**
     * Any ver other than 1, including 0 or 20, selects set 2, which uses separate write (ff02) and
     * read (ff01) characteristics under service ff00.
     */
    public void setUUIDS(int ver) {
        if (ver == 1) {
            rwServiceUUID = rwServiceUUID_1;
            rwCharaUUID = rwCharaUUID_1;
            readCharaUUID = readCharaUUID_1;

        } else {
            rwServiceUUID = rwServiceUUID_2;
            rwCharaUUID = rwCharaUUID_2;
            readCharaUUID = readCharaUUID_2;

        }
    }

    public void search(SearchResponse response) {
        super.search(mSearchRequst, response);
    }

    /**
     * The write goes to rwServiceUUID/rwCharaUUID, which are whatever the last setUUIDS call
     * chose.
     */
    public void write(String mac, byte[] value, final BleWriteResponse response) {
        super.write(mac, rwServiceUUID, rwCharaUUID, value, response);
    }

    public void read(String mac, final BleReadResponse response) {
        super.read(mac, rwServiceUUID, readCharaUUID, response);
    }

    public void notify(String mac, final BleNotifyResponse response) {
        super.notify(mac, rwServiceUUID, readCharaUUID, response);
    }

    public void indicate(String mac, final BleNotifyResponse response) {
        super.indicate(mac, rwServiceUUID, readCharaUUID, response);
    }
}
