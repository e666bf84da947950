/*
 * Draws a thermometer scaled from -20 to 100 degrees: a bulb circle at the bottom right with a
 * vertical tube above it, tick marks, a value label, and a yellow fill for the current reading.
 * setTemperature clamps and rounds the value and then requests a redraw. onMeasure derives the
 * bulb radius from the width, and every drawing helper computes its geometry from that radius and
 * the padding. onDraw paints the background, then the scale, then the fill. It then copies
 * temperature into shownTemperature and invalidates again, so the view keeps redrawing.
 */
package com.zalretro.bms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.math.BigDecimal;

public class Themometer extends ImageView {
    /**
     * Brown fills the inside of the bulb and tube. Yellow is the reading, gray the ticks, and
     * white the label.
     */
    private int COLOR_BROWN = Color.parseColor("#A5937B");
    private int COLOR_YELLOW = Color.parseColor("#F7AF1F");
    private int COLOR_GRAY = Color.parseColor("#C1CDCD");
    private int COLOR_TEXT = Color.parseColor("#FFFFFF");

    /**
     * A single Paint is shared by all helpers, so each helper calls reset() before setting its own
     * color, alpha or text settings.
     */
    private Paint mPaint;
    private int width, height, circle_radius;
    private float temperature=0;
    /**
     * This is the value actually drawn by the scale and fill helpers. It starts at the bottom of
     * the scale.
     */
    private float shownTemperature=-20;

    public Themometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Themometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * 设置温度
     *
     * @param temperature
     */
    public void setTemperature(float temperature) {
        Log.e(getClass().getSimpleName(), "setTemperature " + temperature);
        // Out-of-range input is pinned to the scale ends, for example 150 becomes 100 and -25
        // becomes -20.
        if (temperature < -20) {
            temperature = -20;
        } else if (temperature > 100) {
            temperature = 100;
        }
        // The value is rounded half-up to one decimal, for example 36.66 becomes 36.7, so the
        // label prints at most one fractional digit.
        BigDecimal bigDecimal = new BigDecimal(temperature);
        bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
        float nextTemperature = bigDecimal.floatValue();
        // A lower reading resets the displayed value to the scale bottom, -20.
        if (this.shownTemperature > nextTemperature){
            shownTemperature = -20;
        }
        this.temperature = nextTemperature;
        invalidate();
    }

    private void init() {
        mPaint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = getMeasuredHeight();
        width = getMeasuredWidth();
        // The bulb radius is a quarter of the width, for example a width of 200 gives 50. The bulb
        // is 100 wide, and its center sits one radius in from the right and bottom padding.
        circle_radius = width / 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBG(canvas);
        drawScale(canvas);
        drawFG(canvas);
        // shownTemperature is updated only after the frame is painted, so this frame still used
        // the previous value.
        shownTemperature = temperature;
        invalidate();
    }

    /**
     * 画刻度
     *
     * @param canvas
     */
    private void drawScale(Canvas canvas) {
        drawLines(canvas);
        drawText(canvas);
    }

    /**
     * 画背景
     *
     * @param canvas
     */
    private void drawBG(Canvas canvas) {
        // White shapes are drawn first and brown shapes inset by 5 px over them, which leaves a
        // white border.
        drawWhiteCircle(canvas);
        drawWhiteRec(canvas);
        drawBrownCircle(canvas);
        drawBrownRec(canvas);
    }

    /**
     * 画前景色
     *
     * @param canvas
     */
    private void drawFG(Canvas canvas) {
        // The bulb fill comes before the tube fill, and the highlight circle is painted last.
        drawYellowArc(canvas, shownTemperature);
        drawYellowRec(canvas, shownTemperature);
        drawRecShadow(canvas);
        drawCircleShadow(canvas);
    }

