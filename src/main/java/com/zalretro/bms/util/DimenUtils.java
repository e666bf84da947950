/*
 * Converts dp or sp to whole pixels using the display density or font scale.
 */
package com.zalretro.bms.util;

import android.content.Context;

/**
 * dp and sp to pixel conversion.
 */
public class DimenUtils {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 then truncating rounds to nearest for positive values: 10 dp at density 2.75
		// gives 27.5 + 0.5, so 28.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}
