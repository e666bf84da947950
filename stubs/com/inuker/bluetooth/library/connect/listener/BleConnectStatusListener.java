// Small stand-in for BluetoothKit's BleConnectStatusListener, written for this project.
package com.inuker.bluetooth.library.connect.listener;

/**
 * Status 16 means connected and 32 disconnected.
 */
public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
