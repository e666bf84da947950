package com.zalretro.bms.util;

/**
 * Conversions between bytes and hex text. Hex text is upper case with one space between bytes,
 * e.g. "DD A5 03".
 */
public class HexConvert {
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * The first iLen bytes of b as hex text: {0xDD, 0xA5} gives "DD A5".
	 */
	public static String byte2HexStr(byte[] b, int iLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iLen; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX_CHARS[(b[i] >> 4) & 0x0F]);
			sb.append(HEX_CHARS[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Hex text to bytes; spaces are ignored: "56 78" gives {0x56, 0x78}.
	 */
	public static byte[] hexStr2Bytes(String src) {
		String hex = src.replace(" ", "");
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * One byte per decimal digit, holding the digit's value: "123456" gives {1, 2, 3, 4, 5, 6}.
	 */
	public static byte[] intStrToBytes(String src) {
		byte[] result = new byte[src.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (src.charAt(i) - '0');
		}
		return result;
	}

	/**
	 * The string's bytes as hex text: "12" gives "31 32".
	 */
	public static String str2HexStr(String str) {
		byte[] bytes = str.getBytes();
		return byte2HexStr(bytes, bytes.length);
	}
}
