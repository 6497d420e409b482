/*
 * Plain holder for one outside app as the server lists it; every field but id has a setter, so id
 * is fixed by the constructor and the rest can be changed in place.
 */
package app.im.module;

/**
 * An outside application offered in the workspace: id, name, address, description, platform,
 * icon and sort priority, as the server lists them.
 */
public class AKExternalApp {

    /**
     * Stored as a primitive while the constructor takes a Long, so passing a null id throws
     * NullPointerException on unboxing.
     */
    private long id;
    private String name;
    private String appUrl;
    private String des;
    private String platform;
    private String iconUrl;
    /**
     * Kept boxed, so priority may be null, unlike id.
     */
    private Long priority;

    /**
     * Values are stored as given; no field is checked or trimmed.
     */
    public AKExternalApp(Long id, String name, String appUrl, String des, String platform, String iconUrl, Long priority) {
        this.id = id;
        this.name = name;
        this.appUrl = appUrl;
        this.des = des;
        this.platform = platform;
        this.iconUrl = iconUrl;
        this.priority = priority;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Leaves out des, iconUrl and priority.
        return "AKExternalApp{id=" + id + ", name=" + name + ", appUrl=" + appUrl + ", platform=" + platform + "}";
    }
}
