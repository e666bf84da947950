/*
 * Maps BatteryBaseRecord rows to and from the BATTERY_BASE_RECORD SQLite table for greenDAO's
 * AbstractDao. Properties fixes each column's ordinal and name, createTable and dropTable manage
 * the schema, bindValues copies an entity into a statement, and readEntity builds or refills one
 * from a cursor. After an insert, updateKeyAfterInsert stores the row id back on the entity. The
 * column order 0 to 12 is repeated in Properties, the CREATE TABLE text, the bind positions
 * (ordinal plus one) and the cursor offsets, so adding or moving a column means changing every one
 * of them together.
 */
package com.zalretro.bms.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "BATTERY_BASE_RECORD".
*/
public class BatteryBaseRecordDao extends AbstractDao<BatteryBaseRecord, Long> {

    /**
     * Matches the entity's nameInDb. createTable and dropTable spell the name out literally rather
     * than using this constant.
     */
    public static final String TABLENAME = "BATTERY_BASE_RECORD";

    /**
     * Properties of entity BatteryBaseRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key maps to "_id", declared INTEGER PRIMARY KEY, which in SQLite aliases the rowid.
         * A null id on insert therefore gets a row id assigned by SQLite.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        public final static Property CreateTime = new Property(2, Long.class, "createTime", false, "CREATE_TIME");
        public final static Property PackVoltage = new Property(3, Float.class, "packVoltage", false, "PACK_VOLTAGE");
        public final static Property Current = new Property(4, Float.class, "current", false, "CURRENT");
        public final static Property ChgMosState = new Property(5, Integer.class, "chgMosState", false, "CHG_MOS_STATE");
        public final static Property DsgMostState = new Property(6, Integer.class, "dsgMostState", false, "DSG_MOST_STATE");
        public final static Property RealCapacity = new Property(7, Float.class, "realCapacity", false, "REAL_CAPACITY");
        public final static Property RemaindCapacity = new Property(8, Float.class, "remaindCapacity", false, "REMAIND_CAPACITY");
        /**
         * cycleTimes and RSOC are primitive int, so their columns are NOT NULL and they are bound
         * and read without null checks. All other fields are boxed and nullable.
         */
        public final static Property CycleTimes = new Property(9, int.class, "cycleTimes", false, "CYCLE_TIMES");
        public final static Property Temperatures = new Property(10, String.class, "temperatures", false, "TEMPERATURES");
        public final static Property ProtectionState = new Property(11, Integer.class, "protectionState", false, "PROTECTION_STATE");
        public final static Property RSOC = new Property(12, int.class, "RSOC", false, "RSOC");
    }


    public BatteryBaseRecordDao(DaoConfig config) {
        super(config);
    }
    
    public BatteryBaseRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must line up with the Properties ordinals and the readEntity
        // offsets. For example, CURRENT is column 4, bound at position 5 and read at offset + 4.
        db.execSQL("CREATE TABLE " + constraint + "\"BATTERY_BASE_RECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MAC\" TEXT," + // 1: mac
                "\"CREATE_TIME\" INTEGER," + // 2: createTime
                "\"PACK_VOLTAGE\" REAL," + // 3: packVoltage
                "\"CURRENT\" REAL," + // 4: current
                "\"CHG_MOS_STATE\" INTEGER," + // 5: chgMosState
                "\"DSG_MOST_STATE\" INTEGER," + // 6: dsgMostState
                "\"REAL_CAPACITY\" REAL," + // 7: realCapacity
                "\"REMAIND_CAPACITY\" REAL," + // 8: remaindCapacity
                "\"CYCLE_TIMES\" INTEGER NOT NULL ," + // 9: cycleTimes
                "\"TEMPERATURES\" TEXT," + // 10: temperatures
                "\"PROTECTION_STATE\" INTEGER," + // 11: protectionState
                "\"RSOC\" INTEGER NOT NULL );"); // 12: RSOC
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BATTERY_BASE_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BatteryBaseRecord entity) {
        // Clearing first matters because null fields are skipped below and left unbound, which
        // SQLite treats as NULL. Without it, a reused statement would keep the previous entity's
        // value, for example an old mac, in that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, so each field binds at its Properties ordinal plus
            // one: id, ordinal 0, goes to position 1.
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
 
        Float packVoltage = entity.getPackVoltage();
        if (packVoltage != null) {
            // Float fields are widened to double for the REAL column and narrowed back with
            // getFloat when read.
            stmt.bindDouble(4, packVoltage);
        }
 
        Float current = entity.getCurrent();
        if (current != null) {
            stmt.bindDouble(5, current);
        }
 
        Integer chgMosState = entity.getChgMosState();
        if (chgMosState != null) {
            stmt.bindLong(6, chgMosState);
        }
 
        Integer dsgMostState = entity.getDsgMostState();
        if (dsgMostState != null) {
            stmt.bindLong(7, dsgMostState);
        }
 
        Float realCapacity = entity.getRealCapacity();
        if (realCapacity != null) {
            stmt.bindDouble(8, realCapacity);
        }
 
        Float remaindCapacity = entity.getRemaindCapacity();
        if (remaindCapacity != null) {
            stmt.bindDouble(9, remaindCapacity);
        }
        // cycleTimes is bound every time, so a record whose count was never set stores 0.
        stmt.bindLong(10, entity.getCycleTimes());
 
        String temperatures = entity.getTemperatures();
        if (temperatures != null) {
            stmt.bindString(11, temperatures);
        }
 
        Integer protectionState = entity.getProtectionState();
        if (protectionState != null) {
            stmt.bindLong(12, protectionState);
        }
        // RSOC, ordinal 12, is the last parameter at position 13.
        stmt.bindLong(13, entity.getRSOC());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BatteryBaseRecord entity) {
        // This overload repeats the DatabaseStatement version position for position. Any column
        // change has to be made in both.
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
 
        Float packVoltage = entity.getPackVoltage();
        if (packVoltage != null) {
            stmt.bindDouble(4, packVoltage);
        }
 
        Float current = entity.getCurrent();
        if (current != null) {
            stmt.bindDouble(5, current);
        }
 
        Integer chgMosState = entity.getChgMosState();
        if (chgMosState != null) {
            stmt.bindLong(6, chgMosState);
        }
 
        Integer dsgMostState = entity.getDsgMostState();
        if (dsgMostState != null) {
            stmt.bindLong(7, dsgMostState);
        }
 
        Float realCapacity = entity.getRealCapacity();
        if (realCapacity != null) {
            stmt.bindDouble(8, realCapacity);
        }
 
        Float remaindCapacity = entity.getRemaindCapacity();
        if (remaindCapacity != null) {
            stmt.bindDouble(9, remaindCapacity);
        }
        stmt.bindLong(10, entity.getCycleTimes());
 
        String temperatures = entity.getTemperatures();
        if (temperatures != null) {
            stmt.bindString(11, temperatures);
        }
 
        Integer protectionState = entity.getProtectionState();
        if (protectionState != null) {
            stmt.bindLong(12, protectionState);
        }
        stmt.bindLong(13, entity.getRSOC());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is read. offset shifts every column index, so with offset 0 the key
        // is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BatteryBaseRecord readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which matches the column order. The
        // isNull checks keep a NULL column as a null field rather than a number.
        BatteryBaseRecord entity = new BatteryBaseRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // createTime
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // packVoltage
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // current
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // chgMosState
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // dsgMostState
            cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // realCapacity
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // remaindCapacity
            cursor.getInt(offset + 9), // cycleTimes
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // temperatures
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // protectionState
            cursor.getInt(offset + 12) // RSOC
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BatteryBaseRecord entity, int offset) {
        // Refills an existing instance in place, overwriting every field including id, using the
        // same offsets as the constructing variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreateTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setPackVoltage(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setCurrent(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setChgMosState(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDsgMostState(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setRealCapacity(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setRemaindCapacity(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        // Read without an isNull check, matching the NOT NULL column.
        entity.setCycleTimes(cursor.getInt(offset + 9));
        entity.setTemperatures(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setProtectionState(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setRSOC(cursor.getInt(offset + 12));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BatteryBaseRecord entity, long rowId) {
        // Copies the new row id onto the entity so that later updates or deletes by key find the
        // row. An entity inserted with a null id and given row 42 ends up with id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BatteryBaseRecord entity) {
        // A null entity yields a null key here. hasKey below calls getId directly, so it needs a
        // non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BatteryBaseRecord entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true for this entity, which AbstractDao consults when deciding whether instances
        // can be updated.
        return true;
    }
    
}
