package com.zalretro.bms.entity;

/**
 * Read command 0x2D that returns two flag bytes. content[1] holds bits 0 to 7 in the order of the
 * fields. content[0] holds currentLimit, gps and bz in bits 0 to 2.
 */
public class BMSFunctionCMDEntity extends BMSCommandEntity {
	private final static String TAG = BMSFunctionCMDEntity.class.getName();
	private static final char cmd = CommandDefineEntity.FunctionConfig;
	private static final int rwMode = READ_MODE;
	private static final byte[] cmdContent = new byte[0];

	private byte[] content;

	private int switchEnable = 0;  //开关
	private int loadCheckEnable = 0;  //负载检测
	private int balanceEnable = 0;  // 是否进行均衡  0 ： 关闭均衡  1 ： 开启均衡
	private int balanceMode = 0;
	private int ledEnable = 0;   //指示灯模式
	private int ledNum = 0;   //led灯数
	private int rtcEnable = 0;   //是否开启RTC
	private int fccLimit = 0;
	private int currentLimit = 0;   //充电电流限流
	private int gpsEnable = 0;  
	private int bzEnable = 0;
	
	public BMSFunctionCMDEntity() {
		super(cmd, cmdContent, rwMode);

	}

	@Override
	public boolean formatParams(byte[] data) {
		// The setters below edit this parsed array in place and resend it as content. They
		// therefore require formatParams to have run first, or content is null.
		content = getContent(data);
		switchEnable = content[1] & 0x01;
		loadCheckEnable = (content[1] >> 1) & 0X01;
		balanceEnable = (content[1] >> 2) & 0X01;
		balanceMode = (content[1] >> 3) & 0X01;
		ledEnable = (content[1] >> 4) & 0X01;
		// ledNum is read as a single bit here, so only the values 0 and 1 are represented.
		ledNum = (content[1] >> 5) & 0X01;
		rtcEnable = (content[1] >> 6) & 0X01;
		// Bit 7 comes out as 0 or 1 because the & 0x01 masks off the sign extension from the
		// shift.
		fccLimit = (content[1] >> 7) & 0X01;
		currentLimit = (content[0] & 0x01);
		gpsEnable = (content[0] >> 1) & 0X01;
		bzEnable = (content[0] >> 2) & 0X01;
		return true;
	}

	/**
	 * @return the switchEnable
	 */
	public int getSwitchEnable() {
		return switchEnable;
	}

	/**
	 * @param switchEnable
	 *            the switchEnable to set
	 */
	public void setSwitchEnable(int enable) {
		this.switchEnable = enable;
		if (enable == 1) {
			content[1] = (byte) (content[1] | 0x01);
		} else {
			content[1] = (byte) (content[1] & ~0x01);
		}
		// setContent rebuilds the frame and checksum. It also changes the length to the parsed
		// content size, which may differ from the empty read content.
		setContent(content);
	}

	/**
	 * @return the loadCheckEnable
	 */
	public int getLoadCheckEnable() {
		return loadCheckEnable;
	}

	/**
	 * @param loadCheckEnable
	 *            the loadCheckEnable to set
	 */
	public void setLoadCheckEnable(int enable) {
		this.loadCheckEnable = enable;
		if (enable == 1) {
			content[1] = (byte) (content[1] | 0x02);
		} else {
			content[1] = (byte) (content[1] & ~0x02);
		}
		setContent(content);
	}

	/**
	 * @return the balanceEnable
	 */
	public int getBalanceEnable() {
		return balanceEnable;
	}

	/**
	 * @param balanceEnable
	 *            the balanceEnable to set
	 */
	public void setBalanceEnable(int balanceEnable) {
		this.balanceEnable = balanceEnable;
		if (balanceEnable == 1) {
			content[1] = (byte) (content[1] | 0x04);
		} else {
			content[1] = (byte) (content[1] & ~0x04);
		}
		setContent(content);
	}

	/**
	 * @return the balanceMode
	 */
	public int getBalanceMode() {
		return balanceMode;
	}

	/**
	 * @param balanceMode
	 *            the balanceMode to set
	 */
	public void setBalanceMode(int mode) {
		this.balanceMode = mode;
		if (mode == 1) {
			content[1] = (byte) (content[1] | 0x08);
		} else {
			content[1] = (byte) (content[1] & ~0x08);
		}
		setContent(content);
	}

	/**
	 * @return the ledEnable
	 */
	public int getLedEnable() {
		return ledEnable;
	}

	/**
	 * @param ledEnable
	 *            the ledEnable to set
	 */
	public void setLedEnable(int enable) {
		this.ledEnable = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x10);
		}else{
			content[1] = (byte) (content[1] & ~0x10);
		}
		setContent(content);
	}

	/**
	 * @return the ledNum
	 */
	public int getLedNum() {
		return ledNum;
	}

	/**
	 * @param ledNum
	 *            the ledNum to set
	 */
	public void setLedNum(int mode) {
		this.ledNum = mode;
		if(mode == 1){
			content[1] = (byte) (content[1] | 0x20);
		}else{
			content[1] = (byte) (content[1] & ~0x20);
		}
		setContent(content);
	}

	/**
	 * @return the rtcEnable
	 */
	public int getRtcEnable() {
		return rtcEnable;
	}

	/**
	 * @param rtcEnable
	 *            the rtcEnable to set
	 */
	public void setRtcEnable(int enable) {
		this.rtcEnable = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x40);
		}else{
			content[1] = (byte) (content[1] & ~0x40);
		}
		setContent(content);
	}

	/**
	 * @return the fccLimit
	 */
	public int getFccLimit() {
		return fccLimit;
	}

	/**
	 * @param fccLimit
	 *            the fccLimit to set
	 */
	public void setFccLimit(int enable) {
		this.fccLimit = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x80);
		}else{
			content[1] = (byte) (content[1] & ~0x80);
		}
		setContent(content);
	}

	/**
	 * @return the currentLimit
	 */
	public int getCurrentLimit() {
		return currentLimit;
	}

	/**
	 * @param currentLimit
	 *            the currentLimit to set
	 */
	public void setCurrentLimit(int enable) {
		this.currentLimit = enable;
		if(enable == 1){
			content[0] = (byte) (content[0] | 0x01);
		}else{
			content[0] = (byte) (content[0] & ~0x01);
		}
		setContent(content);
	}

	/**
	 * @return the gpsEnable
	 */
	public int getGpsEnable() {
		return gpsEnable;
	}

	/**
	 * @param gpsEnable
	 *            the gpsEnable to set
	 */
	public void setGpsEnable(int enable) {
		this.gpsEnable = enable;
		if(enable == 1){
			content[0] = (byte) (content[0] | 0x02);
		}else{
			content[0] = (byte) (content[0] & ~0x02);
		}
		setContent(content);
	}

	/**
	 * @return the bzEnable
	 */
	public int getBzEnable() {
		return bzEnable;
	}

	/**
	 * @param bzEnable
	 *            the bzEnable to set
	 */
	public void setBzEnable(int enable) {
		this.bzEnable = enable;
		if(enable == 1){
			content[0] = (byte) (content[0] | 0x04);
		}else{
			content[0] = (byte) (content[0] & ~0x04);
		}
		setContent(content);
	}

}
