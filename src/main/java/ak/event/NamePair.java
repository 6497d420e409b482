/*
 * Holds a name and a value string, both assigned by the constructor.
 */
package ak.event;

public class NamePair {
    public String name;
    public String value;

    public NamePair(String name, String value){
        this.name = name;
        this.value = value;
    }
}
