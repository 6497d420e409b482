/*
 * Keeps one shared helper over a WCDB SQLite database named by the current username, and wraps
 * common reads and writes on it. getInstance or getDataBaseHelper picks the database by name and
 * builds a fresh helper when the name changes. onCreate lays down every table, and onUpgrade
 * patches older schemas before calling onCreate to fill in any absent table. Write helpers get the
 * writable database, run single statements or batches inside one transaction, and turn exceptions
 * into printed stack traces plus a fallback return value. Read helpers run raw SQL, hand each
 * cursor row to a caller-supplied RowMapper and close the cursor on every path.
 */
package ak.database;

import app.AppContext;
import app.im.module.QueryModel;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.AppLogger;
import app.chat.utils.TimeUtils;

import android.content.ContentValues;
import android.database.Cursor;

import com.tencent.wcdb.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BaseDbHelper is built from a context, a name, a null factory and a version, so the static name
 * and version must already be set when the constructor runs.
 */
public class DataBaseHelper extends BaseDbHelper {
	/**
	 * The one live helper; it is replaced when a different database name is requested and cleared
	 * by destroy.
	 */
	private static DataBaseHelper instance = null;
	/**
	 * Name and version read by the private constructor; getInstance writes both just before each
	 * construction.
	 */
	private static String dbName = "";
	private static int dbVersion = -1;
	/**
	 * Primary-key column used by deleteById, updateById and updateByIds; every table created below
	 * except topics names its key _id.
	 */
	private String idColumn = "_id";

	/**
	 * Turns the cursor's current row into an object; the int argument is the total row count in
	 * queryForObject but the zero-based row position in queryForList and queryForHashMap.
	 */
	public interface RowMapper<T> {
		T mapRow(Cursor cursor, int i);
	}
	/**
	 * Takes the name and version from the statics rather than from parameters, so callers must
	 * assign dbName and dbVersion first, as getInstance does.
	 */
	private DataBaseHelper() {
		super(AppContext.get(), dbName, null, dbVersion);
	}

	/**
	 * Synchronized so two threads cannot both see instance as null and build two helpers. A null
	 * or empty name, or a version of zero or less, returns null and leaves the current helper
	 * alone. The same name keeps the existing helper and only rewrites the statics, so that helper
	 * keeps the version it was built with; a different name closes the old helper and builds a new
	 * one.
	 */
	public synchronized static DataBaseHelper getInstance(String DBName,
			int version) {
		if (null == DBName || DBName.equals("") || version <= 0) {
			AppLogger.w("DataBaseHelper", "db name " + DBName + ", ver "
					+ version + ", invalid!");
			return null;
		}

		AppLogger.i("DataBaseHelper", "database name is:" + DBName);

		if (instance == null) {
			AppLogger.i("DataBaseHelper",
					"DataBaseHelper intance is null !!!");
			dbName = DBName;
			dbVersion = version;
			instance = new DataBaseHelper();
		} else if (DBName.equals(dbName)) {
			AppLogger
					.i("DataBaseHelper", "DataBaseHelper mDBName is not change : " + dbName);
			dbName = DBName;
			dbVersion = version;
		} else {
			String oldDBName = dbName;// 如果不一样，则创建新的
			// The old helper is closed before the reference is replaced, so its connection does
			// not stay open.
			instance.close();
			AppLogger.i("DataBaseHelper",
					"DataBaseHelper mDBName is  change oldDbName: "
							+ oldDBName + " new DBname : " + DBName);
			dbName = DBName;
			dbVersion = version;
			instance = new DataBaseHelper();
		}

		return instance;
	}

