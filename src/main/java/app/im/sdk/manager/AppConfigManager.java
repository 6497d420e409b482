/*
 * Keeps the app's process-wide configuration in memory and persists it: login credentials, the
 * discovered server, the enterprise list, app-lock and security settings, privacy switches, flags
 * synced from the server, and a catalogue of external apps. Values are stored in several
 * SharedPreferences files, many of them encrypted with material derived from the device id, and in
 * the simple_data table of the database. The constructor loads the login config first, because
 * that sets the flag that tells the enterprise loader whether stored entries are encrypted.
 * Callers later pull in privacy, security and simple_data values, and server responses overwrite
 * both memory and storage. Many accessors are synchronized on the singleton because several
 * threads, including RxJava io workers, reach the same state.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.database.DataBaseHelper;
import ak.event.ForbiddenModifyBasicInfoEvent;
import ak.event.LockModeUploadFailedEvent;
import ak.event.SwitchEvent;
import ak.event.WorkspaceChangedEvent;
import ak.handler.ResultCallback;
import app.AppContext;
import app.R;
import app.im.module.AKExternalApp;
import app.im.module.AKExternalAppCategory;
import app.im.module.AKStrException;
import app.im.module.DiscoverException;
import app.im.module.EnterpriseManager;
import app.im.module.EnterpriseInfo;
import app.im.module.LoginConfig;
import app.im.module.PrivacyConfig;
import app.im.module.QueryModel;
import app.im.module.SecurityConfig;
import app.im.module.ServerConfig;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.NtpClient;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.smack.JidPair;
import app.smack.QueryExternalAppsIQ;
import app.util.Base64Codec;
import app.util.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton reached through getInstance(). Most getters and setters pass straight through to the
 * LoginConfig, PrivacyConfig or SecurityConfig objects held in the fields below. Those setters
 * change memory only, and a matching save or sync call is needed to persist the change.
 */
public class AppConfigManager {
    private final static String TAG = "AppConfigManager";

    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String LOGIN_KEY_KEY = "login_key";
    private static final String LOGIN_CATEGORY_KEY = "login_category";
    private static final String COUNTRYCODE_KEY = "countrycode";
    private static final String ROOT_PATH_KEY = "data_root_path";
    private static final String COLLECT_LOG_KEY = "collect_log";
    private static final String RESEND_COLLECT_LOG_NOTICE_KEY = "resend_collect_log_notice";

    private final static String IM_SHARE_PREFERENCE_NAME = "asim_im_settings_pref";

    private static final String SECURITY_CFG_KEY_SEC_MODE_PASSCODE = "security_cfg_sec_mode_passcode";
    private static final String SECURITY_CFG_KEY_SEC_MODE_SWITCH_HIDE = "secModeSwitchHidden";
    private static final String SECURITY_CFG_KEY_AUTO_CLOSE = "securityModeAutoClose";
    private static final String SECURITY_CFG_KEY_SCAN_ABKEY = "autoScanABKey";

    private static final String SIMPLE_SHARED_PREF_NAME = "simple_data";
    private static final String SERVER_INFO_KEY = "simple_data_server_info_key";

    private static final String ENTERPRISE_SHARED_PREF_NAME = "enterprise_pref";

    private static final String RECEIVER_SETTING_SHARED_PREF_NAME = "asim_recv_setting_pref";
    private static final String RECEIVER_ASIM_ID_SHARED_PREF_NAME = "asim_recv_asimid_pref";

    private static final String PROJECT_MODE = "is_project_mode";

    /**
     * Held in memory only; nothing in this class reads or writes it to storage.
     */
    private boolean signUp = false;

    private Context context;

    /**
     * Stays null until loadPrivacyConfig() runs. Some privacy getters fall back to true when it is
     * null, but the plain setters and the count getters dereference it directly.
     */
    private PrivacyConfig privacyConfig;

    /**
     * Created in init(), so it exists once construction ends. Its values come from storage only
     * after loadSecurityConfig() or loadAppLockConfig() runs.
     */
    private SecurityConfig securityConfig;

    /**
     * Defaults to true until loadSimpleData() or a global-config response sets it.
     * handleSyncGlobalConfigureResponse compares the old and new value to decide whether to force
     * security mode on.
     */
    private boolean supportPlainMode = true;

    private LoginConfig loginConfig;

    private EnterpriseManager enterpriseConfig;

    private SharedPreferences imPrefs;
    private SharedPreferences simpleDataPrefs;
    private SharedPreferences enterprisePrefs;
    private SharedPreferences recvSettingPrefs;
    private SharedPreferences recvAsimIdPrefs;

    /**
     * Loaded from simple_data as a Base64-encoded protobuf, or replaced by a global-config
     * response, which also persists it.
     */
    private Akeychat.Workspace workspace;
    /**
     * Starts as true, so basic-info editing counts as forbidden until stored or server data says
     * otherwise.
     */
    private boolean forbiddenModifyBasicInfo = true;

    /**
     * Zero means "not read yet", so getOldAppVersionFromSharedPref() goes back to preferences
     * while the cached value is 0.
     */
    private int oldAppVersion = 0;

    private boolean allowAutoAddFriend;

    /**
     * -1 means never loaded, and saveLoginConfig then keeps the password. 0 clears the stored
     * password on every save. A positive value is a lifetime in days, counted from pwdSetDate.
     */
    private transient int pwdSaveValidDate = -1;
    /**
     * Moment the password validity period started, in the time base of TimeUtils.getRightTime().
     * It is compared against that same clock in isPwdInvalid().
     */
    private transient long pwdSetDate;
    /**
     * Created lazily on first get or set, so it holds a random UUID string until setAccessToken
     * stores a real token.
     */
    private AtomicReference<String> accessToken;

    public LoginConfig getmLoginCfg() {
        return loginConfig;
    }

    public EnterpriseManager getmEnterpriseCfg() {
        return enterpriseConfig;
    }

    // uuid
    private String deviceUuid;

    /**
     * Mirrors the group-watermark flag from the server; updated by loadSimpleData() and by
     * global-config responses.
     */
    private boolean supportGroupWatermark = false;

    /**
     * Countdown used by reduceDelayPing(). Each call takes one off while the value is positive.
     */
    private long delayPing = 0;

