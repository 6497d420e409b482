/*
 * Forwards a long click on a group member view to AkeyChatUtils, together with the group and
 * activity; the helper's return value decides whether the event is consumed.
 */
package ak.im.listener;

import app.chat.utils.AkeyChatUtils;
import app.im.module.Group;
import ak.im.ui.activity.IBaseActivity;

import android.view.View;

public class GroupMemberLongClickListener implements View.OnLongClickListener {
    private String TAG = "GroupMemberLongClick";
    private IBaseActivity activity;
    private Group group;

    public GroupMemberLongClickListener(IBaseActivity context, Group group) {
        this.activity = context;
        this.group = group;
    }

    @Override
    public boolean onLongClick(View v) {
        return AkeyChatUtils.handleGroupMemberLongClick(v,group,activity);
    }
}
