/*
 * Stores the user's privacy and app-lock settings as key-value rows in the my_private_info table,
 * with the key in my_private_info_type and the value as text in my_private_info_typevalue. Each
 * setter upserts by first checking whether a row with that key exists, then updating or inserting,
 * and afterwards copies selected keys into AppConfigManager, or for the security phone into the
 * current user from UserManager. Getters read single rows through queryForObject, while
 * getPrivacyConfig scans the whole table into one PrivacyConfig. The database helper is static:
 * set by initDbhelper, or fetched from DataBaseHelper on first use.
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import app.im.module.PrivacyConfig;
import app.chat.utils.AppLogger;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * @ClassName: PrivateInfoManager
 * @Description: local application database operation
 */
public class PrivateInfoManager {

    /**
     * Shared by all callers; initDbhelper replaces it, and getDbHelper falls back to
     * DataBaseHelper.getDataBaseHelper only while it is still null.
     */
    private static DataBaseHelper dbHelper;

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * once without explicit locking.
     */
    static class PrivateInfoManagerHolder {
        static final PrivateInfoManager instance = new PrivateInfoManager();
    }

    public static PrivateInfoManager getInstance() {
        return PrivateInfoManagerHolder.instance;
    }

    public void initDbhelper(DataBaseHelper helper) {
        PrivateInfoManager.dbHelper = helper;
    }

    private DataBaseHelper getDbHelper() {
        if (dbHelper == null)
            dbHelper = DataBaseHelper.getDataBaseHelper();
        return dbHelper;
    }


    public long insert(String tableName, ContentValues values) {
        return getDbHelper().insert(tableName, values);
    }

    public int update(String tableName, ContentValues values, String whereCase, String[] whereValues) {
        return getDbHelper().update(tableName, values, whereCase, whereValues);
    }

    /**
     * Used by every setter to choose between update and insert for the given key.
     */
    public boolean isExitsByName(final String name) {
        return getDbHelper().isExistsByField("my_private_info", "my_private_info_type", name);
    }


