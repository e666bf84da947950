/*
 * Builds a title bar from an inflated container layout with a centre title and an optional left
 * image button and right text button. The constructor inflates the container and caches its left
 * and right slot layouts and the title view. initByStyle then empties both slots and inflates the
 * side layouts the style asks for. setLeftButton and setRightButton style and wire the buttons,
 * and setRightButton inflates a right button itself when none exists. Click handlers attached at
 * inflation read the current listener fields on each click, so listeners may be set or replaced at
 * any later time.
 */
package com.zalretro.bms.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretro.bms.R;

public class CustomActionBar extends LinearLayout {
    /**
     * 左右均无按钮
     */
    public final static int TITLE_ONLY = 0;
    /**
     * 左按钮
     */
    public final static int TITLE_WITH_LEFT = TITLE_ONLY + 1;
    /**
     * 右按钮
     */
    public final static int TITLE_WITH_RIGHT = TITLE_WITH_LEFT + 1;
    /**
     * 左右均有按钮
     */
    public final static int TITLE_WITH_BOTH = TITLE_WITH_RIGHT + 1;

    /**
     * Root view inflated from actionbar_container and added as this layout's child by loadAndInit;
     * every slot and title lookup searches inside it.
     */
    private View mContainer;

    private LayoutInflater mInflater;

    private LinearLayout mLeftContainer;
    private LinearLayout mLeftButtonLayout;
    /**
     * Null until initLeft runs; showLeft, hiddenLeft and getLeftButton depend on it having run.
     */
    private ImageButton leftButton;

    private LinearLayout mRightContainer;
    /**
     * Nulled by clearSideContainer; setRightButton treats null as the signal to inflate the right
     * layout again.
     */
    private Button rightButton;
    private LinearLayout mRightButtonLayout;

    private TextView titleTextView;

    private int leftColor;
    private int rightColor;
    private float leftTextSize;
    private float rightTextSize;
    private String leftText;
    private Drawable leftImage;
    private Drawable rightImage;

    /**
     * Read at click time rather than captured at inflation, so a listener set after initByStyle
     * still takes effect; null means clicks do nothing.
     */
    private CustomActionBarLeftListener leftListener;
    private CustomActionBarRightListener rightListener;

    /**
     * 左侧按钮的点击监听器
     */
    public interface CustomActionBarLeftListener {
        public void onClick();
    }

    /**
     * 右侧按钮的点击监听器
     */
    public interface CustomActionBarRightListener {
        public void onClick(View v);
    }

