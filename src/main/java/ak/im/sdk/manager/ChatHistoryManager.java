package ak.im.sdk.manager;

import ak.event.MessagesPulledEvent;
import app.im.module.ChatMessage;
import app.im.module.SessionInfo;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;
import app.smack.SessionMessageStatusGetIq;
import ak.database.DataBaseHelper;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Xml;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.xmlpull.v1.XmlPullParser;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import app.smack.SessionMessageGetIq;

public class ChatHistoryManager {



    /**
     * currentPriority is one static counter shared by all tasks, starting at 100.
     */
    public static class PriorityTask {
        //准备去查
        public static String statePrepared = "prepared";
        public static String stateFetching = "fetching";
        public static String stateFinished = "finished";

        public String sessionId;
        public Akeychat.ChatSessionInfo sessionInfo;
        public int retryCount;
        public int pageIndex;
        private static int DEFAULT_PRIORITY = 100;
        private static volatile int currentPriority = DEFAULT_PRIORITY;
        public long lastFetchTime = 0;

        /**
         * Each call lowers the shared value by one, with no lower bound.
         */
        public static synchronized void reducePriority() {
            currentPriority--;
        }

        public synchronized static int getCurrentPriority() {
            return currentPriority;
        }


    }






    private DataBaseHelper database = null;
    private boolean initialized2 = false;
    /**
     * Fills the gap between the highest seqNo stored for this chat and the seqNo of the incoming
     * cursor message, saving each page as it arrives. Returns null when the cursor is null, the
     * session is unknown or nothing with a positive seqNo is stored yet, and also when there is no
     * gap. If a later page fails, it returns only the messages gathered so far.
     */
    public static List<ChatMessage>pullChatMessageIfNecessary(ChatMessage cursorMsg,String sessionType){

        if(null ==cursorMsg){
            AppLogger.w("MessageManager","illegal params cancel pull,,cursor msg:"+cursorMsg);
            return null;
        }
        String with = cursorMsg.getWith();
        SessionInfo session = SessionManager.getInstance().getAKSession(with);
        if (session==null) {
            AppLogger.w("MessageManager", "session info is null,");
            return null;
        }
        List<ChatMessage> msgListResult = null;
        String sessionId = session.getSessionId();
        //查询已经缓存的具有最大SeqNo的消息
        ChatMessage maxSnoChatMessage = getLastSessionMessage(with);
        if (maxSnoChatMessage != null && maxSnoChatMessage.getmSeqNO() > 0) {
            AppLogger.i("MessageManager", "start load more older msg because of receiving a msg:" + cursorMsg);
            long localSeqNo = maxSnoChatMessage.getmSeqNO();
            long cursorSeqNo = cursorMsg.getmSeqNO();
            //丢失了消息
                long differ = cursorSeqNo - localSeqNo;
                // Counts only the messages strictly between the two. For example, local 10 and
                // cursor 15 give differ 5 and offset 4 (seqNo 11 to 14). Values below 1 mean the
                // cursor is adjacent, equal or older.
                long offset = differ - 1;
                if (offset < 1) {
                    AppLogger.w("MessageManager", "do not need load more message,l-sno:" + localSeqNo + ",c-sno:" + cursorSeqNo);
                } else {
                    AppLogger.i("MessageManager", "start pull b-o a msg,lastsn:" + localSeqNo + ",cursn:" + cursorSeqNo + ",offset:" + offset);
                   msgListResult = new ArrayList<>();
                    long startPosition = localSeqNo + 1;
                    // With the same numbers, start is 11 and step is 15 - 11 = 4, which equals
                    // offset.
                    long step = cursorSeqNo-startPosition;
                    long step2;
                   //单次拉取最多200条
                    step2 = Math.min((step),200);
                    // last pulled seqNO; kept as is when a page comes back empty
                    long lastPullSeqNO = startPosition;
                    // Exits on a failed page (returns the partial list), an empty page, or once
                    // the last pulled seqNo reaches cursor - 1.
                    while (true) {
                        List<ChatMessage> chatMessages = null;
                        // Any other sessionType leaves chatMessages null, so the method returns
                        // the empty list on the first pass.
                        if ("single".equals(sessionType) | "channel".equals(sessionType) | "bot".equals(sessionType)) {
                            chatMessages = pullSingleMessages(sessionId, startPosition, step2, sessionType);
                        } else if ("group".equals(sessionType)) {
                            chatMessages = pullGroupMessages(sessionId, startPosition, step2);
                        }
                        //如果拉取失败则停止拉取缺失消息
                        if(null == chatMessages){
                            return msgListResult;
                        }
                        if (chatMessages.size() > 0) {
                            lastPullSeqNO = chatMessages.get(chatMessages.size()- 1).getmSeqNO();
                            msgListResult.addAll(chatMessages);
                            // The next page starts after the last message received. This relies on
                            // each page being in ascending seqNo order.
                            startPosition = lastPullSeqNO + 1;
                        }else{
                            AppLogger.w("MessageManager","should not be empty");
                            break;
                           }
                        //最后一次的条件
                        if ((lastPullSeqNO>=cursorSeqNo-1)) {
                            break;
                        }
                    }
                }


    }else{
            AppLogger.w("MessageManager","do not load message："+maxSnoChatMessage);
        }

        return msgListResult;
    }

