/*
 * Wraps one View with single-value setters for its size, margins, position and layout bounds, each
 * writing the value and then asking for a new layout. Margin setters change one edge and keep the
 * other three as read from the current layout params. They act only when those params are
 * LinearLayout or RelativeLayout params and do nothing for any other type.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ViewWrapper {

	View view;

	private final String wrapperTag;

	public ViewWrapper(View view) {
		this.view = view;
		// Built from the wrapped view's runtime class, so wrapping a TextView gives
		// "TextView-ViewWrapper".
		wrapperTag = view.getClass().getSimpleName() + "-ViewWrapper";
	}

	public void setWidth(int width) {
		// Edits the existing layout params in place, so the view must already have params, as it
		// does once it is inflated into or added to a parent; requestLayout makes the new size
		// take effect.
		view.getLayoutParams().width = width;
		view.requestLayout();
	}

	public void setHeight(int height) {
		view.getLayoutParams().height = height;
		view.requestLayout();
	}

	public void setMarginTop(int top) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Params of any other type fall through both branches and leave the margins unchanged.
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) layoutParams;
			layout.setMargins(layout.leftMargin, top, layout.rightMargin, layout.bottomMargin);
			view.setLayoutParams(layout);
		} else if (layoutParams instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) layoutParams;
			layout.setMargins(layout.leftMargin, top, layout.rightMargin, layout.bottomMargin);
			view.setLayoutParams(layout);
		}

	}

	public void setMarginBottom(int bottom) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) layoutParams;
			layout.setMargins(layout.leftMargin, layout.topMargin,
					layout.rightMargin, bottom);
			view.setLayoutParams(layout);
		} else if (layoutParams instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) layoutParams;
			layout.setMargins(layout.leftMargin, layout.topMargin,
					layout.rightMargin, bottom);
			view.setLayoutParams(layout);
		}

	}

	public void setMarginLeft(int left) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) layoutParams;
			layout.setMargins(left, layout.topMargin, layout.rightMargin,
					layout.bottomMargin);
			view.setLayoutParams(layout);
		} else if (layoutParams instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) layoutParams;
			layout.setMargins(left, layout.topMargin, layout.rightMargin,
					layout.bottomMargin);
			view.setLayoutParams(layout);
		}

	}

	public void setX(final float x) {
		view.setX(x);
		view.requestLayout();
	}

	public void setXMustBePositive(final float v) {
		// Negative values are dropped and the view keeps its current X; zero is accepted.
		if (v < 0) {
			return;
		}
		setX(v);
	}

	public void setY(final float y) {
		view.setY(y);
		view.requestLayout();
	}

	public void setYMustBePositive(final float v) {
		if (v < 0) {
			return;
		}
		setY(v);
	}

	public void setLeft(final int v) {
		// Sets the bound directly; the next layout pass positions the view again from its parent
		// and can replace this value.
		view.setLeft(v);
		view.requestLayout();
	}

	public void setTop(final int v) {
		view.setTop(v);
		view.requestLayout();
	}

	public void setRight(final int v) {
		view.setRight(v);
		view.requestLayout();
	}

	public void setBottom(final int v) {
		view.setBottom(v);
		view.requestLayout();
	}

}
