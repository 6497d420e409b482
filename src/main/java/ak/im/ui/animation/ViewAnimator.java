/*
 * Abstract animation base holding an anchor view; subclasses implement animate().
 */
package ak.im.ui.animation;

import android.view.View;

/**
 * 动画.
 */

public abstract class ViewAnimator {
    View anchorView;
    public abstract void animate();

}
