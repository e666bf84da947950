/*
 * Draws a circular dial: a thin 270-degree track, a thicker progress arc and a tick ring coloured
 * up to the current percent, a pointer, a centred reading with its unit, and a capacity arc across
 * the bottom gap with percentage labels. Styling comes from the PanelView attributes read once in
 * the constructor. Setters and setUpdateInfo change fields and call invalidate, and onDraw
 * recomputes all geometry from mWidth and mHeight set in onMeasure. One Paint is created per draw
 * and passed through drawArcText and drawCapacityFG, so each step sets the width, colour, style
 * and shader it needs. The centre is taken as (mWidth/2, mWidth/2) for both axes.
 */
package com.zalretro.bms.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalretro.bms.R;
import com.zalretro.bms.util.CommonUtil;
import com.zalretro.bms.util.DimenUtils;

public class GaugeView extends View {
    private static final String TAG = "com.zalretro.bms.view.GaugeView";

    private Context mContext;
    /**
     * 外侧弧形宽度
     */
    private int mainArcWidth = 10;
    private int mainArcColor;
    /**
     * 内侧实际使用弧形宽度
     */
    private int mainArcFgWidth = 30;
    private int mainArcFgColor;

    /**
     * 刻度数量
     */
    private int tikeNum = 135;
    /**
     * 刻度长度
     */
    private int tikeLen = 200;
    /**
     * 刻度与外侧填充弧间距
     */
    private int tikeArcPadding = 20;

    /**
     * 指针默认长度
     */
    private int fingerLen = 40;
    /**
     * 指针宽度
     */
    private int fingerWidth = 10;
    /**
     * 指针颜色
     */
    private int fingerColor;

    /**
     * 进度
     */
    private float progress;
    /**
     * 字体大小
     */
    private int fontSize;
    /**
     * 小数点字体大小
     */
    private int decimalSize;
    /**
     * 单位
     */
    private String unit;
    /**
     * 单位字体大小
     */
    private int unitSize;
    /**
     * 单位字体颜色
     */
    private int unitColor;

    /**
     * 告警百分比
     */
    private int warnPercent;
    /**
     * 告警色起始
     */
    private int warnStartColor;
    /**
     * 告警色结束
     */
    private int warnEndColor;

    /**
     * 电量百分比
     */
    private int capacityPercent;
    /**
     * 电量背景底色
     */
    private int capacityBgColor;
    /**
     * 电量前景色
     */
    private int capacityFgColor;
    /**
     * 电量字大小
     */
    private int capacityFontSize;
    /**
     * 电量字颜色
     */
    private int capacityFontColor;
    private int startAngle = -45;
    private int endAngle = 225;
    private int mHeight;
    private int mWidth;
    /**
     * Progress in percent driving the progress arc, tick colouring and pointer; 100 maps to the
     * full 270 degrees and values are not clamped.
     */
    private int mPercent;
    /**
     * 电量文字垂直偏移
     */
    private int capacityFontVoffset = -40;
    /**
     * 电量告警占比
     */
    private int capacityWarnPercent = 25;
    /**
     * 电量半圆起始角度
     */
    private int capacityArcStartAngle = 47;
    /**
     * 电量半圆扫过角度
     */
    private int capacityArcSweepAngle = 180 - (capacityArcStartAngle) * 2;
    private int mArcColor;// 背景色
    private int mMinCircleColor;// 小圆颜色
    private int mTikeCount;// 刻度数量
    private int mTextSize;// 字符大小
    /**
     * Reading shown in the centre; null or empty becomes "00.0" at draw time, and the formatted
     * string is written back here.
     */
    private String mText = "";// 字符
    private int mRectWidth;
    private int mRectHeight;
    private int mScendArcWidth;
    private int mMinCircleRadius;
    private boolean isShowArcText = true;

    private int mTextColor;

    private float mTikeWidth;

