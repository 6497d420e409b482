/*
 * Shows one selectable photo thumbnail with a check box. Check changes made by the user go to the
 * OnPhotoCheckedListener, grey out the image and store the state on the PhotoModel, while
 * setSelected changes the box without notifying the listener. The thumbnail loads after a short
 * random delay and is dropped if the view has been rebound to another photo by then. A tap
 * anywhere on the view reports the position last given to setOnClickListener.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.R;
import app.im.module.PhotoModel;

import java.util.Random;

/**
 * 手机图片选择界面的每一个View
 */
public class PhotoItemView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ImageView imageView;
	private CheckBox checkBox;
	private OnPhotoCheckedListener checkedListener;
	private PhotoModel photo;
	private OnItemClickListener itemClickListener;
	private int position;
	private boolean ignoreCheckEvents;

	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

	public interface OnPhotoCheckedListener {
		public void onCheckedChanged(PhotoModel photo, CompoundButton buttonView, boolean isChecked);
	}

	/**
	 * Reached only through the public constructor, so every instance inflates its layout.
	 */
	private PhotoItemView(Context context) {
		super(context);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param checkedListener
	 *            每个item被选中或取消选中的监听者
	 */
	public PhotoItemView(Context context, OnPhotoCheckedListener checkedListener) {
		this(context);

		LayoutInflater.from(context).inflate(R.layout.layout_photoitem, this, true);
		this.checkedListener = checkedListener;
		setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.iv_photo_lpsi);
		checkBox = (CheckBox) findViewById(R.id.cb_photo_lpsi);
		checkBox.setOnCheckedChangeListener(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// ignoreCheckEvents is true only during setSelected, so only user-made changes reach
		// checkedListener, which must then be non-null; the tint and the model update run in both
		// cases.
		if (!ignoreCheckEvents) {
			checkedListener.onCheckedChanged(photo, buttonView, isChecked);
		}
		if (isChecked) {
			buildImageDrawingCache();
			imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		} else {
			imageView.clearColorFilter();
		}
		photo.setChecked(isChecked);
	}

	/**
	 * 设置缩略图 使用了ImageLoader组件
	 * 
	 * @param photoModel
	 *            图片实体类
	 */
	public void setImageDrawable(final PhotoModel photoModel) {
		// The model is stored first so the delayed task can tell whether the view was rebound
		// meanwhile. The Handler uses the calling thread's looper, so this must run on a thread
		// that has one, and the delay is 0 to 9 ms.
		this.photo = photoModel;

		// 延迟加载

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Identity check: a recycled view bound to a new model before the delay ends skips
				// this stale load.
				if (photo != photoModel) {
					return;
				}
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
						"file://" + photoModel.getOriginalPath(), imageView);
			}
		}, new Random().nextInt(10));
	}

	private void buildImageDrawingCache() {
		imageView.setDrawingCacheEnabled(true);
		imageView.buildDrawingCache();
	}

	/**
	 * 选择该图片
	 * 
	 * @param isSelected
	 */
	@Override
	public void setSelected(boolean isSelected) {
		// Repurposes View.setSelected to drive the check box and never calls the superclass, so
		// the view's own selected state is untouched; a view with no photo yet ignores the call.
		if (this.photo == null) {
			return;
		}
		// The flag is cleared right after because setChecked calls onCheckedChanged synchronously
		// when the state changes.
		ignoreCheckEvents = true;
		checkBox.setChecked(isSelected);
		ignoreCheckEvents = false;
	}

	/**
	 * 单击监听
	 * 
	 * @param itemClickListener
	 * @param position
	 *            每一个的位子
	 */
	public void setOnClickListener(OnItemClickListener itemClickListener, int position) {
		// Stored for onClick, which this view registered for itself in its constructor.
		this.itemClickListener = itemClickListener;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener != null) {
			itemClickListener.onItemClick(position);
		}
	}
}
