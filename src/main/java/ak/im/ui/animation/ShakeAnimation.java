package ak.im.ui.animation;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Shakes a view sideways a number of times (a wrong pattern or passcode).
 */
public class ShakeAnimation {

    private final View view;
    private long duration = 300L;
    private int numOfShakes = 2;

    public ShakeAnimation(View view) {
        this.view = view;
    }

    /** The length of one shake, in ms. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setNumOfShakes(int numOfShakes) {
        this.numOfShakes = numOfShakes;
    }

    public void animate() {
        float distance = 10 * view.getResources().getDisplayMetrics().density;
        TranslateAnimation shake = new TranslateAnimation(0, distance, 0, 0);
        shake.setDuration(duration * numOfShakes);
        shake.setInterpolator(new CycleInterpolator(numOfShakes));
        view.startAnimation(shake);
    }
}
