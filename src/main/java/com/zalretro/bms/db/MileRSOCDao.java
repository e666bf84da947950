/*
 * Maps MileRSOC objects to rows of MILE_RSOC for greenDAO: id, mile, usePower and createTime sit
 * at the same position in Properties, the CREATE TABLE statement, the statement binds and the
 * cursor reads. mile and usePower are primitive floats in NOT NULL REAL columns and are always
 * bound, while a null id or createTime is left as SQL NULL. A null id on insert lets SQLite assign
 * one, and updateKeyAfterInsert copies it back.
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
 * DAO for table "MILE_RSOC".
*/
public class MileRSOCDao extends AbstractDao<MileRSOC, Long> {

    public static final String TABLENAME = "MILE_RSOC";

    /**
     * Properties of entity MileRSOC.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mile = new Property(1, float.class, "mile", false, "MILE");
        public final static Property UsePower = new Property(2, float.class, "usePower", false, "USE_POWER");
        /**
         * createTime is a Long, so a missing time is stored and read back as NULL rather than 0.
         */
        public final static Property CreateTime = new Property(3, Long.class, "createTime", false, "CREATE_TIME");
    }


    public MileRSOCDao(DaoConfig config) {
        super(config);
    }
    
    public MileRSOCDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The two float columns are NOT NULL to match the primitive fields; createTime alone has
        // no constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"MILE_RSOC\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MILE\" REAL NOT NULL ," + // 1: mile
                "\"USE_POWER\" REAL NOT NULL ," + // 2: usePower
                "\"CREATE_TIME\" INTEGER);"); // 3: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MILE_RSOC\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MileRSOC entity) {
        // Clearing matters because createTime may be skipped; without it, a reused statement could
        // keep an earlier row's time.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Primitive floats are bound with bindDouble, which widens them; an unset mile or usePower
        // is stored as 0.0.
        stmt.bindDouble(2, entity.getMile());
        stmt.bindDouble(3, entity.getUsePower());
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(4, createTime);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MileRSOC entity) {
        // Mirrors the DatabaseStatement overload above for raw SQLite statements; change both
        // together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getMile());
        stmt.bindDouble(3, entity.getUsePower());
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(4, createTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MileRSOC readEntity(Cursor cursor, int offset) {
        // With offset 0, id is column 0, mile 1, usePower 2 and createTime 3; the float columns
        // need no null check since they are NOT NULL.
        MileRSOC entity = new MileRSOC(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getFloat(offset + 1), // mile
            cursor.getFloat(offset + 2), // usePower
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // createTime
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MileRSOC entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMile(cursor.getFloat(offset + 1));
        entity.setUsePower(cursor.getFloat(offset + 2));
        entity.setCreateTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MileRSOC entity, long rowId) {
        // Writes the row id SQLite assigned back to the entity, so it can later be updated or
        // deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MileRSOC entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MileRSOC entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
