/*
 * Holds the login settings as plain fields behind accessors. No setter checks or converts its
 * value, so null and empty strings are stored as given, and the boolean flags start as false until
 * set.
 */
package app.im.module;

/**
 * Login settings kept by AppConfigManager: account, password, login key and category, server, device uuid, log-collection flags and sync state.
 */
public class LoginConfig {

    private String username;
    /**
     * Kept exactly as passed to setPassword; nothing in this class encodes or clears it.
     */
    private String password;
    private String countryCode;
    private String loginKey;
    private int loginCategory;
    /**
     * The ServerConfig object passed in is stored itself, not copied, so later changes a caller
     * makes to that object show through getServer.
     */
    private ServerConfig server;
    private String rootPath;
    private String uuid;
    /**
     * Both log-collection values are kept as text, not booleans, so callers compare the strings
     * themselves.
     */
    private String collect_log;
    private String reSendCollectLogNotice;
    private boolean online;
    /**
     * complete and contactersComplete can be set here but have no getter in this class.
     */
    private boolean complete;
    private boolean contactersComplete;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    public int getLoginCategory() {
        return loginCategory;
    }

    public void setLoginCategory(int loginCategory) {
        this.loginCategory = loginCategory;
    }

    public ServerConfig getServer() {
        return server;
    }

    public void setServer(ServerConfig server) {
        this.server = server;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCollect_log() {
        return collect_log;
    }

    public void setCollect_log(String collect_log) {
        this.collect_log = collect_log;
    }

    public String getReSendCollectLogNotice() {
        return reSendCollectLogNotice;
    }

    public void setReSendCollectLogNotice(String reSendCollectLogNotice) {
        this.reSendCollectLogNotice = reSendCollectLogNotice;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setContactersComplete(boolean contactersComplete) {
        this.contactersComplete = contactersComplete;
    }
}
