/*
 * A search result that adds a SparseArray of content strings to the base result fields.
 */
package app.im.module;

import android.util.SparseArray;

/**
 * 以SparseArray形式存储内容的搜索结果
 */
public class SparseContentMessage extends SearchResultModel {
    private SparseArray<String> contentArray;

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }

    public void setmContentArray(SparseArray<String> sparseArray) {
        if (sparseArray == null) {
            contentArray = new SparseArray<>();
        } else {
            contentArray = sparseArray;
        }
    }

    public SparseContentMessage(int type, String alphaStr,
                                SparseArray<String> sparseArray, int count, String displayName) {
        super(type, alphaStr, count, displayName);
        // The argument is stored as given, so a null passed here stays null. Only the setter swaps
        // null for a new empty SparseArray.
        this.contentArray = sparseArray;
    }
}
