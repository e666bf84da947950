package com.zalretro.bms.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

/**
 * BMS 电池基础信息数据
 */
@Entity(nameInDb = "BATTERY_BASE_RECORD")
public class BatteryBaseRecord {
    @Id(autoincrement = true)
    private Long id;
    /** 设备Mac地址 */
    @Property(nameInDb = "MAC")
    private String mac;
    /** BMS数据创建时间 */
    @Property(nameInDb = "CREATE_TIME")
    private Long createTime;
    /** 电池组电压 */
    @Property(nameInDb = "PACK_VOLTAGE")
    private Float packVoltage;
    /** 电池组电流 */
    @Property(nameInDb = "CURRENT")
    private Float current;
    /** 充电MOS状态 */
    @Property(nameInDb = "CHG_MOS_STATE")
    private Integer chgMosState;
    /** 放电MOS状态 */
    @Property(nameInDb = "DSG_MOST_STATE")
    private Integer dsgMostState;
    /** 实时容量 */
    @Property(nameInDb = "REAL_CAPACITY")
    private Float realCapacity;
    /** 剩余容量 */
    @Property(nameInDb = "REMAIND_CAPACITY")
    private Float remaindCapacity;
    /** 循环次数 */
    @Property(nameInDb = "CYCLE_TIMES")
    private int cycleTimes;
    /** 温度信息 */
    @Property(nameInDb = "TEMPERATURES")
    private String temperatures;
    /** 保护状态 */
    @Property(nameInDb = "PROTECTION_STATE")
    private Integer protectionState;

    /** 剩余容量百分比 */
    @Property(nameInDb = "RSOC")
    private int RSOC;  //电池组相对电量百分比 ,单位1％

    @Generated(hash = 188787522)
    public BatteryBaseRecord(Long id, String mac, Long createTime, Float packVoltage, Float current,
            Integer chgMosState, Integer dsgMostState, Float realCapacity, Float remaindCapacity, int cycleTimes,
            String temperatures, Integer protectionState, int RSOC) {
        this.id = id;
        this.mac = mac;
        this.createTime = createTime;
        this.packVoltage = packVoltage;
        this.current = current;
        this.chgMosState = chgMosState;
        this.dsgMostState = dsgMostState;
        this.realCapacity = realCapacity;
        this.remaindCapacity = remaindCapacity;
        this.cycleTimes = cycleTimes;
        this.temperatures = temperatures;
        this.protectionState = protectionState;
        this.RSOC = RSOC;
    }
    @Generated(hash = 1671249831)
    public BatteryBaseRecord() {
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
    public Float getPackVoltage() {
        return this.packVoltage;
    }
    public void setPackVoltage(Float packVoltage) {
        this.packVoltage = packVoltage;
    }
    public Float getCurrent() {
        return this.current;
    }
    public void setCurrent(Float current) {
        this.current = current;
    }
    public Integer getChgMosState() {
        return this.chgMosState;
    }
    public void setChgMosState(Integer chgMosState) {
        this.chgMosState = chgMosState;
    }
    public Integer getDsgMostState() {
        return this.dsgMostState;
    }
    public void setDsgMostState(Integer dsgMostState) {
        this.dsgMostState = dsgMostState;
    }
    public Float getRemaindCapacity() {
        return this.remaindCapacity;
    }
    public void setRemaindCapacity(Float remaindCapacity) {
        this.remaindCapacity = remaindCapacity;
    }
    public String getTemperatures() {
        return this.temperatures;
    }
    public void setTemperatures(String temperatures) {
        this.temperatures = temperatures;
    }
    public Integer getProtectionState() {
        return this.protectionState;
    }
    public void setProtectionState(Integer protectionState) {
        this.protectionState = protectionState;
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
    public int getCycleTimes() {
        return this.cycleTimes;
    }
    public void setCycleTimes(int cycleTimes) {
        this.cycleTimes = cycleTimes;
    }

}
