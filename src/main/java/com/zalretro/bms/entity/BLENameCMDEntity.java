/*
 * Builds the request frame for command 0x07 from a payload the caller supplies. setContent stores
 * the bytes and rebuilds the frame and its hex text at once through calCmdApi, which uses checkSum
 * for the last byte.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.HexConvert;

/**
 * 修改蓝牙名称
 * @see cmd--0x07
 */

public class BLENameCMDEntity extends BMSCommandEntity {
    private final static String TAG = "com.zalretro.bms.entity.BLENameCMDEntity";
    private final static char cmd = 0x07;
    public int rwMode = 0xAA;
    public final static int CMD_START = 0xff;
    public static final int BASE_BYTE_LEN = 5;
    private byte[] cmdContent = new byte[]{};
    @Override
    public void setContent(byte[] content) {
        cmdContent = content;
        contentLength = (char)cmdContent.length;
        cmdApi = calCmdApi();
        cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
    }
    @Override
    protected byte[] calCmdApi() {
        byte[] chk= checkSum(cmd, cmdContent, contentLength);
        // The frame is start byte, mode, command, length, payload and checksum. BASE_BYTE_LEN of 5
        // covers the four header bytes plus one checksum byte, so a 3-byte payload gives 8 bytes.
        byte[] apiContent = new byte[BASE_BYTE_LEN+contentLength];
        apiContent[0]=(byte)CMD_START;
        apiContent[1]=(byte)rwMode;
        apiContent[2]=cmd;
        apiContent[3]=(byte)contentLength;
        System.arraycopy(cmdContent,0,apiContent,4,contentLength);
        System.arraycopy(chk,0,apiContent,contentLength+4,chk.length);
        return apiContent;
    }
    @Override
    protected String getCmdApiString() {
        return cmdApiString;
    }
    @Override
    public boolean formatParams(byte[] data) {
        return false;
    }
    public static byte[] checkSum(char cmd,byte[] cmdCont,int contLen){
        int sum = 0;
        for(byte by : cmdCont){
            sum+=by&0xff;
        }
        // The & is applied after +, so this adds (length + command) & 0xff to the payload sum. For
        // payload {0x41, 0x42} that is 131 + 9 = 140, and only the last byte of the converted
        // array is kept.
        byte[] ret= CommonUtil.intToByteArray(sum + (contLen + cmd & 0xff));
        return new byte[] {ret[ret.length-1]};
    }
}
