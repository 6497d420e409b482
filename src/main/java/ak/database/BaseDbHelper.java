package ak.database;

import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.util.Md5Util;

import android.content.Context;

import com.tencent.wcdb.database.SQLiteCantOpenDatabaseException;
import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteException;

import java.io.File;

public abstract class BaseDbHelper extends ChatConfig {
    private static final String TAG = "a";
    private SQLiteDatabase database = null;
    private String name;
    private final Context context;
    private final int version;
    private boolean initializing = false;
    private final SQLiteDatabase.CursorFactory errorHandler;
    private SQLiteCipherSpec cipherSpec = new SQLiteCipherSpec()
            .setPageSize(1024).setSQLCipherVersion(3);// sqlcipher old version 的设置项，设置使用3.x版本兼容模式。

    private volatile int olderVersion;

    public int getOlderVersion(){
        return olderVersion;
    }

    /**
     * Create a helper object to create, open, and/or manage a database. This method always returns very quickly. The database is not actually created or opened until one of #getWritableDatabase or #getReadableDatabase is called.
     *
     * @param context
     *            to use to open or create the database
     * @param name
     *            of the database
     * @param errorHandler
     *            the cursor factory used when opening the database
     * @param version
     *            number of the database; if the stored version differs, #onCreate (for a new database) or #onUpgrade is used to bring it to this version
     */
    public BaseDbHelper(Context context, String name, SQLiteDatabase.CursorFactory errorHandler, int version) {
        // The password handed up is the MD5 of the name.
        super(context, name, Md5Util.MD5Encode(name));
        this.context = context;
        this.name = name;
        this.errorHandler = errorHandler;
        this.version = version;
    }

