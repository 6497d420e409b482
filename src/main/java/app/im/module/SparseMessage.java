/*
 * A search result holding a SparseArray of content strings on top of SearchResultModel.
 */
package app.im.module;

import android.util.SparseArray;

public class SparseMessage extends SearchResultModel{


	private SparseArray<String> contentArray;

	public SparseArray<String> getmContentArray() {
		return contentArray;
	}

	public void setmContentArray(SparseArray<String> hits) {
		if (hits == null)
			hits = new SparseArray<String>();
		this.contentArray = hits;
	}

	/**
	 * Stores hits as given, even when null; only setmContentArray swaps null for an empty array.
	 */
	public SparseMessage(int type, String pk, SparseArray<String> hits, int matchCount, String className) {
		super(type,pk, matchCount, className);
		contentArray = hits;
	}
}
