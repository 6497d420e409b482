package app.im.ui.view;

import app.AppResources;
import app.im.module.ChatMessage;
import app.im.module.DownloadInfo;
import app.chat.utils.AppLogger;
import app.util.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

// RecyclerView adapter for the rows of the chat message list.
public class MessageListAdapter extends
		RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
	/**
	 * Id of the audio message whose row is highlighted. Empty means none.
	 */
	private String clickAudioMessageId="";

	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private RecyclerView recyclerView;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Wrapped in its own object so the mode can be changed through one shared reference. It starts
	 * at 0.
	 */
	SelectModeHolder selectMode=new SelectModeHolder();

	public static class SelectModeHolder{
		private int mode=0;

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}
	}
	
	/**
	 * Base for every row holder. uniqueId is what the visible-row lookup matches on. position is
	 * written by binding and read by the progress and selection updates.
	 */
	public abstract static class MessageViewHolder extends RecyclerView.ViewHolder{

		protected View rootView;
		protected ImageView selectIcon;
		int viewType;
		int position;
		public String uniqueId;
		public ChatMessage message;

		public MessageViewHolder(View rootView,int viewType) {
			super(rootView);
			this.rootView=rootView;
			// Looked up for every row type. It is null when a layout has no such view, so callers
			// must check before use.
			this.selectIcon=(ImageView)rootView.findViewById(AppResources.IdRes.iv_msg_select);
			this.viewType=viewType;
		}
	}

	/**
	 * Payload for upload-progress updates: percent progress plus a key passed through from the
	 * caller.
	 */
	private static class ItemTag{
		int progress;
		String key;
	}
	/**
	 * Payload for the audio-highlight change, carrying only the new selected flag.
	 */
	public static class SelectionState{
		boolean selected;
	}
	public static class FlagPayload {
		boolean selected;
	}

	class RightVideoViewHolder extends ArticleBaseHolder{
		private View rootView2;
		private TextView detailView2,durationText;
		private ImageView avatarView22,avatarView5,securityImage,footerIcon,attenMsgImage;
		private TextView extraView;
		private ImageView attentionImage;
		private RightVideoViewHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	class ArticleMultiHolder extends MessageViewHolder {
		ArticleMultiView articleView;
		private ArticleMultiHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	class ArticleGroupHolder extends MessageViewHolder{
		View background;
		TextView avatarView, detailText,subtitle;
		ImageView avatarImage;
		public ArticleGroupHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	class TipHolder extends MessageViewHolder{
		private TextView timeText;
		private TipHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	class TimeHolder extends MessageViewHolder{
		private TextView tipsText;
		
		private TimeHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	class EmptyHolder extends MessageViewHolder{
		
		private EmptyHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	/**
	 * Common base for rows that show a file state and download progress; both file holders extend
	 * it.
	 */
	public class LinkBaseHolder extends ArticleBaseHolder{
		public TextView fileState;
		protected TextView progressText;
		public ProgressBar avatarView;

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
	class FileSendHolder extends LinkBaseHolder{
		private ImageView avatarView3,sendingImage,fileIcon,attenMsgImage,retryIcon;
		private TextView fileName,fileNameText,fileSizeText,percentText;
		private ImageView attentionImage;

		private LinearLayout contentLayout;

		private FileSendHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}
	class CallHolder extends ArticleBaseHolder{
		private View background;
		private ImageView iconView,securityImage,readIcon,avatarView4,attentionImage,attenMsgImage;
		private TextView nameText,percentText,sizeText;

		private CallHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}
	public class FileViewHolder2 extends LinkBaseHolder{
		public ImageView fileStatusImage,securityImage,iconView,fileIcon;
		public LinearLayout actionLayout;
		public TextView fileNameView,fileIconView,detailView4;
		private TextView bubbleText;
		private ImageView attenMsgImage;

		public FileViewHolder2(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}
	class CardViewHolder2 extends ArticleBaseHolder{
		private View background;
		private TextView descText,messageText,footerView,timeText;
		private ImageView avatar,bubbleIcon,cardIcon,logoImage,detailView;
		private ImageView attentionImage;

		public CardViewHolder2(View itemView, int viewType) {
			super(itemView,viewType);
		}

	}
	public void setmClickAudioMessageId(String id){

		// Moves the audio highlight from the old row to the new one. A null or empty id only
		// clears it. Rows that are not on screen get no notification.
		if(!TextUtils.isEmpty(this.clickAudioMessageId)){
			// The old id is kept so its row can still be found after the field is cleared.
			String oldId=this.clickAudioMessageId;
			this.clickAudioMessageId= StringUtils.getEmptyString();
			MessageViewHolder vh=this.findVisibleViewHolderByCompareVhId(oldId);
			if(vh!=null){
				// The payload says "not selected" outright, so the partial rebind does not need to
				// compare the row against the field. The field already holds the new id by the
				// time RecyclerView runs the deferred rebind.
				SelectionState ps=new SelectionState();
				ps.selected=false;
				// A payload-carrying change lets the bind code update only the selection state
				// instead of redrawing the whole row.
				notifyItemRangeChanged(vh.position, 1,ps);
				AppLogger.i("MessageListAdapter","check p-handle-old:"+vh.position+",total:"+this.getItemCount());
			}
		}

		this.clickAudioMessageId=id;

		// Checked again after the assignment because the caller may pass null or empty to clear
		// only.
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
	 * Looks only at children currently attached to the RecyclerView, so a row scrolled off screen
	 * gives null even if its message is in the list. Returns the first holder whose uniqueId
	 * equals id. The id must not be null, and recyclerView must be set before this is called.
	 */
	public MessageViewHolder findVisibleViewHolderByCompareVhId(String id){
		int cc= recyclerView.getChildCount();
		for(int i=0;i<cc;i++){
			View childView= recyclerView.getChildAt(i);
			if(childView!=null){
				RecyclerView.ViewHolder rvh=recyclerView.getChildViewHolder(childView);
				// Children that are not message rows are skipped rather than cast.
				if(rvh instanceof  MessageViewHolder){
					MessageViewHolder vh=(MessageViewHolder)rvh;
					// Comparing from the id side means a holder with a null uniqueId simply does
					// not match.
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
	 * FileViewHolder2 and FileSendHolder rows take it; any other case, including a row that is not
	 * on screen, is just logged. The argument must not be null.
	 */
	public void updateItemWhenDownloadingFile(DownloadInfo downloadInfo){
		MessageViewHolder vh=this.findVisibleViewHolderByCompareVhId(downloadInfo.getUniID());
		if(vh instanceof  FileViewHolder2){
			FileViewHolder2 fvh=(FileViewHolder2)vh;
			// The holder's own position field is used, so the target row is only as current as the
			// last bind that wrote it.
			notifyItemRangeChanged(fvh.position, 1,downloadInfo);
		}else if(vh instanceof FileSendHolder){
			FileSendHolder fvh2=(FileSendHolder)vh;
			notifyItemRangeChanged(fvh2.position, 1,downloadInfo);
		}else{
			AppLogger.w("MessageListAdapter","not found item:"+downloadInfo);
		}
	}

	/**
	 * Sends upload progress to a visible row as an ItemTag payload carrying progress and key. Only
	 * call, file-send and right-video rows are notified; anything else is logged and dropped. The
	 * message must not be null.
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
			FileSendHolder fvh2=(FileSendHolder)vh;
			notifyItemRangeChanged(fvh2.position, 1, it);
		}else if(vh instanceof RightVideoViewHolder){
			RightVideoViewHolder rvh=(RightVideoViewHolder)vh;
			AppLogger.i("MessageListAdapter","check right video:"+it.key+","+it.progress);
			notifyItemRangeChanged(rvh.position, 1, it);
		}else{
			AppLogger.w("MessageListAdapter","not found item:"+it);
		}

	}
	/**
	 * The position comes from the caller rather than from a holder lookup, so it must be the
	 * current adapter position. The message itself is the payload, which lets binding tell a
	 * read-status change apart from a full rebind.
	 */
	public void updateMessageReadStatus(int position,ChatMessage message){

		notifyItemRangeChanged(position,1,message);
	}



	/**
	 * Sets up the file-state label, progress bar and percent text for one of the known state
	 * strings. Comparing from the literal side lets a null state fall through to the empty case.
	 * Whenever the bar is hidden its progress is reset to 0, so a reused row does not show a stale
	 * value.
	 */
	private void bindFileStatus(ProgressBar progressBar,TextView progressText,TextView tv_left_filestate, String state,DownloadInfo downloadInfo,ImageView fileStatusImage){
		if("download".equals(state)){
			AppLogger.i("MessageListAdapter","set download");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			tv_left_filestate.setText(AppResources.StringKeys.file_downloaded);
			// Only the downloaded state touches this image, and only when the layout provides one.
			// The other states leave its visibility as it was.
			if(fileStatusImage!=null){
				fileStatusImage.setVisibility(View.GONE);
			}

		}else if("undownload".equals(state)){
			AppLogger.i("MessageListAdapter","set un-download");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			tv_left_filestate.setText(AppResources.StringKeys.file_undownload);
		}else if("file_decryping".equals(state)){
			AppLogger.i("MessageListAdapter","set dec-file");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			tv_left_filestate.setText(AppResources.StringKeys.decrypting);
		}else if("inprogress".equals(state)){
			AppLogger.i("MessageListAdapter","set downloading-file");
			// An in-progress state with no DownloadInfo is shown as not downloaded, with the bar
			// hidden, because there is no progress to show.
			if(downloadInfo!=null){
				AppLogger.i("MessageListAdapter","set downloading-file-1");
				progressBar.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				tv_left_filestate.setText(context.getString(AppResources.StringKeys.downloading));
				progressBar.setProgress(downloadInfo.progress);
				// The raw progress value is passed to the default_percent format resource, so it
				// must be in the range that resource expects.
				progressText.setText(context.getString(AppResources.StringKeys.default_percent,downloadInfo.progress));
			}else{
				AppLogger.i("MessageListAdapter","set downloading-file-2");
				tv_left_filestate.setText(AppResources.StringKeys.file_undownload);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
			}
		}else{
			// Any unrecognised or null state blanks the label and hides the progress views.
			AppLogger.i("MessageListAdapter","set empty");
			tv_left_filestate.setText(StringUtils.getEmptyString());
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
		}
	}

	private TipHolder createTimeTipViewHolder(View itemView, int viewType){
		TipHolder vh=new TipHolder(itemView,viewType);
		vh.timeText=(TextView)itemView.findViewById(AppResources.IdRes.tv_time_tip);
		// Every create method stores the holder as the view's tag, so code that has only the view
		// can get the holder back.
		itemView.setTag(vh);
		return vh;
	}

	private TimeHolder createTipsViewHolder(View itemView, int viewType) {
		TimeHolder vh=new TimeHolder(itemView,viewType);
		
		vh.tipsText=(TextView)itemView.findViewById(AppResources.IdRes.tv_tips);
		itemView.setTag(vh);
		return vh;
	}

	private EmptyHolder createEmptyViewHolder(View itemView,int viewType) {
		EmptyHolder vh=new EmptyHolder(itemView,viewType);
		itemView.setTag(vh);
		return vh;
	}
	

	/**
	 * Lint's touch-listener accessibility warning is suppressed for this layout.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private FileViewHolder2 createLeftFileViewHolder(View itemView,int viewType) {
		FileViewHolder2 vh=new FileViewHolder2(itemView,viewType);
		// The four reply-header fields are filled the same way in each holder whose layout has a
		// quoted-reply area.
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.actionLayout = (LinearLayout)itemView.findViewById(AppResources.IdRes.btn_left_file);
		vh.fileStatusImage = (ImageView) itemView.findViewById(AppResources.IdRes.left_iv_icon);
		vh.iconView=(ImageView) itemView.findViewById(AppResources.IdRes.left_security_img);
		vh.attenMsgImage=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.detailView4 = (TextView) itemView.findViewById(AppResources.IdRes.btn_left_time);
		vh.fileIcon=(ImageView) itemView.findViewById(AppResources.IdRes.left_file_icon);
		vh.fileIconView = (TextView) itemView.findViewById(AppResources.IdRes.left_filename);
		vh.fileNameView = (TextView)itemView.findViewById(AppResources.IdRes.left_filesize);
		vh.bubbleText = (TextView)itemView.findViewById(AppResources.IdRes.left_msg_nickname_file);
		vh.fileState = (TextView)itemView.findViewById(AppResources.IdRes.left_filestate);
		vh.securityImage=(ImageView) itemView.findViewById(AppResources.IdRes.unread_file_img);
		// The download bar and percent text are what bindFileStatus later shows and hides.
		vh.avatarView = (ProgressBar)itemView.findViewById(AppResources.IdRes.download_progress);
		vh.progressText=(TextView)itemView.findViewById(AppResources.IdRes.download_progress_txt);
		itemView.setTag(vh);
		return vh;
	}



	private EmojiHolder createTextViewHolder(View itemView, int viewType) {
		EmojiHolder vh=new EmojiHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.nickname = (TextView)itemView.findViewById(AppResources.IdRes.msg_nickname_txt);
		vh.contentText = (EmojiconTextView)itemView.findViewById(AppResources.IdRes.btn_left_text);
		vh.bottomTime=(TextView)itemView.findViewById(AppResources.IdRes.btn_left_time_bottom);
		vh.detailView5 = (TextView)itemView.findViewById(AppResources.IdRes.btn_left_time_right);
		vh.securityImage=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.attenMsgImage=(ImageView) itemView.findViewById(AppResources.IdRes.security_img_bottom);
		vh.attentionImage = (ImageView)itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.contentLayout = (RelativeLayout)itemView.findViewById(AppResources.IdRes.btn_left_text_long_click_id);
		itemView.setTag(vh);
		return vh;
	}

	private AppLogoHolder createImageViewHolder(View itemView, int viewType) {
		AppLogoHolder vh=new AppLogoHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.rootView3= itemView.findViewById(AppResources.IdRes.layout_left_image_bg);
		vh.nickname = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_image);
		vh.avatarView7 = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.imageView = (ImageView) itemView.findViewById(AppResources.IdRes.iv_left_image_thumb);
		vh.securityImage=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.detailView = (TextView)itemView.findViewById(AppResources.IdRes.btn_left_time);
		vh.attenMsgImage=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		itemView.setTag(vh);
		return vh;
	}

	private LeftAudioViewHolder createAudioViewHolder(View itemView,int viewType) {
		LeftAudioViewHolder vh=new LeftAudioViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.audioLayout = (RelativeLayout)itemView.findViewById(AppResources.IdRes.rl_left_audio);
		vh.nameText = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_audio);
		vh.avatarView6 = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.audioButton = (TextView)itemView.findViewById(AppResources.IdRes.btn_left_audio);
		vh.playIcon = (ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.detailView3 = (TextView)itemView.findViewById(AppResources.IdRes.btn_left_time);
		vh.attentionImage=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.footerView = (ImageView)itemView.findViewById(AppResources.IdRes.unread_msg_img);
		itemView.setTag(vh);
		return vh;
	}
	private LeftTextViewHolder createVideoViewHolder(View itemView, int viewType) {
		LeftTextViewHolder vh=new LeftTextViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.background = itemView.findViewById(AppResources.IdRes.layout_left_video_bg);
		vh.bodyText = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_video);
		vh.avatarView8 = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.statusIcon = (ImageView) itemView.findViewById(AppResources.IdRes.iv_left_video_thumb);
		vh.iconView=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.attentionImage=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.detailView = (TextView)itemView.findViewById(AppResources.IdRes.btn_left_time);
		vh.footerView = (ImageView)itemView.findViewById(AppResources.IdRes.unread_videomsg_img);
		itemView.setTag(vh);
		return vh;
	}

	private AudioHolder createBurnViewHolder(View itemView,int viewType) {
		AudioHolder vh=new AudioHolder(itemView,viewType);
		vh.nickname = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_burn);
		vh.avatarView = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.burnButton = (ImageView)itemView.findViewById(AppResources.IdRes.btn_left_burn);
		vh.detailView = (TextView)itemView.findViewById(AppResources.IdRes.left_burn_title);
		vh.actionLayout = (LinearLayout) itemView.findViewById(AppResources.IdRes.new_burn_left_view);
		vh.iconView=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.time = (TextView)itemView.findViewById(AppResources.IdRes.btn_left_time);
		vh.attentionImage=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		itemView.setTag(vh);
		return vh;
	}

	private ImageReceivedViewHolder createCardViewHolder(View itemView,int viewType) {
		ImageReceivedViewHolder vh=new ImageReceivedViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.securityImage=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.attenMsgImage=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.avatar = (ImageView) itemView.findViewById(AppResources.IdRes.avatar_imgview);
		vh.messageNickname = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(AppResources.IdRes.nick_name_txt);
		vh.cardType = (TextView)itemView.findViewById(AppResources.IdRes.card_type_txt);
		vh.akeyId = (TextView)itemView.findViewById(AppResources.IdRes.akey_id_txt);
		vh.timeText = (TextView)itemView.findViewById(AppResources.IdRes.timestamp_txt);
		vh.cardView = (View)itemView.findViewById(AppResources.IdRes.card_view);
		// Made visible once when the holder is created, not on each bind. Bind code that hides it
		// would have to show it again itself.
		vh.akeyId.setVisibility(View.VISIBLE);

		itemView.setTag(vh);
		return vh;
	}

	private FileViewHolder createSingleArticleViewHolder(View itemView,int viewType) {
		FileViewHolder vh=new FileViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.bubbleIcon=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.iconView=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.imageView = (ImageView)itemView.findViewById(AppResources.IdRes.iv_single_article_img);
		vh.nameText = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(AppResources.IdRes.tv_title);
		vh.detailText = (TextView)itemView.findViewById(AppResources.IdRes.tv_abstract);
		vh.timeText = (TextView)itemView.findViewById(AppResources.IdRes.timestamp_txt);
		vh.contentView = (View)itemView.findViewById(AppResources.IdRes.single_article_layout);
		
		itemView.setTag(vh);
		return vh;
	}
	private ForwardHolder createVoteViewHolder(View itemView, int viewType) {
		ForwardHolder vh=new ForwardHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.bubbleIcon=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.iconView=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.nameText = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(AppResources.IdRes.tv_vote_subject);
		vh.detailText = (TextView)itemView.findViewById(AppResources.IdRes.tv_vote_op1);
		vh.extraView = (TextView)itemView.findViewById(AppResources.IdRes.tv_vote_op2);
		vh.timeText = (TextView)itemView.findViewById(AppResources.IdRes.timestamp_txt);
		vh.contentView = (View)itemView.findViewById(AppResources.IdRes.card_view);
		itemView.setTag(vh);
		return vh;
	}
	private ReceivedVideoViewHolder createReviewViewHolder(View itemView,int viewType) {
		
		ReceivedVideoViewHolder vh=new ReceivedVideoViewHolder(itemView,viewType);
		vh.container=itemView.findViewById(AppResources.IdRes.ref_head);
		vh.avatarView2=(ImageView) itemView.findViewById(AppResources.IdRes.reply_pic);
		vh.replyName=(TextView) itemView.findViewById(AppResources.IdRes.reply_name);
		vh.expandableText=(ExpandableTextView)itemView.findViewById(AppResources.IdRes.et_expandable_text);
		vh.avatarView = (ImageView)itemView.findViewById(AppResources.IdRes.iv_icon);
		vh.bubbleIcon=(ImageView) itemView.findViewById(AppResources.IdRes.security_img);
		vh.imageView2=(ImageView) itemView.findViewById(AppResources.IdRes.atten_msg_img);
		vh.nameText = (TextView) itemView.findViewById(AppResources.IdRes.msg_nickname_txt);
		vh.captionText = (TextView)itemView.findViewById(AppResources.IdRes.tv_review_subject);
		vh.abstractView = (TextView)itemView.findViewById(AppResources.IdRes.tv_review_op1);
		vh.durationView = (TextView)itemView.findViewById(AppResources.IdRes.tv_review_op2);
		vh.timeText = (TextView)itemView.findViewById(AppResources.IdRes.timestamp_txt);
		vh.contentView = (View)itemView.findViewById(AppResources.IdRes.review_view);
		itemView.setTag(vh);
		return vh;
	}

	class AppLogoHolder extends ArticleBaseHolder{
		private View rootView3;
		private ImageView avatarView7,imageView,securityImage,attenMsgImage;
		private TextView nickname,detailView;
		public AppLogoHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}	
	}
	
	class LeftAudioViewHolder extends ArticleBaseHolder{
		private RelativeLayout audioLayout;
		private TextView nameText,audioButton,detailView3;
		private ImageView avatarView6,playIcon;
		private ImageView attentionImage;
		private ImageView footerView;

		public LeftAudioViewHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	
	class LeftTextViewHolder extends ArticleBaseHolder{
		private View background;
		private TextView bodyText;
		private ImageView avatarView8,statusIcon,iconView;
		private TextView detailView;
		private ImageView attentionImage;
		private ImageView footerView;

		public LeftTextViewHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}

	class AudioHolder extends MessageViewHolder {
		private LinearLayout actionLayout;
		private TextView nickname,time,detailView;
		private ImageView avatarView,iconView,burnButton;
		private ImageView attentionImage;
		public AudioHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	
	class EmojiHolder extends ArticleBaseHolder{
		private ImageView avatarView,securityImage,attenMsgImage;
		private TextView nickname,bottomTime;
		private EmojiconTextView contentText;
		private TextView detailView5;
		private ImageView attentionImage;
		private RelativeLayout contentLayout;
		public EmojiHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}
	
	class ImageReceivedViewHolder extends ArticleBaseHolder{
		private View cardView;
		private TextView messageNickname,captionText,cardType,timeText,akeyId;
		private ImageView avatarView,securityImage,avatar,attenMsgImage;
		
		public ImageReceivedViewHolder(View itemView, int viewType) {
			super(itemView,viewType);
		}
	}


}
