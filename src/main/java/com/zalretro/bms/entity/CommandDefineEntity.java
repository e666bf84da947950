/*
 * Collects the one-byte command and register codes used to build BMS commands, stored as char
 * constants. Some are written as character literals, so their code is the character's ASCII value;
 * for example '/' is 0x2f and '=' is 0x3d. Several names share one code, so looking a name up by
 * value cannot tell those names apart.
 */
package com.zalretro.bms.entity;

public class CommandDefineEntity {
    ///命令码0xa0：制造商名称读取
    public final static char ManufacturerName = 0xa0;
    ///命令码0xa1：设备名称读取
    public final static char DeviceName = 0xa1;
    ///命令码0xa2：条形码读取
    public final static char BarCode = 0xa2;

    ///读取循环次数命令时返回参数位置
    public static final char CycleCount = 0x17;
    ///读取充满容量参数时返回字节位置
    public static final char FCCCapacity = 0x10;
    ///剩余容量
    public static final char CycleCapacity = 0x11;
    public static final char NtcConfig = 0x2e;
    public static final char FunctionConfig = 0x2d;
    ///电池制造日期
    public static final char ManufactureDate = 0x15;
    ///电池序列号
    public static final char SerialNumber = 0x16;
    /**
     * '/' is 0x2f, one past NtcConfig (0x2e).
     */
    public static final char PackNum = '/';
    public static final char DischargingRate = 0x14;
    public static final char FullChargeVol = 0x12;
    public static final char ChargeEndVol = 0x13;

    /**
     * Shares '=' (0x3d) with CellUVDelay. The same pairing holds for PackOVDelay/PackUVDelay '<'
     * (0x3c), ChgOTDelay/ChgUTDelay ':' (0x3a), DsgOTDelay/DsgUTDelay ';' (0x3b),
     * ChgOCDelay/ChgOCRDelay '>' (0x3e) and DsgOCDelay/DsgOCRDelay '?' (0x3f).
     */
    public static final char CellOVDelay = '=';
    /**
     * The release codes are '%' 0x25, '\'' 0x27, '!' 0x21 and '#' 0x23, each one above the
     * matching over/under-voltage code below (0x24, 0x26, 0x20, 0x22).
     */
    public static final char CellOVRelease = '%';
    public static final char CellUVDelay = '=';
    public static final char CellUVRelease = '\'';
    public static final char PackOVDelay = '<';
    public static final char PackOVRelease = '!';
    public static final char PackUVDelay = '<';
    public static final char PackUVRelease = '#';
    /**
     * Each temperature release code is one above its limit code: 0x18→0x19, 0x1A→0x1B, 0x1C→0x1D,
     * 0x1E→0x1F.
     */
    public static final char ChgOTRelease = 0x19;
    public static final char DsgOTRelease = 0x1D;
    public static final char ChgUTRelease = 0x1B;
    public static final char DsgUTRelease = 0x1F;
    public static final char ChgOTDelay = ':';
    public static final char ChgUTDelay = ':';
    public static final char DsgOTDelay = ';';
    public static final char DsgUTDelay = ';';
    public static final char ChgOCDelay = '>';
    public static final char DsgOCDelay = '?';
    public static final char ChgOCRDelay = '>';
    public static final char DsgOCRDelay = '?';


    public static final char BalanceStartVoltage = 0x2a;
    public static final char BalanceWindow = 0x2b;

    public static final char CellOverVoltage = 0x24;
    public static final char CellUnderVoltage = 0x26;
    public static final char PackOverVoltage = 0x20;
    public static final char PackUnderVoltage = 0x22;
    public static final char ChgOverTemp = 0x18;
    public static final char DisOverTemp = 0x1C;
    public static final char ChgLowTemp = 0x1A;
    public static final char DisLowTemp = 0x1E;
    public static final char OverChargeCurrent = 0x28;
    public static final char OverDisCurrent = 0x29;

    public static final char SenseResistor = 0x2c;
    public static final char tempAdjust = 0xd0;
    public static final char ChargeTime = 0x40;


    public static final char fet_ctrl_time_set = 0x30;
    public static final char led_disp_time_set = 0x31;

    /**
     * '9' is 0x39, the same code HardTime uses.
     */
    public static final char SCReleaseTime = '9';

    /**
     * '5' to '2' are 0x35 down to 0x32, so VoltageCap20 has the highest code and VoltageCap80 the
     * lowest.
     */
    public static final char VoltageCap20 = '5';
    public static final char VoltageCap40 = '4';
    public static final char VoltageCap60 = '3';
    public static final char VoltageCap80 = '2';
    public static final char HardCellOverVoltage = '6';
    public static final char HardCellUnderVoltage = '7';
    /**
     * HardChgOverCurrent and HardDsgOverCurrent both use '8' (0x38).
     */
    public static final char HardChgOverCurrent = '8';
    public static final char HardDsgOverCurrent = '8';
    public static final char HardTime = '9';




}
