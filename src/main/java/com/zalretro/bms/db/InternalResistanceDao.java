/*
 * Maps InternalResistance objects to rows of INTERNAL_RESISTANCE and back for greenDAO. The
 * Properties ordinals, the column order in createTable, the bind indexes and the cursor offsets
 * all follow one order (id, mac, createTime, resistance, avgRes, resConsistency), so a field added
 * or moved must change all four together. Inserts leave a null id unbound so SQLite picks the row
 * id, which updateKeyAfterInsert then writes back to the entity.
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
 * DAO for table "INTERNAL_RESISTANCE".
*/
public class InternalResistanceDao extends AbstractDao<InternalResistance, Long> {

    public static final String TABLENAME = "INTERNAL_RESISTANCE";

    /**
     * Properties of entity InternalResistance.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The last argument is the column name; the id maps to "_id", the name Android cursor
         * adapters expect, and the true flag marks it as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mac = new Property(1, String.class, "mac", false, "MAC");
        public final static Property CreateTime = new Property(2, Long.class, "createTime", false, "CREATE_TIME");
        public final static Property Resistance = new Property(3, String.class, "resistance", false, "RESISTANCE");
        /**
         * float.class marks a primitive field, which matches the NOT NULL REAL column and the
         * reads below that have no null check.
         */
        public final static Property AvgRes = new Property(4, float.class, "avgRes", false, "AVG_RES");
        public final static Property ResConsistency = new Property(5, float.class, "resConsistency", false, "RES_CONSISTENCY");
    }


    public InternalResistanceDao(DaoConfig config) {
        super(config);
    }
    
    public InternalResistanceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's row id, so a row inserted with NULL there gets
        // the next free id automatically.
        db.execSQL("CREATE TABLE " + constraint + "\"INTERNAL_RESISTANCE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MAC\" TEXT," + // 1: mac
                "\"CREATE_TIME\" INTEGER," + // 2: createTime
                "\"RESISTANCE\" TEXT," + // 3: resistance
                "\"AVG_RES\" REAL NOT NULL ," + // 4: avgRes
                "\"RES_CONSISTENCY\" REAL NOT NULL );"); // 5: resConsistency
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"INTERNAL_RESISTANCE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, InternalResistance entity) {
        // Clearing first leaves every slot skipped below as NULL instead of a value bound for an
        // earlier entity, since one statement can be used for several entities.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one more than the Properties ordinal: id at ordinal 0
            // binds to index 1, resConsistency at 5 binds to 6.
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
 
        String resistance = entity.getResistance();
        if (resistance != null) {
            stmt.bindString(4, resistance);
        }
        // avgRes and resConsistency are primitives, so they are always bound; an unset value binds
        // 0.0.
        stmt.bindDouble(5, entity.getAvgRes());
        stmt.bindDouble(6, entity.getResConsistency());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, InternalResistance entity) {
        // Same bindings as the DatabaseStatement overload above; the two must be kept in step.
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
 
        String resistance = entity.getResistance();
        if (resistance != null) {
            stmt.bindString(4, resistance);
        }
        stmt.bindDouble(5, entity.getAvgRes());
        stmt.bindDouble(6, entity.getResConsistency());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a plain query; the key
        // is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public InternalResistance readEntity(Cursor cursor, int offset) {
        // Columns are read in ordinal order from the offset; with offset 0, mac is column 1 and
        // avgRes column 4.
        InternalResistance entity = new InternalResistance(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mac
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // createTime
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // resistance
            cursor.getFloat(offset + 4), // avgRes
            cursor.getFloat(offset + 5) // resConsistency
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, InternalResistance entity, int offset) {
        // Fills an existing object instead of making a new one, so a refresh updates the instance
        // already in use.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreateTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setResistance(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvgRes(cursor.getFloat(offset + 4));
        entity.setResConsistency(cursor.getFloat(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(InternalResistance entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it lets later update or delete calls
        // find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(InternalResistance entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(InternalResistance entity) {
        // A null id means the entity has not been inserted yet; greenDAO checks this, for example
        // in save, to choose between insert and update.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
