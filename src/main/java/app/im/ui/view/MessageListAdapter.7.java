package app.im.ui.view;

import app.AppResources;
import ak.im.listener.MessageClickListener;
import app.im.module.ChatMessage;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

// View holders for chat message rows and the methods that look up their child views.
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private MessageClickListener articleClickListener2 = null;
    private MessageClickListener articleClickListener = null;

    /**
     * Base for every row holder. The constructor wires only the row root and the selection icon.
     * uniqueId, message and position are left at their defaults, so whatever binds the row must
     * fill them before reading them.
     */
    public abstract static class MessageViewHolder extends RecyclerView.ViewHolder {
        public String uniqueId;
        public ChatMessage message;
        int viewType;
        int position;
        protected View rootView;
        protected ImageView selectIcon;

        /**
         * viewType is kept so that code holding only the holder can tell which row layout it was
         * built from.
         */
        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            rootView = itemView;
            // findViewById returns null when the inflated layout has no iv_msg_select, so
            // selectIcon may be null for row layouts without a selection icon.
            selectIcon = (ImageView) itemView.findViewById(AppResources.IdRes.iv_msg_select);
            this.viewType = viewType;
        }
    }

    public static class SelectionState {
        boolean selected;
    }

    /**
     * This and the other holders declared with plain `class` are inner classes. Each keeps a
     * reference to its MessageListAdapter, so it can only be created through an adapter instance,
     * as the create methods below do.
     */
    class ArticleViewHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView articleImage;
        private TextView timeText;
        private TextView articleTitleView;
        private TextView articleDescView;
        private TextView articleUrlView;
        private TextView articleFromView;
        private ImageView attenMsgImage;
        private View articleView;

        public ArticleViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Holds the single-article card row. createSingleArticleViewHolder2 fills it, including app
     * name and logo views that ArticleViewHolder does not have.
     */
    class CardViewHolder3 extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView articleImage;
        private TextView timeText;
        private TextView captionText;
        private TextView appNameView;
        private ImageView appLogoImage;
        private TextView abstractView;
        private ImageView attenMsgImage;
        private View articleView;

        public CardViewHolder3(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Holds the received call row. createLeftCallViewHolder fills it without binding the reply
     * header, so those inherited fields are not set from this layout.
     */
    class AudioReceivedViewHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nicknameView;
        private ImageView securityImage;
        private TextView leftTimeView;
        private ImageView callButton;
        private TextView callTitleView;
        private View callView;

        public AudioReceivedViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class ReceivedVideoViewHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView timeText;
        private TextView captionText;
        private TextView abstractView;
        private TextView durationView;
        private ImageView imageView2;
        private View contentView;

        public ReceivedVideoViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class ImageReceivedViewHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView messageNickname;
        private ImageView securityImage;
        private ImageView avatar;
        private TextView timeText;
        private TextView captionText;
        private TextView akeyId;
        private TextView cardType;
        private ImageView attenMsgImage;
        private View cardView;

        public ImageReceivedViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Public, unlike the other file holder, so code outside this adapter can read its public view
     * fields.
     */
    public class FileViewHolder2 extends MessageListAdapter.LinkBaseHolder {
        public TextView fileIconView;
        public TextView fileNameView;
        public ImageView fileIcon;
        public ImageView fileStatusImage;
        public LinearLayout actionLayout;
        public ImageView iconView;
        public TextView detailView4;
        public ImageView securityImage;
        private ImageView attenMsgImage;
        private TextView bubbleText;

        public FileViewHolder2(View view, int viewType) {
            super(view, viewType);
        }
    }

    class LeftTextViewHolder extends MessageListAdapter.ArticleBaseHolder {
        private View background;
        private TextView bodyText;
        private ImageView avatarView8;
        private ImageView statusIcon;
        private ImageView iconView;
        private TextView detailView;
        private ImageView attentionImage;
        private ImageView footerView;

        public LeftTextViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class AppLogoHolder extends MessageListAdapter.ArticleBaseHolder {
        private View rootView3;
        private TextView nickname;
        private ImageView avatarView7;
        private ImageView imageView;
        private ImageView securityImage;
        private TextView detailView;
        private ImageView attenMsgImage;

        public AppLogoHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class EmojiHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nickname;
        private EmojiconTextView contentText;
        private ImageView securityImage;
        private TextView bottomTime;
        private ImageView attenMsgImage;
        private TextView detailView5;
        private ImageView attentionImage;
        private RelativeLayout contentLayout;

        public EmojiHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class FileSendHolder extends MessageListAdapter.LinkBaseHolder {
        private ImageView attenMsgImage;
        private ImageView avatarView3;
        private ImageView fileIcon;
        private TextView fileName;
        private LinearLayout contentLayout;
        private TextView fileNameText;
        private TextView fileSizeText;
        private ImageView sendingImage;
        private ImageView retryIcon;
        private ImageView attentionImage;
        private TextView percentText;

        /**
         * The private constructor is still reachable from the create methods, because Java lets a
         * top-level class use private members of its nested classes.
         */
        private FileSendHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class RightVideoViewHolder extends MessageListAdapter.ArticleBaseHolder {
        private View rootView2;
        private ImageView avatarView5;
        private TextView durationText;
        private ImageView securityImage;
        private ImageView avatarView22;
        private ImageView attentionImage;
        private TextView detailView2;
        private ImageView footerIcon;
        private TextView extraView;
        private ImageView attenMsgImage;

        private RightVideoViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class NoticeHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView avatarView;
        private TextView nameText;
        private TextView audioView;
        private ImageView sentFailedImage;
        private ImageView iconView;
        private ImageView imageView3;
        private TextView detailView6;
        private RelativeLayout audioLayout;
        private ImageView attenMsgImage;

        private NoticeHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    class CallHolder extends MessageListAdapter.ArticleBaseHolder {
        private View background;
        private ImageView iconView;
        private TextView nameText;
        private ImageView securityImage;
        private ImageView avatarView4;
        private ImageView attentionImage;
        private ImageView readIcon;
        private TextView sizeText;
        private TextView percentText;
        private ImageView attenMsgImage;

        private CallHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Extends MessageViewHolder directly, unlike most holders here, so it has no reply-header
     * fields. createSentBurnViewHolder binds none.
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

    class EmojiTextHolder extends MessageListAdapter.ArticleBaseHolder {
        private ImageView iconView;
        private TextView receiptsView;
        private EmojiconTextView contentView;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private ImageView securityImageBottom;
        private ImageView securityImage;
        private TextView rightTimeView;
        private TextView bottomTimeView;
        private ImageView attenMsgImage;
        private RelativeLayout longClickLayout;

        private EmojiTextHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Builds the holder for a received call row. Every id looked up here must exist in the
     * inflated layout with the cast type. A missing id leaves the field null, and a different view
     * class throws ClassCastException at creation time.
     */
    private AudioReceivedViewHolder createLeftCallViewHolder(View view, int viewType) {
        AudioReceivedViewHolder holder = new MessageListAdapter.AudioReceivedViewHolder(view, viewType);
        holder.avatarView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.nicknameView = (TextView) view.findViewById(AppResources.IdRes.msg_nickname_txt);
        holder.callButton = (ImageView) view.findViewById(AppResources.IdRes.btn_left_call);
        holder.callTitleView = (TextView) view.findViewById(AppResources.IdRes.txt_left_call);
        holder.securityImage = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.leftTimeView = (TextView) view.findViewById(AppResources.IdRes.left_time);
        holder.callView = view.findViewById(AppResources.IdRes.left_call_view);

        // Storing the holder as the row view's tag lets code that only has the View, such as a
        // click callback, get back the holder. Every create method below ends with this same step
        // before returning.
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the single-article card layout. The four reply-header views come first and are looked
     * up the same way in every create method that has them. Adding a holder type with a reply
     * header means repeating those four lookups.
     */
    private CardViewHolder3 createSingleArticleViewHolder2(View view, int viewType) {
        CardViewHolder3 holder = new MessageListAdapter.CardViewHolder3(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.avatarView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        // bubbleIcon holds the security_img view. The field name does not describe the view it
        // holds.
        holder.bubbleIcon = (ImageView) view.findViewById(AppResources.IdRes.security_img);

        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.articleImage = (ImageView) view.findViewById(AppResources.IdRes.iv_single_article_img);
        holder.nameText = (TextView) view.findViewById(AppResources.IdRes.msg_nickname_txt);
        holder.captionText = (TextView) view.findViewById(AppResources.IdRes.tv_title);
        holder.abstractView = (TextView) view.findViewById(AppResources.IdRes.tv_abstract);
        holder.timeText = (TextView) view.findViewById(AppResources.IdRes.timestamp_txt);
        holder.appNameView = (TextView) view.findViewById(AppResources.IdRes.tv_app_name);
        holder.appLogoImage = (ImageView) view.findViewById(AppResources.IdRes.iv_app_logo);
        holder.articleView = view.findViewById(AppResources.IdRes.single_article_layout);

        view.setTag(holder);
        return holder;
    }

    private ArticleViewHolder createArticleViewHolder(View view, int viewType) {
        ArticleViewHolder holder = new MessageListAdapter.ArticleViewHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.avatarView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.nameText = (TextView) view.findViewById(AppResources.IdRes.msg_nickname_txt);
        holder.articleTitleView = (TextView) view.findViewById(AppResources.IdRes.article_title);
        holder.articleDescView = (TextView) view.findViewById(AppResources.IdRes.article_desc);
        holder.articleImage = (ImageView) view.findViewById(AppResources.IdRes.article_img);
        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.articleFromView = (TextView) view.findViewById(AppResources.IdRes.article_from);
        holder.articleUrlView = (TextView) view.findViewById(AppResources.IdRes.article_url);
        holder.bubbleIcon = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.timeText = (TextView) view.findViewById(AppResources.IdRes.timestamp_txt);
        holder.articleView = view.findViewById(AppResources.IdRes.article_view);

        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent-file row. Besides the shared reply header, it fills the download state and
     * progress fields inherited from LinkBaseHolder (fileStateView, downloadProgressBar,
     * downloadProgressView).
     */
    private FileSendHolder createSentFileViewHolder2(View view, int viewType) {
        FileSendHolder holder = new MessageListAdapter.FileSendHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.fileIcon = (ImageView) view.findViewById(AppResources.IdRes.rightfile_iv_icon);
        // avatarView3 holds right_file_icon and fileIcon holds rightfile_iv_icon. Keep the two
        // apart when changing either lookup.
        holder.avatarView3 = (ImageView) view.findViewById(AppResources.IdRes.right_file_icon);
        holder.fileName = (TextView) view.findViewById(AppResources.IdRes.rightfile_receipts_txt);
        holder.fileNameText = (TextView) view.findViewById(AppResources.IdRes.right_filename);
        holder.fileSizeText = (TextView) view.findViewById(AppResources.IdRes.right_filesize);
        holder.contentLayout = (LinearLayout) view.findViewById(AppResources.IdRes.btn_right_file);
        holder.percentText = (TextView) view.findViewById(AppResources.IdRes.btn_right_time);
        // Bound by id, not by name: sendingImage holds the sent-failed image and retryIcon holds
        // the sending-progress image.
        holder.sendingImage = (ImageView) view.findViewById(AppResources.IdRes.rightfile_sent_failed_img);
        holder.retryIcon = (ImageView) view.findViewById(AppResources.IdRes.rightfile_sending_progress_img);
        // attentionImage holds the file row's security image. attenMsgImage on the next line is
        // the separate atten_msg_img view.
        holder.attentionImage = (ImageView) view.findViewById(AppResources.IdRes.rightfile_security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.fileStateView = (TextView) view.findViewById(AppResources.IdRes.right_filestate);
        holder.downloadProgressBar = (ProgressBar) view.findViewById(AppResources.IdRes.right_download_progress);
        holder.downloadProgressView = (TextView) view.findViewById(AppResources.IdRes.right_download_progress_txt);
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent text row, whose body is an EmojiconTextView. The btn_right_text view must be
     * of that class, or the cast throws.
     */
    private EmojiTextHolder createSentTextViewHolder(View view, int viewType) {
        EmojiTextHolder holder = new MessageListAdapter.EmojiTextHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.iconView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        holder.contentView = (EmojiconTextView) view.findViewById(AppResources.IdRes.btn_right_text);
        holder.sentFailedImage = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        holder.sendingProgressImage = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        // The two security fields are crossed relative to their ids. securityImage gets
        // security_img_bottom and securityImageBottom gets security_img. Code showing the bottom
        // icon must use securityImage.
        holder.securityImage = (ImageView) view.findViewById(AppResources.IdRes.security_img_bottom);
        holder.securityImageBottom = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        // Two time views exist, one beside the text and one below it. Which one is shown is
        // decided outside this method.
        holder.rightTimeView = (TextView) view.findViewById(AppResources.IdRes.btn_right_time_right);
        holder.bottomTimeView = (TextView) view.findViewById(AppResources.IdRes.btn_right_time_bottom);
        // longClickLayout is the wrapper around the text, separate from contentView, for
        // long-press handling.
        holder.longClickLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.btn_right_text_long_click_id);

        view.setTag(holder);
        return holder;
    }

    /**
     * The lint suppression covers the whole method. No touch listener is attached inside it.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    private CallHolder createSentImageViewHolder(View view, int viewType) {
        // Despite its name, this method builds a CallHolder from the sent-image layout.
        MessageListAdapter.CallHolder holder = new MessageListAdapter.CallHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        // background holds layout_right_image_bg, the bubble area of the image row.
        holder.background = view.findViewById(AppResources.IdRes.layout_right_image_bg);
        holder.iconView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.nameText = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        // Bound by id, not by name: securityImage holds the image thumbnail, avatarView4 the
        // sent-failed image, attentionImage the sending-progress image, and readIcon the
        // security_img view.
        holder.securityImage = (ImageView) view.findViewById(AppResources.IdRes.iv_right_image_thumb);
        holder.avatarView4 = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        holder.attentionImage = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.readIcon = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        // percentText holds progress_txt and sizeText holds btn_right_time.
        holder.percentText = (TextView) view.findViewById(AppResources.IdRes.progress_txt);
        holder.sizeText = (TextView) view.findViewById(AppResources.IdRes.btn_right_time);
        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        view.setTag(holder);
        return holder;
    }

    /**
     * Despite its name, this method builds a NoticeHolder from the sent-audio layout.
     */
    private NoticeHolder createSentAudioViewHolder(View view, int viewType) {
        NoticeHolder holder = new NoticeHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.audioLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.rl_right_audio);
        holder.avatarView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.nameText = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        // audioView is a TextView (btn_right_audio). The layout must declare it as a TextView or a
        // subclass.
        holder.audioView = (TextView) view.findViewById(AppResources.IdRes.btn_right_audio);
        holder.sentFailedImage = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        // iconView holds the sending-progress image and imageView3 holds the security_img view.
        holder.iconView = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.imageView3 = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.detailView6 = (TextView) view.findViewById(AppResources.IdRes.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent-video row into RightVideoViewHolder. Several field names do not match their
     * ids.
     */
    private RightVideoViewHolder createSentVideoViewHolder(View view, int viewType) {
        RightVideoViewHolder holder = new MessageListAdapter.RightVideoViewHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        // rootView2 is the video bubble background, not the row root. The row root is rootView
        // from MessageViewHolder.
        holder.rootView2 = view.findViewById(AppResources.IdRes.layout_right_video_bg);
        holder.avatarView5 = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        // Bound by id: durationText holds receipts_txt, securityImage holds the video thumbnail,
        // and avatarView22 holds the sent-failed image.
        holder.durationText = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        holder.securityImage = (ImageView) view.findViewById(AppResources.IdRes.iv_right_video_thumb);
        holder.avatarView22 = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        // attentionImage holds the sending-progress image, detailView2 the progress text, and
        // footerIcon the security_img view.
        holder.attentionImage = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.detailView2 = (TextView) view.findViewById(AppResources.IdRes.progress_txt);
        holder.footerIcon = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.extraView = (TextView) view.findViewById(AppResources.IdRes.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent burn row. Unlike the other sent rows, it binds no reply header, matching
     * ImageMsgHolder having no such fields.
     */
    private ImageMsgHolder createSentBurnViewHolder(View view, int viewType) {
        ImageMsgHolder holder = new MessageListAdapter.ImageMsgHolder(view, viewType);
        holder.avatarView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.receiptsView = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        holder.burnImage = (ImageView) view.findViewById(AppResources.IdRes.btn_right_burn);
        holder.burnTitleView = (TextView) view.findViewById(AppResources.IdRes.right_burn_title);
        holder.burnLayout = (LinearLayout) view.findViewById(AppResources.IdRes.new_burn_right_view);
        // Bound by id: reviewView holds the sent-failed image, detailView the sending-progress
        // image, and actionLayout the security_img view. All three are ImageViews whatever their
        // names suggest.
        holder.reviewView = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        holder.detailView = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.actionLayout = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.attenMsgImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.footerView = (TextView) view.findViewById(AppResources.IdRes.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the card row into CardViewHolder. Status icons come from the shared sent-row ids and
     * card content from the card-specific ids.
     */
    private CardViewHolder createCardViewHolder2(View view, int viewType) {
        CardViewHolder holder = new MessageListAdapter.CardViewHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.avatarView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.nameText = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        // thumbnailOne, thumbnailTwo and playIcon hold the sending-progress, security and
        // atten_msg_img views, and thumbnailThree holds the avatar inside the card.
        holder.thumbnailOne = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.thumbnailTwo = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.playIcon = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.thumbnailThree = (ImageView) view.findViewById(AppResources.IdRes.avatar_imgview);
        holder.captionText = (TextView) view.findViewById(AppResources.IdRes.nick_name_txt);
        holder.statusText = (TextView) view.findViewById(AppResources.IdRes.card_type_txt);
        // detailText holds akey_id_txt, captionText the card nickname, and statusText the card
        // type.
        holder.detailText = (TextView) view.findViewById(AppResources.IdRes.akey_id_txt);
        holder.timeText = (TextView) view.findViewById(AppResources.IdRes.timestamp_txt);
        holder.contentView = view.findViewById(AppResources.IdRes.card_view);
        // The only view made visible at creation. This card layout must contain akey_id_txt, since
        // a null here throws NullPointerException while the holder is being built.
        holder.detailText.setVisibility(View.VISIBLE);

        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent article card into CardViewHolder2, reusing the single_article_layout ids that
     * createSingleArticleViewHolder2 uses for its card views.
     */
    private CardViewHolder2 createSentArticleCardViewHolder(View view, int viewType) {
        CardViewHolder2 holder = new MessageListAdapter.CardViewHolder2(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.avatar = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.messageText = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        holder.cardIcon = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.attentionImage = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        // logoImage holds atten_msg_img and detailView holds the article image.
        holder.logoImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.detailView = (ImageView) view.findViewById(AppResources.IdRes.iv_single_article_img);
        holder.footerView = (TextView) view.findViewById(AppResources.IdRes.tv_title);
        holder.descText = (TextView) view.findViewById(AppResources.IdRes.tv_abstract);
        // iconView is a TextView bound to timestamp_txt. footerView holds the title and descText
        // the abstract.
        holder.iconView = (TextView) view.findViewById(AppResources.IdRes.timestamp_txt);
        holder.background = view.findViewById(AppResources.IdRes.single_article_layout);
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the vote row. The subject goes to titleText, the first option to descText and the
     * second option to voteText. Only two options have views here.
     */
    private VoteViewHolder createVoteViewHolder2(View view, int viewType) {
        VoteViewHolder holder = new MessageListAdapter.VoteViewHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.avatar = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.messageText = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        holder.cardIcon = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.linkIcon = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        // voteIcon holds atten_msg_img, the same id other rows store as attenMsgImage.
        holder.voteIcon = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.titleText = (TextView) view.findViewById(AppResources.IdRes.tv_vote_subject);
        holder.descText = (TextView) view.findViewById(AppResources.IdRes.tv_vote_op1);
        holder.voteText = (TextView) view.findViewById(AppResources.IdRes.tv_vote_op2);
        holder.timeText = (TextView) view.findViewById(AppResources.IdRes.timestamp_txt);
        holder.rowView = view.findViewById(AppResources.IdRes.vote_view);

        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the review row with the same shape as the vote row. The first and second options go to
     * descText and urlText, and atten_msg_img goes to thumbImage.
     */
    private ReviewViewHolder createReviewViewHolder2(View view, int viewType) {
        ReviewViewHolder holder = new MessageListAdapter.ReviewViewHolder(view, viewType);
        holder.container = view.findViewById(AppResources.IdRes.ref_head);
        holder.avatarView2 = (ImageView) view.findViewById(AppResources.IdRes.reply_pic);
        holder.replyName = (TextView) view.findViewById(AppResources.IdRes.reply_name);
        holder.expandableText = (ExpandableTextView) view.findViewById(AppResources.IdRes.et_expandable_text);
        holder.avatar = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.messageText = (TextView) view.findViewById(AppResources.IdRes.receipts_txt);
        holder.bubbleIcon = (ImageView) view.findViewById(AppResources.IdRes.sent_failed_img);
        holder.cardIcon = (ImageView) view.findViewById(AppResources.IdRes.sending_progress_img);
        holder.linkIcon = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.thumbImage = (ImageView) view.findViewById(AppResources.IdRes.atten_msg_img);
        holder.titleText = (TextView) view.findViewById(AppResources.IdRes.tv_review_subject);
        holder.descText = (TextView) view.findViewById(AppResources.IdRes.tv_review_op1);
        holder.urlText = (TextView) view.findViewById(AppResources.IdRes.tv_review_op2);
        holder.timeText = (TextView) view.findViewById(AppResources.IdRes.timestamp_txt);
        // rowView is the review block (review_view), which code outside this method can use as the
        // row's main target.
        holder.rowView = view.findViewById(AppResources.IdRes.review_view);
        view.setTag(holder);
        return holder;
    }

    /**
     * Binds the sent call row. Like the received call row, it binds no reply header. Its time view
     * is btn_right_time rather than left_time.
     */
    private CallLogViewHolder createRightCallViewHolder(View view, int viewType) {
        CallLogViewHolder holder = new CallLogViewHolder(view, viewType);
        holder.avatarView = (ImageView) view.findViewById(AppResources.IdRes.iv_icon);
        holder.callButton = (ImageView) view.findViewById(AppResources.IdRes.btn_right_call);
        holder.callTitleView = (TextView) view.findViewById(AppResources.IdRes.right_call_title);
        holder.securityImage = (ImageView) view.findViewById(AppResources.IdRes.security_img);
        holder.timeText = (TextView) view.findViewById(AppResources.IdRes.btn_right_time);
        holder.callView = view.findViewById(AppResources.IdRes.right_call_view);

        view.setTag(holder);
        return holder;
    }

}
