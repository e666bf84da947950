// Small stand-in for BluetoothKit's BleReadResponse, written for this project.
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
