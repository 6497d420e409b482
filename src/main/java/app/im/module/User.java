/*
 * Holds one person's profile and the display data derived from it. Setting the user name, nickname
 * or remark name recomputes the pinyin and sort letter through refreshPY, while label text only
 * becomes labelArray and formatLabel once formatLabels runs. Display strings are built by join,
 * which drops empty parts. The object is written to and read from a Parcel field by field in one
 * fixed order; headImg is not carried and the labels are rebuilt on arrival.
 */
package app.im.module;

import app.R;
import app.chat.utils.PinyinUtils;
import app.chat.utils.StringUtils2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

/**
 * A user: the signed-in user, a contact, a stranger or an organisation member. Holds the public
 * profile (names, gender, avatar, key, platform, ids), the organisation place (department, group,
 * duty), the labels, the local settings (remark name, stick time, switches) and, for phone
 * contacts, the contact's name and number. Parcelable.
 */
public class User implements Parcelable, Cloneable {

    /**
     * View tag key under which a view keeps the User it shows.
     */
    public static final int USER_TAG_KEY = R.id.user_tag_key;

    private String name;
    private String JID;
    private String nickName;
    private String remarkNickName;
    private String namepy;
    /**
     * A single upper-case letter A to Z or "#", as refreshPY sets it; getSortLetters also answers
     * "#" while it is empty.
     */
    private String sortLetters;
    private String namecode;
    private String nameFirstChar;
    private String gender;
    private String remark;
    private String region;
    private String headImgThumb;
    private String headImgOrignal;
    private String bindingID;
    private String publicKey;
    private String mPlatform;
    private String appVer;
    private String akeyId;
    private String securityPhone;
    private String mGroup;
    private String mOrgName;
    private String duty;
    private String label;
    private String showPhoneNumber;
    private String contacFriend;
    private String phoneName;
    private String phoneNumber;
    private long versionCode;
    private long mDepartment;
    private long mExpiredTime;
    private long stick;
    private float mSortNumber;
    private boolean passcodeSwitch;
    private boolean pushStatus;
    private boolean screenShotPunish;
    /**
     * Must stay non-null: writeToParcel writes its ordinal.
     */
    private Akeychat.MemberLevel mMemberLevel = Akeychat.MemberLevel.NORMAL;
    private Akeychat.E2EKeysPublicBundle mPubKeyBundle;
    /**
     * Derived from label by formatLabels and not written to the Parcel.
     */
    private JSONArray labelArray;
    private String formatLabel;
    /**
     * Not written to the Parcel, so a user read back from one has no bitmap.
     */
    private Bitmap headImg;

    public User() {
    }

