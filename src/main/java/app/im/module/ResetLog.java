/*
 * Mutable record of an integer id and a state string, with id defaulting to 0 and state to null,
 * and a bracketed toString.
 */
package app.im.module;

public class ResetLog {

    private int id;
    private String state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ResetLog [id=" + id + ", state=" + state + "]";
    }

}
