/*
 * Sends write command 0x09 with fixed content parsed from a hex string when constructed, and
 * accepts any reply.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.HexConvert;

/**
 * 清除密码指令
 * @see cmd 0x09
 */

public class BMSClearPasswdCMDEntity extends BMSCommandEntity {
    private final static String TAG = "com.zalretro.bms.entity.BMSClearPasswdCMDEntity";
    private static final char cmd = 0x09;
    private static final int rwMode = WRITE_MODE;
    private static final String content="06 4A 31 42 32 44 34";
    public BMSClearPasswdCMDEntity(){
        // hexStr2Bytes turns the space-separated hex text into the payload bytes.
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);
    }
    @Override
    public boolean formatParams(byte[] data) {
        return true;
    }
}
