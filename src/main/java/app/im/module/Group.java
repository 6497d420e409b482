/*
 * Holds the client-side state of one XMPP multi-user chat room: room settings flags, owner, a
 * member map and a manager map keyed by username, plus the Smack MultiUserChat bound to the room.
 * Data arrives through setters, through the name constructor (which binds the room from the
 * current connection) or from a Parcel, and callers read it back through lookup and list helpers.
 * Helpers that take a JID drop everything from "@" onward before touching the maps. Adding or
 * removing members through the map helpers clears oldVersion, so getOldVersion takes a fresh copy
 * of versionCode. compareGroupInfo decides whether a freshly fetched Group differs from this one.
 */
package app.im.module;

import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.util.Md5Util;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;

public class Group implements Parcelable {

  private String news;
  private String avatarUrl;
  private boolean security, onlyOwnerVoice, onlyAudio, inGroup, screenShotPunish,
      forbiddenBlackBoard, member;

  /**
   * Searchable by default; setAkeyId turns null into an empty string, so the id read back from the
   * setter is never null.
   */
  private boolean allowSearchByAkeyId = true;
  private String akeyId = "";

  private boolean allowJoinDirect = false;

  /**
   * Not written to the Parcel; toString only reports whether it is null.
   */
  private Akeychat.E2EKeysPrivateBundle keyBundle;

  /**
   * 群名称的md5
   */
  private String md5Name;

  /**
   * Package-private and not parceled, so it reverts to 0 after unparcelling.
   */
  long stick;

  protected boolean joined = false;

  /**
   * 群聊名称简写
   */
  protected String simpleName;

  /**
   * Stays null when the name constructor runs without a connection; getMuc tries again through
   * GroupManager.
   */
  protected MultiUserChat muc;
  /**
   * isOwner compares it against the part of a JID before "@", so a match against a full JID needs
   * this to be that username form.
   */
  protected String owner;

  /**
   * Key is the member's username (User.getName()); null means the member list has not been loaded,
   * which isComplete reports.
   */
  protected ConcurrentHashMap<String, GroupUser> memberMap;
  /**
   * Same keys as memberMap; getmGroupManagerMap creates an empty map on first use when this is
   * null.
   */
  protected ConcurrentHashMap<String, GroupUser> managerMap;
  /**
   * Stored separately from memberMap.size(); compareGroupInfo compares it, and
   * getMucMemberInfoList uses it as a list capacity.
   */
  private int memberCount;

  private long versionCode;
  private String localAvatarPath;

    /**
     * Array of usernames; isMemberInAttentionList checks membership with contains.
     */
    private JSONArray attentionList;
    private boolean memberHide = false;

    private boolean allowRemoteDestroy = true;
  protected String createTime;


  /**
   * Set independently of the owner string; setmOwner does not change owner.
   */
  private User ownerUser;
  private boolean publicGroup;

  /**
   * 非持久化字段，成员变动时重置
   */
  long oldVersion;

  protected Bitmap headImg = null;

  public boolean getAllowSearchByAkeyId() {
    return allowSearchByAkeyId;
  }

  public void setAllowSearchByAkeyId(boolean allowSearchByAkeyId) {
    this.allowSearchByAkeyId = allowSearchByAkeyId;
  }

  public String getAkeyId() {
    return akeyId;
  }

  public void setAkeyId(String akeyId) {
    // Mapping null to "" keeps hadSetAkeyId and compareGroupInfo working on a real string.
    this.akeyId = akeyId == null ? "" : akeyId;
  }

  public boolean isScreenShotPunish() {
    return screenShotPunish;
  }

  public void setScreenShotPunish(boolean screenShotPunish) {
    this.screenShotPunish = screenShotPunish;
  }

  public boolean isForbiddenBlackBoard() {
    return forbiddenBlackBoard;
  }

  public void setForbiddenBlackBoard(boolean forbiddenBlackBoard) {
    this.forbiddenBlackBoard = forbiddenBlackBoard;
  }

  public boolean isPubilcGroup() {
    return publicGroup;
  }

