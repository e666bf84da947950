// Small stand-in for BluetoothKit's BleConnectResponse, written for this project.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/**
 * Connect result: code 0 with the device's GATT profile, or -1 and null.
 */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