	/***************************************************************
     * 							 构造方法
	 **************************************************************/

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads every styled value once, with dimension defaults passed through DimenUtils.sp2px, and
     * recycles the TypedArray after the last read; fields not read here, such as the capacity arc
     * angles and label offset, keep their initialisers.
     */
    public GaugeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanelView, defStyle, 0);
        mainArcWidth = a.getDimensionPixelSize(R.styleable.PanelView_mainArcWidth,
                DimenUtils.sp2px(mContext, 3));
        mainArcColor = a.getColor(R.styleable.PanelView_mainArcColor, Color.parseColor("#7AC5CD"));
        mainArcFgWidth = a.getDimensionPixelSize(R.styleable.PanelView_mainArcFgWidth,
                DimenUtils.sp2px(mContext, 10));
        mainArcFgColor = a.getColor(R.styleable.PanelView_mainArcFgColor, Color.parseColor("#00FFFF"));

        tikeNum = a.getInteger(R.styleable.PanelView_tikeNum, 135);
        tikeLen = a.getDimensionPixelSize(R.styleable.PanelView_tikeLen, DimenUtils.sp2px(mContext, 20));
        tikeArcPadding = a.getDimensionPixelSize(R.styleable.PanelView_tikeArcPadding,
                DimenUtils.sp2px(mContext, 3));

        fingerLen = a.getDimensionPixelSize(R.styleable.PanelView_fingerLen,
                DimenUtils.sp2px(mContext, 60));
        fingerWidth = a.getDimensionPixelSize(R.styleable.PanelView_fingerWidth,
                DimenUtils.sp2px(mContext, 3));
        fingerColor = a.getColor(R.styleable.PanelView_fingerColor,
                Color.parseColor("#00BFFF"));

        progress = a.getFloat(R.styleable.PanelView_progress, 0);
        fontSize = a.getDimensionPixelSize(R.styleable.PanelView_fontSize,
                DimenUtils.sp2px(mContext, 70));
        decimalSize = a.getDimensionPixelSize(R.styleable.PanelView_decimalSize,
                DimenUtils.sp2px(mContext, 40));
        // May be null; drawArcText substitutes "km/h" when it is null or empty.
        unit = a.getString(R.styleable.PanelView_unit);
        unitSize = a.getDimensionPixelSize(R.styleable.PanelView_unitSize,
                DimenUtils.sp2px(mContext, 18));
        unitColor = a.getColor(R.styleable.PanelView_unitColor,
                Color.parseColor("#ffffff"));
        warnPercent = a.getInteger(R.styleable.PanelView_warnPercent, 60);
        warnStartColor = a.getColor(R.styleable.PanelView_warnStartColor,
                Color.parseColor("#FFA500"));
        warnEndColor = a.getColor(R.styleable.PanelView_warnEndColor,
                Color.parseColor("#FF0000"));
        capacityPercent = a.getInteger(R.styleable.PanelView_capacityPercent, 0);
        capacityBgColor = a.getColor(R.styleable.PanelView_capacityColor,
                Color.parseColor("#FF87CEEB"));
        capacityFgColor = a.getColor(R.styleable.PanelView_capacityFgColor,
                Color.parseColor("#7CFC00"));
        capacityFontSize = a.getDimensionPixelSize(R.styleable.PanelView_capacityFontSize,
                DimenUtils.sp2px(mContext, 12));
        capacityFontColor = a.getColor(R.styleable.PanelView_capacityFontColor,
                Color.parseColor("#FFFFFF"));

        mArcColor = a.getColor(R.styleable.PanelView_arcColor,
                Color.parseColor("#5FB1ED"));
        mMinCircleColor = a.getColor(R.styleable.PanelView_minCircleColor,
                Color.parseColor("#C9DEEE"));
        mTikeCount = a.getInt(R.styleable.PanelView_tikeTotal, 180);
        mTextSize = a.getDimensionPixelSize(R.styleable.PanelView_android_textSize, 24);
        mText = a.getString(R.styleable.PanelView_android_text);
        mScendArcWidth = 50;
        a.recycle();

    }

    /*************************************************************
     * 			View 绘图方法
     **************************************************************/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // Only EXACTLY uses the given size; AT_MOST and UNSPECIFIED both fall back to 200dp
        // without checking the AT_MOST limit.
        if (modeWidth == MeasureSpec.EXACTLY) {
            // 如果match_parent或者具体的值，直接赋值
            mWidth = sizeWidth;
        } else {
            // 如果是wrap_content，我们要得到控件需要多大的尺寸
            mWidth = DimenUtils.dip2px(mContext, 200);
        }
        if (modeHeight == MeasureSpec.EXACTLY) {
            // 如果match_parent或者具体的值，直接赋值
            mHeight = sizeHeight;
        } else {
            mHeight = DimenUtils.dip2px(mContext, 200);
        }
        Log.e("wing", mWidth + "");
        setMeasuredDimension(mWidth, mHeight);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // A fresh Paint each frame, hence the DrawAllocation suppression, starts from default
        // state, so nothing the helpers set in an earlier frame carries over.
        Paint externalPaint = new Paint();
        externalPaint.setStrokeWidth(mainArcWidth);
        externalPaint.setAntiAlias(true);// 抗锯齿
        externalPaint.setStyle(Paint.Style.STROKE);
        externalPaint.setColor(mainArcColor);
        /**
         * 外圆弧的绘制
         */

        RectF rectFSecond = new RectF(mainArcFgWidth - (mainArcWidth / 2),
                (mainArcFgWidth - (mainArcWidth / 2)),
                mWidth - mainArcFgWidth + mainArcWidth / 2,
                mHeight - mainArcFgWidth + mainArcWidth / 2);// 设置个新的长方形，扫描测量
        // Canvas angles start at 3 o'clock and run clockwise, so starting at 135 and sweeping 270
        // leaves a 90-degree gap centred at the bottom; the inset of mainArcFgWidth -
        // mainArcWidth/2 lines the track's inner edge up with the inner edge of the progress band.
        canvas.drawArc(rectFSecond, 135, 270, false, externalPaint);// 画圆弧，但是没有填充

        externalPaint.setStrokeWidth(mainArcFgWidth);
        externalPaint.setColor(mainArcFgColor);

        /**
         * 当前测量百分比显示
         */
        RectF rectFScale = new RectF(mainArcFgWidth / 2, mainArcFgWidth / 2,
                mWidth - mainArcFgWidth / 2, mHeight - mainArcFgWidth / 2);
        // Progress in degrees out of 270, e.g. mPercent 50 gives 135; the band rectangle is inset
        // by half its stroke so the band's outer edge touches the view bounds, and nothing is
        // drawn at 0 or below.
        float sweepAngle = ((float) mPercent / 100) * 270;
        if (sweepAngle > 0)
            canvas.drawArc(rectFScale, 135, sweepAngle, false, externalPaint);// 画圆弧，但是没有填充

        /**
         * 绘制刻度线
         */
        externalPaint.setColor(mainArcColor);
        externalPaint.setStrokeWidth(3);
        // Ticks run from radius1 out to radius2, which leaves room inside the rim for the progress
        // band and tikeArcPadding.
        float radius2 = mWidth / 2 - mainArcFgWidth - tikeArcPadding;
        float radius1 = radius2 - tikeLen;
        // The loop runs tikeNum + 1 times so both ends get a tick, e.g. the default 135 gives a
        // 2-degree step and 136 ticks.
        float per = 270f / tikeNum;
        for (int i = 0; i <= tikeNum; i++) {
            // In the getXByAngle/getYByAngle convention 0 points left and angles grow clockwise,
            // so angle2 runs from -45 (lower left) to 225 (lower right), matching the canvas arc
            // from 135.
            float angle2 = 135 + per * i - 180;
            // Ticks inside the swept angle take the progress colour; at 50% with 2-degree steps
            // that is i from 0 through 67.
            if (per * i < sweepAngle) {
                externalPaint.setColor(mainArcFgColor);
            } else
                externalPaint.setColor(mainArcColor);
            canvas.drawLine(getXByAngle(mWidth / 2, radius1, angle2),// 内圆刻度
                    getYByAngle(mWidth / 2, radius1, angle2),
                    getXByAngle(mWidth / 2, radius2, angle2),// 外圆刻度
                    getYByAngle(mWidth / 2, radius2, angle2), externalPaint);
        }

        /**
         * 绘制指针
         */
        externalPaint.setColor(fingerColor);
        externalPaint.setStrokeWidth(fingerWidth);
        // Same convention as the ticks: sweep 0 puts the pointer at -45, lower left, and the full
        // 270 at 225, lower right.
        float fingerAngle = sweepAngle - 45;
        // The pointer is a segment from fingerLen inside the rim out to the rim itself.
        float fingerRadius = mWidth / 2 - fingerLen;
        canvas.drawLine(getXByAngle(mWidth / 2, fingerRadius, fingerAngle),// 内圆刻度
                getYByAngle(mWidth / 2, fingerRadius, fingerAngle),
                getXByAngle(mWidth / 2, mWidth / 2, fingerAngle),// 外圆刻度
                getYByAngle(mWidth / 2, mWidth / 2, fingerAngle), externalPaint);

        /***********************************************************************
         * 							绘制中间的文字
         *********************************************************************/
        if (isShowArcText)
            drawArcText(canvas, externalPaint);

        /**
         * 底部电量背景
         */
        drawCapacityFG(canvas, externalPaint);

        super.onDraw(canvas);
    }

    /*************************************************************************************************
     * 	 							自定义绘图函数
     ************************************************************************************************/

    private void drawArcText(Canvas canvas, Paint paint) {

        // FILL is needed for text; the last statement puts the paint back to STROKE because
        // drawCapacityFG draws its arcs with the same paint.
        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(fontSize);
        paint.setTextSkewX(-0.25f);
        mTextColor = Color.WHITE;
        paint.setColor(mTextColor);
        // Font spacing at the integer size, used to set the baseline a fifth of a line below the
        // centre.
        float tY_font = paint.getFontSpacing();

        // 将mText的值进行格式化，保留一位小数
        if (mText == null || mText.equals("")) mText = "00.0";
        // When CommonUtil.isNumeric rejects the text, commas become dots, e.g. "12,5" becomes
        // "12.5"; text that still does not parse makes Float.valueOf throw NumberFormatException
        // during drawing.
        if (!CommonUtil.isNumeric(mText)) mText = mText.replace(',', '.');
        // The result is stored back in mText, so later frames reformat the already formatted
        // value.
        mText = CommonUtil.formatFloat(Float.valueOf(mText), 1);
        Log.i(TAG, "mTxt:" + mText);
        // split takes a regex, so the dot is escaped; text without a dot yields one element and
        // the branch below draws ".0".
        String[] mTexts = mText.split("\\.");

        // 整数部分的宽度
        float tX_int = paint.measureText(mTexts[0]);
        float tY_int = mWidth / 2 + tY_font / 5;
        // The integer part starts 0.7 of its own width left of centre, and the decimals continue
        // from its right end.
        float tX_int_start = mWidth / 2 - tX_int * 0.7f;
        canvas.drawText(mTexts[0], tX_int_start, tY_int, paint);
        // Decimals use the smaller decimalSize on the same baseline with the same skew.
        paint.setTextSize(decimalSize);
        paint.setTextSkewX(-0.25f);

        // 判断是否有小数
        if (mTexts.length < 2)
            canvas.drawText(".0", tX_int_start + tX_int, tY_int, paint);
        else
            canvas.drawText("." + mTexts[1], tX_int_start + tX_int, tY_int, paint);

        // The default is written into the field, so it persists until a setter replaces it.
        if (unit == null || unit.equals("")) {
            unit = "km/h";
        }
        paint.setTextSize(unitSize);
        paint.setColor(unitColor);
        float tX_unit = paint.measureText(unit);// 单位的长度
        float tX = mWidth / 2 - tX_unit / 2;
        // The unit sits one line of its own font spacing below the number's baseline and is
        // centred horizontally by its measured width.
        float tY = tY_int + paint.getFontSpacing();
        canvas.drawText(unit, tX, tY, paint);

        paint.setStyle(Paint.Style.STROKE);

    }

    /**
     * 绘制电量底部图标以及提示文字
     */
    private void drawCapacityFG(Canvas canvas, Paint paint) {
		/*************************************************************************************************
		 *							电量百分比背景
		 ************************************************************************************************/
        int tColorBg = capacityPercent > 0 ? capacityBgColor : Color.RED;
        // The background colour turns red when capacityPercent is 0 or below.
        paint.setStrokeWidth(mainArcFgWidth);
        paint.setColor(tColorBg);

        // Integer arithmetic truncates before the float conversion: with the default 86-degree
        // sweep, 50% gives 43 and 75% gives 64 instead of 64.5.
        float fillSweep = capacityArcSweepAngle * capacityPercent / 100;
        // The fill ends at start plus sweep, 133 by default, and grows back from there, e.g. 50%
        // fills 90 to 133.
        float fillStartAngle = capacityArcStartAngle + capacityArcSweepAngle - fillSweep;
        /********************************************************************************
         * 				电量百分比底色 以及 背景渲染
         ********************************************************************************/
        RectF rectFScale = new RectF(mainArcFgWidth / 2, mainArcFgWidth / 2,
                mWidth - mainArcFgWidth / 2, mHeight - mainArcFgWidth / 2);
        // Draws only the unfilled part, from the arc start to where the fill begins, on the same
        // band rectangle as the progress arc.
        canvas.drawArc(rectFScale, capacityArcStartAngle, capacityArcSweepAngle - fillSweep, false, paint);// 画圆弧，但是没有填充

        /**
         * 背景渲染
         */

        paint.setShader(new RadialGradient(mWidth / 2, mWidth / 2, mWidth / 2,
                new int[]{0, 0x09FFFFFF, capacityBgColor},
                new float[]{0.60f, 0.75f, 0.90f}, Shader.TileMode.CLAMP));
        // The glow band is as wide as the ticks plus their padding, and its rectangle is inset by
        // mainArcFgWidth plus half that width so it covers the tick ring inside the progress band;
        // the gradient is transparent up to 60% of the radius, faint white at 75% and full colour
        // at 90%.
        float tik = tikeLen + tikeArcPadding;
        paint.setStrokeWidth(tik);
        RectF rectFScale_bg = new RectF(mainArcFgWidth + tik / 2,
                mainArcFgWidth + tik / 2, mWidth - tik / 2 - mainArcFgWidth,
                mHeight - tik / 2 - mainArcFgWidth);// 设置个新的长方形
        canvas.drawArc(rectFScale_bg, capacityArcStartAngle, capacityArcSweepAngle, false, paint);// 画圆弧，但是没有填充

        // The fill turns red at or below capacityWarnPercent, 25 by default, including 0.
        int tColorFG = capacityPercent > capacityWarnPercent ? capacityFgColor : Color.RED;
        Log.i(TAG, "startX:" + startAngle + "  sweep:" + fillSweep);
        /**
         * 根据百分比绘制出
         */
        paint.setColor(tColorFG);
        paint.setStrokeWidth(mainArcFgWidth);

        // Without clearing the shader the solid fill would take on the background gradient.
        paint.setShader(null);
        canvas.drawArc(rectFScale, fillStartAngle, fillSweep, false, paint);// 画圆弧，但是没有填充

        // Repeats the glow over the filled span in the fill colour, with the band width restored.
        paint.setShader(new RadialGradient(mWidth / 2, mWidth / 2, mWidth / 2,
                new int[]{0, 0x09FFFFFF, tColorFG},
                new float[]{0.60f, 0.75f, 0.90f}, Shader.TileMode.CLAMP));
        paint.setStrokeWidth(tik);
        canvas.drawArc(rectFScale_bg, fillStartAngle, fillSweep, false, paint);// 画圆弧，但是没有填充


		/*************************************************************************************************
		 *							电量百分比文字
		 ************************************************************************************************/
        Path path = new Path();
        // Labels follow a circle of radius mWidth/2 around the centre, whose length is π·mWidth,
        // so each offset below is that length times a factor.
        path.addCircle(mWidth / 2, mWidth / 2, mWidth / 2, Path.Direction.CCW);

        // With the shader cleared and style FILL, the labels are solid text in unitColor.
        paint.setShader(null);
        paint.setColor(unitColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(capacityFontSize);

        float textOffset = (float) (mWidth * 0.8277778f * Math.PI);
        Log.i(TAG, "x:" + textOffset);
        // A negative vertical offset places the text on the side drawTextOnPath treats as above
        // the path.
        canvas.drawTextOnPath("100%", path, textOffset, capacityFontVoffset, paint);

        textOffset = (float) (mWidth * 0.6388889f * Math.PI);
        canvas.drawTextOnPath("0%", path, textOffset, capacityFontVoffset, paint);

        textOffset = (float) (mWidth * 0.73888886f * Math.PI);

        // The current value uses a factor between those of the fixed 100% and 0% labels.
        canvas.drawTextOnPath(capacityPercent + "%", path, textOffset, capacityFontVoffset, paint);

    }

    /***********************************************************************************************
     *						方法
     **********************************************************************************************/

    /**
     * 设置进度，此为对外公布设置进度的方法
     *
     * @param percent 进度百分比
     */
    public void setPercent(int percent) {
        // Stored without clamping; onDraw maps 100 to the full 270 degrees.
        this.mPercent = percent;
        invalidate();
    }

    public void setUpdateInfo(int percent, int capacityPercent, String text, String unit) {
        // Updates all four displayed values and redraws once; a null text or unit is allowed
        // because drawArcText replaces it with a default.
        this.mPercent = percent;
        this.capacityPercent = capacityPercent;
        this.mText = text;
        this.unit = unit;
        invalidate();
    }

    public void setText(String text) {
        // Any string is accepted here; it is only parsed when drawn.
        this.mText = text;
        invalidate();
    }

    public void setArcColor(int color) {
        this.mainArcColor = color;
        invalidate();
    }

    public void setPointerColor(int color) {
        this.fingerColor = color;
        invalidate();
    }

    public void setTextSize(int size) {
        this.fontSize = size;
        invalidate();
    }

    public void setArcWidth(int width) {
        // Changes the thin track's stroke and its rectangle inset; the progress band width is
        // separate.
        this.mainArcWidth = width;
        invalidate();
    }

    public void setArcTextShow() {
        isShowArcText = true;
        invalidate();
    }

    public void setArcTextHide() {
        // Hiding skips drawArcText entirely, so text and unit are neither normalised nor drawn.
        isShowArcText = false;
        invalidate();
    }

    /**
     * 获取当前角度对应的X坐标
     *
     * @param x     中心点坐标
     * @param r     半径
     * @param angle 当前角度
     * @return 坐标
     */
    private float getXByAngle(float x, float r, float angle) {
        // With 0 = left, 90 = up, 180 = right, the range test picks the sign and cos gives only
        // the magnitude; Java's % keeps the sign, so -45 stays -45 and gives x - 0.707r, while 225
        // gives x + 0.707r.
        float normAngle = angle % 360;
        if (normAngle >= -90 && normAngle < 90) {
            return x
                    - CommonUtil.doubleToFloat(Math.abs(Math.cos(normAngle
                            / 180 * Math.PI)
                            * r), 2);
        } else {
            return x
                    + CommonUtil.doubleToFloat(Math.abs(Math.cos(normAngle
                            / 180 * Math.PI)
                            * r), 2);
        }
    }

    /**
     * 获取当前角度对应的Y坐标
     *
     * @param y     中心点坐标
     * @param r     半径
     * @param angle 当前角度
     * @return 坐标
     */
    private float getYByAngle(float y, float r, float angle) {
        // Angles in (0, 180] lie above the centre and subtract the sine magnitude; all others,
        // including -45 and 225, add it, because screen y grows downward.
        float normAngle = angle % 360;
        if (normAngle <= 0 || normAngle > 180) {
            return y
                    + CommonUtil.doubleToFloat(Math.abs(Math.sin(normAngle
                            / 180 * Math.PI)
                            * r), 2);
        } else {
            return y
                    - CommonUtil.doubleToFloat(Math.abs(Math.sin(normAngle
                            / 180 * Math.PI)
                            * r), 2);
        }
    }
}
