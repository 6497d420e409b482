/*
 * Feeds a list widget from ABKey objects, inflating or reusing one row per key and filling the
 * icon, name, path text and selected mark from the key's connected state. The list is swapped as a
 * whole through refreshList or clear.
 */
package app.im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.im.module.ABKey;

/**
 * The Bluetooth keys found nearby (layout akey_device_item): icon, device name and address; a
 * connected key has the selected mark. The name view is tagged with its key.
 */
public class AbKeyListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The list is held by reference, not copied, and may be null, which getCount treats as empty.
     */
    private List<ABKey> keys;

    public AbKeyListAdapter(Context context, List<ABKey> keys) {
        this.inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    public void refreshList(List<ABKey> keys) {
        this.keys = keys;
        notifyDataSetChanged();
    }

    /** Empties the list; notify redraws it at once. */
    public void clear(boolean notify) {
        keys = new ArrayList<>();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the adapter draws nothing instead of failing.
        return keys == null ? 0 : keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when a refresh reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and every view in the row is set again below, so no value from
        // the previous key remains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.akey_device_item, parent, false);
        }
        ABKey key = keys.get(position);
        boolean connected = key.isConnected();
        ((ImageView) convertView.findViewById(R.id.device_avatar_img))
                .setImageResource(connected ? R.drawable.bkey_normal : R.drawable.bkey_normal1);
        TextView name = (TextView) convertView.findViewById(R.id.device_name_txt);
        name.setText(key.getDeviceName());
        name.setTag(key);
        ((TextView) convertView.findViewById(R.id.device_sn_txt)).setText(key.getPath());
        ImageView mark = (ImageView) convertView.findViewById(R.id.binding_img);
        mark.setImageResource(R.drawable.ic_select_selected);
        // The mark image is the same for every row and only its visibility follows the connection.
        // INVISIBLE keeps its space, so rows line up whether or not the mark shows.
        mark.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
