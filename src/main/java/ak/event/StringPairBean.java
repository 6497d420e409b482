/*
 * Holds two public strings with no constructor, so both start null.
 */
package ak.event;

public class StringPairBean {
    public String  first;
    public String second;

}
