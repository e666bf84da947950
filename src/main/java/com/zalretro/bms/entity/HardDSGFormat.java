/*
 * Decodes and encodes a two-byte hardware protection register and spreads its fields over the
 * companion commands given to the constructor. format stores the raw codes in each command's
 * tagVal and turns them into values with the lookup tables. It divides the current values by
 * mSenseResistorCMD.val, so that command needs a nonzero value first or the currents come out 0.
 * format2ByteArray rebuilds the register from the tagVal codes alone, without using its argument,
 * and falls back to fixed default codes when none have been decoded.
 */
package com.zalretro.bms.entity;

import android.util.Log;

import com.zalretro.bms.util.CommonUtil;

public class HardDSGFormat implements ParamFormat.FormatCMDParam {
    private final String TAG = HardDSGFormat.class.getName();
    private BMSBatchExecCMDEntity mHardSCDelayCMD;
    private BMSBatchExecCMDEntity mHardDisOverCurrentCMD;
    private BMSBatchExecCMDEntity mHardDisOCDelayCMD;
    private BMSBatchExecCMDEntity mHardDSGOverCurrentCMD;
    private BMSBatchExecCMDEntity mSenseResistorCMD;
    private BMSBatchExecCMDEntity mDoubleHardValCmd;
    private char isDouble = 0;

    /**
     * Tables are indexed by the register codes. Bit 7 of byte 0 chooses between the _0 and _1
     * current tables, and the _1 values are about double the _0 ones (22→44, 8→17).
     */
    public static int[] hardDSGCurrentDelayArray = new int[]{70, 100, 200, 400};
    public static int[] hardDSGCurrentArray_0 = new int[]{22, 33, 44, 56, 67, 78, 89, 100};
    public static int[] hardDSGCurrentArray_1 = new int[]{44, 67, 89, 111, 133, 155, 178, 200};
    public static int[] hardDISCurrentDelayArray = new int[]{8, 20, 40, 80, 160, 320, 640, 1280};
    public static int[] hardDISCurrentArray_0
            = new int[]{8, 11, 14, 17, 19, 22, 25, 28, 31, 33, 36, 39, 42, 44, 47, 50};
    public static int[] hardDISCurrentArray_1
            = new int[]{17, 22, 28, 33, 39, 44, 50, 56, 61, 67, 72, 78, 83, 89, 94, 100};

    public HardDSGFormat(BMSBatchExecCMDEntity mHardSCDelayCMD, BMSBatchExecCMDEntity mHardDisOverCurrentCMD,
                         BMSBatchExecCMDEntity mHardDisOCDelayCMD, BMSBatchExecCMDEntity mHardDSGOverCurrentCMD,
                         BMSBatchExecCMDEntity mSenseResistorCMD,
                         BMSBatchExecCMDEntity mDoubleHardValCmd
    ) {
        this.mHardSCDelayCMD = mHardSCDelayCMD;
        this.mHardDisOverCurrentCMD = mHardDisOverCurrentCMD;
        this.mHardDisOCDelayCMD = mHardDisOCDelayCMD;
        this.mHardDSGOverCurrentCMD = mHardDSGOverCurrentCMD;
        this.mSenseResistorCMD = mSenseResistorCMD;
        this.mDoubleHardValCmd = mDoubleHardValCmd;

    }

