/*
 * A plain holder that pairs one page of chat messages with the total record count. The two are set
 * independently, and nothing ties the count to the list size.
 */
package app.im.module;

import java.util.List;

public class ChatMsgPage {
    /**
     * 聊天记录总数
     */
    private long totalCount;

    /**
     * 本页面所含的聊天记录
     **/
    private List<ChatMessage> mChatMsgs;

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<ChatMessage> getmChatMsgs() {
        return mChatMsgs;
    }

    public void setmChatMsgs(List<ChatMessage> mChatMsgs) {
        this.mChatMsgs = mChatMsgs;
    }

}
