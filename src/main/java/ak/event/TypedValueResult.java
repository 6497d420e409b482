package ak.event;

/**
 * Holds three strings, type, value and result, as public fields that also have matching getters
 * and setters. The three-argument constructor takes them in type, value, result order, although
 * the fields are declared as type, result, value. The empty constructor leaves all three null.
 */
public class TypedValueResult {
    public String type;
    public String result;
    public String value;

    public TypedValueResult() {
    }

    public TypedValueResult(String type, String value, String result) {
        this.type = type;
        this.value = value;
        this.result = result;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {

        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getResult() {

        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
