package com.zalretro.bms.db;

/**
 * Entity for one row of the MILE_RSOC table: a distance travelled and the capacity used over it.
 * MileRSOCDao maps each field to a column by position.
 */
public class MileRSOC {
    // database auto-increment id
    private Long id;

    // distance travelled
    private float mile;

    // capacity used over that distance
    private float usePower;

    // time the row was recorded, in milliseconds
    private Long createTime;

    public MileRSOC(Long id, float mile, float usePower, Long createTime) {
        this.id = id;
        this.mile = mile;
        this.usePower = usePower;
        this.createTime = createTime;
    }

    public MileRSOC() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public float getMile() {
        return this.mile;
    }

    public void setMile(float mile) {
        this.mile = mile;
    }

    public float getUsePower() {
        return this.usePower;
    }

    public void setUsePower(float usePower) {
        this.usePower = usePower;
    }

    public Long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
