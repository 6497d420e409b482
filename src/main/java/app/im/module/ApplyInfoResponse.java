package app.im.module;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model of the answer to an application query: return code, description and the list of
 * applications.
 */
public class ApplyInfoResponse {

    @SerializedName("return_code")
    private int returnCode;

    @SerializedName("description")
    private String description;

    @SerializedName("apply_items")
    private ArrayList<ApplyInfo> applyItems;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<ApplyInfo> getApplyItems() {
        return applyItems;
    }
}
