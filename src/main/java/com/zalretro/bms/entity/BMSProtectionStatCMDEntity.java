/*
 * Reads the BMS protection counters: a read-mode command with code 0xaa and an empty payload.
 * formatDatas turns the response bytes into one labelled count per entry of protectItems, in array
 * order.
 */
package com.zalretro.bms.entity;

import java.util.ArrayList;

public class BMSProtectionStatCMDEntity extends BMSCommandEntity {
    private final static String TAG = BMSProtectionStatCMDEntity.class.getName();
    private static final char cmd = 0xaa;
    private static final int rwMode = READ_MODE;
    private static final byte[] cmdContent = new byte[0];

    /**
     * Labels in the order the counters arrive. The response content must hold at least two bytes
     * per label, or formatDatas throws ArrayIndexOutOfBoundsException.
     */
    private String[] protectItems = new String[]{
            "短路保护次数"
            , "充电过流次数"
            , "放电过流次数"
            , "单体过压次数"
            , "单体欠压次数"
            , "充电高温次数"
            , "充电低温次数"
            , "放电高温次数"
            , "放电低温次数"
            , "整体过压次数"
            , "整体欠压次数"};

    public BMSProtectionStatCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    public void setProtectItems(String[] protectItems) {
        this.protectItems = protectItems;
    }

    @Override
    public boolean formatParams(byte[] realData) {
        return true;
    }

    public ArrayList<KeyValEntity> formatDatas(byte[] srcDatas) {

        byte[] realDatas = getContent(srcDatas);
        ArrayList<KeyValEntity> protectStatResult = new ArrayList<KeyValEntity>();
        // each counter is a big-endian 16-bit value
        for (int i = 0; i < protectItems.length * 2; i += 2) {
            // Example: bytes 0x01, 0x2c give (1 << 8) + 44 = 300. Masking with 0xff keeps bytes
            // above 0x7f from turning negative.
            int val = ((realDatas[i] & 0xff) << 8) + (realDatas[i + 1] & 0xff);
            protectStatResult.add(new KeyValEntity(protectItems[i / 2], val));
        }
        return protectStatResult;
    }
}
