package app.im.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of workspace apps, keyed by app id in the order they were added. foldUp is true while
 * the workspace shows only its first row of apps.
 */
public class AKExternalAppCategory {

    private long id;
    private String name;
    private Long priority;
    private boolean foldUp = true;
    private final Map<String, AKExternalApp> apps = new LinkedHashMap<>();

    public AKExternalAppCategory(Long id, String name, Long priority) {
        this.id = id;
        this.name = name;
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

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public boolean isFoldUp() {
        return foldUp;
    }

    public void setFoldUp(boolean foldUp) {
        this.foldUp = foldUp;
    }

    public Map<String, AKExternalApp> getApps() {
        return apps;
    }
}
