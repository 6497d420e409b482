package app.im.module;

import android.util.SparseArray;

/**
 * Search hit on a user: the fields that matched, keyed by field, beside the common result data.
 */
public class UserResult extends SearchResultModel {

    private SparseArray<String> contentArray;

    public UserResult(int type, String name, SparseArray<String> content, int count, String displayName) {
        super(type, name, count, displayName);
        this.contentArray = content;
    }

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }
}
