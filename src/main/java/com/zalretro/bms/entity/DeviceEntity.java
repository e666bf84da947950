/*
 * Holds one scanned BMS device: its name, MAC address, signal strength and protocol version from
 * construction, plus a lock state and NTC count set later. The three-argument constructor leaves
 * version at 0. lockState starts at 0 (BMS_UNLOCK), so a new device reports unlocked.
 */
package com.zalretro.bms.entity;

import android.bluetooth.BluetoothDevice;

public class DeviceEntity {
    private final String TAG = DeviceEntity.class.getName();
    public static final int VERSION_20 = 20;

    public static final int BMS_LOCKED = 1;
    public static final int BMS_UNLOCK = 0;

    private String name;            //名称
    private String address;         //mac地址
    /**
     * Public and settable directly. getRssi reads this same field, so a refreshed scan value shows
     * up there.
     */
    public int rssi;
    private int version;
    public BluetoothDevice device;
    private int lockState;
    private int ntcNum;

    public DeviceEntity(String name, String address, int rssi, int version) {
        super();
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.version = version;
    }

    public DeviceEntity(String name, String address, int rssi) {
        super();
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public int getVersion() {
        return version;
    }

    public void unLock() {
        this.lockState = BMS_UNLOCK;
    }

    public void lock() {
        this.lockState = BMS_LOCKED;
    }

    public void setNtcNum(int ntcNum) {
        this.ntcNum = ntcNum;
    }

    public int getNtcNum() {
        return this.ntcNum;
    }

    /**
     * Any lockState other than BMS_UNLOCK counts as locked, not only BMS_LOCKED.
     */
    public boolean isLocked() {
        return (this.lockState != BMS_UNLOCK);
    }
}
