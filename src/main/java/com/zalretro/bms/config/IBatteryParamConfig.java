/*
 * Holds battery management defaults as interface constants. They cover base pack parameters, cell
 * and pack over- and undervoltage, charge and discharge overcurrent, and charge and discharge
 * temperature limits, mostly as a trigger, a release and a delay in seconds. Every field is
 * implicitly public static final, so these values are shared and fixed at runtime. Only the cell
 * overvoltage and undervoltage trigger and release values are declared with getters, each with Min
 * and Max bounds. Implementing classes return their own values through those getters, while
 * constants without getters, such as the pack, current and temperature limits, are inherited
 * unchanged.
 */
package com.zalretro.bms.config;

public interface IBatteryParamConfig {
    /********************************* 基础参数 *********************************/
    // 电池组障号
    String barcode = "";
    // 生产日期
    String productionDate = "";
    // 设备型号
    String deviceModel = "";
    // 生产厂商
    String manufacturer = "";
    // 出厂序列号
    int serialNumber = 0;
    // 电芯串数
    int cellNum = 13;
    // 满充电压
    float cellFullVoltage = 4.15f;
    // 放电截止电压
    float cellOverVoltage = 3.0f;
    // 单体电芯,均衡开阀电压
    float balanceVoltage = 3.6f;
    // 均衡精度
    int balanceAccuracy = 30;
    // 硬件SC
    int hardSC = 3;
    // 硬件SC延时时间
    int hardSCDelay = 2;
    // 硬件SC解锁
    int hardSCRelease = 30;
    // 硬件DSG
    int hardDSG = 8;
    // 硬件电流保护延时时间
    int hardDSGDelay = 5;
    // 充电双MOS保护
    boolean DSGSCDouble = true;
    // 硬件单体电压保护
    float hardCellOV = 4.3f;
    // 硬件单体欠压保护
    float hardCellUV = 2.5f;
    // 标称容量
    float nominalCapacity = 20;
    // 自放电
    float selfonsumption = 0.2f;
    // 电池循环容量
    float cycleCapacity = 16;
    // 电池组各电量点
    float capacity_80 = 3.9f;
    /**
     * Together with capacity_80, these four points fall as the percentage falls, from 3.9 at 80
     * down to 3.3 at 20.
     */
    float capacity_60 = 3.8f;
    float capacity_40 = 3.6f;
    float capacity_20 = 3.3f;
    // 采样电阻
    float senseResistor = 0.1f;
    /********************************* 单体过压保护 *********************************/
    // 单体过压触发电压
    float CellOverVoltage = 4.2f;
    // 单体过压触发电压最小值
    float CellOverVoltageMin = 4.0f;
    // 单体过压触发电压最大值
    float CellOverVoltageMax = 4.3f;

    /**
     * These methods are abstract, so a caller holding an IBatteryParamConfig gets the implementing
     * class's value. Reading IBatteryParamConfig.CellOverVoltage directly still yields 4.2.
     */
    float getCellOverVoltage();
    float getCellOverVoltageMin();
    float getCellOverVoltageMax();

    // 单体过压恢复电压
    float CellOVRelease = 4.1f;
    /**
     * The default release, 4.1, lies 0.1 below the 4.2 trigger and inside its own bounds of 3.9 to
     * 4.2.
     */
    float CellOVReleaseMin = 3.9f;
    float CellOVReleaseMax = 4.2f;

    float getCellOVRelease();
    float getCellOVReleaseMin();
    float getCellOVReleaseMax();

    // 过压触发延时：单位 s, 默认:5s
    float CellOVDelay = 5f;
    /********************************* 电池单体欠压触发 *********************************/
    // 电池单体欠压触发电压
    float CellUnderVoltage = 2.7f;
    float CellUnderVoltageMin = 2.5f;
    float CellUnderVoltageMax = 3.2f;
    /**
     * Implementations return their own undervoltage values here, so the 2.7 constant above is only
     * the interface default.
     */
    float getCellUnderVoltage();
    float getCellUnderVoltageMin();
    float getCellUnderVoltageMax();
    // 电池单体欠压恢复电压
    float CellUVRelease = 3.0f;
    /**
     * For undervoltage the release lies above the trigger, 3.0 against 2.7, with bounds of 2.8 to
     * 3.3.
     */
    float CellUVReleaseMin = 2.8f;
    float CellUVReleaseMax = 3.3f;

    float getCellUVRelease();
    float getCellUVReleaseMin();
    float getCellUVReleaseMax();
    // 电池单体欠压触发延时
    float CellUVDelay = 5f;
    /********************************* 电池组过压触发 *********************************/
    // 电池组过压触发电压
    float packOVVoltage = 4.25f;
    // 电池组过压恢复电压
    float packOVRelease = 4.1f;
    // 电池组过压触发延时：单位 S, 默认: 5S
    float packOVDelay = 5f;
    /********************************* 电池组欠压阈值 *********************************/
    // 电池组欠压触发电压
    float packUVVoltage = 2.7f;
    // 电池组欠压恢复电压
    float packUVRelease = 2.9f;
    // 电池组欠压触发延时：单位 S, 默认: 5s
    float packUVDelay = 5f;
    /********************************* 电池充放电电流阈值 *********************************/
    // 充电电流过流触发阈值，单位A, 默认50A
    float chargeOC = 50f;
    // 充电电流过流恢复电流
    float chargeOCRelease = 15f;
    // 充电电流过流触发延时，单位s
    float chargeOCDelay = 5f;
    // 放电电流过流触发阈值,单位A, 默认50A
    float dischargeOC = 50f;
    // 放电电流过流恢复电流
    float dischargeOCRelease = 15f;
    // 放电电流过流触发延时，单位s
    float dischargeOCDelay = 5f;
    /********************************* 温度保护 *********************************/
    // 充电温度过高保护触发阈值，单位℃
    float chargeOT = 65f;
    // 充电温度过高恢复阈值，单位℃
    float chargeOTRelease = 55f;
    // 充电温度过高触发延时，单位s
    float chargeOTDelay = 5f;
    // 充电温度过低保护触发阈值，单位℃
    float chargeUT = -1f;
    // 充电温度过低恢复阈值，单位℃
    float chargeUTRelease = 5f;
    // 充电温度过低触发延时，单位s
    float chargeUTDelay = 5f;
    // 放电温度过高保护触发阈值，单位℃
    float dischargeOT = 70f;
    // 放电温度过高恢复阈值，单位℃
    float dischargeOTRelease = 60f;
    // 放电温度过高触发延时，单位s
    float dischargeOTDelay = 5f;
    // 放电温度过低保护触发阈值，单位℃
    float dischargeUT = -10f;
    // 放电温度过低恢复阈值，单位℃
    float dischargeUTRelease = 0f;
    // 放电温度过低触发延时，单位s
    float dischargeUTDelay = 5f;
}
