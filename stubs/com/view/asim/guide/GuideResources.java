// Stand-in for the in-house resource holder com.view.asim.guide (not served): the guide pages are
// placeholder drawables of the app (the first two splash backgrounds).
package com.view.asim.guide;

import app.R;

public final class GuideResources {
    public static final int[] IMAGE_IDS = {R.drawable.img_bg_01, R.drawable.img_bg_02};
}
