// A small stand-in for the SlidingMenu library, written for this project.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps the activity's content in a FrameLayout and lays the menu over it, hidden until shown.
 * The menu leaves a strip of behind offset on the right; a tap there shows the content again.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;

    private View mMenu;
    private int mBehindOffset;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
    }

    /**
     * Moves the children of android.R.id.content into this layout and puts this layout there.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int res) {
        setMenu(LayoutInflater.from(getContext()).inflate(res, this, false));
    }

    public void setMenu(View v) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = v;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = mBehindOffset;
        mMenu.setVisibility(View.GONE);
        addView(mMenu, params);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        mMenu.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        mMenu.setVisibility(View.GONE);
    }

    public boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isMenuShowing() && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > mMenu.getRight()) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
