/*
 * Stacks two frames: behind holds the menu, and above holds the activity's content and is moved
 * sideways by translationX. slideTo sets the showing flag and moves above to 0 or to
 * openTranslation, while applyFade dims the menu in proportion to how far it is open. Drags are
 * caught in onInterceptTouchEvent once they pass the touch slop from an allowed start, followed in
 * onTouchEvent, and snapped open or closed on release. setMode and setBehindOffsetRes must come
 * before setMenu, which reads both; attachToActivity puts the layout in place.
 */
package app.im.ui.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu behind an activity's content: the content slides aside (by the width less the
 * behind offset) to show the menu, by toggle() or by a sideways drag while sliding is enabled.
 * Modes: LEFT (menu on the left) or RIGHT; touch modes: MARGIN, FULLSCREEN or NONE.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    /**
     * behind is added first, so above draws over it.
     */
    private final FrameLayout behind;
    private final FrameLayout above;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private float fadeDegree;
    private boolean slidingEnabled = true;
    private boolean showing;
    private final int touchSlop;
    private float downX;
    private float startTranslation;
    private boolean dragging;

    public SlidingMenu(Activity activity) {
        super(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden until a slide or drag begins, so it does not show past the content.
        behind.setVisibility(INVISIBLE);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    /** The content's shadow over the menu, as its elevation. */
    public void setShadowWidthRes(int resId) {
        above.setElevation(getResources().getDimensionPixelSize(resId));
    }

    /** How much of the content stays in view while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    /** How far the menu is dimmed when closed (0 none, 1 fully). */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        // A view can have only one parent, so it is taken from any current one before being added.
        if (menu.getParent() instanceof ViewGroup) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
        // Example: a 1080 px screen and a 200 px offset give an 880 px menu.
        int width = Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
        LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        lp.gravity = mode == RIGHT ? android.view.Gravity.END : android.view.Gravity.START;
        behind.addView(menu, lp);
    }

    /** Moves the activity's content (or whole window, SLIDING_WINDOW) into this menu. */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        ViewGroup host = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        // Index 0 is taken each time because each removal shifts the rest down; their order is
        // kept.
        while (host.getChildCount() > 0) {
            View child = host.getChildAt(0);
            host.removeViewAt(0);
            above.addView(child);
        }
        // The host now holds only this layout, which holds the moved content.
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        slideTo(!showing, animate);
    }

    private float openTranslation() {
        // Example: width 1080 and offset 200 give 880; in RIGHT mode the content moves left
        // instead, to -880.
        float distance = getWidth() - behindOffset;
        return mode == RIGHT ? -distance : distance;
    }

    private void slideTo(boolean open, boolean animate) {
        showing = open;
        // Shown at once so it is seen during an opening or closing slide.
        behind.setVisibility(VISIBLE);
        float target = open ? openTranslation() : 0f;
        if (animate) {
            // The end action reads showing, not open, so if another slide began meanwhile, its
            // state decides whether the menu stays visible.
            above.animate().translationX(target).setDuration(250)
                    .setUpdateListener(a -> applyFade())
                    .withEndAction(() -> behind.setVisibility(showing ? VISIBLE : INVISIBLE)).start();
        } else {
            above.setTranslationX(target);
            applyFade();
            behind.setVisibility(open ? VISIBLE : INVISIBLE);
        }
    }

    private void applyFade() {
        // Openness from 0 to 1, guarded against a zero distance before layout. Example: fade 0.35
        // gives alpha 0.65 closed, 0.825 half open and 1 fully open.
        float open = openTranslation() == 0 ? 0 : above.getTranslationX() / openTranslation();
        behind.setAlpha(1f - fadeDegree * (1f - open));
    }

    private boolean canDragFrom(float x) {
        if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        // An open menu can be dragged from anywhere to close it.
        if (showing || touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        // Closed in MARGIN mode, a drag must start within 48 dp of the menu's edge; at density 3
        // that is 144 px.
        int margin = (int) (48 * getResources().getDisplayMetrics().density);
        return mode == RIGHT ? x > getWidth() - margin : x < margin;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = above.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The drag is judged by where the finger went down, not where it is now.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop && canDragFrom(downX)) {
                    dragging = true;
                    behind.setVisibility(VISIBLE);
                }
                break;
            default:
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        float open = openTranslation();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float t = startTranslation + ev.getX() - downX;
                // The content follows the finger but stays between closed and fully open, in
                // either direction.
                above.setTranslationX(open > 0 ? Math.max(0, Math.min(open, t)) : Math.min(0, Math.max(open, t)));
                applyFade();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Snaps to whichever end is nearer: with 880 to open, a release at 500 opens and
                // one at 400 closes.
                slideTo(Math.abs(above.getTranslationX()) > Math.abs(open) / 2, true);
                return true;
            default:
                return true;
        }
    }
}
