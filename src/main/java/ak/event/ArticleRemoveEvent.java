package ak.event;

/**
 * Unique ids of messages (articles) that were removed.
 */
public class ArticleRemoveEvent {
    public org.json.JSONArray uniqueIds;

    public ArticleRemoveEvent(org.json.JSONArray uniqueIds) {
        this.uniqueIds = uniqueIds;
    }
}
