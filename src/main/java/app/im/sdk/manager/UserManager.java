/*
 * Keeps the signed-in account, its contacts, cached strangers, an organization tree and
 * per-contact presence resources in memory, backs the first three with SQLite tables, and wraps
 * the custom IQ requests that read or change user data on the server. There is one process-wide
 * instance. Server replies go through the generate and inflate methods into cached User objects
 * and are then written to the database, many writes being queued on the background worker. Startup
 * is expected to run initDbhelper, then initLocalFriends (own profile, contacts, assistant) and
 * initLocalStrangers. destroy() tears the caches down again.
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.BareJidEvent;
import ak.event.StickBotEvent;
import ak.event.ToastEvent;
import ak.event.UserHolder;
import ak.handler.Job;
import ak.handler.ReOperationWorker;
import ak.handler.StrangerSaveHandler;
import app.AppContext;
import app.R;
import ak.im.listener.ContactSelectionListener;
import ak.im.listener.ErrorCodeListener;
import app.im.module.AKStrException;
import app.im.module.ContactEntry;
import app.im.module.Department;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.MessageCache;
import app.im.module.Notice;
import app.im.module.PublicUserPage;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.OrgNodeComparator;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.network.UserInfoApi;
import app.smack.AddFriendIQ;
import app.smack.ContactInfo;
import app.smack.ErrorTextUtils;
import app.smack.FriendKeyBundleIQ;
import app.smack.JidPair;
import app.smack.PublicUserDepartmentIQ;
import app.smack.PublicUserIQ;
import app.smack.UserBasicIQ;
import app.smack.UserExPropertiesIQ;
import app.smack.UserPropertiesIQ;
import app.smack.UserPublicInfoIQ;
import app.smack.AkeyIdSearchIQ;
import app.smack.UsersBasicInfoIQ;
import app.util.StringUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.PresenceEventListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Retrofit;

/**
 * The unchecked warning covers the raw ArrayList casts in batchSaveStrangerWithoutWorker, where a
 * List of unknown element type is treated as a list of User or of GroupUser.
 */
@SuppressWarnings({ "unchecked", "deprecation" })
public class UserManager {


    // Column order is part of the contract: initPhoneContacts reads the number with getString(1)
    // and the name with getString(0), so reordering this array swaps them.
    private static final String[] PHONE_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    /**
     * UserManager 的后台工作线程
     */
    private ReOperationWorker worker = null;

    /**
     * 当前用户自己的用户信息
     */
    private User userMe = null;

    // Built once by getPrivateCloud from the username configured at that moment. It is not cleared
    // by destroy() or rebuilt when the configured username changes.
    private User privateCloud = null;

    /**
     * 存储用户自己的通讯录
     */
    private ConcurrentHashMap<String, User> friendsMap = null;

    // Set and cleared only through the two methods below. It is independent of selectedObjects,
    // which backs the other selection API further down.
    private List<User> selectedUsers = null;

    public void clearSelectedUsers() {
        this.selectedUsers = null;
    }

    // The caller's list is stored by reference, so later changes the caller makes to that list
    // show up in getSelectedUsers.
    public void setSelectedUsers(List<User> selectedUsers) {
        this.selectedUsers = new ArrayList<>();
        this.selectedUsers = selectedUsers;
    }

    /**
     * 用户保存陌生人用户信息
     */
    private SparseArray<User> strangerCache = null;

    /**
     * 临时存放User对象
     */
    private SparseArray<User> tempUsers = new SparseArray<>();

    /**
     * 存放用户通讯录信息(key:电话号码,value：联系人名称)
     */
    private Map<String, String> phoneContacts = null;

    // Looked up by the hashCode of the username, the same keying scheme as the stranger cache, so
    // any writer must hash the bare username and not the JID.
    private SparseArray<User> unsubscribeCache = null;

    /**
     * 数据库帮助类
     */
    private static DataBaseHelper dbHelper = null;


    // Guards addPresenceListener against registering a second listener. Nothing in this class sets
    // it back to false.
    private boolean presenceListenerAdded;

    // Created on first use by addStgIntoCheckMap. It collects the placeholder strangers that
    // getOneStrangerByName makes on a cache miss, keyed by username.
    private Map<String, User> checkUsers;

    // 获取类的实例化对象

    private static class InstanceHolder {
        /**
         * The holder class is initialised by the JVM on first access from getInstance, which gives
         * lazy creation without explicit locking.
         */
        static final UserManager INSTANCE = new UserManager();
    }

    /*********************************************
     * Functions
     *********************************************/
    /**
     * 私有构造函数
     */
    private UserManager() {
        // strangerCache and orgNodes are left null here on purpose. getStrangerCache and
        // addUserToOrgTree build them on first use.
        friendsMap = new ConcurrentHashMap<>();
        phoneContacts = new HashMap<>();
        unsubscribeCache = new SparseArray<>();
        worker = new ReOperationWorker();
        // The string is the label handed to the worker. The same call is repeated in
        // initLocalFriends when the worker has to be rebuilt after destroy().
        worker.initilize("UserManager WORK!");
    }

    /**
     * 获得实例
     */
    public static UserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 获取用户的所有好友（联系人）
     */
    public ConcurrentHashMap<String, User> getmFriendsMap() {
        // Returns the live map rather than a copy, so callers that put or remove entries change
        // the registry that every other method here reads.
        return friendsMap;
    }

    /**
     * 获取AKChat好友总数
     */
    public int getFriendCount() {
        // Counts every entry in the map, including the customer-service assistant that
        // initLocalFriends adds; getContactCount returns the same number.
        return friendsMap == null ? 0 : friendsMap.size();
    }

    /**
     * 获取电话通讯录
     */
    public Map<String, String> getPhoneContacters() {
        return phoneContacts;
    }

    public List<User> getSelectedUsers() {
        return selectedUsers;
    }

    //--------------------------------------------------------------------- user me
    /**
     * 获取当前 账号的用户信息
     */
    public User getUserMe() {
        // Resolution order: cached object, then the my_info row for the configured username, then
        // a bare User holding only name and JID. It returns null only when the username is empty
        // and no row exists. Once the bare placeholder is cached, the null checks stop firing and
        // the database is not consulted again; checkUserMe reloads only when the JID differs.
        if (userMe == null) {
            AppLogger.w("UserManager", "userme is null,get from db");
            userMe = getLocalUserMe(AppConfigManager.getInstance().getUsername());
        }
        if (userMe == null) {
            String username = AppConfigManager.getInstance().getUsername();
            if (!StringUtils2.isEmptyString(username)) {
                userMe = new User();
                userMe.setName(username);
                userMe.setJID(StringUtils2.getJidByName(username));
            }
        }
        return userMe;
    }

    public User getCurrentUserMeObject() {
        return userMe;
    }

