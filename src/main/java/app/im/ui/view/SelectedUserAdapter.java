/*
 * Shows avatars of selected members, where each item is a User, a GroupUser or a Group, and
 * exposes the live item list for adding, removing and clearing. getSelectedJids turns the items
 * into identifier strings according to their type.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * @ClassName: SelectedUserAdapter
 * @Description:  选择的人员列表
 */
public class SelectedUserAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Object> items = null;

	public SelectedUserAdapter(Context context, ArrayList<Object> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Object obj = items.get(position);
		AvatarHolder holder = null;
		View view = convertView;
		if (view == null) {
			holder = new AvatarHolder();
			view = this.inflater.inflate(R.layout.selected_user_item, null);
			holder.avatarView = (ImageView) view.findViewById(R.id.avatar_img);
			view.setTag(holder);
		} else {
			holder = (AvatarHolder) view.getTag();
		}

		// The avatar view's tag is set to the row's item on each bind, replacing any value left
		// from a recycled use.
		holder.avatarView.setTag(obj);
        if (obj instanceof User) {
            AvatarImageManager.getInstance().displayUserAvatar(((User) obj).getName(),holder.avatarView);
        } else if (obj instanceof GroupUser){
            AvatarImageManager.getInstance().displayUserAvatar(((GroupUser) obj).getName(),holder.avatarView);
        } else {
            // Anything that is neither a User nor a GroupUser is treated as a Group here.
            AvatarImageManager.getInstance().displayGroupAvatar((Group) obj,holder.avatarView);
        }
		return view;
	}

	/**
	 * 获取选中人员的Jid的列表
	 */
	public ArrayList<String> getSelectedJids() {
		// Users and group users give their JID, groups give their name, and items of any other
		// type are skipped, so the result can be shorter than the item count.
		final int size = items.size();
		final ArrayList<String> jids = new ArrayList<String>(size);
		for (final Object obj : items) {
			if (obj instanceof User) {
				jids.add(((User) obj).getJID());
			} else if (obj instanceof GroupUser) {
				jids.add(((GroupUser) obj).getJID());
			} else if (obj instanceof Group) {
				jids.add(((Group) obj).getName());
			}
		}
		return jids;
	}

	/**
	 * 判断数据项集合中是否包含某个人成员
	 */
	public boolean contains(User user) {
		if (items == null) {
			return false;
		}
		return items.contains(user);
	}

	/**
	 * 从数据项集合中删除一个成员
	 *
	 * @param obj 删除一个成员user
	 */
	public void remove(Object obj) {
		// These edits change the list without calling notifyDataSetChanged, so the caller redraws
		// the list after them.
		if (items == null) {
			return;
		}
		items.remove(obj);
	}

	/**
	 * 清空数据项
	 */
	public void clear() {
		if (items == null) {
			return;
		}
		items.clear();
	}

	/**
	 * 添加一个成员user到数据项集合
	 */
	public void add(User user) {
		if (items == null) {
			return;
		}
		items.add(user);
	}

	/**
	 * 获取数据项集合
	 */
	public ArrayList<Object> getData() {
		// Returns the adapter's own list, so changes made through it show up at the next redraw.
		return items;
	}

	private static class AvatarHolder {
		private ImageView avatarView;
	}
}
