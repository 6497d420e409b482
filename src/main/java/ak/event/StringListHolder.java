/*
 * Keeps a list of strings given at construction and returns that same list from its getter.
 */
package ak.event;

import java.util.List;

public class StringListHolder {
    private List<String> listDatas;

    public List<String> getmListDatas() {
        return listDatas;
    }

    public StringListHolder(List<String> listDatas) {
        this.listDatas = listDatas;
    }
}
