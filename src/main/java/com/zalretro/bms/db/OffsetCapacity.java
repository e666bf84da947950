package com.zalretro.bms.db;

/**
 * Entity for one row of the OFFSET_CAPACITY table: a capacity offset. OffsetCapacityDao maps each
 * field to a column by position.
 */
public class OffsetCapacity {
    // database auto-increment id
    private Long id;

    // capacity offset
    private float offsetRSOC;

    public OffsetCapacity(Long id, float offsetRSOC) {
        this.id = id;
        this.offsetRSOC = offsetRSOC;
    }

    public OffsetCapacity() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public float getOffsetRSOC() {
        return this.offsetRSOC;
    }

    public void setOffsetRSOC(float offsetRSOC) {
        this.offsetRSOC = offsetRSOC;
    }
}