    /**
     * A copy that can be edited without touching this user; the label array is copied too.
     */
    @Override
    public User clone() {
        try {
            // A field-by-field copy: strings and numbers need nothing more, but references such as
            // headImg and mPubKeyBundle point to the same objects in both users.
            User copy = (User) super.clone();
            if (labelArray != null) {
                // A new list holding the same elements, so adding or removing labels on the copy
                // leaves this user's array as it was.
                copy.labelArray = new JSONArray(new java.util.ArrayList<>(labelArray));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public static Akeychat.Sex transformSex(String gender) {
        // Only the exact text "Female" gives Female; null, "female" or anything else gives Male.
        return "Female".equals(gender) ? Akeychat.Sex.Female : Akeychat.Sex.Male;
    }

    /**
     * The platform by its name; the only platform there is (Android) for any other text.
     */
    public static Akeychat.AppPlt transformPlatform(CharSequence platform) {
        if (platform != null) {
            for (Akeychat.AppPlt p : Akeychat.AppPlt.values()) {
                // contentEquals compares by content, so any CharSequence type works, but case must
                // match exactly: "android" does not match "Android".
                if (p.name().contentEquals(platform)) {
                    return p;
                }
            }
        }
        return Akeychat.AppPlt.Android;
    }

    /**
     * Sets the name data read from storage: nickname, its pinyin, sort letters, name code and
     * first letter, and the remark (alias) name.
     */
    public void loadNicknameAndNamePY(String nickName, String namepy, String sortLetters, String namecode, String nameFirstChar, String remarkNickName) {
        this.nickName = nickName;
        this.namepy = namepy;
        this.sortLetters = sortLetters;
        this.namecode = namecode;
        this.nameFirstChar = nameFirstChar;
        this.remarkNickName = remarkNickName;
        // Only when no pinyin was stored: refreshPY then replaces namepy and sortLetters, while
        // namecode and nameFirstChar keep the values passed in.
        if (TextUtils.isEmpty(namepy)) {
            refreshPY();
        }
    }

    /**
     * The pinyin of the shown name (remark, nickname or user name) and its first letter, A to Z
     * else "#", as GroupUser.refreshPY works them out; run whenever one of those names is set.
     */
    private void refreshPY() {
        // Built from the remark name when set, else the nickname, else the user name.
        namepy = PinyinUtils.getPingYin(getDisplayNameWithoutOrgAndGroup());
        String first = TextUtils.isEmpty(namepy) ? "#" : namepy.substring(0, 1).toUpperCase();
        // For example, pinyin "zhangsan" gives "Z", while pinyin "1abc" gives "1", which is not A
        // to Z, so "#".
        sortLetters = first.matches("[A-Z]") ? first : "#";
    }

    public boolean userNickNameIsempty() {
        return TextUtils.isEmpty(nickName);
    }

    /**
     * The nickname, or the user name when there is none.
     */
    public String getDefaultName() {
        // Both null and "" count as no nickname; the user name returned may itself be null.
        return TextUtils.isEmpty(nickName) ? name : nickName;
    }

    public String getDisplayNickName() {
        return getDefaultName();
    }

    /**
     * The remark name, else the nickname, else the user name.
     */
    public String getDisplayNameWithoutOrgAndGroup() {
        if (!TextUtils.isEmpty(remarkNickName)) {
            return remarkNickName;
        }
        return getDefaultName();
    }

    /**
     * getDisplayNameWithoutOrgAndGroup after the organisation, e.g. "Sales - East - Amy".
     */
    public String getDisplayName() {
        // With no department or group set this is just the shown name, e.g. "Amy".
        return join(getOrgDisplayName(), getDisplayNameWithoutOrgAndGroup());
    }

    /**
     * Department and group, e.g. "Sales - East"; "" when neither is set.
     */
    public String getOrgDisplayName() {
        return join(mOrgName, mGroup);
    }

    /**
     * With withDuty the duty comes first, e.g. "Manager - Sales - East".
     */
    public String getDutyOrgDisplayName(boolean withDuty) {
        return withDuty ? join(duty, getOrgDisplayName()) : getOrgDisplayName();
    }

    /**
     * Duty and department, e.g. "Manager - Sales".
     */
    public String getDutyDepart() {
        return join(duty, mOrgName);
    }

    public String getGroupAndNickName() {
        return join(mGroup, getDisplayNickName());
    }

    /**
     * Joins two parts with " - ", dropping an empty one: join("Sales", null) gives "Sales",
     * join(null, "Amy") gives "Amy", and join(null, null) gives "".
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second == null ? "" : second;
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return first + " - " + second;
    }

    public String getSortLetters() {
        return TextUtils.isEmpty(sortLetters) ? "#" : sortLetters;
    }

    public void setmPlatform(CharSequence platform) {
        // Stored as a String, so later changes to a mutable CharSequence such as a StringBuilder
        // do not change the platform.
        this.mPlatform = platform == null ? null : platform.toString();
    }

    /**
     * Shown when the switch is "on" or "true".
     */
    public boolean isShowPhoneNumber() {
        // Case must match: "ON" or "True" count as off, and so does null.
        return "on".equals(showPhoneNumber) || "true".equals(showPhoneNumber);
    }

    /**
     * The phone number of the account, taken from its user name; it is also the SIP id.
     */
    public String getPhone() {
        return StringUtils2.getCellphoneByName(name);
    }

    /**
     * Name of the user in the phone's contacts.
     */
    public String getContactName() {
        return phoneName;
    }

    /**
     * Sets the group; with keepIfEmpty an empty group leaves the one set before.
     */
    public void setGroup(String group, boolean keepIfEmpty) {
        // Without keepIfEmpty, null or "" replaces the group like setmGroup does.
        if (keepIfEmpty && TextUtils.isEmpty(group)) {
            return;
        }
        this.mGroup = group;
    }

    /**
     * Parses label (a JSON array of strings) into the label array and the text shown, "a, b".
     * An array the user already holds is refilled in place, so the label screens that hold it
     * see the new labels.
     */
    public void formatLabels() {
        JSONArray array = null;
        try {
            // Text that fails to parse is caught and treated like no labels, leaving an empty
            // array and an empty formatLabel.
            array = TextUtils.isEmpty(label) ? null : JSON.parseArray(label);
        } catch (Exception e) {
            array = null;
        }
        if (labelArray == null) {
            labelArray = new JSONArray();
        }
        // Clearing and refilling keeps the same array object, so anyone holding it from
        // getLabelArray sees the new labels.
        labelArray.clear();
        if (array != null) {
            labelArray.addAll(array);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labelArray.size(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // getString turns non-string elements into text; e.g. label ["a","b"] gives "a, b".
            sb.append(labelArray.getString(i));
        }
        formatLabel = sb.toString();
    }

    public String getFormatLabel() {
        return formatLabel;
    }

    public JSONArray getLabelArray() {
        return labelArray;
    }

    public void setLabelArray(JSONArray labelArray) {
        // Stores the given array itself; a later formatLabels clears and refills that same object
        // from label.
        this.labelArray = labelArray;
    }

    public Akeychat.MemberLevel getmMemberLevel() {
        return mMemberLevel;
    }

    public Akeychat.E2EKeysPublicBundle getmPubKeyBundle() {
        return mPubKeyBundle;
    }

    public void setmPubKeyBundle(Akeychat.E2EKeysPublicBundle bundle) {
        this.mPubKeyBundle = bundle;
    }

    public Bitmap getHeadImg() {
        return headImg;
    }

    public void setHeadImg(Bitmap headImg) {
        this.headImg = headImg;
    }

    /**
     * The new temporary (unstable) chat needs the peer's public key.
     */
    public boolean isSupportNewUnStableChat() {
        return !TextUtils.isEmpty(publicKey);
    }

    /**
     * True when other holds the same public profile and organisation data as this user.
     */
    public boolean compareFriendInfo(User other) {
        // Leaves out remark name, pinyin fields, stick, the switches, phone-contact fields,
        // securityPhone, expiry, member level and key bundle, so two users that differ only there
        // compare as equal; the phone-number switch is compared through isShowPhoneNumber, so "on"
        // and "true" match.
        return other != null
                && versionCode == other.versionCode
                && TextUtils.equals(name, other.name)
                && TextUtils.equals(nickName, other.nickName)
                && TextUtils.equals(gender, other.gender)
                && TextUtils.equals(remark, other.remark)
                && TextUtils.equals(region, other.region)
                && TextUtils.equals(headImgThumb, other.headImgThumb)
                && TextUtils.equals(headImgOrignal, other.headImgOrignal)
                && TextUtils.equals(bindingID, other.bindingID)
                && TextUtils.equals(publicKey, other.publicKey)
                && TextUtils.equals(mPlatform, other.mPlatform)
                && TextUtils.equals(appVer, other.appVer)
                && TextUtils.equals(akeyId, other.akeyId)
                && TextUtils.equals(mGroup, other.mGroup)
                && TextUtils.equals(mOrgName, other.mOrgName)
                && TextUtils.equals(duty, other.duty)
                && TextUtils.equals(label, other.label)
                && mDepartment == other.mDepartment
                && mSortNumber == other.mSortNumber
                && isShowPhoneNumber() == other.isShowPhoneNumber();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The pinyin is recomputed even when a remark name or nickname hides the user name, in
        // which case it stays the same.
        refreshPY();
    }

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        refreshPY();
    }

    public String getRemarkNickName() {
        return remarkNickName;
    }

    public void setRemarkNickName(String remarkNickName) {
        this.remarkNickName = remarkNickName;
        refreshPY();
    }

    public String getNamepy() {
        return namepy;
    }

    public String getNamecode() {
        return namecode;
    }

    public String getNameFirstChar() {
        return nameFirstChar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getHeadImgThumb() {
        return headImgThumb;
    }

    public void setHeadImgThumb(String headImgThumb) {
        this.headImgThumb = headImgThumb;
    }

    public String getHeadImgOrignal() {
        return headImgOrignal;
    }

    public void setHeadImgOrignal(String headImgOrignal) {
        this.headImgOrignal = headImgOrignal;
    }

    public String getBindingID() {
        return bindingID;
    }

    public void setBindingID(String bindingID) {
        this.bindingID = bindingID;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getmPlatform() {
        return mPlatform;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public String getSecurityPhone() {
        return securityPhone;
    }

    public void setSecurityPhone(String securityPhone) {
        this.securityPhone = securityPhone;
    }

    public String getmGroup() {
        return mGroup;
    }

    public void setmGroup(String mGroup) {
        // Unlike setGroup with keepIfEmpty, this always overwrites, with null or "" too.
        this.mGroup = mGroup;
    }

    public String getmOrgName() {
        return mOrgName;
    }

    public void setmOrgName(String mOrgName) {
        this.mOrgName = mOrgName;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        // Stores only the raw text; formatLabel and labelArray stay as before until formatLabels
        // is called.
        this.label = label;
    }

    public void setShowPhoneNumber(String showPhoneNumber) {
        this.showPhoneNumber = showPhoneNumber;
    }

    public String getContacFriend() {
        return contacFriend;
    }

    public void setContacFriend(String contacFriend) {
        this.contacFriend = contacFriend;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public long getmDepartment() {
        return mDepartment;
    }

    public void setmDepartment(long mDepartment) {
        this.mDepartment = mDepartment;
    }

    public long getmExpiredTime() {
        return mExpiredTime;
    }

    public long getStick() {
        return stick;
    }

    public void setStick(long stick) {
        this.stick = stick;
    }

    public float getmSortNumber() {
        return mSortNumber;
    }

    public void setmSortNumber(float mSortNumber) {
        this.mSortNumber = mSortNumber;
    }

    public boolean getPasscodeSwitch() {
        return passcodeSwitch;
    }

    public void setPasscodeSwitch(boolean passcodeSwitch) {
        this.passcodeSwitch = passcodeSwitch;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    /**
     * Reads every field in exactly the order writeToParcel writes them; adding, removing or moving
     * a field on one side only shifts every later value into the wrong field.
     */
    protected User(Parcel in) {
        name = in.readString();
        JID = in.readString();
        nickName = in.readString();
        remarkNickName = in.readString();
        namepy = in.readString();
        sortLetters = in.readString();
        namecode = in.readString();
        nameFirstChar = in.readString();
        gender = in.readString();
        remark = in.readString();
        region = in.readString();
        headImgThumb = in.readString();
        headImgOrignal = in.readString();
        bindingID = in.readString();
        publicKey = in.readString();
        mPlatform = in.readString();
        appVer = in.readString();
        akeyId = in.readString();
        securityPhone = in.readString();
        mGroup = in.readString();
        mOrgName = in.readString();
        duty = in.readString();
        label = in.readString();
        showPhoneNumber = in.readString();
        contacFriend = in.readString();
        phoneName = in.readString();
        phoneNumber = in.readString();
        versionCode = in.readLong();
        mDepartment = in.readLong();
        mExpiredTime = in.readLong();
        stick = in.readLong();
        mSortNumber = in.readFloat();
        // Each boolean travels as one byte, 1 for true and 0 for false.
        passcodeSwitch = in.readByte() != 0;
        pushStatus = in.readByte() != 0;
        screenShotPunish = in.readByte() != 0;
        // Reads back the ordinal written by writeToParcel, so writer and reader must use the same
        // enum order.
        mMemberLevel = Akeychat.MemberLevel.values()[in.readInt()];
        // Null when writeToParcel wrote no bundle.
        byte[] bundle = in.createByteArray();
        if (bundle != null) {
            try {
                mPubKeyBundle = Akeychat.E2EKeysPublicBundle.parseFrom(bundle);
            } catch (Exception e) {
                // Bytes that do not parse leave the user without a key bundle rather than failing
                // the whole read.
                mPubKeyBundle = null;
            }
        }
        // labelArray and formatLabel are not in the Parcel, so they are rebuilt here from label;
        // refreshPY is not run, since namepy and sortLetters were read back as stored.
        formatLabels();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(JID);
        dest.writeString(nickName);
        dest.writeString(remarkNickName);
        dest.writeString(namepy);
        dest.writeString(sortLetters);
        dest.writeString(namecode);
        dest.writeString(nameFirstChar);
        dest.writeString(gender);
        dest.writeString(remark);
        dest.writeString(region);
        dest.writeString(headImgThumb);
        dest.writeString(headImgOrignal);
        dest.writeString(bindingID);
        dest.writeString(publicKey);
        dest.writeString(mPlatform);
        dest.writeString(appVer);
        dest.writeString(akeyId);
        dest.writeString(securityPhone);
        dest.writeString(mGroup);
        dest.writeString(mOrgName);
        dest.writeString(duty);
        dest.writeString(label);
        dest.writeString(showPhoneNumber);
        dest.writeString(contacFriend);
        dest.writeString(phoneName);
        dest.writeString(phoneNumber);
        dest.writeLong(versionCode);
        dest.writeLong(mDepartment);
        dest.writeLong(mExpiredTime);
        dest.writeLong(stick);
        dest.writeFloat(mSortNumber);
        dest.writeByte((byte) (passcodeSwitch ? 1 : 0));
        dest.writeByte((byte) (pushStatus ? 1 : 0));
        dest.writeByte((byte) (screenShotPunish ? 1 : 0));
        dest.writeInt(mMemberLevel.ordinal());
        // A missing bundle is written as a null array, which the reading constructor checks for.
        dest.writeByteArray(mPubKeyBundle == null ? null : mPubKeyBundle.toByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out phone numbers, keys and labels.
        return "User{name=" + name + ", jid=" + JID + ", nickName=" + nickName + ", versionCode=" + versionCode
                + ", department=" + mDepartment + ", group=" + mGroup + "}";
    }
}
