/*
 * Sends command 0xF4, by default in write mode, with a payload built from "01" to switch balancing
 * on or "00" to switch it off. Each call logs the bytes and rebuilds the request through the
 * inherited setContent.
 */
package com.zalretro.bms.entity;

import android.util.Log;

import com.zalretro.bms.util.HexConvert;

/**
 * BMS均衡开启/关闭
 * @see cmd 0xF4
 */

public class BMSBalanceCMDEntity extends BMSCommandEntity {
    private final static String TAG = "com.zalretro.bms.entity.BMSBalanceCMDEntity";
    public static char cmd = 0xF4;
    public static int rwMode = WRITE_MODE;
    public static byte[] cmdContent = new byte[]{};
    public char lockCmd;
    public int supportVersion = 0x1B;
    public BMSBalanceCMDEntity(){
        super(cmd, cmdContent, rwMode);
    }
    /**
     * Also overwrites the static cmd, rwMode and cmdContent that all instances share, so later
     * no-argument constructions use these values.
     */
    public BMSBalanceCMDEntity(char cmd,byte[] content,int rwMode){
        super(cmd, content, rwMode);
        BMSBalanceCMDEntity.cmd = cmd;
        BMSBalanceCMDEntity.rwMode = rwMode;
        BMSBalanceCMDEntity.cmdContent = content;
    }
    public void openBalance(){
        byte[] content = HexConvert.intStrToBytes("01");
        Log.i(TAG,HexConvert.byte2HexStr(content, content.length));
        setContent(content);
    }
    public void closeBalance(){
        byte[] content = HexConvert.intStrToBytes("00");
        Log.i(TAG,HexConvert.byte2HexStr(content, content.length));
        setContent(content);
    }
    @Override
    public String getCmdApiString() {
        return getCmdBaseApiString();
    }
    public char getLockCmd() {
        return lockCmd;
    }

    @Override
    public int getVersion(){
        return supportVersion;
    }
    @Override
    public boolean formatParams(byte[] data) {
        // Accepts any reply by returning true.
        return true;
    }
}
