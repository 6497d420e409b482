/*
 * Pairs a title with a list of items of any type, both reachable as public fields or through
 * getters and setters.
 */
package app.im.ui.view;

import java.util.List;

public class TitledList<T> {
    public String title;
    /**
     * 列表数据项
     */
    public List<T> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
