/*
 * Holds one stored battery-pack reading as a plain bean that VoltageRecordDao fills from a table
 * row and reads back when saving. The id stays null until the record is first inserted, when the
 * DAO writes the SQLite row id into it. Primitive fields map to NOT NULL columns and always hold a
 * value, while reference-typed fields may be null and are stored as SQL NULL.
 */
package com.zalretro.bms.db;

public class VoltageRecord {
    // 数据库自增ID
    private Long id;

    // mac地址
    private String mac;

    // 抄表时间
    private Long createTime;

    // 抄表时间int形式
    private int createMinute;

    // 单体电池电压
    private String voltages;

    // 充放电状态
    private Integer packState;

    // 电池包状态变化
    private boolean isStateChange;

    // 保护状态
    private int protectionState;

    //循环次数
    private int cycletimes;

    // 温度
    private String temperatures;

    // 平均电压
    private float avgVoltage;

    // 一致性
    private float volConsistency;

    // 电流
    private Float current;

    /**
     * A primitive int, so a record built with the no-argument constructor holds 0 here; the DAO
     * maps it to the NOT NULL RSOC column, property 13.
     */
    private int RSOC;

    // 真实容量
    private Float realCapacity;

    // 剩余容量
    private Float remaindCapacity;

    /**
     * Parameter order must match the Properties ordinals 0 to 15 in VoltageRecordDao, because
     * readEntity passes cursor columns positionally; swapping two same-typed parameters such as
     * protectionState and cycletimes would silently exchange their values.
     */
    public VoltageRecord(Long id, String mac, Long createTime,int createMinute, String voltages, Integer packState, boolean isStateChange, int protectionState, int cycletimes, String temperatures, float avgVoltage, float volConsistency, Float current, int RSOC, Float realCapacity, Float remaindCapacity) {
        this.id = id;
        this.mac = mac;
        this.createTime = createTime;
        this.createMinute = createMinute;
        this.voltages = voltages;
        this.packState = packState;
        this.isStateChange = isStateChange;
        this.protectionState=protectionState;
        this.cycletimes=cycletimes;
        this.temperatures = temperatures;
        this.avgVoltage = avgVoltage;
        this.volConsistency = volConsistency;
        this.current = current;
        this.RSOC = RSOC;
        this.realCapacity = realCapacity;
        this.remaindCapacity = remaindCapacity;
    }

    /**
     * Fields keep Java defaults until set, so saving such a record stores 0 or false in the NOT
     * NULL columns and SQL NULL in the rest.
     */
    public VoltageRecord() {
    }

    public Long getId() {
        return this.id;
    }

    /**
     * The DAO also calls this after an insert with the new row id, so the caller's instance gains
     * its key in place.
     */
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

    /**
     * Never null, unlike createTime; the table keeps an ascending index on CREATE_MINUTE.
     */
    public int getCreateMinute() {
        return this.createMinute;
    }

    public void setCreateMinute(int createMinute) {
        this.createMinute = createMinute;
    }

    public String getVoltages() {
        return this.voltages;
    }

    public void setVoltages(String voltages) {
        this.voltages = voltages;
    }

    public Integer getPackState() {
        return this.packState;
    }

    public void setPackState(Integer packState) {
        this.packState = packState;
    }

    /**
     * The DAO binds this as 1 for true and 0 for false in column 7 and treats any nonzero value as
     * true when reading.
     */
    public boolean getIsStateChange() {
        return this.isStateChange;
    }

    public void setIsStateChange(boolean isStateChange) {
        this.isStateChange = isStateChange;
    }

    public int getProtectionState() {
        return this.protectionState;
    }

    public void setProtectionState(int protectionState) {
        this.protectionState = protectionState;
    }

    public int getCycletimes() {
        return this.cycletimes;
    }

    public void setCycletimes(int cycletimes) {
        this.cycletimes = cycletimes;
    }

    public String getTemperatures() {
        return this.temperatures;
    }

    public void setTemperatures(String temperatures) {
        this.temperatures = temperatures;
    }

    public float getAvgVoltage() {
        return this.avgVoltage;
    }

    public void setAvgVoltage(float avgVoltage) {
        this.avgVoltage = avgVoltage;
    }

    public float getVolConsistency() {
        return this.volConsistency;
    }

    public void setVolConsistency(float volConsistency) {
        this.volConsistency = volConsistency;
    }

    /**
     * A null current is left unbound by the DAO, so the CURRENT column becomes SQL NULL and reads
     * back as null.
     */
    public Float getCurrent() {
        return this.current;
    }

    public void setCurrent(Float current) {
        this.current = current;
    }

    public int getRSOC() {
        return this.RSOC;
    }

    public void setRSOC(int RSOC) {
        this.RSOC = RSOC;
    }

    public Float getRealCapacity() {
        return this.realCapacity;
    }

    public void setRealCapacity(Float realCapacity) {
        this.realCapacity = realCapacity;
    }

    public Float getRemaindCapacity() {
        return this.remaindCapacity;
    }

    public void setRemaindCapacity(Float remaindCapacity) {
        this.remaindCapacity = remaindCapacity;
    }

    public float calAvgVoltage() {
        return 0.0f;
    }
}
