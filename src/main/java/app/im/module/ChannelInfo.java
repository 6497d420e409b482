/*
 * Holds one channel's fields and derives an index letter for alphabetic grouping. getPY converts
 * nick to pinyin on first use and caches the result. getSortLetters takes the first character of
 * that cached pinyin. toString prints every public field.
 */
package app.im.module;

import android.text.TextUtils;

import app.chat.utils.PinyinUtils;

public class ChannelInfo {
    public long id;
    public String name;
    public String nick;
    public String channelId;
    public String avatarKey;
    public String description;
    public String org;
    public String orgDes;
    public String manager;
    public long createTime;
    public long updateTime;
    public long stickTime;

    /**
     * Filled on the first getPY call and not reset when nick changes later, so a nick set after
     * that call keeps the earlier pinyin; if the conversion returns null the cache stays null and
     * is retried next call.
     */
    private String pinYin;

    public String getPY(){
        if (pinYin == null) {
            pinYin = PinyinUtils.getPingYin(nick);
        }
        return pinYin;
    }

    public ChannelInfo(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        String pinyin = getPY();
        // A null or empty pinyin sorts under "#".
        if (TextUtils.isEmpty(pinyin) || pinyin.length() < 1) {
            return  "#";
        }
        // toUpperCase lets lowercase initials match [A-Z]. For example, "zhangsan" gives "Z",
        // "@abc" gives "@", and "1abc" gives "#".
        String _temp = pinyin.substring(0, 1).toUpperCase();
        if (_temp.matches("[A-Z]")) {
            return _temp;
        } else if ("@".equals(_temp)) {
            // @开头使用
            return "@";
        }
        return "#";
    }

    @Override
    public String toString() {
        return "AKChannel{" +
                "versionCode=" + id +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", channelID='" + channelId + '\'' +
                ", avatarKey='" + avatarKey + '\'' +
                ", description='" + description + '\'' +
                ", org='" + org + '\'' +
                ", orgDes='" + orgDes + '\'' +
                ", manager='" + manager + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", stickTime=" + stickTime +
                '}';
    }
}
