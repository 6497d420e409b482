/*
 * Click handler for contact rows that opens UserInfoActivity for the person stored as a tag on the
 * row's name view. It accepts either a plain User or a GroupUser from a group member list.
 */
package ak.im.listener;

import app.R;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.UserInfoActivity;
import app.chat.utils.AppLogger;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class UserClickListener  implements View.OnClickListener{
	private final String logTag = "UserClickListener";

	/**
	 * Context used to start the activity; groupName is the group passed along for group members.
	 */
	private Context context;
	private String groupName;

	public UserClickListener(Context context,String groupName){
		this.context = context;
		this.groupName=groupName;
	}


	@Override
	public void onClick(View v) {
		AppLogger.i(logTag, "do click user item");
		Object tag = v.findViewById(R.id.contact_name_txt).getTag();
		if(tag == null){
			// Falls back to a keyed tag when the plain tag is unset.
			tag = v.findViewById(R.id.contact_name_txt).getTag("".hashCode());
		}
			
		if (tag instanceof User) {
			User user = (User) tag;
			Intent intent = new Intent();
			AppLogger.d(logTag, "contact list user jid:" + user.getJID());
			intent.putExtra("", user.getJID());
			intent.setClass(context, UserInfoActivity.class);
			context.startActivity(intent);
		}else if(tag instanceof GroupUser){
			User user = ((GroupUser)tag).getUser();
			Intent intent = new Intent();
			intent.putExtra("", user.getJID());
			// The group name is added only when the member is neither a saved contact nor the
			// logged-in user; a contact or oneself gets only the JID.
			if( UserManager.getInstance().contactersContainsKey(user.getName())){
				AppLogger.d(logTag, "contact list user jid:" + user.getJID());
			}else if(!AppConfigManager.getInstance().getUsername().equals(user.getName())){
				intent.putExtra("group_name_key",groupName);
			}
			intent.setClass(context, UserInfoActivity.class);
			context.startActivity(intent);
		}else{
			// Any other tag, null included, only logs a warning and opens nothing.
			AppLogger.w(logTag, "other case:"+tag);
		}
	}
}
