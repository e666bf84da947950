/*
 * Turns key/value pairs into a menu of buttons, one per pair, with the key as the button tag and
 * the value as its text. A single click listener set from outside is shared by every button, and
 * the listener tells the buttons apart by tag.
 */
package com.zalretro.bms.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.zalretro.bms.R;
import com.zalretro.bms.entity.KeyValEntity;
import com.zalretro.bms.entity.MenuEntity;

import java.util.ArrayList;

/**
 * 左侧的菜单的Adapter
 */
public class LeftMenuAdapter extends BaseAdapter {

    private ArrayList<MenuEntity> menuEntityList = new ArrayList<>();
    private Activity mContext;
    private View.OnClickListener listener;

    public LeftMenuAdapter(Activity activity, ArrayList<KeyValEntity> list) {
        super();
        this.mContext = activity;
        setMenuList(list);
    }

    /**
     * 获取菜单项的个数
     */
    @Override
    public int getCount() {
        return menuEntityList.size();
    }

    /**
     * 获取某个菜单项的内容
     */
    @Override
    public Object getItem(int position) {
        return menuEntityList.get(position);
    }

    /**
     * 获取某个菜单项的id
     */
    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell menu items apart.
        return 0;
    }

    /**
     * 获取某个菜单下的item布局
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new Button is built on every call and convertView is ignored, so no row is reused.
        // Because of this, a listener set later still reaches buttons drawn afterwards.
        Button button = new Button(mContext);
        MenuEntity menuEntity = menuEntityList.get(position);
        button.setTextColor(mContext.getResources().getColor(R.color.base_color_text_black));
        button.setText(menuEntity.menuTxt);
        button.setTag(menuEntity.menuFlag);
        if (listener!=null){
            button.setOnClickListener(this.listener);
        }
        return button;
    }

    public void setOnItemClickListener(View.OnClickListener listener){
        this.listener = listener;
    }

    /**
     * Both key and value are cast to String, so any other type throws ClassCastException. The list
     * is read only once, in the constructor.
     */
    private void setMenuList(ArrayList<KeyValEntity> list) {
        for (KeyValEntity keyValEntity : list) {
            MenuEntity menuEntity = new MenuEntity();
            menuEntity.menuFlag = (String) keyValEntity.key;
            menuEntity.menuTxt = (String) keyValEntity.val;
            menuEntityList.add(menuEntity);
        }
    }
}
