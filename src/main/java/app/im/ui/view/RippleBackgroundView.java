/*
 * Draws a pulsing ripple behind its own children. Initialization reads styled attributes, builds
 * one circular child view per ripple centred in this layout, and gives each three looping
 * animators (scale X, scale Y, fade out), all gathered into a single AnimatorSet. Ripples are
 * offset in start time so they emerge one after another. startRippleAnimation shows the circles
 * and starts the set, stopRippleAnimation ends it, and the running flag keeps either call from
 * acting twice.
 */
package app.im.ui.view;

import app.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class RippleBackgroundView extends RelativeLayout {
	
	private int rippleColor;
	private float rippleWidth;
	private float rippleRadius;
	private int rippleDuration;
	private int rippleAmount;
	private int rippleType;
	private float rippleScale;
	private Paint paint;
	private AnimatorSet animatorSet;
	private LayoutParams layoutParams;
	private ArrayList<Animator> animators;
	private ArrayList<RippleView> rippleViews;
	private int animDelay;
	private boolean running;
	
	/**
	 * Creates no ripples, paint or animator set; only the constructors taking attributes set those
	 * up.
	 */
	public RippleBackgroundView(Context context) {
		super(context);
	}
	
	public RippleBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}
	
	public RippleBackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}
	
	/**
	 * In the layout editor it returns at once and leaves every ripple field unset; elsewhere
	 * attributes are required and a null set throws.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (isInEditMode()) {
				return;
			}
		if (attrs == null) {
			throw new IllegalArgumentException("Attributes should be provided  to this view");
		}
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleBackgroundView);
		rippleColor = a.getColor(R.styleable.RippleBackgroundView_ripple_color, Color.WHITE);
		rippleDuration = a.getInt(R.styleable.RippleBackgroundView_ripple_duration, 3000);
		rippleAmount = a.getInt(R.styleable.RippleBackgroundView_ripple_amount, 3);
		rippleType = a.getInt(R.styleable.RippleBackgroundView_ripple_type, 0);
		rippleScale = a.getFloat(R.styleable.RippleBackgroundView_ripple_scale, 6.0f);
		rippleWidth = a.getDimension(R.styleable.RippleBackgroundView_ripple_width, getResources().getDimension(R.dimen.ripple_stroke_width));
		rippleRadius = a.getDimension(R.styleable.RippleBackgroundView_ripple_radius, getResources().getDimension(R.dimen.ripple_radius));
		a.recycle();
		
		// Gap between ripple starts in milliseconds. With the defaults 3000 / 3 this is 1000, so
		// ripples start at 0, 1000 and 2000 ms. Integer division, so rippleAmount must not be
		// zero.
		animDelay = (rippleDuration / rippleAmount);
		running = false;
		paint = new Paint();
		paint.setAntiAlias(true);
		
		// Zeroing the width also removes the inset that onDraw subtracts and the extra room the
		// layout params add.
		if (rippleType == 0) {                                 //填充圆，没有边框线
			rippleWidth = 0;
			paint.setStyle(Paint.Style.FILL);
		} else {			
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setColor(rippleColor);
		
		// Each ripple's square is the diameter plus one stroke width on each side. For example,
		// radius 64 and width 2 give 132 px.
		layoutParams = new LayoutParams((int) (2 * (rippleRadius + rippleWidth)), (int) (2 * (rippleRadius + rippleWidth)));
		layoutParams.addRule(CENTER_IN_PARENT, TRUE);
		
		
		animatorSet = new AnimatorSet();
		animatorSet.setDuration(rippleDuration);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animators = new ArrayList<Animator>();
		
		
		rippleViews = new ArrayList<RippleView>();
		for (int i = 0; i < rippleAmount; i++) {
			RippleView rippleView = new RippleView(getContext());
			addView(rippleView, layoutParams);
			rippleViews.add(rippleView);
			
			// Scale grows from 1 to rippleScale about the view centre while alpha falls from 0.5
			// to 0, so each circle widens and fades. RESTART snaps back to small and half-opaque
			// on every cycle.
			ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, rippleScale);
			scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
			// The delay applies only before the first cycle. The stagger persists across repeats
			// because all animators share the set's duration.
			scaleXAnimator.setStartDelay(i * animDelay);
			animators.add(scaleXAnimator);
			
			ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, rippleScale);
			scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
			scaleYAnimator.setStartDelay(i * animDelay);
			animators.add(scaleYAnimator);
			
			ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 0.5f, 0f);
			alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
			alphaAnimator.setStartDelay(i * animDelay);
			animators.add(alphaAnimator);
		}
		// Everything runs together; the per-animator delays alone produce the staggering.
		animatorSet.playTogether(animators);
	}
	
	/**
	 * Ripples are created invisible, so they are shown before the set starts.
	 */
	public void startRippleAnimation() {
		if (!isAnimationRunning()) {
			for (RippleView rippleView : rippleViews) {
				rippleView.setVisibility(VISIBLE);
			}
			animatorSet.start();
			running =  true;
		}
	}
	
	public void stopRippleAnimation() {
		if (isAnimationRunning()) {
			// end() jumps each animator to its end value (scale rippleScale, alpha 0) rather than
			// back to the start.
			animatorSet.end();
			running =  false;
		}
	}
	
	public boolean isAnimationRunning() {
		return running;
	}
	
	
	private class RippleView extends View {
		
		public RippleView(Context context) {
			super(context);
			this.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Half the shorter side gives both the centre and the outer radius. Subtracting
			// rippleWidth keeps a stroked circle inside the view's bounds.
			int radius = (Math.min(getWidth(), getHeight()))/2;
			canvas.drawCircle(radius, radius, radius - rippleWidth, paint);
		}
		
	}
}
