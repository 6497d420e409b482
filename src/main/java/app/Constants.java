/*
 * Shared preference and bundle keys, broadcast action names and storage paths. Most action strings
 * end with PID, the process id read when the class initializes. For example, PID 4321 gives
 * REFRESH_MSG = "request.refresh.msg4321", so a receiver only matches broadcasts built in the same
 * process. Some actions insert an underscore before the id and others do not, so senders and
 * receivers must use these constants instead of rebuilding the strings. The path constants are
 * computed once, when the class first loads.
 */
package app;

import app.chat.utils.FileUtils;

import android.os.Process;

public final class Constants {

    /* ************************************************************** */
    /* **************** SharedPreferences and bundle key ************ */
    /* ************************************************************** */
    public static String CONTACT_USERS = "contactUsers";
    public static String FRIEND_USERS = "friendUsers";
    public static String PHONE_USERS = "phoneUsers";
    public static String CONTACT_USERS_TITLE = "contactUsersTitle";
    public static String FRIEND_USERS_TITLE = "friendUsersTitle";
    public static String PHONE_USERS_TITLE = "phoneUsersTitle";

    /**
     * Not assigned here, so it is null until other code sets it.
     */
    public static String CURRENT_USER_NAME;
    public static String EMPTY = "";
    /**
     * Declared before every action that uses it, because static initializers run in textual order.
     */
    public static int PID = Process.myPid();


    /* ******************************************************************** */
    /* ****************** Broadcast Actions **** *************************** */
    /* ******************************************************************** */
    public static final String ACTION_SYS_MSG = "action_sys_msg" + PID;
    /**
     * Ends in an underscore before the id, unlike ACTION_SYS_MSG above.
     */
    public static final String ACTION_RECONNECT_STATE = "action_reconnect_state_" + PID;

    /**
     * An Android vibration pattern: 0 ms delay, 1000 ms on, 1000 ms off.
     */
    public static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    /**
     * Fixed when Constants first loads, from the root path FileUtils reports at that time.
     */
    public static final String APP_CACHE_PATH = FileUtils.getAppRootPath() + "/cache";
    public static final String APP_LOG_PATH = FileUtils.getAppRootPath() + "/log";


    public static class AppPaths{
        /**
         * Initialized only when AppPaths is first used, separately from Constants' own
         * initialization.
         */
        public static String APP_DATA_PATH=FileUtils.getAppDataPath();
    }

    /******************************************************************/
    /****************** Broadcast Actions **** ************************/
    /******************************************************************/
    public static final String ROSTER_DELETED = "roster.deleted" + PID;
    /**
     * The roster actions use dotted names followed directly by PID, for example
     * "roster.presence.changed" plus the id.
     */
    public static final String ROSTER_PRESENCE_CHANGED = "roster.presence.changed" + PID;
    public static final String ROSTER_SUBSCRIBE = "roster.subscribe" + PID;
    public static final String ROSTER_NEW_CTRL_MESSAGE = "roster.newctrlmessage" + PID;

    public static final String REFRESH_MSG = "request.refresh.msg" + PID;
    public static final String REFRESH_GROUP_LIST = "request.refresh.grouplist" + PID;
    public static final String REFRESH_GROUP_INFO = "request.refresh.groupinfo" + PID;
    public static final String REFRESH_GROUP_MODE = "request.refresh.groupmode" + PID;
    public static final String REFRESH_NOTICE = "request.refresh.notice" + PID;

    /**
     * STOP_SERVICE is the action AppContext.sendStopService broadcasts; STOP_SERVICE_DONE is a
     * separate action.
     */
    public static final String STOP_SERVICE = "request.stop.service_" + PID;
    public static final String STOP_SERVICE_DONE = "request.stop.service.done_" + PID;
    public static final String IMMESSAGE_SEND_FILE = "immessage.sendfile" + PID;

    public static final String POSITIONING_MSG_LISTVIEW = "positioning_msg_listview" + PID;
    public static final String IMMESSAGE_SEND_MESSAGE = "immessage.sendmessage" + PID;
    public static final String IMMESSAGE_SEND_MESSAGE_RESULT = "immessage.sendmessage.result" + PID;
    public static final String GROUP_DESTROY = "immessage.group.destroy" + PID;
    public static final String GROUP_UPDATE = "immessage.group.update" + PID;

    public static final String REMOTE_DESTROY = "immessage.remotedestroy" + PID;//收到销毁已读消息
    public static final String BUCK_REMOTE_DESTROY = "immessage.buckremotedestroy" + PID;//收到销毁最近更新消息
    public static final String RECEIPTS_DESTROYED = "immessage.receipts.destroyed" + PID;
    public static final String RECEIPTS_READ = "immessage.receipts.read" + PID;
    public static final String AUKEY_STATUS_UPDATE = "aukey.status.update" + PID;

