/*
 * Read command for the manufacturer name. formatParams decodes the stored reply's content bytes as
 * GB2312 text into valStr. Action names use only the three-byte prefix, and the static
 * supportVersion is what getVersion returns.
 */
package com.zalretro.bms.entity;

import android.util.Log;

import com.zalretro.bms.util.HexConvert;

import java.io.UnsupportedEncodingException;

public class BMSManufacturerCMDEntity extends BMSCommandEntity{
	private final static String TAG = BMSManufacturerCMDEntity.class.getName();
	public static char cmd = CommandDefineEntity.ManufacturerName;
	public static char rwMode = READ_MODE;
	public static int supportVersion = 10;
	public static byte[] cmdContent = new byte[0];
	public String valStr;

	public BMSManufacturerCMDEntity() {
		super(cmd, cmdContent, rwMode);
	}

	
	public BMSManufacturerCMDEntity(char cmd,byte[] cmdContent, char rwMode) {
		super(cmd, cmdContent, rwMode);
	}


	@Override
	public boolean formatParams(byte[] data) {
		try {
			// The data argument is ignored and replaced by the stored raw reply, so
			// setResponseSrcDatas must be called first, or this throws on null.
			String log_string = HexConvert.byte2HexStr(getResponseSrcDatas(), getResponseSrcDatas().length);
			data = getContent(getResponseSrcDatas());
			Log.i("manufacturer", "manufacturer return src:"+log_string);
			// If GB2312 is unsupported, the exception is printed, valStr keeps its earlier value
			// and the method still returns true.
			valStr = new String(data,"gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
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