    /**
     * Scans every row and maps known keys onto the config; unknown keys are ignored, and if a key
     * appears twice the later row wins. Flags use Boolean.parseBoolean, so any text other than
     * "true", ignoring case, reads as false; counters use Long.parseLong, so non-numeric text
     * throws a NumberFormatException out of this method. Empty or null values leave the config's
     * default.
     */
    public PrivacyConfig getPrivacyConfig() {
        PrivacyConfig config = new PrivacyConfig();
        boolean isPublicSwitch = false;
        Cursor cursor = getDbHelper().getReadableDatabase().query("my_private_info", null, null, null, null, null, null);
        // A null cursor skips the loop, so the result holds only defaults plus the public switch
        // set to true.
        while (cursor != null && cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("my_private_info_type"));
            String value = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"));
            if ("sendDestroyReceipts".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setDestroyReceipts(Boolean.parseBoolean(value));
            } else if ("sendRecvReadReceipts".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setRecvAndReadReceipts(Boolean.parseBoolean(value));
            } else if ("showReceiptsLabel".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setShowReceipts(Boolean.parseBoolean(value));
            } else if ("pushsoundswitch".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setMessageNoticeVoice(Boolean.parseBoolean(value));
            } else if ("akeyidsearch".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setSearchAsimIds(Boolean.parseBoolean(value));
            } else if ("phonesearch".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setSearchPhoneNums(Boolean.parseBoolean(value));
            } else if ("public_switch".equals(name)) {
                // Records that the row exists even when its value is empty, which stops the
                // default below from being applied.
                isPublicSwitch = true;
                if (!TextUtils.isEmpty(value))
                    config.setPublicSwitch(Boolean.parseBoolean(value));
            } else if ("touch_id".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setTouchId(Boolean.parseBoolean(value));
            } else if ("no_shot_count".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setNoShotCount(Long.parseLong(value));
            } else if ("remoute_destroy_count".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setRemoteDestroyCount(Long.parseLong(value));
            } else if ("unstable_count".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setUnstableCount(Long.parseLong(value));
            } else if ("sip_count".equals(name)) {
                if (!TextUtils.isEmpty(value))
                    config.setSipCount(Long.parseLong(value));
            }else if ("id_no".equals(name)){
                if (!TextUtils.isEmpty(value))
                    config.setIdNO(value);
            }
        }
        if (cursor != null) cursor.close();
        // Only a missing public_switch row turns the switch on; a row with an empty value leaves
        // the config's own default.
        if (!isPublicSwitch) {
            config.setPublicSwitch(true);
        }
        return config;
    }

    /**
     * Returns the stored flag only when the value is exactly "true" or "false". For any other
     * result the default is written back through setPrivacySwitch, which also updates
     * AppConfigManager for mirrored keys: autoScanABKey and touch_id default to false, every other
     * key to true. Example: with no stored value for "phonesearch", this stores "true", turns on
     * phone-number search in AppConfigManager and returns true.
     */
    public boolean getPrivacySwitch(String object) {
        String result = getDbHelper().queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor cursor, int rowNum) {
                String string = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"));
                AppLogger.d("MyPrivateInfoManager", "string :" + string);
                return string;
            }
        }, "select * from my_private_info where my_private_info_type=?", new String[]{object});
        AppLogger.d("MyPrivateInfoManager", "result :" + result);
        if ("true".equals(result)) {
            return true;
        } else if ("false".equals(result)) {
            return false;
        } else {
            if ("autoScanABKey".equals(object) || "touch_id".equals(object)) {
                setPrivacySwitch(false, object);
                return false;
            } else {
                setPrivacySwitch(true, object);
                return true;
            }
        }

    }

    /**
     * Stores the flag as the text "true" or "false", then mirrors eight keys into
     * AppConfigManager; other keys such as touch_id and autoScanABKey are only stored.
     */
    public void setPrivacySwitch(boolean isOpen, String object) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_private_info_type", object);
        contentValues.put("my_private_info_typevalue", "" + isOpen);
        if (isExitsByName(object)) {
            update("my_private_info", contentValues, "my_private_info_type=?", new String[]{object});
        } else {
            insert("my_private_info", contentValues);
        }
        if ("sendRecvReadReceipts".equals(object)) {
            AppConfigManager.getInstance().setPrivacyRecvAndReadSwitch(isOpen);
            AppLogger.d("MyPrivateInfoManager", "PrivacyRecvAndReadSwitch :" + AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        } else if ("sendDestroyReceipts".equals(object)) {
            AppConfigManager.getInstance().setPrivacyDestroySwitch(isOpen);
            AppLogger.d("MyPrivateInfoManager", "PrivacyDestroySwitch :" + AppConfigManager.getInstance().getPrivacyDestroySwitch());
        } else if ("showReceiptsLabel".equals(object)) {
            AppConfigManager.getInstance().setPrivacyShowSwitch(isOpen);
            AppLogger.d("MyPrivateInfoManager", "PrivacyShowSwitch :" + AppConfigManager.getInstance().getPrivacyShowSwitch());
        } else if ("phonesearch".equals(object)) {
            AppConfigManager.getInstance().setPrivacySearchPhoneNum(isOpen);
            AppLogger.d("MyPrivateInfoManager", "PrivacySearchPhoneNum :" + AppConfigManager.getInstance().getSearchPhoneNum());
        } else if ("akeyidsearch".equals(object)) {
            AppConfigManager.getInstance().setPrivacySearchAsimId(isOpen);
            AppLogger.d("MyPrivateInfoManager", "PrivacySearchAsimId :" + AppConfigManager.getInstance().getSearchAsimId());
        } else if ("pushsoundswitch".equals(object)) {
            AppConfigManager.getInstance().setPrivacyMessageNoticeVoice(isOpen);
            AppLogger.d("MyPrivateInfoManager", "PrivacyMessageNoticeVoice :" + AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        } else if ("securityModeAutoClose".equals(object)) {
            AppConfigManager.getInstance().setSecurityAutoClose(isOpen);
            AppLogger.d("MyPrivateInfoManager", "SecurityAutoClose :" + AppConfigManager.getInstance().isSecurityAutoClose());
        } else if ("public_switch".equals(object)) {
            AppConfigManager.getInstance().setPublicSwitch(isOpen);
        }
    }

    /**
     * Stores the count as decimal text through the string overload first, then mirrors the four
     * counter keys into AppConfigManager.
     */
    public void setOtherPrivacy(long length, String object) {
        setOtherPrivacy(length + "", object);
        if ("no_shot_count".equals(object)) {
            AppConfigManager.getInstance().setNoShotCount(length);
        } else if ("remoute_destroy_count".equals(object)) {
            AppConfigManager.getInstance().setRemoteDestroyCount(length);
        } else if ("unstable_count".equals(object)) {
            AppConfigManager.getInstance().setUnstableCount(length);
        } else if ("sip_count".equals(object)) {
            AppConfigManager.getInstance().setSipCount(length);
        }
    }

    /**
     * Upserts the raw value; of all keys, only id_no is also copied into AppConfigManager.
     */
    public void setOtherPrivacy(String value, String object) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_private_info_type", object);
        contentValues.put("my_private_info_typevalue", value);
        if (isExitsByName(object)) {
            update("my_private_info", contentValues, "my_private_info_type=?", new String[]{object});
        } else {
            insert("my_private_info", contentValues);
        }
        if("id_no".equals(object)){
            AppConfigManager.getInstance().setIDNO(value);
        }
    }

    /**
     * The mode goes into ContentValues as an integer, and getLockMode reads it back as a string
     * and parses it.
     */
    public void setLockMode(int mode) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_private_info_type", "appLock");
        contentValues.put("my_private_info_typevalue", mode);
        if (isExitsByName("appLock")) {
            update("my_private_info", contentValues, "my_private_info_type=?", new String[]{"appLock"});
        } else {
            insert("my_private_info", contentValues);
        }
        AppConfigManager.getInstance().setLockMode(mode);
    }

    /**
     * Stores the flag as "true" or "false" text and mirrors it into AppConfigManager.
     */
    public void setSecModeSwitchHidden(boolean isHidden) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_private_info_typevalue", isHidden + "");
        contentValues.put("my_private_info_type", "secModeSwitchHidden");
        if (isExitsByName("secModeSwitchHidden")) {
            update("my_private_info", contentValues, "my_private_info_type=?", new String[]{"secModeSwitchHidden"});
        } else {
            insert("my_private_info", contentValues);
        }
        AppConfigManager.getInstance().setSecModeSwitchHide(isHidden);
    }

    /**
     * Reads the appLock row as text and parses it; a missing, null or non-numeric value lands in
     * the catch below.
     */
    public int getLockMode() {
        String result = getDbHelper().queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor cursor, int rowNum) {
                String string = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"));
                AppLogger.d("MyPrivateInfoManager", "string :" + string);
                return string;
            }
        }, "select * from my_private_info where my_private_info_type=?", new String[]{"appLock"});
        AppLogger.d("MyPrivateInfoManager", "result :" + result);
        try {
            return Integer.parseInt(result);
        } catch (Exception e) {
            // Falls back to mode 3, so a user who never set a lock mode reads 3.
            return 3;
        }
    }

    /**
     * Returns the stored appLockPattern value as it is, with no default.
     */
    public String getPatternUnlockCode() {
        String result = getDbHelper().queryForObject(new DataBaseHelper.RowMapper<String>() {
            @Override
            public String mapRow(Cursor cursor, int rowNum) {
                String string = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"));
                AppLogger.d("MyPrivateInfoManager", "string :" + string);
                return string;
            }
        }, "select * from my_private_info where my_private_info_type=?", new String[]{"appLockPattern"});
        AppLogger.d("MyPrivateInfoManager", "result :" + result);
        return result;
    }

    public void setPatternUnlockCode(String code) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_private_info_type", "appLockPattern");
        contentValues.put("my_private_info_typevalue", code);
        if (isExitsByName("appLockPattern")) {
            update("my_private_info", contentValues, "my_private_info_type=?", new String[]{"appLockPattern"});
        } else {
            insert("my_private_info", contentValues);
        }
        AppConfigManager.getInstance().setPatternUnlockCode(code);
    }

    /**
     * Logs the update's row count or the insert's row id, then sets the phone on the current user
     * object so it matches the table.
     */
    public void setSecurityPhone(String phone) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("my_private_info_type", "securityphone");
        contentValues.put("my_private_info_typevalue", phone);

        if (isExitsByName("securityphone")) {
            int ret = update("my_private_info", contentValues, "my_private_info_type=?", new String[]{"securityphone"});
            AppLogger.i("MyPrivateInfoManager", "update security phone:" + phone + ",ret:" + ret);
        } else {
            long insertId = insert("my_private_info", contentValues);
            AppLogger.i("MyPrivateInfoManager", "insert security phone:" + phone + ",ret:" + insertId);
        }
        UserManager.getInstance().getUserMe().setSecurityPhone(phone);
    }


    /**
     * Reads the securityphone row written by setSecurityPhone and returns its value as it is.
     */
    public String getSecurityPhone() {
        return getDbHelper().queryForObject((cursor, rowNum) -> {
            return cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"));
        }, "select * from my_private_info where my_private_info_type=?", new String[]{"securityphone"});
    }
}
