package com.zalretro.bms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two-position switch drawn as a rounded track with a round knob. A tap first tells the listener
 * the current position, then moves the knob to the other side. The callers store 1 as the left
 * position, so the left side is drawn as "on" (green) and the right side as "off" (grey).
 */
public class SlideButton extends View {

    public boolean isRight = false;

    private OnMClickListener mListener;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mTrack = new RectF();

    public interface OnMClickListener {
        void onClick(boolean isRight);
    }

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setRight(boolean isRight) {
        this.isRight = isRight;
        invalidate();
    }

    public void setOnMbClickListener(OnMClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The listener sees the position before the flip.
        if (mListener != null) {
            mListener.onClick(isRight);
        }
        setRight(!isRight);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;

        mTrack.set(0, 0, w, h);
        mPaint.setColor(isRight ? Color.rgb(0xBD, 0xBD, 0xBD) : Color.rgb(0x4C, 0xAF, 0x50));
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        float knobRadius = radius * 0.8f;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(isRight ? w - radius : radius, radius, knobRadius, mPaint);
    }
}
