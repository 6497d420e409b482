/*
 * Holds the state of one ephemeral one-to-one chat session: the active session id and peer JID,
 * the invite and ring times, the messages kept only in memory with their local receive times, and
 * the burn timer. A session starts either from createUnstableChat, which builds an id and asks the
 * core service to place the call, or from a push that handleUnstablePushMessage holds until
 * checkUnstablePush replays it. Three background threads watch the session: OutTimeThread starts
 * when an id is set, and HeartbeatThread and MessageCheckThread start only through
 * startmOutHeartCheck and startmCheckTime. They share IS_OVER, the message maps and the active id
 * through the singleton, and clearing the id resets that state and signals all three to stop.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.event.BurnMessageEvent;
import ak.event.ToastEvent;
import ak.rx.SafeObserver;
import ak.handler.SendUnStableChatCtrlMessageHandler;
import ak.aidl.ICoreService;
import app.AppContext;
import app.Constants;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import app.chat.utils.TimeUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.RingtonePlayer;
import app.chat.utils.StringUtils2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.Jid;

public class UnStableManager {
    
    /**
     * The holder class is initialised on first access, so the single instance is built then. The
     * synchronized modifier adds a lock on every call but does not change which instance is
     * returned.
     */
    public static synchronized UnStableManager getIntance() {
        return InstanceHolder.instance;
    }
    
    private static class InstanceHolder {
        private static UnStableManager instance = new UnStableManager();
    }
    
    /**
     * A cold Observable that holds one accepted invite. Nothing in it runs until checkUnstablePush
     * subscribes. A second accepted push replaces an earlier one that was never replayed.
     */
    private Observable<UnstablePushInfo> pendingPush;
    
    /**
     * The next value given to a stored message as its id. It rises by one per stored message and
     * goes back to 0 only in deleteAllUnstableMessage, so ids give the order in which messages
     * were stored.
     */
    private long messageSeq = 0;
    
    /**
     * Session messages keyed by unique id. The map is created lazily as a ConcurrentHashMap by
     * getUnstableMessages, which is why code reaches it through that getter rather than through
     * this field directly.
     */
    public static Map<String, ChatMessage> unstableMessages;
    
    /**
     * Local time in milliseconds when each message was saved, keyed by unique id.
     * MessageCheckThread compares these against Timer_set to decide when a message burns.
     */
    public static Map<String, Long> recvTimes;

    /**
     * Null when no session is active. Otherwise it has the form owner@suffix, where the owner part
     * before the first '@' is compared against pair hashes in hasActiveUnstableChat and
     * getUnstableChatOwner.
     */
    private String ActiveChatID = null;
    
    private String ActiveChatJID = null;
    
    /**
     * The time of the last activity in the session. OutTimeThread reads it: 0 means no activity
     * yet, and any other value is compared against a four-minute idle limit.
     */
    private long LastActiveMsgTime = 0;
    
    private long inviteTime = 0;
    
    private long recvRingTime = 0;
    
    /**
     * The idle-timeout thread. It is created on the first non-null setmActiveUnstableChatID and is
     * stopped and cleared when the id is set to null.
     */
    private OutTimeThread ringer = null;
    
    private HeartbeatThread heartbeatThread = null;
    
    private MessageCheckThread messageCheckThread = null;
    
    private boolean accepted = false;
    
    private String mRecvSetTime = null;
    
    private String mSendSetTime = null;
    
    private String mCurrSetTime = null;
    
    private String mRecvConfigTime = null;
    
    private String mSendConfigTime = null;
    
    /**
     * Set true by the heartbeat or idle threads when they end a session, and set back to false by
     * the MessageCheckThread constructor. While it is true, MessageCheckThread only waits and
     * burns nothing.
     */
    private Boolean IS_OVER = false;
    
    /**
     * Burn age in seconds that MessageCheckThread uses. startmCheckTime resets it to 15 each time
     * it starts a new checker.
     */
    private int Timer_set = 15;
    
    private int Current_select = 4;
    
    /**
     * Status strings for file messages keyed by unique id. An entry is removed when
     * MessageCheckThread burns the message it belongs to.
     */
    private Map<String, String> fileMsgStatus = new HashMap<String, String>();
    
    private RingtonePlayer ringPlayer = new RingtonePlayer(AppContext.get());
    
    /**
     * Only a running heartbeat thread stores the flag. That thread never clears the flag itself,
     * so while it stays true every tick resets the miss count.
     */
    public synchronized void setRecvHeart(boolean receive) {
        if (heartbeatThread != null) {
            heartbeatThread.setRecvHeart(receive);
        }
    }
    
    /**
     * Lets a caller reset or change the heartbeat miss count. The thread ends the session once the
     * count reaches 5.
     */
    public synchronized void setRecvHeartCount(int count) {
        if (heartbeatThread != null) {
            heartbeatThread.setCount(count);
        }
    }
    
    public synchronized boolean isAccepted() {
        return accepted;
    }
    
    public synchronized void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
    
    /**
     * Starts at most one heartbeat thread per session. The field is cleared only when the active
     * id is set to null, so a second call during the same session does nothing.
     */
    public synchronized void startmOutHeartCheck() {
        if (heartbeatThread == null) {
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.start();
        }
    }
    
    /**
     * Starts at most one burn checker. Each new checker resets the burn age to 15 seconds and the
     * selection to 4. The player passed in is the one checked so that audio or video still playing
     * is not burned.
     */
    public synchronized void startmCheckTime(MediaPlayer player) {
        if (messageCheckThread == null) {
            messageCheckThread = new MessageCheckThread(player);
            Timer_set = 15;
            Current_select = 4;
            messageCheckThread.start();
        }
    }
    
    public synchronized long getmLastActiveMsgTime() {
        return LastActiveMsgTime;
    }
    
    public synchronized void setmLastActiveMsgTime(long lastActiveMsgTime) {
        // Updates are ignored while no session is active, so a late message cannot give
        // OutTimeThread an activity time left over from an ended session.
        if (getmActiveUnstableChatID() == null)
            return;
        
        AppLogger.i("UnStableManager", "setmLastActiveMsgTime :" + lastActiveMsgTime);
        LastActiveMsgTime = lastActiveMsgTime;
    }
    
    public synchronized void startRing(String vibrateKey) {
        if (ringPlayer != null) {
            // Always plays the system default ringtone. The vibrate key is passed through to the
            // player unchanged.
            ringPlayer.ring(vibrateKey, Settings.System.DEFAULT_RINGTONE_URI.toString());
        }
    }
    
    public synchronized void stopRing() {
        if (ringPlayer != null) {
            ringPlayer.stopRing();
        }
    }
    
    public synchronized boolean hasActiveUnstableChat(String userA, String userB) {
        boolean bHas = false;
        if (userA.contains("@")) {
            userA = userA.split("@")[0];
        }
        
        if (userB.contains("@")) {
            userB = userB.split("@")[0];
        }
        
        if (getmActiveUnstableChatID() != null) {
            if (getmActiveUnstableChatID_owner()
                    .equals(Integer.toString((userA + userB).hashCode()))
                    || getmActiveUnstableChatID_owner()
                            .equals(Integer.toString((userB + userA).hashCode()))) {
                bHas = true;
            }
        }
        return bHas;
    }
    
    /**
     * Works out which of the two users started the session. The matching concatenation order
     * decides it: a match on hash(userA+userB) returns userA with the server's XMPP domain, and a
     * match on hash(userB+userA) returns userB. It returns null when no session is active or when
     * the pair does not match.
     */
    public synchronized String getUnstableChatOwner(String userA, String userB) {
        if (userA.contains("@")) {
            userA = userA.split("@")[0];
        }
        
        if (userB.contains("@")) {
            userB = userB.split("@")[0];
        }
        
        if (getmActiveUnstableChatID() == null) {
            return null;
        }
        
        if (getmActiveUnstableChatID_owner()
                .equals(Integer.toString((userA + userB).hashCode()))) {
            return userA + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
        }
        
        if (getmActiveUnstableChatID_owner()
                .equals(Integer.toString((userB + userA).hashCode()))) {
            return userB + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
        }
        
        return null;
    }
    
    public synchronized void setmActiveUnstableChatID(String chatID) {
        // An id without '@' is a bare owner hash. It gets "@" plus its own hash and the current
        // date appended, so ids for the same pair differ between sessions. An id that already
        // contains '@', such as one from a push, is stored as it is.
        if (chatID != null) {
            if (!chatID.contains("@")) {
                String current = Integer.toString(chatID.hashCode())
                        + String.valueOf(TimeUtils.getCurDateLong());
                ActiveChatID = chatID + "@" + current;
            } else {
                ActiveChatID = chatID;
            }
            
            // Only the idle timer starts here. The heartbeat and burn threads need their own start
            // calls.
            if (ringer == null) {
                ringer = new OutTimeThread();
                ringer.start();
            }
            
            AppLogger.i("UnStableManager", "set id :" + ActiveChatID);
        } else {
            // Null ends the session. It resets all session timing and acceptance state and flags
            // every thread to stop. Each thread exits only after its current sleep, which can take
            // up to a minute for OutTimeThread.
            ActiveChatID = null;
            setmInviteTime(0);
            setRecvRingTime(0);
            setmActiveUnstableChatJID(null);
            LastActiveMsgTime = 0;
            setAccepted(false);
            setmCurrSetTime(null);
            
            if (ringer != null) {
                ringer.setRun(false);
                ringer = null;
            }
            
            if (heartbeatThread != null) {
                heartbeatThread.setRun(false);
                heartbeatThread = null;
            }
            
            if (messageCheckThread != null) {
                messageCheckThread.setRun(false);
                messageCheckThread = null;
            }
        }
    }
    
    public synchronized String getmActiveUnstableChatID() {
        return ActiveChatID;
    }
    
    /**
     * Callers must first make sure an id is active, because the method splits the id directly. It
     * returns the text before the first '@'.
     */
    public synchronized String getmActiveUnstableChatID_owner() {
        return getmActiveUnstableChatID().split("@")[0];
    }
    
    public synchronized String getmActiveUnstableChatJID() {
        return ActiveChatJID;
    }
    
    public synchronized void setmActiveUnstableChatJID(String JID) {
        ActiveChatJID = JID;
    }
    
    public synchronized void setmInviteTime(long inviteTime) {
        this.inviteTime = inviteTime;
    }
    
    private synchronized long getInviteTime() {
        return inviteTime;
    }
    
    public synchronized void setRecvRingTime(long time) {
        recvRingTime = time;
    }
    
    public synchronized long getRecvRingTime() {
        return recvRingTime;
    }
    
    /**
     * Returns true for an empty id, true when no ring time has been recorded, and false for an id
     * other than the active one. For the active id it compares ring time minus invite time with 30
     * seconds: an invite at 1000 and a ring at 25000 gives 24000, which is not past the limit.
     */
    public synchronized boolean isInviteResponseOutTime(String id) {
        if (StringUtils2.empty(id)) {
            return true;
        }
        
        if (!id.equals(getmActiveUnstableChatID())) {
            AppLogger.i("UnStableManager", "isInviteResponseOutTime check id:" + id + " "
                    + "now id :" + getmActiveUnstableChatID() + " ;not noe id so return false;");
            return false;
        }
        
        if (getRecvRingTime() == 0) {
            return true;
        }
        
        if (id.equals(getmActiveUnstableChatID())) {
            if (getRecvRingTime() - getInviteTime() <= 30000)
                return false;
            else
                return true;
        } else {
            return true;
        }
    }
    
    public Boolean getIsOver() {
        return IS_OVER;
    }
    
    public void setIsOver(Boolean is_over) {
        this.IS_OVER = is_over;
    }
    
    public int getTimer_set() {
        return Timer_set;
    }
    
    public void setTimer_set(int timer_set) {
        this.Timer_set = timer_set;
        
    }
    
    public int getCurrent_select() {
        return Current_select;
    }
    
    public void setCurrent_select(int current_select) {
        this.Current_select = current_select;
        
    }
    
    public String getmRecvConfigTime() {
        return mRecvConfigTime;
    }
    
    public void setmRecvConfigTime(String mRecvConfigTime) {
        this.mRecvConfigTime = mRecvConfigTime;
        
    }
    
    public String getmSendConfigTime() {
        return mSendConfigTime;
    }
    
    private void setmSendConfigTime(String mSendConfigTime) {
        this.mSendConfigTime = mSendConfigTime;
    }
    
    public String getmRecvSetTime() {
        return mRecvSetTime;
    }
    
    public void setmRecvSetTime(String mRecvSetTime) {
        this.mRecvSetTime = mRecvSetTime;
        // Each setter for the received or sent set time also copies its value into the current set
        // time, so the current value is whichever of the two was set last.
        setmCurrSetTime(mRecvSetTime);
    }
    
    public String getmSendSetTime() {
        return mSendSetTime;
    }
    
    public void setmSendSetTime(String mSendSetTime) {
        this.mSendSetTime = mSendSetTime;
        setmCurrSetTime(mSendSetTime);
    }
    
    public String getmCurrSetTime() {
        return mCurrSetTime;
    }
    
    public synchronized void setmCurrSetTime(String mCurrSetTime) {
        this.mCurrSetTime = mCurrSetTime;
    }
    
    public synchronized String getFileMsgStatus(String uniqueId) {
        // It returns null for an empty or missing map without a lookup. updateFileMsgStatus
        // recreates the map if it is null.
        if (fileMsgStatus == null || fileMsgStatus.isEmpty()) {
            return null;
        }
        return fileMsgStatus.get(uniqueId);
    }
    
    public synchronized void updateFileMsgStatus(String uniqueId, String status) {
        if (fileMsgStatus == null) {
            fileMsgStatus = new HashMap<String, String>();
        }
        fileMsgStatus.put(uniqueId, status);
    }
    
    private synchronized void removeFileMsgStatus(String uniqueId) {
        if (fileMsgStatus == null || fileMsgStatus.isEmpty()) {
            return;
        }
        fileMsgStatus.remove(uniqueId);
    }
    
    /**
     * Works as a decision chain. A session with another JID shows a toast and stops. A session
     * with this JID reopens the chat screen. Otherwise the peer must be a contact, the connection
     * must be effective and the peer must support the feature. Then either a new call is placed or
     * the existing session's screen is shown.
     */
    public void createUnstableChat(User user, Activity activity, ICoreService servier) {
        String jid = user.getJID();
        // Uses the active peer JID, not the id, to decide whether a session already exists and
        // whether it belongs to this user.
        String owner = getIntance().getmActiveUnstableChatJID();
        AppLogger.i("UnStableManager","security session ,with:"+jid+",cur owner:"+owner);
        if (owner != null && !owner.equals(jid)) {
            EventBusUtils.sendEvent(
                    ToastEvent.newToastEvent(activity.getString(R.string.only_one_security_session)));
            return;
        } else if (owner != null && owner.equals(jid)) {
            Intent chatIntent = new Intent(activity,NewUnStableChatActivity.class);
            chatIntent.putExtra("message.prop.chattype", "unstable");
            chatIntent.putExtra("unstable.key", getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), jid));
            chatIntent.putExtra("aim_user", jid);
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(chatIntent);
            return;
        }
        
        // When the peer is not a contact but the connection is effective, the method returns
        // without any toast.
        if (!UserManager.getInstance().contactersContainsKey(jid) || !ConnectionManager.Companion.getInstance().isEffective()) {
            if (!ConnectionManager.Companion.getInstance().isEffective()) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(activity.getString(R.string.net_con_unstable)));
            }
        } else if (!user.isSupportNewUnStableChat()) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(activity.getString(R.string.does_not_support_security_session)));
        } else if (user.isSupportNewUnStableChat()) {
            // A null service means nothing happens and no feedback is given.
            if (null != servier) {
                String userMe = AppConfigManager.getInstance().getUsername();
                String userPeer = user.getName();
                if (!getIntance().hasActiveUnstableChat(userMe, userPeer)) {
                    // The variable holds the owner hash of the name pair, not a time.
                    // setmActiveUnstableChatID then adds the unique suffix, and the full id is
                    // sent to the service.
                    String time = Integer.toString((userMe + userPeer).hashCode());
                    AppLogger.i("UnStableManager", "make_unstablechat_call id:" + time);
                    getIntance().setmActiveUnstableChatID(time);
                    getIntance().setmActiveUnstableChatJID(user.getJID());
                    getIntance().setmInviteTime(System.currentTimeMillis());
                    try {
                        AppLogger.i("UnStableManager", "make_unstablechat_call");
                        servier.make_unstablechat_call(UserManager.getInstance().getUserMe().getJID(), user.getJID(), getIntance().getmActiveUnstableChatID());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // If the remote call fails, the session is cleared, which also stops the
                        // idle thread the id setter has just started.
                        getIntance().setmActiveUnstableChatID(null);
                    }
                } else {
                    // An existing session that the peer has not yet accepted shows the in-call
                    // screen. An accepted session opens the chat screen with the owner JID as its
                    // key.
                    if (getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(),StringUtils2.getUserNameByJid(user.getJID()))
                            && !getIntance().isAccepted()) {
                        Intent chatIntent = new Intent();
                        chatIntent.setClass(activity, UnStableInCallScreen.class);
                        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(chatIntent);
                    } else {
                        Intent chatIntent = new Intent();
                        chatIntent.setClass(activity, NewUnStableChatActivity.class);
                        chatIntent.putExtra("message.prop.chattype", "unstable");
                        chatIntent.putExtra("unstable.key", getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(),jid));
                        chatIntent.putExtra("aim_user", jid);
                        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(chatIntent);
                        AppLogger.i("UnStableManager", "startActivity unstablechat  owner:"+getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(),jid));
                    }
                }
            }
        } else {
            AppLogger.i("UnStableManager","isSupportUnStableChat is false");
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(activity.getString(R.string.un_support_unstable)));
        }
    }
    
    /**
     * Created lazily. A ConcurrentHashMap lets the burn thread iterate over it while other threads
     * add or remove entries.
     */
    private Map<String, ChatMessage> getUnstableMessages() {
        if (unstableMessages == null) {
            unstableMessages = new ConcurrentHashMap<String, ChatMessage>();
        }
        return unstableMessages;
    }
    
    /**
     * This is a synchronized map, shared with MessageCheckThread.
     */
    public Map<String, Long> getRecvTimes() {
        if (recvTimes == null) {
            recvTimes = Collections.synchronizedMap(new HashMap<String, Long>());
        }
        return recvTimes;
    }
    
    /**
     * Clears the receive times first and then deletes every message's attachment before emptying
     * the map. It also resets the sequence so ids start again at 0.
     */
    public void deleteAllUnstableMessage() {
        getRecvTimes().clear();
        Map<String, ChatMessage> messages = getUnstableMessages();
        if (messages != null) {
            Iterator<Map.Entry<String, ChatMessage>> it = messages.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ChatMessage> entry = it.next();
                ChatMessage message = entry.getValue();
                MessageManager.getInstance().deleteChatMessageAttachment(message);
            }
        }
        getUnstableMessages().clear();
        messageSeq = 0;
    }
    
    /**
     * Records the local save time that the burn timer counts from, then stores the message. It
     * returns the sequence number given to the message as its id.
     */
    public long saveUnstableMessage(ChatMessage message) {
        getRecvTimes().put(message.getUniqueId(), TimeUtils.getCurDateLong());
        return storeUnstableMessage(message);
    }
    
    /**
     * Removes a message from both maps. It is used only by the burn thread.
     */
    private void discardUnstableMessage(String uniqueId) {
        getRecvTimes().remove(uniqueId);
        removeUnstableMessage(uniqueId);
    }
    
    /**
     * Overwrites the message's id with the next sequence value before storing it.
     * getUnStableMessageList relies on this to sort by id.
     */
    private long storeUnstableMessage(ChatMessage message) {
        long seq = nextMessageSeq();
        message.setId(seq + "");
        getUnstableMessages().put(message.getUniqueId(), message);
        return seq;
    }
    
    private long nextMessageSeq() {
        return messageSeq++;
    }
    
    private void removeUnstableMessage(String uniqueId) {
        getUnstableMessages().remove(uniqueId);
    }
    
    /**
     * Only replaces a message that is already stored. Unknown ids are ignored, so this never adds
     * a new message.
     */
    public void updateUnStableIMMessage(ChatMessage message) {
        if (getUnstableMessages().get(message.getUniqueId()) != null) {
            getUnstableMessages().put(message.getUniqueId(), message);
        }
    }
    
    /**
     * Allows only two transitions: a message whose status is "read" takes any new status, and
     * "peer_received" changes only to "peer_read". Any other combination leaves the status
     * unchanged. It returns the stored message, or null after logging when the id is unknown.
     */
    public ChatMessage updateReadStatusByUniqueID(String uniqueId, String status) {
        ChatMessage tmp = getUnstableMessages().get(uniqueId);
        if (tmp != null) {
            String oldStatus = tmp.getReadStatus();
            if ("read".equals(oldStatus)) {
                tmp.setReadStatus(status);
            } else if ("peer_received".equals(oldStatus)) {
                if ("peer_read".equals(status)) {
                    tmp.setReadStatus(status);
                }
            }
        } else {
            AppLogger.e("UnStableManager", "get message from map is null");
        }
        return tmp;
    }
    
    /**
     * Finds the message by scanning values and comparing unique ids. It sets the first match and
     * returns it, or returns null when there is none.
     */
    public ChatMessage updateSendStatus(String uniqueId, String status) {
        for (Iterator<Map.Entry<String, ChatMessage>> it = getUnstableMessages().entrySet()
                .iterator(); it.hasNext();) {
            Map.Entry<String, ChatMessage> entry = it.next();
            ChatMessage message = entry.getValue();
            if (message.getUniqueId().equals(uniqueId)) {
                message.setStatus(status);
                return message;
            }
        }
        return null;
    }
    
    /**
     * Counts only received messages whose read status is "unread".
     */
    public int getUnreadCount() {
        int size = 0;
        for (Iterator<Map.Entry<String, ChatMessage>> it = getUnstableMessages().entrySet()
                .iterator(); it.hasNext();) {
            Map.Entry<String, ChatMessage> entry = it.next();
            ChatMessage message = entry.getValue();
            if ("recv_message".equals(message.getDir())
                    && "unread".equals(message.getReadStatus())) {
                size++;
            }
        }
        return size;
    }
    
    public int getUnStableMsgCountByWithAndReadStatus(String status) {
        int size = 0;
        for (Iterator<Map.Entry<String, ChatMessage>> it = getUnstableMessages().entrySet()
                .iterator(); it.hasNext();) {
            Map.Entry<String, ChatMessage> entry = it.next();
            ChatMessage message = entry.getValue();
            // Every stored message must have a non-null read status for this comparison.
            if (message.getReadStatus().equals(status)) {
                size++;
            }
        }
        return size;
    }
    
    /**
     * Sorts by the numeric value of the id rather than its text, so "2" comes before "10". The
     * result follows storage order.
     */
    public List<ChatMessage> getUnStableMessageList() {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        List<Map.Entry<String, ChatMessage>> list = new ArrayList<Map.Entry<String, ChatMessage>>(
                getUnstableMessages().entrySet());
        Collections.sort(list, (msg1, msg2) -> {
            return Long.compare(Long.parseLong(msg1.getValue().getId()),
                    Long.parseLong(msg2.getValue().getId()));
        });
        for (Map.Entry<String, ChatMessage> s : list) {
            result.add(s.getValue());
        }
        return result;
    }
    
    /**
     * The id must be one that is currently stored, because the status is read straight from the
     * map lookup.
     */
    public String getReadStatusByUniqueID(String uniqueId) {
        return getUnstableMessages().get(uniqueId).getReadStatus();
    }
    
    public ChatMessage getUnstableMessageByUniqueID(String uniqueId) {
        return getUnstableMessages().get(uniqueId);
    }

    // Rejects invites whose timestamp is more than 5 minutes off; otherwise defers them until checkUnstablePush.
    public void handleUnstablePushMessage(JSONObject pushObj) {
        AppLogger.i("UnStableManager","check unstable info:"+pushObj);
        String from = pushObj.getString("sender");
        String sessionId = pushObj.getString("sessionid");
        // The timestamp arrives as a string of milliseconds and is compared with the corrected
        // clock. For example, a gap of 360000 ms is over the 300000 ms limit.
        long time = Long.parseLong(pushObj.getString("timestamp"));
        long curtime = TimeUtils.getRightTime();
        if(Math.abs(curtime - time) > 1000 * 60 *5){
            AppLogger.w("UnStableManager","illegal unstable time:"+time+",cur time:"+curtime);
            // The cancel is addressed to the push sender, with this user as the sender, and queued
            // for sending.
            Message info = getUnStableChatCtrlMessage(sessionId, from, UserManager.getInstance().getUserMe().getJID(),"launch_unstablechat_cancle");
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMessageHandler(info));
        }else{
            pendingPush = Observable.create(e-> {
                UnstablePushInfo info = new UnstablePushInfo();
                // Only the data is captured now. The session fields are changed later, when
                // checkUnstablePush subscribes.
                info.jid = StringUtils2.getJidByName(from);
                info.sessionId = sessionId;
                info.timestamp = time;
                e.onNext(info);
                e.onComplete();
            });
        }
    }
    
    /**
     * Replays the held invite on an IO thread. It makes the invite the active session, broadcasts
     * a "callstate_recvinvite" state, forces the lock screen when lock mode is below 3, and queues
     * a "launch_unstablechat_ring" control message to the receiver. The field is cleared right
     * after subscribing, so each held invite is delivered at most once.
     */
    public void checkUnstablePush(){
        if(pendingPush != null) {
            pendingPush.subscribeOn(Schedulers.io()).subscribe(new SafeObserver<UnstablePushInfo>() {
                @Override
                public void onNext(UnstablePushInfo e) {
                    // The push's session id usually contains '@' and is then stored unchanged, so
                    // both sides use the same id.
                    UnStableManager.getIntance().setmActiveUnstableChatID(e.sessionId);
                    UnStableManager.getIntance().setmActiveUnstableChatJID(e.jid);
                    UnStableManager.getIntance().setmInviteTime(System.currentTimeMillis());
                    Intent intent = new Intent(Constants.UNSTABLE_CHAT_CALL_STATE);
                    UnStableCallInfo info = new UnStableCallInfo(
                            e.jid,
                            "callstate_recvinvite", e.sessionId);
                    intent.putExtra(UnStableChatStatusReceiver.callStateKey, info);
                    AppContext.get().sendBroadcast(intent);
                    if(AppConfigManager.getInstance().getLockMode() < 3){
                        AKApplication.forceShowLock();
                    }

                    Message sysInfo = getUnStableChatCtrlMessage(e.sessionId,e.jid, UserManager.getInstance().getUserMe().getJID(),
                            "launch_unstablechat_ring");
                    MessageManager.addHandlerIntoRecver(new SendUnStableChatCtrlMessageHandler(sysInfo));
                }
            });
            pendingPush = null;
        }
    }
    
    public static final class UnstablePushInfo{
        public String jid = null;
        public String sessionId = null;
        public long timestamp = 0;
    }
    
    /**
     * Returns null if any argument is empty. The body carries the session id, and the type is sent
     * as the system message type with the corrected time as a property. A
     * "launch_unstablechat_config" message also records that time as the send config time.
     */
    public org.jivesoftware.smack.packet.Message getUnStableChatCtrlMessage(String sessionid, String to, String from, String type) {
        if (StringUtils2.empty(sessionid)
                || StringUtils2.empty(to) || StringUtils2.empty(from)
                || StringUtils2.empty(type)) {
            return null;
        }
        
        Jid mto= UserManager.getJid(to);
        Jid  mFrom = UserManager.getJid(from);
        Message message = new Message(mto);
        
        long curDate = TimeUtils.getRightTime();
        String fullTime = TimeUtils.getFullDate(curDate);
        message.setBody(sessionid);
        message.setFrom(mFrom);
        MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
        MessageManager.addProperty(message, "message.prop.sys.msgtype", type);
        
        if ("launch_unstablechat_config".equals(type)) {
            getIntance().setmSendConfigTime(fullTime);
        }
        MessageManager.addProperty(message, "message.prop.time", fullTime);
        
        return message;
    }
    
    // Sends a heartbeat every 5 seconds and ends the session after 5 checks without a heartbeat from the peer.
    class HeartbeatThread extends Thread {
        /**
         * All three flags are volatile because the manager thread writes them while this thread
         * reads them.
         */
        private volatile boolean running = true;
        
        private volatile boolean recvHeart = false;
        
        private volatile int count = 0;
        
        public int getCount() {
            return count;
        }
        
        public void setCount(int count) {
            this.count = count;
        }
        
        public boolean isRun() {
            return running;
        }
        
        public void setRun(boolean run) {
            running = run;
        }
        
        public boolean isRecvHeart() {
            return recvHeart;
        }
        
        public void setRecvHeart(boolean recvHeart) {
            this.recvHeart = recvHeart;
        }
        
        @Override
        public void run() {
            super.run();
            try {
                // At start, both config times are set to the moment the heartbeat begins.
                long curDate = TimeUtils.getRightTime();
                String fullTime = TimeUtils.getFullDate(curDate);
                
                getIntance().setmSendConfigTime(fullTime);
                getIntance().setmRecvConfigTime(fullTime);
                
                while (isRun()) {
                    AppLogger.i("UnStableManager", "check heart running");
                    // Each tick sleeps 5 seconds, then adds one to the miss count if no heartbeat
                    // flag is set, or resets it if one is. From count 4, one more miss gives 5,
                    // which triggers the offline branch, about 25 seconds after the last reset.
                    Thread.sleep(5000);
                    AppLogger.i("UnStableManager", "heart msg : " + isRecvHeart());
                    if (isRecvHeart()) {
                        setCount(0);
                    } else {
                        setCount(getCount() + 1);
                    }
                    AppLogger.d("UnStableManager", "count :" + getCount());
                    // The run flag is checked again so that a session cleared during the sleep is
                    // not reported offline.
                    if (getCount() >= 5 && isRun()) {
                        AppLogger.i("UnStableManager","do not recv heart msg show offline toast");
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.unstablechatcall_state_unstablechatcalling1) + StringUtils2.getStrByResId(R.string.has_offline)));
                        getIntance().setIsOver(true);
                        // Marks the session over and wipes its messages before telling the peer.
                        // The thread then returns, and the active id stays set until someone calls
                        // setmActiveUnstableChatID(null).
                        UnStableManager.getIntance().deleteAllUnstableMessage();
                        
                        String mFrom =  getmActiveUnstableChatJID();
                        Jid from = UserManager.getJid(mFrom);
                        // The destroy notice goes to the active peer JID with the session id as
                        // the body and is sent at once rather than queued.
                        Message message = new Message(from);
                        message.setBody(getmActiveUnstableChatID());
                        message.setFrom(UserManager
                                .getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(message, "message.prop.type",
                                "message.prop.type.sys");
                        MessageManager.addProperty(message, "message.prop.sys.msgtype",
                                "destroy_unstatblechat_in");
                        MessageManager.addProperty(message, "message.prop.time",
                                TimeUtils.getFullDate(TimeUtils.getCurDateLong()));
                        SendUnStableChatCtrlMessageHandler handler = new SendUnStableChatCtrlMessageHandler(
                                message);
                        handler.execute();
                        return;
                    } else {
                        if (isRun()) {
                            AppLogger.i("UnStableManager", "send heart msg");
                            String mFrom = getmActiveUnstableChatJID();
                            // The heartbeat has the same shape as the destroy notice except for
                            // its "unstablechat_heart" type.
                            Message message = new Message(UserManager.getJid(mFrom));
                            message.setBody(getmActiveUnstableChatID());
                            message.setFrom(UserManager
                                    .getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(message, "message.prop.type",
                                    "message.prop.type.sys");
                            MessageManager.addProperty(message, "message.prop.sys.msgtype",
                                    "unstablechat_heart");
                            MessageManager.addProperty(message, "message.prop.time",
                                    TimeUtils.getFullDate(TimeUtils.getCurDateLong()));
                            SendUnStableChatCtrlMessageHandler handler = new SendUnStableChatCtrlMessageHandler(
                                    message);
                            handler.execute();
                        } else {
                            AppLogger.i("UnStableManager", "check heart stop");
                            
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // Checks every minute whether the session has been idle too long and destroys it if so.
    class OutTimeThread extends Thread {
        private volatile boolean running = true;
        
        /**
         * Counts minutes with no recorded activity. It is used only while the last activity time
         * is 0.
         */
        private int idleCount = 0;
        
        public boolean isRun() {
            return running;
        }
        
        public void setRun(boolean run) {
            running = run;
        }
        
        @Override
        public void run() {
            super.run();
            try {
                while (isRun()) {
                    AppLogger.i("UnStableManager", "check out time running");
                    // Checks once a minute, so a session can run up to about a minute past the
                    // limit before it is detected.
                    Thread.sleep(60000);
                    if (!(getmLastActiveMsgTime() == 0) && isRun()) {
                        AppLogger.i("UnStableManager", "last msgtime def :"
                                + (System.currentTimeMillis() - getmLastActiveMsgTime()));
                        // A limit of four minutes: a last activity time of t and a check at
                        // t+250000 gives more than 240000, so the session is ended.
                        if (System.currentTimeMillis() - getmLastActiveMsgTime() >= 4 * 60 * 1000) {
                            AppLogger.i("UnStableManager", "unstable msg out time");
                            getIntance().setIsOver(true);
                            UnStableManager.getIntance().deleteAllUnstableMessage();
                            
                            // The toast needs the peer to be a contact, but the destroy notice
                            // below is sent either way.
                            User user = UserManager.getInstance()
                                    .getUserIncontacters(getmActiveUnstableChatJID());
                            if(null != user) {
                                AppLogger.i("UnStableManager", "show offline toast");
                                Context context = AppContext.get();
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                                        context.getString(R.string.with) + user.getDisplayName()
                                                + context.getString(R.string.the)
                                                + context.getString(R.string.unstablechatcall_state_unstablechatcalling1)
                                                + context.getString(R.string.has_outtime)));
                            }
                            
                            String mFrom = getmActiveUnstableChatJID();
                            Jid from = UserManager.getJid(mFrom);
                            Message message = new Message(from);
                            message.setBody(getmActiveUnstableChatID());
                            message.setFrom(UserManager
                                    .getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(message, "message.prop.type",
                                    "message.prop.type.sys");
                            MessageManager.addProperty(message, "message.prop.sys.msgtype",
                                    "destroy_unstatblechat_in");
                            MessageManager.addProperty(message, "message.prop.time",
                                    TimeUtils.getFullDate(TimeUtils.getCurDateLong()));
                            SendUnStableChatCtrlMessageHandler handler = new SendUnStableChatCtrlMessageHandler(
                                    message);
                            handler.execute();
                        } else {
                            AppLogger.i("UnStableManager", "unstable msg not out time");
                        }
                    } else if (getmLastActiveMsgTime() == 0 && isRun()) {
                        // Counts minutes while nothing has been said. On the fifth such check,
                        // about five minutes in, the peer is told the session timed out. Unlike
                        // the branch above, this one does not set IS_OVER or delete messages.
                        idleCount = idleCount + 1;
                        if (idleCount > 4) {
                            User user = UserManager.getInstance()
                                    .getUserIncontacters(getmActiveUnstableChatJID());
                            if(null != user) {
                                AppLogger.i("UnStableManager", "show offline toast");
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.with) + user.getDisplayName()
                                        + StringUtils2.getStrByResId(R.string.the) + StringUtils2.getStrByResId(
                                        R.string.unstablechatcall_state_unstablechatcalling1) + StringUtils2.getStrByResId(
                                        R.string.has_outtime)));
                            }
                            
                            String mFrom = getmActiveUnstableChatJID();
                            Jid from = UserManager.getJid(mFrom);
                            Message message = new Message(from);
                            message.setBody(getmActiveUnstableChatID());
                            message.setFrom(UserManager
                                    .getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(message, "message.prop.type",
                                    "message.prop.type.sys");
                            MessageManager.addProperty(message, "message.prop.sys.msgtype",
                                    "destroy_unstatblechat_in");
                            MessageManager.addProperty(message, "message.prop.time",
                                    TimeUtils.getFullDate(TimeUtils.getCurDateLong()));
                            SendUnStableChatCtrlMessageHandler handler = new SendUnStableChatCtrlMessageHandler(
                                    message);
                            // The loop keeps running after sending. The thread stops only through
                            // setRun(false), which setmActiveUnstableChatID(null) calls.
                            handler.execute();
                        }
                    } else {
                        AppLogger.i("UnStableManager", "not run or no msg");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // Burns messages that are older than Timer_set seconds, unless they are still locked or being played.
    class MessageCheckThread extends Thread {
        
        private volatile boolean running = true;
        
        /**
         * The player checked before burning audio or video, so a clip that is still playing is
         * kept for now.
         */
        protected MediaPlayer player;
        
        public MessageCheckThread(MediaPlayer player) {
            this.player = player;
            // A new checker reopens burning, even if an earlier session had been marked over.
            UnStableManager.getIntance().setIsOver(false);
        }
        
        @Override
        public void run() {
            Boolean timediff;
            while (running) {
                
                // While the session is over, the thread only polls every second and leaves the
                // maps untouched.
                while (running && UnStableManager.getIntance().getIsOver()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                
                // Scans all messages once a second. The ConcurrentHashMap iterator allows
                // discardUnstableMessage to remove entries during the loop.
                while (running && !UnStableManager.getIntance().getIsOver()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Map<String, ChatMessage> map = getUnstableMessages();
                    Set<String> key = map.keySet();
                    for (Iterator<String> it = key.iterator(); it.hasNext();) {
                        String uniqueID = it.next();
                        Long recvtime = getRecvTimes().get(uniqueID);
                        long currenttime = TimeUtils.getCurDateLong();
                        AppLogger.i("UnStableManager", "msg's age(generated in local) time :"
                                + recvtime);
                        AppLogger.i("UnStableManager", "current system time :" + currenttime);
                        // A message with no receive time gets the current time for this check, so
                        // with a burn age above zero it survives this pass.
                        if (recvtime == null) {
                            recvtime = TimeUtils.getCurDateLong();
                        }
                        
                        // With Timer_set 15, a message saved at 1000000 is due once the time
                        // reaches 1015000, so a check at 1016000 burns it.
                        if (recvtime + (Timer_set * 1000) <= currenttime) {
                            timediff = true;
                        } else {
                            timediff = false;
                        }
                        
                        AppLogger.w("UnStableManager", "we need check time diff:" + timediff);
                        if (timediff) {
                            ChatMessage message = map.get(uniqueID);
                            if (message == null) {
                                AppLogger.w("UnStableManager",
                                        "msg is gone from local map so remove it from time map");
                                getRecvTimes().remove(uniqueID);
                                continue;
                            }
                            
                            // An unread encrypted message that was received while the security key
                            // is not present gets a new receive time. Its countdown therefore
                            // starts again after it can be read.
                            if (message.getSecurity().contains("encryption")
                                    && message.getDir().equals("recv_message")
                                    && !AKeyManager.isSecurity()
                                    && "unread".equals(message.getReadStatus())) {
                                getIntance().getRecvTimes().put(uniqueID,
                                        TimeUtils.getCurDateLong());
                                continue;
                            }
                            
                            if ((message.getType().equals("audio")
                                    || message.getType().equals("video"))
                                    && player.isPlaying()) {
                                continue;
                            }
                            
                            // The order is: remove from both maps, delete the attachment, drop the
                            // file status, then post a BurnMessageEvent with the removed message
                            // for listeners.
                            getIntance().discardUnstableMessage(uniqueID);
                            MessageManager.getInstance().deleteChatMessageAttachment(message);
                            removeFileMsgStatus(uniqueID);
                            EventBus.getDefault().post(new BurnMessageEvent(message));
                        }
                    }
                }
            }
        }
        
        public boolean isRun() {
            return this.running;
        }
        
        public void setRun(boolean run) {
            this.running = run;
        }
    }
}