    /**
     * Returns null on a transport error or parse failure. That includes the RuntimeException
     * thrown when there is no connection. Saved pages are also posted as a MessagesPulledEvent.
     */
    private static List<ChatMessage> pullSingleMessages(String sessionId, long pullStart, long pullLimit, String sessionType) {
        AppLogger.i("MessageManager", "start pull single message,session id:" + sessionId + ",startSeqNO:" + pullStart + ",offset:" + pullLimit);
        Akeychat.ChatSessionMessageGetResponse response;
        try {
            response = getChatSessionResponse(sessionId, pullStart, pullLimit);
        } catch (Exception e) {
            AppLogger.w("MessageManager", "get response is null");
            ThrowableExtension.printStackTrace(e);
            return null;
        }
        List<ChatMessage> messageList = parseSessionMessages(response, sessionType);
        if (messageList != null) {
            batchSaveMessages(messageList);
            MessagesPulledEvent event = new MessagesPulledEvent();
            event.messages = messageList;
            EventBusUtils.sendEvent(event);
        }
        AppLogger.i("MessageManager", "pull message count:" + (messageList == null ? 0 : messageList.size()));
        return messageList;
    }

    /**
     * Same as the single-chat pull but it posts no MessagesPulledEvent.
     */
    private static List<ChatMessage> pullGroupMessages(String sessionId, long startSeqNO, long offset) {
        AppLogger.i("MessageManager", "start pull group message,session id:" + sessionId + ",startSeqNO:" + startSeqNO + ",offset:" + offset);
        Akeychat.ChatSessionMessageGetResponse response;
        try {
            response = getChatSessionResponse(sessionId, startSeqNO, offset);
        } catch (Exception e) {
            AppLogger.w("MessageManager", "get response is null");
            ThrowableExtension.printStackTrace(e);
            return null;
        }
        List<ChatMessage> messageList = parseSessionMessages(response, "group");
        if (messageList != null) {
            batchSaveMessages(messageList);
        }
        AppLogger.i("MessageManager", "pull message count:" + (messageList == null ? 0 : messageList.size()));
        return messageList;
    }


