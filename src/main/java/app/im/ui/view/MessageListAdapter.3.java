package app.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.AppResources;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.ProgressValue;
import app.im.module.Topic;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EmojiUtils;
import app.chat.utils.TimeUtils;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import java.util.List;

/**
 * Adapter for chat rows. Every bind method first fills the row's views, then wires listeners by
 * select mode: in select mode it strips the row's own click and long-click handlers, otherwise it
 * attaches each configured listener only when that listener is non-null.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private List<ProgressValue> messages;
    private Context context;
    private IBaseActivity activity;
    public static class SelectModeHolder {
        private int mode = 0;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }
    SelectModeHolder selectMode = new SelectModeHolder();
    private View.OnLongClickListener itemLongClickListener2 = null;
    private View.OnLongClickListener avatarLongClickListener = null;
    private MessageClickListener avatarClickListener = null;
    private MessageClickListener avatarClickListener2 = null;
    private MessageClickListener articleListener = null;
    private MessageClickListener articleClickListener2 = null;
    private MessageClickListener selectClickListener = null;
    private MessageClickListener linkClickListener = null;
    private MessageClickListener articleClickListener = null;
    private View.OnLongClickListener itemLongClickListener = null;
    private MessageClickListener cardClickListener = null;
    private LayoutInflater inflater;
    private Group group;
    private Topic currentTopic;

    /**
     * Holders are recycled, so every path here sets the reply container's visibility. The panel
     * shows only when refUid, refSrc and refBody are all non-empty; an empty or null value in any
     * of them hides it.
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
                // A non-null result from parsing refBody takes the media branch (video, image,
                // audio, file). A null result treats refBody as plain content: card, vote or text.
                Attachment attachment = Attachment.loads(refBody);
                if (attachment != null) {
                    if ("video".equals(refMsgType) || "image".equals(refMsgType)) {
                        // 引用的消息是视频和图片消息，显示图片
                        AppLogger.i("MessageListAdapter", "refMsgType is video or image, show pic.");
                        holder.avatarView2.setVisibility(View.VISIBLE);
                        AkeyChatUtils.loadBitmap(msg, holder.avatarView2, getPlaceHolderBitmap(AppResources.Drawable2.pictures_no), true, true, null);
                        if ("video".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_video));
                        } else if ("image".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_picture));
                        }
                    } else if ("audio".equals(refMsgType) || "file".equals(refMsgType)) {
                        // 引用的音频、文件消息，不显示图片
                        AppLogger.i("MessageListAdapter", "refMsgType is audio or file, not show pic.");
                        if ("audio".equals(refMsgType)) {
                            holder.avatarView2.setVisibility(View.GONE);
                            holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_voice));
                        } else if ("file".equals(refMsgType)) {
                            holder.avatarView2.setVisibility(View.VISIBLE);
                            holder.expandableText.setText(attachment.getFilename());
                            //加载文件类型图片
                            AvatarImageManager.getInstance().refreshFileIcon(msg, holder.avatarView2, true);
                        }
                    }
                } else {
                    // 引用的消息类型是名片或昵称
                    // 不显示图片
                    AppLogger.i("MessageListAdapter", "refMsgType is card or nickname, not show pic.");
                    holder.avatarView2.setVisibility(View.GONE);
                    if ("card".equals(refMsgType)) {
                        // 引用的是一张名片类型的消息
                        holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_card));
                    } else if ("muc_vote".equals(refMsgType)) {
                        //引用的是投票
                        holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_vote));
                    } else if ("text".equals(refMsgType)) {
                        SpannableString ss = EmojiUtils.getExpressionString(context, refBody, 40);
                        holder.expandableText.setText(ss);
                    }
                }

                // In this variant the reply name in a single chat is always the current user's
                // name, whatever refSrc is. If there is no current user, replyName is left
                // untouched.
                if ("single".equals(msg.getChatType())) {
                    User user = UserManager.getInstance().getUserMe();
                    if (user != null) {
                        holder.replyName.setText(user.getDisplayName());
                    }
                } else if ("group".equals(msg.getChatType())) {
                    // Group chats read the group field without a null check, so it must be set
                    // before group messages are bound. A refSrc that is not a member leaves
                    // replyName unchanged.
                    if (group.getMemberByJID(refSrc) != null) {
                        GroupUser gu = group.getMemberByJID(refSrc);
                        if (gu != null) {
                            holder.replyName.setText(gu.getDisplayName());
                        }
                    }
                } else {
                    AppLogger.w("MessageListAdapter", "other chat type");
                }
            } else {
                holder.container.setVisibility(View.GONE);
            }
        } else {
            holder.container.setVisibility(View.GONE);
        }
        // In select mode a tap on the whole row goes to selectClickListener. The message is stored
        // as the root view's tag so that listener can tell which row was tapped.
        if (isSelectMode()) {
            // setOnLongClickListener(null) turns long-clickable back on, so the
            // setLongClickable(false) that follows is what actually disables long press while
            // selecting.
            holder.container.setOnLongClickListener(null);
            holder.container.setLongClickable(false);
            holder.rootView.setOnClickListener(selectClickListener);
            holder.rootView.setTag(msg);
            updateSelectIcon(holder, isSelected(msg));
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            //非选择模式就设置回复面板的长按事件
            if (itemLongClickListener != null) {
                holder.container.setTag(msg);
                holder.container.setOnLongClickListener(itemLongClickListener);
            }
            // View.setOnClickListener makes the view clickable even when passed null, so
            // setClickable(false) has to come after it. With the order reversed, the root view
            // would stay clickable outside select mode.
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
        }


    }

    /**
     * Same contract as bindReplyView, with three differences. Audio and file have their own
     * branches, a quoted vote gets no text, and a single chat looks up refSrc among contacts
     * instead of using the current user. An unknown chat type clears the reply name.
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
                        holder.avatarView2.setVisibility(View.VISIBLE);
                        AkeyChatUtils.loadBitmap(msg, holder.avatarView2, getPlaceHolderBitmap(AppResources.Drawable2.pictures_no), true, true, null);
                        if ("video".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_video));
                        } else if ("image".equals(refMsgType)) {
                            holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_picture));
                        }
                    } else if ("audio".equals(refMsgType)) {
                        holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_voice));
                        holder.avatarView2.setVisibility(View.GONE);

                    } else if ("file".equals(refMsgType)) {
                        //引用的文件消息 显示图片
                        holder.avatarView2.setVisibility(View.VISIBLE);
                        //加载文件类型图片
                        AvatarImageManager.getInstance().refreshFileIcon(msg, holder.avatarView2, true);
                        holder.expandableText.setText(attachment.getFilename());
                    }
                } else {
                    //引用的消息类型是名片or昵称
                    //不显示图片
                    AppLogger.i("MessageListAdapter", "refMsgType is card or nickname, not show pic.");
                    holder.avatarView2.setVisibility(View.GONE);
                    if ("card".equals(refMsgType)) {
                        //引用的是一张名片类型的消息
                        holder.expandableText.setText(context.getString(AppResources.StringKeys.ref_get_a_card));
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

    /**
     * Base holder for every row type. selectIcon is looked up by a fixed id in each item layout
     * and is later used without a null check, so layouts bound through the select paths must
     * contain that view.
     */
    public abstract static class MessageViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        protected ImageView selectIcon;
        int viewType;
        int position;
        public ChatMessage message;
        public String uniqueId;

        public MessageViewHolder(View itemView, int type) {
            super(itemView);
            this.rootView = itemView;
            selectIcon = (ImageView) itemView.findViewById(AppResources.IdRes.iv_msg_select);
            viewType = type;
        }
    }

    @Override
    public int getItemCount() {
        // A null message list is shown as an empty list.
        return messages == null ? 0 : messages.size();
    }

    public static class SelectionState {
        boolean selected;
    }

    /**
     * Adds the topic styling to spannableString in place. It does nothing for channel, bot and
     * unstable chats, for single chats with the assistant, and in select mode, so a tap there
     * selects the row instead of opening a topic.
     */
    private void setTopicSpan(SpannableString spannableString, TextView contentText, ChatMessage item) {
        //话题不在相关聊天会话，不显示
        String chatType = item.getChatType();
        if ("channel".equals(chatType) || "bot".equals(chatType) ||
                "unstable".equals(chatType) || ("single".equals(chatType) && AkeyChatUtils.isAKeyAssistant(item.getWith()))) {
            return;
        }
        if (isSelectMode()) return;
        String topicName = Topic.findTopic(item.getContent());
        if (topicName == null) return;
        Topic topic = MessageManager.getInstance().getTopic(topicName, item.getWith());
        if (topic != null) {
            // The clickable span is added only outside a topic chat screen. Inside one, the topic
            // text is colored but opens nothing.
            if (currentTopic == null) {
                //不是话题聊天界面
                TopicClickableSpan topicClickableSpan = new TopicClickableSpan(topic, activity, item.getChatType());
                // Both spans cover characters 0 to topicName.length(), so the topic is expected at
                // the very start of spannableString. A name longer than the string makes setSpan
                // throw IndexOutOfBoundsException.
                spannableString.setSpan(topicClickableSpan, 0, topicName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int color;
            // Resources.getColor(int, Theme) exists only from API 23 (M). Older devices need the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = activity.getContext().getResources().getColor(AppResources.Color2.topic_color, null);
            } else {
                color = activity.getContext().getResources().getColor(AppResources.Color2.topic_color);
            }

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            spannableString.setSpan(colorSpan, 0, topicName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A ClickableSpan gets taps only when the TextView uses LinkMovementMethod. It is set
            // whenever a topic was found, even if only the color span was applied.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    class ArticleBaseHolder extends MessageViewHolder {
        protected View container;
        protected ImageView avatarView2;
        protected TextView replyName;
        protected ExpandableTextView expandableText;

        public ArticleBaseHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    class ArticleViewHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView timeText;
        private ImageView articleImage;
        private TextView articleTitleView;
        private TextView articleDescView;
        private TextView articleUrlView;
        private TextView articleFromView;
        private ImageView attenMsgImage;
        private View articleView;
        private ImageView avatarView;

        public ArticleViewHolder(View itemView, int type) {
            super(itemView, type);
        }

    }

    class FileViewHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView iconView;
        private ImageView imageView;
        private ImageView avatarView;
        private TextView timeText;
        private View contentView;
        private TextView captionText;
        private TextView detailText;

        public FileViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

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

    class ReceivedVideoViewHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView avatarView;
        private TextView timeText;
        private View contentView;
        private TextView captionText;
        private TextView durationView;
        private TextView abstractView;
        private ImageView imageView2;

        public ReceivedVideoViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    class CardViewHolder3 extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView timeText;
        private ImageView articleImage;
        private TextView captionText;
        private TextView abstractView;
        private TextView appNameView;
        private ImageView appLogoImage;
        private ImageView avatarView;
        private ImageView attenMsgImage;
        private View articleView;

        public CardViewHolder3(View itemView, int type) {
            super(itemView, type);
        }
    }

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

    class ForwardHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView timeText;
        private ImageView avatarView;
        private ImageView iconView;
        private View contentView;
        private TextView captionText;
        private TextView extraView;
        private TextView detailText;

        public ForwardHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    private boolean isGeneralizedSingle(String chatType) {
        return ChatMessage.isGeneralizedSingleMessage(chatType);
    }

    /**
     * The sender name is shown only when a sender is found and from differs from with. Otherwise
     * it is hidden, so a recycled holder never keeps an old name. getFrom() must not be null here.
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
        // The last argument is true only when the context is a NewUnStableChatActivity or a
        // ChatActivity.
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity || ChatActivity.class.isInstance(context));
        // The timestamp string must parse as a long. A non-numeric or null value throws
        // NumberFormatException from Long.parseLong.
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        // The message is set as the tag before any listener is attached. The shared listeners find
        // which message was hit through the view's tag.
        holder.cardView.setTag(msg);
        // In select mode the card view drops click, touch and long-click handlers, and the avatar
        // drops long click, so only the row-level selection reacts.
        if (isSelectMode()) {
            holder.cardView.setOnLongClickListener(null);
            holder.cardView.setLongClickable(false);
            holder.cardView.setOnClickListener(null);
            holder.cardView.setOnTouchListener(null);
            holder.cardView.setClickable(false);
            holder.avatarView.setOnLongClickListener(null);
            holder.avatarView.setLongClickable(false);

        } else {
            if (itemLongClickListener2 != null) {
                holder.cardView.setOnLongClickListener(itemLongClickListener2);
            }
            if (articleListener != null) {
                holder.cardView.setOnClickListener(articleListener);
                // The same MessageClickListener instance acts as both the click and the touch
                // listener.
                holder.cardView.setOnTouchListener(articleListener);
            }
            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    /**
     * Same sender-name, avatar and time rules as bindVideo. The content view uses
     * articleClickListener2 for clicks.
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
        bindFileInfo(msg, holder.captionText, holder.imageView, holder.detailText);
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
            if (itemLongClickListener2 != null) {
                holder.contentView.setOnLongClickListener(itemLongClickListener2);
            }
            if (articleClickListener2 != null) {
                holder.contentView.setOnClickListener(articleClickListener2);
                holder.contentView.setOnTouchListener(articleClickListener2);
            }
            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }

    }

    /**
     * Same layout of steps as bindFile. Clicks on the content view go to articleClickListener, but
     * they are attached only when articleListener is non-null.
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
        bindVoiceInfo(msg, holder.captionText, holder.detailText, holder.extraView);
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
            if (itemLongClickListener2 != null) {
                holder.contentView.setOnLongClickListener(itemLongClickListener2);
            }
            if (articleListener != null) {
                holder.contentView.setOnClickListener(articleClickListener);
                holder.contentView.setOnTouchListener(articleClickListener);
            }
            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    /**
     * Same steps as the other bind methods. Clicks on the content go to cardClickListener.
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
        updateEncryptionAttention(msg, holder.bubbleIcon, holder.imageView2);
        bindTextInfo(msg, holder.captionText, holder.abstractView, holder.durationView);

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
            if (itemLongClickListener2 != null) {
                holder.contentView.setOnLongClickListener(itemLongClickListener2);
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
     * Unlike the other bind methods, select mode here clears only long clicks. The article view's
     * click and touch handlers are not changed.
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
            if (itemLongClickListener2 != null) {
                holder.articleView.setOnLongClickListener(itemLongClickListener2);
            }

            if (avatarLongClickListener != null) {
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
            }
        }

    }

    /**
     * The tag is set before the share info is bound, so the article view already carries this
     * message when linkClickListener fires.
     */
    private void bindCard(ChatMessage msg, CardViewHolder3 holder) {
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
            if (itemLongClickListener2 != null) {
                holder.articleView.setOnLongClickListener(itemLongClickListener2);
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
     * Touch listeners are set on plain views here, which the accessibility lint check flags; the
     * annotation silences that check.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindMultiImage(ChatMessage msg, CardViewHolder holder, User senderUser) {
        updateSendStatus(msg, holder.thumbnailOne, holder.bubbleIcon, holder.nameText, null);
        updateEncryptionAttention(msg, holder.thumbnailTwo, holder.playIcon);
        loadAvatar(holder.avatarView, senderUser, context instanceof NewUnStableChatActivity);
        bindCardInfo(msg, holder.statusText, holder.thumbnailThree, holder.captionText, holder.detailText);
        holder.timeText.setText(TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));

        // Name, bubble and content each get the message as their tag, because each of them has its
        // own listener that reads the tag.
        holder.nameText.setTag(msg);
        holder.bubbleIcon.setTag(msg);
        holder.contentView.setTag(msg);
        // Select mode strips click and touch handlers from all three tagged views. It also forces
        // them non-clickable, because setting a null listener would leave them clickable.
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
            // bubbleIcon gets avatarClickListener while nameText gets avatarClickListener2, and
            // each is attached only when it is non-null.
            if (avatarClickListener != null) {
                holder.bubbleIcon.setOnClickListener(avatarClickListener);
                holder.bubbleIcon.setOnTouchListener(avatarClickListener);
            }
            if (itemLongClickListener2 != null) {
                holder.contentView.setOnLongClickListener(itemLongClickListener2);
            }
            if (articleListener != null) {
                holder.contentView.setOnClickListener(articleListener);
                holder.contentView.setOnTouchListener(articleListener);
            }

            if (avatarClickListener2 != null) {
                holder.nameText.setOnClickListener(avatarClickListener2);
                holder.nameText.setOnTouchListener(avatarClickListener2);
            }

        }


    }

}
