package com.zalretro.bms.app;

import android.support.v4.app.FragmentActivity;

import com.zalretro.bms.view.CustomActionBar;

/**
 * Base of the app's activities. It only holds the title bar; the subclass looks it up from its own
 * layout (MainActivity.initCustomActionBar), and fragments reach it through the activity.
 */
public class BaseActivity extends FragmentActivity {

    public CustomActionBar mCustomActionBar;

}
