/*
 * Keeps one Android Toast shared by the app, so a new message replaces the text on screen instead
 * of queueing another toast. The first makeText builds it from the Application context with a
 * custom centered TextView. Later calls only change its text and duration. show and cancel then
 * act on that shared toast.
 */
package com.zalretro.bms.util;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretro.bms.R;

/**
 * Toast封装类
 * 
 */
public class SingleToast {
	private static final String TAG = "SingleToast";

	private static SingleToast INSTANCE = new SingleToast();
	private Toast mToast;

	private SingleToast() {
	}

	/**
	 * UI主线程内使用
	 * 
	 * @param context
	 * @param text
	 * @param duration
	 *            see{@link android.widget.Toast#LENGTH_SHORT},
	 *            {@link android.widget.Toast#LENGTH_LONG}
	 * @return SingleToast
	 */
	public static SingleToast makeText(Activity context, String text, int duration) {
		// A null activity or empty text leaves the previous toast untouched and returns an empty
		// SingleToast, so show displays nothing.
		if (context == null || TextUtils.isEmpty(text)) {
			return new SingleToast();
		}
		// The Application context is used because the cached toast outlives any single Activity;
		// dp sizes are turned into pixels for the device.
		if (INSTANCE.mToast == null) {
			Application application = context.getApplication();
			INSTANCE.mToast = Toast.makeText(application, text, duration);
			INSTANCE.mToast.setGravity(Gravity.BOTTOM, 0, 0);
			TextView view = new TextView(application);
			view.setTextColor(application.getResources().getColor(R.color.white));
			view.setTextSize(16f);
			view.setText(text);
			view.setMinHeight(DimenUtils.dip2px(application, 85));
			view.setMinWidth(DimenUtils.dip2px(application, 235));
			int leftRightPadding = DimenUtils.dip2px(application, 30);
			int topBottomPadding = DimenUtils.dip2px(application, 15);
			view.setPadding(leftRightPadding, topBottomPadding, leftRightPadding,
					topBottomPadding);
			view.setGravity(Gravity.CENTER);
			view.setBackgroundResource(R.color.black_c0);
			INSTANCE.mToast.setView(view);
		} else if (INSTANCE.mToast.getView() instanceof TextView) {
			((TextView) INSTANCE.mToast.getView()).setText(text);
		}
		// The duration is set on every call because the toast object is reused across messages.
		INSTANCE.mToast.setDuration(duration);
		return INSTANCE;
	}

	public void show() {
		if (mToast == null) {
			return;
		}
		mToast.show();
	}

	/**
	 * This goes through INSTANCE, so it cancels the shared toast even on the empty SingleToast
	 * returned for null or empty input.
	 */
	public void cancel() {
		if (INSTANCE.mToast == null) {
			return;
		}
		INSTANCE.mToast.cancel();
	}
}
