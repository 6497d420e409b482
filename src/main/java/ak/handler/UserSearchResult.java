/*
 * Holds one user search result: a user, the asimIdSearch flag and a num string. A shared instance
 * from getInstance keeps a list of such results, which callers read and replace through getList
 * and setList.
 */
package ak.handler;

import app.im.module.User;

import java.util.ArrayList;
import java.util.List;

public class UserSearchResult {
	/**
	 * Singleton built eagerly from the private constructor; its user, flag and num stay unset.
	 */
	private static UserSearchResult instance=new UserSearchResult();
	private UserSearchResult(){
		
	}
	private List<UserSearchResult> list=new ArrayList<UserSearchResult>();
	
	private  User user;
	private  boolean asimIdSearch;
	private  String num;

	public UserSearchResult(User user, boolean asimIdSearch, String num) {
		super();
		this.user = user;
		this.asimIdSearch = asimIdSearch;
		this.num = num;
	}

	public List<UserSearchResult> getList() {
		return list;
	}

	public void setList(List<UserSearchResult> list) {
		this.list = list;
	}

	public static UserSearchResult getInstance() {
		return instance;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}



	public boolean isAsimIdSearch() {
		return asimIdSearch;
	}



	public void setAsimIdSearch(boolean asimIdSearch) {
		this.asimIdSearch = asimIdSearch;
	}



	public String getNum() {
		return num;
	}



	public void setNum(String num) {
		this.num = num;
	}
	
}
