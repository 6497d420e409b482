/*
 * Plays a list of bitmaps as frames on a SurfaceView, with a thumbnail drawn over them near the
 * bottom, and lets the user drag to pan and pinch to zoom. srcRect is the part of the bitmap shown
 * and dstRect is where it lands on the view. computeRects derives both from the sizes, scale and
 * centerX/centerY, and clampRect then shifts srcRect back inside the bitmap. surfaceCreated starts
 * a thread that cycles frames through getNextBitmap and drawLoop, and surfaceDestroyed stops it
 * and waits for it. Touch handlers run on the UI thread and change the same rects and centre that
 * the draw thread reads.
 */
package app.im.ui.view;

import app.chat.utils.ScreenUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class BitmapAnimView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private int viewHeight; // 视图高度
    private int viewWidth; // 视图宽度

    private int bitmapHeight; // 图片实际高度
    private int bitmapWidth; // 图片实际宽度

    private int centerX; // 图片被显示的区域的中心X坐标
    private int centerY; // 图片被显示的区域的中心Y坐标
    //
    private int touchMode = 0; // 触控模式0没有，1单点，2多点
    private float maxScale = 4; // 最大放大倍数，大于此倍数会锯齿，由图片大小和视图大小决定
    private float scale = 1; // 当前放大倍数
    private Rect srcRect = new Rect(); // 图片上要显示的区域
    private Rect dstRect = new Rect(); // 图片要显示的位置
    /**
     * thumbSrcRect always covers the whole thumbnail (set in resetScale); thumbDstRect is computed
     * in computeRects.
     */
    private Rect  thumbSrcRect = new Rect();
    private Rect thumbDstRect = new Rect();
    private PointF lastPoint = new PointF(); // 移动过程的上一个坐标点
    private float lastDistance = 0; // 移动过程的上两个手指的距离
    private Bitmap currentBitmap;
    private Bitmap thumbnail;
    private List<Bitmap> bitmaps;

    /**
     * Volatile so that clearing it on the UI thread in surfaceDestroyed is seen by the draw loop.
     */
    private volatile boolean running = true; // 线程运行标记

    private Thread drawThread;

    private int index = 0;// 记录当前图片索引

    private SurfaceHolder holder = this.getHolder();

    private boolean firstLayout;// 记录视图第一次显示
    private boolean autoFit; // 是否根据使用者设置调整图片大小到窗口大小

    // 构造函数
    public BitmapAnimView(Context context, List<Bitmap> bitmaps, boolean autoFit, Bitmap thumbnail) {
        // bitmaps must hold at least one entry and thumbnail must not be null, because resetScale
        // reads the thumbnail's size. Here the view sizes are still 0, so the rects are
        // provisional until surfaceChanged recomputes them.
        super(context);
        holder.addCallback(this);
        this.bitmaps = bitmaps;
        this.thumbnail = thumbnail;
        
        this.autoFit = autoFit;
        this.firstLayout = true;

        // 设置当前图片
        setBitmap(bitmaps.get(0));
    }

    // 刷新surface大小时调用
    public void surfaceChanged(SurfaceHolder mholder, int format, int width, int height) {
    	dstRect.set(0, 0, width, height);
        this.viewHeight = height;
        this.viewWidth = width;

        // 根据用户的设置，进行图片自适应大小，否则重设缩放
        if (autoFit && firstLayout) {
            resetScale();
            fitToScreen();
            firstLayout = false; // 只自适应一次
        } else {
            resetScale();
        }

        if(currentBitmap!= null){
            drawBitmap();
        }
    }

    // 创建surface时调用
    public void surfaceCreated(SurfaceHolder mholder) {
        // Set back to true because surfaceDestroyed cleared it, and a new thread is made each time
        // since a finished Thread cannot be restarted.
        running = true;
        drawThread = new Thread(this);
        drawThread.start();
    }

    // surface销毁时调用
    public void surfaceDestroyed(SurfaceHolder mholder) {
        running = false;
        try {
            // Blocks until the loop, including its final drawLoop, has finished, so no canvas is
            // locked after this callback returns.
            drawThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status that join's exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run()
    {
        // There is no frame timing: frames advance as fast as drawing allows, with only a 1 ms
        // sleep between them.
        while (running)
        {
            // 每次循环休眠1ms，让出线程资源给其他Java代码
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            try {
                // Once bitmapRecycle has set bitmaps to null this throws, and the thread returns
                // without a final draw.
                currentBitmap = getNextBitmap();
            } catch (Exception e1) {
                return;
            }
            drawLoop();
        }
        // After running is cleared, one more pass runs; because isRun is now false it clears the
        // surface and draws only the thumbnail.
        drawLoop();
    }

    public void bitmapRecycle() {
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.size(); i++) {
                if (bitmaps.get(i) != null) {
                    bitmaps.get(i).recycle();
                }
            }
            bitmaps = null;
        }
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }

    // 重置图片原始大小，重设图片最大允许放大倍数
    private void resetScale() {
        // 图片最大允许放大倍数，不小于1，按图片与视图的宽高比中较小的计算
        maxScale = Math.max(1.0f, Math.min(bitmapHeight * 1.0f / viewHeight, bitmapWidth * 1.0f / viewWidth) * 4);// 此公式是保证锯齿不太明显
        // With the formula above, a 800x1200 bitmap in a 400x600 view gives min(2, 2) * 4 = 8, and
        // a 200x300 bitmap gives 2.
        scale = 1; // 设置当前放大倍数为1
        this.centerX = bitmapWidth / 2;
        this.centerY = bitmapHeight / 2;
        thumbSrcRect.set(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
        computeRects(); // 重设当前视图范围
    }

    // 规范修正srcRect，保证srcRect不出界
    private void clampRect() {

        int width = srcRect.right - srcRect.left;
        int height = srcRect.bottom - srcRect.top;
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        // The width and height are kept and only the position moves. With a bitmap 1000 wide, a
        // src width of 400 and centerX 100, the left edge would be at -100, so centerX becomes 200
        // and srcRect spans 0 to 400.
        if ((centerX - halfWidth) < 0) {
            centerX = halfWidth;
            srcRect.left = 0;
            srcRect.right = width;
        } else if ((centerX + halfWidth) >= bitmapWidth) {
            centerX = bitmapWidth - halfWidth;
            srcRect.right = bitmapWidth;
            srcRect.left = srcRect.right - width;
        } else {
            srcRect.left = centerX - halfWidth;
            srcRect.right = srcRect.left + width;
        }

        if ((centerY - halfHeight) < 0) {
            centerY = halfHeight;
            srcRect.top = 0;
            srcRect.bottom = height;
        } else if ((centerY + halfHeight) >= bitmapHeight) {
            centerY = bitmapHeight - halfHeight;
            srcRect.bottom = bitmapHeight;
            srcRect.top = srcRect.bottom - height;
        } else {
            srcRect.top = centerY - halfHeight;
            srcRect.bottom = srcRect.top + height;
        }
    }

    private void computeRects() {
        // The first step fits the whole bitmap inside the view with its aspect ratio kept. A
        // 1000x1000 bitmap in a 1080x1920 view takes the else branch and gives a dst of 1080x1080.
        float bmpRatio = bitmapWidth * 1.0f / bitmapHeight;
        int dstWidth = 0, dstHeight = 0;
        // 首先按原图等比例缩放到最大为View大小显示在View上
        if (bmpRatio < viewWidth * 1.0f / viewHeight) {
            dstHeight = viewHeight;
            dstWidth = (int) (dstHeight * bmpRatio);
        } else {
            dstWidth = viewWidth;
            dstHeight = (int) (dstWidth / bmpRatio);
        }

        // 对图片按照放大倍数进行再放大，并限制在视图大小之内
        if (scale > 1.0f) {
            // Zoom grows dst until it fills the view. In the example above, scale 2 gives
            // min(1080, 2160) x min(1920, 2160) = 1080x1920.
            dstWidth = Math.min(viewWidth, (int) (dstWidth * scale));
            dstHeight = Math.min(viewHeight, (int) (dstHeight * scale));
        } else {
            // Any scale below 1 is forced back to 1, so the image never shrinks below the fitted
            // size.
            scale = 1.0f;
        }

        // 图片最终显示在屏幕中央，在坐标系中(0,0)到(viewWidth,viewHeight)中的位置
        dstRect.left = (viewWidth - dstWidth) / 2;
        dstRect.top = (viewHeight - dstHeight) / 2;
        dstRect.right = dstRect.left + dstWidth;
        dstRect.bottom = dstRect.top + dstHeight;

        // 根据图片最终显示大小计算图片原始区域的大小，放大倍数越大，原始区域越小
        int srcWidth = 0, srcHeight = 0;
        // Continuing the example, dstRatio 0.5625 is not above bmpRatio 1, so srcWidth = 1000 / 2
        // = 500 and srcHeight = 500 / 0.5625 = 888. src keeps dst's shape and shrinks as the scale
        // rises.
        float dstRatio = dstWidth * 1.0f / dstHeight;
        if (dstRatio > bmpRatio) {
            srcHeight = (int) (bitmapHeight / scale);
            srcWidth = (int) (srcHeight * dstRatio);
        } else {
            srcWidth = (int) (bitmapWidth / scale);
            srcHeight = (int) (srcWidth / dstRatio);
        }
        
        // 根据centerX和centerY设置src的矩形框，src的宽高一定等比例于dst的宽高
        srcRect.left = centerX - srcWidth / 2;
        // srcRect is not clamped here and may extend past the bitmap; onZoom and fitToScreen call
        // clampRect afterwards.
        srcRect.top = centerY - srcHeight / 2;
        srcRect.right = srcRect.left + srcWidth;
        srcRect.bottom = srcRect.top + srcHeight;
        
        // 缩略图显示在视图中间三分之一宽度，靠近图片底部
        thumbDstRect.left = viewWidth / 3;
        // The thumbnail is scaled to a third of the view width, and its bottom sits 20 px above
        // the image's bottom. For a 900-wide view and a 300x100 thumbnail, the height is
        // 100*900/3/300 = 100, so top = dstRect.bottom - 120.
        thumbDstRect.top = dstRect.bottom - (thumbnail.getHeight() * viewWidth / 3) / thumbnail.getWidth() - 20;
        thumbDstRect.right = thumbDstRect.left * 2;
        thumbDstRect.bottom = thumbDstRect.top + (thumbnail.getHeight() * viewWidth / 3) / thumbnail.getWidth();
    }

    // 设置当前View的图片
    private void setBitmap(final Bitmap bitmap) {
        // A null bitmap is ignored and leaves the current state unchanged.
        if (bitmap == null) {
            return;
        }
        // 设置图片
        this.currentBitmap = bitmap;
        // 如果图片大小改变需要重设
        if (this.bitmapHeight != this.currentBitmap.getHeight() || this.bitmapWidth != this.currentBitmap.getWidth()) {
            // The zoom is reset only when the size differs, so a bitmap of the same size keeps the
            // current pan and zoom.
            this.bitmapHeight = this.currentBitmap.getHeight();
            this.bitmapWidth = this.currentBitmap.getWidth();
            resetScale();
        }
        // 绘图
        drawBitmap();
    }

    // 画图
    private void drawBitmap() {
        // lockCanvas returns null while the surface does not exist, and in that case nothing is
        // drawn.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null && currentBitmap != null) 
        {
        	canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(currentBitmap, srcRect, dstRect, null);
			getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Returns the frame at the current index and then advances, wrapping around: with 3 frames the
     * calls return 0, 1, 2, 0 and so on.
     */
    private Bitmap getNextBitmap() {
        int currIndex = index;
        if (index + 1 < bitmaps.size()) {
            index++;
        } else {
            index = 0;
        }
        return bitmaps.get(currIndex);
    }

    // 移动
    private void onDrag(MotionEvent event) {
        PointF currentPoint = new PointF();
        currentPoint.set(event.getX(), event.getY());

        float changeX = currentPoint.x - lastPoint.x;
        float changeY = currentPoint.y - lastPoint.y;

        lastPoint = currentPoint;
        // The finger's view-pixel movement is subtracted from the centre in bitmap pixels,
        // whatever the scale. The compound assignment truncates the float back to int.
        this.centerX -= changeX;
        this.centerY -= changeY;
        clampRect();
    }

    // 缩放
    private void onZoom(MotionEvent event) {
        float nowDistance = spacing(event);
        // The scale changes by the ratio of finger spacings: moving from 200 to 300 gives k = 1.5,
        // so scale 1.2 becomes 1.8, capped at maxScale.
        float k = nowDistance / lastDistance;
        lastDistance = nowDistance;
        scale *= k;
        scale = Math.max(1.0f, Math.min(scale, this.maxScale));
        // computeRects must run first so that clampRect works with the new srcRect size.
        computeRects();
        clampRect();
    }

    // 适应屏幕，只根据图片高度，以图片高度为基准自适应屏幕，图片左右可能被切
    private void fitToScreen() {
        // The scale is set from the ratio of bitmap height to screen height, so a 2400-high bitmap
        // on a 1200-high screen gives k = 2, within the range 1 to maxScale.
        float k = bitmapHeight * 1.0f / ScreenUtils.screenHeight();
        scale *= k;
        scale = Math.max(1.0f, Math.min(scale, this.maxScale));
        computeRects();
        centerY = viewHeight / 2;
        clampRect();
    }

    // 监听触控事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask strips the pointer index, so second-finger events match ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                float mDistance = spacing(event);
                // A pinch starts only when the two fingers are more than 10 px apart.
                if (mDistance > 10f) {
                    touchMode = 2;
                    lastDistance = mDistance;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag needs at least 10 px on one axis from lastPoint. Since lastPoint moves
                // only in onDrag, small moves add up until they cross that threshold.
                if (touchMode == 1 && (Math.abs(event.getX() - lastPoint.x) >= 10 || Math.abs(event.getY() - lastPoint.y) >= 10)) {
                    onDrag(event);
                } else if (touchMode != 1) {
                    // With one pointer left, spacing cannot read a second pointer, so the move is
                    // consumed without zooming.
                    if (event.getPointerCount() == 1) {
                        return true;
                    }
                    onZoom(event);
                }
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    // 获得两个手指的距离
    private float spacing(MotionEvent event) {
        // Needs two pointers, at indexes 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

  

    /**
     * 绘制gif的一帧
     */
    private void drawLoop()
    {
    	Canvas canvas = holder.lockCanvas();
    	if(holder == null || canvas == null) return;
        try
        {
            // Each pass clears the surface to transparent first, so the previous frame does not
            // show through.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (this.isRun() == true)
            {
                canvas.drawBitmap(currentBitmap, srcRect, dstRect, null);
            }
            canvas.drawBitmap(thumbnail, thumbSrcRect, thumbDstRect, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
				// Unlocking in finally posts the canvas even when drawing threw, so the surface is
				// not left locked.
				holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * 判定此线程是否运行
     */
    public boolean isRun()
    {
        return running;
    }

    /**
     * 设置此线程是否运行
     */
    public void setRun(boolean run)
    {
        // Clearing this ends the loop after its current pass, but surfaceCreated sets it true
        // again.
        this.running = run;
    }

}
