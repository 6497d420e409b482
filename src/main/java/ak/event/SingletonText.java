/*
 * Holds a string value. Because the constructor is private, getInstance is the only way to create
 * one, and it returns a new object on every call.
 */
package ak.event;

public class SingletonText {
    public String value;
    private SingletonText(String value){this.value = value;}

    public static SingletonText getInstance(String value){
        return new SingletonText(value);
    }
}
