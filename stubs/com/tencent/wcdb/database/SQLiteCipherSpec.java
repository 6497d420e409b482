// Stand-in for WCDB (com.tencent.wcdb, served, but its database needs Android native code that
// Robolectric cannot load on Arm and x86): cipher settings, kept but not applied (see SQLiteDatabase).
package com.tencent.wcdb.database;

public class SQLiteCipherSpec {
    public SQLiteCipherSpec setPageSize(int size) { return this; }
    public SQLiteCipherSpec setSQLCipherVersion(int version) { return this; }
}
