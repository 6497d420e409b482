/*
 * Feeds a grid of emoji cells from a list of CharacterInfo, reusing each cell's views through a
 * ViewHolder stored in the view's tag. Each cell is the delete key when its id equals the delete
 * drawable, or a blank filler when its character is empty. Otherwise it shows the emoji as text,
 * or in deleteOnly mode as an image taken from its id.
 */
package app.im.ui.view;

import app.R;
import app.im.module.CharacterInfo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.List;

public class EmojiAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private boolean deleteOnly = false;

	public EmojiAdapter(Context mContext, List<CharacterInfo> mlist,
			int spanCount, boolean deleteOnly) {
		inflater = LayoutInflater.from(mContext);
		items = mlist;
		// count is captured once here, so items added to or removed from the list later are not
		// reflected.
		count = mlist.size();
		this.deleteOnly = deleteOnly;
	}

	private List<CharacterInfo> items;
	private int count = 0;

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		ViewHolder holder = null;
		CharacterInfo info = items.get(position);
		if (itemView == null) {
			holder = new ViewHolder();
			itemView = inflater
					.inflate(R.layout.item_face, null);
			holder.textView = (EmojiconTextView) itemView
					.findViewById(R.id.item_iv_face);
			holder.deleteButton = (ImageView) itemView
					.findViewById(R.id.delete_emoji_btn);
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}

		if (info.getId() == R.drawable.emoji_delete_default) {
			holder.textView.setText("");
			holder.deleteButton.setVisibility(View.VISIBLE);
		} else if (TextUtils.isEmpty(info.getCharacter())) {
			holder.textView.setText("");
			holder.textView.setBackgroundResource(0);
			holder.deleteButton.setVisibility(View.GONE);
		} else {
			if (!deleteOnly) {
				// The CharacterInfo is kept as the text view's tag so it can be read back from the
				// cell.
				holder.textView.setTag(info);
				holder.deleteButton.setVisibility(View.GONE);
				holder.textView.setText(info.getCharacter());
			} else {
				holder.textView.setTag(info);
				holder.textView.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setImageResource(info.getId());
			}
		}

		return itemView;
	}

	class ViewHolder {
		public EmojiconTextView textView;
		public ImageView deleteButton;
	}

}
