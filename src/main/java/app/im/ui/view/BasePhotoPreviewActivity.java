/*
 * Full-screen photo preview base: a subclass fills photoModels and currentPosition, then calls
 * showPhotos. The pager builds one PhotoPreviewView per photo. Tapping a photo slides the top and
 * bottom bars out or back in, tracked by controlsHidden. Each page change records the index and
 * refreshes the "n/total" counter. Both buttons report to onClick, but only the back button has a
 * branch there.
 */
package app.im.ui.view;

import app.R;
import app.im.module.PhotoModel;
import ak.im.ui.activity.ActivitySupport;
import app.chat.utils.AnimationBuilder;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class BasePhotoPreviewActivity extends ActivitySupport implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Supplied by subclasses; while null the pager shows no pages.
     */
    protected List<PhotoModel> photoModels;
    public RelativeLayout bottomLayout;
    public Button confirmButton;
    /**
     * Zero-based index of the shown photo; also the page opened by showPhotos.
     */
    protected int currentPosition;
    /**
     * True while the bars are slid off screen; decides which animation pair the next tap plays.
     */
    protected boolean controlsHidden;
    private RelativeLayout topLayout;
    private ImageButton backButton;
    private TextView progressText;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photopreview);

        topLayout = (RelativeLayout) findViewById(R.id.layout_top_app);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_buttom_app);
        backButton = (ImageButton) findViewById(R.id.btn_back_app);
        progressText = (TextView) findViewById(R.id.tv_percent_app);
        viewPager = (ViewPager) findViewById(R.id.vp_base_app);
        confirmButton = (Button) findViewById(R.id.layout_btn_confirm);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        viewPager.setOnPageChangeListener(this);

        // Plays a fade-in when the activity opens, with no exit animation for the previous screen.
        overridePendingTransition(R.anim.activity_alpha_action_in, 0);
    }

    protected void showPhotos() {
        // The adapter goes in first so that setCurrentItem has pages to select.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        if (photoModels != null) {
            updateProgress();
        }
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // A null list means zero pages rather than an exception.
            return photoModels == null ? 0 : photoModels.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page gets a fresh view bound to its photo; destroyItem removes it when the
            // pager drops the page.
            PhotoPreviewView photoView = new PhotoPreviewView(getApplicationContext());
            container.addView(photoView);
            photoView.loadImage(photoModels.get(position));
            photoView.setOnClickListener(itemClickListener);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // setFillAfter keeps each bar at its end position after the animation, since the views
            // themselves are not moved.
            if (!controlsHidden) {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up)
                        .setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(topLayout);
                new AnimationBuilder(getApplicationContext(), R.anim.translate_down_btn)
                        .setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(bottomLayout);
                controlsHidden = true;
            } else {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_down_current)
                        .setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(topLayout);
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current_btn)
                        .setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(bottomLayout);

                controlsHidden = false;
            }
        }
    };

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Fired by the pager for every new page, including swipes, so the counter follows the
        // visible photo.
        currentPosition = position;
        updateProgress();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back_app) {
            finish();
        }
    }

    protected void updateProgress() {
        // Shows a one-based position: index 0 of 5 photos reads "1/5".
        progressText.setText((currentPosition + 1) + "/" + photoModels.size());
    }
}
