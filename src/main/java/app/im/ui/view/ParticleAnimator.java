/*
 * Animates a burst of 400 colored particles taken from a bitmap, scattering from the center of a
 * given rect. The constructor samples a 20x20 grid of pixels into particles with random sizes,
 * speeds and timing, and the animator runs from 0 to 1.4 over 527 ms. Each draw call advances
 * every particle to the current animated value and draws the visible ones as circles, stars or
 * triangles, chosen by index. It then asks the view to redraw 20 ms later.
 */
package app.im.ui.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.chat.utils.AkeyChatUtils;


import java.util.Random;

public class ParticleAnimator extends ValueAnimator {

	private static final Interpolator interpolator = new AccelerateInterpolator(
	        0.6f);
	static long duration = 527;
	private static final float sizeSmall = AkeyChatUtils.dp2Px(2);
	private static final float sizeTiny = AkeyChatUtils.dp2Px(1);
	private static final float sizeLarge = AkeyChatUtils.dp2Px(5);
	private static final float spread = AkeyChatUtils.dp2Px(20);

	private class Particle {
		float alpha;
		int color;
		float baseX;
		float baseY;

		float x;
		float y;
		float size;
		float maxSize;
		float speedY;
		float speedX;
		float gravity;
		float startFraction;
		float endFraction;
		float swing;

		/**
		 * Maps f from 0..1.4 to 0..1 and hides the particle outside its own window [startFraction,
		 * 1 - endFraction]. Inside the window, it rescales to 0..1 before computing t.
		 */
		public void advance(float f) {
			float normalization = f / 1.4f;

			if (normalization < startFraction
			        || normalization > (1f - endFraction)) {
				alpha = 0;
				return;
			}

			float shiftedNormalizedFraction = normalization - startFraction;
			normalization = shiftedNormalizedFraction
			        / (1f - startFraction - endFraction);

			float t = normalization * 1.4f;

			// Alpha stays at 1 for the first 70% of the window, then drops linearly to 0 at its
			// end.
			if (normalization >= 0.7f) {
				alpha = 1f - ((normalization - 0.7f) / 0.3f);
			} else {
				alpha = 1f;
			}

			// With swing = 4·speedY/speedX and gravity = -swing/speedX, y simplifies to baseY -
			// 4·speedY·t·(1 - t). The particle rises by speedY at t = 0.5, is back at baseY at t =
			// 1, and is 2.24·speedY below it at t = 1.4.
			x = baseX + t * speedX;
			y = (float) (baseY - (gravity * Math.pow(t * speedX, 2)))
			        - (t * speedX * swing);

			// Size reaches maxSize at t = 1 and keeps going past it; when maxSize is below
			// sizeSmall, the particle shrinks instead.
			size = sizeSmall + (maxSize - sizeSmall) * t;
		}
	}

	private int shapeCount = 3;
	private float cos18 = (float) Math.cos(toRadians(18));
	private float sin18 = (float) Math.sin(toRadians(18));
	private float cos36 = (float) Math.cos(toRadians(36));
	private float sin36 = (float) Math.sin(toRadians(36));
	private float sin30 = (float) Math.sin(toRadians(30));;
	private float cos30 = (float) Math.cos(toRadians(30));
	private float[][] outerPoints = new float[5][2];
	private float[][] innerPoints = new float[5][2];

	private View view;
	private Rect bounds;
	private Paint paint = new Paint();
	private Particle[] particles;

