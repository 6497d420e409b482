/*
 * Holds a label and a value string, each assigned from the constructor.
 */
package ak.event;

public class LabelValuePair {
    public String label;
    public String value;

    public LabelValuePair(String label,String value){
        this.label = label;
        this.value = value;
    }
}
