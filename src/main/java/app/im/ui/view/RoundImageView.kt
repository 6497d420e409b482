/*
 * Draws its image clipped to a rounded rectangle, or to a rounded body with a small triangular
 * pointer on the left or right edge, as chosen by mCornerType. Every image setter turns the new
 * drawable into a bitmap and calls setup. setup builds a clamped BitmapShader and an inset drawing
 * rect, and updateShaderMatrix scales and centers the bitmap so it covers that rect. onDraw fills
 * the outline from getPath with that shader, while a Glide GifDrawable is drawn directly under a
 * path clip after its destination rect is set by reflection. The ready and setupPending flags hold
 * setup back until the constructor has read its attributes.
 */
package app.im.ui.view

import app.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable

class RoundImageView : AppCompatImageView {
    /**
     * Image area inside the border, recomputed by setup; onDraw copies it into a GIF's destination
     * rect.
     */
    val mDrawableRect = RectF()
    private val borderRect = RectF()
    private val shaderMatrix = Matrix()
    private val bitmapPaint = Paint()
    private val borderPaint = Paint()
    private var mBorderColor: Int = DEFAULT_BORDER_COLOR
    private var mBorderWidth: Int = DEFAULT_BORDER_WIDTH
    /**
     * A new color only triggers a repaint, because it changes the stroke paint and no geometry.
     */
    var borderColor: Int
        get() = mBorderColor
        set(value) {
            if (value == mBorderColor) return
            mBorderColor = value
            borderPaint.color = mBorderColor
            invalidate()
        }
    /**
     * A new width changes the inset of mDrawableRect and the shader offset, so the full setup runs
     * again.
     */
    var borderWidth: Int
        get() = mBorderWidth
        set(value) {
            if (value == mBorderWidth) return
            mBorderWidth = value
            setup(true)
        }

    private var bitmap: Bitmap? = null
    var mBitmapShader: BitmapShader? = null
    private var bitmapWidth: Int = 0
    private var bitmapHeight: Int = 0
    private var cornerRadius: Float = 0F
    private var borderRadius: Float = 0F
    /**
     * Stays false until the constructor has read its attributes; while it is false, setup only
     * records setupPending.
     */
    private var ready: Boolean = false
    private var setupPending: Boolean = false
    private var borderExist: Boolean = true
    /**
     * Selects the outline in getPath: CORNER_TYPE_LEFT and CORNER_TYPE_RIGHT add the pointer, and
     * any other value gives a plain rounded rectangle.
     */
    var mCornerType: Int = CORNER_TYPE_NONE
    val TAG = "RoundImageView"

