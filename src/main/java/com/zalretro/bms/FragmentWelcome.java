package com.zalretro.bms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Splash page shown by MainActivity for 3 s before it binds the Bluetooth service; it shows the
 * app name only. The next page MainActivity opens sets the title bar visibility again.
 */
public class FragmentWelcome extends Fragment {

    private MainActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_welcome, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.hideActionBar();
    }
}
