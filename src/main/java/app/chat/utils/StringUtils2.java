package app.chat.utils;

import android.util.Patterns;

import com.alibaba.fastjson.JSONArray;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.AppContext;
import app.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;

/**
 * String, resource and name/JID helpers. A user's JID is {@code name@<xmpp domain>}, a group's is
 * {@code simpleName@conference.<xmpp domain>}, a phone account's name is {@code "u" + phone} (as
 * sign-up registers it) and a session id is {@code owner + "_" + peer simple name}, so that the
 * peer is what follows the owner's name and one separator.
 */
public class StringUtils2 {

    /** Characters an account id may hold; see {@link #stringFilter(String, String)}. */
    public static final String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";

    private static final String GROUP_DOMAIN_PREFIX = "@conference.";

    public static String getStrByResId(int resId) {
        return AppContext.get().getString(resId);
    }

    public static String getStrByResId(int resId, Object... formatArgs) {
        return AppContext.get().getString(resId, formatArgs);
    }

    public static String getDefaultPasscode() {
        return getStrByResId(R.string.default_passcode);
    }

    public static String getEmptyStr() {
        return "";
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !empty(s);
    }

    public static boolean isNull(String s) {
        return s == null || s.length() == 0 || "null".equals(s);
    }

    /** Gives "" for null, the text itself otherwise. */
    public static String doEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String xmppDomain() {
        return AppConfigManager.getInstance().getServer().getXmppDomain();
    }

    public static String getJidByName(String name) {
        if (name == null) {
            return null;
        }
        if (name.contains("@")) {
            return name;
        }
        return name + "@" + xmppDomain();
    }

    public static String getUserNameByJid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    public static String getGroupNameBySimpleName(String simpleName) {
        if (simpleName == null) {
            return null;
        }
        if (simpleName.contains("@")) {
            return simpleName;
        }
        return simpleName + GROUP_DOMAIN_PREFIX + xmppDomain();
    }

    public static String generateGroupNameBySimpleName(String simpleName) {
        return getGroupNameBySimpleName(simpleName);
    }

    public static String getSessionIdByName(String with, String owner) {
        return owner + "_" + getUserNameByJid(with);
    }

    public static String getNameByCellphone(String cellphone) {
        if (cellphone == null) {
            return null;
        }
        return cellphone.startsWith("u") ? cellphone : "u" + cellphone;
    }

    public static String getCellphoneByName(String name) {
        if (name == null) {
            return null;
        }
        String user = getUserNameByJid(name);
        return user.startsWith("u") ? user.substring(1) : user;
    }

    public static String getJidByCellphone(String cellphone) {
        return getJidByName(getNameByCellphone(cellphone));
    }

    public static String genMessageUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String genCtrlMessageUniqueId() {
        return "ctrl_" + genMessageUniqueId();
    }

    /** A binding id reads {@code type_serial[_path]}, e.g. "akey.bt_123_AA:BB". */
    public static String getAKeyTypeByName(String bindingId) {
        if (bindingId == null || !bindingId.contains("_")) {
            return null;
        }
        return bindingId.split("_")[0];
    }

    public static String getAKeySn(String bindingId) {
        if (bindingId == null) {
            return null;
        }
        String[] parts = bindingId.split("_");
        return parts.length >= 2 ? parts[1] : "";
    }

    /** The id a key stores for a user: the hex SHA-512 of the user name (the 64-byte id field of the key's records). */
    public static String getAKeyUserIdByName(String name) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            return getHexString(md.digest(getUserNameByJid(name).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Hex dump, 16 bytes a line. */
    public static String printableBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xff));
            sb.append((i % 16 == 15) ? "\r\n" : " ");
        }
        return sb.toString();
    }

    public static boolean isHexString(String s) {
        return s != null && s.length() > 0 && s.matches("[0-9a-fA-F]+");
    }

    public static boolean isDecimalString(String s) {
        return s != null && s.length() > 0 && s.matches("[0-9]+");
    }

    /** How many characters at the start are ASCII; a cut there splits no surrogate pair. */
    public static int string2Asii(String s) {
        int n = 0;
        while (n < s.length() && s.charAt(n) < 128) {
            n++;
        }
        return n;
    }

    /** Each char as four lower-case hex digits, e.g. "\uD83D" gives "d83d". */
    public static String string2Unicode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(String.format("%04x", (int) s.charAt(i)));
        }
        return sb.toString();
    }

    public static boolean getDBSwicth(String value) {
        return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    /** The ten digits in random order, for a scrambled keypad. */
    public static List<String> randomArr() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            list.add(String.valueOf(i));
        }
        Collections.shuffle(list);
        return list;
    }

    public static String fromFenToYuan(long fen) {
        return String.format(Locale.US, "%.2f", fen / 100.0);
    }

    public static boolean ifWebAddress(String s) {
        return s != null && Patterns.WEB_URL.matcher(s.trim()).matches();
    }

    /** Letters (any script), digits, '_', '-' and spaces. */
    public static boolean checkString(String s) {
        return s != null && s.matches("[\\p{L}\\p{N}_\\- ]*");
    }

    public static String stringFilter(String s, String allowed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (allowed.indexOf(s.charAt(i)) >= 0) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    public static JSONArray arrayListToJsonArray(ArrayList<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String s : list) {
                array.add(s);
            }
        }
        return array;
    }

    public static ArrayList<String> getUserNameListByUserList(ArrayList<User> users) {
        ArrayList<String> names = new ArrayList<>();
        if (users != null) {
            for (User u : users) {
                names.add(u.getName());
            }
        }
        return names;
    }

    private static Group findGroup(String groupJid) {
        return groupJid == null ? null : GroupManager.getInstance().getGroupBySimpleName(getUserNameByJid(groupJid));
    }

    /** "you" for this account, else the member's name in the group, else the plain user name. */
    private static String memberName(Group group, String user) {
        if (user == null) {
            return "";
        }
        String name = getUserNameByJid(user);
        if (name.equals(AppConfigManager.getInstance().getUsername())) {
            return getStrByResId(R.string.you);
        }
        GroupUser member = group == null ? null : group.getMemberByName(name);
        return member != null ? member.getDisplayName() : name;
    }

    /**
     * A group tip from a string resource: %1$s is the operator's name, %2$s the member's, %3$s
     * the group's nickname (a resource uses the ones it needs).
     */
    public static String generateGroupTipsContent(int resId, String groupJid, String member, String operator) {
        Group group = findGroup(groupJid);
        String groupNick = group == null ? getUserNameByJid(groupJid) : group.getNickName();
        return getStrByResId(resId, memberName(group, operator), memberName(group, member), groupNick);
    }

    public static String generateGroupTipsContentScreenShotPunlish(String groupJid, String owner, boolean punish) {
        Group group = findGroup(groupJid);
        return getStrByResId(punish ? R.string.x_open_screenshot_punish : R.string.x_close_screenshot_punish,
                memberName(group, owner));
    }

    /** The other members' names, joined with ", ". */
    public static String generateGroupMemberNicknameExceptForMe(String groupJid) {
        Group group = findGroup(groupJid);
        StringBuilder sb = new StringBuilder();
        if (group != null && group.getMemberMap() != null) {
            String me = AppConfigManager.getInstance().getUsername();
            for (GroupUser member : group.getMemberMap().values()) {
                if (member.getName().equals(me)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(member.getDisplayName());
            }
        }
        return sb.toString();
    }
}