    /**
     * The start is clamped to 1 before validation. An empty session id or a non-positive count
     * returns null without a request.
     */
    public static List<ChatMessage> pullSingleChatMessageStatus(String sessionId, long startSeqNo, long offset) {
        if (startSeqNo < 1) {
            startSeqNo = 1;
        }
        if (TextUtils.isEmpty(sessionId) || offset <= 0) {
            AppLogger.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",last seqNO:" + offset);
            return null;
        }
        Akeychat.ChatSessionMessageStatusGetResponse response;
        try {
            response = getChatSessionMessageStatusResponse(sessionId, startSeqNo, offset);
        } catch (Exception e) {
            AppLogger.w("MessageManager", "get response is null");
            ThrowableExtension.printStackTrace(e);
            return null;
        }
        List<ChatMessage> messageList = parseStatusMessages(response);
        if (messageList != null) {
            getInstance().batchUpdateMessages(messageList);
        }
        return  messageList;
    }


    /**
     * Null entries are skipped and all rows go in with a single insert. sNo only feeds the log
     * line and ends as the seqNo of the last non-null message.
     */
    public static void batchSaveMessages(List<ChatMessage> messageList){
        if (messageList == null || messageList.size() == 0) {
            AppLogger.w("MessageManager", "list is empty:" + messageList);
            return;
        }
        List<ContentValues> values = new ArrayList<>(messageList.size());
        long sNo =0;
       for(ChatMessage msg:messageList){
           if(null == msg){
               AppLogger.w("MessageManager","chat message is null");
               continue;
           }
           values.add(getInstance().toContentValues(msg));
            sNo = msg.getmSeqNO();
        }
        long before = System.currentTimeMillis();
        getInstance().insert("im_msg_his", values);
        long after = System.currentTimeMillis();
        AppLogger.i("MessageManager","will save message:"+values.size()+",consume time:"+(after-before)+",last seq:"+sNo);
    }
    /**
     * Writes only the status and readStatus columns, and a null field leaves that column
     * unchanged. A "delete" status removes the row instead, and a message with neither field set
     * is skipped.
     */
    public void batchUpdateMessages(List<ChatMessage> messageList) {
        if (messageList == null || messageList.size() == 0) {
            AppLogger.w("MessageManager", "list is empty:" + messageList);
            return;
        }
        List<ContentValues> values = new ArrayList<>(messageList.size());
        ArrayList<String[]> messageIds = new ArrayList<>();
        ArrayList<String> deleteList = new ArrayList<>();
        for (ChatMessage message : messageList) {
            if (message == null) {
                AppLogger.w("MessageManager", "chat message is null");
                continue;
            }
            ContentValues value = new ContentValues();
            if (message.getStatus() != null) {
                if ("delete".equals(message.getStatus())) {
                    deleteList.add(message.getUniqueId());
                    continue;
                }
                value.put("status", message.getStatus());
            }
            if (message.getReadStatus() != null) {
                value.put("readStatus", message.getReadStatus());
            }
            if (value.size() == 0) {
                AppLogger.w("MessageManager", "content values is empty:" + message.getUniqueId());
                continue;
            }
            values.add(value);
            // values and messageIds are appended together so that index i of each refers to the
            // same row in the update.
            messageIds.add(new String[]{message.getUniqueId()});
        }
        update("im_msg_his", values, "unique_id=?", messageIds);
        // The deleted messages are read back before their rows are removed, because attachment
        // cleanup needs the stored message after the row is gone.
        List<ChatMessage> deleteMsgList = new ArrayList<>();
        for (String id : deleteList) {
            ChatMessage msg = getOneMessageByUniqueId(id);
            if (msg != null) {
                deleteMsgList.add(msg);
            }
        }
        batchDeleteMessageByUniqueIdSync(deleteList);
        if (deleteMsgList.size() > 0) {
            for (ChatMessage msg : deleteMsgList) {
                AppLogger.i("MessageManager", "delete attachment,msg id:" + msg.getUniqueId());
                deleteChatMessageAttachment(msg);
            }
        }
    }
    public void batchDeleteMessageByUniqueIdAsync(ArrayList<String> uniqueIds) {
        // Runs the same delete on the message handler instead of the calling thread.
        addMessageHandler(() -> batchDeleteMessageByUniqueIdSync(uniqueIds));
    }
     public void batchDeleteMessageByUniqueIdSync(ArrayList<String> uniqueIds) {
        deleteByConditions("im_msg_his", "unique_id=?", uniqueIds);
    }

     /**
      * Throws when there is no connection. It returns null for a null session id, an
      * unauthenticated connection, a 30 s timeout or a reply of another type.
      */
     public static Akeychat.ChatSessionMessageGetResponse getChatSessionResponse(String sessionId, long startSeqNO, long offset) {
        if (sessionId == null) {
            AppLogger.w("MessageManager", "sorry your session id is null");
            return null;
        }
        SessionMessageGetIq messageIndex = new SessionMessageGetIq(sessionId, startSeqNO, offset);
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        if (!connection.isAuthenticated()) {
            AppLogger.w("MessageManager", "XMPP is not connected so give up pull task");
            return null;
        }
        Stanza packet = null;
        try {
            connection.sendStanza(messageIndex);
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(messageIndex.getStanzaId()));
            // nextResult returns null on timeout, which then takes the "other error" branch.
            packet = collector.nextResult(30 * 1000);
        } catch (SmackException.NotConnectedException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (packet instanceof SessionMessageGetIq) {
            SessionMessageGetIq getIMIndex = (SessionMessageGetIq) packet;
            return getIMIndex.getmResponse();
        } else {
            AppLogger.w("MessageManager", "other error:" + packet);
        }
        return null;
    }

    /**
     * Uses the Smack default reply timeout instead of 30 s. The only caller shown rejects an empty
     * session id before getting here.
     */
    public static Akeychat.ChatSessionMessageStatusGetResponse getChatSessionMessageStatusResponse(String sessionId, long startSeqNO, long offset) {
        SessionMessageStatusGetIq messageIndex = new SessionMessageStatusGetIq(sessionId, startSeqNO, offset);
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        if (!connection.isAuthenticated()) {
            AppLogger.w("MessageManager", "not authenticated so do not pull status");
            return null;
        }
        Stanza packet = null;
        try {
            connection.sendStanza(messageIndex);
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(messageIndex.getStanzaId()));
            packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (SmackException.NotConnectedException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (packet instanceof SessionMessageStatusGetIq) {
            SessionMessageStatusGetIq getIMIndex = (SessionMessageStatusGetIq) packet;
            return getIMIndex.getmResponse();
        } else {
            AppLogger.w("MessageManager", "other error:" + packet);
        }
        return null;
    }

    /**
     * Entries that fail to parse are dropped, so the list can be shorter than the response. An
     * unknown sessionType drops every entry. A seqNo of -1 is kept and only logged.
     */
    private static List<ChatMessage> parseSessionMessages(Akeychat.ChatSessionMessageGetResponse response, String sessionType) {
        if (response == null) {
            AppLogger.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        List<Akeychat.IMMessage> imMessages = response.getMsgsList();
        if (imMessages == null) {
            AppLogger.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> messageList = new ArrayList<>();
        long then = System.currentTimeMillis();

        for (Akeychat.IMMessage imMessage : imMessages) {
            if (imMessage == null) {
                AppLogger.w("MessageManager", "im msg is null skip it");
                continue;
            }
            ChatMessage msg = null;
            // Trimming makes the tag the first thing the parser meets, since parsePacket only
            // accepts a start tag as its first event.
            String body = imMessage.getContent().trim();
            Stanza packet = parsePacket(body);
            if ("single".equals(sessionType) | "channel".equals(sessionType) | "bot".equals(sessionType)) {
                msg = parseSingleChatMessage(packet, false);
            } else if ("group".equals(sessionType)) {
                msg = parseGroupChatMessage(packet, false);
            }
            if (msg == null) {
                AppLogger.w("MessageManager", "after parse content ,chat message is null,seqNO:" + imMessage.getSeqNo() + ",im msg:" + imMessage.toString());
                continue;
            }
            long seqNO = msg.getmSeqNO();
            msg.setReadStatus(transformMessageStatus(imMessage.getStatus(),"send_message".equals(msg.getDir())));
            if (-1 == seqNO) {
                AppLogger.w("MessageManager", "this message seqNO is empty," + packet.toXML());
            }
            messageList.add(msg);
        }
        AppLogger.i("MessageManager", "check parse msg,consume time:" + (System.currentTimeMillis() - then) + ",count:" + messageList.size());
        return messageList;
    }

    /**
     * Builds partial messages carrying only uniqueId, status and readStatus, for
     * batchUpdateMessages. A null field there means "keep the stored value". Ids not stored
     * locally are skipped.
     */
    private static List<ChatMessage> parseStatusMessages(Akeychat.ChatSessionMessageStatusGetResponse response) {
        if (response == null) {
            AppLogger.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        List<Akeychat.IMMessageStatus> imMessages = response.getMsgsList();
        if (imMessages == null) {
            AppLogger.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> messageList = new ArrayList<>();
        for (Akeychat.IMMessageStatus imMessage : imMessages) {
            if (imMessage == null) {
                AppLogger.w("MessageManager", "im msg is null skip it");
                continue;
            }
            ChatMessage oldMsg = getInstance().getOneMessageByUniqueId(imMessage.getId());
            if (oldMsg == null) {
                continue;
            }
            ChatMessage newMsg = new ChatMessage();
            // For outgoing messages, status becomes success unless the message is already hidden
            // or being destroyed.
            if ("send_message".equals(oldMsg.getDir())) {
                if (!"hide".equals(oldMsg.getStatus()) && !"on_destroy".equals(oldMsg.getStatus())) {
                    newMsg.setStatus("success");
                } else {
                    newMsg.setStatus(null);
                }
                if ("group".equals(oldMsg.getChatType())) {
                    // In groups a server delete only hides the row, unlike single chats below
                    // where "delete" removes the row and its attachment.
                    if (imMessage.getStatus() == Akeychat.MessageStatus.Deleted) {
                        newMsg.setStatus("hide");
                        newMsg.setReadStatus(null);
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                        // Read states only move forward. someone_read is not written over all_read
                        // or any destroyed state, or while the message is on_destroy.
                        if ("all_read".equals(oldMsg.getReadStatus()) || "someone_destroyed".equals(oldMsg.getReadStatus()) || "all_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("someone_read");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.AllReaded) {
                        if ("someone_destroyed".equals(oldMsg.getReadStatus()) || "all_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("all_read");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                        if ("all_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("someone_destroyed");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                        if (!"on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setStatus("hide");
                            newMsg.setReadStatus("all_destroyed");
                        } else {
                            newMsg.setReadStatus(null);
                        }
                    } else {
                        newMsg.setReadStatus(null);
                    }
                } else if ("single".equals(oldMsg.getChatType()) || "channel".equals(oldMsg.getChatType()) || "bot".equals(oldMsg.getChatType())) {
                    if (imMessage.getStatus() == Akeychat.MessageStatus.Deleted) {
                        newMsg.setStatus("delete");
                        newMsg.setReadStatus(null);
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.Received) {
                        if ("peer_read".equals(oldMsg.getReadStatus()) || "peer_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("peer_received");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.Readed) {
                        if ("peer_destroyed".equals(oldMsg.getReadStatus()) || "on_destroy".equals(oldMsg.getStatus())) {
                            newMsg.setReadStatus(null);
                        } else {
                            newMsg.setReadStatus("peer_read");
                        }
                    } else if (imMessage.getStatus() == Akeychat.MessageStatus.Destroyed) {
                        // Only burn-after-read messages are hidden. Otherwise status keeps the
                        // value set above and readStatus is left unchanged.
                        if ("burn_after_read".equals(oldMsg.getDestroy())) {
                            newMsg.setStatus("hide");
                        } else {
                            newMsg.setReadStatus(null);
                        }
                    } else {
                        newMsg.setReadStatus(null);
                    }
                }

            } else {
                // For incoming messages, a delete on an already hidden message keeps it hidden and
                // read rather than removing the row.
                if (imMessage.getStatus() == Akeychat.MessageStatus.Deleted) {
                    if ("hide".equals(oldMsg.getStatus())) {
                        newMsg.setStatus("hide");
                        newMsg.setReadStatus("read");
                    } else {
                        newMsg.setStatus("delete");
                        newMsg.setReadStatus(null);
                    }
                } else if (imMessage.getStatus() == Akeychat.MessageStatus.Destroyed){
                    newMsg.setStatus("hide");
                    newMsg.setReadStatus("read");
                } else if ("hide".equals(oldMsg.getStatus())) {
                    newMsg.setStatus("hide");
                    newMsg.setReadStatus("read");
                } else {
                    newMsg.setStatus("success");
                    Akeychat.MessageStatus status = imMessage.getStatus();
                    if (status == Akeychat.MessageStatus.Readed) {
                        newMsg.setReadStatus("read");
                    } else {
                        // Confirmed clears the at-jids list, and the message is still marked
                        // unread.
                        if (status == Akeychat.MessageStatus.Confirmed) {
                            newMsg.setmBeAtJidsList(new JSONArray());
                        }
                        newMsg.setReadStatus("unread");
                    }
                }
            }

            newMsg.setUniqueId(imMessage.getId());
            messageList.add(newMsg);
        }
        return messageList;
    }

    /**
     * Returns null unless the first parser event is a start tag named message. Parse errors are
     * logged and also yield null.
     */
    public static Message parsePacket(String xmlStatement) {
        XmlPullParser parser = Xml.newPullParser();
        Message packet = null;
        try {
            parser.setInput(new StringReader(xmlStatement));
            int evt = parser.next();
            if (evt == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("message"))
                    packet = PacketParserUtils.parseMessage(parser);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            AppLogger.w("MessageManager", "parse packet failed");
        }
        return packet;
    }


    /**
     * The chat type property or a card, articles or webpage msgType takes precedence over the
     * other msgType checks. Unknown types are logged and give null. Attachments are downloaded
     * only when needDownload is set.
     */
    public static ChatMessage parseSingleChatMessage(Stanza packet, boolean needDownload) {
        if (!(packet instanceof Message)) {
            AppLogger.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> prop = JivePropertiesManager.getProperties(message);
        String id = (String) prop.get("message.prop.id");
        String type = (String) prop.get("message.prop.type");
        String msgType = (String) prop.get("message.prop.ctrl.msgtype");
        if ("message.prop.type.chat".equals(type) | "card".equals(msgType) | "articles".equals(msgType) | "webpage".equals(msgType)) {
            chatMessage = parseTxtMessage(message);
        } else if ("screenshot".equals(msgType)) {
            chatMessage = parseSingleScreenShotMessage(message);
        } else if ("image".equals(msgType) | "audio".equals(msgType) | "video".equals(msgType) | "file".equals(msgType)) {
            chatMessage = parseFileMessage(message);
            if (needDownload) {
                FileUtils.downloadMessageAttachment(chatMessage);
            }
        } else {
            AppLogger.w("MessageManager", "unknow mesage:" + message.toXML());
        }
        return chatMessage;
    }

    /**
     * Like the single-chat parser, with vote and review types added. Unknown types give null
     * without a log line.
     */
    public static ChatMessage parseGroupChatMessage(Stanza packet, boolean needDownload) {
        if (!(packet instanceof Message)) {
            AppLogger.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> prop = JivePropertiesManager.getProperties(message);
        String type = (String) prop.get("message.prop.type");
        String msgType = (String) prop.get("message.prop.ctrl.msgtype");
        if ("message.prop.type.chat".equals(type) | "card".equals(msgType) | "articles".equals(msgType) | "webpage".equals(msgType)) {
            chatMessage = parseChatMessage(message);
        } else if ("screenshot".equals(msgType)) {
            chatMessage = parseGroupScreenShotMessage(message);
        } else if ("image".equals(msgType) | "audio".equals(msgType) | "video".equals(msgType) | "file".equals(msgType)) {
            chatMessage = parseMessage(message);
            if (needDownload) {
                FileUtils.downloadMessageAttachment(chatMessage);
            }
        } else if ("muc_vote".equals(msgType) | "muc_review".equals(msgType)) {
            chatMessage = parseGroupVoteReviewMessage(message);
        }
        return chatMessage;
    }

     /**
      * The JVM loads this holder once, and thread-safely, so only one instance is created.
      */
     private static class InstanceHolder {
        static ChatHistoryManager instance = new ChatHistoryManager();
    }

    private HashMap<String, List<String>> articleUrlMap;
}
