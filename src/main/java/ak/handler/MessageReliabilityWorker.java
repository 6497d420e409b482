/*
 * Tracks outgoing messages and presences until a receipt arrives, resends them on timeout, and
 * holds stanzas that cannot be sent yet. addMessageForReliability and addPresenceForReliability
 * record a pending entry and arm a five-second timer in an expiring map. When a timer fires, the
 * shared callback calls ifPacketIN, which either resends or gives up: it marks the message as
 * failed, or queues it offline and asks for a reconnect. Receipts come in through addMessage and
 * are consumed by ReceiptThread, which drops the pending entry and marks the message as sent.
 * Stanzas passed to addOFFLineMessage wait in a queue that OfflineSenderThread drains once
 * sendOffLineMessage has set the online flag and the connection is authenticated. initialize must
 * run before any tracking call, because it creates the maps and starts both threads.
 */
package ak.handler;

import ak.event.ChatMessageFlags;
import ak.event.ChatMessageDraft;
import app.im.module.ChatMessage;
import app.im.module.CtrlMessage;
import app.im.module.MessageEnvelope;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.ExpiringMap;
import app.chat.utils.DelayedItem;
import app.chat.utils.DelayCallback;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StanzaPacket;
import app.chat.utils.CallbackItem;
import app.chat.utils.PendingPresence;
import app.smack.ReliabilityRegisterIQ;

