package app.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one account application: applicant, status ("applying", ...), the reviewer's
 * suggestion and the time it was made.
 */
public class ApplyInfo {

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private String status;

    @SerializedName("suggest")
    private String suggest;

    @SerializedName("request_timestamp")
    private long requestTimestamp;

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getSuggest() {
        return suggest;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }
}
