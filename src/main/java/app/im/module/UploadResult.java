package app.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the file server's answer to an upload: the stored file's name and size in bytes.
 */
public class UploadResult {

    @SerializedName("name")
    private String mName;

    @SerializedName("size")
    private long mSize;

    public String getmName() {
        return mName;
    }

    public long getmSize() {
        return mSize;
    }
}
