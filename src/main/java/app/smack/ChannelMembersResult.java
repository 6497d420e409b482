/*
 * Gson holder for a channel-members reply: return code, description and member list, mapped by the
 * annotated JSON keys.
 */
package app.smack;

import java.util.ArrayList;

public class ChannelMembersResult {
    @com.google.gson.annotations.SerializedName("return_code")
    public int returnCode;

    @com.google.gson.annotations.SerializedName("description")
    public String description;

    @com.google.gson.annotations.SerializedName("members")
    public ArrayList<String> members;
}
