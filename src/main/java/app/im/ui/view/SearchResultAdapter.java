/*
 * Feeds a ListView with mixed search results, where each SearchResultModel's getType() value is
 * both its row view type and the key that picks a layout, a view holder and a binding branch in
 * getView. Rows are section titles, "check all" rows showing a count, and entity rows built from
 * each model's SparseArray of matched fields. Entity rows load an avatar through bindAvatar, which
 * looks the entity up by name in the matching manager. They show up to two fields through the
 * highlight methods, which add a label, cut the text around the keyword with trimAroundKeyword and
 * colour the keyword. The keyword from setmSearchKeyWords and the click listeners are read at bind
 * time, so they must be set before rows are drawn or followed by notifyDataSetChanged.
 */
package app.im.ui.view;

import app.R;
import app.im.module.BotInfo;
import app.im.module.SparseContentMessage;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessageItem;
import app.im.module.ContentArrayItem;
import app.im.module.ContentListModelA;
import app.im.module.ContentListModelB;
import app.im.module.ContentListModelC;
import app.im.module.Group;
import app.im.module.SearchResultModel;
import app.im.module.SecureSparseMessage;
import app.im.module.SparseMessage;
import app.im.module.StgUSearchResultModel;
import app.im.module.User;
import app.im.module.UserResult;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.util.StringUtils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * A row type gets a holder only if it is a case in getView's first two switches. The holder lives
 * in the row's own tag, while models are tagged on inner views, so the two tags never collide.
 */
public class SearchResultAdapter extends BaseAdapter{
	/**
	 * Held by reference, not copied, so removeAResult edits the caller's list in place. It may be
	 * null until refreshList supplies one, and getCount treats null as empty.
	 */
	private List<SearchResultModel> results;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Attached to the action button of type 13 rows when non-null. The row's model is set as the
	 * button's tag so the handler can read it from the clicked view.
	 */
	private View.OnClickListener addUserListener;
	/**
	 * Same contract, for the request-join button of type 14 rows.
	 */
	private View.OnClickListener joinGroupListener;
	/**
	 * Same contract, for the follow button of type 20 rows.
	 */
	private View.OnClickListener followChannelListener;
	/**
	 * Same contract, for the follow button of type 24 rows.
	 */
	private View.OnClickListener followBotListener;
	/**
	 * Attached to the inner root view of every row type except 12, with the model as that view's
	 * tag. When it is null, getView attaches no listener.
	 */
	private View.OnClickListener itemListener;
	/**
	 * Searched for in lower-cased field text by every highlight method, so a keyword containing
	 * capitals finds no match. Its length is also the width of each coloured span.
	 */
	private String mSearchKeyWords = "";
	/**
	 * The number of characters kept beside the keyword when long text is cut by trimAroundKeyword
	 * and bindMessageText.
	 */
	private int contextLength = 3;

	/**
	 * Listeners are read inside getView, so one set after rows are drawn only reaches rows bound
	 * later.
	 */
	public void setmAddUserListener(View.OnClickListener addUserListener){
		this.addUserListener = addUserListener;
	}
	public void setmJoinGroupListener(View.OnClickListener joinGroupListener){
		this.joinGroupListener = joinGroupListener;
	}
	public void setmFollowChannelListener(
			android.view.View.OnClickListener followChannelListener) {
		this.followChannelListener = followChannelListener;
	}

	public void setFollowBotListener(View.OnClickListener listener){
		this.followBotListener = listener;
	}
	public void setmItemListener(android.view.View.OnClickListener itemListener){
		this.itemListener= itemListener;
	}
	
	/**
	 * Caches the inflater and context. The results list may be null, in which case the list shows
	 * nothing until refreshList is called.
	 */
	public SearchResultAdapter(Context context, List<SearchResultModel> results){
    		this.results = results;
    		
    		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    		this.context = context;
	}
	
	/**
	 * Highlight spans are computed from this value during getView, so call this before binding or
	 * follow it with notifyDataSetChanged.
	 */
	public void setmSearchKeyWords(String mSearchKeyWords) {
		this.mSearchKeyWords = mSearchKeyWords;
	}

	/**
	 * A null list is ignored and the current rows stay. Otherwise the new list replaces the old
	 * one by reference and the view is redrawn.
	 */
	public void refreshList(List<SearchResultModel> results){
		if(results != null){
			this.results = results;
			this.notifyDataSetChanged();
		}
	}
	@Override
	public int getCount() {
		// A null list counts as zero rows, so getItem and getView are not asked for any position.
		return results == null ? 0 : results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when removeAResult deletes an earlier row.
		return position;
	}
	
