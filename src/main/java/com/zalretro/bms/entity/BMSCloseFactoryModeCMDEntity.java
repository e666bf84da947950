/*
 * Sends write command 0x01 with a two-byte payload, starting with the uninitialised content.
 * setUnInit and setInit replace it with one of the two fixed payloads and rebuild the request
 * through the inherited setContent.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.HexConvert;

/**
 * 关闭工厂模式
 * 此指令也可设置BMS未初始化/初始化
 */

public class BMSCloseFactoryModeCMDEntity extends BMSCommandEntity {
    private final static String TAG = "com.zalretro.bms.entity.BMSCloseFactoryModeCMDEntity";
    private static final char cmd = 0x01;
    private static final int rwMode = WRITE_MODE;
    private static final String CONTENT_UNINIT="00 00";
    private static final String CONTENT_INIT="28 28";
    public BMSCloseFactoryModeCMDEntity(){
        super(cmd, HexConvert.hexStr2Bytes(CONTENT_UNINIT), rwMode);
    }
    public void setUnInit(){
        setContent(HexConvert.hexStr2Bytes(CONTENT_UNINIT));
    }
    public void setInit(){
        setContent(HexConvert.hexStr2Bytes(CONTENT_INIT));
    }
    @Override
    public boolean formatParams(byte[] data) {
        // Accepts any reply by returning true.
        return true;
    }
}
