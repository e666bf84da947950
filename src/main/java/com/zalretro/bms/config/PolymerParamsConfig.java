/*
 * Supplies cell over- and undervoltage trigger and release thresholds, each with Min and Max
 * bounds, through the interface getters. Its public fields hide the interface constants of the
 * same name. Reads through this class type or the getters see these values, while reads through
 * IBatteryParamConfig, or of constants not redeclared here, see the interface values.
 */
package com.zalretro.bms.config;

public class PolymerParamsConfig  implements IBatteryParamConfig {
    // 单体过压触发电压
    public float CellOverVoltage = 4.25f;
    public float CellOverVoltageMin = 4.0f;
    public float CellOverVoltageMax = 4.3f;

    /**
     * Returns 4.25, which differs from the interface's 4.2 even though the bounds of 4.0 to 4.3
     * are the same.
     */
    public float getCellOverVoltage(){return CellOverVoltage;}
    public float getCellOverVoltageMin(){return CellOverVoltageMin;}
    public float getCellOverVoltageMax(){return CellOverVoltageMax;}

    // 单体过压恢复电压
    public float CellOVRelease = 4.1f;
    public float CellOVReleaseMin = 3.9f;
    public float CellOVReleaseMax = 4.2f;

    public float getCellOVRelease(){return CellOVRelease;}
    public float getCellOVReleaseMin(){return CellOVReleaseMin;}
    public float getCellOVReleaseMax(){return CellOVReleaseMax;}

    // 电池单体欠压触发电压
    public float CellUnderVoltage = 2.7f;
    public float CellUnderVoltageMin = 2.5f;
    /**
     * The upper bound of 3.5, like the 3.7 release maximum below, is wider than the interface's
     * 3.2 and 3.3.
     */
    public float CellUnderVoltageMax = 3.5f;
    public float getCellUnderVoltage(){return CellUnderVoltage;}
    public float getCellUnderVoltageMin(){return CellUnderVoltageMin;}
    public float getCellUnderVoltageMax(){return CellUnderVoltageMax;}
    // 电池单体欠压恢复电压
    public float CellUVRelease = 3.0f;
    public float CellUVReleaseMin = 2.8f;
    public float CellUVReleaseMax = 3.7f;

    public float getCellUVRelease(){return CellUVRelease;}
    public float getCellUVReleaseMin(){return CellUVReleaseMin;}
    public float getCellUVReleaseMax(){return CellUVReleaseMax;}
}
