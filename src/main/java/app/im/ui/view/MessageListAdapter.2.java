package app.im.ui.view;

import ak.event.ChatMessageEvent;
import app.R;
import ak.im.listener.MessageClickListener;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.LabeledValue;
import app.im.module.ProgressValue;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.AudioDownloadTask;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.chat.utils.EmojiUtils;
import app.chat.utils.ImageLoadUtils;
import app.chat.utils.ScreenUtils;
import app.chat.utils.TimeUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.app.CallLog;

/**
 * 聊天列表适配器
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    // unique id of the audio message that is currently playing
    private String clickAudioMessageId = "";
    private View.OnLongClickListener itemLongClickListener2 = null;
    /**
     * Unread received messages collected while binding.
     */
    private List<ChatMessage> messages2 = new ArrayList<>();
    private View.OnLongClickListener avatarLongClickListener = null;
    private MessageClickListener audioClickListener = null;
    private MessageClickListener rightAudioClickListener = null;
    private MessageClickListener videoClickListener = null;
    private MessageClickListener imageClickListener = null;
    private MessageClickListener fileClickListener = null;
    private MessageClickListener burnClickListener = null;
    private MessageClickListener burnVideoClickListener = null;
    private MessageClickListener avatarClickListener = null;
    private MessageClickListener avatarClickListener2 = null;
    private MessageClickListener selectClickListener = null;
    private MessageClickListener callClickListener = null;
    SelectModeHolder selectMode = new SelectModeHolder();
    private List<ProgressValue> messages;
    private IBaseActivity activity;
    private Context context;
    private String chatType;
    private Group group;
    private LayoutInflater inflater;
    private int screenWidth;

    /**
     * Holds the adapter's current selection mode value; it starts at 0.
     */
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
     * Base holder for all rows. viewType is fixed at creation and picks the onBindViewHolder
     * branch. uniqueId, message and position are filled on bind only for item types that carry a
     * ChatMessage.
     */
    public static abstract class MessageViewHolder extends RecyclerView.ViewHolder {
        /**消息的unique id*/
        public String uniqueId;
        public ChatMessage message;
        int viewType;
        int position;
        protected View rootView;
        protected ImageView selectIcon;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            this.rootView = itemView;
            // findViewById returns null when the row layout has no iv_msg_select view. Only cases
            // that show a selection icon need it.
            selectIcon = (ImageView) itemView.findViewById(R.id.iv_msg_select);
            this.viewType = viewType;
        }
    }

    public static class SelectionState {
        boolean selected;
    }

    /**
     * Holder for view type 25, bound by bindImage.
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
     * Holder for view type 24, received call records.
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
     * Holder for view type 27, bound by bindText.
     */
    class ReceivedVideoViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView captionText;
        private TextView abstractView;
        private TextView durationView;
        private TextView timeText;
        private ImageView imageView2;
        private View contentView;

        public ReceivedVideoViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 26, bound by bindVoice.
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
     * Holder for view type 29, bound by bindCard.
     */
    class CardViewHolder3 extends ArticleBaseHolder {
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

        public CardViewHolder3(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 28, bound by bindFile.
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
     * Holder for view type 23, bound by bindVideo.
     */
    class ImageReceivedViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private TextView messageNickname;
        private ImageView avatar;
        private ImageView securityImage;
        private TextView cardType;
        private TextView accountIdText;
        private TextView captionText;
        private TextView timeText;
        private ImageView attenMsgImage;
        private View cardView;

        public ImageReceivedViewHolder(View v, int type) {
            super(v, type);
        }
    }

    /**
     * Holder for view type 20, received files.
     */
    public class FileViewHolder2 extends LinkBaseHolder {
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

        public FileViewHolder2(View v, int type) {
            super(v, type);
        }
    }

    /**
     * Holder for view type 19, received video. bodyText shows the sender name and statusIcon shows
     * the thumbnail.
     */
    class LeftTextViewHolder extends ArticleBaseHolder {
        private View background;
        private TextView bodyText;
        private ImageView avatarView8;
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
     * Holder for view type 18, received audio.
     */
    class LeftAudioViewHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView avatarView6;
        private TextView audioButton;
        private ImageView securityImage;
        private TextView detailView3;
        private RelativeLayout audioLayout;
        private ImageView attentionImage;
        private ImageView unreadIcon;

        public LeftAudioViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 17, received images.
     */
    class AppLogoHolder extends ArticleBaseHolder {
        private View rootView3;
        private TextView nickname;
        private ImageView avatarView7;
        private ImageView imageView;
        private ImageView securityImage;
        private TextView detailView;
        private ImageView attenMsgImage;

        public AppLogoHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * Holder for view type 21, received burn-after-read messages.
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
     * Holder for view type 40, sent call records.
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
     * Binds one row. The holder's own viewType, fixed when it was created, picks the branch, and
     * each branch casts the holder to a concrete class. The cast throws if a type and its holder
     * class get out of step. RecyclerView reuses holders across messages, so every branch sets
     * each visibility both ways. In select mode each branch clears listeners and clickable flags,
     * and otherwise it re-attaches them, so a view never keeps state from the message it showed
     * before.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        // isKp is true only when the adapter's context is a NewUnStableChatActivity. It is passed
        // to every loadAvatar call, and case 24 also widens it to ChatActivity.
        boolean isKp = NewUnStableChatActivity.class.isInstance(context);

        final int viewType = holder.viewType;

        final ProgressValue chatItem = messages.get(position);
        String type = chatItem.getType();
        // Only these item types carry a ChatMessage value, so only they fill the holder's
        // uniqueId, message and position. Other items, such as the LabeledValue rows bound in case
        // 1, leave those holder fields as they were. The cast throws ClassCastException if one of
        // these types ever carries a different value class.
        if ("text".equals(type) || "image".equals(type) || "card".equals(type) || "muc_vote".equals(type) || "articles".equals(type) || "webpage".equals(type) || "muc_review".equals(type) || "audio".equals(type) || "video".equals(type) || "file".equals(type) || "tips".equals(type) || ChatMessage.isCallType(type)) {
            ChatMessage tmpMessage = (ChatMessage) chatItem.getValue();
            // Every bind of an unread received message appends it to messages2. Nothing here
            // removes entries or checks for duplicates, so scrolling a still-unread message back
            // into view adds it again.
            if ("recv_message".equals(tmpMessage.getDir()) && "unread".equals(tmpMessage.getReadStatus())) {
                messages2.add(tmpMessage);
            }
            holder.uniqueId = tmpMessage.getUniqueId();
            holder.message = tmpMessage;
            holder.position = position;
        }

        // Marking as read on bind is limited to an activity that is not stopped and to the types
        // listed here. Audio, video, file and call types are not in the list, so they stay
        // "unread" after being shown. That lets cases 18, 19 and 20 keep their unread dot until
        // something else changes the status. "screenshot" is marked read here even though the list
        // above does not give it a uniqueId.
        if (!activity.isStoped() && ("text".equals(type) || "image".equals(type) || "card".equals(type) || "muc_vote".equals(type) || "articles".equals(type) || "webpage".equals(type) || "muc_review".equals(type) || "screenshot".equals(type) || "tips".equals(type))) {
            ChatMessage tmpMsg = (ChatMessage) chatItem.getValue();
            // Burn-after-read messages are never marked read by binding. getReadStatus() is called
            // without a null check, so a received message in these types must always have a read
            // status.
            if ("recv_message".equals(tmpMsg.getDir()) && tmpMsg.getReadStatus().equals("unread") && !"burn_after_read".equals(tmpMsg.getDestroy())) {
                // The status is changed before the event is posted, so subscribers to
                // ChatMessageEvent see "read" on the same object the adapter holds.
                tmpMsg.setReadStatus("read");
                EventBus.getDefault().post(new ChatMessageEvent(tmpMsg));
            }
        }
        switch (viewType) {
            case 1: {
                // This row's value must be a LabeledValue; its label is written to the time text.
                TipHolder tipHolder = (TipHolder) holder;
                LabeledValue lv = (LabeledValue) chatItem.getValue();
                tipHolder.timeText.setText(lv.label);
                break;
            }
            case 4:
            case 5: {
                // screenshot notice
                TipsViewHolder tipsViewHolder = (TipsViewHolder) holder;
                ChatMessage chatMessage = (ChatMessage) chatItem.getValue();
                // The timestamp must be a decimal string that Long.parseLong accepts. Any other
                // value throws NumberFormatException and stops the bind. The same holds for every
                // getTimestamp() parse in this method.
                String ishot = TimeUtils.getMDHM(Long.parseLong(chatMessage.getTimestamp()));

                // Screenshot notices with null content set no text at all.
                if (chatMessage.getContent() != null && "send_message".equals(chatMessage.getDir())) {
                    String text = context.getResources().getString(R.string.you) + context.getResources().getString(R.string.yu) + ishot + context.getResources().getString(R.string.screenshot);
                    tipsViewHolder.contentText.setText(text);
                } else if (chatMessage.getContent() != null && "recv_message".equals(chatMessage.getDir())) {
                    GroupUser sfs = null;
                    User Smuser = null;
                    // The screenshot taker is looked up among contacts for "single" and "unstable"
                    // chats, and among the group's members for "group" chats. Group rows need the
                    // group field to be set.
                    if ("single".equals(chatMessage.getChatType()) || "unstable".equals(chatMessage.getChatType())) {
                        Smuser = UserManager.getInstance().getUserIncontacters(chatMessage.getFrom());
                    } else if ("group".equals(chatMessage.getChatType())) {
                        sfs = group.getMemberByJID(chatMessage.getFrom());
                    }

                    // The stored content is compared with string resources in the current locale,
                    // and the notice is rebuilt with the sender's display name. Content that
                    // matches none of the known strings is shown unchanged.
                    if (context.getResources().getString(R.string.you_recv_a_screenshot_single).equals(chatMessage.getContent()) || context.getResources().getString(R.string.you_recv_a_screenshot_unstable).equals(chatMessage.getContent())) {
                        if (Smuser != null) {
                            try {
                                String text = Smuser.getDisplayName() + context.getResources().getString(R.string.yu) + ishot + context.getResources().getString(R.string.screenshot);
                                tipsViewHolder.contentText.setText(text);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_burn).equals(chatMessage.getContent())) {

                        if (Smuser != null) {
                            String text = Smuser.getDisplayName() + context.getResources().getString(R.string.yu) + ishot + context.getResources().getString(R.string.screenshot_burn);
                            tipsViewHolder.contentText.setText(text);
                        } else if (sfs != null) {
                            String text = sfs.getDisplayName() + context.getResources().getString(R.string.yu) + ishot + context.getResources().getString(R.string.screenshot_burn);
                            tipsViewHolder.contentText.setText(text);
                        }

                    } else if (context.getResources().getString(R.string.you_recv_a_screenshot_group).equals(chatMessage.getContent())) {

                        if (sfs != null) {
                            String text = sfs.getDisplayName() + context.getResources().getString(R.string.yu) + ishot + context.getResources().getString(R.string.screenshot);
                            tipsViewHolder.contentText.setText(text);
                        }
                    } else {
                        tipsViewHolder.contentText.setText(chatMessage.getContent());
                    }
                }
                break;
            }
            case 6: {
                ArticleGroupHolder articleGroupHolder = (ArticleGroupHolder) holder;
                bindContactHolder((ChatMessage) chatItem.getValue(), articleGroupHolder);
                break;
            }
            case 7: {
                ArticleMultiHolder articleMultiHolder = (ArticleMultiHolder) holder;
                ChatMessage chatMessage2 = (ChatMessage) chatItem.getValue();
                bindMultiArticleHolder(chatMessage2, articleMultiHolder);
                articleMultiHolder.articleView.setTag(chatMessage2);
                break;
            }
            case 16: {
                // received text message
                EmojiHolder emojiHolder = (EmojiHolder) holder;
                ChatMessage chatMessage25 = (ChatMessage) chatItem.getValue();
                User user101 = getSenderUser(chatMessage25);

                if (!"group".equals(chatMessage25.getChatType())) {
                    emojiHolder.avatarView.setVisibility(View.GONE);
                    // On screens at least 720 pixels wide, non-group rows get a 250dp text limit
                    // and a 230dp container. The layout params object is changed in place, without
                    // calling setLayoutParams.
                    if (screenWidth >= 720) {
                        emojiHolder.contentText.setMaxWidth(DensityUtils.dip2px(250));
                        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) emojiHolder.container.getLayoutParams();
                        layoutParams2.width = DensityUtils.dip2px(230);
                    }
                } else {
                    emojiHolder.avatarView.setVisibility(View.VISIBLE);
                }
                // The sender's name is shown only when the sender differs from the conversation
                // id, and never in "unstable" chats.
                if (!chatMessage25.getFrom().equals(chatMessage25.getWith()) && !"unstable".equals(chatMessage25.getChatType())) {
                    if (user101 != null) {
                        String nickname = getDisplayName(user101, chatMessage25);
                        emojiHolder.nickname.setText(nickname);
                    } else {
                        emojiHolder.nickname.setVisibility(View.GONE);
                    }
                    emojiHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.nickname.setVisibility(View.GONE);
                }
                bindReplyView(emojiHolder, chatMessage25);
                SpannableString spannableString;
                // A null body is shown as empty text, and spannableString stays null so the time
                // layout below takes the short-text branch.
                if (chatMessage25.getContent() != null) {
                    // Emoji images are sized 80 on screens at least 1080 pixels wide, and 60
                    // otherwise.
                    if (screenWidth >= 1080) {
                        spannableString = EmojiUtils.getExpressionString(context,
                                chatMessage25.getContent(), 80);
                    } else {
                        spannableString = EmojiUtils.getExpressionString(context,
                                chatMessage25.getContent(), 60);
                    }
                    setTopicSpan(spannableString, emojiHolder.contentText, chatMessage25);
                    emojiHolder.contentText.setText(spannableString);
                } else {
                    emojiHolder.contentText.setText("");
                    spannableString = null;
                }

                // Listeners attached to this row are shared by all rows and find the message
                // through the view tag. Each tag must be set on the same view the listener is
                // attached to.
                emojiHolder.contentText.setTag(chatMessage25);
                emojiHolder.contentLayout.setTag(chatMessage25);
                loadAvatar(emojiHolder.avatarView, user101, isKp);

                // getSecurity() is called without a null check here and in several other cases, so
                // these message types must always carry a security value.
                if (chatMessage25.getSecurity().equals("encryption")) {
                    emojiHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.securityIcon.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage25.getmAttention())) {
                    emojiHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    emojiHolder.attentionImage.setVisibility(View.GONE);
                }

                // long text shows the time below the bubble, short text beside it
                if (spannableString != null && spannableString.length() > 10) {
                    emojiHolder.timeView.setVisibility(View.GONE);
                    emojiHolder.timeTextBottom.setVisibility(View.VISIBLE);
                    if (chatMessage25.getSecurity().equals("encryption")) {
                        emojiHolder.securityIconBottom.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.securityIconBottom.setVisibility(View.GONE);
                    }
                    emojiHolder.securityIcon.setVisibility(View.GONE);
                    //截取时间串
                    emojiHolder.timeTextBottom.setText(TimeUtils.getHM(Long.parseLong(chatMessage25.getTimestamp())));
                } else {
                    emojiHolder.timeTextBottom.setVisibility(View.GONE);
                    emojiHolder.timeView.setVisibility(View.VISIBLE);
                    emojiHolder.securityIconBottom.setVisibility(View.GONE);
                    if (chatMessage25.getSecurity().equals("encryption")) {
                        emojiHolder.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        emojiHolder.securityIcon.setVisibility(View.GONE);
                    }
                    emojiHolder.timeView.setText(TimeUtils.getHM(Long.parseLong(chatMessage25.getTimestamp())));
                }
                String messageChatType = chatMessage25.getChatType();
                if ("single".equals(messageChatType) || "unstable".equals(messageChatType)) {
                    emojiHolder.contentText.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_single_msg_txt_width));
                }

                // In select mode the text view is disabled and unfocusable, and its listeners are
                // removed, so taps are not taken by links or long-press menus. Because setText
                // above always installs a fresh spannable, no links from an earlier bind remain in
                // this mode.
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
                    if (itemLongClickListener2 != null) {
                        emojiHolder.contentLayout.setOnLongClickListener(itemLongClickListener2);
                        emojiHolder.contentText.setOnLongClickListener(itemLongClickListener2);
                    }

                    if (avatarLongClickListener != null) {
                        emojiHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }

                    // Links are added only outside select mode. Web, email and map addresses come
                    // first, then numbers matching ScreenUtils.getPattern() become "tel:" links.
                    Linkify.addLinks(emojiHolder.contentText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                    Linkify.addLinks(emojiHolder.contentText, ScreenUtils.getPattern(), "tel:");
                    // Enabled and focusable are restored explicitly, since the same view may have
                    // been disabled when it was last bound in select mode.
                    emojiHolder.contentText.setEnabled(true);
                    emojiHolder.contentText.setFocusable(true);
                }

                emojiHolder.contentLayout.setTag(chatMessage25);

                emojiHolder.contentText.setTag(chatMessage25);
                break;
            }
            case 17: {
                // received image
                AppLogoHolder appLogoHolder = (AppLogoHolder) holder;
                ChatMessage chatMessage20 = (ChatMessage) chatItem.getValue();
                User user20 = getSenderUser(chatMessage20);

                // The name is shown only when the sender differs from the conversation id and the
                // sender is known. In every other case it is hidden.
                if (!chatMessage20.getFrom().equals(chatMessage20.getWith())) {
                    if (user20 != null) {
                        String nickname = getDisplayName(user20, chatMessage20);
                        appLogoHolder.nickname.setText(nickname);

                        appLogoHolder.nickname.setVisibility(View.VISIBLE);
                    } else {
                        appLogoHolder.nickname.setVisibility(View.GONE);
                    }
                } else {
                    appLogoHolder.nickname.setVisibility(View.GONE);
                }

                if (!"group".equals(chatMessage20.getChatType())) {
                    appLogoHolder.avatarView7.setVisibility(View.GONE);
                } else {
                    appLogoHolder.avatarView7.setVisibility(View.VISIBLE);
                }
                loadAvatar(appLogoHolder.avatarView7, user20, isKp);

                bindReplyView(appLogoHolder, chatMessage20);
                if (isSelectMode()) {
                    appLogoHolder.imageView.setOnClickListener(null);
                    appLogoHolder.imageView.setOnTouchListener(null);
                    appLogoHolder.imageView.setClickable(false);
                    appLogoHolder.imageView.setOnLongClickListener(null);
                    appLogoHolder.imageView.setLongClickable(false);

                    appLogoHolder.avatarView7.setOnLongClickListener(null);
                    appLogoHolder.avatarView7.setLongClickable(false);
                } else {
                    if (imageClickListener != null) {
                        appLogoHolder.imageView.setOnClickListener(imageClickListener);
                        appLogoHolder.imageView.setOnTouchListener(imageClickListener);
                    }

                    if (itemLongClickListener2 != null) {
                        appLogoHolder.imageView.setOnLongClickListener(itemLongClickListener2);
                    }

                    if (avatarLongClickListener != null) {
                        appLogoHolder.avatarView7.setOnLongClickListener(avatarLongClickListener);
                    }
                }

                // The same scaled size sizes the bubble and is passed to the bitmap load, so the
                // placeholder and the final image fill the same area.
                int[] imageSize1 = ImageLoadUtils.calculateScaledSize(chatMessage20);
                applyLeftBubble(appLogoHolder.container, appLogoHolder.rootView3, appLogoHolder.imageView, imageSize1);
                ImageView imageView12 = appLogoHolder.imageView;
                appLogoHolder.detailView.setText(TimeUtils.getHM(Long.parseLong(chatMessage20.getTimestamp())));
                ImageLoadUtils.loadBitmap(chatMessage20, imageView12, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize1);

                if ("encryption".equals(chatMessage20.getSecurity())) {
                    appLogoHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    appLogoHolder.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage20.getmAttention())) {
                    appLogoHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    appLogoHolder.attenMsgImage.setVisibility(View.GONE);
                }

                imageView12.setTag(chatMessage20);
                break;
            }
            case 18: {
                // received audio
                LeftAudioViewHolder leftAudioViewHolder = (LeftAudioViewHolder) holder;
                ChatMessage chatMessage10 = (ChatMessage) chatItem.getValue();

                User user92 = getSenderUser(chatMessage10);
                if (user92 != null && !chatMessage10.getFrom().equals(chatMessage10.getWith())) {
                    String nickanme = getDisplayName(user92, chatMessage10);
                    leftAudioViewHolder.nameText.setText(nickanme);
                    leftAudioViewHolder.nameText.setVisibility(View.VISIBLE);
                } else {
                    leftAudioViewHolder.nameText.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage10.getChatType())) {
                    leftAudioViewHolder.avatarView6.setVisibility(View.GONE);
                } else {
                    leftAudioViewHolder.avatarView6.setVisibility(View.VISIBLE);
                }
                // The audio download is started on every bind of a received audio row, before
                // listeners and animation state are set.
                AudioDownloadTask.downloadAudio(context, chatMessage10);

                bindReplyView(leftAudioViewHolder, chatMessage10);
                if (isSelectMode()) {
                    leftAudioViewHolder.audioLayout.setOnClickListener(null);
                    leftAudioViewHolder.audioLayout.setOnTouchListener(null);
                    leftAudioViewHolder.audioLayout.setClickable(false);

                    leftAudioViewHolder.audioLayout.setOnLongClickListener(null);
                    leftAudioViewHolder.audioLayout.setLongClickable(false);

                    leftAudioViewHolder.avatarView6.setOnLongClickListener(null);
                    leftAudioViewHolder.avatarView6.setLongClickable(false);
                } else {
                    if (audioClickListener != null) {
                        leftAudioViewHolder.audioLayout.setOnClickListener(audioClickListener);
                        leftAudioViewHolder.audioLayout.setOnTouchListener(audioClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        leftAudioViewHolder.audioLayout.setOnLongClickListener(itemLongClickListener2);
                    }
                    if (avatarLongClickListener != null) {
                        leftAudioViewHolder.avatarView6.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                loadAvatar(leftAudioViewHolder.avatarView6, user92, isKp);

                leftAudioViewHolder.detailView3.setText(TimeUtils.getHM(Long.parseLong(chatMessage10.getTimestamp())));
                leftAudioViewHolder.audioButton.setText(TimeUtils.getAudioDur(chatMessage10.getAttachment().getAudioLength()));
                // Index 0 of getCompoundDrawables() is the left drawable: received audio shows its
                // icon on the left. The cast assumes the layout sets an AnimationDrawable there; a
                // missing drawable would make the cast and start() fail.
                Drawable audioleft = leftAudioViewHolder.audioButton.getCompoundDrawables()[0];

                // Only the message whose uniqueId equals clickAudioMessageId animates. Every other
                // row is reset to frame 0 and stopped. Without the reset, a reused holder would
                // keep animating the speaker icon of the previous audio row.
                if (chatMessage10.getUniqueId().equals(clickAudioMessageId)) {
                    AppLogger.i("MessageListAdapter", "check play audio:-start:" + position);
                    ((AnimationDrawable) audioleft).start();
                } else {
                    AppLogger.i("MessageListAdapter", "check play audio:-stop:" + position);
                    ((AnimationDrawable) audioleft).selectDrawable(0);
                    ((AnimationDrawable) audioleft).stop();
                }
                if (chatMessage10.getSecurity().equals("encryption")) {
                    leftAudioViewHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    leftAudioViewHolder.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage10.getmAttention())) {
                    leftAudioViewHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    leftAudioViewHolder.attentionImage.setVisibility(View.GONE);
                }

                // The unread dot follows the read status only for type "audio". Other types routed
                // to this holder always hide it.
                try {
                    if ("audio".equals(chatMessage10.getType())) {
                        if ("unread".equals(chatMessage10.getReadStatus())) {
                            leftAudioViewHolder.unreadIcon.setVisibility(View.VISIBLE);
                        } else {
                            leftAudioViewHolder.unreadIcon.setVisibility(View.GONE);
                        }
                    } else {
                        leftAudioViewHolder.unreadIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    AppLogger.w("MessageListAdapter", "err happen :" + e);
                }
                leftAudioViewHolder.audioLayout.setTag(chatMessage10);
                break;
            }
            case 19: {
                // received video
                LeftTextViewHolder leftMessageViewHolder = (LeftTextViewHolder) holder;
                ChatMessage chatMessage9 = (ChatMessage) chatItem.getValue();
                User user9 = getSenderUser(chatMessage9);
                if (user9 != null && !chatMessage9.getFrom().equals(chatMessage9.getWith())) {
                    String nickanme = getDisplayName(user9, chatMessage9);
                    leftMessageViewHolder.bodyText.setText(nickanme);
                    leftMessageViewHolder.bodyText.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder.bodyText.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage9.getChatType())) {
                    leftMessageViewHolder.avatarView8.setVisibility(View.GONE);
                } else {
                    leftMessageViewHolder.avatarView8.setVisibility(View.VISIBLE);
                }
                bindReplyView(leftMessageViewHolder, chatMessage9);

                if (isSelectMode()) {

                    leftMessageViewHolder.statusIcon.setOnClickListener(null);
                    leftMessageViewHolder.statusIcon.setClickable(false);
                    leftMessageViewHolder.statusIcon.setOnLongClickListener(null);
                    leftMessageViewHolder.statusIcon.setLongClickable(false);

                    leftMessageViewHolder.avatarView8.setOnLongClickListener(null);
                    leftMessageViewHolder.avatarView8.setLongClickable(false);
                } else {
                    if (videoClickListener != null) {
                        leftMessageViewHolder.statusIcon.setOnClickListener(videoClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        leftMessageViewHolder.statusIcon.setOnLongClickListener(itemLongClickListener2);
                    }
                    if (avatarLongClickListener != null) {
                        leftMessageViewHolder.avatarView8.setOnLongClickListener(avatarLongClickListener);
                    }
                }

                final int[] imageSize9 = ImageLoadUtils.calculateScaledSize(chatMessage9);
                // statusIcon holds the video thumbnail and is the view that receives the video
                // click.
                ImageView imageView10 = leftMessageViewHolder.statusIcon;
                applyLeftBubble(leftMessageViewHolder.container, leftMessageViewHolder.background, imageView10, imageSize9);

                loadAvatar(leftMessageViewHolder.avatarView8, user9, isKp);
                leftMessageViewHolder.detailView.setText(TimeUtils.getHM(Long.parseLong(chatMessage9.getTimestamp())));
                ImageLoadUtils.loadBitmap(chatMessage9, imageView10, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize9);

                if ("encryption".equals(chatMessage9.getSecurity())) {
                    leftMessageViewHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder.iconView.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage9.getmAttention())) {
                    leftMessageViewHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder.attentionImage.setVisibility(View.GONE);
                }

                // The unread dot follows the read status only for type "video". Other types routed
                // to this holder always hide it.
                try {
                    if ("video".equals(chatMessage9.getType())) {
                        if ("unread".equals(chatMessage9.getReadStatus())) {
                            leftMessageViewHolder.footerView.setVisibility(View.VISIBLE);
                        } else {
                            leftMessageViewHolder.footerView.setVisibility(View.GONE);
                        }
                    } else {
                        leftMessageViewHolder.footerView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    AppLogger.w("MessageListAdapter", "err happen video :" + e);
                }

                imageView10.setTag(chatMessage9);
                break;
            }
            case 20: {
                // received file
                FileViewHolder2 fileViewHolder2 = (FileViewHolder2) holder;
                ChatMessage chatMessage12 = (ChatMessage) chatItem.getValue();
                User user12 = getSenderUser(chatMessage12);
                bindReplyView(fileViewHolder2, chatMessage12);
                // In "unstable" chats the name line is hidden even when the sender is known. For
                // other chats it is shown, though its text is only updated when the sender is
                // known.
                if (!chatMessage12.getFrom().equals(chatMessage12.getWith()) && !"unstable".equals(chatMessage12.getChatType())) {
                    if (user12 != null) {
                        String nickname = getDisplayName(user12, chatMessage12);
                        fileViewHolder2.nameText.setText(nickname);
                    }
                    fileViewHolder2.nameText.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder2.nameText.setVisibility(View.GONE);
                }

                if (!"group".equals(chatMessage12.getChatType())) {
                    fileViewHolder2.avatarView.setVisibility(View.GONE);
                } else {
                    fileViewHolder2.avatarView.setVisibility(View.VISIBLE);
                }

                loadAvatar(fileViewHolder2.avatarView, user12, isKp);
                fileViewHolder2.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage12.getTimestamp())));

                if (chatMessage12.getSecurity().equals("encryption")) {
                    fileViewHolder2.securityImage.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder2.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage12.getmAttention())) {
                    fileViewHolder2.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder2.attenMsgImage.setVisibility(View.GONE);
                }
                // With no attachment, the name, size, icon and file status are all left as they
                // were. A null filename or null size shows the cant_get_file_name text.
                if (chatMessage12.getAttachment() != null) {
                    if (chatMessage12.getAttachment().getFilename() != null) {
                        fileViewHolder2.fileNameText.setText(chatMessage12.getAttachment().getFilename());
                    } else {
                        fileViewHolder2.fileNameText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    if (chatMessage12.getAttachment().getFileSize() != null) {
                        fileViewHolder2.fileSizeText.setText(chatMessage12.getAttachment().getFileSize());
                    } else {
                        fileViewHolder2.fileSizeText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    refreshFileIcon2(chatMessage12, fileViewHolder2.fileIcon, false);
                    String fileStatus = chatMessage12.getAttachment().getFileStatus();
                    bindFileStatus(fileViewHolder2.downloadProgressBar, fileViewHolder2.downloadProgressView, fileViewHolder2.fileState, fileStatus, null, null);
                }

                if (isSelectMode()) {
                    fileViewHolder2.actionLayout.setOnLongClickListener(null);
                    fileViewHolder2.actionLayout.setLongClickable(false);

                    fileViewHolder2.actionLayout.setOnClickListener(null);
                    fileViewHolder2.actionLayout.setOnTouchListener(null);
                    fileViewHolder2.actionLayout.setClickable(false);

                    fileViewHolder2.avatarView.setOnLongClickListener(null);
                    fileViewHolder2.avatarView.setLongClickable(false);
                } else {
                    if (itemLongClickListener2 != null) {
                        fileViewHolder2.actionLayout.setOnLongClickListener(itemLongClickListener2);
                    }

                    if (fileClickListener != null) {
                        fileViewHolder2.actionLayout.setOnClickListener(fileClickListener);
                        fileViewHolder2.actionLayout.setOnTouchListener(fileClickListener);
                    }

                    if (avatarLongClickListener != null) {
                        fileViewHolder2.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }

                }

                if ("unread".equals(chatMessage12.getReadStatus())) {
                    fileViewHolder2.unreadIcon.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder2.unreadIcon.setVisibility(View.GONE);
                }
                fileViewHolder2.actionLayout.setTag(chatMessage12);
                break;
            }
            case 21: {
                // received burn-after-read message
                AudioHolder audioHolder = (AudioHolder) holder;
                ChatMessage chatMessage23 = (ChatMessage) chatItem.getValue();
                User user23 = getSenderUser(chatMessage23);

                if (user23 != null && !chatMessage23.getFrom().equals(chatMessage23.getWith())) {
                    String nickanme = getDisplayName(user23, chatMessage23);
                    audioHolder.nickname.setText(nickanme);
                    audioHolder.nickname.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.nickname.setVisibility(View.GONE);
                }
                if (!"group".equals(chatMessage23.getChatType())) {
                    audioHolder.avatarView.setVisibility(View.GONE);
                } else {
                    audioHolder.avatarView.setVisibility(View.VISIBLE);
                }
                loadAvatar(audioHolder.avatarView, user23, isKp);
                audioHolder.time.setText(TimeUtils.getHM(Long.parseLong(chatMessage23.getTimestamp())));
                // Like the sent case 37, antiShot equal to 1 selects the no-screenshot icon and
                // title. Otherwise the burn-after-read ones are used.
                if (chatMessage23.getAttachment() != null && chatMessage23.getAttachment().getAntiShot() == 1) {
                    audioHolder.burnButton.setImageResource(R.drawable.ic_noshot_message);
                    audioHolder.detailView.setText(R.string.no_shot_msg_title);
                } else {
                    audioHolder.burnButton.setImageResource(R.drawable.ic_burn_message);
                    audioHolder.detailView.setText(R.string.burn_after_read_msg_title);
                }

                // In select mode, taps on the whole row go to selectClickListener. The inner burn
                // layout and avatar lose their click and long-click handling.
                if (isSelectMode()) {
                    updateSelectIcon(audioHolder, isSelected(chatMessage23));
                    audioHolder.selectIcon.setVisibility(View.VISIBLE);
                    audioHolder.rootView.setTag(chatMessage23);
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
                    if (itemLongClickListener2 != null) {
                        audioHolder.actionLayout.setOnLongClickListener(itemLongClickListener2);
                    }

                    if (avatarLongClickListener != null) {
                        audioHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                if (chatMessage23.getSecurity().equals("encryption")) {
                    audioHolder.iconView.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.iconView.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage23.getmAttention())) {
                    audioHolder.attentionImage.setVisibility(View.VISIBLE);
                } else {
                    audioHolder.attentionImage.setVisibility(View.GONE);
                }
                audioHolder.actionLayout.setTag(chatMessage23);
                break;
            }
            case 23: {
                ImageReceivedViewHolder cardViewHolder33 = (ImageReceivedViewHolder) holder;
                ChatMessage chatMessage33 = (ChatMessage) chatItem.getValue();
                bindVideo(chatMessage33, cardViewHolder33);
                bindReplyView(cardViewHolder33, chatMessage33);
                break;
            }
            case 24: {
                // received call record
                AudioReceivedViewHolder callHolder = (AudioReceivedViewHolder) holder;
                ChatMessage chatMessage27 = (ChatMessage) chatItem.getValue();
                User user27 = getSenderUser(chatMessage27);
                if (user27 != null && !chatMessage27.getFrom().equals(chatMessage27.getWith())) {
                    String nickname = getDisplayName(user27, chatMessage27);
                    callHolder.nicknameView.setText(nickname);
                    callHolder.nicknameView.setVisibility(View.VISIBLE);
                } else {
                    callHolder.nicknameView.setVisibility(View.GONE);
                }
                // The call icon is always visible, whatever the call log says.
                callHolder.callButton.setVisibility(View.VISIBLE);
                // Call-record avatars also use the alternate avatar mode inside ChatActivity, not
                // only inside NewUnStableChatActivity.
                loadAvatar(callHolder.avatarView, user27, isKp || ChatActivity.class.isInstance(context));
                callHolder.leftTimeView.setText(TimeUtils.getHM(Long.parseLong(chatMessage27.getTimestamp())));
                // The selected state is reset on every bind and set again only for missed calls.
                // Without the reset, a reused holder would keep the missed-call styling.
                callHolder.callTitleView.setSelected(false);
                if (isSelectMode()) {
                    updateSelectIcon(callHolder, isSelected(chatMessage27));
                    callHolder.rootView.setTag(chatMessage27);
                    callHolder.rootView.setOnClickListener(selectClickListener);
                    callHolder.selectIcon.setVisibility(View.VISIBLE);
                    callHolder.callView.setOnClickListener(null);
                    callHolder.callView.setClickable(false);
                    callHolder.callView.setOnLongClickListener(null);
                    callHolder.callView.setLongClickable(false);
                } else {
                    callHolder.selectIcon.setVisibility(View.GONE);
                    callHolder.rootView.setOnClickListener(null);
                    callHolder.rootView.setClickable(false);
                    if (callClickListener != null) {
                        callHolder.callView.setOnClickListener(callClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        callHolder.callView.setOnLongClickListener(itemLongClickListener2);
                    }
                }
                String tmpPrompt = "";
                if (chatMessage27.getCallLog() != null) {
                    CallLog tmpcallog = chatMessage27.getCallLog();
                    if (tmpcallog.isVideo()) {
                        tmpPrompt = context.getString(R.string.video_msg_x);
                    }
                    AppLogger.i("MessageListAdapter", "left statuscode:" + tmpcallog.getStatusCode());
                    // A call counts as connected only if the log has a positive duration and
                    // isGoThrough() is true. Every other logged call is shown as missed.
                    if (tmpcallog.getDuration() > 0L && tmpcallog.isGoThrough()) {
                        callHolder.callButton.setImageResource(R.drawable.outgoing_call);
                        callHolder.callTitleView.setText(tmpPrompt + context.getString(R.string.call_duration)
                                + TimeUtils.getCallDurHms(tmpcallog.getDuration()));
                    } else {
                        callHolder.callButton.setImageResource(R.drawable.missed_call);
                        callHolder.callTitleView.setText(tmpPrompt + context.getString(R.string.in_call_not_get));
                        // The title is marked selected only for a missed call.
                        callHolder.callTitleView.setSelected(true);
                    }
                } else if ("call".equals(chatMessage27.getType())) {
                    callHolder.callButton.setImageResource(R.drawable.outgoing_call);
                    callHolder.callTitleView.setText("\u5bf9\u65b9\u6765\u7535");
                } else {
                    callHolder.callButton.setImageResource(R.drawable.outgoing_call);
                    callHolder.callTitleView.setText(R.string.unkown_excp);
                }
                if ("encryption".equals(chatMessage27.getSecurity())) {
                    callHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    callHolder.securityImage.setVisibility(View.GONE);
                }
                callHolder.callView.setTag(chatMessage27);
                break;
            }
            case 25: {
                ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;
                ChatMessage chatMessage30 = (ChatMessage) chatItem.getValue();
                bindImage(chatMessage30, articleViewHolder);
                bindReplyView(articleViewHolder, chatMessage30);
                if (!"group".equals(chatMessage30.getChatType())) {
                    articleViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    articleViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                // The article view is tagged so its shared listeners can find the message.
                articleViewHolder.articleView.setTag(chatMessage30);
                break;
            }
            case 26: {
                ForwardHolder forwardHolder = (ForwardHolder) holder;
                ChatMessage chatMessage31 = (ChatMessage) chatItem.getValue();
                bindVoice(chatMessage31, forwardHolder);
                bindReplyView(forwardHolder, chatMessage31);
                break;
            }
            case 27: {
                ReceivedVideoViewHolder receivedVideoViewHolder = (ReceivedVideoViewHolder) holder;
                ChatMessage chatMessage32 = (ChatMessage) chatItem.getValue();
                bindText(chatMessage32, receivedVideoViewHolder);
                bindReplyView(receivedVideoViewHolder, chatMessage32);
                break;
            }
            case 28: {
                FileViewHolder fileViewHolder = (FileViewHolder) holder;
                ChatMessage chatMessage34 = (ChatMessage) chatItem.getValue();
                bindFile(chatMessage34, fileViewHolder);
                bindReplyView(fileViewHolder, chatMessage34);
                break;
            }
            case 29: {
                CardViewHolder3 cardViewHolder3 = (CardViewHolder3) holder;
                ChatMessage chatMessage35 = (ChatMessage) chatItem.getValue();
                bindCard(chatMessage35, cardViewHolder3);
                bindReplyView(cardViewHolder3, chatMessage35);
                if (!"group".equals(chatMessage35.getChatType())) {
                    cardViewHolder3.avatarView.setVisibility(View.GONE);
                } else {
                    cardViewHolder3.avatarView.setVisibility(View.VISIBLE);
                }
                cardViewHolder3.articleView.setTag(chatMessage35);
                break;
            }
            case 32: {
                // sent text message
                EmojiTextHolder leftMessageViewHolder2 = (EmojiTextHolder) holder;
                ChatMessage chatMessage1 = (ChatMessage) chatItem.getValue();
                if (!"group".equals(chatMessage1.getChatType())) {
                    leftMessageViewHolder2.iconView.setVisibility(View.GONE);
                    if (screenWidth >= 720) {
                        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) leftMessageViewHolder2.container.getLayoutParams();
                        layoutParams3.width = DensityUtils.dip2px(230);
                    }
                } else {
                    leftMessageViewHolder2.iconView.setVisibility(View.VISIBLE);
                }
                bindReplyViewFallback(leftMessageViewHolder2, chatMessage1);

                String statusView = chatMessage1.getStatus();
                // The send state picks which of three views shows: "error" shows only the failed
                // icon, "inprogress" shows only the spinner, and anything else shows only the
                // receipts. The animation is stopped whenever the spinner is hidden.
                if ("error".equals(statusView)) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) leftMessageViewHolder2.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    leftMessageViewHolder2.sendingProgressImage.setVisibility(View.GONE);
                    leftMessageViewHolder2.sentFailedImage.setVisibility(View.VISIBLE);
                    leftMessageViewHolder2.receiptsView.setVisibility(View.GONE);
                } else if ("inprogress".equals(chatMessage1.getStatus())) {
                    leftMessageViewHolder2.sentFailedImage.setVisibility(View.GONE);
                    leftMessageViewHolder2.sendingProgressImage.setVisibility(View.VISIBLE);
                    leftMessageViewHolder2.receiptsView.setVisibility(View.GONE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) leftMessageViewHolder2.sendingProgressImage.getDrawable();
                    // The spinner is started only if it is not already running.
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                } else {
                    AnimationDrawable animationDrawable = (AnimationDrawable) leftMessageViewHolder2.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    leftMessageViewHolder2.sentFailedImage.setVisibility(View.GONE);
                    leftMessageViewHolder2.sendingProgressImage.setVisibility(View.GONE);
                    // Receipt text depends on the adapter-wide chatType and the global privacy
                    // switch, not on the message's own chat type. With the switch off, or a chat
                    // type that is neither generalized single nor "group", the receipt view is
                    // hidden.
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        leftMessageViewHolder2.receiptsView.setVisibility(View.VISIBLE);
                        // "on_destroy" shows the pending-remote-destroy text only until the read
                        // status becomes "remote_destory_status". After that, the later branch
                        // shows the finished remote-destroy text.
                        if ("on_destroy".equals(chatMessage1.getStatus()) && !"remote_destory_status".equals(chatMessage1.getReadStatus())) {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage1.getReadStatus().equals("peer_received")) {
                            // For an "unstable" chat whose message has privacy set, a
                            // "peer_received" status writes no text, so the view shows whatever
                            // text it already had.
                            if (!"unstable".equals(chatMessage1.getChatType()) || !chatMessage1.ispPrivacy()) {
                                leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage1.getReadStatus().equals("peer_read")) {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage1.getReadStatus().equals("peer_destroyed")) {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage1.getReadStatus().equals("remote_destory_status")) {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        leftMessageViewHolder2.receiptsView.setVisibility(View.VISIBLE);
                        // For group chats "on_destroy" takes priority over every read state.
                        // Outside it, "read" maps to the all_unread string, and any status not
                        // listed falls back to someone_read.
                        if (chatMessage1.getStatus().equals("on_destroy")) {
                            if (chatMessage1.getReadStatus().equals("someone_remote_destroyed")) {
                                leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage1.getReadStatus().equals("all_remote_destroyed")) {
                                leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if ("read".equals(chatMessage1.getReadStatus())) {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.all_unread));
                        } else if ("someone_read".equals(chatMessage1.getReadStatus())) {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.someone_read));
                        } else if ("all_read".equals(chatMessage1.getReadStatus())) {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.all_read));
                        } else {
                            leftMessageViewHolder2.receiptsView.setText(context.getString(R.string.someone_read));
                        }
                        // Only the group branch tags the receipt view. The receipt click listener
                        // attached below can find the message from the tag only for group rows.
                        leftMessageViewHolder2.receiptsView.setTag(chatMessage1);
                    } else {
                        leftMessageViewHolder2.receiptsView.setVisibility(View.GONE);
                    }
                }

                if ("encryption".equals(chatMessage1.getSecurity())) {
                    leftMessageViewHolder2.securityIconBottom.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder2.securityIconBottom.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage1.getmAttention())) {
                    leftMessageViewHolder2.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    leftMessageViewHolder2.attenMsgImage.setVisibility(View.GONE);
                }

                SpannableString spannableString1;
                if (chatMessage1.getContent() != null) {

                    if (screenWidth >= 1080) {
                        spannableString1 = EmojiUtils.getExpressionString(context,
                                chatMessage1.getContent(), 80);
                    } else {
                        spannableString1 = EmojiUtils.getExpressionString(context,
                                chatMessage1.getContent(), 60);
                    }
                    setTopicSpan(spannableString1, leftMessageViewHolder2.contentView, chatMessage1);
                    leftMessageViewHolder2.contentView.setText(spannableString1);
                } else {
                    leftMessageViewHolder2.contentView.setText("");
                    spannableString1 = null;
                }
                leftMessageViewHolder2.contentView.setTag(chatMessage1);
                leftMessageViewHolder2.longClickLayout.setTag(chatMessage1);
                // Sent rows load the current user's avatar, but it is shown only in group chats.
                loadAvatar(leftMessageViewHolder2.iconView, UserManager.getInstance().getUserMe(), isKp);

                //重新组织UI
                if (spannableString1 != null && spannableString1.length() > 8) {
                    leftMessageViewHolder2.timeView.setVisibility(View.GONE);//不显示时间
                    leftMessageViewHolder2.securityIconBottom.setVisibility(View.GONE);//不显示安全连接

                    //显示加密标志在底部上
                    if ("encryption".equals(chatMessage1.getSecurity())) {
                        // The icon roles are swapped compared with received text. Here the
                        // long-text layout shows securityIcon and the short layout shows
                        // securityIconBottom.
                        leftMessageViewHolder2.securityIcon.setVisibility(View.VISIBLE);
                    } else {
                        leftMessageViewHolder2.securityIcon.setVisibility(View.GONE);
                    }

                    leftMessageViewHolder2.timeTextBottom.setVisibility(View.VISIBLE);//显示底部时间
                    leftMessageViewHolder2.timeTextBottom.setText(TimeUtils.getHM(Long.parseLong(chatMessage1.getTimestamp())));
                } else {
                    leftMessageViewHolder2.timeTextBottom.setVisibility(View.GONE);//不显示底部时间
                    leftMessageViewHolder2.timeView.setVisibility(View.VISIBLE);//显示时间
                    //显示加密标记在右侧
                    if ("encryption".equals(chatMessage1.getSecurity())) {
                        leftMessageViewHolder2.securityIconBottom.setVisibility(View.VISIBLE);
                    } else {
                        leftMessageViewHolder2.securityIconBottom.setVisibility(View.GONE);
                    }
                    leftMessageViewHolder2.securityIcon.setVisibility(View.GONE);

                    leftMessageViewHolder2.timeView.setText(TimeUtils.getHM(Long.parseLong(chatMessage1.getTimestamp())));
                }

                if (isSelectMode()) {
                    leftMessageViewHolder2.sentFailedImage.setOnClickListener(null);
                    leftMessageViewHolder2.sentFailedImage.setOnTouchListener(null);
                    leftMessageViewHolder2.sentFailedImage.setClickable(false);

                    leftMessageViewHolder2.longClickLayout.setOnLongClickListener(null);
                    leftMessageViewHolder2.longClickLayout.setLongClickable(false);
                    leftMessageViewHolder2.longClickLayout.setOnClickListener(null);
                    leftMessageViewHolder2.longClickLayout.setClickable(false);

                    leftMessageViewHolder2.contentView.setOnClickListener(null);
                    leftMessageViewHolder2.contentView.setClickable(false);
                    leftMessageViewHolder2.contentView.setEnabled(false);
                    leftMessageViewHolder2.contentView.setOnLongClickListener(null);
                    leftMessageViewHolder2.contentView.setLongClickable(false);
                    // Select mode gives sent text its own maximum width resource. The non-select
                    // branch sets one of two other widths depending on chat type, so each bind
                    // always sets a width.
                    leftMessageViewHolder2.contentView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_send_txt_width_select));

                    leftMessageViewHolder2.receiptsView.setOnClickListener(null);
                    leftMessageViewHolder2.receiptsView.setOnTouchListener(null);
                    leftMessageViewHolder2.receiptsView.setClickable(false);
                } else {
                    String messageChatType = chatMessage1.getChatType();
                    if (!"single".equals(messageChatType) && !"unstable".equals(messageChatType)) {
                        leftMessageViewHolder2.contentView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_send_txt_width_default));
                    } else {
                        leftMessageViewHolder2.contentView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.max_single_msg_txt_width));
                    }
                    leftMessageViewHolder2.contentView.setEnabled(true);
                    // The failed-send icon reuses avatarClickListener. The listener reads the
                    // message from the icon's tag, which is set at the end of this case.
                    if (avatarClickListener != null) {
                        leftMessageViewHolder2.sentFailedImage.setOnClickListener(avatarClickListener);
                        leftMessageViewHolder2.sentFailedImage.setOnTouchListener(avatarClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        leftMessageViewHolder2.longClickLayout.setOnLongClickListener(itemLongClickListener2);
                        leftMessageViewHolder2.contentView.setOnLongClickListener(itemLongClickListener2);
                    }
                    if (avatarClickListener2 != null) {
                        leftMessageViewHolder2.receiptsView.setOnClickListener(avatarClickListener2);
                        leftMessageViewHolder2.receiptsView.setOnTouchListener(avatarClickListener2);
                    }
                    Linkify.addLinks(leftMessageViewHolder2.contentView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                    Linkify.addLinks(leftMessageViewHolder2.contentView, ScreenUtils.getPattern(), "tel:");
                }

                // The link colour is set in both modes, even though links are added only outside
                // select mode.
                leftMessageViewHolder2.contentView.setLinkTextColor(Color.BLUE);
                leftMessageViewHolder2.longClickLayout.setTag(chatMessage1);
                leftMessageViewHolder2.contentView.setTag(chatMessage1);
                leftMessageViewHolder2.sentFailedImage.setTag(chatMessage1);
                break;
            }
            case 33: {
                // sent image
                RightImageViewHolder rightImageHolder = (RightImageViewHolder) holder;
                ChatMessage chatMessage8 = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage8.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightImageHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    rightImageHolder.sendingProgressImage.setVisibility(View.GONE);
                    rightImageHolder.sentFailedImage.setVisibility(View.VISIBLE);
                    rightImageHolder.receiptsView.setVisibility(View.GONE);
                } else if (chatMessage8.getStatus().equals("inprogress")) {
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
                        if (chatMessage8.getStatus().equals("on_destroy") && !chatMessage8.getReadStatus().equals("remote_destory_status")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage8.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(chatMessage8.getChatType()) || !chatMessage8.ispPrivacy()) {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage8.getReadStatus().equals("peer_read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage8.getReadStatus().equals("peer_destroyed")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage8.getReadStatus().equals("remote_destory_status")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        rightImageHolder.receiptsView.setVisibility(View.VISIBLE);
                        if (chatMessage8.getStatus().equals("on_destroy")) {
                            if (chatMessage8.getReadStatus().equals("someone_remote_destroyed")) {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage8.getReadStatus().equals("all_remote_destroyed")) {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                rightImageHolder.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage8.getReadStatus().equals("read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage8.getReadStatus().equals("someone_read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage8.getReadStatus().equals("all_read")) {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.all_read));
                        } else {
                            rightImageHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        }
                        rightImageHolder.receiptsView.setTag(chatMessage8);
                    } else {
                        rightImageHolder.receiptsView.setVisibility(View.GONE);
                    }
                }
                if ("encryption".equals(chatMessage8.getSecurity())) {
                    rightImageHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    rightImageHolder.securityImage.setVisibility(View.GONE);
                }
                if ("attention".equals(chatMessage8.getmAttention())) {
                    rightImageHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    rightImageHolder.attenMsgImage.setVisibility(View.GONE);
                }
                // The percent text is always hidden for sent images.
                rightImageHolder.percentText.setVisibility(View.GONE);
                bindReplyViewFallback(rightImageHolder, chatMessage8);

                int[] imageSize2 = ImageLoadUtils.calculateScaledSize(chatMessage8);
                applyRightBubble(rightImageHolder.container, rightImageHolder.bubbleBackground, rightImageHolder.imageView, imageSize2);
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
                    if (avatarClickListener != null) {
                        rightImageHolder.sentFailedImage.setOnClickListener(avatarClickListener);
                        rightImageHolder.sentFailedImage.setOnTouchListener(avatarClickListener);
                    }
                    if (imageClickListener != null) {
                        rightImageHolder.imageView.setOnClickListener(imageClickListener);
                        rightImageHolder.imageView.setOnTouchListener(imageClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        rightImageHolder.imageView.setOnLongClickListener(itemLongClickListener2);
                    }
                    if (avatarClickListener2 != null) {
                        rightImageHolder.receiptsView.setOnClickListener(avatarClickListener2);
                        rightImageHolder.receiptsView.setOnTouchListener(avatarClickListener2);
                    }
                }

                loadAvatar(rightImageHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                rightImageHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage8.getTimestamp())));
                ImageLoadUtils.loadBitmap(chatMessage8, rightImageHolder.imageView, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize2);

                if (!"group".equals(chatMessage8.getChatType())) {
                    rightImageHolder.avatarView.setVisibility(View.GONE);
                } else {
                    rightImageHolder.avatarView.setVisibility(View.VISIBLE);
                }

                rightImageHolder.imageView.setTag(chatMessage8);
                rightImageHolder.sentFailedImage.setTag(chatMessage8);
                break;
            }
            case 34: {
                // sent audio
                NoticeHolder noticeHolder = (NoticeHolder) holder;
                ChatMessage chatMessage22 = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage22.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) noticeHolder.iconView.getDrawable();
                    animationDrawable.stop();
                    noticeHolder.iconView.setVisibility(View.GONE);
                    noticeHolder.sentFailedImage.setVisibility(View.VISIBLE);
                    noticeHolder.nameText.setVisibility(View.GONE);

                } else if (chatMessage22.getStatus().equals("inprogress")) {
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
                        if (chatMessage22.getStatus().equals("on_destroy") && !chatMessage22.getReadStatus().equals("remote_destory_status")) {
                            noticeHolder.nameText.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage22.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(chatMessage22.getChatType()) || !chatMessage22.ispPrivacy()) {
                                noticeHolder.nameText.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage22.getReadStatus().equals("peer_read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage22.getReadStatus().equals("peer_destroyed")) {
                            noticeHolder.nameText.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage22.getReadStatus().equals("remote_destory_status")) {
                            noticeHolder.nameText.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            noticeHolder.nameText.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        noticeHolder.nameText.setVisibility(View.VISIBLE);
                        if (chatMessage22.getStatus().equals("on_destroy")) {
                            if (chatMessage22.getReadStatus().equals("someone_remote_destroyed")) {
                                noticeHolder.nameText.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage22.getReadStatus().equals("all_remote_destroyed")) {
                                noticeHolder.nameText.setText(context.getString(R.string.all_destroy));
                            } else {
                                noticeHolder.nameText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage22.getReadStatus().equals("read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage22.getReadStatus().equals("someone_read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage22.getReadStatus().equals("all_read")) {
                            noticeHolder.nameText.setText(context.getString(R.string.all_read));
                        } else {
                            noticeHolder.nameText.setText(context.getString(R.string.someone_read));
                        }
                        noticeHolder.nameText.setTag(chatMessage22);
                    } else {
                        noticeHolder.nameText.setVisibility(View.GONE);
                    }
                }
                // The audio download is started on every bind of a sent audio row, whatever its
                // send status.
                AudioDownloadTask.downloadAudio(context, chatMessage22);
                if ("encryption".equals(chatMessage22.getSecurity())) {
                    noticeHolder.imageView3.setVisibility(View.VISIBLE);
                } else {
                    noticeHolder.imageView3.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage22.getmAttention())) {
                    noticeHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    noticeHolder.attenMsgImage.setVisibility(View.GONE);
                }
                bindReplyViewFallback(noticeHolder, chatMessage22);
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
                    if (avatarClickListener != null) {
                        noticeHolder.sentFailedImage.setOnClickListener(avatarClickListener);
                        noticeHolder.sentFailedImage.setOnTouchListener(avatarClickListener);
                    }

                    if (rightAudioClickListener != null) {
                        noticeHolder.audioLayout.setOnClickListener(rightAudioClickListener);
                        noticeHolder.audioLayout.setOnTouchListener(rightAudioClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        noticeHolder.audioLayout.setOnLongClickListener(itemLongClickListener2);
                    }

                    if (avatarClickListener2 != null) {
                        noticeHolder.nameText.setOnClickListener(avatarClickListener2);
                        noticeHolder.nameText.setOnTouchListener(avatarClickListener2);
                    }
                }

                loadAvatar(noticeHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                noticeHolder.detailView6.setText(TimeUtils.getHM(Long.parseLong(chatMessage22.getTimestamp())));
                noticeHolder.audioView.setText(TimeUtils.getAudioDur(chatMessage22.getAttachment().getAudioLength()));
                // Index 2 of getCompoundDrawables() is the right drawable, because sent audio
                // shows its icon on the right side of the duration text. Received audio in case 18
                // uses index 0.
                Drawable audioRight = noticeHolder.audioView.getCompoundDrawables()[2];
                if (chatMessage22.getUniqueId().equals(clickAudioMessageId)) {
                    ((AnimationDrawable) audioRight).start();
                } else {
                    ((AnimationDrawable) audioRight).selectDrawable(0);
                    ((AnimationDrawable) audioRight).stop();
                }
                if (!"group".equals(chatMessage22.getChatType())) {
                    noticeHolder.avatarView.setVisibility(View.GONE);
                } else {
                    noticeHolder.avatarView.setVisibility(View.VISIBLE);
                }
                noticeHolder.audioLayout.setTag(chatMessage22);
                noticeHolder.sentFailedImage.setTag(chatMessage22);
                break;
            }
            case 35: {
                // sent video
                RightVideoViewHolder rightVideoHolder = (RightVideoViewHolder) holder;
                ChatMessage chatMessage24 = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage24.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) rightVideoHolder.sendingProgressImage.getDrawable();
                    animationDrawable.stop();
                    rightVideoHolder.sendingProgressImage.setVisibility(View.GONE);
                    rightVideoHolder.uploadStatusView.setVisibility(View.GONE);
                    rightVideoHolder.sentFailedImage.setVisibility(View.VISIBLE);
                    rightVideoHolder.receiptsView.setVisibility(View.GONE);
                } else if ("inprogress".equals(chatMessage24.getStatus())) {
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
                    rightVideoHolder.uploadStatusView.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        rightVideoHolder.receiptsView.setVisibility(View.VISIBLE);
                        if (chatMessage24.getStatus().equals("on_destroy") && !chatMessage24.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.on_remote_destroy));
                        } else if (chatMessage24.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(chatMessage24.getChatType()) || !chatMessage24.ispPrivacy()) {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage24.getReadStatus().equals("peer_read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if (chatMessage24.getReadStatus().equals("peer_destroyed")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if (chatMessage24.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        rightVideoHolder.receiptsView.setVisibility(View.VISIBLE);
                        if (chatMessage24.getStatus().equals("on_destroy")) {
                            if (chatMessage24.getReadStatus().equals("someone_remote_destroyed")) {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage24.getReadStatus().equals("all_remote_destroyed")) {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                rightVideoHolder.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage24.getReadStatus().equals("read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage24.getReadStatus().equals("someone_read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage24.getReadStatus().equals("all_read")) {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.all_read));
                        } else {
                            rightVideoHolder.receiptsView.setText(context.getString(R.string.someone_read));
                        }
                        rightVideoHolder.receiptsView.setTag(chatMessage24);
                    } else {
                        rightVideoHolder.receiptsView.setVisibility(View.GONE);
                    }
                }
                if ("encryption".equals(chatMessage24.getSecurity())) {
                    rightVideoHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.securityImage.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage24.getmAttention())) {
                    rightVideoHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.attenMsgImage.setVisibility(View.GONE);
                }
                bindReplyViewFallback(rightVideoHolder, chatMessage24);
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
                    if (avatarClickListener != null) {
                        rightVideoHolder.sentFailedImage.setOnClickListener(avatarClickListener);
                        rightVideoHolder.sentFailedImage.setOnTouchListener(avatarClickListener);
                    }
                    if (videoClickListener != null) {
                        rightVideoHolder.videoImage.setOnClickListener(videoClickListener);
                        rightVideoHolder.videoImage.setOnTouchListener(videoClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        rightVideoHolder.videoImage.setOnLongClickListener(itemLongClickListener2);
                    }
                    if (avatarClickListener2 != null) {
                        rightVideoHolder.receiptsView.setOnClickListener(avatarClickListener2);
                        rightVideoHolder.receiptsView.setOnTouchListener(avatarClickListener2);
                    }
                }

                int[] imageSize25 = ImageLoadUtils.calculateScaledSize(chatMessage24);
                ImageView imageView6 = rightVideoHolder.videoImage;
                applyRightBubble(rightVideoHolder.container, rightVideoHolder.bubbleBackground, imageView6, imageSize25);
                loadAvatar(rightVideoHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                rightVideoHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage24.getTimestamp())));
                ImageLoadUtils.loadBitmap(chatMessage24, imageView6, getPlaceHolderBitmap(R.drawable.pictures_no), false, imageSize25);

                if (!"group".equals(chatMessage24.getChatType())) {
                    rightVideoHolder.avatarView.setVisibility(View.GONE);
                } else {
                    rightVideoHolder.avatarView.setVisibility(View.VISIBLE);
                }

                rightVideoHolder.videoImage.setTag(chatMessage24);
                rightVideoHolder.sentFailedImage.setTag(chatMessage24);
                break;
            }
            case 36: {
                // sent file
                FileSendHolder fileSendHolder = (FileSendHolder) holder;
                ChatMessage chatMessage13 = (ChatMessage) chatItem.getValue();
                if ("error".equals(chatMessage13.getStatus())) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) fileSendHolder.sendingImage.getDrawable();
                    animationDrawable.stop();
                    fileSendHolder.sendingImage.setVisibility(View.GONE);
                    fileSendHolder.retryIcon.setVisibility(View.VISIBLE);
                    fileSendHolder.percentText.setVisibility(View.GONE);

                } else if ("inprogress".equals(chatMessage13.getStatus())) {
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
                        if ("on_destroy".equals(chatMessage13.getStatus()) && !"remote_destory_status".equals(chatMessage13.getReadStatus())) {
                            fileSendHolder.percentText.setText(context.getString(R.string.on_remote_destroy));
                        } else if ("peer_received".equals(chatMessage13.getReadStatus())) {
                            if (!"unstable".equals(chatMessage13.getChatType()) || !chatMessage13.ispPrivacy()) {
                                fileSendHolder.percentText.setText(context.getString(R.string.recv_receipts));
                            }
                        } else if (chatMessage13.getReadStatus().equals("peer_read")) {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.read_receipts));
                        } else if (chatMessage13.getReadStatus().equals("peer_destroyed")) {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.destroy_receipts));
                        } else if (chatMessage13.getReadStatus().equals("remote_destory_status")) {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.remote_destroy_status));
                        } else {
                            fileSendHolder.percentText.setText(context.getResources().getString(R.string.sent_receipts));
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        fileSendHolder.percentText.setVisibility(View.VISIBLE);
                        if (chatMessage13.getStatus().equals("on_destroy")) {
                            if (chatMessage13.getReadStatus().equals("someone_remote_destroyed")) {
                                fileSendHolder.percentText.setText(context.getString(R.string.someone_destroy));
                            } else if (chatMessage13.getReadStatus().equals("all_remote_destroyed")) {
                                fileSendHolder.percentText.setText(context.getString(R.string.all_destroy));
                            } else {
                                fileSendHolder.percentText.setText(context.getString(R.string.all_undestroy));
                            }
                        } else if (chatMessage13.getReadStatus().equals("read")) {
                            fileSendHolder.percentText.setText(context.getString(R.string.all_unread));
                        } else if (chatMessage13.getReadStatus().equals("someone_read")) {
                            fileSendHolder.percentText.setText(context.getString(R.string.someone_read));
                        } else if (chatMessage13.getReadStatus().equals("all_read")) {
                            fileSendHolder.percentText.setText(context.getString(R.string.all_read));
                        } else {
                            fileSendHolder.percentText.setText(context.getString(R.string.someone_read));
                        }
                        fileSendHolder.percentText.setTag(chatMessage13);
                    } else {
                        fileSendHolder.percentText.setVisibility(View.GONE);
                    }
                }
                if (chatMessage13.getSecurity().equals("encryption")) {
                    fileSendHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    fileSendHolder.securityImage.setVisibility(View.GONE);
                }

                if ("attention".equals(chatMessage13.getmAttention())) {
                    fileSendHolder.attenMsgImage.setVisibility(View.VISIBLE);
                } else {
                    fileSendHolder.attenMsgImage.setVisibility(View.GONE);
                }
                if (chatMessage13.getAttachment() != null) {
                    if (chatMessage13.getAttachment().getFilename() != null) {
                        String fileName = chatMessage13.getAttachment().getFilename();
                        fileSendHolder.fileNameText.setText(fileName);
                    } else {
                        fileSendHolder.fileNameText.setText(context.getString(R.string.cant_get_file_name));
                    }
                    if (chatMessage13.getAttachment().getFileSize() != null) {
                        fileSendHolder.fileSizeText.setText(chatMessage13.getAttachment().getFileSize());
                    } else {
                        // A sent file with no size shows empty text. The received-file case shows
                        // the cant_get_file_name text instead.
                        fileSendHolder.fileSizeText.setText("");
                    }
                    refreshFileIcon2(chatMessage13, fileSendHolder.fileIcon, false);
                }
                bindReplyViewFallback(fileSendHolder, chatMessage13);

                if (isSelectMode()) {
                    fileSendHolder.retryIcon.setOnClickListener(null);
                    fileSendHolder.retryIcon.setClickable(false);

                    fileSendHolder.fileName.setOnLongClickListener(null);
                    fileSendHolder.fileName.setLongClickable(false);

                    fileSendHolder.fileName.setOnTouchListener(null);
                    fileSendHolder.fileName.setOnClickListener(null);
                    fileSendHolder.fileName.setClickable(false);

                    // In select mode the receipts text keeps a click listener but is marked not
                    // clickable.
                    fileSendHolder.percentText.setOnClickListener(avatarClickListener2);
                    fileSendHolder.percentText.setOnTouchListener(null);
                    fileSendHolder.percentText.setClickable(false);
                } else {
                    if (avatarClickListener != null) {
                        fileSendHolder.retryIcon.setOnClickListener(avatarClickListener);
                    }

                    if (itemLongClickListener2 != null) {
                        fileSendHolder.fileName.setOnLongClickListener(itemLongClickListener2);
                    }

                    if (fileClickListener != null) {
                        fileSendHolder.fileName.setOnClickListener(fileClickListener);
                        fileSendHolder.fileName.setOnTouchListener(fileClickListener);
                    }
                    if (avatarClickListener2 != null) {
                        fileSendHolder.percentText.setOnClickListener(avatarClickListener2);
                        fileSendHolder.percentText.setOnTouchListener(avatarClickListener2);
                    }
                }
                loadAvatar(fileSendHolder.avatarView, UserManager.getInstance().getUserMe(), isKp);
                // getAttachment() is used here without the null check above, so a sent file row
                // needs an attachment.
                String fileStatus = chatMessage13.getAttachment().getFileStatus();
                bindFileStatus(fileSendHolder.downloadProgressBar, fileSendHolder.downloadProgressView, fileSendHolder.fileState, fileStatus, null, null);
                if (!"group".equals(chatMessage13.getChatType())) {
                    fileSendHolder.avatarView.setVisibility(View.GONE);
                } else {
                    fileSendHolder.avatarView.setVisibility(View.VISIBLE);
                }
                fileSendHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage13.getTimestamp())));
                fileSendHolder.fileName.setTag(chatMessage13);
                fileSendHolder.retryIcon.setTag(chatMessage13);
                break;
            }
            case 37: {
                // sent burn-after-read message
                ImageMsgHolder imageMsgHolder = (ImageMsgHolder) holder;
                // Sent burn-after-read rows use differently named views for the same roles as
                // other sent rows. detailView holds the sending animation, reviewView is the
                // failed icon, receiptsView shows receipts and footerView shows the time.
                final ChatMessage chatMessage7 = (ChatMessage) chatItem.getValue();

                String status = chatMessage7.getStatus();
                if ("error".equals(status)) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) imageMsgHolder.detailView.getDrawable();
                    animationDrawable.stop();
                    imageMsgHolder.detailView.setVisibility(View.GONE);
                    imageMsgHolder.receiptsView.setVisibility(View.GONE);
                    imageMsgHolder.reviewView.setVisibility(View.VISIBLE);
                    // An attachment with antiShot equal to 1 shows the no-screenshot icon and
                    // title. Any other value, or no attachment, shows the burn-after-read ones.
                    // The same test is repeated in each send state that sets the icon.
                    if (chatMessage7.getAttachment() != null && chatMessage7.getAttachment().getAntiShot() == 1) {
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

                    if (chatMessage7.getAttachment() != null && chatMessage7.getAttachment().getAntiShot() == 1) {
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

                    // The audio download is started only once the send has left the error and
                    // in-progress states.
                    AudioDownloadTask.downloadAudio(context, chatMessage7);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                        imageMsgHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("peer_received".equals(chatMessage7.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.recv_receipts));
                        } else if ("peer_read".equals(chatMessage7.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.read_receipts));
                        } else if ("peer_destroyed".equals(chatMessage7.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.destroy_receipts));
                        } else if ("remote_destory_status".equals(chatMessage7.getReadStatus())) {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.remote_destroy_status));
                        } else {
                            imageMsgHolder.receiptsView.setText(context.getString(R.string.sent_receipts));
                        }
                        if (chatMessage7.getAttachment() != null && chatMessage7.getAttachment().getAntiShot() == 1) {
                            imageMsgHolder.burnImage.setImageResource(R.drawable.ic_noshot_message);
                            imageMsgHolder.burnTitleView.setText(R.string.no_shot_msg_title);
                        } else {
                            imageMsgHolder.burnImage.setImageResource(R.drawable.ic_burn_message);
                            imageMsgHolder.burnTitleView.setText(R.string.burn_after_read_msg_title);
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                        imageMsgHolder.receiptsView.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(chatMessage7.getStatus())) {
                            if ("someone_remote_destroyed".equals(chatMessage7.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.someone_destroy));
                            } else if ("all_remote_destroyed".equals(chatMessage7.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_destroy));
                            } else {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_undestroy));
                            }
                        } else {
                            // Group burn receipts map "read" to all_unburn, "someone_destroyed" to
                            // someone_burn, and "all_destroyed" to all_burn. Anything else falls
                            // back to someone_burn.
                            if ("read".equals(chatMessage7.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_unburn));
                            } else if ("someone_destroyed".equals(chatMessage7.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.someone_burn));
                            } else if ("all_destroyed".equals(chatMessage7.getReadStatus())) {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.all_burn));
                            } else {
                                imageMsgHolder.receiptsView.setText(context.getString(R.string.someone_burn));
                            }
                            if (chatMessage7.getAttachment() != null && chatMessage7.getAttachment().getAntiShot() == 1) {
                                imageMsgHolder.burnImage.setImageResource(R.drawable.ic_noshot_message);
                                imageMsgHolder.burnTitleView.setText(R.string.no_shot_msg_title);
                            } else {
                                imageMsgHolder.burnImage.setImageResource(R.drawable.ic_burn_message);
                                imageMsgHolder.burnTitleView.setText(R.string.burn_after_read_msg_title);
                            }
                        }
                        imageMsgHolder.receiptsView.setTag(chatMessage7);
                    } else {
                        imageMsgHolder.receiptsView.setVisibility(View.GONE);
                    }
                }
                bindActionViews(chatMessage7, imageMsgHolder.actionLayout, imageMsgHolder.attenMsgImage);

                // Only this case and cases 21, 24 and 40 show the selection icon and route taps on
                // the whole row to selectClickListener. The row's tag is set so that listener can
                // find the message.
                if (isSelectMode()) {
                    updateSelectIcon(imageMsgHolder, isSelected(chatMessage7));

                    imageMsgHolder.rootView.setOnClickListener(selectClickListener);
                    imageMsgHolder.rootView.setTag(chatMessage7);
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
                    // Outside select mode the whole-row click is removed, so only the burn layout,
                    // retry icon and receipts react to taps.
                    imageMsgHolder.rootView.setOnClickListener(null);
                    imageMsgHolder.rootView.setClickable(false);
                    imageMsgHolder.selectIcon.setVisibility(View.GONE);

                    if (avatarClickListener != null) {
                        imageMsgHolder.reviewView.setOnClickListener(avatarClickListener);
                        imageMsgHolder.reviewView.setOnTouchListener(avatarClickListener);
                    }
                    if (burnVideoClickListener != null) {
                        imageMsgHolder.burnLayout.setOnClickListener(burnVideoClickListener);
                        imageMsgHolder.burnLayout.setOnTouchListener(burnVideoClickListener);
                    }
                    if (itemLongClickListener2 != null) {
                        imageMsgHolder.burnLayout.setOnLongClickListener(itemLongClickListener2);
                    }
                    if (avatarClickListener2 != null) {
                        imageMsgHolder.receiptsView.setOnClickListener(avatarClickListener2);
                        imageMsgHolder.receiptsView.setOnTouchListener(avatarClickListener2);
                    }
                }
                loadAvatar(imageMsgHolder.avatarView,
                        UserManager.getInstance().getUserMe(),
                        isKp);
                if (!"group".equals(chatMessage7.getChatType())) {
                    imageMsgHolder.avatarView.setVisibility(View.GONE);
                } else {
                    imageMsgHolder.avatarView.setVisibility(View.VISIBLE);
                }
                imageMsgHolder.footerView.setText(TimeUtils.getHM(Long.parseLong(chatMessage7.getTimestamp())));
                imageMsgHolder.burnLayout.setTag(chatMessage7);
                imageMsgHolder.reviewView.setTag(chatMessage7);
                break;
            }
            case 39: {
                CardViewHolder cardViewHolder = (CardViewHolder) holder;
                ChatMessage chatMessage5 = (ChatMessage) chatItem.getValue();
                bindMultiImage(chatMessage5, cardViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(cardViewHolder, chatMessage5);
                if (!"group".equals(chatMessage5.getChatType())) {
                    cardViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    cardViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 40: {
                // sent call record
                CallLogViewHolder callLogViewHolder = (CallLogViewHolder) holder;
                ChatMessage chatMessage26 = (ChatMessage) chatItem.getValue();
                loadAvatar(callLogViewHolder.avatarView,
                        UserManager.getInstance().getUserMe(), isKp);
                callLogViewHolder.callText.setSelected(false);
                String tmpPrompt = "";
                // chatMessage26 is checked for null here, but lines below call getSecurity() and
                // getTimestamp() on it without a check.
                if (chatMessage26 != null && chatMessage26.getCallLog() != null) {
                    CallLog tmpcallog = chatMessage26.getCallLog();
                    if (tmpcallog.isVideo()) {
                        tmpPrompt = context.getString(R.string.video_msg_x);
                    }
                    // The outgoing icon is set first and replaced only for status code 9, so
                    // connected and cancelled calls both show the outgoing icon.
                    callLogViewHolder.callIcon.setImageResource(R.drawable.outgoing_call);
                    if (tmpcallog.getDuration() > 0L && tmpcallog.isGoThrough()) {
                        callLogViewHolder.callText.setText(tmpPrompt + context.getString(R.string.call_duration)
                                + TimeUtils.getCallDurHms(tmpcallog.getDuration()));
                    } else if (tmpcallog.getStatusCode() == 9) {//呼叫等待时被拒接
                        callLogViewHolder.callIcon.setImageResource(R.drawable.refused_call);
                        callLogViewHolder.callText.setText(tmpPrompt + context.getString(R.string.call_refused));
                        callLogViewHolder.callText.setSelected(true);
                    } else {
                        callLogViewHolder.callText.setText(tmpPrompt + context.getString(R.string.void_cancle));
                    }
                } else {
                    callLogViewHolder.callIcon.setImageResource(R.drawable.outgoing_call);
                    callLogViewHolder.callText.setText(R.string.call_opposite);
                }
                if ("encryption".equals(chatMessage26.getSecurity())) {
                    callLogViewHolder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    callLogViewHolder.securityImage.setVisibility(View.GONE);
                }
                if (isSelectMode()) {
                    updateSelectIcon(callLogViewHolder, isSelected(chatMessage26));
                    callLogViewHolder.rootView.setOnClickListener(selectClickListener);
                    callLogViewHolder.rootView.setTag(chatMessage26);
                    callLogViewHolder.selectIcon.setVisibility(View.VISIBLE);

                    callLogViewHolder.rowView.setOnClickListener(null);
                    callLogViewHolder.rowView.setClickable(false);

                    callLogViewHolder.rowView.setOnLongClickListener(null);
                    callLogViewHolder.rowView.setLongClickable(false);

                } else {
                    callLogViewHolder.selectIcon.setVisibility(View.GONE);
                    callLogViewHolder.rootView.setOnClickListener(null);
                    callLogViewHolder.rootView.setLongClickable(false);
                    if (callClickListener != null) {
                        callLogViewHolder.rowView.setOnClickListener(callClickListener);
                    }

                    if (itemLongClickListener2 != null) {
                        callLogViewHolder.rowView.setOnLongClickListener(itemLongClickListener2);
                    }
                }

                callLogViewHolder.timeText.setText(TimeUtils.getHM(Long.parseLong(chatMessage26.getTimestamp())));
                if (!"group".equals(chatMessage26.getChatType())) {
                    callLogViewHolder.avatarView.setVisibility(View.GONE);
                } else {
                    callLogViewHolder.avatarView.setVisibility(View.VISIBLE);
                }
                callLogViewHolder.rowView.setTag(chatMessage26);
                break;
            }
            case 41: {
                ArticleHolder articleHolder = (ArticleHolder) holder;
                ChatMessage chatMessage28 = (ChatMessage) chatItem.getValue();
                bindLinkHolder(chatMessage28, articleHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(articleHolder, chatMessage28);
                if (!"group".equals(chatMessage28.getChatType())) {
                    articleHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleHolder.avatar.setVisibility(View.VISIBLE);
                }
                articleHolder.rowView.setTag(chatMessage28);
                break;
            }
            case 42: {
                ReviewViewHolder reviewViewHolder = (ReviewViewHolder) holder;
                ChatMessage chatMessage16 = (ChatMessage) chatItem.getValue();
                bindReviewHolder(chatMessage16, reviewViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(reviewViewHolder, chatMessage16);
                if (!"group".equals(chatMessage16.getChatType())) {
                    reviewViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    reviewViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 43: {
                VoteViewHolder voteViewHolder = (VoteViewHolder) holder;
                ChatMessage chatMessage21 = (ChatMessage) chatItem.getValue();
                bindVoteHolder(chatMessage21, voteViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(voteViewHolder, chatMessage21);
                if (!"group".equals(chatMessage21.getChatType())) {
                    voteViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    voteViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 44: {
                CardViewHolder2 cardViewHolder2 = (CardViewHolder2) holder;
                ChatMessage chatMessage4 = (ChatMessage) chatItem.getValue();
                bindCardHolder(chatMessage4, cardViewHolder2, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(cardViewHolder2, chatMessage4);
                if (!"group".equals(chatMessage4.getChatType())) {
                    cardViewHolder2.avatar.setVisibility(View.GONE);
                } else {
                    cardViewHolder2.avatar.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 45: {
                ArticleCardViewHolder articleCardViewHolder = (ArticleCardViewHolder) holder;
                ChatMessage chatMessage29 = (ChatMessage) chatItem.getValue();
                bindArticleCardHolder(chatMessage29, articleCardViewHolder, UserManager.getInstance().getUserMe());
                bindReplyViewFallback(articleCardViewHolder, chatMessage29);
                if (!"group".equals(chatMessage29.getChatType())) {
                    articleCardViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    articleCardViewHolder.avatar.setVisibility(View.VISIBLE);
                }
                articleCardViewHolder.rowView.setTag(chatMessage29);
                break;
            }
            default:
                break;
        }
    }

}
