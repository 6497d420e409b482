/*
 * Describes one enterprise's server settings, from name and logo to the discovery server's ip and
 * port and the cloud storage endpoints, and converts them to and from a fastjson string.
 * toJsonString writes every field under the KEY_ constants and loadEnterpriseInfo reads the same
 * keys back, so the two must keep the same names. EnterpriseManager compares chooseTime to pick
 * the current enterprise.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;


public class EnterpriseInfo {
    /**
     * These names are shared by toJsonString and loadEnterpriseInfo; renaming one breaks reading
     * strings written under the old name.
     */
    public static String KEY_ID = "id";
    public static String KEY_NAME = "name";
    public static String KEY_DESC = "desc";
    public static String KEY_LOGO_URL = "logo_url";
    public static String KEY_IS_FIX = "is_fix";//是否固定公网ip
    public static String KEY_IP = "ip";
    public static String KEY_PORT = "port";
    public static String KEY_TIME = "time";//记录时间

    public static String KEY_CLOUD_VENDOR = "cloud_vendor";//服务提供商
    public static String KEY_UPLOAD_URL ="upload_url";
    public static String KEY_DOWNLOAD_PREFIX = "download_prefix";
    public static String KEY_FILE_BUCKET_NAME = "file_bucket_name";

    public String cloudVendor;
    public String uploadUrl;
    public String downloadPrefix;
    public String fileBucketName;

    public String enterpriseId;
    public String name;
    public String desc; // 描述
    public String logoUrl;
    public String isFix; // 是否固定wan ip
    public String ip; // 自动发现服务器输入的ip
    public String port; // 自动发现服务器的端口
    /**
     * EnterpriseManager.loadEnterprise compares this value, and the largest one becomes the
     * current enterprise.
     */
    public long chooseTime; // 切换时间


    public EnterpriseInfo(String eid) {
        this.enterpriseId = eid;
    }

    /**
     * Null fields are passed to put as they are, and fastjson's toJSONString leaves null values
     * out by default.
     */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        object.put(KEY_ID, enterpriseId);
        object.put(KEY_NAME, name);
        object.put(KEY_DESC, desc);
        object.put(KEY_LOGO_URL, logoUrl);
        object.put(KEY_IS_FIX, isFix);
        object.put(KEY_IP, ip);
        object.put(KEY_PORT, port);
        object.put(KEY_TIME, chooseTime);


        object.put(KEY_CLOUD_VENDOR,cloudVendor);
        object.put(KEY_UPLOAD_URL,uploadUrl);
        object.put(KEY_DOWNLOAD_PREFIX,downloadPrefix);
        object.put(KEY_FILE_BUCKET_NAME,fileBucketName);

        return object.toJSONString();
    }

    /**
     * Returns null only when the string cannot be parsed or the id cannot be read. Once the object
     * exists, a later exception still returns it, holding the fields read up to that point.
     */
    public static EnterpriseInfo loadEnterpriseInfo(String jsonStr) {
        EnterpriseInfo enterpriseInfo = null;
        try {
            JSONObject object = JSONObject.parseObject(jsonStr);
            String enterpriseID = object.getString(KEY_ID);
            enterpriseInfo = new EnterpriseInfo(enterpriseID);
            enterpriseInfo.name = object.getString(KEY_NAME);
            enterpriseInfo.desc = object.getString(KEY_DESC);
            enterpriseInfo.logoUrl = object.getString(KEY_LOGO_URL);
            enterpriseInfo.isFix = object.getString(KEY_IS_FIX);
            enterpriseInfo.ip = object.getString(KEY_IP);
            enterpriseInfo.port = object.getString(KEY_PORT);
            // Any exception while reading the time ends the outer try here, leaving the cloud
            // fields unset.
            enterpriseInfo.chooseTime = object.getLong(KEY_TIME);
            // The cloud fields have their own try, so a failure among them keeps everything read
            // before it.
            try{
                enterpriseInfo.cloudVendor = object.getString(KEY_CLOUD_VENDOR);
                enterpriseInfo.uploadUrl = object.getString(KEY_UPLOAD_URL);
                enterpriseInfo.downloadPrefix = object.getString(KEY_DOWNLOAD_PREFIX);
                enterpriseInfo.fileBucketName = object.getString(KEY_FILE_BUCKET_NAME);
            }catch (Exception e1){
                e1.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return enterpriseInfo;
    }

    @Override
    public String toString() {
        return "EnterpriseInfo{" +
                "enterpriseID='" + enterpriseId + '\'' +
                ", enterpriseName='" + name + '\'' +
                ", enterpriseDescription='" + desc + '\'' +
                ", enterpriseLogoUrl='" + logoUrl + '\'' +
                ", isFixedWanIP='" + isFix + '\'' +
                ", discoverServerIP='" + ip + '\'' +
                ", discoverServerPort='" + port + '\'' +
                ", cloudVendor='" + cloudVendor + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", downloadUrlPrefix='" + downloadPrefix + '\'' +
                ", fileBucketName='" + fileBucketName + '\'' +
                ", chooseTimestamp=" + chooseTime +
                '}';
    }
}
