package app.im.module;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The "load more" row under a department of the address book (id "0" for the top level).
 * status: 0 click to load, 1 loading, 2 complete, 3 failed. getLoadStatus hands out one item per
 * id, so the row already in a list is the one that is updated.
 */
public class LoadStatusItem {

    private static final ConcurrentHashMap<String, LoadStatusItem> items = new ConcurrentHashMap<>();

    private final String id;
    private int level;
    private int status;

    private LoadStatusItem(String id, int level) {
        this.id = id;
        this.level = level;
    }

    public static LoadStatusItem getLoadStatus(String id, int level) {
        LoadStatusItem item = items.get(id);
        if (item == null) {
            item = new LoadStatusItem(id, level);
            LoadStatusItem old = items.putIfAbsent(id, item);
            if (old != null) {
                item = old;
            }
        }
        item.level = level;
        return item;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
