/*
 * Supplies lower cell over- and undervoltage trigger and release thresholds than the interface
 * defaults, each with Min and Max bounds, and returns them through the interface getters. Its
 * public fields hide the interface constants of the same name. Reading through this class type
 * gives these values, while a read through the IBatteryParamConfig type, or of any constant not
 * redeclared here, gives the interface value.
 */
package com.zalretro.bms.config;

public class LithiumIronParamConfig implements IBatteryParamConfig {
    // 单体过压触发电压
    public float CellOverVoltage = 3.75f;
    public float CellOverVoltageMin = 3.4f;
    public float CellOverVoltageMax = 3.9f;

    /**
     * Returns 3.75 rather than the interface's 4.2, because this field hides the constant of the
     * same name.
     */
    public float getCellOverVoltage(){return CellOverVoltage;}
    public float getCellOverVoltageMin(){return CellOverVoltageMin;}
    public float getCellOverVoltageMax(){return CellOverVoltageMax;}

    // 单体过压恢复电压
    public float CellOVRelease = 3.6f;
    public float CellOVReleaseMin = 3.4f;
    public float CellOVReleaseMax = 3.7f;

    public float getCellOVRelease(){return CellOVRelease;}
    public float getCellOVReleaseMin(){return CellOVReleaseMin;}
    public float getCellOVReleaseMax(){return CellOVReleaseMax;}

    // 电池单体欠压触发电压
    public float CellUnderVoltage = 2.5f;
    /**
     * The trigger of 2.5 with a release of 2.8 keeps the release above the trigger. Both sit
     * inside their bounds of 2.1 to 2.7 and 2.5 to 3.0.
     */
    public float CellUnderVoltageMin = 2.1f;
    public float CellUnderVoltageMax = 2.7f;
    public float getCellUnderVoltage(){return CellUnderVoltage;}
    public float getCellUnderVoltageMin(){return CellUnderVoltageMin;}
    public float getCellUnderVoltageMax(){return CellUnderVoltageMax;}
    // 电池单体欠压恢复电压
    public float CellUVRelease = 2.8f;
    public float CellUVReleaseMin = 2.5f;
    public float CellUVReleaseMax = 3.0f;

    public float getCellUVRelease(){return CellUVRelease;}
    public float getCellUVReleaseMin(){return CellUVReleaseMin;}
    public float getCellUVReleaseMax(){return CellUVReleaseMax;}
}
