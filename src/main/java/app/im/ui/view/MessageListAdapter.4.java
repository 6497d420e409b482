package app.im.ui.view;

import app.AppContext;
import app.AppResources;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.DensityUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.common.StringHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    private View.OnLongClickListener itemLongClickListener2=null;
    private MessageClickListener avatarClickListener=null;
    private MessageClickListener avatarClickListener2=null;
    private MessageClickListener articleClickListener2=null;
    private MessageClickListener selectClickListener=null;
    private MessageClickListener linkClickListener=null;
    private MessageClickListener articleClickListener=null;
    private MessageClickListener cardClickListener=null;

    private Context context;
    private LayoutInflater inflater;

    SelectModeHolder selectMode=new SelectModeHolder();

    public static class SelectModeHolder {
        private int mode = 0;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    public abstract static class MessageViewHolder extends RecyclerView.ViewHolder {

        public String uniqueId;
        public ChatMessage message;
        int position;
        int viewType;
        protected View rootView;
        protected ImageView selectIcon;

        public MessageViewHolder(View view, int viewType) {
            super(view);
            this.rootView=view;
            this.selectIcon=(ImageView) view.findViewById(AppResources.IdRes.iv_msg_select);
            this.viewType = viewType;

        }
    }

    class ArticleBaseHolder extends MessageViewHolder {

        protected ImageView avatarView2;

        protected TextView replyName;
        protected ExpandableTextView expandableText;
        protected View container;
        public ArticleBaseHolder(View view, int viewType) {
            super(view, viewType);
        }
    }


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

    class ArticleMultiHolder extends MessageViewHolder {
        ArticleMultiView articleView;

        private ArticleMultiHolder(View view, int viewType) {
            super(view, viewType);
        }

    }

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


    class CardViewHolder2 extends ArticleBaseHolder {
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

        public CardViewHolder2(View view, int viewType) {
            super(view, viewType);
        }

    }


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
    public static class SelectionState {
        boolean selected;
    }

    /**
     * Rebinds a contact-card row. Every listener is either set or cleared on each call, because a
     * recycled holder keeps whatever listeners the row it last showed had. In select mode all
     * three views are made unclickable.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCardHolder(final ChatMessage message, final CardViewHolder2 holder, User user) {
        bindSenderViews(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.attentionImage,holder.logoImage);


        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));

        bindArticlesInfo(message, holder.footerView,holder.detailView,holder.descText);

        // The timestamp must be a numeric string. A null or non-numeric value throws
        // NumberFormatException out of the bind. The same holds for every holder below.
        holder.iconView.setText(TimeUtils.getHM(Long.parseLong(message.getTimestamp())));

        // Tags are reset on every bind so that a recycled view never carries the message of the
        // row it showed before.
        holder.messageText.setTag(message);
        holder.bubbleIcon.setTag(message);
        holder.background.setTag(message);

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
            if(avatarClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(avatarClickListener);
                // The same listener is set for both click and touch. If its onTouch returns true,
                // Android never delivers the click.
                holder.bubbleIcon.setOnTouchListener(avatarClickListener);
            }
            if(itemLongClickListener2!=null) {
                holder.background.setOnLongClickListener(itemLongClickListener2);
            }

            // A card row's tap goes to articleClickListener2. The vote, review and article-card
            // rows each use a different row listener.
            if(articleClickListener2!=null) {
                holder.background.setOnClickListener(articleClickListener2);
                holder.background.setOnTouchListener(articleClickListener2);
            }

            if(avatarClickListener2!=null) {
                holder.messageText.setOnClickListener(avatarClickListener2);
                holder.messageText.setOnTouchListener(avatarClickListener2);
            }
        }

    }

    /**
     * Rebinds a vote row. It follows the same select-mode rule as the card row, but the row tap
     * goes to articleClickListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindVoteHolder(final ChatMessage message, VoteViewHolder holder, User user) {

        bindSenderViews(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.linkIcon,holder.voteIcon);



        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));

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
            if(avatarClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(avatarClickListener);
                holder.bubbleIcon.setOnTouchListener(avatarClickListener);
            }
            if(itemLongClickListener2!=null) {
                holder.rowView.setOnLongClickListener(itemLongClickListener2);
            }

            if(articleClickListener!=null) {
                holder.rowView.setOnClickListener(articleClickListener);
                holder.rowView.setOnTouchListener(articleClickListener);
            }

            if(avatarClickListener2!=null) {
                holder.messageText.setOnClickListener(avatarClickListener2);
                holder.messageText.setOnTouchListener(avatarClickListener2);
            }
        }

    }




    /**
     * Rebinds a review row. The row tap goes to cardClickListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindReviewHolder(ChatMessage message, ReviewViewHolder holder, User user) {
        bindSenderViews(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.linkIcon,holder.thumbImage);
        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));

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
            if(avatarClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(avatarClickListener);
                holder.bubbleIcon.setOnTouchListener(avatarClickListener);
            }
            if(itemLongClickListener2!=null) {
                holder.rowView.setOnLongClickListener(itemLongClickListener2);
            }

            if(cardClickListener!=null) {
                holder.rowView.setOnClickListener(cardClickListener);
                holder.rowView.setOnTouchListener(cardClickListener);
            }

            if(avatarClickListener2!=null) {
                holder.messageText.setOnClickListener(avatarClickListener2);
                holder.messageText.setOnTouchListener(avatarClickListener2);
            }
        }

    }



    /**
     * Rebinds a link row. This variant never assigns listeners to bubbleIcon or rowView. Select
     * mode clears only the text listeners and the row's long click.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindLinkHolder(final ChatMessage message, ArticleHolder holder, User user) {

        bindSenderViews(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.linkIcon,holder.shareIcon);
        loadAvatar(holder.avatar, user,NewUnStableChatActivity.class.isInstance(context));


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
            if(avatarClickListener2!=null) {
                holder.messageText.setOnClickListener(avatarClickListener2);
                holder.messageText.setOnTouchListener(avatarClickListener2);
            }
            if(itemLongClickListener2!=null) {
                holder.rowView.setOnLongClickListener(itemLongClickListener2);
            }
        }
    }


    /**
     * Rebinds a shared-web-page row. The row tap goes to linkClickListener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindArticleCardHolder(final ChatMessage message, final ArticleCardViewHolder holder, User user) {
        bindSenderViews(message,holder.cardIcon,holder.bubbleIcon,holder.messageText,null);
        updateEncryptionAttention(message,holder.linkIcon,holder.appIcon);
        loadAvatar(holder.avatar,user,NewUnStableChatActivity.class.isInstance(context));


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
            if(avatarClickListener!=null) {
                holder.bubbleIcon.setOnClickListener(avatarClickListener);
                holder.bubbleIcon.setOnTouchListener(avatarClickListener);
            }
            if(itemLongClickListener2!=null) {
                holder.rowView.setOnLongClickListener(itemLongClickListener2);
            }

            if(linkClickListener!=null) {
                holder.rowView.setOnClickListener(linkClickListener);
                holder.rowView.setOnTouchListener(linkClickListener);
            }

            if(avatarClickListener2!=null) {
                holder.messageText.setOnClickListener(avatarClickListener2);
                holder.messageText.setOnTouchListener(avatarClickListener2);
            }
        }


    }


    /**
     * In select mode the tap moves from the inner background to the whole row, so any tap hits
     * selectClickListener. The row's message is in the rootView tag.
     */
    private void bindContactHolder(final ChatMessage message, ArticleGroupHolder holder) {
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
            // selectIcon comes from findViewById, so a layout without iv_msg_select leaves it null
            // and this line throws.
            holder.selectIcon.setVisibility(View.VISIBLE);
        }
        else {

            // Leaving select mode hides the icon and takes the click off the root, so taps reach
            // the background again.
            holder.selectIcon.setVisibility(View.GONE);
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);

            if(itemLongClickListener2!=null) {
                holder.background.setOnLongClickListener(itemLongClickListener2);
            }

            if(articleClickListener2!=null) {
                holder.background.setOnClickListener(articleClickListener2);
            }
        }
    }

    /**
     * The articles are inflated before the listeners are changed, so that clearListener and
     * setListener act on the views of this message.
     */
    private void bindMultiArticleHolder(final ChatMessage message, ArticleMultiHolder holder) {
        holder.articleView.inflateArticles(message);
        if(isSelectMode())
        {

            holder.articleView.setOnLongClickListener(null);
            holder.articleView.setLongClickable(false);


            updateSelectIcon(holder,isSelected(message));
            holder.rootView.setTag(message);
            holder.articleView.clearListener();
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.rootView.setOnClickListener(selectClickListener);
        }
        else {
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
            holder.selectIcon.setVisibility(View.GONE);
            if(itemLongClickListener2!=null) {
                holder.articleView.setOnLongClickListener(itemLongClickListener2);
            }
            holder.articleView.setListener();
        }
    }


    /**
     * Four card types are known: single, group, channel and bot. For any other type, or an empty
     * nickname, the views keep the text of the previous row. Only a channel card without an id
     * shows not_set_channel_id; the others show not_set_akey_id.
     */
    private void bindCardInfo(ChatMessage message, TextView cardIcon, ImageView bubbleIcon, TextView messageText, TextView iconView) {
        IMMessage.CardInfo cardInfo = message.getCardInfo();

        if (cardInfo != null) {
            String cardType = cardInfo.type;

            if (!StringUtils2.isEmptyString(cardInfo.nickname)) {
                messageText.setText(cardInfo.nickname);
            }

            if ("single".equals(cardType)) {
                cardIcon.setText(context.getString(AppResources.StringKeys.user_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    iconView.setText(context.getString(AppResources.StringKeys.not_set_akey_id));
                }
            } else if ("group".equals(cardType)){
                cardIcon.setText(context.getString(AppResources.StringKeys.group_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    iconView.setText(context.getString(AppResources.StringKeys.not_set_akey_id));
                }
            } else if ("channel".equals(cardType)){
                cardIcon.setText(context.getString(AppResources.StringKeys.channel_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    iconView.setText(context.getString(AppResources.StringKeys.not_set_channel_id));
                }
            } else if ("bot".equals(cardType)){
                cardIcon.setText(context.getString(AppResources.StringKeys.bot_card));
                if (!StringUtils2.isEmptyString(cardInfo.akeyId)) {
                    iconView.setText(cardInfo.akeyId);
                } else {
                    iconView.setText(context.getString(AppResources.StringKeys.not_set_akey_id));
                }
            }
        }

        // This is reached even when cardInfo is null. bindCardAvatar then logs a warning and
        // leaves the image as it was.
        bindCardAvatar(cardInfo, bubbleIcon);
    }

    /**
     * Only the first article is shown. A null or empty list is logged and returns early, and the
     * views keep the previous row's content.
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
                // The text is cleared rather than skipped, so a recycled view never shows another
                // row's title.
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
     * At most the first two options are shown, and only when the subject leaves room. With fewer
     * than two options, the unset view is not given new text.
     */
    private void bindVoteInfo(ChatMessage message, TextView subjectText, TextView vote1, TextView vote2) {
        Akeychat.MucVoteMessageInfo info =message.getmVoteInfo();
        if (info != null) {
            int optionCount=info.getOptionListCount();
            if (optionCount>0)
            {
                vote1.setText(info.getOptionList(0));
            }
            if (optionCount>1)
            {
                vote2.setText(info.getOptionList(1));
            }

            subjectText.setText(info.getSubject());
            float width= subjectText.getPaint().measureText(info.getSubject());
            // number of lines the subject takes in the bubble body; fewer lines leave room for the options
            int subLines=(int)Math.ceil((width+0.5f)/(("recv_message".equals(message.getDir()))?(context.getResources().getDimension(AppResources.Dimen.recv_review_vote_body_width)-DensityUtils.dip2px(90.0f)):(context.getResources().getDimension(AppResources.Dimen.send_review_vote_body_width)-DensityUtils.dip2px(90.0f))));

            // For example, suppose the usable width is 400 px and the subject measures 700 px.
            // Then ceil(700.5 / 400) = 2, so only the first option is shown. At 3 or more lines
            // both options are hidden.
            if(subLines<=1)
            {vote1.setVisibility(View.VISIBLE);
                vote2.setVisibility(View.VISIBLE);}
            else if (subLines<=2){
                vote1.setVisibility(View.VISIBLE);
                vote2.setVisibility(View.GONE);
            }
            else{ vote1.setVisibility(View.GONE);
                vote2.setVisibility(View.GONE);}

        }
    }

    /**
     * This uses the same line rule as the vote row. Here the two slots hold the names of the first
     * two attachments.
     */
    private void bindReviewInfo(ChatMessage message, TextView subjectText, TextView vote1, TextView vote2) {
        Akeychat.MucReviewMessageInfo info =message.getmReviewInfo();
        if (info != null) {

            subjectText.setText(info.getSubject());
            float width= subjectText.getPaint().measureText(info.getSubject());
            int subLines=(int)Math.ceil((width+0.5f)/(("recv_message".equals(message.getDir()))?(context.getResources().getDimension(AppResources.Dimen.recv_review_vote_body_width)-DensityUtils.dip2px(90.0f)):(context.getResources().getDimension(AppResources.Dimen.send_review_vote_body_width)-DensityUtils.dip2px(90.0f))));
            int count=info.getAttachmentListCount();

            // The index guards the two text slots. Attachments after the second are skipped by the
            // break.
            if(count>0)
            {
                int i=0;
                for (Akeychat.AttachmentInfo attachmentInfo : info.getAttachmentListList()) {
                    if(i<2)
                    {
                        if(i==0)
                            vote1.setText(attachmentInfo.getAttachmentName());
                        else
                        {
                            vote2.setText(attachmentInfo.getAttachmentName());
                        }
                        i++;
                    }
                    else
                        break;
                }

            }

            if(subLines<=1)
            {vote1.setVisibility(View.VISIBLE);
                vote2.setVisibility(View.VISIBLE);}
            else if (subLines<=2){
                vote1.setVisibility(View.VISIBLE);
                vote2.setVisibility(View.GONE);
            }
            else{ vote1.setVisibility(View.GONE);
                vote2.setVisibility(View.GONE);}

        }
    }
    /**
     * The link line shows the article URL, or the message content when there is none. The source
     * label is set only when a URL exists.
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

            // Outside select mode, Linkify makes the URLs in the text tappable. In select mode the
            // view is disabled so that taps do not open links while rows are being picked.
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
            if (!StringUtils2.isEmptyString(articleDesc)){
                // An empty description leaves the view's current text unchanged.
                desc.setText(attachment.getArticleDescription());
            }

            String thumImg = attachment.getArticleTitleImg();
            if (!StringUtils2.isEmptyString(thumImg)) {
                thumbImage.setVisibility(View.VISIBLE);
                RequestOptions requestOptions = new RequestOptions();
                // The same colour serves as the placeholder and as the image shown on a failed
                // load.
                requestOptions.diskCacheStrategy(DiskCacheStrategy.c);
                requestOptions.error(AppResources.Color2.image_loading);
                requestOptions.placeholder(AppResources.Color2.image_loading);
                // The request is made with the application context, so it is tied to the
                // application's lifetime, not to the activity's.
                Glide.with(AppContext.get()).load(attachment.getArticleTitleImg()).apply(requestOptions).into(thumbImage);
            } else {
                thumbImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the view with the title, description and app name, then shows the small app icon in
     * vote4 and the web logo in vote1. A null share info changes nothing.
     */
    private void bindShareInfo(ChatMessage message, TextView subjectText, ImageView vote1, TextView vote2, TextView vote3, ImageView vote4) {
        Akeychat.AKWebShare shareInfo = message.getShareInfo();
        if (shareInfo != null) {

            subjectText.setText(shareInfo.getTitle());
            vote2.setText(shareInfo.getDescription());
            vote3.setText(shareInfo.getAppName());
            AkeyChatUtils.displayImage(shareInfo.getAppSmallIcon(), vote4);
            AkeyChatUtils.displayImage(shareInfo.getWebLogoUrl(), vote1);
        }
    }

    // label of the site a shared link comes from
    private String getSourceLabel(String url) {
        // Matching is by plain substring anywhere in the URL, and the first match wins. A URL that
        // contains "sina" gets that label even if it also contains "github.com". The url must not
        // be null.
        if (url.contains("sina")) {
            return context.getString(AppResources.StringKeys.xinlang);
        }
        if (url.contains("weixin")) {
            return context.getString(AppResources.StringKeys.weixin);
        }
        if (url.contains("github.com")) {
            return context.getString(AppResources.StringKeys.github);
        }
        // An unknown source returns the empty string, which leaves the domain text blank.
        return StringHelper.getEmptyString();
    }


    /**
     * Picks a default avatar by card type when the card has no avatar URL. Otherwise it passes the
     * card to AvatarImageManager.
     */
    private void bindCardAvatar(final IMMessage.CardInfo cardInfo, ImageView avatarView) {
        if (avatarView != null && cardInfo != null) {
            // check if the cardinfo has avatar
            // if not, use default avatar
            if (StringUtils2.isEmptyString(cardInfo.avatarUrl)) {
                if ("single".equals(cardInfo.type)) {
                    User userInfo = UserManager.getInstance().getUserInfoByName(cardInfo.name, true, false);
                    // The female default is used only for an exact "Female" gender. An unknown
                    // user, or any other value, gets the male default.
                    if (userInfo != null && "Female".equals(userInfo.getGender())) {
                        avatarView.setImageResource(AppResources.Drawable2.ic_default_female);
                    } else {
                        avatarView.setImageResource(AppResources.Drawable2.ic_default_male);
                    }
                    return;
                } else if ("group".equals(cardInfo.type)) {
                    avatarView.setImageResource(AppResources.Drawable2.ic_default_group);
                }else if ("channel".equals(cardInfo.type)) {
                    avatarView.setImageResource(AppResources.Drawable2.ic_default_channel);
                    return;
                }else if ("bot".equals(cardInfo.type)) {
                    avatarView.setImageResource(AppResources.Drawable2.ic_default_bot);
                    return;
                }
            }
            AvatarImageManager.getInstance().displayAvatar(cardInfo.type, cardInfo.avatarUrl, avatarView, cardInfo.name);
        } else {
            AppLogger.w("MessageListAdapter","some var is null set card avatar failed,card:" + cardInfo);
        }
    }

}
