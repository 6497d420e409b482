/*
 * Mutable search result entry holding a type, a name, a count and a separate display name, with a
 * bracketed toString.
 */
package app.im.module;

public class SearchResultModel {

    /**
     * A no-argument instance starts with type -1, name as an empty string, count 0 and displayName
     * null. The four-argument constructor overwrites all of these, null values included.
     */
    private int type = -1;
    private String name = "";
    private int count;
    private String displayName; // 显示名称

    public SearchResultModel() {
    }

    public SearchResultModel(int type, String name, int count, String displayName) {
        super();
        this.type = type;
        this.name = name;
        this.count = count;
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "SearchResultModel [type=" + type + ", name=" + name + ", count=" + count + ", displayName="
                + displayName + "]";
    }

}
