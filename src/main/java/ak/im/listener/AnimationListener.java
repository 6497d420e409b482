/*
 * Callback interface notified with the ViewAnimator whose animation has ended.
 */
package ak.im.listener;

import ak.im.ui.animation.ViewAnimator;

public interface AnimationListener {
    void onAnimationEnd(ViewAnimator viewAnimator);
}
