/*
 * Declares replacing the label at an int position with new text.
 */
package ak.presenter;

public interface LabelUpdateView {

    void updateLabel(int labelPosition, String newLabel);

}