    // Compares the local part with the configured username. With username "u1", "u1@host" gives
    // true, while "u1_x@host" and an empty string give false. A JID containing '_' is rejected
    // before comparison. Any exception, such as a null configured username, is swallowed and
    // reported as false.
    public boolean isUserMebyJID(String jid) {
        try {
            if (TextUtils.isEmpty(jid)) {
                return false;
            }
            String split = jid;
            if (split.contains("_")) {
                return false;
            }
            split = split.split("@")[0];
            if (AppConfigManager.getInstance().getUsername().equals(split)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * 从本地数据库中取出自己的user
     */
    public User getLocalUserMe(String meUserName) {
        if (getDbHelper() == null) {
            AppLogger.w("UserManager", "db helper is null");
            return userMe;
        }
        // The mapper mutates the cached userMe instead of building a fresh object, so every column
        // read here overwrites the in-memory profile of the current account.
        User queryForObject = queryForObject((r, index) -> {
            User u = userMe;
            if (u == null) {
                u = new User();
                u.setName(meUserName);
                u.setJID(StringUtils2.getJidByName(meUserName));
                AppLogger.i("UserManager", "new user me obj in get-local-user-me:" + u.hashCode());
            }
            u.setName(meUserName);
            u.setVersionCode(r.getLong(r.getColumnIndex("my_info_ver_code")));
            u.setJID(StringUtils2.getJidByName(meUserName));
            u.loadNicknameAndNamePY(
                    r.getString(r.getColumnIndex("my_info_nickname")),
                    r.getString(r.getColumnIndex("my_info_namepy")),
                    r.getString(r.getColumnIndex("my_info_sortletters")),
                    r.getString(r.getColumnIndex("my_info_namecode")),
                    r.getString(r.getColumnIndex("my_info_namefirstchar")),
                    "");

            u.setGender(r.getString(r.getColumnIndex("my_info_gender")));
            u.setRemark(r.getString(r.getColumnIndex("my_info_remark")));
            u.setRegion(r.getString(r.getColumnIndex("my_info_location")));
            // The thumbnail, avatar, phone-switch and screenshot columns only overwrite when
            // non-null, so a missing value keeps what memory already had. The other columns
            // overwrite even with null.
            if (r.getString(r.getColumnIndex("my_info_thumbnail_url")) != null)
                u.setHeadImgThumb(r.getString(r.getColumnIndex("my_info_thumbnail_url")));
            if (r.getString(r.getColumnIndex("my_info_avatar_url")) != null)
                u.setHeadImgOrignal(r.getString(r.getColumnIndex("my_info_avatar_url")));
            u.setBindingID(r.getString(r.getColumnIndex("my_info_bindingid")));
            u.setPublicKey(r.getString(r.getColumnIndex("my_info_publickey")));
            u.setmPlatform(r.getString(r.getColumnIndex("my_info_platform")));
            u.setAppVer(r.getString(r.getColumnIndex("my_info_app_ver")));
            if (r.getString(r.getColumnIndex("my_info_show_phone_switch")) != null)
                u.setShowPhoneNumber(r.getString(r.getColumnIndex("my_info_show_phone_switch")));
            u.setAkeyId(r.getString(r.getColumnIndex("my_info_akey_id")));
            // The passcode flag is stored as text (setUserMe writes "" + boolean) and turned back
            // into a switch value by getDBSwicth.
            u.setPasscodeSwitch(StringUtils2.getDBSwicth(r.getString(r.getColumnIndex("my_info_passcode"))));
            if (r.getString(r.getColumnIndex("my_info_screenshot_punish")) != null)
                u.setScreenShotPunish(Boolean.parseBoolean(r.getString(r.getColumnIndex("my_info_screenshot_punish"))));
            u.setmDepartment(r.getLong(r.getColumnIndex("my_info_department")));
            u.setmGroup(r.getString(r.getColumnIndex("my_info_group")));
            u.setmSortNumber(r.getFloat(r.getColumnIndex("my_info_sort_number")));
            u.setDuty(r.getString(r.getColumnIndex("duty")));
            u.setLabel(r.getString(r.getColumnIndex("label")));
            // formatLabels is called after setLabel so that the parsed label list matches the raw
            // label string just read.
            u.formatLabels();
            return u;
        }, "select * from my_info where my_info_name=?", new String[]{meUserName});
        // The security phone does not come from my_info. It is taken from PrivateInfoManager and
        // applied on top of the mapped row.
        String securityPhone = PrivateInfoManager.getInstance().getSecurityPhone();
        if (securityPhone != null && queryForObject != null) {
            queryForObject.setSecurityPhone(securityPhone);
        }

        return queryForObject;
    }

    /**
     * 仅仅只在内存中更新
     * 仅仅只有个人信息层面的更新可以可以使用此方法
     */
    public void updateUserMeInRam(User usr) {
        // The first call adopts the given object as userMe. Later calls merge into the existing
        // instance so that references held elsewhere stay valid. The merge is refused when the
        // cached version code is higher, and nothing is written to the database.
        if (userMe == null) {
            userMe = usr;
        } else if (usr != null) {
            AppLogger.w("UserManager", "update user me in ram,old user hash:" + userMe.hashCode() + ",new user hash:" + usr.hashCode());
            updateOldUserByNewUser(userMe, usr);
        }
    }

    /**
     * 更新user me 数据信息
     */
    public void setUserMe(User user) {
        // A user without a nickname or JID is rejected before memory or the database are touched,
        // so a half-filled profile never reaches my_info.
        if (user == null || user.userNickNameIsempty() || user.getJID() == null) {
            AppLogger.w("UserManager", "Invalid user, can not put into local db");
            return;
        }
        if (userMe == null) {
            userMe = user;
        } else {
            // The row below is built from the argument, not from userMe, whichever way the merge
            // went.
            updateOldUserByNewUser(userMe, user);// update user memory params
        }
        ContentValues values = new ContentValues();
        if (user.getName() != null) values.put("my_info_name", user.getName());
        // A negative version code is left out of the row, so an insert leaves the column to the
        // table default and an update keeps the stored value.
        if (user.getVersionCode() >= 0) values.put("my_info_ver_code", user.getVersionCode());
        if (user.getNickName() != null) values.put("my_info_nickname", user.getNickName());
        if (user.getGender() != null) values.put("my_info_gender", user.getGender());
        if (user.getRemark() != null) values.put("my_info_remark", user.getRemark());
        if (user.getRegion() != null) values.put("my_info_location", user.getRegion());
        if (user.getHeadImgThumb() != null) values.put("my_info_thumbnail_url", user.getHeadImgThumb());
        if (user.getHeadImgOrignal() != null) values.put("my_info_avatar_url", user.getHeadImgOrignal());
        if (user.getBindingID() != null) values.put("my_info_bindingid", user.getBindingID());
        if (user.getPublicKey() != null) values.put("my_info_publickey", user.getPublicKey());
        // The platform column is always written as "Android", whatever the User object says.
        values.put("my_info_platform", "Android");
        if (user.getAppVer() != null) values.put("my_info_app_ver", user.getAppVer());
        // Booleans are stored as the strings "true" or "false" through concatenation. Readers turn
        // them back with Boolean.parseBoolean or StringUtils2.getDBSwicth.
        values.put("my_info_show_phone_switch", "" + user.isShowPhoneNumber());
        if (user.getAkeyId() != null) values.put("my_info_akey_id", user.getAkeyId());
        values.put("my_info_passcode", "" + user.getPasscodeSwitch());
        values.put("my_info_screenshot_punish", "" + user.isScreenShotPunish());
        // getmMemberLevel() is dereferenced without a check, so the user must carry a member level
        // before this method is called.
        values.put("my_info_member_level", user.getmMemberLevel().toString());
        values.put("my_info_expired_time", user.getmExpiredTime());
        values.put("my_info_department", user.getmDepartment());
        values.put("my_info_group", user.getmGroup());
        values.put("my_info_sort_number", user.getmSortNumber());
        values.put("duty", user.getDuty());
        values.put("label", user.getLabel());
        if (user.getNamepy() != null) values.put("my_info_namepy", user.getNamepy());
        if (user.getNameFirstChar() != null) values.put("my_info_namefirstchar", user.getNameFirstChar());
        if (user.getSortLetters() != null) values.put("my_info_sortletters", user.getSortLetters());
        if (user.getNamecode() != null) values.put("my_info_namecode", user.getNamecode());
        // An explicit existence check chooses between update and insert, keyed by my_info_name.
        // One row per account name is kept this way.
        if (myInfoExists(user.getName())) {
            AppLogger.d("UserManager", "my info update");
            updateRow("my_info", values, "my_info_name=?", new String[]{user.getName()});
        } else {
            AppLogger.d("UserManager", "my info insert");
            insert("my_info", values);
        }
    }

    //--------------------------------------------------------------------coustomer service

    /**
     * 从本地数据库中取出客服user
     */
    private User getCustomerServiceUser() {
        // The assistant row is looked up by the fixed name "customerservice" and mapped into a
        // User whose JID is built from that name and the configured XMPP domain, not read from the
        // table.
        if (getDbHelper() == null) {
            AppLogger.w("UserManager", "db helper is null");
            return null;
        }
        String sql = "select * from akey_assistant where akey_assistant_name=?";
        return queryForObject((r, index) -> {
            User u = new User();
            u.setName(r.getString(r.getColumnIndex("akey_assistant_name")));
            u.setJID("customerservice@" + AppConfigManager.getInstance().getServer().getXmppDomain());
            u.setGender(r.getString(r.getColumnIndex("akey_assistant_gender")));
            // The fixed pinyin, sort-letter and name-code values replace any computed ones, so the
            // assistant's sort fields do not follow its nickname.
            u.loadNicknameAndNamePY(
                    r.getString(r.getColumnIndex("akey_assistant_nickname")),
                    "@",        // namepy
                    "@",        // sortletters
                    "1",        // namecode
                    "@",        // namefirstchar
                    null
            );
            u.setRemark(r.getString(r.getColumnIndex("akey_assistant_remark")));
            u.setRegion(r.getString(r.getColumnIndex("akey_assistant_location")));
            u.setHeadImgOrignal(r.getString(r.getColumnIndex("akey_assistant_avatar_url")));
            u.setHeadImgThumb(r.getString(r.getColumnIndex("akey_assistant_thumbnail_url")));
            //用户版本号获取
            u.setVersionCode(r.getLong(r.getColumnIndex("akey_assistant_ver_code")));
            u.setStick(r.getLong(r.getColumnIndex("stick")));
            // Department 0 makes addUserToOrgTree mark the node with status "0" and skip
            // ancestors, so the assistant never sits under a real department.
            u.setmDepartment(0);
            // -Float.MAX_VALUE is the lowest finite float. Adding 1 is lost to float rounding, so
            // the stored value equals -Float.MAX_VALUE. generateAKAssistantInfoSyncResponse sets
            // the same value.
            u.setmSortNumber(-Float.MAX_VALUE + 1L);
            return u;
        }, sql, new String[]{"customerservice"});
    }

    //--------------------------------------------------------------------friends & contacters
    /**
     * 检查用户是否是当前用户的好友
     */
    public boolean contactersContainsKey(String jidOrUserName) {
        // Full JIDs are reduced to the key used by friendsMap, so "u1@domain" and "u1" both look
        // up "u1". A null argument or a destroyed map gives false.
        if (jidOrUserName == null || friendsMap == null) {
            return false;
        }
        if (jidOrUserName.contains("@")) {
            jidOrUserName = getUserNameByJid(jidOrUserName);
        }
        return friendsMap.get(jidOrUserName) != null;
    }

    /**
     * 判断用户是否为当前用户的好友,若是，则返回该用户，否则返回null
     */
    public User getUserIncontacters(String userNameOrJid) {
        // Accepts either a username or a JID. When the map has been destroyed, it is recreated
        // empty and null is returned, so a later addOneUserIntoContacters call can succeed.
        if (StringUtils2.empty(userNameOrJid)) {
            AppLogger.e("UserManager", "jid is empty.");
            return null;
        }
        User user = null;
        if (friendsMap != null) {
            if (userNameOrJid.contains("@")) {
                userNameOrJid = getUserNameByJid(userNameOrJid);
            }
            if (userNameOrJid == null) {
                AppLogger.e("UserManager", "user name is null.");
                return null;
            }
            user = friendsMap.get(userNameOrJid);
        } else {
            AppLogger.e("UserManager", "mFriendsMap is null.");
            friendsMap = new ConcurrentHashMap<>();
        }
        return user;
    }

    /**
     * 从通讯录中删号好友
     */
    public void removeUserFromRAM(String jid) {
        // The org-tree node is removed even when friendsMap is null. The unsent draft is keyed by
        // the full JID, while the contact map is keyed by username, so both forms are needed here.
        if (jid == null)
            return;
        String userName = getUserNameByJid(jid);
        removeOrgNode(userName);
        if (friendsMap == null)
            return;
        Map<String, CharSequence> tempSaveMapList = MessageCache.getInstance().getTempSaveMapList();
        if (tempSaveMapList != null)
            tempSaveMapList.remove(jid);
        friendsMap.remove(userName);
    }

    /**
     * 检测是否为退订者列表
     */
    public User getUserIn_unsubscribe_contacters_cahe(String jid) {
        // Strips the domain and looks up the username's hashCode in the unsubscribe cache; a null
        // JID throws NullPointerException inside getUserNameByJid.
        String name = getUserNameByJid(jid);
        return unsubscribeCache.get(name.hashCode());
    }

    //--------------------------------------------------------------------friendsinfo DAO
    private boolean contactExists(String userName) {
        // The four existence helpers below decide insert versus update for their tables. They
        // dereference getDbHelper() directly, so they throw if no helper can be obtained.
        return getDbHelper().isExistsByField("contacts", "contact_name", userName);
    }

    private boolean assistantExists(String userName) {
        return getDbHelper().isExistsByField("akey_assistant", "akey_assistant_name", userName);
    }

    private boolean myInfoExists(String userName) {
        return getDbHelper().isExistsByField("my_info", "my_info_name", userName);
    }

    private boolean strangerExists(String userName) {
        return getDbHelper().isExistsByField("strangers", "stg_name", userName);
    }

    // Deletes the contact row synchronously on the calling thread, unlike batchDeleteLocalUsers,
    // which queues the work.
    public void delUserLocal(String name) {
        deleteByField("contacts", "contact_name", name);
    }

    /**
     * 批量删除用户
     */
    public void batchDeleteLocalUsers(final List<String> names) {
        // The static dbHelper field is checked when the job runs, not when it is queued, so a
        // destroy() in between turns the job into a logged no-op.
        addUserManagerWork(() -> {
            if (dbHelper != null && names != null) {
                getDbHelper().deleteByField("contacts", "contact_name", names);
            } else {
                AppLogger.w("UserManager", "some var is null,del-local-usrs-failed");
            }
        });
    }

    private List<User> loadContactsFromDb() {
        String sql = "SELECT * FROM contacts";
        // Each row of the contacts table is turned into a fresh User by cursorToContact. The
        // result is null when no database helper exists.
        return queryForList((r, index) -> cursorToContact(r), sql);
    }

    // Contact rows do not store a JID. It is rebuilt from the name and the current XMPP domain, so
    // a domain change re-targets every cached contact on the next load.
    private User cursorToContact(Cursor cursor) {
        User user = new User();
        user.setName(cursor.getString(cursor.getColumnIndex("contact_name")));
        user.setJID(user.getName() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        user.setVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));
        user.loadNicknameAndNamePY(
                cursor.getString(cursor.getColumnIndex("contact_nickname")),
                cursor.getString(cursor.getColumnIndex("contact_namepy")),
                cursor.getString(cursor.getColumnIndex("contact_sortletters")),
                cursor.getString(cursor.getColumnIndex("contact_namecode")),
                cursor.getString(cursor.getColumnIndex("contact_namefirstchar")),
                cursor.getString(cursor.getColumnIndex("alias")));

        user.setGender(cursor.getString(cursor.getColumnIndex("contact_gender")));
        user.setRemark(cursor.getString(cursor.getColumnIndex("contact_remark")));
        user.setRegion(cursor.getString(cursor.getColumnIndex("contact_location")));
        // Avatar URLs and akey_id only replace the User's value when the column is non-null. Every
        // other column is assigned as read, nulls included.
        if (cursor.getString(cursor.getColumnIndex("thumbnail_url")) != null)
            user.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        if (cursor.getString(cursor.getColumnIndex("original_avatar_url")) != null)
            user.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("original_avatar_url")));
        user.setBindingID(cursor.getString(cursor.getColumnIndex("contact_bindingid")));
        user.setPublicKey(cursor.getString(cursor.getColumnIndex("contact_publickey")));
        user.setmPlatform(cursor.getString(cursor.getColumnIndex("platform")));
        user.setAppVer(cursor.getString(cursor.getColumnIndex("app_ver")));
        user.setShowPhoneNumber(cursor.getString(cursor.getColumnIndex("show_phone_switch")));
        if (cursor.getString(cursor.getColumnIndex("akey_id")) != null)
            user.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
        user.setPasscodeSwitch(StringUtils2.getDBSwicth(cursor.getString(cursor.getColumnIndex("passcode_switch"))));
        user.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("screen_shot_punish"))));
        user.setmDepartment(cursor.getLong(cursor.getColumnIndex("department")));
        //置顶时间
        user.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        user.setmGroup(cursor.getString(cursor.getColumnIndex("contact_group")));
        user.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("contact_sort_number")));

        // pub_key holds a serialized E2EKeysPublicBundle protobuf. A null blob only logs a
        // warning, and a parse failure is printed and swallowed. In both cases the user keeps no
        // key bundle.
        byte[] key = cursor.getBlob(cursor.getColumnIndex("pub_key"));
        try {
            if (key == null) {
                AppLogger.w("UserManager", "illegal pub-key,need check code:" + user.getName());
            } else {
                Akeychat.E2EKeysPublicBundle publicBundle = Akeychat.E2EKeysPublicBundle.parseFrom(key);
                user.setmPubKeyBundle(publicBundle);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        user.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
        String label = cursor.getString(cursor.getColumnIndex("label"));
        // Labels are applied and parsed only when non-empty, so an empty column leaves the User's
        // label state as created.
        if (!TextUtils.isEmpty(label)) {
            user.setLabel(label);
            user.formatLabels();
        }
        user.setPushStatus(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("push_status"))));
        return user;
    }

    // insert, updateRow, updateContactInDb and batchSaveStrangerWithoutWorker test this static
    // field directly. Until it is set here or fetched lazily by getDbHelper, they return -1 or do
    // nothing.
    public void initDbhelper(DataBaseHelper db) {
        dbHelper = db;
    }

    // Hands the job to the background worker. It throws NullPointerException when destroy() has
    // nulled the worker and initLocalFriends has not rebuilt it.
    public void addUserManagerWork(Job job) {
        worker.addHandler(job);
    }

    /**
     * jid -> username
     */

    public String getUserNameByJid(String jidOrUserName) {
        // Returns everything before the first '@': "u1@domain/res" gives "u1", and a plain name is
        // returned unchanged. A null argument throws.
        String targetUserName = jidOrUserName;
        targetUserName = targetUserName.split("@")[0];
        return targetUserName;
    }

    /**
     * 从服务器获取用户信息，然后更新到本地
     */
    public int loadAndUpdateContacter(String userNames) {
        // Blocks on a server round trip. It returns 0 when the server reply contains this user,
        // which is then put into friendsMap and queued for the contacts table, and -1 for no
        // connection, a failed request or a reply without that name.
        String user = StringUtils2.getUserNameByJid(userNames);
        HashMap<String, User> userMaps = getStrangerFromServer(user);
        if (userMaps == null) {
            return -1;
        }
        User newUser = userMaps.get(user);
        if (newUser != null) {
            addOneUserIntoContacters(newUser);
            saveOrUpdateUserInfoInDBWithWorker(newUser);
            return 0;
        }
        return -1;
    }

    //--------------------------------------------------------------------Load Contactas
    public void initLocalFriends() {
        // Order matters. The worker is rebuilt first because later writes are queued on it.
        // checkUserMe loads the own profile so the self-skip has a name to compare. Contacts are
        // loaded next, and the assistant is added last, replacing any contact row of the same
        // name.
        if (worker == null) {
            worker = new ReOperationWorker();
            worker.initilize("UserManager WORK!");
        }

        if (friendsMap != null)
            friendsMap.clear();
        else
            friendsMap = new ConcurrentHashMap<>();
        // get userMe info from local
        checkUserMe();
        // and also init  contacters
        List<User> friends = loadContactsFromDb();
        // Each loaded contact also enters the org tree through addOneUserIntoContacters. A row for
        // the signed-in account itself is skipped.
        for (User u : friends) {
            String username = AppConfigManager.getInstance().getUsername();
            if (username.equals(u.getName()))
                continue;
            addOneUserIntoContacters(u);
        }
        //add coustomer service into contacters.localload
        User assistant = getCustomerServiceUser();
        if (assistant != null) {
            addOneUserIntoContacters(assistant);
        }
    }

    // The own-account entry is shown under the cloud nickname from resources. Org name and group
    // are nulled so it is not grouped under a department.
    public User getPrivateCloud() {
        if (null == privateCloud) {
            privateCloud = new User();
            privateCloud.setName(AppConfigManager.getInstance().getUsername());
            privateCloud.setJID(StringUtils2.getJidByName(privateCloud.getName()));
            privateCloud.setNickName(AppContext.get().getResources().getString(R.string.ak_cloud));
            privateCloud.setmOrgName(null);
            privateCloud.setmGroup(null);
        }
        return privateCloud;
    }

    /**
     * 初始化陌生人信息
     */
    public void initLocalStrangers() {
        // The first call loads every stranger row into the cache through getStrangerCache. Later
        // calls find the cache built and do nothing.
        getStrangerCache();
    }

    /**
     * 初始化电话通讯录用户
     */
    public void initPhoneContacts() {
        // Rebuilds the number-to-name map from the device contacts. Numbers lose dashes, spaces
        // and any "+86", so "+86 130-1234-5678" is stored as "13012345678". When two rows share a
        // normalized number, the later row's name wins.
        AppLogger.d("UserManager", "init phone  start on " + TimeUtils.getCurDateStr());
        if (phoneContacts != null)
            phoneContacts.clear();
        else
            phoneContacts = new HashMap<>();
        synchronized (phoneContacts) {
            ContentResolver cr = AppContext.get().getContentResolver();
            Cursor pCur = null;
            try {
                // A query failure, such as missing contacts permission, is printed and swallowed,
                // leaving the map empty.
                pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pCur != null) {
                while (pCur.moveToNext()) {
                    String phoneNum = pCur.getString(1);
                    if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(phoneNum.trim())) {
                        continue;
                    }
                    String nickName = pCur.getString(0);
                    if (phoneNum.contains("-")) {
                        phoneNum = phoneNum.replace("-", "");
                    }
                    if (phoneNum.contains(" ")) {
                        phoneNum = phoneNum.replace(" ", "");
                    }
                    // replace removes "+86" wherever it appears in the number, not only as a
                    // prefix.
                    if (phoneNum.contains("+86")) {
                        phoneNum = phoneNum.replace("+86", "");
                    }
                    phoneContacts.put(phoneNum, nickName);
                }
                pCur.close();
            }
            AppLogger.i("UserManager", "init phone  end on " + TimeUtils.getCurDateStr());
        }
    }

    /**
     * 获取好友列表（不含自己）
     */
    public List<User> getFriendList() {
        // Throws when the map is null, which happens after destroy(). The own account is filtered
        // with isUserMebyJID, while the customer-service assistant is kept.
        if (this.friendsMap == null) {
            throw new RuntimeException("mFriendsMap is null");
        }
        List<User> friends = new ArrayList<>();
        Map<String, User> sFriendsMap = this.friendsMap;
        Set<String> keys = sFriendsMap.keySet();
        for (String key : keys) {
            User u = sFriendsMap.get(key);
            if (u != null && !UserManager.getInstance().isUserMebyJID(u.getJID())) {
                friends.add(u);
            }
        }
        return friends;
    }

    // Same count as getFriendCount, read through the key set.
    public int getContactCount() {
        if (friendsMap == null) {
            return 0;
        }
        return friendsMap.keySet().size();
    }

    /**
     * 获取除小秘书外的好友列表
     */
    public List<User> getFriendListExceptAKAssistant() {
        // Throws when the map is null. Otherwise it returns every contact except the one
        // AkeyChatUtils.isAKeyAssistant recognises by name.
        if (this.friendsMap == null) {
            throw new RuntimeException("mFriendsMap is null");
        }
        List<User> friends = new ArrayList<>();
        List<String> listSigns = new ArrayList<>();
        Map<String, User> contacters = this.friendsMap;
        for (String key : contacters.keySet()) {
            User u = contacters.get(key);
            if (AkeyChatUtils.isAKeyAssistant(u.getName()) || listSigns.contains(u.getJID())) {
                continue;
            }
            friends.add(u);
        }
        return friends;
    }

    /**
     * 从好友列表中获取用户
     */
    public User getContacterByUserName(String userName) {
        // The key must be a bare username. A full JID is not stripped here, so it finds nothing.
        if (friendsMap == null || userName == null) {
            AppLogger.w("UserManager", "some var is null get user failed:" + friendsMap + ",name:" + userName);
            return null;
        }
        return friendsMap.get(userName);
    }

    /**
     * 更新本地数据库的用户信息
     */
    public void saveOrUpdateUserInfoInDBWithWorker(User user) {
        // Queues an upsert of all columns from contactColumns(), so the caller returns before the
        // row is written.
        addUserManagerWork(() -> saveOrUpdateUserInDBWithoutWorker(user));
    }

    /**
     * 更新服务端的用户信息
     *
     * @param user     要更新的属性在user 保存
     * @param property 要修改的属性
     */
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(User user, int property, ErrorCodeListener errorListener) {
        // Single-property form of the list overload below, wrapping the code in a one-element
        // list.
        List<Integer> codes = new ArrayList<>();
        codes.add(property);
        return updateUserPublicInfo(user, codes, errorListener);
    }

    // Blocks until the reply or the default timeout. Each code in the list copies one User field
    // into the request: 1 avatar URLs, 2 remark, 3 region, 4 nickname and sex (Male unless the
    // gender equals the Female enum name), 6 binding id, 7 public key, 8 platform, 9 app version,
    // 16 to 22 the switches, department, group and duty. Unknown codes are ignored. Protobuf
    // setters reject null, so the selected fields must be set.
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(User user, List<Integer> propertyList, ErrorCodeListener errorListener) {
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (user == null || connection == null || propertyList == null || propertyList.isEmpty()) {
            return null;
        }
        Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();
        for (int property : propertyList) {
            switch (property) {
                case 1:
                    builder.setPhotoOriginalUrl(user.getHeadImgOrignal());
                    builder.setPhotoThumbUrl(user.getHeadImgThumb());
                    break;
                case 2:
                    builder.setRemark(user.getRemark());
                    break;
                case 3:
                    builder.setRegion(user.getRegion());
                    break;
                case 4:
                    builder.setNickname(user.getNickName());
                    if (Akeychat.Sex.Female.toString().equals(user.getGender())) {
                        builder.setSex(Akeychat.Sex.Female);
                    } else {
                        builder.setSex(Akeychat.Sex.Male);
                    }
                    break;
                case 6:
                    builder.setBindingId(user.getBindingID());
                    break;
                case 7:
                    builder.setPublicKey(user.getPublicKey());
                    break;
                case 8:
                    builder.setAppPlt(Akeychat.AppPlt.Android);
                    break;
                case 9:
                    builder.setAppVer(user.getAppVer());
                    break;
                case 16:
                    builder.setShowPhoneSwitch(user.isShowPhoneNumber());
                    break;
                case 17:
                    builder.setAkeyid(user.getAkeyId());
                    break;
                case 18:
                    builder.setPasscode(user.getPasscodeSwitch());
                    break;
                case 19:
                    builder.setScreenshotPunish(user.isScreenShotPunish());
                    break;
                case 20:
                    builder.setDepartmentId(user.getmDepartment());
                    break;
                case 21:
                    builder.setGroup(user.getmGroup());
                    break;
                case 22:
                    builder.setDuty(user.getDuty());
                    break;
                default:
                    break;
            }
        }
        UserPublicInfoIQ iq = new UserPublicInfoIQ(builder);
        UserPublicInfoIQ response;
        // The collector is created before sending so that a reply arriving immediately is not
        // missed. Every exit path cancels it.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter exception(fail) when update info ");
            collector.cancel();
            return null;
        }
        IQ resp = null;
        try {
            // nextResult returns null on timeout, which falls through to the null-response check
            // below.
            resp = (IQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            response = (UserPublicInfoIQ) resp;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter exception(fail) when u-info");
            collector.cancel();
            // A ClassCastException means the reply was some other IQ, typically an error. Its JSON
            // error text is parsed, and return_code 10001 maps to listener code 500 while anything
            // else maps to 400. When no listener is passed, as updateVersionAndPlatformInfo does,
            // the resulting exception is absorbed by the inner catch.
            if (e instanceof ClassCastException) {
                try {
                    String errorInfo = resp.getChildElementXML().toString();
                    String errorJson = ErrorTextUtils.parseErrorText(errorInfo);
                    JSONObject jsonObject = JSONObject.parseObject(errorJson);
                    if (10001 == jsonObject.getInteger("return_code").intValue()) {
                        errorListener.setErrorCode(500);
                    } else {
                        errorListener.setErrorCode(400);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
        if (response == null) {
            AppLogger.w("UserManager", "response is null when  set public-info result");
            return null;
        }
        if (response.getError() != null) {
            AppLogger.w("UserManager", "encounter exception (err code) when set public-info:" + response.getError().toString());
            return null;
        }
        return response.getUserPublicSetResponse() == null ? null : response.getUserPublicSetResponse();
    }

    // Builds the request from a code-to-value map. Codes 1 and 4 throw AKStrException on the
    // caller's thread before any Observable exists, sending callers to the avatar and nickname
    // APIs. Values are cast by code, for example 20 must be a Long and 16, 18 and 19 must be
    // Boolean. A wrong type throws ClassCastException at once. Code 23 (label) exists only in this
    // form.
    public Observable<Akeychat.UserPublicSetResponse> updateUserPublicInfoWithRX(Map<Integer, Object> propertyMap) {
        Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();
        for (Map.Entry<Integer, Object> entry : propertyMap.entrySet()) {
            switch (entry.getKey()) {
                case 1:
                    throw new AKStrException("check-your-avatar-api");
                case 2:
                    builder.setRemark((String) entry.getValue());
                    break;
                case 3:
                    builder.setRegion((String) entry.getValue());
                    break;
                case 4:
                    throw new AKStrException("check-your-nickname-api");
                case 6:
                    builder.setBindingId((String) entry.getValue());
                    break;
                case 7:
                    builder.setPublicKey((String) entry.getValue());
                    break;
                case 8:
                    builder.setAppPlt(Akeychat.AppPlt.Android);
                    break;
                case 9:
                    builder.setAppVer((String) entry.getValue());
                    break;
                case 16:
                    builder.setShowPhoneSwitch((Boolean) entry.getValue());
                    break;
                case 17:
                    builder.setAkeyid((String) entry.getValue());
                    break;
                case 18:
                    builder.setPasscode((Boolean) entry.getValue());
                    break;
                case 19:
                    builder.setScreenshotPunish((Boolean) entry.getValue());
                    break;
                case 20:
                    builder.setDepartmentId((Long) entry.getValue());
                    break;
                case 21:
                    builder.setGroup((String) entry.getValue());
                    break;
                case 22:
                    builder.setDuty((String) entry.getValue());
                    break;
                case 23:
                    builder.setLabel((String) entry.getValue());
                    break;
                default:
                    break;
            }
        }
        UserPublicInfoIQ iq = new UserPublicInfoIQ(builder);
        // Nothing is sent until subscription. A reply that is not a UserPublicInfoIQ is turned
        // into an AKStrException carrying the server's description, which the map operator
        // delivers as onError.
        return ConnectionManager.Companion.getInstance().sendIQWithRx(iq).map(resp -> {
            if (!(resp instanceof UserPublicInfoIQ)) {
                String errorInfo = ((IQ) resp).getChildElementXML().toString();
                String errorJson = ErrorTextUtils.parseErrorText(errorInfo);
                JSONObject jsonObject = JSONObject.parseObject(errorJson);
                throw new AKStrException(jsonObject.getString("description"));
            }
            Akeychat.UserPublicSetResponse response = ((UserPublicInfoIQ) resp).getUserPublicSetResponse();
            return response;
        });
    }


    /**
     * get user property by username or jid
     */
    public User getUserInfoByJid(String jidOrUserName) {
        // Tries the contact map, then the stranger cache, then the server. The stranger lookup
        // creates a placeholder on a miss, so it returns non-null for any non-null name, and the
        // server query is reached only if that lookup yields null.
        if (jidOrUserName == null) {
            AppLogger.w("UserManager", "jid is null ,return null user");
            return null;
        }
        //firstly, get name then check local overall map
        String targetUserName = getUserNameByJid(jidOrUserName);
        User result = getContacterByUserName(targetUserName);
        if (result != null) {
            return result;
        }
        //查找陌生人map
        result = getOneStrangerByJid(jidOrUserName);
        if (result != null) {
            return result;
        }
        //then net
        return getUserByName(getUserNameByJid(jidOrUserName), true);
    }

    /**
     * 通过用户名获取用户信息
     */
    public User getUserInfoByName(String userName) {
        // The own profile is returned only when userMe is already loaded. Otherwise it goes
        // through contacts, then the stranger cache with placeholder creation, so the server
        // branch at the end is reached only if that lookup yields null.
        if (TextUtils.isEmpty(userName)) {
            AppLogger.w("UserManager", "user name is null pls check your code");
            return null;
        }
        if (userMe != null && userName.equals(userMe.getName())) {
            return userMe;
        }
        //good friend class
        User result = getContacterByUserName(userName);
        if (result != null) {
            return result;
        }
        //查找陌生人map
        result = getOneStrangerByName(userName, true);
        if (result != null) {
            AppLogger.i("UserManager", "return user info in strangers br.");
            return result;
        }
        result = getUserByName(userName, true);
        return result;
    }

    //--------------------------------------------------------------------Stranger
    public void saveStrangerIntoDB(User user) {
        if (user == null) {
            AppLogger.w("UserManager", "save user to local failed for null user");
            return;
        }
        // The write is queued on the worker as a StrangerSaveHandler, so it completes after this
        // method returns.
        addUserManagerWork(new StrangerSaveHandler(user));
    }

    /**
     * 根据用户名获取用户信息
     */
    public User getUserByName(String userName, boolean addToRam) {
        // Blocking server lookup. A result without a JID or nickname is treated as a failure and
        // returns null. With addToRam true, the result is merged into or added to the stranger
        // cache and queued for the strangers table. The returned object is the server's instance,
        // and an existing cached stranger keeps its old identity with merged fields.
        HashMap<String, User> newlOneUserList = getStrangerFromServer(userName);
        User getUser = null;
        if (newlOneUserList != null) {
            getUser = newlOneUserList.get(userName);
        }
        if (getUser == null || getUser.getJID() == null || getUser.getNickName() == null) {
            AppLogger.w("UserManager", "get one user from server failed,name:" + userName);
            return null;
        }
        if (addToRam) {
            addOrUpdateStrangerInRamAndDB(getUser);
        }
        return getUser;
    }

    /**
     * 从服务器获取用户信息
     *
     * @return 可能为null，使用前需判空
     */
    public HashMap<String, User> getStrangerFromServer(String userNameOrNumber) {
        // Returns the server's username-to-User map, which may not contain the requested name. The
        // result is null for no connection, a send failure, a timeout, or a reply of another type,
        // whose cast failure is caught by the same handler.
        UserBasicIQ userInfoIq = new UserBasicIQ(userNameOrNumber);
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();

        UserBasicIQ response = null;
        if (connection == null) {
            AppLogger.w("UserManager", "connection is null query user failed");
            return null;
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(userInfoIq.getStanzaId()));
        try {
            connection.sendStanza(userInfoIq);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) when query user ");
            collector.cancel();
            return null;
        }
        try {
            response = (UserBasicIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) whenquery user result");
            collector.cancel();
            return null;
        }
        if (response == null) {
            AppLogger.w("UserManager", "response is null when  query user result");
            return null;
        }
        return response.getmQueryedUsers();
    }

    /**
     * 对用户创建一个好友订阅
     */
    public void createSubscriber(String userName, String groupName, String approveMsg) throws XMPPException {
        // The userName argument is parsed with bareFrom, so it must be a bare JID string. A
        // malformed value returns silently. Creating the roster entry is best effort, and the
        // subscribe presence carrying approveMsg as its status is sent even when the roster is
        // missing or createEntry fails.
        Roster roster = ConnectionManager.Companion.getInstance().getRoster();
        BareJid jid;
        try {
            jid = JidCreate.bareFrom(userName);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }

        if (roster == null) {
            AppLogger.w("UserManager", "roster is null");
        } else {
            try {
                roster.createEntry(jid, groupName, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Presence presence = new Presence(Presence.Type.subscribe);
        presence.setTo(jid);
        presence.setStatus(approveMsg);
        ConnectionManager.Companion.getInstance().sendPresence(presence);
        AppLogger.i("UserManager", "createSubscriber tips:" + approveMsg);
    }

    // 取消订阅
    public void removeSubscriber(String jid) throws XMPPException {
        // Roster removal errors are printed and swallowed. The org node and friendsMap entry are
        // removed afterwards in every case, so memory drops the contact even when the server did
        // not.
        AppLogger.i("UserManager", "remove subscriber :" + jid);
        Roster roster = Roster.getInstanceFor(ConnectionManager.Companion.getInstance().getConnection());
        if (roster == null) {
            AppLogger.w("UserManager", "roster is null");
            return;
        }
        try {
            RosterEntry entry = roster.getEntry(JidCreate.bareFrom(jid));
            if (entry != null)
                roster.removeEntry(entry);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotLoggedInException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String name = getUserNameByJid(jid);
        removeOrgNode(name);
        friendsMap.remove(name);
    }

    /**
     * 发送指定类型的订阅 presence
     */
    public void sendSubscribe(Presence.Type type, String jid) throws XMPPException {
        // Sends a presence of the given type straight to the bare JID. Parse, connection and
        // interrupt exceptions are printed and swallowed.
        Presence presence = new Presence(type);
        try {
            presence.setTo(JidCreate.bareFrom(jid));
            ConnectionManager.Companion.getInstance().getConnection().sendStanza(presence);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * destroy 业务操作
     */
    public void destroy() {
        // Stops the worker, closes the database, and drops friendsMap, the stranger cache and
        // phone contacts. userMe, orgNodes, tempUsers, privateCloud and presence resources are
        // kept. Afterwards getFriendList throws, queued writes need initLocalFriends, and
        // getStrangerCache reloads from the database on next use.
        if (worker != null) {
            worker.destroy();
            worker = null;
        }

        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
        if (friendsMap != null) {
            friendsMap.clear();
            friendsMap = null;
        }
        if (strangerCache != null) {
            strangerCache.clear();
            strangerCache = null;
        }
        if (phoneContacts != null) {
            phoneContacts.clear();
            phoneContacts = null;
        }
    }

    // Reloads the profile when none is cached or the cached JID belongs to another account. After
    // switching from "u1" to "u2", the stored "u1@domain" no longer matches "u2@domain", so the
    // my_info row of u2 is read.
    public void checkUserMe() {
        String userName = AppConfigManager.getInstance().getUsername();
        if (userMe == null || !StringUtils2.getJidByName(userName).equals(userMe.getJID())) {
            AppLogger.w("UserManager", "userMe is null or should be reinitialize!");
            userMe = getLocalUserMe(AppConfigManager.getInstance().getUsername());
        }
    }

    // Falls back to the global DataBaseHelper when none was injected or destroy() cleared it. The
    // result can still be null, which callers check.
    private DataBaseHelper getDbHelper() {
        if (dbHelper == null) {
            AppLogger.w("UserManager", "dbhelper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * 更新缓存和数据库
     */
    public void addOrUpdateStrangerInRamAndDB(User user) {
        // Null users, nameless users and the own account are ignored. The save is queued with the
        // given object even when it was merged into an existing cached instance.
        if (user == null)
            return;
        if (user.getName() == null)
            return;
        if (user.getName().equals(AppConfigManager.getInstance().getUsername()))
            return;
        // false is passed so that a miss does not create a placeholder, which would turn every new
        // user into a merge instead of an add.
        User localUser = getOneStrangerByName(user.getName(), false);
        if (localUser == null) {
            addOneStrangerIntoRam(user);
        } else {
            updateOldUserByNewUser(localUser, user);
        }
        saveStrangerIntoDB(user);
    }

    public User getOneStrangerByJid(String jidOrUserName) {
        // The JID is reduced to its username and a placeholder is created on a miss, so the result
        // is non-null for any non-null input.
        return getOneStrangerByName(getUserNameByJid(jidOrUserName), true);
    }

    // Synchronized on the manager, together with addOneStrangerIntoRam. With needCreateMissingUser
    // true, a miss creates a User holding only name and JID, registers it in checkUsers and puts
    // it into the cache, so the caller can fill it in place.
    public synchronized User getOneStrangerByName(String userName, boolean needCreateMissingUser) {
        User newOne = null;
        if (userName == null) {
            new Exception("check invoke stack-user name is null").printStackTrace();
            return null;
        }
        SparseArray<User> cache = getStrangerCache();
        newOne = cache.get(userName.hashCode());
        if (newOne == null && needCreateMissingUser) {
            newOne = new User();
            newOne.setName(userName);
            newOne.setJID(StringUtils2.getJidByName(userName));
            addStgIntoCheckMap(newOne);
            addOneStrangerIntoRam(newOne);
        }
        return newOne;
    }

    // Only contacts can get a remark. The alias is sent as an extended property, and the in-memory
    // remark changes only when the server answers "success". Any other answer, including an error
    // text, returns false. The contacts table is not written here.
    public boolean setUserRemarkNickName(String currentId, String newRemark) {
        AppLogger.i("UserManager", "setRemarkNickName IN > jid :" + currentId + " newname remark :" + newRemark);
        if (StringUtils2.empty(currentId) || newRemark == null) {
            return false;
        }
        if (contactersContainsKey(currentId)) {
            User friend = getUserIncontacters(currentId);
            if (null != friend) {
                JSONObject jsProps = new JSONObject();
                jsProps.put("name", friend.getName());
                jsProps.put("alias", newRemark);
                String result = setUserExtendProperties(jsProps);
                if ("success".equals(result)) {
                    friend.setRemarkNickName(newRemark);
                    return true;
                } else {
                    return false;
                }
            }
            AppLogger.i("UserManager", "user is null");
        }
        AppLogger.i("UserManager", "NO THIS FRIEND");
        return false;
    }

    /************************************
     * JID
     **************************************/
    public static BareJid getBareJid(String jidOrUserName) {
        // The helpers in this block return null for a string jxmpp cannot parse, after printing
        // the exception, so callers must handle null.
        BareJid bareJid = null;
        try {
            bareJid = JidCreate.bareFrom(jidOrUserName);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return bareJid;
    }

    // getUserMe already falls back to a bare User. This branch only runs when it returns null,
    // that is when the username is empty and no row exists.
    public static String getMyStrJid() {
        User userMe = UserManager.getInstance().getUserMe();
        if (userMe == null) {
            return StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
        }
        return userMe.getJID();
    }

    public static BareJid getMyJid() {
        BareJid bareJid = null;
        try {
            bareJid = JidCreate.bareFrom(getMyStrJid());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return bareJid;
    }

    /**
     * 获取IQ包的from和to，其中from保存用户全名，to保存服务器域名
     */
    public static JidPair getIQFromTo() {
        // from is the own bare JID and to is the bare domain from server config, the pair the
        // custom IQs are addressed with.
        String domain = AppConfigManager.getInstance().getServer().getXmppDomain();
        DomainBareJid domainBareJid = getDomainJid(domain);
        BareJid myJid = getMyJid();
        return new JidPair(myJid, domainBareJid);
    }

    /***********************************************
     * 使用SparseArray来优化HashMap
     ***********************************************/
    private SparseArray<User> getStrangerCache() {
        // The field is assigned before loading on purpose. Loading maps rows through
        // cursorToStranger, which calls getOneStrangerByName and so re-enters this method. Seeing
        // the non-null field there stops the recursion, and each row lands in this array.
        if (strangerCache == null) {
            strangerCache = new SparseArray<>(50);
            loadAllStrangers();
        }
        return strangerCache;
    }

    // getStrangerCache ignores the returned list. The cache is filled as a side effect while each
    // row is mapped.
    private List<User> loadAllStrangers() {
        long timeStart = System.currentTimeMillis();
        AppLogger.i("UserManager", "start query all strangers:" + Thread.currentThread().getName());
        String sql = "select * from strangers";
        List<User> strangers = queryForList((r, index) -> cursorToStranger(r), sql);
        if (strangers == null) {
            return new ArrayList<>();
        }
        AppLogger.i("UserManager", "query all strangers over,consume time:" + (System.currentTimeMillis() - timeStart) + ",count:" + strangers.size());
        return strangers;
    }

    private User cursorToStranger(Cursor strangerCursor) {
        // query stranger info
        User u = getOneStrangerByName(strangerCursor.getString(strangerCursor.getColumnIndex("stg_name")), true);
        u.loadNicknameAndNamePY(
                strangerCursor.getString(strangerCursor.getColumnIndex("stg_nick_name")),
                strangerCursor.getString(strangerCursor.getColumnIndex("stg_name_py")),
                strangerCursor.getString(strangerCursor.getColumnIndex("stg_sort_letter")),
                strangerCursor.getString(strangerCursor.getColumnIndex("stg_name_code")),
                strangerCursor.getString(strangerCursor.getColumnIndex("stg_name_initial")),
                null
        );
        u.setGender(strangerCursor.getString(strangerCursor.getColumnIndex("stg_gender")));
        u.setRemark(strangerCursor.getString(strangerCursor.getColumnIndex("stg_remark")));
        u.setRegion(strangerCursor.getString(strangerCursor.getColumnIndex("stg_location")));
        u.setHeadImgThumb(strangerCursor.getString(strangerCursor.getColumnIndex("stg_thumb_url")));
        u.setHeadImgOrignal(strangerCursor.getString(strangerCursor.getColumnIndex("stg_org_avt_url")));
        u.setAkeyId(strangerCursor.getString(strangerCursor.getColumnIndex("stg_akey_id")));
        u.setmDepartment(strangerCursor.getLong(strangerCursor.getColumnIndex("stg_department")));
        u.setGroup(strangerCursor.getString(strangerCursor.getColumnIndex("stg_group")), true);
        u.setmSortNumber(strangerCursor.getFloat(strangerCursor.getColumnIndex("stg_sort_number")));
        u.setDuty(strangerCursor.getString(strangerCursor.getColumnIndex("stg_duty")));
        return u;
    }

    // Removes the cached entry keyed by the name's hashCode. An absent entry is a no-op, and the
    // database row is not touched.
    public void removeOneStrangerFromRam(String username) {
        if (TextUtils.isEmpty(username)) {
            AppLogger.w("UserManager", "user name is empty,do not delete stranger");
            return;
        }
        SparseArray<User> cache = getStrangerCache();
        cache.delete(username.hashCode());
    }

    /**
     * 通知数据库删除陌生人
     */
    public int deleteOneStrangerFromDB(String userName) {
        // Synchronous delete from the strangers table. It returns what the helper reports, or 0
        // when no helper exists.
        return deleteByField("strangers", "stg_name", userName);
    }

    public void deleteStrangersFromDB(ArrayList<String> noContact) {
        deleteByFieldList("strangers", "stg_name", noContact);
    }

    /**
     * 更新陌生人缓存和数据库
     */
    public long addOneStrangerOrUpdateInDB(User user) {
        // Synchronous upsert, returning -1 for a null user, the own account, or a user without a
        // display name. Otherwise it returns the update count or the insert result. The existence
        // check runs before the values are built so the choice reflects the table's state.
        long resultStatus = -1;
        if (user == null || AppConfigManager.getInstance().getUsername().equals(user.getName())) {
            AppLogger.w("UserManager", "user is null or its me so save stranger failed.");
            return resultStatus;
        }
        boolean isUserExist = strangerExists(user.getName());
        ContentValues cv = strangerToValues(user);
        if (TextUtils.isEmpty(user.getDisplayName()))
            return resultStatus;
        if (isUserExist) {
            resultStatus = updateRow("strangers", cv, "stg_name=?", new String[]{user.getName()});
        } else {
            resultStatus = insert("strangers", cv);
        }
        return resultStatus;
    }

    // Every column is put, nulls included, so an update through these values clears fields the
    // User does not carry. getmMemberLevel() must be non-null.
    private ContentValues strangerToValues(User user) {
        ContentValues cv = new ContentValues();
        cv.put("stg_name", user.getName());
        cv.put("stg_nick_name", user.getNickName());
        cv.put("stg_remark", user.getRemark());
        cv.put("stg_gender", user.getGender());
        cv.put("stg_location", user.getRegion());
        cv.put("stg_name_py", user.getNamepy());
        cv.put("stg_name_initial", user.getNameFirstChar());
        cv.put("stg_sort_letter", user.getSortLetters());
        cv.put("stg_name_code", user.getNamecode());
        cv.put("stg_org_avt_url", user.getHeadImgOrignal());
        cv.put("stg_thumb_url", user.getHeadImgThumb());
        cv.put("stg_akey_id", user.getAkeyId());
        cv.put("stg_member_level", user.getmMemberLevel().toString());
        cv.put("stg_department", user.getmDepartment());
        cv.put("stg_group", user.getmGroup());
        cv.put("stg_sort_number", user.getmSortNumber());
        return cv;
    }

    public void batchSaveStranger(final List<?> users) {
        addUserManagerWork(() -> batchSaveStrangerWithoutWorker(users));
    }

    // The element type is taken from the first element alone, so the list must be all User or all
    // GroupUser; a mixed list fails on the cast in the loop. The own account is skipped. Rows are
    // inserted in one batch with no existence check, and the logged size is the input size, not
    // the inserted count.
    public void batchSaveStrangerWithoutWorker(List<?> users) {
        if (dbHelper == null || users == null || users.size() <= 0) {
            return;
        }
        long timeStart = System.currentTimeMillis();
        ArrayList<ContentValues> insertValues = new ArrayList<ContentValues>();
        ContentValues cv;
        Object object = users.get(0);
        if (object instanceof User) {
            for (User user : (ArrayList<User>) (ArrayList) users) {
                if (user == null || AppConfigManager.getInstance().getUsername().equals(user.getName())) {
                    continue;
                }
                cv = strangerToValues(user);
                insertValues.add(cv);
            }
        } else if (object instanceof GroupUser) {
            for (GroupUser groupUser : (ArrayList<GroupUser>) (ArrayList) users) {
                if (groupUser == null || AppConfigManager.getInstance().getUsername().equals(groupUser.getName())) {
                    continue;
                }
                // For group members the stored values come from the wrapped User, while the self
                // check above used the GroupUser's name.
                User user = groupUser.getUser();
                cv = strangerToValues(user);
                insertValues.add(cv);
            }
        }
        getDbHelper().insert("strangers", insertValues);
        AppLogger.i("UserManager", "batch save-stg consume time:" + (System.currentTimeMillis() - timeStart) + ",size:" + users.size());
    }

    // Unlike the one-argument form, contacts are checked before the own account, and the own
    // account is returned through getUserMe, which may build a placeholder. With
    // needCreateMissingUser false and needFindBr true, a cache miss triggers a blocking server
    // lookup that also caches the result.
    public User getUserInfoByName(String userName, boolean needFindBr, boolean needCreateMissingUser) {
        if (userName == null)
            return null;
        User result = null;
        if (friendsMap != null) {
            result = friendsMap.get(userName);
        }
        if (result != null) {
            return result;
        }
        if (AppConfigManager.getInstance().getUsername().equals(userName)) {
            return getUserMe();
        }
        //查找陌生人map
        result = getOneStrangerByName(userName, needCreateMissingUser);
        if (result != null) {
            return result;
        }
        if (needFindBr) {
            result = getUserByName(userName, true);
        }
        return result;
    }

    /**
     * 把用户放到检测列表里
     */
    public void addStgIntoCheckMap(User user) {
        // ConcurrentHashMap rejects null keys, so the user's name must be set. The only caller
        // here sets it just before.
        if (checkUsers == null) {
            checkUsers = new ConcurrentHashMap<String, User>();
        }
        if (user == null) {
            return;
        }
        checkUsers.put(user.getName(), user);
    }

    /**
     * 更新数据库
     */
    public long saveOrUpdateUserInDBWithoutWorker(User user) {
        // Synchronous upsert of every column listed in contactColumns() for this user.
        return updateContactInDb(user, contactColumns());
    }

    /**
     * coustomer service 更新数据库
     */
    public long saveOrUpdateCustomerServiceInDBWithoutWorker(User user) {
        // Synchronous upsert of the assistant row with its name, profile, avatar and version
        // columns.
        return updateSpecifiedCustomerServiceInDB(
                user,
                "akey_assistant_name",
                "akey_assistant_nickname",
                "akey_assistant_remark",
                "akey_assistant_gender",
                "akey_assistant_location",
                "akey_assistant_avatar_url",
                "akey_assistant_ver_code",
                "akey_assistant_thumbnail_url");
    }

    // Writes only the push flag as text. It does not insert a missing row, so the result is the
    // number of updated rows, or -1 without a helper.
    public long updateContactPushStatus(final User user) {
        ContentValues cv = new ContentValues();
        cv.put("push_status", "" + user.getPushStatus());
        return updateRow("contacts", cv, "contact_name=?", new String[]{user.getName()});
    }

    // The pinyin and sort columns are written with the alias because cursorToContact reloads them
    // together through loadNicknameAndNamePY, and a remark change also changes how the contact
    // sorts.
    public long updateContactAlias(final User user) {
        ContentValues cv = new ContentValues();
        cv.put("alias", user.getRemarkNickName());
        cv.put("contact_namepy", user.getNamepy());
        cv.put("contact_namefirstchar", user.getNameFirstChar());
        cv.put("contact_sortletters", user.getSortLetters());
        cv.put("contact_namecode", user.getNamecode());
        return updateRow("contacts", cv, "contact_name=?", new String[]{user.getName()});
    }

    // Name and JID are copied before the version check, so they change even when the merge is
    // refused. With old version 5 and new 3, it returns -1. With 3 and 5, or equal versions, the
    // merge goes on. Nickname, avatars and akey id overwrite only when non-empty, while remark,
    // region, binding id and key overwrite even with null. Key bundle, label, duty and stick time
    // are never copied.
    public int updateOldUserByNewUser(User oldUser, User newUser) {
        if (oldUser == null || newUser == null) {
            AppLogger.w("UserManager", "old or new user is null");
            return -1;
        }
        oldUser.setName(newUser.getName());
        oldUser.setJID(newUser.getJID());
        if (oldUser.getVersionCode() > newUser.getVersionCode()) {
            AppLogger.w("UserManager", "old-ver-code:" + oldUser.getVersionCode() + ",new-ver-code:" + newUser.getVersionCode());
            return -1;
        }
        oldUser.setVersionCode(newUser.getVersionCode());
        if (!StringUtils2.empty(newUser.getNickName())) {
            oldUser.setNickName(newUser.getNickName());
        }
        if (newUser.getGender() != null)
            oldUser.setGender(newUser.getGender().toString());
        oldUser.setRemark(newUser.getRemark());
        oldUser.setRegion(newUser.getRegion());
        if (!StringUtils2.empty(newUser.getHeadImgThumb())) {
            oldUser.setHeadImgThumb(newUser.getHeadImgThumb());
        }
        if (!StringUtils2.empty(newUser.getHeadImgOrignal())) {
            oldUser.setHeadImgOrignal(newUser.getHeadImgOrignal());
        }
        oldUser.setBindingID(newUser.getBindingID());
        oldUser.setPublicKey(newUser.getPublicKey());
        // The own account's platform is not taken from the incoming data, keeping the local value
        // that updateVersionAndPlatformInfo maintains.
        if (!AppConfigManager.getInstance().getUsername().equals(newUser.getName())) {
            oldUser.setmPlatform(newUser.getmPlatform());
        }
        oldUser.setAppVer(newUser.getAppVer());
        oldUser.setShowPhoneNumber("" + newUser.isShowPhoneNumber());
        if (newUser.getAkeyId() != null) {
            oldUser.setAkeyId(newUser.getAkeyId());
        }
        oldUser.setPasscodeSwitch(newUser.getPasscodeSwitch());
        oldUser.setScreenShotPunish(newUser.isScreenShotPunish());
        // Only a real department change re-inflates the org name and moves the tree node, avoiding
        // a remove and re-add on every merge.
        if (oldUser.getmDepartment() != newUser.getmDepartment()) {
            oldUser.setmDepartment(newUser.getmDepartment());
            inflateUserDepartmentInfoAfterSetDepartmentId(oldUser, true);

        }
        oldUser.setmGroup(newUser.getmGroup());
        oldUser.setmSortNumber(newUser.getmSortNumber());
        return 0;
    }

    /**
     * 更新好友列表
     */
    public void addOneUserIntoContacters(User usr) {
        // put replaces any contact with the same username, and the user is then (re)linked into
        // the org tree.
        if (friendsMap == null) {
            AppLogger.w("UserManager", "mFriendsMap is null add into mFriendsMap failed:" + usr);
            return;
        }
        if (usr == null || usr.getName() == null) {
            AppLogger.w("UserManager", "user is null add into mFriendsMap failed:" + ((usr != null) ? usr.getName() : null));
            return;
        }
        friendsMap.put(usr.getName(), usr);
        addUserToOrgTree(usr);
    }

    // orgNodes holds users, keyed by username, and departments, keyed by department id, in one
    // map, and each node's status names its parent. A user in known department 12 gets status "12"
    // and its ancestors are added. An unknown department gets status "0", while ancestors are
    // still attempted. Department 0 gets status "0" with no ancestors. The own account is never
    // added.
    private void addUserToOrgTree(User usr) {
        if (orgNodes == null) {
            orgNodes = new ConcurrentHashMap<>();
        }
        if (usr == null) {
            AppLogger.w("UserManager", "user is null");
            return;
        }
        if (AppConfigManager.getInstance().getUsername().equals(usr.getName())) {
            return;
        }
        String vid = usr.getmDepartment() + "";
        Department vo = OrganizationManager.getInstance().getOrganizationById(vid);
        ContactEntry user = orgNodes.get(usr.getName());
        if (user == null) {
            user = new ContactEntry(usr.getName());
            orgNodes.put(usr.getName(), user);
        }
        if ("0".equals(vid)) {
            user.status = vid;
            user.setmUser(usr);
            return;
        }
        if (vo != null) {
            user.status = vo.departmentId;
        } else {
            user.status = "0";
        }
        user.setmUser(usr);
        addOrgAncestors(vid);
    }

    // Walks parent links upward, creating a node for each department not yet present. Existing
    // nodes are not refreshed. Chain 12 → 3 → 0 yields nodes 12 and 3. The walk stops at an
    // unknown id, an empty or "0" parent, or a department listed as its own parent.
    private void addOrgAncestors(String departmentId) {
        Department department = OrganizationManager.getInstance().getOrganizationById(departmentId);
        if (department != null) {
            ContactEntry userParent = orgNodes.get(department.getmId());
            if (userParent == null) {
                userParent = new ContactEntry(departmentId);
                userParent.setmName(department.departmentName);
                userParent.status = department.parentDepartmentId;
                userParent.setmPriority(department.getmPriority());
                orgNodes.put(department.getmId(), userParent);
            }
            if (department.departmentId != null && department.parentDepartmentId != null && department.departmentId.equals(department.parentDepartmentId)) {
                AppLogger.w("UserManager", "illegal node tree stop it");
                return;
            }
            if (!TextUtils.isEmpty(department.parentDepartmentId) && !"0".equals(department.parentDepartmentId)) {
                addOrgAncestors(department.parentDepartmentId);
            }
        }
    }

    /**
     * 更新数据库表中的contact
     */
    private long updateContactInDb(User user, String... columns) {
        // Puts only the requested columns into the values. contact_name is always added so an
        // insert has its key. It returns -1 for a null user or no helper, 0 when no columns match,
        // and otherwise the insert or update result. A null key bundle leaves pub_key out, so an
        // update keeps the stored blob.
        if (user == null) {
            AppLogger.w("UserManager", "update user failed,user is null");
            return -1;
        }
        if (dbHelper == null) {
            AppLogger.w("UserManager", "update user failed,db is null,name:" + user.getName());
            return -1;
        }
        if (columns == null || columns.length == 0) {
            AppLogger.w("UserManager", "column is empty,update user failed,u:" + user.getName());
            return 0;
        }
        ContentValues cv = new ContentValues();
        String columnName = null;
        for (int i = 0; i < columns.length; i++) {
            columnName = columns[i];
            if ("contact_name".equals(columnName)) {
                cv.put("contact_name", user.getName());
            } else if ("contact_nickname".equals(columnName)) {
                cv.put("contact_nickname", user.getNickName());
            } else if ("contact_namepy".equals(columnName)) {
                cv.put("contact_namepy", user.getNamepy());
            } else if ("contact_namefirstchar".equals(columnName)) {
                cv.put("contact_namefirstchar", user.getNameFirstChar());
            } else if ("contact_sortletters".equals(columnName)) {
                cv.put("contact_sortletters", user.getSortLetters());
            } else if ("contact_remark".equals(columnName)) {
                cv.put("contact_remark", user.getRemark());
            } else if ("contact_gender".equals(columnName)) {
                cv.put("contact_gender", user.getGender().toString());
            } else if ("contact_location".equals(columnName)) {
                cv.put("contact_location", user.getRegion());
            } else if ("contact_publickey".equals(columnName)) {
                cv.put("contact_publickey", user.getPublicKey());
            } else if ("contact_bindingid".equals(columnName)) {
                cv.put("contact_bindingid", user.getBindingID());
            } else if ("passcode_switch".equals(columnName)) {
                cv.put("passcode_switch", "" + user.getPasscodeSwitch());
            } else if ("app_ver".equals(columnName)) {
                cv.put("app_ver", user.getAppVer());
            } else if ("alias".equals(columnName)) {
                cv.put("alias", user.getRemarkNickName());
            } else if ("original_avatar_url".equals(columnName)) {
                cv.put("original_avatar_url", user.getHeadImgOrignal());
            } else if ("platform".equals(columnName)) {
                cv.put("platform", user.getmPlatform());
            } else if ("thumbnail_url".equals(columnName)) {
                cv.put("thumbnail_url", user.getHeadImgThumb());
            } else if ("contact_namecode".equals(columnName)) {
                cv.put("contact_namecode", user.getNamecode());
            } else if ("show_phone_switch".equals(columnName)) {
                cv.put("show_phone_switch", "" + user.isShowPhoneNumber());
            } else if ("akey_id".equals(columnName)) {
                cv.put("akey_id", user.getAkeyId());
            } else if ("ver_code".equals(columnName)) {
                cv.put("ver_code", user.getVersionCode());
            } else if ("push_status".equals(columnName)) {
                cv.put("push_status", "" + user.getPushStatus());
            } else if ("screen_shot_punish".equals(columnName)) {
                cv.put("screen_shot_punish", "" + user.isScreenShotPunish());
            } else if ("member_level".equals(columnName)) {
                cv.put("member_level", user.getmMemberLevel().toString());
            } else if ("expired_time".equals(columnName)) {
                cv.put("expired_time", user.getmExpiredTime());
            } else if ("department".equals(columnName)) {
                cv.put("department", user.getmDepartment());
            } else if ("contact_group".equals(columnName)) {
                cv.put("contact_group", user.getmGroup());
            } else if ("contact_sort_number".equals(columnName)) {
                cv.put("contact_sort_number", user.getmSortNumber());
            } else if ("pub_key".equals(columnName)) {
                Akeychat.E2EKeysPublicBundle pubKey = user.getmPubKeyBundle();
                if (pubKey != null)
                    cv.put("pub_key", pubKey.toByteArray());
                else
                    AppLogger.w("UserManager", "user:" + user.getName() + "'s pub-key is null pls check code");
            } else if ("duty".equals(columnName)) {
                cv.put("duty", user.getDuty());
            } else if ("label".equals(columnName)) {
                cv.put("label", user.getLabel());
            }
        }
        if (cv.size() == 0) {
            AppLogger.w("UserManager", "update user:" + user.getName() + "'s nothing");
            return 0;
        }
        if (!cv.containsKey("contact_name")) {
            cv.put("contact_name", user.getName());
        }
        if (!contactExists(user.getName())) {
            return insert("contacts", cv);
        } else {
            return updateRow("contacts", cv, "contact_name=?",
                    new String[]{user.getName()});
        }
    }

    /**
     * 更新数据库coustomer service表
     */
    public long updateSpecifiedCustomerServiceInDB(User user, String... columns) {
        // Same column-driven upsert as updateContactInDb, against the akey_assistant table keyed
        // by akey_assistant_name, with the same -1 and 0 results.
        if (user == null) {
            AppLogger.w("UserManager", "updaate user failed,user is null");
            return -1;
        }
        if (dbHelper == null) {
            AppLogger.w("UserManager", "updaate user failed,db is null,name:" + user.getName());
            return -1;
        }
        if (columns == null || columns.length == 0) {
            AppLogger.w("UserManager", "column is empty,update user failed,u:" + user.getName());
            return 0;
        }
        ContentValues cv = new ContentValues();
        String columnName = null;
        for (int i = 0; i < columns.length; i++) {
            columnName = columns[i];
            if ("akey_assistant_name".equals(columnName)) {
                cv.put("akey_assistant_name", user.getName());
            } else if ("akey_assistant_nickname".equals(columnName)) {
                cv.put("akey_assistant_nickname", user.getNickName());
            }

            if ("akey_assistant_remark".equals(columnName)) {
                cv.put("akey_assistant_remark", user.getRemark());
            } else if ("akey_assistant_gender".equals(columnName)) {
                cv.put("akey_assistant_gender", user.getGender());
            } else if ("akey_assistant_location".equals(columnName)) {
                cv.put("akey_assistant_location", user.getRegion());
            } else if ("akey_assistant_avatar_url".equals(columnName)) {
                cv.put("akey_assistant_avatar_url", user.getHeadImgOrignal());
            } else if ("akey_assistant_thumbnail_url".equals(columnName)) {
                cv.put("akey_assistant_thumbnail_url", user.getHeadImgThumb());
            } else if ("akey_assistant_ver_code".equals(columnName)) {
                cv.put("akey_assistant_ver_code", user.getVersionCode());
            }

        }
        if (cv.size() == 0) {
            AppLogger.w("UserManager", "update user:" + user.getName() + "'s nothing");
            return 0;
        }
        if (!cv.containsKey("akey_assistant_name")) {
            cv.put("akey_assistant_name", user.getName());
        }
        if (!assistantExists(user.getName())) {
            return insert("akey_assistant", cv);
        } else {
            return updateRow("akey_assistant", cv, "akey_assistant_name=?",
                    new String[]{user.getName()});
        }
    }

    // Every column written by saveOrUpdateUserInDBWithoutWorker. stick is absent, so a pinned time
    // set by updateStickInDb survives full profile updates.
    private String[] contactColumns() {
        return new String[]{"contact_name", "contact_nickname", "contact_remark",
                "contact_gender", "contact_location", "contact_namepy",
                "contact_namefirstchar", "contact_sortletters",
                "contact_namecode", "contact_publickey",
                "contact_bindingid", "passcode_switch",
                "app_ver", "ver_code",
                "alias", "original_avatar_url",
                "platform", "thumbnail_url",
                "show_phone_switch", "akey_id",
                "push_status", "screen_shot_punish",
                "member_level", "expired_time",
                "department", "contact_group",
                "duty", "label",
                "contact_sort_number", "pub_key"};
    }

    /**
     * 从服务器获取陌生人信息
     */
    public User getOneStrangerFormServer(String userName) {
        // Returns the server's User for this name without the validation and caching that
        // getUserByName applies, or null on any failure.
        User user = null;
        HashMap<String, User> newlOneUserList = getStrangerFromServer(userName);
        if (newlOneUserList != null) {
            user = newlOneUserList.get(userName);
        }
        return user;
    }

    /**
     * 添加陌生人到缓存
     */
    public synchronized void addOneStrangerIntoRam(User strangerUser) {

        // Keyed by the name's hashCode, so a second put for the same name replaces the earlier
        // instance.
        if (strangerUser == null || strangerUser.getName() == null) {
            AppLogger.w("UserManager", "u or name is null add failed");
            return;
        }
        SparseArray<User> cache = getStrangerCache();
        cache.put(strangerUser.getName().hashCode(), strangerUser);
    }

    /**
     * 添加缓存用户对象
     */
    public void addOneTempUser(User user) {
        // A separate scratch store keyed by name hashCode. It is not consulted by the lookups
        // above and not cleared by destroy().
        if (user == null || user.getName() == null) {
            AppLogger.w("UserManager", "u or user name is null");
            return;
        }
        tempUsers.put(user.getName().hashCode(), user);
    }

    /**
     * 从临时缓存中获取用户对象
     */
    public User getOneTempUser(String userName) {
        if (userName == null) {
            AppLogger.w("UserManager", "name is null get tmp user fialed");
            return null;
        }
        return tempUsers.get(userName.hashCode());
    }

    /**
     * 根据用户名，从通讯录搜索用户
     */
    public User queryUserFromServer(String userName) {
        // Searches by akey id and scans every returned entry. An entry whose id equals the
        // argument exactly is resolved to the contact, the own profile, or a fresh server lookup,
        // and the last such entry wins. A null reply returns null, and any exception is logged and
        // returns whatever was found before it.
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w("UserManager", "connection is null query user failed");
            return null;
        }
        AkeyIdSearchIQ iq = new AkeyIdSearchIQ(userName);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        User user = null;
        try {
            connection.sendStanza(iq);
            AkeyIdSearchIQ result = (AkeyIdSearchIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
            if (result == null) {
                AppLogger.w("UserManager", "server_unavaiable");
                return null;
            }
            List<ContactInfo> infos = result.getAsimIdAndPhoneNumbers();
            if (infos != null && infos.size() > 0) {
                String username = "";

                for (int i = 0; i < infos.size(); i++) {
                    username = infos.get(i).getmName();
                    String akeyId = infos.get(i).getmAsimId();
                    if (null != akeyId && akeyId.equals(userName)) {
                        if (contactersContainsKey(username)) {
                            String jid = StringUtils2.getJidByName(username);
                            user = getUserIncontacters(jid);
                        } else {
                            if (getUserMe().getName().equals(username)) {
                                user = getUserMe();
                            } else {
                                user = getOneStrangerFormServer(username);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.w("UserManager", "not find user");
        }
        return user;
    }

    /**
     * 更新本地和服务端用户扩展属性
     */
    public String setUserExtendProperties(JSONObject propertyJs) {
        // The return value is a status string: "success", a localized network or unknown-error
        // text, the server's error condition text or error string, or null for other failures.
        // Only "success" updates the sync version stored for my_private_info.
        if (propertyJs == null) {
            AppLogger.w("UserManager", "invalid properties name send sw failed");
            return null;
        }
        UserExPropertiesIQ userExPropertiesIQ = new UserExPropertiesIQ(propertyJs);
        UserExPropertiesIQ result;
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w("UserManager", "connection is null set ex-properties failed");
            return StringUtils2.getStrByResId(R.string.net_err_op_failed);
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(userExPropertiesIQ.getStanzaId()));
        Stanza resp = null;
        try {
            connection.sendStanza(userExPropertiesIQ);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) when ex-set properties ");
            collector.cancel();
            return StringUtils2.getStrByResId(R.string.net_err_op_failed);
        }
        try {
            resp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            result = (UserExPropertiesIQ) resp;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) when set ex-properties result");
            collector.cancel();
            // A ClassCastException means an error IQ arrived. internal_server_error passes its
            // text to the caller, jid_malformed maps to a retry-later message, and other
            // conditions give null.
            if (e instanceof ClassCastException) {
                IQ errorIq = (IQ) resp;
                if (errorIq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String eror = errorIq.getError().getConditionText();
                    AppLogger.w("UserManager", "query user ex pro text:" + eror);
                    return eror;
                } else if (errorIq.getError().getCondition() == XMPPError.Condition.jid_malformed) {
                    return StringUtils2.getStrByResId(R.string.server_error_try_later);
                }
            }
            return null;
        }

        if (result == null) {
            AppLogger.w("UserManager", "response is null when  set ex-properties result");
            return null;
        }
        if (result.getError() != null) {
            AppLogger.w("UserManager", "encounter excp (err code) when  set ex-properties:" + result.getError().toString());
            return result.getError().toString();
        }
        if (!result.isSuccess()) {
            return StringUtils2.getStrByResId(R.string.unkown_error);
        }
        // 更新成功，则更新本地的syncInfo
        SyncManager.getSingleton().updateSyncInfo("my_private_info", result.getVersionCode());
        return "success";
    }

    //安全模式下相关配置开关
    public String setMyPropertiesToServer(String keyType) {
        // Each key copies one local config switch as "on" or "off". For "appLock", mode 0 sends
        // "ABKey", 1 sends "pattern" and anything else sends "close", always with the pattern
        // code. "appLockPattern" alone and unknown keys send an empty object.
        if (TextUtils.isEmpty(keyType)) {
            AppLogger.w("UserManager", "illegal key:" + keyType);
            return "empty key";
        }
        JSONObject jsProps = new JSONObject();
        if ("publicSwitch".equals(keyType)) {
            jsProps.put("publicSwitch", AppConfigManager.getInstance().getPublicSwitch() ? "on" : "off");
        } else if ("showReceiptsLabel".equals(keyType)) {
            jsProps.put("showReceiptsLabel", AppConfigManager.getInstance().getPrivacyShowSwitch() ? "on" : "off");
        } else if ("sendDestroyReceipts".equals(keyType)) {
            jsProps.put("sendDestroyReceipts", AppConfigManager.getInstance().getPrivacyDestroySwitch() ? "on" : "off");
        } else if ("sendRecvReadReceipts".equals(keyType)) {
            jsProps.put("sendRecvReadReceipts", AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() ? "on" : "off");
        } else if ("secModeSwitchHidden".equals(keyType)) {
            jsProps.put("secModeSwitchHidden", AppConfigManager.getInstance().isSecModeSwitchHide() ? "on" : "off");
        } else if ("securityModeAutoClose".equals(keyType)) {
            jsProps.put("securityModeAutoClose", AppConfigManager.getInstance().isSecurityAutoClose() ? "on" : "off");
        } else if ("appLock".equals(keyType)) {
            int lockModem = AppConfigManager.getInstance().getLockMode();
            String strLockModem = "close";
            if (lockModem == 0) {
                strLockModem = "ABKey";
            } else if (1 == lockModem) {
                strLockModem = "pattern";
            }
            jsProps.put("appLock", strLockModem);
            jsProps.put("appLockPattern", AppConfigManager.getInstance().getPatternUnlockCode());
        } else if ("appLockPattern".equals(keyType)) {
            // the pattern is sent together with appLock
        } else if ("autoScanABKey".equals(keyType)) {
            jsProps.put("autoScanABKey", AppConfigManager.getInstance().isScanABKey() ? "on" : "off");
        }
        return sendMyProperties(jsProps);
    }

    // Same status-string contract as setUserExtendProperties. A feature_not_implemented error is
    // also reported as "success", but without updating the sync version.
    private String sendMyProperties(JSONObject jsProps) {
        UserPropertiesIQ request = new UserPropertiesIQ(jsProps);
        UserPropertiesIQ result;
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w("UserManager", "connection is null set properties failed");
            return StringUtils2.getStrByResId(R.string.net_err_op_failed);
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        Stanza resp = null;
        try {
            connection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) when set properties ");
            collector.cancel();
            return StringUtils2.getStrByResId(R.string.net_err_op_failed);
        }
        try {
            resp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            result = (UserPropertiesIQ) resp;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) when set my properties result");
            collector.cancel();
            if (e instanceof ClassCastException) {
                IQ errorIq = (IQ) resp;
                if (errorIq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String eror = errorIq.getError().getConditionText();
                    AppLogger.w("UserManager", "query my pro text:" + eror);
                    return eror;
                } else if (errorIq.getError().getCondition() == XMPPError.Condition.feature_not_implemented) {
                    String eror = errorIq.getError().getConditionText();
                    AppLogger.w("UserManager", "query my pro text:" + eror);
                    return "success";
                } else if (errorIq.getError().getCondition() == XMPPError.Condition.jid_malformed) {
                    return StringUtils2.getStrByResId(R.string.server_error_try_later);
                }

            }
            return null;
        }
        if (result == null) {
            AppLogger.w("UserManager", "response is null when  set my properties result");
            return null;
        }
        if (result.getError() != null) {
            AppLogger.w("UserManager", "encounter excp (err code) when  set my properties:" + result.getError().toString());
            return result.getError().toString();
        }
        if (!result.isSuccess()) {
            return StringUtils2.getStrByResId(R.string.unkown_error);
        }
        // 更新成功，则更新本地的syncInfo
        SyncManager.getSingleton().updateSyncInfo("my_private_info", result.getVersionCode());
        return "success";
    }

    // Maps the local counter name to its server key, for example "unstable_count" to
    // "unstable_session_count". The value is sent as a decimal string, and an unknown name returns
    // "unkown" without contacting the server.
    public String setPrivateProperty(String name, long value) {
        JSONObject js = new JSONObject();
        String contantValue = "" + value;
        if ("no_shot_count".equals(name)) {
            js.put("noshot_count", contantValue);
        } else if ("remoute_destroy_count".equals(name)) {
            js.put("remote_destroy_count", contantValue);
        } else if ("unstable_count".equals(name)) {
            js.put("unstable_session_count", contantValue);
        } else if ("sip_count".equals(name)) {
            js.put("sip_count", contantValue);
        } else {
            AppLogger.w("UserManager", "pls check your property key,tks");
            return "unkown";
        }
        return sendMyProperties(js);

    }

    public long insert(String table, ContentValues cv) {
        // The static field is tested, not getDbHelper(), so inserts fail with -1 until a helper
        // has been injected or fetched lazily elsewhere. updateRow below follows the same rule.
        if (dbHelper != null) {
            return getDbHelper().insert(table, cv);
        } else {
            AppLogger.w("UserManager", "db helper is null,insert failed");
        }
        return -1;
    }

    private int updateRow(String table, ContentValues cv, String where, String[] args) {
        if (dbHelper != null) {
            return getDbHelper().update(table, cv, where, args);
        } else {
            AppLogger.w("UserManager", "db helper is null,update failed");
        }
        return -1;
    }

    //--------------------------------------------------------------------db opreation

    private <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rw, String sql) {
        // These four wrappers fetch the helper lazily and return null, null, 0 or nothing when
        // none is available, so read paths work before initDbhelper has run.
        if (getDbHelper() == null) {
            AppLogger.w("UserManager", "query For List is failed for null db helper");
            return null;
        }
        return getDbHelper().queryForList(rw, sql, null);
    }

    private <T> T queryForObject(DataBaseHelper.RowMapper<T> rw, String sql, String[] args) {
        if (getDbHelper() == null) {
            AppLogger.w("UserManager", "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return getDbHelper().queryForObject(rw, sql, args);
    }

    private int deleteByField(String table, String key, String value) {
        if (getDbHelper() == null) {
            AppLogger.w("UserManager", "delete by field is failed for null db helper");
            return 0;
        }
        return getDbHelper().deleteByField(table, key, value);
    }

    private void deleteByFieldList(String table, String key, ArrayList<String> values) {
        if (getDbHelper() == null) {
            AppLogger.w("UserManager", "delete by field is failed for null db helper");
            return;
        }
        getDbHelper().deleteByField(table, key, values);
    }

    // A missing or empty version reads as 0. A non-numeric stored value throws
    // NumberFormatException, and a missing helper throws as well because the result is not
    // checked.
    public long getSyncInfoVersionCode(String syncType) {
        String sql = "select * from sync_info where sync_type=?";
        DataBaseHelper.RowMapper<String> rw = (r, index) -> r.getString(r.getColumnIndex("sync_ver_code"));
        String vercode = getDbHelper().queryForObject(rw, sql, new String[]{syncType});
        return Long.parseLong(StringUtils2.isEmptyString(vercode) ? "0" : vercode);
    }

    // Fills userMe in place, creating it if absent, from the fields present in the reply, with no
    // version comparison. Nothing is persisted, so callers must pass the result to setUserMe. A
    // reply without a username returns null, though userMe may already have been created.
    public User generateUserMePublicInfoBySyncResponse(Akeychat.UserPublicSyncResponse response) {
        if (response == null) {
            return null;
        }

        List<Akeychat.UserPrivateWithBoolean> pushStatus = new ArrayList<>();
        if (userMe == null) {
            userMe = new User();
            AppLogger.i("UserManager", "new user me obj in sync-me:" + userMe.hashCode());
        }
        if (response.hasUsername()) {
            userMe.setName(response.getUsername());
            userMe.setJID(userMe.getName() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
            if (response.hasVersioncode()) userMe.setVersionCode(response.getVersioncode());
            if (response.hasNickname()) userMe.setNickName(response.getNickname());
            if (response.hasSex()) userMe.setGender(response.getSex().name());
            if (response.hasRemark()) userMe.setRemark(response.getRemark());
            if (response.hasRegion()) userMe.setRegion(response.getRegion());
            if (response.hasPhotoThumbUrl()) userMe.setHeadImgThumb(response.getPhotoThumbUrl());
            if (response.hasPhotoOriginalUrl()) userMe.setHeadImgOrignal(response.getPhotoOriginalUrl());
            if (response.hasBindingId()) userMe.setBindingID(response.getBindingId());
            if (response.hasPublicKey()) userMe.setPublicKey(response.getPublicKey());
            if (response.hasShowPhoneSwitch()) userMe.setShowPhoneNumber("" + response.getShowPhoneSwitch());
            if (response.hasAkeyid()) {
                userMe.setAkeyId(response.getAkeyid());
                AppLogger.i("UserManager", "my akey id is:" + response.getAkeyid());
            } else {
                AppLogger.i("UserManager", "my akey id is empty");
            }
            if (response.hasPasscode()) userMe.setPasscodeSwitch(response.getPasscode());
            if (response.hasScreenshotPunish()) userMe.setScreenShotPunish(response.getScreenshotPunish());
            if (response.hasDepartmentId()) {
                userMe.setmDepartment(response.getDepartmentId());
                // true moves the own account in the org tree, which addUserToOrgTree then skips
                // for self. The effective result is the refreshed org name.
                inflateUserDepartmentInfoAfterSetDepartmentId(userMe,true);
            }
            if (response.hasGroup()) userMe.setmGroup(response.getGroup());
            if (response.hasSortNumber()) userMe.setmSortNumber(response.getSortNumber());
            if (response.hasPublicKeyBundle()) {
                userMe.setmPubKeyBundle(response.getPublicKeyBundle());
            }
            if (response.hasDuty()) userMe.setDuty(response.getDuty());
            if (response.hasLabel()) {
                userMe.setLabel(response.getLabel());
                userMe.formatLabels();
            }
            return userMe;
        }
        return null;
    }

    // userMe must already be loaded. A changed app version queues code 9 and a non-Android
    // platform queues code 8. The local fields change at once, while the server call runs on the
    // worker. Only on success is the new version code stored and the profile written through
    // setUserMe.
    public void updateVersionAndPlatformInfo() {
        boolean needUpdate = false;
        List<Integer> propertyList = new ArrayList<>();
        AppLogger.w("UserManager", "current version:" + AppConfigManager.getInstance().getVersion() + ",user ver:" + userMe.getAppVer());
        if (!AppConfigManager.getInstance().getVersion().equals(userMe.getAppVer())) {
            propertyList.add(9);
            userMe.setAppVer(AppConfigManager.getInstance().getVersion());
            needUpdate = true;
        }
        if (!"Android".equals(userMe.getmPlatform())) {
            propertyList.add(8);
            userMe.setmPlatform("Android");
            needUpdate = true;
        }
        if (needUpdate) {
            AppLogger.i("UserManager", "update user info:" + propertyList.toString());
            addUserManagerWork(() -> {
                Akeychat.UserPublicSetResponse resp = updateUserPublicInfo(userMe, propertyList, null);
                if (resp != null) {
                    long versionCode = resp.getVersioncode();
                    userMe.setVersionCode(versionCode);
                    SyncManager.getSingleton().updateSyncInfo("my_public_info", versionCode);
                    setUserMe(userMe);
                }
            });
        }
    }

    // Reuses the assistant's contact object when present and updates it in place. The JID is fixed
    // to the customer-service address. A reply without a username returns null after the JID was
    // already set. Nothing is persisted here.
    public User generateAKAssistantInfoSyncResponse(Akeychat.AkeyXiaomiSyncResponse response) {

        if (response == null) {
            AppLogger.w("UserManager", "akey xiaomi response is null.");
            return null;
        }
        AppLogger.d("UserManager", "Customer Service info response :" + response.getVersioncode() + " " + response.getUsername());
        String username = response.getUsername();
        User user = getContacterByUserName(username);
        if (user == null) {
            user = new User();
            user.setName(username);
        }
        user.setJID("customerservice@" + AppConfigManager.getInstance().getServer().getXmppDomain());

        if (response.hasUsername()) {
            user.setName(response.getUsername());

            if (response.hasVersioncode()) user.setVersionCode(response.getVersioncode());
            if (response.hasNickname()) {
                user.loadNicknameAndNamePY(
                        response.getNickname(),
                        "@",  // namepy
                        "@",  // sortletters
                        "1",  // namecode
                        "@",  // namefirstchar
                        null
                );
            }
            if (response.hasSex()) user.setGender(response.getSex().name());
            if (response.hasRemark()) user.setRemark(response.getRemark());
            if (response.hasRegion()) user.setRegion(response.getRegion());
            if (response.hasPhotoThumbUrl()) user.setHeadImgThumb(response.getPhotoThumbUrl());
            if (response.hasPhotoOriginalUrl()) user.setHeadImgOrignal(response.getPhotoOriginalUrl());
            user.setmSortNumber(-Float.MAX_VALUE + 1L);
            AppLogger.d("UserManager", "Customer Service :" + user.toString());
            return user;
        } else {
            AppLogger.w("UserManager", "do not has a user name," + response.toString());
            return null;
        }
    }

    // 更新信息
    public User generateAFriend(Akeychat.UserPublicSyncResponse response) {
        // A non-contact is turned into a contact first, taken from the stranger cache or created
        // as a placeholder. This happens before the version check, so a rejected update still
        // leaves it in friendsMap. A cached version above the reply's version returns null, while
        // equal versions are applied.
        if (response == null) {
            return null;
        }
        String username = response.getUsername();
        User result = getContacterByUserName(username);
        if (result == null) {
            result = getOneStrangerByName(username, true);
            addOneUserIntoContacters(result);
        }

        if (response.hasVersioncode()) {
            if (result.getVersionCode() > response.getVersioncode()) {
                AppLogger.w("UserManager", "give up update,cur ver_code:" + result.getVersionCode() + ",targer ver-code:" + response.getVersioncode());
                return null;
            }
            result.setVersionCode(response.getVersioncode());
        }


        if (response.hasUsername()) {
            result.setName(response.getUsername());
            result.setJID(StringUtils2.getJidByName(result.getName()));
        }
        if (response.hasNickname()) result.setNickName(response.getNickname());
        if (response.hasSex()) result.setGender(response.getSex().toString());
        if (response.hasRemark()) result.setRemark(response.getRemark());
        if (response.hasRegion()) result.setRegion(response.getRegion());
        if (response.hasPhotoThumbUrl()) result.setHeadImgThumb(response.getPhotoThumbUrl());
        if (response.hasPhotoOriginalUrl()) result.setHeadImgOrignal(response.getPhotoOriginalUrl());
        if (response.hasBindingId()) result.setBindingID(response.getBindingId());
        if (response.hasPublicKey()) result.setPublicKey(response.getPublicKey());
        if (response.hasAppPlt()) result.setmPlatform(response.getAppPlt().toString());
        if (response.hasAppVer()) result.setAppVer(response.getAppVer());
        if (response.hasShowPhoneSwitch()) result.setShowPhoneNumber("" + response.getShowPhoneSwitch());
        if (response.hasAkeyid()) {
            result.setAkeyId(response.getAkeyid());
        } else {
            AppLogger.w("UserManager", "no akey id:" + result.getName());
        }
        if (response.hasPasscode()) result.setPasscodeSwitch(response.getPasscode());
        if (response.hasScreenshotPunish()) result.setScreenShotPunish(response.getScreenshotPunish());
        if (response.hasDepartmentId()) {
            result.setmDepartment(response.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(result,true);
        }
        if (response.hasGroup()) result.setmGroup(response.getGroup());
        if (response.hasSortNumber()) result.setmSortNumber(response.getSortNumber());
        if (response.hasPublicKeyBundle()) {
            result.setmPubKeyBundle(response.getPublicKeyBundle());
        }
        if (response.hasDuty()) result.setDuty(response.getDuty());
        if (response.hasLabel()) {
            result.setLabel(response.getLabel());
            result.formatLabels();
        }
        return result;
    }

    // Builds a new detached User on every call, without touching the caches or, with false below,
    // the org tree. The version code is copied even when the reply has none, taking the protobuf
    // default.
    public User inflateFriend(Akeychat.UserPublicSyncResponse response) {
        if (response == null) {
            return null;
        }
        User user = new User();
        user.setVersionCode(response.getVersioncode());
        if (response.hasUsername()) {
            user.setName(response.getUsername());
            user.setJID(StringUtils2.getJidByName(user.getName()));
        }
        if (response.hasNickname()) user.setNickName(response.getNickname());
        if (response.hasSex()) user.setGender(response.getSex().toString());
        if (response.hasRemark()) user.setRemark(response.getRemark());
        if (response.hasRegion()) user.setRegion(response.getRegion());
        if (response.hasPhotoThumbUrl()) user.setHeadImgThumb(response.getPhotoThumbUrl());
        if (response.hasPhotoOriginalUrl()) user.setHeadImgOrignal(response.getPhotoOriginalUrl());
        if (response.hasBindingId()) user.setBindingID(response.getBindingId());
        if (response.hasPublicKey()) user.setPublicKey(response.getPublicKey());
        if (response.hasAppPlt()) user.setmPlatform(response.getAppPlt().toString());
        if (response.hasAppVer()) user.setAppVer(response.getAppVer());
        if (response.hasShowPhoneSwitch()) user.setShowPhoneNumber("" + response.getShowPhoneSwitch());
        if (response.hasAkeyid()) {
            user.setAkeyId(response.getAkeyid());
        } else {
            AppLogger.w("UserManager", "no akey id:" + user.getName());
        }
        if (response.hasPasscode()) user.setPasscodeSwitch(response.getPasscode());
        if (response.hasScreenshotPunish()) user.setScreenShotPunish(response.getScreenshotPunish());
        if (response.hasDepartmentId()) {
            user.setmDepartment(response.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(user,false);
        }
        if (response.hasGroup()) user.setmGroup(response.getGroup());
        if (response.hasSortNumber()) user.setmSortNumber(response.getSortNumber());
        if (response.hasPublicKeyBundle()) {
            user.setmPubKeyBundle(response.getPublicKeyBundle());
        }
        if (response.hasDuty()) user.setDuty(response.getDuty());
        if (response.hasLabel()) {
            user.setLabel(response.getLabel());
            user.formatLabels();
        }
        return user;
    }

    // Department ids at or below 0 are ignored and the org name is kept. An id unknown to
    // OrganizationManager also keeps the old org name. With updateFriend true, the node is removed
    // and re-added so its status follows the new department.
    public void inflateUserDepartmentInfoAfterSetDepartmentId(User user, boolean updateFriend) {
        if (user == null) {
            AppLogger.w("UserManager", "null user");
            return;
        }
        if (user.getmDepartment() <= 0) {
            return;
        }
        String did = "" + user.getmDepartment();
        Department department = OrganizationManager.getInstance().getOrganizationById(did);
        if (department != null) {
            user.setmOrgName(department.departmentName);
        }
        if (updateFriend) {

            removeOrgNode(user.getName());
            addUserToOrgTree(user);
        }
    }

    // Updates the cached stranger in place, creating it if absent, with no version check and no
    // database write. The department is applied without moving any org-tree node.
    public User generateAStranger(Akeychat.StrangerInfo response) {
        if (response == null) {
            return null;
        }
        User result = getOneStrangerByName(response.getUsername(), true);
        if (response.hasNickname()) result.setNickName(response.getNickname());
        if (response.hasSex()) result.setGender(response.getSex().toString());
        if (response.hasRemark()) result.setRemark(response.getRemark());
        if (response.hasRegion()) result.setRegion(response.getRegion());
        if (response.hasPhotoThumbUrl()) result.setHeadImgThumb(response.getPhotoThumbUrl());
        if (response.hasPhotoOriginalUrl()) result.setHeadImgOrignal(response.getPhotoOriginalUrl());
        if (response.hasAkeyid()) {
            result.setAkeyId(response.getAkeyid());
        }
        if (response.hasDepartmentId()) {
            result.setmDepartment(response.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(result,false);
        }
        if (response.hasGroup()) result.setmGroup(response.getGroup());
        if (response.hasSortNumber()) result.setmSortNumber(response.getSortNumber());
        if (response.hasDuty()) result.setDuty(response.getDuty());
        return result;
    }

    // Local cleanup runs first whatever the roster says: notifications, the contact row, chat
    // history, drafts. The first branch runs only while the roster still has the entry and
    // friendsMap has the contact. It handles pending notices, keeps the user as a stranger when it
    // is in a shared group, and drops it from memory. VoIP cleanup and roster removal always run
    // last.
    public void safeDeleteAFriend(User user) {
        boolean isToastDeleteNotify = true;
        if (user == null) {
            AppLogger.w("UserManager", "user not exist in list,delete user encounter error");
            return;
        }
        String jid = user.getJID();
        String name = user.getName();
        NoticeManager.getInstance().clearIMMessageNotify(name);
        UserManager.getInstance().delUserLocal(name);
        MessageManager.getInstance().delChatHisByName(jid);
        // When an unstable chat between the own account and this contact exists, all unstable
        // messages are deleted and their notification cleared, not only this contact's.
        if (UnStableManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), jid) != null) {
            NoticeManager.getInstance().clearUnstableMessageNotify();
            UnStableManager.getIntance().deleteAllUnstableMessage();
        }
        Map<String, CharSequence> unSentMessage = MessageCache.getInstance().getTempSaveMapList();
        if (unSentMessage != null) {
            unSentMessage.remove(jid);
        }
        // still in roster and in the friends map: remove the friend and its notices
        if (ConnectionManager.Companion.getInstance().getRoster().getEntry(getBareJid(jid)) != null && contactersContainsKey(jid)) {
            List<Notice> noticeWith = NoticeManager.getInstance().getNoticeByWith(jid);
            if (noticeWith != null && noticeWith.size() > 0) {
                String status = noticeWith.get(0).getStatus();
                // A pending "wait_accept" notice is rewritten to the other status value and the
                // toast is suppressed. A notice already holding either of the two other values
                // also suppresses it.
                if ("wait_accept".equals(status)) {
                    NoticeManager.getInstance().updateAddFriendNotice(jid, "wait_accept", "UkVKRUNU");
                    AppContext.sendRefreshNoticeBroadcast();
                    isToastDeleteNotify = false;
                } else if ("UkVKRUNU".equals(status) || "UkVKRUNUED".equals(status)) {
                    isToastDeleteNotify = false;
                }
            }
            if (isToastDeleteNotify) {
                NoticeManager.getInstance().delNoticeByWith(jid);
                NoticeManager.getInstance().generateDeleteFriendNotice(user, "be_delete_friend_notify");
            }
            // The copy is made before removeUserFromRAM so that group views can still resolve this
            // member's profile through the stranger cache.
            if (GroupManager.getInstance().isSomeBodyInGroups(user.getName())) {
                AppLogger.i("UserManager", "this guy in my room add him into stg:" + user.getName());
                UserManager.getInstance().addOrUpdateStrangerInRamAndDB(user);
            } else {
                AppLogger.i("UserManager", "this guy not in my  any room:" + user.getName());
            }
            removeUserFromRAM(user.getJID());
            if (isToastDeleteNotify) {
                String nickName = user.getDisplayName();
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.navi_contacts) + nickName + StringUtils2.getStrByResId(R.string.had_deleted)));
                EventBusUtils.sendEvent(new UserHolder(user));
            } else {
                NoticeManager.getInstance().rejectWaitAcceptNotices(jid);
                NoticeManager.getInstance().rejectAddRequestNotices(jid);
                AppContext.sendRefreshMsgBroadcast();
            }
            AppLogger.i("UserManager", "remove : " + jid);
        } else {
            AppLogger.i("UserManager", "here reject(ed) jid:" + jid);
            NoticeManager.getInstance().rejectWaitAcceptNotices(jid);
            NoticeManager.getInstance().rejectAddRequestNotices(jid);
        }
        VoIpManager.getInstance().handleUserDelete(user);
        try {
            removeSubscriber(jid);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "remove error");
        }
    }

    // Blocking paged search. A send failure is only logged, so the call then waits the reply
    // timeout before returning null. It returns null for no connection, no reply or an error
    // reply, and otherwise returns the total count and the current page of users.
    public PublicUserPage queryPublicUser(String query, int page, int pageSize, Boolean searchDepartment) {
        PublicUserPage result = new PublicUserPage();
        PublicUserIQ request = new PublicUserIQ(query, page, pageSize, searchDepartment);
        PublicUserIQ resp = null;
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w("UserManager", "connection is null query public user failed");
            return null;
        }
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            connection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) when query public user ");
        }
        try {
            resp = (PublicUserIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w("UserManager", "encounter excp(fail) when query public user result");
        }
        if (resp == null) {
            AppLogger.w("UserManager", "encounter excp (no resp) when send public user info.");
            return null;
        }
        if (resp.getError() != null) {
            AppLogger.w("UserManager", "encounter excp (err code) when send public user info." + resp.getError().toString());
            return null;
        }
        result.totalCount = resp.getTotalCount();
        AppLogger.i("UserManager", "total address book count:" + result.totalCount);
        result.users = resp.getPublicUsers();
        return result;
    }

    // Lazy: the batch request goes out on subscription. A reply of any other type becomes
    // IQException SERVER_INTERNAL_ERR, and a matching one emits its user list once.
    public Observable<List<User>> queryStrangerUser(List<String> usernames) {
        UsersBasicInfoIQ request = new UsersBasicInfoIQ(usernames);
        return ConnectionManager.Companion.getInstance().sendIQWithRx(request).flatMap(resp -> Observable.create(e -> {
            if (!(resp instanceof UsersBasicInfoIQ)) {
                AppLogger.w("UserManager", "illegal pack");
                e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            e.onNext(((UsersBasicInfoIQ) resp).getPublicUsers());
            e.onComplete();
        }));
    }

    // The blocking exchange runs on whatever scheduler subscribes. Only direct children of
    // departmentID are kept: child departments and users whose own department matches. The count
    // starts from the reply's total and adds each child's count. Total 2 with children of 5 and 3
    // gives 10 and a user count of 8, plus one per listed stranger.
    public Observable<PublicUserDepartmentIQ> queryDepartment(long departmentID, int page, int pageSize, boolean replaceNullStrangerPhoto) {
        return Observable.create(e -> {
            PublicUserDepartmentIQ request = new PublicUserDepartmentIQ(departmentID, page, pageSize, replaceNullStrangerPhoto);
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            if (connection == null) {
                AppLogger.w("UserManager", "connection is null query public user failed");
                e.onError(new RuntimeException("bad network"));
                return;
            }
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
            PublicUserDepartmentIQ resp = null;
            try {
                connection.sendStanza(request);
            } catch (Exception ex) {
                e.onError(ex);
                AppLogger.w("UserManager", "encounter excp(fail) when query public user ");
                return;
            }
            try {
                resp = (PublicUserDepartmentIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLogger.w("UserManager", "encounter excp(fail) when query public user result");
            }
            if (resp == null) {
                e.onError(new IQException(IQException.TIMEOUT));
                return;
            }
            Akeychat.PublicUserDepartmentResponse response = resp.getmResponse();
            List<Akeychat.Department> departmentList = response.getDepartmentList();
            long departmentCount = response.getTotalCount();
            int userCount = 0;
            List<Object> data = new ArrayList<>();
            Map<String, Department> deptMap = new HashMap<>(20);
            if (departmentList != null) {
                for (Akeychat.Department department : departmentList) {
                    String departmentId = department.getDepartmentId() + StringUtils.getEmptyString();
                    // The Department object from OrganizationManager is reused and overwritten, so
                    // the new name, count and priority, and the collapsed state, become visible to
                    // every other holder of that object.
                    Department vo = OrganizationManager.getInstance().getOrganizationById(departmentId);
                    if (null == vo) {
                        vo = new Department();
                    }
                    vo.departmentId = departmentId;
                    vo.count = department.getCount();
                    vo.parentDepartmentId = department.getParentDepartmentId() + StringUtils.getEmptyString();
                    vo.departmentName = department.getName();
                    vo.setmPriority(department.getPriority());
                    vo.setVirtual(department.getIsVirtual());
                    if (department.getParentDepartmentId() == departmentID) {
                        deptMap.put(vo.departmentId, vo);
                        vo.setExpanded(false);
                        userCount = (int) (userCount + department.getCount());
                        departmentCount += department.getCount();
                        data.add(vo);
                    }

                }
            }
            List<Akeychat.StrangerInfo> strangers = response.getPublicUserListList();
            for (Akeychat.StrangerInfo info : strangers) {
                if (null != info) {
                    // Each listed user is merged into the stranger cache through
                    // generateAStranger, so browsing a department also refreshes cached strangers.
                    User user = generateAStranger(info);
                    // 填充组织名称
                    Department department = deptMap.get(user.getmDepartment() + StringUtils.getEmptyString());
                    if (null != department)
                        user.setmOrgName(department.departmentName);
                    userCount++;
                    data.add(user);
                }
            }
            // Second pass over the collected data, removing any department whose parent is not
            // departmentID and any user outside that department.
            Iterator<Object> iterator = data.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof Department) {
                    if (departmentID != (Long.parseLong(((Department) object).getmParentId()))) {
                        iterator.remove();
                    }
                } else if (object instanceof User && departmentID != ((User) object).getmDepartment()) {
                    iterator.remove();
                }
            }
            resp.setmTotalCount(departmentCount);
            resp.count = userCount;
            resp.totalCount = departmentCount;
            resp.departments = data;
            e.onNext(resp);
            e.onComplete();
        });
    }

    // One entry per contact except the assistant, with the value inverted: a contact whose push
    // status is true produces value false.
    public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList() {
        List<Akeychat.UserPrivateWithBoolean> result = new ArrayList<>();
        if (null == this.friendsMap) {
            AppLogger.w("UserManager", "contacter is null get null push status list");
            return result;
        }
        for (String key : this.friendsMap.keySet()) {
            if ("customerservice".equals(key)) {
                AppLogger.w("UserManager", "akey xiaomi do not need caculate push status");
                continue;
            }
            User one = this.friendsMap.get(key);
            if (one == null) {
                AppLogger.w("UserManager", "sorry his(" + key + ") info is null,skit him/her");
                continue;
            }
            Akeychat.UserPrivateWithBoolean.Builder builder = Akeychat.UserPrivateWithBoolean.newBuilder();
            builder.setWithId(StringUtils2.getJidByName(key));
            builder.setValue(!one.getPushStatus());
            result.add(builder.build());
        }
        return result;
    }

    // Only contacts with a non-empty alias produce an entry, and the assistant is skipped.
    public List<Akeychat.UserPrivateWithString> getAliasList() {
        List<Akeychat.UserPrivateWithString> result = new ArrayList<>();
        if (null == this.friendsMap) {
            AppLogger.w("UserManager", "contacter is null get null push status list");
            return result;
        }
        for (String key : this.friendsMap.keySet()) {
            if ("customerservice".equals(key)) {
                AppLogger.w("UserManager", "akey xiaomi do not need caculate alias");
                continue;
            }
            User one = this.friendsMap.get(key);
            if (one == null) {
                AppLogger.w("UserManager", "sorry his(" + key + ") info is null,skit him/her");
                continue;
            }
            String alias = one.getRemarkNickName();
            if (TextUtils.isEmpty(alias)) {
                continue;
            }
            Akeychat.UserPrivateWithString.Builder builder = Akeychat.UserPrivateWithString.newBuilder();
            builder.setWithId(StringUtils2.getJidByName(key));
            builder.setValue(alias);
            result.add(builder.build());
        }
        return result;
    }

    // Returns null only when friendsMap is null. The assistant and the own account are skipped.
    // One builder is reused, cleared before each contact, and build() yields an independent
    // message each time, so the reuse does not alias results.
    public List<Akeychat.UserPublicSyncResponse> getFriendInfoList() {
        User one;
        String info = null;
        List<Akeychat.UserPublicSyncResponse> result = null;
        Akeychat.UserPublicSyncResponse.Builder response = null;
        ConcurrentMap<String, User> map = this.friendsMap;
        if (null == this.friendsMap) {
            AppLogger.w("UserManager", "mFriendsMap is null in get  friend info list");
            return result;
        }
        Set<String> set = this.friendsMap.keySet();
        Iterator<String> ite = set.iterator();
        result = new ArrayList<>();
        response = Akeychat.UserPublicSyncResponse.newBuilder();
        while (ite.hasNext()) {
            info = ite.next();
            one = map.get(info);
            if (one == null) {
                AppLogger.w("UserManager", "user info is null:" + info);
                continue;
            }
            if ("customerservice".equals(one.getName())) {
                AppLogger.w("UserManager", "its akey-xiaomi do not check in friends list ");
                continue;
            }
            if (AppConfigManager.getInstance().getUsername().equals(one.getName())) {
                AppLogger.w("UserManager", "its me do not check in friends list ");
                continue;
            }
            response.clear();
            response.setUsername(one.getName());
            response.setVersioncode(one.getVersionCode());
            response.setNickname(one.getNickName());
            response.setSex(User.transformSex(one.getGender()));
            if (!TextUtils.isEmpty(one.getRemark())) response.setRemark(one.getRemark());
            if (!TextUtils.isEmpty(one.getRegion())) response.setRegion(one.getRegion());
            if (!TextUtils.isEmpty(one.getHeadImgThumb())) response.setPhotoThumbUrl(one.getHeadImgThumb());
            if (!TextUtils.isEmpty(one.getHeadImgOrignal())) response.setPhotoOriginalUrl(one.getHeadImgOrignal());
            if (!TextUtils.isEmpty(one.getBindingID())) response.setBindingId(one.getBindingID());
            String publicKey = one.getPublicKey();
            if (!TextUtils.isEmpty(publicKey)) response.setPublicKey(publicKey);
            response.setAppPlt(User.transformPlatform(one.getmPlatform()));
            if (!TextUtils.isEmpty(one.getAppVer())) response.setAppVer(one.getAppVer());
            response.setShowPhoneSwitch(one.isShowPhoneNumber());
            String akeyID = one.getAkeyId();
            if (!TextUtils.isEmpty(akeyID)) {
                response.setAkeyid(akeyID);
            }
            response.setPasscode(one.getPasscodeSwitch());
            response.setScreenshotPunish(one.isScreenShotPunish());
            response.setDepartmentId(one.getmDepartment());
            String group = one.getmGroup();
            if (!TextUtils.isEmpty(group)) response.setGroup(group);
            response.setSortNumber(one.getmSortNumber());
            result.add(response.build());
        }
        return result;
    }

    /**
     * 在组织架构更新数据后，需要更新当前缓存的数据
     */
    public void notifyOrganizationsDataSetUpdated() {
        // Call after the organization data changes. userMe must be loadable. Contacts with a known
        // department above 0 are re-linked into the org tree and get the fresh org name. Strangers
        // only get the org name, since they have no tree nodes.
        User me = UserManager.getInstance().getUserMe();
        String did = "" + me.getmDepartment();
        Department department = OrganizationManager.getInstance().getOrganizationById(did);
        if (department != null) {
            me.setmOrgName(department.departmentName);
        }
        ConcurrentHashMap<String, User> friends = UserManager.getInstance().getmFriendsMap();
        if (friends != null) {
            for (Map.Entry<String, User> item : friends.entrySet()) {
                User user = item.getValue();
                if (null == user || user.getmDepartment() < 1) {
                    continue;
                }
                String departmentId = "" + user.getmDepartment();
                Department organization = OrganizationManager.getInstance().getOrganizationById(departmentId);
                if (organization == null) {
                    continue;
                }
                addUserToOrgTree(user);
                user.setmOrgName(organization.departmentName);
            }
        }
        SparseArray<User> strangers = UserManager.getInstance().getStrangerCache();
        if (strangers != null) {
            for (int i = 0; i < strangers.size(); i++) {
                int key = strangers.keyAt(i);
                User user = strangers.get(key);
                if (user == null) {
                    continue;
                }
                String departmentId = "" + user.getmDepartment();
                Department organization = OrganizationManager.getInstance().getOrganizationById(departmentId);
                if (organization == null) {
                    continue;
                }
                user.setmOrgName(organization.departmentName);
            }
        }
    }

    // The key is either a username or a department id, because both kinds share orgNodes.
    public ContactEntry getOrgNode(String userName) {
        return orgNodes.get(userName);
    }

    // Returns users in a known department, then department nodes (those without a user), then
    // users whose status is "0". Each group is sorted with OrgNodeComparator before they are
    // joined.
    public ArrayList<ContactEntry> getAllOrgList() {
        ArrayList<ContactEntry> result = new ArrayList<>();
        if (orgNodes == null) {
            AppLogger.w("UserManager", "empty nodes");
            return result;
        }
        ArrayList<ContactEntry> nodes = new ArrayList<>();
        ArrayList<ContactEntry> disabledUser = new ArrayList<>();
        Iterator<String> keys = orgNodes.keySet().iterator();
        String one = null;
        ContactEntry user = null;
        while (keys.hasNext()) {
            one = keys.next();
            user = orgNodes.get(one);
            if (user != null && user.getmUser() == null) {
                result.add(user);
            } else if (user != null && user.getmUser() != null) {
                if ("0".equals(user.status)) {
                    disabledUser.add(user);
                } else {
                    nodes.add(user);
                }
            }
        }
        Collections.sort(result, new OrgNodeComparator());
        Collections.sort(nodes, new OrgNodeComparator());
        Collections.sort(disabledUser, new OrgNodeComparator());
        nodes.addAll(result);
        nodes.addAll(disabledUser);
        return nodes;
    }

    // Returns every node whose parent id equals status: the users and sub-departments directly
    // under that department.
    private List<ContactEntry> getChildOrgNodes(String status) {
        List<ContactEntry> result = new ArrayList<>();
        if (status == null || orgNodes == null) {
            return result;
        }
        Iterator<String> keys = orgNodes.keySet().iterator();
        String one = null;
        ContactEntry user = null;
        while (keys.hasNext()) {
            one = keys.next();
            user = orgNodes.get(one);
            if (status.equals(user.status)) {
                result.add(user);
            }
        }
        return result;
    }

    // Removes the node and then, when its parent has no children left, removes the parent too.
    // Dropping the last user of department 12 removes node 12, and node 3 goes as well if 12 was
    // its only child. For status "0" there is no such node, so the cascade stops.
    private void removeOrgNode(String name) {
        if (orgNodes == null)
            return;
        ContactEntry user = orgNodes.get(name);
        orgNodes.remove(name);
        if (user != null) {
            List<ContactEntry> userList = getChildOrgNodes(user.status);
            if (userList == null || userList.size() == 0) {
                removeOrgNode(user.status);
            }
        }
    }

    // Created lazily by addUserToOrgTree, and not cleared by destroy() or initLocalFriends.
    private ConcurrentMap<String, ContactEntry> orgNodes;

    // Holds a mix of Group, GroupUser and User objects for the second selection API, compared by
    // simple name or username.
    private ArrayList<Object> selectedObjects;

    // Creates the list on first use and returns it live, so callers may add to it directly.
    public synchronized ArrayList<Object> getSelectedUserList() {
        if (this.selectedObjects == null) {
            this.selectedObjects = new ArrayList<>();
        }
        return this.selectedObjects;
    }

    // Identity is Group.getSimpleName() or the username. Any object that is neither Group nor
    // GroupUser is cast to User, so other types throw ClassCastException.
    public boolean isUserSelected(Object objUser) {
        if (objUser == null || selectedObjects == null) {
            return false;
        }
        String id = (objUser instanceof Group) ? ((Group) objUser).getSimpleName() : ((objUser instanceof GroupUser) ? ((GroupUser) objUser).getName() : ((User) objUser).getName());
        for (Object selected : selectedObjects) {
            if (selected == null) {
                continue;
            }
            String selectId = (selected instanceof Group) ? ((Group) selected).getSimpleName() : ((selected instanceof GroupUser) ? ((GroupUser) selected).getName() : ((User) selected).getName());
            if (selectId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void clearSelectedUserList() {
        if (this.selectedObjects != null) {
            this.selectedObjects.clear();
            this.selectedObjects = null;
        }
    }

    // Tries equals() first. Otherwise it removes the first entry with the same simple name or
    // username, so a duplicate added twice needs two calls.
    public void removeSelectedUser(Object objUser) {
        if (this.selectedObjects != null && objUser != null) {
            if (this.selectedObjects.remove(objUser)) {
                return;
            }
            int childCount = this.selectedObjects.size();
            String id = (objUser instanceof User) ? ((User) objUser).getName() : ((objUser instanceof GroupUser) ? ((GroupUser) objUser).getName() : ((Group) objUser).getSimpleName());
            for (int i = 0; i < childCount; i++) {
                Object one = this.selectedObjects.get(i);
                String selectId = (one instanceof Group) ? ((Group) one).getSimpleName() : ((one instanceof GroupUser) ? ((GroupUser) one).getName() : ((User) one).getName());
                if (selectId.equals(id)) {
                    this.selectedObjects.remove(i);
                    break;
                }
            }
        }
    }

    // No duplicate check is made; callers use isUserSelected first when each entry should appear
    // once.
    public void addSelectedUserIntoList(Object user) {
        if (this.selectedObjects == null) {
            this.selectedObjects = new ArrayList<>();
        }
        this.selectedObjects.add(user);
    }

    // Null until the first registration, so readers of getUserSelectListeners must handle null.
    public ArrayList<ContactSelectionListener> selectListeners;

    public ArrayList<ContactSelectionListener> getUserSelectListeners() {
        return selectListeners;
    }

    public void registerUserSelectListener(ContactSelectionListener listener) {
        if (selectListeners == null) {
            selectListeners = new ArrayList<>();
        }
        selectListeners.add(listener);
    }

    public void unregisterUserSelectListener(ContactSelectionListener listener) {
        if (selectListeners == null)
            return;
        selectListeners.remove(listener);
    }

    // Lazy add-friend request prepared by requestAutoAddFriend and consumed by
    // checkRequestAddFriend. It is cleared only by clearAutoAddFriendRequest.
    Observable<String> autoAddRequest;

    // Needs both the prepared request and the shared observer. The chain waits on an io thread
    // until online, then subscribes to the add request, pauses 1.5 seconds, and delivers its
    // result or error to the observer on the main thread.
    public void checkRequestAddFriend() {
        if (autoAddRequest == null || AkeyChatUtils.stringObserver == null) {
            return;
        }
        Observable.create(e -> {
            AppLogger.i("UserManager", "check auto add friend,-1," + Thread.currentThread().getName());
            // Polls every 2000 ms until the account is online or the stream is disposed; an
            // interrupt only shortens one wait. Being offline for five seconds costs about three waits.
            while (!e.isDisposed()) {
                boolean isOnline = AppConfigManager.getInstance().isOnline();
                if (!isOnline) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                AppLogger.i("UserManager", "check auto add friend,is app online?" + isOnline);
                if (isOnline) {
                    break;
                }
            }
            AppLogger.i("UserManager", "check auto add friend,-2");
            e.onNext("ok");
            e.onComplete();
        }).flatMap(r -> autoAddRequest).map(r -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return r;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(AkeyChatUtils.stringObserver);
    }

    // Disposes the running subscription, if any, and forgets both the observer and the request, so
    // a later checkRequestAddFriend does nothing until both are set again.
    public void clearAutoAddFriendRequest() {
        if (AkeyChatUtils.stringObserver != null && AkeyChatUtils.stringObserver.disposable != null) {
            if (!AkeyChatUtils.stringObserver.disposable.isDisposed()) {
                AkeyChatUtils.stringObserver.disposable.dispose();
            }
            AkeyChatUtils.stringObserver = null;
        }
        autoAddRequest = null;
    }

    public void requestAutoAddFriend(String jid) {
        AppLogger.i("UserManager", "check auto add friend,add user:" + jid);
        // Nothing is sent until checkRequestAddFriend subscribes. All attempts reuse one stanza id
        // and one collector, each waiting the default timeout. A reply of another type makes the
        // cast throw, which becomes SERVER_INTERNAL_ERR. No reply after three attempts gives
        // TIMEOUT, and a reply without success gives SERVER_INTERNAL_ERR.
        autoAddRequest = Observable.create(e -> {
            AppLogger.i("UserManager", "check time:" + System.currentTimeMillis() + "," + Thread.currentThread().getName());
            XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
            if (connection == null) {
                AppLogger.w("UserManager", "connection is null send add user failed");
                e.onError(new IQException(IQException.OFFLINE));
                return;
            }
            AddFriendIQ request = new AddFriendIQ(jid);
            AddFriendIQ response = null;
            Stanza stanza = null;
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
            try {
                short timeCount = 0;
                // retry up to 3 times until the server confirms
                while (true) {
                    try {
                        connection.sendStanza(request);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppLogger.w("UserManager", "encounter excp(fail) when send add user ");
                    }
                    try {
                        stanza = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    response = (AddFriendIQ) stanza;
                    ++timeCount;
                    if (timeCount >= 3 || (response != null && response.isSuccess())) {
                        break;
                    }
                }
                collector.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex instanceof ClassCastException) {
                    e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                } else {
                    AppLogger.w("UserManager", "encounter excp(fail) when send add user result");
                }
            }
            if (response == null) {
                e.onError(new IQException(IQException.TIMEOUT));
                return;
            }
            if (!response.isSuccess()) {
                e.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            e.onNext("success");
            e.onComplete();
        });
    }

    // Empty input is false. Otherwise it is the same username-or-JID check as
    // contactersContainsKey.
    public boolean isMyFriend(final String jidOrName) {
        if (TextUtils.isEmpty(jidOrName)) {
            AppLogger.w("UserManager", "name is empty:" + jidOrName);
            return false;
        }
        return UserManager.getInstance().contactersContainsKey(jidOrName);
    }

    /**
     * 检查单聊消息是否可以发送，可以发送时返回 "C-S-M-P"，否则返回提示文案
     */
    public static String checkSendSingleMessage(String longID, String msgType, String burnType) {
        // For the assistant, only text, audio, video and image messages without burn-after-read
        // pass, and each refusal names the assistant's nickname. Other chats need security mode,
        // and burn-after-read to the own account is refused with the cloud name. The burn check
        // comes before the type checks.
        if (AkeyChatUtils.isAKeyAssistant(longID)) {
            User user = UserManager.getInstance().getUserIncontacters("customerservice");
            //非法的burn_after_read消息类型
            if ("burn_after_read".equals(burnType)) {
                return StringUtils2.getStrByResId(R.string.send_message_customerservice, user.getNickName());
            } else if ("card".equals(msgType)) {
                return StringUtils2.getStrByResId(R.string.card_customerservice_hint, user.getNickName());
            } else if ("file".equals(msgType)) {
                return StringUtils2.getStrByResId(R.string.file_not_support_in_session, user.getNickName());
            } else if ("articles".equals(msgType)) {
                return StringUtils2.getStrByResId(R.string.article_not_support_in_session, user.getNickName());
            } else if (!("text".equals(msgType) || "audio".equals(msgType) || "video".equals(msgType) || "image".equals(msgType))) {
                return StringUtils2.getStrByResId(R.string.comm_not_support_in_session, user.getNickName());
            }
        } else {
            if (!AKeyManager.isSecurity()) {
                return StringUtils2.getStrByResId(R.string.no_sec_mode_forbidden_send_msg);
            }
            if ("burn_after_read".equals(burnType) && AppConfigManager.getInstance().getUsername().equals(longID)) {
                return StringUtils2.getStrByResId(R.string.burn_not_support_in_session, StringUtils2.getStrByResId(R.string.ak_cloud));
            }
        }
        return "C-S-M-P";
    }

    public static Jid getJid(String jid) {
        Jid realJid = null;
        try {
            realJid = JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return realJid;
    }

    public static DomainBareJid getDomainJid(String jid) {
        DomainBareJid domainBareJid = null;
        try {
            domainBareJid = JidCreate.domainBareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return domainBareJid;
    }

    public static EntityBareJid getEntityJid(String jid) {
        EntityBareJid entityBareJid = null;
        try {
            entityBareJid = JidCreate.entityBareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return entityBareJid;
    }

    public static String getStrJid(Jid jid) {
        // Throws on a null Jid.
        return jid.toString();
    }

    // Only contacts can be pinned. A non-contact returns -1. Memory and the pin event come first,
    // then the database. The return value is the number of rows updated.
    private int stickFriendLocally(String userName, long stickTime) {
        User user = getContacterByUserName(userName);
        //user is null
        if (user == null) {
            AppLogger.w("UserManager", "the user is not friend:" + userName);
            return -1;
        }
        user.setStick(stickTime);
        EventBusUtils.sendEvent(new StickBotEvent("stick-user-event"));
        int updatedRows = updateStickInDb(userName, stickTime);
        AppLogger.i("UserManager", "check update user stick time ret:" + updatedRows + ",time:" + stickTime + ",name:" + userName);
        return updatedRows;
    }

    public void stickFriendSessionAsync(String userName, long stickTime) {
        // Queued on the worker, so the caller gets no row count.
        addUserManagerWork(() -> stickFriendLocally(userName, stickTime));
    }

    public Observable<Integer> stickFriendSessionWithRx(String userName, long stickTime) {
        // Runs the database write on whatever scheduler subscribes and emits the updated row count
        // once.
        return Observable.create(e -> {
            int updatedRows = stickFriendLocally(userName, stickTime);
            e.onNext(updatedRows);
            e.onComplete();
        });
    }

    // The assistant's pin time lives in akey_assistant, every other contact's in contacts, each
    // keyed by its name column.
    private int updateStickInDb(String userName, long stickTime) {

        ContentValues values = new ContentValues();
        int updatedRows;
        if ("customerservice".equals(userName)) {
            values.put("stick", stickTime);
            updatedRows = getDbHelper().update("akey_assistant", values,
                    "akey_assistant_name=?", new String[]{userName});
        } else {
            values.put("stick", stickTime);
            updatedRows = getDbHelper().update("contacts", values,
                    "contact_name=?", new String[]{userName});
        }
        return updatedRows;
    }

    // Runs server discovery first, then builds an HTTPS base URL from the discovered app-server
    // host and port and a new Retrofit client for each call. It sends the akey id and passcode,
    // and attaches the discovered config to the response as userInfo.
    public static Observable<UserInfoApi.UserInfoResponse> queryUserName(final String userName, final String passcode) {
        return AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), true, true).flatMap(serverConfig -> {
            StringBuilder builder = new StringBuilder();
            builder.append("https://")
                    .append(serverConfig.getAppSrvHost())
                    .append(":")
                    .append(serverConfig.getAppSrvPort());
            okhttp3.OkHttpClient okHttpClient = HttpsUtils.getOkHttpClientBuilder(builder.toString(), null, false).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(builder.toString())
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
            final UserInfoApi api = retrofit.create(UserInfoApi.class);
            Map<String, String> params = new HashMap<>();
            params.put("type", "akeyid");
            params.put("key", userName);
            params.put("passwd", passcode);
            Observable<UserInfoApi.UserInfoResponse> ret = api.getQRCode(params).map(
                    result -> {
                        result.userInfo = serverConfig;
                        return result;
                    });
            return ret;
        });
    }

    // On a matching reply, the bundle is stored on the resolved user, which may come from
    // contacts, strangers or a server lookup, and queued for the contacts table. The bundle is
    // returned even when no user resolves. Any other reply or a send failure returns null.
    public Akeychat.E2EKeysPublicBundle queryUserPublicKeyBundle(String userName) {
        FriendKeyBundleIQ iq = new FriendKeyBundleIQ(userName);
        Stanza resp;
        try {
            resp = ConnectionManager.Companion.getInstance().sendIQDirectly(iq);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.w("UserManager", "query key bundle failed");
            return null;
        }
        if (resp instanceof FriendKeyBundleIQ) {
            FriendKeyBundleIQ bundle = (FriendKeyBundleIQ) resp;
            Akeychat.FriendE2EKeyBundleQueryResponse response = bundle.getProtoResponse();
            User user = getUserInfoByName(userName);
            if (user != null) {
                user.setmPubKeyBundle(response.getKeybundle());
                saveOrUpdateUserInfoInDBWithWorker(user);
            }
            return response.getKeybundle();
        } else {
            AppLogger.w("UserManager", "can't get friend: " + userName + "'s key bundle");
            return null;
        }

    }

    // Registers one roster listener that tracks online resources per bare JID. Presences from
    // domains starting with "conference." are ignored. Each resource change posts a BareJidEvent,
    // which the online checks below rely on.
    public void addPresenceListener() {
        if (presenceListenerAdded) {
            AppLogger.w("UserManager", "is add do not add again");
            return;
        }
        Roster roster = ConnectionManager.Companion.getInstance().getRoster();
        PresenceEventListener presenceEventListener = new PresenceEventListener() {
            @Override
            public void presenceAvailable(FullJid address, Presence availablePresence) {
                BareJid bareJid = address.asBareJid();
                DomainBareJid domainBareJid = address.asDomainBareJid();
                if (domainBareJid.toString().startsWith("conference.")) {
                    return;
                }

                if (address.hasResource()) {
                    ArrayList<Resourcepart> resources = resourcesByJid.get(bareJid);
                    if (resources == null) {
                        resources = new ArrayList<>();
                        resourcesByJid.put(bareJid, resources);
                    }
                    // The same resource announced twice is stored twice, and the unavailable
                    // handler removes one occurrence per call, matching ArrayList.remove(Object).
                    resources.add(address.getResourceOrEmpty());
                    EventBusUtils.sendEvent(new BareJidEvent(bareJid));
                }

                AppLogger.i("UserManager", "check available:" + address + ",get domain:" + address.getDomain());
            }

            @Override
            public void presenceUnavailable(FullJid address, Presence presence) {
                BareJid bareJid = address.asBareJid();
                ArrayList<Resourcepart> resources = resourcesByJid.get(bareJid);
                if (resources != null) {
                    resources.remove(address.getResourceOrEmpty());
                    EventBusUtils.sendEvent(new BareJidEvent(bareJid));
                }
                AppLogger.i("UserManager", "check unavailable:" + address);
            }

            @Override
            public void presenceError(Jid address, Presence errorPresence) {
                AppLogger.i("UserManager", "check error:" + address);
            }

            @Override
            public void presenceSubscribed(BareJid address, Presence subscribedPresence) {
                AppLogger.i("UserManager", "check subscribed:" + address);
            }

            @Override
            public void presenceUnsubscribed(BareJid address, Presence unsubscribedPresence) {
                AppLogger.i("UserManager", "check un subscribed:" + address);
            }
        };
        roster.addPresenceEventListener(presenceEventListener);
        presenceListenerAdded = true;
    }

    // Filled only by the presence listener. An absent key means no available resource has been
    // seen for that bare JID.
    private ArrayMap<BareJid, ArrayList<Resourcepart>> resourcesByJid = new ArrayMap<>();

    // Looks up the own account's JID in the presence map, returning false when no profile can be
    // obtained.
    public boolean isMyDesktopOnLine() {
        User me = getUserMe();
        if (me != null) {
            return isDesktopOnLine(me.getJID());
        }
        return false;
    }

    // Despite the parameter name, the value is parsed as a bare JID, so a plain username will not
    // match the stored keys. It returns true when any resource starts with "desktop.".
    public boolean isDesktopOnLine(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return false;
        }
        boolean desktopOnLine = false;
        ArrayList<Resourcepart> online = resourcesByJid.get(getBareJid(userName));
        if (online == null) {
            return false;
        }
        for (Resourcepart p : online) {
            String s = p.toString();
            if (s.startsWith("desktop.")) {
                desktopOnLine = true;
            }
        }
        return desktopOnLine;
    }

    // Priority is desktop resource, then any other non-empty resource, then an empty resource, and
    // finally offline. An entry whose resources were all removed reports offline.
    public String getAvailablePlatform(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return StringUtils2.getStrByResId(R.string.offline);
        }
        ArrayList<Resourcepart> online = resourcesByJid.get(getBareJid(jid));
        if (online == null) {
            return StringUtils2.getStrByResId(R.string.offline);
        }
        boolean desktopOnLine = false;
        boolean phoneOnline = false;
        boolean onePhoneOnline = false;
        for (Resourcepart p : online) {
            String s = p.toString();
            if (s.startsWith("desktop.")) {
                desktopOnLine = true;
            } else if (!TextUtils.isEmpty(s)) {
                phoneOnline = true;
            } else {
                onePhoneOnline = true;
            }
        }
        if (desktopOnLine) {
            return StringUtils2.getStrByResId(R.string.desktop_online);
        } else if (phoneOnline) {
            return StringUtils2.getStrByResId(R.string.phone_online);
        } else if (onePhoneOnline) {
            return StringUtils2.getStrByResId(R.string.online);
        } else {
            return StringUtils2.getStrByResId(R.string.offline);
        }
    }


    // Matches by local part and returns the pending-subscription flag of the first roster entry
    // found, or false when none matches.
    public boolean isAddedUser(String jidOrName) {
        if (jidOrName == null) {
            AppLogger.w("UserManager", "jid is null");
            return false;
        }
        Roster roster = ConnectionManager.Companion.getInstance().getRoster();
        for (RosterEntry entry : roster.getEntries()) {
            if (jidOrName.equals(entry.getJid().getLocalpartOrNull().toString())) {
                return entry.isSubscriptionPending();
            }
        }
        return false;
    }
}
