/*
 * Animates a set of sine waves shaped by a bell-like envelope. onDraw draws one frame and
 * schedules the next invalidate after frameDelay milliseconds, so the view redraws itself about
 * five times a second. drawFrame moves the phase by one radian per frame, counting up past
 * phaseLimit and back down to zero. drawWaves builds each curve point by point across the measured
 * width, and translateTK adds the phase-shifted companions. As a SurfaceHolder callback it can
 * also run a DrawThread that calls drawFrame on a locked surface canvas, sharing the same phase
 * and direction fields.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.AppLogger;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

public class SineWaveAnimView extends View implements SurfaceHolder.Callback {
	
	private String tag = "SineWaveAnimView";
	
	private Object lock = new Object();

    private int viewWidth = 600;
    private int viewHeight = 300;
	boolean forward = true;
    
	private Paint wavePaint;
	private Paint strokePaint;
	/**
	 * Added straight into the sine argument, so each unit is one radian of shift.
	 */
	double phase = 0;
	/**
	 * Milliseconds between frames, for both the onDraw loop and DrawThread.
	 */
	int frameDelay = 200;
	// 300π
	double phaseLimit = 942.4777960769379;
	private Context context;
	
	public SineWaveAnimView(Context context) {
		this(context, null);
	}
	
	public SineWaveAnimView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SineWaveAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		wavePaint = new Paint();
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		this.context = context;
		initPaint();
	}

	@TargetApi(Build.VERSION_CODES.N)
	public SineWaveAnimView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		wavePaint = new Paint();
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		this.context = context;
		initPaint();
	}
	
	//매 프레임마다 그려줄 그리기 도구들을 미리 받아 놓는다.
	private void initPaint() {
		
		strokePaint.setColor(context.getResources().getColor(R.color.bluegray));
		//여기서 시스템한테 레이어 타입을 Software 타입으로 바꾸라고 알려줍니다.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	//새로운 surface가 viewport로 들어오는 경우에 호출됩니다. 뷰 사용 준비.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {		
		// A new thread starts for each created surface; surfaceDestroyed only clears its flag.
		drawThread = new DrawThread(holder);
		drawThread.setRun(true);
		drawThread.start();
	}

	//surface가 viewport에서 사라지는 경우에 호출됩니다. 모든 동작 종료
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		drawThread.setRun(false);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	DrawThread drawThread ;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawFrame(canvas);

		// Queues the next frame, which keeps the animation going without an external timer.
		this.postDelayed(()->invalidate(), frameDelay);
	}
	
	private void drawFrame(Canvas canvas) {
		
		// Phase ping-pongs between 0 and 943, the first integer past phaseLimit, where the
		// direction flips.
		if(forward) {
			drawWaves(canvas, phase);
			phase++;
			if(phaseLimit <= phase) {
				forward = false;
			}
		} else {
			drawWaves(canvas, phase);
			phase--;
			if(phase <= 0) {
				forward = true;
			}
		}
	}
	
	private void drawWaves(Canvas c, double phase) {
		
		Path path = new Path();
		Path path1 = new Path();
		Path path2 = new Path();
		Path path3 = new Path();
		Path path4 = new Path();
		
		String log = "check diff";
		AppLogger.info(tag, log);
		wavePaint.setAntiAlias(true);
		wavePaint.setColor(context.getResources().getColor(R.color.main_green));
		wavePaint.setStrokeWidth(3);

        // Width sets how many points are added; at zero width each path holds only its starting
        // point.
        int width = getMeasuredWidth();
		int amplitudeH = 100;
        path.moveTo(0 , amplitudeH);
		path1.moveTo(0, amplitudeH);
		path2.moveTo(0, amplitudeH);
		path3.moveTo(0, amplitudeH);
		path4.moveTo(0, amplitudeH);

        int horizontalTransitPixel = 200; //가로 이동할 pixel 수. 키우면 오른쪽, 줄이면 왼쪽.
        int mag = 100; // y축 값의 pixel 크기 (진폭)
		int dx = 90; // x축 방향 배율
		double sharpness = 3.5;


        for(int x = 0; x < width; x++) {
			// rad is the offset from x = 200 in units of 90 px. The envelope peaks at rad 0 with
			// 100 × (3.5 / 4)^2.5 ≈ 71.6 px. By x = 560 (rad 4) it is about 0.002 px, so the wave
			// flattens away from its centre. At phase 0 the main curve at x = 200 is 71.6 ×
			// sin(−π/2) ≈ −71.6, drawn at y ≈ 28.4.
			double rad = (x - horizontalTransitPixel)/(double)dx;
			double ysq = mag*Math.pow(sharpness / (Math.pow(rad, 4) + 4), 2.5);
			//여기에 phase를 더해
			double rySin = 0.6f * Math.PI * rad;
			double y = ysq * (Math.sin( rySin - Math.PI / 2 + phase));
			// Points are shifted 100 px right and 100 px down, so the curve's rest line is y =
			// 100.
			path.lineTo(x+ amplitudeH,(float)(y + 100));

			translateTK(rad, x, sharpness, mag, rySin, phase, path1, path2, path3, path4);
		}
        wavePaint.setStyle(Paint.Style.STROKE);
		// path and path1 use wavePaint; path4 uses strokePaint, the blue-gray 3 px stroke set in
		// the constructor.
		c.drawPath(path, wavePaint);
		c.drawPath(path1, wavePaint);
		wavePaint.setColor(context.getResources().getColor(R.color.blue));
		c.drawPath(path4, strokePaint);
	}

	/**
	 * Companion curves share the main wave's envelope and frequency but take their own phase
	 * offsets: +π/2, −π/5 and +4π/5. path4 keeps the main offset but drops mag and scales by 20.
	 * That gives it a peak of about 14.3 px, a fifth of the others' 71.6 px.
	 */
	private void translateTK(double rad, int x, double sharpness, int mag, double rySin, double phase, Path path1, Path path2, Path path3, Path path4) {
		final float amplitudeH = 100.0f;
		double ysq1 = mag*Math.pow(sharpness / (Math.pow(rad, 4) + 4), 2.5);
		double rySin1 = 0.6f * Math.PI * rad;

		double ysq2 = mag*Math.pow(sharpness / (Math.pow(rad, 4) + 4), 2.5);
		double rySin2 = 0.6f * Math.PI * rad;

		double ysq3 = mag*Math.pow(sharpness / (Math.pow(rad, 4) + 4), 2.5);
		double rySin3 = 0.6f * Math.PI * rad;

		double ysq4 = Math.pow(sharpness / (Math.pow(rad, 4) + 4), 2.5);
		double rySin4 = 0.6f * Math.PI * rad;

		double y1 = ysq1 * (Math.sin( rySin1 + Math.PI / 2 + phase));
		double y2 = ysq2 * (Math.sin( rySin2 - Math.PI / 5 + phase));
		double y3 = ysq3 * (Math.sin( rySin3 + Math.PI * 4 / 5 + phase));
		path1.lineTo(x + amplitudeH, (float)(y1 + amplitudeH));
		path2.lineTo(x + amplitudeH,(float)(y2 + amplitudeH));
		path3.lineTo(x + amplitudeH,(float)(y3 + amplitudeH));
		path4.lineTo(x + amplitudeH,(float) (20 * ysq4 * (Math.sin( rySin4 - Math.PI / 2 + phase)) + amplitudeH));
	}

	//surface의 크기나 포맷이 바뀔 경우 호출.
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
	
	private class DrawThread extends Thread {
		
		/**
		 * Volatile so that setRun, called from another thread, is seen by the loop.
		 */
		private volatile boolean running = false;
		private SurfaceHolder holder;
		
		public DrawThread(SurfaceHolder holder) {
			super(tag);
			this.holder = holder;
		}
		
		@Override
		public void run() {
			Canvas canvas = null;
			while(true) {
				// The running check, canvas lock, draw and post happen under lock, while the sleep
				// is outside it. The loop exits at the first check after setRun(false).
				synchronized (lock) {
					if(!running) {
						break;
					}
					canvas = holder.lockCanvas();
					drawFrame(canvas);
					holder.unlockCanvasAndPost(canvas);
				}
				try {
					Thread.sleep(frameDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void setRun(boolean run) {
			this.running = run;
		}
	}
    
}
