/*
 * Declares a conversation screen built around a MessagePool. Messages are read from the database
 * in older and newer pages and turned into ProgressValue items that mix messages with timestamp
 * captions, then shown in a list that can be scrolled, searched, updated or pruned. Sending, read
 * status, attachment progress, bulk deletes and remote destroy arrive as calls or events. Five
 * beforeOpCheck methods return booleans that gate operations on messages.
 */
package ak.presenter;

import ak.event.AttachProgressEvent;
import ak.event.BulkDeleteEvent;
import ak.event.ChatMessageFlags;
import app.im.module.ChatMessage;
import app.im.module.MessagePool;
import app.im.module.ProgressValue;
import app.im.module.SessionInfo;
import app.im.module.Topic;

import java.util.List;

public interface ChatView {

    void jumpToMessageListBottom();

    void handleRefreshEvent(ChatMessageFlags messageFlags);

    void handleBulkDeleteEvent(BulkDeleteEvent bulkDeleteEvent);

    /**
     * Three overloads find a message's list position by the object, its numeric id or a string
     * flag.
     */
    int getMessagePosition(ChatMessage message);

    int getMessagePosition(long msgId);

    int getMessagePosition(String flag);

    ChatMessage getOneMessageByUid(String id);

    void updateOneMessage(ChatMessage message);

    void jumpToMessage(ChatMessage message, boolean highlight);

    int addOneMessageIntoChatView(ChatMessage message);

    void refreshItem(ProgressValue value);

    void setIsLoading(boolean isLoading);

    void handleAttachSendProgressEvent(AttachProgressEvent progressEvent);

    boolean sessionInfoIsNullAllowPullMsg();

    boolean isSkipThisMessage(ChatMessage message);

    /**
     * Removal is offered by numeric id, by ChatMessage, or by source message id string.
     */
    void removeMessage(long msgid);

    void sendOneMessage(ChatMessage message);

    void pushUpChatRecord();

    String getDisplayNameIgnoreRemark(String jid);

    boolean isChannelLike(String jid);

    void handleUpDragEvent(int firstVisibleItem, int visibleItemCount);

    void handleDownDragEvent(int firstVisibleItem, int visibleItemCount);

    void refreshMessageReadStatus(ChatMessage message);

    SessionInfo getSessionInfo();

    /**
     * Remote destroy has two forms: by JID with a long version here, and by an untyped Object in
     * handleSessionRemoteDestroy.
     */
    void handleJidRemoteDestroy(String jid, long version);

    void handleSessionSyncFinishEvent();

    boolean isDoNotDisplayMessage(ChatMessage message);

    /**
     * Items come in two kinds: one built from a message, and one built from a caption with a
     * server time for timestamp rows.
     */
    ProgressValue createMessageItem(ChatMessage message);

    ProgressValue createTimestampItem(String caption, long serverTime);

    List<ChatMessage> assembleMessageList(MessagePool messagePool);

    void setTopic(Topic topic);

    /**
     * Older paging takes two anchor messages and a mustLoad flag; newer paging takes the first and
     * last messages.
     */
    void loadOneOlderPage(ChatMessage earliestMessage, ChatMessage message, boolean mustLoad);

    boolean isCallMsg(String msgContent);

    List<ChatMessage> readOlderPageMessageFromDB(String jid, String srcId);

    void displayAllMessageInPool();

    void addMessageIntoMessagePool(ChatMessage message);

    void justReplaceThisMsg(ChatMessage message);

    void displayMessageByData(List<ProgressValue> progressValues);

    List<ProgressValue> generateChatItems(MessagePool messagePool);

    void loadMessageFromDatabase(boolean mustQueryFromDb);

    void loadOneNewerPage(ChatMessage firstMessage, ChatMessage lastMessage);

    List<ChatMessage> readNewerPageMessageFromDB(String jid, String srcId);

    List<ChatMessage> getAllImageMessage();

    /**
     * Each of the five checks takes the message plus a oneMessage flag and answers with a boolean.
     */
    boolean beforeOpCheckRemoteDestroy(ChatMessage msg, boolean oneMessage);

    boolean beforeOpCheckMessageAttach(ChatMessage msg, boolean oneMessage);

    boolean beforeOpCheckDelete(ChatMessage msg, boolean oneMessage);

    boolean beforeOpCheckTransmit(ChatMessage msg, boolean oneMessage);

    boolean beforeOpCheckCollect(ChatMessage msg, boolean oneMessage);

    void handleSessionRemoteDestroy(Object object);

    void removeMessageBySrc(String sourceMessageId);

    void removeMessage(ChatMessage chatMessage);

    boolean needShowEncryption();

    String getChatType();

    void exportTopic();

    void handleMsgPoolAfterSend(ChatMessage chatMessage);

    void handleSyncAllFinishEvent();

    void destroy();
}