    /**
     * loadAndInit must run first because every other method uses the containers and title view it
     * caches.
     */
    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAndInit(context);
        initViews(context, attrs);
    }

    /**
     * 使用ActionBar的样式初始化界面
     *
     * @param style 参考CustomActionBar中的常量
     */
    public void initByStyle(int style) {
        // Both side containers are emptied first, so calling this repeatedly never stacks
        // duplicate buttons; the old left button field still points at its detached view until
        // re-inflated, while the right one is cleared so setRightButton inflates it anew.
        clearSideContainer();
        // Only the four constants are handled; any other value leaves both slots empty after the
        // clear above.
        switch (style) {
            case TITLE_WITH_LEFT:
                initLeft();
                break;
            case TITLE_WITH_RIGHT:
                initRight();
                break;
            case TITLE_WITH_BOTH:
                initLeft();
                initRight();
                break;
            case TITLE_ONLY:
                // Just do nothing...
                break;
        }
    }

    /**
     * 设置标题，为null时隐藏标题
     */
    public void setTitle(CharSequence title) {
        // A null title hides the view and a later non-null title shows it again.
        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setVisibility(VISIBLE);
        } else {
            titleTextView.setVisibility(GONE);
        }
    }

    /**
     * 设置左侧图片按钮的背景和点击监听器
     *
     * @param backgroundResId 资源的ID
     * @param listener 点击监听器
     */
    public void setLeftButton(CharSequence title, int backgroundResId, CustomActionBarLeftListener listener) {
        // The left slot is made visible whether or not a button was ever inflated into it.
        mLeftContainer.setVisibility(VISIBLE);
        // Without a prior initLeft the background step is skipped and only the listener is stored;
        // a resource ID of 0 or below also keeps the current background.
        if (leftButton != null) {
            if (backgroundResId > 0) {
                leftButton.setBackgroundResource(backgroundResId);
            }
        }
        setOnCustomActionBarLeftListener(listener);
    }

    /**
     * 设置右侧按钮的文本、背景和点击监听器
     *
     * @param text  需要展示的文本，如果为null则展示的是""
     * @param backgroundResId 资源的ID
     * @param listener 点击监听器
     */
    public void setRightButton(CharSequence text, int backgroundResId, CustomActionBarRightListener listener) {
        // After initByStyle with TITLE_ONLY or TITLE_WITH_LEFT the field is null, so the right
        // layout is inflated here; the slot was emptied by the clear, so this does not add a
        // second copy.
        if (rightButton == null) {
            initRight();
        }
        if (rightButton != null) {
            if (backgroundResId > 0) {
                rightButton.setBackgroundResource(backgroundResId);
            }
        }
        // A null text is shown as an empty string.
        rightButton.setText(text == null ? "" : text);
        rightButton.setVisibility(VISIBLE);
        setOnCustomActionBarRightListener(listener);
    }

    /**
     * 显示左侧按钮
     */
    public void showLeft() {
        // Needs a left button inflated through initByStyle; before that the field is null.
        leftButton.setVisibility(VISIBLE);
    }

    /**
     * 隐藏左侧按钮
     */
    public void hiddenLeft() {
        // GONE rather than INVISIBLE, so the button gives up its space; the left slot itself stays
        // visible.
        leftButton.setVisibility(GONE);
    }

    /**
     * 展示右侧按钮
     */
    public void showRight() {
        // Works after initByStyle with a right side or after setRightButton; after a style without
        // one the field is null.
        rightButton.setVisibility(VISIBLE);
    }

    /**
     * 隐藏右侧按钮
     */
    public void hiddenRight() {
        rightButton.setVisibility(GONE);
    }

    /**
     * Inflates with a null parent, hence the lint suppression, then attaches the result with
     * addView, which gives it default layout parameters for this LinearLayout.
     */
    @SuppressLint("InflateParams")
    private void loadAndInit(Context context) {
        mInflater = LayoutInflater.from(context);
        mContainer = mInflater.inflate(R.layout.actionbar_container, null);
        addView(mContainer);
        mLeftContainer = (LinearLayout) mContainer.findViewById(R.id.cab_left_container);
        mRightContainer = (LinearLayout) mContainer.findViewById(R.id.cab_right_container);
        titleTextView = (TextView) mContainer.findViewById(R.id.cab_title);
    }

    /**
     * Removes the inflated side layouts and resets only the right button field, which is what
     * makes setRightButton re-inflate.
     */
    private void clearSideContainer() {
        mLeftContainer.removeAllViews();
        mRightContainer.removeAllViews();
        rightButton = null;
        titleTextView = (TextView) mContainer.findViewById(R.id.cab_title);
    }

    /**
     * The click handler forwards to leftListener without a view argument, matching the left
     * listener interface.
     */
    @SuppressLint("InflateParams")
    private void initLeft() {
        // Add Left Button
        View leftView = mInflater.inflate(R.layout.actionbar_left, null);
        mLeftContainer.addView(leftView);
        mLeftButtonLayout = (LinearLayout) leftView.findViewById(R.id.cab_left_button_layout);
        leftButton = (ImageButton) leftView.findViewById(R.id.cab_left_button);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftListener != null)
                    leftListener.onClick();
            }
        });
    }

    /**
     * Unlike the left side, the click handler sits on the wrapping layout, so
     * rightListener.onClick receives that layout view rather than the Button.
     */
    @SuppressLint("InflateParams")
    private void initRight() {
        // Add Right Button
        View rightView = mInflater.inflate(R.layout.actionbar_right, null);
        mRightContainer.addView(rightView);
        mRightButtonLayout = (LinearLayout) rightView.findViewById(R.id.cab_right_button_layout);
        rightButton = (Button) rightView.findViewById(R.id.cab_right_button);
        mRightButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightListener != null)
                    rightListener.onClick(v);
            }
        });
    }

    private void initViews(Context context, AttributeSet attrs) {
    }

    /**
     * 设置左侧按钮的点击监听器
     */
    public void setOnCustomActionBarLeftListener(CustomActionBarLeftListener listener) {
        // Passing null turns the left click callback off.
        this.leftListener = listener;
    }

    /**
     * 设置右侧按钮的点击监听器
     */
    public void setOnCustomActionBarRightListener(CustomActionBarRightListener listener) {
        this.rightListener = listener;
    }

    /**
     * 获取左侧按钮的实例
     *
     * @return 左侧按钮
     */
    public ImageButton getLeftButton() {
        return leftButton;
    }

    /**
     * 获取右侧按钮的实例
     *
     * @return 右侧按钮
     */
    public Button getRightButton() {
        // Returns null after a style with no right side until setRightButton runs.
        return rightButton;
    }

}
