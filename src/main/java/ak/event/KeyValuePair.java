/*
 * Holds two strings, first and second, both set by the constructor.
 */
package ak.event;

public class KeyValuePair {
    public String first;
    public String second;

    public KeyValuePair(String first, String second){
        this.first = first;
        this.second = second;
    }
}