    private void drawText(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(COLOR_TEXT);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(40);
        Typeface typeFace = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        mPaint.setTypeface(typeFace);
        mPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Full line height from top to bottom. The baseline below is shifted by a third of it, so
        // the text sits roughly centered on its tick.
        float textHeight = fm.bottom - fm.top;

        RectF recF = new RectF();
        int left = circle_radius * 2 / 3 - 10;
        recF.left = width - getPaddingRight()
                - (circle_radius - 5 + circle_radius)
                - left
                - left / 2;

        // recH is the scale's pixel span. It is the same formula used by drawLines and
        // drawYellowRec, so the label, ticks and fill agree.
        int recH = height - getPaddingBottom() - circle_radius - circle_radius + 15 - (getPaddingTop() + 5);
        // Maps 100 to 0 and -20 to recH. For example, 40 with recH 600 gives h = 60/120*600 = 300,
        // half way down.
        float h = (100 - shownTemperature) / 120 * recH;
        // The label is centered 15 px left of recF.left, which is half a tick width left of where
        // the ticks start. It prints like "36.7" or "-20.0".
        canvas.drawText("" + shownTemperature, recF.left - 15, getPaddingTop() + h + textHeight / 3, mPaint);
    }

    private void drawLines(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(COLOR_GRAY);
        mPaint.setAntiAlias(true);

        int left = circle_radius * 2 / 3 - 10;
        int startX = width - getPaddingRight()
                - (circle_radius - 5 + circle_radius)
                - left;
        int recH = height - getPaddingBottom() - circle_radius - circle_radius + 15 - (getPaddingTop() + 5);
        // This runs 121 integer steps from 100 down to -20. Steps of 1.0 stay exact in float, so
        // the % 10 test is reliable.
        for (float i = 100; i >= -20; i--) {
            float h = (100 - i) / 120 * recH;
            // Non-multiples of 10 get a short tick covering the right quarter of the tick width.
            // Every tenth degree gets a full-width tick.
            if (i % 10 != 0) {
                canvas.drawLine(
                        startX + left * 3f / 4f, getPaddingTop() + h,
                        startX + left, getPaddingTop() + h,
                        mPaint);
            } else {
                canvas.drawLine(
                        startX, getPaddingTop() + h,
                        startX + left, getPaddingTop() + h,
                        mPaint);
            }
        }
    }

    private void drawBrownRec(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(COLOR_BROWN);
        mPaint.setAntiAlias(true);
        RectF recF = new RectF();
        // The tube spans one third of the radius on each side of the bulb's center x, inset 5 px
        // on the sides and top to fit inside the white tube.
        recF.left = width - getPaddingRight() - circle_radius - circle_radius / 3 + 5;
        recF.top = getPaddingTop() + 5;
        recF.right = width - getPaddingRight() - circle_radius + circle_radius / 3 - 5;
        recF.bottom = height - getPaddingBottom() - circle_radius - 5;
        canvas.drawRoundRect(recF, 20, 20, mPaint);
    }

    private void drawBrownCircle(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(COLOR_BROWN);
        mPaint.setAntiAlias(true);
        canvas.drawCircle(
                width - getPaddingRight() - circle_radius, height - getPaddingBottom() - circle_radius,
                circle_radius - 5,
                mPaint);
    }

    private void drawWhiteRec(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        RectF recF = new RectF();
        recF.left = width - getPaddingRight() - circle_radius - circle_radius / 3;
        recF.top = getPaddingTop();
        recF.right = width - getPaddingRight() - circle_radius + circle_radius / 3;
        // The white tube's bottom ignores bottom padding. It extends into the white bulb drawn
        // just before it.
        recF.bottom = height - circle_radius;
        canvas.drawRoundRect(recF, 20, 20, mPaint);
    }

    private void drawWhiteCircle(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        canvas.drawCircle(
                width - getPaddingRight() - circle_radius, height - getPaddingBottom() - circle_radius,
                circle_radius,
                mPaint);
    }

    private void drawYellowArc(Canvas canvas, float temperature) {
        mPaint.reset();
        mPaint.setColor(COLOR_YELLOW);
        mPaint.setAntiAlias(true);
        RectF arcF = new RectF();
        arcF.left = width - getPaddingRight() - (circle_radius - 5 + circle_radius);
        arcF.top = height - getPaddingBottom() - (circle_radius - 5 + circle_radius);
        arcF.right = width - getPaddingRight() - 5;
        arcF.bottom = height - getPaddingBottom() - 5;

        // From -20 to 0 the bulb fills from the bottom; above 0 it is full.
        if (temperature <= 0) {
            if (temperature >= -20) {
                // Android angles run clockwise from 3 o'clock, so 90 is the bottom. For example,
                // -10 gives a sweep of 180, starting at 0 and covering the lower half.
                float sweep = (temperature + 20) / 20 * 360;
                // With the default fill style and useCenter false, the area between the arc and
                // its chord is filled, which looks like liquid rising in the bulb.
                canvas.drawArc(arcF, 90 - sweep / 2, sweep, false, mPaint);
            }
        } else {
            // Above zero the whole inner circle is filled.
            canvas.drawArc(arcF, -90, 360, false, mPaint);
        }
    }

