/*
 * Builds lock, unlock and charge/discharge state frames for command 0x08 in write mode. The
 * password string plus flag digits is turned into content through HexConvert.intStrToBytes. Each
 * setter rebuilds the frame via setContent and records lockCmd. Action names use only the
 * three-byte prefix, so they do not change with the password.
 */
package com.zalretro.bms.entity;

import android.util.Log;

import com.zalretro.bms.util.HexConvert;

/**
 * Lock command 0x08. The constructor with arguments builds that instance's frame only; the shared
 * static defaults stay as they are.
 */
public class BMSLockCMDEntity extends BMSCommandEntity{
	private final static String TAG = BMSLockCMDEntity.class.getName();
	public static final char unlockFlag = 0;
	public static final char lockFlag = 2;
	public static char cmd = 0x08;
	public static int rwMode = WRITE_MODE;
	public static byte[] cmdContent = new byte[0];
	public char lockCmd;
	/**
	 * Hides the parent field. getVersion below returns 20, while the parent's own field stays 10.
	 */
	public int supportVersion = 20;


	public BMSLockCMDEntity() {
		super(cmd, cmdContent, rwMode);
	}
	
	public BMSLockCMDEntity(char cmd, byte[] cmdContent, int rwMode) {
		super(cmd, cmdContent, rwMode);
	}

	public void setLock(String passwd) {
		int length = passwd.length();
		// Java evaluates this left to right, so length + 1 is numeric addition before the string
		// joins. Password "123456" gives "7" + "123456" + "2" = "71234562".
		String cmdStr = length + 1 + passwd + "2";
		byte[] bytes = HexConvert.intStrToBytes(cmdStr);
		Log.i(TAG, HexConvert.byte2HexStr(bytes, bytes.length));
		setContent(bytes);
		lockCmd = lockFlag;
	}

	public void setUnlock(String passwd) {
		int length = passwd.length();
		String cmdStr = length + 1 + passwd + "0";
		Log.i(TAG,HexConvert.str2HexStr(cmdStr)+ "   " + cmdStr);
		byte[] bytes = HexConvert.intStrToBytes(cmdStr);
		Log.i(TAG, HexConvert.byte2HexStr(bytes, bytes.length));
		setContent(bytes);
		lockCmd = unlockFlag;
	}

	/**
	 *  设置电池充放电状态
	 * @param passwd
	 * @param discharge
	 * @param charge
	 */
	public void setLockState(String passwd, boolean discharge, boolean charge) {
		int length = passwd.length();
		// & binds tighter than |, so this is (charge << 1) | discharge, a value from 0 to 3. For
		// example, charge true and discharge false gives 2, which is appended as one decimal
		// digit.
		int lockStatus = (charge ? 1 : 0) << 1 | (discharge ? 1 : 0) & 0xFF;
		String cmdStr = length + 1 + passwd + lockStatus;
		Log.i(TAG,HexConvert.str2HexStr(cmdStr)+ "   " + cmdStr);
		byte[] bytes = HexConvert.intStrToBytes(cmdStr);
		Log.i(TAG, HexConvert.byte2HexStr(bytes, bytes.length));
		setContent(bytes);
		lockCmd = unlockFlag;
	}
	@Override
	public boolean formatParams(byte[] data) {
		return true;
	}
	
	@Override
	public String getCmdApiString()
	{
		return getCmdBaseApiString();
	}
	
	public char getLockCmd()
	{
		return lockCmd;
	}
	
	@Override
	public int getVersion()
	{
		return supportVersion;
	}

	
}