    /**
     * Create and/or open a database that will be used for reading and writing. The first time this is called, the database will be opened and #onCreate and/or #onUpgrade will be
     * called.
     *
     * <p>
     * Once opened successfully, the database is cached, so you can call this method every time you need to write to the database. (Make sure to call #close when you no longer need the
     * database.) Errors such as bad permissions or a full disk may cause this method to fail, but future attempts may succeed if the problem is fixed.
     *
     * <p>
     * Database upgrade may take a long time, you should not call this method from the application main thread, including from ContentProvider#onCreate .
     *
     * @return the opened database, or null if the name is empty
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase(){
        // Only an open, writable handle is reused. A cached read-only handle falls through and is
        // replaced.
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database; // The database is already open for business
        }
        AppLogger.i(TAG, "get old writable db failed.");

        // The method is synchronized, so this only trips when the same thread re-enters, e.g. from
        // onCreate or onUpgrade.
        if (initializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        SQLiteDatabase db = null;
        File databasePath = null;
        boolean success = false;
        try {
            initializing = true;

            // The finally block still runs here: it resets initializing, and nothing is cached.
            if (StringUtils2.empty(name)) {
                AppLogger.w(TAG, "database path,mName is null");
                return null;
            } else {
                AppLogger.i(TAG, "database path,mName is not null,name is:" + name);
            }

            databasePath = getEncryptedDatabasePath(context, name);

            AppLogger.i(TAG, "database path:" + databasePath);
            setWriteAheadLoggingEnabled(false);
            // This open passes no cipherSpec, and neither does the read-only path below.
            db = SQLiteDatabase.openOrCreateDatabase(databasePath, getCipherKey(name), errorHandler, null);


            // A stored version of 0 means a new file. Any other mismatch goes to onUpgrade,
            // including a stored version above the target.
            int version = db.getVersion();
            // Volatile, so other threads can read the pre-upgrade version without taking the lock.
            olderVersion = version;
            if (version != this.version) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, this.version);
                    }
                    // Done inside the transaction, so a failed onCreate or onUpgrade rolls back
                    // the schema and the version number together.
                    db.setVersion(this.version);
                    AppLogger.d(TAG, "database upgrade success.");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            success = true;
            AppLogger.i(TAG, "get new writable db(success): " + db);

            return db;
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            String phoneSDCardPath = FileUtils.getSDCardRootDirectory();
            File f = new File(phoneSDCardPath);
            AppLogger.w(TAG, "f.getTotalSpace():" + f.getTotalSpace() + ",f.getUsableSpace():" + f.getUsableSpace());
            // Requires at least 1024*1024 = 1048576 usable bytes on the SD card root before trying
            // to repair.
            if(f.getUsableSpace() >= 1024*1024) {
                AppLogger.w(TAG, "create db encounter excp," + e.getMessage());
                // Only a failure raised while opening the file calls for creating its parent directory
                boolean needDerive = false;
                int ii = 0;
                for (StackTraceElement ste : e.getStackTrace()) {
                    AppLogger.w(TAG, "stact error info:ste[" + ii++ + "]:" + ste.toString());
                    // Only a failure raised while opening the file calls for creating its parent
                    // directory.
                    if (ste.toString().contains("SQLiteDatabase.open")) {
                        needDerive = true;
                        break;
                    }
                }

                if (needDerive) {
                    AppLogger.w(TAG, "encouter excp ,and need create db parent directory.");
                    createParentDirectory(databasePath.getPath());
                } else {
                    AppLogger.w(TAG, "encouter excp ,but need not create db parent directory.");
                }
            }else {
                AppLogger.w(TAG, "sdcardPath == null || f== null || (f.getTotalSpace()-f.getUsableSpace() < 1024*1024)");
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "encounter excp in getWriteableDatabase by create or open.");
            e.printStackTrace();
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException(e);
        } finally {
            initializing = false;

            // On success the earlier cached handle, possibly read-only, is closed before being
            // replaced. On failure the new handle is closed so it does not leak.
            if (success) {
                if (database != null) {
                    try {
                        AppLogger.d(TAG, "we close database in getWritebleDatabase");
                        database.close();
                    } catch (Exception e) {
                        AppLogger.e(TAG, "encounter excp in getWriteableDatabase by close db.");
                    }
                }

                database = db;
            } else {
                if (db != null){
                    AppLogger.w(TAG, "create database failed,db.close");
                    db.close();
                }
            }
        }
        AppLogger.i(TAG, "get new writable db: " + db);
        return db;
    }

    private void createParentDirectory(String path) {
        File file = new File(path);
        file = file.getParentFile();

        if(!file.exists()) {
            int loop = 3;
            // Makes up to three mkdirs attempts and stops at the first success.
            while (loop-- > 0) {
                if(file.mkdirs()) {
                    AppLogger.e(TAG, "create db parent folder success.");
                    break;
                }else {
                    AppLogger.e(TAG, "create db parent folder failed.");
                }
            }
        }
    }

    /**
     * Create and/or open a database. This will be the same object returned by #getWritableDatabase unless some problem, such as a full disk, requires the database to be opened read-only. In that case, a read-only database object will be returned. If the problem is fixed, a later call to #getWritableDatabase may return the read/write database object.
     *
     * The database is not actually created or opened until one of #getWritableDatabase or #getReadableDatabase is called.
     *
     * @return a database object valid until #getWritableDatabase or #close is called.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Unlike getWritableDatabase, any open handle is returned here, read-only included.
        if (database != null && database.isOpen()) {
            return database; // The database is already open for business
        }

        if (initializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        try {
            return getWritableDatabase();
        } catch (SQLiteException e) {
            if (name == null) throw e; // Can't open a temp database read-only!
            AppLogger.e(TAG, "Couldn't open " + name + " for writing (will try read-only):", e);
        }

        SQLiteDatabase db = null;
        try {
            initializing = true;
            String path = getEncryptedDatabasePath(context, name).getPath();
            db = SQLiteDatabase.openDatabase(path, getCipherKey(name), (SQLiteCipherSpec) null, errorHandler, SQLiteDatabase.OPEN_READONLY, null);
            // No upgrade is attempted on this path; any version mismatch is an error.
            if (db.getVersion() != version) {
                throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to " + version + ": " + path);
            }
            onOpen(db);
            AppLogger.w(TAG, "Opened " + name + " in read-only mode");
            database = db;
            AppLogger.i(TAG, "get new readable db: " + database);
            return database;
        } finally {
            initializing = false;
            // Closes the handle only when it was not cached, i.e. when an exception was thrown.
            if (db != null && db != database) db.close();
        }
    }

    /**
     * Close any open database object.
     */
    @Override
    public synchronized void close() {
        if (initializing) throw new IllegalStateException("Closed during initialization");
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * Called when the database needs to be upgraded. The implementation should use this method to drop tables, add tables, or do anything else it needs to upgrade to the new schema version.
     *
     * <p>
     * If you add new columns you can use ALTER TABLE to insert them into a live
     * table. If you rename or remove columns you can use ALTER TABLE to rename the old table, then create the new table and then populate the new table with the contents of the old table.
     *
     * @param db
     *            The database.
     * @param oldVersion
     *            The old database version.
     * @param newVersion
     *            The new database version.
     */
    @Override
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