    private void drawYellowRec(Canvas canvas, float temperature) {
        if (temperature <= -20) {
            return;
        }
        /**
         * [-20,100]
         */
        double a = (temperature + 20) / 120.0;
        a = 1 - (a <= 1 ? a : 1);

        mPaint.reset();
        mPaint.setColor(COLOR_YELLOW);
        mPaint.setAntiAlias(true);

        int recH = height - getPaddingBottom() - circle_radius - circle_radius + 15 - (getPaddingTop() + 5);
        RectF recF = new RectF();
        recF.left = width - getPaddingRight() - circle_radius - circle_radius / 3 + 5;
        recF.top = (float) (getPaddingTop() + 5 + recH * a);
        recF.right = width - getPaddingRight() - circle_radius + circle_radius / 3 - 5;
        // The fill runs down to the same bottom as the brown tube, overlapping the yellow bulb.
        recF.bottom = height - getPaddingBottom() - circle_radius - 5;

        // When the level is at least 30 px below the tube top, the fill is drawn square-cornered
        // with a 20 px strip above it. A 30 px brown rounded band ending at the level is then
        // painted over that strip.
        if ((float) (getPaddingTop() + 5 + recH * a) - 30 >= (getPaddingTop() + 5)) {
            canvas.drawRoundRect(recF, 0, 0, mPaint);
            recF = new RectF();
            recF.left = width - getPaddingRight() - circle_radius - circle_radius / 3 + 5;
            recF.top = (float) (getPaddingTop() + 5 + recH * a) - 20;
            recF.right = width - getPaddingRight() - circle_radius + circle_radius / 3 - 5;
            recF.bottom = (float) (getPaddingTop() + 5 + recH * a);
            canvas.drawRoundRect(recF, 0, 0, mPaint);

            mPaint.setColor(COLOR_BROWN);
            recF = new RectF();
            recF.left = width - getPaddingRight() - circle_radius - circle_radius / 3 + 5;
            recF.top = (float) (getPaddingTop() + 5 + recH * a) - 30;
            recF.right = width - getPaddingRight() - circle_radius + circle_radius / 3 - 5;
            recF.bottom = (float) (getPaddingTop() + 5 + recH * a);
            canvas.drawRoundRect(recF, 10, 10, mPaint);
        } else {
            // Within 30 px of the tube top the extra bands are skipped. Within 10 px the fill uses
            // the tube's own 20 px corner radius so it matches the brown tube's rounded top.
            if ((float) (getPaddingTop() + 5 + recH * a) - 10 >= (getPaddingTop() + 5)) {
                canvas.drawRoundRect(recF, 0, 0, mPaint);
            } else {
                canvas.drawRoundRect(recF, 20, 20, mPaint);
            }
        }
    }

    private void drawRecShadow(Canvas canvas) {
        float recH = height - getPaddingBottom() - circle_radius - circle_radius + 15 - (getPaddingTop() + 5);
        // The multiplier is zero, so h is just the top padding. Likewise recH * 120 / 120 below
        // leaves the bottom at h + recH.
        float h = getPaddingTop() + 0 * recH;

        Rect rect = new Rect();
        rect.left = width - getPaddingRight() - circle_radius - circle_radius / 3 + 5 + circle_radius / 4;
        rect.top = (int) h;
        rect.right = width - getPaddingRight() - circle_radius + circle_radius / 3 - 5 - circle_radius / 10;
        rect.bottom = (int) (h + recH * 120 / 120);
    }

    private void drawCircleShadow(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        // A translucent white circle, two fifths of the inner bulb radius, is placed up and right
        // of the bulb center as a highlight over the yellow fill.
        mPaint.setAlpha(80);
        canvas.drawCircle(
                width - getPaddingRight() - circle_radius * 3 / 4, height - getPaddingBottom() - circle_radius * 5 / 4,
                (circle_radius - 5) * 2 / 5,
                mPaint);
    }
}
