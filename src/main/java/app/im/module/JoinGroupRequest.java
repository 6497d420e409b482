/*
 * Data holder for a group join request and related group display settings. The four-argument
 * constructor sets name, requester, reason and direction. Setters fill in the id, the avatar as a
 * bitmap or URL, the nickname, the push, audio, banned and security flags, and a news string.
 * toString prints only the four constructor fields.
 */
package app.im.module;

import android.graphics.Bitmap;

@SuppressWarnings("unused")
public class JoinGroupRequest {


    private String simpleName;
    private String requester;
    private String reason;
    private String direction;
    private String akeyId;
    /**
     * An in-memory Bitmap kept apart from avatarUrl; nothing here keeps the two in step.
     */
    private Bitmap avatar;
    private String groupNickname;
    /**
     * Push status is a String, while audio and banned status are booleans.
     */
    private String pushStatus;
    private boolean audioStatus;
    private boolean bannedStatus;
    private String avatarUrl;
    private String news;
    private boolean security;

    @Override
    public String toString() {
        // Only the four constructor fields are printed; the avatar bitmap and every setter-only
        // field are left out.
        return "JoinGroupRequestModel [mSimpleName=" + simpleName + ", mRequester=" + requester
                + ", mReason=" + reason + ", mDirection=" + direction + "]";

    }


    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public String getNews() {
        return news;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Uses a get prefix rather than is, as does getAudioStatus, so bean tools see these as
     * properties named bannedStatus and audioStatus.
     */
    public boolean getBannedStatus() {
        return bannedStatus;
    }

    public void setBannedStatus(boolean bannedStatus) {
        this.bannedStatus = bannedStatus;
    }

    public boolean getAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(boolean audioStatus) {
        this.audioStatus = audioStatus;
    }

    public String getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(String pushStatus) {
        this.pushStatus = pushStatus;
    }

    public String getmGroupNickname() {
        return groupNickname;
    }

    public void setmGroupNickname(String mGroupNickname) {
        this.groupNickname = mGroupNickname;
    }

    public Bitmap getmAvatar() {
        return avatar;
    }

    public void setmAvatar(Bitmap mAvatar) {
        this.avatar = mAvatar;
    }

    public String getmAkeyId() {
        return akeyId;
    }

    public void setmAkeyId(String mAkeyId) {
        this.akeyId = mAkeyId;
    }

    public String getmDirection() {
        return direction;
    }

    public void setmDirection(String mDirection) {
        this.direction = mDirection;
    }

    public String getmSimpleName() {
        return simpleName;
    }

    public void setmSimpleName(String mSimpleName) {
        this.simpleName = mSimpleName;
    }

    public String getmRequester() {
        return requester;
    }

    public void setmRequester(String mRequester) {
        this.requester = mRequester;
    }

    public String getmReason() {
        return reason;
    }

    public void setmReason(String mReason) {
        this.reason = mReason;
    }

    /**
     * The fourth parameter is stored as direction.
     */
    public JoinGroupRequest(String mSimpleName,
                            String mRequester, String mReason, String mDireToid) {
        super();
        this.simpleName = mSimpleName;
        this.requester = mRequester;
        this.reason = mReason;
        this.direction = mDireToid;
    }

    /**
     * Leaves every object field null and every flag false until setters fill them in.
     */
    public JoinGroupRequest() {
        super();
    }

}
