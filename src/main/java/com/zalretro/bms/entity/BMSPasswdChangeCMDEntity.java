/*
 * Write command 0x07 that carries an old and a new password. Its content is one length byte
 * followed by the bytes HexConvert.intStrToBytes makes from the joined passwords. Action names use
 * only the prefix, and getVersion reports 20.
 */
package com.zalretro.bms.entity;

import com.zalretro.bms.util.HexConvert;

public class BMSPasswdChangeCMDEntity extends BMSCommandEntity {
	private final static String TAG = BMSPasswdChangeCMDEntity.class.getName();
	private static final char cmd = 0x07;
	private static final int rwMode = WRITE_MODE;
	private static final byte[] cmdContent = new byte[0];
	public int supportVersion = 20;

	public BMSPasswdChangeCMDEntity() {
		super(cmd, cmdContent, rwMode);
	}

	public void setPasswd(String oldPasswd, String newPasswd) {
		// The length is the total character count. Passwords "1234" and "5678" give 8, and 8 bytes
		// are copied, so intStrToBytes must return at least one byte per character.
		int contentLength = oldPasswd.length()+newPasswd.length();
		byte[] bytes = new byte[contentLength+1];
		bytes[0] = (byte)contentLength;
		byte[] passwdBytes = HexConvert.intStrToBytes(oldPasswd + newPasswd);
		
		System.arraycopy(passwdBytes, 0, bytes,1, contentLength);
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