    /**
     * Runs once, when InstanceHolder is first touched. The preference files must be opened before
     * the two loaders because both read them. loadLoginConfig() must come before init(), since it
     * sets loginCached, which loadEnterpriseConfig() reads to choose between decrypting and plain
     * reading.
     */
    private AppConfigManager() {
        AppLogger.w(TAG, "AppConfigManager is initialized");
        long start = System.currentTimeMillis();
        context = AppContext.get();
        imPrefs = context.getSharedPreferences(IM_SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        simpleDataPrefs = context.getSharedPreferences(SIMPLE_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        enterprisePrefs = context.getSharedPreferences(ENTERPRISE_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        recvSettingPrefs = context.getSharedPreferences(RECEIVER_SETTING_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        recvAsimIdPrefs = context.getSharedPreferences(RECEIVER_ASIM_ID_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Also resolves the device UUID. That UUID feeds the encryption material, so it must be
        // known before any encrypted value is read.
        loadLoginConfig();
        init();
        long end = System.currentTimeMillis();
        long diff = end - start;
        AppLogger.i(TAG, "check time diff:" + diff);
    }


    public boolean isAllowAutoAddFriend() {
        return allowAutoAddFriend;
    }

    public void setAllowAutoAddFriend(boolean autoAddFriend) {
        this.allowAutoAddFriend = autoAddFriend;
    }

    /**
     * Returns a random UUID string until a token is set. The reference object is created once and
     * reused afterwards.
     */
    public String getAccessToken() {
        if (accessToken == null) {
            accessToken = new AtomicReference<>(UUID.randomUUID().toString());
        }
        return accessToken.get();
    }

    /**
     * Counts failed security-password attempts. loadSimpleData() restores it and
     * updateSecurityPasswordErrorCountData() persists it.
     */
    private int securityPasswordErrorCount;
    /**
     * Stores SystemClock.elapsedRealtime() at the last failure, in milliseconds since boot. It is
     * not wall-clock time, so it is only comparable with elapsedRealtime().
     */
    private long securityPasswordErrorTime;
    public void increaseSecurityPasswordErrorCount() {
        securityPasswordErrorCount++;
    }

    public void resetSecurityPasswordErrorCount(){
        securityPasswordErrorCount = 0;
    }

    /**
     * True from the fifth failure on. For example, a count of 4 gives false and a count of 5 gives
     * true.
     */
    public boolean isSecurityPasswordErrorCountOverflow() {
        return securityPasswordErrorCount >= 5 ? true : false;
    }

    /**
     * True while fewer than 10,000 ms of elapsed realtime have passed since the last recorded
     * failure. For example, a failure at 50,000 and a check at 58,000 gives a gap of 8,000, which
     * is inside the window.
     */
    public boolean isSecurityPasswordErrorTimeLimit() {
        return ((SystemClock.elapsedRealtime() - securityPasswordErrorTime) < (10 * 1000)) ? true : false;
    }

    /**
     * Builds the holder first when needed, so that set() never runs on null. The random value it
     * seeds is overwritten at once.
     */
    public void setAccessToken(String token) {
        if (accessToken == null) {
            accessToken = new AtomicReference<>(UUID.randomUUID().toString());
        }
        accessToken.set(token);
    }

    public boolean isSupportPlainMode() {
        return supportPlainMode;
    }

    public void setSupportGroupWatermark(boolean support) {
        supportGroupWatermark = support;
    }

    public boolean isSupportGroupWatermark() {
        return supportGroupWatermark;
    }

    public void setSupportPlainMode(boolean support) {
        supportPlainMode = support;
    }

    public boolean isForbiddenModifyBasicInfo() {
        return forbiddenModifyBasicInfo;
    }

    public void setForbiddenModifyBasicInfo(boolean forbidden) {
        this.forbiddenModifyBasicInfo = forbidden;
    }

    public Akeychat.Workspace getmWorkspace() {
        return workspace;
    }

    /**
     * With no context, a fixed English fallback is returned because the string resource can't be
     * resolved. Otherwise the workspace name is used, or the localized resource when there is no
     * workspace or its name is empty.
     */
    public String getWorkspaceName(Context context) {
        if (context == null) {
            return "Workspace";
        }

        String workspaceName = null;
        if (workspace == null) {
            workspaceName = context.getString(R.string.workspace);
        } else {
            workspaceName = workspace.getName();
            if (TextUtils.isEmpty(workspaceName)) {
                workspaceName = context.getString(R.string.workspace);
            }
        }

        return workspaceName;
    }

    /**
     * With no workspace received yet, this reports the feature as closed.
     */
    public boolean isWorkspaceOpen() {
        if (workspace == null) {
            return false;
        }

        return workspace.getFuncOpen();
    }

    public void setmWorkspace(Akeychat.Workspace workspace) {
        this.workspace = workspace;
    }

    /**
     * Returns true and takes one off while the countdown is positive. After setDelayPing(10), ten
     * calls return true and the eleventh returns false.
     */
    public boolean reduceDelayPing() {
        if (delayPing > 0) {
            delayPing--;
            return true;
        }

        return false;
    }

    /**
     * Values of 3 or less are raised to 10. For example, 2 becomes 10 and 7 stays 7.
     */
    public void setDelayPing(long delayPing) {
        if (delayPing <= 3) {
            this.delayPing = 10;
            return;
        }

        this.delayPing = delayPing;
    }

    public boolean isSignUp() {
        return signUp;
    }

    public void setSignUp(boolean isSignUp) {
        signUp = isSignUp;
    }

    private String passcode;

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    /**
     * Initialization-on-demand holder: the JVM builds the instance, once, when this nested class
     * is first used by getInstance().
     */
    private static class InstanceHolder {
        static AppConfigManager instance = new AppConfigManager();
    }

    /**
     * Picks an index from 0 to 3 inclusive, with a new Random on each call.
     */
    public int getImgNumber() {
        Random random = new Random();
        return random.nextInt(4);
    }

    public static AppConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A stored value of 0 is never cached, because 0 also marks "not yet read". The preference is
     * then re-read on each call.
     */
    synchronized public int getOldAppVersionFromSharedPref() {
        if (oldAppVersion != 0) {
            return oldAppVersion;
        }

        oldAppVersion = simpleDataPrefs.getInt("simple_data_app_ver_key", 0);

        return oldAppVersion;
    }

    /**
     * Updates the cache and writes asynchronously with apply(), so a read right after this sees
     * the cached value.
     */
    synchronized public void setmOldAppVersion(int oldAppVersion) {
        this.oldAppVersion = oldAppVersion;
        simpleDataPrefs.edit().putInt("simple_data_app_ver_key", oldAppVersion).apply();
    }

    /**
     * Also called from the constructor. Calling it again rebuilds the enterprise config from
     * storage and replaces securityConfig with a new, empty SecurityConfig.
     */
    synchronized public void init() {
        loadEnterpriseConfig();
        securityConfig = new SecurityConfig();
    }

    /**
     * Acts only if the app has never completed a login. It then blanks the stored server entry and
     * wipes both receive-setting preference files, committing each write synchronously.
     */
    synchronized private void clearStaleLoginData() {
        if (!AKApplication.isAppHadLogin()) {
            AppLogger.w(TAG, "enterprise version clear app server address.");
            simpleDataPrefs.edit().putString("c3efa684ec28a6ccfc9ca0a1f855c479", "").commit();
            // clear receive settings
            recvSettingPrefs.edit().clear().commit();
            recvAsimIdPrefs.edit().clear().commit();
        }
    }

    /**
     * Same lock and behaviour as clearStaleLoginData; chooseOneEnterprise calls it before
     * switching enterprises.
     */
    synchronized private void clearStaleLoginDataSync() {
        clearStaleLoginData();
    }


    /***
     * persist config data.
     */
    private void putUsername(SharedPreferences.Editor prefsEditor, String username) {
        // Each put* helper below encrypts the value with the device-derived key material and
        // stages it under a fixed preference key. None of them commit; the caller commits the
        // editor.
        if (prefsEditor == null) {
            AppLogger.w(TAG, "null editor");
            return;
        }

        String usernameCipherStr = encryptLocal(username);
        prefsEditor.putString("bd72f1cbb51e0a5488579f42c4dd7eb3", usernameCipherStr);
    }

    private void putPassword(SharedPreferences.Editor prefsEditor, String password) {
        if (prefsEditor == null) {
            AppLogger.w(TAG, "null editor");
            return;
        }

        String passwordCipherStr = encryptLocal(password);
        prefsEditor.putString("0beb0f27c5f2d86e53adeed0be1b3d3e", passwordCipherStr);
    }

    private void putCountryCode(SharedPreferences.Editor prefsEditor, String countryCode) {
        if (prefsEditor == null) {
            AppLogger.w(TAG, "null editor");
            return;
        }

        String countryCodeCipherStr = encryptLocal(countryCode);
        prefsEditor.putString("60f3e77a22b1fcc3103835127f2f4f4f", countryCodeCipherStr);
    }

    private void putLoginKey(SharedPreferences.Editor prefsEditor, String loginKey) {
        if (prefsEditor == null) {
            AppLogger.w(TAG, "null editor");
            return;
        }

        String loginKeyCipherStr = encryptLocal(loginKey);
        prefsEditor.putString("25924daa3e3520b2d5fd84f72ff05fbb", loginKeyCipherStr);
    }

    /**
     * Three cond to persist password.
     */
    synchronized public void saveLoginConfig() {
        // The server config is persisted first, with its own commit to the simple-data file. The
        // login fields are then staged on the im-preferences editor and committed together at the
        // end.
        SharedPreferences.Editor editor = imPrefs.edit();
        persistServer();
        putUsername(editor, loginConfig.getUsername());

        // Decides whether the password is kept. pwdSaveValidDate 0 clears it. A positive value
        // clears it once expired: with 7 days set, the password is cleared when pwdSetDate +
        // 604,800,000 ms is earlier than now. -1 keeps it.
        boolean isInvalid = false;
        if (pwdSaveValidDate == 0) {
            isInvalid = true;
        } else if (pwdSaveValidDate > 0) {
            isInvalid = isPwdInvalid();
        }

        if (isInvalid) {
            // clear password as expired
            putPassword(editor, StringUtils.getEmptyString());
        } else {
            putPassword(editor, loginConfig.getPassword());
        }

        putCountryCode(editor, loginConfig.getCountryCode());

        editor.putString(ROOT_PATH_KEY, loginConfig.getRootPath());
        editor.putString("asim_app_uuid", loginConfig.getUuid());

        putLoginKey(editor, loginConfig.getLoginKey());
        // The device UUID is stored in plain text so that loadLoginConfig can compare it with the
        // current device on the next start.
        editor.putInt("4eef1db24e30556f9efc3673b4535ba8", loginConfig.getLoginCategory());

        // Writing 1 to this status marker makes the next loadLoginConfig take the encrypted-key
        // branch.
        editor.putLong("b9810d5fec350b9ff10671205aaa63b6", 1L);
        editor.commit();
    }

    /**
     * persist server info with encryption.
     *
     * @param prefsEditor  editor
     * @param serverConfig server config
     */
    private void putServer(SharedPreferences.Editor prefsEditor, ServerConfig serverConfig) {
        if (prefsEditor == null) {
            AppLogger.w(TAG, "null editor");
            return;
        }

        // The server JSON is encrypted as a whole and stored under one key in the simple-data
        // preference file.
        String server = serverConfig.getSeverData();
        String cipherServer = encryptLocal(server);
        prefsEditor.putString("c3efa684ec28a6ccfc9ca0a1f855c479", cipherServer);
    }

    /**
     * persist server config with encryption
     */
    synchronized protected void persistServer() {
        // Does nothing when no server is set, so an earlier stored server entry is left in place.
        SharedPreferences.Editor simpleDataEditor = simpleDataPrefs.edit();
        ServerConfig serverConfig = loginConfig.getServer();
        if (serverConfig != null) {
            putServer(simpleDataEditor, serverConfig);
            simpleDataEditor.commit();
        }
    }

    /**
     * Uploads the current in-memory security config; the callback reports whether the upload
     * succeeded.
     */
    synchronized public void uploadSecurityConfig(ResultCallback callback, String model) {
        securityConfig.uploadConfig(callback, model);
    }

    /**
     * The sec-mode passcode goes to the im preferences. The switch flags, lock mode and pattern
     * code are handed to PrivateInfoManager, which loadSecurityConfig and loadAppLockConfig read
     * back.
     */
    synchronized public void saveSecurityConfig() {
        imPrefs.edit().putString(SECURITY_CFG_KEY_SEC_MODE_PASSCODE, securityConfig.getSecModePasscode()).commit();
        PrivateInfoManager.getInstance().setPrivacySwitch(securityConfig.isSecModeSwitchHide(), SECURITY_CFG_KEY_SEC_MODE_SWITCH_HIDE);
        PrivateInfoManager.getInstance().setPrivacySwitch(securityConfig.isAutoClose(), SECURITY_CFG_KEY_AUTO_CLOSE);
        PrivateInfoManager.getInstance().setPrivacySwitch(securityConfig.isScanABKey(), SECURITY_CFG_KEY_SCAN_ABKEY);
        PrivateInfoManager.getInstance().setLockMode(securityConfig.getLockMode());
        PrivateInfoManager.getInstance().setPatternUnlockCode(securityConfig.getPatternUnlockCode());

        AppLogger.i(TAG, "getUsername() is " + getUsername());
    }

    /**
     * Both helpers pass the same device id hash and device UUID. Values written on one device
     * identity therefore only decrypt with that same identity.
     */
    private String decryptLocal(String content) {
        // decrypt
        return AKApplication.decryptLocalContent(content, getDeviceIdHash(), getDeviceUuid());
    }

    private String encryptLocal(String content) {
        return AKApplication.encryptLocalContent(content, getDeviceIdHash(), getDeviceUuid());
    }

    /**
     * load updated config
     */
    synchronized private void loadLoginConfig() {
        // Starts from a fresh LoginConfig, so fields not read below keep LoginConfig's defaults.
        loginConfig = new LoginConfig();

        boolean hadLogin = false;

        // A status marker above 0 means an earlier save wrote encrypted entries. A missing marker
        // (-1) or 0 means the older plain-text keys are read instead.
        long clientStatus = imPrefs.getLong("b9810d5fec350b9ff10671205aaa63b6", -1L);
        hadLogin = clientStatus > 0 ? true : false;

        // load ServerConfig
        ServerConfig serverConfig = null;
        if (hadLogin) {
            // Recorded before init() runs, so loadEnterpriseConfig also decrypts its entries.
            loginCached = true;
            loginConfig.setUsername(loadUsername());
            loginConfig.setLoginKey(loadLoginKey());
            loginConfig.setLoginCategory(imPrefs.getInt("4eef1db24e30556f9efc3673b4535ba8", 1));
            loginConfig.setCountryCode(loadCountryCode());

            // The stored server string is decrypted before parsing; a missing entry passes null to
            // decryptLocal.
            String serverStr = simpleDataPrefs.getString("c3efa684ec28a6ccfc9ca0a1f855c479", null);
            // decrypt
            String serverJson = decryptLocal(serverStr);
            serverConfig = ServerConfig.loads(serverJson);
        } else {
            // Plain-text path: the named keys are read unencrypted, with login category 1 and
            // country code "86" as defaults.
            loginConfig.setUsername(imPrefs.getString(USERNAME_KEY, null));
            loginConfig.setLoginKey(imPrefs.getString(LOGIN_KEY_KEY, null));
            loginConfig.setLoginCategory(imPrefs.getInt(LOGIN_CATEGORY_KEY, 1));
            loginConfig.setCountryCode(imPrefs.getString(COUNTRYCODE_KEY, "86"));

            String serverJson = simpleDataPrefs.getString(SERVER_INFO_KEY, null);
            serverConfig = ServerConfig.loads(serverJson);
        }

        // A loaded server is marked not effective. startDiscover(..., useCacheIfExist=true, ...)
        // will therefore discover again instead of using this cached copy.
        if (serverConfig != null) {
            serverConfig.setEffective(false);
        }
        loginConfig.setServer(serverConfig);

        String currentDeviceId = getDeviceUuid();
        String savedDeviceId = imPrefs.getString("asim_app_uuid", null);
        AppLogger.i(TAG, "check saved id:" + savedDeviceId + ",current device id:" + currentDeviceId);
        // The password is restored only when the stored device UUID is non-empty and equals the
        // current one. Otherwise it is set to null, so a changed device identity forces the
        // password to be entered again.
        if (currentDeviceId.equals(savedDeviceId) && !TextUtils.isEmpty(savedDeviceId)) {
            if (hadLogin) {
                loginConfig.setPassword(loadPassword());
            } else {
                loginConfig.setPassword(imPrefs.getString(PASSWORD_KEY, null));
            }
        } else {
            loginConfig.setPassword(null);
        }
        // The current device UUID replaces whatever was stored, so the next saveLoginConfig writes
        // this value.
        loginConfig.setUuid(currentDeviceId);
        loginConfig.setCollect_log(imPrefs.getString(COLLECT_LOG_KEY, null));
        loginConfig.setReSendCollectLogNotice(imPrefs.getString(RESEND_COLLECT_LOG_NOTICE_KEY, null));
        // Complete flags
        loginConfig.setComplete(false);
        loginConfig.setContactersComplete(false);
    }

    /**
     * The four loaders below each read one encrypted preference and decrypt it; they return null
     * when the preference file is missing.
     */
    private String loadUsername() {
        if (imPrefs == null) {
            AppLogger.w(TAG, "im share_pref is null");
            return null;
        }

        String username = null;

        String usernameCipherStr = imPrefs.getString("bd72f1cbb51e0a5488579f42c4dd7eb3", null);
        username = decryptLocal(usernameCipherStr);

        return username;
    }

    private String loadLoginKey() {
        if (imPrefs == null) {
            AppLogger.w(TAG, "im share_pref is null");
            return null;
        }

        String loginKey = null;

        String keyCipherStr = imPrefs.getString("25924daa3e3520b2d5fd84f72ff05fbb", null);
        loginKey = decryptLocal(keyCipherStr);

        return loginKey;
    }

    private String loadCountryCode() {
        if (imPrefs == null) {
            AppLogger.w(TAG, "im share_pref is null");
            return null;
        }

        String countryCode = null;

        // When nothing is stored, the default is the encrypted form of "86", so after decryption
        // the result is "86".
        String countryCodeCipherStr = imPrefs.getString("60f3e77a22b1fcc3103835127f2f4f4f", encryptLocal("86"));
        countryCode = decryptLocal(countryCodeCipherStr);

        return countryCode;
    }

    private String loadPassword() {
        if (imPrefs == null) {
            AppLogger.w(TAG, "im share_pref is null");
            return null;
        }

        String password = null;

        String passwordCipherStr = imPrefs.getString("0beb0f27c5f2d86e53adeed0be1b3d3e", null);
        password = decryptLocal(passwordCipherStr);

        return password;
    }

    /**
     * load enterprise from sharedpref
     * <p/>
     * map include all data
     */
    private void loadEnterpriseConfig() {
        // Rebuilds the enterprise manager from every entry in the enterprise preference file. Each
        // key is an enterprise identifier and each value that enterprise's JSON.
        enterpriseConfig = new EnterpriseManager();
        Map all = enterprisePrefs.getAll();
        Iterator<Map.Entry<String, ?>> iterator = all.entrySet().iterator();
        Map<String, String> configs = new HashMap<>(all.size());
        while (iterator.hasNext()) {
            // The cast assumes every entry in this file is a String. saveEnterpriseConfig writes
            // only strings here.
            Map.Entry<String, String> next = (Map.Entry<String, String>) iterator.next();
            String key = next.getKey();
            String value = next.getValue();

            // Keys and values are decrypted only when the login status marker was set, matching
            // the encrypted format that saveEnterpriseConfig writes.
            if (loginCached) {
                key = decryptLocal(key);
                value = decryptLocal(value);
            }

            configs.put(key, value);
        }

        enterpriseConfig.loadEnterprise(configs);

        // Data read in plain text is rewritten once in the background, on an io thread, in
        // encrypted form. That also sets the status marker, so later starts take the decrypting
        // path.
        if (!loginCached) {
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(tick -> saveEnterpriseConfig());
        }
    }

    /**
     * Order matters: stale server and receive settings are cleared before the new enterprise is
     * added and made current. The whole enterprise map is then persisted.
     */
    public void chooseOneEnterprise(EnterpriseInfo info) {
        clearStaleLoginDataSync();
        enterpriseConfig.addOneEnterpriseInfo(info);
        enterpriseConfig.setCurrentEnterprise(info);
        saveEnterpriseConfig();
    }

    /**
     * Replaces the file contents with the current map: the editor is cleared, then each entry with
     * a non-empty key and non-null info is written with both key and JSON encrypted.
     */
    public void saveEnterpriseConfig() {
        if (enterpriseConfig == null) {
            AppLogger.w(TAG, "enterprise config is null cancel enterprise");
            return;
        }

        ConcurrentMap<String, EnterpriseInfo> enterprises = enterpriseConfig.getmEnterpriseMap();
        if (enterprises == null) {
            AppLogger.w(TAG, "enterprises is null cancel enterprise");
            return;
        }

        Iterator<String> keyIterator = enterprises.keySet().iterator();
        SharedPreferences.Editor editor = enterprisePrefs.edit();
        editor.clear();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            EnterpriseInfo info = enterprises.get(key);
            if (!StringUtils2.isEmptyString(key) && info != null) {
                key = encryptLocal(key);
                String jsonStr = encryptLocal(info.toJsonString());
                editor.putString(key, jsonStr);
            }
        }

        editor.commit();

        // Sets the same status marker as saveLoginConfig, so the next load decrypts both login and
        // enterprise data.
        SharedPreferences.Editor saveEditor = imPrefs.edit();
        saveEditor.putLong("b9810d5fec350b9ff10671205aaa63b6", 1L).commit();
    }

    /**
     * Must run before any privacy setter or count getter below, since those use privacyConfig
     * directly.
     */
    public void loadPrivacyConfig() {
        privacyConfig = PrivateInfoManager.getInstance().getPrivacyConfig();
        AppLogger.i(TAG, "privacy cfg:" + privacyConfig.toString());
    }

    /**
     * The sec-mode passcode comes from the im preferences and the switches from
     * PrivateInfoManager, under the same keys that saveSecurityConfig writes.
     */
    public synchronized void loadSecurityConfig() {
        securityConfig.setSecModePasscode(imPrefs.getString(SECURITY_CFG_KEY_SEC_MODE_PASSCODE, null));
        boolean isSwitchHidden = PrivateInfoManager.getInstance().getPrivacySwitch(SECURITY_CFG_KEY_SEC_MODE_SWITCH_HIDE);
        securityConfig.setSecModeSwitchHide(isSwitchHidden);
        boolean isAutoClose = PrivateInfoManager.getInstance().getPrivacySwitch(SECURITY_CFG_KEY_AUTO_CLOSE);
        securityConfig.setAutoClose(isAutoClose);
        boolean isScanABKey = PrivateInfoManager.getInstance().getPrivacySwitch(SECURITY_CFG_KEY_SCAN_ABKEY);
        // Auto-scanning the AB key is forced off while the server hasn't enabled AB key support,
        // whatever value is stored.
        if (!AppConfigManager.getInstance().isSupportABKey()) {
            isScanABKey = false;
        }

        securityConfig.setScanABKey(isScanABKey);
        loadAppLockConfig();
        AppLogger.i(TAG, "mSecurityCfg cfg:" + securityConfig.toString());
    }

    /**
     * Loads only the lock mode and pattern code. syncSecurityConfig uses it, through
     * loadSecurityConfig, to roll memory back after a failed upload.
     */
    public synchronized void loadAppLockConfig() {
        int lockMode = PrivateInfoManager.getInstance().getLockMode();
        securityConfig.setLockMode(lockMode);

        String unlockCode = PrivateInfoManager.getInstance().getPatternUnlockCode();
        securityConfig.setPatternUnlockCode(unlockCode);
    }

    /**
     * Updates memory first, then commits the stored value to the im preferences synchronously.
     */
    synchronized public void saveCollect_log(String collect_log) {
        loginConfig.setCollect_log(collect_log);
        imPrefs.edit().putString(COLLECT_LOG_KEY, loginConfig.getCollect_log()).commit();
    }

    synchronized public String getCollect_log() {
        return loginConfig.getCollect_log();
    }

    /**
     * Writes the same value to memory and to the im preferences, with a synchronous commit.
     */
    synchronized public void saveReSendCollectLogNotice(String notice) {
        loginConfig.setReSendCollectLogNotice(notice);
        imPrefs.edit().putString(RESEND_COLLECT_LOG_NOTICE_KEY, notice).commit();
    }

    synchronized public String getReSendCollectLogNotice() {
        return loginConfig.getReSendCollectLogNotice();
    }

    synchronized public String getUsername() {
        return loginConfig.getUsername();
    }

    synchronized public String getCountryCode() {
        return loginConfig.getCountryCode();
    }

    synchronized public String getPassword() {
        return loginConfig.getPassword();
    }

    /**
     * The online state lives only in the LoginConfig in memory; nothing here persists it.
     */
    synchronized public boolean isOnline() {
        return this.loginConfig.isOnline();
    }

    synchronized public void setOnline(boolean isOnline) {
        this.loginConfig.setOnline(isOnline);
    }

    synchronized public String getRootPath() {
        return this.loginConfig.getRootPath();
    }

    /**
     * Returns the live ServerConfig object, which may be null before discovery or load. Callers
     * below check for null.
     */
    synchronized public ServerConfig getServer() {
        return loginConfig.getServer();
    }

    /**
     * Joins manufacturer, device name and the device UUID with dots, for example
     * "maker.model.<uuid>".
     */
    synchronized public String getResource() {
        return Build.MANUFACTURER + "." + Build.DEVICE + "." + loginConfig.getUuid();
    }

    synchronized public String getDeviceID() {
        return loginConfig.getUuid();
    }

    synchronized public void setUsername(String mUsername) {
        loginConfig.setUsername(mUsername);
    }

    public void setLoginKey(String key) {
        loginConfig.setLoginKey(key);
    }

    /**
     * Persists only the login key, encrypted, and the login category, without going through
     * saveLoginConfig.
     */
    public void saveLoginKeyAndCategory() {
        SharedPreferences.Editor editor = imPrefs.edit();
        editor.putString("25924daa3e3520b2d5fd84f72ff05fbb", encryptLocal(loginConfig.getLoginKey()));
        editor.putInt("4eef1db24e30556f9efc3673b4535ba8", loginConfig.getLoginCategory());
        editor.commit();
    }

    public void setLoginCategory(int category) {
        loginConfig.setLoginCategory(category);
    }

    /**
     * Returns null, or 0 in getLoginCategory, if no login config exists yet, instead of throwing.
     */
    public String getLoginKey() {
        if (loginConfig == null) {
            return null;
        }

        return loginConfig.getLoginKey();
    }

    public int getLoginCategory() {
        if (loginConfig == null) {
            return 0;
        }

        return loginConfig.getLoginCategory();
    }

    synchronized public void setCountryCode(String mCountryCode) {
        loginConfig.setCountryCode(mCountryCode);
    }

    /**
     * Accepts the value and discards it; nothing is stored.
     */
    synchronized public void setCountryName(String mCountryName) {
    }

    synchronized public void setPassword(String mPassword) {
        loginConfig.setPassword(mPassword);
    }

    /**
     * sync method to save password
     *
     * @param password
     */
    synchronized public void savePassword(String password) {
        // Updates memory and then stores the encrypted password at once. Unlike saveLoginConfig,
        // no expiry check is made.
        setPassword(password);

        SharedPreferences.Editor editor = imPrefs.edit();
        putPassword(editor, password);
        editor.commit();
    }

    /**
     * Overwrites the stored password with the encrypted empty string. The in-memory password is
     * not touched.
     */
    synchronized public void clearPwdInSharedPref() {
        SharedPreferences.Editor editor = imPrefs.edit();
        putPassword(editor, StringUtils.getEmptyString());
        editor.commit();
    }

    synchronized public void setRootPath(String mRootPath) {
        loginConfig.setRootPath(mRootPath);
    }

    /**
     * These setters change privacyConfig in memory only and need loadPrivacyConfig() to have run
     * first.
     */
    synchronized public void setPrivacyShowSwitch(boolean showSwitch) {
        privacyConfig.setShowReceipts(showSwitch);
    }

    synchronized public void setPrivacySearchAsimId(boolean privateAsimId) {
        privacyConfig.setSearchAsimIds(privateAsimId);
    }

    synchronized public void setPrivacyMessageNoticeVoice(boolean privateMessageNoticeVoice) {
        privacyConfig.setMessageNoticeVoice(privateMessageNoticeVoice);
    }

    synchronized public void setPrivacySearchPhoneNum(boolean privatePhoneNum) {
        privacyConfig.setSearchPhoneNums(privatePhoneNum);
    }

    synchronized public void setPrivacyDestroySwitch(boolean destroySwitch) {
        privacyConfig.setDestroyReceipts(destroySwitch);
    }

    synchronized public void setPrivacyRecvAndReadSwitch(boolean recvAndReadSwitch) {
        privacyConfig.setRecvAndReadReceipts(recvAndReadSwitch);
    }

    synchronized public void setNoShotCount(long count) {
        privacyConfig.setNoShotCount(count);
    }

    synchronized public void setRemoteDestroyCount(long count) {
        privacyConfig.setRemoteDestroyCount(count);
    }

    synchronized public void setUnstableCount(long count) {
        privacyConfig.setUnstableCount(count);
    }

    synchronized public void setSipCount(long count) {
        privacyConfig.setSipCount(count);
    }

    public void setIDNO(String idno) {
        privacyConfig.setIdNO(idno);
    }

    /**
     * These four getters return true when privacy config hasn't been loaded yet, and log which one
     * was asked.
     */
    synchronized public boolean getPrivacyDestroySwitch() {
        if (privacyConfig == null) {
            AppLogger.w(TAG, "private cfg is null-d-r-s");
            return true;
        }

        return privacyConfig.isDestroyReceipts();
    }

    synchronized public boolean getPrivacyRecvAndReadSwitch() {
        if (privacyConfig == null) {
            AppLogger.w(TAG, "private cfg is null-r-r-s");
            return true;
        }

        return privacyConfig.isRecvAndReadReceipts();
    }

    synchronized public boolean getPrivacyMessageNoticeVoiceSwitch() {
        if (privacyConfig == null) {
            AppLogger.w(TAG, "private cfg is null-v-s");
            return true;
        }

        return privacyConfig.isMessageNoticeVoice();
    }

    synchronized public boolean getPublicSwitch() {
        if (privacyConfig == null) {
            AppLogger.w(TAG, "private cfg is null-p-s");
            return true;
        }

        return privacyConfig.isPublicSwitch();
    }

    /**
     * Unlike the switch getters above, the count getters and the remaining boolean getters do not
     * check privacyConfig for null.
     */
    synchronized public long getNoShotCount() {
        return privacyConfig.getNoShotCount();
    }

    synchronized public long getRemoteDestroyCount() {
        return privacyConfig.getRemoteDestroyCount();
    }

    /**
     * Returns an empty string when privacy config hasn't been loaded yet.
     */
    public String getIDNO() {
        if (privacyConfig == null)
            return "";
        return privacyConfig.getIdNO();
    }

    synchronized public long getUnstableCount() {
        return privacyConfig.getUnstableCount();
    }

    synchronized public long getSipCount() {
        return privacyConfig.getSipCount();
    }

    synchronized public boolean getTouchId() {
        return privacyConfig.isTouchId();
    }

    synchronized public void setPublicSwitch(boolean publicSwitch) {
        privacyConfig.setPublicSwitch(publicSwitch);
    }

    synchronized public boolean getPrivacyShowSwitch() {
        return privacyConfig.isShowReceipts();
    }

    synchronized public boolean getSearchAsimId() {
        return privacyConfig.isSearchAsimIds();
    }

    synchronized public boolean getSearchPhoneNum() {
        return privacyConfig.isSearchPhoneNums();
    }


    /**
     * Computed once per process and cached in deviceUuid. The result is a name-based UUID from
     * ANDROID_ID, unless ANDROID_ID equals a fixed value. In that case the telephony device id is
     * used when readable, and a random UUID when that id is null.
     */
    private String getDeviceUuid() {
        if (!TextUtils.isEmpty(deviceUuid))
            return deviceUuid;

        UUID uuid = UUID.randomUUID();

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // This is the usual path: any ANDROID_ID other than the fixed value gives a stable
            // name-based UUID.
            if (!"9774d56d682e549c".equals(androidId)) {
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
            } else {
                // On API 23 and later, without READ_PHONE_STATE the code falls back to the
                // ANDROID_ID-based UUID instead of calling the telephony service.
                if (Build.VERSION.SDK_INT >= 23) {
                    int hasPermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        AppLogger.w(TAG, "permission denied");
                        deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString();
                        return deviceUuid;
                    }
                }

                TelephonyManager tm =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String tmDevice = tm.getDeviceId();

                // If the telephony id is null, the random UUID made at the start of the method is
                // kept.
                if (tmDevice != null) {
                    uuid = UUID.nameUUIDFromBytes(tmDevice.getBytes("UTF-8"));
                }
            }

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        deviceUuid = uuid.toString();
        return deviceUuid;
    }

    /**
     * -1 means not yet computed. The hash is taken from the device UUID once and reused as
     * encryption input.
     */
    private int deviceIdHash = -1;

    private int getDeviceIdHash() {
        String deviceId = getDeviceUuid();
        if (deviceId == null)
            return 0;

        if (deviceIdHash == -1) {
            deviceIdHash = deviceId.hashCode();
        }

        return deviceIdHash;
    }

    /**
     * Asks the public time.nist.gov NTP server, passing 5000 as the timeout. The result is the
     * network time, or -1 when the request fails.
     */
    public long getInternetTime() {
        NtpClient client = new NtpClient();
        boolean ret = client.requestTime("time.nist.gov", 5000);
        if (ret) {
            long innerTime = client.getNtpTime();
            AppLogger.i(TAG, "local time: " + TimeUtils.getCurDateLong() + ", and the internet time: " + innerTime);
            return innerTime;
        } else {
            AppLogger.e(TAG, "get internet time failed");
            return -1;
        }
    }

    /**
     * Returns "Unknown" when the package can't be found. A versionName such as "5.3.12 + build7"
     * is cut at " + " and gets a "b" suffix, giving "5.3.12b".
     */
    public String getVersion() {
        String version = "Unknown";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
            if(version.contains(" + ")){
                version = version.substring(0, pinfo.versionName.indexOf(" + ")) + "b";
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public String getBigVersion() {
        String version = this.getVersion();
        if (version.contains(".")) {
            String[] strings = version.split("\\.");

            int bigVerNum = 2;
            // index of the last part to keep
            int maxNum = Math.min(bigVerNum, strings.length - 1);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i <= maxNum; i++) {
                builder.append(strings[i]);
                if (i < maxNum) {
                    builder.append(".");
                }
            }

            return builder.toString();
        }

        return version;
    }

    /**
     * The four static capability checks below read the current server config and report false when
     * no server is loaded.
     */
    public static boolean isSupportRegisterUser() {
        ServerConfig server = getInstance().getServer();
        if (server == null)
            return false;

        return server.isSupportRegisterUser();
    }

    public static boolean isSupportPush() {
        ServerConfig server = getInstance().getServer();
        if (server == null)
            return false;

        return server.isSupportPushMsg();
    }

    public static boolean isSupportNews() {
        ServerConfig server = getInstance().getServer();
        if (server == null)
            return false;

        return server.isSupportNews();
    }

    public static boolean isSupportSmsService() {
        ServerConfig server = getInstance().getServer();
        if (server == null)
            return false;

        return server.isSupportSmsMsg();
    }


    // AB security control supported
    private boolean supportABKey = false;

    /**
     * Set from outside this class. When false, loadSecurityConfig turns AB-key scanning off.
     */
    synchronized public boolean isSupportABKey() {
        return supportABKey;
    }

    synchronized public void setSupportABKey(boolean supportABKey) {
        this.supportABKey = supportABKey;
    }


    private boolean scanning = false;

    synchronized public boolean isScanning() {
        return scanning;
    }

    synchronized public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * Opens the simple-data preference file on each call instead of using the cached
     * simpleDataPrefs; both refer to the same file name.
     */
    public boolean isProjectMode() {
        SharedPreferences preferences = context.getSharedPreferences(SIMPLE_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PROJECT_MODE, false);
    }

    private boolean stopDownloadOver = false;

    public boolean isIsstopdownloadover() {
        return stopDownloadOver;
    }

    public void setIsstopdownloadover(boolean isstopdownloadover) {
        this.stopDownloadOver = isstopdownloadover;
    }

    synchronized public boolean isScanABKey() {
        return securityConfig.isScanABKey();
    }

    synchronized public void setScanABKey(boolean scanABKey) {
        securityConfig.setScanABKey(scanABKey);
    }

    synchronized public boolean isSecurityAutoClose() {
        return securityConfig.isAutoClose();
    }

    synchronized public void setSecurityAutoClose(boolean securityAutoClose) {
        securityConfig.setAutoClose(securityAutoClose);
    }

    /**
     * Reports 3 (no lock, per the mode list below) when the security config hasn't been created.
     */
    synchronized public int getLockMode() {
        if (securityConfig == null) {
            // no lock
            return 3;
        }

        return securityConfig.getLockMode();
    }

    synchronized public void setLockMode(int lockMode) {
        securityConfig.setLockMode(lockMode);
    }

    synchronized public String getPatternUnlockCode() {
        return securityConfig.getPatternUnlockCode();
    }

    synchronized public void setPatternUnlockCode(String code) {
        securityConfig.setPatternUnlockCode(code);
    }

    // lock modes: 0 AB key, 1 pattern, 3 no lock
    public void closeABKeyLockSwitch() {
        // Acts only when the AB-key lock is active. It drops to no lock, clears the pattern and
        // syncs without the failure event, so a failed upload still saves the local change.
        if (getLockMode() == 0) {
            setLockMode(3);
            setPatternUnlockCode("");

            syncSecurityConfig(false);
        }
    }

    /**
     * Enabling the AB-key lock clears any pattern, so only one lock kind is stored at a time.
     */
    public void openABKeyLockSwitch() {
        setLockMode(0);
        setPatternUnlockCode("");
        syncSecurityConfig(true);
    }

    /**
     * The pattern code is set before switching to mode 1, so the synced config carries both
     * together.
     */
    public void openPatternLockSwitch(String code) {
        setPatternUnlockCode(code);
        setLockMode(1);
        syncSecurityConfig(true);
    }

    synchronized public void closeLockSwitch() {
        setPatternUnlockCode("");
        setLockMode(3);
        syncSecurityConfig(true);

    }

    /**
     * Uploads the current security config under the "appLock" model. On success it persists
     * locally. On failure with pushEvent true, it reloads the saved settings, rolling memory back,
     * and posts LockModeUploadFailedEvent; with pushEvent false it persists the local change
     * anyway.
     */
    private void syncSecurityConfig(boolean pushEvent) {
        AppConfigManager.getInstance().uploadSecurityConfig(new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    AppConfigManager.getInstance().saveSecurityConfig();

                } else {
                    if (pushEvent) {
                        AppConfigManager.getInstance().loadSecurityConfig();
                        EventBus.getDefault().post(new LockModeUploadFailedEvent());
                    } else {
                        AppConfigManager.getInstance().saveSecurityConfig();
                    }
                }
            }
        }, "appLock");
    }

    synchronized public boolean isSecModeSwitchHide() {
        return securityConfig.isSecModeSwitchHide();
    }

    synchronized public void setSecModeSwitchHide(boolean isHidden) {
        securityConfig.setSecModeSwitchHide(isHidden);
    }

    /**
     * For a seaweedfs store, the URL ends in "fid=" so callers append a file id. Any other store
     * uses the Qiniu download prefix. With no server, a stack trace is logged and null is
     * returned.
     */
    synchronized public String getDownloadUrl() {
        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        if (serverConfig == null) {
            new Exception("server is null return return empty download url").printStackTrace();

            return null;
        }

        if ("seaweedfs".equals(serverConfig.getCloudFS())) {
            return "https://" + serverConfig.getAppSrvHost() + ":" + serverConfig.getAppSrvPort() + "/app/seaweedfsdownload?fid=";
        } else {
            return serverConfig.getQiniuDownloadUrlPrefix();
        }
    }

    public String getArticleUrlPrefix(String articleId) {
        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        if (serverConfig == null) {
            new Exception("server is null return return empty download url").printStackTrace();

            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("https://")
                .append(serverConfig.getAppSrvHost())
                .append(":").append(serverConfig.getAppSrvPort())
                .append("/app/show_article?")
                .append("article_id=").append(articleId.replace("%2C", ","))
                .append("&username=");

        String username = AppConfigManager.getInstance().getUsername();

        // On an encoding error the exception is only printed, and whatever username value was
        // reached is appended.
        try {
            username = Base64Codec.encodeBytes(username.getBytes("utf-8"));
            username = StringUtils.stringToHex(username);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        builder.append(username);

        return builder.toString();
    }

    synchronized public String getFileBucketName() {
        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        if (serverConfig == null) {
            new Exception("server is null return return empty file bucket name url").printStackTrace();

            return null;
        }

        // A bucket name exists only for the Qiniu store; any other store gives null.
        if ("qiniu".equals(serverConfig.getCloudFS())) {
            return serverConfig.getQiniuFileBucketName();
        }

        return null;
    }

    /**
     * The push token is stored in plain text in the simple-data preferences; the setter writes
     * asynchronously with apply().
     */
    synchronized public String getHWPushToken() {
        return simpleDataPrefs.getString("hw_push_token", null);
    }

    synchronized public void setHWPushToken(String token) {
        simpleDataPrefs.edit().putString("hw_push_token", token).apply();
    }

    /**
     * Returns the cached server at once when the caller allows cache and the cached config is
     * effective. Otherwise it runs discovery for the address. When setAndSave is set, each
     * discovered config is stored in memory and persisted as a side effect of the mapping step.
     */
    public Observable<ServerConfig> startDiscover(String address, boolean useCacheIfExist, boolean setAndSave) {
        ServerConfig serverConfig = getServer();
        // Configs loaded at startup are marked not effective, so this is true only after a config
        // from discovery, which passes only effective configs, has been set.
        boolean exist = serverConfig != null && serverConfig.isEffective();
        if (useCacheIfExist && exist) {
            return Observable.create((e) -> {
                            e.onNext(serverConfig);
                            e.onComplete();
                        });
        } else {
            Observable<ServerConfig> serverConfigObservable = flatMapStringServerInfoTo(OrganizationManager.getInstance().discoverServer(address));

            if (!setAndSave)
                return serverConfigObservable;

            // Passes a null discovery observable through unchanged, so callers must handle a null
            // return.
            if (serverConfigObservable == null) {
                return serverConfigObservable;
            }

            return serverConfigObservable.map(config -> {
                getInstance().setAndSaveServerInfo(config);
                return config;
            });
        }
    }

    /**
     * Parses each discovered server string. Only a config that parses and is effective is emitted;
     * anything else fails the stream with DiscoverException(UNKNOW). Returns null for a null
     * input.
     */
    public Observable<ServerConfig> flatMapStringServerInfoTo(Observable<String> serverInfoObservable) {
        if (serverInfoObservable == null)
            return null;

        return serverInfoObservable.flatMap(serverInfo ->
                Observable.create((o) -> {
                    ServerConfig serverConfig = ServerConfig.loads(serverInfo);
                    if (serverConfig != null && serverConfig.isEffective()) {
                        o.onNext(serverConfig);
                        o.onComplete();
                        return;
                    }

                    o.onError(new DiscoverException(null, DiscoverException.UNKNOW));
                }));
    }


    // Get data from simple data table
    public void loadSimpleData() {
        // Needs a logged-in username; with none, nothing is loaded and the in-memory defaults
        // stay.
        String user = getUsername();
        if (TextUtils.isEmpty(user)) {
            AppLogger.w(TAG, "user name is null do not load it");
            return;
        }

        StringBuilder sb = new StringBuilder();
        ArrayList<String> keys = new ArrayList<>();

        // Each key maps to one field in the dispatch loop below. The keys are fixed literals, so
        // they are built into the SQL directly instead of being bound as parameters.
        keys.add("auto_add_friend");
        keys.add("asdsddweer");
        keys.add("123sdffds");
        keys.add("1AD-23-S12");
        keys.add("A346D942128980C3");
        keys.add("CF3A20CE2722FB13");
        keys.add("V09SS1NQQUNF");
        keys.add("S_P_E_C=");
        keys.add("S_P_E_T");

        int length = keys.size();

        // Produces "SELECT * FROM simple_data WHERE key='a' or key='b' ..." with one clause per
        // key, joined by " or " between all but the last.
        sb.append("SELECT * FROM simple_data WHERE ");
        for (int i = 0; i < length; i++) {
            sb.append("key")
                    .append("=")
                    .append("'")
                    .append(keys.get(i))
                    .append("'");
            if (i < length - 1) {
                sb.append(" or ");
            }
        }
        AppLogger.i(TAG, "load configure data-sql:" + sb.toString());

        // Each row becomes a QueryModel carrying the key and value columns; an empty QueryModel
        // comes back if the cursor is null.
        List<QueryModel> list = getDbHelper().queryForList((cursor, position) -> {
            QueryModel queryModel = new QueryModel();
            if (cursor != null) {
                int keyIndex = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");
                String key = cursor.getString(keyIndex);
                String value = cursor.getString(valueIndex);
                queryModel.setKey(key);
                queryModel.setValue(value);
                AppLogger.i(TAG, "we get sync info,key:" + key + ",value:" + value);
            }
            return queryModel;
        }, sb.toString(), null);

        // Dispatches each row by key to the matching setter or field. Rows for keys that are
        // missing from the table leave their current values unchanged.
        if (list != null && list.size() > 0) {
            for (QueryModel model : list) {
                if (model != null) {
                    String keyStr = (String) model.getKey();
                    if ("auto_add_friend".equals(keyStr)) {
                        setAllowAutoAddFriend(Boolean.parseBoolean((String) model.getValue()));
                        continue;
                    }

                    if ("asdsddweer".equals(keyStr)) {
                        setForbiddenModifyBasicInfo(Boolean.parseBoolean((String) model.getValue()));
                        continue;
                    }

                    if ("123sdffds".equals(keyStr)) {
                        setPwdSaveValidDate(Integer.parseInt((String) model.getValue()));
                        continue;
                    }

                    if ("1AD-23-S12".equals(keyStr)) {
                        setPwdSetDate(Long.parseLong((String) model.getValue()));
                        continue;
                    }

                    if ("A346D942128980C3".equals(keyStr)) {
                        setSupportPlainMode(Boolean.parseBoolean((String) model.getValue()));
                        continue;
                    }

                    if ("CF3A20CE2722FB13".equals(keyStr)) {
                        setSupportGroupWatermark(Boolean.parseBoolean((String) model.getValue()));
                        continue;
                    }

                    if ("S_P_E_C=".equals(keyStr)) {
                        securityPasswordErrorCount = Integer.parseInt((String) model.getValue());
                        continue;
                    }

                    if ("S_P_E_T".equals(keyStr)) {
                        securityPasswordErrorTime = Long.parseLong((String) model.getValue());
                        continue;
                    }

                    // The workspace is stored as a Base64 protobuf. If decoding or parsing fails,
                    // the exception is printed and the previous workspace stays.
                    if ("V09SS1NQQUNF".equals(keyStr)) {
                        Akeychat.Workspace workspace = null;
                        try {
                            byte[] workspaceData = Base64Codec.decode((String) model.getValue());
                            workspace = Akeychat.Workspace.parseFrom(workspaceData);
                            setmWorkspace(workspace);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }
            }
        }

    }

    /**
     * Each field is applied only when present in the response. Memory is updated first, then its
     * simple_data row. The sync version is then recorded under "global_conf", and 0 is returned.
     */
    public int handleSyncGlobalConfigureResponse(Akeychat.GlobalParamsSyncResponse response) {
        if (response.hasAutoAddFriend()) {
            allowAutoAddFriend = response.getAutoAddFriend();
            updateSimpleData("auto_add_friend", Boolean.toString(allowAutoAddFriend));
        }

        if (response.hasForbiddenEditUserBasicinfo()) {
            setForbiddenModifyBasicInfo(response.getForbiddenEditUserBasicinfo());
            updateSimpleData("asdsddweer", Boolean.toString(isForbiddenModifyBasicInfo()));
        }

        // Security mode is forced on only when plain mode changes from supported to unsupported
        // while the app is not already in security mode.
        if (response.hasSupportPlainMode()) {
            boolean isSecurityMode = AKeyManager.isSecurity();
            boolean oldPlainMode = this.supportPlainMode;
            this.supportPlainMode = response.getSupportPlainMode();

            if (!isSecurityMode && oldPlainMode && !this.supportPlainMode) {
                AKeyManager.getInstance().openSecMode(AppContext.get());
            }

            updateSimpleData("A346D942128980C3", Boolean.toString(supportPlainMode));
            EventBusUtils.sendEvent(new ForbiddenModifyBasicInfoEvent());
        }

        if (response.hasSupportGroupWatermark()) {
            setSupportGroupWatermark(response.getSupportGroupWatermark());
            EventBusUtils.sendEvent(new SwitchEvent(isSupportGroupWatermark()));
            updateSimpleData("CF3A20CE2722FB13", Boolean.toString(isSupportGroupWatermark()));
        }

        // The workspace is saved as Base64 of its protobuf bytes under the same key loadSimpleData
        // reads. WorkspaceChangedEvent is sent after the save.
        if (response.hasWorkspace()) {
            Akeychat.Workspace workspace = response.getWorkspace();
            AppLogger.w(TAG, "check workspace:" + workspace);
            if (workspace != null) {
                setmWorkspace(workspace);
                byte[] data = workspace.toByteArray();
                String el = Base64Codec.encodeBytes(data);
                long result = updateSimpleData("V09SS1NQQUNF", el);
                AppLogger.w(TAG, "check save result:" + result);

                EventBusUtils.sendEvent(new WorkspaceChangedEvent());
            }
        }

        SyncManager.getSingleton().updateSyncInfo("global_conf", response.getVersioncode());

        return 0;
    }


    /**
     * Can be injected through initDBHelper; otherwise getDbHelper fetches the shared helper on
     * first use.
     */
    private DataBaseHelper dbHelper;

    private DataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            AppLogger.w(TAG, "db helper is null get it from database-helper");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }

        return dbHelper;
    }

    /**
     * Upsert by key: updates the row when one with this key exists, otherwise inserts one. The
     * return value is whatever the helper's update or insert call returns.
     */
    public long updateSimpleData(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        if (getDbHelper().isExistsByField("simple_data", "key", key)) {
            return getDbHelper().update("simple_data", values,
                    "key=?",
                    new String[]{key});
        } else {
            return getDbHelper().insert("simple_data", values);
        }
    }

    public int getPwdSaveValidDate() {
        return pwdSaveValidDate;
    }

    /**
     * Zero or negative validity means no expiry check, so the result is false. Otherwise expired
     * means pwdSetDate plus the days in milliseconds is earlier than getRightTime(). For example,
     * 1 day adds 86,400,000 ms.
     */
    public boolean isPwdInvalid() {
        int days = pwdSaveValidDate;
        if (days <= 0) {
            // no need to judge, just return
            return false;
        }

        long offset = pwdSaveValidDate * 24 * 60 * 60 * 1000L;
        long time = TimeUtils.getRightTime();
        long endTime = pwdSetDate + offset;

        return endTime < time;
    }

    public void setPwdSaveValidDate(int pwdSaveValidDate) {
        this.pwdSaveValidDate = pwdSaveValidDate;
    }


    /**
     * Returns pwdSaveValidDate, the same value as getPwdSaveValidDate().
     */
    public int getPwdSetDate() {
        return pwdSaveValidDate;
    }

    public void setPwdSetDate(long pwdSetDate) {
        this.pwdSetDate = pwdSetDate;
    }

    /**
     * The work runs only when the returned Observable is subscribed, after a zero-delay timer.
     * Days 0 wipes the stored password. Days above 0 restarts the validity period from the current
     * time and persists that start.
     */
    public Observable<Long> updatePwdSaveValidDate(int days) {
        return Observable.timer(0, TimeUnit.MILLISECONDS)
                .map(time -> {
                    setPwdSaveValidDate(days);

                    if (days == 0) {
                        clearPwdInSharedPref();
                    }

                    updateSimpleData("123sdffds", days + StringUtils.getEmptyString());

                    if (days > 0) {
                        setPwdSetDate(TimeUtils.getRightTime());
                        updateSimpleData("1AD-23-S12", pwdSetDate + StringUtils.getEmptyString());
                    }

                    return time;
                });
    }

    /**
     * Looks up a single simple_data row whose key is the given file type, with the key bound as a
     * query parameter. Returns the value of the first matching row, or null when there is none.
     */
    public String getSelectOpenFileAppInfo(String fileType) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> keys = new ArrayList<>();

        keys.add(fileType);

        int length = keys.size();

        sb.append("SELECT * FROM simple_data WHERE ");
        for (int i = 0; i < length; i++) {
            sb.append("key")
                    .append("=")
                    .append("?");
            if (i < length - 1) {
                sb.append(" or ");
            }
        }
        AppLogger.i(TAG, "load configure data-sql:" + sb.toString());

        List<QueryModel> list = getDbHelper().queryForList((cursor, position) -> {
            QueryModel queryModel = new QueryModel();
            if (cursor != null) {
                int typeIndex = cursor.getColumnIndex("key");
                int verIndex = cursor.getColumnIndex("value");
                String type = cursor.getString(typeIndex);
                String ver = cursor.getString(verIndex);
                queryModel.setKey(type);
                queryModel.setValue(ver);
                AppLogger.i(TAG, "we get sync info,type:" + type + ",ver_code:" + ver);
            }
            return queryModel;
        }, sb.toString(), keys.toArray(new String[0]));

        if (list != null && list.size() > 0) {
            for (QueryModel model : list) {
                if (model != null) {
                    String typeStr = (String) model.getKey();
                    if (fileType.equals(typeStr)) {
                        return (String) model.getValue();
                    }
                }
            }
        }

        return null;
    }

    // Get data from simple data table
    public ArrayList<String> getSimpleData(ArrayList<String> keys) {
        // Builds one "key=?" clause per requested key, joined with " or ", and binds the keys as
        // parameters.
        StringBuilder sb = new StringBuilder();

        int length = keys.size();

        sb.append("SELECT * FROM simple_data WHERE ");
        for (int i = 0; i < length; i++) {
            sb.append("key")
                    .append("=")
                    .append("?");
            if (i < length - 1) {
                sb.append(" or ");
            }
        }
        AppLogger.i(TAG, "load configure data-sql:" + sb.toString());

        List<QueryModel> list = getDbHelper().queryForList((cursor, position) -> {
            QueryModel queryModel = new QueryModel();
            if (cursor != null) {
                int typeIndex = cursor.getColumnIndex("key");
                int verIndex = cursor.getColumnIndex("value");
                String type = cursor.getString(typeIndex);
                String ver = cursor.getString(verIndex);
                queryModel.setKey(type);
                queryModel.setValue(ver);
                AppLogger.i(TAG, "we get sync info,type:" + type + ",ver_code:" + ver);
            }
            return queryModel;
        }, sb.toString(), keys.toArray(new String[0]));
        // Returns null when the query returns no list, or when no row came back. Values appear in
        // row order, not in the order of the requested keys, and keys without a row are left out.
        if (list == null) {
            return null;
        }

        int size = list.size();
        ArrayList<String> result = null;

        if (size > 0) {
            for (QueryModel model : list) {
                if (model != null) {
                    if (result == null) {
                        result = new ArrayList<>(size);
                    }

                    result.add((String) model.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Sets the server in memory and then commits it, encrypted, to preferences.
     */
    public void setAndSaveServerInfo(ServerConfig serverConfig) {
        saveServerIntoRAM(serverConfig);
        persistServer();
    }

    /**
     * Memory only; the stored server stays as it was until persistServer() runs.
     */
    public void saveServerIntoRAM(ServerConfig serverConfig) {
        loginConfig.setServer(serverConfig);
    }

    /**
     * Set by loadLoginConfig when the status marker shows an earlier encrypted save. It tells
     * loadEnterpriseConfig to decrypt enterprise entries.
     */
    private boolean loginCached = false;

    /**
     * Success resets the count and the time. Failure adds one to the count and stamps the current
     * elapsed realtime. Both values are then written to simple_data on an io thread, so the stored
     * copy may lag briefly behind memory.
     */
    @SuppressLint("CheckResult")
    public void updateSecurityPasswordErrorCountData(boolean isSuccess) {
        if (isSuccess) {
            securityPasswordErrorCount = 0;
            securityPasswordErrorTime = 0;
        } else {
            increaseSecurityPasswordErrorCount();
            increaseLimitTime();
        }
        Observable.timer(0, TimeUnit.MICROSECONDS, Schedulers.io())
                .subscribe(time -> {
                    updateSimpleData("S_P_E_C=", "" + securityPasswordErrorCount);
                    updateSimpleData("S_P_E_T", "" + securityPasswordErrorTime);
                });
    }

    public void increaseLimitTime() {
        securityPasswordErrorTime = SystemClock.elapsedRealtime();
    }

    /**
     * Grows by 5 per failure past the fourth: a count of 5 gives 5, and 7 gives 15. Counts below 4
     * give negative values.
     */
    public int getSecurityPasswordErrorLimitTime() {
        return (securityPasswordErrorCount - 4) * 5;
    }

    /**
     * Sends the external-apps query and takes the protobuf response from the reply IQ; any other
     * stanza type fails the stream with AKStrException. The mapping step then rebuilds the
     * in-memory catalogue and returns its categories in response order.
     */
    public Observable<ArrayList<AKExternalAppCategory>> queryExternalApp() {
        JidPair fromTo = UserManager.getIQFromTo();
        QueryExternalAppsIQ queryExternalAppsIQ = new QueryExternalAppsIQ(fromTo);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(queryExternalAppsIQ)
                .flatMap((stanza) -> Observable.<Akeychat.QueryExternalAppsResponse>create(emitter -> {
                            if (stanza instanceof QueryExternalAppsIQ) {
                                QueryExternalAppsIQ iq = (QueryExternalAppsIQ) stanza;
                                Akeychat.QueryExternalAppsResponse response = iq.getMResponse();
                                emitter.onNext(response);
                                emitter.onComplete();
                            } else {
                                emitter.onError(new AKStrException("other-error"));
                            }
                        })
                )
                .map((response) -> {
                            List<Akeychat.ExternalAppTypeWithApps> appTypeWithAppsList = response.getExternalAppTypeWithAppsList();
                            // Both lookup maps are emptied before rebuilding, so entries missing
                            // from this response are dropped.
                            if (appsById != null) {
                                appsById.clear();
                            }

                            if (categoriesById != null) {
                                categoriesById.clear();
                            }

                            ArrayList<AKExternalAppCategory> categories = new ArrayList<>();

                            if (appTypeWithAppsList != null) {
                                for (Akeychat.ExternalAppTypeWithApps appTypeWithApps : appTypeWithAppsList) {
                                    AKExternalAppCategory category = upsertCategory(appTypeWithApps);
                                    // The category's own app map is emptied before it is refilled,
                                    // so it holds only the apps listed under it in this response.
                                    category.getApps().clear();
                                    List<Akeychat.ExternalApplication> applicationList = appTypeWithApps.getExternalApplicationsList();

                                    for (Akeychat.ExternalApplication application : applicationList) {
                                        upsertApp(application, category);
                                    }

                                    categories.add(category);
                                }
                            }

                            return categories;
                        }
                );
    }

    //********************** ExternalApp **************************************
    boolean loaded;
    /**
     * Keyed by the decimal string of the id. Both maps are created lazily as LinkedHashMaps by
     * putApp and putCategory, so iteration follows insertion order.
     */
    HashMap<String, AKExternalApp> appsById;
    HashMap<String, AKExternalAppCategory> categoriesById;

    /**
     * Both loaders have empty bodies, so this only sets the loaded flag. The maps are filled only
     * by queryExternalApp.
     */
    private void ensureAppsLoaded() {
        loadCategories();
        loadApps();
        loaded = true;
    }

    private synchronized AKExternalApp getAppById(long appId) {
        if (appsById == null)
            return null;

        return appsById.get(Long.toString(appId));
    }

    private synchronized AKExternalAppCategory getCategoryById(long categoryId) {
        if (categoriesById == null)
            return null;

        return categoriesById.get(Long.toString(categoryId));
    }

    /**
     * Copies the categories in insertion order into a new list; callers may change that list
     * without touching the map.
     */
    private ArrayList<AKExternalAppCategory> getCategoryList() {
        if (!loaded)
            ensureAppsLoaded();

        ArrayList<AKExternalAppCategory> categories = new ArrayList<>();
        Iterator<Map.Entry<String, AKExternalAppCategory>> iterator = categoriesById.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AKExternalAppCategory> next = iterator.next();
            categories.add(next.getValue());
        }

        return categories;
    }

    /**
     * getCategoryList() runs when this method is called, not when the Observable is subscribed,
     * and the resulting list is emitted.
     */
    public Observable<ArrayList<AKExternalAppCategory>> getCategoryListWithRx() {
        return Observable.just(getCategoryList());
    }

    private synchronized void putApp(AKExternalApp app) {
        if (appsById == null) {
            appsById = new LinkedHashMap<>();
        }

        appsById.put(Long.toString(app.getId()), app);
    }

    private synchronized void putCategory(AKExternalAppCategory category) {
        if (categoriesById == null) {
            categoriesById = new LinkedHashMap<>();
        }

        categoriesById.put(Long.toString(category.getId()), category);
    }

    /**
     * Adds or replaces the app in the category's own map, keyed by the id as a decimal string.
     * Null arguments are logged and ignored.
     */
    private void linkAppToCategory(AKExternalAppCategory category, AKExternalApp app) {
        if (category == null || app == null) {
            AppLogger.w(TAG, "category or app is null:" + app);
            return;
        }

        Map<String, AKExternalApp> apps = category.getApps();
        apps.put(Long.toString(app.getId()), app);
    }

    private void loadCategories() {

    }

    private void loadApps() {

    }

    /**
     * Updates the existing app for this id in place, or creates and registers a new one, then
     * links it to the category. An app listed under two categories in one response is therefore
     * one shared object.
     */
    private AKExternalApp upsertApp(Akeychat.ExternalApplication application, AKExternalAppCategory category) {
        if (application == null) {
            AppLogger.w(TAG, "null proto data do not generate ak external app");
            return null;
        }

        Long id = application.getId();
        String name = application.getName();
        String des = application.getDescription();

        String platform = application.getExternalApplicationPlatform().name();
        String url = application.getAppurl();
        String iconUrl = application.getIconurl();
        Long priority = application.getPriority();

        // Right after queryExternalApp clears the maps, this finds only apps already added earlier
        // in the same response.
        AKExternalApp app = getAppById(id);

        if (app == null) {
            app = new AKExternalApp(id, name, url, des, platform, iconUrl, priority);
            putApp(app);
        } else {
            app.setName(name);
            app.setDes(des);
            app.setPlatform(platform);
            app.setAppUrl(url);
            app.setIconUrl(iconUrl);
            app.setPriority(priority);
        }

        linkAppToCategory(category, app);

        return app;
    }

    /**
     * Reuses the category with this id when one is registered and refreshes its name and priority;
     * otherwise it creates and registers a new one. Returns null for null input.
     */
    private AKExternalAppCategory upsertCategory(Akeychat.ExternalAppTypeWithApps appTypeWithApps) {
        if (appTypeWithApps == null) {
            AppLogger.w(TAG, "null proto data do not generate ak external app");
            return null;
        }

        Long id = appTypeWithApps.getId();
        String name = appTypeWithApps.getName();
        Long priority = appTypeWithApps.getPriority();
        AKExternalAppCategory category = getCategoryById(id);

        if (category == null) {
            category = new AKExternalAppCategory(id, name, priority);
            putCategory(category);
        } else {
            category.setName(name);
            category.setPriority(priority);
        }

        return category;
    }

    /**
     * The workspace banner path is appended to the download URL prefix. The result is null when
     * there is no workspace or no server.
     */
    public String getBannerUrl() {
        if (workspace == null) {
            return null;
        }

        String downloadUrl = getDownloadUrl();
        if (downloadUrl == null) {
            return null;
        }

        return downloadUrl + workspace.getBannerUrl();
    }

    /**
     * Lets startup code supply the database helper before getDbHelper() would fetch the shared
     * one.
     */
    public void initDBHelper(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
}