    @Override
    public Integer format(byte[] realData) {
        // Byte 0 holds the DSG over-current code in bits 0-2 and the SC delay code in bits 3-4.
        // Byte 1 holds the discharge over-current code in bits 0-3 and its delay code in bits 4-6.
        int hardDSGOverCurrentCode = realData[0] & 0x7;
        int hardSCDelayCode = (realData[0] >>> 3) & 0x3;

        int hardDisOverCurrentCode = realData[1] & 0xf;
        int hardDISCurrentDelayCode = (realData[1] >>> 4) & 0x7;


        mHardDSGOverCurrentCMD.tagVal = Integer.toString(hardDSGOverCurrentCode);
        mHardDisOverCurrentCMD.tagVal = Integer.toString(hardDisOverCurrentCode);
        mHardDisOCDelayCMD.tagVal = Integer.toString(hardDISCurrentDelayCode);
        mHardSCDelayCMD.tagVal = Integer.toString(hardSCDelayCode);

        // Example: byte 0 = 0x8B gives DSG code 3, SC delay code 1 and double flag 1. Masking
        // after >>> drops the sign bits that a negative byte brings in when promoted to int.
        mDoubleHardValCmd.setVal((realData[0] >>> 7) & 0x1);

        if (mDoubleHardValCmd.val == 0) {
            isDouble = 0;
            // With a zero resistor value the division is skipped and both currents are set to 0.
            if (mSenseResistorCMD.val != 0) {
                // Example: code 3 with a resistor value of 2 gives 56 / 2 = 28.
                mHardDSGOverCurrentCMD.setVal(hardDSGCurrentArray_0[hardDSGOverCurrentCode] / mSenseResistorCMD.val);
                mHardDisOverCurrentCMD.setVal(hardDISCurrentArray_0[hardDisOverCurrentCode] / mSenseResistorCMD.val);
            } else {
                mHardDSGOverCurrentCMD.setVal(0);
                mHardDisOverCurrentCMD.setVal(0);
            }

        } else {
            isDouble = 1;
            if (mSenseResistorCMD.val != 0) {
                mHardDSGOverCurrentCMD.setVal(hardDSGCurrentArray_1[hardDSGOverCurrentCode] / mSenseResistorCMD.val);
                mHardDisOverCurrentCMD.setVal(hardDISCurrentArray_1[hardDisOverCurrentCode] / mSenseResistorCMD.val);
            } else {
                mHardDSGOverCurrentCMD.setVal(0);
                mHardDisOverCurrentCMD.setVal(0);
            }
        }

        Log.i(TAG, "resistor:" + mSenseResistorCMD.val);
        mHardDisOCDelayCMD.setVal(hardDISCurrentDelayArray[hardDISCurrentDelayCode]);
        mHardSCDelayCMD.setVal(hardDSGCurrentDelayArray[hardSCDelayCode]);
        // Returns the SC delay, the same value just stored in mHardSCDelayCMD.
        return hardDSGCurrentDelayArray[hardSCDelayCode];
    }

    /**
     * Returns the first index holding value, or 0 when value is absent, so a missing value cannot
     * be told apart from the first entry.
     */
    public static int getArrayIndex(int value, int[] dataArray) {
        for (int i = 0; i < dataArray.length; i++) {
            if (dataArray[i] == value) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public byte[] format2ByteArray(Object val) {
        int hardSCDelay = 0, hardDSGOverCurrent = 0, hardDisOverCurrent = 0, hardDisOCDelay = 0;
        // If either current code is still empty, all four codes get defaults and the double flag
        // is cleared before encoding.
        if (mHardDisOverCurrentCMD.tagVal.equals("") || mHardDSGOverCurrentCMD.tagVal.equals("")) {
            mHardDisOverCurrentCMD.tagVal = "2";
            mHardDSGOverCurrentCMD.tagVal = "3";
            mHardDisOCDelayCMD.tagVal = "3";
            mHardSCDelayCMD.tagVal = "1";
            mDoubleHardValCmd.val = 0;
        }
        hardDisOverCurrent = Integer.parseInt(mHardDisOverCurrentCMD.tagVal);
        hardDSGOverCurrent = Integer.parseInt(mHardDSGOverCurrentCMD.tagVal);
        hardDisOCDelay = Integer.parseInt(mHardDisOCDelayCMD.tagVal);


        hardDSGOverCurrent &= 0xff;
        hardSCDelay = Integer.parseInt(mHardSCDelayCMD.tagVal);
        int bitIsDouble = (int) mDoubleHardValCmd.val;
        // high byte: DSG over-current code, SC delay code and double flag; low byte: discharge over-current and delay codes
        int highByte = (hardDSGOverCurrent | (hardSCDelay << 3) | (bitIsDouble << 7)) << 8;
        // Example: the defaults (DSG 3, SC 1, double 0, discharge 2, delay 3) give high byte 3 | 1
        // << 3 = 0x0B and low byte 2 | 3 << 4 = 0x32, so the register is 0x0B32.
        int registerValue = (hardDisOverCurrent | (hardDisOCDelay << 4)) | highByte;
        Log.i(TAG, Integer.toBinaryString(registerValue));
        return CommonUtil.charToByteArray(registerValue);
    }

}
