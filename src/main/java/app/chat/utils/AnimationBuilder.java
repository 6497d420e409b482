/*
 * Loads a view animation from a resource once, in the constructor. The setters change that one
 * Animation and return the same builder, so calls chain until startAnimation hands it to a view.
 */
package app.chat.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Builds an animation from a resource and starts it on a view.
 */
public class AnimationBuilder {
    private final Animation animation;

    public AnimationBuilder(Context context, int animRes) {
        animation = AnimationUtils.loadAnimation(context, animRes);
    }

    public AnimationBuilder setInterpolator(Interpolator interpolator) {
        animation.setInterpolator(interpolator);
        return this;
    }

    public AnimationBuilder setFillAfter(boolean fillAfter) {
        animation.setFillAfter(fillAfter);
        return this;
    }

    /**
     * Every call passes the same Animation instance, with whatever settings were applied before
     * it.
     */
    public void startAnimation(View view) {
        view.startAnimation(animation);
    }
}
