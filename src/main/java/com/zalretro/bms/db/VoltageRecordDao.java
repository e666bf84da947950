/*
 * Maps VoltageRecord objects to the VOLTAGE_RECORD SQLite table through greenDAO's AbstractDao.
 * Properties gives each field its ordinal and column name, createTable builds the table plus an
 * ascending index on CREATE_MINUTE, and dropTable removes it. The two bindValues methods copy an
 * entity into a prepared statement with 1-based parameters, while readKey and both readEntity
 * methods read a cursor row back with 0-based columns shifted by offset. After an insert the new
 * row id is written into the entity, and a null id marks an unsaved record. Property ordinals, the
 * CREATE TABLE column order, bind indices and cursor indices must all stay in step.
 */
package com.zalretro.bms.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class VoltageRecordDao extends AbstractDao<VoltageRecord, Long> {

    /**
     * createTable and dropTable repeat this name as a literal, so renaming the table means
     * changing all three.
     */
    public static final String TABLENAME = "VOLTAGE_RECORD";

    /**
     * Properties of entity VoltageRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name; the
         * ordinal equals the cursor column read in readEntity and is one less than the parameter
         * index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        public final static Property CreateTime = new Property(2, Long.class, "createTime", false, "CREATE_TIME");
        public final static Property CreateMinute = new Property(3, int.class, "createMinute", false, "CREATE_MINUTE");
        public final static Property Voltages = new Property(4, String.class, "voltages", false, "VOLTAGES");
        public final static Property PackState = new Property(5, Integer.class, "packState", false, "PACK_STATE");
        /**
         * A Java boolean kept in an INTEGER column as 1 or 0.
         */
        public final static Property IsStateChange = new Property(6, boolean.class, "isStateChange", false, "IS_STATE_CHANGE");
        public final static Property ProtectionState = new Property(7, int.class, "protectionState", false, "PROTECTION_STATE");
        public final static Property Cycletimes = new Property(8, int.class, "cycletimes", false, "CYCLETIMES");
        public final static Property Temperatures = new Property(9, String.class, "temperatures", false, "TEMPERATURES");
        public final static Property AvgVoltage = new Property(10, float.class, "avgVoltage", false, "AVG_VOLTAGE");
        public final static Property VolConsistency = new Property(11, float.class, "volConsistency", false, "VOL_CONSISTENCY");
        public final static Property Current = new Property(12, Float.class, "current", false, "CURRENT");
        public final static Property RSOC = new Property(13, int.class, "RSOC", false, "RSOC");
        public final static Property RealCapacity = new Property(14, Float.class, "realCapacity", false, "REAL_CAPACITY");
        public final static Property RemaindCapacity = new Property(15, Float.class, "remaindCapacity", false, "REMAIND_CAPACITY");
    }


    public VoltageRecordDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session to AbstractDao together with the config, unlike the config-only
     * constructor above.
     */
    public VoltageRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space separates the clause from the quoted name; with ifNotExists true both
        // the table and the index statement skip existing objects instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id declared INTEGER PRIMARY KEY is an alias of SQLite's rowid, so an insert with it
        // unbound gets a fresh id; only the primitive fields get NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"VOLTAGE_RECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MAC\" TEXT," + // 1: mac
                "\"CREATE_TIME\" INTEGER," + // 2: createTime
                "\"CREATE_MINUTE\" INTEGER NOT NULL ," + // 3: createMinute
                "\"VOLTAGES\" TEXT," + // 4: voltages
                "\"PACK_STATE\" INTEGER," + // 5: packState
                "\"IS_STATE_CHANGE\" INTEGER NOT NULL ," + // 6:isStateChange
                "\"PROTECTION_STATE\" INTEGER NOT NULL ," + // 7:protectionState
                "\"CYCLETIMES\" INTEGER NOT NULL ," + // 8:cycletimes
                "\"TEMPERATURES\" TEXT," + // 9: temperatures
                "\"AVG_VOLTAGE\" REAL NOT NULL ," + // 10: avgVoltage
                "\"VOL_CONSISTENCY\" REAL NOT NULL ," + // 11: volConsistency
                "\"CURRENT\" REAL," + // 12: current
                "\"RSOC\" INTEGER NOT NULL ," + // 13: RSOC
                "\"REAL_CAPACITY\" REAL," + // 14: realCapacity
                "\"REMAIND_CAPACITY\" REAL);"); // 15: remaindCapacity
        // 创建索引
        db.execSQL("CREATE INDEX " + constraint + "IDX_VOLTAGE_RECORD_CREATE_MINUTE ON \"VOLTAGE_RECORD\"" +
                " (\"CREATE_MINUTE\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops the CREATE_MINUTE index along with the table; without ifExists the
        // statement fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VOLTAGE_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VoltageRecord entity) {
        // The statement is reused for many entities, so stale values are cleared first; otherwise
        // a null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // Leaving parameter 1 unbound for a null id makes it NULL, so SQLite assigns the next
        // rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }

        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(3, createTime);
        }
        // Bind index is ordinal plus one: createMinute is property 3, so it goes to parameter 4.
        stmt.bindLong(4, entity.getCreateMinute());

        String voltages = entity.getVoltages();
        if (voltages != null) {
            stmt.bindString(5, voltages);
        }

        Integer packState = entity.getPackState();
        if (packState != null) {
            stmt.bindLong(6, packState);
        }
        // Stored as 1 or 0, matching the getShort(...) != 0 test in readEntity.
        stmt.bindLong(7, entity.getIsStateChange() ? 1L: 0L);
        stmt.bindLong(8, entity.getProtectionState());
        stmt.bindLong(9, entity.getCycletimes());
        String temperatures = entity.getTemperatures();
        if (temperatures != null) {
            stmt.bindString(10, temperatures);
        }
        // The float is widened to double for the REAL column and narrowed back by getFloat on
        // read, so the same float value comes back.
        stmt.bindDouble(11, entity.getAvgVoltage());
        stmt.bindDouble(12, entity.getVolConsistency());

        Float current = entity.getCurrent();
        if (current != null) {
            stmt.bindDouble(13, current);
        }
        stmt.bindLong(14, entity.getRSOC());

        Float realCapacity = entity.getRealCapacity();
        if (realCapacity != null) {
            stmt.bindDouble(15, realCapacity);
        }

        Float remaindCapacity = entity.getRemaindCapacity();
        if (remaindCapacity != null) {
            stmt.bindDouble(16, remaindCapacity);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VoltageRecord entity) {
        // Same mapping as the DatabaseStatement version but on Android's SQLiteStatement; any
        // change to one must be copied to the other.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(2, mac);
        }
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(3, createTime);
        }
        stmt.bindLong(4, entity.getCreateMinute());
 
        String voltages = entity.getVoltages();
        if (voltages != null) {
            stmt.bindString(5, voltages);
        }
 
        Integer packState = entity.getPackState();
        if (packState != null) {
            stmt.bindLong(6, packState);
        }
        stmt.bindLong(7, entity.getIsStateChange() ? 1L: 0L);
        stmt.bindLong(8, entity.getProtectionState());
        stmt.bindLong(9, entity.getCycletimes());
        String temperatures = entity.getTemperatures();
        if (temperatures != null) {
            stmt.bindString(10, temperatures);
        }
        stmt.bindDouble(11, entity.getAvgVoltage());
        stmt.bindDouble(12, entity.getVolConsistency());
 
        Float current = entity.getCurrent();
        if (current != null) {
            stmt.bindDouble(13, current);
        }
        stmt.bindLong(14, entity.getRSOC());
 
        Float realCapacity = entity.getRealCapacity();
        if (realCapacity != null) {
            stmt.bindDouble(15, realCapacity);
        }
 
        Float remaindCapacity = entity.getRemaindCapacity();
        if (remaindCapacity != null) {
            stmt.bindDouble(16, remaindCapacity);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset holds _id; an SQL NULL there yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public VoltageRecord readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so with offset 5 mac is read
        // from column 6. Nullable columns are tested with isNull first; NOT NULL columns are read
        // directly.
        VoltageRecord entity = new VoltageRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // createTime
            cursor.getInt(offset + 3), // createMinute
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // voltages
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // packState
            cursor.getShort(offset + 6) != 0, // isStateChange
            cursor.getInt(offset + 7), // protectionState
            cursor.getInt(offset + 8), // cycletimes
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // temperatures
            cursor.getFloat(offset + 10), // avgVoltage
            cursor.getFloat(offset + 11), // volConsistency
            cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12), // current
            cursor.getInt(offset + 13), // RSOC
            cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14), // realCapacity
            cursor.isNull(offset + 15) ? null : cursor.getFloat(offset + 15) // remaindCapacity
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VoltageRecord entity, int offset) {
        // Refills an existing instance in the same column order, overwriting every field including
        // id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreateTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCreateMinute(cursor.getInt(offset + 3));
        entity.setVoltages(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPackState(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIsStateChange(cursor.getShort(offset + 6) != 0);
        entity.setProtectionState(cursor.getInt(offset + 7));
        entity.setCycletimes(cursor.getInt(offset + 8));
        entity.setTemperatures(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAvgVoltage(cursor.getFloat(offset + 10));
        entity.setVolConsistency(cursor.getFloat(offset + 11));
        entity.setCurrent(cursor.isNull(offset + 12) ? null : cursor.getFloat(offset + 12));
        entity.setRSOC(cursor.getInt(offset + 13));
        entity.setRealCapacity(cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14));
        entity.setRemaindCapacity(cursor.isNull(offset + 15) ? null : cursor.getFloat(offset + 15));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(VoltageRecord entity, long rowId) {
        // rowId is the id SQLite assigned; it equals _id because that column is INTEGER PRIMARY
        // KEY, and storing it lets the same instance be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(VoltageRecord entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(VoltageRecord entity) {
        // A null id means the record has not been inserted yet; entity itself must not be null
        // here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO write changes to rows of this table through its update
        // calls.
        return true;
    }
    
}
