/*
 * Maps OffsetCapacity entities to the OFFSET_CAPACITY table for greenDAO. createTable and
 * dropTable manage the schema. The two bindValues methods write an entity into a prepared
 * statement by column position, and readKey and the two readEntity methods read it back from a
 * cursor at a given column offset. The id is the row key and stays null until an insert, when
 * updateKeyAfterInsert copies the new row id into the entity. The CREATE column order, the
 * Property ordinals and the bind and read positions must all agree.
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
 * DAO for table "OFFSET_CAPACITY".
*/
public class OffsetCapacityDao extends AbstractDao<OffsetCapacity, Long> {

    public static final String TABLENAME = "OFFSET_CAPACITY";

    /**
     * Properties of entity OffsetCapacity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 are the cursor offsets used by readKey and readEntity; the statement
         * bind index is one higher (1 and 2).
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OffsetRSOC = new Property(1, float.class, "offsetRSOC", false, "OFFSET_RSOC");
    }


    public OffsetCapacityDao(DaoConfig config) {
        super(config);
    }
    
    public OffsetCapacityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the SQLite rowid, so an insert that leaves the id unbound
        // gets a fresh id.
        db.execSQL("CREATE TABLE " + constraint + "\"OFFSET_CAPACITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OFFSET_RSOC\" REAL NOT NULL );"); // 1: offsetRSOC
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFSET_CAPACITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OffsetCapacity entity) {
        // Clearing first matters when the id is null: index 1 is then left unbound and reads as
        // NULL, rather than keeping a value bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The float is widened to double for the REAL column.
        stmt.bindDouble(2, entity.getOffsetRSOC());
    }

    /**
     * Same binding for the platform statement type; both overloads must stay in step if columns
     * change.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OffsetCapacity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getOffsetRSOC());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the key is at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public OffsetCapacity readEntity(Cursor cursor, int offset) {
        // OFFSET_RSOC is NOT NULL, so it is read without a null check.
        OffsetCapacity entity = new OffsetCapacity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getFloat(offset + 1) // offsetRSOC
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, OffsetCapacity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOffsetRSOC(cursor.getFloat(offset + 1));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(OffsetCapacity entity, long rowId) {
        // Once the insert's row id is stored in the entity, hasKey returns true for it.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OffsetCapacity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OffsetCapacity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
