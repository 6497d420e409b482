/*
 * Lists albums by filling one AlbumItemView per row from the inherited items and context.
 */
package app.im.ui.view;

import app.im.module.AlbumInfo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseListAdapter<AlbumInfo> {
    public AlbumListAdapter(Context context, ArrayList<AlbumInfo> infoList) {
        super(context, infoList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumItemView itemView;
        View returnView;
        // A recycled convertView is cast to AlbumItemView, so this list may only be handed back
        // views that it created itself.
        if (convertView == null) {
            itemView = new AlbumItemView(context);
            returnView = itemView;
        } else {
            itemView = (AlbumItemView) convertView;
            returnView = convertView;
        }
        itemView.update(items.get(position));
        return returnView;
    }
}
