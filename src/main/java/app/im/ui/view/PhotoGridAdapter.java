/*
 * Adapts a list of PhotoModel items to a three-column grid of square cells, where position 0 shows
 * a camera cell when its model has no original path and every other position shows a reusable
 * PhotoItemView. setItemWidth derives the square side from the grid width and spacing, and getView
 * applies it to newly made cells. Check changes, photo taps and camera taps go to the listeners
 * given to the public constructor.
 */
package app.im.ui.view;

import app.R;
import app.im.module.PhotoModel;
import app.chat.utils.StringUtils2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;

//图像网格适配器
public class PhotoGridAdapter extends BaseListAdapter<PhotoModel> {

	private AbsListView.LayoutParams layoutParams;
	private PhotoItemView.OnPhotoCheckedListener checkedListener;
	private PhotoItemView.OnItemClickListener itemClickListener;
	private View.OnClickListener cameraClickListener;

	private int itemWidth;

	private int columnCount;

	//列数 默认 3
	{
		// Runs inside the private constructor, before setItemWidth in the public one, so the width
		// math sees 3 columns.
		columnCount = 3;
	}

	private PhotoGridAdapter(Context context, ArrayList<PhotoModel> list) {
		super(context, list);
	}

	public PhotoGridAdapter(Context context, ArrayList<PhotoModel> list, int gridWidth,
			PhotoItemView.OnPhotoCheckedListener checkedListener, PhotoItemView.OnItemClickListener itemClickListener,
			View.OnClickListener cameraClickListener) {
		this(context, list);
		setItemWidth(gridWidth);
		this.checkedListener = checkedListener;
		this.itemClickListener = itemClickListener;
		this.cameraClickListener = cameraClickListener;
	}

	/**
	 *
	 * @param gridViewWidth 重新设置item宽度
	 *
	 */
	public void setItemWidth(int gridViewWidth) {
		// Example: a 1080 px grid with 10 px spacing gives (1080 - 10 * 2) / 3 = 353 px, integer
		// division dropping the remainder.
		itemWidth = (gridViewWidth - context.getResources().getDimensionPixelSize(R.dimen.sticky_item_horizontalSpacing)
				* (columnCount - 1))
				/ columnCount;
		// New params reach only cells created afterwards; recycled PhotoItemViews keep the params
		// they were built with.
		layoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//如果position = 0 并且Path为null 使用照相机图片
		if (position == 0 && StringUtils2.isNull(items.get(position).getOriginalPath())) {
			// A recycled PhotoItemView is not a TextView, so it is replaced here; a recycled
			// camera view keeps the size it got when inflated.
			if (convertView == null || !(convertView instanceof TextView)) {
				TextView camera = (TextView) LayoutInflater.from(context).inflate(R.layout.view_camera, null);
				convertView = camera;
				camera.setHeight(itemWidth);
				camera.setWidth(itemWidth);
			}
			convertView.setOnClickListener(this.cameraClickListener);
		} else {
			PhotoItemView wrapper = null;
			if (convertView != null && convertView instanceof PhotoItemView) {
				wrapper = (PhotoItemView) convertView;
			} else {
				wrapper = new PhotoItemView(context, checkedListener);
				wrapper.setLayoutParams(layoutParams);
				convertView = wrapper;
			}
			// The model must be set before setSelected, which does nothing while the cell has no
			// photo.
			wrapper.setImageDrawable(items.get(position));
			wrapper.setSelected(items.get(position).isChecked());
			wrapper.setOnClickListener(itemClickListener, position);
		}
		return convertView;
	}
}
