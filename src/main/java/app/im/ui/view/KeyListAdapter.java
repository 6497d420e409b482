/*
 * Lists AKey devices as rows, each with a type-specific icon, a title and a serial-number
 * subtitle, and dims the title for keys that are not working. The key's type string drives every
 * choice: akey.bt, akey.tf and akey.sw each get their own title and icon, and any other type falls
 * back to the generic title and icon. akey.usb has its own subtitle branch. A binding icon appears
 * only when AKeyManager reports the key as bound and, for akey.sw, only when it is the working
 * key. refreshList swaps the backing list and triggers a redraw.
 */
package app.im.ui.view;

import app.R;
import app.im.module.AKey;
import app.im.sdk.manager.AKeyManager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class KeyListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<AKey> keys;

    public KeyListAdapter(Context context, List<AKey> keys) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    /**
     * Replaces the list reference and notifies observers so the list redraws. Passing null makes
     * getCount report 0.
     */
    public void refreshList(List<AKey> keys) {
        this.keys = keys;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    /**
     * Matches the type with equals on the key's type, so each branch is an exact string
     * comparison, checked in order.
     */
    private String getTitle(AKey aKey) {
        if (aKey.getType().equals("akey.bt")) {
            return this.context.getResources().getString(R.string.abkey);
        } else if (aKey.getType().equals("akey.tf")) {
            return this.context.getResources().getString(R.string.atkey);
        } else if (aKey.getType().equals("akey.sw")) {
            return this.context.getResources().getString(R.string.askey);
        } else {
            return this.context.getResources().getString(R.string.aukey);
        }
    }

    /**
     * Builds the second line from the akey_sn format string. Null or empty serials are first
     * turned into an empty local string, which the later branches use.
     */
    private String getSubtitle(AKey aKey) {
        Resources res = context.getResources();
        String serialNumber = aKey.getSerialNumber();
        if (serialNumber == null || serialNumber.length() == 0) {
            serialNumber = "";
        }
        if (aKey.getType().equals("akey.bt")) {
            return String.format(res.getString(R.string.akey_sn), aKey.getSerialNumber());
        } else if (aKey.getType().equals("akey.tf")) {
            return String.format(res.getString(R.string.akey_sn), serialNumber);
        } else if (aKey.getType().equals("akey.sw")) {
            // For akey.sw, a serial that is blank after trimming, such as three spaces, shows the
            // unknown-type text instead of an empty serial.
            if (serialNumber == null || serialNumber.trim().isEmpty()) {
                return res.getString(R.string.asim_little_type_unknown);
            } else {
                return String.format(res.getString(R.string.akey_sn), serialNumber);
            }
        } else if (aKey.getType().equals("akey.usb")) {
            return String.format(res.getString(R.string.akey_sn), serialNumber);
        } else {
            return res.getString(R.string.asim_little_type_unknown);
        }
    }

    /**
     * akey.bt and akey.tf switch between two drawables by working state; akey.sw and every other
     * type use a single icon.
     */
    private int getIconRes(AKey aKey) {
        if (aKey.getType().equals("akey.bt")) {
            if (aKey.isWorking()) {
                return R.drawable.bkey_normal;
            } else {
                return R.drawable.bkey_normal1;
            }
        } else if (aKey.getType().equals("akey.tf")) {
            if (aKey.isWorking()) {
                return R.drawable.tkey_normal;
            } else {
                return R.drawable.tkey_normal1;
            }
        } else if (aKey.getType().equals("akey.sw")) {
            return R.drawable.skey_normal;
        } else {
            return R.drawable.ukey_normal;
        }
    }

    /**
     * Working keys get the gray title color and all others get lightgray.
     */
    private int getTextColor(AKey aKey) {
        Resources res = context.getResources();
        if (aKey.isWorking()) {
            return res.getColor(R.color.gray);
        } else {
            return res.getColor(R.color.lightgray);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AKey aKey = keys.get(position);
        KeyViewHolder holder = null;
        // Child views are inflated and cached only when no recycled row is passed in.
        if (convertView == null) {
            holder = new KeyViewHolder();
            convertView = inflater.inflate(R.layout.akey_device_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.device_avatar_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.device_name_txt);
            holder.snText = (TextView) convertView.findViewById(R.id.device_sn_txt);
            holder.bindingIcon = (ImageView) convertView.findViewById(R.id.binding_img);
            convertView.setTag(holder);
        } else {
            holder = (KeyViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource(getIconRes(aKey));
        String tstr = getTitle(aKey);
        holder.nameText.setText(tstr);
        holder.nameText.setTextColor(getTextColor(aKey));
        holder.snText.setText(getSubtitle(aKey));
        holder.snText.setSelected(true);
        // True for every type except akey.sw. An akey.sw key qualifies only if it is the very
        // object AKeyManager returns as working, since == compares references.
        boolean condition = !"akey.sw".equals(aKey.getType()) || aKey == AKeyManager.getInstance().getWorkingAKey();
        // A bound key shows the selected icon when working and the forbidden icon when not. Other
        // rows use INVISIBLE, so the icon keeps its space and the row layout does not shift.
        if (condition && AKeyManager.getInstance().judgeAKeyBinding(aKey) == 1) {
            if (aKey.isWorking()) {
                holder.bindingIcon.setImageResource(R.drawable.ic_select_selected);
            } else {
                holder.bindingIcon.setImageResource(R.drawable.ic_select_forbidden);
            }
            holder.bindingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.bindingIcon.setVisibility(View.INVISIBLE);
        }
        // The key is kept on the title view's tag so code holding the row can get the AKey back.
        holder.nameText.setTag(aKey);
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class KeyViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView snText;
        public ImageView bindingIcon;
    }
}
