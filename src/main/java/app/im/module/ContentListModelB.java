/*
 * Search result model that adds a sparse array of strings to the fields kept by SearchResultModel.
 */
package app.im.module;

import android.util.SparseArray;

public class ContentListModelB extends SearchResultModel {
    private SparseArray<String> contentArray;

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }
    /**
     * A null argument is replaced with a new empty array, so after this call the getter never
     * returns null.
     */
    public void setmContentArray(SparseArray<String> contentList) {
        if (contentList == null) {
            contentList = new SparseArray<>();
        }
        this.contentArray = contentList;
    }
    /**
     * Stores mContent as passed, even null, so the non-null rule holds only after the setter runs.
     */
    public ContentListModelB(int mType, String mText, SparseArray<String> mContent, int mTotal, String mQuery) {
        super(mType, mText, mTotal, mQuery);
        this.contentArray = mContent;
    }

}
