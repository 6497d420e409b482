/*
 * Animates a view's layout height from its height at construction toward a target, rewriting the
 * layout params on each frame.
 */
package app.im.module;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
	final int targetHeight;
	final View view;
	final int heightDelta;

	public HeightAnimation(View view, int targetHeight) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.heightDelta = targetHeight - view.getHeight();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// For example, with a view height of 100 and a target of 300, the delta is 200, so at time
		// 0.25 the height is 300 - 200*0.75 = 150.
		view.getLayoutParams().height = (int) (targetHeight - heightDelta
				* (1 - interpolatedTime));
		view.requestLayout();
	}
}
