/*
 * Holds a firmware package's checksum, version, download URL and creation time, which parseJson
 * builds from one JSON object.
 */
package ak.im.firmware;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件升级信息
 */

public class FirmwareUpdateInfo {
    /**
     * md5 string 固件包
     */
    private String md5;

    /**
     * verson string 号	固件版本号
     */
    private String version;

    /**
     * url string 件地址  固件包下载地址
     */
    private String url;

    /**
     * create_date number 期	固件包创建日期
     */
    private long createDate;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * The value is the raw number read from create_date, with no unit conversion.
     */
    public long getCreate_date() {
        return createDate;
    }

    public void setCreate_date(long createDate) {
        this.createDate = createDate;
    }

    @Override
    public String toString() {
        return "UpdateInfo [md5=" + md5 + ", version=" + version + ", url="
                + url + ", create_date=" + createDate + "]";
    }

    /**
     * Returns null for a null string; otherwise all four keys must be present, or the JSONObject
     * getters throw JSONException.
     */
    public static FirmwareUpdateInfo parseJson(String json) throws JSONException {
        if(json == null)
            return null;
        FirmwareUpdateInfo result = new FirmwareUpdateInfo();
        JSONObject rootObj = new JSONObject(json);
        result.setMd5(rootObj.getString("md5"));
        result.setVersion(rootObj.getString("version"));
        // The download address is read from the key "firmware_url" and not from "url".
        result.setUrl(rootObj.getString("firmware_url"));
        // getLong accepts a JSON number or a numeric string, such as 1500 or "1500".
        result.setCreate_date(rootObj.getLong("create_date"));
        return result;
    }
}
