/*
 * Decodes the reply to read command 0x04 into one VoltageDataStruct per series cell, two bytes
 * each, and marks the lowest and highest cell when they differ enough. The list is kept between
 * calls: if the cell count is unchanged the entries are updated in place, otherwise it is rebuilt.
 * getVoltageList returns that same list, which is null before the first parse.
 */
package com.zalretro.bms.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 电池各串联电压命令
 * @see cmd -- 0x04
 */

public class BMSBatteryVoltageCMDEntity extends BMSCommandEntity
{
    private final static String TAG = "com.zalretro.bms.entity.BMSBatteryVoltageCMDEntity";
    private static final char cmd = 0x04;
    private static final int rwMode = READ_MODE;
    private static final byte[] cmdContent = new byte[]{};
  
    //各串电压及状态--最高/最低/正常
    private ArrayList<VoltageDataStruct> mVoltageList;
    public BMSBatteryVoltageCMDEntity(){
        super(cmd, cmdContent, rwMode);
    }

    @Override
    public boolean formatParams(byte[] datas) {
        byte[] data = getContent(datas);
        if(mVoltageList == null){
            mVoltageList = new ArrayList<VoltageDataStruct>();
        }
        float maxV=0;
        float minV=0;
        int maxIndex=0;
        int minIndex=0;
        try {
            // A matching count means the entries are refreshed by their serial number rather than
            // recreated.
            if(mVoltageList.size() == data.length/2){
                for (Iterator<VoltageDataStruct> iterator = mVoltageList.iterator(); iterator.hasNext();){
                    VoltageDataStruct voltageDataStruct = iterator.next();
                    voltageDataStruct.isBalance = false;
                    int i = (voltageDataStruct.serial-1) * 2;
                    // Millivolts to volts: bytes 0E 74 (3700) give 3.700 V.
                    voltageDataStruct.voltage = ((data[i]<<8)+(data[i+1]&0xff))/1000f;
                    voltageDataStruct.voltageLevel = VoltageDataStruct.VOL_NORMAL;
                    // minV of 0 means no minimum yet, so the first cell always sets it. Strict
                    // comparisons keep the first cell on ties.
                    if(minV>voltageDataStruct.voltage||minV==0){
                        minV=voltageDataStruct.voltage;
                        minIndex=voltageDataStruct.serial -1;
                    }
                    if(maxV<voltageDataStruct.voltage){
                        maxV = voltageDataStruct.voltage;
                        maxIndex = voltageDataStruct.serial -1;
                    }
                }
            }else{
                mVoltageList.clear();
                for (int i=0;i<data.length;i+=2){
                    VoltageDataStruct voltageDataStruct = new VoltageDataStruct();
                    voltageDataStruct.isBalance = false;
                    voltageDataStruct.serial = (i/2+1);
                    voltageDataStruct.voltageLevel = VoltageDataStruct.VOL_NORMAL;
                    voltageDataStruct.voltage = ((data[i]<<8)+(data[i+1]&0xff))/1000f; // i等于偶数
                    mVoltageList.add(voltageDataStruct);
                    int position = mVoltageList.size() -1;
                    if(minV>voltageDataStruct.voltage||minV==0){
                        minV=voltageDataStruct.voltage;
                        minIndex=position;
                    }
                    if(maxV<voltageDataStruct.voltage){
                        maxV = voltageDataStruct.voltage;
                        maxIndex = position;
                    }
                }
            }

            // Cells are flagged only when the spread is at least 0.02 V. 3.700 and 3.715 differ by
            // 0.015, so every cell stays normal.
            if(mVoltageList.size()>0&&(maxV-minV)>=0.02f){
                mVoltageList.get(minIndex).voltageLevel=VoltageDataStruct.VOL_LOWEST;
                mVoltageList.get(maxIndex).voltageLevel=VoltageDataStruct.VOL_HIGHEST;
                Log.i("voltage_info","min:"+minIndex+"   "+minV+"   max:"+maxIndex+"   "+maxV);
            }
            return true;
        }catch (ArrayIndexOutOfBoundsException e){
            return false;
        }
    }
    /**
     * The argument is not used.
     */
    public ArrayList<VoltageDataStruct> getVoltageList(byte[] datas){
        return mVoltageList;
    }
    public ArrayList<VoltageDataStruct> getVoltageList(){
        return mVoltageList;
    }
}
