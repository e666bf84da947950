package com.zalretro.bms.db;

/**
 * Entity for one row of the INTERNAL_RESISTANCE table: the cell resistances worked out from two
 * voltage samples. InternalResistanceDao maps each field to a column by position.
 */
public class InternalResistance {
    // database auto-increment id
    private Long id;

    // device mac address
    private String mac;

    // time the row was recorded, in milliseconds
    private Long createTime;

    // cell resistances joined with ','
    private String resistance;

    // average cell resistance
    private float avgRes;

    // resistance consistency
    private float resConsistency;

    public InternalResistance(Long id, String mac, Long createTime, String resistance, float avgRes, float resConsistency) {
        this.id = id;
        this.mac = mac;
        this.createTime = createTime;
        this.resistance = resistance;
        this.avgRes = avgRes;
        this.resConsistency = resConsistency;
    }

    public InternalResistance() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getResistance() {
        return this.resistance;
    }

    public void setResistance(String resistance) {
        this.resistance = resistance;
    }

    public float getAvgRes() {
        return this.avgRes;
    }

    public void setAvgRes(float avgRes) {
        this.avgRes = avgRes;
    }

    public float getResConsistency() {
        return this.resConsistency;
    }

    public void setResConsistency(float resConsistency) {
        this.resConsistency = resConsistency;
    }
}
