/*
 * Lists apps that can open a file, each row showing the app's label, its icon and a check mark on
 * the selected app. The selection lives in selectedApp, which callers set and read, and getView
 * marks the row whose package and activity name match it. Icons are cached in a map after their
 * first load from the PackageManager, so recycled rows reuse them.
 */
package app.im.ui.view;

import app.R;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class AppChooserAdapter extends BaseAdapter {
	String tag = "OpenFileAdapter";
	private LayoutInflater inflater;
	private List<ResolveInfo> apps;
	private Context context;
	/**
	 * Null means no row is checked. It is compared by package and activity name, not by identity,
	 * so an equal ResolveInfo from another query still matches.
	 */
	ResolveInfo selectedApp;
	public AppChooserAdapter(Context ctx, List<ResolveInfo> apps) {
		this.apps = apps;
		this.inflater = LayoutInflater.from(ctx);
		this.context = ctx;
	}
	
	public ResolveInfo getSelectedApp() {
		return selectedApp;
	}

	public void setSelectedApp(ResolveInfo selectedApp) {
		this.selectedApp = selectedApp;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public ResolveInfo getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResolveInfo info = getItem(position);
		AppViewHolder holder ;
		if (convertView == null) {
			// Inflating with a null root means the item's root layout parameters are not applied
			// against the list.
			convertView = this.inflater.inflate(R.layout.open_file_item, null,false);
			holder = new AppViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ic_app_icon);
			holder.label = (TextView) convertView.findViewById(R.id.tv_op_item);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}
		// 加载应用并设置基本控件属性
		CharSequence str = info.loadLabel(context.getPackageManager());
		// Removes every whitespace character, not just the ends, so a label "My App" is shown as
		// "MyApp".
		String label = str.toString().trim().replaceAll("\\s", "");
		holder.label.setText(label);
		// Keyed by the activity class name; the first getView for a key loads the icon and later
		// rows reuse it.
		Drawable icon = iconCache.get(info.activityInfo.name);
		if (icon == null) {
			icon = info.loadIcon(context.getPackageManager());
			iconCache.put(info.activityInfo.name, icon);
		}
		holder.icon.setImageDrawable(icon);
		// On a match the stored selection is replaced with this list's own instance, so later
		// identity use sees the adapter's object.
		if (selectedApp != null && info.activityInfo.packageName.equals(selectedApp.activityInfo.packageName) && (info.activityInfo.name.equals(selectedApp.activityInfo.name))) {
			setSelectedApp(info);
			holder.checkIcon.setImageResource(R.drawable.ic_open_file_selected);
			holder.checkIcon.setVisibility(View.VISIBLE);
		}else{
			// Recycled rows can carry a visible check from another position, so the mark is hidden
			// explicitly here.
			holder.checkIcon.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	HashMap<String, Drawable> iconCache = new HashMap<>();

	public static class AppViewHolder {
		ImageView icon;
		TextView label;
		ImageView checkIcon;
	}
}