import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class MessageReliabilityWorker {
    /**
     * Eager singleton: the timeout callback below goes through this static field, not the
     * enclosing this, and both refer to the same object.
     */
    private static MessageReliabilityWorker instance = new MessageReliabilityWorker();
    private final String tag = "MessageReliabilityWorker";
    private Thread receiptThread;
    private  Thread offlineSenderThread;
    private  XMPPConnection connection;

    /**
     * Volatile so that the false written by destroy is seen by the loops of both worker threads.
     */
    private volatile boolean running = true;
    /**
     * Each queue has its own lock and condition. Producers add and then signal, and consumers
     * await while the queue is empty.
     */
    private Lock messageLock = new ReentrantLock();
    private Lock offlineLock = new ReentrantLock();
    private Condition messageAvailable = messageLock.newCondition();
    private Condition offlineAvailable = offlineLock.newCondition();
    
    /**
     * Plain LinkedLists. Every access happens while holding the matching lock.
     */
    private Queue<MessageEnvelope> messageQueue = new LinkedList<MessageEnvelope>();
    private Queue<Stanza> offlineQueue = new LinkedList<Stanza>();
    /**
     * Read by OfflineSenderThread on each loop. While it is false that thread only sleeps, in
     * one-second steps, and the queued stanzas stay put.
     */
    private boolean online =false;

    /**
     * Keyed either by the stanza id or by "with_stanzaId", as chosen in addMessageForReliability.
     * Entries leave on a matching receipt, on a receipt with a null type, or through
     * CancelSysThread.
     */
    private ConcurrentMap<String, StanzaPacket> pendingMessages;
    /**
     * Keyed by the presence stanza id. Entries leave only when a receipt for that id arrives.
     */
    private ConcurrentMap<String, PendingPresence> pendingPresences;
    
    private ExpiringMap<String, String> messageTimeoutQueue; // message timeout queue
    private ExpiringMap<String, String> presenceTimeoutQueue; // presence timeout queue

    /**
     * Both timeout maps share this callback. ifPacketIN tells messages from presences by the class
     * of the stanza.
     */
    private DelayCallback callback = new DelayCallback() {
        @Override
        public void doCallback(DelayedItem packetDelayedItem,
                               DelayQueue<DelayedItem> timeoutQueue) {
            CallbackItem item = packetDelayedItem.getItem();
            instance.ifPacketIN(item);
        }
    };

    private MessageReliabilityWorker() {

    }

    /**
     * single instance
     */
    public static MessageReliabilityWorker getInstance() {
        return instance;
    }

    private boolean isOnline() {
        return online;
    }

    private void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Sends the "add" IQ and marks the worker online so queued stanzas are sent.
     */
    public void sendOffLineMessage() {
    	// Any exception from building or sending the IQ is swallowed, including a missing
    	// connection. The worker still goes online even if the IQ was never sent.
    	try{
    		ReliabilityRegisterIQ iq = new ReliabilityRegisterIQ("add");
    		ConnectionManager.Companion.getInstance().getConnection().sendStanza(iq);
    	}catch(Exception e){
    	}
    	setOnline(true);
    }

    public void waitingForOnline(){
        // Clearing the flag pauses draining but keeps every queued stanza for the next
        // sendOffLineMessage.
        setOnline(false);
    }

    /**
     * Initialize threads and cache
     */
    public void initialize(String from) {
        // Both threads start before the maps and the connection are assigned. Calling initialize
        // again starts another pair of threads, and the fields keep only the newest pair.
        receiptThread = new Thread(new ReceiptThread());
        receiptThread.start();

        offlineSenderThread = new Thread(new OfflineSenderThread());
        offlineSenderThread.start();

        // The pending maps and timeout maps exist only from here on. addMessageForReliability,
        // addPresenceForReliability and ifPacketIN dereference them, so they need initialize to
        // have run.
        pendingMessages = new ConcurrentHashMap<String, StanzaPacket>();
        pendingPresences = new ConcurrentHashMap<String, PendingPresence>();

        messageTimeoutQueue = new ExpiringMap<String, String>(callback);
        presenceTimeoutQueue = new ExpiringMap<String, String>(callback);

        // Cached only as a starting value. OfflineSenderThread reassigns it from ConnectionManager
        // on every online loop.
        connection = ConnectionManager.Companion.getInstance().getConnection();
        AppLogger.debug( from, "worker start");

    }

    public  void destroy(){

        AppLogger.info(tag, "worker destroy");
        // A thread blocked in await or sleep wakes with InterruptedException, its loop re-reads
        // running and exits. Pending maps and armed timers are not cleared.
        running = false;
        
        if(receiptThread != null){
            receiptThread.interrupt();
        }

        if(offlineSenderThread != null){
            offlineSenderThread.interrupt();
        }
    }

    

    /**
     * join unsent message queue
     */
    public void addOFFLineMessage(Stanza packet){
        // Chat text and the listed attachment kinds are never queued. They are marked "error" at
        // once, with no timestamp and seqNO -1. Other messages, such as receipts, and all
        // presences and IQs fall through to the queue.
        if(packet instanceof Message){
            final Message message = (Message) packet;
            String type = MessageManager.getStringProperty(message, "message.prop.type");
            if( type != null && type.equals("message.prop.type.chat")){
            	AppLogger.info(tag, "text message resend offline");
                updateMessageStatus(MessageManager.getStringProperty(message, "message.prop.id"),
                		"error", null, -1);
                return;
            }else {
                String ctrlType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
                if ("audio".equals(ctrlType) || "file".equals(ctrlType) || "image".equals(ctrlType) || "video".equals(ctrlType)
                        || "muc_vote".equals(ctrlType) || "card".equals(ctrlType) || "articles".equals(ctrlType) || "webpage".equals(ctrlType)) {
                	AppLogger.info(tag, "media message resend offline");
                    updateMessageStatus(MessageManager.getStringProperty(message, "message.prop.id"),
                    		"error", null, -1);
                    return;
                }
            }
        }

        offlineLock.lock();
        if(packet != null) {

            // The duplicate check relies on equals, so the same packet offered twice is queued
            // once.
            if(!offlineQueue.contains(packet)) {
                    AppLogger.info(tag, "add offline message id is " +  packet.getStanzaId());
                    offlineQueue.add(packet);
            }

        }else{
            AppLogger.warn(tag, "add packet is null");
        }

        // The signal is sent even after a null packet. A woken taker finds the queue still empty
        // and waits again.
        offlineAvailable.signal();
        offlineLock.unlock();
    }

    /**
     * get one unsent message from queue
     */
    private Stanza takeOfflineStanza() {
        offlineLock.lock();
        try {
            // The while loop re-checks emptiness after every wakeup, so spurious wakeups and empty
            // signals never reach poll.
            while (offlineQueue.isEmpty())
                offlineAvailable.await();
            return offlineQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            offlineLock.unlock();
        }
    }

    /**
     * Entry point for receipts. ReceiptThread takes each envelope in arrival order.
     */
    public void addMessage(MessageEnvelope me){
        messageLock.lock();
        if(me != null)
            messageQueue.add(me);
        else {
            AppLogger.warn(tag, "add message is null");
        }

        messageAvailable.signal();
        messageLock.unlock();
    }

    private MessageEnvelope takeMessage(){
        messageLock.lock();

        try {
            while(messageQueue.isEmpty())
                messageAvailable.await();
            return messageQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            messageLock.unlock();
        }
    }

    /**
     * Tracks a sent message until its receipt arrives
     */
    public void addMessageForReliability(Message packet){
    	
    	String messageType = MessageManager.getStringProperty(packet, "message.prop.type");
		String ctrlMsgType = MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype");

        String with = MessageManager.getStringProperty(packet,"message.prop.with");
        String id;
        // && binds tighter than ||, so the bare stanza id is used when with is null, when with
        // starts with "customerservice", or when the message is neither chat text nor an
        // attachment. Example: with "bob@x", chat type and stanza id "abc" give "bob@x_abc".
        // Receipt envelopes must carry the same form of id to be matched in ReceiptThread.
        if(with == null || with.startsWith("customerservice") || !"message.prop.type.chat".equals(messageType) && !CtrlMessage.isAttachmentMsg(ctrlMsgType) ){
            id = packet.getStanzaId();
        }else{
            id = with + "_" + packet.getStanzaId();
        }

        // Only the bare-id branch can give null here. Concatenation turns a null stanza id into
        // "with_null".
        if (id == null) {
            return;
        }
  
        // Add timeout message id queue
        if(pendingMessages.get(id) == null ){
            String type = MessageManager.getStringProperty(packet, "message.prop.type");
            StanzaPacket stanzaPacket;
            // A message with no type property gets neither a record nor a timer, so it is never
            // retried.
            if(type != null){
                if(type.equals("message.prop.type.chat")){
                    // The first argument is 6 for chat and unknown types and 10 when the type
                    // equals the literal "message.prop.ctrl.msgtype". isCountEnough later reads
                    // the record it is stored in.
                    stanzaPacket = new StanzaPacket(6, packet);
                }else if (type.equals("message.prop.ctrl.msgtype")) {
                	stanzaPacket = new StanzaPacket(10, packet);
            	}else {
            		stanzaPacket = new StanzaPacket(6, packet);
            	}

                pendingMessages.put(id, stanzaPacket);

                // After five seconds the expiring map hands the item to the callback, which calls
                // ifPacketIN with this id.
                messageTimeoutQueue.put(id, packet, 5L, TimeUnit.SECONDS);

            }
        }else{
            messageTimeoutQueue.put(id, packet, 5L, TimeUnit.SECONDS);
        }
    }

    public void addPresenceForReliability(Presence packet){
       
        if(packet.getStanzaId() == null){
            return;
        }

        // Unavailable presences are never tracked and are left untouched.
        if(Presence.Type.unavailable == packet.getType())
            return;

        if(pendingPresences.get(packet.getStanzaId()) == null){

            PendingPresence pp;
            // A presence without a status gets 3 as its first argument, and one with a status gets
            // 10.
            if(packet.getStatus() == null)
                pp = new PendingPresence(3, packet);
            else
                pp = new PendingPresence(10, packet);

            pendingPresences.put(packet.getStanzaId(), pp);

            presenceTimeoutQueue.put(packet.getStanzaId(), packet, 5L, TimeUnit.SECONDS);
        }else{
            presenceTimeoutQueue.put(packet.getStanzaId(), packet, 5L, TimeUnit.SECONDS);
        }
    }

    /**
     * Callback expiration packet processing
     */
    public void ifPacketIN(CallbackItem packetItem){

        Stanza packet = packetItem.getStanza();
        if(packet instanceof Message){ // 如果是 message
            // Messages are looked up by the callback item's id, which is the key built in
            // addMessageForReliability. Presences are looked up by the stanza id.
            StanzaPacket pendingPacket = pendingMessages.get(packetItem.getId());

            if(pendingPacket != null){
                // Once the count is reached the record is not removed here. resendOrFail reports
                // "error", with maybeFalse true so non-status messages are queued and a reconnect
                // is started.
                if(pendingPacket.isCountEnough()) {
                    resendOrFail(pendingPacket, "error", true);
                }else{
					AppLogger.info(tag, "time out and resend id is " +
							packetItem.getId());
					XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
					// Without an authenticated connection the packet moves to the offline queue
					// and no resend is made on this expiry.
					if (conn == null || !conn.isAuthenticated()) {
						addOFFLineMessage(pendingPacket.getPacket());
						return;
					}
					pendingPacket.sendStanza(conn);
                }
            }

        }else if(packet instanceof Presence){
            PendingPresence pendingPacket = pendingPresences.get(packet.getStanzaId());
            if(pendingPacket != null){
            	if(pendingPacket.isCountEnough()){
            		// A plain availability presence that exhausts its count is queued offline and
            		// triggers a reconnect. A presence carrying a status is only logged.
            		if(((Presence) pendingPacket.getPacket()).getStatus() == null){
            			try{
	            			addOFFLineMessage(pendingPacket.getPacket());
	            			reconnect();
            			}catch(Exception e){
            				AppLogger.warn(tag, "reconnect error" +
								packet.getStanzaId());
            			}
            		}else{
            			AppLogger.warn(tag, "presence update resend failure"+
							packet.getStanzaId());
            		}
            	}else{
        			AppLogger.info(tag, "time out and resend id is " +
						packet.getStanzaId());
        			XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
        			if(conn == null || !conn.isAuthenticated()) {
        				addOFFLineMessage(pendingPacket.getPacket());
        				return;
        			}
        			pendingPacket.sendStanza(conn);
            	}
            }
        }
    }

    /**
     * Updates the UI for chat and groupchat messages
     */
    private void resendOrFail(StanzaPacket stamp, String status, boolean maybeFalse) {

		Message m = (Message) stamp.getPacket();
        // Only chat and groupchat messages reach updateUi, and both branches do the same thing.
        // Any other message type is ignored.
        if(m.getType().equals(Message.Type.groupchat)){
            updateUi(stamp, status, maybeFalse);
        }else if(m.getType().equals(Message.Type.chat)){
			updateUi(stamp, status, maybeFalse);
		}
    }

	private void updateUi(StanzaPacket stamp, String status,
			boolean maybeFalse) {
		
		Message m = (Message) stamp.getPacket();

        String timestamp = null;
        // The timestamp may arrive as a String, the form written by ReceiptThread, or as a Long.
        // Any other type leaves it null.
        Object oTimestamp = MessageManager.getProperty(m, "message.prop.timestamp");
        if (oTimestamp instanceof String) {
            timestamp = (String) oTimestamp;
        } else if (oTimestamp instanceof Long){
            timestamp = oTimestamp + "";
        }
		
		// seqNO stays -1 unless the property holds a Long, as set by ReceiptThread alongside a
		// non-empty timestamp.
		long seqNO = -1;
		try {
			Object oSeqNo = MessageManager.getProperty(m, "message.prop.seqNo");
			if(oSeqNo instanceof Long)seqNO = (Long) oSeqNo;
		} catch (Exception e){
			e.printStackTrace();
		}
		AppLogger.info(tag, "update ui::" + m.getStanzaId() + "::type is::" + m.getType() +
				"::message types is::" +
				MessageManager.getStringProperty(m, "message.prop.type") +
				"::status is ::" + status + ",timestamp:"+timestamp+",seqNO:"+seqNO);
		// Chat text and the listed attachment kinds update their stored send status. Messages
		// marked "unstable" go through UnStableManager instead. Other ctrl messages, such as
		// receipts, do nothing on success, and on failure (maybeFalse) they are queued offline and
		// a reconnect is requested.
		if(MessageManager.getStringProperty(m, "message.prop.type").equals("message.prop.type.chat")){

            if ("unstable".equals(MessageManager.getStringProperty(m, "message.prop.chattype"))) {
                updateUnstableMessageStatus(MessageManager.getStringProperty(m, "message.prop.id"), status);
            } else {
                updateMessageStatus(MessageManager.getStringProperty(m, "message.prop.id"), status, timestamp, seqNO);
            }
		}else{
            String ctrlMsgType = MessageManager.getStringProperty(m, "message.prop.ctrl.msgtype");
            if ("audio".equals(ctrlMsgType) || "file".equals(ctrlMsgType) || "image".equals(ctrlMsgType) || "video".equals(ctrlMsgType)
                    || "card".equals(ctrlMsgType) || "articles".equals(ctrlMsgType) || "webpage".equals(ctrlMsgType) || "muc_vote".equals(ctrlMsgType)) {

                if ("unstable".equals(MessageManager.getStringProperty(m, "message.prop.chattype"))) {
                    updateUnstableMessageStatus(MessageManager.getStringProperty(m, "message.prop.id"), status);
                } else {
                    updateMessageStatus(MessageManager.getStringProperty(m, "message.prop.id"), status, timestamp, seqNO);
                }
            } else if (maybeFalse) {
                try {
                    addOFFLineMessage(stamp.getPacket());
                    reconnect();
                } catch (Exception e) {
                    AppLogger.warn(tag, "reconnect error"
                            + m.getStanzaId());
                    e.printStackTrace();
                }
            }
		}
		
	}

    private void updateUnstableMessageStatus(final String uniqueID, String status){
        ChatMessage chatMessage = UnStableManager.getIntance().updateSendStatus(uniqueID, status);
        // Nothing is posted when the manager returns no message for the id.
        if (chatMessage == null) {
            return;
        }
        ChatMessageFlags chatMessageFlags = new ChatMessageFlags(chatMessage, false, false);
        EventBus.getDefault().post(chatMessageFlags);
    }

	private void updateMessageStatus(final String uniqueID, String status, String timestamp, long seqNO){
		ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);
		// Missing or id-less records are logged and skipped, so no event is sent for them.
		if(chatMessage == null || TextUtils.isEmpty(chatMessage.getUniqueId())) {
			AppLogger.warn(tag, "terrible msg is null or:"+chatMessage);
			return;
		}

        MessageManager.getInstance().updateSendStatusAndTimestamp(chatMessage, status, timestamp, seqNO);
		// Reads the object's status after the stored update. Example: the object reads
		// "inprogress" and a receipt brought seqNO 42, so it becomes "success". With seqNO -1 the
		// status passed in is used unchanged.
		if("inprogress".equals(chatMessage.getStatus()) && seqNO > 0){
			chatMessage.setStatus("success");
		}else{
			chatMessage.setStatus(status);
		}
        chatMessage.setmSeqNO(seqNO);
        // Receives seqNO even when it is -1, as on the error paths.
        SessionManager.getInstance().updateSessionLocalLastMessageSeq(chatMessage);

        ChatMessageDraft chatMessageDraft = new ChatMessageDraft(chatMessage);
        chatMessageDraft.draft = "update-UI";

        EventBusUtils.sendEvent(chatMessageDraft);
    }

    private void reconnect(){
        try {
            // No second reconnect is started while the manager reports "xmpp.connecting". Any
            // failure is only logged.
            if("xmpp.connecting".equals(ConnectionManager.Companion.getInstance().getStatus())){
                AppLogger.info(tag, "connecting... message reliability will not reconnect ");
            }else {
                ConnectionManager.Companion.getInstance().maybeStartReconnect(true);
            }
        } catch (Exception e) {
            AppLogger.warn(tag, "reconnect error");
        }
    }

    public void cancelSYSReliability(String sysId){
        // Each call scans on a new thread, so the caller does not wait for the iteration.
        new CancelSysThread(sysId).start();
    }

    /**
     * Removes every pending message whose trimmed body equals sysId, which stops its resends.
     * Removing while iterating is allowed on ConcurrentHashMap. Entries with a null body are
     * skipped.
     */
    private class CancelSysThread extends Thread{

        String sysId;

        public CancelSysThread(String sysId){
            this.sysId = sysId;
        }

        @Override
        public void run() {
            try{
                for (Map.Entry<String, StanzaPacket> entry : pendingMessages.entrySet()){
                    Message message = (Message)  entry.getValue().getPacket();
                    String body = message.getBody();
                    if(body != null && sysId.equals(body.trim())){
                        // The timer for a removed id still fires, but ifPacketIN then finds no
                        // record and does nothing.
                        pendingMessages.remove(entry.getKey());
                        AppLogger.info(tag, "SYS remove successful session id is:" + body);
                    }
                }
            }catch (Exception e){
                AppLogger.warn(tag, "SYS remove failure");
            }
        }
    }

    /**
     * Thread processing receipts.
     */
    private class ReceiptThread extends Thread{

        @Override
        public void run() {

            while (running){
                // Blocks until a receipt is queued. It returns null only on interrupt, and the
                // loop then re-checks running.
                MessageEnvelope message = takeMessage();


                if(message == null){
                    AppLogger.warn(tag, "message is null");
                    continue;
                }
                try{
                    if(message.getMessageType() != null && message.getMessageID() != null) {
                        if (message.getMessageType().equals("message")) { //处理  message 的返回

                            // Must use the same key form that addMessageForReliability chose, or
                            // the receipt is logged as unused.
                            StanzaPacket packet = pendingMessages.get(message.getMessageID());

                            if (packet != null) {

                                String timestamp = message.getTimestamp();
                                long seqNO = message.getmSeqNO();
                                // Copies the server timestamp and seqNO onto the tracked packet,
                                // and updateUi reads them from there. Without a timestamp, seqNO
                                // is not copied either and stays -1.
                                if(!TextUtils.isEmpty(timestamp)){
                                    MessageManager.addProperty(packet.getPacket(), "message.prop.timestamp", timestamp);
                                    MessageManager.addProperty(packet.getPacket(), "message.prop.seqNo", seqNO);
                                }

                                // Removed before the UI update, so a timer firing later finds no
                                // record and sends no resend.
                                pendingMessages.remove(message.getMessageID());
                                resendOrFail(packet, "success", false);

                            } else {
                                AppLogger.info(tag,"message receipts not be used:"+
									message.getMessageID());
                            }
                        }else if(message.getMessageType().equals("presence")){
                            PendingPresence pp = pendingPresences.get(message.getMessageID());

                            if(pp != null){
                                pendingPresences.remove(message.getMessageID());
                            }else{
                                AppLogger.info(tag, "presence receipts not be used:"+
									message.getMessageID());
                            }

                        }else{
							AppLogger.warn(tag,"receive illegal message receipts, id is "+message.getMessageID());
                            continue;
                        }
                    }//message type is null but has messageID
                    else if(message.getMessageType() == null && message.getMessageID() != null){
                        // A receipt with an id but no type clears that id from both maps without
                        // any UI update.
                        AppLogger.warn(tag,"message type is null:"+message.getMessageID());
                        pendingMessages.remove(message.getMessageID());
                        pendingPresences.remove(message.getMessageID());
                    }else{
                        AppLogger.warn(tag,"message type and id both null::"+message.toString());
                    }
                }catch (Exception e){
					AppLogger.warn(tag,"is Exception");
					e.printStackTrace();
                }
                
            }
        }
    }

    /**
     * Thread looping offline message list
     * The message is sent
     */
    private class OfflineSenderThread extends Thread{
        @Override
        public void run() {
            Thread.currentThread().setName("offline-msg-sender");
            while(running){
                // While offline the loop sleeps one second per pass. While online but
                // unauthenticated it loops again at once.
                if(isOnline()){
                    connection = ConnectionManager.Companion.getInstance().getConnection();
                    if(connection == null ||
                            !connection.isAuthenticated()) {

                        continue;
                    }
                    // Blocks until a stanza is queued. The online flag is not re-checked while it
                    // waits.
                    Stanza packet = takeOfflineStanza();
                    try{
                        AppLogger.info(tag, "send offline message id is "
                				+ packet.getStanzaId());
                        XMPPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
                        if (conn == null) {
                            addOFFLineMessage(packet);
                            continue;
                        }
                        if(packet instanceof Message) {

                            final Message message = (Message) packet;
                            // The from address is set to the connection's current user before the
                            // stanza goes out.
                            message.setFrom(conn.getUser());
                            conn.sendStanza(message);

                        }else if(packet instanceof Presence){
                            conn.sendStanza(packet);
                        }else if(packet instanceof IQ){
                        }

                    }catch (NullPointerException e){
                        e.printStackTrace();
                        if(packet != null) {
                            AppLogger.warn(tag, "packet is illegal:" + packet.toXML());
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        // Any other failure puts the stanza back in the queue and pauses two
                        // seconds before the next attempt.
                        addOFFLineMessage(packet);
                        try {
                            sleep(2000);
                        } catch (InterruptedException e1) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


}
