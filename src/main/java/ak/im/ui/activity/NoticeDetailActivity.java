/*
 * Shows one stored notice, looked up by the id passed in the intent, and lets the user answer the
 * friend or group request it carries. onCreate reads the id, binds the views and calls
 * refreshNotice, which reloads the notice and sets the title, avatar, time, status text and
 * buttons from its type and status. Friend accept and reject check the network with
 * CheckNetworkTask, send presence subscriptions and write a new status to NoticeManager. Group
 * accept and reject only post a NoticeText event. Broadcasts received while resumed, FromEvent and
 * group GroupReplyEvent all end in refreshNotice, so the screen is always redrawn from
 * NoticeManager's copy.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.GroupReplyEvent;
import ak.event.FromEvent;
import ak.event.NoticeText;
import ak.event.ValueHolder;
import ak.event.ToastEvent;
import app.Constants;
import app.R;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.ReOperationManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.AppConfigManager;
import app.chat.utils.EventBusUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import ak.im.task.CheckNetworkTask;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import org.jivesoftware.smack.packet.Presence;

public class NoticeDetailActivity extends SwipeBackActivity {
	/**
	 * Key read from the "intent_notice_id" extra; each refreshNotice call fetches the notice again
	 * by this id.
	 */
	private String noticeId;
	/**
	 * Current copy of the notice, replaced on every refresh; null when the lookup fails, which is
	 * why each listener and event handler checks it first.
	 */
	private Notice notice;

	private ImageView avatarView;

	private TextView nameView;

	private TextView contentView;

	private TextView timeView;

	private Button acceptButton;

	private Button rejectButton;

	private TextView additionalTextView;

	private LinearLayout mainLayout;

	private LinearLayout additionalLayout;

	private LinearLayout buttonLayout;
	private TextView addedView;
	/**
	 * Shared by the group branches of both accept and reject. A group click within 1000 ms of the
	 * last handled one is dropped: last at 5000, click at 5800 gives 800, not above 1000, so it is
	 * ignored.
	 */
	private long lastClickTime;
	private TextView titleBackView = null;
	protected ProgressDialog progressDialog = null;
	/**
	 * Created in initViews, registered in onResume and unregistered in onPause, so broadcasts only
	 * reach it while the screen is in front.
	 */
	private BroadcastEventReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail_layout);
		// Paired with the unregister in onDestroy, so the onEventMainThread handlers stay live
		// across pause and resume.
		EventBusUtils.register(this);
		Intent i = getIntent();
		noticeId = i.getStringExtra("intent_notice_id");
		initViews();
	}

	private void initViews() {
		receiver = new BroadcastEventReceiver();
		titleBackView = (TextView) findViewById(R.id.title_back_btn);

		titleBackView.setOnClickListener(v -> finish());

		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		nameView = (TextView) findViewById(R.id.tv_name);
		contentView = (TextView) findViewById(R.id.tv_content);
		timeView = (TextView) findViewById(R.id.tv_time);
		mainLayout = (LinearLayout) findViewById(R.id.ll_main);
		additionalTextView = (TextView) findViewById(R.id.tv_additional);
		additionalLayout = (LinearLayout) findViewById(R.id.ll_additional);
		buttonLayout = (LinearLayout) findViewById(R.id.ll_button);
		acceptButton = (Button) findViewById(R.id.btn_accept);
		rejectButton = (Button) findViewById(R.id.btn_reject);
		addedView = (TextView) findViewById(R.id.tv_added);

		applyTitleStyle();
		// Needs every view above bound, because refreshNotice writes to all of them.
		refreshNotice();
	}

	/**
	 * Can run many times. Each call refetches the notice and sets texts, listeners and visibility
	 * again. If the notice is missing it returns early and leaves the views as they were.
	 */
	private void refreshNotice() {
		notice = NoticeManager.getInstance().getNoticeById(noticeId);
		if (notice == null) {
			AppLogger.w("NoticeDetailActivity", "mNotice is null");
			return;
		}

		// A null or empty title falls back to the known_name string.
		if (notice.getTitle() == null || notice.getTitle().equals("")) {
			nameView.setText(context.getString(R.string.known_name));
		} else {
			nameView.setText(notice.getTitle());
		}

		// Keeps the text from index 5 up to the last colon, exclusive. For a value shaped
		// "yyyy-MM-dd HH:mm:ss" this drops the year and dash and the seconds, leaving "MM-dd
		// HH:mm". A time with no colon past index 5 makes substring throw.
		timeView.setText(notice.getTime().substring(5, notice.getTime().lastIndexOf(":")));
		String type = notice.getType();
		// Type is matched by substring here but by exact name further down. "friend" is tested
		// first, so a type containing both words takes the friend branch.
		if (type != null && type.contains("friend")) {
			titleBackView.setText(StringUtils2.getStrByResId(R.string.friend_notify));
			// split("@")[0] keeps the part of the address before the first "@", e.g. "u1@host"
			// gives "u1". An address with no "@" is used whole.
			AvatarImageManager.getInstance().displayAvatar("single", notice.getAvatarUrl(), avatarView, notice.getWith().split("@")[0]);
			mainLayout.setOnClickListener(v -> {

				if (notice == null) {
					return;
				}

				Intent intent = new Intent(this, UserInfoActivity.class);
				intent.putExtra("aim_user", notice.getWith());
				startActivity(intent);
			});
		} else if (type != null && type.contains("group")) {
			titleBackView.setText(StringUtils2.getStrByResId(R.string.group_notify));
			AvatarImageManager.getInstance().displayAvatar("group", notice.getAvatarUrl(), avatarView, notice.getWith().split("@")[0]);
			mainLayout.setOnClickListener(v -> {
				if (notice == null) {
					return;
				}

				String groupId = notice.getWith();

				if (groupId == null) {
					return;
				}

				// Members open the full group info with the whole id. Others get a server query
				// and a preview keyed by the part before "@".
				if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), groupId)) {
					Intent intent = new Intent(this, GroupInfoActivity.class);
					intent.putExtra("aim_group", notice.getWith());
					startActivity(intent);
				} else {
					GroupManager.getInstance().queryStrangeGroupFromServer(groupId.split("@")[0]);
					Intent intent = new Intent(this, GroupPreviewActivity.class);
					intent.putExtra("aim_group", groupId.split("@")[0]);

					startActivity(intent);
				}
			});
		}

		// Null, empty and the four exact friend types take the friend status rules below. Every
		// other type, including group ones, goes to the else branch.
		if (type == null || type.length() == 0
				|| type.equals("add_friend_notify")
				|| type.equals("acc_friend_notify")
				|| type.equals("be_delete_friend_notify")
				|| type.equals("delete_friend_notify")) {
			String status = notice.getStatus();
			// A pending incoming friend request is the only friend status that shows and wires the
			// accept and reject buttons.
			if ("add_request".equals(status)) {
				addedView.setVisibility(View.GONE);
				buttonLayout.setVisibility(View.VISIBLE);
				acceptButton.setOnClickListener(acceptListener);
				rejectButton.setOnClickListener(rejectListener);
			} else if ("UkVKRUNU".equals(status) || "UkVKRUNUED".equals(status)) {
				addedView.setText(R.string.you_have_rejected_the_request);
				addedView.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.GONE);
			} else if ("wait_accept".equals(status)) {
				// Only the two buttons are hidden here, not buttonLayout, so the layout keeps
				// whatever visibility it had before.
				acceptButton.setVisibility(View.GONE);
				rejectButton.setVisibility(View.GONE);
				addedView.setText(R.string.wait_verification);
				addedView.setVisibility(View.VISIBLE);
			} else {
				if ("be_delete_friend_notify".equals(notice.getType()) || "delete_friend_notify".equals(notice.getType())) {
					addedView.setVisibility(View.GONE);
					buttonLayout.setVisibility(View.GONE);
				} else {
					AppLogger.i("NoticeDetailActivity", "已同意:" + notice.getWith());
					addedView.setText(context.getResources().getString(R.string.you_have_accepted_the_request));
					addedView.setVisibility(View.VISIBLE);
					buttonLayout.setVisibility(View.GONE);
				}
			}
		} else {
			// Type 1 statuses only ever show text. A status not listed leaves addedView and
			// buttonLayout as the previous refresh set them.
			if ("group_request_notify_1".equals(type)) {
				String status = notice.getStatus();
				if ("wait_reply".equals(status)) {
					addedView.setText(R.string.wait_verification);
					addedView.setVisibility(View.VISIBLE);
					buttonLayout.setVisibility(View.GONE);
				} else if ("allow_join_group_1".equals(status)) {
					addedView.setText(R.string.your_request_has_been_accepted);
					addedView.setVisibility(View.VISIBLE);
					buttonLayout.setVisibility(View.GONE);
				} else if ("reject_join_group_1".equals(status)) {
					addedView.setText(R.string.your_request_has_been_rejected);
					addedView.setVisibility(View.VISIBLE);
					buttonLayout.setVisibility(View.GONE);
				}
			} else if ("group_request_notify_2".equals(type)) {
				String status = notice.getStatus();
				// In the type 2 group flow, only "wait_handle" shows and wires the buttons; it is
				// the group counterpart of "add_request".
				if ("wait_handle".equals(status)) {
					addedView.setVisibility(View.GONE);
					buttonLayout.setVisibility(View.VISIBLE);
					acceptButton.setOnClickListener(acceptListener);
					rejectButton.setOnClickListener(rejectListener);
				} else if ("allow_join_group_2".equals(status)) {
					addedView.setText(R.string.you_have_accepted_the_request);
					addedView.setVisibility(View.VISIBLE);
					buttonLayout.setVisibility(View.GONE);
				} else if ("reject_join_group_2".equals(status)) {
					addedView.setText(R.string.you_have_rejected_the_request);
					addedView.setVisibility(View.VISIBLE);
					buttonLayout.setVisibility(View.GONE);
				}
			} else {
				// Types handled by neither rule set, such as create or kick notices, show no
				// status and no buttons.
				addedView.setVisibility(View.GONE);
				buttonLayout.setVisibility(View.GONE);
			}
		}

		// The main line is a fixed string chosen by type. The notice's own content, when present,
		// is shown separately below.
		contentView.setText(getNoticeContent(notice));

		if (notice.getContent() == null || notice.getContent().length() == 0) {
			additionalLayout.setVisibility(View.GONE);
		} else {
			additionalLayout.setVisibility(View.VISIBLE);
			additionalTextView.setText(notice.getContent());
		}
	}

	/**
	 * Maps an exact type name to a fixed string. A null type gives known_notice, and any unlisted
	 * type gives null. Two different kick types share the kicked_rv_fr string.
	 */
	private String getNoticeContent(Notice notice) {
		String content;
		if (notice.getType() == null) {
			content = context.getString(R.string.known_notice);
		} else if (notice.getType().equals("add_friend_notify")) {
			content = context.getString(R.string.notice_content_add_request);
		} else if (notice.getType().equals("acc_friend_notify")) {
			content = context.getString(R.string.notice_content_accept_request);
		} else if (notice.getType().equals("group_created_notify")) {
			content = context.getString(R.string.notice_content_create_group);
		} else if (notice.getType().equals("destroy_group_notify")) {
			content = context.getString(R.string.notice_content_destroy_group);
		} else if (notice.getType().equals("group_destroyed_notify")) {
			content = context.getString(R.string.notice_content_group_destroyed);
		} else if (notice.getType().equals("group_destroyed_rv_fr_notify")) {
			content = context.getString(R.string.notice_content_group_kicked_rv_fr);
		} else if (notice.getType().equals("group_destroyed_rv_fr_notify_2")) {
			content = context.getString(R.string.notice_content_group_kicked_rv_fr_2);
		} else if (notice.getType().equals("group_destroyed_quit_notify")) {
			content = context.getString(R.string.notice_content_group_quit_destroyed);
		} else if (notice.getType().equals("group_invited_notify")) {
			content = context.getString(R.string.notice_content_group_invited);
		} else if (notice.getType().equals("group_kicked_notify")) {
			content = context.getString(R.string.notice_content_group_kicked);
		} else if (notice.getType().equals("group_kicked_rv_fr_notify")) {
			content = context.getString(R.string.notice_content_group_kicked_rv_fr);
		} else if (notice.getType().equals("group_quit_notify")) {
			content = context.getString(R.string.notice_content_quit_group);
		} else if (notice.getType().equals("group_request_notify_1")) {
			content = context.getString(R.string.notice_content_group_requested);
		} else {
			content = null;
		}

		return content;
	}

	/**
	 * Friend path: the quick NetworkMonitor check runs first, then CheckNetworkTask confirms. A send
	 * failure is logged and the notice is not marked "complete". If the check fails, the
	 * accept is queued for ReOperationManager to run later. The view is refreshed either way.
	 */
	private View.OnClickListener acceptListener = (v) -> {
		if (notice == null) {
			return;
		}
		String type = notice.getType();
		if (type != null && type.contains("friend")) {

			// When the connection is not usable, the user gets a toast and no network check or
			// send is started.
			if (!ConnectionManager.Companion.getInstance().isEffective()) {
				Toast.makeText(context, getString(R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
				return;
			}
			AppLogger.d("NoticeDetailActivity", "accept the request of user " + notice.getWith());

			CheckNetworkTask checkNetworkTask = new CheckNetworkTask(context) {

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						try {
							// Approves the other side's subscription, then asks for one back. Both
							// must be sent before the status becomes "complete".
							UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, notice.getWith());
							UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, notice.getWith());
							NoticeManager manager = NoticeManager.getInstance();
							// "complete" falls into refreshNotice's final friend branch, which
							// shows the accepted text.
							manager.updateStatusById(notice.getId(), "complete");
							manager.clearRosterMessageNotify();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						AppLogger.i("NoticeDetailActivity", "net err");
						ReOperationManager.getIntance().addToReOperationList(() -> acceptFriendNotice(notice));
						String tips = NoticeDetailActivity.this.context.getString(R.string.net_err_while_lateradd);
						Toast.makeText(NoticeDetailActivity.this.context, tips, Toast.LENGTH_LONG).show();
					}
					// Runs after both outcomes, so the view shows the new status or stays on the
					// pending one.
					refreshNotice();
				}
			};
			checkNetworkTask.execute();

		} else if (type != null && type.contains("group")) {
			if (System.currentTimeMillis() - lastClickTime > 1000) {
				lastClickTime = System.currentTimeMillis();
				AppLogger.i("NoticeDetailActivity", "click accpet btn");
				// Only posts the decision. No status changes here; the screen redraws when a group
				// GroupReplyEvent arrives.
				EventBusUtils.sendEvent(new NoticeText(notice, "allow"));
			}
		}
	};

	/**
	 * Differs from accept in four ways. Offline it posts a ToastEvent instead of showing a Toast.
	 * The status is written even if the send throws. It redraws through a FromEvent instead of a
	 * direct refresh. A failed network check is only logged, with nothing queued.
	 */
	private View.OnClickListener rejectListener = (v) -> {
		if (notice == null) {
			return;
		}
		String type = notice.getType();
		if (type != null && type.contains("friend")) {
			if (!ConnectionManager.Companion.getInstance().isEffective()) {
				EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.add_new_user_failure));
				return;
			}
			AppLogger.d("NoticeDetailActivity", "reject the request of user " + notice.getWith());

			CheckNetworkTask checkNetworkTask = new CheckNetworkTask(context) {

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {

						try {
							UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, notice.getWith());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						NoticeManager manager = NoticeManager.getInstance();
						// This status value is one of the two matched by refreshNotice's rejected
						// branch.
						manager.updateStatusById(notice.getId(), "UkVKRUNU");
						manager.clearRosterMessageNotify();
						// Handled by onEventMainThread(FromEvent), which calls refreshNotice.
						EventBusUtils.sendEvent(new FromEvent());
					} else {
						AppLogger.i("NoticeDetailActivity", "net err");
					}
				}
			};
			checkNetworkTask.execute();
		} else if (type != null && type.contains("group")) {
			if (System.currentTimeMillis() - lastClickTime > 1000) {
				lastClickTime = System.currentTimeMillis();
				AppLogger.i("NoticeDetailActivity", "click reject btn");
				EventBusUtils.sendEvent(new NoticeText(notice, "reject"));
			}
		}
	};

	/**
	 * Runs later from ReOperationManager with the notice captured at click time. It marks the
	 * notice "complete" only if sending succeeded. A tips message is written only if the contact is
	 * found after the reload.
	 */
	private void acceptFriendNotice(Notice notice) {

		String jid = notice.getWith();
		try {
			// Same order as the direct path. If either send throws, the method returns before any
			// reload or status change.
			UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, jid);
			UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, jid);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		// Reloads the contact so the getUserIncontacters lookup below can find the new friend.
		UserManager.getInstance().loadAndUpdateContacter(jid);// 强制更新

		NoticeManager manager = NoticeManager.getInstance();
		manager.updateStatusById(notice.getId(), "complete");// 确认添加好友成功

		User user = UserManager.getInstance().getUserIncontacters(jid);
		if (user == null) {
			AppLogger.w("NoticeDetailActivity", "user in null don not generate notice msg");
			return;
		}
		// The application's getRightTime value becomes the tips message time.
		long right_time = ((AKApplication) this.getApplication()).getRightTime();

		StringBuilder builder = new StringBuilder();
		// The tips text is a prefix string, the contact's display name and a suffix string joined
		// in that order.
		builder.append(context.getString(R.string.you_had_add_x));
		builder.append(user.getDisplayName());
		builder.append(context.getString(R.string.x_as_your_friend));
		String tips = builder.toString();
		MessageManager.getInstance().generateOneTipsMessage(
				notice.getWith(),
				notice.getWith(),
				"single",
				"recv_message",
				right_time,
				tips,
				false);

		AppLogger.i("NoticeDetailActivity", "start chat aty");
	}

	/**
	 * A sec mode of "running_switch_on" picks the sec title colour and selector; any other value,
	 * including null, picks the unsec pair. It needs titleBackView already bound.
	 */
	private void applyTitleStyle() {
		View title = findViewById(R.id.main_head);
		if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
			title.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			title.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ROSTER_SUBSCRIBE);
		filter.addAction(Constants.ACTION_SYS_MSG);
		filter.addAction(Constants.AUKEY_STATUS_UPDATE);
		filter.addAction(Constants.REFRESH_NOTICE);
		// Any of these four actions makes the receiver post a FromEvent, which leads to
		// refreshNotice.
		context.registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		if (receiver != null) {
			// receiver is set in initViews during onCreate, so it is non-null by the first pause.
			context.unregisterReceiver(receiver);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EventBusUtils.unregister(this);
		super.onDestroy();
	}

	/**
	 * For friend notices, when the event value equals the current status and that status is
	 * "add_request", only the in-memory copy becomes "complete". Nothing is stored or redrawn, and
	 * the next refreshNotice replaces the copy from NoticeManager.
	 */
	public void onEventMainThread(ValueHolder event) {
		if (notice == null) {
			return;
		}
		String type = notice.getType();
		if (type != null && type.contains("friend")) {
			String with = event.value;
			if (TextUtils.isEmpty(with)) {
				AppLogger.w("NoticeDetailActivity", "with is empty");
				return;
			}
			if (notice != null) {
				if (with.equals(notice.getStatus()) && "add_request".equals(notice.getStatus())) {
					notice.setStatus("complete");
				}
			}
		}
	}

	/**
	 * Only group notices redraw on a group reply; friend notices ignore it.
	 */
	public void onEventMainThread(GroupReplyEvent event) {
		if (notice == null) {
			return;
		}
		String type = notice.getType();
		if (type != null && type.contains("group")) {
			refreshNotice();
		}
	}

	/**
	 * Reached from this activity's reject path and from every broadcast the receiver forwards.
	 */
	public void onEventMainThread(FromEvent event) {
		refreshNotice();
	}

	// Forwards any registered broadcast as a refresh event
	private class BroadcastEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			EventBusUtils.sendEvent(new FromEvent());
		}
	}

}
