// Stand-in for WCDB (com.tencent.wcdb, served, but its database needs Android native code that
// Robolectric cannot load on Arm and x86): opens a database and brings it to its version.
package com.tencent.wcdb.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final byte[] password;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private final DatabaseErrorHandler errorHandler;
    private SQLiteDatabase db;

    public SQLiteOpenHelper(Context context, String name, byte[] password, SQLiteCipherSpec cipher,
                            SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        this.context = context;
        this.name = name;
        this.password = password;
        this.factory = factory;
        this.version = version;
        this.errorHandler = errorHandler;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * This stub ignores the flag, while the library turns write-ahead logging on or off.
     */
    public void setWriteAheadLoggingEnabled(boolean enabled) {
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (db != null && db.isOpen()) return db;
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), password, factory, errorHandler);
        int v = d.getVersion();
        if (v != version) {
            d.beginTransaction();
            try {
                // A stored version above the wanted one also goes to onUpgrade. The library calls
                // onDowngrade there, which throws by default.
                if (v == 0) onCreate(d); else onUpgrade(d, v, version);
                d.setVersion(version);
                d.setTransactionSuccessful();
            } finally {
                d.endTransaction();
            }
        }
        onOpen(d);
        return db = d;
    }

    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    public synchronized void close() {
        if (db != null) db.close();
        db = null;
    }
}
