/*
 * Estimates remaining range and time-based consumption from rolling histories of readings.
 * Distance and power pairs feed a list of up to 101 entries whose sums give kmPowerUse, the power
 * used per 1000 units of distance. getRemaindKM divides the power above a reserve threshold by
 * kmPowerUse. A separate list of up to seven time and power pairs gives timePowerUse, recalculated
 * on every insert.
 */
package com.zalretro.bms.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class RealTimeCalRemaindMile {

    private int powerUseDataNum = 100;   //history records
    private int minDataNum = 10;

    public float mTotalMile;
    public float mTotalUse;
    public double kmPowerUse = 0;
    public double timePowerUse = 0;
    private int insertDataCount = 0;

    private ArrayList<HashMap<String, Float>> powerUseList = new ArrayList<>();
    private ArrayList<HashMap<String, Float>> timePowerUseList = new ArrayList<>();   //time and power consumption list

    public void insertData(float mile, float powerUse) {
        // if insertData size more than the Max数量, then dispose oldest
        if (powerUseList.size() > powerUseDataNum) {
            powerUseList.remove(0);
            this.insertDataCount++;
        }
        HashMap<String, Float> data = new HashMap<>();
        data.put("mile", mile);
        data.put("power", powerUse);
        powerUseList.add(data);
    }

    public void insertDataAndCal(float mile, float powerUse) {
        this.insertData(mile, powerUse);
        // Recalculates on each insert until 30 entries exist, then not again while the list grows
        // to 101. Once the list is full, each insert evicts one entry, so it recalculates on every
        // 30th insert.
        if (this.insertDataCount < 30 && this.powerUseList.size() >= 30) {
            return;
        }
        this.insertDataCount = 0;
        this.calKmPowerUse();
    }

    public void calKmPowerUse() {
        float totalMile = 0, totalPower = 0;
        //calculate mileage and power consumption
        for (HashMap<String, Float> pair : this.powerUseList) {
            totalMile += pair.get("mile").floatValue();
            totalPower += pair.get("power").floatValue();
        }
        // With zero total distance, the previous totals and kmPowerUse are kept.
        if (totalMile == 0) {
            return;
        }
        this.mTotalMile = totalMile;
        this.mTotalUse = totalPower;
        // Example: total distance 5000 and power 250 give 250 / 5 = 50 per 1000 distance units.
        this.kmPowerUse = totalPower / (totalMile / 1000);
    }

    public float getRemaindKM(float powerRemaind, float threshold) {
        // Returns 0 at or below the reserve, or before any average exists. Example: 1000
        // remaining, threshold 100 and kmPowerUse 50 give 18.
        if (powerRemaind <= threshold || this.kmPowerUse == 0) {
            return 0;
        }
        return (float) ((powerRemaind - threshold) / this.kmPowerUse);   //remaining mileage
    }

    public int getPowerDataNum() {
        return this.powerUseList.size();
    }

    public boolean isUsePowerData() {
        return this.powerUseList.size() > minDataNum;
    }

    public void insertTimeData(float time, float power) {
        // A zero power reading is dropped, so it never dilutes the average.
        if (power == 0) {
            return;
        }
        if (timePowerUseList.size() > 6) {
            timePowerUseList.remove(0);
        }
        HashMap<String, Float> data = new HashMap<>();
        data.put("time", time);
        data.put("power", power);
        timePowerUseList.add(data);
        calTimePowerUse();
    }

    public void calTimePowerUse() {
        float totalTime = 0, totalPower = 0;
        //calculate time and power consumption
        for (HashMap<String, Float> pair : this.timePowerUseList) {
            totalTime += pair.get("time").floatValue();
            totalPower += pair.get("power").floatValue();
        }
        if (totalTime == 0) {
            return;
        }
        // Scales power per time unit to power per 3600 units: a total time of 60 and total power
        // of 2 give 120.
        this.timePowerUse = totalPower * 3600 / totalTime;
    }
}