	public ParticleAnimator(View view, Bitmap bmp, Rect bounds) {
		this.bounds = new Rect(bounds);
		particles = new Particle[400];
		Random rand = new Random(System.currentTimeMillis());
		// Stepping by a 22nd keeps samples off the edges and inside the bitmap: a width of 220
		// gives w = 10 and x samples from 10 to 200.
		int w = bmp.getWidth() / 22;
		int h = bmp.getHeight() / 22;
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				particles[x * 20 + y] = createParticle(
				        bmp.getPixel(w * (y + 1), h * (x + 1)), rand);
			}
		}
		this.view = view;
		setFloatValues(0f, 1.4f);
		setInterpolator(interpolator);
		setDuration(duration);
	}

	private Particle createParticle(int bmpColor, Random rand) {
		Particle particle = new Particle();
		particle.color = bmpColor;
		particle.size = sizeSmall;
		// About one particle in five may grow up to sizeLarge; the rest stay between sizeTiny and
		// sizeSmall.
		if (rand.nextFloat() < 0.2f) {
			particle.maxSize = sizeSmall + (sizeLarge - sizeSmall)
			        * rand.nextFloat();
		} else {
			particle.maxSize = sizeTiny + (sizeSmall - sizeTiny)
			        * rand.nextFloat();
		}

		// The same f sets both speeds. Below 0.2 a particle keeps its base speedY and full speedX;
		// otherwise speedY gains up to 20% and speedX is cut to 0.6 (f below 0.8) or 0.3.
		float f = rand.nextFloat();
		particle.speedY = bounds.height() * ((0.18f * rand.nextFloat()) + 0.2f);
		particle.speedY = f < 0.2f ? particle.speedY : particle.speedY
		        + (particle.speedY * 0.2f * rand.nextFloat());

		// Before scaling, speedX spans ±0.9 of the bounds height, so particles spread both left
		// and right.
		particle.speedX = bounds.height() * (rand.nextFloat() - 0.5f) * 1.8f;
		particle.speedX = f < 0.2f ? particle.speedX
		        : f < 0.8f ? particle.speedX * 0.6f : particle.speedX * 0.3f;

		particle.swing = 4 * particle.speedY / particle.speedX;
		particle.gravity = -particle.swing / particle.speedX;

		particle.baseX = bounds.centerX() + (spread * (rand.nextFloat() - 0.5f));
		particle.baseY = bounds.centerY() + (spread * (rand.nextFloat() - 0.5f));

		particle.x = particle.baseX;
		particle.y = particle.baseY;

		// Random start delays up to 0.14 and early ends up to 0.4 of the run stagger when
		// particles appear and vanish.
		particle.startFraction = rand.nextFloat() * 0.14f;
		particle.endFraction = rand.nextFloat() * 0.4f;

		particle.alpha = 1f;

		return particle;
	}

	@SuppressLint("NewApi")
	public boolean draw(Canvas canvas) {
		try {// isStarted() may be missing on some platform versions
			if (!isStarted()) {
				return false;
			}
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}
		for (int i = 0, n = particles.length; i < n; i++) {
			particles[i].advance((float) getAnimatedValue());

			if (particles[i].alpha > 0) {
				paint.setColor(particles[i].color);
				paint.setAntiAlias(true);
				// setAlpha must follow setColor, which resets alpha from the color; the result is
				// the pixel's alpha times the fade.
				paint.setAlpha((int) (Color.alpha(particles[i].color) * particles[i].alpha));

				if (i % shapeCount == 0) {
					canvas.drawCircle(particles[i].x, particles[i].y,
					        particles[i].size * 1, paint);

				} else if (i % shapeCount == 1) {
					drawStar(canvas, paint, particles[i].x, particles[i].y,
					        particles[i].size * 1);
				} else if (i % shapeCount == 2) {
					drawTriangle(canvas, particles[i].x, particles[i].y,
					        particles[i].size * 1, paint);
				}

			}
		}

		// Keeps the redraw loop going; once the animator is no longer started, draw returns false
		// so callers can stop.
		view.postInvalidateDelayed(20);
		return true;
	}

	@Override
	public void start() {
		super.start();
		// Invalidating the bounds gets the first frame drawn.
		view.invalidate(bounds);
	}

	/**
	 * Draws a filled five-point star centered at cx, cy with outer radius half_side and one point
	 * straight down, since y grows downward. The path alternates outer and inner points.
	 * outerPoints and innerPoints are scratch arrays overwritten on each call.
	 */
	private void drawStar(Canvas canvas, Paint paint, float cx, float cy,
	        float half_side) {
		float side_;
		outerPoints[0][0] = 0;
		outerPoints[0][1] = half_side;
		outerPoints[1][0] = half_side * cos18;
		outerPoints[1][1] = half_side * sin18;
		outerPoints[2][0] = half_side * sin36;
		outerPoints[2][1] = -half_side * cos36;
		outerPoints[3][0] = -outerPoints[2][0];
		outerPoints[3][1] = outerPoints[2][1];
		outerPoints[4][0] = -outerPoints[1][0];
		outerPoints[4][1] = outerPoints[1][1];
		// An inner radius of half_side·sin18/cos36, about 0.382·half_side, makes the edges
		// straight as in a regular pentagram; inner points are mirrored through the center, so
		// inner 3 lies between outer 0 and outer 1.
		side_ = half_side * sin18 / cos36;
		innerPoints[0][0] = 0;
		innerPoints[0][1] = -side_;
		innerPoints[1][0] = -side_ * cos18;
		innerPoints[1][1] = -side_ * sin18;
		innerPoints[2][0] = -side_ * sin36;
		innerPoints[2][1] = side_ * cos36;
		innerPoints[3][0] = -innerPoints[2][0];
		innerPoints[3][1] = innerPoints[2][1];
		innerPoints[4][0] = -innerPoints[1][0];
		innerPoints[4][1] = innerPoints[1][1];
		for (int i = 0; i < 5; ++i) {
			outerPoints[i][0] += cx;
			outerPoints[i][1] += cy;
			innerPoints[i][0] += cx;
			innerPoints[i][1] += cy;
		}
		paint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		path.moveTo(outerPoints[0][0], outerPoints[0][1]);
		path.lineTo(innerPoints[3][0], innerPoints[3][1]);
		path.lineTo(outerPoints[1][0], outerPoints[1][1]);
		path.lineTo(innerPoints[4][0], innerPoints[4][1]);
		path.lineTo(outerPoints[2][0], outerPoints[2][1]);
		path.lineTo(innerPoints[0][0], innerPoints[0][1]);
		path.lineTo(outerPoints[3][0], outerPoints[3][1]);
		path.lineTo(innerPoints[1][0], innerPoints[1][1]);
		path.lineTo(outerPoints[4][0], outerPoints[4][1]);
		path.lineTo(innerPoints[2][0], innerPoints[2][1]);
		path.close();
		canvas.drawPath(path, paint);
	}

	/**
	 * Draws a filled equilateral triangle inscribed in radius half_side with one vertex straight
	 * down, reusing the first three rows of outerPoints.
	 */
	private void drawTriangle(Canvas canvas, float cx, float cy,
	        float half_side, Paint paint) {
		outerPoints[0][0] = 0;
		outerPoints[0][1] = half_side;
		outerPoints[1][0] = half_side * cos30;
		outerPoints[1][1] = -half_side * sin30;
		outerPoints[2][0] = -outerPoints[1][0];
		outerPoints[2][1] = outerPoints[1][1];

		for (int i = 0; i < 3; ++i) {
			outerPoints[i][0] += cx;
			outerPoints[i][1] += cy;
		}
		paint.setStyle(Paint.Style.FILL);
		Path path = new Path();
		path.moveTo(outerPoints[0][0], outerPoints[0][1]);
		path.lineTo(outerPoints[1][0], outerPoints[1][1]);
		path.lineTo(outerPoints[2][0], outerPoints[2][1]);
		path.close();
		canvas.drawPath(path, paint);
	}

	private float toRadians(float degrees) {
		// Multiplies by about π/180, so 18 degrees gives about 0.314.
		return degrees * 0.017453289F;
	}
}
