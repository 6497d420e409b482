package app.chat.utils;

import java.util.Comparator;

import app.im.module.SearchResultModel;

/**
 * Orders search results of one category: message hits (type 5) by their count, most first;
 * all by the pinyin of the shown name after that.
 */
public class ResultComparator implements Comparator<SearchResultModel> {

    private static final int MESSAGE = 5;
    private final int type;

    public ResultComparator(int type) {
        this.type = type;
    }

    @Override
    public int compare(SearchResultModel a, SearchResultModel b) {
        if (type == MESSAGE && a.getCount() != b.getCount()) {
            return Integer.compare(b.getCount(), a.getCount());
        }
        String na = a.getDisplayName() != null ? a.getDisplayName() : a.getName();
        String nb = b.getDisplayName() != null ? b.getDisplayName() : b.getName();
        return PinyinUtils.getPingYin(na).compareTo(PinyinUtils.getPingYin(nb));
    }
}
