/*
 * Turns a list of ProgressValue items into chat rows for a RecyclerView. getItemViewType maps each
 * item to a numeric view type through resolveViewType. onCreateViewHolder inflates the shared
 * chat_msg_base layout plus a type-specific layout and looks up the views into a holder, and the
 * full onBindViewHolder fills that holder from the ChatMessage inside the item. Bind helpers share
 * the send-status, receipt, encryption, attention, reply-header, avatar and select-mode steps, and
 * every click handler comes from a field filled by a public setter. The payload overload of
 * onBindViewHolder applies partial updates, and audio, download and upload updates reach only rows
 * found among the RecyclerView's attached children. Selection lives in messageMap and four
 * prohibited-id sets, and entering or leaving select mode rebinds every row so each one swaps its
 * handlers.
 */
package app.im.ui.view;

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
import ak.event.ChatMessageEvent;
import app.R;
import app.im.module.GroupUser;
import app.im.module.LabeledValue;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.AudioDownloadTask;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.chat.utils.DensityUtils;
import app.chat.utils.EmojiUtils;
import app.chat.utils.TimeUtils;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.util.Linkify;
import de.greenrobot.event.EventBus;
import org.pjsip.pjsua2.app.CallLog;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import app.im.module.Attachment;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.MessageManager;
import app.chat.utils.AkeyChatUtils;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import app.AppContext;
import app.im.module.IMMessage;
import app.chat.utils.StringUtils2;
import android.graphics.Paint;
import android.graphics.Rect;
import com.asim.protobuf.Akeychat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import android.widget.ProgressBar;
import app.im.module.DownloadInfo;
import app.util.StringUtils;
import android.graphics.Bitmap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every holder except MessageViewHolder is declared without static, so each is an inner class that
 * can use the adapter's context and fields. The view type stored in each holder ties it to one
 * branch of the bind switch.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

	/**
	 * Selected messages keyed by uniqueId. The map is null until the first selection, then a
	 * LinkedHashMap, so getSelectedMessage returns messages in the order they were picked.
	 * exitSelectMode empties the map but keeps it.
	 */
	private HashMap<String, ChatMessage> messageMap;
	private SparseArray<String> commentMsgVideoIds;

	/**
	 * Set through setTopic. While it is non-null, setTopicSpan only colours a topic name and adds
	 * no clickable span to it.
	 */
	private Topic currentTopic;

	/**
	 * Partial-update payload for a select-mode checkbox. handleItemClickInSelectMode posts it, and
	 * the payload bind only redraws selectIcon from the selected flag.
	 */
	public static class FlagPayload {

		boolean selected;
}

    /**
     * Holds the select-mode flag as 0 for off or 1 for on. isSelectMode compares against 1, and
     * setSelectMode writes the flag and then rebinds every row.
     */
    public static class SelectModeHolder {
        private int mode = SELECT_MODE_OFF;
        private static final int SELECT_MODE_OFF = 0;//不是选择模式
        private static final int SELECT_MODE_ON = 1;//进入选择模式

        public int getMode() { return mode; }
        public void setMode(int mode) { this.mode = mode; }
}

	/**
	 * Returns the unreadMessages field itself, not a copy, so changes made through the returned list
	 * change the adapter's list.
	 */
	public List<ChatMessage> getUnreadMsgs() {
		return unreadMessages;
	}

	/**
	 * Shared with callers through getUnreadMsgs. It grows as unread received rows are bound,
	 * because the full bind appends to it.
	 */
	private List<ChatMessage> unreadMessages = new ArrayList<>();

	/**
	 * Set by setAvatarLongClickListener. It is attached to the sender avatar of received rows
	 * outside select mode.
	 */
	private android.view.View.OnLongClickListener avatarLongClickListener = null;
	/**
	 * Set by setLeftAvatarClickListener. loadAvatar attaches it to avatars of users whose name
	 * differs from the logged-in username.
	 */
	private MessageClickListener leftAvatarClickListener = null;
	/**
	 * Set by setRightAvatarClickListener. loadAvatar attaches it only to the avatar of the
	 * logged-in username.
	 */
	private MessageClickListener imageListener = null;
	/**
	 * Set by setLeftAudioClickListener. It is the click and touch listener of received audio
	 * bubbles, view type 18.
	 */
	private MessageClickListener audioClickListener = null;
	/**
	 * Set by setRightAudioClickListener. It is used on sent audio bubbles, view type 34.
	 */
	private MessageClickListener rightAudioClickListener = null;
	private MessageClickListener fileListener = null;
	private MessageClickListener burnListener = null;
	/**
	 * Set by setFileClickListener. It is used on the file areas of received file rows (20) and
	 * sent file rows (36).
	 */
	private MessageClickListener fileClickListener = null;
	/**
	 * Set by setLeftBurnClickListener. It is used on received burn-after-read rows, view type 21.
	 */
	private MessageClickListener burnClickListener = null;
	/**
	 * Set by setRightBurnClickListener. It is used on the burn layout of sent burn-after-read
	 * rows, view type 37.
	 */
	private MessageClickListener burnVideoClickListener = null;
	/**
	 * Set by setSentFailedClickListener. Sent rows attach this one object to their failed-send
	 * icon, so every retry tap reaches the same handler.
	 */
	private MessageClickListener sentFailedClickListener = null;
	/**
	 * Set by setmReceiptClickListener. It is attached to the receipt text of sent rows outside
	 * select mode.
	 */
	private MessageClickListener receiptClickListener = null;
	/**
	 * Set by setmReviewClickListener, not by the card setter. It serves review rows 27 and 43.
	 */
	private MessageClickListener cardClickListener = null;
	/**
	 * Set by setmCardListener. It serves card rows 23 and 39.
	 */
	private MessageClickListener articleListener = null;
	/**
	 * Set by setmArticleListener. Single-article rows 6, 28 and 44 use it, and
	 * createArticleMultiHolder copies it into each view type 7 holder at creation.
	 */
	private MessageClickListener articleClickListener = null;
	/**
	 * Set by setSelectListener. In select mode it becomes the root view's click listener, so a tap
	 * anywhere on a row reaches it.
	 */
	private MessageClickListener selectClickListener = null;
	/**
	 * Set by setShareWebListener. It serves shared web page rows 29 and 45.
	 */
	private MessageClickListener linkClickListener = null;
	/**
	 * Set by setmRefHeadLongClickListener. It is the long-press handler of a row's reply header
	 * outside select mode.
	 */
	private View.OnLongClickListener itemLongClickListener=null;
	/**
	 * Set by setmVoteListener. It serves vote rows 26 and 42.
	 */
	private MessageClickListener voteClickListener = null;
	/**
	 * Set by setmCallClickListener. It serves call record rows 24 and 40.
	 */
	private MessageClickListener callClickListener =null;

	private Context context;

	private IBaseActivity activity;

	/**
	 * Backing list, kept as given and read by position in getItemViewType and in both bind
	 * methods. The owner must send the matching RecyclerView notify call after changing it, as for
	 * any adapter.
	 */
	private List<ProgressValue> messages;
	/**
	 * Read once at construction. The 720 and 1080 thresholds in the text cases below compare
	 * against it to pick widths and emoji sizes.
	 */
	private int screenWidth;
	/**
	 * Chat type of the whole screen. Receipt texts and group display names key off this field,
	 * while avatar visibility and reply names use each message's own chat type.
	 */
	private String chatType;
	/**
	 * uniqueId of the audio message whose play animation should run, or empty for none. A full
	 * bind of an audio row starts or stops the animation by comparing against it.
	 */
	private String clickAudioMessageId = "";
	SelectModeHolder selectMode = new SelectModeHolder();
	/**
	 * The PullDownList passed to the constructor. findVisibleViewHolderByCompareVhId scans its
	 * attached children.
	 */
	private RecyclerView recyclerView;

	private LayoutInflater inflater;
	/**
	 * Set by setMessageContentLongClickListener. It is the long-press handler of message bubbles
	 * outside select mode, and createArticleMultiHolder copies it into each view type 7 holder.
	 */
	private View.OnLongClickListener messageContentLongClickListener=null;
	/**
	 * Non-null only when the adapter was built with chatType "group". Member lookups for names,
	 * screenshot takers and reply headers go through it.
	 */
	private Group group;

	/**
	 * Ids of selected messages that forbid deletion. The SparseArray is keyed by String.hashCode,
	 * so two ids with equal hashes share one slot.
	 */
	private SparseArray<String> deleteProhibitedIds;
	/**
	 * Ids that forbid collecting, keyed by hashCode in the same way.
	 */
	private SparseArray<String> collectProhibitedIds;
	/**
	 * Holds the transmit-prohibited ids filled by addTransmitProhibitedId, keyed by hashCode.
	 */
	private SparseArray<String> subtitleArray;

	/**
	 * obj is cast to Group only for a "group" chat and is ignored otherwise. context comes from
	 * the activity, and screenWidth is read once here, so a later screen change does not update
	 * it.
	 */
	public MessageListAdapter(IBaseActivity activity, List<ProgressValue> messages, String chatType, Object obj, PullDownList pullDownList) {
		super();
		this.messages = messages;
		this.activity = activity;
		this.context = activity.getContext();
		this.chatType=chatType;
		if("group".equals(this.chatType) ){
			group =(Group)obj;
		}
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		screenWidth= ScreenUtils.screenWidth();
		// The PullDownList is stored as recyclerView, which the visible-row lookups scan.
		this.recyclerView = pullDownList;
	}

	/**
	 * Returns the raw ProgressValue at position. It throws on an index outside the list, as
	 * List.get does.
	 */
	public Object getItem(int position) {
		return messages.get(position);
	}

	/**
	 * Partial-update payload for progress, built by updateItemWhenSendingFile. key is "upload" or
	 * "encrypt", and progress is a percentage where 100 means finished.
	 */
	private static class ItemTag {
		int progress;
		String key;
	}

	public class LeftFileViewHolder extends LinkBaseHolder{
		public TextView fileNameView;
		public TextView fileIconView;
		public ImageView fileIcon;
		public ImageView fileStatusImage;
		public LinearLayout actionLayout;
		public ImageView iconView;
		public TextView detailView;
		public ImageView securityImage;
		private ImageView attenMsgImage;
		private TextView bubbleText;


		public LeftFileViewHolder(View view, int viewType) {
			super(view, viewType);
		}
	}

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

	// Chat bubbles are inflated into the shared base layout; tips, timestamps and hints stand alone.
	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		MessageViewHolder messageViewHolder = null;
		ViewGroup layout;
		// viewType is the value getItemViewType got from resolveViewType. Cases 16 to 29 build
		// received rows and cases 32 to 45 build sent rows.
		switch (viewType) {
			case 16:
				// Each message case inflates chat_msg_base without attaching it to parent, then
				// inflates the type layout into it with attachToRoot true. That way the create
				// method can find ids from both layouts under one root.
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_text, layout, true);
				messageViewHolder = createTextViewHolder(layout, viewType);
				break;
			case 17:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_image, layout, true);
				messageViewHolder = createImageViewHolder(layout, viewType);
				break;
			case 18:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_audio, layout, true);
				messageViewHolder = createAudioViewHolder(layout, viewType);
				break;
			case 19:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_video, layout, true);
				messageViewHolder = createVideoViewHolder(layout, viewType);
				break;
			case 20:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_file, layout, true);
				messageViewHolder = createLeftFileViewHolder(layout, viewType);
				break;
			case 21:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_burn, layout, true);
				messageViewHolder = createBurnViewHolder(layout, viewType);
				break;
			case 23:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_card, layout, true);
				messageViewHolder = createCardViewHolder(layout, viewType);
				break;
			case 27:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_review, layout, true);
				messageViewHolder = createReviewViewHolder(layout, viewType);
				break;
			case 26:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_vote, layout, true);
				messageViewHolder = createVoteViewHolder(layout, viewType);
				break;
			case 24:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_call, layout, true);
				messageViewHolder = createLeftCallViewHolder(layout, viewType);
				break;
			case 28:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_single_article, layout, true);
				messageViewHolder = createSingleArticleViewHolder(layout, viewType);
				break;
			case 29:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_share_web, layout, true);
				messageViewHolder = createLeftShareWebViewHolder(layout, viewType);
				break;

			case 25:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_recv_pure_link, layout, true);
				messageViewHolder = createArticleViewHolder(layout, viewType);
				break;
			case 32:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_text, layout, true);
				messageViewHolder = createSentTextViewHolder(layout, viewType);
				break;
			case 33:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_image, layout, true);
				messageViewHolder = createSentImageViewHolder(layout, viewType);
				break;
			case 34:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_audio, layout, true);
				messageViewHolder = createSentAudioViewHolder(layout, viewType);
				break;
			case 35:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_video, layout, true);
				messageViewHolder = createSentVideoViewHolder(layout, viewType);
				break;
			case 36:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_file, layout, true);
				messageViewHolder = createSentFileViewHolder(layout, viewType);
				break;
			case 37:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_burn, layout, true);
				messageViewHolder = createSentBurnViewHolder(layout, viewType);
				break;
			case 39:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_card, layout, true);
				messageViewHolder = createSentCardViewHolder(layout, viewType);
				break;
			case 43:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_review, layout, true);
				messageViewHolder = createSentReviewViewHolder(layout, viewType);
				break;
			case 42:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_vote, layout, true);
				messageViewHolder = createSentVoteViewHolder(layout, viewType);
				break;
			case 40:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_call, layout, true);
				messageViewHolder = createRightCallViewHolder(layout, viewType);
				break;
			case 44:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_single_article, layout, true);
				messageViewHolder = createSentSingleArticleViewHolder(layout, viewType);
				break;
			case 45: //WEB分享
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_share_web, layout, true);
				// View type 45 is built by createSingleArticleHolder, which returns an
				// ArticleCardViewHolder. The bind branch for 45 casts to that class.
				messageViewHolder = createSingleArticleHolder(layout, viewType);
				break;
			case 41:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				inflater.inflate(R.layout.chat_msg_send_pure_link, layout, true);
				// View type 41 is built by createArticleHolder into an ArticleHolder.
				messageViewHolder = createArticleHolder(layout, viewType);
				break;
			case 1:
				// The time separator uses its own layout, with no base wrapper and no reply
				// header.
				messageViewHolder = createTimeTipViewHolder(inflater.inflate(R.layout.chat_msg_timestamp, parent, false), viewType);
				break;
			case 4:
			case 5:
				// Screenshot (4) and tips (5) share one layout and one holder class, and the bind
				// switch handles both in one branch.
				messageViewHolder = createTipsViewHolder(inflater.inflate(R.layout.chat_msg_tips, parent, false), viewType);
				break;
			case 38:
				// History hints get an EmptyHolder. The bind switch has no case 38, so the hint
				// shows the layout as inflated.
				messageViewHolder = createEmptyViewHolder(inflater.inflate(R.layout.chat_msg_history_msg_hint, parent, false), viewType);
				break;
			case 6:
				layout = (ViewGroup) inflater
						.inflate(R.layout.chat_msg_base, parent, false);
				// Channel and bot articles are inflated into the base layout like messages, but
				// their holders have no reply header.
				inflater.inflate(R.layout.channel_article_single_layout, layout, true);
				messageViewHolder = createArticleGroupHolder(layout, viewType);
				break;
			case 7:
				layout = (ViewGroup)inflater.inflate(R.layout.chat_msg_base,parent,false);
				inflater.inflate(R.layout.channel_article_multi_layout,layout,true);
				messageViewHolder = createArticleMultiHolder(layout,viewType);
				break;
			default:
				// A view type with no case, such as the 31 or 47 that resolveViewType gives for
				// unknown types, only logs here and messageViewHolder stays null.
				AppLogger.w("MessageListAdapter", "should not be here:"+viewType);
				break;
		}
		return messageViewHolder;
	}

	/**
	 * Payload for the audio play animation, not for selection. setmClickAudioMessageId posts it
	 * with selected true to start the animation on a visible audio row and with false to stop it.
	 */
	public static class SelectionState {
		boolean selected;
}

	/**
	 * Base of every holder. The full bind fills message, uniqueId and position only for the types
	 * listed at its start, and viewType, fixed at creation, drives the bind switch.
	 */
	public static abstract class MessageViewHolder extends RecyclerView.ViewHolder {
		public ChatMessage message;
		protected ImageView selectIcon;
		protected View rootView;
		public String uniqueId;
		int viewType;
		int position;

		/**
		 * selectIcon is looked up in the inflated tree. When the layout has no iv_msg_select it is
		 * null, and updateSelectIcon checks for that.
		 */
		public MessageViewHolder(View view, int viewType) {
			super(view);
			selectIcon = view.findViewById(R.id.iv_msg_select);
			rootView = view;
			this.viewType = viewType;
		}
}

	class EmptyHolder extends MessageViewHolder {

		private EmptyHolder(View view, int viewType) {
			super(view, viewType);
		}
}
    /**
     * Set by setVideoClickListener. Received video thumbnails (19) take it as a click listener
     * only, and sent video thumbnails (35) take it as both click and touch listener.
     */
    private MessageClickListener videoClickListener = null;
    /**
     * Set by setImageClickListener. Image thumbnails in rows 17 and 33 use it for clicks and
     * touches.
     */
    private MessageClickListener imageClickListener = null;

    /**
     * Holder for view type 25, received link messages that carry an article attachment. It is
     * created by createArticleViewHolder and filled by bindImage.
     */
    class ArticleViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView articleImage;
        private TextView articleTitleView;
        private TextView articleDescView;
        private TextView articleUrlView;
        private TextView articleFromView;
        private TextView timeText;
        private ImageView attenMsgImage;
        private View articleView;

        public ArticleViewHolder(View v, int type) {
            super(v, type);
        }
}

    /**
     * Holder for view type 24, received call records, created by createLeftCallViewHolder. The
     * bind branch for 24 fills it inline and does not call bindReplyView.
     */
    class AudioReceivedViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nicknameView;
        private ImageView securityImage;
        private TextView leftTimeView;
        private ImageView callButton;
        private TextView callTitleView;
        private View callView;

        public AudioReceivedViewHolder(View itemView, int type) {
            super(itemView, type);
        }
}

    /**
     * Holder for view type 27, received reviews, created by createReviewViewHolder and filled by
     * bindText. captionText shows the subject, and abstractView and durationView show the first
     * two attachment names.
     */
    class ReceivedVideoViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView captionText;
        private TextView abstractView;
        private TextView durationView;
        private TextView timeText;
        private ImageView attenMsgImage;
        private View contentView;

        public ReceivedVideoViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 26, received votes. captionText shows the subject, and detailText and
     * extraView show the first two options.
     */
    class ForwardHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView captionText;
        private TextView extraView;
        private TextView detailText;
        private TextView timeText;
        private ImageView iconView;
        private View contentView;

        public ForwardHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 29, received shared web pages, filled by bindCard. appNameView and
     * appLogoImage show the sharing app.
     */
    class LeftShareWebViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView articleImage;
        private TextView captionText;
        private TextView abstractView;
        private TextView appNameView;
        private ImageView appLogoImage;
        private TextView timeText;
        private ImageView attenMsgImage;
        private View articleView;

        public LeftShareWebViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 28, received single articles. bubbleIcon is the security icon and
     * iconView the attention icon, as createSingleArticleViewHolder looks them up.
     */
    class FileViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView imageView;
        private TextView captionText;
        private TextView detailText;
        private TextView timeText;
        private ImageView iconView;
        private View contentView;

        public FileViewHolder(View v, int type) {
            super(v, type);
        }
    }

    /**
     * Holder for view type 23, received cards. avatar shows the card's own picture and avatarView
     * the sender's avatar.
     */
    class ImageReceivedViewHolder extends ArticleBaseHolder {
        private TextView messageNickname;
        private ImageView avatarView;
        private ImageView securityImage;
        private ImageView avatar;
        private TextView timeText;
        private View cardView;
        private TextView captionText;
        private TextView akeyId;
        private TextView cardType;
        private ImageView attenMsgImage;

        public ImageReceivedViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 20, received files. It inherits fileState, progressText and
     * progressView from LinkBaseHolder, and DownloadInfo payloads update them.
     */
    public class ReceivedFileViewHolder extends LinkBaseHolder {
        public TextView fileNameText;
        public TextView fileSizeText;
        public ImageView fileIcon;
        public ImageView avatarView;
        public LinearLayout actionLayout;
        public ImageView securityImage;
        public TextView timeText;
        public ImageView unreadIcon;
        private ImageView attenMsgImage;
        private TextView nameText;

        public ReceivedFileViewHolder(View v, int type) {
            super(v, type);
        }
}

    /**
     * Holder for view type 19, received videos. bodyText shows the sender name, statusIcon the
     * thumbnail, iconView the security icon and footerView the unread dot.
     */
    class LeftTextViewHolder extends ArticleBaseHolder {
        private View background;
        private TextView bodyText;
        private ImageView avatarView;
        private ImageView statusIcon;
        private ImageView iconView;
        private TextView detailView;
        private ImageView attentionImage;
        private ImageView footerView;

        public LeftTextViewHolder(View v, int type) {
            super(v, type);
        }
}

    /**
     * Holder for view type 18, received audio. The left compound drawable of audioButton is the
     * play animation.
     */
    class LeftAudioViewHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView avatarView;
        private TextView audioButton;
        private ImageView securityImage;
        private TextView detailView;
        private RelativeLayout audioLayout;
        private ImageView attentionImage;
        private ImageView unreadIcon;

        public LeftAudioViewHolder(View itemView, int type) {
            super(itemView, type);
        }
}

    /**
     * Holder for view type 17, received images. background is the image bubble that
     * applyLeftBubble styles.
     */
    class AppLogoHolder extends ArticleBaseHolder {
        private View background;
        private TextView nickname;
        private ImageView avatarView;
        private ImageView imageView;
        private ImageView securityImage;
        private TextView detailView;
        private ImageView attenMsgImage;

        public AppLogoHolder(View itemView, int type) {
            super(itemView, type);
        }
}

    /**
     * Holder for view type 21, received burn-after-read messages. It extends MessageViewHolder
     * directly and has no reply header, so its bind branch wires select mode itself.
     */
    class AudioHolder extends MessageViewHolder {
        private TextView nickname;
        private ImageView avatarView;
        private ImageView burnButton;
        private ImageView iconView;
        private TextView time;
        private TextView detailView;
        private LinearLayout actionLayout;
        private ImageView attentionImage;

        public AudioHolder(View itemView, int type) {
            super(itemView, type);
        }
}

    /**
     * Holder for view type 40, sent call records. rowView is the clickable call area.
     */
    class CallLogViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private ImageView securityImage;
        private TextView timeText;
        private ImageView callIcon;
        private TextView callText;
        private View rowView;

        public CallLogViewHolder(View rootView, int type) {
            super(rootView, type);
        }
}

    /**
     * Full bind. It reads the ProgressValue at position, records unread messages and holder
     * identity, marks eligible messages read, then fills the holder by its viewType. Each branch
     * sets both states of every view it touches, because a holder recycled from another row of the
     * same type still shows that row's state.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        // True when the screen is a NewUnStableChatActivity. It is passed to loadAvatar as hide,
        // so avatars are hidden on that screen.
        boolean isKp = NewUnStableChatActivity.class.isInstance(context);

        // The holder's stored viewType is used rather than a fresh lookup, so the switch always
        // matches the holder class that onCreateViewHolder built.
        final int viewType = holder.viewType;

        final ProgressValue chatItem = messages.get(position);
        String type = chatItem.getType();
        // Only these types get uniqueId, message and position recorded. Screenshot, time and
        // history-hint rows never get them, so findVisibleViewHolderByCompareVhId cannot find
        // those rows.
        if ("text".equals(type) || "image".equals(type) || "card".equals(type) || "muc_vote".equals(type) || "articles".equals(type) || "webpage".equals(type) || "muc_review".equals(type) || "audio".equals(type) || "video".equals(type) || "file".equals(type) || "tips".equals(type) || ChatMessage.isCallType(type)) {
            ChatMessage tmpMessage = (ChatMessage) chatItem.getValue();
            // A bind of an unread received message appends it to unreadMessages once. Nothing here
            // removes entries, and a message already in the list is not added again when it is
            // scrolled back into view.
            if ("recv_message".equals(tmpMessage.getDir()) && "unread".equals(tmpMessage.getReadStatus()) && !unreadMessages.contains(tmpMessage)) {
                unreadMessages.add(tmpMessage);
            }
            // uniqueId and position let findVisibleViewHolderByCompareVhId and
            // handleItemClickInSelectMode turn a message into an adapter position for a partial
            // update.
            holder.uniqueId = tmpMessage.getUniqueId();
            holder.message = tmpMessage;
            holder.position = position;
        }

        // Marking as read on bind is limited to an activity that is not stopped and to the types
        // listed in READ_ON_BIND. Audio, video, file and call types are not in the list, so they stay
        // "unread" after being shown. That lets cases 18, 19 and 20 keep their unread dot until
        // something else changes the status. "screenshot" is marked read here even though the list
        // above does not give it a uniqueId.
        if (!activity.isStoped() && READ_ON_BIND.contains(type)) {
            // The status change is made on the message object in memory, and a ChatMessageEvent
            // carrying it is posted on the default EventBus. getReadStatus must be non-null here
            // because equals is called on its result.
            ChatMessage tmpMsg = (ChatMessage) chatItem.getValue();
            if ("recv_message".equals(tmpMsg.getDir()) && tmpMsg.getReadStatus().equals("unread") && !"burn_after_read".equals(tmpMsg.getDestroy())) {
                tmpMsg.setReadStatus("read");
                EventBus.getDefault().post(new ChatMessageEvent(tmpMsg));
            }
        }
        switch (viewType) {
            // Type 1 items hold a LabeledValue, not a ChatMessage, and its label is shown as is.
            case 1: {
                TipHolder tipHolder = (TipHolder) holder;
                LabeledValue lv = (LabeledValue) chatItem.getValue();
                tipHolder.timeText.setText(lv.label);
                break;
            }
            case 4:
            case 5: {
                // screenshot notice
                TimeHolder tipsViewHolder = (TimeHolder) holder;
                // Type 4 and type 5 both hold a ChatMessage. The timestamp must be a decimal
                // string, since Long.parseLong throws on anything else, and the same holds for
                // every timestamp line below.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                String shotTime = TimeUtils.getMDHM(Long.parseLong(chatMessage.getTimestamp()));

                // A sent notice is built from the you, yu and screenshot resource strings around
                // the formatted time. A null content sets no text.
                if (chatMessage.getContent() != null && "send_message".equals(chatMessage.getDir())) {
                    String text = context.getResources().getString(R.string.you) + context.getResources().getString(R.string.yu) + shotTime + context.getResources().getString(R.string.screenshot);
                    tipsViewHolder.contentText.setText(text);
                } else if (chatMessage.getContent() != null && "recv_message".equals(chatMessage.getDir())) {
                    // The screenshot taker is looked up by the message's own chat type: in
                    // contacts for single and unstable chats, and in the adapter's group for group
                    // chats.
                    GroupUser takerMember = null;
                    User takerUser = null;
                    if ("single".equals(chatMessage.getChatType()) || "unstable".equals(chatMessage.getChatType())) {
                        takerUser = UserManager.getInstance().getUserIncontacters(chatMessage.getFrom());
                    } else if ("group".equals(chatMessage.getChatType())) {
                        takerMember = group.getMemberByJID(chatMessage.getFrom());
                    }

                    // The content is matched against the app's screenshot resource strings to
                    // choose a phrasing. Any other content is shown as it is, which is how type 5
                    // tips rows get their text.
                    if (context.getResources().getString(R.string.you_recv_a_screenshot_single).equals(chatMessage.getContent()) || context.getResources().getString(R.string.you_recv_a_screenshot_unstable).equals(chatMessage.getContent())) {
                        if (takerUser != null) {
                            try {
                                String text = takerUser.getDisplayName() + context.getResources().getString(R.string.yu) + shotTime + context.getResources().getString(R.string.screenshot);
                                tipsViewHolder.contentText.setText(text);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_burn).equals(chatMessage.getContent())) {

                        if (takerUser != null) {
                            String text = takerUser.getDisplayName() + context.getResources().getString(R.string.yu) + shotTime + context.getResources().getString(R.string.screenshot_burn);
                            tipsViewHolder.contentText.setText(text);
                        } else if (takerMember != null) {
                            String text = takerMember.getDisplayName() + context.getResources().getString(R.string.yu) + shotTime + context.getResources().getString(R.string.screenshot_burn);
                            tipsViewHolder.contentText.setText(text);
                        }

                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_group).equals(chatMessage.getContent())) {

                        if (takerMember != null) {
                            String text = takerMember.getDisplayName() + context.getResources().getString(R.string.yu) + shotTime + context.getResources().getString(R.string.screenshot);
                            tipsViewHolder.contentText.setText(text);
                        }
                    } else {
                        tipsViewHolder.contentText.setText(chatMessage.getContent());
                    }
                }
                break;
            }
            case 6: {
                // Channel and bot single-article rows are handled by bindContactHolder, which also
                // does the select-mode wiring because this holder has no reply header.
                ArticleGroupHolder articleGroupHolder = (ArticleGroupHolder) holder;
                bindContactHolder((ChatMessage) chatItem.getValue(), articleGroupHolder);
                break;
            }
            case 7: {
                ArticleMultiHolder articleMultiHolder = (ArticleMultiHolder) holder;
                // Multi-article rows delegate to bindMultiArticleHolder, and the message is then
                // tagged on the article view.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                bindMultiArticleHolder(chatMessage, articleMultiHolder);
                articleMultiHolder.articleView.setTag(chatMessage);
                break;
            }
            case 16: {
                // received text message
                EmojiHolder emojiHolder = (EmojiHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // getSenderUser may return null when the lookup fails. loadAvatar then returns at
                // once, so the avatar is not redrawn for this row.
                User user = getSenderUser(chatMessage);

                // Outside group chats the avatar is hidden. On screens 720 px or wider the text is
                // capped at 250 dp and the reply header width set to 230 dp, and single and
                // unstable chats replace that text cap further down.
                if (!"group".equals(chatMessage.getChatType())) {
                    emojiHolder.avatarView.setVisibility(View.GONE);
                    if (screenWidth >= 720) {
                        emojiHolder.contentText.setMaxWidth(DensityUtils.dip2px(250));
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emojiHolder.container.getLayoutParams();
                        layoutParams.width = DensityUtils.dip2px(230);
                    }
                } else {
                    emojiHolder.avatarView.setVisibility(View.VISIBLE);
                }
                // The name row needs both a found user and a from that differs from with. Unstable
                // chats never show it.
                if (!chatMessage.getFrom().equals(chatMessage.getWith()) && !"unstable".equals(chatMessage.getChatType())) {
                    if (user != null) {
                        String nickname = getDisplayName(user, chatMessage);
                        emojiHolder.nickname.setText(nickname);
                        emojiHolder.nickname.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.nickname.setVisibility(View.GONE);
                    }
                } else {
                    emojiHolder.nickname.setVisibility(View.GONE);
                }
                // bindReplyView runs before the content is set. It shows or hides the quote header
                // and installs or clears the select-mode root listener.
                bindReplyView(emojiHolder, chatMessage);
                SpannableString spannableString;
                if (chatMessage.getContent() != null) {
                    // Emoji images are sized 80 on screens 1080 px or wider and 60 otherwise. For
                    // example a 1440 px screen gets 80 and a 720 px screen gets 60.
                    if (screenWidth >= 1080) {
                        spannableString = EmojiUtils.getExpressionString(context,
                                chatMessage.getContent(), 80);
                    } else {
                        spannableString = EmojiUtils.getExpressionString(context,
                                chatMessage.getContent(), 60);
                    }
                    // The topic span is applied to the spannable before setText, so the TextView
                    // receives the styled text.
                    setTopicSpan(spannableString, emojiHolder.contentText, chatMessage);
                    emojiHolder.contentText.setText(spannableString);
                } else {
                    emojiHolder.contentText.setText("");
                    spannableString = null;
                }

                emojiHolder.contentText.setTag(chatMessage);
                emojiHolder.contentLayout.setTag(chatMessage);
                // loadAvatar runs after the visibility choice above, and with hide true it sets
                // the avatar to GONE even in a group chat.
                loadAvatar(emojiHolder.avatarView, user, isKp);

                // getSecurity must be non-null here. The length check below sets the final
                // visibility of both security icons.
                if (chatMessage.getSecurity().equals("encryption")) {
                    emojiHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.securityIcon.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage.getmAttention())) {
                    emojiHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.attentionImage.setVisibility(View.GONE);
                }

                // long text shows the time below the bubble, short text beside it
                if (spannableString != null && spannableString.length() > 10) {
                    emojiHolder.timeView.setVisibility(View.GONE);
                    emojiHolder.timeTextBottom.setVisibility(View.VISIBLE);
                    if (chatMessage.getSecurity().equals("encryption")) {
                        emojiHolder.securityIconBottom.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.securityIconBottom.setVisibility(View.GONE);
                    }
                    emojiHolder.securityIcon.setVisibility(View.GONE);
                    //截取时间串
                    emojiHolder.timeTextBottom.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                } else {
                    emojiHolder.timeTextBottom.setVisibility(View.GONE);
                    emojiHolder.timeView.setVisibility(View.VISIBLE);
                    emojiHolder.securityIconBottom.setVisibility(View.GONE);
                    if (chatMessage.getSecurity().equals("encryption")) {
                        emojiHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.securityIcon.setVisibility(View.GONE);
                    }
                    emojiHolder.timeView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                }
                // For single and unstable chats the max width becomes the max_single_msg_txt_width
                // dimension, replacing the 250 dp set for wide screens above.
                String messageChatType = chatMessage.getChatType();
                if ("single".equals(messageChatType) || "unstable".equals(messageChatType)) {
                    emojiHolder.contentText.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_single_msg_txt_width));
                }

                // In select mode all touch handling on the text is removed and the view is
                // disabled and unfocusable, so a tap reaches the root listener that bindReplyView
                // set.
                if (isSelectMode()) {
                    emojiHolder.contentLayout.setOnLongClickListener(null);
                    emojiHolder.contentLayout.setLongClickable(false);

                    emojiHolder.contentLayout.setOnClickListener(null);
                    emojiHolder.contentLayout.setClickable(false);

                    emojiHolder.contentText.setOnLongClickListener(null);
                    emojiHolder.contentText.setLongClickable(false);

                    emojiHolder.contentText.setOnClickListener(null);
                    emojiHolder.contentText.setClickable(false);
                    emojiHolder.contentText.setEnabled(false);
                    emojiHolder.contentText.setFocusable(false);
                } else {
                    if (messageContentLongClickListener != null) {
                        emojiHolder.contentLayout.setOnLongClickListener(messageContentLongClickListener);
                        emojiHolder.contentText.setOnLongClickListener(messageContentLongClickListener);
                    }

                    if (avatarLongClickListener != null) {
                        emojiHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }

                    // Links are added only outside select mode: web, email and map addresses
                    // first, then phone numbers matched by ScreenUtils.getPattern with a tel:
                    // scheme.
                    Linkify.addLinks(emojiHolder.contentText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                    Linkify.addLinks(emojiHolder.contentText, ScreenUtils.getPattern(), "tel:");
                    emojiHolder.contentText.setEnabled(true);
                    emojiHolder.contentText.setFocusable(true);
                }

                // The tags are set again after the listener setup, so whichever listener was
                // attached sees this row's message.
                emojiHolder.contentLayout.setTag(chatMessage);

                emojiHolder.contentText.setTag(chatMessage);
                break;
            }
            case 17: {
                // received image
                AppLogoHolder appLogoHolder = (AppLogoHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // The image name rule ignores chat type. Unlike text, an unstable chat still shows
                // the name when from and with differ.
                User user = getSenderUser(chatMessage);

                if (!chatMessage.getFrom().equals(chatMessage.getWith())) {
                    if (user != null) {
                        String nickname = getDisplayName(user, chatMessage);
                        appLogoHolder.nickname.setText(nickname);

                        appLogoHolder.nickname.setVisibility(View.VISIBLE);
                    } else {
                        appLogoHolder.nickname.setVisibility(View.GONE);
                    }
                } else {
                    appLogoHolder.nickname.setVisibility(View.GONE);
                }

                if (!"group".equals(chatMessage.getChatType())) {
                    appLogoHolder.avatarView.setVisibility(View.GONE);
                } else {
                    appLogoHolder.avatarView.setVisibility(View.VISIBLE);
                }
                loadAvatar(appLogoHolder.avatarView, user, isKp);

                bindReplyView(appLogoHolder, chatMessage);
                // Select mode strips the image click, touch and long-press handlers and the avatar
                // long-press, so taps reach the root listener set by bindReplyView.
                if (isSelectMode()) {
                    appLogoHolder.imageView.setOnClickListener(null);
                    appLogoHolder.imageView.setOnTouchListener(null);
                    appLogoHolder.imageView.setClickable(false);
                    appLogoHolder.imageView.setOnLongClickListener(null);
                    appLogoHolder.imageView.setLongClickable(false);

                    appLogoHolder.avatarView.setOnLongClickListener(null);
                    appLogoHolder.avatarView.setLongClickable(false);
                } else {
                    // imageClickListener is passed to both setOnClickListener and
                    // setOnTouchListener, so MessageClickListener serves as both listener types.
                    if (imageClickListener != null) {
                        appLogoHolder.imageView.setOnClickListener(imageClickListener);
                        appLogoHolder.imageView.setOnTouchListener(imageClickListener);
                    }

                    if (messageContentLongClickListener != null) {
                        appLogoHolder.imageView.setOnLongClickListener(messageContentLongClickListener);
                    }

                    if (avatarLongClickListener != null) {
                        appLogoHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }
                }

                // calculateScaledSize returns an int array. Its first element is used as the
                // bubble width when it is positive, and the whole array is passed on to
                // loadBitmap.
                int[] imageSize = AkeyChatUtils.calculateScaledSize(chatMessage);
                // applyLeftBubble reads the reply header's visibility, so it has to run after
                // bindReplyView. A reply gets a white bubble around the image, and a plain image
                // gets a transparent background.
                applyLeftBubble(appLogoHolder.container, appLogoHolder.background, appLogoHolder.imageView, imageSize);
                ImageView imageView = appLogoHolder.imageView;
                appLogoHolder.detailView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                // The thumbnail is loaded with the shared placeholder bitmap at the scaled size.
                AkeyChatUtils.loadBitmap(chatMessage, imageView, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize);

                if ("encryption".equals(chatMessage.getSecurity())) {
                    appLogoHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    appLogoHolder.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage.getmAttention())) {
                    appLogoHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    appLogoHolder.attenMsgImage.setVisibility(View.GONE);
                }

                imageView.setTag(chatMessage);
                break;
            }
            case 18: {
                // received audio
                LeftAudioViewHolder leftAudioViewHolder = (LeftAudioViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();

                User user = getSenderUser(chatMessage);
                if (user != null && !chatMessage.getFrom().equals(chatMessage.getWith())) {
                    String nickanme = getDisplayName(user, chatMessage);
                    leftAudioViewHolder.nameText.setText(nickanme);
                    leftAudioViewHolder.nameText.setVisibility(View.VISIBLE);
                } else {
                    leftAudioViewHolder.nameText.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage.getChatType())) {
                    leftAudioViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    leftAudioViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                // The download request is made on every bind of a received audio row, including
                // rebinds of rows already shown.
                AudioDownloadTask.downloadAudio(context, chatMessage);

                bindReplyView(leftAudioViewHolder, chatMessage);
                if (isSelectMode()) {
                    leftAudioViewHolder.audioLayout.setOnClickListener(null);
                    leftAudioViewHolder.audioLayout.setOnTouchListener(null);
                    leftAudioViewHolder.audioLayout.setClickable(false);

                    leftAudioViewHolder.audioLayout.setOnLongClickListener(null);
                    leftAudioViewHolder.audioLayout.setLongClickable(false);

                    leftAudioViewHolder.avatarView.setOnLongClickListener(null);
                    leftAudioViewHolder.avatarView.setLongClickable(false);
                } else {
                    if (audioClickListener != null) {
                        leftAudioViewHolder.audioLayout.setOnClickListener(audioClickListener);
                        leftAudioViewHolder.audioLayout.setOnTouchListener(audioClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        leftAudioViewHolder.audioLayout.setOnLongClickListener(messageContentLongClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        leftAudioViewHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                loadAvatar(leftAudioViewHolder.avatarView, user, isKp);

                leftAudioViewHolder.detailView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                // The attachment must be non-null for audio rows. The button label is the audio
                // length formatted by getAudioDur.
                leftAudioViewHolder.audioButton.setText(TimeUtils.getAudioDur(chatMessage.getAttachment().getAudioLength()));
                // Index 0 of getCompoundDrawables is the left drawable, and it must be an
                // AnimationDrawable for the casts below.
                Drawable audioleft = leftAudioViewHolder.audioButton.getCompoundDrawables()[0];

                // Comparing with clickAudioMessageId restores the play animation when a recycled
                // holder is rebound for the playing message. Every other row is reset to frame 0
                // and stopped.
                if (chatMessage.getUniqueId().equals(clickAudioMessageId)) {
                    AppLogger.i("MessageListAdapter", "check play audio:-start:" + position);
                    ((AnimationDrawable) audioleft).start();
                } else {
                    AppLogger.i("MessageListAdapter", "check play audio:-stop:" + position);
                    ((AnimationDrawable) audioleft).selectDrawable(0);
                    ((AnimationDrawable) audioleft).stop();
                }
                if (chatMessage.getSecurity().equals("encryption")) {
                    leftAudioViewHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    leftAudioViewHolder.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage.getmAttention())) {
                    leftAudioViewHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    leftAudioViewHolder.attentionImage.setVisibility(View.GONE);
                }

                // The type check repeats the row's own type. Any exception while setting the dot
                // is logged, and binding goes on.
                try {
                    if ("audio".equals(chatMessage.getType())) {
                        if ("unread".equals(chatMessage.getReadStatus())) {
                            leftAudioViewHolder.unreadIcon.setVisibility(View.VISIBLE);
                        } else {
                            leftAudioViewHolder.unreadIcon.setVisibility(View.GONE);
                        }
                    } else {
                        leftAudioViewHolder.unreadIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.w("MessageListAdapter", "err happen :" + e);
                }
                leftAudioViewHolder.audioLayout.setTag(chatMessage);
                break;
            }
            case 19: {
                // received video
                LeftTextViewHolder leftMessageViewHolder = (LeftTextViewHolder) holder;
                // For video rows bodyText, found from msg_nickname_video, carries the sender name.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                User user = getSenderUser(chatMessage);
                if (user != null && !chatMessage.getFrom().equals(chatMessage.getWith())) {
                    String nickanme = getDisplayName(user, chatMessage);
                    leftMessageViewHolder.bodyText.setText(nickanme);
                    leftMessageViewHolder.bodyText.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder.bodyText.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage.getChatType())) {
                    leftMessageViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    leftMessageViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                bindReplyView(leftMessageViewHolder, chatMessage);

                // In select mode only the thumbnail and the avatar lose their handlers. Outside it
                // the thumbnail gets videoClickListener as a click listener only, with no touch
                // listener.
                if (isSelectMode()) {

                    leftMessageViewHolder.statusIcon.setOnClickListener(null);
                    leftMessageViewHolder.statusIcon.setClickable(false);
                    leftMessageViewHolder.statusIcon.setOnLongClickListener(null);
                    leftMessageViewHolder.statusIcon.setLongClickable(false);

                    leftMessageViewHolder.avatarView.setOnLongClickListener(null);
                    leftMessageViewHolder.avatarView.setLongClickable(false);
                } else {
                    if (videoClickListener != null) {
                        leftMessageViewHolder.statusIcon.setOnClickListener(videoClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        leftMessageViewHolder.statusIcon.setOnLongClickListener(messageContentLongClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        leftMessageViewHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }
                }

                final int[] imageSize = AkeyChatUtils.calculateScaledSize(chatMessage);
                ImageView statusIcon = leftMessageViewHolder.statusIcon;
                // As with images, the bubble style depends on the reply header visibility that
                // bindReplyView set a few lines above.
                applyLeftBubble(leftMessageViewHolder.container, leftMessageViewHolder.background, statusIcon, imageSize);

                loadAvatar(leftMessageViewHolder.avatarView, user, isKp);
                leftMessageViewHolder.detailView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                AkeyChatUtils.loadBitmap(chatMessage, statusIcon, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize);

                if ("encryption".equals(chatMessage.getSecurity())) {
                    leftMessageViewHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder.iconView.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage.getmAttention())) {
                    leftMessageViewHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder.attentionImage.setVisibility(View.GONE);
                }

                // The unread dot is footerView. Video is not in READ_ON_BIND, so this bind leaves
                // the status unread and the dot keeps showing until the status changes.
                try {
                    if ("video".equals(chatMessage.getType())) {
                        if ("unread".equals(chatMessage.getReadStatus())) {
                            leftMessageViewHolder.footerView.setVisibility(View.VISIBLE);
                        } else {
                            leftMessageViewHolder.footerView.setVisibility(View.GONE);
                        }
                    } else {
                        leftMessageViewHolder.footerView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.w("MessageListAdapter", "err happen video :" + e);
                }

                statusIcon.setTag(chatMessage);
                break;
            }
            case 20: {
                // received file
                ReceivedFileViewHolder receivedFileViewHolder = (ReceivedFileViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                User user = getSenderUser(chatMessage);
                bindReplyView(receivedFileViewHolder, chatMessage);
                // Unlike audio and video, the name row becomes visible whenever from differs from
                // with, even when the user lookup failed and no new name was set.
                if (!chatMessage.getFrom().equals(chatMessage.getWith()) && !"unstable".equals(chatMessage.getChatType())) {
                    if (user != null) {
                        String nickname = getDisplayName(user, chatMessage);
                        receivedFileViewHolder.nameText.setText(nickname);
                    }
                    receivedFileViewHolder.nameText.setVisibility(View.VISIBLE);
                } else {
                    receivedFileViewHolder.nameText.setVisibility(View.GONE);
                }

                if (!"group".equals(chatMessage.getChatType())) {
                    receivedFileViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    receivedFileViewHolder.avatarView.setVisibility(View.VISIBLE);
                }

                loadAvatar(receivedFileViewHolder.avatarView, user, isKp);
                receivedFileViewHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));

                if (chatMessage.getSecurity().equals("encryption")) {
                    receivedFileViewHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    receivedFileViewHolder.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage.getmAttention())) {
                    receivedFileViewHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    receivedFileViewHolder.attenMsgImage.setVisibility(View.GONE);
                }
                // A null attachment skips the name, size, icon and download-status lines.
                if (chatMessage.getAttachment() != null) {
                    if (chatMessage.getAttachment().getFilename() != null) {
                        receivedFileViewHolder.fileNameText.setText(chatMessage.getAttachment().getFilename());
                    } else {
                        receivedFileViewHolder.fileNameText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    // A missing size shows the same cant_get_file_name string that a missing name
                    // shows.
                    if (chatMessage.getAttachment().getFileSize() != null) {
                        receivedFileViewHolder.fileSizeText.setText(chatMessage.getAttachment().getFileSize());
                    } else {
                        receivedFileViewHolder.fileSizeText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    refreshFileIcon(chatMessage, receivedFileViewHolder.fileIcon, false);
                    String fileStatus = chatMessage.getAttachment().getFileStatus();
                    // The full bind passes no DownloadInfo, so an "inprogress" status shows the
                    // not-downloaded text. The live progress bar appears only through DownloadInfo
                    // payloads.
                    bindFileStatus(receivedFileViewHolder.progressView, receivedFileViewHolder.progressText, receivedFileViewHolder.fileState, fileStatus, null, null);
                }

                if (isSelectMode()) {
                    receivedFileViewHolder.actionLayout.setOnLongClickListener(null);
                    receivedFileViewHolder.actionLayout.setLongClickable(false);

                    receivedFileViewHolder.actionLayout.setOnClickListener(null);
                    receivedFileViewHolder.actionLayout.setOnTouchListener(null);
                    receivedFileViewHolder.actionLayout.setClickable(false);

                    receivedFileViewHolder.avatarView.setOnLongClickListener(null);
                    receivedFileViewHolder.avatarView.setLongClickable(false);
                } else {
                    if (messageContentLongClickListener != null) {
                        receivedFileViewHolder.actionLayout.setOnLongClickListener(messageContentLongClickListener);
                    }

                    if (fileClickListener != null) {
                        receivedFileViewHolder.actionLayout.setOnClickListener(fileClickListener);
                        receivedFileViewHolder.actionLayout.setOnTouchListener(fileClickListener);
                    }

                    if (avatarLongClickListener != null) {
                        receivedFileViewHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }

                }

                if ("unread".equals(chatMessage.getReadStatus())) {
                    receivedFileViewHolder.unreadIcon.setVisibility(View.VISIBLE);
                } else {
                    receivedFileViewHolder.unreadIcon.setVisibility(View.GONE);
                }
                receivedFileViewHolder.actionLayout.setTag(chatMessage);
                break;
            }
            case 21: {
                // received burn-after-read message
                AudioHolder audioHolder = (AudioHolder) holder;
                // For received burn-after-read rows AudioHolder is used: burnButton is the icon,
                // detailView the title, actionLayout the tappable area and iconView the security
                // icon.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                User user = getSenderUser(chatMessage);

                if (user != null && !chatMessage.getFrom().equals(chatMessage.getWith())) {
                    String nickanme = getDisplayName(user, chatMessage);
                    audioHolder.nickname.setText(nickanme);
                    audioHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.nickname.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage.getChatType())) {
                    audioHolder.avatarView.setVisibility(View.GONE);
                } else {
                    audioHolder.avatarView.setVisibility(View.VISIBLE);
                }
                loadAvatar(audioHolder.avatarView, user, isKp);
                audioHolder.time.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                // antiShot 1 switches the icon and title to the no-screenshot variant. Any other
                // value, or no attachment, shows the burn variant.
                if (chatMessage.getAttachment() != null && chatMessage.getAttachment().getAntiShot() == 1) {
                    audioHolder.burnButton.setImageResource(R.drawable.ic_noshot_message);
                    audioHolder.detailView.setText(R.string.no_shot_msg_title);
                } else {
                    audioHolder.burnButton.setImageResource(R.drawable.ic_burn_message);
                    audioHolder.detailView.setText(R.string.burn_after_read_msg_title);
                }

                // This holder has no reply header, so select mode is wired here directly: the
                // checkbox reflects isSelected, and the root forwards taps to selectClickListener
                // with the message as tag.
                if (isSelectMode()) {
                    updateSelectIcon(audioHolder, isSelected(chatMessage));
                    audioHolder.selectIcon.setVisibility(View.VISIBLE);
                    audioHolder.rootView.setTag(chatMessage);
                    audioHolder.rootView.setOnClickListener(selectClickListener);

                    audioHolder.actionLayout.setOnClickListener(null);
                    audioHolder.actionLayout.setOnTouchListener(null);
                    audioHolder.actionLayout.setClickable(false);

                    audioHolder.actionLayout.setOnLongClickListener(null);
                    audioHolder.actionLayout.setLongClickable(false);

                    audioHolder.avatarView.setOnLongClickListener(null);
                    audioHolder.avatarView.setLongClickable(false);
                } else {
                    audioHolder.selectIcon.setVisibility(View.GONE);
                    if (burnClickListener != null) {
                        audioHolder.actionLayout.setOnClickListener(burnClickListener);
                        audioHolder.actionLayout.setOnTouchListener(burnClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        audioHolder.actionLayout.setOnLongClickListener(messageContentLongClickListener);
                    }

                    if (avatarLongClickListener != null) {
                        audioHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                if (chatMessage.getSecurity().equals("encryption")) {
                    audioHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.iconView.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage.getmAttention())) {
                    audioHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.attentionImage.setVisibility(View.GONE);
                }
                audioHolder.actionLayout.setTag(chatMessage);
                break;
            }
            case 23: {
                ImageReceivedViewHolder videoHolder = (ImageReceivedViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindVideo fills this card row with the sender name, the card label, avatar,
                // nickname and id from bindCardInfo, and the card view handlers.
                bindVideo(chatMessage, videoHolder);
                // bindReplyView runs after the helper. It sets or clears the root select listener
                // and the checkbox, which the helper does not touch.
                bindReplyView(videoHolder, chatMessage);
                break;
            }
            case 24: {
                // received call record
                AudioReceivedViewHolder callHolder = (AudioReceivedViewHolder) holder;
                // Received call rows have no reply header; select mode and the root listener are
                // handled inside this branch.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                User user = getSenderUser(chatMessage);
                if (user != null && !chatMessage.getFrom().equals(chatMessage.getWith())) {
                    String nickname = getDisplayName(user, chatMessage);
                    callHolder.nicknameView.setText(nickname);
                    callHolder.nicknameView.setVisibility(View.VISIBLE);
                } else {
                    callHolder.nicknameView.setVisibility(View.GONE);
                }
                // The call button is made visible on every bind before its image is chosen below.
                callHolder.callButton.setVisibility(View.VISIBLE);
                // Call avatars are hidden on both NewUnStableChatActivity and ChatActivity
                // screens.
                loadAvatar(callHolder.avatarView, user, isKp || ChatActivity.class.isInstance(context));
                callHolder.leftTimeView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                // The title's selected state is reset on every bind, and only the missed-call
                // branch sets it to true.
                callHolder.callTitleView.setSelected(false);
                if (isSelectMode()) {
                    updateSelectIcon(callHolder, isSelected(chatMessage));
                    callHolder.rootView.setTag(chatMessage);
                    callHolder.rootView.setOnClickListener(selectClickListener);
                    callHolder.selectIcon.setVisibility(View.VISIBLE);
                    callHolder.callView.setOnClickListener(null);
                    callHolder.callView.setClickable(false);
                    callHolder.callView.setOnLongClickListener(null);
                    callHolder.callView.setLongClickable(false);
                } else {
                    callHolder.selectIcon.setVisibility(View.GONE);
                    // Outside select mode the root's click listener is cleared and the root made
                    // non-clickable, which undoes the select-mode setup a recycled holder may
                    // still carry.
                    callHolder.rootView.setOnClickListener(null);
                    callHolder.rootView.setClickable(false);
                    if (callClickListener != null) {
                        callHolder.callView.setOnClickListener(callClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        callHolder.callView.setOnLongClickListener(messageContentLongClickListener);
                    }
                }
                String tmpPrompt = "";
                if (chatMessage.getCallLog() != null) {
                    CallLog tmpcallog = chatMessage.getCallLog();
                    if (tmpcallog.isVideo()) {
                        tmpPrompt = context.getString(R.string.video_msg_x);
                    }
                    AppLogger.i("MessageListAdapter", "left statuscode:" + tmpcallog.getStatusCode());
                    // A call shows its duration only when the duration is positive and isGoThrough
                    // is true. Any other logged call is shown as missed; for example duration 0
                    // with isGoThrough true goes to the missed branch.
                    if (tmpcallog.getDuration() > 0L && tmpcallog.isGoThrough()) {
                        callHolder.callButton.setImageResource(R.drawable.outgoing_call);
                        callHolder.callTitleView.setText(tmpPrompt + context.getString(R.string.call_duration)
                                + TimeUtils.getCallDurHms(tmpcallog.getDuration()));
                    } else {
                        callHolder.callButton.setImageResource(R.drawable.missed_call);
                        callHolder.callTitleView.setText(tmpPrompt + context.getString(R.string.in_call_not_get));
                        callHolder.callTitleView.setSelected(true);
                    }
                } else if ("call".equals(chatMessage.getType())) {
                    callHolder.callButton.setImageResource(R.drawable.outgoing_call);
                    callHolder.callTitleView.setText("\u5bf9\u65b9\u6765\u7535");
                } else {
                    callHolder.callButton.setImageResource(R.drawable.outgoing_call);
                    callHolder.callTitleView.setText(R.string.unkown_excp);
                }
                if ("encryption".equals(chatMessage.getSecurity())) {
                    callHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    callHolder.securityImage.setVisibility(View.GONE);
                }
                callHolder.callView.setTag(chatMessage);
                break;
            }
            case 25: {
                ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindImage fills the link fields through bindAttachment and wires the article
                // view's long-press and the avatar.
                bindImage(chatMessage, articleViewHolder);
                bindReplyView(articleViewHolder, chatMessage);
                // This runs after bindImage, whose loadAvatar call may already have hidden the
                // avatar, so in a group chat the avatar becomes VISIBLE again.
                if (!"group".equals(chatMessage.getChatType())) {
                    articleViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    articleViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                articleViewHolder.articleView.setTag(chatMessage);
                break;
            }
            case 26: {
                ForwardHolder forwardHolder = (ForwardHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindVoice fills the vote subject and the first two options through bindVoteInfo.
                bindVoice(chatMessage, forwardHolder);
                bindReplyView(forwardHolder, chatMessage);
                break;
            }
            case 27: {
                ReceivedVideoViewHolder receivedVideoViewHolder = (ReceivedVideoViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindText fills the review subject and the first two attachment names through
                // bindReviewInfo.
                bindText(chatMessage, receivedVideoViewHolder);
                bindReplyView(receivedVideoViewHolder, chatMessage);
                break;
            }
            case 28: {
                FileViewHolder fileViewHolder = (FileViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindFile fills the first article's title, cover and abstract through
                // bindArticlesInfo.
                bindFile(chatMessage, fileViewHolder);
                bindReplyView(fileViewHolder, chatMessage);
                break;
            }
            case 29: {
                LeftShareWebViewHolder leftShareWebViewHolder = (LeftShareWebViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindCard fills the shared page's title, description, app name and icons through
                // bindShareInfo.
                bindCard(chatMessage, leftShareWebViewHolder);
                bindReplyView(leftShareWebViewHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    leftShareWebViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    leftShareWebViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                leftShareWebViewHolder.articleView.setTag(chatMessage);
                break;
            }
            case 32: {
                // sent text message
                EmojiTextHolder sentTextViewHolder = (EmojiTextHolder) holder;
                // Sent text rows use EmojiTextHolder, whose receiptsView, sentFailedImage and
                // sendingProgressImage carry the send state.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                if (!"group".equals(chatMessage.getChatType())) {
                    sentTextViewHolder.iconView.setVisibility(View.GONE);
                    if (screenWidth >= 720) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sentTextViewHolder.container.getLayoutParams();
                        layoutParams.width = DensityUtils.dip2px(230);
                    }
                } else {
                    sentTextViewHolder.iconView.setVisibility(View.VISIBLE);
                }
                // Received rows use bindReplyView and sent rows bindReplyViewFallback. The
                // fallback looks the quoted sender up among contacts and not as the logged-in
                // user.
                bindReplyViewFallback(sentTextViewHolder, chatMessage);

                // The send status gives three states: "error" shows the failed icon, "inprogress"
                // runs the sending animation, and anything else hides both and may show a receipt.
                String statusView = chatMessage.getStatus();
                if ("error".equals(statusView)) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) sentTextViewHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    sentTextViewHolder.sendingProgressImage.setVisibility(View.GONE);
                    sentTextViewHolder.sentFailedImage.setVisibility(View.VISIBLE);
                    sentTextViewHolder.receiptsView.setVisibility(View.GONE);
                } else if ("inprogress".equals(chatMessage.getStatus())) {
                    sentTextViewHolder.sentFailedImage.setVisibility(View.GONE);
                    sentTextViewHolder.sendingProgressImage.setVisibility(View.VISIBLE);
                    sentTextViewHolder.receiptsView.setVisibility(View.GONE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) sentTextViewHolder.sendingProgressImage.getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    AnimationDrawable animationDrawable = (AnimationDrawable) sentTextViewHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    sentTextViewHolder.sentFailedImage.setVisibility(View.GONE);
                    sentTextViewHolder.sendingProgressImage.setVisibility(View.GONE);
                    // Receipts appear only with the privacy switch on, and they depend on the
                    // screen's chatType, not the message's. Worked example: a single chat with
                    // readStatus "peer_read" shows read_receipts, and a group with "all_read"
                    // shows all_read.
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        sentTextViewHolder.receiptsView.setVisibility(View.VISIBLE);
                        // on_destroy is checked first, so a message being destroyed shows
                        // on_remote_destroy unless its read status already is
                        // remote_destory_status.
                        if ("on_destroy".equals(chatMessage.getStatus()) && !"remote_destory_status".equals(chatMessage.getReadStatus())) {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage.getReadStatus().equals("peer_received")) {
                            // peer_received in an unstable chat with privacy on sets no new text,
                            // so the view keeps the text it had before.
                            if (!"unstable".equals(chatMessage.getChatType()) || !chatMessage.ispPrivacy()) {
                                sentTextViewHolder.receiptsView.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage.getReadStatus().equals("peer_read")) {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage.getReadStatus().equals("peer_destroyed")) {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage.getReadStatus().equals("remote_destory_status")) {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        sentTextViewHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus())) {
                            if (chatMessage.getReadStatus().equals("someone_remote_destroyed")) {
                                sentTextViewHolder.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage.getReadStatus().equals("all_remote_destroyed")) {
                                sentTextViewHolder.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                sentTextViewHolder.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if ("read".equals(chatMessage.getReadStatus())) {
                            // In a group, "read" maps to all_unread, and any status not listed
                            // maps to someone_read.
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.all_unread));
                        } else if ("someone_read".equals(chatMessage.getReadStatus())) {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        } else if ("all_read".equals(chatMessage.getReadStatus())) {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.all_read));
                        } else {
                            sentTextViewHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        }
                        // The group receipt text is tagged with the message for
                        // receiptClickListener.
                        sentTextViewHolder.receiptsView.setTag(chatMessage);
                    } else {
                        sentTextViewHolder.receiptsView.setVisibility(View.GONE);
                    }
                }

                // This first setting of securityIconBottom is replaced by the length check below.
                if ("encryption".equals(chatMessage.getSecurity())) {
                    sentTextViewHolder.securityIconBottom.setVisibility(View.VISIBLE);
                } else {
                    sentTextViewHolder.securityIconBottom.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage.getmAttention())) {
                    sentTextViewHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    sentTextViewHolder.attenMsgImage.setVisibility(View.GONE);
                }

                SpannableString spannableString;
                if (chatMessage.getContent() != null) {

                    if (screenWidth >= 1080) {
                        spannableString = EmojiUtils.getExpressionString(context,
                                chatMessage.getContent(), 80);
                    } else {
                        spannableString = EmojiUtils.getExpressionString(context,
                                chatMessage.getContent(), 60);
                    }
                    setTopicSpan(spannableString, sentTextViewHolder.contentView, chatMessage);
                    sentTextViewHolder.contentView.setText(spannableString);
                } else {
                    sentTextViewHolder.contentView.setText("");
                    spannableString = null;
                }
                sentTextViewHolder.contentView.setTag(chatMessage);
                sentTextViewHolder.longClickLayout.setTag(chatMessage);
                loadAvatar(sentTextViewHolder.iconView, UserManager.getInstance().getUserMe(), isKp);

                //重新组织UI
                if (spannableString != null && spannableString.length() > 8) {
                    // Sent text moves its time below the bubble when the length is over 8;
                    // received text uses over 10. With the crossed security fields, the icon shown
                    // next to the bottom time is securityIcon.
                    sentTextViewHolder.timeView.setVisibility(View.GONE);//不显示时间
                    sentTextViewHolder.securityIconBottom.setVisibility(View.GONE);//不显示安全连接

                    //显示加密标志在底部上
                    if ("encryption".equals(chatMessage.getSecurity())) {
                        sentTextViewHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        sentTextViewHolder.securityIcon.setVisibility(View.GONE);
                    }

                    sentTextViewHolder.timeTextBottom.setVisibility(View.VISIBLE);//显示底部时间
                    sentTextViewHolder.timeTextBottom.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                } else {
                    sentTextViewHolder.timeTextBottom.setVisibility(View.GONE);//不显示底部时间
                    sentTextViewHolder.timeView.setVisibility(View.VISIBLE);//显示时间
                    //显示加密标记在右侧
                    if ("encryption".equals(chatMessage.getSecurity())) {
                        sentTextViewHolder.securityIconBottom.setVisibility(View.VISIBLE);
                    } else {
                        sentTextViewHolder.securityIconBottom.setVisibility(View.GONE);
                    }
                    sentTextViewHolder.securityIcon.setVisibility(View.GONE);

                    sentTextViewHolder.timeView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                }

                // Select mode strips every handler in the row and narrows the text to
                // max_send_txt_width_select.
                if (isSelectMode()) {
                    sentTextViewHolder.sentFailedImage.setOnClickListener(null);
                    sentTextViewHolder.sentFailedImage.setOnTouchListener(null);
                    sentTextViewHolder.sentFailedImage.setClickable(false);

                    sentTextViewHolder.longClickLayout.setOnLongClickListener(null);
                    sentTextViewHolder.longClickLayout.setLongClickable(false);
                    sentTextViewHolder.longClickLayout.setOnClickListener(null);
                    sentTextViewHolder.longClickLayout.setClickable(false);

                    sentTextViewHolder.contentView.setOnClickListener(null);
                    sentTextViewHolder.contentView.setClickable(false);
                    sentTextViewHolder.contentView.setEnabled(false);
                    sentTextViewHolder.contentView.setOnLongClickListener(null);
                    sentTextViewHolder.contentView.setLongClickable(false);
                    sentTextViewHolder.contentView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_send_txt_width_select));

                    sentTextViewHolder.receiptsView.setOnClickListener(null);
                    sentTextViewHolder.receiptsView.setOnTouchListener(null);
                    sentTextViewHolder.receiptsView.setClickable(false);
                } else {
                    // Group and other non-single chats use max_send_txt_width_default, while
                    // single and unstable chats use max_single_msg_txt_width.
                    String messageChatType = chatMessage.getChatType();
                    if (!"single".equals(messageChatType) && !"unstable".equals(messageChatType)) {
                        sentTextViewHolder.contentView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_send_txt_width_default));
                    } else {
                        sentTextViewHolder.contentView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_single_msg_txt_width));
                    }
                    sentTextViewHolder.contentView.setEnabled(true);
                    // The failed-send icon reuses sentFailedClickListener. The listener reads the
                    // message from the icon's tag, which is set at the end of this case.
                    if (sentFailedClickListener != null) {
                        sentTextViewHolder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                        sentTextViewHolder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        sentTextViewHolder.longClickLayout.setOnLongClickListener(messageContentLongClickListener);
                        sentTextViewHolder.contentView.setOnLongClickListener(messageContentLongClickListener);
                    }
                    if (receiptClickListener != null) {
                        sentTextViewHolder.receiptsView.setOnClickListener(receiptClickListener);
                        sentTextViewHolder.receiptsView.setOnTouchListener(receiptClickListener);
                    }
                    Linkify.addLinks(sentTextViewHolder.contentView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                    Linkify.addLinks(sentTextViewHolder.contentView, ScreenUtils.getPattern(), "tel:");
                }

                // The link colour is set to blue on both paths.
                sentTextViewHolder.contentView.setLinkTextColor(Color.BLUE);
                sentTextViewHolder.longClickLayout.setTag(chatMessage);
                sentTextViewHolder.contentView.setTag(chatMessage);
                sentTextViewHolder.sentFailedImage.setTag(chatMessage);
                break;
            }
            case 33: {
                // sent image
                CallHolder rightImageHolder = (CallHolder) holder;
                // Sent image rows use CallHolder: imageView is the thumbnail, percentText the
                // upload percent, and bubbleBackground the bubble that applyRightBubble styles.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightImageHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    rightImageHolder.sendingProgressImage.setVisibility(View.GONE);
                    rightImageHolder.sentFailedImage.setVisibility(View.VISIBLE);
                    rightImageHolder.receiptsView.setVisibility(View.GONE);
                } else if ("inprogress".equals(chatMessage.getStatus())) {
                    rightImageHolder.sentFailedImage.setVisibility(View.GONE);
                    rightImageHolder.sendingProgressImage.setVisibility(View.VISIBLE);
                    rightImageHolder.receiptsView.setVisibility(View.GONE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightImageHolder.sendingProgressImage.getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightImageHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    rightImageHolder.sentFailedImage.setVisibility(View.GONE);
                    rightImageHolder.sendingProgressImage.setVisibility(View.GONE);

                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        rightImageHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus()) && !chatMessage.getReadStatus().equals("remote_destory_status")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(chatMessage.getChatType()) || !chatMessage.ispPrivacy()) {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage.getReadStatus().equals("peer_read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage.getReadStatus().equals("peer_destroyed")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage.getReadStatus().equals("remote_destory_status")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        rightImageHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus())) {
                            if (chatMessage.getReadStatus().equals("someone_remote_destroyed")) {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage.getReadStatus().equals("all_remote_destroyed")) {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage.getReadStatus().equals("read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage.getReadStatus().equals("someone_read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage.getReadStatus().equals("all_read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.all_read));
                        } else {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        }
                        rightImageHolder.receiptsView.setTag(chatMessage);
                    } else {
                        rightImageHolder.receiptsView.setVisibility(View.GONE);
                    }
                }
                if ("encryption".equals(chatMessage.getSecurity())) {
                    rightImageHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    rightImageHolder.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage.getmAttention())) {
                    rightImageHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    rightImageHolder.attenMsgImage.setVisibility(View.GONE);
                }
                // The upload percent is hidden on a full bind. Only an ItemTag payload with key
                // "upload" and progress below 100 shows it.
                rightImageHolder.percentText.setVisibility(View.GONE);
                bindReplyViewFallback(rightImageHolder, chatMessage);

                int[] imageSize = AkeyChatUtils.calculateScaledSize(chatMessage);
                // applyRightBubble reads the reply header visibility that bindReplyViewFallback
                // has just set, so the two calls must stay in this order.
                applyRightBubble(rightImageHolder.container, rightImageHolder.bubbleBackground, rightImageHolder.imageView, imageSize);
                if (isSelectMode()) {
                    rightImageHolder.sentFailedImage.setOnTouchListener(null);
                    rightImageHolder.sentFailedImage.setOnClickListener(null);
                    rightImageHolder.sentFailedImage.setClickable(false);

                    rightImageHolder.imageView.setOnClickListener(null);
                    rightImageHolder.imageView.setOnTouchListener(null);
                    rightImageHolder.imageView.setClickable(false);
                    rightImageHolder.imageView.setOnLongClickListener(null);
                    rightImageHolder.imageView.setLongClickable(false);

                    rightImageHolder.receiptsView.setOnClickListener(null);
                    rightImageHolder.receiptsView.setOnTouchListener(null);
                    rightImageHolder.receiptsView.setClickable(false);
                } else {
                    if (sentFailedClickListener != null) {
                        rightImageHolder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                        rightImageHolder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
                    }
                    if (imageClickListener != null) {
                        rightImageHolder.imageView.setOnClickListener(imageClickListener);
                        rightImageHolder.imageView.setOnTouchListener(imageClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        rightImageHolder.imageView.setOnLongClickListener(messageContentLongClickListener);
                    }
                    if (receiptClickListener != null) {
                        rightImageHolder.receiptsView.setOnClickListener(receiptClickListener);
                        rightImageHolder.receiptsView.setOnTouchListener(receiptClickListener);
                    }
                }

                loadAvatar(rightImageHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                rightImageHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                // The thumbnail loads at the scaled size computed above, with the shared
                // placeholder bitmap.
                AkeyChatUtils.loadBitmap(chatMessage, rightImageHolder.imageView, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize);

                if (!"group".equals(chatMessage.getChatType())) {
                    rightImageHolder.avatarView.setVisibility(View.GONE);
                } else {
                    rightImageHolder.avatarView.setVisibility(View.VISIBLE);
                }

                rightImageHolder.imageView.setTag(chatMessage);
                rightImageHolder.sentFailedImage.setTag(chatMessage);
                break;
            }
            case 34: {
                // sent audio
                NoticeHolder noticeHolder = (NoticeHolder) holder;
                // In NoticeHolder, iconView is the sending-progress image and nameText is the
                // receipt text, so the status lines below toggle those two.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) noticeHolder.iconView.getDrawable();
                    animationDrawable.stop();
                    noticeHolder.iconView.setVisibility(View.GONE);
                    noticeHolder.sentFailedImage.setVisibility(View.VISIBLE);
                    noticeHolder.nameText.setVisibility(View.GONE);

                } else if ("inprogress".equals(chatMessage.getStatus())) {
                    noticeHolder.sentFailedImage.setVisibility(View.GONE);
                    noticeHolder.iconView.setVisibility(View.VISIBLE);
                    noticeHolder.nameText.setVisibility(View.GONE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) noticeHolder.iconView.getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    AnimationDrawable animationDrawable = (AnimationDrawable) noticeHolder.iconView.getDrawable();
                    animationDrawable.stop();
                    noticeHolder.sentFailedImage.setVisibility(View.GONE);
                    noticeHolder.iconView.setVisibility(View.GONE);

                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        noticeHolder.nameText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus()) && !chatMessage.getReadStatus().equals("remote_destory_status")) {
                            noticeHolder.nameText.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(chatMessage.getChatType()) || !chatMessage.ispPrivacy()) {
                                noticeHolder.nameText.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage.getReadStatus().equals("peer_read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage.getReadStatus().equals("peer_destroyed")) {
                            noticeHolder.nameText.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage.getReadStatus().equals("remote_destory_status")) {
                            noticeHolder.nameText.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            noticeHolder.nameText.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        noticeHolder.nameText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus())) {
                            if (chatMessage.getReadStatus().equals("someone_remote_destroyed")) {
                                noticeHolder.nameText.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage.getReadStatus().equals("all_remote_destroyed")) {
                                noticeHolder.nameText.setText(context.getString(R.string.all_destroy));
                            } else {
                                noticeHolder.nameText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage.getReadStatus().equals("read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage.getReadStatus().equals("someone_read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage.getReadStatus().equals("all_read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.all_read));
                        } else {
                            noticeHolder.nameText.setText(context.getString(R.string.someone_read));
                        }
                        noticeHolder.nameText.setTag(chatMessage);
                    } else {
                        noticeHolder.nameText.setVisibility(View.GONE);
                    }
                }
                // Sent audio also requests the download on each bind, as received audio does.
                AudioDownloadTask.downloadAudio(context, chatMessage);
                if ("encryption".equals(chatMessage.getSecurity())) {
                    noticeHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    noticeHolder.securityImage.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage.getmAttention())) {
                    noticeHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    noticeHolder.attenMsgImage.setVisibility(View.GONE);
                }
                bindReplyViewFallback(noticeHolder, chatMessage);
                if (isSelectMode()) {
                    noticeHolder.sentFailedImage.setOnClickListener(null);
                    noticeHolder.sentFailedImage.setOnTouchListener(null);
                    noticeHolder.sentFailedImage.setClickable(false);

                    noticeHolder.audioLayout.setOnClickListener(null);
                    noticeHolder.audioLayout.setOnTouchListener(null);
                    noticeHolder.audioLayout.setClickable(false);

                    noticeHolder.audioLayout.setOnLongClickListener(null);
                    noticeHolder.audioLayout.setLongClickable(false);

                    noticeHolder.nameText.setOnClickListener(null);
                    noticeHolder.nameText.setOnTouchListener(null);
                    noticeHolder.nameText.setClickable(false);
                } else {
                    if (sentFailedClickListener != null) {
                        noticeHolder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                        noticeHolder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
                    }

                    if (rightAudioClickListener != null) {
                        noticeHolder.audioLayout.setOnClickListener(rightAudioClickListener);
                        noticeHolder.audioLayout.setOnTouchListener(rightAudioClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        noticeHolder.audioLayout.setOnLongClickListener(messageContentLongClickListener);
                    }

                    if (receiptClickListener != null) {
                        noticeHolder.nameText.setOnClickListener(receiptClickListener);
                        noticeHolder.nameText.setOnTouchListener(receiptClickListener);
                    }
                }

                loadAvatar(noticeHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                noticeHolder.detailView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                // The attachment must be non-null for the audio length label.
                noticeHolder.audioView.setText(TimeUtils.getAudioDur(chatMessage.getAttachment().getAudioLength()));
                // Index 2 of getCompoundDrawables is the right drawable. Sent audio animates on
                // the right, while received audio animates on the left.
                Drawable audioRight = noticeHolder.audioView.getCompoundDrawables()[2];
                if (chatMessage.getUniqueId().equals(clickAudioMessageId)) {
                    ((AnimationDrawable) audioRight).start();
                } else {
                    ((AnimationDrawable) audioRight).selectDrawable(0);
                    ((AnimationDrawable) audioRight).stop();
                }
                if (!"group".equals(chatMessage.getChatType())) {
                    noticeHolder.avatarView.setVisibility(View.GONE);
                } else {
                    noticeHolder.avatarView.setVisibility(View.VISIBLE);
                }
                noticeHolder.audioLayout.setTag(chatMessage);
                noticeHolder.sentFailedImage.setTag(chatMessage);
                break;
            }
            case 35: {
                // sent video
                RightVideoViewHolder rightVideoHolder = (RightVideoViewHolder) holder;
                // Sent video rows use RightVideoViewHolder, whose uploadStatusView shows the
                // upload percent from ItemTag payloads.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightVideoHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    rightVideoHolder.sendingProgressImage.setVisibility(View.GONE);
                    // On error the upload percent view is hidden as well as the sending animation.
                    rightVideoHolder.uploadStatusView.setVisibility(View.GONE);
                    rightVideoHolder.sentFailedImage.setVisibility(View.VISIBLE);
                    rightVideoHolder.receiptsView.setVisibility(View.GONE);
                } else if ("inprogress".equals(chatMessage.getStatus())) {
                    rightVideoHolder.sentFailedImage.setVisibility(View.GONE);
                    rightVideoHolder.sendingProgressImage.setVisibility(View.VISIBLE);
                    rightVideoHolder.receiptsView.setVisibility(View.GONE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightVideoHolder.sendingProgressImage.getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightVideoHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    rightVideoHolder.sentFailedImage.setVisibility(View.GONE);
                    rightVideoHolder.sendingProgressImage.setVisibility(View.GONE);
                    // A finished send also hides the upload percent.
                    rightVideoHolder.uploadStatusView.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        rightVideoHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus()) && !chatMessage.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(chatMessage.getChatType()) || !chatMessage.ispPrivacy()) {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage.getReadStatus().equals("peer_read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage.getReadStatus().equals("peer_destroyed")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        rightVideoHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus())) {
                            if (chatMessage.getReadStatus().equals("someone_remote_destroyed")) {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage.getReadStatus().equals("all_remote_destroyed")) {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage.getReadStatus().equals("read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage.getReadStatus().equals("someone_read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage.getReadStatus().equals("all_read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.all_read));
                        } else {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        }
                        rightVideoHolder.receiptsView.setTag(chatMessage);
                    } else {
                        rightVideoHolder.receiptsView.setVisibility(View.GONE);
                    }
                }
                if ("encryption".equals(chatMessage.getSecurity())) {
                    rightVideoHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.securityImage.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage.getmAttention())) {
                    rightVideoHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.attenMsgImage.setVisibility(View.GONE);
                }
                bindReplyViewFallback(rightVideoHolder, chatMessage);
                if (isSelectMode()) {
                    rightVideoHolder.sentFailedImage.setOnClickListener(null);
                    rightVideoHolder.sentFailedImage.setOnTouchListener(null);
                    rightVideoHolder.sentFailedImage.setClickable(false);

                    rightVideoHolder.videoImage.setOnClickListener(null);
                    rightVideoHolder.videoImage.setOnTouchListener(null);
                    rightVideoHolder.videoImage.setClickable(false);
                    rightVideoHolder.videoImage.setOnLongClickListener(null);
                    rightVideoHolder.videoImage.setLongClickable(false);

                    rightVideoHolder.receiptsView.setOnClickListener(null);
                    rightVideoHolder.receiptsView.setOnTouchListener(null);
                    rightVideoHolder.receiptsView.setClickable(false);
                } else {
                    if (sentFailedClickListener != null) {
                        rightVideoHolder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                        rightVideoHolder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
                    }
                    if (videoClickListener != null) {
                        rightVideoHolder.videoImage.setOnClickListener(videoClickListener);
                        rightVideoHolder.videoImage.setOnTouchListener(videoClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        rightVideoHolder.videoImage.setOnLongClickListener(messageContentLongClickListener);
                    }
                    if (receiptClickListener != null) {
                        rightVideoHolder.receiptsView.setOnClickListener(receiptClickListener);
                        rightVideoHolder.receiptsView.setOnTouchListener(receiptClickListener);
                    }
                }

                int[] imageSize = AkeyChatUtils.calculateScaledSize(chatMessage);
                ImageView videoImage = rightVideoHolder.videoImage;
                // As with sent images, the bubble style follows the reply header visibility that
                // bindReplyViewFallback set above.
                applyRightBubble(rightVideoHolder.container, rightVideoHolder.bubbleBackground, videoImage, imageSize);
                loadAvatar(rightVideoHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                rightVideoHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                AkeyChatUtils.loadBitmap(chatMessage, videoImage, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize);

                if (!"group".equals(chatMessage.getChatType())) {
                    rightVideoHolder.avatarView.setVisibility(View.GONE);
                } else {
                    rightVideoHolder.avatarView.setVisibility(View.VISIBLE);
                }

                rightVideoHolder.videoImage.setTag(chatMessage);
                rightVideoHolder.sentFailedImage.setTag(chatMessage);
                break;
            }
            case 36: {
                // sent file
                FileSendHolder fileSendHolder = (FileSendHolder) holder;
                // In FileSendHolder, sendingImage animates while "inprogress", retryIcon shows on
                // error, and percentText carries the receipt text.
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) fileSendHolder.sendingImage.getDrawable();
                    animationDrawable.stop();
                    fileSendHolder.sendingImage.setVisibility(View.GONE);
                    fileSendHolder.retryIcon.setVisibility(View.VISIBLE);
                    fileSendHolder.percentText.setVisibility(View.GONE);

                } else if ("inprogress".equals(chatMessage.getStatus())) {
                    fileSendHolder.retryIcon.setVisibility(View.GONE);
                    fileSendHolder.sendingImage.setVisibility(View.VISIBLE);
                    fileSendHolder.percentText.setVisibility(View.GONE);
                    final AnimationDrawable animationDrawable = (AnimationDrawable) fileSendHolder.sendingImage.getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    AnimationDrawable animationDrawable = (AnimationDrawable) fileSendHolder.sendingImage.getDrawable();
                    animationDrawable.stop();
                    fileSendHolder.retryIcon.setVisibility(View.GONE);
                    fileSendHolder.sendingImage.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        fileSendHolder.percentText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus()) && !"remote_destory_status".equals(chatMessage.getReadStatus())) {
                            fileSendHolder.percentText.setText(context.getString(R.string.on_remote_destroy));
                        } else if ("peer_received".equals(chatMessage.getReadStatus())) {
                            if (!"unstable".equals(chatMessage.getChatType()) || !chatMessage.ispPrivacy()) {
                                fileSendHolder.percentText.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage.getReadStatus().equals("peer_read")) {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.read_receipts));
                        } else if (chatMessage.getReadStatus().equals("peer_destroyed")) {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.destroy_receipts));
                        } else if (chatMessage.getReadStatus().equals("remote_destory_status")) {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.remote_destroy_status));
                        } else {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        fileSendHolder.percentText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus())) {
                            if (chatMessage.getReadStatus().equals("someone_remote_destroyed")) {
                                fileSendHolder.percentText.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage.getReadStatus().equals("all_remote_destroyed")) {
                                fileSendHolder.percentText.setText(context.getString(R.string.all_destroy));
                            } else {
                                fileSendHolder.percentText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage.getReadStatus().equals("read")) {
                            fileSendHolder.percentText.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage.getReadStatus().equals("someone_read")) {
                            fileSendHolder.percentText.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage.getReadStatus().equals("all_read")) {
                            fileSendHolder.percentText.setText(context.getString(R.string.all_read));
                        } else {
                            fileSendHolder.percentText.setText(context.getString(R.string.someone_read));
                        }
                        fileSendHolder.percentText.setTag(chatMessage);
                    } else {
                        fileSendHolder.percentText.setVisibility(View.GONE);
                    }
                }
                if (chatMessage.getSecurity().equals("encryption")) {
                    fileSendHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    fileSendHolder.securityImage.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage.getmAttention())) {
                    fileSendHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    fileSendHolder.attenMsgImage.setVisibility(View.GONE);
                }
                if (chatMessage.getAttachment() != null) {
                    if (chatMessage.getAttachment().getFilename() != null) {
                        String fileName = chatMessage.getAttachment().getFilename();
                        fileSendHolder.fileNameText.setText(fileName);
                    } else {
                        fileSendHolder.fileNameText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    if (chatMessage.getAttachment().getFileSize() != null) {
                        fileSendHolder.fileSizeText.setText(chatMessage.getAttachment().getFileSize());
                    } else {
                        // A missing size shows an empty string, while received files show
                        // cant_get_file_name in that case.
                        fileSendHolder.fileSizeText.setText("");
                    }
                    refreshFileIcon(chatMessage, fileSendHolder.fileIcon, false);
                }
                bindReplyViewFallback(fileSendHolder, chatMessage);

                // Select mode strips the retry icon's and the file area's handlers so taps reach
                // the root listener.
                if (isSelectMode()) {
                    fileSendHolder.retryIcon.setOnClickListener(null);
                    fileSendHolder.retryIcon.setClickable(false);

                    fileSendHolder.fileName.setOnLongClickListener(null);
                    fileSendHolder.fileName.setLongClickable(false);

                    fileSendHolder.fileName.setOnTouchListener(null);
                    fileSendHolder.fileName.setOnClickListener(null);
                    fileSendHolder.fileName.setClickable(false);

                    fileSendHolder.percentText.setOnClickListener(receiptClickListener);
                    fileSendHolder.percentText.setOnTouchListener(null);
                    fileSendHolder.percentText.setClickable(false);
                } else {
                    if (sentFailedClickListener != null) {
                        fileSendHolder.retryIcon.setOnClickListener(sentFailedClickListener);
                    }

                    if (messageContentLongClickListener != null) {
                        fileSendHolder.fileName.setOnLongClickListener(messageContentLongClickListener);
                    }

                    if (fileClickListener != null) {
                        fileSendHolder.fileName.setOnClickListener(fileClickListener);
                        fileSendHolder.fileName.setOnTouchListener(fileClickListener);
                    }
                    if (receiptClickListener != null) {
                        fileSendHolder.percentText.setOnClickListener(receiptClickListener);
                        fileSendHolder.percentText.setOnTouchListener(receiptClickListener);
                    }
                }
                loadAvatar(fileSendHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                // The download state is refreshed on every bind from the attachment's fileStatus,
                // with no DownloadInfo.
                String fileStatus = chatMessage.getAttachment().getFileStatus();
                bindFileStatus(fileSendHolder.progressView, fileSendHolder.progressText, fileSendHolder.fileState, fileStatus, null, null);
                if (!"group".equals(chatMessage.getChatType())) {
                    fileSendHolder.avatarView.setVisibility(View.GONE);
                } else {
                    fileSendHolder.avatarView.setVisibility(View.VISIBLE);
                }
                fileSendHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                fileSendHolder.fileName.setTag(chatMessage);
                fileSendHolder.retryIcon.setTag(chatMessage);
                break;
            }
            case 37: {
                // sent burn-after-read message
                ImageMsgHolder imageMsgHolder = (ImageMsgHolder) holder;
                // In ImageMsgHolder, detailView is the sending animation, reviewView the failed
                // icon and actionLayout the security icon. The antiShot choice is repeated in the
                // branches because the icon and title are set only on those paths.
                final ChatMessage chatMessage = (ChatMessage) chatItem.getValue();

                String status = chatMessage.getStatus();
                if ("error".equals(status)) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) imageMsgHolder.detailView.getDrawable();
                    animationDrawable.stop();
                    imageMsgHolder.detailView.setVisibility(View.GONE);
                    imageMsgHolder.receiptsView.setVisibility(View.GONE);
                    imageMsgHolder.reviewView.setVisibility(View.VISIBLE);
                    if (chatMessage.getAttachment() != null && chatMessage.getAttachment().getAntiShot() == 1) {
                        imageMsgHolder.burnImage.setImageResource(R.drawable.ic_noshot_message);
                        imageMsgHolder.burnTitleView.setText(R.string.no_shot_msg_title);
                    } else {
                        imageMsgHolder.burnImage.setImageResource(R.drawable.ic_burn_message);
                        imageMsgHolder.burnTitleView.setText(R.string.burn_after_read_msg_title);
                    }
                } else if ("inprogress".equals(status)) {
                    imageMsgHolder.reviewView.setVisibility(View.GONE);
                    imageMsgHolder.detailView.setVisibility(View.VISIBLE);
                    imageMsgHolder.receiptsView.setVisibility(View.GONE);

                    if (chatMessage.getAttachment() != null && chatMessage.getAttachment().getAntiShot() == 1) {
                        imageMsgHolder.burnImage.setImageResource(R.drawable.ic_noshot_message);
                        imageMsgHolder.burnTitleView.setText(R.string.no_shot_msg_title);
                    } else {
                        imageMsgHolder.burnImage.setImageResource(R.drawable.ic_burn_message);
                        imageMsgHolder.burnTitleView.setText(R.string.burn_after_read_msg_title);
                    }

                    AnimationDrawable animationDrawable = (AnimationDrawable) imageMsgHolder.detailView.getDrawable();
                    if (!animationDrawable.isRunning())
                        animationDrawable.start();

                } else {
                    AnimationDrawable animationDrawable = (AnimationDrawable) imageMsgHolder.detailView.getDrawable();
                    animationDrawable.stop();
                    imageMsgHolder.reviewView.setVisibility(View.GONE);
                    imageMsgHolder.detailView.setVisibility(View.GONE);

                    // A finished burn message also requests the audio download.
                    AudioDownloadTask.downloadAudio(context, chatMessage);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        imageMsgHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("peer_received".equals(chatMessage.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.recv_receipts));
                        } else if ("peer_read".equals(chatMessage.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if ("peer_destroyed".equals(chatMessage.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if ("remote_destory_status".equals(chatMessage.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                        if (chatMessage.getAttachment() != null && chatMessage.getAttachment().getAntiShot() == 1) {
                            imageMsgHolder.burnImage.setImageResource(R.drawable.ic_noshot_message);
                            imageMsgHolder.burnTitleView.setText(R.string.no_shot_msg_title);
                        } else {
                            imageMsgHolder.burnImage.setImageResource(R.drawable.ic_burn_message);
                            imageMsgHolder.burnTitleView.setText(R.string.burn_after_read_msg_title);
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        imageMsgHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage.getStatus())) {
                            if ("someone_remote_destroyed".equals(chatMessage.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if ("all_remote_destroyed".equals(chatMessage.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            // Group burn statuses map "read" to all_unburn, someone_destroyed to
                            // someone_burn and all_destroyed to all_burn. Anything else maps to
                            // someone_burn.
                            if ("read".equals(chatMessage.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_unburn));
                            } else if ("someone_destroyed".equals(chatMessage.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.someone_burn));
                            } else if ("all_destroyed".equals(chatMessage.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_burn));
                            } else {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.someone_burn));
                            }
                            if (chatMessage.getAttachment() != null && chatMessage.getAttachment().getAntiShot() == 1) {
                                imageMsgHolder.burnImage.setImageResource(R.drawable.ic_noshot_message);
                                imageMsgHolder.burnTitleView.setText(R.string.no_shot_msg_title);
                            } else {
                                imageMsgHolder.burnImage.setImageResource(R.drawable.ic_burn_message);
                                imageMsgHolder.burnTitleView.setText(R.string.burn_after_read_msg_title);
                            }
                        }
                        imageMsgHolder.receiptsView.setTag(chatMessage);
                    } else {
                        imageMsgHolder.receiptsView.setVisibility(View.GONE);
                    }
                }
                // The security icon here is the view held in actionLayout.
                updateEncryptionAttention(chatMessage, imageMsgHolder.actionLayout, imageMsgHolder.attenMsgImage);

                // This holder has no reply header, so the checkbox and the root select listener
                // are wired here.
                if (isSelectMode()) {
                    updateSelectIcon(imageMsgHolder, isSelected(chatMessage));

                    imageMsgHolder.rootView.setOnClickListener(selectClickListener);
                    imageMsgHolder.rootView.setTag(chatMessage);
                    imageMsgHolder.selectIcon.setVisibility(View.VISIBLE);

                    imageMsgHolder.reviewView.setOnClickListener(null);
                    imageMsgHolder.reviewView.setOnTouchListener(null);
                    imageMsgHolder.reviewView.setClickable(false);

                    imageMsgHolder.burnLayout.setOnClickListener(null);
                    imageMsgHolder.burnLayout.setOnTouchListener(null);
                    imageMsgHolder.burnLayout.setClickable(false);

                    imageMsgHolder.burnLayout.setOnLongClickListener(null);
                    imageMsgHolder.burnLayout.setLongClickable(false);

                    imageMsgHolder.receiptsView.setOnClickListener(null);
                    imageMsgHolder.receiptsView.setOnTouchListener(null);
                    imageMsgHolder.receiptsView.setClickable(false);
                } else {
                    imageMsgHolder.rootView.setOnClickListener(null);
                    imageMsgHolder.rootView.setClickable(false);
                    imageMsgHolder.selectIcon.setVisibility(View.GONE);

                    if (sentFailedClickListener != null) {
                        imageMsgHolder.reviewView.setOnClickListener(sentFailedClickListener);
                        imageMsgHolder.reviewView.setOnTouchListener(sentFailedClickListener);
                    }
                    if (burnVideoClickListener != null) {
                        imageMsgHolder.burnLayout.setOnClickListener(burnVideoClickListener);
                        imageMsgHolder.burnLayout.setOnTouchListener(burnVideoClickListener);
                    }
                    if (messageContentLongClickListener != null) {
                        imageMsgHolder.burnLayout.setOnLongClickListener(messageContentLongClickListener);
                    }
                    if (receiptClickListener != null) {
                        imageMsgHolder.receiptsView.setOnClickListener(receiptClickListener);
                        imageMsgHolder.receiptsView.setOnTouchListener(receiptClickListener);
                    }
                }
                loadAvatar(imageMsgHolder.avatarView,
                        UserManager.getInstance().getUserMe(),
                        isKp);
                if (!"group".equals(chatMessage.getChatType())) {
                    imageMsgHolder.avatarView.setVisibility(View.GONE);
                } else {
                    imageMsgHolder.avatarView.setVisibility(View.VISIBLE);
                }
                imageMsgHolder.footerView.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                imageMsgHolder.burnLayout.setTag(chatMessage);
                imageMsgHolder.reviewView.setTag(chatMessage);
                break;
            }
            case 39: {
                CardViewHolder cardViewHolder = (CardViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindMultiImage fills a sent card with the send status, encryption, attention,
                // the own avatar and the card fields.
                bindMultiImage(chatMessage, cardViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(cardViewHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    cardViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    cardViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 40: {
                // sent call record
                CallLogViewHolder callLogViewHolder = (CallLogViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                loadAvatar(callLogViewHolder.avatarView,
                        UserManager.getInstance().getUserMe(), isKp);
                // The text's selected state is reset, and only the refused branch sets it to true.
                callLogViewHolder.callText.setSelected(false);
                String tmpPrompt = "";
                // chatMessage is checked for null here, but lines below call getSecurity() and
                // getTimestamp() on it without a check.
                if (chatMessage != null && chatMessage.getCallLog() != null) {
                    CallLog tmpcallog = chatMessage.getCallLog();
                    if (tmpcallog.isVideo()) {
                        tmpPrompt = context.getString(R.string.video_msg_x);
                    }
                    // The outgoing icon is set first and replaced only in the refused case.
                    callLogViewHolder.callIcon.setImageResource(R.drawable.outgoing_call);
                    if (tmpcallog.getDuration() > 0L && tmpcallog.isGoThrough()) {
                        callLogViewHolder.callText.setText(tmpPrompt + context.getString(R.string.call_duration)
                                + TimeUtils.getCallDurHms(tmpcallog.getDuration()));
                    } else if (tmpcallog.getStatusCode() == 9) {//呼叫等待时被拒接
                        callLogViewHolder.callIcon.setImageResource(R.drawable.refused_call);
                        callLogViewHolder.callText.setText(tmpPrompt + context.getString(R.string.call_refused));
                        callLogViewHolder.callText.setSelected(true);
                    } else {
                        // Any other logged call that did not go through shows the void_cancle
                        // text.
                        callLogViewHolder.callText.setText(tmpPrompt + context.getString(R.string.void_cancle));
                    }
                } else {
                    callLogViewHolder.callIcon.setImageResource(R.drawable.outgoing_call);
                    callLogViewHolder.callText.setText(R.string.call_opposite);
                }
                if ("encryption".equals(chatMessage.getSecurity())) {
                    callLogViewHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    callLogViewHolder.securityImage.setVisibility(View.GONE);
                }
                // Sent call rows have no reply header, so select mode and the root listener are
                // handled here as in case 24.
                if (isSelectMode()) {
                    updateSelectIcon(callLogViewHolder, isSelected(chatMessage));
                    callLogViewHolder.rootView.setOnClickListener(selectClickListener);
                    callLogViewHolder.rootView.setTag(chatMessage);
                    callLogViewHolder.selectIcon.setVisibility(View.VISIBLE);

                    callLogViewHolder.rowView.setOnClickListener(null);
                    callLogViewHolder.rowView.setClickable(false);

                    callLogViewHolder.rowView.setOnLongClickListener(null);
                    callLogViewHolder.rowView.setLongClickable(false);

                } else {
                    callLogViewHolder.selectIcon.setVisibility(View.GONE);
                    callLogViewHolder.rootView.setOnClickListener(null);
                    callLogViewHolder.rootView.setClickable(false);
                    if (callClickListener != null) {
                        callLogViewHolder.rowView.setOnClickListener(callClickListener);
                    }

                    if (messageContentLongClickListener != null) {
                        callLogViewHolder.rowView.setOnLongClickListener(messageContentLongClickListener);
                    }
                }

                callLogViewHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));
                if (!"group".equals(chatMessage.getChatType())) {
                    callLogViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    callLogViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                callLogViewHolder.rowView.setTag(chatMessage);
                break;
            }
            case 41: {
                ArticleHolder articleHolder = (ArticleHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindLinkHolder fills the link fields and wires the receipt text and the row's
                // long-press.
                bindLinkHolder(chatMessage, articleHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(articleHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    articleHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleHolder.avatar.setVisibility(View.VISIBLE);
                }
                // The row view is tagged again after the helper.
                articleHolder.rowView.setTag(chatMessage);
                break;
            }
            case 43: {
                ReviewViewHolder reviewViewHolder = (ReviewViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                bindReviewHolder(chatMessage, reviewViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(reviewViewHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    reviewViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    reviewViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 42: {
                VoteViewHolder voteViewHolder = (VoteViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                bindVoteHolder(chatMessage, voteViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(voteViewHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    voteViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    voteViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 44: {
                SentSingleArticleViewHolder sentSingleArticleViewHolder = (SentSingleArticleViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindCardHolder fills a sent single-article row from the first article and wires
                // its handlers.
                bindCardHolder(chatMessage, sentSingleArticleViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(sentSingleArticleViewHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    sentSingleArticleViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    sentSingleArticleViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 45: {
                ArticleCardViewHolder articleCardViewHolder = (ArticleCardViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // bindArticleCardHolder fills a sent web share from the share info and wires
                // linkClickListener on the row.
                bindArticleCardHolder(chatMessage, articleCardViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(articleCardViewHolder, chatMessage);
                if (!"group".equals(chatMessage.getChatType())) {
                    articleCardViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleCardViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                articleCardViewHolder.rowView.setTag(chatMessage);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the quote header of a received message when refUid, refSrc and refBody are all
     * non-empty. Attachment.loads(refBody) decides the shape: a parsed attachment means a media
     * quote, and null means a card, vote or text quote. The whole row's select-mode wiring is also
     * done here.
     */
    private void bindReplyView(ArticleBaseHolder holder, final ChatMessage msg) {
        if (msg.getAttachment() != null) {
            // 回复
            String refUid = msg.getAttachment().getRefUid();
            String refSrc = msg.getAttachment().getRefSrc();
            String refBody = msg.getAttachment().getRefBody();
            String refMsgType = msg.getAttachment().getRefMsgType();
            if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
                AppLogger.i("MessageListAdapter", "this is reply msg, start show reply view. refUid is:" + refUid + "refMsgType is:" + refMsgType);
                holder.container.setVisibility(View.VISIBLE);
                // refBody is parsed as an attachment, and a null result is treated as a non-media
                // quote.
                Attachment attachment = Attachment.loads(refBody);
                if (attachment != null) {
                    if ("video".equals(refMsgType) || "image".equals(refMsgType)) {
                        // 引用的消息是视频和图片消息，显示图片
                        AppLogger.i("MessageListAdapter", "refMsgType is video or image, show pic.");
                        holder.replyImage.setVisibility(View.VISIBLE);
                        // The thumbnail is loaded for msg, the replying message itself, with the
                        // shared placeholder bitmap.
                        AkeyChatUtils.loadBitmap(msg, holder.replyImage, getPlaceHolderBitmap(R.drawable.pictures_no), true, true, null);
                        if ("video".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(R.string.ref_get_a_video));
                        } else if ("image".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(R.string.ref_get_a_picture));
                        }
                    } else if ("audio".equals(refMsgType) || "file".equals(refMsgType)) {
                        // 引用的音频、文件消息，不显示图片
                        AppLogger.i("MessageListAdapter", "refMsgType is audio or file, not show pic.");
                        // An audio quote hides the picture and shows the voice text. A file quote
                        // shows the file icon and the quoted file name.
                        if ("audio".equals(refMsgType)) {
                            holder.replyImage.setVisibility(View.GONE);
                            holder.expandableText.setText(context.getString(R.string.ref_get_a_voice));
                        } else if ("file".equals(refMsgType)) {
                            holder.replyImage.setVisibility(View.VISIBLE);
                            holder.expandableText.setText(attachment.getFilename());
                            //加载文件类型图片
                            AvatarImageManager.getInstance().refreshFileIcon(msg, holder.replyImage, true);
                        }
                    }
                } else {
                    // 引用的消息类型是名片或昵称
                    // 不显示图片
                    AppLogger.i("MessageListAdapter", "refMsgType is card or nickname, not show pic.");
                    holder.replyImage.setVisibility(View.GONE);
                    // A card or vote quote shows a fixed label. Other types set no text.
                    if ("card".equals(refMsgType)) {
                        // 引用的是一张名片类型的消息
                        holder.expandableText.setText(context.getString(R.string.ref_get_a_card));
                    } else if ("muc_vote".equals(refMsgType)) {
                        //引用的是投票
                        holder.expandableText.setText(context.getString(R.string.ref_get_a_vote));
                    } else if ("text".equals(refMsgType)) {
                        // Quoted text is rendered with emoji at size 40.
                        SpannableString ss = EmojiUtils.getExpressionString(context, refBody, 40);
                        holder.expandableText.setText(ss);
                    }
                }

                // In a single chat the quote name is the logged-in user's own display name. In a
                // group it is the member matching refSrc, looked up twice.
                if ("single".equals(msg.getChatType())) {
                    User user = UserManager.getInstance().getUserMe();
                    if (user != null) {
                        holder.replyName.setText(user.getDisplayName());
                    }
                } else if ("group".equals(msg.getChatType())) {
                    if (group.getMemberByJID(refSrc) != null) {
                        GroupUser gu = group.getMemberByJID(refSrc);
                        if (gu != null) {
                            holder.replyName.setText(gu.getDisplayName());
                        }
                    }
                } else {
                    // Other chat types leave replyName with whatever text it held.
                    AppLogger.w("MessageListAdapter", "other chat type");
                }
            } else {
                holder.container.setVisibility(View.GONE);
            }
        } else {
            holder.container.setVisibility(View.GONE);
        }
        // In select mode the header loses its long-press, and the root view takes
        // selectClickListener, the message as tag and a visible checkbox.
        if (isSelectMode()) {
            holder.container.setOnLongClickListener(null);
            holder.container.setLongClickable(false);
            holder.rootView.setOnClickListener(selectClickListener);
            holder.rootView.setTag(msg);
            updateSelectIcon(holder, isSelected(msg));
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            // Outside select mode the header long-press is set only when itemLongClickListener
            // exists, and the root's click handling is cleared.
            holder.selectIcon.setVisibility(View.GONE);
            //非选择模式就设置回复面板的长按事件
            if (itemLongClickListener != null) {
                holder.container.setTag(msg);
                holder.container.setOnLongClickListener(itemLongClickListener);
            }
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
        }


    }

    /**
     * Sent-row version of bindReplyView. Audio and file quotes are separate branches, a vote quote
     * gets no text, the single-chat quote name comes from the contact matching refSrc, and other
     * chat types clear the name.
     */
    private void bindReplyViewFallback(ArticleBaseHolder holder, final ChatMessage msg) {
        if (msg.getAttachment() != null) {
            //回复
            String refUid = msg.getAttachment().getRefUid();
            String refSrc = msg.getAttachment().getRefSrc();
            String refBody = msg.getAttachment().getRefBody();
            String refMsgType = msg.getAttachment().getRefMsgType();
            if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
                AppLogger.i("MessageListAdapter", "this is reply msg, start show reply view. refUid is:" + refUid + "refMsgType is:" + refMsgType);
                holder.container.setVisibility(View.VISIBLE);
                Attachment attachment = Attachment.loads(refBody);
                if (attachment != null) {
                    if ("video".equals(refMsgType) || "image".equals(refMsgType)) {
                        //引用的消息是视频和图片消息 显示图片
                        AppLogger.i("MessageListAdapter", "refMsgType is video or image, show pic.");
                        holder.replyImage.setVisibility(View.VISIBLE);
                        // As in the received version, the thumbnail is requested for msg itself.
                        AkeyChatUtils.loadBitmap(msg, holder.replyImage, getPlaceHolderBitmap(R.drawable.pictures_no), true, true, null);
                        if ("video".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(R.string.ref_get_a_video));
                        } else if ("image".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(R.string.ref_get_a_picture));
                        }
                    } else if ("audio".equals(refMsgType)) {
                        holder.expandableText.setText(context.getString(R.string.ref_get_a_voice));
                        holder.replyImage.setVisibility(View.GONE);

                    } else if ("file".equals(refMsgType)) {
                        //引用的文件消息 显示图片
                        holder.replyImage.setVisibility(View.VISIBLE);
                        //加载文件类型图片
                        AvatarImageManager.getInstance().refreshFileIcon(msg, holder.replyImage, true);
                        holder.expandableText.setText(attachment.getFilename());
                    }
                } else {
                    //引用的消息类型是名片or昵称
                    //不显示图片
                    AppLogger.i("MessageListAdapter", "refMsgType is card or nickname, not show pic.");
                    holder.replyImage.setVisibility(View.GONE);
                    if ("card".equals(refMsgType)) {
                        //引用的是一张名片类型的消息
                        holder.expandableText.setText(context.getString(R.string.ref_get_a_card));
                    } else if ("text".equals(refMsgType)) {
                        SpannableString ss = EmojiUtils.getExpressionString(context, refBody, 40);
                        holder.expandableText.setText(ss);
                    }
                }
                if ("single".equals(msg.getChatType())) {
                    User user = UserManager.getInstance().getUserIncontacters(refSrc);
                    if (user != null) {
                        holder.replyName.setText(user.getDisplayName());
                    }
                } else if ("group".equals(msg.getChatType())) {
                    if (group.getMemberByJID(refSrc) != null) {
                        GroupUser gu = group.getMemberByJID(refSrc);
                        if (gu != null) {
                            holder.replyName.setText(gu.getDisplayName());
                        }
                    }
                } else {
                    //这里不在此处展示发送者信息
                    holder.replyName.setText(null);
                    AppLogger.w("MessageListAdapter", "ChatTape is error!");
                }
            } else {
                holder.container.setVisibility(View.GONE);
            }
        } else {
            holder.container.setVisibility(View.GONE);
        }
        // Same select-mode wiring as bindReplyView, applied to the root, the checkbox and the
        // header.
        if (isSelectMode()) {
            holder.container.setOnLongClickListener(null);
            holder.container.setLongClickable(false);
            holder.rootView.setOnClickListener(selectClickListener);
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.rootView.setTag(msg);
            updateSelectIcon(holder, isSelected(msg));
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
            //非选择模式就设置回复面板的长按事件
            if (itemLongClickListener != null) {
                holder.container.setTag(msg);
                holder.container.setOnLongClickListener(itemLongClickListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages == null ? 0 : messages.size();
    }

    /**
     * Colours a topic name at the start of the text and, outside a topic screen, makes it
     * clickable to open that topic. It returns early for channel, bot and unstable chats, for the
     * assistant's single chat, in select mode, and when no topic name or no registered topic is
     * found.
     */
    private void setTopicSpan(SpannableString spannableString, TextView contentText, ChatMessage item) {
        //话题不在相关聊天会话，不显示
        String chatType = item.getChatType();
        if ("channel".equals(chatType) || "bot".equals(chatType) ||
                "unstable".equals(chatType) || ("single".equals(chatType) && AkeyChatUtils.isAKeyAssistant(item.getWith()))) {
            return;
        }
        if (isSelectMode()) return;
        // findTopic extracts a name from the content, and the span always starts at index 0. For
        // example a name of length 6 covers characters 0 to 5.
        String topicName = Topic.findTopic(item.getContent());
        if (topicName == null) return;
        // The topic is looked up by name within the chat partner given by getWith.
        Topic topic = MessageManager.getInstance().getTopic(topicName, item.getWith());
        if (topic != null) {
            if (currentTopic == null) {
                //不是话题聊天界面
                TopicClickableSpan topicClickableSpan = new TopicClickableSpan(topic, activity, item.getChatType());
                spannableString.setSpan(topicClickableSpan, 0, topicName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int color;
            // getColor with a Theme argument exists from API 23 (M), and older devices use the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = activity.getContext().getResources().getColor(R.color.topic_color, null);
            } else {
                color = activity.getContext().getResources().getColor(R.color.topic_color);
            }

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            spannableString.setSpan(colorSpan, 0, topicName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod lets the ClickableSpan receive taps, and it stays set on the view
            // after this bind.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Base for holders with a reply header. container is the ref_head view, replyImage and
     * replyName its picture and sender, and expandableText the quoted text. The bubble appliers
     * read container's visibility.
     */
    class ArticleBaseHolder extends MessageViewHolder {
        protected View container;
        protected ImageView replyImage;
        protected TextView replyName;
        protected ExpandableTextView expandableText;

        public ArticleBaseHolder(View itemView, int type) {
            super(itemView, type);
        }
}

    /**
     * Holder for view type 39, sent cards. Per createSentCardViewHolder, nameText is the receipt
     * text, bubbleIcon the failed icon, thumbnailOne the sending animation, thumbnailTwo the
     * security icon, playIcon the attention icon and thumbnailThree the card avatar.
     */
    class CardViewHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView thumbnailOne;
        private ImageView thumbnailTwo;
        private ImageView thumbnailThree;
        private ImageView avatarView;
        private TextView timeText;
        private View contentView;
        private TextView captionText;
        private TextView statusText;
        private TextView detailText;
        private ImageView playIcon;

        public CardViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    private boolean isGeneralizedSingle(String chatType) {
        // Decided by ChatMessage.isGeneralizedSingleMessage on the screen's chatType. The receipt
        // branches take it as the single-chat case.
        return ChatMessage.isGeneralizedSingleMessage(chatType);
    }

    /**
     * Binds a received card row (23): sender name, encryption and attention icons, card fields
     * through bindCardInfo, sender avatar and time. The card view then takes articleListener and
     * the long-press handler.
     */
    private void bindVideo(ChatMessage msg, ImageReceivedViewHolder holder) {
        User senderUser = getSenderUser(msg);
        if (senderUser != null && !msg.getFrom().equals(msg.getWith())) {
            String name = getDisplayName(senderUser, msg);
            holder.messageNickname.setText(name);
            holder.messageNickname.setVisibility(View.VISIBLE);
        } else {
            holder.messageNickname.setVisibility(View.GONE);
        }
        updateEncryptionAttention(msg, holder.securityImage, holder.attenMsgImage);
        bindCardInfo(msg, holder.cardType, holder.avatar, holder.captionText, holder.akeyId);
        // Avatars here are hidden on both NewUnStableChatActivity and ChatActivity screens.
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity || ChatActivity.class.isInstance(context));
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        // The card view is tagged before the listener choice, so both paths leave it carrying this
        // message.
        holder.cardView.setTag(msg);
        if (isSelectMode()) {
            holder.cardView.setOnLongClickListener(null);
            holder.cardView.setLongClickable(false);
            holder.cardView.setOnClickListener(null);
            holder.cardView.setOnTouchListener(null);
            holder.cardView.setClickable(false);
            holder.avatarView.setOnLongClickListener(null);
            holder.avatarView.setLongClickable(false);

        } else {
            if (messageContentLongClickListener != null) {
                holder.cardView.setOnLongClickListener(messageContentLongClickListener);
            }
            if (articleListener != null) {
                holder.cardView.setOnClickListener(articleListener);
                holder.cardView.setOnTouchListener(articleListener);
            }
            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    /**
     * Same sender-name, avatar and time rules as bindVideo. The content view uses
     * articleClickListener for clicks.
     */
    private void bindFile(ChatMessage msg, FileViewHolder holder) {
        User senderUser = getSenderUser(msg);
        if (senderUser != null && !msg.getFrom().equals(msg.getWith())) {
            String name = getDisplayName(senderUser, msg);
            holder.nameText.setText(name);
            holder.nameText.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setVisibility(View.GONE);
        }
        updateEncryptionAttention(msg, holder.bubbleIcon, holder.iconView);
        // Title, cover and abstract go to captionText, imageView and detailText.
        bindArticlesInfo(msg, holder.captionText, holder.imageView, holder.detailText);
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity || ChatActivity.class.isInstance(context));
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.contentView.setTag(msg);
        if (isSelectMode()) {
            holder.contentView.setOnLongClickListener(null);
            holder.contentView.setLongClickable(false);
            holder.contentView.setOnClickListener(null);
            holder.contentView.setOnTouchListener(null);
            holder.contentView.setClickable(false);
            holder.avatarView.setOnLongClickListener(null);
            holder.avatarView.setLongClickable(false);

        } else {
            if (messageContentLongClickListener != null) {
                holder.contentView.setOnLongClickListener(messageContentLongClickListener);
            }
            if (articleClickListener != null) {
                holder.contentView.setOnClickListener(articleClickListener);
                holder.contentView.setOnTouchListener(articleClickListener);
            }
            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }

    }

    /**
     * Same layout of steps as bindFile. Clicks on the content view go to voteClickListener, and
     * they are attached only when voteClickListener is non-null.
     */
    private void bindVoice(ChatMessage msg, ForwardHolder holder) {
        User senderUser = getSenderUser(msg);
        if (senderUser != null && !msg.getFrom().equals(msg.getWith())) {
            String name = getDisplayName(senderUser, msg);
            holder.nameText.setText(name);
            holder.nameText.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setVisibility(View.GONE);

        }
        updateEncryptionAttention(msg, holder.bubbleIcon, holder.iconView);
        // bindVoteInfo receives the subject view and the two option views.
        bindVoteInfo(msg, holder.captionText, holder.detailText, holder.extraView);
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity || ChatActivity.class.isInstance(context));
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.contentView.setTag(msg);
        if (isSelectMode()) {
            holder.contentView.setOnLongClickListener(null);
            holder.contentView.setLongClickable(false);
            holder.contentView.setOnClickListener(null);
            holder.contentView.setOnTouchListener(null);
            holder.contentView.setClickable(false);
            holder.avatarView.setOnLongClickListener(null);
            holder.avatarView.setLongClickable(false);

        } else {
            if (messageContentLongClickListener != null) {
                holder.contentView.setOnLongClickListener(messageContentLongClickListener);
            }
            if (voteClickListener != null) {
                holder.contentView.setOnClickListener(voteClickListener);
                holder.contentView.setOnTouchListener(voteClickListener);
            }
            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    /**
     * Binds a received review row (27) in the same order as bindFile. The content view clicks go
     * to cardClickListener, which setmReviewClickListener fills.
     */
    private void bindText(ChatMessage msg, ReceivedVideoViewHolder holder) {
        User senderUser = getSenderUser(msg);
        if (senderUser != null && !msg.getFrom().equals(msg.getWith())) {
            String name = getDisplayName(senderUser, msg);
            holder.nameText.setText(name);
            holder.nameText.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setVisibility(View.GONE);
        }
        updateEncryptionAttention(msg, holder.bubbleIcon, holder.attenMsgImage);
        // bindReviewInfo receives the subject view and two attachment-name views.
        bindReviewInfo(msg, holder.captionText, holder.abstractView, holder.durationView);

        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity
                || ChatActivity.class.isInstance(context));
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.contentView.setTag(msg);
        if (isSelectMode()) {
            holder.contentView.setOnLongClickListener(null);
            holder.contentView.setLongClickable(false);
            holder.contentView.setOnClickListener(null);
            holder.contentView.setOnTouchListener(null);
            holder.contentView.setClickable(false);
            holder.avatarView.setOnLongClickListener(null);
            holder.avatarView.setLongClickable(false);

        } else {
            if (messageContentLongClickListener != null) {
                holder.contentView.setOnLongClickListener(messageContentLongClickListener);
            }
            if (cardClickListener != null) {
                holder.contentView.setOnClickListener(cardClickListener);
                holder.contentView.setOnTouchListener(cardClickListener);
            }
            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    /**
     * Binds a received link row (25). The article view gets only a long-press; outside select mode
     * the URL text is enabled and made clickable.
     */
    private void bindImage(ChatMessage msg, ArticleViewHolder holder) {
        User senderUser = getSenderUser(msg);
        if (senderUser != null && !msg.getFrom().equals(msg.getWith())) {
            String name = getDisplayName(senderUser, msg);
            holder.nameText.setText(name);
            holder.nameText.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setVisibility(View.GONE);

        }
        updateEncryptionAttention(msg, holder.bubbleIcon, holder.attenMsgImage);
        // bindAttachment shows the link URL or content, the source label, the title, the
        // description and the thumbnail.
        bindAttachment(msg, holder.articleTitleView, holder.articleImage,
                holder.articleDescView, holder.articleUrlView, holder.articleFromView);
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity
                || ChatActivity.class.isInstance(context));
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.articleView.setTag(msg);
        if (isSelectMode()) {
            holder.articleView.setOnLongClickListener(null);
            holder.articleView.setLongClickable(false);
            holder.avatarView.setOnLongClickListener(null);
            holder.avatarView.setLongClickable(false);
        } else {
            //分享消息的url可以点击
            holder.articleUrlView.setEnabled(true);
            holder.articleUrlView.setClickable(true);
            if (messageContentLongClickListener != null) {
                holder.articleView.setOnLongClickListener(messageContentLongClickListener);
            }

            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }

    }

    /**
     * Binds a received web share row (29). The article view takes linkClickListener for clicks and
     * touches.
     */
    private void bindCard(ChatMessage msg, LeftShareWebViewHolder holder) {
        User senderUser = getSenderUser(msg);
        if (senderUser != null && !msg.getFrom().equals(msg.getWith())) {
            String name = getDisplayName(senderUser, msg);
            holder.nameText.setText(name);
            holder.nameText.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setVisibility(View.GONE);
        }
        holder.articleView.setTag(msg);
        updateEncryptionAttention(msg, holder.bubbleIcon, holder.attenMsgImage);
        // bindShareInfo puts the web logo into articleImage and the app icon into appLogoImage.
        bindShareInfo(msg, holder.captionText, holder.articleImage,
                holder.abstractView, holder.appNameView, holder.appLogoImage);
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity
                || ChatActivity.class.isInstance(context));
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        if (isSelectMode()) {
            holder.articleView.setOnLongClickListener(null);
            holder.articleView.setLongClickable(false);
            holder.articleView.setOnClickListener(null);
            holder.articleView.setOnTouchListener(null);
            holder.articleView.setClickable(false);
            holder.avatarView.setOnLongClickListener(null);
            holder.avatarView.setLongClickable(false);
        } else {
            if (messageContentLongClickListener != null) {
                holder.articleView.setOnLongClickListener(messageContentLongClickListener);
            }
            if (linkClickListener != null) {
                holder.articleView.setOnClickListener(linkClickListener);
                holder.articleView.setOnTouchListener(linkClickListener);
            }

            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }


    }


    /**
     * Binds a sent card row (39) through the crossed fields from createSentCardViewHolder: the
     * send status uses thumbnailOne, bubbleIcon and nameText, encryption uses thumbnailTwo,
     * attention uses playIcon, and bindCardInfo draws the card avatar into thumbnailThree.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindMultiImage(ChatMessage msg, CardViewHolder holder, User senderUser) {
        updateSendStatus(msg, holder.thumbnailOne, holder.bubbleIcon, holder.nameText, null);
        updateEncryptionAttention(msg, holder.thumbnailTwo, holder.playIcon);
        // The own avatar is hidden only on NewUnStableChatActivity.
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity);
        bindCardInfo(msg, holder.statusText, holder.thumbnailThree, holder.captionText, holder.detailText);
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.nameText.setTag(msg);
        holder.bubbleIcon.setTag(msg);
        holder.contentView.setTag(msg);
        // Select mode strips the failed icon, card body and receipt text handlers. This helper
        // leaves the checkbox to bindReplyViewFallback.
        if (isSelectMode()) {
            holder.bubbleIcon.setOnClickListener(null);
            holder.bubbleIcon.setOnTouchListener(null);
            holder.bubbleIcon.setClickable(false);
            holder.contentView.setOnLongClickListener(null);
            holder.contentView.setLongClickable(false);
            holder.contentView.setOnClickListener(null);
            holder.contentView.setOnTouchListener(null);
            holder.contentView.setClickable(false);
            holder.nameText.setOnClickListener(null);
            holder.nameText.setOnTouchListener(null);
            holder.nameText.setClickable(false);

        } else {
            // bubbleIcon gets sentFailedClickListener while nameText gets receiptClickListener, and
            // each is attached only when it is non-null.
            if (sentFailedClickListener != null) {
                holder.bubbleIcon.setOnClickListener(sentFailedClickListener);
                holder.bubbleIcon.setOnTouchListener(sentFailedClickListener);
            }
            if (messageContentLongClickListener != null) {
                holder.contentView.setOnLongClickListener(messageContentLongClickListener);
            }
            if (articleListener != null) {
                holder.contentView.setOnClickListener(articleListener);
                holder.contentView.setOnTouchListener(articleListener);
            }

            if (receiptClickListener != null) {
                holder.nameText.setOnClickListener(receiptClickListener);
                holder.nameText.setOnTouchListener(receiptClickListener);
            }

        }


    }


    /**
     * Holder for view type 6, a channel or bot single article. avatarView is the title text,
     * avatarImage the cover and subtitle the abstract, while background is the whole item view,
     * the same view as rootView.
     */
    class ArticleGroupHolder extends MessageViewHolder {
        TextView avatarView;
        ImageView avatarImage;
        TextView detailText;
        TextView subtitle;
        View background;

        public ArticleGroupHolder(View view, int viewType) {
            super(view, viewType);
        }
}

    /**
     * Holder for view type 7, multi-article messages drawn by an ArticleMultiView.
     */
    class ArticleMultiHolder extends MessageViewHolder {
        ArticleMultiView articleView;

        private ArticleMultiHolder(View view, int viewType) {
            super(view, viewType);
        }
}

    /**
     * Holder for view type 45, sent web shares. Per createSingleArticleHolder, urlText shows the
     * app name, logoImage the app icon and appIcon the attention icon.
     */
    class ArticleCardViewHolder extends ArticleBaseHolder {
        private ImageView avatar;
        private ImageView bubbleIcon;
        private View rowView;
        private TextView timeText;


        private TextView titleText;
        private TextView descText;
        private TextView urlText;
        private ImageView thumbImage;

        private TextView messageText;

        private ImageView logoImage;
        private ImageView appIcon;
        private ImageView cardIcon;
        private ImageView linkIcon;
        public ArticleCardViewHolder(View view, int viewType) {
            super(view, viewType);
        }
}


    /**
     * Holder for view type 44, sent single articles. footerView is the title, detailView the
     * cover, iconView the time, attentionImage the security icon and logoImage the attention icon.
     */
    class SentSingleArticleViewHolder extends ArticleBaseHolder {
        private ImageView avatar;
        private ImageView bubbleIcon;
        private View background;

        private TextView footerView;
        private TextView descText;
        private TextView iconView;


        private ImageView detailView;

        private ImageView logoImage;

        private ImageView cardIcon;
        private ImageView attentionImage;

        private TextView messageText;

        public SentSingleArticleViewHolder(View view, int viewType) {
            super(view, viewType);
        }

    }


    /**
     * Holder for view type 42, sent votes. linkIcon is the security icon and voteIcon the
     * attention icon.
     */
    class VoteViewHolder extends ArticleBaseHolder {
        private ImageView avatar;
        private ImageView bubbleIcon;
        private View rowView;
        private TextView timeText;


        private TextView titleText;
        private TextView descText;


        private TextView voteText;
        private ImageView voteIcon;

        private TextView messageText;

        private ImageView cardIcon;
        private ImageView linkIcon;

        public VoteViewHolder(View view, int viewType) {
            super(view, viewType);

        }
}
    /**
     * Holder for view type 43, sent reviews. thumbImage is the attention icon, and urlText shows
     * the second attachment name.
     */
    class ReviewViewHolder extends ArticleBaseHolder {
        private ImageView avatar;
        private ImageView bubbleIcon;
        private View rowView;
        private TextView timeText;


        private TextView titleText;
        private TextView descText;


        private TextView urlText;
        private ImageView thumbImage;

        private TextView messageText;

        private ImageView cardIcon;
        private ImageView linkIcon;

        public ReviewViewHolder(View view, int viewType) {
            super(view, viewType);

        }
}

    /**
     * Holder for view type 41, sent links. Through createArticleHolder, titleText sits on
     * article_url, urlText on article_title, descText on article_from and domainText on
     * article_desc.
     */
    class ArticleHolder extends ArticleBaseHolder {
        private ImageView avatar;
        private ImageView bubbleIcon;
        private View rowView;
        private TextView timeText;


        private TextView titleText;
        private TextView descText;
        private TextView urlText;
        private TextView domainText;
        private ImageView thumbImage;

        private TextView messageText;

        private ImageView cardIcon;
        private ImageView linkIcon;
        private ImageView shareIcon;

        public ArticleHolder(View view, int viewType) {
            super(view, viewType);

        }
}

    /**
     * Binds a sent single-article row (44): send status, encryption and attention, the own avatar,
     * the first article's title, cover and abstract, and the time. Handlers go on the failed icon,
     * the card body and the receipt text.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCardHolder(final ChatMessage message, final SentSingleArticleViewHolder holder, User user) {
        updateSendStatus(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.attentionImage,holder.logoImage);


        // Own avatars are hidden only on NewUnStableChatActivity.
        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));

        // footerView, detailView and descText receive the title, the cover and the description.
        bindArticlesInfo(message, holder.footerView,holder.detailView,holder.descText);

        // iconView is the time text in this holder.
        holder.iconView.setText(TimeUtils.getHM(Long.parseLong(message.getTimestamp())));

        holder.messageText.setTag(message);
        holder.bubbleIcon.setTag(message);
        holder.background.setTag(message);

        // Select mode strips the failed icon, body and receipt handlers. The checkbox comes from
        // bindReplyViewFallback, which case 44 calls next.
        if(isSelectMode())
        {
            holder.bubbleIcon.setOnClickListener(null);
            holder.bubbleIcon.setOnTouchListener(null);
            holder.bubbleIcon.setClickable(false);



            holder.background.setOnLongClickListener(null);
            holder.background.setLongClickable(false);
            holder.background.setOnClickListener(null);
            holder.background.setOnTouchListener(null);
            holder.background.setClickable(false);



            holder.messageText.setOnClickListener(null);
            holder.messageText.setOnTouchListener(null);
            holder.messageText.setClickable(false);

        }
        else {
            if(sentFailedClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(sentFailedClickListener);
                holder.bubbleIcon.setOnTouchListener(sentFailedClickListener);
            }
            if(messageContentLongClickListener!=null) {
                holder.background.setOnLongClickListener(messageContentLongClickListener);
            }

            // A card row's tap goes to articleClickListener. The vote, review and article-card
            // rows each use a different row listener.
            if(articleClickListener!=null) {
                holder.background.setOnClickListener(articleClickListener);
                holder.background.setOnTouchListener(articleClickListener);
            }

            if(receiptClickListener!=null) {
                holder.messageText.setOnClickListener(receiptClickListener);
                holder.messageText.setOnTouchListener(receiptClickListener);
            }
        }

    }

    /**
     * Rebinds a vote row. It follows the same select-mode rule as the card row, but the row tap
     * goes to voteClickListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindVoteHolder(final ChatMessage message, VoteViewHolder holder, User user) {

        updateSendStatus(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.linkIcon,holder.voteIcon);



        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));

        // titleText, descText and voteText receive the subject and the first two options.
        bindVoteInfo(message, holder.titleText,holder.descText,holder.voteText);

        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(message.getTimestamp())));

        holder.messageText.setTag(message);
        holder.bubbleIcon.setTag(message);
        holder.rowView.setTag(message);

        if(isSelectMode())
        {
            holder.bubbleIcon.setOnClickListener(null);
            holder.bubbleIcon.setOnTouchListener(null);
            holder.bubbleIcon.setClickable(false);



            holder.rowView.setOnLongClickListener(null);
            holder.rowView.setLongClickable(false);
            holder.rowView.setOnClickListener(null);
            holder.rowView.setOnTouchListener(null);
            holder.rowView.setClickable(false);



            holder.messageText.setOnClickListener(null);
            holder.messageText.setOnTouchListener(null);
            holder.messageText.setClickable(false);

        }
        else {
            if(sentFailedClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(sentFailedClickListener);
                holder.bubbleIcon.setOnTouchListener(sentFailedClickListener);
            }
            if(messageContentLongClickListener!=null) {
                holder.rowView.setOnLongClickListener(messageContentLongClickListener);
            }

            if(voteClickListener!=null) {
                holder.rowView.setOnClickListener(voteClickListener);
                holder.rowView.setOnTouchListener(voteClickListener);
            }

            if(receiptClickListener!=null) {
                holder.messageText.setOnClickListener(receiptClickListener);
                holder.messageText.setOnTouchListener(receiptClickListener);
            }
        }

    }




    /**
     * Binds a sent review row (43). The row tap goes to cardClickListener, which
     * setmReviewClickListener fills.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindReviewHolder(ChatMessage message, ReviewViewHolder holder, User user) {
        updateSendStatus(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        // linkIcon is the security icon and thumbImage the attention icon.
        updateEncryptionAttention(message,holder.linkIcon,holder.thumbImage);
        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));

        // titleText, descText and urlText receive the subject and up to two attachment names.
        bindReviewInfo(message, holder.titleText,holder.descText,holder.urlText);

        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(message.getTimestamp())));

        holder.messageText.setTag(message);
        holder.bubbleIcon.setTag(message);
        holder.rowView.setTag(message);

        if(isSelectMode())
        {
            holder.bubbleIcon.setOnClickListener(null);
            holder.bubbleIcon.setOnTouchListener(null);
            holder.bubbleIcon.setClickable(false);



            holder.rowView.setOnLongClickListener(null);
            holder.rowView.setLongClickable(false);
            holder.rowView.setOnClickListener(null);
            holder.rowView.setOnTouchListener(null);
            holder.rowView.setClickable(false);



            holder.messageText.setOnClickListener(null);
            holder.messageText.setOnTouchListener(null);
            holder.messageText.setClickable(false);

        }
        else {
            if(sentFailedClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(sentFailedClickListener);
                holder.bubbleIcon.setOnTouchListener(sentFailedClickListener);
            }
            if(messageContentLongClickListener!=null) {
                holder.rowView.setOnLongClickListener(messageContentLongClickListener);
            }

            if(cardClickListener!=null) {
                holder.rowView.setOnClickListener(cardClickListener);
                holder.rowView.setOnTouchListener(cardClickListener);
            }

            if(receiptClickListener!=null) {
                holder.messageText.setOnClickListener(receiptClickListener);
                holder.messageText.setOnTouchListener(receiptClickListener);
            }
        }

    }



    /**
     * Binds a sent link row (41). Only the receipt text and the row's long-press are wired here,
     * and bindAttachment handles the link text's own click state.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindLinkHolder(final ChatMessage message, ArticleHolder holder, User user) {

        updateSendStatus(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.linkIcon,holder.shareIcon);
        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));


        // Through the crossed ids, the title lands in the article_url view, the link in
        // article_title, the description in article_from and the source label in article_desc.
        bindAttachment(message, holder.titleText,holder.thumbImage,holder.descText,holder.urlText,holder.domainText);

        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(message.getTimestamp())));

        holder.messageText.setTag(message);
        holder.bubbleIcon.setTag(message);
        holder.rowView.setTag(message);

        if(isSelectMode())
        {


            holder.messageText.setOnClickListener(null);
            holder.messageText.setOnTouchListener(null);
            holder.messageText.setClickable(false);
            holder.rowView.setOnLongClickListener(null);
            holder.rowView.setLongClickable(false);

        }
        else {
            if(receiptClickListener!=null) {
                holder.messageText.setOnClickListener(receiptClickListener);
                holder.messageText.setOnTouchListener(receiptClickListener);
            }
            if(messageContentLongClickListener!=null) {
                holder.rowView.setOnLongClickListener(messageContentLongClickListener);
            }
        }
    }


    /**
     * Binds a sent web share row (45). The row tap goes to linkClickListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindArticleCardHolder(final ChatMessage message, final ArticleCardViewHolder holder, User user) {
        updateSendStatus(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.linkIcon,holder.appIcon);
        loadAvatar(holder.avatar,user,NewUnStableChatActivity.class.isInstance(context));


        // titleText, thumbImage, descText, urlText and logoImage receive the title, the web logo,
        // the description, the app name and the app icon.
        bindShareInfo(message,holder.titleText,holder.thumbImage,holder.descText,holder.urlText,holder.logoImage);

        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(message.getTimestamp())));

        holder.messageText.setTag(message);
        holder.bubbleIcon.setTag(message);
        holder.rowView.setTag(message);

        if(isSelectMode())
        {
            holder.bubbleIcon.setOnClickListener(null);
            holder.bubbleIcon.setOnTouchListener(null);
            holder.bubbleIcon.setClickable(false);



            holder.rowView.setOnLongClickListener(null);
            holder.rowView.setLongClickable(false);
            holder.rowView.setOnClickListener(null);
            holder.rowView.setOnTouchListener(null);
            holder.rowView.setClickable(false);



            holder.messageText.setOnClickListener(null);
            holder.messageText.setOnTouchListener(null);
            holder.messageText.setClickable(false);

        }
        else {
            if(sentFailedClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(sentFailedClickListener);
                holder.bubbleIcon.setOnTouchListener(sentFailedClickListener);
            }
            if(messageContentLongClickListener!=null) {
                holder.rowView.setOnLongClickListener(messageContentLongClickListener);
            }

            if(linkClickListener!=null) {
                holder.rowView.setOnClickListener(linkClickListener);
                holder.rowView.setOnTouchListener(linkClickListener);
            }

            if(receiptClickListener!=null) {
                holder.messageText.setOnClickListener(receiptClickListener);
                holder.messageText.setOnTouchListener(receiptClickListener);
            }
        }


    }


    /**
     * Binds a channel or bot single article (6). background and rootView are the same view, so the
     * last setOnClickListener wins: select mode ends on selectClickListener and normal mode on
     * articleClickListener. Swapping the order of those calls would flip the result.
     */
    private void bindContactHolder(final ChatMessage message, ArticleGroupHolder holder) {
        // The title text, cover and subtitle receive the first article's title, cover and
        // description.
        bindArticlesInfo(message, holder.avatarView,holder.avatarImage,holder.subtitle);
        holder.background.setTag(message);
        if(isSelectMode())
        {
            updateSelectIcon(holder,isSelected(message));

            holder.background.setOnLongClickListener(null);
            holder.background.setLongClickable(false);
            holder.background.setOnClickListener(null);
            holder.background.setClickable(false);
            holder.rootView.setOnClickListener(selectClickListener);
            holder.rootView.setTag(message);
            holder.selectIcon.setVisibility(View.VISIBLE);
        }
        else {

            holder.selectIcon.setVisibility(View.GONE);
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);

            if(messageContentLongClickListener!=null) {
                holder.background.setOnLongClickListener(messageContentLongClickListener);
            }

            if(articleClickListener!=null) {
                holder.background.setOnClickListener(articleClickListener);
            }
        }
    }

    private void bindMultiArticleHolder(final ChatMessage message, ArticleMultiHolder holder) {
        // The article view rebuilds its entries from the message on every bind.
        holder.articleView.inflateArticles(message);
        if(isSelectMode())
        {

            holder.articleView.setOnLongClickListener(null);
            holder.articleView.setLongClickable(false);


            updateSelectIcon(holder,isSelected(message));
            holder.rootView.setTag(message);
            // clearListener in select mode and setListener outside it switch the article view's
            // per-article handlers off and on.
            holder.articleView.clearListener();
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.rootView.setOnClickListener(selectClickListener);
        }
        else {
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
            holder.selectIcon.setVisibility(View.GONE);
            if(messageContentLongClickListener!=null) {
                holder.articleView.setOnLongClickListener(messageContentLongClickListener);
            }
            holder.articleView.setListener();
        }
    }


    /**
     * Fills a card from message.getCardInfo(). The nickname is set when non-empty, cardIcon gets
     * the type label, and iconView gets the card's id or a not-set text. An unknown type leaves
     * the label and id untouched, and a null card info still reaches bindCardAvatar.
     */
    private void bindCardInfo(ChatMessage message, TextView cardIcon, ImageView bubbleIcon, TextView messageText, TextView iconView) {
        IMMessage.CardInfo cardInfo = message.getCardInfo();

        if (cardInfo != null) {
            String cardType = cardInfo.type;

            if (!StringUtils2.isEmptyString(cardInfo.nickname)) {
                messageText.setText(cardInfo.nickname);
            }

            if ("single".equals(cardType)) {
                cardIcon.setText(context.getString(R.string.user_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    iconView.setText(context.getString(R.string.not_set_akey_id));
                }
            } else if ("group".equals(cardType)){
                cardIcon.setText(context.getString(R.string.group_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    iconView.setText(context.getString(R.string.not_set_akey_id));
                }
            } else if ("channel".equals(cardType)){
                cardIcon.setText(context.getString(R.string.channel_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    // A channel card without an id shows not_set_channel_id, while the other types
                    // show not_set_akey_id.
                    iconView.setText(context.getString(R.string.not_set_channel_id));
                }
            } else if ("bot".equals(cardType)){
                cardIcon.setText(context.getString(R.string.bot_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    iconView.setText(context.getString(R.string.not_set_akey_id));
                }
            }
        }

        bindCardAvatar(cardInfo, bubbleIcon);
    }

    /**
     * Shows only the first article of the message's list: title, cover through displayImage, and
     * description, with empty strings when those are missing. A null or empty list logs and leaves
     * the views as they were.
     */
    private void bindArticlesInfo(ChatMessage message, TextView titleText, ImageView coverImage, TextView descText) {
        ArrayList<IMMessage.ArticleMsgInfo> articles = message.getArticlesInfo();

        if (articles == null || articles.size() < 1) {
            AppLogger.w("MessageListAdapter","illegal article msg");
            return;
        }

        IMMessage.ArticleMsgInfo mainArticl = articles.get(0);
        if(mainArticl!=null) {
            String title = mainArticl.title;
            if (!StringUtils2.isEmptyString(title)) {
                titleText.setText(title);
                Paint textPaint = titleText.getPaint();
                Rect bounds = new Rect();
                ViewGroup.LayoutParams layoutParams = titleText.getLayoutParams();
                textPaint.getTextBounds(title, 0, title.length(), bounds);
            } else {
                titleText.setText("");
            }


            String coverImageUrl = mainArticl.coverUrl;
            AkeyChatUtils.displayImage(coverImageUrl, coverImage);


            String description = mainArticl.description;
            if (!StringUtils2.isEmptyString(description)) {
                descText.setText(description);
                Paint textPaint = descText.getPaint();
                Rect bounds = new Rect();
                ViewGroup.LayoutParams layoutParams = descText.getLayoutParams();
                textPaint.getTextBounds(description, 0, description.length(), bounds);
            } else {
                descText.setText("");
            }
        }
    }

    /**
     * Shows the vote subject and up to two options, then hides options as the subject wraps over
     * more lines.
     */
    private void bindVoteInfo(ChatMessage message, TextView subjectText, TextView firstOptionText, TextView secondOptionText) {
        Akeychat.MucVoteMessageInfo info =message.getmVoteInfo();
        if (info != null) {
            // With one option only the first view gets new text, and the second keeps what it had.
            int optionCount=info.getOptionListCount();
            if (optionCount>0)
            {
                firstOptionText.setText(info.getOptionList(0));
            }
            if (optionCount>1)
            {
                secondOptionText.setText(info.getOptionList(1));
            }

            subjectText.setText(info.getSubject());
            float width= subjectText.getPaint().measureText(info.getSubject());
            // number of lines the subject takes in the bubble body; fewer lines leave room for the options
            int subLines=(int)Math.ceil((width+0.5f)/(("recv_message".equals(message.getDir()))?(context.getResources().getDimension(R.dimen.recv_review_vote_body_width)-DensityUtils.dip2px(90.0f)):(context.getResources().getDimension(R.dimen.send_review_vote_body_width)-DensityUtils.dip2px(90.0f))));

            // Worked example: the available width is the body width dimension for the message
            // direction minus 90 dp. With 400 px available and a subject measuring 700 px,
            // ceil(700.5 / 400) = 2, so only the first option stays visible; at 900 px the result
            // is 3 and both hide.
            if(subLines<=1)
            {firstOptionText.setVisibility(View.VISIBLE);
                secondOptionText.setVisibility(View.VISIBLE);}
            else if (subLines<=2){
                firstOptionText.setVisibility(View.VISIBLE);
                secondOptionText.setVisibility(View.GONE);
            }
            else{ firstOptionText.setVisibility(View.GONE);
                secondOptionText.setVisibility(View.GONE);}

        }
    }

    /**
     * Same wrapping rule as bindVoteInfo, applied to the review subject and the first two
     * attachment names.
     */
    private void bindReviewInfo(ChatMessage message, TextView subjectText, TextView firstAttachmentText, TextView secondAttachmentText) {
        Akeychat.MucReviewMessageInfo info =message.getmReviewInfo();
        if (info != null) {

            subjectText.setText(info.getSubject());
            float width= subjectText.getPaint().measureText(info.getSubject());
            int subLines=(int)Math.ceil((width+0.5f)/(("recv_message".equals(message.getDir()))?(context.getResources().getDimension(R.dimen.recv_review_vote_body_width)-DensityUtils.dip2px(90.0f)):(context.getResources().getDimension(R.dimen.send_review_vote_body_width)-DensityUtils.dip2px(90.0f))));
            int count=info.getAttachmentListCount();

            if(count>0)
            {
                int i=0;
                // The loop fills at most two views and breaks at the third attachment.
                for (Akeychat.AttachmentInfo attachmentInfo : info.getAttachmentListList()) {
                    if(i<2)
                    {
                        if(i==0)
                            firstAttachmentText.setText(attachmentInfo.getAttachmentName());
                        else
                        {
                            secondAttachmentText.setText(attachmentInfo.getAttachmentName());
                        }
                        i++;
                    }
                    else
                        break;
                }

            }

            if(subLines<=1)
            {firstAttachmentText.setVisibility(View.VISIBLE);
                secondAttachmentText.setVisibility(View.VISIBLE);}
            else if (subLines<=2){
                firstAttachmentText.setVisibility(View.VISIBLE);
                secondAttachmentText.setVisibility(View.GONE);
            }
            else{ firstAttachmentText.setVisibility(View.GONE);
                secondAttachmentText.setVisibility(View.GONE);}

        }
    }
    /**
     * Fills a link message from its attachment: the URL and its source label, or the message
     * content when the URL is empty, then the title, description and thumbnail. A null attachment
     * changes nothing.
     */
    private void bindAttachment(ChatMessage message, TextView titleText, ImageView thumbImage, TextView desc ,TextView linkText,TextView domainText) {
        Attachment attachment = message.getAttachment();
        if (attachment != null) {

            String articleUrl = attachment.getArticleContentUrl();
            if (!StringUtils2.isEmptyString(articleUrl)) {
                linkText.setText(articleUrl);
                domainText.setText(getSourceLabel(articleUrl));
            } else {
                linkText.setText(message.getContent());
            }

            // Links are made active only outside select mode. In select mode the link text is
            // disabled and loses its handlers.
            if(!isSelectMode()) {
                Linkify.addLinks(linkText, Linkify.WEB_URLS);
                linkText.setClickable(true);
                linkText.setLongClickable(true);
                linkText.setEnabled(true);
            }
            else
            {
                linkText.setOnClickListener(null);
                linkText.setClickable(false);
                linkText.setOnLongClickListener(null);
                linkText.setLongClickable(false);
                linkText.setEnabled(false);
            }

            String articleTitle = attachment.getArticleTitle();
            if (!StringUtils2.isEmptyString(articleTitle)) {
                titleText.setText(articleTitle);
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }

            String articleDesc = attachment.getArticleDescription();
            // An empty description sets no text, so the view keeps what it last showed.
            if (!StringUtils2.isEmptyString(articleDesc)){
                desc.setText(attachment.getArticleDescription());
            }

            String thumImg = attachment.getArticleTitleImg();
            if (!StringUtils2.isEmptyString(thumImg)) {
                // The thumbnail loads through Glide with the application context and caches the
                // fetched data on disk. The image_loading colour shows while loading and on error.
                thumbImage.setVisibility(View.VISIBLE);
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
                requestOptions.error(R.color.image_loading);
                requestOptions.placeholder(R.color.image_loading);
                Glide.with(AppContext.get()).load(attachment.getArticleTitleImg()).apply(requestOptions).into(thumbImage);
            } else {
                thumbImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the view with the title, description and app name, then shows the small app icon in
     * appIconImage and the web logo in webLogoImage. A null share info changes nothing.
     */
    private void bindShareInfo(ChatMessage message, TextView subjectText, ImageView webLogoImage, TextView descriptionText, TextView appNameText, ImageView appIconImage) {
        // Fills the title, description and app name, then loads the small app icon and the web
        // logo through displayImage. A null share info changes nothing.
        Akeychat.AKWebShare shareInfo = message.getShareInfo();
        if (shareInfo != null) {

            subjectText.setText(shareInfo.getTitle());
            descriptionText.setText(shareInfo.getDescription());
            appNameText.setText(shareInfo.getAppName());
            AkeyChatUtils.displayImage(shareInfo.getAppSmallIcon(), appIconImage);
            AkeyChatUtils.displayImage(shareInfo.getWebLogoUrl(), webLogoImage);
        }
    }

    // label of the site a shared link comes from
    private String getSourceLabel(String url) {
        // Checks three fixed substrings in order and returns the label of the first match. A URL
        // containing the second substring but not the first gives the second label, and no match
        // gives the empty string.
        if (url.contains("sina")) {
            return context.getString(R.string.xinlang);
        }
        if (url.contains("weixin")) {
            return context.getString(R.string.weixin);
        }
        if (url.contains("github.com")) {
            return context.getString(R.string.github);
        }
        return StringUtils.getEmptyString();
    }


    /**
     * With an empty avatarUrl a default drawable is chosen by card type: single picks female or
     * male by the user's gender and returns, and channel and bot return. group has no return, so
     * displayAvatar still runs with the empty URL. A non-empty URL always goes to displayAvatar.
     */
    private void bindCardAvatar(final IMMessage.CardInfo cardInfo, ImageView avatarView) {
        if (avatarView != null && cardInfo != null) {
            // check if the cardinfo has avatar
            // if not, use default avatar
            if (StringUtils2.isEmptyString(cardInfo.avatarUrl)) {
                if ("single".equals(cardInfo.type)) {
                    User userInfo = UserManager.getInstance().getUserInfoByName(cardInfo.name, true, false);
                    if (userInfo != null && "Female".equals(userInfo.getGender())) {
                        avatarView.setImageResource(R.drawable.ic_default_female);
                    } else {
                        avatarView.setImageResource(R.drawable.ic_default_male);
                    }
                    return;
                } else if ("group".equals(cardInfo.type)) {
                    avatarView.setImageResource(R.drawable.ic_default_group);
                }else if ("channel".equals(cardInfo.type)) {
                    avatarView.setImageResource(R.drawable.ic_default_channel);
                    return;
                }else if ("bot".equals(cardInfo.type)) {
                    avatarView.setImageResource(R.drawable.ic_default_bot);
                    return;
                }
            }
            AvatarImageManager.getInstance().displayAvatar(cardInfo.type, cardInfo.avatarUrl, avatarView, cardInfo.name);
        } else {
            AppLogger.w("MessageListAdapter","some var is null set card avatar failed,card:" + cardInfo);
        }
    }


    private static final String TAG = "MessageListAdapter";
    /** The types that a bind marks read (SessionManager.cleanUnreadMsgOnRemoteAndLocalByWith marks only these read too). */
    public static final List<String> READ_ON_BIND = java.util.Arrays.asList("text", "image", "card", "muc_vote", "articles", "webpage", "muc_review", "screenshot", "tips");


    /**
     * Maps an item to its view type. Time is 1, screenshot 4, tips 5 and history hint 38, and
     * channel or bot articles are 7 for multi-article and 6 otherwise. Everything else splits by
     * direction, with burn-after-read first (37 sent, 21 received) and then by type.
     */
    private int resolveViewType(ProgressValue pv) {
        String type = pv.getType();
        if ("time".equals(type)) {
            //  time tips
            return 1;
        } else if ("screenshot".equals(type)) {
            return 4;
        } else if ("tips".equals(type)) {
            return 5;
        } else if ("history_msg_hint".equals(type)) {
            return 38;
        } else if ("articles".equals(type) && ("channel".equals(((ChatMessage) pv.getValue()).getChatType())
                || "bot".equals(((ChatMessage) pv.getValue()).getChatType()))) {
            ChatMessage chatMessage = (ChatMessage) pv.getValue();
            if (chatMessage.isMultipleArticleMsg()) {
                return 7;
            } else {
                return 6;
            }
        }
        ChatMessage m = ((ChatMessage) pv.getValue());
        int viewType;
        // Any direction other than send_message is handled as received.
        if ("send_message".equals(m.getDir())) {
            if ("burn_after_read".equals(m.getDestroy())) {
                return 37;
            }
            if ("text".equals(type)) {
                ChatMessage chatMessage = (ChatMessage) pv.getValue();
                // A sent text that is a web address becomes a link row (41) once it carries an
                // article attachment. With no attachment, parseArticleMsg runs from inside
                // getItemViewType and this call still returns 32.
                if (StringUtils2.ifWebAddress(chatMessage.getContent())) {
                    if (chatMessage.getAttachment() != null && ChatMessage.isArticle(chatMessage.getAttachment())) {

                        return 41;
                    } else if (chatMessage.getAttachment() == null) {
                        MessageManager.getInstance().parseArticleMsg(chatMessage);
                    }
                }
                viewType = 32;
            } else if ("image".equals(type)) {
                viewType = 33;
            } else if ("audio".equals(type)) {
                viewType = 34;
            } else if ("video".equals(type)) {
                viewType = 35;
            } else if ("file".equals(type)) {
                viewType = 36;
            } else if ("card".equals(type)) {
                viewType = 39;
            } else if ("muc_vote".equals(type)) {
                viewType = 42;
            } else if ("call".equals(type) || "sip_call".equals(type) || "voip_call".equals(type)) {
                viewType = 40;
            } else if ("muc_review".equals(type)) {
                viewType = 43;
            } else if ("articles".equals(type)) {
                viewType = 44;
            } else if ("webpage".equals(type)) {
                viewType = 45;
            } else {
                // Unknown sent types yield 47, and the received side yields 31.
                viewType = 47;
            }
        } else {
            if ("burn_after_read".equals(m.getDestroy())) {
                return 21;
            }
            if ("text".equals(type)) {
                ChatMessage chatMessage = (ChatMessage) pv.getValue();
                // Received text follows the same rule with 25 for links and 16 otherwise.
                if (StringUtils2.ifWebAddress(chatMessage.getContent())) {
                    if (chatMessage.getAttachment() != null && ChatMessage.isArticle(chatMessage.getAttachment())) {

                        return 25;
                    } else if (chatMessage.getAttachment() == null) {
                        MessageManager.getInstance().parseArticleMsg(chatMessage);
                        viewType = 16;
                    } else {
                        viewType = 16;
                    }
                } else {
                    viewType = 16;
                }
            } else if ("image".equals(type)) {
                viewType = 17;
            } else if ("audio".equals(type)) {
                viewType = 18;
            } else if ("video".equals(type)) {
                viewType = 19;
            } else if ("file".equals(type)) {
                viewType = 20;
            } else if ("card".equals(type)) {
                viewType = 23;
            } else if ("muc_vote".equals(type)) {
                viewType = 26;
            } else if ("call".equals(type) || "sip_call".equals(type) || "voip_call".equals(type)) {
                viewType = 24;
            } else if ("muc_review".equals(type)) {
                viewType = 27;
            } else if ("articles".equals(type)) {
                viewType = 28;
            } else if ("webpage".equals(type)) {
                viewType = 29;
            } else {
                viewType = 31;
            }
        }
        return viewType;
    }

    /**
     * Holder for view type 34, sent audio. nameText is the receipt text, iconView the sending
     * animation, and audioView holds the right-hand play animation.
     */
    class NoticeHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private TextView audioView;
        private ImageView sentFailedImage;
        private ImageView iconView;
        private ImageView securityImage;
        private TextView detailView;
        private RelativeLayout audioLayout;
        private ImageView attenMsgImage;

        private NoticeHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Holder for view type 36, sent files. fileName is the clickable file area, not a text, and
     * percentText is the receipt text.
     */
    class FileSendHolder extends MessageListAdapter.LinkBaseHolder {
        private ImageView attenMsgImage;
        private ImageView avatarView;
        private ImageView fileIcon;
        private View fileName;
        private TextView timeText;
        private TextView fileNameText;
        private TextView fileSizeText;
        private ImageView sendingImage;
        private ImageView retryIcon;
        private ImageView securityImage;
        private TextView percentText;

        private FileSendHolder(View view, int viewType) {
            super(view, viewType);
        }
}


    /**
     * Holder for view type 35, sent videos. uploadStatusView shows the upload percent.
     */
    class RightVideoViewHolder extends ArticleBaseHolder {
        private ImageView attenMsgImage;

        private View bubbleBackground;
        private ImageView avatarView;
        private TextView receiptsView;
        private ImageView videoImage;

        private ImageView sendingProgressImage;

        private TextView timeText;

        private ImageView sentFailedImage;
        private TextView uploadStatusView;
        private ImageView securityImage;

        private RightVideoViewHolder(View rootView, int viewType) {
            super(rootView, viewType);
        }
}

    /**
     * Holder for view type 33, sent images. percentText shows the upload percent.
     */
    class CallHolder extends MessageListAdapter.ArticleBaseHolder {
        private View bubbleBackground;
        private ImageView avatarView;
        private TextView receiptsView;
        private ImageView imageView;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private ImageView securityImage;
        private TextView timeText;
        private TextView percentText;
        private ImageView attenMsgImage;

        private CallHolder(View view, int viewType) {
            super(view, viewType);
        }
}

    /**
     * Shared send-status and receipt display for sent rows 39, 41, 42, 43, 44 and 45, following
     * the same steps as cases 32 to 36. A null message hides both status icons and logs.
     */
    private void updateSendStatus(ChatMessage msg, ImageView sendingImage, ImageView failImg, TextView
            tipText, ImageView privacyImg) {
        if (msg == null) {
            sendingImage.setVisibility(View.GONE);
            failImg.setVisibility(View.GONE);
            AppLogger.w(TAG,"msg is null some err happed,pls fix-br-inflate-m-v-c");
            return;
        }

        // A new message may have no status yet. The sending image's drawable must be an
        // AnimationDrawable in all three branches.
        if ("error".equals(msg.getStatus())) {
            ((AnimationDrawable) sendingImage.getDrawable()).stop();
            sendingImage.setVisibility(View.GONE);
            failImg.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
        } else if ("inprogress".equals(msg.getStatus())) {
            sendingImage.setVisibility(View.VISIBLE);
            failImg.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);

            AnimationDrawable a = (AnimationDrawable) sendingImage.getDrawable();
            if (!a.isRunning()) {
                a.start();
            }
        } else {
            ((AnimationDrawable) sendingImage.getDrawable()).stop();
            sendingImage.setVisibility(View.GONE);
            failImg.setVisibility(View.GONE);
            if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                tipText.setVisibility(View.VISIBLE);
                // on_destroy wins unless the read status is already remote_destory_status. For
                // example on_destroy with peer_read shows on_remote_destroy.
                if ("on_destroy".equals(msg.getStatus())
                        && !"remote_destory_status".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(R.string.on_remote_destroy));
                } else if ("peer_received".equals(msg.getReadStatus())) {
                    if (!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy())
                        tipText.setText(context.getString(R.string.recv_receipts));
                } else if ("peer_read".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(R.string.read_receipts));
                } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(R.string.destroy_receipts));
                } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(R.string.remote_destroy_status));
                } else {
                    tipText.setText(context.getString(R.string.sent_receipts));
                }
            } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                tipText.setVisibility(View.VISIBLE);
                if ("on_destroy".equals(msg.getStatus())) {
                    if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(R.string.someone_destroy));
                    } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(R.string.all_destroy));
                    } else {
                        tipText.setText(context.getString(R.string.all_undestroy));
                    }
                } else {
                    // In a group, "read" and "unread" both map to all_unread.
                    if ("read".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(R.string.all_unread));
                    } else if ("unread".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(R.string.all_unread));
                    } else if ("someone_read".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(R.string.someone_read));
                    } else if ("all_read".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(R.string.all_read));
                    } else {
                        tipText.setText(context.getString(R.string.someone_read));
                    }
                }
                // The group receipt text carries the message for receiptClickListener.
                tipText.setTag(msg);
            } else {
                tipText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows privacyImg for "encryption" security and attentionImage for "attention". Both are
     * hidden for a null message.
     */
    private void updateEncryptionAttention(ChatMessage msg, ImageView privacyImg, ImageView attentionImage) {
        if (msg == null) {
            privacyImg.setVisibility(View.GONE);
            attentionImage.setVisibility(View.GONE);
            AppLogger.w(TAG,"msg is null some err happed,pls fix-br-inflate-s-a");
            return;
        }

        if ("encryption".equals(msg.getSecurity())) {
            privacyImg.setVisibility(View.VISIBLE);
        } else {
            privacyImg.setVisibility(View.GONE);
        }
        if ("attention".equals(msg.getmAttention())) {
            attentionImage.setVisibility(View.VISIBLE);
        } else {
            attentionImage.setVisibility(View.GONE);
        }
    }


    /**
     * Resolves the sender from the part of from before the first "@", so "u1@host/res" gives "u1".
     * When both that name and with belong to the logged-in user, the private cloud user is
     * returned; otherwise getUserInfoByName looks the name up. from must be non-null.
     */
    protected User getSenderUser(ChatMessage msg) {
        if (msg == null) {
            AppLogger.w(TAG,"msg is null,return null:u");
            return null;
        }
        String from = msg.getFrom().split("@")[0];
        //private cloud
        if (UserManager.getInstance().isUserMebyJID(from)
                && UserManager.getInstance().isUserMebyJID(msg.getWith())) {
            return UserManager.getInstance().getPrivateCloud();
        }
        return UserManager.getInstance().getUserInfoByName(from, false, true);
    }

    /**
     * With hide true the avatar is only set to GONE. Otherwise it is drawn, tagged with the user
     * under USER_TAG_KEY, and given a click handler: none in select mode, leftAvatarClickListener
     * for other users, imageListener for the logged-in username. A null user returns first, and
     * exceptions are printed and swallowed.
     */
    protected void loadAvatar(ImageView avatarImageView, User user, boolean hide) {
        if (user == null) {
            AppLogger.w(TAG,"user is null some error happened");
            return;
        }
        try {
            if (hide) {
                avatarImageView.setVisibility(View.GONE);
            } else {
                AvatarImageManager.getInstance().displayUserAvatar(user, avatarImageView);
                avatarImageView.setTag(User.USER_TAG_KEY, user);
                if (isSelectMode()) {
                    avatarImageView.setOnLongClickListener(null);
                    avatarImageView.setOnClickListener(null);
                    avatarImageView.setLongClickable(false);
                    avatarImageView.setClickable(false);


                } else if (!AppConfigManager.getInstance().getUsername().equals(user.getName())
                        && leftAvatarClickListener != null) {
                    avatarImageView.setOnClickListener(leftAvatarClickListener);
                } else if (AppConfigManager.getInstance().getUsername().equals(user.getName())
                        && imageListener != null) {
                    if (isSelectMode()) {
                        avatarImageView.setOnClickListener(null);
                    } else {
                        avatarImageView.setOnClickListener(imageListener);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Every handler setter only stores a field that is read at bind time. A change reaches rows as
     * they are rebound, not rows already on screen.
     */
    public void setMessageContentLongClickListener(View.OnLongClickListener listener) {
        messageContentLongClickListener = listener;
    }

    public void setAvatarLongClickListener(View.OnLongClickListener listener) {
        avatarLongClickListener = listener;
    }

    /**
     * Stored as imageClickListener, which serves image thumbnails in rows 17 and 33.
     */
    public void setImageClickListener(MessageClickListener burnImageListener) {
        this.imageClickListener = burnImageListener;
    }

    public void setLeftAudioClickListener(MessageClickListener audioClickListener) {
        this.audioClickListener = audioClickListener;
    }

    public void setRightAudioClickListener(MessageClickListener rightAudioClickListener) {
        this.rightAudioClickListener = rightAudioClickListener;
    }

    /**
     * Stored as videoClickListener for video thumbnails in rows 19 and 35.
     */
    public void setVideoClickListener(MessageClickListener fileListener) {
        this.videoClickListener = fileListener;
    }

    public void setFileClickListener(MessageClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }

    public void setLeftBurnClickListener(MessageClickListener burnClickListener) {
        this.burnClickListener = burnClickListener;
    }

    /**
     * Stored as burnVideoClickListener, which sent burn rows (37) use.
     */
    public void setRightBurnClickListener(MessageClickListener burnVideoClickListener) {
        this.burnVideoClickListener = burnVideoClickListener;
    }

    public void setSentFailedClickListener(MessageClickListener sentFailedClickListener) {
        this.sentFailedClickListener = sentFailedClickListener;
    }

    public void setLeftAvatarClickListener(MessageClickListener avatarClickListener) {
        this.leftAvatarClickListener = avatarClickListener;
    }

    /**
     * Stored as imageListener, which loadAvatar gives to the logged-in user's avatar.
     */
    public void setRightAvatarClickListener(MessageClickListener avatarClickListener) {
        this.imageListener = avatarClickListener;
    }

    public void setmReceiptClickListener(MessageClickListener receiptListener) {
        this.receiptClickListener = receiptListener;
    }

    /**
     * Stored as articleListener, which card rows 23 and 39 use.
     */
    public void setmCardListener(MessageClickListener cardClickListener) {
        this.articleListener = cardClickListener;
    }

    /**
     * Stored as articleClickListener. View type 7 holders copy it when they are created, so
     * holders created earlier keep the old value.
     */
    public void setmArticleListener(MessageClickListener articleClickListener) {
        this.articleClickListener = articleClickListener;
    }

    public void setSelectListener(MessageClickListener selectClickListener) {
        this.selectClickListener = selectClickListener;
    }

    public void setShareWebListener(MessageClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }

    /**
     * Stored as cardClickListener, which review rows 27 and 43 use.
     */
    public void setmReviewClickListener(MessageClickListener cardClickListener) {
        this.cardClickListener = cardClickListener;
    }

    public void setmVoteListener(MessageClickListener voteClickListener) {
        this.voteClickListener = voteClickListener;
    }

    /**
     * Stored as itemLongClickListener, the reply header's long-press handler.
     */
    public void setmRefHeadLongClickListener(View.OnLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setmCallClickListener(MessageClickListener callClickListener) {
        this.callClickListener = callClickListener;
    }


    /**
     * Applies an ItemTag progress update to a sent image, video or file row. Images and videos
     * react only to key "upload", file rows accept "upload" and "encrypt", and other holders are
     * ignored.
     */
    private void bindUploadPayload(Object payload, MessageViewHolder holder) {
        ItemTag tag = (ItemTag) payload;
        if (holder instanceof CallHolder) {
            if (!"upload".equals(tag.key)) {
                return;
            }
            AppLogger.i(TAG,"check right image:" + tag.progress);
            // Progress 100 hides the percent. Below that, 37 for example shows default_percent
            // formatted with 37.
            if (tag.progress == 100) {
                CallHolder ih = (CallHolder) holder;
                ih.percentText.setVisibility(View.GONE);
            } else {
                CallHolder ih = (CallHolder) holder;
                ih.percentText.setVisibility(View.VISIBLE);
                ih.percentText.setText(context.getString(R.string.default_percent, tag
                        .progress));
            }

        } else if (holder instanceof RightVideoViewHolder) {
            if (!"upload".equals(tag.key)) {
                return;
            }

            if (tag.progress == 100) {
                RightVideoViewHolder vh = (RightVideoViewHolder) holder;
                vh.uploadStatusView.setVisibility(View.GONE);
            } else {
                AppLogger.i(TAG,"check right video:" + tag.progress);
                RightVideoViewHolder vh = (RightVideoViewHolder) holder;
                vh.uploadStatusView.setVisibility(View.VISIBLE);
                vh.uploadStatusView.setText(context.getString(R.string.default_percent, tag
                        .progress));
            }
        } else if (holder instanceof FileSendHolder) {
            // At 100 the bar hides and the state reads the upload-finished or encrypt-finished
            // text by key. Below 100, key "encrypt" at 42 shows the encrypting text, a bar at 42
            // and the 42 percent text. An unknown key gives an empty state text.
            if (tag.progress == 100) {
                FileSendHolder dh = (FileSendHolder) holder;
                dh.progressView.setVisibility(View.GONE);
                dh.progressText.setVisibility(View.GONE);
                String info = "";
                if ("upload".equals(tag.key)) {
                    info = context.getString(R.string.upload_finish_wait_send);
                } else if ("encrypt".equals(tag.key)) {
                    info = context.getString(R.string.encrypt_finish_wait_upload);
                }
                dh.fileState.setText(info);

            } else {
                String info = "";
                if ("upload".equals(tag.key)) {
                    info = context.getString(R.string.uploading);
                } else if ("encrypt".equals(tag.key)) {
                    info = context.getString(R.string.encrypting);
                }

                FileSendHolder dh = (FileSendHolder) holder;
                dh.fileState.setVisibility(View.VISIBLE);
                dh.fileState.setText(info);

                dh.progressView.setVisibility(View.VISIBLE);
                dh.progressText.setVisibility(View.VISIBLE);
                dh.progressView.setProgress(tag.progress);
                dh.progressText.setText(context.getString(R.string.default_percent, tag
                        .progress));
            }
        }
    }

    /**
     * Partial bind. Without payloads it defers to the full bind. Each payload is handled by its
     * class, and proc becomes false on any unknown payload, so the full bind then runs after the
     * loop. A return inside the loop ends the method at once, skipping the remaining payloads and
     * the full bind.
     */
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            // The superclass three-argument onBindViewHolder calls the two-argument one, the full
            // bind above.
            super.onBindViewHolder(holder, position, payloads);
        } else {

            AppLogger.i(TAG,"check payload size:" + payloads.size());
            boolean proc = true;
            for (Object payload : payloads) {
                if (payload instanceof SelectionState) {
                    // starts or stops the audio playing animation
                    AnimationDrawable animationDrawable = null;
                    // Received audio also hides its unread dot when playback starts or stops.
                    if (holder instanceof LeftAudioViewHolder) {
                        LeftAudioViewHolder vh = (LeftAudioViewHolder) holder;
                        animationDrawable = (AnimationDrawable) vh.audioButton.getCompoundDrawables()[0];
                        // Starting or stopping playback hides the unread dot.
                        vh.unreadIcon.setVisibility(View.GONE);
                    } else if (holder instanceof NoticeHolder) {
                        NoticeHolder vh = (NoticeHolder) holder;
                        animationDrawable = (AnimationDrawable) vh.audioView.getCompoundDrawables()[2];
                    } else {
                        // Any holder other than the two audio rows returns from the whole method
                        // here.
                        return;
                    }
                    if (animationDrawable == null) {
                        return;
                    }
                    SelectionState state = (SelectionState) payload;
                    if (state.selected) {
                        animationDrawable.start();
                    } else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }
                } else if (payload instanceof DownloadInfo) {
                    DownloadInfo info = (DownloadInfo) payload;
                    ProgressBar pv = null;
                    ImageView encImage = null;
                    TextView state = null;
                    TextView tview = null;
                    // Received file rows also pass their unread dot, so a "download" state hides
                    // it.
                    if (holder instanceof ReceivedFileViewHolder) {
                        ReceivedFileViewHolder dh = (ReceivedFileViewHolder) holder;
                        pv = dh.progressView;
                        tview = dh.getmProgressTextView();
                        state = dh.getmFilestate();
                        encImage = dh.unreadIcon;
                    } else if (holder instanceof FileSendHolder) {
                        FileSendHolder dh = (FileSendHolder) holder;
                        pv = dh.progressView;
                        tview = dh.getmProgressTextView();
                        state = dh.getmFilestate();
                    } else {
                        AppLogger.w(TAG,"not found:" + info);
                        return;
                    }

                    String t = null;
                    // what 2, 3 and 4 map to inprogress, download and file_decryping. Any other
                    // value gives null, which bindFileStatus shows as an empty state. For what 3
                    // the note becomes the attachment's source URI in the backing list.
                    if (2 == info.what) {
                        t = "inprogress";
                    } else if (3 == info.what) {
                        t = "download";
                        ((ChatMessage) messages.get(position).getValue()).getAttachment().setSrcUri(info.note);
                    } else if (4 == info.what) {
                        t = "file_decryping";
                    }
                    bindFileStatus(pv, tview, state, t, info, encImage);
                } else if (payload instanceof ChatMessage) {
                    // A ChatMessage payload, posted by updateMessageReadStatus, only toggles the
                    // unread dot of received video, audio and file rows. Other holders leave dot
                    // null and change nothing.
                    ChatMessage msg = (ChatMessage) payload;
                    ImageView dot = null;
                    if (holder instanceof LeftTextViewHolder) {
                        LeftTextViewHolder lh = (LeftTextViewHolder) holder;
                        dot = lh.footerView;
                    } else if (holder instanceof LeftAudioViewHolder) {
                        LeftAudioViewHolder lh = (LeftAudioViewHolder) holder;
                        dot = lh.unreadIcon;
                    } else if (holder instanceof ReceivedFileViewHolder) {
                        ReceivedFileViewHolder vh = (ReceivedFileViewHolder) holder;
                        dot = vh.unreadIcon;
                    }

                    if (!"unread".equals(msg.getReadStatus())) {
                        if (dot != null) {
                            dot.setVisibility(View.GONE);
                        }
                    } else {
                        if (dot != null) {
                            dot.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (payload instanceof FlagPayload) {
                    // A FlagPayload redraws only the checkbox.
                    FlagPayload fp = (FlagPayload) payload;
                    updateSelectIcon(holder, fp.selected);
                } else if (payload instanceof ItemTag) {
                    bindUploadPayload(payload, holder);
                } else {
                    AppLogger.i(TAG,"is other payload:" + payload);
                    proc = false;
                }
            }
            if (proc) {
                return;
            }
            super.onBindViewHolder(holder, position, payloads);
        }
    }


    /**
     * Delegates the file-type icon to AvatarImageManager.
     */
    private void refreshFileIcon(ChatMessage msg, ImageView fileIcon,
                                  boolean isDownloadState) {
        AvatarImageManager.getInstance().refreshFileIcon(msg, fileIcon, isDownloadState);
    }

    /**
     * Draws the checkbox checked or empty. A null holder is skipped, and a null icon is skipped
     * with a log.
     */
    private void updateSelectIcon(MessageViewHolder holder, boolean selected) {
        if (holder == null) {
            return;
        }

        if (holder.selectIcon == null) {
            AppLogger.w(TAG,"mvh select icon is null:" + holder);
            return;
        }

        if (selected) {
            holder.selectIcon.setImageResource(R.drawable.content_checkbox_focused);
        } else {
            holder.selectIcon.setImageResource(R.drawable.content_checkbox_empty);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Computed on each call from the current item, so a change to the message can change its
        // row type at the next layout.
        ProgressValue pv = messages.get(position);
        return resolveViewType(pv);
    }

    /**
     * In the screen's group chat it uses the member's group display name, or "" when the user is
     * not a member. Without a group object, or in other chats, it uses the user's own display
     * name, and a null name becomes "".
     */
    private String getDisplayName(User user, ChatMessage cm) {
        if (user == null || cm == null) {
            return "";
        }
        String displayName;
        if ("group".equals(chatType)) {
            if (group != null) {
                GroupUser gm = group.getMemberByName(user.getName());
                if (gm != null) {
                    displayName = gm.getDisplayName();
                } else {
                    displayName = "";
                }
            } else {
                displayName = user.getDisplayName();
            }
        } else {
            displayName = user.getDisplayName();
        }

        if (displayName == null) {
            return "";
        } else {
            return displayName;
        }
    }

    public String getClickAudioMessageId() {
        return clickAudioMessageId;
    }
	/**
	 * Holder for view type 1, the time separator.
	 */
	class TipHolder extends MessageViewHolder{
		private TextView timeText;
		private TipHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	/**
	 * Holder for view types 4 and 5. contentText shows the screenshot or tip text.
	 */
	class TimeHolder extends MessageViewHolder{
		private TextView contentText;
		
		private TimeHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
}
	/**
	 * Base for file rows 20 and 36. It adds the state text, percent text and progress bar that
	 * bindFileStatus and the payload handlers drive, and the getters serve the DownloadInfo
	 * payload path.
	 */
	public class LinkBaseHolder extends ArticleBaseHolder{
		public TextView fileState;
		protected TextView progressText;
		public ProgressBar progressView;

		private LinkBaseHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

		public TextView getmFilestate() {
			return fileState;
		}
		public TextView getmProgressTextView(){
			return progressText;
		}
}
	/**
	 * Moves the play animation from the old audio message to id. Each visible row gets a
	 * SelectionState payload, and a row off screen picks up the state from clickAudioMessageId at
	 * its next full bind. An empty id just stops the current one.
	 */
	public void setmClickAudioMessageId(String id){

		if(!TextUtils.isEmpty(this.clickAudioMessageId)){
			String oldId=this.clickAudioMessageId;
			// The old id is cleared before its row is notified, so a full rebind of that row
			// already sees no match.
			this.clickAudioMessageId= StringUtils.getEmptyString();
			MessageViewHolder vh=this.findVisibleViewHolderByCompareVhId(oldId);
			if(vh!=null){
				SelectionState ps=new SelectionState();
				ps.selected=false;
				// notifyItemRangeChanged for one item with a payload runs only the payload bind
				// for that row.
				notifyItemRangeChanged(vh.position, 1,ps);
				AppLogger.i("MessageListAdapter","check p-handle-old:"+vh.position+",total:"+this.getItemCount());
			}
		}

		this.clickAudioMessageId=id;

		if(!TextUtils.isEmpty(this.clickAudioMessageId)){
			MessageViewHolder vh=this.findVisibleViewHolderByCompareVhId(this.clickAudioMessageId);
			if(vh!=null){
				SelectionState ps=new SelectionState();
				ps.selected=true;
				notifyItemRangeChanged(vh.position, 1, ps);
				AppLogger.i("MessageListAdapter","check p-handle-new:"+vh.position+",total:"+this.getItemCount());
			}
		}

	}

	/**
	 * Linear scan over the RecyclerView's attached children comparing uniqueId. It returns null
	 * when the message has no attached row, and id must be non-null.
	 */
	public MessageViewHolder findVisibleViewHolderByCompareVhId(String id){
		int cc= recyclerView.getChildCount();
		for(int i=0;i<cc;i++){
			View childView= recyclerView.getChildAt(i);
			if(childView!=null){
				RecyclerView.ViewHolder rvh=recyclerView.getChildViewHolder(childView);
				if(rvh instanceof  MessageViewHolder){
					MessageViewHolder vh=(MessageViewHolder)rvh;
					if(id.equals(vh.uniqueId)){
						return vh;
					}
				}

			}
		}
		return null;
	}
	/**
	 * Pushes download progress into a visible file row as a DownloadInfo payload. Only
	 * ReceivedFileViewHolder and FileSendHolder rows take it; any other case, including a row that is not
	 * on screen, is just logged. The argument must not be null.
	 */
	public void updateItemWhenDownloadingFile(DownloadInfo downloadInfo){
		// downloadInfo must be non-null, because its id is read first.
		MessageViewHolder vh=this.findVisibleViewHolderByCompareVhId(downloadInfo.getUniID());
		if(vh instanceof  ReceivedFileViewHolder){
			ReceivedFileViewHolder fvh=(ReceivedFileViewHolder)vh;
			notifyItemRangeChanged(fvh.position, 1,downloadInfo);
		}else if(vh instanceof FileSendHolder){
			FileSendHolder fsh=(FileSendHolder)vh;
			notifyItemRangeChanged(fsh.position, 1,downloadInfo);
		}else{
			AppLogger.w("MessageListAdapter","not found item:"+downloadInfo);
		}
	}

	/**
	 * Wraps progress and key in an ItemTag and sends it to the visible sent image, file or video
	 * row of message. Any other case only logs.
	 */
	public void updateItemWhenSendingFile(int progress,ChatMessage message,String key){
		MessageViewHolder vh=this.findVisibleViewHolderByCompareVhId(message.getUniqueId());
		ItemTag it=new ItemTag();
		it.progress=progress;
		it.key=key;
		if(vh instanceof  CallHolder){
			CallHolder pvh=(CallHolder)vh;
			notifyItemRangeChanged(pvh.position, 1, it);
		}else if(vh instanceof FileSendHolder){
			FileSendHolder fsh=(FileSendHolder)vh;
			notifyItemRangeChanged(fsh.position, 1, it);
		}else if(vh instanceof RightVideoViewHolder){
			RightVideoViewHolder rvh=(RightVideoViewHolder)vh;
			AppLogger.i("MessageListAdapter","check right video:"+it.key+","+it.progress);
			notifyItemRangeChanged(rvh.position, 1, it);
		}else{
			AppLogger.w("MessageListAdapter","not found item:"+it);
		}

	}
	/**
	 * Posts message as a payload at position, which the payload bind uses to toggle the unread
	 * dot. position must be the message's current adapter position.
	 */
	public void updateMessageReadStatus(int position,ChatMessage message){

		notifyItemRangeChanged(position,1,message);
	}



	/**
	 * Sets a file row's state text, progress bar and percent text from a state string. Only
	 * "inprogress" with a DownloadInfo shows the bar, "download" also hides fileStatusImage when
	 * one is given, and any other value, null included, clears the state text.
	 */
	private void bindFileStatus(ProgressBar progressBar,TextView progressText,TextView tv_left_filestate, String state,DownloadInfo downloadInfo,ImageView fileStatusImage){
		if("download".equals(state)){
			AppLogger.i("MessageListAdapter","set download");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			tv_left_filestate.setText(R.string.file_downloaded);
			if(fileStatusImage!=null){
				fileStatusImage.setVisibility(View.GONE);
			}

		}else if("undownload".equals(state)){
			AppLogger.i("MessageListAdapter","set un-download");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			tv_left_filestate.setText(R.string.file_undownload);
		}else if("file_decryping".equals(state)){
			AppLogger.i("MessageListAdapter","set dec-file");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			tv_left_filestate.setText(R.string.decrypting);
		}else if("inprogress".equals(state)){
			AppLogger.i("MessageListAdapter","set downloading-file");
			if(downloadInfo!=null){
				AppLogger.i("MessageListAdapter","set downloading-file-1");
				progressBar.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				tv_left_filestate.setText(context.getString(R.string.downloading));
				progressBar.setProgress(downloadInfo.progress);
				progressText.setText(context.getString(R.string.default_percent,downloadInfo.progress));
			}else{
				AppLogger.i("MessageListAdapter","set downloading-file-2");
				tv_left_filestate.setText(R.string.file_undownload);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
			}
		}else{
			AppLogger.i("MessageListAdapter","set empty");
			tv_left_filestate.setText(StringUtils.getEmptyString());
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
		}
	}

	/**
	 * Each create method also stores its holder in the item view's tag.
	 */
	private TipHolder createTimeTipViewHolder(View itemView, int viewType){
		TipHolder vh=new TipHolder(itemView,viewType);
		vh.timeText=(TextView)itemView.findViewById(R.id.tv_time_tip);
		itemView.setTag(vh);
		return vh;
	}

	private TimeHolder createTipsViewHolder(View itemView, int viewType) {
		TimeHolder vh=new TimeHolder(itemView,viewType);
		
		vh.contentText=(TextView)itemView.findViewById(R.id.tv_tips);
		itemView.setTag(vh);
		return vh;
	}

	private EmptyHolder createEmptyViewHolder(View itemView,int viewType) {
		EmptyHolder vh=new EmptyHolder(itemView,viewType);
		itemView.setTag(vh);
		return vh;
	}
	

	/**
	 * Builds the received file holder (20). Its progress fields come from download_progress and
	 * download_progress_txt.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private ReceivedFileViewHolder createLeftFileViewHolder(View itemView,int viewType) {
		ReceivedFileViewHolder vh=new ReceivedFileViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.actionLayout = (LinearLayout)itemView.findViewById(R.id.btn_left_file);
		vh.avatarView = (ImageView) itemView.findViewById(R.id.left_iv_icon);
		vh.securityImage=(ImageView) itemView.findViewById(R.id.left_security_img);
		vh.attenMsgImage=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		vh.timeText = (TextView) itemView.findViewById(R.id.btn_left_time);
		vh.fileIcon=(ImageView) itemView.findViewById(R.id.left_file_icon);
		vh.fileNameText = (TextView) itemView.findViewById(R.id.left_filename);
		vh.fileSizeText = (TextView)itemView.findViewById(R.id.left_filesize);
		vh.nameText = (TextView)itemView.findViewById(R.id.left_msg_nickname_file);
		vh.fileState = (TextView)itemView.findViewById(R.id.left_filestate);
		vh.unreadIcon=(ImageView) itemView.findViewById(R.id.unread_file_img);
		vh.progressView = (ProgressBar)itemView.findViewById(R.id.download_progress);
		vh.progressText=(TextView)itemView.findViewById(R.id.download_progress_txt);
		itemView.setTag(vh);
		return vh;
	}



	/**
	 * Builds the received text holder (16). contentLayout is the long-press area around the text.
	 */
	private EmojiHolder createTextViewHolder(View itemView, int viewType) {
		EmojiHolder vh=new EmojiHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.nickname = (TextView)itemView.findViewById(R.id.msg_nickname_txt);
		vh.contentText = (EmojiconTextView)itemView.findViewById(R.id.btn_left_text);
		vh.timeTextBottom=(TextView)itemView.findViewById(R.id.btn_left_time_bottom);
		vh.timeView = (TextView)itemView.findViewById(R.id.btn_left_time_right);
		vh.securityIcon=(ImageView) itemView.findViewById(R.id.security_img);
		vh.securityIconBottom=(ImageView) itemView.findViewById(R.id.security_img_bottom);
		vh.attentionImage = (ImageView)itemView.findViewById(R.id.atten_msg_img);
		vh.contentLayout = (RelativeLayout)itemView.findViewById(R.id.btn_left_text_long_click_id);
		itemView.setTag(vh);
		return vh;
	}

	/**
	 * Builds the received image holder (17).
	 */
	private AppLogoHolder createImageViewHolder(View itemView, int viewType) {
		AppLogoHolder vh=new AppLogoHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.background= itemView.findViewById(R.id.layout_left_image_bg);
		vh.nickname = (TextView) itemView.findViewById(R.id.msg_nickname_image);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.imageView = (ImageView) itemView.findViewById(R.id.iv_left_image_thumb);
		vh.securityImage=(ImageView) itemView.findViewById(R.id.security_img);
		vh.detailView = (TextView)itemView.findViewById(R.id.btn_left_time);
		vh.attenMsgImage=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		itemView.setTag(vh);
		return vh;
	}

	/**
	 * Builds the received audio holder (18).
	 */
	private LeftAudioViewHolder createAudioViewHolder(View itemView,int viewType) {
		LeftAudioViewHolder vh=new LeftAudioViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.audioLayout = (RelativeLayout)itemView.findViewById(R.id.rl_left_audio);
		vh.nameText = (TextView) itemView.findViewById(R.id.msg_nickname_audio);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.audioButton = (TextView)itemView.findViewById(R.id.btn_left_audio);
		vh.securityImage = (ImageView) itemView.findViewById(R.id.security_img);
		vh.detailView = (TextView)itemView.findViewById(R.id.btn_left_time);
		vh.attentionImage=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		vh.unreadIcon = (ImageView)itemView.findViewById(R.id.unread_msg_img);
		itemView.setTag(vh);
		return vh;
	}
	/**
	 * Builds the received video holder (19). Its nickname view goes into bodyText and its unread
	 * dot into footerView.
	 */
	private LeftTextViewHolder createVideoViewHolder(View itemView, int viewType) {
		LeftTextViewHolder vh=new LeftTextViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.background = itemView.findViewById(R.id.layout_left_video_bg);
		vh.bodyText = (TextView) itemView.findViewById(R.id.msg_nickname_video);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.statusIcon = (ImageView) itemView.findViewById(R.id.iv_left_video_thumb);
		vh.iconView=(ImageView) itemView.findViewById(R.id.security_img);
		vh.attentionImage=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		vh.detailView = (TextView)itemView.findViewById(R.id.btn_left_time);
		vh.footerView = (ImageView)itemView.findViewById(R.id.unread_videomsg_img);
		itemView.setTag(vh);
		return vh;
	}

	/**
	 * Builds the received burn holder (21). AudioHolder has no reply header, so only row views are
	 * looked up.
	 */
	private AudioHolder createBurnViewHolder(View itemView,int viewType) {
		AudioHolder vh=new AudioHolder(itemView,viewType);
		vh.nickname = (TextView) itemView.findViewById(R.id.msg_nickname_burn);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.burnButton = (ImageView)itemView.findViewById(R.id.btn_left_burn);
		vh.detailView = (TextView)itemView.findViewById(R.id.left_burn_title);
		vh.actionLayout = (LinearLayout) itemView.findViewById(R.id.new_burn_left_view);
		vh.iconView=(ImageView) itemView.findViewById(R.id.security_img);
		vh.time = (TextView)itemView.findViewById(R.id.btn_left_time);
		vh.attentionImage=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		itemView.setTag(vh);
		return vh;
	}

	/**
	 * Builds the received card holder (23).
	 */
	private ImageReceivedViewHolder createCardViewHolder(View itemView,int viewType) {
		ImageReceivedViewHolder vh=new ImageReceivedViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.securityImage=(ImageView) itemView.findViewById(R.id.security_img);
		vh.attenMsgImage=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		vh.avatar = (ImageView) itemView.findViewById(R.id.avatar_imgview);
		vh.messageNickname = (TextView) itemView.findViewById(R.id.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(R.id.nick_name_txt);
		vh.cardType = (TextView)itemView.findViewById(R.id.card_type_txt);
		vh.akeyId = (TextView)itemView.findViewById(R.id.akey_id_txt);
		vh.timeText = (TextView)itemView.findViewById(R.id.timestamp_txt);
		vh.cardView = itemView.findViewById(R.id.card_view);
		// The id text is made visible once at creation, and binds never hide it.
		vh.akeyId.setVisibility(View.VISIBLE);

		itemView.setTag(vh);
		return vh;
	}

	/**
	 * Builds the received single-article holder (28).
	 */
	private FileViewHolder createSingleArticleViewHolder(View itemView,int viewType) {
		FileViewHolder vh=new FileViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.bubbleIcon=(ImageView) itemView.findViewById(R.id.security_img);
		vh.iconView=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		vh.imageView = (ImageView)itemView.findViewById(R.id.iv_single_article_img);
		vh.nameText = (TextView) itemView.findViewById(R.id.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(R.id.tv_title);
		vh.detailText = (TextView)itemView.findViewById(R.id.tv_abstract);
		vh.timeText = (TextView)itemView.findViewById(R.id.timestamp_txt);
		vh.contentView = itemView.findViewById(R.id.single_article_layout);
		
		itemView.setTag(vh);
		return vh;
	}
	/**
	 * Builds the received vote holder (26).
	 */
	private ForwardHolder createVoteViewHolder(View itemView, int viewType) {
		ForwardHolder vh=new ForwardHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.bubbleIcon=(ImageView) itemView.findViewById(R.id.security_img);
		vh.iconView=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		vh.nameText = (TextView) itemView.findViewById(R.id.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(R.id.tv_vote_subject);
		vh.detailText = (TextView)itemView.findViewById(R.id.tv_vote_op1);
		vh.extraView = (TextView)itemView.findViewById(R.id.tv_vote_op2);
		vh.timeText = (TextView)itemView.findViewById(R.id.timestamp_txt);
		vh.contentView = itemView.findViewById(R.id.card_view);
		itemView.setTag(vh);
		return vh;
	}
	/**
	 * Builds the received review holder (27).
	 */
	private ReceivedVideoViewHolder createReviewViewHolder(View itemView,int viewType) {
		
		ReceivedVideoViewHolder vh=new ReceivedVideoViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(R.id.ref_head);
		vh.replyImage=(ImageView) itemView.findViewById(R.id.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(R.id.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(R.id.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(R.id.iv_icon);
		vh.bubbleIcon=(ImageView) itemView.findViewById(R.id.security_img);
		vh.attenMsgImage=(ImageView) itemView.findViewById(R.id.atten_msg_img);
		vh.nameText = (TextView) itemView.findViewById(R.id.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(R.id.tv_review_subject);
		vh.abstractView = (TextView)itemView.findViewById(R.id.tv_review_op1);
		vh.durationView = (TextView)itemView.findViewById(R.id.tv_review_op2);
		vh.timeText = (TextView)itemView.findViewById(R.id.timestamp_txt);
		vh.contentView = itemView.findViewById(R.id.review_view);
		itemView.setTag(vh);
		return vh;
	}

    /**
     * Holder for view type 16, received text. contentLayout is the long-press area, and timeView
     * and timeTextBottom are the two time positions chosen by text length.
     */
    class EmojiHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nickname;
        private EmojiconTextView contentText;
        private ImageView securityIcon;
        private TextView timeTextBottom;
        private ImageView securityIconBottom;
        private TextView timeView;
        private ImageView attentionImage;
        private RelativeLayout contentLayout;

        public EmojiHolder(View view, int viewType) {
            super(view, viewType);
        }
}

    /**
     * Holder for view type 37, sent burn-after-read messages. It has no reply header.
     */
    class ImageMsgHolder extends MessageViewHolder {
        private ImageView avatarView;
        private TextView receiptsView;
        private ImageView burnImage;
        private ImageView reviewView;
        private ImageView detailView;
        private ImageView actionLayout;
        private TextView footerView;
        private TextView burnTitleView;
        private LinearLayout burnLayout;
        private ImageView attenMsgImage;

        private ImageMsgHolder(View view, int viewType) {
            super(view, viewType);
        }
}

    /**
     * Holder for view type 32, sent text. longClickLayout is the long-press area around the text.
     */
    class EmojiTextHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView iconView;
        private TextView receiptsView;
        private EmojiconTextView contentView;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private ImageView securityIconBottom;
        private ImageView securityIcon;
        private TextView timeView;
        private TextView timeTextBottom;
        private ImageView attenMsgImage;
        private RelativeLayout longClickLayout;

        private EmojiTextHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Builds the received call holder (24) without reply header views.
     */
    private AudioReceivedViewHolder createLeftCallViewHolder(View view, int viewType) {
        AudioReceivedViewHolder holder = new MessageListAdapter.AudioReceivedViewHolder(view, viewType);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.nicknameView = (TextView) view.findViewById(R.id.msg_nickname_txt);
        holder.callButton = (ImageView) view.findViewById(R.id.btn_left_call);
        holder.callTitleView = (TextView) view.findViewById(R.id.txt_left_call);
        holder.securityImage = (ImageView) view.findViewById(R.id.security_img);
        holder.leftTimeView = (TextView) view.findViewById(R.id.left_time);
        holder.callView = view.findViewById(R.id.left_call_view);

        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the received web share holder (29).
     */
    private LeftShareWebViewHolder createLeftShareWebViewHolder(View view, int viewType) {
        LeftShareWebViewHolder holder = new MessageListAdapter.LeftShareWebViewHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.bubbleIcon = (ImageView) view.findViewById(R.id.security_img);

        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.articleImage = (ImageView) view.findViewById(R.id.iv_single_article_img);
        holder.nameText = (TextView) view.findViewById(R.id.msg_nickname_txt);
        holder.captionText = (TextView) view.findViewById(R.id.tv_title);
        holder.abstractView = (TextView) view.findViewById(R.id.tv_abstract);
        holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
        holder.appNameView = (TextView) view.findViewById(R.id.tv_app_name);
        holder.appLogoImage = (ImageView) view.findViewById(R.id.iv_app_logo);
        holder.articleView = view.findViewById(R.id.single_article_layout);

        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the received link holder (25).
     */
    private ArticleViewHolder createArticleViewHolder(View view, int viewType) {
        ArticleViewHolder holder = new MessageListAdapter.ArticleViewHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.nameText = (TextView) view.findViewById(R.id.msg_nickname_txt);
        holder.articleTitleView = (TextView) view.findViewById(R.id.article_title);
        holder.articleDescView = (TextView) view.findViewById(R.id.article_desc);
        holder.articleImage = (ImageView) view.findViewById(R.id.article_img);
        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.articleFromView = (TextView) view.findViewById(R.id.article_from);
        holder.articleUrlView = (TextView) view.findViewById(R.id.article_url);
        holder.bubbleIcon = (ImageView) view.findViewById(R.id.security_img);
        holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
        holder.articleView = view.findViewById(R.id.article_view);

        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent-file row. Besides the shared reply header, it fills the download state and
     * progress fields inherited from LinkBaseHolder (fileState, progressView, progressText).
     */
    private FileSendHolder createSentFileViewHolder(View view, int viewType) {
        FileSendHolder holder = new MessageListAdapter.FileSendHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.avatarView = (ImageView) view.findViewById(R.id.rightfile_iv_icon);
        holder.fileIcon = (ImageView) view.findViewById(R.id.right_file_icon);
        holder.percentText = (TextView) view.findViewById(R.id.rightfile_receipts_txt);
        holder.fileNameText = (TextView) view.findViewById(R.id.right_filename);
        holder.fileSizeText = (TextView) view.findViewById(R.id.right_filesize);
        holder.fileName = (LinearLayout) view.findViewById(R.id.btn_right_file);
        holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
        holder.retryIcon = (ImageView) view.findViewById(R.id.rightfile_sent_failed_img);
        holder.sendingImage = (ImageView) view.findViewById(R.id.rightfile_sending_progress_img);
        holder.securityImage = (ImageView) view.findViewById(R.id.rightfile_security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.fileState = (TextView) view.findViewById(R.id.right_filestate);
        holder.progressView = (ProgressBar) view.findViewById(R.id.right_download_progress);
        holder.progressText = (TextView) view.findViewById(R.id.right_download_progress_txt);
        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent text holder (32).
     */
    private EmojiTextHolder createSentTextViewHolder(View view, int viewType) {
        EmojiTextHolder holder = new MessageListAdapter.EmojiTextHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(R.id.receipts_txt);
        holder.contentView = (EmojiconTextView) view.findViewById(R.id.btn_right_text);
        holder.sentFailedImage = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.sendingProgressImage = (ImageView) view.findViewById(R.id.sending_progress_img);
        // The two security fields are crossed relative to their ids. securityIcon gets
        // security_img_bottom and securityIconBottom gets security_img. Code showing the bottom
        // icon must use securityIcon.
        holder.securityIcon = (ImageView) view.findViewById(R.id.security_img_bottom);
        holder.securityIconBottom = (ImageView) view.findViewById(R.id.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.timeView = (TextView) view.findViewById(R.id.btn_right_time_right);
        holder.timeTextBottom = (TextView) view.findViewById(R.id.btn_right_time_bottom);
        holder.longClickLayout = (RelativeLayout) view.findViewById(R.id.btn_right_text_long_click_id);

        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent image holder (33).
     */
    @SuppressLint({"ClickableViewAccessibility"})
    private CallHolder createSentImageViewHolder(View view, int viewType) {
        MessageListAdapter.CallHolder holder = new MessageListAdapter.CallHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.bubbleBackground = view.findViewById(R.id.layout_right_image_bg);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(R.id.receipts_txt);
        holder.imageView = (ImageView) view.findViewById(R.id.iv_right_image_thumb);
        holder.sentFailedImage = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.sendingProgressImage = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.securityImage = (ImageView) view.findViewById(R.id.security_img);
        holder.percentText = (TextView) view.findViewById(R.id.progress_txt);
        holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent audio holder (34).
     */
    private NoticeHolder createSentAudioViewHolder(View view, int viewType) {
        NoticeHolder holder = new NoticeHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.audioLayout = (RelativeLayout) view.findViewById(R.id.rl_right_audio);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.nameText = (TextView) view.findViewById(R.id.receipts_txt);
        holder.audioView = (TextView) view.findViewById(R.id.btn_right_audio);
        holder.sentFailedImage = (ImageView) view.findViewById(R.id.sent_failed_img);
        // iconView holds the sending-progress image and securityImage holds the security_img view.
        holder.iconView = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.securityImage = (ImageView) view.findViewById(R.id.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.detailView = (TextView) view.findViewById(R.id.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent-video row into RightVideoViewHolder.
     */
    private RightVideoViewHolder createSentVideoViewHolder(View view, int viewType) {
        RightVideoViewHolder holder = new MessageListAdapter.RightVideoViewHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.bubbleBackground = view.findViewById(R.id.layout_right_video_bg);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(R.id.receipts_txt);
        holder.videoImage = (ImageView) view.findViewById(R.id.iv_right_video_thumb);
        holder.sentFailedImage = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.sendingProgressImage = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.uploadStatusView = (TextView) view.findViewById(R.id.progress_txt);
        holder.securityImage = (ImageView) view.findViewById(R.id.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent burn holder (37). reviewView is the failed icon, detailView the sending
     * animation and actionLayout the security icon.
     */
    private ImageMsgHolder createSentBurnViewHolder(View view, int viewType) {
        ImageMsgHolder holder = new MessageListAdapter.ImageMsgHolder(view, viewType);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(R.id.receipts_txt);
        holder.burnImage = (ImageView) view.findViewById(R.id.btn_right_burn);
        holder.burnTitleView = (TextView) view.findViewById(R.id.right_burn_title);
        holder.burnLayout = (LinearLayout) view.findViewById(R.id.new_burn_right_view);
        holder.reviewView = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.detailView = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.actionLayout = (ImageView) view.findViewById(R.id.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.footerView = (TextView) view.findViewById(R.id.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent card holder (39) with the crossed field names that bindMultiImage relies on.
     */
    private CardViewHolder createSentCardViewHolder(View view, int viewType) {
        CardViewHolder holder = new MessageListAdapter.CardViewHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.nameText = (TextView) view.findViewById(R.id.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.thumbnailOne = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.thumbnailTwo = (ImageView) view.findViewById(R.id.security_img);
        holder.playIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.thumbnailThree = (ImageView) view.findViewById(R.id.avatar_imgview);
        holder.captionText = (TextView) view.findViewById(R.id.nick_name_txt);
        holder.statusText = (TextView) view.findViewById(R.id.card_type_txt);
        holder.detailText = (TextView) view.findViewById(R.id.akey_id_txt);
        holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
        holder.contentView = view.findViewById(R.id.card_view);
        // The id text is made visible once at creation, as in the received card.
        holder.detailText.setVisibility(View.VISIBLE);

        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent article card into SentSingleArticleViewHolder, reusing the single_article_layout ids that
     * createLeftShareWebViewHolder uses for its card views.
     */
    private SentSingleArticleViewHolder createSentSingleArticleViewHolder(View view, int viewType) {
        SentSingleArticleViewHolder holder = new MessageListAdapter.SentSingleArticleViewHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.avatar = (ImageView) view.findViewById(R.id.iv_icon);
        holder.messageText = (TextView) view.findViewById(R.id.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.cardIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.attentionImage = (ImageView) view.findViewById(R.id.security_img);
        holder.logoImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.detailView = (ImageView) view.findViewById(R.id.iv_single_article_img);
        holder.footerView = (TextView) view.findViewById(R.id.tv_title);
        holder.descText = (TextView) view.findViewById(R.id.tv_abstract);
        holder.iconView = (TextView) view.findViewById(R.id.timestamp_txt);
        holder.background = view.findViewById(R.id.single_article_layout);
        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent vote holder (42).
     */
    private VoteViewHolder createSentVoteViewHolder(View view, int viewType) {
        VoteViewHolder holder = new MessageListAdapter.VoteViewHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.avatar = (ImageView) view.findViewById(R.id.iv_icon);
        holder.messageText = (TextView) view.findViewById(R.id.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.cardIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.linkIcon = (ImageView) view.findViewById(R.id.security_img);
        holder.voteIcon = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.titleText = (TextView) view.findViewById(R.id.tv_vote_subject);
        holder.descText = (TextView) view.findViewById(R.id.tv_vote_op1);
        holder.voteText = (TextView) view.findViewById(R.id.tv_vote_op2);
        holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
        holder.rowView = view.findViewById(R.id.vote_view);

        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent review holder (43).
     */
    private ReviewViewHolder createSentReviewViewHolder(View view, int viewType) {
        ReviewViewHolder holder = new MessageListAdapter.ReviewViewHolder(view, viewType);
        holder.container = view.findViewById(R.id.ref_head);
        holder.replyImage = (ImageView) view.findViewById(R.id.reply_pic);
        holder.replyName = (TextView) view.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(R.id.et_expandable_text);
        holder.avatar = (ImageView) view.findViewById(R.id.iv_icon);
        holder.messageText = (TextView) view.findViewById(R.id.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(R.id.sent_failed_img);
        holder.cardIcon = (ImageView) view.findViewById(R.id.sending_progress_img);
        holder.linkIcon = (ImageView) view.findViewById(R.id.security_img);
        holder.thumbImage = (ImageView) view.findViewById(R.id.atten_msg_img);
        holder.titleText = (TextView) view.findViewById(R.id.tv_review_subject);
        holder.descText = (TextView) view.findViewById(R.id.tv_review_op1);
        holder.urlText = (TextView) view.findViewById(R.id.tv_review_op2);
        holder.timeText = (TextView) view.findViewById(R.id.timestamp_txt);
        holder.rowView = view.findViewById(R.id.review_view);
        view.setTag(holder);
        return holder;
    }

    /**
     * Builds the sent call holder (40) without reply header views.
     */
    private CallLogViewHolder createRightCallViewHolder(View view, int viewType) {
        CallLogViewHolder holder = new CallLogViewHolder(view, viewType);
        holder.avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        holder.callIcon = (ImageView) view.findViewById(R.id.btn_right_call);
        holder.callText = (TextView) view.findViewById(R.id.right_call_title);
        holder.securityImage = (ImageView) view.findViewById(R.id.security_img);
        holder.timeText = (TextView) view.findViewById(R.id.btn_right_time);
        holder.rowView = view.findViewById(R.id.right_call_view);

        view.setTag(holder);
        return holder;
    }
    /**
     * Ids that forbid remote destroy, keyed by hashCode like the other prohibited sets.
     */
    private SparseArray<String> extraArray;//远程销毁

    /**
     * Builds the sent web share holder (45). urlText comes from tv_app_name and logoImage from
     * iv_app_logo.
     */
    private ArticleCardViewHolder createSingleArticleHolder(View rowView, int viewType) {
        ArticleCardViewHolder holder = new ArticleCardViewHolder(rowView, viewType);
        holder.container = rowView.findViewById(R.id.ref_head);
        holder.replyImage = rowView.findViewById(R.id.reply_pic);
        holder.replyName = rowView.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) rowView.findViewById(R.id.et_expandable_text);
        holder.avatar = (ImageView) rowView.findViewById(R.id.iv_icon);
        holder.messageText = (TextView) rowView.findViewById(R.id.receipts_txt);
        holder.bubbleIcon = (ImageView) rowView.findViewById(R.id.sent_failed_img);
        holder.cardIcon = (ImageView) rowView.findViewById(R.id.sending_progress_img);
        holder.linkIcon = (ImageView) rowView.findViewById(R.id.security_img);
        holder.appIcon = (ImageView) rowView.findViewById(R.id.atten_msg_img);
        holder.thumbImage = (ImageView) rowView.findViewById(R.id.iv_single_article_img);
        holder.titleText = (TextView) rowView.findViewById(R.id.tv_title);
        holder.descText = (TextView) rowView.findViewById(R.id.tv_abstract);
        holder.timeText = (TextView) rowView.findViewById(R.id.timestamp_txt);
        holder.urlText = (TextView) rowView.findViewById(R.id.tv_app_name);
        holder.logoImage = (ImageView) rowView.findViewById(R.id.iv_app_logo);
        holder.rowView = rowView.findViewById(R.id.single_article_layout);
        rowView.setTag(holder);
        return holder;
    }
    /**
     * Builds the sent link holder (41) with the crossed article ids that bindLinkHolder passes on.
     */
    private ArticleHolder createArticleHolder(View v, int viewType) {
        ArticleHolder holder = new ArticleHolder(v, viewType);
        holder.container = v.findViewById(R.id.ref_head);
        holder.replyImage = v.findViewById(R.id.reply_pic);
        holder.replyName = v.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) v.findViewById(R.id.et_expandable_text);
        holder.avatar = (ImageView) v.findViewById(R.id.iv_icon);
        holder.messageText = (TextView) v.findViewById(R.id.receipts_txt);
        holder.bubbleIcon = (ImageView) v.findViewById(R.id.sent_failed_img);
        holder.cardIcon = (ImageView) v.findViewById(R.id.sending_progress_img);
        holder.linkIcon = (ImageView) v.findViewById(R.id.security_img);
        holder.shareIcon = (ImageView) v.findViewById(R.id.atten_msg_img);
        holder.thumbImage = (ImageView) v.findViewById(R.id.article_img);
        holder.urlText = (TextView) v.findViewById(R.id.article_title);
        holder.titleText = (TextView) v.findViewById(R.id.article_url);
        holder.descText = (TextView) v.findViewById(R.id.article_from);
        holder.domainText = (TextView) v.findViewById(R.id.article_desc);
        holder.timeText = (TextView) v.findViewById(R.id.timestamp_txt);
        holder.rowView = v.findViewById(R.id.article_view);
        v.setTag(holder);
        return holder;
    }

    /**
     * Builds the channel single-article holder (6). background is the item view itself.
     */
    private ArticleGroupHolder createArticleGroupHolder(View v, int viewType) {
        ArticleGroupHolder gHolder = new ArticleGroupHolder(v, viewType);
        gHolder.avatarImage = v.findViewById(R.id.iv_single_article_img);
        gHolder.avatarView = v.findViewById(R.id.tv_single_title);
        gHolder.detailText = v.findViewById(R.id.tv_view_all);
        gHolder.subtitle = v.findViewById(R.id.tv_single_abstract);
        gHolder.background = v;

        v.setTag(gHolder);
        return gHolder;
    }

    /**
     * The article view copies articleClickListener and messageContentLongClickListener as they are
     * now, so later setter calls do not reach holders already created.
     */
    private ArticleMultiHolder createArticleMultiHolder(View v, int viewType) {
        ArticleMultiHolder viewHolder = new ArticleMultiHolder(v, viewType);
        viewHolder.articleView = v.findViewById(R.id.amv_id);
        viewHolder.articleView.setArticleClickListener(articleClickListener);
        viewHolder.articleView.setArticleLongClickListener(messageContentLongClickListener);
        v.setTag(viewHolder);
        return viewHolder;
    }

    /**
     * Returns the shared placeholder image from AvatarImageManager for the adapter's context.
     */
    private Bitmap getPlaceHolderBitmap(int viewType) {
        return AvatarImageManager.getInstance().getPlaceHolderImg(context);
    }

    public void setTopic(Topic topic) {
        currentTopic = topic;
    }

    /**
     * Turns select mode on and rebinds every row, so each row drops its normal handlers and shows
     * the checkbox.
     */
    public void enterSelectMode() {
        setSelectMode(1);
    }

    private void setSelectMode(int selectMode) {
        this.selectMode.setMode(selectMode);
        // notifyDataSetChanged rebinds all rows, since each row's handlers depend on the mode.
        notifyDataSetChanged();
    }

    /**
     * Turns the mode off, then clears the selection and the delete, transmit, collect and
     * remote-destroy sets. The mode change only schedules a rebind, and the clears run before the next layout
     * pass, so rows bind against the emptied state.
     */
    public void exitSelectMode() {
        setSelectMode(0);
        if (messageMap != null) messageMap.clear();
        if (deleteProhibitedIds != null) deleteProhibitedIds.clear();
        if (subtitleArray != null) subtitleArray.clear();
        if (collectProhibitedIds != null) collectProhibitedIds.clear();
        if (extraArray != null) extraArray.clear();
    }

    /**
     * Records msg by uniqueId. Adding the same uniqueId again replaces the entry, so the count
     * stays the same, and a message without uniqueId is rejected with a log.
     */
    public void addASelectedMsgIntoRAM(ChatMessage msg) {
        if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
            AppLogger.w("MessageListAdapter", "illegal msg:" + msg);
            return;
        }
        if (messageMap == null) {
            // will store selected message
            messageMap = new LinkedHashMap<>();
        }
        messageMap.put(msg.getUniqueId(), msg);
    }

    //返回当前点击的项是否被选中
    public boolean handleItemClickInSelectMode(ChatMessage message, RecyclerView.ViewHolder holder) {
        // Toggles membership, then posts a FlagPayload at the holder's stored position so only the
        // checkbox redraws. For example an unselected message becomes selected and the method
        // returns true.
        FlagPayload payload = new FlagPayload();
        if (isSelected(message)) {
            removeASelectedMsgIntoRAM(message);
            payload.selected = false;
        } else {
            addASelectedMsgIntoRAM(message);
            payload.selected = true;
        }
        if (holder instanceof MessageViewHolder) {
            int pos = ((MessageViewHolder) holder).position;
            notifyItemChanged(pos, payload);
        }
        return payload.selected;
    }

    /**
     * Removing a message that is not recorded, or before any selection, changes nothing.
     */
    public void removeASelectedMsgIntoRAM(ChatMessage msg) {
        if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
            AppLogger.w("MessageListAdapter", "illegal msg:" + msg);
            return;
        }
        if (messageMap == null) {
            return;
        }
        messageMap.remove(msg.getUniqueId());
    }

    /**
     * An empty id or an empty selection gives false.
     */
    public boolean isSelected(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId) || messageMap == null || messageMap.size() == 0) {
            return false;
        }
        return messageMap.containsKey(uniqueId);
    }

    public boolean isSelected(ChatMessage message) {
        if (message == null) {
            return false;
        } else {
            return isSelected(message.getUniqueId());
        }
    }

    public SelectModeHolder getCurrentMode() {
        return selectMode;
    }

    //获取已经选中的条数
    public int getSelectedCount() {
        if (messageMap == null) {
            return 0;
        } else {
            return messageMap.size();
        }
    }

    /**
     * Returns null when nothing was ever selected, otherwise a new list in selection order. After
     * exitSelectMode the map exists but is empty, so the result is an empty list.
     */
    public List<ChatMessage> getSelectedMessage() {
        if (messageMap == null) {
            return null;
        }
        int size = getSelectedCount();
        List<ChatMessage> selectList = new ArrayList<>(size);
        for (Map.Entry<String, ChatMessage> entry : messageMap.entrySet()) {
            selectList.add(entry.getValue());
        }
        return selectList;
    }

    /**
     * 返回是否处于选择模式
     */
    public boolean isSelectMode() {
        return selectMode.getMode() == SelectModeHolder.SELECT_MODE_ON;
    }

    //添加删除禁止ID
    public void addDeleteProhibitedId(String id) {
        // Stores id under id.hashCode(), and an empty id is ignored. Two ids with the same hash
        // share one slot, so adding both leaves one entry and removing either clears it.
        if (TextUtils.isEmpty(id)) return;
        if (deleteProhibitedIds == null) {
            deleteProhibitedIds = new SparseArray<>();
        }
        deleteProhibitedIds.put(id.hashCode(), id);
    }

    //移出删除禁止ID
    public void removeDeleteProhibitedId(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (deleteProhibitedIds == null) return;
        deleteProhibitedIds.remove(id.hashCode());
    }

    /**
     * True while no delete-prohibited id is recorded, and a single recorded id makes it false.
     */
    public boolean isAllowDelete() {
        return deleteProhibitedIds == null || deleteProhibitedIds.size() <= 0;
    }

    //添加转发禁止ID
    public void addTransmitProhibitedId(String id) {
        // Transmit-prohibited ids go into subtitleArray with the same hashing rule.
        if (TextUtils.isEmpty(id)) return;
        if (subtitleArray == null) {
            subtitleArray = new SparseArray<>();
        }
        subtitleArray.put(id.hashCode(), id);
    }

    //移出转发禁止id
    public void removeTransmitProhibitedId(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (subtitleArray == null) return;
        subtitleArray.remove(id.hashCode());
    }

    //是否允许转发
    public boolean isAllowTransmit() {
        // True while subtitleArray is absent or empty.
        return subtitleArray == null || subtitleArray.size() <= 0;
    }

    //添加收藏禁止ID
    public void addCollectProhibitedId(String id) {
        // Collect-prohibited ids use the same hashing rule.
        if (TextUtils.isEmpty(id)) return;
        if (collectProhibitedIds == null) {
            collectProhibitedIds = new SparseArray<>();
        }
        collectProhibitedIds.put(id.hashCode(), id);
    }

    //移出收藏id
    public void removeCollectProhibitedId(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (collectProhibitedIds == null) return;
        collectProhibitedIds.remove(id.hashCode());
    }

    //是否允许收藏
    public boolean isAllowCollect() {
        return collectProhibitedIds == null || collectProhibitedIds.size() <= 0;
    }

    //添加远程销毁
    public void addRemoteDestroyProhibitedId(String id) {
        // Remote-destroy-prohibited ids go into extraArray with the same hashing rule.
        if (TextUtils.isEmpty(id)) return;
        if (extraArray == null) {
            extraArray = new SparseArray<>();
        }
        extraArray.put(id.hashCode(), id);
    }

    //移除远程销毁
    public void removeRemoteDestroyProhibitedId(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (extraArray == null) return;
        extraArray.remove(id.hashCode());
    }

    //是否允许远程销毁
    public boolean isAllowRemoteDestroy() {
        return extraArray == null || extraArray.size() <= 0;
    }

    /**
     * Sets v's layout width to the first array element when it is positive and returns the array
     * unchanged. For example {320, ...} sets 320 px, and {0, ...} leaves the width alone.
     */
    private int[] setBubbleWidth(View v, int[] realBubbleWidthAndMaxWidth) {
        if(realBubbleWidthAndMaxWidth[0] > 0) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = realBubbleWidthAndMaxWidth[0];
            v.setLayoutParams(params);
        }
        return realBubbleWidthAndMaxWidth;
    }

    /**
     * Styles a received image or video. bubble is the reply header: when it is visible it takes
     * the computed width, bubbleContainer gets the white left background with
     * recv_bubble_padding_left2 on the left, and a RoundImageView gets corner type 1. Otherwise
     * the background is transparent, the left padding 0 and the corner type 2.
     */
    private void applyLeftBubble(View bubble, View bubbleContainer, ImageView cornerIcon, int[] realBubbleWidthAndMaxWidth) {
        if (bubble.getVisibility() == View.VISIBLE) {
            setBubbleWidth(bubble, realBubbleWidthAndMaxWidth);

            bubbleContainer.setBackgroundResource(R.drawable.message_left_white_bg);

            bubbleContainer.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.recv_bubble_padding_left2),
                    bubbleContainer.getPaddingTop(),
                    bubbleContainer.getPaddingRight(),
                    bubbleContainer.getPaddingBottom());
            if (cornerIcon instanceof RoundImageView) {
                ((RoundImageView) cornerIcon).setMCornerType(1);
            }
        } else {
            bubbleContainer.setBackgroundColor(Color.TRANSPARENT);

            bubbleContainer.setPadding(0,
                    bubbleContainer.getPaddingTop(),
                    bubbleContainer.getPaddingRight(),
                    bubbleContainer.getPaddingBottom());
            if (cornerIcon instanceof RoundImageView) {
                ((RoundImageView) cornerIcon).setMCornerType(2);
            }
        }
    }

    /**
     * Styles a sent image or video the same way on the right. A visible reply header gives the
     * green right background, send_bubble_padding_right2, corner type 1 and the
     * send_bubble_margin_top margin. Otherwise the background is cleared, the right padding is 0,
     * the corner type is 3 and the margin is send_bubble_margin_top2.
     */
    private void applyRightBubble(View bubble, View bubbleAll, ImageView cornerIcon, int[] realBubbleWidthAndMaxWidth) {
        ViewGroup.LayoutParams params = bubbleAll.getLayoutParams();
        if (bubble.getVisibility() == View.VISIBLE) {
            setBubbleWidth(bubble, realBubbleWidthAndMaxWidth);

            if (cornerIcon instanceof RoundImageView) {
                ((RoundImageView) cornerIcon).setMCornerType(1);
            }
            bubbleAll.setPadding(bubbleAll.getPaddingLeft(), bubbleAll.getPaddingTop()
                    , context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_padding_right2)
                    , bubbleAll.getPaddingBottom());
            bubbleAll.setBackgroundResource(R.drawable.message_right_green_bg);
            // The top margin changes only when the bubble sits in a LinearLayout, since only
            // LinearLayout.LayoutParams is handled.
            if(params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)params;
                lp.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top);
            }
        } else {
            bubbleAll.setPadding(bubbleAll.getPaddingLeft(), bubbleAll.getPaddingTop(), 0, bubbleAll.getPaddingBottom());
            if (cornerIcon instanceof RoundImageView) {
                ((RoundImageView) cornerIcon).setMCornerType(3);
            }
            bubbleAll.setBackgroundResource(0);
            if(params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)params;
                lp.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top2);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    class RightTextViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView detailView;
        private ImageView securityImage;
        private ImageView iconView;
        private ImageView sendingImage;
        private TextView retryView;
        private TextView bodyText;
        private RelativeLayout relativeLayout;
        private EmojiconTextView contentText;
        private ImageView attenMsgImage;
        private ImageView attentionImage;

        private RightTextViewHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class RightLinkViewHolder extends ArticleBaseHolder {
        public RightLinkViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView nickname;
        private ImageView sendingImage;
        private ImageView attenMsgImage;
        private TextView retryView;
        private TextView timeText;
        private TextView detailText;
        private View linkLayout;
    }
}
