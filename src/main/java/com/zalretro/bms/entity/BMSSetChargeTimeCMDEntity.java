/*
 * Write-mode command using CommandDefineEntity.ChargeTime (0x40). It starts with an empty payload
 * that setChargeTime fills, formatParams accepts any response, and supportVersion is 20.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.CommonUtil;

public class BMSSetChargeTimeCMDEntity extends BMSCommandEntity {
    private final static String TAG = BMSSetChargeTimeCMDEntity.class.getName();
    private static final char cmd = CommandDefineEntity.ChargeTime;
    private static final int rwMode = WRITE_MODE;
    private static final byte[] cmdContent = new byte[0];
    public int supportVersion = DeviceEntity.VERSION_20;

    public BMSSetChargeTimeCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    /**
     * Replaces the payload with the byte array that CommonUtil.charToByteArray builds from val.
     */
    public void setChargeTime(int val) {
        this.setContent(CommonUtil.charToByteArray(val));
    }

    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }

    @Override
    public boolean formatParams(byte[] realData) {
        return true;
    }
}
