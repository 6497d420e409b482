/*
 * Shows sent broadcast messages in a RecyclerView, one row per message, picking the row layout
 * from the message's destroy mode first and its class second. The adapter keeps its own copy of
 * the message list. getItemViewType picks a code, onCreateViewHolder maps that code to a holder,
 * and onBindViewHolder lets the holder fill its content and then fills the shared header. Taps and
 * long presses on non-timestamp rows go to two adapter-wide listeners, which read the message back
 * from the view's tag and branch on the view's id. One MediaPlayer and each voice message's
 * playing flag drive inline playback, and the context is cast to an Activity for window flags,
 * navigation and the empty-list notice.
 */
package app.im.ui.view;

import app.AppContext;
import app.R;
import app.im.module.Attachment;
import app.im.module.AudioMessage;
import app.im.module.BotExtra;
import app.im.module.CardMessage;
import app.im.module.ChatCustomMessage;
import app.im.module.ChatMessage;
import app.im.module.FileMessage;
import app.im.module.AttachFileMessage;
import app.im.module.ImageMessage;
import app.im.module.MessageBase;
import app.im.module.OperationContent;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.MessageManager;
import ak.im.ui.activity.BroadcastMessageActivity;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import ak.rx.SafeObserver;
import app.view.AKAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BroadcastMessageAdapter extends RecyclerView.Adapter<BroadcastMessageAdapter.BaseHolder>{
    /**
     * Log tag used by every warning and trace written here.
     */
    private String TAG = "BroadcastMessageAdapter";

    /**
     * Used for inflation and strings, and cast to Activity (and to BroadcastMessageActivity when
     * the list empties), so the adapter has to be built with that activity as its context.
     */
    private Context context;
    /**
     * The adapter's own list, never the caller's: the constructor and refreshData copy into it,
     * and deletions edit it in place. Messages and timestamp entries (BotExtra) sit in this one
     * list, and the delete handler relies on their order.
     */
    private ArrayList<MessageBase> items;

    /**
     * The long-press menu last shown, kept so that a new long press, the cancel button, a finished
     * delete or destroy can dismiss it.
     */
    private AKAlertDialog dialog;
    /**
     * One player shared by all voice rows, created on first play and released in destroy, so at
     * most one message plays at a time.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * 构造函数，创建BroadcastMessageAdapter实例
     * @param context
     * @param list 广播消息列表
     */
    public BroadcastMessageAdapter(Context context, List<MessageBase> list){
        this.context=context;
        // The list object is copied, so later changes to the caller's list show only after
        // refreshData is called.
        items = new ArrayList<>();
        items.addAll(list);
    }

    /**
     * 更新广播消息列表
     * @param list 最新的消息列表
     */
    public void refreshData(List<MessageBase> list){
        // clear then addAll keeps the same list object, which getIndex and the listeners keep
        // using. notifyDataSetChanged redraws every row because no per-item diff is made.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 获取指定位置的广播消息类型
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // Destroy mode is checked before the class, and burn before anti-shot. A burn-after-read
        // or anti-shot message of any kind therefore gets the burn or no-shot row, not its own
        // content row. For example, an ImageMessage whose getDestroy() is "antiShot" yields 8, not
        // 2.
        MessageBase item = items.get(position);
        if ("burn_after_read".equals(item.getDestroy())){
            return 7;
        }
        if ("antiShot".equals(item.getDestroy())){
            // 8 防截屏
            return 8;
        }
        // The class checks run in this order and the first match wins. Anything not listed falls
        // through to 10, the unknown row.
        if (item instanceof ChatCustomMessage){
            // 1 文本消息
            return 1;
        }else if (item instanceof ImageMessage){
            // 2 图片消息
            return 2;
        }else if (item instanceof FileMessage){
            // 3 视频消息
            return 3;
        }else if (item instanceof AudioMessage){
            // 4 语音消息
            return 4;
        }else if(item instanceof AttachFileMessage){
            // 5 文件消息
            return 5;
        } else if (item instanceof CardMessage) {
            // 6 名片消息
            return 6;
        } else if (item instanceof BotExtra) {
            // 9时间戳消息
            return 9;
        }else {
            // 10 未知消息
            return 10;
        }
    }

    /**
     * 创建广播消息view holder
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(BaseHolder, int)
     */
    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each code from getItemViewType gets its own layout and holder. The final else also
        // catches 10 and any other code, so an unmatched type still gets a row that says the type
        // is unknown.
        if (1 == viewType){
            return new TextHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_txt_item,parent,false));
        }

        else if (2 == viewType){
            return new ImageHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_image_item,parent,false));
        }

        else if (3 == viewType){
            return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_video_item,parent,false));
        }

        else if (4 == viewType){
            return new AudioHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_audio_item,parent,false));
        }

        else if (5 == viewType){
            return new FileHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_file_item,parent,false));
        } else if (6 == viewType) {

            return new CardHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_card_item, parent, false));
        }

        else if (7 == viewType){
            return new BurnHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_burn_item, parent, false));
        }

        else if (8 == viewType){
            return new NoShotHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_noshot_item, parent, false));
        } else if (9 == viewType){
            // Timestamp rows reuse the chat timestamp layout instead of a broadcast row layout.
            return new TimestampHolder(LayoutInflater.from(context).inflate(R.layout.chat_msg_timestamp, parent, false));
        }

        else {
            return new UnknownHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_unknown_item,parent,false));
        }

    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link BroadcastMessageAdapter.BaseHolder#itemView} to reflect
     * the item at the given position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        MessageBase item = items.get(position);
        final Context ctx = context;
        // The size of this list is read below for every non-timestamp row, so those messages need
        // a non-null target list.
        ArrayList<String> sendTargets = item.getSendTargets();
        // Content is filled before the shared header, for every holder type including timestamps.
        holder.inflateContentView(item);
        // Timestamp rows show only their time. The header texts, the new-broadcast button and both
        // listeners are set for all other rows.
        if (!(holder instanceof TimestampHolder)){
            holder.recipientCountText.setText(String.format(ctx.getString(R.string.x_recipient),sendTargets.size()));
            holder.timeText.setText(TimeUtils.getMDHM(item.getTimestamp()));
            holder.targetsText.setText(AkeyChatUtils.getBroadcastTargetName(sendTargets));
            // The new-broadcast button carries the message in its tag because the click listener
            // reads the send targets back from it.
            holder.newBroadcastText.setTag(item);
            // Both listeners are adapter-wide. Each holder decides which of its views receive
            // them, and the listeners tell those views apart by id.
            holder.setClickListener(clickListener);
            holder.setLongClickListener(longClickListener);
        }
    }

    /**
     * 获取当前广播消息在列表中的位置
     * @param item
     * @return
     */
    public int getIndex(MessageBase item){
        // A null message is logged and treated as absent.
        if (item == null){
            AppLogger.w(TAG,"empty msg");
            return -1;
        }

        // Compares by reference, not equals, so only the very object held in items is found; a
        // different object with the same id gives -1. Example: in [T, A, B], B gives 2.
        int index = 0;
        for (MessageBase curItem:items){
            if (curItem == item){
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * 释放资源
     */
    public void destroy(){
        // dismissDialog also stops and unflags any playing voice, so the player is stopped before
        // it is released below.
        dismissDialog();
        if (mediaPlayer != null) {
            // A released player can't be reused, so the field is set to null and the next
            // playAudio creates a fresh one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void dismissDialog() {
        // This runs from the cancel button, both ends of a delete, each new long press and
        // destroy, so the dialog may already be closed here.
        if (dialog != null) {
            dialog.dismiss();
        }

        // Stops the player, clears keep-screen-on and unflags the playing message, if any, redrawing its row.
        stopAudio(getPlayingAudioMessage());
    }

    /**
     * 抽象ViewHolder
     */
    public abstract static class BaseHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row. It gets the click and long-click listeners in every holder that receives
         * them.
         */
        protected View rootView;
        /**
         * Set by each subclass constructor after super returns, so it is still null inside this
         * constructor. Its view id is what the click listener branches on.
         */
        protected View contentView;
        protected TextView recipientCountText;
        protected TextView timeText;
        protected TextView targetsText;
        protected TextView newBroadcastText;

        public BaseHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // TimestampHolder runs these lookups too, but onBindViewHolder never writes to these
            // views for it.
            recipientCountText = (TextView) itemView.findViewById(R.id.tv_recipient_count);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            targetsText = (TextView) itemView.findViewById(R.id.tv_broadcast_targets);
            newBroadcastText = (TextView) itemView.findViewById(R.id.tv_new_broadcast);
        }

        /**
         * 填充消息内容view
         *
         * @param item 消息item
         */
        public abstract void inflateContentView(MessageBase item);

        /**
         * The root, the content view and the new-broadcast button all get the same listener.
         * contentView is checked because it comes from a subclass lookup.
         */
        protected void setClickListener(View.OnClickListener clickListener) {
            if (contentView != null) {
                contentView.setOnClickListener(clickListener);
            }
            rootView.setOnClickListener(clickListener);
            newBroadcastText.setOnClickListener(clickListener);
        }

        /**
         * 设置长按事件监听器
         *
         * @param longClickListener
         */
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            // Only the root gets the long-click listener here. Subclasses add their content view
            // wherever a long press there should open the delete menu too.
            rootView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 纯文本消息ViewHolder
     */
    public static class TextHolder extends BaseHolder {

        public TextHolder(View itemView) {
            super(itemView);
            // tv_broadcast_content is the id the click listener treats as "open in the burn
            // viewer" for non-file messages. Tapping a plain text row therefore opens it that way,
            // unless its destroy mode is "never_burn".
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            // The cast holds because getItemViewType gives code 1, and so this holder, only to
            // ChatCustomMessage items with neither burn nor anti-shot mode.
            ChatCustomMessage customMessage = (ChatCustomMessage) item;
            // Both the root and the content carry the message, so a click or long click on either
            // can read it back.
            rootView.setTag(customMessage);
            contentView.setTag(customMessage);
            // The layout's content view has to be an EmojiconTextView, which renders emoji inside
            // the text.
            EmojiconTextView contentTextView = (EmojiconTextView) this.contentView;
            contentTextView.setText(customMessage.getContent());
        }

        /**
         * 设置长按事件监听器
         * @param longClickListener
         */
        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            // A long press on the text itself opens the delete menu as well, not only a long press
            // on the row around it.
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    public static class ImageHolder extends BaseHolder{

        public ImageHolder(View itemView) {
            super(itemView);
            // Image and video rows share the iv_broadcast_content id. The click listener tells
            // them apart by message class.
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            ImageMessage imageMessage = (ImageMessage) item;
            contentView.setTag(imageMessage);
            rootView.setTag(imageMessage);
            // Glide is given the application context, so the request follows the application's
            // lifetime rather than this screen's. A failed load shows the light gray colour.
            Glide.with(AppContext.get()).load(imageMessage.getSrcPath())
                    .apply(new RequestOptions().error(R.color.lightgray)).into((ImageView) contentView);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 视频消息ViewHolder
     */
    public static class VideoHolder extends BaseHolder{

        public VideoHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            // Code 3 maps to FileMessage, which this holder treats as a video: its source path is
            // loaded into the preview image.
            FileMessage fileMessage = (FileMessage) item;
            rootView.setTag(fileMessage);
            contentView.setTag(fileMessage);
            // As in ImageHolder, a failed load leaves the light gray error colour in place of a
            // preview.
            Glide.with(AppContext.get()).load(fileMessage.getSrcPath()).apply(
                    new RequestOptions().error(R.color.lightgray)
            ).into((ImageView) contentView);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            super.setLongClickListener(longClickListener);
            // A long press on the preview image opens the delete menu too.
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 音频消息ViewHolder
     */
    public static class AudioHolder extends BaseHolder{

        /**
         * The tappable area that starts and stops playback. Its rl_audio_view id routes clicks to
         * the audio branch.
         */
        private View audioContainer;
        private ImageView audioIconView;

        public AudioHolder(View itemView) {
            super(itemView);
            // Here the content view is the duration label, not the message body.
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            audioContainer = itemView.findViewById(R.id.rl_audio_view);
            audioIconView = (ImageView) itemView.findViewById(R.id.iv_audio);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            AudioMessage audioMessage = (AudioMessage) item;
            rootView.setTag(audioMessage);
            contentView.setTag(audioMessage);
            audioContainer.setTag(audioMessage);
            // The icon drawable has to be an AnimationDrawable. Its running state is rebuilt from
            // the message's playing flag on every bind, which is why playAudio and stopAudio call
            // notifyItemChanged after changing the flag.
            AnimationDrawable ad = (AnimationDrawable) audioIconView.getDrawable();

            if (audioMessage.isPlaying()) {
                ad.start();
            } else {
                ad.stop();
            }
            TextView txtView = (TextView) contentView;
            txtView.setText(TimeUtils.getAudioDur(audioMessage.getTimeLen()));
        }

        @Override
        protected void setClickListener(View.OnClickListener clickListener) {
            // super has put the listener on contentView, so it is cleared afterwards. contentView
            // has the tv_broadcast_content id, and that click branch would open a voice message in
            // the burn viewer instead of playing it inline.
            super.setClickListener(clickListener);
            audioContainer.setOnClickListener(clickListener);
            contentView.setOnClickListener(null);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            super.setLongClickListener(longClickListener);
            // A long press on the audio area opens the delete menu; the duration label gets no
            // long-click listener.
            audioContainer.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 文件消息ViewHolder
     */
    public static class FileHolder extends BaseHolder{
        private View fileContainer;
        private ImageView fileIconView;

        public FileHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            // ll_file_view is the container id that the click listener maps to opening the file at
            // the message's source path.
            fileContainer = itemView.findViewById(R.id.ll_file_view);
            fileIconView = (ImageView) itemView.findViewById(R.id.iv_file_type);

        }

        @Override
        public void inflateContentView(MessageBase item) {

            AttachFileMessage fileMessage = (AttachFileMessage) item;
            rootView.setTag(fileMessage);
            fileContainer.setTag(fileMessage);
            contentView.setTag(fileMessage);
            TextView txtView = (TextView) contentView;
            txtView.setText(fileMessage.getFileName());
            // The icon comes from the file name: FileUtils turns the name into a type and the type
            // into a drawable resource.
            String fileType = FileUtils.getFileType(fileMessage.getFileName(), false);
            int fileResId = FileUtils.getImageResId(fileType);
            fileIconView.setImageResource(fileResId);
        }

        /**
         * 设置消息点击监听器
         * @param clickListener
         */
        @Override
        protected void setClickListener(View.OnClickListener clickListener) {
            // Both the container and the name label open the file. The label's
            // tv_broadcast_content id is checked for AttachFileMessage first, so it never reaches
            // the burn path.
            super.setClickListener(clickListener);
            fileContainer.setOnClickListener(clickListener);
            contentView.setOnClickListener(clickListener);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            super.setLongClickListener(longClickListener);
            // A long press on the name label opens delete, as on the row; the container itself
            // gets no long-click listener.
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 名片消息ViewHolder
     */
    public static class CardHolder extends BaseHolder{
        private ImageView avatarView;
        private TextView nickNameText;
        private TextView akeyIdText;
        private TextView cardTypeText;

        public CardHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_imgview);
            nickNameText = (TextView) itemView.findViewById(R.id.nick_name_txt);
            akeyIdText = (TextView) itemView.findViewById(R.id.akey_id_txt);
            cardTypeText = (TextView) itemView.findViewById(R.id.card_type_txt);
            // The card body is the content view, so its ll_card_view id sends taps to the user or
            // group info screen.
            contentView = itemView.findViewById(R.id.ll_card_view);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            CardMessage cardMessage = (CardMessage) item;
            rootView.setTag(cardMessage);
            contentView.setTag(cardMessage);
            String cardType = cardMessage.getCardType();
            // AvatarImageManager draws the avatar from the card type, URL and name.
            AvatarImageManager.getInstance().displayAvatar(cardType, cardMessage.getAvatarUrl(), avatarView,cardMessage.getName());
            // An empty id shows a "not set" string instead, and an empty nickname clears the
            // label, so a recycled row keeps neither text from the previous card.
            if (!StringUtils2.isEmptyString(cardMessage.getAkeyID())) {
                akeyIdText.setText(cardMessage.getAkeyID());
            } else {
                akeyIdText.setText(StringUtils2.getStrByResId(R.string.not_set_akey_id));
            }
            if (!StringUtils2.isEmptyString(cardMessage.getNickname()) ) {
                nickNameText.setText(cardMessage.getNickname());
            } else {
                nickNameText.setText("");
            }
            // Only "single" and "group" set the card type label.
            if ("single".equals(cardType)) {
                // 用户名片
                cardTypeText.setText(StringUtils2.getStrByResId(R.string.user_card));
            }
            else if ("group".equals(cardType)) {
                // 群组名片
                cardTypeText.setText(StringUtils2.getStrByResId(R.string.group_card));
            }
        }

        @Override
        protected void setClickListener(View.OnClickListener clickListener) {
            // Adds nothing to the base class. Taps on the card body reach the click listener
            // through the contentView listener the base sets.
            super.setClickListener(clickListener);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 阅后即焚ViewHolder
     */
    public static class BurnHolder extends BaseHolder{

        public BurnHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            // Burn rows fill no content; only tags are set. A tap on tv_broadcast_content then
            // opens the message in the burn viewer, and a long press can delete it.
            rootView.setTag(item);
            contentView.setTag(item);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 防截屏消息ViewHolder
     */
    public static class NoShotHolder extends BaseHolder{
        public NoShotHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            // Same as burn rows. For image messages, the anti-shot choice reaches the viewer
            // through the no-shot type copied when the message is opened.
            rootView.setTag(item);
            contentView.setTag(item);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener longClickListener) {
            super.setLongClickListener(longClickListener);
            contentView.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * 未知消息ViewHolder
     */
    public static class UnknownHolder extends BaseHolder{

        public UnknownHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            // Unknown rows set no tags on the root or content, so the shared listeners find no
            // message there and only log a warning. The new-broadcast button still works because
            // onBindViewHolder tags it.
            TextView textView = (TextView) this.contentView;
            textView.setText(StringUtils2.getStrByResId(R.string.unknown_msg_type));
        }
    }

    /**
     * 时间戳ViewHolder
     */
    public static class TimestampHolder extends BaseHolder {

        public TimestampHolder(View itemView) {
            super(itemView);
            // tv_time_tip shows the formatted time of the timestamp entry.
            contentView = itemView.findViewById(R.id.tv_time_tip);
        }

        @Override
        public void inflateContentView(MessageBase item) {
            // Timestamp entries are BotExtra objects placed among the messages. They get no
            // listeners, so they can't be tapped or deleted.
            BotExtra tsObj = (BotExtra) item;
            TextView timeTV = (TextView) contentView;
            timeTV.setText(TimeUtils.getMDHM(tsObj.getTimestamp()));
        }
    }

    //----------------------消息长按事件处理 start----------------------

    /**
     * 广播消息长按事件监听器
     */
    private View.OnLongClickListener longClickListener = v -> {
        // The tag is the message set by inflateContentView. Views without one, such as an unknown
        // row's root, are only logged.
        Object tag = v.getTag();
        if (tag instanceof MessageBase) {
            final MessageBase item = (MessageBase) tag;

            ListView listView = new ListView(context);
            // Any previous menu is closed, and any playing voice stopped, before the new menu is
            // built.
            dismissDialog();

            dialog = new AKAlertDialog(context).setContentView(listView).setCanceledOnTouchOutside(true).setPositiveButton(
                    context.getString(R.string.cancel), v1 -> dismissDialog()
            );
            // The menu has one entry, delete, with operation type 4; the item click listener
            // checks for that same code.
            ArrayList<OperationContent> menuItems = new ArrayList<>(1);
            menuItems.add(new OperationContent(4, StringUtils2.getStrByResId(R.string.delete)));

            listView.setAdapter(new MenuAdapter(context, menuItems));
            dialog.setContentView(listView);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The tapped row's tag is read back as its OperationContent.
                OperationContent op = (OperationContent) view.getTag();
                // The delete runs on the io scheduler and its result is handled on the main
                // thread, because onNext edits items and notifies the adapter. The menu closes
                // when the call completes or fails.
                if (op.getmOpType() == 4) {
                    //delete msg
                    MessageManager.getInstance().deleteBroadcastMessage(item.getId()).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Integer>(){
                        @Override
                        public void onComplete() {
                            dismissDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissDialog();
                        }

                        @Override
                        public void onNext(Integer num) {
                            // num is the count of deleted messages reported. Zero or less leaves
                            // the list as it is and only logs.
                            if (num > 0) {
                                // The index is taken before removal, but cnt below is the size
                                // after removal, so index == cnt means the deleted message was
                                // last. The branches that follow tidy the timestamp entries left
                                // around the gap.
                                int index = getIndex(item);
                                notifySpecificIdChanged(item.getId());
                                int cnt = items.size();
                                // Example: in [T1, A, T2, B], deleting B at 3 leaves cnt 3.
                                // items[2] is T2 with nothing after it, so T2 is removed. With cnt
                                // 1 this branch is skipped, and index 1 falls to the next branch.
                                if (index == cnt && cnt > 1){
                                    MessageBase msgObj = items.get(cnt - 1);
                                    if (msgObj instanceof BotExtra){
                                        items.remove(cnt - 1);
                                        notifyItemRemoved(cnt - 1);
                                    }
                                } else if (index == 1){
                                    // Example: in [T, A], deleting A at 1 leaves cnt 1 with only
                                    // T, so T is removed and the activity is told the list is
                                    // empty.
                                    if (cnt == 1){
                                        items.remove(0);
                                        notifyDataSetChanged();
                                        ((BroadcastMessageActivity)context).notifyEmpty();
                                    } else {
                                        // Otherwise the entry now at 1 came after the deleted
                                        // message. Example: in [T1, A, T2, B], deleting A gives
                                        // [T1, T2, B]; T2 is a BotExtra, so T1 is dropped. If a
                                        // message had moved up instead, T1 would take that
                                        // message's timestamp.
                                        MessageBase msgObj = items.get(0);
                                        MessageBase tipObj = items.get(index);
                                        if (tipObj instanceof BotExtra){
                                            items.remove(0);
                                            notifyItemRemoved(0);
                                        } else {
                                            msgObj.setTimestamp(tipObj.getTimestamp());
                                            notifyItemChanged(0);
                                        }
                                    }
                                } else if (index != -1) {
                                    // General case: compare the entry before the gap with the
                                    // entry now at the gap. Two timestamps in a row drop the
                                    // first, and a timestamp before a message takes that message's
                                    // time. Example: in [T1, A, T2, B, C], deleting B at 3 gives
                                    // [T1, A, T2, C], and T2 gets C's timestamp.
                                    MessageBase msgObj = items.get(index - 1);
                                    MessageBase tipObj = items.get(index);
                                    if (msgObj instanceof BotExtra && tipObj instanceof BotExtra){
                                        items.remove(index - 1);
                                        notifyItemRemoved(index - 1);
                                    } else if (msgObj instanceof BotExtra && !(tipObj instanceof BotExtra)){
                                        msgObj.setTimestamp(tipObj.getTimestamp());
                                        notifyItemChanged(index - 1);
                                    }
                                } else {
                                    // -1 means the message object was no longer in items, by
                                    // reference, when the delete finished.
                                    AppLogger.w(TAG, "illegal index:" + index);
                                }

                            } else {
                                AppLogger.w(TAG, "what ghost");
                            }
                        }
                    });
                }
            });
            dialog.show();
        } else {
            //invalid type
            AppLogger.w(TAG, "unknown -long-object type ignore");
        }
        // Returning true consumes the long press, so the same touch does not also fire the click
        // listener.
        return true;
    };

    /**
     * 消息点击监听器
     */
    private View.OnClickListener clickListener = view -> {
        // Every tapped view carries the message in its tag, and the view's id selects the action.
        // A holder therefore decides behaviour by which of its views get the listener, and a view
        // whose id matches no branch does nothing.
        Object tag = view.getTag();
        if (tag instanceof MessageBase) {
            MessageBase msgObj = (MessageBase) tag;

            int id = view.getId();
            if (id == R.id.tv_new_broadcast) {
                // new broadcast
                AppLogger.i(TAG, "click new broadcast");
                // Starts composing a new broadcast to the same recipients as the tapped one.
                AkeyChatUtils.startNewBroadcastActivity((Activity) context, msgObj.getSendTargets());
            } else if (id == R.id.ll_file_view) {
                if (msgObj instanceof AttachFileMessage) {
                    AttachFileMessage fileMsg = (AttachFileMessage) msgObj;
                    AkeyChatUtils.openFile((Activity) context, fileMsg.getSrcPath());
                }
            } else if (id == R.id.ll_card_view) {
                if (msgObj instanceof CardMessage) {
                    CardMessage cardMessage = (CardMessage) msgObj;
                    String cardMessageType = cardMessage.getCardType();
                    // "single" cards turn the name into a user jid before opening user info;
                    // "group" cards pass the name as it is.
                    if ("single".equals(cardMessageType)) {
                        AkeyChatUtils.startUserInfoActivity((Activity) context,StringUtils2.getJidByName(cardMessage.getName()));
                    } else if ("group".equals(cardMessageType)) {
                        AkeyChatUtils.startGroupInfoOrGroupPreviewActivity((Activity) context, cardMessage.getName());
                    }
                }
            } else if (id == R.id.iv_broadcast_content) {
                if (msgObj instanceof ImageMessage) {
                    ImageMessage imgMsg = (ImageMessage) msgObj;
                    AkeyChatUtils.startImageActivityOpenFile((Activity) context,imgMsg.getSrcPath());
                } else if (msgObj instanceof FileMessage) {
                    // The video viewer takes a ChatMessage, so a throwaway one is built that holds
                    // only an attachment with the video path.
                    Attachment vdAtm = new Attachment();
                    vdAtm.setSrcUri(((FileMessage) msgObj).getSrcPath());
                    ChatMessage tmpMsg = new ChatMessage();
                    tmpMsg.setAttachment(vdAtm);
                    AkeyChatUtils.startVideoPreviewActivity((Activity) context, tmpMsg);
                }
            } else if (id == R.id.tv_broadcast_content) {
                // File rows use the same content id as text rows, so file messages are caught
                // here, before the burn path.
                if (msgObj instanceof AttachFileMessage) {
                    AttachFileMessage fileMsg = (AttachFileMessage) msgObj;
                    AkeyChatUtils.openFile((Activity) context, fileMsg.getSrcPath());
                } else {
                    // Every other message tapped on tv_broadcast_content opens in the burn viewer.
                    // It goes through a temporary outgoing single-chat message with a fresh unique
                    // id, burn_after_read mode, the original content type and attachment data that
                    // depends on the message type.
                    ChatMessage tmpMsg = new ChatMessage();
                    tmpMsg.setUniqueId(StringUtils2.genMessageUniqueId());
                    tmpMsg.setChatType("single");
                    tmpMsg.setDir("send_message");
                    tmpMsg.setDestroy("burn_after_read");
                    tmpMsg.setType(msgObj.getContentType());
                    Attachment attachment = new Attachment();
                    if (msgObj instanceof AudioMessage) {
                        AudioMessage audMsg = (AudioMessage) msgObj;
                        attachment.setSrcUri(audMsg.getSrcPath());
                        attachment.setAudioLength(audMsg.getTimeLen());
                    } else if (msgObj instanceof ImageMessage) {
                        attachment.setSrcUri(((ImageMessage) msgObj).getSrcPath());
                        // A non-empty no-shot type sets the anti-shot flag to 1; the type itself
                        // is copied either way.
                        if (!TextUtils.isEmpty(msgObj.getNoShotType())){
                            attachment.setAntiShot(1);
                        }
                        attachment.setNoshotEffect(msgObj.getNoShotType());
                    } else if (msgObj instanceof FileMessage) {
                        FileMessage fileMsg = (FileMessage) msgObj;
                        attachment.setSrcUri(fileMsg.getSrcPath());
                        attachment.setThumbUri(fileMsg.getThumbPath());
                    } else if (msgObj instanceof ChatCustomMessage) {
                        // Text marked "never_burn" is not opened at all.
                        if ("never_burn".equals(msgObj.getDestroy())){
                            return;
                        }
                        tmpMsg.setContent(((ChatCustomMessage) msgObj).getContent());
                    }

                    tmpMsg.setAttachment(attachment);
                    AkeyChatUtils.openBurnMessage((Activity) context, tmpMsg);
                }
            } else if (id == R.id.rl_audio_view) {
                //do with audio
                AudioMessage audioMessage = getPlayingAudioMessage();
                // Any voice already playing is stopped first, so starting another message stops
                // the old one. If the tapped message was the one playing, this tap only stops it.
                // Example: with A playing, a tap on B stops A and then plays B; a tap on A stops A
                // and does nothing more.
                if (audioMessage != null) {
                    stopAudio(audioMessage);
                    if (audioMessage == msgObj) {
                        AppLogger.i(TAG, "stop current msg audio return");
                        return;
                    }
                }

                if (msgObj instanceof AudioMessage) {
                    AudioMessage audMsg = (AudioMessage) msgObj;
                    if (!audMsg.isPlaying()) {
                        playAudio(audMsg);
                    } else {
                        stopAudio(audMsg);
                    }
                }
            }
        } else {
            AppLogger.w(TAG, "unknown object type ignore");
        }
    };

    /**
     * Removes only the first item with this id and notifies its position. The break also ends the
     * loop before it runs past the now shorter list.
     */
    public void notifySpecificIdChanged(long id) {
        int cnt = items.size();
        for (int i = 0; i < cnt; i++) {
            MessageBase msg = items.get(i);
            if (msg.getId() == id) {
                items.remove(msg);
                notifyItemRemoved(i);
                break;
            }
        }
    }
    /**
     * A linear scan that returns the first voice message flagged as playing, or null when none is.
     * The flag is the only record the adapter keeps of which message plays.
     */
    public AudioMessage getPlayingAudioMessage() {
        for (MessageBase item : items) {
            if (item instanceof AudioMessage) {
                AudioMessage audioMessage = (AudioMessage) item;
                if (audioMessage.isPlaying()) return audioMessage;
            }
        }

        return null;
    }

    private void playAudio(AudioMessage audioMessage) {
        AppLogger.d(TAG, "play audio file: " + audioMessage.getSrcPath());
        try {
            // The player is created lazily and then reused; destroy sets it back to null after
            // release.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // control voice notice sound volume
            AkeyChatUtils.muteAudioFocus(context, true);

            // Stopping and then reset return the player to the idle state in which setDataSource
            // is accepted, whatever the player was doing before.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // prepare() loads the file on the calling thread, here the main thread, before start.
            mediaPlayer.setDataSource(audioMessage.getSrcPath());
            mediaPlayer.prepare();
            mediaPlayer.start();

            // The row is flagged and redrawn only after start succeeded. An exception above leaves
            // the message unflagged; it is printed and keep-screen-on is cleared.
            audioMessage.setPlaying(true);
            // The redraw makes AudioHolder start the icon animation for this row.
            notifyItemChanged(getIndex(audioMessage));

            // The listener is replaced on each play and captures this message. On completion it
            // clears keep-screen-on and unflags the message that was started last.
            mediaPlayer.setOnCompletionListener(mp -> {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stopAudio(audioMessage);
            });
        } catch (Exception e) {
            e.printStackTrace();
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void stopAudio(AudioMessage msg) {
        // The player is stopped only when it is playing, and it is kept for reuse: it is neither
        // reset nor released here.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Null is allowed: dismissDialog passes getPlayingAudioMessage(), which is null when
        // nothing plays. In that case only the player and the window flag are handled.
        if (msg != null) {
            msg.setPlaying(false);
            notifyItemChanged(getIndex(msg));
        }
    }

    /**
     * 获取广播消息个数
     * @return
     */
    @Override
    public int getItemCount() {
        // Counts every entry in items, timestamp entries included.
        return items==null?0:items.size();
    }

}
