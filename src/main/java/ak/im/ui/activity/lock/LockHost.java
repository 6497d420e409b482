package ak.im.ui.activity.lock;

/**
 * A lock screen as the pages shown over it see it: whether the back key may leave it. A page
 * (such as the password check) allows it while it is shown and restores the old value after.
 */
public interface LockHost {
    void setCanBack(boolean canBack);

    boolean isCanBack();
}