  public void setPubilcGroup(boolean isPubilcGroup) {
    this.publicGroup = isPubilcGroup;
  }

  public boolean isAllowJoinDirect() {
    return allowJoinDirect;
  }

  public void setAllowJoinDirect(boolean allowJoinDirect) {
    this.allowJoinDirect = allowJoinDirect;
  }

  public boolean isMemberHide() {
    return memberHide;
  }

  public void setMemberHide(boolean memberHide) {
    this.memberHide = memberHide;
  }

  public boolean isAllowRemoteDestroy() {
    return allowRemoteDestroy;
  }

  public void setAllowRemoteDestroy(boolean allowRemoteDestroy) {
    this.allowRemoteDestroy = allowRemoteDestroy;
  }

  /**
   * @return the member
   */
  public boolean isMember() {
    return member;
  }

  /**
   * @param member the member to set
   */
  public void setMember(boolean member) {
    this.member = member;
  }

  /**
   * @return the memberCount
   */
  public int getMemberCount() {
    return memberCount;
  }

  /**
   * @param memberCount the memberCount to set
   */
  public void setMemberCount(int memberCount) {
    this.memberCount = memberCount;
  }

  /**
   * @return the mVersionCode
   */
  public long getmVersionCode() {
    return versionCode;
  }

  /**
   * @param versionCode the mVersionCode to set
   */
  public void setmVersionCode(long versionCode) {
    this.versionCode = versionCode;
  }

    public JSONArray getmAttentionList() {
        return attentionList;
    }

    public void setmAttentionList(JSONArray list){
        this.attentionList = list;
    }

    /**
     * Returns false when either the name or the list is missing; otherwise the name must appear in
     * the array as an equal element.
     */
    public boolean isMemberInAttentionList(String username) {
        if(username == null || attentionList == null) {
            AppLogger.w(TAGGED, "user name or attention is null," + "username:" + username);
            return false;
        }
        return attentionList.contains(username);
    }

    public boolean isMemberInAttentionList(User u){
        if(u == null || attentionList == null) {
            AppLogger.w(TAGGED, "user name or attention is null," + "username:" + u);
            return false;
        }
        // Delegates with the user's name, so the list must hold names in the same form as
        // User.getName().
        return isMemberInAttentionList(u.getName());
    }
    public Akeychat.E2EKeysPrivateBundle getmKeyBundle() {
    return keyBundle;
  }

  public void setmKeyBundle(Akeychat.E2EKeysPrivateBundle keyBundle) {
    this.keyBundle = keyBundle;
  }

  /**
   * @return the inGroup
   */
  public boolean isInGroup() {
    return inGroup;
  }

  /**
   * @param inGroup the inGroup to set
   */
  public void setInGroup(boolean inGroup) {
    this.inGroup = inGroup;
  }

  public User getmOwner() {
    return ownerUser;
  }

  public void setmOwner(User mOwner) {
    this.ownerUser = mOwner;
  }

  /**
   * Built from getUsersList, so the list is empty when members are not loaded and follows the
   * map's iteration order.
   */
  public ArrayList<String> getJidsStrList() {
    ArrayList<String> jidList = new ArrayList<>();
    for (User user : getUsersList()) {
      jidList.add(user.getJID());
    }
    return jidList;
  }

  /**
   * @return the security
   */
  public boolean isSecurity() {
    return security;
  }

  /**
   * @param security the security to set
   */
  public void setSecurity(boolean security) {
    this.security = security;
  }

  /**
   * @return the news
   */
  public String getNews() {
    return news;
  }

  /**
   * @param news the news to set
   */
  public void setNews(String news) {
    this.news = news;
  }

  /**
   * @return the avatarUrl
   */
  public String getAvatarUrl() {
    return avatarUrl;
  }

  /**
   * @param avatarUrl the avatarUrl to set
   */
  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  /**
   * @return the onlyOwnerVoice
   */
  public boolean isOnlyOwnerVoice() {
    return onlyOwnerVoice;
  }

