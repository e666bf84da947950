/*
 * Maps the function-config register to a value and back. Bit 3 of byte 1 is the value that format
 * returns and format2ByteArray takes, and bit 2 is the balance flag kept in the command passed to
 * the constructor.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.CommonUtil;

public class FunctionConfigFormat implements ParamFormat.FormatCMDParam {
    private final String TAG = FunctionConfigFormat.class.getName();
    private BMSBatchExecCMDEntity mOpenBalanceCMD;

    public FunctionConfigFormat(BMSBatchExecCMDEntity openBalanceCMD) {
        mOpenBalanceCMD = openBalanceCMD;
    }

    @Override
    public Integer format(byte[] realData) {
        mOpenBalanceCMD.setVal((realData[1] & 0x4) >> 2);
        return ((realData[1] & 0x8) >> 3);
    }

    @Override
    public byte[] format2ByteArray(Object val) {
        // Starts from the last response bytes, so every other bit of the register is written back
        // unchanged.
        byte[] realData = mOpenBalanceCMD.getContent(mOpenBalanceCMD.getResponseSrcDatas());
        int configByte = realData[1] & 0xff;
        if (mOpenBalanceCMD.val == 1.0f) {
            configByte |= 0x4;
        } else {
            configByte &= ~0x4;
        }
        if ((Integer) val == 1) {
            configByte |= 0x8;
        } else {
            configByte &= ~0x8;
        }
        // Example: a config byte of 0x01 with balance on and val 1 becomes 0x01 | 0x4 | 0x8 =
        // 0x0d.
        realData[1] = CommonUtil.charToByteArray(configByte)[1];
        return realData;
    }
}
