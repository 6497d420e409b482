/*
 * Gson target for a reply that carries only a return_code integer; a missing field leaves it at 0.
 */
package app.im.module;

import com.google.gson.annotations.SerializedName;

public class ReturnCodeResponse {
    @SerializedName("return_code")
    public int returnCode;
}
