/*
 * Keeps the app's registry of security-key devices, keyed by device path, chooses the working key,
 * and tracks a security mode string ("stop" or "running_switch_on"), each guarded by its own lock
 * object. Bluetooth keys are found by scanABKey on a scan HandlerThread (message 177) and are
 * matched and bound on a second HandlerThread (message 178); a path blacklist, an in-flight path
 * list and a ThreadWaiter keep the scan and its callbacks in step. The end-to-end layer derives
 * root, chain, message and header keys through the native encrypt wrapper from protobuf key
 * bundles, caching sending-chain state per peer and header and root keys per conversation, with
 * encryptMessage and decryptMessage as mirror images. Server-side binding records are created,
 * queried, updated and removed by Smack IQ round trips that block up to the default reply timeout.
 * Lock-screen launching and passcode switching sit on top of these, the latter run through RxJava.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.event.ABKeyDisconnectEvent;
import ak.event.AKeyEvent;
import ak.event.CloseABKeyEvent;
import ak.event.CommandText;
import ak.event.SecurityModeChangedEvent;
import ak.event.ToastEvent;
import app.AppContext;
import app.R;
import app.Constants;
import ak.im.blue.intface.ABKeyDisconnectedListener;
import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.ReconnectionExceptionListener;
import ak.im.listener.EncryptCallback;
import ak.im.listener.ResultCallback;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.ASKey;
import app.im.module.ATKey;
import app.im.module.AUKey;
import app.im.module.ChatMessage;
import app.im.module.ConnectionDisconnectedException;
import app.im.module.Group;
import app.im.module.RsaKey;
import app.im.module.User;
import ak.im.task.BindAkeyTask;
import ak.im.task.DeactivateAkeyPasscodeTask;
import ak.im.task.UnbindAKeyTask;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.lock.ABKeyLockActiviy;
import ak.im.ui.activity.lock.ModifyABKeyToOtherLockActiviy;
import ak.im.ui.activity.lock.ModifyPatternToOtherLockActivity;
import ak.im.ui.activity.lock.PatternLockActivity;
import ak.im.ui.activity.lock.SetPatternActivity;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.ThreadWaiter;
import ak.rx.SafeObserver;
import app.smack.KeysBundleQueryIQ;
import app.smack.QueryAskeyDataIQ;
import app.smack.RemoveAskeyDataIQ;
import app.smack.SetSecurityPasscodeIQ;
import app.smack.SoftShieldIQ;
import app.util.Base64Codec;
import app.util.Md5Util;
import app.util.StringUtils;
import app.view.AKAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.AppLockType;
import com.asim.protobuf.Akeychat.E2EIDKeyPublic;
import com.asim.protobuf.Akeychat.E2EKeysPrivateBundle;
import com.asim.protobuf.Akeychat.E2EKeysPublicBundle;
import com.asim.protobuf.Akeychat.E2EMessage;
import com.asim.protobuf.Akeychat.E2EMessageHead;
import com.asim.protobuf.Akeychat.E2EOneTimeKey;
import com.asim.protobuf.Akeychat.E2EOneTimeKeyPublic;
import com.asim.protobuf.Akeychat.E2ESignedKeyPublic;
import com.asim.protobuf.Akeychat.E2EType;
import com.asim.protobuf.Akeychat.OfAskeyDataResponse;
import com.asim.protobuf.Akeychat.OpBaseResult;
import com.asim.protobuf.Akeychat.UserPublicSetResponse;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 管理App中所有AKey，包括当前工作的AKey .
 */
public class AKeyManager {


    static {
        // Native libraries are loaded once, when the class initializes, and only on non-x86
        // builds. A link failure is printed and swallowed, so the class still initializes.
        if (!AKApplication.isX86()) {
            try {
                System.loadLibrary("");
                System.loadLibrary("crypto");
                System.loadLibrary("askey");
            } catch (UnsatisfiedLinkError ne) {
                ne.printStackTrace();
            }
        }
    }

    /**
     * Package-level entry point to extractBluetoothPath, used by BindInitThread to get the device
     * path out of the server binding ID.
     */
    static String parseBindingPath(String bindingStr) {

        return extractBluetoothPath(bindingStr);
    }

    /**
     * Only reachable through InstanceHolder, so one manager exists per process; the key map and
     * lists stay null until init() runs.
     */
    private AKeyManager() {
        Log.w("AKeyManager", "we get akey manager ");
        workingAKey = null;
    }

    /**
     * Read and written only through the synchronized getSecMode/setSecMode pair; isSecurity()
     * treats only "running_switch_on" as security mode on.
     */
    private String secMode = "stop";

    /**
     * 当前工作的AKey.
     */
    private AKey workingAKey;
    /**
     * Guards workingAKey only; getWorkingAKey finishes its map lookup before taking this lock, so
     * the two locks are not nested there.
     */
    private Object workingKeyLock = new Object();
    /**
     * Serializes creation and teardown of the scan and bind-init HandlerThreads.
     */
    private Object threadInitLock = new Object();
    /**
     * Guards aKeyMap; Java monitors are reentrant, so methods that call getAKey or addAKey while
     * already holding it do not deadlock.
     */
    private Object aKeyMapLock = new Object();
    /**
     * Guards threadList, which addThread fills and interruptThreads drains.
     */
    private Object threadListLock = new Object();
    /**
     * Guards abKeyList, which only the test scan fills.
     */
    private Object abKeyListLock = new Object();
    /**
     * 保存所有AKey, key为AKey的path.
     */
    private HashMap<String, AKey> aKeyMap;

    /**
     * 当前扫描到的ABkey列表
     */
    private List<ABKey> abKeyList;

    /**
     * Holds BindInitThread instances so destroyABKeyThreadAndHandler can interrupt any still
     * running; addThread ignores threads while it is null.
     */
    private List<Thread> threadList;
    /**
     * 黑名单，扫描时跳过其中的路径
     */
    private List<String> blackList;

    /**
     * 扫描时正在处理的ABKey路径
     */
    private List<String> accessTestABKeys;

    /**
     * 心跳线程是否应当运行.
     */

    private boolean daemonRunning = false;

    /**
     * 多线程Wait/Notify的wait的对象.
     */
    private ThreadWaiter threadWaiter = new ThreadWaiter();

    private Object secModeLock = new Object();

    /**
     * Handler on bindInitThread; receives message 178 and runs abKeyBindedInit off the scan
     * thread. Null before init and after destroy, in which case autoABKeyBindedInit drops
     * requests.
     */
    private Handler bindInitHandler;
    /**
     * Handler on scanThread; receives message 177 and runs scanABKey. The scan callback checks it
     * for null to detect that the manager was torn down mid-scan.
     */
    private Handler scanHandler;
    private HandlerThread bindInitThread;
    private HandlerThread scanThread;

    /**
     * Thrown by the file and data decryption methods when the peer user is null or a source or
     * target path is empty.
     */
    public static class NoUser extends Exception {
        public NoUser() {
            super("AKeyManagerno User!");
        }
    }

