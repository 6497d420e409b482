/*
 * Carries a name and a value string, each taken from the constructor.
 */
package ak.event;

public class NamedValuePair {
    public String name;
    public String value;

    public NamedValuePair(String name, String value){
        this.name = name;
        this.value = value;
    }
}
