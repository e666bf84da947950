package com.zalretro.bms.entity;

import com.zalretro.bms.util.CommonUtil;

/**
 * Register 0x39 ('9') holds the hardware cell over-voltage and under-voltage delay codes and the
 * short-circuit release time. Byte 0: OV delay code in bits 0-1, UV delay code in bits 4-5.
 * Byte 1: SC release time in seconds.
 */
public class HardTimeFormat implements ParamFormat.FormatCMDParam {
    private BMSBatchExecCMDEntity mSCReleaseTimeCMD;
    private BMSBatchExecCMDEntity mHardCellOVDelayCMD;
    private BMSBatchExecCMDEntity mHardCellUVDelayCMD;

    /**
     * Delays in seconds, indexed by the 2-bit codes.
     */
    public static int[] hardCellOVDelays = new int[]{1, 2, 4, 8};
    public static int[] hardCellUVDelays = new int[]{1, 4, 8, 16};
    /**
     * SC release choices in seconds, 0 to 255. Entry i is i seconds, so a spinner position is
     * also the value stored in byte 1.
     */
    public static int[] hardSCRTime = new int[256];

    static {
        for (int i = 0; i < hardSCRTime.length; i++) {
            hardSCRTime[i] = i;
        }
    }

    public HardTimeFormat(BMSBatchExecCMDEntity mSCReleaseTimeCMD, BMSBatchExecCMDEntity mHardCellOVDelayCMD,
                          BMSBatchExecCMDEntity mHardCellUVDelayCMD) {
        this.mSCReleaseTimeCMD = mSCReleaseTimeCMD;
        this.mHardCellOVDelayCMD = mHardCellOVDelayCMD;
        this.mHardCellUVDelayCMD = mHardCellUVDelayCMD;
    }

    @Override
    public Integer format(byte[] realData) {
        int ovDelayCode = realData[0] & 0x3;
        int uvDelayCode = (realData[0] >>> 4) & 0x3;
        int scReleaseTime = realData[1] & 0xFF;

        // Codes are kept in tagVal (spinner positions) so format2ByteArray can rebuild the register.
        mHardCellOVDelayCMD.tagVal = Integer.toString(ovDelayCode);
        mHardCellOVDelayCMD.setVal(hardCellOVDelays[ovDelayCode]);
        mHardCellUVDelayCMD.tagVal = Integer.toString(uvDelayCode);
        mHardCellUVDelayCMD.setVal(hardCellUVDelays[uvDelayCode]);
        mSCReleaseTimeCMD.tagVal = Integer.toString(scReleaseTime);
        return scReleaseTime;
    }

    /**
     * val is the SC release time in seconds (a number or its text); the delay codes come from the
     * tagVal of the two delay entities.
     */
    @Override
    public byte[] format2ByteArray(Object val) {
        int ovDelayCode = Integer.parseInt(mHardCellOVDelayCMD.tagVal);
        int uvDelayCode = Integer.parseInt(mHardCellUVDelayCMD.tagVal);
        int scReleaseTime = (int) Float.parseFloat(val.toString());
        return CommonUtil.charToByteArray(((ovDelayCode | (uvDelayCode << 4)) << 8) | (scReleaseTime & 0xFF));
    }

}
