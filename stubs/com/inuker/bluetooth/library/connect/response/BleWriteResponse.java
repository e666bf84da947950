// Small stand-in for BluetoothKit's BleWriteResponse, written for this project.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
