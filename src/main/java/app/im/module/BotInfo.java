/*
 * Holds a bot's profile fields, its raw menu JSON and a lazily cached pinyin of its nickname.
 * getBotMenuList turns a menu JSON array into BotMenu objects. getSortLetters derives an index
 * letter from the cached pinyin. toString dumps the fields, showing the pinyin only once getPY has
 * filled it.
 */
package app.im.module;

import android.text.TextUtils;

import app.chat.utils.PinyinUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BotInfo {
    public String name;

    public long versionCode;

    // BOT名称
    public String nick;

    // BOT的ID
    public String botId;

    // 头像
    public String avatarKey;

    // 描述
    public String description;

    // 管理员
    public String manager;

    // 菜单
    public JSONArray menuList;

    public long stickTime;

    public long createTime;

    public long updateTime;

    public boolean enabled = true;

    private String pingYin;

    public BotInfo(String name) {
        this.name = name;
    }

    public static class BotMenu {
        public String name;
        public int type;
        public String content;
    }

    /**
     * A null array yields null rather than an empty list. Order is kept. Each element must be a
     * JSON object whose "type" is present, because getInteger's result is unboxed into an int.
     */
    public static List<BotMenu> getBotMenuList(JSONArray array){
        if(array == null){
            return null;
        }
        List<BotMenu> list = new ArrayList<>();
        for(int i = 0;i < array.size();++i){
            BotMenu menu= new BotMenu();
            JSONObject jsonObject = array.getJSONObject(i);
            menu.name = jsonObject.getString("name");
            menu.type = jsonObject.getInteger("type");
            menu.content = jsonObject.getString("content");
            list.add(menu);
        }
        return list;
    }

    /**
     * The pinyin is computed on the first call and cached. A null result is recomputed on every
     * call. Later changes to nick do not refresh the cache.
     */
    public String getPY(){
        if(this.pingYin == null){
            this.pingYin = PinyinUtils.getPingYin(this.nick);
        }
        return this.pingYin;
    }

    /**
     * 获取sort key的首个字符，如果是英文字母或@就直接返回，否则返回#。
     */
    public String getSortLetters() {
        String py = getPY();
        if(py != null && !TextUtils.isEmpty(py)) {
            if(py.length() >= 1 ){
                // Example: pinyin "zhangsan" gives "Z" and "@bot" gives "@", while "1abc" falls
                // through to "#".
                String c = py.substring(0,1).toUpperCase();
                // 正则表达式，判断首字母是否是英文字母
                if (c.matches("[A-Z]")) {
                    return c;
                }
                else if("@".equals(c)){
                    return "@";
                }
            }
        }
        return "#";
    }

    @Override

    public String toString() {
        // PY prints null until getPY has been called at least once.
        return "AKBot{" +
                "versionCode=" + versionCode +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", botID='" + botId + '\'' +
                ", avatarKey='" + avatarKey + '\'' +
                ", description='" + description + '\'' +
                ", manager='" + manager + '\'' +
                ", stickTime=" + stickTime +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", PY='" + pingYin + '\'' +
                ", mMenu='" + menuList + '\'' +
                '}';
    }

}
