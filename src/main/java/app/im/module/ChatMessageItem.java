/*
 * Search result entry for a chat message. It extends SearchResultModel with the message's source,
 * timestamp, type, count, unique id, security and destroy strings, plus a SparseArray of content
 * strings keyed by int. clone builds a new item from the base fields through the constructor, then
 * copies each extra field with its setter.
 */
package app.im.module;

import android.util.SparseArray;

public class ChatMessageItem extends SearchResultModel {

    /* Source of chat message */
    private String src;

    /* Timestamp of chat message */
    private String timeStamp;

    /* Message Type */
    private String chatType;

    /* MsgCount */
    private int msgCount;

    /* Msg UniqueId */
    private String uniqueId;

    /**
     * Content strings keyed by int. The constructor stores whatever it receives, null included,
     * while setmContentArray replaces null with an empty array.
     */
    private SparseArray<String> contentArray;

    private String security;

    private String destroy;

    public String getmDestroy() {
        return destroy;
    }

    public void setmDestroy(String destroy) {
        this.destroy = destroy;
    }

    public String getmSecurity() {
        return security;
    }

    public void setmSecurity(String security) {
        this.security = security;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getmMsgCount() {
        return msgCount;
    }

    public void setmMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }


    public String getmSrc() {
        return src;
    }

    public void setmSrc(String mSrc) {
        this.src = mSrc;
    }

    public String getmTimeStamp() {
        return timeStamp;
    }

    public void setmTimeStamp(String mTimeStamp) {
        this.timeStamp = mTimeStamp;
    }

    public String getmChatType() {
        return chatType;
    }

    public void setmChatType(String mChatType) {
        this.chatType = mChatType;
    }

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }

    public void setmContentArray(SparseArray<String> contentArray) {

        // Turning null into a fresh empty array means getmContentArray never returns null after
        // this setter has run, though it can after the constructor.
        if(contentArray == null) {
            this.contentArray = new SparseArray<String>();
        } else {
            this.contentArray = contentArray;
        }
    }


    /**
     * number and id are passed to SearchResultModel. clone feeds getCount() and getDisplayName()
     * into these two positions, so the clone's base fields come from those getters.
     */
    public ChatMessageItem(int mType, String mName,
                           SparseArray<String> contentArray, int number, String id) {
        super(mType, mName, number, id);
        this.contentArray = contentArray;
    }


    @Override
    public ChatMessageItem clone() {
        // The clone shares this item's contentArray instance, so changes to one array show in the
        // other. src, timestamp, type, count, unique id, security and destroy are copied below.
        ChatMessageItem b = new ChatMessageItem(getType(), getName(), getmContentArray(), getCount(),
                getDisplayName());

        b.setmSrc(this.src);
        b.setmTimeStamp(this.timeStamp);
        b.setmChatType(this.chatType);
        b.setmMsgCount(this.msgCount);
        b.setUniqueId(this.uniqueId);
        b.setmSecurity(this.security);
        b.setmDestroy(this.destroy);

        return b;
    }

}
