/*
 * Keeps a name and a group simple name in private fields. The constructor sets both, and
 * m-prefixed getters and setters let callers read or change them later.
 */
package ak.event;

public class NameGroupInfo {
    private String name;
    private String groupSimpleName;

    public String getmName() {
        return name;
    }

    public void setmName(String name) {
        this.name = name;
    }

    public String getmGroupSimpleName() {
        return groupSimpleName;
    }

    public void setmGroupSimpleName(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }

    public  NameGroupInfo(String name,String groupSimpleName){
        this.name=name;
        this.groupSimpleName=groupSimpleName;
    }
}
