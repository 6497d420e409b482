package app.im.module;

/**
 * One item of a new review as entered: its title (index) and the lowest and highest score.
 */
public class ReviewIndex {

    private String index;
    private String min;
    private String max;

    public ReviewIndex(String index, String min, String max) {
        this.index = index;
        this.min = min;
        this.max = max;
    }

    public String getIndex() {
        return index;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }
}
