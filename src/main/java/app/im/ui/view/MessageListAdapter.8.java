package app.im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.R;
import ak.im.listener.MessageClickListener;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.Topic;
import app.im.sdk.manager.AvatarImageManager;
import app.chat.utils.AppLogger;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private View.OnLongClickListener itemLongClickListener2 = null;
    private List<ChatMessage> messages2 = new ArrayList<>();
    private MessageClickListener articleClickListener2 = null;

    private View.OnLongClickListener itemLongClickListener = null;
    private MessageClickListener callClickListener = null;
    private MessageClickListener cardClickListener = null;
    /**
     * getCurrentMode hands out this same instance, so a caller changing its mode directly skips
     * the rebind that setSelectMode does.
     */
    SelectModeHolder selectMode = new SelectModeHolder();
    /**
     * Selected messages by uniqueId. Null until the first selection.
     */
    private HashMap<String, ChatMessage> messageMap;
    /**
     * Ids for which delete is prohibited, keyed by the id's hashCode. Null until the first add.
     */
    private SparseArray<String> deleteProhibitedIds;
    private Topic currentTopic;
    private Group group;
    /**
     * Ids for which forwarding is prohibited, keyed like deleteProhibitedIds.
     */
    private SparseArray<String> subtitleArray;//转发
    private SparseArray<String> collectProhibitedIds;//收藏
    /**
     * Ids for which remote destroy is prohibited, keyed like deleteProhibitedIds.
     */
    private SparseArray<String> extraArray;//远程销毁

    private ArticleCardViewHolder createSingleArticleHolder(View rowView, int viewType) {
        ArticleCardViewHolder holder = new ArticleCardViewHolder(rowView, viewType);
        holder.container = rowView.findViewById(R.id.ref_head);
        holder.avatarView2 = rowView.findViewById(R.id.reply_pic);
        holder.replyName = rowView.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) rowView.findViewById(R.id.et_expandable_text);
        holder.avatar = (ImageView) rowView.findViewById(R.id.iv_icon);
        holder.messageText = (TextView) rowView.findViewById(R.id.receipts_txt);
        // bubbleIcon, cardIcon, linkIcon and appIcon are bound to the sent-failed,
        // sending-progress, security and attention views in that order.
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
        // The holder is also stored as the view's tag so it can be recovered from the view alone.
        rowView.setTag(holder);
        return holder;
    }
    private ArticleHolder createArticleHolder(View v, int viewType) {
        ArticleHolder holder = new ArticleHolder(v, viewType);
        holder.container = v.findViewById(R.id.ref_head);
        holder.avatarView2 = v.findViewById(R.id.reply_pic);
        holder.replyName = v.findViewById(R.id.reply_name);
        holder.expandableText = (ExpandableTextView) v.findViewById(R.id.et_expandable_text);
        holder.avatar = (ImageView) v.findViewById(R.id.iv_icon);
        holder.messageText = (TextView) v.findViewById(R.id.receipts_txt);
        holder.bubbleIcon = (ImageView) v.findViewById(R.id.sent_failed_img);
        holder.cardIcon = (ImageView) v.findViewById(R.id.sending_progress_img);
        holder.linkIcon = (ImageView) v.findViewById(R.id.security_img);
        holder.shareIcon = (ImageView) v.findViewById(R.id.atten_msg_img);
        holder.thumbImage = (ImageView) v.findViewById(R.id.article_img);
        // Field names and view ids differ here: urlText is article_title, titleText is
        // article_url, descText is article_from and domainText is article_desc. Bind code has to
        // go by the id.
        holder.urlText = (TextView) v.findViewById(R.id.article_title);
        holder.titleText = (TextView) v.findViewById(R.id.article_url);
        holder.descText = (TextView) v.findViewById(R.id.article_from);
        holder.domainText = (TextView) v.findViewById(R.id.article_desc);
        holder.timeText = (TextView) v.findViewById(R.id.timestamp_txt);
        holder.rowView = v.findViewById(R.id.article_view);
        v.setTag(holder);
        return holder;
    }

    private ArticleGroupHolder createArticleGroupHolder(View v, int viewType) {
        ArticleGroupHolder gHolder = new ArticleGroupHolder(v, viewType);
        gHolder.avatarImage = v.findViewById(R.id.iv_single_article_img);
        // avatarView is a TextView bound to the title view, and background is the whole row.
        gHolder.avatarView = v.findViewById(R.id.tv_single_title);
        gHolder.detailText = v.findViewById(R.id.tv_view_all);
        gHolder.subtitle = v.findViewById(R.id.tv_single_abstract);
        gHolder.background = v;

        v.setTag(gHolder);
        return gHolder;
    }

    private ArticleMultiHolder createArticleMultiHolder(View v, int viewType) {
        ArticleMultiHolder viewHolder = new ArticleMultiHolder(v, viewType);
        viewHolder.articleView = v.findViewById(R.id.amv_id);
        // Listeners are read once, at creation. Listeners assigned to the adapter later do not
        // reach holders created before.
        viewHolder.articleView.setArticleClickListener(articleClickListener2);
        viewHolder.articleView.setArticleLongClickListener(itemLongClickListener2);
        v.setTag(viewHolder);
        return viewHolder;
    }

    /**
     * viewType is not used, so every type gets the same placeholder.
     */
    private Bitmap getPlaceHolderBitmap(int viewType) {
        return AvatarImageManager.getInstance().getPlaceHolderImg(context);
    }

    public void setTopic(Topic topic) {
        currentTopic = topic;
    }

    /**
     * Any earlier selection is kept; only exitSelectMode clears it.
     */
    public void enterSelectMode() {
        setSelectMode(1);
    }

    private void setSelectMode(int selectMode) {
        this.selectMode.setMode(selectMode);
        // Every bound row is rebound so each one reflects the new mode.
        notifyDataSetChanged();
    }

    /**
     * Turns the mode off, then clears the selection and the transmit, collect and remote-destroy
     * sets. The mode change only schedules a rebind, and the clears run before the next layout
     * pass, so rows bind against the emptied state.
     */
    public void exitSelectMode() {
        setSelectMode(0);
        if (messageMap != null) messageMap.clear();
        if (subtitleArray != null) subtitleArray.clear();
        if (collectProhibitedIds != null) collectProhibitedIds.clear();
        if (extraArray != null) extraArray.clear();
    }

    public void addASelectedMsgIntoRAM(ChatMessage msg) {
        // A message without a uniqueId cannot be keyed, so it is logged and never stored.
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
        // Flips the message's selection state. The payload reaches onBindViewHolder's payload list
        // carrying the new state.
        FlagPayload payload = new FlagPayload();
        if (isSelected(message)) {
            removeASelectedMsgIntoRAM(message);
            payload.selected = false;
        } else {
            addASelectedMsgIntoRAM(message);
            payload.selected = true;
        }
        if (holder instanceof MessageViewHolder) {
            // Uses the position stored in the holder, not the adapter position, so that field must
            // be current for the right row to be refreshed. Holders of other types are still
            // toggled but get no refresh.
            int pos = ((MessageViewHolder) holder).position;
            notifyItemChanged(pos, payload);
        }
        return payload.selected;
    }

    public void removeASelectedMsgIntoRAM(ChatMessage msg) {
        if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
            AppLogger.w("MessageListAdapter", "illegal msg:" + msg);
            return;
        }
        // Nothing was ever selected, so there is nothing to remove.
        if (messageMap == null) {
            return;
        }
        messageMap.remove(msg.getUniqueId());
    }

    public boolean isSelected(String uniqueId) {
        // An empty id, or a map that is missing or empty, means not selected.
        if (TextUtils.isEmpty(uniqueId) || messageMap == null || messageMap.size() == 0) {
            return false;
        }
        return messageMap.containsKey(uniqueId);
    }

    public boolean isSelected(ChatMessage message) {
        // A null message is never selected.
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
        // Zero both before the first selection and after exitSelectMode.
        if (messageMap == null) {
            return 0;
        } else {
            return messageMap.size();
        }
    }

    /**
     * Returns null, not an empty list, until the first message has been selected. After
     * exitSelectMode the map is cleared but kept, so an empty list comes back instead. Order is
     * the order of first selection.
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
        if (TextUtils.isEmpty(id)) return;
        if (deleteProhibitedIds == null) {
            deleteProhibitedIds = new SparseArray<>();
        }
        // Keyed by the id's hashCode, so adding the same id again overwrites its one entry, and a
        // single remove clears it however many times it was added.
        deleteProhibitedIds.put(id.hashCode(), id);
    }

    //移出删除禁止ID
    public void removeDeleteProhibitedId(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (deleteProhibitedIds == null) return;
        deleteProhibitedIds.remove(id.hashCode());
    }

    public boolean isAllowDelete() {
        // True only while no id is recorded, so a single delete-prohibited id blocks delete as a
        // whole.
        return deleteProhibitedIds == null || deleteProhibitedIds.size() <= 0;
    }

    //添加转发禁止ID
    public void addTransmitProhibitedId(String id) {
        if (TextUtils.isEmpty(id)) return;
        if (subtitleArray == null) {
            subtitleArray = new SparseArray<>();
        }
        // Same hashCode keying and duplicate rule as deleteProhibitedIds.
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
        // One recorded id blocks forwarding as a whole.
        return subtitleArray == null || subtitleArray.size() <= 0;
    }

    //添加收藏禁止ID
    public void addCollectProhibitedId(String id) {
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
        // One recorded id blocks collecting as a whole.
        return collectProhibitedIds == null || collectProhibitedIds.size() <= 0;
    }

    //添加远程销毁
    public void addRemoteDestroyProhibitedId(String id) {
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
        // One recorded id blocks remote destroy as a whole.
        return extraArray == null || extraArray.size() <= 0;
    }

    private int[] setBubbleWidth(View v, int[] realBubbleWidthAndMaxWidth) {
        // Only index 0 is read here. A non-positive width leaves the current layout width
        // untouched, which on a recycled view may be the width from its previous bind.
        if(realBubbleWidthAndMaxWidth[0] > 0) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = realBubbleWidthAndMaxWidth[0];
            v.setLayoutParams(params);
        }
        return realBubbleWidthAndMaxWidth;
    }

    private void applyLeftBubble(View bubble, View bubbleContainer, ImageView cornerIcon, int[] realBubbleWidthAndMaxWidth) {
        // Both branches set background, left padding and corner type, so a recycled row never
        // keeps the look of the other branch.
        if (bubble.getVisibility() == View.VISIBLE) {
            setBubbleWidth(bubble, realBubbleWidthAndMaxWidth);

            bubbleContainer.setBackgroundResource(R.drawable.message_left_white_bg);

            bubbleContainer.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.recv_bubble_padding_left2),
                    bubbleContainer.getPaddingTop(),
                    bubbleContainer.getPaddingRight(),
                    bubbleContainer.getPaddingBottom());
            // The corner type is applied only when the icon is a RoundImageView; any other
            // ImageView keeps its shape.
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

    private void applyRightBubble(View bubble, View bubbleAll, ImageView cornerIcon, int[] realBubbleWidthAndMaxWidth) {
        // The top margin is changed on these params in place, in both branches.
        ViewGroup.LayoutParams params = bubbleAll.getLayoutParams();
        // As on the left side, both branches set padding, background and corner type so recycled
        // rows are fully reset.
        if (bubble.getVisibility() == View.VISIBLE) {
            setBubbleWidth(bubble, realBubbleWidthAndMaxWidth);

            if (cornerIcon instanceof RoundImageView) {
                ((RoundImageView) cornerIcon).setMCornerType(1);
            }
            bubbleAll.setPadding(bubbleAll.getPaddingLeft(), bubbleAll.getPaddingTop()
                    , context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_padding_right2)
                    , bubbleAll.getPaddingBottom());
            bubbleAll.setBackgroundResource(R.drawable.message_right_green_bg);
            // The margin is adjusted only under a LinearLayout parent; other LayoutParams types
            // keep their margin.
            if(params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)params;
                lp.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top);
            }
        } else {
            bubbleAll.setPadding(bubbleAll.getPaddingLeft(), bubbleAll.getPaddingTop(), 0, bubbleAll.getPaddingBottom());
            if (cornerIcon instanceof RoundImageView) {
                ((RoundImageView) cornerIcon).setMCornerType(3);
            }
            // Resource id 0 removes the background.
            bubbleAll.setBackgroundResource(0);
            if(params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)params;
                lp.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.send_bubble_margin_top2);
            }
        }
    }


    public static class SelectionState {
        boolean selected;
    }

    public static class FlagPayload {
        boolean selected;
    }

    /**
     * Mode values are plain ints, 0 for off and 1 for on. setMode stores any int, and isSelectMode
     * is true only for exactly 1.
     */
    public static class SelectModeHolder {
        private int mode = SELECT_MODE_OFF;
        private static final int SELECT_MODE_OFF = 0;//不是选择模式
        private static final int SELECT_MODE_ON = 1;//进入选择模式

        public int getMode() { return mode; }
        public void setMode(int mode) { this.mode = mode; }
    }

    public abstract static class MessageViewHolder extends RecyclerView.ViewHolder {
        public ChatMessage message;
        public String uniqueId;
        protected ImageView selectIcon;
        protected View rootView;
        /**
         * Not set in the constructor. handleItemClickInSelectMode notifies whatever value it
         * holds.
         */
        int position;
        int viewType;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            rootView = itemView;
            // Looked up in every row layout; findViewById gives null where a layout has no
            // iv_msg_select view.
            selectIcon = itemView.findViewById(R.id.iv_msg_select);
            this.viewType = viewType;
        }
    }

    private static class ItemTag {
        int progress;
        String key;
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, so it names a row slot rather than a message and shifts
        // when items are inserted or removed above it.
        return position;
    }

    class TimeHolder extends MessageViewHolder {
        private TimeHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private TextView tipsText;
    }

    class TipHolder extends MessageViewHolder {
        private TextView timeText;
        private TipHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ArticleHolder extends ArticleBaseHolder {
        public ArticleHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatar;
        private TextView messageText;
        private ImageView bubbleIcon;
        private ImageView cardIcon;
        private ImageView linkIcon;
        private TextView timeText;
        private TextView titleText;
        private TextView descText;
        private TextView urlText;
        private ImageView thumbImage;
        private ImageView shareIcon;
        private View rowView;
        private TextView domainText;
    }

    class ReviewViewHolder extends ArticleBaseHolder {
        public ReviewViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatar;
        private TextView messageText;
        private ImageView bubbleIcon;
        private ImageView cardIcon;
        private ImageView linkIcon;
        private TextView timeText;
        private TextView titleText;
        private TextView descText;
        private TextView urlText;
        private ImageView thumbImage;
        private View rowView;
    }

    class VoteViewHolder extends ArticleBaseHolder {
        public VoteViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatar;
        private TextView messageText;
        private ImageView bubbleIcon;
        private ImageView cardIcon;
        private ImageView linkIcon;
        private TextView timeText;
        private TextView titleText;
        private TextView descText;
        private TextView voteText;
        private ImageView voteIcon;
        private View rowView;
    }

    class ArticleCardViewHolder extends ArticleBaseHolder {

        public ArticleCardViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatar;
        private TextView messageText;
        private ImageView bubbleIcon;
        private ImageView cardIcon;
        private ImageView linkIcon;
        private TextView timeText;
        private TextView titleText;
        private TextView descText;
        private TextView urlText;
        private ImageView thumbImage;
        private ImageView logoImage;
        private ImageView appIcon;
        private View rowView;
    }

    class ArticleGroupHolder extends MessageViewHolder {

        public ArticleGroupHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        ImageView avatarImage;
        TextView avatarView;
        TextView subtitle;
        TextView detailText;
        View background;
    }

    class ArticleMultiHolder extends MessageViewHolder {
        ArticleMultiView articleView;

        private ArticleMultiHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class CallHolder extends ArticleBaseHolder {
        private CallHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatarView4;
        private ImageView readIcon;
        private ImageView iconView;
        private TextView nameText;
        private TextView sizeText;
        private ImageView securityImage;
        private ImageView attentionImage;
        private TextView percentText;
        private View background;

        private ImageView attenMsgImage;
    }

    class CallLogViewHolder extends ArticleBaseHolder {
        private ImageView avatarView;
        private ImageView iconView;
        private ImageView securityImage;
        private TextView nameText;
        private TextView timeText;
        private View rowView;

        public CallLogViewHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class LeftTextViewHolder extends ArticleBaseHolder {
        private ImageView avatarView8;
        private TextView detailView;
        private ImageView iconView;
        private ImageView statusIcon;
        private ImageView attentionImage;
        private ImageView footerView;
        private TextView bodyText;
        private View background;
        public LeftTextViewHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class EmptyHolder extends MessageViewHolder {
        private EmptyHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
    class ImageMsgHolder extends MessageViewHolder {
        private ImageMsgHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatarView;
        private ImageView attenMsgImage;
        private TextView receiptsView;
        private ImageView burnImage;
        private ImageView reviewView;
        private ImageView detailView;
        private TextView footerView;
        private ImageView actionLayout;
        private TextView burnTitleView;
        private LinearLayout burnLayout;
    }

    class LeftAudioViewHolder extends ArticleBaseHolder {
        private ImageView avatarView6;
        private ImageView playIcon;
        private TextView detailView3;
        private TextView nameText;
        private ImageView attentionImage;
        private ImageView footerView;
        private RelativeLayout audioLayout;
        private TextView audioButton;
        public LeftAudioViewHolder(View v, int viewType) {
            super(v, viewType);
        }
    }

    class FileViewHolder extends ArticleBaseHolder {
        public FileViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView imageView;
        private TextView timeText;
        private TextView captionText;
        private TextView detailText;
        private ImageView iconView;
        private View contentView;
        private TextView sizeText;
    }

    class ReceivedVideoViewHolder extends ArticleBaseHolder {
        public ReceivedVideoViewHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView imageView2;
        private TextView timeText;
        private TextView captionText;
        private TextView durationView;
        private TextView abstractView;
        private View contentView;
    }

    class ForwardHolder extends ArticleBaseHolder {
        public ForwardHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView iconView;
        private TextView timeText;
        private TextView detailText;
        private TextView captionText;
        private TextView extraView;
        private View contentView;
        private TextView sizeText;
    }

    class CardViewHolder3 extends ArticleBaseHolder {
        public CardViewHolder3(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView nameText;
        private ImageView bubbleIcon;
        private ImageView logoImage;
        private ImageView imageView;
        private ImageView appLogoImage;
        private TextView timeText;
        private TextView captionText;
        private TextView descText;
        private TextView appNameView;
        private View articleView;
    }

    class CardViewHolder2 extends ArticleBaseHolder {
        public CardViewHolder2(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatar;
        private ImageView bubbleIcon;
        private ImageView attentionImage;
        private TextView iconView;
        private ImageView cardIcon;
        private TextView footerView;
        private TextView messageText;
        private TextView descText;
        private View background;
        private ImageView detailView;
        private ImageView logoImage;
    }

    class CardViewHolder extends ArticleBaseHolder {
        public CardViewHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView nameText;
        private ImageView bubbleIcon;
        private TextView captionText;
        private TextView detailText;
        private TextView timeText;
        private View contentView;

        private TextView statusText;
    }

    class AudioHolder extends MessageViewHolder {
        public AudioHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatarView;
        private TextView nickname;
        private LinearLayout actionLayout;
        private ImageView iconView;
        private TextView detailView;
        private TextView time;
        private ImageView burnButton;
        private ImageView attentionImage;
    }

    class AudioReceivedViewHolder extends ArticleBaseHolder {
        public AudioReceivedViewHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private TextView nicknameView;
        private TextView leftTimeView;
        private ImageView callButton;
        private ImageView securityImage;
        private TextView callTitleView;
        private View callView;

    }

    class ImageReceivedViewHolder extends ArticleBaseHolder {
        public ImageReceivedViewHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView messageNickname;
        private TextView timeText;
        private ImageView cardView;
        private TextView captionText;
        private TextView cardType;
        private TextView idText;
        private View cardLayout;
    }

    class NoticeHolder extends ArticleBaseHolder {
        private NoticeHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private ImageView securityImage;
        private TextView nameText;
        private ImageView iconView;
        private ImageView imageView3;
        private TextView detailView6;
        private TextView audioView;
        private RelativeLayout audioLayout;
        private ImageView attenMsgImage;
    }

    class RightVideoViewHolder extends ArticleBaseHolder {
        private RightVideoViewHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView5;
        private ImageView securityImage;
        private TextView nameText;
        private ImageView footerIcon;
        private TextView detailView2;
        private ImageView avatarView22;
        private TextView durationText;
        private ImageView attentionImage;
        private ImageView attenMsgImage;
        private View videoLayout;
    }

    class FileSendHolder extends LinkBaseHolder {
        private FileSendHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private ImageView avatarView3;
        private ImageView sendingImage;
        private LinearLayout contentLayout;
        private TextView fileNameText;
        private TextView fileSizeText;
        private ImageView retryIcon;
        private ImageView fileIcon;
        private ImageView attentionImage;
        private TextView percentText;
        private TextView fileName;
        private ImageView attenMsgImage;
    }

    public class FileViewHolder2 extends LinkBaseHolder {
        public FileViewHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }

        public LinearLayout actionLayout;
        public TextView detailView4;
        public TextView fileNameView;
        public TextView fileIconView;

        public ImageView fileIcon;
        public ImageView fileStatusImage;
        public ImageView iconView;
        public ImageView securityImage;
        private ImageView attenMsgImage;
        private TextView bubbleText;
    }

    class EmojiHolder extends ArticleBaseHolder {
        public EmojiHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView;
        private TextView nickname;
        private ImageView securityImage;
        private EmojiconTextView contentText;
        private TextView bottomTime;
        private RelativeLayout contentLayout;
        private TextView detailView5;
        private ImageView attenMsgImage;
        private ImageView attentionImage;
    }

    class RightTextViewHolder extends ArticleBaseHolder {
        private ImageView avatarView1;
        private TextView detailView1;
        private ImageView securityImage;
        private ImageView iconView1;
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

    public class LinkBaseHolder extends ArticleBaseHolder {

        public TextView fileState;

        public TextView getmFilestate() {
            return fileState;
        }

        public ProgressBar avatarView;

        protected TextView progressText;

        public TextView getmProgressTextView() {
            return progressText;
        }

        private LinkBaseHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class AppLogoHolder extends ArticleBaseHolder {
        public AppLogoHolder(View v, int viewType) {
            super(v, viewType);
        }

        private ImageView avatarView7;
        private ImageView securityImage;
        private TextView nickname;
        private ImageView attenMsgImage;
        private TextView detailView;
        private ImageView imageView;
        private View rootView3;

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

    // base holder carrying the quoted-reply header views
    class ArticleBaseHolder extends MessageViewHolder {
        protected View container;
        protected ImageView avatarView2;
        protected TextView replyName;
        protected ExpandableTextView expandableText;

        public ArticleBaseHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
}
