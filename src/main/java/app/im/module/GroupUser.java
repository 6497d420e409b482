package app.im.module;

import app.chat.utils.PinyinUtils;
import app.chat.utils.StringUtils2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;


/**
 * This class defines the data struct of user at group.
 */

public class GroupUser implements android.os.Parcelable {

    /**
     * Fields are read back in the order writeToParcel writes them: user, nickname, groupRole.
     * pinyin and sortLetter are not parceled, so a restored copy reports "#" from getNamepy and
     * getSortLetters until refreshPY or updatePinYin runs.
     */
    public static final Parcelable.Creator<GroupUser> CREATOR = new Creator<GroupUser>() {
        @Override
        public GroupUser createFromParcel(Parcel source) {
            GroupUser groupUser = new GroupUser((User) source.readParcelable(User.class.getClassLoader()));
            groupUser.nickname = source.readString();
            groupUser.groupRole = source.readString();
            return groupUser;
        }

        @Override
        public GroupUser[] newArray(int size) {
            return new GroupUser[size];
        }
    };
    private String nickname = "";
    private String pinyin = null;
    private String groupRole = "";
    protected User user;
    private String sortLetter;

    public GroupUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getmNickname() {
        return nickname;
    }

    public String getGroupRole() {
        return groupRole;
    }

    public void setGroupRole(String groupRole) {
        this.groupRole = groupRole;
    }

    /**
     * set nickname for group user (trimmed) and refresh the pinyin.
     */
    public void setmNickname(String nickname) {
        // A null nickname keeps the previous value, but the pinyin is still refreshed.
        if (nickname != null) {
            this.nickname = nickname.trim();
        }
        refreshPY();
    }

    /**
     * set nickname as it is, without trimming and without refreshing the pinyin.
     */
    public void loadNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * update pinyin and sort letter from the display name
     */
    public void refreshPY() {
        // getDisplayName carries the org prefix, so when an org name is set the pinyin, and with
        // it the sort letter, comes from the prefixed text. The user's own pinyin is used only
        // when the whole display name is empty.
        if (StringUtils2.isEmptyString(getDisplayName())) {
            pinyin = user.getNamepy();
        } else {
            pinyin = PinyinUtils.getPingYin(getDisplayName());
        }
        if (!StringUtils2.isEmptyString(pinyin)) {
            // Only A to Z survive as a sort letter. For example, "zhang" gives "Z", while "3abc"
            // or a leading symbol gives "#".
            sortLetter = pinyin.substring(0, 1).toUpperCase();
            if (!sortLetter.matches("[A-Z]")) {
                sortLetter = "#";
            }
        } else {
            sortLetter = "#";
        }
    }

    @Override
    public String toString() {
        return "GroupUser: " + user + ",nickname:" + nickname + ",role:" + groupRole;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeString(nickname);
        dest.writeString(groupRole);
    }

    /**
     * here equals means user JID is equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class must match exactly, so a subclass instance never equals a GroupUser. Equality
        // rests on the JID alone, nickname and role are ignored, and both sides need a non-null
        // user.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupUser other = (GroupUser) obj;
        return user.getJID().equals(other.getUser().getJID());
    }

    @Override
    public int hashCode() {
        String jid = user == null ? null : user.getJID();
        return jid == null ? 0 : jid.hashCode();
    }

    @Override
    public GroupUser clone() {
        // The copy shares the same User instance. The nickname passes through setmNickname, so it
        // is trimmed again and the pinyin is recomputed.
        GroupUser g = new GroupUser(user);
        g.setmNickname(nickname);
        g.setGroupRole(groupRole);
        return g;
    }

    /**
     * get the display name of group user, prefixed with the org name if there is one.
     * <br> display rule(from high to low): <br> remark nick name <br> nickname of group user <br> name of the user
     */
    public String getDisplayName() {
        // For example, an empty remark, nickname "Amy" and org "Sales" give "Sales - Amy". A
        // remark "Boss" would give "Sales - Boss".
        if (user != null) {
            String remarkNickName = user.getRemarkNickName();
            if (!StringUtils2.isEmptyString(remarkNickName)) {
                return appendOrgName(remarkNickName);
            }
        }
        return getDisplayNameIgnorRemark();
    }

    /**
     * Uses the same precedence as getDisplayName but never adds the org prefix.
     */
    public String getMainName() {
        if (user != null) {
            String remarkNickName = user.getRemarkNickName();
            if (!StringUtils2.isEmptyString(remarkNickName)) {
                return remarkNickName;
            }
        }
        if (StringUtils2.isEmptyString(nickname)) {
            if (user != null) {
                return user.getDefaultName();
            } else {
                return "";
            }
        } else {
            return nickname;
        }
    }

    public String getJID() {
        if (user == null) {
            // Logs a stack trace and returns null instead of throwing, so callers must handle
            // null.
            new Exception("user is null ,pls check it").printStackTrace();
            return null;
        }
        return user.getJID();
    }

    /**
     * get the display name of group user, ignoring the remark nick name.
     * <br> display rule(from high to low): <br> nickname of group user <br> name of the user
     */
    public String getDisplayNameIgnorRemark() {
        if (StringUtils2.isEmptyString(nickname)) {
            if (user != null) {
                return appendOrgName(user.getDefaultName());
            } else {
                return appendOrgName("");
            }
        } else {
            return appendOrgName(nickname);
        }
    }

    private String appendOrgName(String name) {
        String orgName = getOrgName();
        if (!TextUtils.isEmpty(orgName)) {
            return orgName + " - " + name;
        } else {
            return name;
        }
    }

    public String getOrgName() {
        if (user != null) {
            return user.getOrgDisplayName();
        }
        return "";
    }

    public String getSortLetters() {
        if (StringUtils2.isEmptyString(sortLetter)) {
            return "#";
        }
        return sortLetter;
    }

    /**
     * get the pin yin of group nickname, "#" if there is none
     */
    public String getNamepy() {
        if (StringUtils2.isEmptyString(pinyin)) {
            return "#";
        } else {
            return pinyin;
        }
    }

    /**
     * update pin yin and sort letter from the given name
     */
    public void updatePinYin(String groupUserMemDispName) {
        // An empty name leaves pinyin and sortLetter untouched. An empty conversion clears pinyin
        // but keeps the previous sort letter, whereas refreshPY falls back to "#".
        if (!StringUtils2.isEmptyString(groupUserMemDispName)) {
            pinyin = PinyinUtils.getPingYin(groupUserMemDispName);
            if (!StringUtils2.isEmptyString(pinyin)) {
                sortLetter = pinyin.substring(0, 1).toUpperCase();
                if (!sortLetter.matches("[A-Z]")) {
                    sortLetter = "#";
                }
            }
        }
    }

    public String getName() {
        if (user != null) {
            return user.getName();
        } else {
            return "";
        }
    }

    public float getmSortNumber() {
        if (user == null) {
            return 0;
        }
        return user.getmSortNumber();
    }

    public String getAvatarUrl() {
        if (user != null) {
            return user.getHeadImgThumb();
        }
        return null;
    }

    public String getGender() {
        if (user != null) {
            return user.getGender();
        }
        // Without a user the gender defaults to "Male".
        return "Male";
    }

    public String getUserNickname() {
        if (user == null) {
            return "";
        }
        return user.getNickName();
    }
}
