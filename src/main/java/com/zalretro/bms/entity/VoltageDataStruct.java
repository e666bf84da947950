/*
 * Holds one cell's reading (serial, voltage and balancing state) plus a level marking it normal,
 * lowest or highest, which starts as normal.
 */
package com.zalretro.bms.entity;

public class VoltageDataStruct {

    public final static char VOL_NORMAL = 0x0000;
    public final static char VOL_LOWEST = 0x0001;
    public final static char VOL_HIGHEST = 0x0002;

    public char voltageLevel;

    public int serial;
    public float voltage;
    public boolean isBalance;

    public VoltageDataStruct() {
        this.voltageLevel = VoltageDataStruct.VOL_NORMAL;
    }
}
