package app.im.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One file download. key, name, mimeType, url, readStatus, dlStatus (0 running, 7 failed,
 * 1 done), totalBytes and timestamp have their own columns in download_record; filePath,
 * progress and currentBytes travel in its "other" JSON column (toJsonString / loadModel).
 */
public class DownloadBean {

    public String key;
    public String name;
    public String mimeType;
    public String url;
    public int readStatus;
    public int dlStatus;
    public long totalBytes;
    public long timestamp;
    public String filePath;
    public int progress;
    public long currentBytes;

    public String toJsonString() {
        JSONObject o = new JSONObject();
        o.put("filePath", filePath);
        o.put("progress", progress);
        o.put("currentBytes", currentBytes);
        return o.toJSONString();
    }

    /**
     * Fills b from the JSON that toJsonString wrote; null or empty text leaves b as it is.
     */
    public static void loadModel(DownloadBean b, String json) {
        if (b == null || json == null || json.isEmpty()) {
            return;
        }
        JSONObject o = JSON.parseObject(json);
        b.filePath = o.getString("filePath");
        b.progress = o.getIntValue("progress");
        b.currentBytes = o.getLongValue("currentBytes");
    }
}