  /**
   * @param banned the onlyOwnerVoice to set
   */
  public void setOnlyOwnerVoice(boolean banned) {
    this.onlyOwnerVoice = banned;
  }

  /**
   * @return the onlyAudio
   */
  public boolean isOnlyAudio() {
    return onlyAudio;
  }

  /**
   * @param onlyAudio the onlyAudio to set
   */
  public void setOnlyAudio(boolean onlyAudio) {
    this.onlyAudio = onlyAudio;
  }

  private boolean pushStatus = false;

  /**
   * @return the pushStatus
   */
  public boolean getPushStatus() {
    return pushStatus;
  }

  /**
   * @param pushStatus the pushStatus to set
   */
  public void setPushStatus(boolean pushStatus) {
    this.pushStatus = pushStatus;
  }

  protected String name;
  protected String nickName;

  public boolean isMemberInGroup(String userJID) {
    if (memberMap == null) {
      AppLogger.w(TAGGED, " member map is null -in-ismemberingroup");
      return false;
    }
    return memberMap.containsKey(userJID);
  }


  /**
   * @return the joined
   */
  public boolean isJoined() {
    return joined;
  }

  /**
   * @param joined the joined to set
   */
  public void setJoined(boolean joined) {
    this.joined = joined;
  }

  /**
   * @see Group#simpleName
   */
  public String getSimpleName() {
    return simpleName;
  }

  public void setSimpleName(String simpleName) {
    this.simpleName = simpleName;
  }

  public boolean isComplete() {
    return memberMap != null;
  }

  /**
   * @return the owner
   */
  public String getOwner() {
    return owner;
  }

  /**
   * @param owner the owner to set
   */
  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * @return the memberMap
   */
  public ConcurrentHashMap<String, GroupUser> getMemberMap() {
    // Returns the live map itself; changes made through it do not reset oldVersion.
    return memberMap;
  }

  /**
   * Does nothing when the member map is not loaded; it never creates the map. An existing entry
   * with the same username is replaced.
   */
  public void addOneMemberIntoMap(GroupUser gu) {
    if (gu == null) {
      AppLogger.w(TAGGED, "gu is null add failed");
      return;
    }

    User u = gu.getUser();
    if (u == null) {
      AppLogger.w(TAGGED, "u is null add failed");
      return;
    }
    if (memberMap == null) {
      AppLogger.w(TAGGED, "null map add member failed:" + u.getName());
      return;
    }

    // Member changes clear the version snapshot so the next getOldVersion reads the current
    // versionCode.
    resetOldVersion();
    memberMap.put(u.getName(), gu);
  }

  /**
   * A null name is rejected first because ConcurrentHashMap does not accept null keys.
   */
  public void removeOneMemberFromMap(String groupUserName) {
    if (groupUserName == null) {
      AppLogger.w(TAGGED, "illegal key");
      return;
    }

    if (memberMap == null) {
      AppLogger.w(TAGGED, "null map ignore:" + groupUserName);
      return;
    }

    resetOldVersion();
    memberMap.remove(groupUserName);
  }

  /**
   * Returns a new list, so callers may change it freely; it is empty when members are not loaded.
   */
  public ArrayList<User> getUsersList() {
    ArrayList<User> users = new ArrayList<>();
    if (memberMap == null) {
      return users;
    }

    Set<String> userNames = memberMap.keySet();
    for (String userName : userNames) {
      users.add(memberMap.get(userName).getUser());
    }
    return users;
  }

  /**
   * The lookup key is the text before the first "@": "alice@host/res" becomes "alice", and "alice"
   * stays "alice".
   */
  public User getUserByJid(String xmppJid) {
    if (StringUtils2.empty(xmppJid) || memberMap == null) {
      AppLogger.w(TAGGED, "jid is empty or member list is null");
      return null;
    }

    GroupUser gu = getMemberByName(xmppJid.split("@")[0]);
    if (gu != null) {
      return gu.getUser();
    }

    return null;
  }

