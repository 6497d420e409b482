package ak.im.firmware;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the firmware upgrade query: result_code (0 a newer firmware is in info, 1 the key is
 * up to date, 2 the key supports the newest one) and the firmware info.
 */
public class VersionResult {
    private int resultCode;
    private FirmwareUpdateInfo info;

    public int getResult_code() {
        return resultCode;
    }

    public void setResult_code(int resultCode) {
        this.resultCode = resultCode;
    }

    public FirmwareUpdateInfo getInfo() {
        return info;
    }

    public void setInfo(FirmwareUpdateInfo info) {
        this.info = info;
    }

    /**
     * Reads {"result_code":n,"info":{...}}; info is read only when present.
     */
    public static VersionResult parseJson(String json) throws JSONException {
        if (json == null)
            return null;
        VersionResult result = new VersionResult();
        JSONObject rootObj = new JSONObject(json);
        result.setResult_code(rootObj.getInt("result_code"));
        JSONObject info = rootObj.optJSONObject("info");
        if (info != null)
            result.setInfo(FirmwareUpdateInfo.parseJson(info.toString()));
        return result;
    }

}
