/*
 * Builds and tracks command frames for a battery management protocol. Each instance holds a
 * command number, a content payload and a read or write mode. Any change to these through the
 * constructor, setMode or setContent rebuilds the byte frame in cmdApi and its hex string.
 * Subclasses decode replies in formatParams. Send and read state, retry counts and the response
 * status are kept per instance for the caller that drives sending and waits for replies.
 */
package com.zalretro.bms.entity;

import android.util.Log;

import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.HexConvert;

import java.util.Arrays;

public abstract class BMSCommandEntity {
	public static final int RESPONSE_SUCCESS = 0;
	public static final int RESPONSE_DATA_ERROR = -1;
	public static final int RESPONSE_TIMEOUT = -2;
	public static final int RESPONSE_UNRESPONSE = -10000;

	public static final int WRITE_MODE = 0x5A;
	public static final int READ_MODE = 0xA5;
	public static final int CMD_START = 0xDD;
	public static final int CMD_END = 0x77;
	/**
	 * Fixed bytes around the content: start, mode, command, length, two checksum bytes and end, so
	 * a frame is always 7 + content length bytes.
	 */
	public static final int BASE_BYTE_LEN = 7;
	/**
	 * Prefix that the getCmd...Action methods join with a hex command string to form an action
	 * name.
	 */
	public static final String ACTION_COMMAND_RETURN_BASE = "com.zalretro.xiaoxiang.ble.";
	public static final char COMMAND_SENDABLE = 0;
	/**
	 * The READ_STATE values are stored in readState. It starts at 0, startSend sets WAIT,
	 * startRead sets READING and readComplete sets END.
	 */
	public static final char READ_STATE_WAIT = 1;
	public static final char READ_STATE_READING = 2;
	public static final char READ_STATE_END = 3;
	private static final String TAG = BMSCommandEntity.class.getName();
	public char cmd;
	public char contentLength;
	public byte[] cmdContent;
	public byte[] cmdApi;
	public String cmdApiString;
	public byte[] cmdBaseApi;
	private int rwMode;
	private int responseStatus;
	private byte[] srcDatas;
	public char readState = 0;
	protected ICMDResponse mCmdResponse;
	public long lastSendTime;
	private int cmdTryTimes = 0;
	/**
	 * Subclasses that declare their own supportVersion hide this field, so callers must read the
	 * version through getVersion, which those subclasses override.
	 */
	public int supportVersion = 10;

	public char getCmd() {
		return cmd;
	}

	public byte[] getCmdApi() {
		return cmdApi;
	}

	public String getCmdApiStr() {
		return cmdApiString;
	}

	public BMSCommandEntity() {

	}

	/**
	 * cmdContent must not be null. Its length is stored as a char, but the frame writes it as one
	 * byte, so only content up to 255 bytes gets a correct length byte.
	 */
	public BMSCommandEntity(char cmd, byte[] cmdContent, int rwMode) {
		this.cmd = cmd;
		this.cmdContent = cmdContent;
		this.contentLength = (char) cmdContent.length;
		this.rwMode = rwMode;
		// The frame is built here once, and again on every later setMode or setContent call, so
		// cmdApi and cmdApiString always match the current fields.
		this.cmdApi = calCmdApi();
		cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
		Log.i(TAG, cmdApiString);
	}

	public void setMode(int rwMode) {
		this.rwMode = rwMode;
		this.cmdApi = calCmdApi();
		cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
	}

	public int getMode() {
		return rwMode;
	}

	public void setReadMode() {
		setMode(READ_MODE);
	}

	public void setWriteMode() {
		setMode(WRITE_MODE);
	}

	public void setContent(byte[] content) {
		this.cmdContent = content;
		this.contentLength = (char) cmdContent.length;
		this.cmdApi = calCmdApi();
		cmdApiString = HexConvert.byte2HexStr(cmdApi, cmdApi.length);
	}

	/**
	 * 计算命令集合
	 * 
	 * @return
	 */
	protected byte[] calCmdApi() {
		// Layout: DD, mode, cmd, length, content, two checksum bytes, 77. For example, cmd 0x00
		// with content 56 78 in write mode gives DD 5A 00 02 56 78, then the checksum, then 77.
		byte[] sum = BMSCommandEntity.checkSum(cmd, cmdContent, contentLength);
		byte[] cmdData = new byte[BASE_BYTE_LEN + contentLength];
		cmdData[0] = (byte) CMD_START;
		cmdData[1] = (byte) rwMode;
		cmdData[2] = (byte) cmd;
		cmdData[3] = (byte) contentLength;
		System.arraycopy(cmdContent, 0, cmdData, 4, contentLength);
		System.arraycopy(sum, 0, cmdData, 4 + contentLength, sum.length);
		cmdData[cmdData.length - 1] = CMD_END;
		return cmdData;
	}

