/*
 * Gson-mapped reply status with getters but no setters, so callers only read the two fields that
 * Gson fills when it deserializes JSON.
 */
package app.im.module;

import com.google.gson.annotations.SerializedName;

public class ReturnResult {

	// 状态码
	@SerializedName("return_code")
	private int returnCode;

	// 描述
	@SerializedName("description")
	private String description;

	public String getDescription() {
		return description;
	}

	public int getReturnCode() {
		return returnCode;
	}
}
