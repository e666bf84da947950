package com.zalretro.bms.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * 检查手机的蓝牙
 *
 */
public class BlueToothUtil {

    /**
     * 检查手机的蓝牙功能是否开启
     *
     * @return
     */
    public boolean IsEnable() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the device has no Bluetooth, so false; any device with an adapter
        // yields true, enabled or not.
        if (bluetooth == null) {
            return false;
        } else if (!bluetooth.isEnabled()) {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        }
        return true;
    }
}
