/*
 * Holds a total count of online sessions together with a list of OnlineSession entries, each read
 * and written through a getter and setter pair.
 */
package app.im.module;

import java.util.List;

public class OnlineSessionPage {

    /**
     * A separate long field; nothing here ties it to the list's size.
     */
    private long totalCount;

    private List<OnlineSession> onlineSessions;

    public long getmTotalCount() {
        return totalCount;
    }

    public void setmTotalCount(long mTotalCount) {
        this.totalCount = mTotalCount;
    }

    public List<OnlineSession> getmOnlineSessions() {
        return onlineSessions;
    }

    public void setmOnlineSessions(List<OnlineSession> mOnlineSessions) {
        this.onlineSessions = mOnlineSessions;
    }
    
    

}
