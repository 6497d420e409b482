// Stand-in for PhotoView 2.x (not served): a tap on the photo, at x and y as fractions of its size.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
