/*
 * A search result that adds security and times strings and a SparseArray of content strings to
 * SearchResultModel.
 */
package app.im.module;

import android.util.SparseArray;

public class SecureSparseMessage extends SearchResultModel{

	public String getmSecurity() {
		return security;
	}

	public void setmSecurity(String security) {
		this.security = security;
	}

	public String getmTimes() {
		return times;
	}

	public void setmTimes(String times) {
		this.times = times;
	}

	private String security;
	private String times;

	private SparseArray<String> contentArray;

	public SparseArray<String> getmContentArray() {
		return contentArray;
	}

	/**
	 * Replaces null with an empty array. The constructor stores hits as given, so only a null
	 * passed there makes the getter return null.
	 */
	public void setmContentArray(SparseArray<String> hits) {
		if (hits == null)
			hits = new SparseArray<String>();
		this.contentArray = hits;
	}

	public SecureSparseMessage(int type,String name, SparseArray<String> hits, int matchCount, String primaryKey) {
		super(type,name, matchCount, primaryKey);
		contentArray = hits;
	}
}
