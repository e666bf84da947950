package com.zalretro.bms.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Device and app details written into crash reports.
 */
public class DeviceUtils {

	/**
	 * The app's versionName and versionCode, then every public field of Build by name.
	 */
	public static Map<String, String> collectDeviceInfo(Application application) {
		Map<String, String> infos = new HashMap<String, String>();
		try {
			PackageManager pm = application.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
			infos.put("versionName", String.valueOf(pi.versionName));
			infos.put("versionCode", Integer.toString(pi.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		for (Field field : Build.class.getFields()) {
			try {
				infos.put(field.getName(), String.valueOf(field.get(null)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return infos;
	}
}
