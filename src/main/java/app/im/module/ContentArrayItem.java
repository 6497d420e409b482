/*
 * Search result entry that adds a SparseArray of int-keyed strings to SearchResultModel, with the
 * same null handling as ChatMessageItem.
 */
package app.im.module;

import android.util.SparseArray;

public class ContentArrayItem extends SearchResultModel {

    private SparseArray<String> contentArray;

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }

    public void setmContentArray(SparseArray<String> contentArray) {

        // The setter turns null into an empty array, but the constructor stores null as given.
        if(contentArray == null) {
            this.contentArray = new SparseArray<String>();
        } else {
            this.contentArray = contentArray;
        }
    }

    public ContentArrayItem(int mType, String mName,
                            SparseArray<String> contentArray, int number, String id) {
        super(mType, mName, number, id);
        this.contentArray = contentArray;
    }
}
