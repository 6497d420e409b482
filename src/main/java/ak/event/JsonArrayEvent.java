/*
 * Groups a name, an int count and a JSONArray of items. The constructor takes them in name, count,
 * items order.
 */
package ak.event;

import org.json.JSONArray;

public class JsonArrayEvent {
    public JSONArray items;
    public String name;
    public int count;

    public JsonArrayEvent(String name, int count, JSONArray items){
        this.name = name;
        this.count = count;
        this.items = items;
    }
}
