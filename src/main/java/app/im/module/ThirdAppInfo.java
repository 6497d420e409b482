/*
 * Holds an app's name, icon URL, small icon URL and a return code, with Gson names matching the
 * JSON keys. getJsonData writes the three app fields under those same keys, and parseData reads
 * them back, so the pair round-trips. returnCode is left out of both, so it stays 0 after
 * parseData.
 */
package app.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.annotations.SerializedName;

public class ThirdAppInfo {

    /**
     * These annotations only affect Gson; getJsonData and parseData below use fastjson with
     * literal keys.
     */
    @SerializedName("return_code")
    int returnCode;
    @SerializedName("app_name")
    String appName;

    @SerializedName("icon_url")
    String appLogo;

    @SerializedName("small_icon_url")
    String smallAppLogo;

    public String getSmallAppLogo() {
        return smallAppLogo;
    }

    public void setSmallAppLogo(String smallAppLogo) {
        this.smallAppLogo = smallAppLogo;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    /**
     * Null fields are left out of the JSON string.
     */
    public String getJsonData() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("app_name", appName);
        jsonObject.put("icon_url", appLogo);
        jsonObject.put("small_icon_url", smallAppLogo);
        return jsonObject.toJSONString();
    }

    /**
     * Returns null for empty input or text that fastjson cannot parse. The parse error is printed,
     * not thrown. Keys missing from valid JSON leave the matching fields null.
     */
    public static ThirdAppInfo parseData(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = JSONObject.parseObject(jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also covers JSON that parses to null, which has no object to read.
        if (jsonObject == null) {
            return null;
        }
        ThirdAppInfo appInfo = new ThirdAppInfo();
        appInfo.setAppName(jsonObject.getString("app_name"));
        appInfo.setAppLogo(jsonObject.getString("icon_url"));
        appInfo.setSmallAppLogo(jsonObject.getString("small_icon_url"));
        return appInfo;

    }

    @Override
    public String toString() {
        return "ThirdAppInfo{" +
                "returnCode=" + returnCode +
                ", appName='" + appName + '\'' +
                ", appLogo='" + appLogo + '\'' +
                ", smallAppLogo='" + smallAppLogo + '\'' +
                '}';
    }
}
