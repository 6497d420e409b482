/*
 * Search result model that adds a sparse array of strings and a status string to the fields of
 * SearchResultModel.
 */
package app.im.module;

import android.util.SparseArray;

public class StgUSearchResultModel extends SearchResultModel {
	private String status;
	
	private SparseArray<String> contentArray;
	

	
	public SparseArray<String> getmContentArray() {
		return contentArray;
	}
	/**
	 * Replaces a null argument with an empty array; the constructor has no such check and stores
	 * mContent as given.
	 */
	public void setmContentArray(SparseArray<String> contentList) {
		if (contentList == null)
			contentList = new SparseArray<String>();
		this.contentArray = contentList;
	}

	
	public StgUSearchResultModel(int mType, String mText,
			SparseArray<String> mContent, int mTotal, String mQuery) {
		super(mType, mText, mTotal, mQuery);
		this.contentArray = mContent;
	}

	/**
	 * String.valueOf prints a null array as "null" instead of throwing.
	 */
	@Override
	public String toString() {
		return "StgUSearchResultModel ["+super.toString()+",mContentArray=" + String.valueOf(contentArray) + "]";
	}
	public String getmStatus() {
		return status;
	}
	public void setmStatus(String status) {
		this.status = status;
	}

	
}
