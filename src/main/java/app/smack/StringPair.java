/*
 * Holds two strings and an int index fixed at construction; only the strings have getters.
 */
package app.smack;

class StringPair {

    private String first;
    private String second;
    private int index;

    StringPair(String first, String second, int index) {
        this.first = first;
        this.second = second;
        this.index = index;
    }

    String getSecond() {
        return second;
    }

    String getFirst() {
        return first;
    }

}
