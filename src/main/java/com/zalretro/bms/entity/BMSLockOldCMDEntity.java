/*
 * Variant of the lock command for command 0xE1. It ignores the password and sends only a status
 * value converted by CommonUtil.charToByteArray. The static fields hide the parent's, and the
 * constructor hands these 0xE1 values to the parent's argument constructor, so the frame uses
 * 0xE1.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.Log;

/**
 * Command 0xE1 with a 2-byte content. Its constructor passes through the parent's constructor with
 * arguments.
 */
public class BMSLockOldCMDEntity extends BMSLockCMDEntity{
	private final static String TAG = BMSLockOldCMDEntity.class.getName();
	public static char cmd = 0xE1;
	public static int rwMode = WRITE_MODE;
	public static byte[] cmdContent = new byte[0];
	/**
	 * Returned by the overridden getVersion, so this command reports 13.
	 */
	public int supportVersion = 13;


	public BMSLockOldCMDEntity() {
		super(cmd, cmdContent, rwMode);
	}
	@Override
	public void setLock(String passwd) {
		setContent(CommonUtil.charToByteArray(0x02));
		lockCmd = lockFlag;
	}

	@Override
	public void setUnlock(String passwd) {
		setContent(CommonUtil.charToByteArray(0x00));
		lockCmd = unlockFlag;
	}

	/**
	 *  设置电池充放电状态
	 * @param passwd
	 * @param discharge
	 * @param charge
	 */
	@Override
	public void setLockState(String passwd, boolean discharge, boolean charge) {
		Log.i(TAG,"DD 5A E1 discharge:"+discharge+"   charge:"+charge);
		// Here discharge is bit 1 and charge is bit 0, the reverse of
		// BMSLockCMDEntity.setLockState. Discharge true and charge false gives 2.
		int lockStatus = (discharge ? 1 : 0) << 1 | (charge ? 1 : 0) & 0xFF;
		setContent(CommonUtil.charToByteArray(lockStatus));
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
	
	@Override
	public int getVersion()
	{
		return supportVersion;
	}
	
}
