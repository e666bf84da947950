/*
 * Read-mode command with code 0xab and an empty payload. formatParams accepts any response without
 * parsing it, and supportVersion tags the command with DeviceEntity.VERSION_20 (20).
 */
package com.zalretro.bms.entity;

public class BMSReadChargeHistoryCMDEntity extends BMSCommandEntity {
    private final static String TAG = BMSReadChargeHistoryCMDEntity.class.getName();
    private static final char cmd = 0xab;
    private static final int rwMode = READ_MODE;
    private static final byte[] cmdContent = new byte[0];
    public int supportVersion = DeviceEntity.VERSION_20;

    public BMSReadChargeHistoryCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] realData) {
        return true;
    }
}
