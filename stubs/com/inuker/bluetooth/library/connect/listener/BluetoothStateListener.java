// Small stand-in for BluetoothKit's BluetoothStateListener, written for this project.
package com.inuker.bluetooth.library.connect.listener;

public abstract class BluetoothStateListener {
    public abstract void onBluetoothStateChanged(boolean openOrClosed);
}
