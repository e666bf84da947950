package com.zalretro.bms.db;

import android.content.Context;

/**
 * Opens the app database once, at application start, and hands out the shared DaoSession.
 */
public class MainDbHelper {
    private static final String DB_NAME = "bms.db";
    private static MainDbHelper INSTANCE = new MainDbHelper();
    private static DaoSession mDaoSession;

    private MainDbHelper() {
    }

    public static MainDbHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME);
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static DaoSession getDaoSession() {
        return mDaoSession;
    }
}
