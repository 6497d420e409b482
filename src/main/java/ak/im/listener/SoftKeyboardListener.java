/*
 * Callback contract notified when the soft keyboard opens or closes.
 */
package ak.im.listener;

public interface SoftKeyboardListener {

    /**
     * 键盘打开
     */
    void softKeyboardOpen();

    /**
     * 键盘关闭
     */
    void softKeyboardClose();

}
