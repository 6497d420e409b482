/*
 * Lists lock mode options as text rows, each item pairing a mode number with its label. The
 * second-to-last row is colored red and every other row gray, and rows are recycled through a
 * holder kept in the view's tag.
 */
package app.im.ui.view;

import app.R;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class LockModeAdapter extends BaseAdapter {
    private Context context;
    private List<LockModeItem> items;

    public LockModeAdapter(List<LockModeItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public LockModeItem getItem(int position) {
        // A null list yields null here, but getCount is then 0, so no row binds it.
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LockModeItem item = getItem(position);
        LockModeHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lock_mode_item, null);
            holder = new LockModeHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.lock_mode_item_text);
            convertView.setTag(holder);
        } else {
            holder = (LockModeHolder) convertView.getTag();
        }

        holder.textView.setText(item.text);
        // With more than two items, the row at count minus 2 is red; for 4 items that is position
        // 2. Lists of two or fewer items are all gray. Both branches set a color because a
        // recycled row keeps its previous one.
        if (getCount() > 2 && position == getCount() -2) {
            // Context.getColor exists from API 23; older releases read the color through
            // Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.textView.setTextColor(context.getColor(R.color.akc_color_button_red));
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.akc_color_button_red));
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.textView.setTextColor(context.getColor(R.color.gray));
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.gray));
            }

        }
        return convertView;
    }

    /**
     * One option row: mode holds one of the MODE values, and text is the label shown as is.
     */
    public static class LockModeItem {

        public static int MODE_1 = 1;
        public static int MODE_2 = 2;
        public static int MODE_3 = 3;
        public static int MODE_4 = 4;
        // The names the lock setting screen gives them, in its list order.
        public static int MODE_ABKEY = MODE_1;
        public static int MODE_PATTERN = MODE_2;
        public static int MODE_CLOSE = MODE_3;
        public static int MODE_CANCEL = MODE_4;

        public String text;
        public int mode;

        public LockModeItem(int mode, String text) {
            this.text = text;
            this.mode = mode;
        }
    }

    private static class LockModeHolder {
        TextView textView;
    }

}