  /**
   * New list of the map's keys, empty with a warning when members are not loaded.
   */
  public ArrayList<String> getMemberListName() {
    ArrayList<String> groupNames = new ArrayList<>();
    if (memberMap == null) {
      AppLogger.w(TAGGED, "member map is null some err happen,pls-check-code");
      return groupNames;
    }

    Set<String> userNames = memberMap.keySet();
    for (String userName : userNames) {
      groupNames.add(userName);
    }
    return groupNames;
  }

  /**
   * 获取群成员列表
   *
   * @return Map类型数组
   */
  public HashMap<String, String> getMemberNamesMap() {
    // Each username maps to itself, giving callers a name-keyed HashMap copy.
    HashMap<String, String> memberList = new HashMap<>();
    ArrayList<User> users = getUsersList();
    for (User user : users) {
      String name = user.getName();
      memberList.put(name, name);
    }

    return memberList;
  }

  /**
   * 获取群成员列表
   *
   * @return list
   */
  public ArrayList<Object> getMemberInfoList() {
    // Builds one JSON object per member holding its username key and its group nickname.
    ArrayList<Object> userLists = new ArrayList<>();
    if (memberMap == null) {
      return userLists;
    }
    for (String username : memberMap.keySet()) {
      JSONObject obj = new JSONObject();
      GroupUser gu = memberMap.get(username);
      obj.put("username", username);
      obj.put("nickname", gu.getmNickname());

      userLists.add(obj);
    }

    return userLists;
  }

  /**
   * 通过JID获取群成员信息实体类
   */
  public GroupUser getMemberByJID(String jid) {
    // Strips the domain like getUserByJid, then uses the name lookup.
    if (jid == null || memberMap == null) {
      AppLogger.w(TAGGED, "jid is null");
      return null;
    }
    return getMemberByName(jid.split("@")[0]);
  }

  /**
   * 获取群成员信息
   */
  public GroupUser getMemberByName(String member) {
    // Guards the map call because ConcurrentHashMap.get throws on a null key.
    if (member == null || memberMap == null) {
      AppLogger.w(TAGGED, "name or map is null:" + member);
      return null;
    }
    return memberMap.get(member);
  }

  /**
   * @param memberList the memberList to set
   */
  public void setMemberList(ConcurrentHashMap<String, GroupUser> memberList) {
    // Stores the given map by reference and does not reset oldVersion.
    this.memberMap = memberList;
  }

  /**
   * @return the muc
   */
  public MultiUserChat getMuc() {
    // Looks the room up again by name when no MultiUserChat is held; the result can still be null.
    if (muc == null) {
      AppLogger.w(TAGGED, "muc is null we try fix it ");
      muc = GroupManager.getInstance().getMUC(name);
    }
    return muc;
  }

  /**
   * @param muc the muc to set
   */
  public void setMuc(MultiUserChat muc) {
    this.muc = muc;
  }

  /**
   * Parcelable接口实现
   *
   * @return
   */
  public static Creator<Group> getCreator() {
    return CREATOR;
  }

  private static final String TAGGED = "Group";
  /**
   * Reads fields in exactly the order writeToParcel writes them; adding a field means putting it
   * at the same position on both sides.
   */
  public static final Creator<Group> CREATOR =
      new Creator<Group>() {

        @SuppressWarnings("unchecked")
        @Override
        public Group createFromParcel(Parcel source) {
          String groupName = source.readString();
          // The constructor derives simpleName from the name and tries to bind the MultiUserChat
          // from the live connection, since the room object itself is not parceled.
          Group group = new Group(groupName);

          group.name = groupName;
          group.nickName = source.readString();
          group.createTime = source.readString();
          group.owner = source.readString();
          group.headImg = source.readParcelable(Bitmap.class.getClassLoader());
          // Both maps travel through Java serialization, so the map values must be serializable
          // for writeSerializable to succeed.
          group.memberMap = (ConcurrentHashMap<String, GroupUser>) source.readSerializable();
          group.managerMap = (ConcurrentHashMap<String, GroupUser>) source.readSerializable();
          group.akeyId = source.readString();
          // Booleans round-trip as the strings "true"/"false"; Boolean.parseBoolean gives false
          // for any other text, including null.
          group.allowSearchByAkeyId = Boolean.parseBoolean(source.readString());
          group.versionCode = source.readLong();
          group.avatarUrl = source.readString();
          group.news = source.readString();
          group.security = Boolean.parseBoolean(source.readString());
          group.pushStatus = Boolean.parseBoolean(source.readString());
          group.onlyOwnerVoice = Boolean.parseBoolean(source.readString());
          group.onlyAudio = Boolean.parseBoolean(source.readString());
          group.publicGroup = Boolean.parseBoolean(source.readString());

          return group;
        }

        @Override
        public Group[] newArray(int size) {
          return new Group[size];
        }
      };

