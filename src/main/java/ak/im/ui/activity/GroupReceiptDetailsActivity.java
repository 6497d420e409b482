/*
 * Lists group members by receipt state for one message, which it takes from MessageManager's
 * temporary store under the "message.im.key" extra. destroyType picks both the server query kind
 * and the count labels; an "on_destroy" message status overrides the message's own destroy
 * setting. onStart registers a broadcast receiver and EventBus and onStop removes both, while
 * every onResume starts a fresh query. The background handler rebuilds unreadMembers and
 * readMembers from the server reply, and refreshReadLists draws at most eight members per grid. It
 * also hands the full lists to GroupManager for the "more" screens. ChatMessageFlags events about
 * this message re-query only for "never_burn" messages.
 */
package ak.im.ui.activity;

import ak.event.GroupReceiptsQueryEvent;
import ak.event.GroupReceiptsLoadedEvent;
import ak.event.ChatMessageFlags;
import app.R;
import app.Constants;
import app.chat.utils.AppLogger;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.GroupElementAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists which group members have or have not read, burned or remotely destroyed one message. A
 * query runs on a background thread (GroupReceiptsQueryEvent), and the grids redraw on the main thread
 * (GroupReceiptsLoadedEvent).
 */
public class GroupReceiptDetailsActivity extends SwipeBackActivity
{
	private static final String TAG = "GroupReceiptDetailsActivity";
	private ChatMessage message = null;
	/**
	 * Both lists hold GroupUser objects. They are rebuilt by the background handler and read on
	 * the main thread by refreshReadLists.
	 */
	private ArrayList<Object> unreadMembers = new ArrayList<>();
	private ArrayList<Object> readMembers = new ArrayList<>();
	private TextView unreadCountText,readCountText;
	private TextView unreadMoreText,readMoreText;
	private TextView titleBackBtn;
	private GridView unreadGrid;
	private GridView readGrid;
	private Group group;
	private Intent intent;
	/**
	 * Set by refreshReadLists. While a flag is false, the matching "more" click does nothing.
	 */
	private boolean hasUnread;
	private boolean hasRead;
	private View mainHead;
	/**
	 * Expected values are "on_destroy", "burn_after_read" or "never_burn". Any other value makes
	 * refreshReadLists return before it sets the count labels.
	 */
	private String destroyType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any exception during setup is only printed, and the activity stays open.
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.group_msg_details_layout);
			initViews();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Only "never_burn" messages trigger a new query here; other destroy types ignore flag
	 * updates.
	 */
	private void queryReadStatusIfNeeded(){
		if ("never_burn".equals(destroyType)) {
			requestReadStatus();
		} else if("burn_after_read".equals(destroyType)) {
		}
	}
	private void initViews()
	{
		intent = getIntent();
		unreadCountText = (TextView) findViewById(R.id.unread_msg_count_tv);
		unreadMoreText = (TextView) findViewById(R.id.unread_more_tv);
		readMoreText = (TextView) findViewById(R.id.read_more_tv);
		readCountText = (TextView) findViewById(R.id.read_msg_count_tv);
		titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
		titleBackBtn.setOnClickListener((v)->finish());
		unreadGrid = (GridView) findViewById(R.id.unread_msg_grid);
		readGrid = (GridView) findViewById(R.id.read_msg_grid);
		unreadGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		readGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		if (intent != null) {
			String uniqueTmpMsgKey = getIntent().getStringExtra("message.im.key");
			message = MessageManager.getTmpMsg(uniqueTmpMsgKey);
		} else {
			AppLogger.warn(TAG, "intent is null");
		}
		if (message != null) {
			// A remotely destroyed message is treated as "on_destroy" whatever its burn setting,
			// which also selects the "remotedestroyed" query later.
			if ("on_destroy".equals(message.getStatus())) {
				destroyType = "on_destroy";
			} else {
				destroyType = message.getDestroy();
			}
			// Burn-after-read messages show zero counts right away, before the first query
			// returns.
			if ("burn_after_read".equals(destroyType)) {
				unreadCountText.setText(getString(R.string.unburn_preson_counts) + "0");
				readCountText.setText(getString(R.string.burn_preson_counts) + "0");
			}
		}
		// The full member lists were already stored in GroupManager by refreshReadLists. The next
		// screen therefore receives only a purpose string and the group simple name.
		unreadMoreText.setOnClickListener((v)->{
			if (!hasUnread) return;
			Intent intent = new Intent(GroupReceiptDetailsActivity.this, UserListActivity.class);
			if ("burn_after_read".equals(destroyType)) {
				intent.putExtra("purpose", "display_unburn_member");
			} else {
				intent.putExtra("purpose", "display_read_member");
			}
			intent.putExtra("aim_group", group.getSimpleName());
			startActivity(intent);
		});
		readMoreText.setOnClickListener((v)->{
			if (!hasRead) return;
			Intent intent = new Intent(GroupReceiptDetailsActivity.this, UserListActivity.class);
			if ("burn_after_read".equals(destroyType)) {
				intent.putExtra("purpose", "display_burn_member");
			} else {
				intent.putExtra("purpose", "display_unread_member");
			}
			intent.putExtra("aim_group", group.getSimpleName());
			startActivity(intent);
		});
		// The "aim_group" extra is mapped to a simple name before the group lookup. A missing
		// group finishes the activity.
		group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance()
				.getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
		if (group == null)
		{
			AppLogger.warn(TAG, "group is null finish activity.");
			finish();
			return;
		}

		// This first draw uses the still-empty lists, so both layouts are hidden and both counts
		// read zero until a query finishes.
		refreshReadLists();
	}
	/**
	 * Shows a progress dialog and posts the query. Both GroupReceiptsQueryEvent exits post
	 * GroupReceiptsLoadedEvent, so the dialog always gets a dismiss.
	 */
	private void requestReadStatus() {
		String text = getString(R.string.querying_pls_wait);
		getIBaseActivity().showPGDialog(null, "" + text);
		// The progress dialog is dismissed in refreshReadLists, after the background query posts
		// GroupReceiptsLoadedEvent.
		EventBus.getDefault().post(new GroupReceiptsQueryEvent());
	}
	/**
	 * Receiver and EventBus registration start here and end in onStop, so the query and load
	 * handlers only run while the screen is visible.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.AUKEY_STATUS_UPDATE);
		filter.addAction(Constants.REFRESH_GROUP_INFO);
		registerReceiver(receiver, filter);
		registerEventBus();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// A query runs on every resume, so returning from a "more" list screen reloads the
		// receipts.
		requestReadStatus();
		updateTitleColor();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(receiver);
		unregisterEventBus();
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateTitleColor()
	{
		mainHead = findViewById(R.id.main_head);
		// Only the group's security flag picks the colours here; no security mode is consulted.
		if (group != null && group.isSecurity()) {
			mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	/**
	 * REFRESH_GROUP_INFO re-resolves the group and closes the screen with a toast if it is gone;
	 * otherwise only the title colours change and the lists are not re-queried.
	 * AUKEY_STATUS_UPDATE is only logged.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			AppLogger.info(TAG, "recv action:" + action);
			if (action.equals(Constants.REFRESH_GROUP_INFO))
			{
				group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance()
						.getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
				if (group == null)
				{
					AppLogger.warn(TAG, "mgroup is null,return.");
					showToast(getString(R.string.group_expired));
					finish();
					return;
				}
				AppLogger.info(TAG, "refresh read list after recv action:" + action);
				updateTitleColor();
			}

		}
	};

	//**************************event bus*****************************************
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets the receiver's later getIntent() lookup see the new
		// "aim_group" extra. The message itself is not reloaded.
		this.intent=intent;
		setIntent(intent);
	}

	private void registerEventBus(){
		EventBus.getDefault().register(this);
	}
	private void unregisterEventBus(){
		EventBus.getDefault().unregister(this);
	}
	public void onEventMainThread(ChatMessageFlags messageFlags){
		ChatMessage in_message = messageFlags.message;
		// A flags event without a message counts as possibly affecting this one and triggers the
		// same conditional query.
		if(in_message==null) {
			queryReadStatusIfNeeded();
			return;
		}
		if(message!=null&&in_message.getUniqueId().equals(message.getUniqueId())) {
			queryReadStatusIfNeeded();
		}
	}
	/**
	 * When the message, its id, the group or the group name is missing, the lists are left as they
	 * are. A loaded event is still posted so the progress dialog closes.
	 */
	public void onEventBackgroundThread(GroupReceiptsQueryEvent event) {
		if (message == null || message.getUniqueId()==null||group==null || group.getSimpleName() == null ) {
			AppLogger.warn(TAG, "some var is null give up do refresh");
			EventBus.getDefault().post(new GroupReceiptsLoadedEvent());
			return;
		}
		String timeSign;
		// The query kind follows the message state: "on_destroy" asks for "remotedestroyed",
		// burn-after-read for "destroyed", and everything else for "read".
		if ("on_destroy".equals(message.getStatus())) {
			timeSign = "remotedestroyed";
		} else {
			if (message.getDestroy().equals("burn_after_read")) {
				timeSign = "destroyed";
			} else {
				timeSign = "read";
			}
		}
		JSONArray membersArr = MessageManager.getInstance().queryMsgStatusFromServer(group.getSimpleName(), message.getUniqueId(), timeSign);
		// A null response keeps the previous lists. GroupReceiptsLoadedEvent is still posted, so the dialog is
		// dismissed.
		if ((membersArr != null)) {
			// The lists are cleared only when the server returned an array, so a null reply
			// redraws the previous results.
			if (readMembers != null) readMembers.clear();
			if (unreadMembers != null) unreadMembers.clear();
			try {
				for (int i = 0; i < membersArr.size(); i++) {
					JSONObject member = (JSONObject) membersArr.get(i);
					String name = member.getString("username");
					String reckonAs = member.getString("status");
					// The not-yet statuses are "unread", "undestroyed" and "unremotedetroyed", and
					// the done statuses are "read", "destroyed" and "remotedestroyed". Any other
					// status is skipped. For example, a reply of
					// [{username:a,status:read},{username:b,status:unread}] gives readMembers [a]
					// and unreadMembers [b].
					if ("unread".equals(reckonAs) || "undestroyed".equals(reckonAs) || "unremotedetroyed".equals(reckonAs)) {
						if (unreadMembers == null) unreadMembers = new ArrayList<Object>();
						// Names that are not members of the group, or whose member has no user,
						// are logged and left out of both lists.
						GroupUser user = group.getMemberByName(name);
						if (user != null && user.getUser() != null) {
							unreadMembers.add(user);
						} else {
							AppLogger.warn(TAG, "group usser is null,name:" + name);
						}
					} else if ("read".equals(reckonAs) || "destroyed".equals(reckonAs) || "remotedestroyed".equals(reckonAs)) {
						if (readMembers == null) readMembers = new ArrayList<Object>();
						GroupUser user = group.getMemberByName(name);
						if (user != null && user.getUser() != null) {
							readMembers.add(user);
						} else {
							AppLogger.warn(TAG, "group usser is null,name:" + name);
						}
					}
				}
			} catch (Exception e) {
				// A malformed entry ends the loop, so members parsed before it are kept and the
				// rest are dropped.
				e.printStackTrace();
			}
		}
		EventBus.getDefault().post(new GroupReceiptsLoadedEvent());
	}

	public void onEventMainThread(GroupReceiptsLoadedEvent event){
		refreshReadLists();
	}

	/**
	 * For example, 13 unread members give a grid of 8 and a count label of 13. The first eight are
	 * copied out of each subList view, because that view is backed by a list the background
	 * handler clears later.
	 */
	private void refreshReadLists() {
		hasUnread = unreadMembers.size() > 0;
		hasRead = readMembers.size() > 0;
		GroupManager.getInstance().setUnreadMembers(unreadMembers);
		GroupManager.getInstance().setReadMembers(readMembers);
		List<Object> unreadTempList = unreadMembers.subList(0, Math.min(unreadMembers.size(), 8));
		List<Object> readTemList = readMembers.subList(0, Math.min(readMembers.size(), 8));
		ArrayList<Object> unreadList = new ArrayList<>(unreadTempList.size());
		ArrayList<Object> readList = new ArrayList<>(readTemList.size());
		for (Object temp : unreadTempList) unreadList.add(temp);
		for (Object temp : readTemList) readList.add(temp);
		unreadGrid.setAdapter(new GroupElementAdapter(unreadList));
		readGrid.setAdapter(new GroupElementAdapter(readList));
		// Also runs on the initial draw from initViews, when no progress dialog has been shown.
		getIBaseActivity().dismissPGDialog();
		String unreadOfStringId;
		String readStringId;
		if ("burn_after_read".equals(destroyType)) {
			unreadOfStringId = getString(R.string.unburn_preson_counts);
			readStringId = getString(R.string.burn_preson_counts);
		} else if ("never_burn".equals(destroyType)) {
			unreadOfStringId = getString(R.string.unread_preson_counts);
			readStringId = getString(R.string.read_preson_counts);
		} else if("on_destroy".equals(destroyType)){
			unreadOfStringId = getString(R.string.undestroy_person_counts);
			readStringId = getString(R.string.destroy_person_counts);
		}else {
			AppLogger.warn(TAG, "other unknow,messgae type:" + destroyType);
			return;
		}
		if ((unreadMembers == null) || (unreadMembers.size() == 0)) {
			findViewById(R.id.undo_layout).setVisibility(View.GONE);
			// The count strings are format patterns filled with the member count; an empty list
			// hides its layout and shows 0.
			unreadCountText.setText(String.format(unreadOfStringId, 0));
		} else {
			findViewById(R.id.undo_layout).setVisibility(View.VISIBLE);
			unreadCountText.setText(String.format(unreadOfStringId, unreadMembers.size()));
		}
		if ((readMembers == null) || (readMembers.size() == 0)) {
			findViewById(R.id.do_layout).setVisibility(View.GONE);
			readCountText.setText(String.format(readStringId, 0));
		} else {
			findViewById(R.id.do_layout).setVisibility(View.VISIBLE);
			readCountText.setText(String.format(readStringId, readMembers.size()));
		}

	}


}
