/*
 * Pairs a label string with a value string, both set by the constructor.
 */
package ak.event;

public class LabelPair {
    public String label;
    public String value;

    public LabelPair(String label, String value){
        this.label = label;
        this.value = value;
    }
}
