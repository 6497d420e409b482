package ak.database;

import app.chat.utils.AkeyChatUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.util.Md5Util;

import android.content.Context;
import android.util.Log;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

public class ChatConfig extends SQLiteOpenHelper {
	private String name;
	private Context context;
	private String password;

	/**
	 * Create a helper object to create, open, and/or manage a database. This
	 * method always returns very quickly. The database is not actually created
	 * or opened until one of #getWritableDatabase or #getReadableDatabase is
	 * called.
	 *
	 * @param context
	 *            to use to open or create the database
	 * @param name
	 *            of the database
	 * @param password
	 *            to use for cipher
	 */
	public ChatConfig(Context context, String name, String password) {
		// The name given to SQLiteOpenHelper is the hex cipher key plus "-encrypted.db", with a
		// fixed version of 57. The upgrade in BaseDbHelper uses its own version instead. A null
		// password throws here.
		super(context, deriveKey(name) + "-encrypted.db", password.getBytes(),
				null, null, 57, null);
		this.name = name;
		this.context = context;
		this.password = password;
	}

	private static String deriveKey(String id) {
		String HashKey = Md5Util.MD5Encode(id);
		// The key depends on both the id and AppUtils.getAPKSignature(), so the same id gives a
		// different key whenever that signature value differs.
		String derivedKey = Md5Util.MD5Encode(HashKey + AkeyChatUtils.getAPKSignature());
		return derivedKey;
	}


	protected static byte[] getCipherKey(String id) {
		// Uses the platform default charset for the hex digest text.
		return deriveKey(id).getBytes();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.i("EncryptedDBHelper", String.format("Upgrading database from version %d to version %d.", oldVersion, newVersion));
	}

	public static File getEncryptedDatabasePath(Context context, String id) {
		// This file name comes from MD5Hash of the JID, not from the cipher key. It therefore
		// differs from the name passed to the superclass, and this is the path BaseDbHelper opens.
		File databasePath = context.getDatabasePath(Md5Util.MD5Hash(StringUtils2.getJidByName(id)) + "-R" + ".db");
		return databasePath;
	}

	public static String getOldEncryptedDatabasePath() {
		String databasePath = FileUtils.getUserDBPath();
		return databasePath;
	}
}