	/**
	 * Removal uses List.remove(Object), so matching follows the model's equals. The list is
	 * redrawn only when a row was actually removed, and the return value tells the caller whether
	 * that happened.
	 */
	public boolean removeAResult(SearchResultModel m){
		
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "result is null remove failed");
			return false;
		}
		boolean isRemoved = results.remove(m);
		
		if(isRemoved){
			this.notifyDataSetChanged();
		}
		return isRemoved;
	}

	@Override
	public int getViewTypeCount() {
		// The framework requires getItemViewType to return values from 0 up to one less than this
		// count, so every model type must stay below 31. The types handled here go up to 25.
		return 31;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type comes from the model itself and drives the layout, the holder class and the
		// binding branch below.
		int itemType = getItemViewType(position);
		SearchResultModel m = results.get(position);
		View oldView = convertView;
		
		// Only the holder that matches itemType is assigned. The others stay null and are not
		// touched in that type's binding branch.
		SearchMoreHolder searchMoreHolder = null;
		LocalMoreHolder localMoreHolder = null;
		RemoteUserHolder remoteUserHolder = null;
		FollowChannelHolder followChannelHolder = null;
		followBotHolder followBotHolder = null;
		JoinGroupHolder joinGroupHolder = null;
		RemoteMoreHolder remoteMoreHolder = null;
		TempChannelMoreHolder tempChannelMoreHolder = null;
		TempUserMoreHolder tempUserMoreHolder = null;
		BotHolder botHolder = null;
		BotMoreHolder botMoreHolder = null;
		MessageMoreHolder messageMoreHolder = null;
		UserHolder userHolder = null;
		UserMoreHolder userMoreHolder = null;
		GroupHolder groupHolder = null;
		GroupMoreHolder groupMoreHolder = null;
		MessageHolder messageHolder = null;
		CallLogMoreHolder callLogMoreHolder = null;
		CallLogHolder callLogHolder = null;
		ChannelMoreHolder channelMoreHolder = null;
		TitleHolder titleHolder = null;
		ChannelHolder channelHolder = null;
		
		
		// A new row is inflated and its child views are looked up once. The holder is stored as
		// the row's tag so later reuse can skip findViewById.
		if(convertView == null){
			
			switch (itemType) {
			case 12:
				titleHolder = new TitleHolder();
				// Inflated with no parent, so layout parameters on the layout's root are not
				// resolved against the list.
				convertView = inflater.inflate(R.layout.search_result_title_item, null);
				titleHolder.titleView = (TextView) convertView.findViewById(R.id.search_category_title);
				convertView.setTag(titleHolder);
				break;
			case 17:
				searchMoreHolder = new SearchMoreHolder();
				// Types 17, 25, 16, 21, 15, 18, 11, 4, 2, 6 and 22 all use this one-line "more"
				// layout, but each has its own holder class.
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				searchMoreHolder.rootView = convertView.findViewById(R.id.view);
				searchMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(searchMoreHolder);
				break;
			case 25:
				localMoreHolder = new LocalMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				localMoreHolder.rootView = convertView.findViewById(R.id.view);
				localMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(localMoreHolder);
				break;
			case 13:
				remoteUserHolder = new RemoteUserHolder();
				// Types 13, 20, 24 and 14 share the layout with an action button. Only the type 13
				// holder also keeps the third info line.
				convertView = inflater.inflate(R.layout.search_result_remote_item, null);
				remoteUserHolder.rootView = convertView.findViewById(R.id.view);
				remoteUserHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				remoteUserHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				remoteUserHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				remoteUserHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				remoteUserHolder.thirdInfoView = (TextView) convertView.findViewById(R.id.t3);
				remoteUserHolder.actionButton = (Button) convertView.findViewById(R.id.op_btn);
				convertView.setTag(remoteUserHolder);
				break;
			case 20:
				followChannelHolder = new FollowChannelHolder();
				convertView = inflater.inflate(R.layout.search_result_remote_item, null);
				followChannelHolder.rootView = convertView.findViewById(R.id.view);
				followChannelHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				followChannelHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				followChannelHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				followChannelHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				followChannelHolder.actionButton = (Button) convertView.findViewById(R.id.op_btn);
				convertView.setTag(followChannelHolder);
				break;
			case 24:
				followBotHolder = new followBotHolder();
				convertView = inflater.inflate(R.layout.search_result_remote_item, null);
				followBotHolder.rootView = convertView.findViewById(R.id.view);
				followBotHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				followBotHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				followBotHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				followBotHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				followBotHolder.actionButton = (Button) convertView.findViewById(R.id.op_btn);
				convertView.setTag(followBotHolder);
				break;
			case 14:
				joinGroupHolder = new JoinGroupHolder();
				convertView = inflater.inflate(R.layout.search_result_remote_item, null);
				joinGroupHolder.rootView = convertView.findViewById(R.id.view);
				joinGroupHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				joinGroupHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				joinGroupHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				joinGroupHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				joinGroupHolder.actionButton = (Button) convertView.findViewById(R.id.op_btn);
				convertView.setTag(joinGroupHolder);
				break;
			case 16:
				remoteMoreHolder = new RemoteMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				remoteMoreHolder.rootView = convertView.findViewById(R.id.view);
				remoteMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(remoteMoreHolder);
				break;
			case 21:
				tempChannelMoreHolder = new TempChannelMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				tempChannelMoreHolder.rootView = convertView.findViewById(R.id.view);
				tempChannelMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(tempChannelMoreHolder);
				break;
			case 15:
				tempUserMoreHolder = new TempUserMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				tempUserMoreHolder.rootView = convertView.findViewById(R.id.view);
				tempUserMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(tempUserMoreHolder);
				break;
			case 23:
				botHolder = new BotHolder();
				// Types 23, 19, 10, 3 and 1 share this entity layout, which has two info lines and
				// no button.
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				botHolder.rootView = convertView.findViewById(R.id.view);
				botHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				botHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				botHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				botHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				convertView.setTag(botHolder);
				break;
			case 19:
				channelHolder = new ChannelHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				channelHolder.rootView = convertView.findViewById(R.id.view);
				channelHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				channelHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				channelHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				channelHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				convertView.setTag(channelHolder);
				break;
			case 18:
				channelMoreHolder = new ChannelMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				channelMoreHolder.rootView = convertView.findViewById(R.id.view);
				channelMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(channelMoreHolder);
				break;
			case 11:
				callLogMoreHolder = new CallLogMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				callLogMoreHolder.rootView = convertView.findViewById(R.id.view);
				callLogMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(callLogMoreHolder);
				break;
			case 10:
				callLogHolder = new CallLogHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				callLogHolder.rootView = convertView.findViewById(R.id.view);
				callLogHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				callLogHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				callLogHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				callLogHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				convertView.setTag(callLogHolder);
				break;
			case 5:
				messageHolder = new MessageHolder();
				// Message rows use their own layout, with a single content line instead of two
				// info lines.
				convertView = inflater.inflate(R.layout.search_result_msg_item, null);
				messageHolder.rootView = convertView.findViewById(R.id.view);
				messageHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				messageHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				messageHolder.contentView = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(messageHolder);
				break;
			case 4:
				groupMoreHolder = new GroupMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				groupMoreHolder.rootView = convertView.findViewById(R.id.view);
				groupMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(groupMoreHolder);
				break;
			case 3:
				groupHolder = new GroupHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				groupHolder.rootView = convertView.findViewById(R.id.view);
				groupHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				groupHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				groupHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				groupHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				convertView.setTag(groupHolder);
				break;
			case 2:
				userMoreHolder = new UserMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				userMoreHolder.rootView = convertView.findViewById(R.id.view);
				userMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(userMoreHolder);
				break;
			case 1:
				userHolder = new UserHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				userHolder.rootView = convertView.findViewById(R.id.view);
				userHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_img);
				userHolder.nameView = (TextView) convertView.findViewById(R.id.display_name_txt);
				userHolder.firstInfoView = (TextView) convertView.findViewById(R.id.t1);
				userHolder.secondInfoView = (TextView) convertView.findViewById(R.id.t2);
				convertView.setTag(userHolder);
				break;
			case 6:
				messageMoreHolder = new MessageMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				messageMoreHolder.rootView = convertView.findViewById(R.id.view);
				messageMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(messageMoreHolder);
				break;
			case 22:
				botMoreHolder = new BotMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				botMoreHolder.rootView = convertView.findViewById(R.id.view);
				botMoreHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(botMoreHolder);
				break;
			default:
				break;
			}
		} else {
			
			// The list hands back a recycled row only for the same view type, so its tag is the
			// holder class created for this type and the cast holds.
			switch (itemType) {
			case 12:
				titleHolder = (TitleHolder) oldView.getTag();
				break;
			case 17:
				searchMoreHolder = (SearchMoreHolder) oldView.getTag();
				break;
			case 25:
				localMoreHolder = (LocalMoreHolder) oldView.getTag();
				break;
			case 13:
				remoteUserHolder = (RemoteUserHolder) oldView.getTag();
				break;
			case 20:
				followChannelHolder = (FollowChannelHolder) oldView.getTag();
				break;
			case 24:
				followBotHolder = (followBotHolder) oldView.getTag();
				break;
			case 14:
				joinGroupHolder = (JoinGroupHolder) oldView.getTag();
				break;
			case 16:
				remoteMoreHolder = (RemoteMoreHolder) oldView.getTag();
				break;
			case 21:
				tempChannelMoreHolder = (TempChannelMoreHolder) oldView.getTag();
				break;
			case 15:
				tempUserMoreHolder = (TempUserMoreHolder) oldView.getTag();
				break;
			case 23:
				botHolder = (BotHolder) oldView.getTag();
				break;
			case 19:
				channelHolder = (ChannelHolder)oldView.getTag();
				break;
			case 18:
				channelMoreHolder = (ChannelMoreHolder) oldView.getTag();
				break;
			case 22:
				botMoreHolder = (BotMoreHolder) oldView.getTag();
				break;
			case 11:
				callLogMoreHolder = (CallLogMoreHolder) oldView.getTag();
				break;
			case 10:
				callLogHolder = (CallLogHolder) oldView.getTag();
				break;
			case 5:
				messageHolder = (MessageHolder) oldView.getTag();
				break;
			case 4:
				groupMoreHolder = (GroupMoreHolder) oldView.getTag();
				break;
			case 3:
				groupHolder = (GroupHolder) oldView.getTag();
				break;
			case 6:
				messageMoreHolder = (MessageMoreHolder) oldView.getTag();
				break;
			case 2:
				userMoreHolder = (UserMoreHolder) oldView.getTag();
				break;
			case 1:
				userHolder = (UserHolder) oldView.getTag();
				break;
			default:
				break;
			}
		}
		
		switch (itemType) {
		case 12:
			// Section titles show the model's display name and get no click handling.
			titleHolder.titleView.setText(m.getDisplayName());
			break;
		case 17:
			searchMoreHolder.titleView.setText(context.getString(R.string.search_more_after_click));
			if (itemListener != null) {
				searchMoreHolder.rootView.setOnClickListener(itemListener);
				// The model goes on the inner root view rather than on convertView. This keeps the
				// holder tag on convertView intact and lets the listener read the model from the
				// clicked view.
				searchMoreHolder.rootView.setTag(m);
			}
			break;
		case 25:
			String titleRule  = context.getString(R.string.check_all);
			int handleCount = m.getCount();
			String countRule = context.getString(R.string.x_result);
			// The text is the check_all string, a space, the count, a space and the x_result
			// string. A getCount() of 12 puts "12" between the two strings.
			localMoreHolder.titleView.setText(titleRule + " " + handleCount + " " + countRule);
			if (itemListener != null) {
				localMoreHolder.rootView.setOnClickListener(itemListener);
				localMoreHolder.rootView.setTag(m);
			}
			break;
		case 13:
			bindAvatar(remoteUserHolder.avatarView, m);
			// Type 13 rows must carry a StgUSearchResultModel, otherwise this cast throws.
			StgUSearchResultModel stgsm = (StgUSearchResultModel) m;
			SparseArray<String> stgsmContentArray = stgsm.getmContentArray();
			highlightText(remoteUserHolder.nameView, m.getDisplayName());
			// The SparseArray keys are field types. Zero keys hide both info lines, one key fills
			// the first line, and two or more fill both lines with the two lowest keys and ignore
			// the rest.
			if (stgsm.getmContentArray().size() <= 0) {
				remoteUserHolder.firstInfoView.setVisibility(View.GONE);
				remoteUserHolder.secondInfoView.setVisibility(View.GONE);
			} else if (stgsm.getmContentArray().size() == 1) {
				remoteUserHolder.firstInfoView.setVisibility(View.VISIBLE);
				remoteUserHolder.secondInfoView.setVisibility(View.GONE);
				int type = stgsmContentArray.keyAt(0);
				highlightRemoteUserField(remoteUserHolder.firstInfoView, stgsm, type);
			} else if (stgsm.getmContentArray().size() >= 2) {
				remoteUserHolder.firstInfoView.setVisibility(View.VISIBLE);
				int firstType = stgsmContentArray.keyAt(0);
				highlightRemoteUserField(remoteUserHolder.firstInfoView, stgsm, firstType);
				remoteUserHolder.secondInfoView.setVisibility(View.VISIBLE);
				int secondType = stgsmContentArray.keyAt(1);
				highlightRemoteUserField(remoteUserHolder.secondInfoView, stgsm, secondType);
			}
			
			// The button label depends on the user manager's state for this name. A friend gets
			// the chat label, a user already added gets add-again, and anyone else gets add; one
			// listener handles all three.
			if(UserManager.getInstance().isMyFriend(stgsm.getName())){
				remoteUserHolder.actionButton.setText(context.getString(R.string.chat_btn));
			}else if(UserManager.getInstance().isAddedUser(stgsm.getName())){
				remoteUserHolder.actionButton.setText(context.getString(R.string.add_again));
			}else{
				remoteUserHolder.actionButton.setText(context.getString(R.string.add));
			}
			remoteUserHolder.actionButton.setVisibility(View.VISIBLE);
			// For these rows the third line is always hidden and the button always shown.
			remoteUserHolder.thirdInfoView.setVisibility(View.GONE);
			if(addUserListener != null){
				remoteUserHolder.actionButton.setOnClickListener(addUserListener);
				remoteUserHolder.actionButton.setTag(m);
			}
			if (itemListener != null) {
				remoteUserHolder.rootView.setOnClickListener(itemListener);
				remoteUserHolder.rootView.setTag(m);
			}
			break;
		case 20:
			bindAvatar(followChannelHolder.avatarView, m);
			// Type 20 rows must be ContentListModelB, and their fields take the channel labels
			// from highlightRemoteChannelField.
			ContentListModelB cm = (ContentListModelB) m;
			SparseArray<String> cmContentArray = cm.getmContentArray();
			highlightText(followChannelHolder.nameView, m.getDisplayName());
			if (cm.getmContentArray().size() <= 0) {
				followChannelHolder.firstInfoView.setVisibility(View.GONE);
				followChannelHolder.secondInfoView.setVisibility(View.GONE);
			} else if (cm.getmContentArray().size() == 1) {
				followChannelHolder.firstInfoView.setVisibility(View.VISIBLE);
				followChannelHolder.secondInfoView.setVisibility(View.GONE);
				int type = cmContentArray.keyAt(0);
				highlightRemoteChannelField(followChannelHolder.firstInfoView, cm, type);
			}else if (cm.getmContentArray().size() >= 2) {
				followChannelHolder.firstInfoView.setVisibility(View.VISIBLE);
				int firstType = cmContentArray.keyAt(0);
				highlightRemoteChannelField(followChannelHolder.firstInfoView, cm, firstType);
				followChannelHolder.secondInfoView.setVisibility(View.VISIBLE);
				int secondType = cmContentArray.keyAt(1);
				highlightRemoteChannelField(followChannelHolder.secondInfoView, cm, secondType);
			}
			if(followChannelListener != null){
				followChannelHolder.actionButton.setOnClickListener(followChannelListener);
				followChannelHolder.actionButton.setTag(m);
			}
			// The label is set whether or not a follow listener exists.
			followChannelHolder.actionButton.setText(context.getString(R.string.follow_channel));
			if (itemListener != null) {
				followChannelHolder.rootView.setOnClickListener(itemListener);
				followChannelHolder.rootView.setTag(m);
			}
			break;
		case 24:
			bindAvatar(followBotHolder.avatarView, m);
			// Type 24 rows must be ContentListModelA, and their fields take the bot labels from
			// highlightRemoteBotField.
			ContentListModelA ca = (ContentListModelA) m;
			SparseArray<String> caContentArray = ca.getmContentArray();
			highlightText(followBotHolder.nameView, m.getDisplayName());
			if (ca.getmContentArray().size() <= 0) {
				followBotHolder.firstInfoView.setVisibility(View.GONE);
				followBotHolder.secondInfoView.setVisibility(View.GONE);
			} else if (ca.getmContentArray().size() == 1) {
				followBotHolder.firstInfoView.setVisibility(View.VISIBLE);
				followBotHolder.secondInfoView.setVisibility(View.GONE);
				int type = caContentArray.keyAt(0);
				highlightRemoteBotField(followBotHolder.firstInfoView, ca, type);
			}else if (ca.getmContentArray().size() >= 2) {
				followBotHolder.firstInfoView.setVisibility(View.VISIBLE);
				int firstType = caContentArray.keyAt(0);
				highlightRemoteBotField(followBotHolder.firstInfoView, ca, firstType);
				followBotHolder.secondInfoView.setVisibility(View.VISIBLE);
				int secondType = caContentArray.keyAt(1);
				highlightRemoteBotField(followBotHolder.secondInfoView, ca, secondType);
			}
			if(followBotListener != null){
				followBotHolder.actionButton.setOnClickListener(followBotListener);
				followBotHolder.actionButton.setTag(m);
			}
			followBotHolder.actionButton.setText(context.getString(R.string.follow_bot));
			if (itemListener != null) {
				followBotHolder.rootView.setOnClickListener(itemListener);
				followBotHolder.rootView.setTag(m);
			}
			break;
		case 14:
			bindAvatar(joinGroupHolder.avatarView, m);
			// Type 14 rows must be ContentListModelC.
			ContentListModelC cmc = (ContentListModelC) m;
			SparseArray<String> cmcContentArray = cmc.getmContentArray();
			highlightText(joinGroupHolder.nameView, m.getDisplayName());
			// These rows show at most one field: any non-empty array fills only the first line,
			// using its lowest key.
			if (cmc.getmContentArray().size() <= 0) {
				joinGroupHolder.firstInfoView.setVisibility(View.GONE);
				joinGroupHolder.secondInfoView.setVisibility(View.GONE);
			} else if (cmc.getmContentArray().size()>= 1) {
				joinGroupHolder.firstInfoView.setVisibility(View.VISIBLE);
				joinGroupHolder.secondInfoView.setVisibility(View.GONE);
				int type = cmcContentArray.keyAt(0);
				highlightRemoteGroupField(joinGroupHolder.firstInfoView, cmc, type);
			}
			if(joinGroupListener != null){
				joinGroupHolder.actionButton.setOnClickListener(joinGroupListener);
				joinGroupHolder.actionButton.setTag(m);
			}
			joinGroupHolder.actionButton.setText(context.getString(R.string.request_join));
			if (itemListener != null) {
				joinGroupHolder.rootView.setOnClickListener(itemListener);
				joinGroupHolder.rootView.setTag(m);
			}
			break;
		case 16:
			String titleRule4  = context.getString(R.string.check_all);
			int handleCount4 = m.getCount();
			String countRule4 = context.getString(R.string.x_result);
			remoteMoreHolder.titleView.setText(titleRule4 + " " + handleCount4 + " " + countRule4);
			if (itemListener != null) {
				remoteMoreHolder.rootView.setOnClickListener(itemListener);
				remoteMoreHolder.rootView.setTag(m);
			}
			break;
		case 21:
			String titleRule5  = context.getString(R.string.check_all);
			int handleCount5 = m.getCount();
			String countRule5 = context.getString(R.string.x_result);
			tempChannelMoreHolder.titleView.setText(titleRule5 + " " + handleCount5 + " " + countRule5);
			if (itemListener != null) {
				tempChannelMoreHolder.rootView.setOnClickListener(itemListener);
				tempChannelMoreHolder.rootView.setTag(m);
			}
			break;
		case 15:
			String titleRule6  = context.getString(R.string.check_all);
			int handleCount6 = m.getCount();
			String countRule6 = context.getString(R.string.x_result);
			tempUserMoreHolder.titleView.setText(titleRule6 + " " + handleCount6 + " " + countRule6);
			if (itemListener != null) {
				tempUserMoreHolder.rootView.setOnClickListener(itemListener);
				tempUserMoreHolder.rootView.setTag(m);
			}
			break;
		case 23:
			bindAvatar(botHolder.avatarView, m);
			// Type 23 rows must be SparseContentMessage. They are bound like user rows, but with
			// bot labels.
			SparseContentMessage botInfo = (SparseContentMessage) m;
			SparseArray<String> botContentArray = botInfo.getmContentArray();
			highlightText(botHolder.nameView, m.getDisplayName());
			if (botInfo.getmContentArray().size() <= 0) {
				botHolder.firstInfoView.setVisibility(View.GONE);
				botHolder.secondInfoView.setVisibility(View.GONE);
			} else if (botInfo.getmContentArray().size() == 1) {
				botHolder.firstInfoView.setVisibility(View.VISIBLE);
				int type = botContentArray.keyAt(0);
				highlightBotField(botHolder.firstInfoView, botInfo, type);
				botHolder.secondInfoView.setVisibility(View.GONE);
			} else if (botInfo.getmContentArray().size() >= 2) {
				botHolder.firstInfoView.setVisibility(View.VISIBLE);
				botHolder.secondInfoView.setVisibility(View.VISIBLE);
				int firstType = botContentArray.keyAt(0);
				highlightBotField(botHolder.firstInfoView, botInfo, firstType);
				int secondType = botContentArray.keyAt(1);
				highlightBotField(botHolder.secondInfoView, botInfo, secondType);
			}
			if (itemListener != null) {
				botHolder.rootView.setOnClickListener(itemListener);
				botHolder.rootView.setTag(m);
			}
			break;
		case 19:
			bindAvatar(channelHolder.avatarView, m);
			// Type 19 rows must be SparseMessage, and their fields take the channel labels.
			SparseMessage ca1 = (SparseMessage) m;
			SparseArray<String> channelContentArray = ca1.getmContentArray();
			highlightText(channelHolder.nameView, m.getDisplayName());
			if (ca1.getmContentArray().size() <= 0) {
				channelHolder.firstInfoView.setVisibility(View.GONE);
				channelHolder.secondInfoView.setVisibility(View.GONE);
			} else if (ca1.getmContentArray().size() == 1) {
				channelHolder.firstInfoView.setVisibility(View.VISIBLE);
				int type = channelContentArray.keyAt(0);
				highlightChannelField(channelHolder.firstInfoView, ca1, type);
				channelHolder.secondInfoView.setVisibility(View.GONE);
			} else if (ca1.getmContentArray().size() >= 2) {
				channelHolder.firstInfoView.setVisibility(View.VISIBLE);
				channelHolder.secondInfoView.setVisibility(View.VISIBLE);
				int firstType = channelContentArray.keyAt(0);
				highlightChannelField(channelHolder.firstInfoView, ca1, firstType);
				int secondType = channelContentArray.keyAt(1);
				highlightChannelField(channelHolder.secondInfoView, ca1, secondType);
			}
			if (itemListener != null) {
				channelHolder.rootView.setOnClickListener(itemListener);
				channelHolder.rootView.setTag(m);
			}
			break;
		case 18:
			String titleRule7  = context.getString(R.string.check_all);
			int handleCount7 = m.getCount();
			String countRule7 = context.getString(R.string.x_result);
			channelMoreHolder.titleView.setText(titleRule7 + " " + handleCount7 + " " + countRule7);
			if (itemListener != null) {
				channelMoreHolder.rootView.setOnClickListener(itemListener);
				channelMoreHolder.rootView.setTag(m);
			}
			break;
		case 22:
			String titleRule8  = context.getString(R.string.check_all);
			int handleCount8 = m.getCount();
			String countRule8 = context.getString(R.string.x_result);
			botMoreHolder.titleView.setText(titleRule8 + " " + handleCount8 + " " + countRule8);
			if (itemListener != null) {
				botMoreHolder.rootView.setOnClickListener(itemListener);
				botMoreHolder.rootView.setTag(m);
			}
			break;
		case 11:
			String titleRule9  = context.getString(R.string.check_all);
			int handleCount9 = m.getCount();
			String countRule9 = context.getString(R.string.x_result);
			callLogMoreHolder.titleView.setText(titleRule9 + " " + handleCount9 + " " + countRule9);
			if (itemListener != null) {
				callLogMoreHolder.rootView.setOnClickListener(itemListener);
				callLogMoreHolder.rootView.setTag(m);
			}
			break;
		case 10:
			bindAvatar(callLogHolder.avatarView, m);
			// Type 10 rows must be SecureSparseMessage. Its array is used as a raw SparseArray, so
			// values are cast to String when read.
			SecureSparseMessage callLogCM = (SecureSparseMessage) m;
			SparseArray callLogArray = callLogCM.getmContentArray();
			highlightText(callLogHolder.nameView, m.getDisplayName());
			if(callLogCM.getmContentArray().size() == 1){
				callLogHolder.firstInfoView.setVisibility(View.VISIBLE);
				callLogHolder.secondInfoView.setVisibility(View.GONE);
				int type = callLogArray.keyAt(0);
				// With one key, the line is that key's value followed by the x_call_log string,
				// with no label and no highlight.
				callLogHolder.firstInfoView.setText((String)callLogArray.get(type) + context.getString(R.string.x_call_log));
			}else if(callLogCM.getmContentArray().size() >= 2){
				// With two or more keys, the lowest key's value plus the x_call_log string goes to
				// the second line. The next key is labelled and highlighted on the first line.
				callLogHolder.firstInfoView.setVisibility(View.VISIBLE);
				callLogHolder.secondInfoView.setVisibility(View.VISIBLE);
				int firstType = callLogArray.keyAt(0);
				callLogHolder.secondInfoView.setText((String)callLogArray.get(firstType) + context.getString(R.string.x_call_log));
				int secondType = callLogArray.keyAt(1);
				highlightCallLogField(callLogHolder.firstInfoView, callLogCM, secondType);
			}
			if (itemListener != null) {
				callLogHolder.rootView.setOnClickListener(itemListener);
				callLogHolder.rootView.setTag(m);
			}
			break;
		case 5:
			// Type 5 rows must be ChatMessageItem. The name is set as plain text without
			// highlighting.
			ChatMessageItem mcm = (ChatMessageItem) m;
			messageHolder.nameView.setText(m.getDisplayName());
			// A message whose name equals the signed-in username gets a fixed drawable instead of
			// a looked-up avatar.
			if(AppConfigManager.getInstance().getUsername().equals(mcm.getName())){
				AvatarImageManager.getInstance().loadImageFromResource(messageHolder.avatarView, R.drawable.private_cloud);
			}else{
				bindAvatar(messageHolder.avatarView, m);
			}
			SparseArray<String> contentArray = mcm.getmContentArray();
			// Only the lowest key is passed on. With an empty array, the content line is not set
			// here.
			if(mcm.getmContentArray().size() >= 1){
				int type = contentArray.keyAt(0);
				bindMessageText(messageHolder.contentView, mcm, type);
			}
			if (itemListener != null) {
				messageHolder.rootView.setOnClickListener(itemListener);
				messageHolder.rootView.setTag(m);
			}
			break;
		case 4:
			String titleRule1  = context.getString(R.string.check_all);
			int handleCount1 = m.getCount();
			String countRule1 = context.getString(R.string.x_result);
			groupMoreHolder.titleView.setText(titleRule1 + " " + handleCount1 + " " + countRule1);
			if (itemListener != null) {
				groupMoreHolder.rootView.setOnClickListener(itemListener);
				groupMoreHolder.rootView.setTag(m);
			}
			break;
		case 3:
			bindAvatar(groupHolder.avatarView, m);
			// Type 3 rows must be ContentArrayItem. For one key, highlightGroupField replaces the
			// snippet with a member list.
			ContentArrayItem cm1 = (ContentArrayItem) m;
			SparseArray<String> groupContentArray = cm1.getmContentArray();
			highlightText(groupHolder.nameView, m.getDisplayName());
			if (cm1.getmContentArray().size() <= 0) {
				groupHolder.firstInfoView.setVisibility(View.GONE);
				groupHolder.secondInfoView.setVisibility(View.GONE);
			} else if (cm1.getmContentArray().size() == 1) {
				groupHolder.firstInfoView.setVisibility(View.VISIBLE);
				int type = groupContentArray.keyAt(0);
				highlightGroupField(groupHolder.firstInfoView, cm1, type);
				groupHolder.secondInfoView.setVisibility(View.GONE);
			} else if (cm1.getmContentArray().size() >= 2) {
				groupHolder.firstInfoView.setVisibility(View.VISIBLE);
				groupHolder.secondInfoView.setVisibility(View.VISIBLE);
				int firstType = groupContentArray.keyAt(0);
				highlightGroupField(groupHolder.firstInfoView, cm1, firstType);
				int secondType = groupContentArray.keyAt(1);
				highlightGroupField(groupHolder.secondInfoView, cm1, secondType);
			}
			if (itemListener != null) {
				groupHolder.rootView.setOnClickListener(itemListener);
				groupHolder.rootView.setTag(m);
			}
			break;
		case 6:
			String titleRule3  = context.getString(R.string.check_all);
			int handleCount3 = m.getCount();
			String countRule3 = context.getString(R.string.x_result);
			messageMoreHolder.titleView.setText(titleRule3 + " " + handleCount3 + " " + countRule3);
			if (itemListener != null) {
				messageMoreHolder.rootView.setOnClickListener(itemListener);
				messageMoreHolder.rootView.setTag(m);
			}
			break;
		case 2:
			String titleRule2  = context.getString(R.string.check_all);
			int handleCount2 = m.getCount();
			String countRule2 = context.getString(R.string.x_result);
			userMoreHolder.titleView.setText(titleRule2 + " " + handleCount2 + " " + countRule2);
			if (itemListener != null) {
				userMoreHolder.rootView.setOnClickListener(itemListener);
				userMoreHolder.rootView.setTag(m);
			}
			break;
		case 1:
			bindAvatar(userHolder.avatarView, m);
			// Type 1 rows must be UserResult, and their fields take the labels from
			// highlightUserField.
			UserResult ucm = (UserResult) m;
			SparseArray<String> userContentArray = ucm.getmContentArray();
			highlightText(userHolder.nameView, m.getDisplayName());
			if (ucm.getmContentArray().size() <= 0) {
				userHolder.firstInfoView.setVisibility(View.GONE);
				userHolder.secondInfoView.setVisibility(View.GONE);
			} else if (ucm.getmContentArray().size() == 1) {
				userHolder.firstInfoView.setVisibility(View.VISIBLE);
				int type = userContentArray.keyAt(0);
				highlightUserField(userHolder.firstInfoView, ucm, type);
				userHolder.secondInfoView.setVisibility(View.GONE);
			} else if (ucm.getmContentArray().size() >= 2) {
				userHolder.firstInfoView.setVisibility(View.VISIBLE);
				userHolder.secondInfoView.setVisibility(View.VISIBLE);
				int firstType = userContentArray.keyAt(0);
				highlightUserField(userHolder.firstInfoView, ucm, firstType);
				int secondType = userContentArray.keyAt(1);
				highlightUserField(userHolder.secondInfoView, ucm, secondType);
			}
			//when click item
			if (itemListener != null) {
				userHolder.rootView.setOnClickListener(itemListener);
				userHolder.rootView.setTag(m);
			}
			break;
		default:
			break;
		}
		
		return convertView;
	}
	
	
	/**
	 * The lookup is chosen by the model's type. Types 13, 14, 20 and 24 use the managers' temp
	 * lookups, messages branch on their chat type string, and types with no case leave the image
	 * view untouched.
	 */
	protected void bindAvatar(ImageView avatarView, SearchResultModel m){
		if(m == null){
			AppLogger.w("SearchResultAdapter" , " m is null some error happened");
			return;
		}
		switch(m.getType()){
		case 10:
			loadUserAvatar(avatarView, m);
			break;
		case 5:
			// Message models carry the conversation kind as a string. A value other than the four
			// checked sets no avatar.
			String mChatType = ((ChatMessageItem) m).getmChatType();
			if("group".equals(mChatType)){
				loadGroupAvatar(avatarView, m);
			}else if("single".equals(mChatType)){
				loadUserAvatar(avatarView, m);
			}else if("channel".equals(mChatType)) {
				loadChannelAvatar(avatarView, m);
			}else if("bot".equals(mChatType)){
				loadBotAvatar(avatarView, m);
			}

			break;
		case 19:
			loadChannelAvatar(avatarView, m);
			break;
		case 23:
			loadBotAvatar(avatarView, m);
			break;
		case 14:
			loadTempGroupAvatar(avatarView, m);
			break;
		case 20:
			loadTempChannelAvatar(avatarView, m);
			break;
		case 24:
			loadTempBotAvatar(avatarView, m);
			break;
		case 13:
			loadTempUserAvatar(avatarView, m);
			break;
		case 3:
			loadGroupAvatar(avatarView, m);
			break;
		case 1:
			loadUserAvatar(avatarView, m);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each loader follows one pattern: look the entity up by the model's name, and on a miss log a
	 * warning and show that kind's default drawable. A failed lookup therefore still replaces the
	 * image in a recycled row.
	 */
	private void loadGroupAvatar(ImageView avatarView, SearchResultModel m){
		Group group = GroupManager.getInstance().getGroupBySimpleName(m.getName());
		if(group == null){
			AppLogger.w("SearchResultAdapter" , "group is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_group);
			return ;
		}
		AvatarImageManager.getInstance().displayGroupAvatar(group, avatarView);
	}
	private void loadChannelAvatar(ImageView avatarView, SearchResultModel m){
		ChannelInfo channelInfo = ChannelManager.getSingleton().getChannelByName(m.getName());
		if(channelInfo == null){
			AppLogger.w("SearchResultAdapter" , "channel is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_channel);
			return;
		}
		// Channels and bots are displayed by their avatar key, while groups and users pass the
		// whole object to the image manager.
		AvatarImageManager.getInstance().displayChannel(channelInfo.avatarKey, avatarView);
	}

	private void loadBotAvatar(ImageView avatarView, SearchResultModel m){
		BotInfo botInfo = BotManager.getSingleton().getBotByName(m.getName());
		if(botInfo == null){
			AppLogger.w("SearchResultAdapter" , "channel is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_bot);
			return;
		}
		AvatarImageManager.getInstance().displayBot(botInfo.avatarKey, avatarView);
	}
	
	private void loadTempGroupAvatar(ImageView avatarView, SearchResultModel m){
		Group stgGroup = GroupManager.getInstance().getOneGroupFromTempGroup(m.getName());
		if(stgGroup == null){
			AppLogger.w("SearchResultAdapter" , "stg group is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_group);
			return;
		}
		AvatarImageManager.getInstance().displayGroupAvatar(stgGroup, avatarView);
	}
	private void loadTempChannelAvatar(ImageView avatarView, SearchResultModel m){
		ChannelInfo stgChannel = ChannelManager.getSingleton().getTempChannelByName(m.getName());
		if(stgChannel == null){
			AppLogger.w("SearchResultAdapter" , "stg channel is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_channel);
			return;
		}
		AvatarImageManager.getInstance().displayChannel(stgChannel.avatarKey, avatarView);
	}

	private void loadTempBotAvatar(ImageView avatarView, SearchResultModel m){
		BotInfo stgBot = BotManager.getSingleton().getTempBotByName(m.getName());
		if(stgBot == null){
			AppLogger.w("SearchResultAdapter" , "stg bot is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_bot);
			return;
		}
		AvatarImageManager.getInstance().displayBot(stgBot.avatarKey, avatarView);
	}

	/**
	 * The signed-in user is read through getUserMe instead of the name lookup. Everyone else goes
	 * through getUserInfoByName with both flags false.
	 */
	private void loadUserAvatar(ImageView avatarView, SearchResultModel m){
		User user = null;
		if(AppConfigManager.getInstance().getUsername().equals(m.getName())){
			user = UserManager.getInstance().getUserMe();
		}else{
			user = UserManager.getInstance().getUserInfoByName(m.getName(), false, false);
		}
		if(user == null){
			AppLogger.w("SearchResultAdapter" , "user is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_male);
			return;
		}
		AvatarImageManager.getInstance().displayUserAvatar(user, avatarView);
	}
	
	private void loadTempUserAvatar(ImageView avatarView, SearchResultModel m){
		// Works like loadUserAvatar but reads from the temp user store, with no special case for
		// the signed-in user.
		User user = UserManager.getInstance().getOneTempUser(m.getName());
		if(user == null){
			AppLogger.w("SearchResultAdapter" , " stg user is null some error happened");
			avatarView.setImageResource(R.drawable.ic_default_male);
			return ;
		}
		AvatarImageManager.getInstance().displayUserAvatar(user, avatarView);
	}
	
	/**
	 * Builds "label:snippet" with the keyword coloured. Keys listed in the switch pick a label
	 * string, and any other key keeps an empty label, giving ":snippet". The value for this key
	 * must be present, and the span offsets assume the keyword occurs in its lower-cased form.
	 */
	private void highlightUserField(TextView view, UserResult u, int type) {
		if(u == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String rulePre = "";
		switch (type) {
		case 4098:
			rulePre = context.getString(R.string.asimid);
			break;
		case 4099:
			rulePre = context.getString(R.string.nickname);
			break;
		case 4097:
			rulePre = context.getString(R.string.mobile_no);
			break;
		case 4100:
			rulePre = context.getString(R.string.signature);
			break;
		case 4101:
			rulePre = context.getString(R.string.region);
			break;
		default:
			break;
		}
		String text = u.getmContentArray().get(type);
		// The keyword is found in the full text, the text is cut around it, and then it is
		// searched for again. The cut can add a leading "..." and drop characters, which shifts
		// the index.
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);
		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) +  rulePre.length() + ":".length();
		end = start + mSearchKeyWords.length();
		// For example, label "Region" (6 chars) and snippet "...efghijklmn..." with keyword "hij"
		// at index 6 give start 6 + 6 + 1 = 13 and end 16. In "Region:...efghijklmn..." that span
		// covers exactly "hij".
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":" + text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start,
				end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Uses the same label-and-snippet format as highlightUserField with four channel labels.
	 * highlightRemoteChannelField uses the same keys and labels.
	 */
	private void highlightChannelField(TextView view, SparseMessage m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String rulePre = StringUtils.getEmptyString();
		switch (type) {
		case 5380:
			rulePre = context.getString(R.string.channel_name);
			break;
		case 5377:
			rulePre = context.getString(R.string.channel_id);
			break;
		case 5379:
			rulePre = context.getString(R.string.channel_intro);
			break;
		case 5378:
			rulePre = context.getString(R.string.channel_org);
			break;
		default:
			break;
		}
		String text = m.getmContentArray().get(type);
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);
		
		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) + rulePre.length()
				+ ":".length();
		end = start + mSearchKeyWords.length();
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":"
				+ text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Same format as highlightChannelField with the three bot labels, which
	 * highlightRemoteBotField shares.
	 */
	private void highlightBotField(TextView view, SparseContentMessage m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String rulePre = StringUtils.getEmptyString();
		switch (type) {
			case 5383:
				rulePre = context.getString(R.string.bot_name);
				break;
			case 5382:
				rulePre = context.getString(R.string.bot_des);
				break;
			case 5381:
				rulePre = context.getString(R.string.bot_id);
				break;
			default:
				break;
		}
		String text = m.getmContentArray().get(type);
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);

		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) + rulePre.length()
				+ ":".length();
		end = start + mSearchKeyWords.length();
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":"
				+ text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Matches highlightChannelField step for step, but takes the ContentListModelB used by type 20
	 * rows.
	 */
	private void highlightRemoteChannelField(TextView view,
			ContentListModelB m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String rulePre = StringUtils.getEmptyString();
		switch (type) {
		case 5380:
			rulePre = context.getString(R.string.channel_name);
			break;
		case 5377:
			rulePre = context.getString(R.string.channel_id);
			break;
		case 5379:
			rulePre = context.getString(R.string.channel_intro);
			break;
		case 5378:
			rulePre = context.getString(R.string.channel_org);
			break;
		default:
			break;
		}
		String text = m.getmContentArray().get(type);
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);
		
		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) + rulePre.length()
				+ ":".length();
		end = start + mSearchKeyWords.length();
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":"
				+ text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Matches highlightBotField step for step, but takes the ContentListModelA used by type 24
	 * rows.
	 */
	private void highlightRemoteBotField(TextView view,
			ContentListModelA m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String rulePre = StringUtils.getEmptyString();
		switch (type) {
			case 5383:
				rulePre = context.getString(R.string.bot_name);
				break;
			case 5382:
				rulePre = context.getString(R.string.bot_des);
				break;
			case 5381:
				rulePre = context.getString(R.string.bot_id);
				break;
			default:
				break;
		}
		String text = m.getmContentArray().get(type);
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);

		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) + rulePre.length()
				+ ":".length();
		end = start + mSearchKeyWords.length();
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":"
				+ text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Same label-and-snippet format with the call log keys. The switch has no default, so other
	 * keys keep the empty label.
	 */
	private void highlightCallLogField(TextView view, SecureSparseMessage m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		
		String rulePre = StringUtils.getEmptyString();
		switch (type) {
		case 5124:
			rulePre = context.getString(R.string.nickname);
			break;
		case 5123:
			rulePre = context.getString(R.string.mobile_no);
			break;
		case 5122:
			rulePre = context.getString(R.string.asimid);
			break;
		}
		
		String text = m.getmContentArray().get(type);
		
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);
		
		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) + rulePre.length()
				+ ":".length();
		end = start + mSearchKeyWords.length();
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":"
				+ text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Works like highlightUserField, but builds the prefix in a StringBuilder so the phone branch
	 * can return early with only a placeholder after the label.
	 */
	private void highlightRemoteUserField(TextView view, StgUSearchResultModel m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		int start;
		int end;
		String name = m.getName();
		String rulePre = StringUtils.getEmptyString();
		switch (type) {
		case 4099:
			rulePre = context.getString(R.string.nickname);;
			break;
		case 4097:
			rulePre = context.getString(R.string.mobile_no);
			break;
		case 4098:
			rulePre = context.getString(R.string.asimid);
			break;
		case 4101:
			rulePre = context.getString(R.string.region);
			break;
		case 4100:
			rulePre = context.getString(R.string.signature);
			break;
		}
		// The prefix is "label:", and the later span offset adds rulePre.length() plus one to step
		// past it.
		StringBuilder strBuilderPre = new StringBuilder();
		strBuilderPre.append(rulePre).append(":");
		
		String text = m.getmContentArray().get(type);
		// a full phone number longer than the keyword stays hidden
		if(4097 == type && 
				m.getmContentArray().get(4097).length() > mSearchKeyWords.length()){
			// This branch sets plain text with no coloured span.
			strBuilderPre.append(StringUtils2.getStrByResId(R.string.hide_phone));
			view.setText(strBuilderPre.toString());
			return;
		}
		start = text.toLowerCase().indexOf(mSearchKeyWords);
		end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);
		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) +  rulePre.length() + ":".length();
		end = start + mSearchKeyWords.length();
		SpannableStringBuilder stylePre = new SpannableStringBuilder(strBuilderPre.append(text).toString());
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start,
				end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Shows the whole text with no trimming. Only the first occurrence of the keyword in the
	 * lower-cased text is coloured. When the keyword is absent the text is shown plain, so names
	 * without a match still display.
	 */
	private void highlightText(TextView view, String m) {
		
		SpannableStringBuilder sbs = new SpannableStringBuilder(m);
		
		int start = m.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		
		if(-1 != start){
			int mainGreen = context.getResources().getColor(R.color.main_green);;
			sbs.setSpan(new ForegroundColorSpan(mainGreen), start,
					end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		
		view.setText(sbs);
		
	}
	
	/**
	 * One key is handled apart from the rest: its value is rendered as a joined member list, and
	 * the method returns before the snippet code. Every other key uses the usual label-and-snippet
	 * format.
	 */
	private void highlightGroupField(TextView view, ContentArrayItem m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String rulePre = "";
		String text = "";
		
		switch (type) {
		case 4353:
			rulePre = context.getString(R.string.asimid);
			break;
		case 4355:
			rulePre = context.getString(R.string.group_description);
			break;
		case 4354:
			String rulePre4 = context.getString(R.string.include_mem);
			StringBuilder strBuilderPre4 = new StringBuilder();
			strBuilderPre4.append(rulePre4).append(":");
			text = m.getmContentArray().get(type);
			int kw_color = context.getResources().getColor(R.color.main_green);
			// The value must be JSON array text. Each element is read back as a string.
			JSONArray jsArray = JSONArray.parseArray(text);
			int kw_index[] = new int[jsArray.size()];
			for(int i = 0; i < jsArray.size(); i++){
				if(i > 0 && i < jsArray.size()){
					// The separator goes between members only, never before the first one.
					strBuilderPre4.append(context.getString(R.string.splitflag));
				}
				String mem = jsArray.getString(i);
				int memIndex = mem.toLowerCase().indexOf(mSearchKeyWords);
				// Offsets are taken from the builder's length before the member is appended, so
				// they point into the final string. For example, prefix "Members:" has length 8,
				// so a first member "anna" searched for "an" records 8, while a member without the
				// keyword records -1.
				kw_index[i] = memIndex < 0 ? -1 : strBuilderPre4.length() + memIndex;
				strBuilderPre4.append(mem);
			}
			SpannableStringBuilder stylePre4 = new SpannableStringBuilder(strBuilderPre4.toString());
			// One span is set per member that contains the keyword. Members without it are
			// skipped.
			for(int index : kw_index){
				if(index < 0) continue;
				int start = index;
				int end = start + mSearchKeyWords.length();
				stylePre4.setSpan(new ForegroundColorSpan(kw_color), start,
						end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			view.setText(stylePre4);
			return;
		default:
			break;
		}
		text = m.getmContentArray().get(type);
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);
		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) +  rulePre.length() + ":".length();
		end = start + mSearchKeyWords.length();
		
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":"
				+ text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start,
				end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	/**
	 * Mirrors highlightGroupField, including the member list branch, for the ContentListModelC of
	 * type 14 rows.
	 */
	private void highlightRemoteGroupField(TextView view, ContentListModelC m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String rulePre = StringUtils.getEmptyString();
		String text;
		switch (type) {
		case 4353:
			rulePre = context.getString(R.string.asimid);
			break;
		case 4355:
			rulePre = context.getString(R.string.group_description);
			break;
		case 4354:
			String rulePre4 = context.getString(R.string.include_mem);
			StringBuilder strBuilderPre4 = new StringBuilder();
			strBuilderPre4.append(rulePre4).append(":");
			text = m.getmContentArray().get(type);
			int kw_color = context.getResources().getColor(R.color.main_green);
			JSONArray jsArray = JSONArray.parseArray(text);
			int kw_index[] = new int[jsArray.size()];
			for(int i = 0; i < jsArray.size(); i++){
				if(i > 0 && i < jsArray.size()){
					strBuilderPre4.append(context.getString(R.string.splitflag));
				}
				String mem = jsArray.getString(i);
				// Member names here are matched as stored, without lower-casing first.
				int memIndex = mem.indexOf(mSearchKeyWords);
				kw_index[i] = memIndex < 0 ? -1 : strBuilderPre4.length() + memIndex;
				strBuilderPre4.append(mem);
			}
			SpannableStringBuilder stylePre4 = new SpannableStringBuilder(strBuilderPre4.toString());
			for(int index : kw_index){
				if(index < 0) continue;
				int start = index;
				int end = start + mSearchKeyWords.length();
				stylePre4.setSpan(new ForegroundColorSpan(kw_color), start,
						end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			view.setText(stylePre4);
			return;
		default:
			break;
		}
		text = m.getmContentArray().get(type);
		int start = text.toLowerCase().indexOf(mSearchKeyWords);
		int end = start + mSearchKeyWords.length();
		text = trimAroundKeyword(start, end, text);
		//nickname:rulePre.length() + ":".length()
		start = text.toLowerCase().indexOf(mSearchKeyWords) +  rulePre.length() + ":".length();
		end = start + mSearchKeyWords.length();
		SpannableStringBuilder stylePre = new SpannableStringBuilder(rulePre + ":"
				+ text);
		int mainGreen = context.getResources().getColor(R.color.main_green);
		stylePre.setSpan(new ForegroundColorSpan(mainGreen), start,
				end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		view.setText(stylePre);
	}
	
	// keeps a few characters around the keyword and marks cut text with "..."
	private String trimAroundKeyword(int start, int end, String m){
		// start and end are indices in the untrimmed text. With contextLength 3, text
		// "abcdefghijklmnop" and keyword "hij" (start 7, end 10), the front cut gives
		// "...efghijklmnop". Since 13 is less than its length 15, it is then cut to
		// "...efghijklmn...". Text whose keyword starts within 3 characters of the beginning is
		// not cut at the front.
		if(start > contextLength){
			m = "..." + m.substring(start - contextLength);
		}
		if(end + contextLength < m.length()){
			m = m.substring(0, end + contextLength) + "...";
		}
		return m;
	}
	
	/**
	 * Fills a message row's content line. One key adds a sender prefix: the "you" string for the
	 * signed-in user, otherwise the sender's display name if the lookup finds one. Other keys, or
	 * an unknown sender, give no prefix.
	 */
	private void bindMessageText(TextView view, ChatMessageItem m, int type) {
		if(m == null){
			AppLogger.w("SearchResultAdapter" , "m is null set nickname is failed");
			return;
		}
		String str = "";
		switch (type) {
		case 4609:
			String src = m.getmSrc();
			if(AppConfigManager.getInstance().getUsername().equals(src)){
				str = context.getString(R.string.you);
			}else{
				User userInfo = UserManager.getInstance().getUserInfoByName(src, false, false);
				if(userInfo != null){
					str = userInfo.getDisplayName();
				}
			}
			break;
		default:
			str = StringUtils.getEmptyString();
			break;
		}
		StringBuilder sb = new StringBuilder();
		// strLength counts the colon appended after a non-empty sender, so the offsets below skip
		// both the name and the colon.
		int strLength = 0;
		if(!StringUtils.getEmptyString().equals(str)){
			strLength = 1;
			sb.append(str);
			sb.append(":");
		}
		
		// More than one matching message shows only a count string formatted with that count. A
		// single message is rendered by its destroy mode, and a mode other than the two checked
		// leaves the line unset.
		if(m.getmMsgCount() > 1){
			view.setText(context.getString(R.string.x_relate_chat_record, m.getmMsgCount()));
		}else if("never_burn".equals(m.getmDestroy())){
			String text = m.getmContentArray().get(type);
			// For example, with sender "Bob", text "hello wonderful world today" and keyword "won"
			// at 6, start is 6 + 3 + 1 = 10 and end is 13. Since 16 is less than 27, the text
			// becomes its first 13 - 3 - 1 + 3 = 12 characters, "hello wonder". The row shows
			// "Bob:hello wonder" with "won" coloured, and the front of the text is never cut here.
			int start = text.toLowerCase().indexOf(mSearchKeyWords) + str.length() + strLength;
			int end = start + mSearchKeyWords.length();
			if(contextLength + end < text.length()){
				text = text.substring(0, end - str.length() - strLength + contextLength);
			}
			SpannableStringBuilder stylePre = new SpannableStringBuilder(sb.append(text).toString());
			int mainGreen = context.getResources().getColor(R.color.main_green);
			stylePre.setSpan(new ForegroundColorSpan(mainGreen), start,
					end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			view.setText(stylePre);
		}else if("burn_after_read".equals(m.getmDestroy())){
			// Burn-after-read messages show the sender prefix and a fixed notice instead of the
			// content.
			sb.append(context.getString(R.string.this_is_should_burn_msg));
			view.setText(sb.toString());
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		SearchResultModel m = results.get(position);
		return m.getType();
	}
	
	/**
	 * Holder for type 17 rows, which show the fixed search-more text.
	 */
	class SearchMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	
	/**
	 * Holder for type 25 count rows.
	 */
	class LocalMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	/**
	 * Holder for type 16 count rows.
	 */
	class RemoteMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	/**
	 * Holder for type 13 rows. thirdInfoView is looked up but always hidden in getView.
	 */
	class RemoteUserHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
		private TextView thirdInfoView;
		private Button actionButton;
	}
	
	/**
	 * Holder for type 20 rows, whose button uses the follow-channel listener.
	 */
	class FollowChannelHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
		private Button actionButton;
	}

	/**
	 * Holder for type 24 rows, whose button uses the follow-bot listener.
	 */
	class followBotHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
		private Button actionButton;
	}
	
	/**
	 * Holder for type 14 rows, whose button uses the join-group listener.
	 */
	class JoinGroupHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
		private Button actionButton;
	}
	
	/**
	 * Holder for type 21 count rows.
	 */
	class TempChannelMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	
	/**
	 * Holder for type 15 count rows.
	 */
	class TempUserMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	
	/**
	 * Holder for type 23 rows, bound with bot labels.
	 */
	class BotHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
	}
	
	/**
	 * Holder for type 19 rows, bound with channel labels.
	 */
	class ChannelHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
	}
	
	/**
	 * Holder for type 22 count rows.
	 */
	class BotMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	/**
	 * Holder for type 18 count rows.
	 */
	class ChannelMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	/**
	 * Holder for type 11 count rows.
	 */
	class CallLogMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	/**
	 * Holder for type 10 rows, whose two lines are filled by the call log branch.
	 */
	class CallLogHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
	}
	
	/**
	 * Holder for type 5 message rows, with one content line filled by bindMessageText.
	 */
	class MessageHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView contentView;
	}
	
	/**
	 * Holder for type 6 count rows.
	 */
	class MessageMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	
	/**
	 * Holder for type 3 rows, bound through highlightGroupField.
	 */
	class GroupHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
	}
	
	/**
	 * Holder for type 4 count rows.
	 */
	class GroupMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	
	/**
	 * Holder for type 1 rows, bound through highlightUserField.
	 */
	class UserHolder{
		private View rootView;
		private ImageView avatarView;
		private TextView nameView;
		private TextView firstInfoView;
		private TextView secondInfoView;
	}
	
	/**
	 * Holder for type 2 count rows.
	 */
	class UserMoreHolder{
		private View rootView;
		private TextView titleView;
	}
	
	/**
	 * Holder for type 12 section titles. It has no root view because titles take no clicks.
	 */
	class TitleHolder{
		private TextView titleView;
	}

}
