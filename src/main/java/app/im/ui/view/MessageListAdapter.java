package app.im.ui.view;

import app.AppResources;
import app.chat.utils.AppLogger;
import app.chat.utils.ScreenUtils;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.ProgressValue;
import app.im.module.Topic;
import ak.im.listener.MessageClickListener;
import ak.im.ui.activity.IBaseActivity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

	/**
	 * Keyed by String. Lookups with a missing key return null rather than throwing.
	 */
	private HashMap<String, ChatMessage> messageMap;
	private SparseArray<String> commentMsgVideoIds;

	private Topic currentTopic;

	public static class FlagPayload {

		boolean selected;
	}

	public static class SelectModeHolder {
		private int mode = 0;

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}
	}

	/**
	 * Returns the messages2 field itself, not a copy, so changes made through the returned list
	 * change the adapter's list.
	 */
	public List<ChatMessage> getUnreadMsgs() {
		return messages2;
	}

	/**
	 * Starts empty, not null, so getUnreadMsgs never returns null unless the field is reassigned.
	 */
	private List<ChatMessage> messages2 = new ArrayList<>();

	private android.view.View.OnLongClickListener avatarLongClickListener = null;
	private MessageClickListener leftAvatarClickListener = null;
	private MessageClickListener imageListener = null;
	private MessageClickListener audioClickListener = null;
	private MessageClickListener rightAudioClickListener = null;
	private MessageClickListener fileListener = null;
	private MessageClickListener burnListener = null;
	private MessageClickListener fileClickListener = null;
	private MessageClickListener burnClickListener = null;
	private MessageClickListener burnVideoClickListener = null;
	private MessageClickListener avatarClickListener = null;
	private MessageClickListener avatarClickListener2 = null;
	private MessageClickListener cardClickListener = null;
	private MessageClickListener articleListener = null;
	private MessageClickListener articleClickListener2 = null;
	private MessageClickListener selectClickListener = null;
	private MessageClickListener linkClickListener = null;
	private View.OnLongClickListener itemLongClickListener=null;
	private MessageClickListener articleClickListener = null;
	private MessageClickListener callClickListener =null;

	private Context context;

	private IBaseActivity activity;

	private List<ProgressValue> messages;
	private int screenWidth;
	private String chatType;
	private String clickAudioMessageId = "";
	SelectModeHolder selectMode = new SelectModeHolder();
	private RecyclerView recyclerView;

	private LayoutInflater inflater;
	private View.OnLongClickListener itemLongClickListener2=null;
	private Group group;

	private SparseArray<String> deleteProhibitedIds;
	private SparseArray<String> collectProhibitedIds;
	private SparseArray<String> subtitleArray;

	/**
	 * The messages list is kept by reference, so the caller's list and this adapter's positions
	 * are the same list. A change to it must be followed by the matching adapter notification.
	 */
	public MessageListAdapter(IBaseActivity activity, List<ProgressValue> messages, String chatType, Object obj, PullDownList pullDownList) {
		super();
		this.messages = messages;
		this.activity = activity;
		this.context = activity.getContext();
		this.chatType=chatType;
		// obj is cast to Group only when chatType is "group". Any other chat type leaves group
		// null and ignores obj. Putting the literal first keeps a null chatType from throwing.
		if("group".equals(this.chatType) ){
			group =(Group)obj;
		}
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The screen width is read once, at construction.
		screenWidth= ScreenUtils.screenWidth();
		// pullDownList is stored as this adapter's RecyclerView, so PullDownList has to be a
		// RecyclerView subtype for this assignment to compile.
		this.recyclerView = pullDownList;
	}

	/**
	 * Indexes the list passed to the constructor. A position outside 0 to size minus 1 throws
	 * IndexOutOfBoundsException.
	 */
	public Object getItem(int position) {
		return messages.get(position);
	}

	private static class ItemTag {
		int progress;
		String key;
	}

	/**
	 * Public and derived from LinkBaseHolder, unlike the package-private bubble holders that
	 * follow.
	 */
	public class LeftFileViewHolder extends LinkBaseHolder{
		public TextView fileNameView;
		public TextView fileIconView;
		public ImageView fileIcon;
		public ImageView fileStatusImage;
		public LinearLayout actionLayout;
		public ImageView iconView;
		public TextView detailView4;
		public ImageView securityImage;
		private ImageView attenMsgImage;
		private TextView bubbleText;


		public LeftFileViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	/**
	 * These holders are inner classes, so each instance keeps a reference to this adapter. Their
	 * constructors only call super, so every view field stays null until it is assigned elsewhere.
	 */
	class LeftPureLinkViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private ImageView linkIcon;
		private ImageView securityIcon;
		private TextView titleView;
		private TextView descView;
		private TextView urlView;
		private TextView sourceView;
		private TextView timeView;
		private ImageView attentionIcon;
		private View bubbleLayout;

		public LeftPureLinkViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftCallViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private ImageView callIcon;
		private TextView callInfoView;
		private ImageView securityIcon;
		private TextView timeView;
		private View bubbleLayout;

		public LeftCallViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftReviewViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private ImageView reviewIcon;
		private TextView titleView;
		private TextView contentView;
		private TextView statusView;
		private TextView timeView;
		private ImageView securityIcon;
		private View bubbleLayout;

		public LeftReviewViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftVoteViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private ImageView voteIcon;
		private TextView titleView;
		private TextView contentView;
		private TextView statusView;
		private TextView timeView;
		private ImageView securityIcon;
		private View bubbleLayout;

		public LeftVoteViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftShareWebViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private ImageView thumbView;
		private ImageView linkIcon;
		private TextView titleView;
		private TextView descView;
		private TextView urlView;
		private ImageView securityIcon;
		private TextView timeView;
		private ImageView attentionIcon;
		private View bubbleLayout;

		public LeftShareWebViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftSingleArticleViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private ImageView coverView;
		private ImageView articleIcon;
		private TextView titleView;
		private TextView summaryView;
		private TextView timeView;
		private ImageView securityIcon;
		private View bubbleLayout;

		public LeftSingleArticleViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftCardViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private ImageView cardAvatarView;
		private ImageView cardIcon;
		private TextView cardNameView;
		private TextView cardInfoView;
		private TextView cardTypeView;
		private TextView timeView;
		private ImageView securityIcon;
		private View bubbleLayout;

		public LeftCardViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftVideoViewHolder extends BubbleViewHolder {
		private View bubbleLayout;
		private TextView nameView;
		private ImageView avatarView;
		private ImageView thumbView;
		private ImageView playIcon;
		private TextView durationView;
		private ImageView securityIcon;
		private ImageView attentionIcon;

		public LeftVideoViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftAudioViewHolder extends BubbleViewHolder {
		private TextView nameView;
		private ImageView avatarView;
		private TextView durationView;
		private ImageView playIcon;
		private TextView timeView;
		private RelativeLayout audioLayout;
		private ImageView unreadIcon;
		private ImageView securityIcon;

		public LeftAudioViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftImageViewHolder extends BubbleViewHolder {
		private View bubbleLayout;
		private TextView nameView;
		private ImageView avatarView;
		private ImageView pictureView;
		private ImageView securityIcon;
		private TextView timeView;
		private ImageView attentionIcon;

		public LeftImageViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	/**
	 * Unlike the other left-side holders, this one extends MessageViewHolder directly instead of
	 * BubbleViewHolder.
	 */
	class LeftBurnViewHolder extends MessageViewHolder {
		private TextView nameView;
		private ImageView avatarView;
		private ImageView burnIcon;
		private ImageView securityIcon;
		private TextView hintView;
		private TextView timeView;
		private LinearLayout burnLayout;
		private ImageView attentionIcon;

		public LeftBurnViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class LeftTextViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private EmojiconTextView contentView;
		private ImageView securityIcon;
		private TextView timeView;
		private ImageView attentionIcon;
		private TextView hintView;
		private ImageView statusIcon;
		private RelativeLayout bubbleLayout;

		public LeftTextViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class RightVideoViewHolder extends BubbleViewHolder {
		private View bubbleLayout;
		private ImageView avatarView;
		private TextView nameView;
		private ImageView thumbView;
		private ImageView playIcon;
		private ImageView securityIcon;
		private TextView durationView;
		private ImageView statusIcon;
		private TextView timeView;
		private ImageView attentionIcon;

		/**
		 * A private constructor is still reachable from the enclosing adapter, so only code inside
		 * MessageListAdapter can create this holder.
		 */
		private RightVideoViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	class RightAudioViewHolder extends BubbleViewHolder {
		private ImageView avatarView;
		private TextView nameView;
		private TextView durationView;
		private ImageView playIcon;
		private ImageView securityIcon;
		private ImageView statusIcon;
		private TextView timeView;
		private RelativeLayout audioLayout;
		private ImageView attentionIcon;

		private RightAudioViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

	// Chat bubbles are inflated into the shared base layout; tips, timestamps and hints stand alone.
	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		MessageViewHolder messageViewHolder = null;
		ViewGroup layout;
		// Received bubbles use types 16 to 29, and each sent counterpart adds 16. For example,
		// received image 17 becomes sent image 33, and received call 24 becomes sent call 40. Type
		// 22 has no case here, and 38 belongs to the history hint rather than to a sent bubble. A
		// new message kind needs one type in each range and a creator for each.
		switch (viewType) {
			case 16:
				// The base row is inflated with attachToRoot false, so it gets the RecyclerView's
				// layout params without being added to it. The bubble content is then inflated
				// into the base with attachToRoot true, so the holder's lookups reach both the
				// base views (such as iv_msg_select) and the content views. Every bubble case
				// repeats this order, because the content needs the base as its parent.
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_text, layout, true);
				messageViewHolder = createTextViewHolder(layout, viewType);
				break;
			case 17:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_image, layout, true);
				messageViewHolder = createImageViewHolder(layout, viewType);
				break;
			case 18:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_audio, layout, true);
				messageViewHolder = createAudioViewHolder(layout, viewType);
				break;
			case 19:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_video, layout, true);
				messageViewHolder = createVideoViewHolder(layout, viewType);
				break;
			case 20:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_file, layout, true);
				messageViewHolder = createLeftFileViewHolder(layout, viewType);
				break;
			case 21:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_burn, layout, true);
				messageViewHolder = createBurnViewHolder(layout, viewType);
				break;
			case 23:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_card, layout, true);
				messageViewHolder = createCardViewHolder(layout, viewType);
				break;
			case 27:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_review, layout, true);
				messageViewHolder = createReviewViewHolder(layout, viewType);
				break;
			case 26:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_vote, layout, true);
				messageViewHolder = createVoteViewHolder(layout, viewType);
				break;
			case 24:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_call, layout, true);
				messageViewHolder = createLeftCallViewHolder(layout, viewType);
				break;
			case 28:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_single_article, layout, true);
				messageViewHolder = createSingleArticleViewHolder(layout, viewType);
				break;
			case 29:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_share_web, layout, true);
				messageViewHolder = createLeftShareWebViewHolder(layout, viewType);
				break;

			case 25:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_recv_pure_link, layout, true);
				messageViewHolder = createArticleViewHolder(layout, viewType);
				break;
			case 32:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_text, layout, true);
				messageViewHolder = createSentTextViewHolder(layout, viewType);
				break;
			case 33:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_image, layout, true);
				messageViewHolder = createSentImageViewHolder(layout, viewType);
				break;
			case 34:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_audio, layout, true);
				messageViewHolder = createSentAudioViewHolder(layout, viewType);
				break;
			case 35:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_video, layout, true);
				messageViewHolder = createSentVideoViewHolder(layout, viewType);
				break;
			case 36:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_file, layout, true);
				messageViewHolder = createSentFileViewHolder(layout, viewType);
				break;
			case 37:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_burn, layout, true);
				messageViewHolder = createSentBurnViewHolder(layout, viewType);
				break;
			case 39:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_card, layout, true);
				messageViewHolder = createCardViewHolder2(layout, viewType);
				break;
			case 43:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_review, layout, true);
				messageViewHolder = createReviewViewHolder2(layout, viewType);
				break;
			case 42:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_vote, layout, true);
				messageViewHolder = createVoteViewHolder2(layout, viewType);
				break;
			case 40:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_call, layout, true);
				messageViewHolder = createRightCallViewHolder(layout, viewType);
				break;
			case 44:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_single_article, layout, true);
				messageViewHolder = createSentSingleArticleViewHolder(layout, viewType);
				break;
			case 45: //WEB分享
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_share_web, layout, true);
				messageViewHolder = createSingleArticleHolder(layout, viewType);
				break;
			case 41:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.chat_msg_send_pure_link, layout, true);
				messageViewHolder = createArticleHolder(layout, viewType);
				break;
			// Timestamp, tip and hint rows are inflated directly into the parent without the base
			// layout, so they do not get the base layout's views.
			case 1:
				messageViewHolder = createTimeTipViewHolder(inflater.inflate(AppResources.Layout2.chat_msg_timestamp, parent, false), viewType);
				break;
			// Both tip types share one layout and one holder class. The viewType passed on is the
			// only thing that tells them apart.
			case 4:
			case 5:
				messageViewHolder = createTipsViewHolder(inflater.inflate(AppResources.Layout2.chat_msg_tips, parent, false), viewType);
				break;
			case 38:
				messageViewHolder = createEmptyViewHolder(inflater.inflate(AppResources.Layout2.chat_msg_history_msg_hint, parent, false), viewType);
				break;
			// The channel article rows (6 for single, 7 for multi) still wrap their content in the
			// base layout, unlike the other low-numbered types.
			case 6:
				layout = (ViewGroup) inflater
						.inflate(AppResources.Layout2.chat_msg_base, parent, false);
				inflater.inflate(AppResources.Layout2.channel_article_single_layout, layout, true);
				messageViewHolder = createArticleGroupHolder(layout, viewType);
				break;
			case 7:
				layout = (ViewGroup)inflater.inflate(AppResources.Layout2.chat_msg_base,parent,false);
				inflater.inflate(AppResources.Layout2.channel_article_multi_layout,layout,true);
				messageViewHolder = createArticleMultiHolder(layout,viewType);
				break;
			// An unknown type only logs a warning, and messageViewHolder is returned still null.
			default:
				AppLogger.w("MessageListAdapter", "should not be here:"+viewType);
				break;
		}
		return messageViewHolder;
	}

	public static class SelectionState {
		boolean selected;
	}

	/**
	 * Base class of every holder that onCreateViewHolder returns. It stores the inflated root and
	 * the select icon for all row kinds.
	 */
	public static abstract class MessageViewHolder extends RecyclerView.ViewHolder {
		public ChatMessage message;
		protected ImageView selectIcon;
		protected View rootView;
		public String uniqueId;
		int viewType;
		int position;

		public MessageViewHolder(View view, int viewType) {
			super(view);
			// findViewById returns null when the inflated tree has no iv_msg_select. A holder
			// built from such a layout therefore carries a null selectIcon, and users must check
			// it before use.
			selectIcon = view.findViewById(AppResources.IdRes.iv_msg_select);
			rootView = view;
			// Each holder keeps the type it was created for, so code can tell apart types that
			// share a holder class, such as 4 and 5.
			this.viewType = viewType;
		}

	}

	/**
	 * Used for the history hint row, type 38. It adds nothing to the base holder.
	 */
	class EmptyHolder extends MessageViewHolder {

		private EmptyHolder(View view, int viewType) {
			super(view, viewType);
		}

	}

}
