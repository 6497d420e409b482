/*
 * Shows a frame image with a sweep image sliding back and forth across it until the user drags a
 * finger; after that, each drag segment scratches through the frame to show the base image
 * beneath, and each scratch fades back after a delay. Touch segments are drawn onto layerBitmap,
 * which onDraw XOR-composites over the frame inside a saved layer. Each segment is also put into
 * TimedCache, whose daemon thread passes it to addPath once due and posts message 1. The handler
 * then takes it with getNextPath, redraws it ten alpha units weaker and re-queues it until it is
 * cleared.
 */
package app.im.ui.view;

import app.chat.utils.CallbackItem;
import app.chat.utils.DelayedItem;
import app.chat.utils.DensityUtils;
import app.chat.utils.ScreenUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;


import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class DoodleView extends View {
	private Bitmap baseBitmap = null;
	private Bitmap frameBitmap = null;
	private int frameWidth;
	private int frameHeight;
	// Last touch point in layer coordinates, meaning the view position minus offsetX and offsetY.
	private PointF p = new PointF();
	// Set by computeOffsetX/computeOffsetY to center the frame; also the origin where the base,
	// frame and layer bitmaps are drawn.
	private int offsetX;
	private int offsetY;
	// Segments whose delay has run out, waiting for a fade step; guarded by lock and filled from
	// the cache daemon thread through addPath.
	private Queue<StrokePath> pathQueue = new LinkedList<StrokePath>();
	private Lock lock = new ReentrantLock();
	private Condition notEmpty = lock.newCondition();
	private Bitmap layerBitmap = null;
	private Paint strokePaint = null;
	private Paint eraserPaint = null;
	private Canvas layerCanvas = null;
	private RectF bounds;
	private TimedCache<String, StrokePath> pathCache;
	private Paint xorPaint;
	// True while the sweep animation runs; the first drag move clears it, which ends animThread's
	// loop and switches onDraw to reveal mode.
	private boolean running = true;
	private boolean movingRight = true;
	private int measuredWidth;
	private int measuredHeight;
	private boolean firstMeasure = true;
	// Cleared only by setNoShotEraserStop; when false, onDraw draws nothing and fade steps are
	// skipped.
	private boolean enabled = true;
	private Bitmap sweepBitmap;
	private Rect overlaySrcRect = new Rect();
	private Rect overlayDstRect = new Rect();
	private Rect sweepSrcRect = new Rect();
	private Rect sweepDstRect = new Rect();
	private int overlayHeight;
	private int overlayWidth;
	private Bitmap overlayBitmap;
	private int sweepHeight;
	private int sweepWidth;
	private int screenWidth;
	private int viewHeight;
	// Replaced in the constructor by 60, 40 or 30 dip, depending on the view height.
	private int strokeWidth = 150;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 1 is a fade step for the next due segment; arg1 2 is a plain redraw requested
			// by the sweep thread.
			switch (msg.arg1) {
			case 1:
				StrokePath nextPath = getNextPath();
				if (nextPath != null && enabled) {
					// Worked: a segment starts at 255 and loses 10 per step, going 255, 245 … 5;
					// at 5 the test 5 - 10 < 0 holds, so the segment is cleared from the layer and
					// not re-queued.
					if (nextPath.getAlpha() - 10 < 0) {
						eraserPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
						layerCanvas.drawPath(nextPath.getPath(), eraserPaint);
					} else {
						nextPath.setAlpha(nextPath.getAlpha() - 10);
						// Clearing first is what actually lowers the pixels, because redrawing at
						// a lower alpha over existing pixels would not. DST_OVER then paints only
						// where the layer is now empty, so overlapping strokes keep their own
						// pixels.
						eraserPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
						layerCanvas.drawPath(nextPath.getPath(), eraserPaint);
						eraserPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.DST_OVER));
						eraserPaint.setAlpha(nextPath.getAlpha());
						layerCanvas.drawPath(nextPath.getPath(), eraserPaint);
						// Re-queued with an 800-nanosecond delay, so the next step is due almost
						// at once and again travels through the daemon thread and message 1.
						pathCache.put("0", nextPath, 800, TimeUnit.NANOSECONDS);
					}
					postInvalidate();
				}
				break;
			case 2:
				postInvalidate();
				break;
			}
		}
	};
	// Moves the sweep image 5 px about every 20 ms between offsetX / 2 and measuredWidth -
	// offsetX, reversing at each end, and posts message 2 so the view redraws; loops until running
	// is false.
	private Thread animThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (running) {

				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (movingRight) {
					// Worked: with measuredWidth 1080 and offsetX 90, the limits are 990 on the
					// right and 45 on the left; a left of 988 fails 993 < 990, so it snaps to 990
					// and turns round.
					if (sweepDstRect.left + 5 < measuredWidth - offsetX) {
						sweepDstRect.left = sweepDstRect.left + 5;
						sweepDstRect.right = sweepDstRect.left + sweepWidth;
					} else {
						movingRight = false;
						sweepDstRect.left = measuredWidth - offsetX;
						sweepDstRect.right = sweepDstRect.left + sweepWidth;
					}
				} else {
					if (sweepDstRect.left - 5 > offsetX / 2) {
						sweepDstRect.left = sweepDstRect.left - 5;
						sweepDstRect.right = sweepDstRect.left + sweepWidth;
					} else {
						movingRight = true;
						sweepDstRect.left = offsetX / 2;
						sweepDstRect.right = sweepDstRect.left + sweepWidth;
					}
				}
				Message m = new Message();
				m.arg1 = 2;
				handler.sendMessage(m);
			}
		}
	});

	// One drawn segment and its current alpha, which is 255 when drawn and lowered by 10 per fade
	// step.
	private class StrokePath {
		int alpha;
		Path path;

		public StrokePath(int alpha, Path path) {
			this.alpha = alpha;
			this.path = path;
		}

		public int getAlpha() {
			return alpha;
		}

		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		public Path getPath() {
			return path;
		}

		public void setPath(Path path) {
			this.path = path;
		}
	}

	/**
	 * 简单的带有时间功能的缓存
	 */
	private class TimedCache<K, V> {
		/**
		 * DelayQueue.take hands out an item only once its delay has run out, which is what holds
		 * each segment back before it fades.
		 */
		private DelayQueue<DelayedItem> queue = new DelayQueue<DelayedItem>();
		private Thread thread;

		/**
		 * The daemon starts with the cache and drains it until setNoShotEraserStop interrupts it;
		 * as a daemon thread it does not keep the process alive.
		 */
		public TimedCache() {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					drainQueue();
				}
			};
			thread = new Thread(runnable);
			thread.setDaemon(true);
			thread.setName("Cache Daemon");
			thread.start();
		}

		private void drainQueue() {
			try {
				for (;;) {
					// Blocks until an item is due; an interrupt while waiting ends the loop.
					DelayedItem take = queue.take();
					if (take != null) {
						CallbackItem item = take.getItem();
						addPath((StrokePath) item.getPathValue());
						Message m = new Message();
						m.arg1 = 1;
						handler.sendMessage(m);
					}
				}
			} catch (InterruptedException e) {
				// interrupted: the daemon stops
			}
		}

		public void put(String k, StrokePath v, long expirationInNanos,
				TimeUnit timeUnit) {
			// The delay is converted to nanoseconds before wrapping, so the 2-second and
			// 800-nanosecond callers share one unit.
			long delay = TimeUnit.NANOSECONDS.convert(expirationInNanos,
					timeUnit);
			queue.put(new DelayedItem(new CallbackItem(k, v), delay));
		}
	}

	// All four bitmaps must be non-null because their sizes are read here; height is the view
	// height, used for vertical centering and stroke width.
	public DoodleView(Context context, Bitmap videoBitmap, Bitmap frameBitmap,
			Bitmap sweepBitmap, Bitmap overlayBitmap, int height) {
		super(context);
		this.frameBitmap = frameBitmap;
		this.baseBitmap = videoBitmap;
		this.sweepBitmap = sweepBitmap;
		this.overlayBitmap = overlayBitmap;
		bounds = new RectF(0, 0, videoBitmap.getWidth(),
				videoBitmap.getHeight());
		pathCache = new TimedCache<String, StrokePath>();
		this.frameHeight = frameBitmap.getHeight();
		this.frameWidth = frameBitmap.getWidth();
		this.sweepHeight = sweepBitmap.getHeight();
		this.sweepWidth = sweepBitmap.getWidth();
		this.overlayHeight = overlayBitmap.getHeight();
		this.overlayWidth = overlayBitmap.getWidth();
		this.screenWidth = ScreenUtils.screenWidth();
		this.viewHeight = height;
		if (height > 1000) {
			strokeWidth = DensityUtils.dip2px(60);
		} else if (height > 600) {
			strokeWidth = DensityUtils.dip2px(40);
		} else {
			strokeWidth = DensityUtils.dip2px(30);
		}
		// Order matters: the offsets need the frame size, screen width and height assigned above,
		// and initPaints must follow the strokeWidth choice because setupPaint reads it.
		computeOffsetY();
		computeOffsetX();
		initLayer();
		initPaints();
	}

	// Recycles every bitmap the view holds, including those passed to the constructor, so callers
	// must not draw them afterwards; with frameBitmap null, onDraw draws nothing.
	public void bitmapRecycle() {
		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
		if (layerBitmap != null) {
			layerBitmap.recycle();
			layerBitmap = null;
		}
		if (sweepBitmap != null) {
			sweepBitmap.recycle();
			sweepBitmap = null;
		}
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
	}

	// The sweep loop ends after its current pass, the cache thread stops, and onDraw and fade steps
	// then do nothing.
	public void setNoShotEraserStop() {
		this.enabled = false;
		this.running = false;
		pathCache.thread.interrupt();
	}

	private void computeOffsetX() {
		// Centers the frame horizontally; for example, a screen 1080 wide and a frame 900 wide
		// give 90.
		offsetX = (screenWidth - frameWidth) / 2;
	}

	private void computeOffsetY() {
		offsetY = (viewHeight - frameHeight) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (frameBitmap != null && enabled) {
			if (running) {
				canvas.drawBitmap(frameBitmap, offsetX, offsetY, null);
				canvas.drawBitmap(sweepBitmap, sweepSrcRect, sweepDstRect, null);
			} else {
				canvas.drawBitmap(baseBitmap, offsetX, offsetY, null);
				// Frame and layer are composited in an offscreen layer bounded by the base image.
				// XOR clears pixels where both the frame and a stroke are opaque, so after
				// restoring, the base image shows through the strokes.
				int i = canvas.saveLayer(offsetX, offsetY, offsetX
						+ baseBitmap.getWidth(),
						offsetY + baseBitmap.getHeight(), null,
						Canvas.ALL_SAVE_FLAG);
				canvas.drawBitmap(frameBitmap, offsetX, offsetY, null);
				canvas.drawBitmap(layerBitmap, offsetX, offsetY, xorPaint);
				canvas.restoreToCount(i);
			}
			// The overlay is drawn on top in both modes.
			canvas.drawBitmap(overlayBitmap, overlaySrcRect, overlayDstRect,
					null);

		}
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// A Thread can be started only once, so firstMeasure limits rect layout and the thread
		// start to the first measure.
		if (!animThread.isAlive() && firstMeasure) {
			firstMeasure = false;
			layoutSweepRects();
			layoutOverlayRects();
			animThread.start();

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The point is stored in layer coordinates because layerBitmap is drawn at offsetX,
			// offsetY.
			p.set(event.getX() - offsetX, event.getY() - offsetY);
			break;
		case MotionEvent.ACTION_MOVE:
			running = false;
			Path path = new Path();
			path.moveTo(p.x, p.y);
			path.lineTo(event.getX() - offsetX, event.getY() - offsetY);
			layerCanvas.drawPath(path, strokePaint);
			StrokePath strokePath = new StrokePath(255, path);
			// Each segment starts fading 2 seconds after it is drawn.
			pathCache.put("0", strokePath, 2, TimeUnit.SECONDS);
			p.set(event.getX() - offsetX, event.getY() - offsetY);
			invalidate();
			break;
		}
		// Returning true consumes ACTION_DOWN, which is what lets this view receive the following
		// ACTION_MOVE events.
		return true;
	}

	private void layoutOverlayRects() {
		// The overlay is scaled to a third of the screen width, keeping its aspect ratio. For
		// example, a 1080 screen and a 300x100 overlay give 100*1080/3/300 = 120 px tall from x
		// 360 to 720, with the bottom 20 px above the frame's bottom.
		overlayDstRect.left = screenWidth / 3;
		overlayDstRect.top = offsetY + frameHeight - overlayHeight * screenWidth
				/ 3 / overlayWidth - 20;
		overlayDstRect.right = screenWidth * 2 / 3;
		overlayDstRect.bottom = overlayDstRect.top + overlayHeight * screenWidth
				/ 3 / overlayWidth;

		overlaySrcRect.left = 0;
		overlaySrcRect.top = 0;
		overlaySrcRect.right = overlaySrcRect.left + overlayWidth;
		overlaySrcRect.bottom = overlaySrcRect.top + overlayHeight;

	}

	private void layoutSweepRects() {
		// The sweep starts at offsetX / 2, 3/8 of the way down the frame, at its own unscaled
		// size.
		sweepDstRect.left = offsetX / 2;
		sweepDstRect.top = offsetY + frameHeight * 3 / 8;
		sweepDstRect.right = sweepDstRect.left + sweepWidth;
		sweepDstRect.bottom = sweepDstRect.top + sweepHeight;

		sweepSrcRect.left = 0;
		sweepSrcRect.top = 0;
		sweepSrcRect.right = sweepSrcRect.left + sweepWidth;
		sweepSrcRect.bottom = sweepSrcRect.top + sweepHeight;
	}

	private void initLayer() {
		if (bounds != null) {
			// The layer matches the base image size, so its pixels line up with the base and frame
			// drawn at the same offset.
			int w = (int) bounds.width();
			int h = (int) bounds.height();
			if (layerBitmap == null) {
				layerBitmap = Bitmap.createBitmap(w, h,
						Bitmap.Config.ARGB_8888);
			}
		}

		if (layerBitmap != null) {
			layerCanvas = new Canvas(layerBitmap);
		}
		layerCanvas.drawColor(Color.TRANSPARENT);
	}

	private void initPaints() {
		eraserPaint = new Paint();
		eraserPaint = setupPaint(eraserPaint);

		strokePaint = new Paint();
		strokePaint = setupPaint(strokePaint);

		xorPaint = new Paint();
		xorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
	}

	private Paint setupPaint(Paint p) {
		if (p == null) {
			p = new Paint();
		}
		p.setAntiAlias(true);
		p.setDither(true);
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);

		p.setStrokeWidth(strokeWidth);
		return p;
	}

	// Waits on notEmpty while the queue is empty; an interrupt returns null, which the handler
	// skips.
	private StrokePath getNextPath() {
		lock.lock();
		try {
			while (pathQueue.isEmpty()) {
				notEmpty.await();
			}
			return pathQueue.poll();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		} finally {
			lock.unlock();
		}
	}

	// Called from the cache daemon; a null item is not queued, but waiters are still signalled.
	public void addPath(StrokePath item) {
		lock.lock();
		if (item != null) {
			pathQueue.add(item);
		}
		notEmpty.signal();
		lock.unlock();
	}
}
