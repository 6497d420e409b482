/*
 * Lists the account's online sessions. Each row names the device type, taken from the session's
 * resource string, and shows the session's last login time. Along with the view holder, the
 * session itself is attached to the row view under a second tag key, so code holding the row can
 * get its session.
 */
package app.im.ui.view;

import app.R;
import app.im.module.OnlineSession;
import app.chat.utils.TimeUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	private Context context;
	private List<OnlineSession> sessions;
	public DeviceAdapter(Context context, List<OnlineSession> sessions) {
		this.context = context;
		this.sessions = sessions;
		inflater = LayoutInflater.from(context);
	}
	private LayoutInflater inflater;
	
	public static String viewTagKey = "view_tag_key";
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return sessions == null ? 0 : sessions.size();
	}

	@Override
	public Object getItem(int position) {
		return sessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads the list directly, so a null entry skips the text update but still gets tagged
		// below.
		OnlineSession session = this.sessions.get(position);
		DeviceViewHolder holder ;
		if (convertView == null) {
			holder = new DeviceViewHolder();
			// Inflated without a parent, so the row root's layout parameters are not applied
			// against the list.
			convertView = inflater.inflate(R.layout.online_device_item,null);
			holder.deviceText = (TextView) convertView.findViewById(R.id.tv_device);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_last_time);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		if (session != null) {
			// Checks run in the order osx, lnx, win, and the first substring found picks the
			// platform label.
			if (session.getResource().contains("desktop.osx")) {
				holder.deviceText.setText(context.getString(R.string.resource_OSX) + context.getString(R.string.logged_in));
			}else if(session.getResource().contains("desktop.lnx")){
				holder.deviceText.setText(context.getString(R.string.resource_Linux) + context.getString(R.string.logged_in));
			}else if(session.getResource().contains("desktop.win")){
				holder.deviceText.setText(context.getString(R.string.resource_windows) + context.getString(R.string.logged_in));
			}else{
				// Other resources show the text before the last dot, e.g. "phone.android" shows
				// "phone". A resource with no dot is shown whole.
				int dot = session.getResource().lastIndexOf(".");
				holder.deviceText.setText((dot < 0 ? session.getResource() : session.getResource().substring(0,dot)) + context.getString(R.string.logged_in));
			}
			// lastlogintime must be a numeric string; any other value makes parseLong throw
			// NumberFormatException.
			holder.timeText.setText(TimeUtils.getMDHM(Long.parseLong(session.getLastlogintime())));
		}
		// Stored under the hash of viewTagKey as its key, separate from the holder that is stored
		// as the plain tag.
		convertView.setTag(viewTagKey.hashCode(),session);
		return convertView;
	}
	
	
	 public class DeviceViewHolder {
		 TextView deviceText;
		 TextView timeText;
	 }

}
