/*
 * Maps TestingResult objects to rows of the TESTING_RESULT SQLite table through the greenDAO
 * AbstractDao base class, which calls these hooks when it inserts, loads and updates rows. Each
 * Properties ordinal is also the column's position. bindValues binds a column at ordinal + 1
 * because statement parameters start at 1, and both readEntity methods read it at offset +
 * ordinal. Adding or reordering a column therefore means changing the Properties entry,
 * createTable, bindValues and both readers together.
 */
package cn.talvizo.psychology;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "TESTING_RESULT".
*/
public class TestingResultDao extends AbstractDao<TestingResult, Long> {

    /**
     * Must match the quoted table name in the CREATE and DROP statements below, which repeat it
     * literally.
     */
    public static final String TABLENAME = "TESTING_RESULT";

    /**
     * Properties of entity TestingResult.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The id field is a Long so that it can stay null until the database assigns a row id on
         * insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored as epoch milliseconds in an INTEGER column declared UNIQUE, so two results with
         * the same millisecond timestamp cannot both be inserted.
         */
        public final static Property TestingTime = new Property(1, java.util.Date.class, "testingTime", false, "TESTING_TIME");
        public final static Property SimpleTestingTime = new Property(2, String.class, "simpleTestingTime", false, "SIMPLE_TESTING_TIME");
        public final static Property TestType = new Property(3, Integer.class, "testType", false, "TEST_TYPE");
        /**
         * SQLite has no boolean type, so this is kept as INTEGER 1 or 0.
         */
        public final static Property IsUpload = new Property(4, Boolean.class, "isUpload", false, "IS_UPLOAD");
        public final static Property Data = new Property(5, String.class, "data", false, "DATA");
    };


    public TestingResultDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TESTING_RESULT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TESTING_TIME\" INTEGER UNIQUE," + // 1: testingTime
                "\"SIMPLE_TESTING_TIME\" TEXT," + // 2: simpleTestingTime
                "\"TEST_TYPE\" INTEGER," + // 3: testType
                "\"IS_UPLOAD\" INTEGER," + // 4: isUpload
                "\"DATA\" TEXT);"); // 5: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TESTING_RESULT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TestingResult entity) {
        // The statement is reused, so it is cleared first. A field that is null on this entity is
        // simply not bound, and it must go in as NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so the AUTOINCREMENT column picks the next row
            // id.
            stmt.bindLong(1, id);
        }
 
        java.util.Date testingTime = entity.getTestingTime();
        if (testingTime != null) {
            // Only the millisecond count is kept, and the readers rebuild the Date from it.
            stmt.bindLong(2, testingTime.getTime());
        }
 
        String simpleTestingTime = entity.getSimpleTestingTime();
        if (simpleTestingTime != null) {
            stmt.bindString(3, simpleTestingTime);
        }
 
        Integer testType = entity.getTestType();
        if (testType != null) {
            stmt.bindLong(4, testType);
        }
 
        Boolean isUpload = entity.getIsUpload();
        if (isUpload != null) {
            // true is stored as 1 and false as 0, and the readers turn any non-zero value back
            // into true.
            stmt.bindLong(5, isUpload ? 1l: 0l);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(6, data);
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TestingResult entity) {
        if(entity != null) {
            // Null for a null entity and also for an entity that has not been inserted yet.
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row block that starts at offset, and a NULL there
        // gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    /** @inheritdoc */
    @Override
    public TestingResult readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order, and every NULL column becomes a null field
        // rather than 0 or false.
        TestingResult entity = new TestingResult( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // testingTime
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // simpleTestingTime
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // testType
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isUpload
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // data
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TestingResult entity, int offset) {
        // Same column mapping as the constructor-based reader, but it overwrites an existing
        // object, so every field is replaced, including those read as null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTestingTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setSimpleTestingTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTestType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIsUpload(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TestingResult entity, long rowId) {
        // Receives the row id SQLite assigned on insert, so the caller's object now carries the
        // key it was stored under.
        entity.setId(rowId);
        return rowId;
    }
}
