package app.im.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.AppResources;
import ak.im.listener.MessageClickListener;
import app.im.module.ChatMessage;
import app.im.module.DownloadInfo;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.ProgressValue;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    private static final String TAG = "MessageListAdapter";
    private List<ProgressValue> messages;

    private MessageClickListener leftAvatarClickListener = null;
    private View.OnLongClickListener itemLongClickListener2 = null;
    private View.OnLongClickListener avatarLongClickListener = null;

    private MessageClickListener audioClickListener = null;//语音
    private MessageClickListener rightAudioClickListener = null;//语音
    private MessageClickListener fileListener = null;//视频
    private MessageClickListener imageListener = null;
    private MessageClickListener burnListener = null;

    private MessageClickListener fileClickListener = null;
    private MessageClickListener burnClickListener = null;
    private MessageClickListener burnVideoClickListener = null;
    private MessageClickListener avatarClickListener = null;

    private MessageClickListener avatarClickListener2 = null;
    private MessageClickListener articleListener = null;

    private MessageClickListener articleClickListener2 = null;

    private MessageClickListener selectClickListener = null;
    private MessageClickListener linkClickListener = null;
    private MessageClickListener cardClickListener = null;
    private MessageClickListener articleClickListener = null;
    private View.OnLongClickListener itemLongClickListener = null;

    private MessageClickListener callClickListener = null;

    SelectModeHolder selectMode = new SelectModeHolder();

    private Context context;
    private Group group;
    private String chatType;

    public static class SelectionState {
        boolean selected = false;
    }

    public static class FlagPayload {
        boolean selected = false;
    }

    private static class ItemTag {
        int progress;
        String key;
    }


    private String clickAudioMessageId = "";


    /**
     * Maps an item to its view type. Received messages use 16–31, sent ones 32–47, and non-message
     * rows (time, screenshot, tips, history hint) use small fixed numbers. Keep these in step with
     * the holder creation code.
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
        // Past this point the value is assumed to be a ChatMessage. Any direction other than
        // "send_message", including null, is treated as received.
        ChatMessage m = ((ChatMessage) pv.getValue());
        int viewType;
        if ("send_message".equals(m.getDir())) {
            // Burn-after-read overrides the content type, so a burning image or text always gets
            // 37 here and 21 below.
            if ("burn_after_read".equals(m.getDestroy())) {
                return 37;
            }
            if ("text".equals(type)) {
                ChatMessage chatMessage = (ChatMessage) pv.getValue();
                // A text that is a web address gets the article layout only when it already has an
                // article attachment. With no attachment, the parse is started here, but this call
                // still returns plain text (32 or 16).
                if (StringUtils2.ifWebAddress(chatMessage.getContent())) {
                    if (chatMessage.getAttachment() != null && ChatMessage.isArticle(chatMessage.getAttachment())) {

                        return 41;
                    } else if (chatMessage.getAttachment() == null) {
                        // This runs during getItemViewType, so it can be hit on every layout pass
                        // for this item while the attachment stays null.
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
                viewType = 47;
            }
        } else {
            if ("burn_after_read".equals(m.getDestroy())) {
                return 21;
            }
            if ("text".equals(type)) {
                ChatMessage chatMessage = (ChatMessage) pv.getValue();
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
     * base class of message view holder
     */
    public static abstract class MessageViewHolder extends RecyclerView.ViewHolder {
        public ChatMessage message;
        protected ImageView selectIcon;
        protected View rootView;
        int position;

        int viewType;
        public String uniqueId;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            rootView = itemView;
            selectIcon = ((ImageView) itemView.findViewById(AppResources.IdRes.iv_msg_select));
            this.viewType = viewType;

        }
    }

    public class FileViewHolder2 extends LinkBaseHolder {
        public ImageView iconView;
        public ImageView fileStatusImage;

        public LinearLayout actionLayout;


        public TextView fileIconView;
        public TextView fileNameView;

        public TextView detailView4;
        public ImageView securityImage;
        private ImageView attenMsgImage;
        private TextView bubbleText;

        public ImageView fileIcon;

        public FileViewHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleBaseHolder extends MessageViewHolder {
        protected ImageView avatarView2;
        protected ExpandableTextView expandableText;
        protected TextView replyName;
        protected View container;

        public ArticleBaseHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class LeftTextViewHolder extends ArticleBaseHolder {
        private TextView bodyText;
        private ImageView footerView;
        private ImageView avatarView8;

        private View background;
        private ImageView attentionImage;
        private TextView detailView;
        private ImageView iconView;

        private ImageView statusIcon;

        public LeftTextViewHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class NoticeHolder extends ArticleBaseHolder {
        private ImageView avatarView, sentFailedImage, imageView3, iconView;
        private TextView audioView, detailView6, nameText;
        private RelativeLayout audioLayout;

        private ImageView attenMsgImage;

        private NoticeHolder(View rootView, int type) {
            super(rootView, type);

        }
    }


    class LeftAudioViewHolder extends ArticleBaseHolder {
        private TextView nameText;

        private ImageView avatarView6;
        private TextView audioButton;
        private ImageView footerView;

        private TextView detailView3;

        private ImageView playIcon;
        private RelativeLayout audioLayout;

        private ImageView attentionImage;

        public LeftAudioViewHolder(View v, int viewType) {
            super(v, viewType);
        }
    }


    class FileSendHolder extends LinkBaseHolder {
        private ImageView sendingImage;

        private ImageView avatarView3;
        private TextView fileNameText, percentText;
        private ImageView fileIcon;
        private TextView fileName, fileSizeText;
        private LinearLayout contentLayout;

        private ImageView attentionImage;
        private ImageView retryIcon;
        private ImageView attenMsgImage;


        private FileSendHolder(View rootView, int viewType) {
            super(rootView, viewType);
        }
    }


    class RightVideoViewHolder extends ArticleBaseHolder {
        private ImageView attenMsgImage;

        private View rootView2;
        private ImageView avatarView5;
        private TextView durationText;
        private ImageView securityImage;

        private ImageView attentionImage;

        private TextView extraView;

        private ImageView avatarView22;
        private TextView detailView2;
        private ImageView footerIcon;

        private RightVideoViewHolder(View rootView, int viewType) {
            super(rootView, viewType);
        }
    }

    class CallHolder extends ArticleBaseHolder {
        private TextView nameText;
        private ImageView securityImage;
        private ImageView avatarView4;
        private ImageView attentionImage;
        private TextView percentText, sizeText;
        private ImageView iconView;
        private ImageView readIcon;

        private ImageView attenMsgImage;
        private View background;

        private CallHolder(View rootView, int viewType) {
            super(rootView, viewType);

        }
    }

    private void updateSendStatus(ChatMessage msg, ImageView sendingImage, ImageView failImg, TextView
            tipText, ImageView privacyImg) {
        if (msg == null) {
            sendingImage.setVisibility(View.GONE);
            failImg.setVisibility(View.GONE);
            AppLogger.w(TAG,"msg is null some err happed,pls fix-br-inflate-m-v-c");
            return;
        }

        // getStatus() must not be null here. The sending image's drawable must be an
        // AnimationDrawable in all three branches.
        if (msg.getStatus().equals("error")) {
            ((AnimationDrawable) sendingImage.getDrawable()).stop();
            sendingImage.setVisibility(View.GONE);
            failImg.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
        } else if (msg.getStatus().equals("inprogress")) {
            sendingImage.setVisibility(View.VISIBLE);
            failImg.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);

            AnimationDrawable a = (AnimationDrawable) sendingImage.getDrawable();
            // Starting only when idle keeps repeated rebinds of an in-progress message from
            // restarting the animation from its first frame.
            if (!a.isRunning()) {
                a.start();
            }
        } else {
            ((AnimationDrawable) sendingImage.getDrawable()).stop();
            sendingImage.setVisibility(View.GONE);
            failImg.setVisibility(View.GONE);
            // Receipt text shows only when the privacy switch is on. Single-style chats get
            // per-peer receipts and groups get aggregate read or destroy counts. Otherwise the tip
            // is hidden.
            if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isGeneralizedSingle(chatType)) {
                tipText.setVisibility(View.VISIBLE);
                if ("on_destroy".equals(msg.getStatus())
                        && !"remote_destory_status".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(AppResources.StringKeys.on_remote_destroy));
                } else if ("peer_received".equals(msg.getReadStatus())) {
                    // For an unstable chat with privacy set, the text is left unchanged. The
                    // recycled view then keeps whatever receipt text it showed before.
                    if (!"unstable".equals(msg.getChatType()) || !msg.ispPrivacy())
                        tipText.setText(context.getString(AppResources.StringKeys.recv_receipts));
                } else if ("peer_read".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(AppResources.StringKeys.read_receipts));
                } else if ("peer_destroyed".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(AppResources.StringKeys.destroy_receipts));
                } else if ("remote_destory_status".equals(msg.getReadStatus())) {
                    tipText.setText(context.getString(AppResources.StringKeys.remote_destroy_status));
                } else {
                    tipText.setText(context.getString(AppResources.StringKeys.sent_receipts));
                }
            } else if (AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)) {
                tipText.setVisibility(View.VISIBLE);
                if ("on_destroy".equals(msg.getStatus())) {
                    if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(AppResources.StringKeys.someone_destroy));
                    } else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(AppResources.StringKeys.all_destroy));
                    } else {
                        tipText.setText(context.getString(AppResources.StringKeys.all_undestroy));
                    }
                } else {
                    // Both "read" and "unread" show the all-unread string. Any unrecognised status
                    // falls back to someone_read.
                    if ("read".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(AppResources.StringKeys.all_unread));
                    } else if ("unread".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(AppResources.StringKeys.all_unread));
                    } else if ("someone_read".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(AppResources.StringKeys.someone_read));
                    } else if ("all_read".equals(msg.getReadStatus())) {
                        tipText.setText(context.getString(AppResources.StringKeys.all_read));
                    } else {
                        tipText.setText(context.getString(AppResources.StringKeys.someone_read));
                    }
                }
                // The message is stored as the tag only in the group branch, so single-chat tips
                // never carry it.
                tipText.setTag(msg);
            } else {
                tipText.setVisibility(View.GONE);
            }
        }

    }

    private void updateEncryptionAttention(ChatMessage msg, ImageView privacyImg, ImageView attentionImage) {
        if (msg == null) {
            privacyImg.setVisibility(View.GONE);
            attentionImage.setVisibility(View.GONE);
            AppLogger.w(TAG,"msg is null some err happed,pls fix-br-inflate-s-a");
            return;
        }

        // Each icon is set to VISIBLE or GONE on every bind, so a recycled holder never keeps the
        // previous message's icons.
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


    protected User getSenderUser(ChatMessage msg) {
        if (msg == null) {
            AppLogger.w(TAG,"msg is null,return null:u");
            return null;
        }
        // Only the part before "@" is used as the user name. getFrom() must not be null.
        String from = msg.getFrom().split("@")[0];
        //private cloud
        if (UserManager.getInstance().isUserMebyJID(from)
                && UserManager.getInstance().isUserMebyJID(msg.getWith())) {
            return UserManager.getInstance().getPrivateCloud();
        }
        return UserManager.getInstance().getUserInfoByName(from, false, true);
    }

    protected void loadAvatar(ImageView avatarImageView, User user, boolean hide) {
        if (user == null) {
            AppLogger.w(TAG,"user is null some error happened");
            return;
        }
        try {
            // Hiding sets GONE but nothing here sets it back to VISIBLE. The non-hidden path
            // relies on the view already being visible.
            if (hide) {
                avatarImageView.setVisibility(View.GONE);
            } else {
                AvatarImageManager.getInstance().displayUserAvatar(user, avatarImageView);
                avatarImageView.setTag(User.USER_TAG_KEY, user);
                // In select mode all avatar clicks are removed, so a tap toggles selection instead
                // of opening a profile.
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
            com.google.a.a.a.a.a.a_2.printStackTrace(e);

        }
    }

    public void setMessageContentLongClickListener(View.OnLongClickListener listener) {
        itemLongClickListener2 = listener;
    }

    public void setAvatarLongClickListener(View.OnLongClickListener listener) {
        avatarLongClickListener = listener;
    }

    /**
     * This stores into burnListener, not imageListener.
     */
    public void setImageClickListener(MessageClickListener burnImageListener) {
        this.burnListener = burnImageListener;
    }

    public void setLeftAudioClickListener(MessageClickListener audioClickListener) {
        this.audioClickListener = audioClickListener;
    }

    public void setRightAudioClickListener(MessageClickListener rightAudioClickListener) {
        this.rightAudioClickListener = rightAudioClickListener;
    }

    public void setVideoClickListener(MessageClickListener fileListener) {
        this.fileListener = fileListener;
    }

    public void setFileClickListener(MessageClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }

    public void setLeftBurnClickListener(MessageClickListener burnClickListener) {
        this.burnClickListener = burnClickListener;
    }

    public void setRightBurnClickListener(MessageClickListener burnVideoClickListener) {
        this.burnVideoClickListener = burnVideoClickListener;
    }

    public void setSentFailedClickListener(MessageClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    public void setLeftAvatarClickListener(MessageClickListener avatarClickListener) {
        this.leftAvatarClickListener = avatarClickListener;
    }

    /**
     * This value is the listener loadAvatar attaches to the current user's own avatar.
     */
    public void setRightAvatarClickListener(MessageClickListener avatarClickListener) {
        this.imageListener = avatarClickListener;
    }

    public void setmReceiptClickListener(MessageClickListener receiptListener) {
        this.avatarClickListener2 = receiptListener;
    }

    public void setmCardListener(MessageClickListener cardClickListener) {
        this.articleListener = cardClickListener;
    }

    public void setmArticleListener(MessageClickListener articleClickListener) {
        this.articleClickListener2 = articleClickListener;
    }

    public void setSelectListener(MessageClickListener selectClickListener) {
        this.selectClickListener = selectClickListener;
    }

    public void setShareWebListener(MessageClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }

    public void setmReviewClickListener(MessageClickListener cardClickListener) {
        this.cardClickListener = cardClickListener;
    }

    public void setmVoteListener(MessageClickListener articleClickListener) {
        this.articleClickListener = articleClickListener;
    }

    public void setmRefHeadLongClickListener(View.OnLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setmCallClickListener(MessageClickListener callClickListener) {
        this.callClickListener = callClickListener;
    }


    /**
     * Applies an upload or encrypt progress tag without a full rebind. Progress 100 means finished
     * and hides the percentage. Any other value is shown through default_percent; for example, 42
     * is passed to that format string.
     */
    private void bindUploadPayload(Object payload, MessageViewHolder holder) {
        ItemTag tag = (ItemTag) payload;
        // The call and right-video holders react only to "upload". Any other key leaves them
        // untouched.
        if (holder instanceof CallHolder) {
            if (!"upload".equals(tag.key)) {
                return;
            }
            AppLogger.i(TAG,"check right image:" + tag.progress);
            if (tag.progress == 100) {
                CallHolder ih = (CallHolder) holder;
                ih.percentText.setVisibility(View.GONE);
            } else {
                CallHolder ih = (CallHolder) holder;
                ih.percentText.setVisibility(View.VISIBLE);
                ih.percentText.setText(context.getString(AppResources.StringKeys.default_percent, tag
                        .progress));
            }

        } else if (holder instanceof RightVideoViewHolder) {
            if (!"upload".equals(tag.key)) {
                return;
            }

            if (tag.progress == 100) {
                RightVideoViewHolder vh = (RightVideoViewHolder) holder;
                vh.detailView2.setVisibility(View.GONE);
            } else {
                AppLogger.i(TAG,"check right video:" + tag.progress);
                RightVideoViewHolder vh = (RightVideoViewHolder) holder;
                vh.detailView2.setVisibility(View.VISIBLE);
                vh.detailView2.setText(context.getString(AppResources.StringKeys.default_percent, tag
                        .progress));
            }
        } else if (holder instanceof FileSendHolder) {
            if (tag.progress == 100) {
                FileSendHolder dh = (FileSendHolder) holder;
                dh.progressView.setVisibility(View.GONE);
                dh.progressText.setVisibility(View.GONE);
                String info = "";
                // At 100 the state text switches to a waiting message: after upload it waits for
                // sending, and after encryption it waits for upload.
                if ("upload".equals(tag.key)) {
                    info = context.getString(AppResources.StringKeys.upload_finish_wait_send);
                } else if ("encrypt".equals(tag.key)) {
                    info = context.getString(AppResources.StringKeys.encrypt_finish_wait_upload);
                }
                dh.stateText.setText(info);

            } else {
                String info = "";
                if ("upload".equals(tag.key)) {
                    info = context.getString(AppResources.StringKeys.uploading);
                } else if ("encrypt".equals(tag.key)) {
                    info = context.getString(AppResources.StringKeys.encrypting);
                }

                FileSendHolder dh = (FileSendHolder) holder;
                dh.stateText.setVisibility(View.VISIBLE);
                dh.stateText.setText(info);

                dh.progressView.setVisibility(View.VISIBLE);
                dh.progressText.setVisibility(View.VISIBLE);
                dh.progressView.setProgress(tag.progress);
                dh.progressText.setText(context.getString(AppResources.StringKeys.default_percent, tag
                        .progress));
            }
        }
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {

            AppLogger.i(TAG,"check payload size:" + payloads.size());
            boolean proc = true;
            for (Object payload : payloads) {
                // SelectionState drives the audio playing animation, not the select checkbox,
                // which uses FlagPayload.
                if (payload instanceof SelectionState) {
                    // starts or stops the audio playing animation
                    AnimationDrawable animationDrawable = null;
                    // The left audio holder's animation is its left compound drawable (index 0),
                    // and the notice holder uses the right one (index 2). Either must be an
                    // AnimationDrawable or the cast throws.
                    if (holder instanceof LeftAudioViewHolder) {
                        LeftAudioViewHolder vh = (LeftAudioViewHolder) holder;
                        animationDrawable = (AnimationDrawable) vh.audioButton.getCompoundDrawables()[0];
                        // Starting or stopping playback hides this footer image.
                        vh.footerView.setVisibility(View.GONE);
                    } else if (holder instanceof NoticeHolder) {
                        NoticeHolder vh = (NoticeHolder) holder;
                        animationDrawable = (AnimationDrawable) vh.audioView.getCompoundDrawables()[2];
                    } else {
                        // This return leaves the whole method, so any payloads after this one in
                        // the list are skipped too.
                        return;
                    }
                    if (animationDrawable == null) {
                        return;
                    }
                    SelectionState state = (SelectionState) payload;
                    if (state.selected) {
                        animationDrawable.start();
                    } else {
                        // Selecting frame 0 before stopping resets the icon to its idle frame
                        // instead of freezing it mid-animation.
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }
                } else if (payload instanceof DownloadInfo) {
                    DownloadInfo info = (DownloadInfo) payload;
                    ProgressBar pv = null;
                    ImageView encImage = null;
                    TextView state = null;
                    TextView tview = null;
                    if (holder instanceof FileViewHolder2) {
                        FileViewHolder2 dh = (FileViewHolder2) holder;
                        pv = dh.progressView;
                        tview = dh.getmProgressTextView();
                        state = dh.getmFilestate();
                        encImage = dh.securityImage;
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
                    // what 2 is in progress, 3 is downloaded and 4 is decrypting. Any other value
                    // passes a null status on.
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
                    // A ChatMessage payload only refreshes the unread dot. The dot is visible
                    // exactly when the read status is "unread".
                    ChatMessage msg = (ChatMessage) payload;
                    ImageView dot = null;
                    if (holder instanceof LeftTextViewHolder) {
                        LeftTextViewHolder lh = (LeftTextViewHolder) holder;
                        dot = lh.footerView;
                    } else if (holder instanceof LeftAudioViewHolder) {
                        LeftAudioViewHolder lh = (LeftAudioViewHolder) holder;
                        dot = lh.footerView;
                    } else if (holder instanceof FileViewHolder2) {
                        FileViewHolder2 vh = (FileViewHolder2) holder;
                        // File holders use the security image as their dot.
                        dot = vh.securityImage;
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
                    FlagPayload fp = (FlagPayload) payload;
                    updateSelectIcon(holder, fp.selected);
                } else if (payload instanceof ItemTag) {
                    bindUploadPayload(payload, holder);
                } else {
                    AppLogger.i(TAG,"is other payload:" + payload);
                    // An unknown payload makes proc false. A full bind then follows the partial
                    // updates already applied.
                    proc = false;
                }
            }
            if (proc) {
                return;
            }
            super.onBindViewHolder(holder, position, payloads);
        }
    }


    private void refreshFileIcon2(ChatMessage msg, ImageView fileIcon,
                                  boolean isDownloadState) {
        AvatarImageManager.getInstance().refreshFileIcon(msg, fileIcon, isDownloadState);
    }

    private void updateSelectIcon(MessageViewHolder holder, boolean selected) {
        if (holder == null) {
            return;
        }

        if (holder.selectIcon == null) {
            AppLogger.w(TAG,"mvh select icon is null:" + holder);
            return;
        }

        if (selected) {
            holder.selectIcon.setImageResource(AppResources.Drawable2.content_checkbox_focused);
        } else {
            holder.selectIcon.setImageResource(AppResources.Drawable2.content_checkbox_empty);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The position must be inside the list, or get() throws.
        ProgressValue pv = messages.get(position);
        return resolveViewType(pv);
    }

    /**
     * Returns "" for a null user or message, and never returns null.
     */
    private String getDisplayName(User user, ChatMessage cm) {
        if (user == null || cm == null) {
            return "";
        }
        String displayName;
        if ("group".equals(chatType)) {
            // In a group with the group object loaded, only the member's group display name is
            // used. A user not found among the members gets "", not their own display name.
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
}
