/*
 * Keeps chat drafts in memory in three maps keyed by chat id: the text, a burn string and, for
 * group chats, a list of users. saveMessage writes an entry for one chat, removeList drops that
 * chat from all three maps, and the getters hand out the live maps rather than copies. Callers
 * reach the single shared instance through getInstance.
 */
package app.im.module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天内容缓存,程序退出后为空
 */
public class MessageCache {
    private MessageCache() {

    }

    private Map<String, CharSequence> tempSaveMapList = new HashMap<>();
    private Map<String, String> tempSaveForBurnList = new HashMap<>();

    private Map<String, List<User>> tempSaveForAtMessageUserList = new HashMap<>();
    /**
     * The JVM initializes this holder on the first getInstance call, so the one instance is
     * created lazily and exactly once.
     */
    private static class SingletonHolder {
        static final MessageCache instance = new MessageCache();
    }

    public static MessageCache getInstance() {
        return SingletonHolder.instance;
    }


    public void saveMessage(String chatId, CharSequence text, String burn, List<User> mList, boolean isGroup) {
        // A null id is ignored, because HashMap would otherwise accept null as a key.
        if (chatId == null) {
            return;
        }
        tempSaveMapList.put(chatId, text);
        tempSaveForBurnList.put(chatId,burn);
        // For a non-group save the user map is left alone, so an older user list for the same id
        // stays until removeList.
        if (isGroup) {
            tempSaveForAtMessageUserList.put(chatId, mList);
        }
    }

    public Map<String, CharSequence> getTempSaveMapList() {
        return tempSaveMapList;
    }

    public Map<String, String> getTempSaveForBurnList() {
        return tempSaveForBurnList;
    }

    public void removeList(String chatId) {
        tempSaveForBurnList.remove(chatId);
        tempSaveMapList.remove(chatId);
        tempSaveForAtMessageUserList.remove(chatId);
    }

    public Map<String, List<User>> getTempSaveForAtMessageUserList() {
        return tempSaveForAtMessageUserList;
    }
}
