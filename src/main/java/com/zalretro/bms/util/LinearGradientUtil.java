/*
 * Linearly blends the red, green and blue channels of a start and end color by an offset, and the
 * setters let one instance be reused for other color pairs.
 */
package com.zalretro.bms.util;

import android.graphics.Color;

public class LinearGradientUtil {

    private int mStartColor;
    private int mEndColor;

    public LinearGradientUtil(int mStartColor, int mEndColor) {
        this.mStartColor = mStartColor;
        this.mEndColor = mEndColor;
    }

    public void setmStartColor(int mStartColor) {
        this.mStartColor = mStartColor;
    }

    public void setmEndColor(int mEndColor) {
        this.mEndColor = mEndColor;
    }

    /***
     * 返回渐变后的颜色
     *
     * @param offset
     *            当前偏移量
     * @return 渐变后的颜色
     */
    public int getColor(float offset) {
        // 获取初始颜色的RGB值
        int startRed = Color.red(mStartColor);
        int startBlue = Color.blue(mStartColor);
        int startGreen = Color.green(mStartColor);

        // 获取终止颜色的RGB值
        int endRed = Color.red(mEndColor);
        int endBlue = Color.blue(mEndColor);
        int endGreen = Color.green(mEndColor);

        // 计算初始颜色和终止颜色之间的差值
        int redDiff = endRed - startRed;
        // For example, start red 0, end red 255 and offset 0.5 give 0 + 127.5 + 0.5 = 128 after
        // truncation, so adding 0.5 rounds to the nearest value. Alpha is forced to 255, and the
        // offset is not clamped here.
        int blueDiff = endBlue - startBlue;
        int greenDiff = endGreen - startGreen;

        // 通过初始值加上按偏移量计算的颜色差值得到渐变后的颜色
        return Color.argb(255, (int) (startRed + redDiff * offset + 0.5),
                (int) (startGreen + greenDiff * offset + 0.5),
                (int) (startBlue + blueDiff * offset + 0.5));
    }
}
