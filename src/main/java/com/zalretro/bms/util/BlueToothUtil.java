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
        // Without an adapter the device has no Bluetooth, so false; an adapter that is switched
        // off is false too. The enable request is only built here, as there is no context to
        // start it from.
        if (bluetooth == null) {
            return false;
        } else if (!bluetooth.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            return false;
        }
        return true;
    }
}
