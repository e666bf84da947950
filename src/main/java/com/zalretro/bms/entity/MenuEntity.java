/*
 * Describes one menu entry as its display text plus a flag string. The MENU_ constants are the
 * flag values defined here.
 */
package com.zalretro.bms.entity;

public class MenuEntity {
    public static final String MENU_CONNECT = "menu_connect";
    public static final String MENU_BATTERY_STATE = "menu_battery_state";
    public static final String MENU_PARAM_SET = "menu_param_set";
    public static final String MENU_PARAM_LIST = "menu_param_list";
    public static final String MENU_DASHBOARD = "menu_dashboard";
    public static final String MENU_ABOUTUS = "menu_ABOUTUS";

    public String menuTxt;
    public String menuFlag;
}
