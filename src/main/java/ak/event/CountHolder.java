/*
 * Stores an int count that getCount can read but no setter can change.
 */
package ak.event;

public class CountHolder {
    private int count;

    public int getCount() {
        return count;
    }

    public CountHolder(int count) {
        this.count = count;
    }
}
