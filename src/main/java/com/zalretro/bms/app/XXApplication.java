/*
 * Sets up the app process: it publishes a static instance, then turns on logging, initialises the
 * database and installs the crash handler, in that order. It also reads version details from the
 * package manager and can build an image loader with memory and disk caches.
 */
package com.zalretro.bms.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalretro.bms.db.MainDbHelper;
import com.zalretro.bms.util.CrashHandler;
import com.zalretro.bms.util.Log;
import com.zalretro.bms.util.MyImageLoaderDownloader;
import com.zalretro.bms.util.MyImageLoaderFileNameGenerator;
import com.zalretro.bms.util.PathUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class XXApplication extends Application {
	
	private static final String TAG = "XXApplication";

	private static XXApplication APP_INSTANCE;

	private static String versionName = "1.0";

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before initialisation because AppConfig and CrashHandler obtain the application
		// through getInstance.
		APP_INSTANCE = this;
		initApplication(APP_INSTANCE);

	}

	public static XXApplication getInstance() {
		return APP_INSTANCE;
	}
	
	public String getLogPath() {
		Log.v(TAG, "getLogPath()");
		return AppConfig.getLogPath();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	public void onKillProcess() {
		MobclickAgent.onKillProcess(APP_INSTANCE);
	}

	/** 程序的对应版本号 */
	public PackageInfo getPackageInfo(Context ctx) {
		PackageInfo pi = null;

		// Any exception leaves pi null, and that null is what gets returned.
		try {
			PackageManager pm = ctx.getPackageManager();
			pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);

		} catch (Exception e) {
		}
		return pi;
	}

	/**
	 * 程序的 VersionName
	 */
	public String getVersionName(Context ctx) {
		return getPackageInfo(ctx).versionName;
	}

	/**
	 * 程序的 VersionCode
	 */
	public int getVersionCode(Context ctx) {
		return getPackageInfo(ctx).versionCode;
	}

	private void initApplication(Context ctx) {
		// The debug flag is set on the logger first, so the database and crash-handler setup that
		// follow log with it.
		AppConfig.onAppInit(ctx);

		initDB(ctx);

		CrashHandler.instance(getInstance());
	}

	private void initDB(Context ctx) {
		MainDbHelper db = MainDbHelper.getInstance();
		db.init(ctx);
	}

	private static void initImageLoader(Context ctx) {
		ImageLoaderConfiguration.Builder c = new ImageLoaderConfiguration.Builder(ctx);

		c.threadPriority(Thread.NORM_PRIORITY - 2);

		c.denyCacheImageMultipleSizesInMemory();
		c.diskCacheFileNameGenerator(new MyImageLoaderFileNameGenerator());

		c.diskCacheSize(500 * 1024 * 1024); // 500Mb

		// The memory cache gets an eighth of the maximum heap, so a 256 MB heap yields 32 MB.
		c.memoryCache(new LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8)));

		c.threadPoolSize(3);
		// LIFO means the most recently requested images load first.
		c.tasksProcessingOrder(QueueProcessingType.LIFO);

		String cache = PathUtil.getImageLoaderChachePath(ctx);
		// The unlimited disk cache is only used when a cache path exists.
		if (cache != null) {
			c.diskCache(new UnlimitedDiscCache(new File(cache)));
		}

		if (AppConfig.isDebug()) c.writeDebugLogs();

		c.imageDownloader(new MyImageLoaderDownloader(ctx));

		// A failed init is printed and swallowed, leaving the loader uninitialised.
		try {
			ImageLoader.getInstance().init(c.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
