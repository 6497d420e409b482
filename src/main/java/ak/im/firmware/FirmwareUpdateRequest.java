/*
 * Builds an HTTP GET for the server's firmware upgrade endpoint from a map of query parameters,
 * and runs it synchronously with exec(). exec() reads the host and port from AppConfigManager and
 * sends the request. A 200 body is parsed into a VersionResult, and every other outcome yields
 * null.
 */
package ak.im.firmware;

import app.chat.utils.AppLogger;
import app.im.sdk.manager.AppConfigManager;


import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 升级请求
 */

public class FirmwareUpdateRequest extends HttpGet {
    /**
     * device_type         设备类型 USB 蓝牙 Bluetooth
     */
    private Map<String, String> requestParams = new HashMap<String, String>();

    /**
     * Starts with device_type=Bluetooth and serial_number=all, so those two parameters are always
     * sent unless overwritten; module and current_version are sent only once set.
     */
    public FirmwareUpdateRequest() {
        super();
        requestParams.put("device_type", "Bluetooth");
        requestParams.put("serial_number", "all");
    }

    public String getDevice_type() {
        return requestParams.get("device_type");
    }

    public void setDevice_type(String type) {
        requestParams.put("device_type", type);
    }

    public String getModule() {
        return requestParams.get("module");
    }

    public void setModule(String module) {
        requestParams.put("module", module);
    }

    public String getCurrent_version() {
        return requestParams.get("current_version");
    }

    public void setCurrent_version(String current_version) {
        requestParams.put("current_version", current_version);
    }

    public String getSerial_number() {
        return requestParams.get("serial_number");
    }

    public void setSerial_number(String serial_number) {
        requestParams.put("serial_number", serial_number);
    }

    /**
     * Returns null when no host is configured, on a non-200 status, or when any exception is
     * thrown. The finally block shuts the client down on every path, including the early return.
     */
    public VersionResult exec(){
        HttpClient c = new DefaultHttpClient();
        StringBuffer param = getRequestParameter(this.requestParams, "UTF-8");
        VersionResult r = null;
        try{
            String hostName = AppConfigManager.getInstance().getServer().getAppSrvHost();
            if(hostName == null || hostName.isEmpty())
                return null;
            int httpPort = AppConfigManager.getInstance().getServer().getAppSrvHttpPort(); // discovery's appserver.http_port
            // A port of zero or less leaves the host bare, so the default HTTP port is used.
            if(httpPort > 0)
                hostName = hostName + ":" + httpPort;
            String urlStr = String.format("http://%s/app/firmware/upgrade", hostName) + param.toString();
            setURI(new URI(urlStr));
            // The request object passes itself to the client, because this class is the HttpGet.
            HttpResponse resp = c.execute(this);
            if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String req = EntityUtils.toString(resp.getEntity(),"UTF-8");
                AppLogger.i("UpdateRequest", "req is " + req);
                r = VersionResult.parseJson(req);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.getConnectionManager().shutdown();
        }
        return r;
    }

    /**
     * Each value is URL-encoded with the given charset and the trailing "&" is removed. For an
     * empty map, the deletion removes the "?" and leaves an empty string. An exception, such as a
     * null value, returns whatever had been appended so far.
     */
    public static StringBuffer getRequestParameter(Map<String, String> book, String code) {
        StringBuffer sb = new StringBuffer("?");
        try{
            for (Map.Entry<String, String> entry : book.entrySet()) {
                String value = entry.getValue();
                String key = entry.getKey();
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(value, code));
                sb.append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
        }catch (Exception e){
            e.printStackTrace();
        }

        return sb;
    }
}
