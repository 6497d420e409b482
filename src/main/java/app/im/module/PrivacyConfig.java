/*
 * Holds one user's privacy and security settings: receipt, phone-number, search and message-sound
 * switches, a public switch, a fingerprint switch, an id-number string and four long counters. All
 * access goes through getter and setter pairs with no range checks. toString lists all fourteen
 * fields.
 */
package app.im.module;

public class PrivacyConfig {

    /**
     * Both receipt switches default to true, like showReceipts.
     */
    private boolean destroyReceipts = true;
    private boolean recvAndReadReceipts = true;
    /**
     * 显示回执 默认为true
     */
    private boolean showReceipts = true;
    /**
     * 显示电话号码 默认为false
     */
    private boolean showPhoneNums = false;
    /**
     * 通过ID搜索 默认是true
     */
    private boolean searchAsimIds = true;
    /**
     * 通过电话号码搜索 默认是true
     */
    private boolean searchPhoneNums = true;
    /**
     * 消息提示音 默认是true
     */
    private boolean messageNoticeVoice = true;
    /**
     * 是否公开 默认是false
     */
    private boolean publicSwitch;
    /**
     * Defaults to 5 like the three counters below.
     */
    private long noShotCount = 5;
    //远程销毁 XXX 次密码错误
    private long remoteDestroyCount = 5;
    //频繁判断 XXX 次密码错误
    private long unstableCount = 5;
    //防砸防撬 尝试XXX次
    private long sipCount = 5;

    public long getNoShotCount() {
        return noShotCount;
    }

    /**
     * Accepts zero or negative values; none of the four counter setters check the range.
     */
    public void setNoShotCount(long noShotCount) {
        this.noShotCount = noShotCount;
    }

    public long getRemoteDestroyCount() {
        return remoteDestroyCount;
    }

    public void setRemoteDestroyCount(long remoteDestroyCount) {
        this.remoteDestroyCount = remoteDestroyCount;
    }

    public long getUnstableCount() {
        return unstableCount;
    }

    public void setUnstableCount(long unstableCount) {
        this.unstableCount = unstableCount;
    }

    public long getSipCount() {
        return sipCount;
    }

    public void setSipCount(long sipCount) {
        this.sipCount = sipCount;
    }

    /**
     * 指纹开关
     */
    private boolean touchId;

    /**
     * Fingerprint switch, false until set.
     */
    public boolean isTouchId() {
        return touchId;
    }

    public void setTouchId(boolean touchId) {
        this.touchId = touchId;
    }

    /**
     * Reads the public switch, false until set.
     */
    public boolean isPublicSwitch() {
        return publicSwitch;
    }

    public void setPublicSwitch(boolean publicSwitch) {
        this.publicSwitch = publicSwitch;
    }

    public boolean isDestroyReceipts() {
        return destroyReceipts;
    }

    public void setDestroyReceipts(boolean destroyReceipts) {
        this.destroyReceipts = destroyReceipts;
    }

    public boolean isRecvAndReadReceipts() {
        return recvAndReadReceipts;
    }

    public void setRecvAndReadReceipts(boolean recvAndReadReceipts) {
        this.recvAndReadReceipts = recvAndReadReceipts;
    }

    public boolean isShowReceipts() {
        return showReceipts;
    }

    public void setShowReceipts(boolean showReceipts) {
        this.showReceipts = showReceipts;
    }

    @Override
    public String toString() {
        // Prints every field, ending with idNO and touchId, which are declared further down.
        return "PrivacyConfig{" +
                "destroyReceipts=" + destroyReceipts +
                ", recvAndReadReceipts=" + recvAndReadReceipts +
                ", showReceipts=" + showReceipts +
                ", showPhoneNums=" + showPhoneNums +
                ", searchAsimIds=" + searchAsimIds +
                ", searchPhoneNums=" + searchPhoneNums +
                ", messageNoticeVoice=" + messageNoticeVoice +
                ", publicSwitch=" + publicSwitch +
                ", noShotCount=" + noShotCount +
                ", remoteDestroyCount=" + remoteDestroyCount +
                ", unstableCount=" + unstableCount +
                ", sipCount=" + sipCount +
                ", idNO=" + idNO +
                ", touchId=" + touchId +
                '}';
    }

    /**
     * 显示手机号
     */
    public boolean isShowPhoneNums() {
        return showPhoneNums;
    }

    public void setShowPhoneNums(boolean showPhoneNums) {
        this.showPhoneNums = showPhoneNums;
    }

    /**
     * 通过ID搜索
     */
    public boolean isSearchAsimIds() {
        return searchAsimIds;
    }

    public void setSearchAsimIds(boolean searchAsimIds) {
        this.searchAsimIds = searchAsimIds;
    }

    /**
     * 通过手机号搜索
     */
    public boolean isSearchPhoneNums() {
        return searchPhoneNums;
    }

    public void setSearchPhoneNums(boolean searchPhoneNums) {
        this.searchPhoneNums = searchPhoneNums;
    }

    /**
     * 消息通知开关
     */
    public boolean isMessageNoticeVoice() {
        return messageNoticeVoice;
    }

    public void setMessageNoticeVoice(boolean messageNoticeVoice) {
        this.messageNoticeVoice = messageNoticeVoice;
    }

    /**
     * Declared near the end but, like any object field, it is null until setIdNO is called.
     */
    private String idNO;
    /**
     * 身份证号
     */
    public String getIdNO() {
        return idNO;
    }

    public void setIdNO(String idNO) {
        this.idNO = idNO;
    }
}
