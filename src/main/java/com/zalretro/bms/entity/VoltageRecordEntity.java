/*
 * Parses a stored record's comma-separated voltage and temperature strings into float arrays, then
 * finds each list's minimum and maximum with 1-based positions when constructed. The voltage
 * string must contain only numbers; an unparseable voltage makes the constructor throw
 * NumberFormatException. A blank temperature string leaves temps null, so the temperature extremes
 * stay 0 with index -1.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.db.VoltageRecord;

public class VoltageRecordEntity {

    private VoltageRecord mVoltageRecord;
    public float minVol = 0;
    public float maxVol = 0;
    public int minVolindex = -1;
    public int maxVolIndex = -1;

    public float minTemp = 0;
    public float maxTemp = 0;
    public int minTempIndex = -1;
    public int maxTempIndex = -1;

    private float[] vols;
    private float[] temps;

    public VoltageRecordEntity(VoltageRecord mVoltageRecord) {
        this.mVoltageRecord = mVoltageRecord;
        String[] vol = this.mVoltageRecord.getVoltages().split(",");
        this.vols = new float[vol.length];
        for (int i = 0; i < vol.length; i++) {
            this.vols[i] = Float.parseFloat(vol[i]);
        }
        if (!this.mVoltageRecord.getTemperatures().trim().isEmpty()) {
            String[] temp = this.mVoltageRecord.getTemperatures().split(",");
            this.temps = new float[temp.length];
            for (int i = 0; i < temp.length; i++) {
                try {
                    this.temps[i] = Float.parseFloat(temp[i]);
                } catch (NumberFormatException e) {
                    // An unparseable temperature becomes -1, which then takes part in the minimum
                    // search.
                    this.temps[i] = -1;
                }
            }

        }
        this.getMinMaxVoltage();
        this.getMinMaxTemp();
    }

    private void getMinMaxVoltage() {
        for (int i = 0; i < this.vols.length; i++) {
            float v = this.vols[i];
            // The first reading seeds both extremes, a zero reading included; indexes are 1-based.
            if (this.maxVolIndex == -1) {
                this.maxVol = v;
                this.minVol = v;
                this.minVolindex = this.maxVolIndex = i+1;
            } else {
                // Ties move the index forward because of <= and >=: voltages 3.2, 3.3, 3.3, 3.1
                // give a max of 3.3 at index 3 and a min of 3.1 at index 4.
                if (this.maxVol <= v) {
                    this.maxVol = v;
                    this.maxVolIndex = i + 1;
                }
                if (this.minVol >= v) {
                    this.minVol = v;
                    this.minVolindex = i + 1;
                }
            }
        }
    }

    private void getMinMaxTemp() {
        if (this.temps == null) {
            return;
        }
        for (int i = 0; i < this.temps.length; i++) {
            float v = this.temps[i];
            if (this.maxTempIndex == -1) {
                this.maxTemp = v;
                this.minTemp = v;
                this.minTempIndex = this.maxTempIndex = i+1;
            } else {
                if (this.maxTemp <= v) {
                    this.maxTemp = v;
                    this.maxTempIndex = i + 1;
                }
                if (this.minTemp >= v) {
                    this.minTemp = v;
                    this.minTempIndex = i + 1;
                }
            }
        }
    }

    private float getAvgVoltage() {
        float sum = 0;
        for (float f : this.vols) {
            sum += f;
        }
        // Voltages come from split, which returns at least one element, so the divisor is at least
        // 1.
        return sum / this.vols.length;
    }

    private float calVoltageUniformity(float avg) {
        float sum = 0;
        for (float f : this.vols) {
            sum += Math.pow(f - avg, 2);
        }
        // The root of the summed squared deviations is not divided by the count, so it grows with
        // the number of cells: 3.0 and 3.2 around 3.1 give sqrt(0.02) ≈ 0.141.
        return (float) Math.sqrt(sum);
    }
}