    constructor(context: Context) : super(context) {
        ready = true
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        // Called on super because this class's setScaleType only validates and stores nothing.
        super.setScaleType(SCALE_TYPE)
        val array = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyle, 0)
        mBorderWidth = array.getDimensionPixelSize(
            R.styleable.RoundImageView_round_border_width,
            DEFAULT_BORDER_WIDTH
        )
        mBorderColor = array.getColor(
            R.styleable.RoundImageView_round_border_color,
            DEFAULT_BORDER_COLOR
        )
        borderExist = array.getBoolean(R.styleable.RoundImageView_round_border_exist, false)
        // The fallback of 10 is in pixels, not dp, because getDimensionPixelSize returns its
        // default value unchanged.
        cornerRadius = array.getDimensionPixelSize(R.styleable.RoundImageView_round_radius, 10).toFloat()
        mCornerType = array.getInt(R.styleable.RoundImageView_cornerType, CORNER_TYPE_NONE)
        array.recycle()
        // Setters called from the super constructor run before the attributes and field
        // initializers, which then clear what they stored, so the bitmap is taken again here.
        bitmap = drawableToBitmap(drawable)
        setupPending = bitmap != null
        ready = true
        if (setupPending) {
            setup(true)
            setupPending = false
        }
    }

    override fun getScaleType(): ImageView.ScaleType {
        return SCALE_TYPE
    }

    /**
     * Only FIT_XY is accepted, and then nothing happens; getScaleType reports FIT_XY whatever the
     * base class holds.
     */
    override fun setScaleType(scaleType: ImageView.ScaleType) {
        if (scaleType != SCALE_TYPE) {
            throw IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType))
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (null == drawable) {
            return
        }
        if (drawable is GifDrawable) {
            val declaredField = gifDrawableClz.getDeclaredField("destRect")
            declaredField.isAccessible = true
            val toSet = declaredField.get(drawable) as Rect
            // Kotlin's indexed-assignment operator maps this to Rect.set(left, top, right,
            // bottom), so the GIF frame is drawn into the inset rect, truncated to whole pixels.
            toSet[mDrawableRect.left.toInt(), mDrawableRect.top.toInt(), mDrawableRect.right.toInt()] =
                mDrawableRect.bottom.toInt()
            canvas.save()
            canvas.clipPath(getPath())
            drawable.draw(canvas)
            canvas.concat(shaderMatrix)
            canvas.restore()
        } else {
            // setup leaves the shader null when no bitmap could be made, so nothing is drawn.
            if (mBitmapShader == null) {
                return
            }
            // The shared paint is reconfigured on each draw so the shader fills the outline with
            // no blend mode.
            mPaint.isAntiAlias = true
            mPaint.style = Paint.Style.FILL
            mPaint.shader = mBitmapShader
            mPaint.setXfermode(null)
            canvas.drawPath(getPath(), mPaint)
        }
    }

    var mPaint = Paint()

    fun dip2px(dipValue: Float): Int {
        // Rounds half up: 7dp at density 1.5 is 10.5, plus 0.5 gives 11.
        val scale = resources.displayMetrics.density
        return (dipValue * scale + 0.5f).toInt()
    }

    private val path = Path()
    private val rectF = RectF()

    /**
     * All three are fixed at construction from the screen density. getPath uses cornerFromTop as
     * the pointer's horizontal depth, cornerHeight as where it starts vertically and cornerWidth
     * as its vertical span.
     */
    private var cornerWidth = dip2px(7F) // 箭头底边的长度
    private var cornerFromTop = dip2px(6F) // 箭头突出的宽度
    private var cornerHeight = dip2px(10F) // 箭头离顶部的距离

    /**
     * Rebuilds the shared path on each call from the measured size and cornerRadius, so a caller
     * must use the result before the next call.
     */
    fun getPath(): Path {
        path.reset()
        path.moveTo(cornerRadius, 0F)
        // The outline spans the measured size rather than the inset mDrawableRect used to place
        // the shader.
        var w = measuredWidth
        val h = measuredHeight
        when (mCornerType) {
            // The body is shifted right by cornerFromTop. The contour runs counterclockwise from
            // the top-left arc down the left edge, out to the tip at x = 0, back in, and then
            // around the other three corners.
            CORNER_TYPE_LEFT -> {
                val left = cornerFromTop
                path.run {
                    rectF.set((left + 0).toFloat(), 0F, (left + cornerRadius * 2), cornerRadius * 2)
                    arcTo(rectF, -90f, -90f)
                    lineTo(left + 0f, cornerHeight - cornerRadius) // 左侧竖直线
                    // The tip sits halfway along the pointer's span: with cornerHeight 20 and
                    // cornerWidth 14 it lies at y = 27.
                    lineTo(0f, (cornerHeight + cornerWidth / 2).toFloat())
                    lineTo(left + 0f, (cornerHeight + cornerWidth).toFloat())
                    lineTo(left + 0f, h - cornerRadius) // 左侧竖直线
                    rectF.set(
                        left + 0f,
                        h - cornerRadius * 2,
                        (left + cornerRadius * 2),
                        h.toFloat()
                    )
                    arcTo(rectF, 180f, -90f)
                    lineTo(w - cornerRadius, h.toFloat())
                    rectF.set(
                        w - cornerRadius * 2f,
                        h - cornerRadius * 2f,
                        w.toFloat(),
                        h.toFloat()
                    )
                    arcTo(rectF, 90f, -90f)
                    lineTo(w.toFloat(), h - cornerRadius)
                    rectF.set(w - cornerRadius * 2, 0F, w.toFloat(), cornerRadius * 2)
                    arcTo(rectF, 0f, -90f)
                    lineTo(left + cornerRadius, 0f)
                    close()
                }
            }
            CORNER_TYPE_RIGHT -> {
                // Keeps 18 pixels free on the right for the pointer: on a 200-pixel view the body
                // ends at x = 182 and the tip lies at 182 + cornerFromTop.
                w -= 18
                path.run {
                    rectF.set(0F, 0F, cornerRadius * 2, cornerRadius * 2)
                    arcTo(rectF, -90f, -90f)
                    lineTo(0f, h - cornerRadius) // 左侧竖直线
                    rectF.set(
                        0f,
                        h - cornerRadius * 2,
                        cornerRadius * 2,
                        h.toFloat()
                    )
                    arcTo(rectF, 180f, -90f)
                    lineTo(w - cornerRadius, h.toFloat())
                    rectF.set(
                        w - cornerRadius * 2f,
                        h - cornerRadius * 2f,
                        w.toFloat(),
                        h.toFloat()
                    )
                    arcTo(rectF, 90f, -90f)
                    lineTo(w.toFloat(), (cornerHeight + cornerWidth).toFloat())
                    // The pointer tip mirrors the left case and is reached while the contour
                    // climbs the right edge.
                    lineTo((cornerFromTop + w).toFloat(), (cornerHeight + cornerWidth / 2).toFloat())
                    lineTo(w.toFloat(), cornerHeight + 0f)
                    lineTo(w.toFloat(), cornerHeight - cornerRadius)
                    rectF.set(w - cornerRadius * 2, 0F, w.toFloat(), cornerRadius * 2)
                    arcTo(rectF, 0f, -90f)
                    lineTo(cornerRadius, 0f)
                    close()
                }
            }
            else -> {
                path.run {
                    rectF.set(0F, 0F, w.toFloat(), h.toFloat())
                    addRoundRect(
                        rectF,
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CW
                    )
                }
            }
        }
        return path
    }

    /**
     * Runs setup again because the inset rect and shader scale depend on the laid-out size, which
     * is zero before the first layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setup(true)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        bitmap = bm
        setup(true)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        bitmap = drawableToBitmap(drawable)
        setup(true)
    }

    /**
     * Only the id is passed here, so the drawable the base class resolved is read back and
     * converted.
     */
    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        bitmap = drawableToBitmap(drawable)
        setup(true)
    }

    /**
     * A BitmapDrawable's own bitmap is reused, and a ColorDrawable becomes one pixel that CLAMP
     * stretches over the whole area. Any other drawable is drawn once at its intrinsic size, so an
     * animated drawable yields a single frame.
     */
    private fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        } else if (drawable is BitmapDrawable) {
            return drawable.getBitmap()
        }

        try {
            var bitmap: Bitmap?

            if (drawable is ColorDrawable) {
                bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG)
            } else {
                // A drawable without an intrinsic size reports -1, which makes createBitmap throw
                // IllegalArgumentException and this method return null.
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, BITMAP_CONFIG)
            }

            val canvas = Canvas(bitmap!!)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } catch (e: OutOfMemoryError) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
    }

    /**
     * need = true 时调用 invalidate() 重绘。
     */
    private fun setup(need: Boolean) {
        // Before the constructor marks the view ready, a call is only recorded here.
        if (!ready) {
            setupPending = true
            return
        }
        // Without a bitmap, the old shader is dropped and a redraw is requested.
        if (bitmap == null) {
            mBitmapShader = null
            invalidate()
            return
        }
        // CLAMP repeats the edge pixels wherever the outline reaches past the scaled bitmap.
        mBitmapShader = BitmapShader(bitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        bitmapPaint.setAntiAlias(true)
        bitmapPaint.setShader(mBitmapShader)

        borderPaint.style = Paint.Style.STROKE
        borderPaint.setAntiAlias(true)
        borderPaint.color = borderColor
        borderPaint.strokeWidth = borderWidth.toFloat()

        bitmapHeight = bitmap!!.height
        bitmapWidth = bitmap!!.width

        borderRect.set(0F, 0F, getWidth().toFloat(), getHeight().toFloat())
        // Half the smaller inner side: a 200 by 100 view with no border gives 50.
        borderRadius =
            Math.min((borderRect.height() - borderWidth) / 2, (borderRect.width() - borderWidth) / 2)

        // Inset by borderWidth on every side: a 200 by 100 view with a 4-pixel border gives (4, 4,
        // 196, 96).
        mDrawableRect.set(
            borderWidth.toFloat(), borderWidth.toFloat(), borderRect.width() - borderWidth,
            borderRect.height() - borderWidth
        )


        // Must follow the updates to the rect and bitmap size above, because it reads them.
        updateShaderMatrix()
        if (need)
            invalidate()
    }

    /**
     * Center-crop: the scale is the larger of the two fit ratios so the bitmap covers
     * mDrawableRect, and the overflow is split evenly on both sides.
     */
    private fun updateShaderMatrix() {
        var scale: Float
        var dx = 0f
        var dy = 0f

        shaderMatrix.set(null)

        // The cross-multiplied aspect comparison avoids division. For a 400 by 400 bitmap in a 200
        // by 100 rect, 40000 is not above 80000, so scale is 0.5 and dy is (100 - 200) * 0.5 =
        // -50.
        if (bitmapWidth * mDrawableRect.height() > mDrawableRect.width() * bitmapHeight) {
            scale = mDrawableRect.height() / bitmapHeight.toFloat()
            dx = (mDrawableRect.width() - bitmapWidth * scale) * 0.5f
        } else {
            scale = mDrawableRect.width() / bitmapWidth.toFloat()
            dy = (mDrawableRect.height() - bitmapHeight * scale) * 0.5f
        }

        shaderMatrix.setScale(scale, scale)
        // Offsets are rounded to whole pixels before the border is added; toInt truncates toward
        // zero, so -50 + 0.5 becomes -49.
        shaderMatrix.postTranslate(
            (dx + 0.5f).toInt() + borderWidth.toFloat(),
            (dy + 0.5f).toInt() + borderWidth.toFloat()
        )
        // Reached only from setup, after it has created the shader.
        mBitmapShader!!.setLocalMatrix(shaderMatrix)

    }

    companion object {
        /**
         * The CORNER_TYPE values match the cornerType attribute read in the constructor and can be
         * assigned to mCornerType directly.
         */
        private val SCALE_TYPE = ImageView.ScaleType.FIT_XY
        private val BITMAP_CONFIG = Bitmap.Config.ARGB_8888
        private const val COLORDRAWABLE_DIMENSION = 1

        private const val DEFAULT_BORDER_WIDTH = 0
        private const val DEFAULT_BORDER_COLOR = Color.BLACK

        const val CORNER_TYPE_NONE = 1
        const val CORNER_TYPE_LEFT = 2
        const val CORNER_TYPE_RIGHT = 3
    }

    /**
     * Resolved by name when each instance is built, so constructing the view requires these Glide
     * classes and members to be present.
     */
    private val gifStateClz = Class.forName("com.bumptech.glide.load.resource.gif.GifDrawable\$GifState")
    private val gifDrawableClz = Class.forName("com.bumptech.glide.load.resource.gif.GifDrawable")
    private val frameLoaderField = gifStateClz.getDeclaredField("frameLoader")
    private val currentBitmapMethod = Class.forName("com.bumptech.glide.load.resource.gif.GifFrameLoader")
        .getDeclaredMethod("getCurrentFrame")

    /**
     * Opens the private frame loader field and frame getter to reflective access.
     */
    init {
        frameLoaderField.isAccessible = true
        currentBitmapMethod.isAccessible = true
    }
}
