/*
 * Shows an array of location strings in a list view, one text row each, reusing recycled rows
 * through a holder stored as the view's tag.
 */
package app.im.ui.view;

import app.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LocationAdapter extends BaseAdapter {
    private Context context;
    private String[] locations;

    public LocationAdapter(Context ctx, String[] locations) {
        this.context = ctx;
        this.locations = locations;
    }

    @Override
    public int getCount() {
        // A null array gives a count of 0, so no row is requested; getItem and getView index the
        // array directly.
        return locations == null ? 0 : locations.length;
    }

    @Override
    public Object getItem(int position) {
        return locations[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String text = locations[position];
        LocationHolder holder = null;
        if (convertView == null) {
            // Because the parent is null, the root layout parameters of the row layout are not
            // applied from the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.location_list_item, null);
            holder = new LocationHolder();
            holder.locationText = (TextView) convertView.findViewById(R.id.location_tv);
            convertView.setTag(holder);
        } else {
            holder = (LocationHolder) convertView.getTag();
        }

        holder.locationText.setText(text);

        return convertView;
    }

    public class LocationHolder {
        TextView locationText;
    }

}
