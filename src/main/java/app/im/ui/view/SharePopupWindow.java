/*
 * Shows a full-width popup offering four share targets. A click dismisses it and sends the stored
 * text, a fixed target URL, a title and a bundled image through the Umeng ShareAction API. The
 * constructor builds the view. onClick maps the clicked view's ID to a platform, and share
 * assembles the content and result callback.
 */
package app.im.ui.view;

import ak.application.AKApplication;
import app.AppContext;
import app.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener{

	private Activity activity;
	private String shareText;
	
	/**
	 * isIntro only switches the label text; the activity is kept for the toasts and the
	 * ShareAction.
	 */
	public SharePopupWindow(Activity context, boolean isIntro, String shareText) {
		super(context);
		activity = context;
		setupContentView(context, isIntro);
		// Assigned after the view is set up, which is fine because shareText is read only in
		// share on a click.
		this.shareText = shareText;
	}
	
	private void setupContentView(Context context,boolean isIntro){
		View view = LayoutInflater.from(context).inflate(R.layout.custom_board, null);
		// Intro mode replaces the layout's share_text label with the share_asim string.
		if(isIntro){
			TextView shareAsim = (TextView) view.findViewById(R.id.share_text);
			shareAsim.setText(context.getResources().getString(R.string.share_asim));
		}
		view.findViewById(R.id.wechat).setOnClickListener(this);
		view.findViewById(R.id.wechat_circle).setOnClickListener(this);
		view.findViewById(R.id.qq).setOnClickListener(this);
		view.findViewById(R.id.qzone).setOnClickListener(this);
		setContentView(view);
		// Full width and content height, focusable so the popup takes input while shown.
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setTouchable(true);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Every click dismisses first; an ID other than the four targets just closes the popup.
		this.dismiss();
		if(id == R.id.wechat){
			share(SHARE_MEDIA.WEIXIN);
		}else if(id == R.id.wechat_circle){
			share(SHARE_MEDIA.WEIXIN_CIRCLE);
		}else if(id == R.id.qq){
			share(SHARE_MEDIA.QQ);
		}else if(id == R.id.qzone){
			share(SHARE_MEDIA.QZONE);
		}
	}
	
	private void share(SHARE_MEDIA shareMeida){
		// The share image resource must be a BitmapDrawable, or the cast throws.
		Bitmap bmp = ((BitmapDrawable) AppContext.get().getResources()
				.getDrawable(com.view.asim.resources.ShareResources.shareImage)).getBitmap();
		String targetUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.view.asim.gov#opened";
		String title = AKApplication.getAppName();
		ShareContent shareContent = new ShareContent();
		shareContent.mTargetUrl = targetUrl;
		shareContent.mText = shareText;
		// WEIXIN_CIRCLE uses the share text as its title; the other platforms use the app name.
		if(shareMeida == SHARE_MEDIA.WEIXIN_CIRCLE){
			shareContent.mTitle = shareText;
		}else{
			shareContent.mTitle = title;
		}
		new ShareAction(activity).setPlatform(shareMeida)
				.setCallback(new UMShareListener() {
					@Override
					public void onResult(SHARE_MEDIA platform) {
						Toast.makeText(activity, "平台分享成功",Toast.LENGTH_SHORT).show();
						try{
							dismiss();
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void onError(SHARE_MEDIA platform, Throwable t) {
						Toast.makeText(activity, "平台分享失败", Toast.LENGTH_SHORT).show();
						try{
							dismiss();
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
				}}).setShareContent(shareContent)
				.withMedia(new UMImage(activity, bmp)).share();
	}
	
}
