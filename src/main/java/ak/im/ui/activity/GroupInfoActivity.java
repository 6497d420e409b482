/*
 * Shows one chat group's details and lets the user act on them: avatar, names, description, ID,
 * storage capacity, member grids and a set of group switches. initViews resolves the group from
 * the "aim_group" extra and wires every view. refreshSwitches then fills the views from the Group
 * object and enables edits only for the owner or a manager. Switch changes go to the server
 * through updateGroupField, which flips the switch back on failure; the push switch instead goes
 * through PushStatusTask. Broadcasts registered between onResume and onPause, and EventBus events
 * registered from initViews until onDestroy, keep the screen in step with changes made elsewhere.
 * Results from child screens come back to onActivityResult and are told apart by request code.
 */
package ak.im.ui.activity;

import ak.event.GroupMemberNickChangedEvent;
import ak.event.StringPairBean;
import ak.event.GroupEventInfo;
import ak.event.GroupEvent;
import ak.event.KeyValuePair;
import ak.event.GroupInfoRefreshEvent;
import ak.event.UserOrGroupEvent;
import ak.event.ResultHintInfo;
import ak.event.AsimIdResultEvent;
import ak.event.TextMessage;
import ak.event.GroupResultHintEvent;
import ak.event.GroupAvatarChangedEvent;
import ak.im.listener.GroupMemberLongClickListener;
import ak.im.task.ActivityProgressTask;
import app.Constants;
import app.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import app.im.module.SessionInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.ui.view.GroupElementAdapter;
import app.im.ui.view.CapacityFormatter;
import app.chat.utils.TimeUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.OrgNodeComparator;
import app.chat.utils.ShareUtil;
import app.chat.utils.StringUtils2;
import app.chat.utils.AkeyChatUtils;
import app.im.module.OperationItem;
import app.smack.PushStatusIq;
import app.smack.MucRoomNicknameIQ;
import app.view.AKSwitchBtn;
import app.view.CircleImageView;
import app.view.AKAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;


import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;

import ak.rx.SafeObserver;

/**
 * 群组信息界面
 */
public class GroupInfoActivity extends SwipeBackActivity {

	private final static String TAG = "GroupInfoActivity";

	/**
	 * Whether the current user is the group's owner or a manager. It is recomputed from the Group
	 * in initViews, refreshGroupInfo, refreshSwitches and the refresh broadcast, and every edit
	 * listener checks it before acting.
	 */
	private boolean isOwnerOrManager = false;

	/**
	 * Camera output file for a new avatar. onSaveInstanceState keeps its path and onCreate
	 * restores it, so request code 4 can still find the photo if the activity was recreated while
	 * the camera was open.
	 */
	private File avatarTempFile;

	// 群组头像
	private CircleImageView groupAvatar;

	// 群组昵称
	private TextView groupNickText;

	private TextView myNicknameText;

	private TextView memberCountText;

	private TextView groupOwnerText;

	private TextView groupChatBtn;

	private TextView groupDescriptionText;

	private TextView akeyIdText;

	private TextView exitGroupBtn;

	// 以下项是开关
	private AKSwitchBtn pushToggle;

	private AKSwitchBtn screenshotPunishToggle;

	private AKSwitchBtn onlyOwnerVoiceToggle;

	private AKSwitchBtn blackBoardToggle;

	private AKSwitchBtn onlyAudioToggle;

	private AKSwitchBtn searchByAkeyToggle;

	private AKSwitchBtn publicGroupToggle;

	private TextView capacityText;

	private TextView titleBackBtn;

	private View memberDivider;

	private AKSwitchBtn joinDirectToggle;
	private AKSwitchBtn memberHideToggle;

	private AKSwitchBtn remoteDestroyToggle;

	/**
	 * Items for the main member grid: GroupUser entries, plus the String "invite_member" as the
	 * last item for owners and managers. The grid's click listener tells the two apart by type.
	 */
	private ArrayList<Object> displayMembers = new ArrayList<Object>();
	/**
	 * Members on the group's special-attention list, shown in their own grid and rebuilt by
	 * refreshAttentionList.
	 */
	private ArrayList<Object> attentionMembers = new ArrayList<Object>();

	/**
	 * Set by the status receiver while it refreshes the screen, so switch listeners that fire
	 * during the refresh return without sending anything to the server.
	 */
	boolean suppressListeners = false;

	/**
	 * The group on display. The refresh broadcast can replace it with a newer instance from
	 * GroupManager.
	 */
	private Group group;

	/**
	 * Session ID for this group, used by the capacity query. It comes from the existing session if
	 * there is one, otherwise it is derived from the group's simple name and the account.
	 */
	private String sessionId;

