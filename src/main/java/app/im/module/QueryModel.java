/*
 * Generic mutable key-value pair; both parts start null until set, and toString prints each
 * through its own toString.
 */
package app.im.module;

public class QueryModel<K, V> {

    private K key;
    private V value;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "QueryModel [key=" + key + ", value=" + value + "]";
    }

}
