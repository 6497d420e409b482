/*
 * Binds chat messages to rows of a file-management list, one row per message in the supplied list.
 * getView reuses rows through ViewHolder. It then fills the sender line from the chat type and the
 * current user, and the name, icon, size and status from the message type. The selection mark
 * comes from the shared selectedChatMsgs map. checkedStates holds a per-position flag passed to
 * each row's ExpandableTextView, and the overridden notifyDataSetChanged grows it as messages are
 * added. setNeedShowSelect and setShowSendTo only change how rows render, so they take effect on
 * the next bind.
 */
package app.im.ui.view;

import app.R;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IMMessage;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EmojiUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;
import app.util.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.HashMap;
import java.util.List;

public class AttachFileAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so callers that change this list must call
     * notifyDataSetChanged to keep checkedStates in step.
     */
    private List<ChatMessage> messages;
    private Context context;
    /**
     * Only its hashCode is used, as the key under which each row view carries its ChatMessage.
     */
    private static String viewTagKey = "view_tag_key";
    //选中的聊天消息
    private HashMap<String,ChatMessage> selectedChatMsgs;

    private LayoutInflater inflater;
    /**
     * Per-position flags handed to ExpandableTextView.setText together with the row position;
     * notifyDataSetChanged adds a true entry for every position beyond its current size.
     */
    private SparseBooleanArray checkedStates;
    /**
     * When true, each row shows a select mark reflecting whether its message is in
     * selectedChatMsgs.
     */
    private boolean needShowSelect = false;
    private MessageClickListener clickListener;
    /**
     * Read only for single-chat messages the current user sent to someone else.
     */
    private boolean showSendTo;//显示发送到哪里

    public void setClickListener(MessageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The selection map is kept by reference, so selections are visible to whoever passed it in,
     * and getmSelectedChatMsgs returns this same map.
     */
    public AttachFileAdapter(Context context, List<ChatMessage> mmessagess,HashMap<String,ChatMessage> selectedChatMsgs) {
        this.context = context;
        messages = mmessagess;
        checkedStates=new SparseBooleanArray(messages.size());
        for (int i=0;i<checkedStates.size();i++){
            checkedStates.put(i,true);
        }
        this.selectedChatMsgs=selectedChatMsgs;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list renders as empty; the other methods index messages directly and need it
        // non-null.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ChatMessage entry = messages.get(position);
        ViewHolder holder;
        // Rows are inflated once and reused, with the holder stored as the view's plain tag. Every
        // field below must therefore be set on each bind, or the row keeps values from a previous
        // message.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.attach_file_manage_item, null);
            holder.selectImg = convertView.findViewById(R.id.select_img);
            holder.fileIconImg = convertView.findViewById(R.id.file_icon_img);
            holder.fileName = (ExpandableTextView) convertView.findViewById(R.id.file_name);
            holder.fileFrom = (TextView) convertView.findViewById(R.id.file_from);
            holder.fileDownloadState = (TextView) convertView.findViewById(R.id.file_download_state);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.fileTime = (TextView) convertView.findViewById(R.id.file_time);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
            holder.progressText = (TextView) convertView.findViewById(R.id.download_progress_txt);
            holder.progressLayout = convertView.findViewById(R.id.download_progress_layout);
            holder.fileView = convertView.findViewById(R.id.file_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Progress widgets are reset and hidden on every bind so a reused row never shows another
        // message's download progress.
        holder.progressBar.setProgress(0);
        holder.progressText.setText("0");
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
        // The timestamp string is parsed as a long; a non-numeric value makes Long.parseLong throw
        // NumberFormatException and aborts the bind.
        holder.fileTime.setText(TimeUtils.getMDHM(Long.parseLong(entry.getTimestamp())));
        User user = UserManager.getInstance().getUserMe();
        String to = entry.getWith();
        // Only the part before '@' is compared with the current user's name; the same split is
        // applied to getWith below.
        String from = entry.getFrom().split("@")[0];
        boolean isSingle = "single".equals(entry.getChatType());
        boolean centerCrop=false;
        if(isSingle) {//单聊
            // In a single chat, when the bare part of getWith equals the current user's name, the
            // sender line is hidden entirely.
            if(to.split("@")[0].equals(user.getName())) {
                holder.fileFrom.setVisibility(View.GONE);
            }else{
                holder.fileFrom.setVisibility(View.VISIBLE);
                if(from.equals(user.getName())){//我发的
                    // showSendTo swaps the 'from me' text for 'sent to' plus the contact's display
                    // name; an unknown contact leaves the line blank rather than showing a stale
                    // name.
                    if(showSendTo) {//显示发送到哪里
                        User send2User =UserManager.getInstance().getUserIncontacters(to.split("@")[0]);
                        if(send2User!=null){
                            holder.fileFrom.setText(String.format(context.getString(R.string.file_send_user),
                                    send2User.getDisplayName()));
                        }else{
                            holder.fileFrom.setText("");
                        }
                    }else{//显示来自
                        holder.fileFrom.setText(context.getString(R.string.file_from_me));
                    }
                }else{
                    // Incoming single-chat messages show the sender's contact display name, or a
                    // blank line when the sender is not a contact.
                    User fromUser = UserManager.getInstance().getUserIncontacters(from);
                    if(fromUser!=null) {
                        holder.fileFrom.setText(String.format(context.getString(R.string.file_from_user),
                                fromUser.getDisplayName()));
                    }else{
                        holder.fileFrom.setText("");
                    }
                }
            }
        }else if("group".equals(entry.getChatType())){
            holder.fileFrom.setVisibility(View.VISIBLE);
            // The group is looked up by the bare part of getWith(). If it is not found, the sender
            // line is left empty.
            holder.fileFrom.setText("");
            Group group = GroupManager.getInstance().getGroupBySimpleName(to.split("@")[0]);
            if(group!=null) {
                if(from.equals(user.getName())){//我发的
                    holder.fileFrom.setText(context.getString(R.string.file_from_me));
                }else{
                    // A sender not found among the group's members leaves the line as the empty
                    // text set above.
                    GroupUser groupUser = group.getMemberByName(from);
                    if(groupUser!=null) {
                        holder.fileFrom.setText(String.format(context.getString(R.string.file_from_user),
                                groupUser.getDisplayName()));
                    }
                }
            }
        }else{
            // Any other chat type only logs; the sender line keeps whatever visibility and text
            // the reused view last had.
            AppLogger.w("AttachFileManageAdapter","error.msgType is not single or group.");
        }
        String msgType = entry.getType();
        Attachment attachemtn=entry.getAttachment();
        // Text messages never take this branch. A non-text message without an attachment falls
        // through to the card, article and webpage checks below.
        if(!"text".equals(msgType)&&attachemtn!=null){
            //显示小图标
            AvatarImageManager.getInstance().refreshFileIcon(entry,holder.fileIconImg,false);
            String filename =null;
            //显示文件名
            if("audio".equals(msgType)) {//音频
                holder.fileIconImg.setImageResource(R.drawable.icon_file_music);
                // Audio, image and video rows show a formatted description instead of a file name.
                // Other attachment types use the attachment's file name, or a placeholder when it
                // is empty.
                filename = String.format(context.getString(R.string.audio_msg_x), attachemtn.getAudioLength());
            }else if("image".equals(msgType)) {//图片
                //文件名
                filename = context.getString(R.string.img_msg_x, attachemtn.getWidth(), attachemtn.getHeight());
            }else if("video".equals(msgType)){//视频
                filename = context.getString(R.string.video_msg_x);
            }else{
                if(!TextUtils.isEmpty(attachemtn.getFilename())){
                    filename=attachemtn.getFilename();//	string		文件名
                }else{
                    filename=context.getString(R.string.cant_get_file_name);
                }
            }
            holder.fileName.setText(filename,checkedStates,position);
            //显示状态
            if("undownload".equals(attachemtn.getFileStatus())) {
                holder.fileDownloadState.setText(R.string.file_undownload);
                holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.red));
                holder.fileDownloadState.setVisibility(View.VISIBLE);
            }else if("download".equals(attachemtn.getFileStatus())){
                holder.fileDownloadState.setText(R.string.file_downloaded);
                holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.main_green));
                holder.fileDownloadState.setVisibility(View.VISIBLE);
            }else{
                holder.fileDownloadState.setVisibility(View.GONE);
            }
            //显示大小
            holder.fileSize.setVisibility(View.VISIBLE);
            // A null size shows a placeholder, while an empty string is shown as is.
            if(attachemtn.getFileSize()!=null){
                holder.fileSize.setText(attachemtn.getFileSize());
            }else{
                holder.fileSize.setText(context.getString(R.string.cant_get_file_size));
            }
        }else if("text".equals(msgType)){//文本消息
            holder.fileSize.setVisibility(View.GONE);
            holder.fileDownloadState.setVisibility(View.VISIBLE);
            holder.fileDownloadState.setText(context.getResources().getString((R.string.msg_txt)));
            holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.gray));
            // Text content goes through EmojiUtils and is shown with the document icon. The size
            // line is hidden, and the status line shows a gray text label.
            holder.fileName.setText(EmojiUtils.getExpressionString(parent.getContext(),entry.getContent(),60),checkedStates,position);
            holder.fileIconImg.setImageResource(R.drawable.icon_file_docu);
        }else if("card".equals(msgType)){//名片
            holder.fileSize.setVisibility(View.GONE);
            holder.fileFrom.setVisibility(View.VISIBLE);
            holder.fileDownloadState.setText(context.getResources().getString((R.string.card_msg)));
            holder.fileDownloadState.setVisibility(View.VISIBLE);
            holder.fileDownloadState.setTextColor(context.getResources().getColor(R.color.gray));
            // getCardInfo is dereferenced without a check, so card messages are expected to carry
            // card info.
            IMMessage.CardInfo cardInfo=entry.getCardInfo();
            holder.fileName.setText(cardInfo.displayName,checkedStates, position);
            // The card description takes over the sender line; with no description the line is
            // hidden, overriding the sender text set earlier.
            if(!StringUtils2.isEmptyString(cardInfo.description)){
                holder.fileFrom.setText(cardInfo.description);
            }else{
                holder.fileFrom.setVisibility(View.GONE);
            }
            loadCardAvatar(cardInfo,holder.fileIconImg);
        } else if("articles".equals(msgType)){//图文消息
            holder.fileName.setText(entry.getArticleTitle(),checkedStates,position);
            holder.fileDownloadState.setVisibility(View.GONE);
            holder.fileSize.setText(context.getString(R.string.channel_article));
            //显示图片
            AkeyChatUtils.displayImage(entry.getArticleImg(), holder.fileIconImg);
            // Marks the icon for CENTER_CROP below; every row that does not set this flag gets
            // FIT_XY.
            centerCrop=true;
        } else if("webpage".equals(msgType)) {//分享网页消息
            String title=StringUtils.getEmptyString();
            Akeychat.AKWebShare shareInfo=entry.getShareInfo();
            holder.fileDownloadState.setVisibility(View.GONE);
            if(shareInfo!=null){
                title=shareInfo.getTitle();
                AkeyChatUtils.displayImage(shareInfo.getWebLogoUrl(),holder.fileIconImg );
            }else{
                // Without share info the icon is cleared and the title stays the empty string, so
                // no earlier row's logo or title survives reuse.
                holder.fileIconImg.setImageDrawable(null);
            }
            holder.fileName.setText(title,checkedStates,position);
            holder.fileSize.setText(context.getString(R.string.share_web));
            centerCrop=true;
        }
        if(!centerCrop) {
            holder.fileIconImg.setScaleType(ImageView.ScaleType.FIT_XY);
        }else{
            holder.fileIconImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Selection is looked up by the message's unique id, so the mark follows the message
        // rather than its position.
        if(needShowSelect) {
            holder.selectImg.setVisibility(View.VISIBLE);
            if(selectedChatMsgs.containsKey(entry.getUniqueId())){
                holder.selectImg.setImageResource(R.drawable.ic_select_selected);
            }else{
                holder.selectImg.setImageResource(R.drawable.ic_select_unselect);
            }
        }
        else
            holder.selectImg.setVisibility(View.GONE);
        holder.fileView.setOnClickListener(clickListener);
        // One listener serves every row; the position in this tag is what tells the rows apart
        // when it fires.
        holder.fileView.setTag(position);
        // A keyed tag, separate from the holder tag, so code holding the row view can reach the
        // message it shows.
        convertView.setTag(viewTagKey.hashCode(),entry);
        return convertView;
    }

    /**
     * Holds a row's child views; the getters expose the status and progress views to code outside
     * this adapter.
     */
    public class ViewHolder {
        ImageView fileIconImg;
        ExpandableTextView fileName;
        TextView fileFrom;
        TextView fileDownloadState;
        TextView fileSize;
        TextView fileTime;
        ProgressBar progressBar;
        TextView progressText;
        View progressLayout;
        View fileView;
        ImageView selectImg;

        public TextView getFileDownloadState() {
            return fileDownloadState;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public TextView getProgressShow() {
            return progressText;
        }
    }

    public boolean isNeedShowSelect() {
        return needShowSelect;
    }

    public void setNeedShowSelect(boolean needShowSelect) {
        this.needShowSelect = needShowSelect;
        // Selections are cleared both when entering and when leaving selection mode, and because
        // the map is shared this clears the caller's map too.
        this.selectedChatMsgs.clear();
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, ChatMessage> getmSelectedChatMsgs() {
        return selectedChatMsgs;
    }

    public List<ChatMessage> getList() {
        return messages;
    }

    /**
     * 加载名片头像
     */
    private void loadCardAvatar(IMMessage.CardInfo cardInfo, ImageView avatar) {
        // A missing view or card only logs and returns.
        if(avatar==null||cardInfo==null){
            AppLogger.w("AttachFileManageAdapter","some var is null set card avatar failed" +
                    ",card:"+cardInfo);
            return;
        }
        // With no avatar URL a default picture is chosen. Single cards look up the user and get
        // the female image only when the gender is exactly 'Female'. Group cards get the group
        // image, and any other type leaves the icon unchanged.
        if(TextUtils.isEmpty(cardInfo.avatarUrl)){
            if("single".equals(cardInfo.type)){
                User user = UserManager.getInstance().getUserInfoByName(cardInfo.name,true,false);
                if(user != null && "Female".equals(user.getGender())){
                    avatar.setImageResource(R.drawable.ic_default_female);
                }else{
                    avatar.setImageResource(R.drawable.ic_default_male);
                }
            }else if("group".equals(cardInfo.type)){
                avatar.setImageResource(R.drawable.ic_default_group);
            }
            return;
        }
        AvatarImageManager.getInstance().displayAvatar(cardInfo.type,cardInfo.avatarUrl, avatar, cardInfo.name);
    }

    @Override
    public void notifyDataSetChanged(){
        // Grows checkedStates so every position has an entry: with 3 states and 5 messages,
        // positions 3 and 4 are set true. Entries are never removed, so after the list shrinks the
        // old positions keep their flags.
        int stateCount=checkedStates.size();
        int dataCount=messages.size();
        if(stateCount!=dataCount&&stateCount<dataCount)
            for(int i=stateCount;i<dataCount;i++)
                checkedStates.put(i,true);
        super.notifyDataSetChanged();
    }

    /**
     * 是否显示发送到哪里
     */
    public void setShowSendTo(boolean showSendTo) {
        // Call notifyDataSetChanged afterwards to rebind rows already on screen, since this setter
        // does not refresh them.
        this.showSendTo = showSendTo;
    }
}
