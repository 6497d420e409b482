/*
 * Popup listing album folders, each row showing a folder name, its first image and an image count.
 * Tapping a row passes that folder to the listener registered through setOnImageDirSelected.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.PhoneNumberUtils;
import app.im.module.AlbumFolder;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * 切换图片目录的弹框
 */

public class ImageDirPopupWindow extends BasePopupWindow<AlbumFolder>
{

	/**
	 * 目录列表
	 */
	private ListView listView;

	/**
	 * 当目录点击时，回调的监听器
	 */
	private OnImageDirSelectedListener imageDirSelectedListener;

	public interface OnImageDirSelectedListener
	{
		void selected(AlbumFolder floder);
	}

	public ImageDirPopupWindow(int width, int height, List<AlbumFolder> datas, View convertView)
	{
		super(convertView, width, height, true, datas);
	}

	@Override
	protected void initArgs(Object... params)
	{
	}

	@Override
	public void initViews()
	{
		listView = (ListView) findViewById(R.id.id_list_dir);
		listView.setAdapter(new CommonAdapter<AlbumFolder>(context, items, R.layout.popupwindow_list_item)
		{
			@Override
			public void convert(ViewHolder helper, AlbumFolder item)
			{
				// Names that the phone-number check accepts are masked: the first third of the
				// length is kept, then four asterisks, then the last two characters. For example,
				// an 11-character name keeps 3 leading and 2 trailing characters.
				if(PhoneNumberUtils.isImagePhoneNumber(item.getName())) {
					int len = item.getName().length();
					int front = len / 3;
					String newName = item.getName().substring(0, front) + "****" + item.getName().substring(len - 2);
					helper.setText(R.id.id_dir_item_name, newName);
				} else {
					helper.setText(R.id.id_dir_item_name, item.getName());
				}
				helper.setImageByUrl(R.id.id_dir_item_image,item.getFirstImagePath());
				helper.setText(R.id.id_dir_item_count, ImageDirPopupWindow.this.context.getString(R.string.x_counts, item.getCount()));
			}
		});

	}

	@Override
	public void init()
	{

	}

	public void setOnImageDirSelected(OnImageDirSelectedListener listener)
	{
		this.imageDirSelectedListener = listener;
	}

	@Override
	public void initEvents()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (imageDirSelectedListener != null)
				{
					// The position indexes the same items list the adapter was built from. With no
					// listener set, a tap does nothing.
					imageDirSelectedListener.selected(items.get(position));
				}
			}
		});
	}

}
