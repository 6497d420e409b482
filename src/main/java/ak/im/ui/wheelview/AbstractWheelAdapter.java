/*
 * Base for WheelView's row adapters: subclasses give the count and the text of each index, and
 * this class inflates or reuses a row and writes the text into it. The BaseAdapter methods map
 * onto these, with the text as the item and the position as the id.
 */
package ak.im.ui.wheelview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a WheelView: each row is inflated from itemResource and its text (getItemText) goes
 * into the TextView itemTextResource (0: the row itself is the TextView).
 */
public abstract class AbstractWheelAdapter extends BaseAdapter {

    protected final Context context;
    private final LayoutInflater inflater;
    private final int itemResource;
    /**
     * 0 means the inflated row itself is cast to TextView.
     */
    private int itemTextResource;

    protected AbstractWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
        // A convertView is reused as is, so it has to come from the same itemResource.
        View view = convertView != null ? convertView : inflater.inflate(itemResource, parent, false);
        // The text is set on every call, overwriting whatever a reused row showed.
        TextView text = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
        text.setText(getItemText(index));
        return view;
    }

    @Override
    public int getCount() {
        return getItemsCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position, convertView, parent);
    }
}
