/*
 * Shows Directory entries as rows, each with the name, an icon and the count in parentheses. The
 * icon depends on the name: the localized default-category name gets miyun_default, the collection
 * name gets miyun_favourite, and any other name gets miyun_other. Every row shares the same click
 * and long-click listeners, and each row's Directory is stored as the tag of its title view.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Directory;
import app.chat.utils.DensityUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ClassifyAdapter extends BaseAdapter{

	private List<Directory> items = new ArrayList<Directory>();

	private LayoutInflater inflater;

	private View.OnClickListener clickListener;
	
	private View.OnLongClickListener longClickListener;
	
	private Context context;

	/**
	 * A single field that each getView call overwrites, so it only ever holds the holder of the
	 * last row bound.
	 */
	ClassifyViewHolder holder;

	public ClassifyAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Copies the entries into the adapter's own list but does not notify; the list refreshes only
	 * when notifyDataSetChanged is called.
	 */
	public void setData(ArrayList<Directory> data){
		items.clear();
		items.addAll(data);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public void setLongClickListener(View.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Directory directory = (Directory) getItem(position);

		if (convertView == null) {
			
			holder = new ClassifyViewHolder();

			// Passing the parent without attaching lets the parent's layout parameters apply to
			// the row root.
			convertView = inflater.inflate(R.layout.miyun_classify_item,
					parent, false);

			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.miyun_classify_item_view);

			holder.title = (TextView) convertView
					.findViewById(R.id.miyun_classify_item_title);

			holder.count = (TextView) convertView
					.findViewById(R.id.miyun_classify_item_count);

			convertView.setTag(holder);
		} else {
			holder = (ClassifyViewHolder) convertView.getTag();
		}

		// Listeners that reach the title view can read the row's Directory from this tag.
		holder.title.setTag(directory);
		
		Drawable drawable = context.getResources().getDrawable(R.drawable.miyun_default);
		if (context.getString(R.string.miyun_classify_default).equals(directory.getName()) || context.getString(R.string.miyun_classify_collection).equals(directory.getName())) {
			if (context.getString(R.string.miyun_classify_collection).equals(directory.getName())) {
				drawable = context.getResources().getDrawable(R.drawable.miyun_favourite);
			}
		}else{
			drawable = context.getResources().getDrawable(R.drawable.miyun_other);
		}
		// setCompoundDrawables draws nothing without bounds, so they are set here from the
		// intrinsic width and the minimum height.
		drawable.setBounds(0, 0,
				drawable.getIntrinsicWidth(),
				drawable.getMinimumHeight());
		holder.title.setCompoundDrawablePadding(DensityUtils.dip2px(9.0f));
		holder.title.setCompoundDrawables(drawable, null, null, null);

		holder.title.setText(directory.getName());
		holder.title.setSingleLine();
		// valueOf("END") resolves to TruncateAt.END, so long names end with an ellipsis on one
		// line.
		holder.title.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
		
		// A count of 5 shows as " (5)" beside the name.
		holder.count.setText(" (" + directory.getCount() + ")");

		// Listeners are rebound on every call, so recycled rows always carry the current ones.
		holder.layout.setOnClickListener(clickListener);
		holder.layout.setOnLongClickListener(longClickListener);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ClassifyViewHolder {
		LinearLayout layout;
		TextView title;
		TextView count;
	}
}
