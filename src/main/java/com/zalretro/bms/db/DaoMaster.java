/*
 * Ties the five entity DAOs to one greenDAO schema version. Static helpers create or drop every
 * table, the constructor registers each DAO class so its config is built, and newSession hands
 * those configs to a DaoSession. OpenHelper creates all tables when the database is first made;
 * DevOpenHelper handles any version change by dropping and recreating them, which discards stored
 * rows.
 */
package com.zalretro.bms.db;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper; raising it makes SQLite call onUpgrade on an existing database.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        BatteryBaseRecordDao.createTable(db, ifNotExists);
        VoltageRecordDao.createTable(db, ifNotExists);
        MileRSOCDao.createTable(db, ifNotExists);
        InternalResistanceDao.createTable(db, ifNotExists);
        OffsetCapacityDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        BatteryBaseRecordDao.dropTable(db, ifExists);
        VoltageRecordDao.dropTable(db, ifExists);
        MileRSOCDao.dropTable(db, ifExists);
        InternalResistanceDao.dropTable(db, ifExists);
        OffsetCapacityDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // A DAO class left out here has no config in daoConfigMap, and the DaoSession lookup for
        // it would fail.
        registerDaoClass(BatteryBaseRecordDao.class);
        registerDaoClass(VoltageRecordDao.class);
        registerDaoClass(MileRSOCDao.class);
        registerDaoClass(InternalResistanceDao.class);
        registerDaoClass(OffsetCapacityDao.class);
    }

    public DaoSession newSession() {
        // The Session scope caches loaded entities by key, so the same row loaded twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only on a new, empty database; a table
            // that already existed would make the statement fail.
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade, then creates them again. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Tables are dropped with IF EXISTS so an upgrade does not fail on a table missing
            // from the old schema.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