	/**
	 * Returns the shared static helper, which after a name switch need not be this object.
	 */
	public DataBaseHelper getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every CREATE uses IF NOT EXISTS, so onUpgrade can call this again to add only the
		// missing tables; it never adds columns to a table that already exists, which is why
		// upgrades need their own ALTER statements.
		super.onCreate(db);
		// unique_id is UNIQUE, so the CONFLICT_IGNORE inserts below skip a second copy of the same
		// message instead of failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS im_msg_his("
				+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "unique_id NVARCHAR UNIQUE, status NVARCHAR,readStatus NVARCHAR, "
				+ "content NVARCHAR, with NVARCHAR, src NVARCHAR, type NVARCHAR, dir NVARCHAR, "
				+ "chatType NVARCHAR, security NVARCHAR, destroy NVARCHAR, attachment NVARCHAR,attention_msg NVARCHAR,at_msg NVARCHAR,src_hd NVARCHAR, timestamp LONG,"
				+ "replyInfo NVARCHAR, "
				+ "enc_ver LONG DEFAULT 0, "
				+ "e2e_head TEXT, "
				+ "seq_no LONG DEFAULT 0"+
				");");
		db.execSQL("CREATE TABLE IF NOT EXISTS im_notice("
				+ "_id  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "type  NVARCHAR," + "dispStatus  NVARCHAR,"
				+ "readStatus  NVARCHAR," + "title  NVARCHAR,"
				+ "content  NVARCHAR," + "with  NVARCHAR," + "src  NVARCHAR,"
				+"addtional  NVARCHAR,"+"time  NVARCHAR,"+"timestamp  LONG,"+"status  NVARCHAR,avatar_url NVARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS contacts ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "contact_name TEXT UNIQUE,"
				+ "contact_nickname TEXT ," + "contact_remark TEXT,"
				+ "contact_gender TEXT," + "contact_location TEXT,"
				+ "contact_namepy TEXT," + "contact_namefirstchar TEXT,"
				+ "contact_sortletters TEXT," + "contact_namecode TEXT,"
				+ "contact_publickey TEXT," + "contact_bindingid TEXT,"
				+ "passcode_switch TEXT," + "app_ver TEXT," + "alias TEXT,"
				+ "original_avatar_url TEXT," + "platform TEXT,"
				+ "ver_code LONG DEFAULT 0," + "thumbnail_url TEXT,"
				+ "show_phone_switch TEXT," + "akey_id TEXT,"
				+ "push_status TEXT," + "screen_shot_punish TEXT,"+"member_level TEXT,"+"expired_time LONG DEFAULT 0,"+"department LONG DEFAULT 0,"+"stick LONG DEFAULT 0,"+"pub_key TEXT DEFAULT '',"+"contact_group TEXT,"+"duty TEXT,"+"label TEXT,"+"contact_sort_number FLOAT DEFAULT 0"+");");
		db.execSQL("CREATE TABLE IF NOT EXISTS groups ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "group_name TEXT UNIQUE,"
				+ "group_nickname TEXT NOT NULL," + "group_owner TEXT,"
				+ "group_security TEXT," + "group_news TEXT,"
				+ "group_avatarurl TEXT," + "group_simplename TEXT,"
				+ "members_info TEXT," + "manager_info TEXT,"
				+ "group_only_owner_voice TEXT," + "group_only_audio TEXT,"
				+ "attention_list TEXT,"
				+ "akey_id TEXT," + "ver_code LONG DEFAULT 0,"
				+ "screen_punish TEXT DEFAULT 'false',"
				+ "allow_search_by_akey_id TEXT," + "push_status TEXT,"
				+ "public_group TEXT,"
				+ "join_direct BOOLEAN DEFAULT 0,"
				+ "mem_hide BOOLEAN DEFAULT 0,"
				+ "stick BOOLEAN DEFAULT 0"
				+ ",allow_r_destroy BOOLEAN DEFAULT 1"
				+ ",keys TEXT DEFAULT ''"
				+ ",black_board TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS strangers ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "stg_name TEXT unique,"
				+ "stg_nick_name TEXT NOT NULL," + "stg_remark TEXT,"
				+ "stg_gender TEXT," + "stg_location TEXT,"
				+ "stg_name_py TEXT," + "stg_name_initial TEXT,"
				+ "stg_sort_letter TEXT," + "stg_name_code TEXT,"
				+ "stg_org_avt_url TEXT," + "stg_thumb_url TEXT,"
				+ "stg_akey_id TEXT," + "stg_member_level TEXT,"+"stg_department LONG DEFAULT 0,"+"stg_group TEXT,"+"stg_duty TEXT,"+"stg_sort_number FLOAT DEFAULT 0"+");");
		db.execSQL("CREATE TABLE IF NOT EXISTS sync_info ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "sync_type TEXT UNIQUE DEFAULT '' ," + "sync_ver_code LONG DEFAULT 0 );");
		db.execSQL("CREATE TABLE IF NOT EXISTS my_info ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "my_info_name TEXT UNIQUE,"
				+ "my_info_nickname TEXT ," + "my_info_remark TEXT,"
				+ "my_info_gender TEXT," + "my_info_contactname TEXT,"
				+ "my_info_location TEXT," + "my_info_headimg INTEGER,"
				+ "my_info_namepy TEXT," + "my_info_namefirstchar TEXT,"
				+ "my_info_sortletters TEXT," + "my_info_namecode TEXT,"
				+ "my_info_publickey TEXT," + "my_info_bindingid TEXT,"
				+ "my_info_passcode TEXT," + "my_info_app_ver TEXT,"
				+ "my_info_avatar_url TEXT," + "my_info_platform TEXT,"
				+ "my_info_ver_code LONG DEFAULT 0,"
				+ "my_info_thumbnail_url TEXT," + "my_info_show_phone_switch TEXT,"
				+ "my_info_akey_id TEXT," + "my_info_screenshot_punish TEXT,"+"my_info_member_level TEXT,"+"my_info_expired_time LONG DEFAULT 0,"+"my_info_department LONG DEFAULT 0,"+"my_info_group TEXT DEFAULT '',"+ "duty TEXT ,"+ "label TEXT ,"+ "pub_key TEXT DEFAULT '',"+ "my_info_sort_number FLOAT DEFAULT 0."+");");
		db.execSQL("CREATE TABLE IF NOT EXISTS akey_assistant ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "akey_assistant_name TEXT UNIQUE,"
				+ "akey_assistant_nickname TEXT ,"
				+ "akey_assistant_remark TEXT ," + "akey_assistant_gender TEXT,"
				+ "akey_assistant_location TEXT,"
				+ "akey_assistant_avatar_url TEXT," + "akey_assistant_ver_code LONG DEFAULT 0,"+ "stick LONG DEFAULT 0,"
				+ "akey_assistant_thumbnail_url TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS my_private_info ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "my_private_info_type TEXT UNIQUE," + "my_private_info_typevalue TEXT"
				+ ");");
		// with is UNIQUE, which gives one session row per peer; unread and the seq_no counters
		// start at 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS msg_session ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "with TEXT UNIQUE DEFAULT '',"
				+ "unread INTEGER DEFAULT 0," + "premier_time LONG DEFAULT 0,"
				+ "last_uid_security TEXT DEFAULT '',"
				+ "last_multi_uid_security TEXT DEFAULT '',"
				+ "session_id TEXT DEFAULT '',"
				+ "chat_type TEXT DEFAULT '',"
				+ "first_message_seq_no LONG DEFAULT 0,"
				+ "last_message_seq_no LONG DEFAULT 0,"
				+ "last_local_message_seq LONG DEFAULT 0"
				+ ");");
		// Key/value pairs; querySimpleData reads exactly the key and value columns defined here.
		db.execSQL("CREATE TABLE IF NOT EXISTS simple_data ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "key TEXT UNIQUE DEFAULT '' ,"+ "value TEXT DEFAULT '' );");

		db.execSQL("CREATE TABLE IF NOT EXISTS broadcast_msg("
				+ "_id  INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "msg_content_type  NVARCHAR," + "timestamp  LONG,"
				+ "destroy  NVARCHAR," + "broadcast_attach  NVARCHAR,"+"targets NVARCHAR);");

		db.execSQL("CREATE TABLE IF NOT EXISTS channels ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "version_code LONG DEFAULT 0,"
				+ "inner_id TEXT UNIQUE NOT NULL,"
				+ "nick TEXT," + "channel_id TEXT,"
				+ "avatar_key TEXT," + "description TEXT," + "org TEXT,"
				+ "org_des TEXT," + "manager TEXT," + "create_time LONG DEFAULT 0,"+ "update_time LONG DEFAULT 0,"+"stick_time LONG DEFAULT 0);");
		// Unlike the other tables, the key column here is id, not _id, so the helpers that match
		// on idColumn find no rows in topics; count starts at 1 for a new row.
		db.execSQL("CREATE TABLE IF NOT EXISTS topics ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT," + "tp TEXT NOT NULL,"
				+ "with TEXT "+" NOT NULL," + "ts LONG  DEFAULT 0,"
				+ "count INTEGER DEFAULT 1);");
		db.execSQL("CREATE TABLE IF NOT EXISTS bots ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "version_code LONG DEFAULT 0,"
				+ "inner_id TEXT UNIQUE NOT NULL,"
				+ "nick TEXT," + "bot_id TEXT,"
				+ "avatar_key TEXT," + "description TEXT,"
				+ "manager TEXT," + "menu TEXT,"+ "stick_time LONG DEFAULT 0,"+"create_time LONG DEFAULT 0,"+"update_time LONG DEFAULT 0,"+ "is_public BOOLEAN DEFAULT 1);");
		// key is UNIQUE, so an ignored insert of an existing key leaves the earlier download
		// record in place.
		db.execSQL("CREATE TABLE IF NOT EXISTS download_record ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "key TEXT UNIQUE DEFAULT '',"
				+ "name TEXT DEFAULT '',"
				+ "readStatus INTEGER DEFAULT 0,"
				+ "dlStatus INTEGER DEFAULT 0,"
				+ "mimeType TEXT DEFAULT '',"
				+ "totalBytes LONG DEFAULT 0,"
				+ "url TEXT DEFAULT '',"
				+ "timestamp LONG DEFAULT 0,"
				+ "other TEXT DEFAULT ''"
			   +");");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// A downgrade is logged and left as it is: no drops, no ALTERs and no onCreate pass.
		if (oldVersion > newVersion) {
			AppLogger.w("DataBaseHelper",
					"error database upgrade,new ver:" + newVersion
							+ ",old ver:" + oldVersion);
			return;
		}

		// Runs first; for versions below 48 it drops five tables, which the closing onCreate call
		// rebuilds with every current column.
		dropLegacyTables(db,oldVersion);
		/**
		 * 补充 stick 字段
		 */
		if (oldVersion == 48) {
			if (!columnExists(db, "contacts", "stick")) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN stick LONG DEFAULT 0");
			}
			if (!columnExists(db, "groups", "stick")) {
				db.execSQL("ALTER TABLE groups ADD COLUMN stick TEXT ");
			}

		}
		// No version guard: any upgrade adds stick to akey_assistant whenever columnExists reports
		// it missing.
		if (!columnExists(db, "akey_assistant", "stick")) {
			db.execSQL("ALTER TABLE akey_assistant ADD COLUMN stick TEXT ");
		}
		/**
		 * 职位 标签
		 */
		upgradeContactsDutyLabel(db, oldVersion);
		/**
		 * 通知 addtional 字段
		 */
		upgradeNoticeAddtional(db, oldVersion);
		/**
		 * 机器人
		 */
		upgradeBotsIsPublic(db, oldVersion);
		/**
		 * 通知新增 timestamp 字段
		 */
		upgradeNoticeTimestamp(db, oldVersion);
		/**
		 * groups 新增字段 mem_hide
		 */
		upgradeGroupsMemHide(db, oldVersion);

		// Worked case: upgrading from 49 to 57 skips the drops; adds stick to akey_assistant, duty
		// and label, addtional, timestamp and mem_hide; skips is_public because 49 is below 51;
		// then creates any table still absent.
		onCreate(db);/* 补建缺失的表 */
	}
	/**
	 * Counts sqlite_master rows of type table with this name, with the name bound as a parameter.
	 * Returns false when the count is 0, or when reading column 0 throws
	 * IndexOutOfBoundsException, which is caught and printed.
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		boolean isExists = false;
		String sql_check_exits = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
		Cursor cursor = db.rawQuery(sql_check_exits, new String[]{tableName});
		cursor.moveToFirst();
		try {
			if(cursor.getInt(0) != 0) {
				isExists = true;
			}
		} catch (java.lang.IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		cursor.close();
		return isExists;
	}

	/**
	 * im_notice 新增 addtional 字段
	 */
	private void upgradeNoticeAddtional(SQLiteDatabase db, int oldVersion) {
		// Any database older than 52 gains addtional, but only when the table exists and lacks the
		// column, so the ALTER never runs twice on the same table.
		if (oldVersion < 52) {
			if (tableExists(db,"im_notice") && !columnExists(db, "im_notice", "addtional")) {
				db.execSQL("ALTER TABLE im_notice ADD COLUMN addtional NVARCHAR");
			}
		}
	}

	/**
	 * groups 新增 mem_hide 字段
	 */
	private void upgradeGroupsMemHide(SQLiteDatabase db, int oldVersion) {
		// Applies to versions 48 through 56; below 48, groups was dropped and onCreate rebuilds it
		// with mem_hide already present.
		if (oldVersion < 57 && oldVersion >= 48) {
			if (tableExists(db,"groups") && !columnExists(db, "groups", "mem_hide")) {
				db.execSQL("ALTER TABLE groups ADD COLUMN mem_hide BOOLEAN DEFAULT 0");
			}
		}
	}

	/**
	 * im_notice 新增 timestamp 字段
	 */
	private void upgradeNoticeTimestamp(SQLiteDatabase db, int oldVersion) {
		if(oldVersion < 56){
			if(tableExists(db, "im_notice") && !columnExists(db,"im_notice", "timestamp")){
				// The default is the value of TimeUtils.getRightTime() at upgrade time, written
				// into the DDL as a fixed literal, so every existing notice row reads that same
				// timestamp.
				db.execSQL("ALTER TABLE im_notice ADD COLUMN timestamp LONG DEFAULT " + TimeUtils.getRightTime());
			}
		}
	}

	/**
	 * 机器人新增 is_public
	 */
	private void upgradeBotsIsPublic(SQLiteDatabase db, int oldVersion) {
		// Versions below 51 fall outside this range, so for them is_public only appears when
		// onCreate builds bots fresh.
		if(oldVersion >= 51 && oldVersion < 53){
			if(tableExists(db, "bots") && !columnExists(db,"bots", "is_public")){
				db.execSQL("ALTER TABLE bots ADD COLUMN is_public BOOLEAN DEFAULT 1");
			}
		}
	}

	/**
	 * 职位 标签
	 */
	private void upgradeContactsDutyLabel(SQLiteDatabase db, int oldVersion) {
		// Versions 48 and 49 only. contacts and my_info each get duty and label, while strangers
		// gets only stg_duty; below 48 these tables are dropped and rebuilt, so they need no
		// patch.
		if (oldVersion < 50 && oldVersion >= 48) {
			if (tableExists(db, "contacts") && !columnExists(db, "contacts", "duty")) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN duty TEXT");
			}
			if (tableExists(db, "contacts") && !columnExists(db, "contacts", "label")) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN label TEXT");
			}
			if (tableExists(db, "my_info") && !columnExists(db, "my_info", "duty")) {
				db.execSQL("ALTER TABLE my_info ADD COLUMN duty TEXT");
			}
			if (tableExists(db, "my_info") && !columnExists(db, "my_info", "label")) {
				db.execSQL("ALTER TABLE my_info ADD COLUMN label TEXT");
			}
			if (tableExists(db, "strangers") && !columnExists(db, "strangers", "stg_duty")) {
				db.execSQL("ALTER TABLE strangers ADD COLUMN stg_duty TEXT ");
			}
		}
	}

	/**
	 * For versions below 48, im_msg_his is kept and patched with enc_ver and e2e_head, so stored
	 * messages survive, while my_info, contacts, groups, strangers and sync_info are dropped and
	 * recreated empty by onCreate.
	 */
	private void dropLegacyTables(SQLiteDatabase db, int oldVersion) {

		if (oldVersion < 48) {
			if (!columnExists(db, "im_msg_his", "enc_ver")) {
				db.execSQL("ALTER TABLE im_msg_his ADD COLUMN enc_ver LONG DEFAULT 0");
			}
			if (!columnExists(db, "im_msg_his", "e2e_head")) {
				db.execSQL("ALTER TABLE im_msg_his ADD COLUMN e2e_head"
						+ " TEXT ");
			}

			db.execSQL("DROP TABLE IF EXISTS my_info");
			db.execSQL("DROP TABLE IF EXISTS contacts");
			db.execSQL("DROP TABLE IF EXISTS groups");
			db.execSQL("DROP TABLE IF EXISTS strangers");
			db.execSQL("DROP TABLE IF EXISTS sync_info");
		}
	}

	/**
	 * Reads the column names from an empty LIMIT 0 result, so no rows are fetched. The table name
	 * is concatenated because it cannot be bound as a parameter. A missing table throws inside
	 * rawQuery, which is logged and reported as false, the same as a missing column.
	 */
	private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + tableName + " LIMIT 0"; 
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
				return true;
			}
		} catch (Exception e) {
			AppLogger.e("DataBaseHelper", "check ColumnExists1..." + e.getMessage());
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Any failure, including a syntax error, is printed and swallowed, so callers get no signal.
	 */
	public void execSQL(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Map keys are group names and list entries are member names; each pair marks that member's
	 * messages in that group as hidden. All updates share one transaction, so a failure at any
	 * pair, such as a null list for a key, rolls back every earlier pair because
	 * setTransactionSuccessful is never reached.
	 */
	public void hideMessage(HashMap<String, ArrayList<String>> hidelistMap) {
		if (hidelistMap == null || hidelistMap.size() == 0) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			for (String groupname : hidelistMap.keySet()) {
				for (String username : hidelistMap.get(groupname)) {
					db.execSQL("update im_msg_his set status='hide' where with=? and src=?",
							new Object[] { groupname, username });
					AppLogger.i("DataBaseHelper",
							"hide group:" + groupname + ",member:" + username
									+ "'s message");
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns the new row id, or -1 for null values or an exception. CONFLICT_IGNORE means a row
	 * that clashes with a UNIQUE column is skipped instead of replacing the existing one.
	 */
	public long insert(String tbName, ContentValues values) {
		if(values == null) {
			AppLogger.w("DataBaseHelper", "content is null");
			return -1;
		}

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			return db.insertWithOnConflict(tbName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e) {
			AppLogger.w("DataBaseHelper", "insert message encounter exception,in Exception branch:" + e.getMessage());
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Inserts every item in one transaction. Per-row results are ignored, so skipped duplicates
	 * pass silently, and an exception partway through rolls back all of them; an empty list
	 * commits nothing.
	 */
	public void insert(String tbName, List<ContentValues> values) {

		if(values == null) {
			AppLogger.w("DataBaseHelper", "contents is null,return");
			return;
		}

		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			for(ContentValues data : values) {
				db.insertWithOnConflict(tbName, null, data,SQLiteDatabase.CONFLICT_IGNORE);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			AppLogger.w("DataBaseHelper", "insert message encounter exception,in Exception branch:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if(null != db) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns the number of rows deleted, or 0 when none matched or an exception occurred. Only
	 * the value is bound; tbName and fieldName are spliced into the SQL.
	 */
	public synchronized int deleteByField(String tbName, String fieldName,
			String fieldData) {
		int ret = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			ret = db.delete(tbName, fieldName + "=?",
					new String[] { fieldData });
			AppLogger.i("DataBaseHelper",
					"delete by filed,table:" + tbName + ",field:" + fieldName
							+ ",value:" + fieldData + ",ret:" + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 针对同一个字段的不同value
	 */
	public void deleteByField(String tbName, String fieldName, List<String> listValue) {
		// Deletes one row set per value inside a single transaction. A null list throws inside the
		// try before any delete runs, so nothing is removed.
		SQLiteDatabase db = null;
		try {
			int ret = 0;
			db = getWritableDatabase();
			db.beginTransaction();
			for(String fieldData : listValue) {
				ret = db.delete(tbName, fieldName + "=?", new String[] { fieldData });
				AppLogger.i("DataBaseHelper", "delete by filed,table:" + tbName + ",field:" + fieldName + ",value:" + fieldData + ",ret:" + ret);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(null != db) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Joins the field names as col=? with AND; for example, fields {with, src} gives with=? AND
	 * src=?, so values must hold one entry per field in the same order. An empty fields array
	 * throws at fields[0], which is caught and returns 0.
	 */
	public int deleteByFields(String tbName, String[] fields, String[] values) {
		int ret = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			StringBuilder where = new StringBuilder();
			if (fields.length == 1) {
				where.append(fields[0]);
				where.append("=?");
			} else {
				where.append(fields[0]);
				where.append("=?");
				for (int i = 1; i < fields.length; i++) {
					where.append(" AND ");
					where.append(fields[i]);
					where.append("=?");
				}
			}
			ret = db.delete(tbName, where.toString(), values);
			AppLogger.i("DataBaseHelper",
					"delete by Fields,table:" + tbName + ",filed:"
							+ where.toString() + ",ret" + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the rows deleted, or 0 after an exception; a null selection deletes every row of the
	 * table, as with SQLiteDatabase.delete.
	 */
	public int deleteByCondition(String tbName, String selection,
			String[] selectionArgs) {
		try {
			// Only the first element of selectionArgs is logged; null or empty args log as null.
			AppLogger.i("DataBaseHelper", "delete table name:" + tbName
					+ ",where clause:" + selection + ", where args[0]:"
					+ (selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null));
			SQLiteDatabase db = getWritableDatabase();
			int ret = db.delete(tbName, selection, selectionArgs);
			AppLogger.w("DataBaseHelper", "delete end normally,result is:" + ret);
			return ret;
		}catch (Exception e) {
			AppLogger.w("DataBaseHelper", "delete by condition encounter exception," + e.getMessage());
			e.printStackTrace();
		}

		AppLogger.d("DataBaseHelper", "delete end unnormally,result 0");
		return 0;
	}


	/**
	 * 删除一连串的数据
	 * @param tbName 表名
	 * @param Selection 删除的前缀
	 * @param selectionArgs 删除后缀的数据
	 */
	public void deleteByConditions(String tbName, String Selection, List<String> selectionArgs) {

		// Runs the same Selection once per element, binding that element as its only argument, so
		// Selection must hold exactly one ?; with [a, b] it issues two deletes. All of them run in
		// one transaction, and a failure rolls back every delete.
		SQLiteDatabase db = null;
		if(selectionArgs == null) {
			AppLogger.w("DataBaseHelper", "whereArgs is null return");
			return;
		}
		// Start time for the duration logged after the transaction ends.
		long starTime = System.currentTimeMillis();
		int ret = 0;
		try {
			AppLogger.d("DataBaseHelper", "delete table name:" + tbName + ",where clause:" + Selection);
			db = getWritableDatabase();
			db.beginTransaction();
			for(String argRow : selectionArgs) {
				ret = db.delete(tbName, Selection, new String[]{argRow});
				AppLogger.d("DataBaseHelper", "delete end normally," + argRow + ",result is:" + ret);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			AppLogger.e("DataBaseHelper", "delete by condition encounter exception," + e.getMessage());
			e.printStackTrace();
		}finally {
			if(null != db) {
				db.endTransaction();
			}
		}
		AppLogger.i("DataBaseHelper", "delete end normally over,consume time:" + (System.currentTimeMillis() - starTime) + ",size:" + selectionArgs.size());
	}

	/**
	 * Deletes by the _id column held in idColumn, delegating to the synchronized deleteByField.
	 */
	public int deleteById(String tbName, String idData) {
		try {
			return deleteByField(tbName, idColumn, idData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the number of rows changed, or 0 when the id matches nothing or an exception
	 * occurred.
	 */
	public synchronized int updateById(String tbName, String id,
			ContentValues cv) {
		int ret = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			ret = db.update(tbName, cv, idColumn + "=?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Applies the same values to every listed id in one transaction. The rethrow from the inner
	 * catch skips setTransactionSuccessful, so endTransaction rolls back every id; an empty list
	 * commits nothing and returns true.
	 */
	public boolean updateByIds(String table, List<String> ids, ContentValues cv) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return false;
		}
		boolean result = true;
		try {
			// 只有更新本身失败时才把结果置为 false
			try {
				db.beginTransaction();
				for (int i = 0; i < ids.size(); i++) {
					db.update(table, cv, idColumn + "=?", new String[] { ids.get(i)});
				}
			} catch (Exception e) {
				result = false;
				throw e;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns -1 on an exception, which is distinct from 0 when no row matched.
	 */
	public int update(String table, ContentValues cv, String whereClause,
			String[] whereArgs) {
		int ret = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			ret = db.update(table, cv, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Applies cv.get(i) with whereArgs.get(i) and the one shared whereClause, so both lists are
	 * paired by index; a shorter whereArgs throws, and the whole batch rolls back.
	 */
	public void update(String table, List<ContentValues> cv, String whereClause,
			ArrayList<String[]> whereArgs) {
		SQLiteDatabase db =null;
		try  {
			db = getWritableDatabase();
			db.beginTransaction();
			for(int i = 0;i<cv.size();i++){
				db.update(table, cv.get(i), whereClause, whereArgs.get(i));
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(db != null) {
				db.endTransaction();
			}
		}
	}

	/**
	 * Builds SELECT COUNT(*) FROM tbName WHERE fieldName =? with only the value bound; the result
	 * is true when the count is above 0.
	 */
	public boolean isExistsByField(String tbName, String fieldName,
			String fieldData) {

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT COUNT(*)");
		sb.append(" FROM ");
		sb.append(tbName);
		sb.append(" WHERE ");
		sb.append(fieldName);
		sb.append(" =?");
		try {
			return isExistsBySQL(sb.toString(), new String[] { fieldData });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Same query shape as isExistsByField, with one =? per field joined by AND and the values
	 * bound in field order. Returns a Boolean so that null can be returned if isExistsBySQL
	 * throws.
	 */
	public synchronized Boolean isExistsByFields(String tbName, String[] fields,
			String[] values) {
		StringBuilder sb = new StringBuilder();
		if (fields.length == 1) {
			sb.append("SELECT COUNT(*)");
			sb.append(" FROM ");
			sb.append(tbName);
			sb.append(" WHERE ");
			sb.append(fields[0]);
			sb.append(" =?");

		} else {
			sb.append("SELECT COUNT(*)");
			sb.append(" FROM ");
			sb.append(tbName);
			sb.append(" WHERE ");
			sb.append(fields[0]);
			sb.append(" =?");
			for (int i = 1; i < fields.length; i++) {
				sb.append(" AND ");
				sb.append(fields[i]);
				sb.append(" =?");
			}
		}
		String sql = sb.toString();
		try {
			return isExistsBySQL(sql, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 判断查询结果第一列的计数是否大于 0
	 */
	public boolean isExistsBySQL(String sql, String[] args) {
		// Expects the first column of the first row to be a count; no row, or any exception, gives
		// false. The cursor is closed on each path, with the finally block as the last guard.
		Cursor cur = null;
		boolean ret = false;
		try {
			cur = getReadableDatabase().rawQuery(sql, args);
			if (cur.moveToFirst()) {
				ret = cur.getInt(0) > 0;
				cur.close();
				cur = null;
				return ret;
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return false;
	}

	/**
	 * Maps only the first row and passes cur.getCount() as the int argument; a query returning 3
	 * rows calls mapRow once with 3. Returns null when there is no row or on any exception.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(RowMapper<T> rowMapper, String sql,
			String[] args) {
		Cursor cur = null;
		T t = null;
		try {
			cur = getReadableDatabase().rawQuery(sql, args);
			if (cur.moveToFirst()) {
				t = rowMapper.mapRow(cur, cur.getCount());
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return t;
	}

	/**
	 * Walks every row with moveToNext, passing the zero-based position, and drops null mapper
	 * results. No rows gives an empty list, a rawQuery failure gives null because the list is
	 * created afterwards, and a failure mid-walk returns the rows mapped so far.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql,
			String[] args) {
		Cursor cur = null;
		T t = null;
		List<T> beans = null;
		try {
			cur = getReadableDatabase().rawQuery(sql, args);
			beans = new ArrayList<T>();
			while (cur.moveToNext()) {
				t = rowMapper.mapRow(cur, cur.getPosition());
				if (t != null) {
					beans.add(t);
				}
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return beans;
	}

	public List<QueryModel<String, String>> querySimpleData(String sql) {
		// Reads the key and value columns by name, so sql must select both, as from simple_data; a
		// missing column makes getColumnIndex return -1 and getString fail, which queryForList
		// catches.
		return queryForList((cursor, index) -> {
			QueryModel<String,String> qm = new QueryModel<String,String>();
			String key = null;
			String value = null;
			if(cursor != null) {
				int keyIndex = cursor.getColumnIndex("key");
				key = cursor.getString(keyIndex);
				int valueKey = cursor.getColumnIndex("value");
				value = cursor.getString(valueKey);
				qm.setKey(key);
				qm.setValue(value);
			}
			return qm;
		} ,sql,null);
	}

	
	
	/**同一个表格的一个字段为键的数据查询 功能**/
	@SuppressWarnings("unchecked")
	public <T> HashMap<String, T> queryForHashMap(RowMapper<T> rowMapper, String sql,
			String[] args ,String keyField) {
		// Keys each mapped row by the string in keyField, which must be among the selected
		// columns; a repeated key keeps the later row. As in queryForList, null comes back only
		// when rawQuery itself fails.
		Cursor cur = null;
		T t = null;
		HashMap<String, T> beans = null;
		try {
			cur = getReadableDatabase().rawQuery(sql, args);
			beans = new HashMap<String, T>();
			while (cur.moveToNext()) {
				t = rowMapper.mapRow(cur, cur.getPosition());
				if (t != null) {
					beans.put(cur.getString(cur.getColumnIndex(keyField)), t);
				}
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return beans;
	}

	/**
	 * Wraps sql as a subquery; for example, SELECT * FROM msg_session WHERE unread>? becomes
	 * select count(*) from (SELECT * FROM msg_session WHERE unread>?), so args bind unchanged.
	 * Returns 0 on an exception.
	 */
	public int getCount(String sql, String[] args) {
		Cursor cur = null;
		Integer i = 0;
		try {
			String sqlCount = "select count(*) from (" + sql + ")";
			cur = DataBaseHelper.this.getReadableDatabase().rawQuery(sqlCount,
					args);
			while (cur.moveToNext()) {
				i = cur.getInt(0);
				cur.close();
				cur = null;
				return i;
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return 0;
	}

	/**
	 * Closes the whole shared helper, not just the cursor; the helper is closed first, then the
	 * cursor.
	 */
	public synchronized void closeDatabase(Cursor cursor) {
		this.close();
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Opens the database named by the current username at version 57, the highest bound used in
	 * onUpgrade's checks. Returns null when AppConfigManager is not ready or getInstance rejects
	 * the name, such as an empty username, and prints a stack trace instead of throwing.
	 */
	public static DataBaseHelper getDataBaseHelper() {

		AppLogger.w("DataBaseHelper", "DataBaseHelper is null!");

		if (AppConfigManager.getInstance() == null) {
			new Exception("AppConfigManager.getInstance() 未初始化完成").printStackTrace();
			return null;
		}
		DataBaseHelper dbHelper = DataBaseHelper
				.getInstance(AppConfigManager.getInstance().getUsername(), 57);
		if (dbHelper == null) {
			new Exception(
					"we get database helper is null").printStackTrace();
		}
		return dbHelper;
	}

	/**
	 * Closes and clears the shared helper; the next getInstance call builds a new one from its
	 * arguments.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.close();
		}
		instance = null;
	}

	/**
	 * Same behavior as execSQL: errors are printed and swallowed.
	 */
	public void updateTableBySql(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The table name is concatenated, not bound; IF EXISTS makes a missing table a no-op.
	 */
	public void dropTable(String table){
		try {
			getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+table);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every row but keeps the table and its schema; with AUTOINCREMENT, SQLite does not
	 * reset the _id sequence after a DELETE.
	 */
	public void deleteAllDataInTable(String table){
		try {
			getWritableDatabase().execSQL("DELETE FROM "+table);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
