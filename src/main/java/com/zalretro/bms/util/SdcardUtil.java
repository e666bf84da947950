package com.zalretro.bms.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Sdcard util
 * 
 */
public class SdcardUtil {

	/**
	 * LogCat tag
	 */
	private static final String TAG = "SdcardUtil";

	/**
	 * Make sure the sdcard is in {@link Environment#MEDIA_MOUNTED} state.
	 */
	public static boolean checkSDPath() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Call {@link #getSDPath(boolean)}, pass in true.
	 * 
	 * @return The path of sd card , null if no sdcard.
	 */
	public static String getSDPath() {
		return getSDPath(true);
	}

	/**
	 * Get the path of sd card.
	 * 
	 * @param check
	 *            If true, make sure the sd card in
	 *            {@link Environment#MEDIA_MOUNTED} state , it will return null
	 *            when sd card is not in this state. If false, simply get the
	 *            path of root of the sd card.
	 * 
	 * @return The path of sd card.
	 */
	public static String getSDPath(boolean check) {
		if (check) {
			boolean exist = checkSDPath();
			if (exist) {
				// toString and getPath give the same string for a File, so both branches return
				// the same form.
				return Environment.getExternalStorageDirectory().toString();
			}
		} else {
			return Environment.getExternalStorageDirectory().getPath();
		}
		// Reached only when check is true and the card is not mounted.
		return null;
	}

	/**
	 * 获取应用在sd卡的存储路径
	 * 
	 * @return
	 */
	public static String getAppPath(Context context) {
		if (context == null) {
			return null;
		}
		// Null when external storage is not available, which maps to a null return.
		File path = context.getExternalFilesDir(null);
		if (path != null) {
			return path.getAbsolutePath();
		}
		return null;
	}

	/**
	 * 获取sd卡剩余的大小
	 * @param path
	 * @return
	 */
	public static long getAvailaleSize(String path) {
		File file = new File(path);
		if (!file.exists()) {
			// -1 marks a missing path, so callers must test for it before treating the result as a
			// byte count.
			return -1;
		}
		StatFs statfs = new StatFs(file.getPath());// 获取一个文件系统状态信息
		long blocSize = statfs.getBlockSize();// 获取文件系统中每一个存储区块（block）的大小，单位byte
		long availableBlocks = statfs.getAvailableBlocks(); // 获取可用存储区块个数
		// Multiplied as longs, so large volumes do not overflow int; for example 1,000,000 blocks
		// of 4096 bytes give 4,096,000,000.
		return (availableBlocks * blocSize); // 可用系统大小
	}

	/**
	 * 获取sd卡的大小
	 * @param path
	 * @return
	 */
	public static long getSdCardSize(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return -1;
		}
		StatFs statfs = new StatFs(file.getPath());// 获取一个文件系统状态信息  
        long blocSize = statfs.getBlockSize();//获取文件系统中每一个存储区块（block）的大小，单位byte  
        long blockCount = statfs.getBlockCount(); //获取文件系统中存储区块总数 
        return (blockCount * blocSize); // 文件系统的容量
	}
}