    public static final String DELETE_CONTACT_MSG_ACTION = "delete_contact_msg_action" + PID;
    public static final String JID_DELETE_RECEIPT_ACTION = "jid_delete_receipt_action" + PID;
    public static final String ROOM_DESTROY_RECEIPT_ACTION = "room_destroy_receipt_action" + PID;
    public static final String DELETE_ALL_CIPHER_MSG_ACTION = "delete_all_cipher_msg_action" + PID;
    public static final String CLICK_CHAT_TEXT_VIEW_ACTION = "click_chat_text_view_action" + PID;
    public static final String RECV_DESTROY_MSG_DEL_MSG_ACTION = "recv_destory_msg_del_msg_action" + PID;
    public static final String RECV_DESTROY_UNSTABLE_DEL_MSG_ACTION = "recv_destory_unstable_del_msg_action" + PID;

    /**
     * The three login-error actions share the prefix coreservice.login.err. and an underscore
     * before PID.
     */
    public static final String LOGIN_ERR_ACCOUNT_OR_PASS = "coreservice.login.err.account_or_pass_" + PID;
    public static final String LOGIN_ERR_DUPLICATED = "coreservice.login.err.duplicated_" + PID;
    public static final String LOGIN_ERR_DUPLICATED_WITH_LOCAL_DATA = "coreservice.login.err.duplicated.withlocaldata_" + PID;
    public static final String SHOW_TOAST_ACTION = "show_toast_action" + PID;
    public static final String DELETE_SESSION_HOME_ACTION = "delete_session_home_action" + PID;
    public static final String SESSION_DELETE_RECEIPT_ACTION = "session_delete_receipt_action" + PID;
    public static final String NEWS_TABLE_CHAT_TIMER_SET = "newstable_chat_timer_set" + PID;
    public static final String STOP_ASIM_APP_ACTION = "stop_asim_app_action_" + PID;
    public static final String UNSTABLE_CHAT_CALL_STATE = "unstablechat_call_state_" + PID;
    public static final String ABKEY_STATUS_UPDATE = "abkey.status.update" + PID;
    public static final String ABKEY_BLUETOOTH_CLOSE = "abkey_bluetooth_close" + PID;

    //用来刷新SecuritySettingActivity页面
    public static final String SECURITY_SETTING_ACTIVITY_ACTION = "SecuritySettingActivity." + Constants.ABKEY_STATUS_UPDATE;

    /**
     * The same suffix every PID-based action carries; "request.refresh.msg" + ACTION_SUFFIX equals
     * REFRESH_MSG.
     */
    public static final String ACTION_SUFFIX = String.valueOf(PID);
    // Set by AKApplication.initRootPath.
    public static String rootPath;
    /**
     * Not assigned here; it is a separate field from AppPaths.APP_DATA_PATH.
     */
    public static String appDataPath;
    /**
     * Copies the current string at class load; later reassigning FRIEND_USERS_TITLE does not
     * change this field.
     */
    public static String ADDED_USERS_TITLE = FRIEND_USERS_TITLE;
    // The phone-contact screen's names for the row kinds of PhoneContactListAdapter.
    public static String CONTACT_FRIEND = FRIEND_USERS;
    /**
     * Like CONTACT_FRIEND, these copy the key values at class load, so reassigning the source
     * fields later leaves them unchanged.
     */
    public static String CONTACT_NOT_FRIEND = CONTACT_USERS;
    public static String CONTACT_FRIEND_TITLE = FRIEND_USERS_TITLE;
    public static String CONTACT_NOT_FRIEND_TITLE = CONTACT_USERS_TITLE;
    public static String CONTACT_NOT_REGISTERED = PHONE_USERS;

    // Other names of the actions above, as their senders and receivers use them.
    public static final String ACTION_READ_RECEIPTS = RECEIPTS_READ;
    /**
     * These aliases hold the same strings as their sources, so a receiver registered for
     * ACTION_BURN_MESSAGE also gets RECEIPTS_DESTROYED broadcasts.
     */
    public static final String ACTION_BURN_MESSAGE = RECEIPTS_DESTROYED;
    public static final String ACTION_SEND_MESSAGE_ERROR = IMMESSAGE_SEND_MESSAGE_RESULT;
    public static final String ACTION_UNSTABLE_CHAT_STATUS = UNSTABLE_CHAT_CALL_STATE;
    public static final String ACTION_SECURITY_MODE_CHANGED = AUKEY_STATUS_UPDATE;
    /**
     * Both this and ACTION_SECURITY_MODE_CHANGED equal AUKEY_STATUS_UPDATE, so one broadcast
     * reaches receivers registered under any of the three names.
     */
    public static final String SECURITY_STATUS_UPDATE = AUKEY_STATUS_UPDATE;
    /**
     * A distinct action of its own, also made process-specific by PID.
     */
    public static final String ACTION_VOICE_RECORD_SHOW = "voice_record_show" + PID;
}
