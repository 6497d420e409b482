package app.im.module;

/**
 * One item of a review as answered: its id, title (index), score range (maxScore, "min-max") and the score given (curScore).
 */
public class ReviewIndexItem {

    private int id;
    private String index;
    private String maxScore;
    private String curScore;

    public ReviewIndexItem(int id, String index, String maxScore, String curScore) {
        this.id = id;
        this.index = index;
        this.maxScore = maxScore;
        this.curScore = curScore;
    }

    public int getId() {
        return id;
    }

    public String getIndex() {
        return index;
    }

    public String getMaxScore() {
        return maxScore;
    }

    public String getCurScore() {
        return curScore;
    }

    public void setCurScore(String curScore) {
        this.curScore = curScore;
    }
}
