/*
 * Write command 0x06 that sends one password for pairing. Its content is a length byte followed by
 * the converted password bytes, and getVersion reports 32.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.HexConvert;

public class BMSPasswdPairCMDEntity extends BMSCommandEntity {
	private final static String TAG = BMSPasswdPairCMDEntity.class.getName();
	private static final char cmd = 0x06;
	private static final int rwMode = WRITE_MODE;
	private static final byte[] cmdContent = new byte[0];
	public int supportVersion = 32;

	public BMSPasswdPairCMDEntity() {
		super(cmd, cmdContent, rwMode);
	}

	public void setPasswd(String passwd) {
		int contentLength = passwd.length();
		byte[] bytes = new byte[contentLength+1];
		// Password "123456" gives a first byte of 6, followed by six bytes copied from
		// intStrToBytes's result.
		bytes[0] = (byte)contentLength;
		byte[] passwdBytes = HexConvert.intStrToBytes(passwd);
		System.arraycopy(passwdBytes, 0, bytes, 1, contentLength);
		setContent(bytes);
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
