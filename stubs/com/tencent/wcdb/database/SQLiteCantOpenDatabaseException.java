// Stand-in for WCDB (com.tencent.wcdb, served, but its database needs Android native code that
// Robolectric cannot load on Arm and x86): a database file that cannot be opened.
package com.tencent.wcdb.database;

public class SQLiteCantOpenDatabaseException extends SQLiteException {
    public SQLiteCantOpenDatabaseException(String message) { super(message); }
}
