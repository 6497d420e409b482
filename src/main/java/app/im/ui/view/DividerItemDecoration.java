/*
 * Draws a horizontal divider above every RecyclerView child except the one at adapter position 0.
 * getItemOffsets reserves dividerHeight pixels of top space for those children, and onDraw fills
 * exactly that gap with a rectangle in the configured color. The rectangle is inset horizontally
 * by the parent's padding plus marginLeft and marginRight. The constructors chain down to the
 * color-and-height one, which resolves the color resource into the shared Paint. DividerBuilder
 * collects the values into a DividerParams for the params constructor.
 */
package app.im.ui.view;

import app.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 用于给RecyclerView对应的直接Item加上分割线 使用时直接addItemDecoration()
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private Paint paint;
	private int dividerHeight;
	private Context context;

	/** 分割线的具体样式 */
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;

	/**
	 * 1.设置默认的间隔高 默认的颜色
	 * @param context context
	 */
	public DividerItemDecoration(Context context) {
		// Uses the default divider color resource and, through the two-argument constructor, the
		// default height.
		this(context, R.color.white_bg_divider_color);
	}

	/**
	 * 2.设置自定义的颜色 默认的高度
	 * @param context context
	 * @param color 颜色
	 */
	public DividerItemDecoration(Context context, int color) {
		// The height comes from a dimension resource already converted to whole pixels, so it can
		// be used directly as an offset.
		this(context, color, context.getResources()
				.getDimensionPixelSize(R.dimen.recyclerview_item_divier_height));
	}

	/**
	 * 3.样式设置
	 * @param context context
	 * @param params 樣式
	 */
	public DividerItemDecoration(Context context, DividerParams params) {
		// Chains first so the paint and height exist, then copies the margins; the other
		// constructors leave every margin at 0.
		this(context, params.color, params.height);
		this.marginLeft = params.marginLeft;
		this.marginRight = params.marginRight;
		this.marginTop = params.marginTop;
		this.marginBottom = params.marginBottom;
	}

	/**
	 * 自定义间隔高和颜色
	 * @param context context
	 * @param color 颜色
	 * @param height 间隔高
	 */
	public DividerItemDecoration(Context context, int color, int height) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		// Context.getColor exists only from API 23, so older versions fall back to
		// Resources.getColor; either way color must be a color resource id, not an ARGB value.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			paint.setColor(context.getColor(color));
		} else {
			paint.setColor(context.getResources().getColor(color));
		}

		dividerHeight = height;
	}

	/**
	 * 画item周围 相当于画分隔线**有分割线**
	 */
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

		super.onDraw(c, parent, state);
		// The child at adapter position 0 gets no line above it. Every other
		// child gets one drawn in the gap reserved by getItemOffsets.
		for (int i = 0, count = parent.getChildCount(); i < count; i++) {
			View child = parent.getChildAt(i);
			if (parent.getChildAdapterPosition(child) == 0) {
				continue;
			}

			// 分隔间距
			int diverTop = child.getTop() - dividerHeight;
			int diverBottom = child.getTop();

			// 设置样式
			c.drawRect(parent.getPaddingLeft() + marginLeft, diverTop,
					parent.getWidth() - parent.getPaddingRight() - marginRight, diverBottom, paint);
		}
	}

	/**
	 * 给除第一个以外的item设置顶部偏移量 作为item间隔
	 */
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		super.getItemOffsets(outRect, view, parent, state);
		// Only position 0 is excluded, so a child whose adapter position is unknown (-1) still
		// gets the top offset.
		if (parent.getChildAdapterPosition(view) != 0) {
			outRect.top = dividerHeight;
		}
	}

	/** ************************ 樣式設置's JavaBean ******************************** */
	public static final class DividerParams {
		private int color;
		private int height;

		private int marginLeft;
		private int marginRight;
		private int marginTop;
		private int marginBottom;

		private DividerParams() {
		}
	}

	/**
	 * Every field starts at 0, so color must be set to a valid color resource before the built
	 * params reach the constructor, which resolves it.
	 */
	public static final class DividerBuilder {

		private int color;
		private int height;

		private int marginLeft;
		private int marginRight;
		private int marginTop;
		private int marginBottom;

		private DividerBuilder() {
		}

		public static DividerBuilder newBuilder() {
			return new DividerBuilder();
		}

		/**
		 * 设置默认样式
		 */
		public static DividerBuilder defaultBuilder(Context context) {
			DividerBuilder dividerBuilder = new DividerBuilder();
			// The height of 1 is a raw pixel value, not dp, while both margins come from dimension
			// resources in pixels.
			dividerBuilder.setColor(R.color.recycler_view_divider_color)
					.setHeight(1)
					.setMarginLeft(context.getResources()
							.getDimensionPixelSize(R.dimen.label_item_ml))
					.setMarginRight(context.getResources()
							.getDimensionPixelSize(R.dimen.label_item_mr));
			return dividerBuilder;
		}

		public DividerBuilder setColor(int color) {
			this.color = color;
			return this;
		}

		public DividerBuilder setHeight(int height) {
			this.height = height;
			return this;
		}

		public DividerBuilder setMarginLeft(int marginLeft) {
			this.marginLeft = marginLeft;
			return this;
		}

		public DividerBuilder setMarginRight(int marginRight) {
			this.marginRight = marginRight;
			return this;
		}

		public DividerBuilder setMarginTop(int marginTop) {
			this.marginTop = marginTop;
			return this;
		}

		public DividerBuilder setMarginBottom(int marginBottom) {
			this.marginBottom = marginBottom;
			return this;
		}

		public DividerParams build() {
			DividerParams dividerParams = new DividerParams();
			dividerParams.color = color;
			dividerParams.height = height;

			dividerParams.marginLeft = marginLeft;
			dividerParams.marginTop = marginTop;
			dividerParams.marginRight = marginRight;
			dividerParams.marginBottom = marginBottom;
			return dividerParams;
		}
	}
}
