/*
 * Shows a four-column grid of chat actions inside a chat screen and runs the action that is
 * tapped. A static catalogue, OP_UNITS, holds every known action keyed by its int constant. The
 * inner OpAdapter keeps its own opMap of the actions currently shown, rebuilds the flat opList
 * from it, and binds each OpItem as the tag of its cell. A tap passes that tag to handleOpClick,
 * which checks the host, the key and the security mode before branching on the key. The host must
 * call prepare, and setConnectionService for the unstable-chat action, before taps can do
 * anything.
 */
package app.im.ui.view;

import ak.application.AKApplication;
import ak.aidl.ICoreService;
import ak.event.ToastEvent;
import app.AppContext;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupVoteActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.RecentChatListActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.CallInitiator;
import app.chat.utils.ClickGuard;
import app.chat.utils.EventBusUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChatUtilGridView extends RecyclerView {


	private Context context;
	private LayoutInflater inflater;
	private IBaseActivity chatHost;
	private String targetName;
	private String chatMode;
	private String TAG = "ChatUtilGridView";
	/**
	 * Only the UNSTABLE_CHAT branch reads this; until setConnectionService is called it stays null
	 * and that action only logs a warning.
	 */
	private ICoreService connectionService;

	/**
	 * These are action keys, and their numeric order is also the display order, because the
	 * adapter lists opMap by ascending key; for example VOICE_CALL (0x01) appears before SEND_FILE
	 * (0x11).
	 */
	public static int VOICE_CALL = 0x01;//语音通话
	public static int UNSTABLE_CHAT = 0x02;//不稳定聊天
	public static int SEND_FILE = 0x11;//发送文件,
	public static int SEND_CARD = 0x12;//发送名片
	public static int GROUP_VOTE = 0x31;
	public static int GROUP_REVIEW = 0x32;
	public static int VIDEO_CALL = 0x41;

	public static int WORD_PICTURE = 0x51;//发送文字图片
	public static int SELECT_IMAGE = 0x61;//图片，点击选择图片
	public static int TAKE_PICTURE = 0x62;//拍摄照片
	public static int MICRO_VIDEO = 0x63;//微视频
	public static int ZM_REPORT = 0x71; //查看报告
	public static int ZM_LOG = 0x72;  //查看值班日志

	/**
	 * Catalogue of every action that may be shown or handled; isValidOp and both addSomeOP methods
	 * accept only keys present here.
	 */
	private static SparseArray<OpItem> OP_UNITS = new SparseArray<>(8);

	static {
		// Filled once when the class loads. If AppContext.get() returns null at that moment, the
		// catalogue stays empty, every tap is rejected by isValidOp and addSomeOP adds nothing.
		Context context = AppContext.get();
		if (context != null) {
			OP_UNITS.put(SELECT_IMAGE, new OpItem(R.drawable.chat_select_image, context.getString(R.string.picture), SELECT_IMAGE));
			OP_UNITS.put(TAKE_PICTURE, new OpItem(R.drawable.chat_take_pic, context.getString(R.string.shooting), TAKE_PICTURE));
			OP_UNITS.put(MICRO_VIDEO, new OpItem(R.drawable.chat_micro_video, context.getString(R.string.record_a_scene_video), MICRO_VIDEO));
			OP_UNITS.put(VIDEO_CALL, new OpItem(R.drawable.video_call, context.getString(R.string.video_call), VIDEO_CALL));
			OP_UNITS.put(VOICE_CALL, new OpItem(R.drawable.chat_voice_call, context.getString(R.string.voice_call), VOICE_CALL));
			OP_UNITS.put(SEND_CARD, new OpItem(R.drawable.chat_send_vcard, context.getString(R.string.send_card), SEND_CARD));
			OP_UNITS.put(SEND_FILE, new OpItem(R.drawable.chat_send_file, context.getString(R.string.send_file), SEND_FILE));
			OP_UNITS.put(WORD_PICTURE, new OpItem(R.drawable.word_picture, context.getString(R.string.send_word_picture), WORD_PICTURE));
			OP_UNITS.put(GROUP_VOTE, new OpItem(R.drawable.ic_group_vote, context.getString(R.string.group_vote), GROUP_VOTE));
			OP_UNITS.put(UNSTABLE_CHAT, new OpItem(R.drawable.unstable_chat, context.getString(R.string.unstable_chat), UNSTABLE_CHAT));
			OP_UNITS.put(GROUP_REVIEW, new OpItem(R.drawable.group_review, context.getString(R.string.group_review), GROUP_REVIEW));

			OP_UNITS.put(ZM_REPORT, new OpItem(R.drawable.ic_zm_chat_new_report, context.getString(R.string.zm_new_report), ZM_REPORT));
			OP_UNITS.put(ZM_LOG, new OpItem(R.drawable.ic_zm_chat_log, context.getString(R.string.zm_log), ZM_LOG));
		}
	}

	private OpAdapter opAdapter;

	public ChatUtilGridView(Context context) {
		this(context, null);
	}

	public ChatUtilGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ChatUtilGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {
		opAdapter = new OpAdapter();
		// Four cells per row, so the five default actions fill one row and put one cell on the
		// second.
		setLayoutManager(new GridLayoutManager(context, 4));
		setAdapter(opAdapter);
		// The listener reads the OpItem that onBindViewHolder stored as the cell's tag and hands
		// it to handleOpClick.
		opAdapter.clickListener = view -> handleOpClick((OpItem) view.getTag());

		inflater = LayoutInflater.from(context);
	}


	/**
	 * The host must call this before any tap is handled: with chatHost null, handleOpClick returns
	 * early, and targetName and chatMode feed the security check and every action branch.
	 */
	public void prepare(IBaseActivity chatHost, String targetName, String chatMode) {
		this.chatHost = chatHost;
		this.targetName = targetName;
		this.chatMode = chatMode;
	}

	/**
	 * 聊天操作回调
	 */
	private void handleOpClick(final OpItem item) {
		// The guards run in order (missing host, missing tag, key not in OP_UNITS), and each one
		// only logs and returns.
		if (chatHost == null) {
			AppLogger.w(TAG, "you should let this view can find a activity which it attached");
			return;
		}

		if (item == null) {
			AppLogger.w(TAG, "null unit do not handle it");
			return;
		}

		if (!isValidOp(item.key)) {
			AppLogger.w(TAG, "illegal key do not handle it ");
			return;
		}

		AppLogger.i(TAG, "click unit:" + item.key);


		// Outside security mode, actions are allowed only when chatting with the assistant account
		// or when chatMode is "unstable"; otherwise the host shows a toast and nothing runs.
		if (!AKeyManager.isSecurity() && !AkeyChatUtils.isAKeyAssistant(targetName) && !"unstable".equals(chatMode)) {
			AppLogger.w(TAG, "normal mode ,forbidden send msg");
			chatHost.showToast(context.getString(R.string.no_sec_mode_forbidden_send_msg));
			return;
		}
		// Resolved once; the branches below choose their behaviour by its runtime type and cast it
		// or call methods on it.
		Activity activity = chatHost.getActivity();
		if (SELECT_IMAGE == item.key) {
			AkeyChatUtils.startSelectImageActivity(chatHost, null);
		} else if (TAKE_PICTURE == item.key) {
			// Only these four activity types can take a photo, and for any other host this branch
			// does nothing; group and single chats both go through BaseChatActivity.takePicture.
			if (activity instanceof GroupChatActivity) {
				((BaseChatActivity) activity).takePicture();
			} else if (activity instanceof ChatActivity) {
				((BaseChatActivity) activity).takePicture();
			} else if (activity instanceof NewUnStableChatActivity) {
				((NewUnStableChatActivity) activity).takePicture();
			} else if (activity instanceof NewBroadcastActivity) {
				((NewBroadcastActivity) activity).takePicture();
			}
		} else if (MICRO_VIDEO == item.key) {
			AkeyChatUtils.startVideoRecord(chatHost);
		} else if (VIDEO_CALL == item.key) {
			// The third argument true marks a video call; the fourth is true only when the host is
			// a ChatActivity.
			AkeyChatUtils.prepareAVCall(activity, targetName, true, (activity instanceof ChatActivity) ? true : false);
		} else if (VOICE_CALL == item.key) {
			// Group chats start an audio call through prepareAVCall directly and skip the
			// assistant, self and double-tap checks below.
			if (activity instanceof GroupChatActivity) {
				AkeyChatUtils.prepareAVCall(activity, targetName, false, false);
				return;
			}

			// Calling the assistant account or oneself is refused with a toast sent through the
			// event bus.
			if (AkeyChatUtils.isAKeyAssistant(targetName) || (AppConfigManager.getInstance().getUsername().equals(targetName))) {
				EventBusUtils.sendEvent(ToastEvent.newToastEvent(context.getString(R.string.call_customerservice_hint)));
				return;
			}

			// A quick second tap is ignored, so one tap burst starts a single call.
			if (!ClickGuard.isFastDoubleClick()) {
				User targetInfo = UserManager.getInstance().getUserInfoByName(targetName);
				new CallInitiator(chatHost, targetInfo, 1).makeCall();
			}

		} else if (SEND_CARD == item.key) {
			// All three paths open RecentChatListActivity with the same purpose and request code
			// 26, so the result returns to the host's onActivityResult; only the group path also
			// passes the group name under "ucg-n".
			if (activity instanceof GroupChatActivity) {
				Intent intent = new Intent();
				intent.setClass(activity, RecentChatListActivity.class);
				intent.putExtra("purpose", "select_a_target_send_card");
				intent.putExtra("ucg-n", targetName);
				activity.startActivityForResult(intent, 26);
			} else if (activity instanceof NewBroadcastActivity) {
				Intent intent = new Intent();
				intent.setClass(chatHost.getContext(), RecentChatListActivity.class);
				intent.putExtra("purpose", "select_a_target_send_card");
				activity.startActivityForResult(intent, 26);
			} else {
				// In a one-to-one chat with the assistant, only a toast with the assistant's
				// display name is shown, which needs getUserInfoByName to return a user.
				if (AkeyChatUtils.isAKeyAssistant(targetName)) {
					User user = UserManager.getInstance().getUserInfoByName(targetName);
					EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(context.getString(R.string.card_customerservice_hint), user.getDisplayName())));
				} else {
					Intent intent = new Intent();
					intent.setClass(chatHost.getContext(), RecentChatListActivity.class);
					intent.putExtra("purpose", "select_a_target_send_card");
					activity.startActivityForResult(intent, 26);
				}
			}
		} else if (SEND_FILE == item.key) {
			AkeyChatUtils.handleFileSendAction(chatHost, targetName);
		} else if (GROUP_VOTE == item.key) {
			Intent intent = new Intent(chatHost.getContext(), GroupVoteActivity.class);
			intent.putExtra("aim_group", targetName);
			activity.startActivity(intent);
		} else if (UNSTABLE_CHAT == item.key) {
			// Needs the service from setConnectionService; without it the tap only logs.
			if (connectionService == null)
				AppLogger.w(TAG,"service is null");
			else {
				User targetInfo = UserManager.getInstance().getUserInfoByName(targetName);
				UnStableManager.getIntance().createUnstableChat(targetInfo, activity, connectionService);
			}
		} else if (GROUP_REVIEW == item.key) {
			AkeyChatUtils.startGroupReviewActivity(chatHost, targetName);
		} else if (ZM_REPORT == item.key) {
			// Both ZM pages build their address by appending a fixed path to
			// AKApplication.defaultString, and both receive the chat target and mode.
			AkeyChatUtils.startZMWebActivity(AKApplication.defaultString + "/message/report/index",
					chatHost.getActivity(), targetName, chatMode);
		} else if (ZM_LOG == item.key) {
			AkeyChatUtils.startZMWebActivity(AKApplication.defaultString + "/message/duty-log/index", chatHost.getActivity(), targetName, chatMode);
		}
	}

	public void setConnectionService(ICoreService connectionService) {
		this.connectionService = connectionService;
	}

	/**
	 * 聊天操作元素内部类.key用于标识区别点击了什么元素
	 */
	public static class OpItem {

		/**
		 * The action constant that handleOpClick branches on, and the key of this item in OP_UNITS
		 * and opMap.
		 */
		private int key;
		private int iconRes;
		private String label;

		public OpItem(int iconRes, String label, int key) {
			this.iconRes = iconRes;
			this.label = label;
			this.key = key;
		}

	}

	/**
	 * Delegates to the adapter, which refreshes the grid itself when anything was added.
	 */
	public void addSomeOP(SparseIntArray keys) {
		opAdapter.addSomeOP(keys);
	}

	public void addSomeOP(ArrayList<Integer> keys) {
		opAdapter.addSomeOP(keys);
	}

	/**
	 * The adapter method rebuilds opList but does not notify, so this refresh is what updates the
	 * grid.
	 */
	public void removeVideoRecord() {
		opAdapter.removeVideoRecord();
		opAdapter.notifyDataSetChanged();
	}

	/**
	 * Valid means present in the static catalogue, not in the grid currently shown.
	 */
	private boolean isValidOp(int key) {
		return OP_UNITS.get(key) != null;
	}

	private class OpViewHolder extends RecyclerView.ViewHolder {

		private View itemView;
		private TextView titleView;
		private ImageView iconView;

		public OpViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			titleView = (TextView) itemView.findViewById(R.id.tv_chat_op);
			iconView = (ImageView) itemView.findViewById(R.id.iv_chat_op);
		}
	}

	private class OpAdapter extends RecyclerView.Adapter<OpViewHolder> {

		/**
		 * Flat copy of opMap in ascending key order, used for adapter positions; updateOpList
		 * rebuilds it after every change to opMap.
		 */
		private List<OpItem> opList;
		/**
		 * The actions currently shown, keyed by action constant.
		 */
		private SparseArray<OpItem> opMap;
		private View.OnClickListener clickListener;

		public OpAdapter() {
			initOps();
		}

		private void initOps() {
			// The defaults are built here as fresh OpItems rather than taken from OP_UNITS, so
			// they show even when the catalogue is empty; the resulting order is SEND_FILE,
			// SEND_CARD, SELECT_IMAGE, TAKE_PICTURE, MICRO_VIDEO.
			opMap = new SparseArray<>(8);
			opMap.put(SELECT_IMAGE, new OpItem(R.drawable.chat_select_image, context.getString(R.string.picture), SELECT_IMAGE));
			opMap.put(TAKE_PICTURE, new OpItem(R.drawable.chat_take_pic, context.getString(R.string.shooting), TAKE_PICTURE));
			opMap.put(MICRO_VIDEO, new OpItem(R.drawable.chat_micro_video, context.getString(R.string.record_a_scene_video), MICRO_VIDEO));
			opMap.put(SEND_CARD, new OpItem(R.drawable.chat_send_vcard, context.getString(R.string.send_card), SEND_CARD));
			opMap.put(SEND_FILE, new OpItem(R.drawable.chat_send_file, context.getString(R.string.send_file), SEND_FILE));


			updateOpList();
		}

		public void removeVideoRecord() {
			// The loop only checks that the scene-video action is present before removing it;
			// opList is rebuilt either way.
			for (OpItem item : opList) {
				if (item.key == MICRO_VIDEO) {
					opMap.remove(MICRO_VIDEO);
					break;
				}
			}
			updateOpList();
		}

		/**
		 * The op keys are read from the array's values, not its keys. Example: {0 -> 0x41, 1 ->
		 * 0x01} adds the video call and voice call actions; voice call becomes the first cell, and
		 * video call sits between SEND_CARD and SELECT_IMAGE.
		 */
		public void addSomeOP(SparseIntArray keys) {
			if (keys == null) return;

			boolean changed = false;
			int size = keys.size();
			for (int index = 0; index < size; index++) {
				int k = keys.get(keys.keyAt(index));
				// A key missing from OP_UNITS or already shown is skipped with the same warning,
				// so duplicates are harmless; added items share the catalogue's OpItem instances.
				if (isValidOp(k) && opMap.get(k) == null) {
					opMap.put(k, OP_UNITS.get(k));
					changed = true;
				} else {
					AppLogger.w(TAG, "your op key is illegal pls check it");
				}
			}

			// The list is rebuilt and the grid refreshed only when at least one key was new.
			if (changed) {
				updateOpList();
				notifyDataSetChanged();
			}
		}

		public void addSomeOP(ArrayList<Integer> keys) {
			if (keys == null) return;

			boolean changed = false;
			int size = keys.size();
			for (int index = 0; index < size; index++) {
				// Each element is unboxed for isValidOp and opMap.get, so the list must not
				// contain null; otherwise this behaves like the SparseIntArray version.
				Integer k = keys.get(index);
				if (isValidOp(k) && opMap.get(k) == null) {
					opMap.put(k, OP_UNITS.get(k));
					changed = true;
				} else {
					AppLogger.w(TAG, "your op key is illegal pls check it");
				}
			}
			if (changed) {
				updateOpList();
				notifyDataSetChanged();
			}
		}

		@Override
		public OpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new OpViewHolder(inflater.inflate(R.layout.chat_uitl_op_item, parent, false));
		}

		@Override
		public void onBindViewHolder(OpViewHolder holder, int position) {
			OpItem opItem = opList.get(position);
			holder.titleView.setText(opItem.label);
			// The tag is what the shared clickListener reads to know which action was tapped.
			holder.itemView.setTag(opItem);
			holder.itemView.setOnClickListener(clickListener);
			holder.iconView.setImageResource(opItem.iconRes);
		}

		@Override
		public int getItemCount() {
			return opList == null ? 0 : opList.size();
		}

		private void updateOpList() {
			if (opList == null) opList = new ArrayList<>();
			else opList.clear();

			// Iterating a SparseArray by index visits keys in ascending order, which fixes the
			// grid order; the same list instance is cleared and reused.
			for (int index = 0; index < opMap.size(); index++) {
				opList.add(opMap.get(opMap.keyAt(index)));
			}
		}
	}

}
