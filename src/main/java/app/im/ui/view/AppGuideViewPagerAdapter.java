/*
 * Pager adapter over a fixed list of image views, one page per list entry. Each page's key object
 * is the ImageView itself, added to the container on instantiation and removed on destruction. The
 * identity test in isViewFromObject relies on that.
 */
package app.im.ui.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * APP导航页面信息内容的适配器.
 *
 */

public class AppGuideViewPagerAdapter extends PagerAdapter {
    private ArrayList<ImageView> imageViews;

    public AppGuideViewPagerAdapter(ArrayList<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    @Override
    public int getCount() {
        return imageViews.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by list position rather than the passed object; both refer to the same
        // ImageView.
        container.removeView(imageViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(imageViews.get(position));
        return imageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }
}
