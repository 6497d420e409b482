// Stand-in for WCDB (com.tencent.wcdb, served, but its database needs Android native code that
// Robolectric cannot load on Arm and x86): a database, handed on to android.database.sqlite. The cipher key
// and spec are taken but not applied: Android's SQLite has no encryption, so the file is plain.
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;

import java.io.File;

public final class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    /** Makes cursors; the code passes none, so Android's default cursor is used. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, byte[] password, CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return open(file.getPath(), android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
    }

    public static SQLiteDatabase openDatabase(String path, byte[] password, SQLiteCipherSpec cipher, CursorFactory factory, int flags, DatabaseErrorHandler errorHandler) {
        return open(path, flags, errorHandler);
    }

    private static SQLiteDatabase open(String path, int flags, DatabaseErrorHandler errorHandler) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, errorHandler));
        } catch (android.database.sqlite.SQLiteCantOpenDatabaseException e) {
            throw new SQLiteCantOpenDatabaseException(e.getMessage());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    /**
     * From here on, calls let Android's exceptions through unchanged. A failing statement throws
     * android.database.sqlite.SQLiteException, which catch blocks for this package's
     * SQLiteException do not catch, whereas WCDB throws its own exception types here too.
     */
    public int getVersion() { return db.getVersion(); }
    public void setVersion(int version) { db.setVersion(version); }
    public boolean isOpen() { return db.isOpen(); }
    public boolean isReadOnly() { return db.isReadOnly(); }
    public void close() { db.close(); }
    public void beginTransaction() { db.beginTransaction(); }
    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }
    public void endTransaction() { db.endTransaction(); }
    public void execSQL(String sql) { db.execSQL(sql); }
    public void execSQL(String sql, Object[] args) { db.execSQL(sql, args); }
    public Cursor rawQuery(String sql, String[] args) { return db.rawQuery(sql, args); }

    public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, args, groupBy, having, orderBy);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }
}