    /**
     * Thrown when decryption or binding needs a working key and getWorkingAKey yields null.
     */
    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("AKeyManagerno WorkingAKey!");
        }
    }

    public static class NoOfficeException extends Exception {
        public NoOfficeException() {
            super("akey no office!");
        }
    }

    /**
     * Initialize.
     */
    public void init() {
        // Must run before scanning or key lookups: it allocates the map and lists that other
        // methods synchronize on or iterate.
        Log.i("AKeyManager", "init");


        aKeyMap = new HashMap<String, AKey>();
        blackList = new ArrayList<String>();
        abKeyList = new ArrayList<>();
        // The BLE stack, the Bluetooth-closed listener and both HandlerThreads are set up only
        // when the config both supports and scans bluetooth keys; otherwise scanHandler and
        // bindInitHandler stay null and scan or bind requests are ignored.
        if(AppConfigManager.getInstance().isSupportABKey() && AppConfigManager.getInstance().isScanABKey()){
            //BLE蓝牙协议栈初始化点
            BleProtocolStack.getInstance().init();
            // Routes a Bluetooth shutdown to onBluetoothClosed, which may stop security mode and
            // notifies the UI.
            ABKey.setOnBluetoothClosedListener(new OnBluetoothClosedListener() {
                @Override
                public void onClose() {
                    onBluetoothClosed();
                }
            });
            initABKeyThreadAndHandler();
        }

        //添加默认软件AKEY
        addDefaultASKey(false);
    }

    /**
     * Raw setter that changes the mode without broadcasting; the Context overload below adds the
     * UI notifications.
     */
    public void setSecMode(String mode) {
        synchronized (secModeLock) {
            this.secMode = mode;
        }
    }

    public String getSecMode() {
        synchronized (secModeLock) {
            return this.secMode;
        }
    }

    /**
     * Get working AKey.
     *
     * @return AKey
     */
    public AKey getWorkingAKey() {
        // When no working key is set, the default soft key stored under "askey_dafault_path"
        // becomes the working key. So after setWorkingAKey(null) the next call returns the default
        // key again, and null comes back only when the default key is absent from the map, for
        // example before init or after destroy.
        AKey defaultKey = getAKey("askey_dafault_path");
        synchronized (workingKeyLock) {
            if (workingAKey == null) {
                workingAKey = defaultKey;
            }
            return workingAKey;
        }
    }

    /**
     * Static helper that reports "akey.sw" when no working key is available.
     */
    public static String getWorkingKeyType() {
        AKey workKey = AKeyManager.getInstance().getWorkingAKey();
        return workKey != null ? workKey.getType() : "akey.sw";
    }

    /**
     * Set working AKey.
     *
     * @param key working AKey
     */
    public void setWorkingAKey(AKey key) {
        // Setting a non-null key in a build without plain mode forces security mode on and
        // broadcasts the change; setting null only prints a stack trace to show who cleared it.
        Log.i("AKeyManager", "set working key:" + key);
        synchronized (workingKeyLock) {
            workingAKey = key;
        }
        if (!AppConfigManager.getInstance().isSupportPlainMode() && key != null) setSecMode(AppContext.get(), "running_switch_on");
        if (key == null) {
            new Exception("check-empty-working-key-stack").printStackTrace();
        }
    }


    /**
     * 判断当前的akey是否跟服务器绑定的一致. 1: 绑定, 2: 绑定的akey和要匹配的akey不一致, 3:服务器没绑定akey
     *
     * @param key AKey
     */
    public int judgeAKeyBinding(AKey key) {
        // Result codes: 1 means the key matches the server binding, 2 means a binding exists but
        // names another key, 3 means no usable binding. A missing user, an exception while reading
        // the binding ID, an empty ID, an ID containing "@", or an ID whose type part is null or
        // blank all give 3. For example, binding ID "akey.bt_X_AA:BB" checked against a bluetooth
        // key at path "AA:BB" gives 1, and against a soft key gives 2.
        String AKeyBindingID;
        try {
            if(UserManager.getInstance().getUserMe() == null){
                Log.w("AKeyManager","userme is null,judge what????");
                return 3;
            }
            AKeyBindingID = UserManager.getInstance().getUserMe().getBindingID();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AKeyManager", "encounter excp when judging akey binding");
            return 3;
        }
        if (AKeyBindingID == null || AKeyBindingID.length() == 0)
                return 3;  //服务器没绑定akey.
        else{
            if (AKeyBindingID.contains("@")) {
                return 3;
            }
            // The type is parsed out of the binding ID by AKey.getTypeByName; a blank result
            // counts as no binding.
            String selfBindingType = AKey.getTypeByName(AKeyBindingID);
            if (selfBindingType == null) {
                return 3;   //服务器没绑定akey.
            }else if (selfBindingType.trim().equals("")) {
                return 3;   //服务器没绑定akey.
            }else if(!selfBindingType.equals(key.getType()))
                return 2; //绑定的akey和要匹配的akey type不一致
            else{
                // For a soft key the binding is accepted on type alone, and the serial number
                // parsed from the binding ID is copied onto the key as a side effect.
                if (key.getType().equals("akey.sw")) {
                    String sn = AKey.getSNByName(AKeyBindingID);
                    if (sn != null)
                        key.setSerialNumber(sn);
                    return 1;
                }else if(key.getType().equals("akey.bt")){
                    // For bluetooth the device path stored in the binding ID, the text after the
                    // second underscore, must equal the key's path.
                    String path = extractBluetoothPath(AKeyBindingID);

                    final String keyPath = key.getPath();

                    if (keyPath != null && keyPath.equals(path)) {

                        return 1;
                    } else {
                        return 2;
                    }

                }else {
                    // Any other key type must match the full binding ID by name.
                    return AKeyBindingID.equals(key.getName()) ? 1 : 2;
                }
            }
        }
    }
    /*==================================AKey Map Start==================================*/
    /**
     * 根据Path获取AKey对象.
     *
     * @param path AKey的path
     * @return AKey
     */
    public AKey getAKey(String path) {
        // Returns null both when the map is not yet allocated and when no key is stored under the
        // path.
        synchronized (aKeyMapLock) {
            return (aKeyMap != null && aKeyMap.containsKey(path)) ? aKeyMap.get(path) : null;
        }
    }

    /**
     * 添加AKey.
     *
     * @param path AKey的path
     * @param key  AKey
     * @return 是否添加AKey
     */
    public boolean addAKey(String path, AKey key) {
        // Always stores the key, replacing any earlier entry under the path; the return value only
        // reports whether the path was new (true) or replaced (false). The map is created on
        // demand, so this works even before init().
        synchronized (aKeyMapLock) {
            if (aKeyMap == null) aKeyMap = new HashMap<String, AKey>();
            boolean b = true;
            if (aKeyMap.containsKey(path)) {
                b = false;
                Log.i("AKeyManager", "update akey: " + key);
            } else {
                Log.i("AKeyManager", "add new akey: " + key);
            }
            aKeyMap.put(path, key);
            return b;
        }
    }

    /**
     * 移除AKey.
     *
     * @param path AKey的path
     * @return 是否移除AKey
     */
    public boolean delAKey(String path) {
        // The default soft key can never be removed. Removing the key that is currently working,
        // compared by name, clears the working key and sets security mode to "stop" without
        // broadcasting.
        if("askey_dafault_path".equals(path))return false;
        synchronized (aKeyMapLock) {
            if (aKeyMap.containsKey(path)) {
                AKey key = aKeyMap.get(path);
                Log.i("AKeyManager", "remove akey: " + key);
                // getWorkingAKey re-enters aKeyMapLock through getAKey; because of its default-key
                // fallback, this comparison can match the default key even when no key was set
                // explicitly.
                if (getWorkingAKey() != null && getWorkingAKey().getName().equals(key.getName())) {
                    setWorkingAKey(null);
                    setSecMode("stop");
                }
                aKeyMap.remove(path);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 获取已经连接上并且可用的AKey对象.
     *
     * @return AKey
     */
    public AKey getAttachedBindingAKey() {
        // Returns the first key whose binding judgement is 1; HashMap iteration order is
        // unspecified, so if several keys matched, which one is returned is arbitrary.
        for (AKey key : getAllAKeyDevices()) {
            if (getInstance().judgeAKeyBinding(key) == 1) {

                return key;
            }
        }
        return null;
    }

    /**
     * 得到现在扫描到的akey设备列表.
     *
     * @return AKey列表
     */
    public List<AKey> getAllAKeyDevices() {
        // Copies the values into a new list while holding the map lock, so callers can iterate
        // without locking; the list is empty when the map is null.
        List<AKey> list = new ArrayList<AKey>();
        synchronized (aKeyMapLock) {
            if (aKeyMap != null) {
                for (String key : aKeyMap.keySet()) {
                    list.add(aKeyMap.get(key));

                }
            }
            return list;
        }
    }

    /**
     * Get AKey's attach status.
     *
     * @return AKey attach status
     */
    public String getAKeyStatus() {
        // Reports "attached" when any stored key has that status, otherwise "detached", including
        // when the map is null.
        synchronized (aKeyMapLock) {
            if (aKeyMap != null) {
                for (String key : aKeyMap.keySet()) {
                    if (aKeyMap.get(key).getStatus().equals("attached"))
                        return "attached";
                }
            }
        }
        Log.e("AKeyManager", "getAKeyStatus xx");
        return "detached";
    }



    /**
     * Runs on the scan thread via message 177. It returns false only when bluetooth scanning is
     * disabled or unsupported, and true after a completed scan.
     */
    public boolean scanABKey() {

        Log.i("AKeyManager", "check-blue-tooth-shield-scan abkey");

        // Both config checks must pass; otherwise nothing is broadcast and the scanning flag is
        // left untouched.
        if (!AppConfigManager.getInstance().isScanABKey()) return false;
        if (!AppConfigManager.getInstance().isSupportABKey()) return false;

        // The scanning flag and the start event bracket the whole scan; the same CommandText
        // object is reused later with its text switched to the stop value.
        AppConfigManager.getInstance().setScanning(true);
        final CommandText commandEvent = new CommandText("type_abkey_scan_start");
        EventBusUtils.sendEvent(commandEvent);
        // Snapshot of every bluetooth key known before the scan, keyed by path. Each path reported
        // during the scan is removed from it, so what remains afterwards are devices that were not
        // seen this time.
        final HashMap<String, AKey> oldKeys = new HashMap<>();

        synchronized (aKeyMapLock) {
            for (String key : aKeyMap.keySet()) {
               AKey existingKey = aKeyMap.get(key);
                if (existingKey.getType().equals("akey.bt")) {
                    oldKeys.put(existingKey.getPath(), existingKey);
                }
            }
        }


        // The blacklist is emptied at the start of every scan, so only paths blacklisted while
        // this scan runs, by disconnect or reconnection-failure listeners, are skipped by the
        // callback.
        clearBlackList();

        // A fresh list per scan; each callback adds its path on entry and removes it on exit, and
        // an empty list is what releases the scanning thread waiting below.
        accessTestABKeys = new ArrayList<>();

        ABKey.scanDevice(new ABKey.ScanListener() {
            @Override
            public void onScan(ABKey akey) {

                // A null scanHandler means destroyABKeyThreadAndHandler ran during the scan, so
                // late callbacks are ignored.
                if (scanHandler == null) {
                    return;
                }

                if (isBlackList(akey.getPath())) {
                    return;
                }

                // The current working key is neither re-judged nor re-added. Because this return
                // happens before oldKeys.remove, the working key's path stays among the unseen
                // keys and is kept after the scan only if it is connected, connecting or
                // reconnecting.
                AKey workingKey = getWorkingAKey();
                if (workingKey != null) {
                    if (akey.getPath().equals(workingKey.getPath())) return;
                }

                // Registered before any work so the scan thread cannot see an empty in-flight list
                // while this callback is still running.
                addAccessTestABKey(akey.getPath());

                // Judged before the device is stored, so a device the server binding matches (code
                // 1) is handed to the bind-init thread below.
                int abkeyBindingInfo = judgeAKeyBinding(akey);
                oldKeys.remove(akey.getPath());

                synchronized (aKeyMapLock) {
                    // A newly seen device is stored; an already known one keeps its stored
                    // instance and only has its signal strength refreshed from the new sighting.
                    if (!aKeyMap.containsKey(akey.getPath())) {
                        Log.i("AKeyManager", "scan abkey  path" + akey.getPath());
                        addAKey(akey.getPath(), akey);
                    } else {
                        synchronized (aKeyMapLock) {
                            ((ABKey) aKeyMap.get(akey.getPath())).setRssi(akey.getRssi());  // 增加信号强度的更新
                        }
                    }
                }


                Log.i("AKeyManager", "check-blue-tooth-shield-scan abkey,judge result:" + abkeyBindingInfo);

                // Only a device matching the server binding gets automatic binding; binding itself
                // runs later on the bind-init thread, not inside this callback.
                if (abkeyBindingInfo == 1) {
                    autoABKeyBindedInit(akey);
                }
                // Every reported device triggers a broadcast so the security settings screen can
                // refresh its list.
                Intent intent = new Intent(Constants.SECURITY_SETTING_ACTIVITY_ACTION);
                AppContext.get().sendBroadcast(intent);

                // Removing the last in-flight path notifies threadWaiter and releases the scan
                // thread.
                removeAccessTestABKey(akey.getPath());
            }
        });

        // If callbacks are still in flight when scanDevice returns, the scan thread blocks on
        // threadWaiter until removeAccessTestABKey empties the list.
        int size = getAccessTestABKeysSzie();
        if (size != 0) {
            threadWaiter.threadWait();
        }


        // A refresh broadcast is sent whenever any previously known key went unseen, even if all
        // of them are kept below because they are still connected.
        boolean isNeedRefresh = !oldKeys.isEmpty();
        Iterator<AKey> it = oldKeys.values().iterator();
        while (it.hasNext()) {
            AKey k = it.next();
            ABKey ak = (ABKey) k;
            // Unseen keys that still have a live or pending connection are kept; any other unseen
            // key is deleted, which also clears the working key and stops security mode if it was
            // the working one.
            if (ak.isConnected() || ak.isConnecting() || ak.isReconnectioning()) {
                Log.i("AKeyManager", "abkey is connectioned || isConnecting || isReconnectioning,no scan to!");
                continue;
            } else {
                delAKey(k.getPath());
            }
        }


        if (isNeedRefresh) {
            Intent intent = new Intent(Constants.ABKEY_STATUS_UPDATE);
            AppContext.get().sendBroadcast(intent);
        }

        // Scan completion is announced the same two ways it began: the config flag and the
        // CommandText event, now carrying the stop value.
        AppConfigManager.getInstance().setScanning(false);
        commandEvent.text = "type_abkey_scan_stop";
        EventBusUtils.sendEvent(commandEvent);

        return true;
    }

    /*==================================AKey Map End==================================*/


    /*==================================Sec Mode Start==================================*/

    /**
     * 开启安全模式
     */
    public void openSecMode(Context ctx) {

        // Turns security mode on and notifies the UI through the broadcasting overload.
        setSecMode(ctx, "running_switch_on");
    }

    /**
     * 打开关闭停机模式的时候使用
     */
    public void setSecMode(Context ctx, String mode) {
        // The stored mode changes only when it differs, but with a non-null Context the status
        // broadcast and SecurityModeChangedEvent are sent every time, even if nothing changed; a
        // null Context makes the change silent.
        Log.d("AKeyManager", "AKey sec mode " + secMode + " changed to " + mode);
        if (!getSecMode().equals(mode)) {
            setSecMode(mode);
        }
        if (ctx != null) {
            Intent i = new Intent(Constants.AUKEY_STATUS_UPDATE);
            ctx.sendBroadcast(i);
            EventBusUtils.sendEvent(new SecurityModeChangedEvent());
        }
        Log.d("AKeyManager", "AKey sec mode " + secMode);
    }

    /*==================================Sec Mode End==================================*/


    public static AKeyManager getInstance() {
        // Initialization-on-demand holder: the JVM creates INSTANCE on first access in a
        // thread-safe way, without explicit locking.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        static AKeyManager INSTANCE = new AKeyManager();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Releases the BLE stack and threads when bluetooth is supported, then stops security mode
        // and drops the key map, blacklist and working key. Afterwards getAKey returns null until
        // init() or addAKey recreates the map.
        Log.i("AKeyManager", "akey manager destroy");
        if (AppConfigManager.getInstance().isSupportABKey()) {
            //BLE蓝牙协议栈释放点
            BleProtocolStack.getInstance().destroy();
            destroyABKeyThreadAndHandler();
        }
        setSecMode("stop");
        aKeyMap = null;
        blackList = null;
        workingAKey = null;
    }

    /**
     * Creates a fresh 1024-bit key pair; callers store the public part on the user and push the
     * modulus and private exponent to the working key via saveMyIdAndPrivateKey.
     */
    public RsaKey initKey() {
        RsaKey k = new RsaKey(1024);
        Log.d("AKeyManager", "" + k.getN() + "" + k.getE());
        Log.d("AKeyManager", "len(n) = " + k.getN().length() + ", len(e) = "
                + k.getE().length() + ", len(d) = " + k.getD().length());
        return k;
    }

    /**
     * @return 写入设备的公钥数据：user_id, n, e
     */
    public byte[] getWritablePublicKey(User usr) {
        // Builds the 512-byte public record a device expects: bytes 0–63 hold the user ID, 64–191
        // the modulus in the key's own format, and the exponent starts at byte 192, with the rest
        // left zero.
        byte[] pubkey = new byte[512];
        byte[] userId = StringUtils
                .hexString2Bytes(StringUtils2.getAKeyUserIdByName(usr.getName()));
        String orginalPubKey = usr.getPublicKey();

        // The stored public key is one hex string whose last six hex characters (three bytes) are
        // the exponent and whose remainder is the modulus. A 262-character string, for example,
        // splits into 256 characters (128 bytes) of modulus and 6 of exponent.
        String nPart = orginalPubKey.substring(0, orginalPubKey.length() - 6);
        String ePart = orginalPubKey.substring(orginalPubKey.length() - 6);

        byte[] n = getWorkingAKey().convertKeyFormat((StringUtils.hexString2Bytes(nPart)));
        byte[] e = StringUtils.hexString2Bytes(ePart);

        // The fixed-length copies require the user ID to be at least 64 bytes and the converted
        // modulus at least 128, otherwise System.arraycopy throws.
        System.arraycopy(userId, 0, pubkey, 0, 64);
        System.arraycopy(n, 0, pubkey, 64, 128);
        System.arraycopy(e, 0, pubkey, 64+128, e.length);

        return pubkey;
    }

    /**
     * @return 写入设备的私钥数据：user_id, id_pri_key, sign_pri_key
     */
    public byte[] getWritablePrivateKey(String nd__i, String nd__s) {
        // Builds the 512-byte private record: user ID at 0–63, identity private part at 64–191,
        // signing private part at 192–319. Bytes from 320 on are left zero here;
        // saveMyIdAndPrivateKey fills them.
        byte[] privateKeys = new byte[512];

        byte[] id_n_d = StringUtils.hexString2Bytes(nd__i);
        byte[] sign_n_d = StringUtils.hexString2Bytes(nd__s);

        id_n_d = getWorkingAKey().convertKeyFormat(id_n_d);
        sign_n_d = getWorkingAKey().convertKeyFormat(sign_n_d);
        // The user ID comes from the logged-in user, not from the parameters, so this requires a
        // logged-in user.
        User self = UserManager.getInstance().getUserMe();
        Log.i("AKeyManager", "user me hash code is :" + self.hashCode() + ",data:" + self);
        byte[] sendId = StringUtils.hexString2Bytes(StringUtils2.getAKeyUserIdByName(self.getName()));
        System.arraycopy(sendId, 0, privateKeys, 0, 64);
        System.arraycopy(id_n_d, 0, privateKeys, 64, 128);
        System.arraycopy(sign_n_d, 0, privateKeys, 64 + 128, 128);


        return privateKeys;
    }

    /**
     * Writes the user ID, then the private record, then the user ID again to the working key. It
     * returns false only when there is no working key; the device calls' own results are logged,
     * not checked.
     */
    public synchronized boolean saveMyIdAndPrivateKey(String nd__i, String nd__s) {
        String id = AppConfigManager.getInstance().getUsername();
        byte[] sendId = StringUtils.hexString2Bytes(StringUtils2.getAKeyUserIdByName(id));
        AKey ak = getWorkingAKey();
        if (ak == null) return false;

        Log.i("AKeyManager", "AKey API: set my userId " + ak.setId(sendId));


        byte[] privateBytes = getWritablePrivateKey(nd__i, nd__s);

        // The converted empty key is placed at offset 320, after the two 128-byte private parts,
        // before the record is sent to the device.
        byte[] empty_key = ak.convertKeyFormat(EMPTY_KEY_BYTES);
        System.arraycopy(empty_key, 0, privateBytes, 320,
                empty_key.length);

        Log.i("AKeyManager", "AKey API: set my private key " + ak.setPrivateKey(privateBytes));

        Log.i("AKeyManager", "AKey API: set my userId " + ak.setId(sendId));
        return true;
    }

    public synchronized boolean newBinding(String userName, String passcode,
                                           String type, String sn, String name) {
        // A null user name or key type fails at once. A null passcode is replaced by the MD5 of
        // the default passcode, so the server always receives a hashed value on this path.
        if (userName == null || type == null) {
            Log.w("NEW BINDING:", "userName or sn or keyType is null");
            return false;
        }
        if (passcode == null)
            passcode = Md5Util.MD5Encode(StringUtils2.getDefaultPasscode());

        // The account JID built from the configured username is sent as the shield name; the
        // userName argument fills a different field of the IQ.
        String akeyUserName = getAkeyShieldName();

        XMPPConnection connection = ConnectionManager.Companion.getInstance()
                .getConnection();
        if (connection == null) {
            Log.w("AKeyManager", "connection is null sync all failed");
            return false;
        }

        SoftShieldIQ iq = new SoftShieldIQ(name, akeyUserName, sn,
                userName, passcode, type);
        // The collector is created before sending so a fast reply cannot arrive unobserved;
        // nextResult then blocks up to Smack's default reply timeout and yields null on timeout.
        StanzaCollector collector = connection
                .createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        SoftShieldIQ res = null;
        try {
            connection.sendStanza(iq);
            res = (SoftShieldIQ) collector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Failure is reported the same way for a timeout, a send exception, an error stanza, or a
        // non-zero return code: false, with only the log telling them apart.
        if (res == null) {
            Log.w("AKeyManager", "response is null when  sync all result");
            return false;
        }
        if (res.getError() != null) {
            Log.w("AKeyManager", "encounter excp (err code) when sync all:"
                    + res.getError().toString());
            return false;
        }
        UserPublicSetResponse response = res.getResponse();
        if (response != null && response.getResult().getReturnCode() == 0) {
            return true;
        } else {
            Log.w("AKeyManager", "return code not success");
            return false;
        }
    }

    /**
     * Fails only when the user or their public key is missing. It then sets this user's ID and the
     * peer's ID, writes the peer public record, re-selects the peer ID and stores the hex session
     * key under the key type from the peer's binding ID, returning true whatever the device
     * reports.
     */
    public synchronized boolean storeUserSEK(User usr, String SEK) {
        if (usr == null || usr.getPublicKey() == null
                || usr.getPublicKey().length() == 0) {
            Log.i("AKeyManager", "user " + usr + " has no public key");
            return false;
        }

        byte[] userId = StringUtils.hexString2Bytes(StringUtils2
                .getAKeyUserIdByName(UserManager.getInstance().getUserMe().getName()));
        byte[] otherUserId = StringUtils.hexString2Bytes(StringUtils2.getAKeyUserIdByName(usr.getName()));
        String keyType = StringUtils2.getAKeyTypeByName(usr.getBindingID());

        Log.i("AKeyManager", "AKey API: set my Id " + getWorkingAKey().setId(userId));
        Log.i("AKeyManager", "AKey API: set userId " + getWorkingAKey().setId(otherUserId));
        byte[] p_i = getWritablePublicKey(usr);
        Log.i("AKeyManager", "AKey API: set public key " + getWorkingAKey().setPublicKey(p_i));
        Log.i("AKeyManager", "AKey API: set userId " + getWorkingAKey().setId(otherUserId));
        Log.i("AKeyManager", "AKey API: store SEK "
                + getWorkingAKey().storeIdKey(keyType, StringUtils.hexString2Bytes(SEK)));
        return true;
    }

    /**
     * File decryption for the device-based algorithm. The plaintext target is recreated empty
     * first, so a failed decryption leaves an empty file at urlT rather than stale content.
     */
    public synchronized boolean decryptFile(User dstUsr, long size, String urlS, String urlT, String srcType) throws NoWorkingAKey, NoUser {
        if (dstUsr == null || urlT == null || urlT.length() == 0 || urlS == null || urlS.length() == 0) {
            Log.w("AKeyManager", "plain url:" + urlT + ",encrypt url:" + urlS + ",user:" + dstUsr);
            throw new NoUser();
        }

        AKey workingAKey = getWorkingAKey();

        if (workingAKey == null) {
            throw new NoWorkingAKey();
        }

        byte[] otherUserId = StringUtils.hexString2Bytes(StringUtils2
                .getAKeyUserIdByName(dstUsr.getName()));
        File file = new File(urlT);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        String dstType = workingAKey.getType();
        // Derived working paths: with urlT "/d/p" and urlS "/d/e", decrypted data goes to
        // "/d/p.converted", the format-converted ciphertext to "/d/e.converted", and the
        // post-converted plaintext to "/d/e.converted.tmp".
        String fileSrcPath = urlT + ".converted";
        String fileTgtPath = urlS + ".converted";
        String tmpFile = fileTgtPath + ".tmp";

        Log.i("AKeyManager", "AKey API: set userId " + workingAKey.setId(otherUserId));
        // If the key reports that format conversion took place, the converted copy is decrypted;
        // otherwise the original ciphertext is.
        boolean convert = workingAKey.convertFileFormatBeforeDecryption(srcType,
                dstType, urlS, fileTgtPath);
        boolean decryption = workingAKey.fileDecrypt(convert ? fileTgtPath : urlS, fileSrcPath);

        // When no post-decryption conversion happened, the raw decrypted file is used directly;
        // otherwise the converted temp file is.
        boolean isTrim = workingAKey.convertFileFormatAfterDecryption(srcType, dstType,
                fileSrcPath, tmpFile, size);

        if (!isTrim) {

            Log.i("AKeyManager", "convert decrypted file " + fileSrcPath + "" + urlT);
            long aftersize = new File(fileSrcPath).length();

            // Padding can make the output longer than the original size; only the first size bytes
            // are copied to the target, otherwise the file is just renamed into place. For
            // example, 1040 decrypted bytes with size 1000 copies 1000 bytes.
            if (aftersize > size) {
                FileUtils.copyFileWithLen(new File(fileSrcPath), urlT, size);
                Log.i("AKeyManager", "trim tgt plain file size from " + aftersize + "" + size);
            } else {
                new File(fileSrcPath).renameTo(new File(urlT));
            }
            FileUtils.deleteFile(fileSrcPath);
        } else {
            long aftersize = new File(tmpFile).length();
            if (aftersize > size) {
                FileUtils.copyFileWithLen(new File(tmpFile), urlT, size);
                Log.i("AKeyManager", "trim tgt plain file size from " + aftersize + "" + size);
            } else {
                new File(tmpFile).renameTo(new File(urlT));
            }

        }


        Log.i("AKeyManager", "AKey API: file Decrypt " + decryption);
        // Returns true even when fileDecrypt reported failure; that result is only logged.
        return true;
    }

    /**
     * Created lazily on first use; generateMessageKeyIVMac reaches it through the singleton, so
     * all encryption shares one wrapper.
     */
    private AKCEncryptWrapper encryptWrapper;

    private AKCEncryptWrapper getEncryptWrapper() {
        if (encryptWrapper == null) {
            encryptWrapper = AKCEncryptWrapper.getInstance();
        }
        return encryptWrapper;
    }

    /**
     * Sending-chain state per user or group name, created by createEncryptKeyInfo and advanced by
     * getEncryptKeyInfo.
     */
    private Map<String, EncryptKeyInfo> encryptKeyInfos;
    /**
     * This account's own private key bundle, filled once by queryMyKeyBundle and needed for
     * single-chat encryption and decryption.
     */
    private E2EKeysPrivateBundle privateKeyBundle;

    /**
     * Per-peer sending state: the one-time key index chosen when the chain was created, the
     * identity keys used for header keys, the current chain key, and how many chain steps have
     * been taken.
     */
    private static final class EncryptKeyInfo {
        private volatile String name;
        private volatile byte[] peerIDKeyPub;
        private volatile int otkIndex;
        private volatile byte[] selfIDKeyPriv;
        private volatile byte[] selfSignKeyPriv;
        private volatile byte[] chainKey;
        private volatile int ratchetCount = 0;
    }


    /**
     * Cached root key, keyed by an MD5 of the peer plus the one-time key index (plus direction in
     * single chat), so each message of a chain avoids recomputing it.
     */
    private static final class RootKeyCache {
        String key;
        byte[] rootKey;
    }

    /**
     * Cached header key and IV for one conversation, keyed by the chat's "with" value in
     * decryptMessage.
     */
    private static final class HeadKeyCache {
        String with;
        byte[] headKey;
        byte[] headIV;
    }

    private Map<String, RootKeyCache> rootKeyCaches;
    private Map<String, HeadKeyCache> headKeyCaches;

    /**
     * Key material fixed for one attachment by getAttachEncryptInfo and reused by
     * encryptAttachment, so the file body and the message announcing it share the same keys,
     * counters and MF.
     */
    public static final class AttachEncryptInfo {
        public String name;
        public ByteString oppositeIDKeyPub;
        public byte[] chainKey;
        public int ratcherCount;
        public int otkIndex;
        public byte[] messageKey;
        public byte[] messageIV;
        public byte[] macKey;
        public byte[] messageMF;

        @Override
        public String toString() {
            return "AttachEncryptInfo{" +
                    "name='" + name + '\'' +
                    ", oppositeIDKeyPub=" + oppositeIDKeyPub +
                    ", chainKey=" + Arrays.toString(chainKey) +
                    ", ratcherCount=" + ratcherCount +
                    ", otkIndex=" + otkIndex +
                    ", messageKey=" + Arrays.toString(messageKey) +
                    ", messageIV=" + Arrays.toString(messageIV) +
                    ", macKey=" + Arrays.toString(macKey) +
                    ", messageMF=" + Arrays.toString(messageMF) +
                    '}';
        }
    }

    /**
     * Shared zero-length array.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] EMPTY_KEY_BYTES = new byte[16]; // an empty key: saveMyIdAndPrivateKey copies all of it

    /**
     * May return null until queryMyKeyBundle has succeeded.
     */
    private E2EKeysPrivateBundle getPrivateKeyBundle() {
        return privateKeyBundle;
    }

    /**
     * nextInt(100) yields 0 to 99, so the modulo step leaves the value unchanged. Any bundle used
     * with this index needs at least 100 one-time pre-keys, or the protobuf getter throws
     * IndexOutOfBoundsException.
     */
    private int randomOtkIndex() {

        int res = new Random().nextInt(100);
        if (res >= 100) {
            res = res % 100;
        }
        return res;
    }

    /**
     * Uses the peer's cached public bundle, falling back to a server query; returns null if the
     * user, path or bundle is missing.
     */
    public AttachEncryptInfo getSingleAttachEncryptInfo(User user, String urlT) {
        if (user == null || TextUtils.isEmpty(urlT)) {
            Log.w("AKeyManager", "user or file path is null get attach info failed:" + urlT);
            return null;
        }
        String uid = user.getName();
        E2EKeysPublicBundle bundle = user.getmPubKeyBundle();
        if (bundle == null) {
            Log.w("AKeyManager", "key b is null query it");
            bundle = UserManager.getInstance().queryUserPublicKeyBundle(user.getName());
        }
        if (bundle == null) {
            Log.w("AKeyManager", "k b still is null give up");
            return null;
        }
        return getAttachEncryptInfo(uid, bundle, null, urlT);
    }

    /**
     * Same as the single-chat version, but with the group's private bundle, fetched from the
     * server when not cached.
     */
    public AttachEncryptInfo getGroupAttachEncryptInfo(final Group group, String urlT) {
        if (group == null) {
            Log.w("AKeyManager", "group is null get attach info failed");
            return null;
        }
        String gName = group.getSimpleName();
        E2EKeysPrivateBundle bundle = group.getmKeyBundle();
        if (bundle == null) {
            Log.w("AKeyManager", "g kb is null get it from server");
            bundle = GroupManager.getInstance().queryGroupPrivateKeyBundle(group.getSimpleName());
        }
        if (bundle == null) {
            Log.w("AKeyManager", "group kb still is null give up");
            return null;
        }
        return getAttachEncryptInfo(gName, null, bundle, urlT);
    }

    /**
     * Reads the first 32 bytes of the file, appends the current time in milliseconds as decimal
     * digits and hashes that into the message MF. It then advances the name's chain one step and
     * derives the key, IV and MAC key from that chain key and MF. For example, 32 header bytes
     * plus a 13-digit timestamp give a 45-byte input.
     */
    public synchronized AttachEncryptInfo getAttachEncryptInfo(String name, E2EKeysPublicBundle bundle,
                                                               E2EKeysPrivateBundle privateBundle, String urlT) {
        final String uid = name;
        int readed = 32;
        byte[] body = FileUtils.getFileHead(readed, urlT);
        if (body == null) {
            Log.w("AKeyManager", "get file head failed");
            return null;
        }
        String ts = System.currentTimeMillis() + StringUtils.getEmptyString();
        byte[] tBody = ts.getBytes();


        // 文件头与时间戳拼接
        byte[] result = new byte[body.length + tBody.length];
        System.arraycopy(body, 0, result, 0, body.length);
        System.arraycopy(tBody, 0, result, body.length, tBody.length);

        // advance is true, so preparing an attachment consumes one chain step; the returned
        // otkIndex and ratchet count describe that step and go into the message header later.
        final EncryptKeyInfo info = getEncryptKeyInfo(uid, bundle, privateBundle, true);
        final AttachEncryptInfo attachEncryptInfo = new AttachEncryptInfo();
        attachEncryptInfo.chainKey = info.chainKey;

        byte[] messageKey = new byte[16];
        byte[] messageIV = new byte[16];
        byte[] macKey = new byte[32];

        final byte[] messageMF = getEncryptWrapper().NativeMessageMF(result);
        attachEncryptInfo.messageMF = messageMF;
        generateMessageKeyIVMac(messageKey, messageIV, macKey, messageMF, info.chainKey);
        attachEncryptInfo.messageKey = messageKey;
        attachEncryptInfo.messageIV = messageIV;
        attachEncryptInfo.macKey = macKey;

        attachEncryptInfo.otkIndex = info.otkIndex;
        attachEncryptInfo.ratcherCount = info.ratchetCount;
        attachEncryptInfo.name = info.name;
        // The peer identity key is copied into an immutable ByteString.
        attachEncryptInfo.oppositeIDKeyPub = ByteString.copyFrom(info.peerIDKeyPub);

        return attachEncryptInfo;
    }

    /**
     * 取得name对应的加密密钥信息，不存在时新建.
     *
     * @param name    用户id
     * @param bundle  对方id的公共key束 当为对单聊的信息加密时候有意义
     * @param privateBundle 群的key束 当为对群聊的信息的加密是有意义
     * @param advance 自增一次
     */
    public synchronized EncryptKeyInfo getEncryptKeyInfo(String name, E2EKeysPublicBundle bundle,
                                                         E2EKeysPrivateBundle privateBundle, boolean advance) {
        // With no cached entry, a new chain is created at ratchet count 1 and returned without an
        // extra step, even when advance is true. With an entry and advance false, the current
        // state is returned unchanged. With advance true, the chain key moves one step and the
        // count goes up by one, until the count passes 999; the next advance then rebuilds the
        // chain from a new random one-time key. For example, count 1000 plus one advance gives a
        // fresh chain at count 1.
        if (encryptKeyInfos == null) {
            encryptKeyInfos = new ConcurrentHashMap<String, EncryptKeyInfo>(256);
        }
        if (TextUtils.isEmpty(name)) {
            Log.w("AKeyManager", "name is null get encrypt info null");
            return null;
        }
        AKCEncryptWrapper wrapper = getEncryptWrapper();
        EncryptKeyInfo encryptKeyInfo = encryptKeyInfos.get(name);
        if (encryptKeyInfo == null) {
            encryptKeyInfo = createEncryptKeyInfo(name, bundle, privateBundle);
            // A null result, because both bundles were missing, is not cached, so the next call
            // tries again.
            if (encryptKeyInfo != null) encryptKeyInfos.put(name, encryptKeyInfo);
            return encryptKeyInfo;
        } else {
            if (!advance) {
                return encryptKeyInfo;
            }
            if (encryptKeyInfo.ratchetCount > 999) {
                //key diff calc again
                encryptKeyInfo = createEncryptKeyInfo(name, bundle, privateBundle);
                if (encryptKeyInfo != null) encryptKeyInfos.put(name, encryptKeyInfo);
            } else {
                // Each step replaces the chain key with NativeChainKeyNext of the previous one;
                // the receiver recomputes the same position from the root key and the count in the
                // header.
                encryptKeyInfo.chainKey = wrapper.NativeChainKeyNext(encryptKeyInfo.chainKey);
                encryptKeyInfo.ratchetCount = encryptKeyInfo.ratchetCount + 1;
            }
            return encryptKeyInfo;
        }
    }

    /**
     * Single chat pairs the peer's public bundle with this account's private bundle; group chat
     * takes both sides from the group's private bundle. An existing entry for the name is updated
     * in place, so anyone holding it sees the new keys.
     */
    private EncryptKeyInfo createEncryptKeyInfo(String name, E2EKeysPublicBundle bundle, E2EKeysPrivateBundle privateBundle) {
        EncryptKeyInfo encryptKeyInfo = encryptKeyInfos.get(name);
        E2EKeysPrivateBundle e2EKeysPrivateBundle = getPrivateKeyBundle();
        byte[] peerIDKeyPub;
        byte[] peerOTKPub;
        byte[] peerSignKeyPub;
        byte[] selfSignKeyPriv;
        byte[] selfIDKeyPriv;
        byte[] selfOTKPriv;

        // A null result here is the only way getEncryptKeyInfo can yield null for a non-empty
        // name.
        if (bundle == null && privateBundle == null) {
            Log.w("AKeyManager", "one key bundle is null:");
            return null;
        }
        // One random index selects the matching one-time key on both sides; the same index travels
        // in the message header so the receiver can pick the same pair.
        int otkIndex = randomOtkIndex();
        if (bundle != null) {
            peerIDKeyPub = bundle.getIdentityKey().getPublicKey().toByteArray();
            peerOTKPub = bundle.getOneTimePreKeys(otkIndex).getPublicKey().toByteArray();
            peerSignKeyPub = bundle.getSignedKey().getPublicKey().toByteArray();
            // The single-chat branch needs privateKeyBundle to be loaded by queryMyKeyBundle
            // first, since own private keys come only from it.
            selfSignKeyPriv = e2EKeysPrivateBundle.getSignedKey().getPrivateKey().toByteArray();
            selfIDKeyPriv = e2EKeysPrivateBundle.getIdentityKey().getPrivateKey().toByteArray();
            selfOTKPriv = e2EKeysPrivateBundle.getOneTimePreKeys(otkIndex).getPrivateKey().toByteArray();
        } else {
            peerIDKeyPub = privateBundle.getIdentityKey().getPublicKey().toByteArray();
            peerOTKPub = privateBundle.getOneTimePreKeys(otkIndex).getPublicKey().toByteArray();
            peerSignKeyPub = privateBundle.getSignedKey().getPublicKey().toByteArray();
            selfSignKeyPriv = privateBundle.getSignedKey().getPrivateKey().toByteArray();
            selfIDKeyPriv = privateBundle.getIdentityKey().getPrivateKey().toByteArray();
            selfOTKPriv = privateBundle.getOneTimePreKeys(otkIndex).getPrivateKey().toByteArray();
        }


        AKCEncryptWrapper wrapper = getEncryptWrapper();
        byte[] key = null;


        // Sender-side root key from own identity and one-time private keys and the peer's signed,
        // identity and one-time public keys; calculateMessageKeys uses the receiver-side
        // counterpart to arrive at the same root.
        key = wrapper.NativeSenderRootKey(selfIDKeyPriv, selfOTKPriv, peerSignKeyPub,
                peerIDKeyPub, peerOTKPub);

        boolean newEncryptKeyInfo = false;
        if (encryptKeyInfo == null) {
            encryptKeyInfo = new EncryptKeyInfo();
            encryptKeyInfo.name = name;
            newEncryptKeyInfo = true;
        }
        encryptKeyInfo.peerIDKeyPub = peerIDKeyPub;
        encryptKeyInfo.selfIDKeyPriv = selfIDKeyPriv;

        encryptKeyInfo.otkIndex = otkIndex;
        encryptKeyInfo.selfSignKeyPriv = selfSignKeyPriv;

        // Every new chain starts at index 1 with ratchet count 1, matching what
        // NativeChainKey(root, 1) gives on the receiving side.
        encryptKeyInfo.chainKey = wrapper.NativeChainKey(key, 1);
        encryptKeyInfo.ratchetCount = 1;

        if (newEncryptKeyInfo) {
            encryptKeyInfos.put(name, encryptKeyInfo);
        }
        return encryptKeyInfo;
    }


    /**
     * The bundle may still be null after the server query; that is tolerated while a chain already
     * exists for the user, because the bundle is read only when a chain is created or renewed.
     */
    public String[] encryptSingleText(User user, String t, String priTokenStr, byte[] by) {
        E2EKeysPublicBundle bundle = user.getmPubKeyBundle();

        if (bundle == null) {
            Log.w("AKeyManager", "u key b is null");
            bundle = UserManager.getInstance().queryUserPublicKeyBundle(user.getName());

        }

        // Text messages advance the chain on every call, so each message gets a fresh chain key
        // and ratchet count.
        return encryptMessage(user.getName(), bundle, null, t, priTokenStr, by, true, null, null);
    }

    /**
     * No bundle and no advance: the chain already created by getAttachEncryptInfo is reused, and
     * the keys, counters and MF fixed there override the current chain state.
     */
    public String[] encryptAttachment(AttachEncryptInfo attachInfo, String plain, String priTokenStr, byte[] imgBytes, ChatMessage msg) {
        return encryptMessage(attachInfo.name, null, null, plain, priTokenStr, imgBytes, false, attachInfo, msg);
    }

    /**
     * Group text uses the group's private bundle, falling back to a server query; if it stays
     * null, encryption yields null unless a chain is already cached for the group.
     */
    public String[] encryptGroupText(Group group, String t, String priTokenStr, byte[] by) {
        E2EKeysPrivateBundle bundle = group.getmKeyBundle();
        if (bundle == null) {
            Log.w("AKeyManager", "");
            bundle = GroupManager.getInstance().queryGroupPrivateKeyBundle(group.getSimpleName());
        }
        return encryptMessage(group.getSimpleName(), null, bundle, t, priTokenStr, by, true, null, null);
    }

    /**
     * new message key & message iv & macKey
     *
     * @param messageKey   will be assigned with order message key
     * @param message_iv   will be assigned with order message iv
     * @param macKey       will be assigned with order message hmac key
     * @param messageMF    message mf
     * @param cur_chainkey current chain key
     */
    public static void generateMessageKeyIVMac(byte[] messageKey, byte[] message_iv, byte[] macKey, byte[] messageMF, byte[] cur_chainkey) {
        // Splits one native output into key, IV and MAC key in that order, using the destination
        // arrays' lengths as offsets. With the 16, 16 and 32 byte arrays the callers pass, bytes
        // 0–15 become the key, 16–31 the IV and 32–63 the MAC key, so the native output must be at
        // least 64 bytes.
        AKCEncryptWrapper wrapper = AKeyManager.getInstance().getEncryptWrapper();

        byte[] tmpMessageKey = wrapper.NativeMessageKeyAndIVAndMac(cur_chainkey, messageMF);
        System.arraycopy(tmpMessageKey, 0, messageKey, 0, messageKey.length);
        System.arraycopy(tmpMessageKey, messageKey.length,
                message_iv, 0, message_iv.length);
        System.arraycopy(tmpMessageKey, message_iv.length + messageKey.length,
                macKey, 0, macKey.length);
    }

    /**
     * Returns null for empty text or missing key state. Otherwise it returns Base64 of the E2E
     * envelope, then optionally the hex-encrypted token and image.
     */
    private String[] encryptMessage(String name, E2EKeysPublicBundle bundle, E2EKeysPrivateBundle privateBundle, String t, String token, byte[] img, boolean advance,
                                    AttachEncryptInfo attachInfo, ChatMessage msg) {
        if (TextUtils.isEmpty(t)) {
            Log.w("AKeyManager", "illegal params encrypt message failed-e-t:" + t);
            return null;
        }
        final AKCEncryptWrapper wrapper = getEncryptWrapper();
        byte[] messageMF;
        // For text the MF is hashed from the current milliseconds plus the text, so identical
        // texts still get different message keys; attachments reuse the MF that produced the file
        // key.
        if (attachInfo == null) {
            byte[] modIDKey = (System.currentTimeMillis() + t).getBytes();
            messageMF = wrapper.NativeMessageMF(modIDKey);
        } else {
            messageMF = attachInfo.messageMF;
        }


        final byte[] t_bytes = t.getBytes();
        EncryptKeyInfo info = getEncryptKeyInfo(name, bundle, privateBundle, advance);
        if (info == null) {
            Log.w("AKeyManager", "want to  encrypt message but key info is null");
            return null;
        }
        int otkIndex = info.otkIndex;

        int ratcherCount = info.ratchetCount;

        byte[] messageKey;
        byte[] messageIV;
        byte[] macKey;

        // Attachments take their otkIndex and ratchet count from the info captured when the file
        // was encrypted, since the chain may have moved on since then and the receiver must
        // rebuild exactly those keys.
        if (attachInfo == null) {
            messageKey = new byte[16];
            messageIV = new byte[16];
            macKey = new byte[32];
            generateMessageKeyIVMac(messageKey, messageIV, macKey, messageMF, info.chainKey);
        } else {
            messageKey = attachInfo.messageKey;
            messageIV = attachInfo.messageIV;
            macKey = attachInfo.macKey;

            otkIndex = attachInfo.otkIndex;
            ratcherCount = attachInfo.ratcherCount;
        }


        final byte[] cipherText = wrapper.NativeEncryptData(t_bytes, t_bytes.length, messageKey, messageIV);
        wrapper.NativeDecryptData(cipherText, cipherText.length, messageKey, messageIV);

        // Both the HMAC and the signature cover the ciphertext, not the plaintext; decryptMessage
        // checks the signature first, then the HMAC, before decrypting.
        byte[] msg_hmac = wrapper.NativeMessageHMAC(cipherText, macKey);

        byte[] msg_signature = wrapper.NativeSignature(cipherText);

        // The header carries everything the receiver needs to rebuild the message keys: one-time
        // key index, ratchet count and MF, plus the signature and HMAC it checks.
        final E2EMessageHead.Builder messageHeadBuilder = E2EMessageHead.newBuilder();
        messageHeadBuilder.setOtkIndex(otkIndex);
        messageHeadBuilder.setRatchetCount(ratcherCount);
        messageHeadBuilder.setMessageMf(ByteString.copyFrom(messageMF));
        messageHeadBuilder.setMessageSignature(ByteString.copyFrom(msg_signature));
        messageHeadBuilder.setMessageHmac(ByteString.copyFrom(msg_hmac));
        final ByteString messageContentS = ByteString.copyFrom(cipherText);

        E2EMessageHead messageHead = messageHeadBuilder.build();
        // When a ChatMessage is given, it keeps the plain header so later file decryption can
        // derive keys without decrypting the header again.
        if (msg != null) {
            msg.setE2EHead(messageHead);
        }
        final byte[] unencryptedHeaderBytes = messageHead.toByteArray();

        // The header key and IV come from own identity private key and the peer identity public
        // key, so the receiver, using its own private and the sender's public key, arrives at the
        // same pair.
        final byte[] cur_head_keys = wrapper.NativeMessageHeadKey(info.selfIDKeyPriv, info.peerIDKeyPub);
        final byte[] headKey = new byte[16];
        final byte[] headIV = new byte[16];

        System.arraycopy(cur_head_keys, 0, headKey, 0, headKey.length);
        System.arraycopy(cur_head_keys, headKey.length, headIV, 0, headIV.length);

        final byte[] enc_header = wrapper.NativeEncryptData(unencryptedHeaderBytes, unencryptedHeaderBytes.length, headKey, headIV);

        String encTokenHex = null;
        String encImgHex = null;
        boolean ifToken = false;
        boolean ifImg = false;
        // The token and image are encrypted with the header key and IV, not the message key, and
        // hex-encoded; decryptMessage undoes them with the same header key.
        if (!TextUtils.isEmpty(token)) {
            byte[] tokenbyte = token.getBytes();
            byte[] decTokenBytes = wrapper.NativeEncryptData(tokenbyte, tokenbyte.length, headKey, headIV);
            encTokenHex = StringUtils.getHexString(decTokenBytes);
            ifToken = true;
        }

        if (img != null) {
            byte[] decImgBytes = wrapper.NativeEncryptData(img, img.length, headKey, headIV);
            encImgHex = StringUtils.getHexString(decImgBytes);
            ifImg = true;
        }

        final ByteString ensureHeadAES = ByteString.copyFrom(enc_header);

        // The header travels encrypted; the body is the ciphertext; the type marks the envelope
        // for the receiver.
        final E2EMessage e2eMessage = E2EMessage.newBuilder()
                .setHead(ensureHeadAES)
                .setType(E2EType.E2E_GM)
                .setMessageContent(messageContentS)
                .build();

        // Possible results: one element (envelope), two (envelope and token), or three (envelope,
        // token, image). An encrypted image is returned only when a token is present too.
        if (ifToken) {
            if (ifImg) {
                return new String[]{Base64Codec.encodeBytes(e2eMessage.toByteArray()),
                        encTokenHex,
                        encImgHex
                };
            } else {
                return new String[]{Base64Codec.encodeBytes(e2eMessage.toByteArray()),
                        encTokenHex
                };
            }

        } else {
            return new String[]{Base64Codec.encodeBytes(e2eMessage.toByteArray())};
        }
    }

    /**
     * Encrypts in 512-byte plaintext chunks, each encrypted separately with the same key and IV
     * and appended to the output. An empty file ends the loop before the progress callback, so the
     * percentage never divides by zero.
     */
    public synchronized boolean newEncryptFile(String plain, String encrypt, byte[] messageKey, byte[] messageIV, EncryptCallback encryptCallback) {
        if (plain == null || plain.length() == 0 ||
                encrypt == null || encrypt.length() == 0) {
            return false;
        }
        // The target is recreated empty so a partial run never appends to old ciphertext.
        File file = new File(encrypt);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        Log.i("AKeyManager", "new-fileEncrypt plain file = " + plain + ", encr file = " + file + " by thread "
                + Thread.currentThread().getId());
        File plainFile = new File(plain);
        File encrFile = new File(encrypt);

        FileInputStream streamIn = null;
        FileOutputStream streamOut = null;
        try {
            streamIn = new FileInputStream(plainFile);
            streamOut = new FileOutputStream(encrFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        int n = -1;
        byte[] tmp = new byte[512];
        long pReadSize = 0; // plain read size
        long pTotalSize = plainFile.length();

        long eSize = 0;


        try {

            do {
                n = streamIn.read(tmp);

                if (n == -1) {
                    break;
                }

                AKCEncryptWrapper wrapper = getEncryptWrapper();

                byte[] enc = wrapper.NativeEncryptData(tmp, n, messageKey, messageIV);

                streamOut.write(enc, 0, enc.length);

                pReadSize += n;
                eSize += enc.length;

                // Progress uses integer division: for a 1300-byte file the chunks read 512, 1024
                // and 1300 bytes and report 39, 78 and 100 percent.
                if (encryptCallback != null) {
                    encryptCallback.progress(pReadSize, pTotalSize, (int)((pReadSize * 100) / pTotalSize) );
                }

            } while (n != -1);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                streamIn.close();
                streamOut.flush();
                streamOut.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Log.i("AKeyManager", "after encr " + eSize + "," + "plain len:" + pTotalSize);

        return true;
    }

    /**
     * Version-1 messages use the per-message keys of the end-to-end scheme; any other version
     * falls back to the device-based decryptFile with the message's stored key type.
     */
    public boolean decryptNewAndOldEncryptedFile(User user, long size, String urlS, String urlT, ChatMessage chatMessage) throws NoWorkingAKey, NoUser {
        if (chatMessage.getEncryptVer() == 1L) {
            byte[] messageKey = chatMessage.getMessageKey();
            byte[] messageIV = chatMessage.getMessageIV();

            // Keys not cached on the message are derived from its stored header; if the header is
            // missing, the message is reloaded by its unique ID first.
            if (messageKey == null || messageIV == null) {
                if (chatMessage.getE2EHead() == null) {
                    Log.w("AKeyManager", "msg e2e head is null," + chatMessage);
                    ChatMessage tmp = MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId());
                    chatMessage = tmp;
                }
                calculateDecryptInfoForChatMessage(chatMessage);
                messageKey = chatMessage.getMessageKey();
                messageIV = chatMessage.getMessageIV();
            }

            if (messageKey == null || messageIV == null) {
                Log.w("AKeyManager", "message key or message iv still is null ignore and stop it");
                return false;
            }


            return newDecryptFile(urlS, urlT, messageKey, messageIV);
        }

        return decryptFile(user, size, urlS, urlT, chatMessage.getAKeyType());
    }

    //plain target
    //encrypt src
    public synchronized boolean newDecryptFile(String urlS, String urlT, byte[] messageKey, byte[] messageIV) throws NoUser {
        // Ciphertext is read 16 + 512 bytes at a time and each read is decrypted separately, so
        // reads must line up with the chunks newEncryptFile produced; that holds when a 512-byte
        // chunk encrypts to 528 bytes.
        if (urlT == null || urlT.length() == 0 || urlS == null || urlS.length() == 0) {
            Log.w("AKeyManager", "plain url:" + urlT + ",encrypt url:" + urlS);
            throw new NoUser();
        }
        // The plaintext target is recreated empty before decryption starts.
        File file = new File(urlT);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        File file_t = new File(urlT);
        File file_s = new File(urlS);

        FileInputStream streamIn = null;
        FileOutputStream streamOut = null;
        try {
            streamIn = new FileInputStream(file_s);
            streamOut = new FileOutputStream(file_t);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }

        int n = -1;

        long eSize = file_s.length();
        long pSize = 0;
        byte[] tmp = new byte[16 + 512];

        AKCEncryptWrapper wrapper = getEncryptWrapper();
        byte[] dec;
        try {

            do {
                n = streamIn.read(tmp);

                if (n == -1)
                    break;

                dec = wrapper.NativeDecryptData(tmp, n, messageKey, messageIV);

                streamOut.write(dec, 0, dec.length);
                pSize += dec.length;

            } while (n != -1);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                streamIn.close();
                streamOut.flush();
                streamOut.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        Log.i("AKeyManager", "new-file encr: src len = " + eSize + ", after dec len = " + pSize);
        return true;
    }

    /**
     * Returns 0 when the bundle is already cached or was fetched, and -1 on a send failure or an
     * unexpected reply. Once set, the bundle is never re-queried by this method.
     */
    public synchronized int queryMyKeyBundle() {
        Akeychat.E2EKeysPrivateBundle bundle = privateKeyBundle;
        if (bundle != null) {
            return 0;
        }

        Stanza stanza = null;
        try {
            stanza = ConnectionManager.Companion.getInstance().sendIQDirectly(new KeysBundleQueryIQ());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("AKeyManager", "query key bundle failed");
            return -1;
        }
        if (stanza instanceof KeysBundleQueryIQ) {
            KeysBundleQueryIQ iq = (KeysBundleQueryIQ) stanza;

            // From the fetched private bundle a matching public bundle is built, with the identity
            // key, the signed key and every one-time key's public part, and set on the current
            // user, so own public keys mirror the private bundle index for index.
            privateKeyBundle = iq.getProtoResponse().getKeybundle();
            E2EKeysPublicBundle.Builder builder = E2EKeysPublicBundle.newBuilder();
            E2EIDKeyPublic.Builder idBuilder = E2EIDKeyPublic.newBuilder();
            idBuilder.setPublicKey(privateKeyBundle.getIdentityKey().getPublicKey());
            builder.setIdentityKey(idBuilder);
            E2ESignedKeyPublic.Builder signedBuilder = E2ESignedKeyPublic.newBuilder();
            signedBuilder.setPublicKey(privateKeyBundle.getSignedKey().getPublicKey());
            builder.setSignedKey(signedBuilder);
            List<E2EOneTimeKeyPublic> publicKeyList = new ArrayList<>();
            for (E2EOneTimeKey oneTimePreKey : privateKeyBundle.getOneTimePreKeysList()) {
                builder.addOneTimePreKeys(E2EOneTimeKeyPublic.newBuilder().setPublicKey(oneTimePreKey.getPublicKey()));
            }
            UserManager.getInstance().getUserMe().setmPubKeyBundle(builder.build());
            return 0;
        }

        return -1;
    }

    /**
     * Single-chat decryption pairs the sender's public bundle, cached or fetched, with this
     * account's private bundle.
     */
    public String[] decryptSingle(User user, ChatMessage chatMessage, String ciphertext, String encryptIvStr) {
        if (user == null) {
            Log.w("AKeyManager", "u is null  do not decrypt single msg");
            return null;
        }

        E2EKeysPublicBundle bundle = user.getmPubKeyBundle();
        if (bundle == null) {
            Log.w("AKeyManager", "key b is null we get it from server:" + user.getName());
            bundle = UserManager.getInstance().queryUserPublicKeyBundle(user.getName());
        }
        if (bundle == null) {
            Log.w("AKeyManager", "key bundle still is null");
            return null;
        }
        return decryptMessage(bundle, getPrivateKeyBundle(), chatMessage, ciphertext, encryptIvStr);
    }

    /**
     * Group decryption uses the group's private bundle for both sides, mirroring how
     * createEncryptKeyInfo encrypts for groups.
     */
    public String[] decryptGroup(Group g, ChatMessage chatMessage, String encryptText, String encryptIvStr) {
        if (g == null) {
            Log.w("AKeyManager", "g or u is null do not decrypt g msg");
            return null;
        }
        E2EKeysPrivateBundle bundle = g.getmKeyBundle();
        if (bundle == null) {
            Log.w("AKeyManager", "key b is null we get it from server:" + g.getSimpleName());
            bundle = GroupManager.getInstance().queryGroupPrivateKeyBundle(g.getSimpleName());
        }
        if (bundle == null) {
            Log.w("AKeyManager", "key bundle still is null");
            return null;
        }
        return decryptMessage(null, bundle, chatMessage, encryptText, encryptIvStr);
    }

    /**
     * Decrypts the header with a conversation header key, verifies the body signature, derives the
     * message keys from the header, compares the HMAC byte by byte, and only then decrypts the
     * body. Any failed check returns null.
     */
    private synchronized String[] decryptMessage(E2EKeysPublicBundle bundle, E2EKeysPrivateBundle privateBundle, ChatMessage chatMessage, String encryptText, String encryptIvStr) {
        Log.i("AKeyManager", "check new-sec -message:" + chatMessage.getUniqueId());
        long time_start = System.currentTimeMillis();
        String plaintext = null;
        String ivEmail = null;
        String token = null;
        boolean ifEncryptText = false;
        boolean ifEncryptIvStr = false;
        boolean ifToken = false;

        final E2EMessage e2EMessage = chatMessage.getE2EMessage();

        ByteString enert = e2EMessage.getHead();


        byte[] IDpubv;
        // In group chat the peer identity key is the group's own identity public key; in single
        // chat it is the sender's.
        if ("group".equals(chatMessage.getChatType())) {
            IDpubv = privateBundle.getIdentityKey().getPublicKey().toByteArray();
        } else {
            IDpubv = bundle.getIdentityKey().getPublicKey().toByteArray();

        }
        byte[] IDpriv = privateBundle.getIdentityKey().getPrivateKey().toByteArray();

        AKCEncryptWrapper wrapper = getEncryptWrapper();

        long start_headKey = System.currentTimeMillis();
        if (headKeyCaches == null) {
            headKeyCaches = new HashMap<>();
        }
        final String with = chatMessage.getWith();
        // Header keys are computed once per "with" value and reused for later messages of that
        // conversation.
        HeadKeyCache hc = headKeyCaches.get(with);

        byte[] curHeadKeys;
        byte[] headKey;
        byte[] headIV;
        if (hc == null) {
            curHeadKeys = wrapper.NativeMessageHeadKey(IDpriv, IDpubv);
            long end_headKey = System.currentTimeMillis();
            Log.i("AKeyManager", "check generate head_key consume time:" + (end_headKey - start_headKey));
            headKey = new byte[16];
            headIV = new byte[16];
            System.arraycopy(curHeadKeys, 0, headKey, 0, headKey.length);
            System.arraycopy(curHeadKeys, headKey.length, headIV, 0, headIV.length);
            hc = new HeadKeyCache();
            hc.with = with;
            hc.headKey = headKey;
            hc.headIV = headIV;
            headKeyCaches.put(with, hc);
        } else {
            headKey = hc.headKey;
            headIV = hc.headIV;
        }


        byte[] enc_head = enert.toByteArray();

        long start_decHead = System.currentTimeMillis();
        byte[] mesPlainByte = wrapper.NativeDecryptData(enc_head, enc_head.length, headKey, headIV);
        long end_decHead = System.currentTimeMillis();
        Log.i("AKeyManager", "check decrypt head consume time:" + (end_decHead - start_decHead));


        try {

            E2EMessageHead headModel = E2EMessageHead.parseFrom(mesPlainByte);
            // The parsed header is stored on the message before key derivation, because
            // calculateMessageKeys reads the header back from the message.
            chatMessage.setE2EHead(headModel);


            byte[] privSenSig = headModel.getMessageSignature().toByteArray();

            byte[] msg_bytes = e2EMessage.getMessageContent().toByteArray();


            if (msg_bytes == null || privSenSig == null) {
                Log.w("AKeyManager", "encrypted bytes is null?" + privSenSig);
                return null;
            }

            // The native check returns 1 for a valid signature; any other value rejects the
            // message before keys are derived.
            int ecd_result = wrapper.NativeVerifySignature(msg_bytes, privSenSig);
            if (ecd_result != 1) {
                Log.w("AKeyManager", "message signature verify failed:" + ecd_result);
                return null;
            }
            // Fills the message's key, IV and MAC key as side effects; they are read back from the
            // message just below.
            calculateMessageKeys(bundle, privateBundle, chatMessage);
            byte[] messageKey = chatMessage.getMessageKey();
            byte[] messageIV = chatMessage.getMessageIV();

            byte[] hmac = wrapper.NativeMessageHMAC(msg_bytes, chatMessage.getMacKey());
            byte[] msg_hmac = headModel.getMessageHmac().toByteArray();

            if (hmac == null || msg_hmac == null) {
                Log.w("AKeyManager", "null hmac decrypt failed:" + msg_hmac);
                return null;
            }
            // Lengths are compared first so the byte loop cannot run past either array.
            if (hmac.length != msg_hmac.length) {
                Log.w("AKeyManager", "different hmac length decrypt failed");
                return null;
            }
            int len = hmac.length;
            for (int i = 0; i < len; i++) {
                if (hmac[i] != msg_hmac[i]) {
                    Log.w("AKeyManager", "hmac [" + i + "]is different, my:" + hmac[i] + ",recv:" + msg_hmac[i]);
                    return null;
                }
            }

            long start_decryptMes = System.currentTimeMillis();
            byte[] dec = wrapper.NativeDecryptData(msg_bytes, msg_bytes.length, messageKey, messageIV);
            long end_decryptMes = System.currentTimeMillis();
            Log.i("AKeyManager", "check decrypt enc-msg consume time:" + (end_decryptMes - start_decryptMes));
            plaintext = new String(dec);

            // Optional extra text is decrypted with the header key and IV, as encryptMessage
            // encrypts its token, and returned as a string.
            if (!TextUtils.isEmpty(encryptText)) {
                ifEncryptText = true;
                byte[] encryptTextByte = StringUtils.hexString2Bytes(encryptText);
                byte[] encryptTextBytePlain = wrapper.NativeDecryptData(encryptTextByte, encryptTextByte.length, headKey, headIV);
                ivEmail = new String(encryptTextBytePlain);
            }

            // The optional token is decrypted with the header key and returned hex-encoded.
            if (!TextUtils.isEmpty(encryptIvStr)) {
                ifEncryptIvStr = true;

                byte[] decBytesImg = StringUtils.hexString2Bytes(encryptIvStr);
                byte[] mesPlainByteImg = decBytesImg;
                mesPlainByteImg = wrapper.NativeDecryptData(decBytesImg, decBytesImg.length, headKey, headIV);
                token = StringUtils.getHexString(mesPlainByteImg);
                ifToken = true;
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            Log.w("AKeyManager", "decrypted msg head failed");
            return null;
        }

        long time_end = System.currentTimeMillis();
        Log.i("AKeyManager", "check dec consume time:" + (time_end - time_start));

        // Possible results: [plaintext], [plaintext, text], or [plaintext, text, token]. A token
        // without extra text is not returned, because only the text flag selects the longer
        // arrays.
        if (ifEncryptText) {
            if (ifEncryptIvStr) {
                if (ifToken) {
                    return new String[]{plaintext,
                            ivEmail,
                            token
                    };
                } else {
                    return new String[]{plaintext,
                            ivEmail
                    };
                }
            } else {
                return new String[]{plaintext,
                        ivEmail
                };
            }

        } else {
            return new String[]{plaintext};
        }
    }

    /**
     * calculate message key,message iv,message mac key
     * <p>
     * if you change this method , make sure the caller of this method is right on all place.
     *
     * @return chain key
     */
    private byte[] calculateMessageKeys(E2EKeysPublicBundle bundle, E2EKeysPrivateBundle privateBundle, ChatMessage chatMessage) {
        // Rebuilds the sender's message keys from the header: the one-time key index picks key
        // pairs from the bundles, the root key is derived or taken from cache, and the chain key
        // at the header's ratchet count yields the key, IV and MAC key, which are stored on the
        // message.
        E2EMessageHead headModel = chatMessage.getE2EHead();

        byte[] ID_pub;
        byte[] ID_pri;
        byte[] OTK_pub;
        byte[] SignedKey_private;
        byte[] SignedKey_pub;
        byte[] OTK_pri;

        AKCEncryptWrapper wrapper = getEncryptWrapper();
        boolean groupFlag = ("group".equals(chatMessage.getChatType())) ? true : false;


        // The header's one-time index picks the same slot in both bundles that the sender picked
        // in createEncryptKeyInfo.
        long otkIndex = headModel.getOtkIndex();
        if (groupFlag) {
            ID_pub = privateBundle.getIdentityKey().getPublicKey().toByteArray();
            OTK_pub = privateBundle.getOneTimePreKeys((int) otkIndex).getPublicKey().toByteArray();
            SignedKey_pub = privateBundle.getSignedKey().getPublicKey().toByteArray();
        } else {
            ID_pub = bundle.getIdentityKey().getPublicKey().toByteArray();
            OTK_pub = bundle.getOneTimePreKeys((int) otkIndex).getPublicKey().toByteArray();
            SignedKey_pub = bundle.getSignedKey().getPublicKey().toByteArray();
        }
        ID_pri = privateBundle.getIdentityKey().getPrivateKey().toByteArray();

        SignedKey_private = privateBundle.getSignedKey().getPrivateKey().toByteArray();
        OTK_pri = privateBundle.getOneTimePreKeys((int) otkIndex).getPrivateKey().toByteArray();
        long ratchetCount = headModel.getRatchetCount();

        long start_time = System.currentTimeMillis();
        byte[] root_key;
        String key;
        String direction = chatMessage.getDir();

        // Cache keys: group uses MD5 of with plus index; single chat also appends the direction.
        // For example, "bob@host", 7 and "send_message" hash "bob@host7send_message", so own sent
        // copies and received messages with the same index never share a root.
        if (groupFlag) {
            key = Md5Util.MD5Encode(chatMessage.getWith() + otkIndex);
        } else {
            key = Md5Util.MD5Encode(chatMessage.getWith() + otkIndex + chatMessage.getDir());
        }
        if (rootKeyCaches == null) {
            rootKeyCaches = new HashMap<>();
        }
        RootKeyCache rootKeyCache = rootKeyCaches.get(key);
        if (rootKeyCache == null) {
            // Own sent single-chat messages are re-decrypted with the sender-side derivation, as
            // they were encrypted; received single-chat messages and all group messages use the
            // receiver-side one.
            if ("send_message".equals(direction) && !groupFlag) {
                root_key = wrapper.NativeSenderRootKey(ID_pri, OTK_pri, SignedKey_pub, ID_pub, OTK_pub);
            } else {
                root_key = wrapper.NativeReceiverRootKey(ID_pub, OTK_pub, SignedKey_private, ID_pri, OTK_pri);
            }
            rootKeyCache = new RootKeyCache();
            rootKeyCache.key = key;
            rootKeyCache.rootKey = root_key;
            rootKeyCaches.put(key, rootKeyCache);
        } else {
            root_key = rootKeyCache.rootKey;
        }
        long end_time = System.currentTimeMillis();
        Log.i("AKeyManager", "check generate root_key consume time:" + (end_time - start_time) + ",index:" + otkIndex);

        // Decryption relies on NativeChainKey(root, n) giving the same chain key the sender
        // reached by starting at index 1 and applying NativeChainKeyNext n − 1 times.
        byte[] cur_chainkey = wrapper.NativeChainKey(root_key, (int) ratchetCount);


        byte[] messageMF = headModel.getMessageMf().toByteArray();
        byte[] msg_key = new byte[16];
        byte[] iv = new byte[16];
        byte[] macKey = new byte[32];

        generateMessageKeyIVMac(msg_key, iv, macKey, messageMF, cur_chainkey);

        chatMessage.setMessageKey(msg_key);
        chatMessage.setMessageIV(iv);
        chatMessage.setMacKey(macKey);

        return cur_chainkey;
    }


    /**
     * Finds the bundles for a message from its "with" value, the part before "@" being the group
     * or user name, then derives and stores the message keys. Returns null when the group, user or
     * needed bundle cannot be found.
     */
    public ChatMessage calculateDecryptInfoForChatMessage(ChatMessage chatMessage) {
        if (chatMessage == null) {
            Log.w("AKeyManager", "illegal chat-message");
            return null;
        }
        E2EKeysPublicBundle bundle = null;
        E2EKeysPrivateBundle privateBundle;
        if ("group".equals(chatMessage.getChatType())) {
            String gname = chatMessage.getWith().split("@")[0];
            Group g = GroupManager.getInstance().getGroupBySimpleName(gname);
            if (g == null) {
                Log.w("AKeyManager", "g is null calculate decrypt info failed");
                return null;
            }
            privateBundle = g.getmKeyBundle();
            if (privateBundle == null) {
                Log.w("AKeyManager", "g key b is null get it from server:" + g.getSimpleName());
                privateBundle = GroupManager.getInstance().queryGroupPrivateKeyBundle(g.getSimpleName());
            }
            if (privateBundle == null) {
                Log.w("AKeyManager", "illegal g-key info calculate decrypt info failed");
                return null;
            }

        } else {
            String username = chatMessage.getWith().split("@")[0];
            User u = UserManager.getInstance().getUserInfoByName(username, true, false);
            if (u == null) {
                Log.w("AKeyManager", "user is null calculate s-decrypt info failed");
                return null;
            }
            bundle = u.getmPubKeyBundle();
            // Single chat also needs this account's private bundle, so it fails while
            // queryMyKeyBundle has not succeeded.
            privateBundle = getPrivateKeyBundle();
            if (bundle == null) {
                Log.w("AKeyManager", "u key b is null get it from server:" + u.getName());
                bundle = UserManager.getInstance().queryUserPublicKeyBundle(u.getName());
            }

            if (bundle == null || privateBundle == null) {
                Log.w("AKeyManager", "illegal key info calculate decrypt info failed");
                return null;
            }
        }
        calculateMessageKeys(bundle, privateBundle, chatMessage);
        return chatMessage;
    }

    /**
     * Device-based message decryption. On x86 builds, where the native libraries are not loaded, a
     * fixed explanatory text is returned instead of a decryption.
     */
    public synchronized String decryptData(User user, String ciphertext, String srcType) throws NoWorkingAKey, NoUser {
        if(AKApplication.isX86()){
            return "The message decrypted by old algorithm ,x86-device does not decrypt it. \n\n --  come from OF.";
        }
        if (user == null) {
            Log.d("AKeyManager", "user is null ,so return decryptData,and return result is null.");
            throw new NoUser();
        }
        AKey workingAKey = getWorkingAKey();

        if (workingAKey == null) {
            throw new NoWorkingAKey();
        }

        byte[] otherUserId = StringUtils.hexString2Bytes(StringUtils2
                .getAKeyUserIdByName(user.getName()));

        // An empty source type is treated as the working key's own type, so format conversion is
        // effectively a same-type pass.
        if (srcType == null || srcType.isEmpty()) {
            srcType = workingAKey.getType();
            Log.w("AKeyManager", "src type is empty");
        }

        String dstType = workingAKey.getType();

        Log.i("AKeyManager", "AKey API: set userId " + workingAKey.setId(otherUserId));
        byte[] src = StringUtils.hexString2Bytes(ciphertext);
        byte[] dest = new byte[src.length];

        // The ciphertext is converted block by block from the source key's format to the working
        // key's. With block size 128 and a 300-byte input, two blocks are converted and bytes
        // 256–299 stay zero in dest.
        int countBlock = 0;
        countBlock = src.length / workingAKey.getCipherBlkSize();

        byte[] tmpSrc = new byte[workingAKey.getCipherBlkSize()];

        byte[] tmpDest;
        for (int i = 0; i < countBlock; i++) {
            System.arraycopy(src, workingAKey.getCipherBlkSize() * i, tmpSrc, 0, workingAKey.getCipherBlkSize());

            tmpDest = workingAKey.convertDataFormatBeforeDecryption(srcType, dstType, tmpSrc);

            System.arraycopy(tmpDest, 0, dest, workingAKey.getCipherBlkSize() * i, workingAKey.getCipherBlkSize());
        }

        // The device decrypts the whole converted buffer; afterwards each full block is converted
        // back, again leaving any trailing partial block as zeros.
        dest = workingAKey.messageDecrypt(dest);

        // convert data from dst type to src type
        byte[] decData = new byte[dest.length];
        byte[] tmpDecBlock = null;

        countBlock = dest.length / workingAKey.getCipherBlkSize();
        tmpSrc = new byte[workingAKey.getCipherBlkSize()];

        for (int i = 0; i < countBlock; i++) {
            System.arraycopy(dest, workingAKey.getCipherBlkSize() * i, tmpSrc, 0, workingAKey.getCipherBlkSize());
            tmpDecBlock =  workingAKey.convertDataFormatAfterDecryption(srcType, dstType, tmpSrc);
            System.arraycopy(tmpDecBlock, 0, decData, workingAKey.getCipherBlkSize() * i, workingAKey.getCipherBlkSize() );
        }
        byte[] result = decData;

        Log.i("AKeyManager", "AKey API: dataDecrypt " + result.length);
        return new String(result);
    }

    /**
     * 删除服务器上的askey数据.
     *
     * @return Boolean
     */
    public synchronized boolean removeBinding() {

        // Asks the server to delete this account's soft-key data; true only when the reply arrives
        // without an error and with return code 0.
        String myJid = getAkeyShieldName();
        if (myJid == null) {
            Log.w("AKeyManager", "userName is null");
            return false;
        }

        XMPPConnection connection = ConnectionManager.Companion.getInstance()
                .getConnection();
        if (connection == null) {
            Log.w("AKeyManager", "connection is null sync all failed");
            return false;
        }

        RemoveAskeyDataIQ iq = new RemoveAskeyDataIQ(myJid);
        StanzaCollector collector = connection
                .createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        RemoveAskeyDataIQ res = null;
        try {
            connection.sendStanza(iq);
            res = (RemoveAskeyDataIQ) collector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (res == null) {
            Log.w("AKeyManager", "response is null when  delete askey  result");
            return false;
        }
        if (res.getError() != null) {
            Log.w("AKeyManager", "encounter excp (err code) when delete askey:" + res.getError().toString());
            return false;
        }
        OpBaseResult response = res.getResponse();
        if (response != null && response.getReturnCode() == 0) {
            return true;
        } else {
            Log.w("AKeyManager", "return code not success");
            return false;
        }

    }

    /**
     * Fetches this account's key record, including the stored passcode hash; null on a missing
     * user name, no connection, timeout, error stanza or non-zero return code.
     */
    public synchronized OfAskeyDataResponse queryAskey() {
        String userName = getAkeyShieldName();

        if (userName == null) {
            Log.w("AKeyManager", "userName is null");
            return null;
        }

        XMPPConnection connection = ConnectionManager.Companion.getInstance()
                .getConnection();
        if (connection == null) {
            Log.w("AKeyManager", "connection is null sync all failed");
            return null;
        }

        QueryAskeyDataIQ iq = new QueryAskeyDataIQ(userName);
        StanzaCollector collector = connection
                .createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        QueryAskeyDataIQ res = null;
        try {
            connection.sendStanza(iq);
            res = (QueryAskeyDataIQ) collector.nextResult(SmackConfiguration
                    .getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (res == null) {
            Log.w("AKeyManager", "response is null when  sync all result");
            return null;
        }
        if (res.getError() != null) {
            Log.w("AKeyManager", "encounter excp (err code) when sync all:" + res.getError().toString());
            return null;
        }

        OfAskeyDataResponse response = res.getResponse();
        if (response != null && response.getResult().getReturnCode() == 0) {
            return response;
        } else {
            Log.w("AKeyManager", "return code not success");
            return null;
        }
    }


    /**
     * Returns -2 for a null passcode, -1 when the record cannot be fetched, 0 when the given value
     * equals the stored passcode and 1 otherwise. Callers pass the MD5 hash, because that is what
     * is stored.
     */
    public int checkPasscode(String passcode) {
        if (passcode == null) return -2;
        OfAskeyDataResponse response = queryAskey();
        if (response == null) return -1;
        Akeychat.OfAskeyDataRequestForCU askeyData = response.getAskeyData();
        if (askeyData == null) return -1;
        if (passcode.equals(askeyData.getPasscode())) {
            return 0;
        } else {
            return 1;
        }
    }


    /**
     * Updates the server record's passcode and key data. A null passcode becomes the plain default
     * passcode, not its MD5; keyOpt is "off" when closing the passcode and empty when opening it.
     */
    public synchronized boolean updateAskey(String keyName, String passcode, String keyType, String keyOpt) {
        String userName = getAkeyShieldName();
        if (userName == null || keyName == null || keyType == null) {
            Log.w("AKeyManager", "userName or sn or keyType is null");
            return false;
        }

        if (passcode == null) {
            passcode = StringUtils2.getDefaultPasscode();
        }

        XMPPConnection connection = ConnectionManager.Companion.getInstance()
                .getConnection();
        if (connection == null) {
            Log.w("AKeyManager", "connection is null sync all failed");
            return false;
        }

        SetSecurityPasscodeIQ iq = new SetSecurityPasscodeIQ(userName, keyOpt, keyName,
                passcode, keyType);
        StanzaCollector collector = connection
                .createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        SetSecurityPasscodeIQ res = null;
        try {
            connection.sendStanza(iq);
            res = (SetSecurityPasscodeIQ) collector
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (res == null) {
            Log.w("AKeyManager", "response is null when  sync all result");
            return false;
        }
        if (res.getError() != null) {
            Log.w("AKeyManager", "encounter excp (err code) when sync all:" + res.getError().toString());
            return false;
        }

        UserPublicSetResponse response = res.getResponse();
        if (response != null && response.getResult().getReturnCode() == 0) {
            return true;
        } else {
            Log.w("AKeyManager", "return code not success");
            return false;
        }
    }


    /**
     * The key type is the part of type before the first underscore, or empty when there is none;
     * for example "akey.sw_123" gives "akey.sw". With no server record a new binding is created,
     * first generating and storing an RSA key pair if the user has no public key; otherwise the
     * record is updated.
     */
    public boolean bindAKey(String type, String passcode, String password) {
        String keyType = "";
        if (type.contains("_")) {
            String[] bindTypes = type.split("_");
            keyType = bindTypes[0];
        }
        OfAskeyDataResponse res = AKeyManager.getInstance().queryAskey();

        String md5passcode = Md5Util.MD5Encode(passcode);

        User self = UserManager.getInstance().getUserMe();

        if (res == null || !res.hasAskeyData()) {
            if (StringUtils2.isEmptyString(self.getPublicKey())) {
                RsaKey key = AKeyManager.getInstance().initKey();
                if (key != null) {
                    self.setPublicKey(key.getPublicKey());
                    try {
                        AKeyManager.getInstance().saveMyIdAndPrivateKey(key.getN(), key.getD());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            // Argument mapping for newBinding: type becomes its user name, password its serial,
            // and the public key its name field.
            if (!AKeyManager.getInstance().newBinding(type, md5passcode, keyType, password, self.getPublicKey())) {
                return false;
            }
        } else {
            if (!AKeyManager.getInstance().updateAskey(type, md5passcode, keyType, password)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Device binding operation 0 with this account's JID and passcode; a null passcode becomes the
     * default one, and device exceptions give false.
     */
    public synchronized boolean binding(String keyName, String passcode) throws NoWorkingAKey, ConnectionDisconnectedException {


        if (passcode == null) {
            passcode = StringUtils2.getDefaultPasscode();
        }
        String userName = getAkeyShieldName();

        AKey workingAKey = getWorkingAKey();
        if (workingAKey == null) {
            throw new NoWorkingAKey();
        }

        boolean ret = false;
        try {
            ret = workingAKey.binding(0,
                    userName, passcode, null);
        } catch (Exception e) {
            e.printStackTrace();

        }

        Log.i("AKeyManager", "AKey API: init binding " + ret);
        return ret;
    }

    /**
     * Device binding operation 1, activation; the null-key check uses getWorkingAKey, which falls
     * back to the default soft key.
     */
    public synchronized boolean active(String passcode) {
        if (passcode == null) passcode = StringUtils2.getDefaultPasscode();
        String userName = getAkeyShieldName();
        if (getWorkingAKey() == null) {
            return false;
        }
        Log.i("AKeyManager", "before binding,name is :" + userName);
        boolean ret = false;
        try {
            ret = getWorkingAKey().binding(1, userName, passcode, null);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }
        Log.i("AKeyManager", "AKey API: active verification " + ret);
        return ret;
    }

    /**
     * Device binding operation 4, a match check that sends no passcode, so the parameter is
     * unused. Any exception, including one from a missing working key, yields false.
     */
    public synchronized boolean match(String passcode) {
        String userName = getAkeyShieldName();
        boolean ret = false;
        try {
            ret = getWorkingAKey().binding(4, userName, null, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
        Log.i("AKeyManager", "AKey API: match verification " + ret);
        return ret;
    }

    /**
     * Device binding operation 3 with the given or default passcode; returns false without a
     * working key.
     */
    public synchronized boolean unbinding(String passcode) throws ConnectionDisconnectedException {
        if (passcode == null) {
            passcode = StringUtils2.getDefaultPasscode();
        }
        String userName = getAkeyShieldName();
        boolean ret = false;
        AKey wkey = getWorkingAKey();
        if (wkey != null) {
            try {
                ret = getWorkingAKey().binding(3, userName, passcode, null);
            } catch (Exception e) {
                e.printStackTrace();

            }
            Log.i("AKeyManager", "AKey API: unbinding " + ret);
        } else {
            Log.i("AKeyManager", "working akey null");
        }
        return ret;

    }

    /**
     * Type 1 shows the message about unbinding another key, any other value the general one. Yes
     * starts UnbindAKeyTask for the given name; No reports false to the callback.
     */
    public synchronized AlertDialog showUnbindingAlertDialog(final Context context, final String name, final ak.handler.ResultCallback callback, int type) {

        String message = "";
        if (type == 1) {
            message = context.getString(R.string.akey_unbinding_other_notify);
        } else {
            message = context.getString(R.string.akey_unbinding_notify);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(context.getResources().getString(R.string.akey_status));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(
                R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                new UnbindAKeyTask(context, callback).exec(new String[]{name});
            }
        });

        builder.setNegativeButton(context.getResources().getString(
                R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;

    }


    /**
     * Device binding operation 5, with the new passcode passed in the fourth argument rather than
     * the passcode slot.
     */
    public synchronized boolean forcedModifyPasscode(String passcode) {
        String userName = getAkeyShieldName();
        boolean ret = false;

        AKey wkey = getWorkingAKey();
        if (wkey != null) {
            try {
                ret = getWorkingAKey().binding(5, userName, null, passcode);
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("AKeyManager", "AKey API: forcedUpdate " + ret);
        } else {
            Log.i("AKeyManager", "working akey null");
        }

        return ret;
    }

    /**
     * Creates the default soft key through ASKey; with attach set it also tries to make it the
     * working key, and broadcasts a refresh only when that match succeeds.
     */
    public AKey addDefaultASKey(boolean attach) {

        AKey key = ASKey.addDefaultASKey(this);
        boolean newMatched = false;
        if (attach) {
            // add default askey and match it

            newMatched = matchASKey();

        }

        if (newMatched) {
            refresh();
        }

        return key;
    }

    /**
     * Returns true only when the default soft key exists, getWorkingAKey yields null, the server
     * binding judges it 1 and device match operation 4 succeeds. It then becomes the working key
     * and starts its command processing.
     */
    public boolean matchASKey() {

        boolean b = false;

        AKey askey = AKeyManager.getInstance().getAKey("askey_dafault_path");
        if (askey == null) return b;

        if (AKeyManager.getInstance().getWorkingAKey() == null
                && AKeyManager.getInstance().judgeAKeyBinding(askey) == 1) {

            Log.i("AKeyManager", "addDefaultASKey match");

            boolean ret = false;
            try {
                ret = askey.binding(4, getAkeyShieldName(), null, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ret) {

                Log.i("AKeyManager", "add the working akey " + askey.getName());
                AKeyManager.getInstance().setWorkingAKey(askey);
                askey.startCommand();
                b = true;
            } else {
                Log.e("AKeyManager", "mathASKey setWorkingAKey(null);");
            }
        }

        return b;
    }

    /**
     * Broadcasts the key-status update so key screens reload.
     */
    public void refresh() {

        Intent intent = new Intent(Constants.AUKEY_STATUS_UPDATE);
        AppContext.get().sendBroadcast(intent);
    }

    /**
     * Makes sure the default soft key is in the map, creating the map if needed. If it already
     * exists, its serial number is cleared instead.
     */
    public void checkDefaultASKey(boolean attach) {
        boolean b = true;
        synchronized (aKeyMapLock) {
            if (aKeyMap == null) aKeyMap = new HashMap<String, AKey>();
            b = aKeyMap.containsKey("askey_dafault_path");
        }
        if (!b) {
            Log.e("AKeyManager", "ASKey not exies!");
            addDefaultASKey(attach);
        } else {
            Log.e("AKeyManager", "ASKey is exies!");
            AKey askey = AKeyManager.getInstance().getAKey("askey_dafault_path");
            if (askey != null) askey.setSerialNumber("");
        }

    }

    public boolean isBindAKeyTypeSame(String type) {


        return isBindAKeyTypeSame(type, null);

    }

    /**
     * @return 是否跟服务器绑定的一致.
     */
    public boolean isBindAKeyTypeSame(String type, User user) {

        if (type == null) {
            type = "akey.";
        }

        if (user == null) {
            user = UserManager.getInstance().getUserMe();
        }
        if (user == null) return false;

        String AKeyBindingID = user.getBindingID();
        return (AKeyBindingID != null && AKeyBindingID.length() != 0 && AKeyBindingID.contains(type)) ? true : false;
    }

    /**
     * Returns null unless the string mentions "akey.bt"; otherwise it returns everything after the
     * second underscore, so "akey.bt_S_A_B" gives "A_B". A string with fewer than two underscores
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String extractBluetoothPath(String loginResponse) {

        if (loginResponse == null) return null;
        if (!loginResponse.contains("akey.bt")) return null;
        return loginResponse.split("_", 3)[2];

    }


    /**
     * False when no user is logged in, otherwise the user's passcode switch.
     */
    public boolean isPasscodeSwitchOn() {
        User user = UserManager.getInstance().getUserMe();
        if (user == null) return false;
        return user.getPasscodeSwitch();
    }

    public boolean isBindABKey() {
        return isBindAKeyTypeSame("akey.bt");
    }


    /*==========================================abkey========================*/
    public void sendScanABKeyMessage() {
        // Posts message 177 to the scan thread. When the working key is a bluetooth key, the scan
        // is delayed 15 seconds; otherwise it runs at once.
        if (scanHandler != null) {
            Log.i("AKeyManager", "check-blue-tooth-shield-scan send scan message");
            Message msg = scanHandler.obtainMessage(177);
            int delay = 0;
            if (getWorkingAKey() != null) {
                if ("akey.bt".equals(getWorkingAKey().getType())) {
                    delay = 15 * 1000;
                }
            }

            scanHandler.sendMessageDelayed(msg, delay);

        } else {
            Log.w("BluetoothBleService", "mABKeyScanHandler is null!");
        }
    }

    /**
     * Each call replaces the thread list, so threads recorded earlier can no longer be interrupted
     * by interruptThreads; the two HandlerThreads are created only if not already running.
     */
    public void initABKeyThreadAndHandler() {
        Log.i("AKeyManager", "initABKeyThreadAndHandler");
        synchronized (threadInitLock) {
            synchronized (threadListLock) {
                threadList = new ArrayList<Thread>();
            }

            if (scanThread == null) {
                scanThread = new HandlerThread("ScanABKeyThreadl");
                scanThread.start();
                scanHandler = new AKeyHandler(scanThread.getLooper());
            }

            startBindInitThread();
        }

    }

    private void startBindInitThread() {
        if (bindInitThread == null) {
            bindInitThread = new HandlerThread("BindedInitThread");
            bindInitThread.start();
            bindInitHandler = new AKeyHandler(bindInitThread.getLooper());
        }
    }

    /**
     * Quits both loopers and clears the handlers so pending callbacks see null and stop, then
     * interrupts any BindInitThreads still listed.
     */
    public void destroyABKeyThreadAndHandler() {
        Log.e("AKeyManager", "destroyThreadAndHandler");
        synchronized (threadInitLock) {
            if (scanThread != null) {
                if (scanThread.getLooper() != null) {
                    try {
                        scanThread.interrupt();
                    } catch (Exception e) {
                        Log.e("AKeyManager", e.getMessage());
                    }

                    scanThread.getLooper().quit();
                }
                scanThread = null;
                scanHandler = null;
            }

            interruptThreads();
            destroyBindInitThread();
        }
    }

    private void destroyBindInitThread() {
        Log.e("AKeyManager", "destroyABKeyInitThreadAndHandler");
        if (bindInitThread != null) {
            if (bindInitThread.getLooper() != null) {
                try {
                    bindInitThread.interrupt();
                } catch (Exception e) {
                    Log.e("AKeyManager", e.getMessage());
                }
                bindInitThread.getLooper().quit();
            }
            bindInitHandler = null;
            bindInitThread = null;
            bindInitThread = null;
        }
    }

    /**
     * 自动去扫描Abkey设备
     */
    public void autoScanABKey() {
        // Scanning is requested only when the config enables bluetooth scanning.
        if (AppConfigManager.getInstance().isScanABKey()) {
            Log.i("AKeyManager", "check-blue-tooth-shield-auto scan");
            sendScanABKeyMessage();
        }
    }

    /**
     * 自动对Abkey进行初始化
     *
     * @param bluetoothDevice Abkey设备
     */
    public void autoABKeyBindedInit(ABKey bluetoothDevice) {
        // Packs the device into message 178 for the bind-init thread; if that thread is not
        // running the request is dropped without notice.
        if (bindInitHandler != null) {
            Log.i("AKeyManager", "check-blue-tooth-shield-auto abkey binding-send bing init msg");
            AbKeyBindInfo abKeyBindInfo = new AbKeyBindInfo();
            abKeyBindInfo.abKey = bluetoothDevice;
            abKeyBindInfo.path = null;
            bindInitHandler.sendMessage(bindInitHandler.obtainMessage(178, abKeyBindInfo));
        }
    }

    /**
     * Message payload for bind-init requests; only abKey is read by the handler.
     */
    private class AbKeyBindInfo {
        public String path;
        public ABKey abKey;
    }

    /**
     * Runs on the bind-init thread. It returns true when the key is null, already bound, or the
     * bind attempt finished (matched or not), and false only when bindingBeforeInit fails, in
     * which case the device is disconnected.
     */
    private boolean abKeyBindedInit(final ABKey abKey) {

        Log.i("AKeyManager", "abKeyBindedInit start");
        Log.i("AKeyManager", "check-blue-tooth-shield-abkey bing init start");

        if (abKey == null) {
            Log.i("AKeyManager", "abKeyBindedInit abkey is null!");
            return true;
        }
        // A per-device flag prevents binding the same device twice, since both scans and
        // BindInitThread can request it.
        if (abKey.isBindingBeforeInit()) { //if has bound , do not bind it again
            Log.i("AKeyManager", "bindingBeforeInit !");
            return true;
        }

        boolean b = abKey.bindingBeforeInit();
        if (b) {
            Log.i("AKeyManager", "check-blue-tooth-shield-bind init finish");

            // On disconnect the path is blacklisted for the rest of the current scan, security
            // mode is turned off if the account is bound to bluetooth, the key is removed from the
            // map, and the UI is told.
            abKey.setOnABKeyDisconnectedListener(new ABKeyDisconnectedListener() {
                @Override
                public void onDisconnected() {
                    Log.i("AKeyManager", "onDisconnected");
                    addBlackList(abKey.getPath());

                    bindTypeIsABKeyCloseSecMode();
                    delAKey(abKey.getPath());
                    Intent intent = new Intent(Constants.AUKEY_STATUS_UPDATE);
                    AppContext.get().sendBroadcast(intent);

                    EventBusUtils.sendEvent(new ABKeyDisconnectEvent());
                }
            });

            // A failed reconnection is handled exactly like a disconnect.
            abKey.setOnReconnectionExceptionListener(new ReconnectionExceptionListener() {

                @Override
                public void onException() {
                    Log.i("AKeyManager", "onException");

                    addBlackList(abKey.getPath());
                    bindTypeIsABKeyCloseSecMode();
                    delAKey(abKey.getPath());

                    Intent intent = new Intent(Constants.AUKEY_STATUS_UPDATE);
                    AppContext.get().sendBroadcast(intent);

                    EventBusUtils.sendEvent(new ABKeyDisconnectEvent());
                }
            });


            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            boolean ret = false;
            try {
                Log.i("AKeyManager", "check-blue-tooth-shield-start abkey binding-match");
                // Match operation 4 checks that the device belongs to this account; only then does
                // it become the working key.
                ret = abKey.binding(4, getAkeyShieldName(), null, null);
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
            }

            if (ret) {
                abKey.setBindingBeforeInit(true);

                // The map may hold a different instance for the same path, from the scan or from
                // BindInitThread's placeholder. The bound instance replaces it, taking over its
                // last signal strength, so only the connected object is stored.
                ABKey kk = (ABKey) getAKey(abKey.getPath());
                if (kk == null) {
                    Log.i("AKeyManager", "null==getAKey(abKey.getPath()");
                    addAKey(abKey.getPath(), abKey);
                } else {
                    if (abKey != kk) {
                        abKey.setRssi(kk.getRssi());
                        addAKey(abKey.getPath(), abKey);
                    }
                }

                abKey.setOnKeyListener(abKey.getDefaultABKeyListener());

                // setWorkingAKey also forces security mode on in builds without plain mode.
                setWorkingAKey(abKey);
                abKey.startCommand();

                Intent intent = new Intent(Constants.ABKEY_STATUS_UPDATE);
                AppContext.get().sendBroadcast(intent);

                Intent bindedIntent = new Intent(ABKeySettingActivity.UPDATE_BINDED_ACTION);
                AppContext.get().sendBroadcast(bindedIntent);

                Log.i("AKeyManager", "abKeyBindedInit ok");
            } else {
                Log.w("AKeyManager", "macth no ok!");

                // On a failed match the working key is cleared, so later lookups fall back to the
                // default soft key, and the listeners are removed before disconnecting so the
                // disconnect does not run the handlers installed above.
                setWorkingAKey(null);
                abKey.setOnABKeyDisconnectedListener(null);
                abKey.setOnReconnectionExceptionListener(null);
                abKey.disconnectABKey(false);
            }

        } else {
            Log.i("BluetoothBleService", "abKeyBindedInit error disconnectABKey");
            abKey.disconnectABKey(false);
            Log.i("AKeyManager", "abKeyBindedInit error");
            return false;
        }

        return true;
    }

    /**
     * Called at the start of each scan, so blacklisting lasts only until the next scan.
     */
    public void clearBlackList() {
        Log.i("AKeyManager", "clearBlackList");
        synchronized (blackList) {
            blackList.clear();
        }
    }

    public void addBlackList(String url) {
        synchronized (blackList) {
            blackList.add(url);
        }
        Log.i("AKeyManager", "addBlackList" + url);
    }

    public boolean isBlackList(String url) {
        synchronized (blackList) {
            return blackList.contains(url);
        }
    }


    /**
     * Adds a path being processed by a scan callback; must be paired with removeAccessTestABKey or
     * the scan thread keeps waiting.
     */
    public void addAccessTestABKey(String url) {
        synchronized (accessTestABKeys) {
            accessTestABKeys.add(url);
        }
    }

    /**
     * When the list becomes empty, the thread blocked in scanABKey is woken through threadWaiter.
     */
    public void removeAccessTestABKey(String url) {
        synchronized (accessTestABKeys) {
            accessTestABKeys.remove(url);
            if (accessTestABKeys.size() == 0) {
                threadWaiter.notifyThread();
            }
        }
    }

    public int getAccessTestABKeysSzie() {
        Log.i("AKeyManager", "getAccessTestABKeysSzie");
        synchronized (accessTestABKeys) {
            return accessTestABKeys.size();
        }
    }

    /**
     * Collects bluetooth keys by type and casts them, so every "akey.bt" entry must be an ABKey.
     */
    public List<ABKey> getAllABKey() {
        List<ABKey> list = new ArrayList<>();

        synchronized (aKeyMapLock) {
            for (String k : aKeyMap.keySet()) {
                AKey key = aKeyMap.get(k);
                if ("akey.bt".equals(key.getType())) {
                    list.add((ABKey)key);
                }
            }
            return list;
        }
    }


    /**
     * Lists keys for display: at most one bluetooth key, the first one whose binding judgement is
     * 1, plus every soft and TF key. Keys of other types in the map are left out.
     */
    public List<AKey> getAllAvailableAKeyDevices() {

        List<AKey> aKeyList = new ArrayList<AKey>();

        List<String> alreadyExistTypes = new ArrayList<String>();
        boolean bluetoothFind = false;
        synchronized (aKeyMapLock) {


            for (String k : aKeyMap.keySet()) {
                AKey key = aKeyMap.get(k);
                if (!bluetoothFind && ("akey.bt".equals(key.getType()))) {

                    if (1 == judgeAKeyBinding(key)) {

                        String abkeypeerName = "";
                        try {

                            abkeypeerName = UserManager.getInstance()
                                    .getUserMe().getBindingID();
                        } catch (Exception ex) {
                            Log.w("AKeyManager", "UserManager.getInstance().getUserMe().getBindingID() error \n" + ex.getMessage());
                        }


                        // The bound bluetooth key gets its serial number from the binding ID;
                        // without a user the empty string is used.
                        key.setSerialNumber(StringUtils2
                                .getAKeySn(abkeypeerName));
                        aKeyList.add(key);
                        alreadyExistTypes.add(key.getType());
                        bluetoothFind = true;
                    }

                } else if ("akey.sw".equals(key.getType())) {
                    aKeyList.add(key);
                    alreadyExistTypes.add(key.getType());

                } else if ("akey.tf".equals(key.getType())) {
                    aKeyList.add(key);
                    alreadyExistTypes.add(key.getType());

                }
            }
        }

        // If the bound type is not yet in the list, a placeholder key of that type is added,
        // marked not working, with the serial from the binding ID. For "akey.bt_SN_path" this
        // gives an ABKey with path "path". A missing user or binding ID is caught and only logged.
        try {
            String bindingId = UserManager.getInstance().getUserMe().getBindingID();
            String type = "";
            if (bindingId.contains("_")) {
                String[] bindTypes = bindingId.split("_");
                type = bindTypes[0];
            }
            if (type.contains("akey.") && (!alreadyExistTypes.contains(type))) {

                AKey k = null;
                if ("akey.bt".equals(type)) {
                    k = new ABKey();

                    String[] splits = bindingId.split("_");
                    if (splits.length >= 3) {
                        k.setPath(splits[2]);
                    }
                } else if ("akey.tf".equals(type)) {
                    k = new ATKey("");
                } else if ("akey.usb".equals(type)) {
                    k = new AUKey();
                }

                if (k != null) {
                    String sn = StringUtils2.getAKeySn(bindingId);
                    k.setType(type);
                    k.setSerialNumber(sn);
                    k.setWorking(false);
                    aKeyList.add(k);
                }

            }
        } catch (Exception ex) {
            Log.w("AKeyManager", "UserManager.getInstance().getUserMe().getBindingID() error \n" + ex.getMessage());

        }

        return aKeyList;
    }

    /**
     * Test scan on its own thread for 2500 ms, collecting every reported device into abKeyList
     * without judging or binding it.
     */
    public void scanABKeyTest() {

        Log.i("BluetoothBleService", "scanABKeyTest start");
        new Thread() {
            @Override
            public void run() {
                ABKey.scanDevice(new ABKey.ScanListener() {
                    @Override
                    public void onScan(ABKey akey) {
                        addAbKey(akey);
                        Log.i("BluetoothBleService", "abkey");
                    }
                }, 2500L);
            }
        }.start();

        Log.i("BluetoothBleService", "scanABKeyTest end");
    }

    /**
     * Does nothing unless a key matches the server binding. For a bluetooth key the path is
     * blacklisted first, so the disconnect is not undone during the current scan, then it is
     * disconnected and removed; the close event is sent for any bound key.
     */
    public void closeABKey() {
        AKey key = getInstance().getAttachedBindingAKey();
        if (key == null) return;

        bindTypeIsABKeyCloseSecMode();

        if ("akey.bt".equals(key.getType())) {
            getInstance().addBlackList(key.getPath());
            ((ABKey) key).disconnectABKey(false);
            getInstance().delAKey(key.getPath());

        }
        EventBusUtils.sendEvent(new CloseABKeyEvent());

    }

    /**
     * Only when the account is bound to a bluetooth key and security mode is on: a task
     * deactivates security mode on the server, and on success UI events report the stop.
     */
    public void bindTypeIsABKeyCloseSecMode() {
        Log.i("AKeyManager", "bindTypeIsABKeyCloseSecMode");
        if (AKeyManager.getInstance().isBindABKey()) {
            if (AKeyManager.isSecurity()) {
                new DeactivateAkeyPasscodeTask(AppContext.get(),
                        result -> {
                            if (result) {
                                EventBusUtils.sendEvent(new AKeyEvent());
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sec_mode_stop));
                            }
                        }, false).exec(new Void[0]);
            }
        }
    }

    /**
     * Ignored while threadList is null, before initABKeyThreadAndHandler.
     */
    private void addThread(Thread thread) {
        synchronized (threadListLock) {
            if (threadList != null) {
                threadList.add(thread);
            }
        }

    }

    /**
     * Interrupts every recorded thread, ignoring failures, and empties the list.
     */
    private void interruptThreads() {
        synchronized (threadListLock) {
            if (threadList != null) {
                for (Thread t : threadList) {
                    try {
                        t.interrupt();
                    } catch (Exception ex) {
                    }
                }
                threadList.clear();
            }
        }

    }


    private void addAbKey(ABKey akey) {
        synchronized (abKeyListLock) {
            abKeyList.add(akey);
        }
    }


    /**
     * At startup, for accounts bound to a bluetooth key with scanning enabled, tries to reconnect
     * the bound device directly by its path and also requests a scan.
     */
    public void startABKeyBindInitThread() {
        if (isBindABKey()) { //处理abkey 开机启动防丢器
            if (AppConfigManager.getInstance().isScanABKey()) {
                AKeyManager.BindInitThread bindThread = new AKeyManager.BindInitThread();
                addThread(bindThread);
                bindThread.start();
                Log.i("AKeyManager", "check-blue-tooth-shield-start abkey bind init");
                autoScanABKey();
            }

        }
    }

    /**
     * Builds a device object from the path stored in the server binding and asks the bind-init
     * thread to bind it, so the bound device can connect without being found by a scan first.
     */
    private class BindInitThread extends Thread {

        public BindInitThread() {
            setName("ABKeyBindInitThread");
        }

        @Override
        public void run() {

            User user = UserManager.getInstance().getUserMe();
            String bindingStr = user == null ? null : user.getBindingID();

            if (bindingStr == null) {
                return;
            }
            String path = AKeyManager.parseBindingPath(bindingStr);
            // Stops when the binding ID holds no bluetooth path or only whitespace.
            if (AKeyManager.parseBindingPath(bindingStr) == null || AKeyManager.parseBindingPath(bindingStr).trim().isEmpty()) {
                return;
            }

            ABKey abKey = new ABKey();
            abKey.setType("akey.bt");
            abKey.setPath(path);
            // Signal strength is a fixed placeholder until a scan reports a real value;
            // abKeyBindedInit copies the scanned value over when it replaces the map entry.
            abKey.setRssi(-80);

            autoABKeyBindedInit(abKey);
        }
    }

    /**
     * True only when both keys exist and the given key has the same path as the working key.
     */
    public boolean judgeABKeyBinding(AKey key) {
        AKey working = getWorkingAKey();
        if (working == null) return false;
        if (key == null) return false;
        return key.getPath().equals(working.getPath());
    }

    /**
     * Shared by both HandlerThreads: 177 runs a scan and 178 a bind init. After handling, pending
     * duplicates of the same message are removed, so repeated requests queued during a long scan
     * collapse into the one just completed.
     */
    private class AKeyHandler extends Handler {

        public AKeyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 177: {

                    Log.i("AKeyManager", "check-blue-tooth-shield-receive scan message");
                    // Scan exceptions are logged, so the scan thread's looper survives and later
                    // scan messages still run.
                    try {
                        scanABKey();
                    } catch (Exception ex) {
                        Log.e("AKeyManager", "scanABKey error message is " + ex.getMessage());
                    }
                    removeMessages(177);

                    break;
                }
                case 178: {
                    Log.i("AKeyManager", "check-blue-tooth-shield-recv bind init msg");
                    AbKeyBindInfo abKeyBindInfo = (AbKeyBindInfo) msg.obj;
                    abKeyBindedInit(abKeyBindInfo.abKey);
                    removeMessages(178);
                    break;
                }
                default: {

                    Log.i("AKeyManager", "other what" + msg.what);
                    break;
                }
            }

        }
    }

    /**
     * Does not stack a second lock screen when the conflict screen or a lock activity is already
     * showing.
     */
    public void runInBackgroundStartLock(final Activity activity) {

        if ((activity instanceof UserConflictActivity) || ABKeyLockActiviy.isThisClassObject(activity) || PatternLockActivity.isThisClassObject(activity))
            return;//如果已经在lock激活的ACTIVITY，则不管

        AKeyManager.getInstance().startNowLock(activity);
    }


    /**
     * Opens the screen for switching from the bluetooth lock to another mode, passing the new mode
     * and allowing back navigation, with no transition animation.
     */
    public void startModifiedABKeyLock(int connectType, Activity activity) {
        Log.i("AKeyManager", "startModifiedABKeyLock");
        Intent intent = new Intent(activity, ModifyABKeyToOtherLockActiviy.class);
        intent.putExtra("app_lock_activity_modify_new_mode", connectType);
        intent.putExtra("app_lock_activity_is_can_back", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Opens the bluetooth lock only for accounts bound to a bluetooth key.
     */
    public void startABKeyLock(Activity activity) {
        if (AKeyManager.getInstance().isBindABKey()) {
            Log.i("AKeyManager", "startABKeyLock");
            Intent intent = new Intent(activity, ABKeyLockActiviy.class);
            activity.startActivity(intent);
        }
    }


    /**
     * After a server sync, a soft-key binding makes the soft key working, or refreshes its serial
     * when it already is; any other binding clears the working key, after which lookups fall back
     * to the default soft key.
     */
    public void syncEndLoadAkey() {

        User self = UserManager.getInstance().getUserMe();
        String bindValue = self == null ? "" : self.getBindingID();
        Log.i("AKeyManager", "syncEnd:" + bindValue);
        String keyType = StringUtils2.getAKeyTypeByName(bindValue);
        if ("akey.sw".equals(keyType)) {
            AKey workingKey = AKeyManager.getInstance().getWorkingAKey();
            if (workingKey == null
                    || (!("akey.sw".equals(workingKey.getType())))) {
                AKeyManager.getInstance().matchASKey();
            } else {
                String sn = AKey.getSNByName(bindValue);
                if (sn != null && !sn.trim().isEmpty()) {
                    AKeyManager.getInstance().getWorkingAKey().setSerialNumber(sn);
                }
            }

        } else {
            AKeyManager.getInstance().setWorkingAKey(null);
        }
        AKeyManager.getInstance().refresh();
    }


    /**
     * Background loop that first starts the bluetooth bind-init thread and then, while
     * daemonRunning stays true and a user is logged in, requests a bluetooth scan every 10 seconds
     * when bluetooth is supported.
     */
    private class DaemonThread extends Thread {

        @Override
        public void run() {
            Log.d("AKeyManager", "AKeyDaemonThread start");
            startABKeyBindInitThread();
            while (daemonRunning) {

                if (UserManager.getInstance().getUserMe() == null) continue;

                //执行扫描AKEY代码
                try {

                    if (AppConfigManager.getInstance().isSupportABKey()) {
                        Log.i("AKeyManager", "check-blue-tooth-shield- abkey daemon thread");
                        AKeyManager.getInstance().autoScanABKey();
                    }

                    Thread.sleep(10000L); //10s
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call starts a new daemon thread; stopAKeyDaemonThread stops all of them through the
     * shared flag.
     */
    public void startAKeyDaemonThread() {
        daemonRunning = true;
        (new DaemonThread()).start();
    }

    public void stopAKeyDaemonThread() {
        daemonRunning = false;
    }


    /**
     * Requests a scan only when no working key is available.
     */
    public void noWorkAKeySendScanMessage() {

        AKey workingKey = AKeyManager.getInstance().getWorkingAKey();
        if (workingKey == null) {
            Log.i("AKeyManager", "check-blue-tooth-shield-no working key");
            autoScanABKey();
        }
    }

    /**
     * On Bluetooth shutdown, security mode is stopped for bluetooth-bound accounts and the UI is
     * told via broadcast and event.
     */
    private void onBluetoothClosed() {
        Log.i("AKeyManager", "bluetoothCloseHandler");

        bindTypeIsABKeyCloseSecMode();
        Intent intent = new Intent(Constants.ABKEY_BLUETOOTH_CLOSE);
        AppContext.get().sendBroadcast(intent);
        EventBusUtils.sendEvent(new CommandText("type_abkey_bluetooth_close"));
    }

    /**
     * Opens the screen for switching from the pattern lock to another mode, passing the new mode
     * and allowing back navigation.
     */
    private void startModifyPatternLock(Activity activity, int connectType) {
        Intent intent = new Intent(activity, ModifyPatternToOtherLockActivity.class);
        intent.putExtra("app_lock_activity_modify_new_mode", connectType);
        intent.putExtra("app_lock_activity_is_can_back", true);
        activity.startActivity(intent);
    }


    /**
     * Opens the pattern lock screen with no transition animation.
     */
    private void startPatternLock(Activity activity) {
        Intent intent = new Intent(activity, PatternLockActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Lock mode 0 opens the bluetooth lock and 1 the pattern lock, matching appLockModeTransform.
     * Mode 0 reports true even when startABKeyLock opens nothing because no bluetooth key is
     * bound; other modes return false.
     */
    public boolean startNowLock(Activity activity) {
        int mode = AppConfigManager.getInstance().getLockMode();
        switch (mode) {
            case 0: {
                startABKeyLock(activity);
                return true;
            }
            case 1: {
                startPatternLock(activity);
                return true;
            }
            default:
                break;

        }

        return false;
    }

    /**
     * Same mode mapping as startNowLock, opening the matching modify screen instead.
     */
    public boolean startModifiedLock(int connect, Activity activity) {
        int mode = AppConfigManager.getInstance().getLockMode();
        Log.i("SecuritySettingActivity", "mode is " + mode);
        switch (mode) {
            case 0: {
                startModifiedABKeyLock(connect, activity);
                return true;
            }
            case 1: {
                startModifyPatternLock(activity, connect);
                return true;
            }
            default:
                break;

        }

        return false;
    }

    /**
     * Uses the activity on top of the app's stack; false when there is none.
     */
    public boolean startNowLock() {
        Activity activity = ((AKApplication) AppContext.get()).getStackTopActivity();
        return activity != null && startNowLock(activity);
    }

    /**
     * Locks only when a user is logged in and the passcode switch is off.
     */
    public void maybeStartLock() {
        User self = UserManager.getInstance().getUserMe();
        if (self == null || self.getPasscodeSwitch()) {
            Log.i("AKeyManager", "is not lock");
        } else {
            Log.i("AKeyManager", "we will lock it");
            AKeyManager.getInstance().startNowLock();
        }

    }

    /**
     * Opens pattern setup with back navigation allowed and no transition animation.
     */
    public static  void startSetPatternActivity(Activity activity) {
        Intent intent = new Intent(activity, SetPatternActivity.class);
        intent.putExtra("app_lock_activity_is_can_back", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }


    /**
     * True for any binding ID containing "akey.".
     */
    public boolean isBindAKey() {
        return isBindAKeyTypeSame(null);
    }

    /**
     * Requires a logged-in user; true when bound to any key and a non-blank security phone is set.
     */
    public boolean isBindAKeyAndSecurityPhone() {
        User cur = UserManager.getInstance().getUserMe();
        String phone = cur.getSecurityPhone();
        return isBindAKeyTypeSame(null, cur) && phone != null && !phone.trim().isEmpty();
    }


    public boolean isWorking() {
        return getWorkingAKey() != null;
    }

    /**
     * 强制解绑定
     *
     * @return 是否解绑成功
     */
    public synchronized boolean forcedUnbind() {
        String userName = getAkeyShieldName();

        boolean res = false;
        String passcode = StringUtils2.getDefaultPasscode();
        AKey wkey = getWorkingAKey();
        if (wkey != null) {
            try {
                res = getWorkingAKey().binding(3, userName, passcode, null);
            } catch (Exception e) {
                e.printStackTrace();

            }
            Log.i("AKeyManager", "AKey API: forcedUnbind " + res);
        } else {
            res = true;
            Log.i("AKeyManager", "working akey null");
        }

        return res;
    }

    /**
     * Yes runs BindAkeyTask for the key; No reports false to the listener.
     */
    public synchronized void showBindingAlertDialog(final Context context, final AKey key,
                                                    final ak.handler.ResultCallback listener) {

        final AKAlertDialog dialog = new AKAlertDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.akey_status));
        dialog.setMessage(context.getResources().getString(R.string.akey_binding_notify));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(context.getResources().getString(R.string.yes), view -> {
            dialog.dismiss();
            new BindAkeyTask(context, key, listener).exec(new Void[0]);
        });

        dialog.setNegativeButton(context.getResources().getString(R.string.no), view -> {
            dialog.dismiss();
            if (listener != null) listener.onResult(false);
        });

        dialog.show();

    }

    /**
     * Makes the given key this account's binding. A soft key first gets a serial from the user
     * name; then the binding ID is set, the passcode switch turned off, a new RSA pair stored, and
     * device binding attempted. Returns 113 on success (security mode opened), 110 if the
     * connection dropped, 112 for other failures, which also clear the working key and binding ID.
     */
    public int otherKeyBind(AKey key, Context context) throws NoWorkingAKey {

        if ("akey.sw".equals(key.getType())) {

            ((ASKey) key).generateSN(UserManager.getInstance().getUserMe().getName());
            Log.i("AKeyManager", "generateSN");
        }

        UserManager.getInstance().getUserMe().setBindingID(key.getName());
        Log.w("AKeyManager", "binding id:" + key.getName());
        UserManager.getInstance().getUserMe().setPasscodeSwitch(false);

        RsaKey rsaKey = AKeyManager.getInstance().initKey();
        if (rsaKey != null) {
            UserManager.getInstance().getUserMe().setPublicKey(rsaKey.getPublicKey());
            AKeyManager.getInstance().saveMyIdAndPrivateKey(rsaKey.getN(), rsaKey.getD());
        }
        boolean result = false;
        int code = 112;

        try {
            result = AKeyManager.getInstance().binding(key.getName(), StringUtils2.getDefaultPasscode());
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            code = 110;
        }

        if (!result) {
            AKeyManager.getInstance().setWorkingAKey(null);
            UserManager.getInstance().getUserMe().setBindingID("");
            if ("akey.sw".equals(key.getType())) {
                key.setSerialNumber("");
            }
        } else {
            AKeyManager.getInstance().openSecMode(context);
            code = 113;
        }
        return code;
    }

    /**
     * The view is shown only when the switch is not hidden by config and the build supports plain
     * mode.
     */
    public static void showSecModeSwitch(View v) {

        boolean isHide = AppConfigManager.getInstance().isSecModeSwitchHide();
        if (!isHide) {

            boolean isSupportPlainMode = AppConfigManager.getInstance().isSupportPlainMode();
            if (isSupportPlainMode) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
                Log.w("AKeyManager", "gov ver do not display it");

            }
        } else {
            v.setVisibility(View.GONE);
        }

    }

    /**
     * Picks field codes to leave out of the public-info update by connection type: type 0 skips
     * three, 1 skips two, 2 and 3 skip one each, and any other type skips none. True when the
     * update returns a result.
     */
    public static boolean updateUserAkeyRelatedInfo(int connectType) {
        List<Integer> ignore = new ArrayList<>();
        switch (connectType) {

            case 0:
                ignore.add(6);
                ignore.add(7);
                ignore.add(18);
                break;
            case 1:

                ignore.add(6);
                ignore.add(18);
                break;
            case 2:
                ignore.add(18);
                break;
            case 3:
                ignore.add(6);
                break;
            default:
                break;
        }
        return UserManager.getInstance().updateUserPublicInfo(UserManager.getInstance().getUserMe(), ignore, null) != null;
    }

    /**
     * The only mode value treated as security on.
     */
    public static boolean isSecurity() {
        return "running_switch_on".equals(AKeyManager.getInstance().getSecMode());
    }

    /**
     * When isDefult is set, a failed forced unbind stops everything with false; otherwise the
     * bluetooth key is closed. Then the bluetooth lock switch is turned off and the default soft
     * key is created if needed, made working and bound. Returns true even if that binding fails.
     */
    public boolean forceUnbindABKey(boolean isDefult) {


        if (isDefult) {
            if (!AKeyManager.getInstance().forcedUnbind()) {

                return false;
            }
        }

        if (isDefult) {
            AKeyManager.getInstance().closeABKey();
        }
        AppConfigManager.getInstance().closeABKeyLockSwitch();

        AKey key = AKeyManager.getInstance().getAKey("askey_dafault_path");
        if (key == null) {
            key = AKeyManager.getInstance().addDefaultASKey(false);
        }

        AKeyManager.getInstance().setWorkingAKey(key);

        try {
            AKeyManager.getInstance().otherKeyBind(key, AppContext.get());

        } catch (NoWorkingAKey ex) {

            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Account JID built from the configured username; used as the user name in binding IQs and
     * device operations.
     */
    public String getAkeyShieldName() {
        String userName = AppConfigManager.getInstance().getUsername();

        return StringUtils2.getJidByName(userName);
    }

    public String getOpenTheSecMode() {
        return "running_switch_on";
    }

    /**
     * Bound type from substring tests in order bluetooth, soft, TF, USB. A binding ID containing
     * "@" is reported as "akey.tf" because that test comes first; no user or no binding gives
     * null.
     */
    public String getBindedAkeyType() {
        User user = UserManager.getInstance().getUserMe();
        if (user != null) {
            String loginType = user.getBindingID();
            if (loginType == null) return null;
            if (loginType.contains("akey.bt")) {
                return "akey.bt";
            } else if (loginType.contains("akey.sw")) {
                return "akey.sw";
            } else if (loginType.contains("akey.tf") || loginType.contains("@")) {
                return "akey.tf";
            } else if (loginType.contains("akey.usb") || loginType.contains("@")) {
                return "akey.usb";
            }
        }

        return null;
    }

    /**
     * Sign-up binds the default soft key: it is created and matched if needed, made working, given
     * a serial from the username, set as the binding ID, and given a new RSA pair. A stored
     * non-empty passcode turns the passcode switch on; otherwise the switch is off and the default
     * passcode string is stored.
     */
    public void bingdingAkeyWhenSignUp() {
        User self = UserManager.getInstance().getUserMe();
        String passcode = AppConfigManager.getInstance().getPasscode();
        int appType;

        appType = (passcode != null && !(passcode.isEmpty())) ? 0 : 1;

        getInstance().checkDefaultASKey(true);
        AKey key = getInstance().getAKey("askey_dafault_path");

        getInstance().setWorkingAKey(key);

        ((ASKey) key).generateSN(AppConfigManager.getInstance().getUsername());
        self.setBindingID(key.getName());
        Log.w("AKeyManager", "binding id:" + key.getName());
        RsaKey rsaKey = AKeyManager.getInstance().initKey();
        if (rsaKey != null) {
            self.setPublicKey(rsaKey.getPublicKey());
            try {
                AKeyManager.getInstance().saveMyIdAndPrivateKey(rsaKey.getN(), rsaKey.getD());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (appType != 0) {
            self.setPasscodeSwitch(false);
            String defaultPasscode = StringUtils2.getStrByResId(R.string.default_passcode);
            AppConfigManager.getInstance().setPasscode(defaultPasscode);
        } else {
            self.setPasscodeSwitch(true);
        }

        // The user is updated in memory only, then the key is marked attached so getAKeyStatus
        // reports it.
        UserManager.getInstance().updateUserMeInRam(self);

        key.setStatus("attached");
    }

    /**
     * Maps server lock types to local modes: bluetooth 0, pattern 1, touch ID 2, closed 3; any
     * other or null type gives 3.
     */
    public static int appLockModeTransform(Akeychat.AppLockType type) {

        int lockMode = 3;

        if (AppLockType.ABKEY_LOCK  == type) {

            lockMode = 0;

        } else if (AppLockType.PATTERN_LOCK == type) {

            lockMode = 1;

        } else if (AppLockType.TOUCH_ID_LOCK == type) {
            lockMode = 2;
        } else if(AppLockType.CLOSE_LOCK == type){
            lockMode = 3;
        }
        return lockMode;

    }

    /**
     * Inverse mapping; any value outside 0–3 becomes the closed lock.
     */
    public static Akeychat.AppLockType appLockModeTransform(int lockMode) {

        if (lockMode == 0) {
            return AppLockType.ABKEY_LOCK;
        }

        else if (lockMode == 1) {
            return AppLockType.PATTERN_LOCK;
        }

        else if (lockMode == 2) {
            return AppLockType.TOUCH_ID_LOCK;
        }
        else if( lockMode == 3){
           return   AppLockType.CLOSE_LOCK;
        }
        else
            return AppLockType.CLOSE_LOCK;

    }

    /**
     * 开启或关闭安全密码，结果为提示文字
     */
    public Observable<String> openOrClosePasscode(IBaseActivity activity, boolean open, String passcode) {
        // The progress dialog appears synchronously before the Observable is returned and is not
        // dismissed here; the network work runs when subscribed, on whatever scheduler the caller
        // picks. It emits one message string and completes.
        String waitingText = open ? activity.getString(R.string.waiting_open_passcode)
                : activity.getString(R.string.waiting_close_passcode);
        activity.showPGDialog(activity.getString(R.string.akey_status), waitingText, false);
        return Observable.create(emitter -> {
            AKey workingKey = getInstance().getWorkingAKey();
            String keyName = workingKey.getName();
            User self = UserManager.getInstance().getUserMe();
            String result;
            if (open) {
                // Opening stores the MD5 of the new passcode; on success the in-memory user's
                // switch is turned on.
                if (getInstance().updateAskey(keyName, Md5Util.MD5Encode(passcode), workingKey.getType(), "")) {
                    if (self != null) {
                        self.setPasscodeSwitch(true);
                        UserManager.getInstance().setUserMe(self);
                    }
                    result = activity.getString(R.string.open_passcode_succ);
                } else {
                    result = activity.getString(R.string.open_passcode_fail_failedconnection);
                }
            } else {
                // Closing first verifies the MD5 of the entered passcode: -1 reports a connection
                // failure, 1 a wrong passcode, and 0 resets the server record to the default
                // passcode with option "off". Any other code, such as -2, reports a timeout.
                int checkResult = getInstance().checkPasscode(Md5Util.MD5Encode(passcode));
                if (checkResult == -1) {
                    result = activity.getString(R.string.open_passcode_fail_failedconnection);
                } else if (checkResult == 1) {
                    result = activity.getString(R.string.close_passcode_fail);
                } else if (checkResult == 0) {
                    String defaultPasscode = StringUtils2.getDefaultPasscode();
                    if (getInstance().updateAskey(keyName, defaultPasscode, workingKey.getType(), "off")) {
                        if (self != null) {
                            self.setPasscodeSwitch(false);
                            UserManager.getInstance().setUserMe(self);
                        }
                        result = activity.getString(R.string.close_passcode_succ);
                    } else {
                        result = activity.getString(R.string.close_passcode_network_err);
                    }
                } else {
                    result = activity.getString(R.string.sec_mode_open_timeout);
                }
            }
            emitter.onNext(result);
            emitter.onComplete();
        });
    }

    /**
     * 校验安全密码：1 密码错误，2 查询失败，3 校验通过并开启安全模式
     */
    public void verifySecurityCode(IBaseActivity activity, String type, String passcode, ResultCallback callback) {
        // The progress dialog is shown only in builds that support plain mode; its text depends on
        // whether security mode is being opened or the passcode verified.
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            String message = null;
            if ("akey.passcode.secmode_2".equals(type)) {
                message = activity.getString(R.string.waiting_open_secmode);
            } else if ("akey.passcode.secmode".equals(type) || "akey.passcode.binding".equals(type)) {
                message = activity.getString(R.string.waiting_verify_passcode);
            }
            activity.showPGDialog(activity.getString(R.string.akey_status), message);
        }
        // The server query runs on the IO scheduler, and a matching passcode switches security
        // mode on from there; the result code reaches the callback on the main thread after the
        // dialog is dismissed.
        Observable.just(1).map(integer -> {
            try {
                String md5Passcode = Md5Util.MD5Encode(passcode);
                OfAskeyDataResponse response = getInstance().queryAskey();
                if (response == null) {
                    return 2;
                }
                // A reply without key data counts as a wrong passcode (1), not a query failure.
                if (!(response.hasAskeyData() && response.getAskeyData().getPasscode().equals(md5Passcode))) {
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
            setSecMode(activity.getContext(), "running_switch_on");
            return 3;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        activity.dismissPGDialog();
                        if (callback != null) {
                            callback.onResult(integer);
                        }
                    }
                });
    }
}
