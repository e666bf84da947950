// Small stand-in for BluetoothKit's BleGattProfile, written for this project.
package com.inuker.bluetooth.library.model;

import java.util.List;

public class BleGattProfile {
    private List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = services;
    }

    public List<BleGattService> getServices() {
        return services;
    }
}
