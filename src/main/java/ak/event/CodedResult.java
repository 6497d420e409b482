/*
 * Holds an int code and an optional payload, which the constructor leaves null.
 */
package ak.event;

public class CodedResult {
    public int code;
    public Object payload;

    public CodedResult(int code){
        this.code = code;
    }
}
