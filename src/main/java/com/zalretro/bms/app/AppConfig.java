/*
 * Derives log, image and data directories under the app's storage path and holds the debug flag
 * that is handed to logging at start-up.
 */
package com.zalretro.bms.app;

import android.content.Context;

import com.zalretro.bms.util.Log;
import com.zalretro.bms.util.SdcardUtil;

public class AppConfig {

	private static boolean DEBUG = true;

	private static String CACHE_APP;

	private static void initAppPath() {
		Context ctx = XXApplication.getInstance();
		String path = SdcardUtil.getAppPath(ctx);

		// The path is recomputed on each getter call. A null path leaves CACHE_APP as it was, so
		// it stays null if no path was ever found.
		if (path == null) return;

		CACHE_APP = path + "/cache/";
	}

	public static String getLogPath() {
		initAppPath();
		if (CACHE_APP == null) return null;
		return CACHE_APP + "log/"; // 日志目录
	}

	public static String getImagePath() {
		initAppPath();
		if (CACHE_APP == null) return null;
		return CACHE_APP + ".image/"; // 图片缓存目录
	}

	public static String getDataPath() {
		initAppPath();
		if (CACHE_APP == null) return null;
		return CACHE_APP + ".data/"; // 数据目录
	}

	/**
	 * 程序初始化应当使用的功能
	 * 
	 * @param ctx
	 */
	public static void onAppInit(Context ctx) {
		/**
		 * 日志输出用
		 */
		Log.setDebug(DEBUG);
	}

	public static boolean isDebug() {
		return DEBUG;
	}
}
