// Stand-in for WCDB (com.tencent.wcdb, served, but its database needs Android native code that
// Robolectric cannot load on Arm and x86): a database error.
package com.tencent.wcdb.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) { super(message); }
}
