/*
 * Stores app settings and per-device values in one private SharedPreferences file named
 * ConnectedDevices, through pairs of static setters and getters. Global settings use fixed keys,
 * while per-device values use the device id or address followed by a suffix, as in devId +
 * "_chargeTime". Each setter writes with commit, which saves synchronously before returning, and
 * each getter supplies its own default for a missing key. A key must always be read with the same
 * type it was written with, or SharedPreferences throws ClassCastException.
 */
package com.zalretro.bms.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * config 配置类
 *
 */
public class ConfigUtil {

    public static String TAG = ConfigUtil.class.getName();

    /**
     * 获取最近链接的设备
     *
     * @param context
     * @return
     */
    public static String getLastConnectedDevice(Context context) {
        // Returns null until saveLastConnectedDevice has stored an address, so callers must handle
        // null before using the value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "ConnectedDevices", Context.MODE_PRIVATE);
        String lastConnectedDevice = sharedPreferences.getString(
                "LastConnectedDevice", null);
        return lastConnectedDevice;
    }

    /**
     * 存储最近链接的设备
     *
     * @param context
     * @param deviceAddr
     */
    public static void saveLastConnectedDevice(Context context, String deviceAddr) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Overwrites the single last-device entry; this key is separate from the connectedDevices
        // set that setConnectedDevice grows.
        editor.putString("LastConnectedDevice", deviceAddr);
        editor.commit();
    }

    /**
     * 获取guage是否显示
     *
     * @param context
     * @return
     */
    public static boolean getGaugeShow(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Reads false until saveGaugeShow has stored a value.
        boolean gaugeShow = sp.getBoolean("gaugeShow", false);
        return gaugeShow;
    }

    /**
     * 存储guage是否显示
     *
     * @param context
     */
    public static void saveGaugeShow(Context context, boolean gaugeShow) {
        SharedPreferences sp = context.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("gaugeShow", gaugeShow);
        editor.commit();
    }

    /**
     * 得到所有的连接过的设备集合
     *
     * @param con
     * @return
     */
    public static Set<String> getConnecteDevices(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Null, not an empty set, when no address has ever been recorded.
        Set<String> deviceSet = sp.getStringSet("connectedDevices", null);

        return deviceSet;
    }

    /**
     * 记录链接的蓝牙
     *
     * @param con
     * @param address
     */
    public static void setConnectedDevice(Context con, String address) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Set<String> deviceSet = sp.getStringSet("connectedDevices", null);
        if (deviceSet == null) {
            deviceSet = new HashSet<String>();
        } else {
            // getStringSet 返回的集合不能直接修改，需复制
            deviceSet = new HashSet<String>(deviceSet);
        }

        // A repeated address returns before commit, so nothing is written. With {A} stored, adding
        // B writes {A,B}, while adding A again leaves the stored set as it was.
        if (deviceSet.contains(address)) {
            return;
        }

        deviceSet.add(address);
        editor.putStringSet("connectedDevices", deviceSet);
        editor.commit();

    }

    /**
     * 设置最高的公里速度
     *
     * @param con
     * @param speed
     */
    public static void setMaxSpeed(Context con, int speed) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("maxSpeed", speed);
        // A global key, shared by every device.
        editor.commit();
    }

    /**
     * 获得最大公里速度
     *
     * @param con
     * @return
     */
    public static int getMaxSpeed(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Defaults to 60 when no speed has been stored.
        return sp.getInt("maxSpeed", 60);
    }

    /**
     * 设置指示板类型
     */
    public static void setDashboardType(Context con, int type) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("dashboardType", type);
        editor.commit();
    }

    /**
     * 获取指示板类型
     */
    public static int getDashboardType(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        // Defaults to 1 when no dashboard type has been stored.
        return sp.getInt("dashboardType", 1);
    }


    /**
     * 设置锁密码
     *
     * @param con
     * @param devId
     * @param password
     */
    public static void setLockPasswd(Context con, String devId, String password) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored per device: devId "AB" uses the key "AB_passwd".
        editor.putString(devId + "_passwd", password);
        editor.commit();
    }

    /**
     * 获取锁密码
     *
     * @param con
     * @param devId
     */
    public static String getLockPasswd(Context con, String devId) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // A device with no stored value gets a fixed six-character default rather than null.
        return sp.getString(devId + "_passwd", "000000");
    }


    /**
     * 设置连接自动开锁
     *
     * @param con
     * @param autoUnlock
     */
    public static void setAutoUnlock(Context con, Boolean autoUnlock) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        editor.putBoolean("autoUnlock", autoUnlock);
        editor.commit();
    }

    /**
     * 获取连接自动开锁
     *
     * @param con
     * @return
     */
    public static Boolean getAutoUnlock(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Defaults to true when unset.
        return sp.getBoolean("autoUnlock", true);
    }

    /**
     * 设置充电时间
     */
    public static void setChargeTime(Context con, String devId, int seconds) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The per-device key gives each device its own value; a null devId concatenates into the
        // key "null_chargeTime".
        editor.putInt(devId + "_chargeTime", seconds);
        editor.commit();
    }

    /**
     * 获取充电时间
     *
     * @param con
     * @param devId
     * @return
     */
    public static int getChargeTime(Context con, String devId) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Defaults to 0 for a device with nothing stored.
        return sp.getInt(devId + "_chargeTime", 0);
    }

    /**
     * 设置当前的温度名称
     *
     * @param con
     * @param devId
     * @param index
     * @param name
     */
    public static void setTempName(Context con, String devId, int index,
                                   String name) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key combines device and index: devId "AB" with index 2 gives "AB_tempController_2",
        // so each index keeps its own name.
        editor.putString(devId + "_tempController_" + index, name);
        editor.commit();
    }

    /**
     * 获取温度的名称
     */
    public static String getTempName(Context con, String devId, int index) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // An unset name comes back as an empty string, not null.
        return sp.getString(devId + "_tempController_" + index, "");
    }

    /**
     * 存储当前显示的是第几个温度
     *
     * @param context
     * @param showTemp
     */
    public static void setShowTemp(Context context, String devId, int showTemp) {
        SharedPreferences sp = context.getSharedPreferences(
                "ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored per device under devId + "_showTemp".
        editor.putInt(devId + "_showTemp", showTemp);
        editor.commit();
    }

    /**
     * 查询当前显示的是第几个温度
     *
     * @param context
     * @param devId
     * @return
     */
    public static int getShowTemp(Context context, String devId) {
        SharedPreferences sp = context.getSharedPreferences(
                "ConnectedDevices", Context.MODE_PRIVATE);
        // Defaults to index 0 when nothing is stored for the device.
        return sp.getInt(devId + "_showTemp", 0);
    }

    /**
     * 存储是否开启GPS
     *
     * @param context
     * @param openGps
     */
    public static void setOpenGps(Context context, int openGps) {
        SharedPreferences sp = context.getSharedPreferences(
                "ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key carries no device id, so one value is shared by all devices.
        editor.putInt("openGps_1", openGps);
        editor.commit();
    }

    /**
     * 获取是否开启GPS
     *
     * @param context
     * @return
     */
    public static int getOpenGps(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "ConnectedDevices", Context.MODE_PRIVATE);
        // Defaults to -1 when unset, which a caller can tell apart from any other stored value.
        return sp.getInt("openGps_1", -1);
    }

    /**
     * 记录轨迹配置
     *
     * @param context
     * @param record
     */
    public static void setRecordPath(Context context, boolean record) {
        SharedPreferences sp = context.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A global key, not per device.
        editor.putBoolean("recordPath", record);
        editor.commit();
    }

    /**
     * 获取记录轨迹
     */
    public static Boolean getRecordPath(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        // Defaults to true when unset.
        return sp.getBoolean("recordPath", true);
    }

    /**
     * 记录是否休眠
     *
     * @param context
     * @param sleep
     */
    public static void setBoardSleep(Context context, boolean sleep) {
        SharedPreferences sp = context.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A global key, not per device.
        editor.putBoolean("boardSleep", sleep);
        editor.commit();
    }

    /**
     * 获取是否休眠
     */
    public static Boolean getBoardSleep(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        // Defaults to false when unset.
        return sp.getBoolean("boardSleep", false);
    }

    /**
     * 获取设备的总里程
     *
     * @param context
     * @param devId
     * @return
     */
    public static float getTotalMile(Context context, String devId) {
        SharedPreferences sp = context.getSharedPreferences(
                "ConnectedDevices", Context.MODE_PRIVATE);
        // Defaults to 0 for a device with no stored total.
        return sp.getFloat(devId + "_totalMile", 0);
    }

    /**
     * 设置设备的总里程
     */
    public static void setTotalMile(Context con, String devId, float mile) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored under devId + "_totalMile" as a float.
        editor.putFloat(devId + "_totalMile", mile);
        editor.commit();
    }

    /**
     * 获取当前的移动的里程数
     */
    public static float getCurMoveMile(Context con, String devId) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored for the device.
        return sp.getFloat(devId + "_curMoveMile", 0);
    }

    /**
     * 设置当前的移动的里程数
     */
    public static void setCurMoveMile(Context con, String devId, float mile) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored per device under devId + "_curMoveMile".
        editor.putFloat(devId + "_curMoveMile", mile);
        editor.commit();
    }


    /**
     * 得到移动开始的时间
     */
    public static long getStartMoveTime(Context con, String devId) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Stored as a long; reads 0 when no start time has been saved for the device.
        return sp.getLong(devId + "_startMoveTime", 0);
    }

    /**
     * 设置移动开始的时间
     */
    public static void setStartMoveTime(Context con, String devId, long time) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored per device under devId + "_startMoveTime".
        editor.putLong(devId + "_startMoveTime", time);
        editor.commit();
    }


    /**
     * 获取移动暂停的时间
     */
    public static long getMovePauseTime(Context con, String devId) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Reads 0 when no pause time has been saved for the device.
        return sp.getLong(devId + "_movePauseTime", 0);
    }

    /**
     * 设置移动暂停的时间
     */
    public static void setMovePauseTime(Context con, String devId, long time) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored per device under devId + "_movePauseTime".
        editor.putLong(devId + "_movePauseTime", time);
        editor.commit();
    }

    /**
     * 得到电池的制造商
     */
    public static String getPackManufacturer(Context con, String devId) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // An unset manufacturer comes back as an empty string.
        return sp.getString(devId + "_packManufacturer", "");
    }

    /**
     * 设置电池的制造商
     */
    public static void setPackManufacturer(Context con, String dev, String manufacturer) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Uses the same key pattern that getPackManufacturer reads, with dev as the prefix.
        editor.putString(dev + "_packManufacturer", manufacturer);
        editor.commit();
    }

    /**
     * 获取剩余容量算法
     */
    public static Boolean getCalCapacityOffset(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Defaults to true when unset.
        return sp.getBoolean("calCapacityOffset", true);
    }

    /**
     * 设置剩余容量算法
     */
    public static void setCalCapacityOffset(Context con, boolean calOffset) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A global key, not per device.
        editor.putBoolean("calCapacityOffset", calOffset);
        editor.commit();
    }


    /**
     * 获取配置里的剩余容量
     */
    public static float getConfigCapacityOffset(Context con) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices",
                Context.MODE_PRIVATE);
        // Defaults to 0 when no value has been stored.
        return sp.getFloat("configCapacityOffset", 0);
    }

    /**
     * 设置配置里的剩余容量
     */
    public static void setConfigCapacityOffset(Context con, float capacity) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A global key, not per device.
        editor.putFloat("configCapacityOffset", capacity);
        editor.commit();
    }

    /**
     * 设置设备是否初始化
     */
    public static void setInitDevice(Context con, String address, Boolean isInit) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Keyed by address + "_initDevice"; getInitDevice reads false for an address until this
        // stores true. A null isInit throws when unboxed.
        editor.putBoolean(address + "_initDevice", isInit);
        editor.commit();
    }

    /**
     * 获得设备是否起始化成功
     */
    public static Boolean getInitDevice(Context con, String address) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        return sp.getBoolean(address + "_initDevice", false);
    }

    public static void setPowerUse(Context con, String address, float poweruser) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Written as a float under address + "_poweruser".
        editor.putFloat(address + "_poweruser", poweruser);
        editor.commit();
    }


    public static double getPowerUse(Context con, String address) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        // Read back as a float and widened to double, so a stored 0.1f returns as about
        // 0.10000000149 rather than 0.1.
        return sp.getFloat(address + "_poweruser", 0);
    }

    /**
     * 设置电池的过压
     */
    public static void setCellOV(Context con, String address, float cellov) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored per address under address + "_cellOV".
        editor.putFloat(address + "_cellOV", cellov);
        editor.commit();
    }

    /**
     * 获得电池的过压
     */
    public static float getCellOV(Context con, String address) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        // Falls back to 4.2f for an address with no stored value.
        return sp.getFloat(address + "_cellOV", 4.2f);
    }

    /**
     * 设置电池的低压
     */
    public static void setCellUV(Context con, String address, float cellUV) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored per address under address + "_cellUV".
        editor.putFloat(address + "_cellUV", cellUV);
        editor.commit();
    }

    /**
     * 获得电池的低压
     */
    public static float getCellUV(Context con, String address) {
        SharedPreferences sp = con.getSharedPreferences("ConnectedDevices", Context.MODE_PRIVATE);
        // Falls back to 2.75f for an address with no stored value.
        return sp.getFloat(address + "_cellUV", 2.75f);
    }

}