	/**
	 * The no-title feature is requested before super.onCreate and setContentView because Android
	 * rejects window features once content has been added. The saved temp-file path is restored
	 * after initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_info);
		initViews();
		if (savedInstanceState != null && savedInstanceState.getString("avatar_temp_file") != null) {
			avatarTempFile = new File(savedInstanceState.getString("avatar_temp_file"));
		}
	}

	private void initViews() {
		// Registration comes before the null-group check, so an early finish still pairs with the
		// unregister call in onDestroy.
		EventBus.getDefault().register(this);
		// The extra holds the group's full name; it is mapped to a simple name before the lookup,
		// and a missing group closes the screen.
		String aimSessionFullName = getIntent().getStringExtra("aim_group");
		group = GroupManager.getInstance().getGroupBySimpleName(
				GroupManager.getInstance().getSimpleNameByGroupname(aimSessionFullName));
		if (null == group) {
			AppLogger.w(TAG, "group is null");
			finish();
			return;
		}
		isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
		// Prefer the existing session's ID and derive one only when no session is found.
		SessionInfo akSession = SessionManager.getInstance().getAKSession(aimSessionFullName);
		if (akSession != null) {
			sessionId = akSession.getSessionId();
		} else {
			String mAccount = AppConfigManager.getInstance().getUsername();
			sessionId = StringUtils2.getSessionIdByName(group.getSimpleName(),mAccount);
		}
		titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
		titleBackBtn.setOnClickListener(v -> {
				finish();
		});
		groupAvatar = (CircleImageView) findViewById(R.id.group_avatar_img);
		groupNickText = (TextView) findViewById(R.id.group_nick_text);
		groupNickText.setSelected(true);
		memberCountText = (TextView) findViewById(R.id.group_member_count);
		memberDivider = findViewById(R.id.v_member_divider);
		// Tapping the member count opens the full member list, keyed by the group's simple name.
		memberCountText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (group != null) {
					Intent intent = new Intent();
					intent.setClass(GroupInfoActivity.this.context, UserListActivity.class);
					intent.putExtra("purpose", "display_whole_group_member");
					intent.putExtra("aim_group", group.getSimpleName());
					startActivity(intent);
				}
			}
		});
		groupOwnerText = (TextView) findViewById(R.id.group_owner_text);
		groupOwnerText.setSelected(true);
		groupDescriptionText = (TextView) findViewById(R.id.group_description_text);
		akeyIdText = (TextView) findViewById(R.id.group_akey_id);
		specialAttnGrid = (GridView) findViewById(R.id.special_attn_list_g_view);
		pushToggle = (AKSwitchBtn) findViewById(R.id.groupchat_msg_push_toggle_btn);
		screenshotPunishToggle = (AKSwitchBtn) findViewById(R.id.groupchat_screenshotpunish_toggle_btn);
		onlyOwnerVoiceToggle = (AKSwitchBtn) findViewById(R.id.groupchat_msg_banned_toggle_btn);
		blackBoardToggle = (AKSwitchBtn) findViewById(R.id.groupchat_msg_black_board_toggle_btn);
		onlyAudioToggle = (AKSwitchBtn) findViewById(R.id.groupchat_msg_audio_toggle_btn);
		searchByAkeyToggle = (AKSwitchBtn) findViewById(R.id.allow_search_by_akey_id);
		// 是否公开群的开关
		publicGroupToggle = (AKSwitchBtn) findViewById(R.id.groupchat_public_group_toggle_btn);
		// 是否允许直接加入群的开关
		joinDirectToggle = (AKSwitchBtn) findViewById(R.id.tb_join_direct);
		// 成员是否可见的开关
		memberHideToggle = (AKSwitchBtn) findViewById(R.id.switch_btn_mem_hide);
		remoteDestroyToggle = (AKSwitchBtn) findViewById(R.id.tb_allow_remote_destroy);

		findViewById(R.id.qr_code).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				if(group != null){
					AkeyChatUtils.startQRCodeActivity(GroupInfoActivity.this, "groupinfo",
							group.getSimpleName(),null);
				}
			}
		});
		// Builds an outgoing "card" message whose JSON content carries the group's name, nickname,
		// ID and avatar URL, marks it encrypted and read, and passes it on to be forwarded.
		findViewById(R.id.share_group_card).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				if(group != null){
					ChatMessage message = new ChatMessage();
					JSONObject js = new JSONObject();
					message.setReadStatus("read");

					message.setDir("send_message");
					message.setFrom(UserManager.getInstance().getUserMe().getJID());
					message.setType("card");
					message.setDestroy("never_burn");
					message.setmAttention(null);
					message.setTime(TimeUtils.getDate(TimeUtils.getRightTime()));
					message.setTimestamp(TimeUtils.getRightTime() + "");
					message.setSecurity("encryption");
					MessageManager.setSecurity(message,true);//即将转发的一条消息默认是加密的
					message.setUniqueId(StringUtils2.genMessageUniqueId());
					js.put("name", group.getSimpleName());
					js.put("nickname", group.getNickName());
					js.put("akeyid", group.getAkeyId());
					js.put("photo_thumb_url", group.getAvatarUrl());
					js.put("card_type", "group");
					message.setContent(js.toString());
					message.loadsCardInfo(js.toString());

					AkeyChatUtils.prepareTransmitMsg(message, GroupInfoActivity.this);
				}
			}
		});

		//群主身份的转移
		transferOwnerLayout = findViewById(R.id.transfer_group_owner_layout);
		// Only the owner gets the user picker for handing over ownership; for anyone else the tap
		// does nothing. showTransferOwnerDialog reuses this handler through performClick.
		transferOwnerLayout.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				if(group != null){
					String myName = AppConfigManager.getInstance().getUsername();
					if(group.isOwner(myName)){
						Intent intent = new Intent();
						intent.setClass(GroupInfoActivity.this.context, UserListActivity.class);
						intent.putExtra("purpose", "select_a_user_transfer");
						intent.putExtra("aim_group", group.getSimpleName());
						startActivity(intent);
					}
				}
			}
		});
		nicknameLayout = findViewById(R.id.set_group_nickname_layout);
		myNicknameText = (TextView) findViewById(R.id.my_group_nick_txt);
		//更新显示当前的群内昵称
		refreshMyNickname();
		nicknameLayout.setOnClickListener((View v) -> openNicknameEdit());
		// 退出群或者设置设置群解散
		exitGroupBtn = (TextView) findViewById(R.id.exit_group_btn);
		// Does nothing unless connected. The owner is offered transfer-or-dissolve, because the
		// owner cannot simply quit; everyone else gets the plain quit confirmation.
		exitGroupBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AkeyChatUtils.checkIsConnected()) {
					if (group.isOwner(AppConfigManager.getInstance().getUsername())) {
						showTransferOwnerDialog();
					} else {
						showQuitGroupDialog();
					}
				}
			}
		});
		groupChatBtn = (TextView) findViewById(R.id.group_chat_btn);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing chat screen in the task. The group is passed
		// by its full name, not the simple name.
		groupChatBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(GroupInfoActivity.this.context, GroupChatActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("message.prop.chattype", "group");
				intent.putExtra("aim_group", group.getName());
				intent.putExtra("start_mode_key", AKeyManager.isSecurity());
				GroupInfoActivity.this.startActivity(intent);
			}
		});
		if (group != null) {
			pushToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				// The group takes the toggle's state (true: no push) before the task sends it.
				group.setPushStatus(isChecked);
				new PushStatusTask().execute();
			});
			// The saved state is set without an event before the listener is attached, so loading
			// it never triggers a server update.
			screenshotPunishToggle.setCheckedImmediatelyNoEvent(group.isScreenShotPunish());
			screenshotPunishToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				// Only the owner may change screenshot punishment; a manager's toggle is also
				// disabled in refreshSwitches.
				if (!group.isOwner(AppConfigManager.getInstance().getUsername())) {
					return;
				}
				// The new value is sent as the string "true" or "false". On failure,
				// updateGroupField parses it back to restore the previous state.
				updateGroupField("screenshot_punish", "" + screenshotPunishToggle.isChecked());

			});
			onlyOwnerVoiceToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("only_owner_voice", "" + onlyOwnerVoiceToggle.isChecked());
			});
			// This switch is inverted relative to the model: checked means the black board is not
			// forbidden.
			blackBoardToggle.setCheckedImmediatelyNoEvent(!group.isForbiddenBlackBoard());
			blackBoardToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("black_board", "" + blackBoardToggle.isChecked());
			});
			onlyAudioToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("only_audio", "" + onlyAudioToggle.isChecked());
			});
			searchByAkeyToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("akeyidsearchswitch", "" + searchByAkeyToggle.isChecked());
			});
			// 公开群的开关
			publicGroupToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("public_group", "" + publicGroupToggle.isChecked());
			});
			joinDirectToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("join_direct", "" + joinDirectToggle.isChecked());
			});
			memberHideToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("memberHide", "" + memberHideToggle.isChecked());
			});
			remoteDestroyToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (suppressListeners) {
					return;
				}
				if (!isOwnerOrManager) {
					return;
				}
				updateGroupField("remoteDestroyAllowed", "" + remoteDestroyToggle.isChecked());
			});

			// A missing group ID leaves the text as laid out; refreshSwitches sets it again for
			// non-managers.
			if (group.hadSetAkeyId()) {
				akeyIdText.setText(group.getAkeyId());
			}
		}
		groupElementGrid = (GridView) findViewById(R.id.group_element_grid);
		// Both grids share the adapter type but hold separate lists. Each adapter keeps a
		// reference to its list, so the lists are cleared and refilled in place rather than
		// replaced.
		memberAdapter = new GroupElementAdapter(displayMembers);
		groupElementGrid.setAdapter(memberAdapter);
		groupElementGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

		attentionAdapter = new GroupElementAdapter(attentionMembers);
		specialAttnGrid.setAdapter(attentionAdapter);
		specialAttnGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Reads the GroupUser stored on the avatar view under the key "aim_user".hashCode() and
		// toggles that user's special attention. It returns true in every case so the long press
		// is always consumed.
		specialAttnGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				View ivAvatar = view.findViewById(R.id.group_element_avatar_img);
				GroupUser groupUser = (GroupUser) ivAvatar.getTag("aim_user".hashCode());
				if (groupUser == null) {
					AppLogger.w(TAG, "group user is null");
					return true;
				}
				User user = groupUser.getUser();
				if (user == null) {
					AppLogger.w(TAG, "group user is null");
					return true;
				}
				ArrayList<OperationItem> attentionList = new ArrayList<>();

				// 加入或者取消特别关注
				AkeyChatUtils.doAddOrCancelSpecialAttentionOperation(attentionList, user, GroupInfoActivity.this, group);
				return true;
			}
		});

		memberAdapter.longClickListener = new GroupMemberLongClickListener(getIBaseActivity(), group);

		// A GroupUser item opens that member's profile in group mode. The "invite_member" String
		// opens a friend picker whose selection returns under request code 20.
		memberAdapter.clickListener = new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				View ivAvatar = v.findViewById(R.id.group_element_avatar_img);
				Object obj = ivAvatar.getTag("aim_user".hashCode());
				if (obj instanceof GroupUser) {
					intent.putExtra("aim_user", ((GroupUser) obj).getUser().getJID());
					intent.putExtra("group_mode", 1);
					intent.putExtra("group_name_key", group.getSimpleName());
					intent.setClass(GroupInfoActivity.this, UserInfoActivity.class);
					GroupInfoActivity.this.startActivity(intent);
				} else if (obj instanceof String) {
					//如果是发群邀请动作，就进入用户搜索列表界面 以便邀请好友加群
					intent.setClass(GroupInfoActivity.this.context, UserListActivity.class);
					intent.putExtra("purpose", "add_group_member");
					intent.putExtra("aim_group", group.getSimpleName());
					GroupInfoActivity.this.startActivityForResult(intent, 20);
				}
			}
		};

		// Owners and managers get a dialog to shoot or pick a photo. The camera path asks for
		// permission first and writes to avatarTempFile through a FileProvider URI (request 4);
		// the album path uses request 3. Both results go on to cropAvatar.
		groupAvatar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isOwnerOrManager) {
					return;
				}
				LayoutInflater inflater = LayoutInflater.from(GroupInfoActivity.this.context);
				View dialogView = inflater.inflate(R.layout.shoot_pic_or_select_dialog_layout, null);
				final AlertDialog mDialog = new AlertDialog.Builder(GroupInfoActivity.this).setView(dialogView).show();
				Button shootBtn = (Button) dialogView.findViewById(R.id.btn_1);
				shootBtn.setOnClickListener(v1 -> {
					mDialog.dismiss();
					getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA)
							.subscribe(granted -> {
								if (granted) {
									Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									String newAvatarFileName = FileUtils.getAvatarTempImageName(
											AppConfigManager.getInstance().getUsername());
									avatarTempFile = new File(newAvatarFileName);
									cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AkeyChatUtils.getUriByFileProvider(GroupInfoActivity.this, avatarTempFile));
									GroupInfoActivity.this.startActivityForResult(cameraIntent, 4);
								} else {
									AkeyChatUtils.handleCameraDenied(getIBaseActivity());
								}
							});
				});
				Button selectBtn = (Button) dialogView.findViewById(R.id.btn_2);
				selectBtn.setOnClickListener(v12 -> {
					mDialog.dismiss();
					Intent albumIntent = new Intent(Intent.ACTION_PICK);
					albumIntent.setType("image/*");
					GroupInfoActivity.this.startActivityForResult(albumIntent, 3);
				});
			}
		});
		// Opens the editor in mode 6 with the current group name; the edited name returns under
		// request code 6.
		groupNickText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isOwnerOrManager) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(GroupInfoActivity.this.context, UserInfoModActivity.class);
				intent.putExtra("mod_type", 6);
				intent.putExtra("group_name", group.getNickName());
				GroupInfoActivity.this.startActivityForResult(intent, 6);
			}
		});

		// Opens the editor in mode 7 with the current description; the result returns under
		// request code 7.
		groupDescriptionText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isOwnerOrManager) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(GroupInfoActivity.this.context, UserInfoModActivity.class);
				intent.putExtra("mod_type", 7);
				intent.putExtra("group_description", group.getNews());
				GroupInfoActivity.this.startActivityForResult(intent, 7);
			}
		});
		// Members who are not managers can only share an ID that already exists. An ID of length 4
		// or more counts as set and is shared. Otherwise a manager is sent to the ID editor, whose
		// outcome arrives later as an AsimIdResultEvent.
		akeyIdText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (group == null) {
					return;
				}
				String asimid = group.getAkeyId();
				if (!isOwnerOrManager && StringUtils2.isEmptyString(asimid)) {
					//只有群主或管理员可以设置，其他人不能设置
					return;
				}

				if (null != asimid && asimid.length() >= 4) {
					AppLogger.w(TAG, "had set akey id,akeyid:" + asimid);
					//如果已经设置过了，就去分享即可
					new ShareUtil(GroupInfoActivity.this, GroupInfoActivity.this.context).startShare(
							false, asimid);
					return;
				}

				Intent intent = new Intent();
				intent.setClass(GroupInfoActivity.this.context, ModifyAsimIdActivity.class);
				intent.putExtra("set_akey_id_type_key", 1);
				intent.putExtra("set_akey_id_group_key", group.getSimpleName());
				GroupInfoActivity.this.startActivity(intent);
			}
		});

		capacityText = findViewById(R.id.group_cap_tv);
		capacityText.setSelected(true);
		// The storage management screen is only for owners and managers; others just get a log
		// line.
		findViewById(R.id.group_cap_layout).setOnClickListener(v -> {
					if (!isOwnerOrManager) {
						AppLogger.w(TAG,"you are not mgr");
						return;
					}
					Intent attachManageintent = new Intent();
					attachManageintent.setClass(context, AttachManageActivity.class);
					attachManageintent.putExtra("aim_group", group.getName());
					attachManageintent.putExtra("session_type", "session_groupchat");
					if (isOwnerOrManager) {
						attachManageintent.putExtra("isOwnerOrManager", "group_owner");
					} else {
						attachManageintent.putExtra("isOwnerOrManager", "members");
					}
					attachManageintent.putExtra("operation", "cap4management");
					GroupInfoActivity.this.startActivity(attachManageintent);
				}
		);
	}

	/**
	 * 查询集群云容量信息
	 */
	public void queryMiyunCapacity() {
		// The query runs on the IO scheduler and the result is shown on the main thread. Errors
		// are ignored, so the capacity text keeps its previous value when the query fails.
		capacityObserver = new SafeObserver<Map.Entry<Long, Long>>() {
			@Override
			public void onComplete() {
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onNext(Map.Entry<Long, Long> capResult) {
				showCapacity(capResult);
			}
		};
		Observable.create((ObservableEmitter<Map.Entry<Long, Long>> emitter) -> {
			Map.Entry<Long, Long> result = SyncManager.getSingleton().queryAkeyCloudCapacity(sessionId);
			emitter.onNext(result);
			emitter.onComplete();
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(capacityObserver);
	}

	/**
	 * The entry's key is the current usage and its value the maximum. Current usage is formatted
	 * with one decimal and the maximum with none; for example, formatter values of 1.26 and 20.0
	 * become "1.3" and "20". The format string is built from two resource strings and the unit
	 * suffixes from the formatter, then filled with the maximum first and the current usage
	 * second.
	 */
	private void showCapacity(Map.Entry<Long, Long> capResult) {
		// 显示容量
		AppLogger.i(TAG,"curr capacity:"+capResult+" max cap:"+String.valueOf(capResult.getValue()));

		DecimalFormat currDf = new DecimalFormat("0.0");
		Map.Entry<Double, String> res = CapacityFormatter.getShowCapacity(capResult.getKey(),2);
		String currCapRes = currDf.format(res.getKey());

		DecimalFormat maxDf = new DecimalFormat("0");
		Map.Entry<Double, String> res_max = CapacityFormatter.getShowCapacity(capResult.getValue(),1);
		String maxStr = maxDf.format(res_max.getKey());
		String txt = String.format(getString(R.string.max_capacity) + res_max.getValue() + getString(R.string.mi_yun_capacity) +res.getValue(),maxStr,currCapRes);
		capacityText.setText(txt);
	}

	/**
	 * Does nothing when the group has no attention array. Otherwise it rebuilds the list, skipping
	 * names that no longer match a member, and notifies the grid.
	 */
	private void refreshAttentionList() {
		JSONArray specialAttentionArray = group.getmAttentionList();
		if (specialAttentionArray != null) {
			attentionMembers.clear();
			for (int i = 0; i < specialAttentionArray.size(); i++) {
				String jid = specialAttentionArray.getString(i);
				GroupUser tmpUser = group.getMemberByName(jid);
				if (tmpUser != null)
					attentionMembers.add(tmpUser);
			}
			attentionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the member grid, the attention grid, the avatar and the member count from the
	 * group's current member map.
	 */
	private void refreshGroupInfo() {
		isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
		ConcurrentMap<String, GroupUser> ms = group.getMemberMap();
		loadDisplayMembers(ms);
		memberAdapter.refreshList(displayMembers);
		refreshAttentionList();
		AvatarImageManager.getInstance().displayGroupAvatar(group, groupAvatar);
		memberCountText.setText(context.getString(R.string.all_group_member, ms.size()));
	}

	private GridView groupElementGrid;
	private GridView specialAttnGrid;

	private GroupElementAdapter memberAdapter;
	private GroupElementAdapter attentionAdapter;

	private View transferOwnerLayout;
	private View nicknameLayout;

	/**
	 * Fills the grid in this order: owner, managers (sorted), the user themself if not a manager,
	 * attention-list members, then other members, until the cap is reached. The cap is 8 for
	 * ordinary members and 7 for owners and managers, whose eighth slot is the invite entry.
	 * Example for an ordinary member, with one owner, two managers and ten others: owner gives 1,
	 * managers give 3, self gives 4, then four others fill the grid to 8.
	 */
	private void loadDisplayMembers(ConcurrentMap<String, GroupUser> members) {
		String user = AppConfigManager.getInstance().getUsername();
		boolean isOwner = group.isOwnerOrManager(user);
		displayMembers.clear();
		GroupUser temp = null;
		int number = 0;

		temp = group.getMemberByName(group.getOwner());
		if (temp != null) {
			displayMembers.add(temp);
			number++;
		}

		int limit = 0;
		if (!isOwner)
			// 非群主或则管理员显示最多是8个
			limit = 8;
		else
			// 群主或则管理员显示最多是8个，第8个是 邀请按钮
			limit = 7;

		// The owner may also appear in the manager map; it is skipped there because it was already
		// added first. Which managers are picked when there are more than the cap depends on the
		// map's iteration order; only the chosen ones are sorted.
		ConcurrentMap<String, GroupUser> gms = group.getmGroupManagerMap();

		if (gms != null && gms.size() > 0) {
			int tt = number;
			List<GroupUser> rt = new ArrayList<GroupUser>();
			Iterator<String> iterator = gms.keySet().iterator();
			while (iterator.hasNext() && tt < limit) {
				// 管理员先放进一个list里，排序后再显示
				String tmpUser = iterator.next();
				if (group.isOwner(tmpUser)) {
					continue;
				}
				GroupUser groupUser = gms.get(tmpUser);
				rt.add(groupUser);
				tt++;
			}
			Collections.sort(rt, new OrgNodeComparator());
			displayMembers.addAll(rt);
			number = tt;
		}

		// The user's own entry is added without checking the cap, so it always appears for
		// non-managers.
		if (!isOwner) {
			GroupUser kPerson = group.getMemberByName(AppConfigManager.getInstance().getUsername());
			if (kPerson != null) {
				displayMembers.add(kPerson);
				number++;
			}
			// 如果非群主或则非管理员，右下角显示自己
		}

		// 以下开始AttentionList,即关注人、重要人
		JSONArray array = group.getmAttentionList();
		if (array != null && array.size() > 0) {
			for (int i = 0; i < array.size(); i++) {
				if (number >= limit) {
					break;
				}
				GroupUser fgu = group.getMemberByName(array.getString(i));
				// contains prevents duplicates, for example when the user themself is also on the
				// attention list.
				if (!displayMembers.contains(fgu) && fgu != null) {
					displayMembers.add(fgu);
					number++;
				}
			}
		}
		// 如果群组的成员还没有8个，就显示其他的成员，但是比如排除上述的重要人跟自己
		Iterator<String> ie = members.keySet().iterator();
		while (ie.hasNext()) {
			String tmpUser = ie.next();
			GroupUser lawUser = members.get(tmpUser);
			// 该用户是否已经显示过来了
			if (displayMembers.contains(lawUser)) {
				continue;
			}
			if (number >= limit) {
				break;
			}
			// Members on the attention list are skipped here even if the attention loop stopped at
			// the cap before reaching them.
			if (!group.isMemberInAttentionList(lawUser.getUser().getName())) {
				// 如果是重要人，则不需要在这里显示
				displayMembers.add(lawUser);
				number++;
			}
		}
		if (isOwner) {
			displayMembers.add("invite_member");
		}
	}

	private SafeObserver<Map.Entry<Long, Long>> capacityObserver;

	/**
	 * A call-destroy state closes the screen; any other call state, like the other registered
	 * actions, falls through to a full refresh. Only REFRESH_GROUP_INFO reloads the Group object
	 * itself, closing the screen if the group no longer exists.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			//通话销毁时finish本界面
			if (action.equals(Constants.UNSTABLE_CHAT_CALL_STATE)) {
				final UnStableCallInfo callInfo = intent
						.getParcelableExtra(UnStableChatStatusReceiver.callStateKey);
				if (callInfo == null) {
					return;
				}
				final String state = callInfo.getState();
				// 只处理销毁界面的消息
				if ("callstate_destroy".equals(state)) {
					finish();
					return;
				}
			}
			suppressListeners = true;
			//刷新界面
			if (action.equals(Constants.REFRESH_GROUP_INFO)) {
				//更新group对象
				group = GroupManager.getInstance().getGroupBySimpleName(
						GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra(
								"aim_group")));
				if (group == null) {
					GroupInfoActivity.this.finish();
					return;
				}
				isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
			}
			applySecurityTheme();
			refreshSwitches();
			updateNickDrawables();
			suppressListeners = false;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (group == null) {
			AppLogger.w(TAG, "object group is null");
			finish();
			return;
		}
		// Closes the screen if the group was dissolved or left while this screen was in the
		// background.
		if(!GroupManager.getInstance().isGroupExist(group.getSimpleName())){
			AppLogger.w(TAG," group is destroyed:"+group.getSimpleName());
			finish();
			return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.AUKEY_STATUS_UPDATE);
		filter.addAction(Constants.ROSTER_PRESENCE_CHANGED);
		//刷新界面的广播
		filter.addAction(Constants.REFRESH_GROUP_INFO);
		filter.addAction(Constants.UNSTABLE_CHAT_CALL_STATE);
		// Registered on each resume and unregistered in onPause, so broadcasts are only handled
		// while the screen is in the foreground.
		registerReceiver(statusReceiver, filter);
		refreshSwitches();

		queryMiyunCapacity();

		applySecurityTheme();
		updateNickDrawables();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// onResume can finish before registering the receiver; unregistering a receiver that
			// was never registered throws, which is caught here.
			unregisterReceiver(statusReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the right-hand compound drawable (index 2 in left, top, right, bottom order) and
	 * clears the others.
	 */
	private void updateNickDrawables(){
		Drawable[] drawables = groupNickText.getCompoundDrawables();
		groupNickText.setCompoundDrawables(null,null,drawables[2],null);
	}

	@Override
	public void onDestroy() {
		getIBaseActivity().dismissPGDialog();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (avatarTempFile != null) {
			outState.putString("avatar_temp_file", avatarTempFile.getAbsolutePath());
		}
	}

	/**
	 * The quit runs inside a progress task. An exception leaves the result null, and
	 * handleExitGroupResult is still called with that null so it can handle the failure.
	 */
	protected void showQuitGroupDialog() {
		final AKAlertDialog mPgDialog = new AKAlertDialog(this);
		mPgDialog.setTip(getString(R.string.group_exit));
		mPgDialog.setCanceledOnTouchOutside(false)
				.setPositiveButton(getString(R.string.yes), v-> {
					mPgDialog.dismiss();
							new ActivityProgressTask(() -> {
								Group tmpGroup = group;
								String tmpResult = null;
								String gn = tmpGroup.getName();
								try {
									tmpResult = GroupManager.getInstance().quitFromExistGroup(gn);
								} catch (Exception e) {
									e.printStackTrace();
								}
								GroupManager.getInstance().handleExitGroupResult(tmpGroup, tmpResult);
							}, R.string.quiting_group, true, getIBaseActivity()).execute(new String[]{"quitgroup"});
				}).setNegativeButton(getString(R.string.no), v-> mPgDialog.dismiss());
		mPgDialog.show();
	}

	protected void showTransferOwnerDialog() {
		final AKAlertDialog mPgDialog = new AKAlertDialog(this);
		mPgDialog.setTip(getString(R.string.exit_group_hint_for_transfer_group));
		// "Transfer" reuses the ownership-transfer row's click handler; the negative button
		// dissolves the group instead.
		mPgDialog.setPositiveButton(getResources().getString(R.string.transfer), v-> {
					mPgDialog.dismiss();
					//群主身份的转移
					transferOwnerLayout.performClick();
				})
				.setNegativeButton(getResources().getString(R.string.no_dissove), v-> {
							mPgDialog.dismiss();
							//直接解散群
							new ActivityProgressTask(() -> {
								AkeyChatUtils.destroyGroup(group.getName());
							}, R.string.desing_group, true, getIBaseActivity()).execute(new String[]{"desgroup"});
						}
				);
		mPgDialog.setCanceledOnTouchOutside(true);
		mPgDialog.show();
	}

	/**
	 * Colors the title bar and back button according to whether the security mode reports
	 * "running_switch_on".
	 */
	private void applySecurityTheme() {
		View titleView = findViewById(R.id.main_head);
		if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
			titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	/**
	 * Rebuilds the member grids, then sets every switch from the group without firing listeners
	 * and enables or disables edits by role. Screenshot punishment and the transfer row are
	 * available only to the owner; other managers get the remaining switches.
	 */
	protected void refreshSwitches() {
		refreshGroupInfo();
		isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
		AvatarImageManager.getInstance().displayGroupAvatar(group, groupAvatar);
		if (group.isOnlyOwnerVoice()) {
			onlyOwnerVoiceToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			onlyOwnerVoiceToggle.setCheckedImmediatelyNoEvent(false);
		}
		if (group.isOnlyAudio()) {
			onlyAudioToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			onlyAudioToggle.setCheckedImmediatelyNoEvent(false);
		}
		if (group.isScreenShotPunish()) {
			screenshotPunishToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			screenshotPunishToggle.setCheckedImmediatelyNoEvent(false);
		}
		if (group.getAllowSearchByAkeyId()) {
			searchByAkeyToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			searchByAkeyToggle.setCheckedImmediatelyNoEvent(false);
		}
		if (group.isPubilcGroup()) {
			publicGroupToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			publicGroupToggle.setCheckedImmediatelyNoEvent(false);
		}

		if (group.isAllowJoinDirect()) {
			joinDirectToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			joinDirectToggle.setCheckedImmediatelyNoEvent(false);
		}
		if (group.isMemberHide()) {
			memberHideToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			memberHideToggle.setCheckedImmediatelyNoEvent(false);
		}
		if(group.isAllowRemoteDestroy()){
			remoteDestroyToggle.setCheckedImmediatelyNoEvent(true);
		}else{
			remoteDestroyToggle.setCheckedImmediatelyNoEvent(false);
		}

		if (!group.isForbiddenBlackBoard()) {
			blackBoardToggle.setCheckedImmediatelyNoEvent(true);
		} else {
			blackBoardToggle.setCheckedImmediatelyNoEvent(false);
		}

		pushToggle.setCheckedImmediatelyNoEvent(group.getPushStatus());
		if (isOwnerOrManager) {
			groupNickText.setTextColor(getResources().getColor(R.color.darkgray));
			groupDescriptionText.setTextColor(getResources().getColor(R.color.darkgray));
			onlyOwnerVoiceToggle.setEnabled(true);
			onlyAudioToggle.setEnabled(true);
			//只允许群主开关以下两个属性
			if(group.isOwner(AppConfigManager.getInstance().getUsername())){
				screenshotPunishToggle.setEnabled(true);
				//只有群主才有权利转移群主身份
				transferOwnerLayout.setVisibility(View.VISIBLE);
			}else{
				transferOwnerLayout.setVisibility(View.GONE);
				screenshotPunishToggle.setEnabled(false);
			}
			searchByAkeyToggle.setEnabled(true);

			// 设置公开群的开关
			publicGroupToggle.setEnabled(true);

			// 仅群主/管理员 进群是否像邀请一样需要确认或者直接加入
			blackBoardToggle.setEnabled(true);
			joinDirectToggle.setEnabled(true);
			memberHideToggle.setEnabled(true);
			remoteDestroyToggle.setEnabled(true);
		} else {
			akeyIdText.setText(group.getAkeyId());
			transferOwnerLayout.setVisibility(View.GONE);
			onlyOwnerVoiceToggle.setEnabled(false);
			onlyAudioToggle.setEnabled(false);
			screenshotPunishToggle.setEnabled(false);
			searchByAkeyToggle.setEnabled(false);
			publicGroupToggle.setEnabled(false);
			blackBoardToggle.setEnabled(false);
			joinDirectToggle.setEnabled(false);
			memberHideToggle.setEnabled(false);
			remoteDestroyToggle.setEnabled(false);
			// For non-managers, removes a trailing invite entry if one is there, so the grid
			// offers no invite action.
			Object last = displayMembers.isEmpty() ? null : displayMembers.get(displayMembers.size() - 1);
			if (last instanceof String) {
				displayMembers.remove(last);
				memberAdapter.notifyDataSetChanged();
			}
		}

		groupNickText.setText(group.getNickName());
		groupDescriptionText.setText(group.getNews());

		GroupUser groupUser =null;
		// The owner's name is shown only once the group reports complete and the owner is found
		// among members; otherwise the field is blanked.
		if (group.getOwner() != null) {
			groupUser = group.getMemberByName(group.getOwner());
			if (group != null && group.isComplete() && groupUser !=null) {
				groupOwnerText.setText(groupUser.getDisplayName());
			}else{
				groupOwnerText.setText("");
			}

		}

		if (group != null) {
			// 禁音配置
			AppLogger.d(TAG, "audio banned status 3 :" + group.isOnlyOwnerVoice() + " " + group.isOnlyAudio());
			if (group.isOnlyOwnerVoice()) {
				if (group.isOnlyAudio()) {
					onlyAudioToggle.setCheckedImmediatelyNoEvent(true);
					onlyOwnerVoiceToggle.setCheckedImmediatelyNoEvent(true);
				} else {
					onlyAudioToggle.setCheckedImmediatelyNoEvent(false);
					onlyOwnerVoiceToggle.setCheckedImmediatelyNoEvent(true);
				}
			} else {
				if (group.isOnlyAudio()) {
					onlyAudioToggle.setCheckedImmediatelyNoEvent(true);
					onlyOwnerVoiceToggle.setCheckedImmediatelyNoEvent(false);
				} else {
					onlyAudioToggle.setCheckedImmediatelyNoEvent(false);
					onlyOwnerVoiceToggle.setCheckedImmediatelyNoEvent(false);
				}
			}
		}
		updateMemberVisibility();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code below assumes a successful result; cancelled or failed child screens
		// are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String newName;
		if (requestCode == 6) {
			// 如果更新群名
			// 得到新名字
			newName = data.getStringExtra("group_name");
			// The name is sent only when it actually changed, which avoids a server round trip for
			// an unchanged edit.
			if (!group.getNickName().equals(newName)) {
				updateGroupField("subject", newName);
			}
		} else if (requestCode == 7) {
			// 如果更新群描述
			// 得到新描述
			newName = data.getStringExtra("group_description");
			// With no current description, any returned value is sent; otherwise only a changed
			// one is sent.
			if (group.getNews() == null) {
				updateGroupField("news", newName);
			} else if (!group.getNews().equals(newName)) {
				updateGroupField("news", newName);
			}
		} else if (requestCode == 3) {
			if (data != null) {
				// 裁剪
				Uri uri = data.getData();
				cropAvatar(uri);
			}
		} else if (requestCode == 4) {
			// Crops the camera photo at avatarTempFile, which onCreate restores if the activity
			// was recreated.
			Uri uri = AkeyChatUtils.getUriByFileProvider(this, avatarTempFile);
			cropAvatar(uri);
		} else if (requestCode == 5) {
			if (!ConnectionManager.Companion.getInstance().isEffective()) {
				Toast.makeText(context,
						context.getString(R.string.update_avatar_fail), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (null == data) {
				return;
			}
			boolean type = data.getBooleanExtra("FLAG", false);

			String absolutePath;
			if (type) {
				absolutePath = data.getStringExtra("data");
				AppLogger.i(TAG, "avatar path:" + absolutePath);
			} else {
				absolutePath = ImageUtils.generateGroupAvatarAbsolutePath(group.getSimpleName());
			}

			Bitmap bit = FileUtils.readBitmapFromLocalFile(absolutePath);
			AppLogger.w(TAG, "group avatar path is :" + absolutePath + ",flag:" + type);
			if (bit == null) {
				AppLogger.w(TAG, "set group avatar get null bitmap so return:" + absolutePath);
				return;
			} else {
				//如果设置了新头像，就刷新缓存里面的group 对象
				group.setHeadImg(bit);
				GroupManager.getInstance().addGroupIntoRamAndDB(group);
				//刷新群界面
				refreshSwitches();
				AppLogger.i(TAG, "crop new group avatar for " + group.getName() + " , save on " + absolutePath);

				getIBaseActivity().showPGDialog(null, getString(R.string.uploading_avatar_pls_wait));
				Intent broadIntent = new Intent();
				broadIntent.setAction(Constants.GROUP_UPDATE);
				broadIntent.putExtra(
						"immessage.group.key.group.name",
						group.getName());
				broadIntent.putExtra(
						"immessage.group.key.group.info",
						absolutePath);
				this.sendBroadcast(broadIntent);
			}
		} else if (requestCode == 20) {

			// An empty selection does nothing; otherwise the invite runs in a progress task and
			// errors are only printed.
			ArrayList<String> sel = data.getStringArrayListExtra("aim_user_list");
			if (sel.size() == 0) {
				return;
			}
			new ActivityProgressTask(() -> {
				try {
					//触发邀请动作，把选择的好友加进群
					GroupManager.getInstance().inviteMemberIntoExistGroup(group.getName(), sel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, R.string.inviteing_group, false, getIBaseActivity()).execute(new String[]{"invite-member"});
		} else if (requestCode == 25) {
			// Posts the new alias as a KeyValuePair; onEventAsync picks it up off the main thread,
			// sends it and dismisses this progress dialog.
			String alias = data.getStringExtra("group_alias");
			if (group == null) return;
			getIBaseActivity().showPGDialog(null, getString(R.string.setting_group_alias));
			EventBus.getDefault().post(new KeyValuePair(group.getSimpleName(), alias));
		}
	}

	/**
	 * Crops into the group's default avatar path, the same path request code 5 falls back to when
	 * FLAG is false.
	 */
	private void cropAvatar(Uri uri) {
		AkeyChatUtils.crop(uri, Uri.fromFile(new File(ImageUtils.generateGroupAvatarAbsolutePath(
				group.getSimpleName()))), this);
	}

	/**
	 * 发送更新群信息请求
	 */
	private void updateGroupField(String key, String newValue) {
		// Picks a progress message by key and sends a single key/value pair to the server. The
		// result arrives on the main thread: success updates the name or description text, and
		// anything else restores the matching switch.
		String str = getString(R.string.changeing_group);
		if ("subject".equals(key)) {
			str = getString(R.string.updateing_group);
		} else if ("news".equals(key))
			str = getString(R.string.updateing_group_description);
		else if ("akeyid".equals(key))
			str = getString(R.string.setting_akey_id);
		else if ("screenshot_punish".equals(key)) {
			str = getString(R.string.setting_screenshot_punish);
		} else if ("black_board".equals(key)) {
			str = getString(R.string.setting_group_black_board);
		}
		getIBaseActivity().showPGDialog(null, str, true);
		GroupManager.getInstance().updateGroupInfoToServerWithRx(group,
				new String[] { key }, new String[] { newValue }).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SafeObserver<String>() {
					@Override
					public void onComplete() {
						getIBaseActivity().dismissPGDialog();
						AppLogger.i(TAG,"update group info finish");
					}

					@Override
					public void onError(Throwable throwable) {
						throwable.printStackTrace();
						AppLogger.w(TAG,"update group info error");
						getIBaseActivity().dismissPGDialog();
						// An error reuses onNext's failure path so the switch is restored. The
						// dialog is dismissed here because onComplete is not called after an
						// error.
						onNext("failed");
					}

					@Override
					public void onNext(String result) {
						if (!"success".equals(result)) {
							showToast(getString(R.string.modify_failed));
							if ("subject".equals(key)) {

							} else if ("news".equals(key)) {

							} else if ("only_owner_voice".equals(key)) {
								// Restores the previous state: for example, newValue "true" parses
								// to true, so the switch goes back to unchecked without firing its
								// listener.
								onlyOwnerVoiceToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("only_audio".equals(key)) {
								onlyAudioToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("akeyidsearchswitch".equals(key)) {
								searchByAkeyToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("screenshot_punish".equals(key)) {
								screenshotPunishToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("public_group".equals(key)) {
								publicGroupToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("black_board".equals(key)) {
								blackBoardToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("join_direct".equals(key)) {
								joinDirectToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("remoteDestroyAllowed".equals(key)) {
								remoteDestroyToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							} else if ("memberHide".equals(key)) {
								memberHideToggle.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(newValue));
							}
							return;
						}
						if ("subject".equals(key)) {
							groupNickText.setText(newValue);
						} else if ("news".equals(key)) {
							groupDescriptionText.setText(newValue);
						}
						showToast(getString(R.string.modify_success));
					}
				});
	}

	/**
	 * 设置一个ASIMID成功了
	 *
	 * @param evt
	 */
	public void onEventMainThread(AsimIdResultEvent evt) {
		if (group != null && group.getSimpleName().equals(evt.groupSimpleName)) {
			if ("success".equals(evt.result)) {
				group.setAkeyId(evt.akeyId);
				GroupManager.getInstance().addGroupIntoRamAndDB(group);
				akeyIdText.setText(evt.akeyId);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.asimid_modify_success_and_send));
				builder.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								//生成二维码和分享链接的页面
								new ShareUtil(GroupInfoActivity.this, GroupInfoActivity.this.context).startShare(false, group.getAkeyId());

							}
						});
				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		}
	}

	/**
	 * Events without a group name are ignored; a text message for this group triggers a member and
	 * avatar refresh.
	 */
	public void onEventMainThread(TextMessage txtMsg) {
		if(txtMsg.groupName == null){
			AppLogger.w(TAG,"simple is null,ignore this event");
			return;
		}
		if (group != null && group.getSimpleName().equals(txtMsg.groupName)) {
			refreshGroupInfo();
		}
	}

	/**
	 * EventBus calls this on a background thread, so the blocking alias request can run here and
	 * UI work is posted with runOnUiThread. The progress dialog is dismissed whatever the outcome.
	 */
	public void onEventAsync(KeyValuePair keyVal) {
		String gName = keyVal.second;
		if (group != null && group.getSimpleName().equals(keyVal.first)) {
			MucRoomNicknameIQ ext = GroupManager.getInstance().setGroupAlias(group.getSimpleName(), gName);
			runOnUiThread(() -> getIBaseActivity().dismissPGDialog());
			if (ext == null) {
				AppLogger.w(TAG, "iq ext is null");
				return;
			}
			String result = ext.roomId;
			long version = ext.getmGroupVersionCode();
			long gvsyncbits = ext.getmListVersionCode();
			AppLogger.i(TAG, "local g-ver-code:" + group.getmVersionCode() + "," +
					"remote-ver-code:" + version + ",list-ver-code:" +
					gvsyncbits + ",result:" + result);
			if ("success".equals(result)) {
				//群成员改了名称之后一定要在群内部把这个昵称更新
				GroupUser tmpUser = group.getMemberByName(AppConfigManager.getInstance().getUsername());
				tmpUser.setmNickname(gName);
				// 以下代码保证如果群昵称更改成功，则群成员信息同步缓存
				if ((version - 1) == group.getmVersionCode()) {
					group.setmVersionCode(version);
					GroupManager.getInstance().updateGroupMembersInfoInDB(group);
					GroupManager.getInstance().updateGroupsListSyncInfo(gvsyncbits);
				} else {
					// 从server上面同步新的版本号
					GroupManager.getInstance().syncGroupsListInfo(gvsyncbits);
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ("success".equals(result)) {
						memberAdapter.notifyDataSetChanged();
						refreshMyNickname();
						if (group.isOwner(AppConfigManager.getInstance().getUsername())) {
							// When the owner clears their alias, the owner field falls back to the
							// member's display name, and is blank until the group is complete.
							if (!TextUtils.isEmpty(gName)) {
								groupOwnerText.setText(gName);
							} else {
								GroupUser groupUser = group.getMemberByName(group.getOwner());
								if (group != null && group.isComplete() && groupUser != null) {
									groupOwnerText.setText(groupUser.getDisplayName());
								} else {
									groupOwnerText.setText("");
								}
							}
						}
					} else {
						showToast(result);
					}
				}
			});
		}
	}

	/**
	 * 群内昵称更改通知
	 *
	 */
	public void onEventMainThread(GroupMemberNickChangedEvent gNickNameChangedEvent) {
		AppLogger.i(TAG, "member g-nick changed:"+gNickNameChangedEvent.groupSimpleName+","+gNickNameChangedEvent.userName);
		if (group != null && group.getSimpleName().equals(gNickNameChangedEvent.groupSimpleName)) {
			if (memberAdapter != null) {
				memberAdapter.notifyDataSetChanged();
			}
			if (attentionAdapter != null) {
				attentionAdapter.notifyDataSetChanged();
			}
			if (group.isOwner(gNickNameChangedEvent.userName)) {
				groupOwnerText.setText(group.getMemberByName(gNickNameChangedEvent.userName).getDisplayName());
			}
		} else if (group != null) {
			AppLogger.w(TAG, "other:" + group.getName() + "," + group.getMemberByName(gNickNameChangedEvent.userName));
		} else {
			AppLogger.w(TAG, "group is null ");
		}
	}

	/**
	 * 打开群内昵称设置界面
	 */
	private void openNicknameEdit() {
		// Opens the alias editor in mode 25 with the user's current alias; the result comes back
		// under request code 25.
		if (group != null) {
			Intent intent = new Intent();
			intent.setClass(context, UserInfoModActivity.class);
			intent.putExtra("mod_type", 25);
			intent.putExtra("group_alias", group.getMemberByName(AppConfigManager.getInstance()
					.getUsername()).getmNickname());
			startActivityForResult(intent, 25);
		}
	}

	//以下是显示自己在群内的昵称
	private void refreshMyNickname() {
		// A missing member entry means the group is not fully loaded yet; a null alias leaves the
		// current text in place.
		if (group != null) {
			GroupUser g = group.getMemberByName(AppConfigManager.getInstance().getUsername());
			if (g == null) {
				AppLogger.w(TAG, "g is null ,may be group is not init finish,ignore");
				return;
			}
			String nick = g.getmNickname();
			if (nick != null) {
				myNicknameText.setText(nick);
			}
		}
	}

	/**
	 * 有通知过来了
	 */
	public void onEventMainThread(ResultHintInfo mResultHintInfo) {
		// Shows the hint only when it is addressed to "GroupInfoActivity", but refreshes members
		// for any "success" result.
		String users = mResultHintInfo.getmAddResult();
		String mResultHintConet = mResultHintInfo.getmResultHintConet();
		String currentActivity = mResultHintInfo.getComes();
		if (null != mResultHintConet && "GroupInfoActivity".equals(currentActivity)) {
			showToast(mResultHintConet);
		}
		if ("success".equals(users)) {
			refreshGroupInfo();
		}
	}

	/**
	 * Shows any hint text and refreshes the members on "success".
	 */
	public void onEventMainThread(GroupResultHintEvent hint) {
		String result = hint.result;
		String hintInfo = hint.hint;
		if (hintInfo != null) {
			showToast(hintInfo);
		}

		if ("success".equals(result)) {
			refreshGroupInfo();
		}
	}

	/**
	 * 群成员发生变化,如重要人易变
	 */
	public void onEventMainThread(UserOrGroupEvent affectedUser) {
		// Acts only when the named user belongs to this group: it redraws both grids and updates
		// the owner field if that user is the owner.
		String user = affectedUser.label;
		if (group != null && user != null && GroupManager.getInstance().isMemberInGroupByName(user, group.getName())) {
			if (memberAdapter != null) {
				memberAdapter.notifyDataSetChanged();
			}
			if (attentionAdapter != null) {
				attentionAdapter.notifyDataSetChanged();
			}
			if (group.isOwner(user)) {
				groupOwnerText.setText(group.getMemberByName(user).getDisplayName());
			}
		}
	}

	/**
	 * Ignores the payload: it redisplays the avatar and dismisses any progress dialog, including
	 * the one shown after an avatar upload starts.
	 */
	public void onEventMainThread(StringPairBean pair) {
		AvatarImageManager.getInstance().displayGroupAvatar(group, groupAvatar);
		getIBaseActivity().dismissPGDialog();
	}

	public void onEventMainThread(GroupInfoRefreshEvent event) {
		refreshSwitches();
	}

	public void onEventMainThread(GroupEventInfo groupEventInfo) {
		if (group == null || groupEventInfo == null) {
			return;
		}
		int groupEventCode = groupEventInfo.getmEventType();
		String groupSimpleName = group.getSimpleName();
		String eventSimpleName = groupEventInfo.getmGroupSimpleName();
		// Event codes 1, 2 and 3 for this group close the screen; other codes and other groups are
		// ignored.
		if (groupSimpleName.equals(eventSimpleName)) {
			if (1 == groupEventCode ||
					3 == groupEventCode ||
					2 == groupEventCode) {
				finish();
			}
			return;
		}
	}

	public void onEventMainThread(GroupEvent event) {
		if (event.group == null) {
			return;
		}
		// Does a full refresh when the event's group matches this one by simple name.
		if (event.group.getSimpleName().equals(group.getSimpleName())) {
			refreshSwitches();
		}
	}

	public void onEventMainThread(GroupAvatarChangedEvent event) {
		// Matches by full name and redisplays the avatar from the current group.
		if (event.getG().getName().equals(group.getName())) {
			AvatarImageManager.getInstance().displayGroupAvatar(group, groupAvatar);
		}
	}

	private void updateMemberVisibility() {
		// When GroupManager reports that member hiding applies, the member count, divider and both
		// grids are hidden; otherwise all four are shown.
		boolean membersHidden = GroupManager.getInstance().isLimitedByMemberHideProperty(group.getSimpleName());
		if (membersHidden) {
			memberCountText.setVisibility(View.GONE);
			memberDivider.setVisibility(View.GONE);
			groupElementGrid.setVisibility(View.GONE);
			specialAttnGrid.setVisibility(View.GONE);
		} else {
			memberCountText.setVisibility(View.VISIBLE);
			memberDivider.setVisibility(View.VISIBLE);
			groupElementGrid.setVisibility(View.VISIBLE);
			specialAttnGrid.setVisibility(View.VISIBLE);
		}
		return;
	}

	/*
	 * 向服务器提交群消息推送开关状态
	 */
	public class PushStatusTask extends AsyncTask<Void, Void, String> {

		/**
		 * Sends the group's current push status to the server on a background thread. The push
		 * switch listener changes the Group before execute(), so the task reads the new value. The
		 * result is "success", "failed" or null (no reply or an error).
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return sendPushStatus(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showPushStatusResult(result);
		}

		/**
		 * Push status true means push is closed, so it is sent as "close", and false as "open".
		 * The collector filters on this IQ's stanza ID and is created before sending so a fast
		 * reply is not missed. It waits up to Smack's default reply timeout, and the collector is
		 * cancelled on both the normal and the exception path.
		 */
		protected String sendPushStatus(Void... params) {
			String result = null;
			XMPPConnection con = ConnectionManager.Companion.getInstance().getConnection();
			String groupName = group.getName();
			String status = group.getPushStatus() ? "close" : "open";
			PushStatusIq psi = new PushStatusIq(groupName, status);
			StanzaFilter filter = new StanzaIdFilter(psi.getStanzaId());
			StanzaCollector collector = con.createStanzaCollector(filter);
			try {
				con.sendStanza(psi);
				PushStatusIq response = (PushStatusIq) collector.nextResult(SmackConfiguration
						.getDefaultReplyTimeout());
				collector.cancel();
				if (response == null) {
					result = null;
					AppLogger.i(TAG, "server_unavaiable");
				} else if (response.isSuccess()) {
					result = "success";

				} else {
					result = "failed";
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.i(TAG, "exception");
				collector.cancel();
				result = null;
			}
			return result;
		}

		/**
		 * Any result other than "success" flips the switch back and copies its state into the
		 * group so the two agree. For example, if enabling fails, both return to false.
		 */
		protected void showPushStatusResult(String result) {
			if ("success".equals(result)) {
				AppLogger.i(TAG, "result is success");
			} else {
				AppLogger.i(TAG, "result is " + result);
				// 设置失败
				pushToggle.setCheckedImmediatelyNoEvent(!group.getPushStatus());
				group.setPushStatus(pushToggle.isChecked());
			}
			super.onPostExecute(result);
		}
	}
}
