package com.zalretro.bms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About page: app name and version. Its help line calls MainActivity.helpClick through
 * android:onClick, with the help page's address in the view's tag (see frag_about.xml).
 */
public class AboutUs extends Fragment {

    private MainActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_about, container, false);
        TextView versionView = (TextView) view.findViewById(R.id.versionName);
        versionView.setText("V" + mActivity.getVersionName());
        return view;
    }
}
