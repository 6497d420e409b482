/*
 * Stretches a header image while a StretchScrollView reports being at the top, and animates it
 * back to its original height otherwise. baseHeight is captured from the image's first non-zero
 * height and is the restore target.
 */
package ak.im.listener;

import app.chat.utils.ScreenUtils;
import app.im.module.HeightAnimation;
import app.im.ui.view.StretchScrollView;

import android.view.ViewGroup;
import android.widget.ImageView;

public class StretchScrollListener implements StretchScrollView.OnScrollListener {
    private static final String TAG = "j";
    private final ImageView imageView;
    private final ViewGroup.LayoutParams layoutParams;
    private int baseHeight;
    private int scaleFactor = 2;

    public StretchScrollListener(ImageView imageView) {
        this.imageView = imageView;
        layoutParams = this.imageView.getLayoutParams();
    }

    @Override
    public void onScroll(boolean onTop) {
        // If the image has not been laid out yet, its height is 0, so capturing is retried on the
        // next call.
        if (baseHeight == 0) baseHeight = imageView.getHeight();
        if (onTop) {
            // For example, a 1920 px screen and a 600 px image give ceil(1320 / 200) = 7. That grows the
            // height by 14 per call while it is below screen height.
            int distance = (int) Math.ceil((ScreenUtils.screenHeight() - imageView.getHeight()) / 200.0);
            if (imageView.getHeight() < ScreenUtils.screenHeight()) {
                layoutParams.height = imageView.getHeight() + scaleFactor * distance;
            }
            // Layout is requested even when the height was not changed.
            imageView.requestLayout();
        } else {
            // The layout params are set to the base height before the animation starts, so the
            // view ends at that height once the animation finishes.
            layoutParams.height = baseHeight;
            HeightAnimation heightAnimation = new HeightAnimation(imageView, baseHeight);
            heightAnimation.setDuration(100);
            imageView.startAnimation(heightAnimation);
        }
    }
}