	protected String getCmdBaseReadApiString() {
		byte[] bytes = new byte[3];
		bytes[0] = (byte) CMD_START;
		bytes[1] = (byte) READ_MODE;
		bytes[2] = (byte) cmd;
		return HexConvert.byte2HexStr(bytes, bytes.length);
	}

	protected String getCmdBaseWriteApiString() {
		byte[] bytes = new byte[3];
		bytes[0] = (byte) CMD_START;
		bytes[1] = (byte) WRITE_MODE;
		bytes[2] = (byte) cmd;
		return HexConvert.byte2HexStr(bytes, bytes.length);
	}

	protected String getCmdBaseApiString() {
		byte[] bytes = new byte[3];
		bytes[0] = (byte) CMD_START;
		bytes[1] = (byte) rwMode;
		bytes[2] = (byte) cmd;
		return HexConvert.byte2HexStr(bytes, bytes.length);
	}

	protected String getCmdApiString() {

		return cmdApiString;
	}

	/**
	 * 校验和生成
	 * 
	 * @param cmd
	 *            命令号
	 * @param cmdContent
	 *            命令内容
	 * @param contentLength
	 *            命令内容长度
	 * @return 校验码
	 */
	public static byte[] checkSum(char cmd, byte[] cmdContent,
			int contentLength) {
		int sum = 0;
		for (byte pe : cmdContent) {
			sum += pe & 0xFF;
		}
		// Because + binds tighter than &, this adds (contentLength + cmd) & 0xFF. For content 56
		// 78 and cmd 0, that is 0x56 + 0x78 + 2 = 208.
		sum += contentLength + cmd & 0xFF;
		// ~sum followed by the +1 below is two's-complement negation, so 208 becomes -208.
		sum = ~sum;
		byte[] sumByte = CommonUtil.intToByteArray(sum + 1);
		byte[] result = new byte[2];
		// Only the last two bytes of CommonUtil.intToByteArray's result are kept as the checksum.
		result[0] = sumByte[sumByte.length - 2];
		result[1] = sumByte[sumByte.length - 1];
		return result;
	}

	/**
	 * 解析响应返回参数
	 */
	public abstract boolean formatParams(byte[] data);

	public void setResponseSrcDatas(byte[] data) {
		this.srcDatas = data;
	}

	public byte[] getResponseSrcDatas() {
		return srcDatas;
	}

	/**
	 * Once a raw reply is stored, the status is its third byte read as unsigned. Before that, it
	 * is whatever setResonseStatus last set, such as the RESPONSE_* codes.
	 */
	public int getResponseStatus() {
		if(srcDatas==null)
		{
			return responseStatus;
		}
		return srcDatas[2]&0xFF;
	}
	
	public int getVersion()
	{
		return supportVersion;
	}

	public void setResonseStatus(int status) {
		this.responseStatus = status;
	}
	/**
	 * 获取内容
	 * 
	 * @param src_bytes
	 * @return
	 */
	public byte[] getContent(byte[] src_bytes) {
		// Drops the 4 header bytes and the trailing 3 (checksum and end byte). For a 9-byte frame
		// this returns indices 4 and 5. Input shorter than 7 bytes throws.
		return Arrays.copyOfRange(src_bytes, 4, src_bytes.length - 3);
	}

	public void startSend() {
		// The send time is recorded so the caller can measure how long a reply has been pending.
		lastSendTime = System.currentTimeMillis();
		readState = READ_STATE_WAIT;
	}

	public void startRead() {
		readState = READ_STATE_READING;
	}

	public void readComplete() {
		readState = READ_STATE_END;
	}

	public String getCmdAction() {
		// Subclasses that override getCmdApiString to return only the three-byte prefix get an
		// action name that does not depend on content.
		return ACTION_COMMAND_RETURN_BASE + getCmdApiString();
	}

	public String getCmdBaseReadAction() {
		return ACTION_COMMAND_RETURN_BASE + getCmdBaseReadApiString();
	}

	public String getCmdBaseWriteAction() {
		return ACTION_COMMAND_RETURN_BASE + this.getCmdBaseWriteApiString();
	}

	public void setCmdResponse(ICMDResponse cmdResponse)
	{
		mCmdResponse = cmdResponse;
	}

	public ICMDResponse getCMDResponse()
	{
		return mCmdResponse;
	}

	public boolean cmdTryEnable()
	{
		// The counter is incremented before the check, so calls 1 to 3 return true and every later
		// call returns false until clearCmdTry resets it.
		cmdTryTimes += 1;
		return cmdTryTimes <= 3;
	}
	public void clearCmdTry()
	{
		cmdTryTimes = 0;
	}
}
