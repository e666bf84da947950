/*
 * Supplies a fixed set of three fragments and their titles to a view pager. Titles are string
 * resource ids, resolved through the stored context when the tab strip asks for them.
 */
package com.zalretro.bms.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * ViewPager的Adapter，固定三页
 */
public class BatteryStatePagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> mFragments ;
    private int[] mTitles ;
    private Context mContext;

    public BatteryStatePagerAdapter(FragmentManager fm, Context context, ArrayList<Fragment> fragments, int[] titles) {
        super(fm);
        mContext = context;
        mFragments = fragments ;
        mTitles = titles ;
    }

    /**
     * Swaps context, fragments and titles in place without calling notifyDataSetChanged.
     */
    public void setParams(Context context, ArrayList<Fragment> fragments, int[] titles){
        mContext = context;
        mFragments = fragments;
        mTitles = titles;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getText(mTitles[position]);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position) ;
    }

    @Override
    public int getCount() {
        // The count is fixed at three, so both the fragment list and the title array need at least
        // three entries.
        return 3;
    }
}
