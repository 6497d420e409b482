package app.im.module;

/**
 * One signed-in session of the account, as the server lists it: session id, user, device, platform, app version, resource, IP address and last login time.
 */
public class OnlineSession {

    private String sessionid;
    private String username;
    private String devicename;
    private String platform;
    private String appversion;
    private String resource;
    private String ip;
    private String lastlogintime;

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLastlogintime() {
        return lastlogintime;
    }

    public void setLastlogintime(String lastlogintime) {
        this.lastlogintime = lastlogintime;
    }
}
