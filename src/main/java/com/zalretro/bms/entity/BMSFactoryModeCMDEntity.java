/*
 * Write command 0x00 whose two-byte content comes from a fixed hex string, built once in the
 * constructor. Its replies are accepted without any parsing.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.HexConvert;

public class BMSFactoryModeCMDEntity extends BMSCommandEntity{
	private final static String TAG = BMSFactoryModeCMDEntity.class.getName();
	private static final char cmd = 0x00;
	private static final int rwMode = WRITE_MODE;
	private static final String content = "56 78";
	
	public BMSFactoryModeCMDEntity() {
		super(cmd, HexConvert.hexStr2Bytes(content), rwMode);
	}
	
	@Override
	public boolean formatParams(byte[] data) {
		return true;
	}
}
