package app.im.ui.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the row views of a contact in the expandable contact lists (layout
 * contact_expand_item), as OrgExpandableListAdapter fills them.
 */
public class ContactExpandableListAdapter {

    public static class ContactViewHolder {
        public TextView nameTxt;
        public ImageView alphabeticDivideImg;
        public TextView remarkTxt;
        public ImageView headImg;
        public ImageView securityImg;
        public TextView memberCountTxt;
    }
}
