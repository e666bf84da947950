package com.zalretro.bms.entity;

/**
 * Read command 0x2E. Each of the eight NTC enable flags is one bit of content[1], with ntc1 in bit
 * 0.
 */
public class BMSNTCCMDEntity extends BMSCommandEntity {
	private final static String TAG = BMSNTCCMDEntity.class.getName();
	private static final char cmd = CommandDefineEntity.NtcConfig;
	private static final int rwMode = READ_MODE;
	private static final byte[] cmdContent = new byte[0];
	private byte[] content;

	private int ntc1 = 0;
	private int ntc2 = 0;
	private int ntc3 = 0;
	private int ntc4 = 0;
	private int ntc5 = 0;
	private int ntc6 = 0;
	private int ntc7 = 0;
	private int ntc8 = 0;
	
	public BMSNTCCMDEntity() {
		super(cmd, cmdContent, rwMode);
	}

	/**
	 * 解析ntc参数功能
	 */
	@Override
	public boolean formatParams(byte[] data) {
		// The response must carry at least two content bytes. The setters depend on this array, so
		// formatParams must run before any of them.
		content = getContent(data);

		ntc1 = (content[1]) & 0x1;
		ntc2 = (content[1] >> 1) & 0X01;
		ntc3 = (content[1] >> 2) & 0X01;
		ntc4 = (content[1] >> 3) & 0X01;
		ntc5 = (content[1] >> 4) & 0X01;
		ntc6 = (content[1] >> 5) & 0X01;
		ntc7 = (content[1] >> 6) & 0x01;
		// The shift sign-extends, and the mask brings bit 7 back to 0 or 1.
		ntc8 = (content[1] >> 7) & 0X01;
		return true;
	}

	/**
	 * @return the ntc1
	 */
	public int getNtc1() {
		return ntc1;
	}

	/**
	 * @param ntc1
	 *            the ntc1 to set
	 */
	public void setNtc1(int enable) {
		this.ntc1 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x01);
		}else{
			content[1] =(byte) (content[1] & ~0x01);
		}
		setContent(content);
	}

	/**
	 * @return the ntc2
	 */
	public int getNtc2() {
		return ntc2;
	}

	/**
	 * @param ntc2
	 *            the ntc2 to set
	 */
	public void setNtc2(int enable) {
		this.ntc2 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x02);
		}else{
			content[1] = (byte) (content[1] & ~0x02);
		}
		setContent(content);
	}

	/**
	 * @return the ntc3
	 */
	public int getNtc3() {
		return ntc3;
	}

	/**
	 * @param ntc3
	 *            the ntc3 to set
	 */
	public void setNtc3(int enable) {
		this.ntc3 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x04);
		}else{
			content[1] = (byte) (content[1] & ~0x04);
		}
		setContent(content);
	}

	/**
	 * @return the ntc4
	 */
	public int getNtc4() {
		return ntc4;
	}

	/**
	 * @param ntc4
	 *            the ntc4 to set
	 */
	public void setNtc4(int enable) {
		this.ntc4 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x08);
		}else{
			content[1] = (byte) (content[1] & ~0x08);
		}
		setContent(content);
	}

	/**
	 * @return the ntc5
	 */
	public int getNtc5() {
		return ntc5;
	}

	/**
	 * @param ntc5
	 *            the ntc5 to set
	 */
	public void setNtc5(int enable) {
		this.ntc5 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x10);
		}else{
			content[1] = (byte) (content[1] & ~0x10);
		}
		setContent(content);
	}

	/**
	 * @return the ntc6
	 */
	public int getNtc6() {
		return ntc6;
	}

	/**
	 * @param ntc6
	 *            the ntc6 to set
	 */
	public void setNtc6(int enable) {
		this.ntc6 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x20);
		}else{
			content[1] = (byte) (content[1] & ~0x20);
		}
		setContent(content);
	}

	/**
	 * @return the ntc7
	 */
	public int getNtc7() {
		return ntc7;
	}

	/**
	 * @param ntc7
	 *            the ntc7 to set
	 */
	public void setNtc7(int enable) {
		this.ntc7 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x40);
		}else{
			content[1] =(byte)(content[1] & ~0x40);
		}
		setContent(content);
	}

	/**
	 * @return the ntc8
	 */
	public int getNtc8() {
		return ntc8;
	}

	/**
	 * @param ntc8
	 *            the ntc8 to set
	 */
	public void setNtc8(int enable) {
		this.ntc8 = enable;
		if(enable == 1){
			content[1] = (byte) (content[1] | 0x80);
		}else{
		content[1] = (byte) (content[1] & ~0x80);
		}
		setContent(content);
	}

}