  public Group(String groupName) {
    this.name = groupName;
    XMPPTCPConnection conn = ConnectionManager.Companion.getInstance().getConnection();
    if (conn != null) {
      EntityBareJid entityBareJid = UserManager.getEntityJid(groupName);
      muc = MultiUserChatManager.getInstanceFor(conn)
          .getMultiUserChat(entityBareJid);
    } else {
      new Exception("It's terrible ,muc is null").printStackTrace();
    }
    simpleName = groupName.split("@")[0];
  }

  /**
   * Members are stored as a map: key -> group member username, value -> GroupUser.
   *
   * @see GroupUser
   */
  public Group() {
  }

  /**
   * 空构造，不做任何初始化
   */
  public Group(int i) {
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the content flags are 0.
    return 0;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the nickName
   */
  public String getNickName() {
    return nickName;
  }

  /**
   * @param nickName the nickName to set
   */
  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  /**
   * @return the headImg
   */
  public Bitmap getHeadImg() {
    return headImg;
  }

  /**
   * @param headImg the headImg to set
   */
  public void setHeadImg(Bitmap headImg) {
    this.headImg = headImg;
  }

  @Override
  public String toString() {
    // Logs the member count, not the member names.
    String membersName = memberMap == null ? "null" : Integer.toString(memberMap.size());
    return "Group: name = "
        + name
        + ", nickname = "
        + nickName
        + ", createTime"
        + " = "
        + createTime
        + ", owner = "
        + owner
        + ", versionCode = "
        + versionCode
        + ", a-key-id = "
        + akeyId
        + ", allowSearchByAkeyId = "
        + allowSearchByAkeyId
        + ", membersName = "
        + membersName
        + ", avatarUrl = "
        + avatarUrl
        + ", news = "
        + news
        + ", key-bundle empty ? "
        + (keyBundle == null)
        + ", "
        + "security = "
        + security
        + ", pushStatus = "
        + pushStatus
        + ", bannedStatus = "
        + onlyOwnerVoice
        + ", audioStatus = "
        + onlyAudio
        + ", screenShotPunish = "
        + screenShotPunish
        + ", isAllowJoinDirect = "
        + allowJoinDirect
        + ", isMemberHide = "
        + memberHide
        + ", publicGroup= "
        + publicGroup;
  }

  /**
   * Written: name, nickName, createTime, owner, headImg, both maps, akeyId, allowSearchByAkeyId,
   * versionCode, avatarUrl, news, security, pushStatus, onlyOwnerVoice, onlyAudio, publicGroup.
   * Every other field, such as memberCount, keyBundle, allowJoinDirect, memberHide and
   * screenShotPunish, takes its field default after unparcelling.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(nickName);
    dest.writeString(createTime);
    dest.writeString(owner);
    dest.writeParcelable(headImg, flags);
    dest.writeSerializable(memberMap);
    dest.writeSerializable(managerMap);
    dest.writeString(akeyId);
    dest.writeString(allowSearchByAkeyId + "");
    dest.writeLong(versionCode);
    dest.writeString(avatarUrl);
    dest.writeString(news);
    dest.writeString(security + "");
    dest.writeString(pushStatus + "");
    dest.writeString(onlyOwnerVoice + "");
    dest.writeString(onlyAudio + "");
    dest.writeString(publicGroup + "");
  }

  public boolean hadSetAkeyId() {
    // Needs at least four characters: "" and "abc" give false, "abcd" gives true.
    return akeyId != null && akeyId.length() >= 4;
  }

  /**
   * 判断一个JID是不是群主
   *
   * @param jid 需要比较的jid
   * @return 是群主返回true，否则false
   */
  public boolean isOwner(String jid) {
    // Without an "@" the argument is compared whole; otherwise only its local part is compared:
    // "bob@host" matches owner "bob".
    if (jid == null || owner == null) {
      AppLogger.w(TAGGED, "owner is null," + jid);
      return false;
    }

    if (!jid.contains("@")) {
      return owner.equals(jid);
    }

    String m = jid.split("@")[0];
    return owner.equals(m);
  }

  /**
   * 判断一个JID是不是群主或群管理员
   *
   * @param jid 需要比较的JID
   * @return 是群主或群管理员返回true，否则返回false
   */
  public boolean isOwnerOrManager(String jid) {
    if (jid == null) {
      return false;
    }
    // Both the owner check and the manager check use the bare username form.
    if (jid.contains("@")) jid = jid.split("@")[0];
    if (owner != null && owner.equals(jid)) {
      return true;
    } else if (getmGroupManagerMap() != null && getmGroupManagerMap().containsKey(jid)) {
      return true;
    }
    return false;
  }

  /**
   * 获取对应的 User 对象
   *
   * @param username
   * @return
   */
  public User getUserByName(String username) {
    // Null when the name is null, the members are not loaded or the name is not a member.
    GroupUser gu = getMemberByName(username);
    if (gu != null) {
      return gu.getUser();
    }
    return null;
  }

  /**
   * 获取群成员在本群的昵称
   */
  public String getGroupMemberDispalyName(String userName) {
    // Returns an empty string, not null, when the user is not found.
    GroupUser gu = getMemberByName(userName);
    if (gu != null) {
      return gu.getDisplayName();
    }
    return "";
  }

  public Set<String> getMemberNamesSet() {
    // Returns the map's live key view, not a copy, and null when the map is absent, unlike the
    // list helpers, which return empty lists.
    if (memberMap != null) {
      return memberMap.keySet();
    }
    return null;
  }

  public List<Akeychat.MucMemberInfo> getMucMemberInfoList() {
    List<Akeychat.MucMemberInfo> memberInfos = new ArrayList<>(memberCount);
    if (memberMap == null) {
      AppLogger.w(TAGGED, "member map is null");
      return memberInfos;
    }
    Iterator<String> iterator = memberMap.keySet().iterator();
    // One builder is reused for every member; clear() before each one stops the previous member's
    // nickname from carrying over.
    Akeychat.MucMemberInfo.Builder infoBuilder = Akeychat.MucMemberInfo.newBuilder();
    String uName;
    GroupUser gu;
    while (iterator.hasNext()) {
      uName = iterator.next();
      gu = memberMap.get(uName);
      // The entry can disappear between reading its key and calling get, because the map is
      // concurrent.
      if (gu == null) {
        AppLogger.w(TAGGED, "member info is null:" + uName);
        continue;
      }
      infoBuilder.clear();
      infoBuilder.setUsername(uName);
      String nickName = gu.getmNickname();
      // Only non-empty nicknames are set, because protobuf setters reject null.
      if (!TextUtils.isEmpty(nickName)) {
        infoBuilder.setNickname(nickName);
      }
      memberInfos.add(infoBuilder.build());
    }
    return memberInfos;
  }

  public List<String> getMucManagerInfoList() {
    List<String> managerInfos = new ArrayList<>();
    // Reads the field directly, so it does not create managerMap and returns an empty list when it
    // is null.
    if (managerMap == null) {
      AppLogger.w(TAGGED, "member map is null");
      return managerInfos;
    }
    for (Map.Entry<String, GroupUser> managerEntry : managerMap.entrySet()) {
      managerInfos.add(managerEntry.getKey());
    }
    return managerInfos;
  }

  /**
   * 比较群信息～
   * 本群信息与newGroup进行比较，若有不一致则返回false,信息完全一样则返回true
   *
   * @param newGroup 需要比较的群实体类
   * @return 没有完全相等返回false，完全相等true
   */
  public boolean compareGroupInfo(Group newGroup) {
    // Checks simple fields first and returns at the first difference, then compares manager and
    // member keys. pushStatus, memberHide, allowRemoteDestroy, createTime, keyBundle and
    // attentionList are not compared.
    if (newGroup == null) {
      AppLogger.w(TAGGED, "your group is null");
      return false;
    }
    // A null name, nickname or owner here counts as different even if the other group's value is
    // also null.
    if (name == null || !name.equals(newGroup.getName())) {
      return false;
    }

    if (versionCode != newGroup.getmVersionCode()) {
      return false;
    }

    if (nickName == null || !nickName.equals(newGroup.getNickName())) {
      return false;
    }

    if (owner == null) {
      return false;
    } else {
      if (!owner.equals(newGroup.getOwner())) {
        return false;
      }
    }
    // TextUtils.isEmpty treats null and "" alike, so news of null on one side and "" on the other
    // counts as equal; avatarUrl and akeyId follow the same rule.
    if (TextUtils.isEmpty(news)) {
      if (!TextUtils.isEmpty(newGroup.getNews())) {
        return false;
      }
    } else {
      if (!news.equals(newGroup.getNews())) {
        return false;
      }
    }

    if (security != newGroup.isSecurity()) {
      return false;
    }
    if (TextUtils.isEmpty(avatarUrl)) {
      if (!TextUtils.isEmpty(newGroup.getAvatarUrl())) {
        return false;
      }
    } else {
      if (!avatarUrl.equals(newGroup.getAvatarUrl())) {
        return false;
      }
    }

    if (onlyOwnerVoice != newGroup.isOnlyOwnerVoice()) {
      return false;
    }
    if (onlyAudio != newGroup.isOnlyAudio()) {
      return false;
    }

    if (TextUtils.isEmpty(akeyId)) {
      if (!TextUtils.isEmpty(newGroup.getAkeyId())) {
        return false;
      }
    } else {
      if (!akeyId.equals(newGroup.getAkeyId())) {
        return false;
      }
    }

    if (allowSearchByAkeyId != newGroup.getAllowSearchByAkeyId()) {
      return false;
    }

    if (screenShotPunish != newGroup.isScreenShotPunish()) {
      return false;
    }

    if (publicGroup != newGroup.isPubilcGroup()) {
      return false;
    }

    if (memberCount != newGroup.getMemberCount()) {
      return false;
    }

    if (forbiddenBlackBoard != newGroup.isForbiddenBlackBoard()) {
      return false;
    }

    // The getter never returns null, so the manager check is skipped only when this group's
    // managerMap is null. Only usernames are compared, not manager details.
    ConcurrentMap<String, GroupUser> newManagerMap = newGroup.getmGroupManagerMap();
    if (managerMap != null && newManagerMap != null) {
      if (managerMap.size() != newManagerMap.size()) {
        return false;
      }
      for (Map.Entry<String, GroupUser> e : managerMap.entrySet()) {
        if (!newManagerMap.containsKey(e.getKey())) {
          return false;
        }
      }
      for (Map.Entry<String, GroupUser> stringGroupUserEntry : newManagerMap.entrySet()) {
        if (!managerMap.containsKey(stringGroupUserEntry.getKey())) {
          return false;
        }
      }
    }
    if (allowJoinDirect != newGroup.isAllowJoinDirect()) {
      return false;
    }
    // If either member map is null the groups count as different.
    Map<String, GroupUser> newMemberMap = newGroup.getMemberMap();
    if (memberMap != null && newMemberMap != null) {
      if (memberMap.size() != newMemberMap.size()) {
        return false;
      }
      // Equal sizes, plus every new name being found here, mean both maps hold the same set of
      // usernames.
      for (String newMemberName : newMemberMap.keySet()) {
        GroupUser newMember = newMemberMap.get(newMemberName);
        GroupUser currentMember = memberMap.get(newMemberName);
        if (currentMember == null) {
          return false;
        }
        String newNickName = newMember.getmNickname();
        String currentNickName = currentMember.getmNickname();
        // Both nicknames empty counts as equal and one empty counts as different; otherwise they
        // must match exactly, so null and "" are treated alike.
        if (TextUtils.isEmpty(newNickName) && TextUtils.isEmpty(currentNickName)) {
        } else if (!TextUtils.isEmpty(newNickName) && TextUtils.isEmpty(currentNickName)) {
          return false;
        } else if (TextUtils.isEmpty(newNickName) && !TextUtils.isEmpty(currentNickName)) {
          return false;
        } else if (!newNickName.equals(currentNickName)) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  public ConcurrentMap<String, GroupUser> getmGroupManagerMap() {
    // Creates the map on first access, so callers can add managers without checking for null.
    if (managerMap == null) {
      managerMap = new ConcurrentHashMap<>();
    }
    return managerMap;
  }

  public void setmGroupManagerMap(ConcurrentHashMap<String, GroupUser> mGroupManagerMap) {
    this.managerMap = mGroupManagerMap;
  }

  public ArrayList<Object> getManagerInfoList() {
    ArrayList<Object> userLists = new ArrayList<>();

    // Uses the getter, so the result is empty rather than failing when no managers are set.
    ConcurrentMap<String, GroupUser> managerMap = getmGroupManagerMap();
    for (String username : managerMap.keySet()) {
      JSONObject obj = new JSONObject();
      GroupUser gu = managerMap.get(username);
      obj.put("username", username);
      obj.put("nickname", gu.getmNickname());

      userLists.add(obj);
    }

    return userLists;
  }

  public ArrayList<GroupUser> getSomeGroupUser(ArrayList<String> excludeUserList) {
    // -1 means no size limit.
    return getSomeGroupUser(excludeUserList, -1);
  }

  /**
   * 获取适量群成员
   *
   * @param excludeUserList 需要排除的成员
   * @param expectSize 需要返回个数
   * @return 群成员列表
   */
  public ArrayList<GroupUser> getSomeGroupUser(ArrayList<String> excludeUserList, int expectSize) {
    // An expectSize of 0 or less returns every eligible member. Excluded names are compared to the
    // username keys. Example: with five eligible members and expectSize 3, the loop stops before
    // the fourth and returns three, in map iteration order.
    ArrayList<GroupUser> users = new ArrayList<>();
    if (memberMap == null) {
      return users;
    }
    Set<String> userJid = memberMap.keySet();
    for (String curJid : userJid) {
      if (expectSize > 0 && users.size() == expectSize) {
        break;
      }
      if (excludeUserList == null) {
        GroupUser gu = getMemberByName(curJid);
        if (gu == null) {
          continue;
        }
        users.add(gu);
      } else if (!excludeUserList.contains(curJid)) {
        GroupUser gu = getMemberByName(curJid);
        if (gu == null) {
          continue;
        }
        users.add(gu);
      }
    }

    return users;
  }

  public int getRealGroupMemberCount() {
    // Size of the loaded member map, which can differ from memberCount.
    return memberMap.size();
  }

  public String getMD5Name() {
    // Computed once from the name and cached; a later setName does not refresh it.
    if (md5Name == null) {
      md5Name = Md5Util.MD5Encode(name);
    }

    return md5Name;
  }

  private void resetOldVersion() {
    oldVersion = 0;
  }

  public long getOldVersion() {
    // Takes a copy of versionCode while the snapshot is 0. Example: versionCode 5 gives 5; setting
    // versionCode to 7 still gives 5; after a member is added the snapshot is cleared and the next
    // call gives 7.
    if (oldVersion == 0) {
      oldVersion = versionCode;
    }
    return oldVersion;
  }

  public void setStick(long stick) {
    this.stick = stick;
  }

  public long getStick() {
    return stick;
  }

  public String getLocalAvatarPath() {
    // Not parceled, so it is null after unparcelling.
    return this.localAvatarPath;
  }

  public void setLocalAvatarPath(String localAvatarPath) {
    this.localAvatarPath = localAvatarPath;
  }
}
