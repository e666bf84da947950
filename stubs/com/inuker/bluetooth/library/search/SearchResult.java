// Small stand-in for BluetoothKit's SearchResult, written for this project.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/**
 * One found device. The name is the advertised one, so it does not depend on device.getName().
 */
public class SearchResult {
    public BluetoothDevice device;
    public int rssi;
    private String name;

    public SearchResult(BluetoothDevice device, int rssi, String name) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }
}
