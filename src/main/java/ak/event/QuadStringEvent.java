/*
 * Carries four strings named first through fourth. Each is assigned from the constructor argument
 * in the same position.
 */
package ak.event;

public class QuadStringEvent {
    public String first;
    public String second;
    public String third;
    public String fourth;

    public QuadStringEvent(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
