/*
 * Shows one chat image full size with a progress bar and percent text. loadEncryptedImage
 * downloads the attachment bytes on an IO thread, saves them and, when the message is marked for
 * encryption, decrypts them to a file, then hands that file to loadOriginImage on the main thread.
 * loadOriginImage shows GIFs through Glide and loads other images through Universal Image Loader,
 * which on completion saves a local copy, shows it through displayImage and pushes the message to
 * its manager and EventBus. These methods read chatMessage, so the view must be built with the
 * ChatMessage constructor before they run.
 */
package app.im.ui.view;

import app.AppContext;
import app.R;
import app.im.module.AKStrException;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.PhotoModel;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.HttpsUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.TimeUtils;
import ak.event.ChatMessageFlags;
import ak.event.ChatMessageIndex;
import ak.rx.SafeObserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.greenrobot.event.EventBus;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;

//应用界面简单浏览的视图对象
public class PhotoPreviewView extends LinearLayout {
	private Context context;
	public ImageView imageView;
	private ProgressBar progressBar;
	private TextView percentText;
	private DisplayImageOptions options;
	private ChatMessage chatMessage;

	/**
	 * The attributes and style are ignored; both XML-style constructors build the same plain view
	 * with no message.
	 */
	public PhotoPreviewView(Context context, AttributeSet attrs, int defStyle) {
		this(context);
	}

	public PhotoPreviewView(Context context, AttributeSet attrs) {
		this(context);
	}

	public PhotoPreviewView(Context context, ChatMessage chatMessage) {
		this(context);
		this.chatMessage = chatMessage;
	}

	public PhotoPreviewView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_photopreview, this, true);
		this.context = context;
		progressBar = (ProgressBar) findViewById(R.id.pb_loading_vpp);     //进度条
		percentText = (TextView) findViewById(R.id.precent_text);     //百分比文本
		imageView = (ImageView) findViewById(R.id.iv_content_img);     //内容图片视图
	}

	/**
	 * 加载一个PhotoModel指示的图片到图片视图中
	 * 
	 * @param photoModel
	 */
	public void loadImage(PhotoModel photoModel) {
		// Unlike the other loaders, this leaves the progress bar and percent text as they are.
		AvatarImageManager.getInstance().displayImage(photoModel.getOriginalPath(), R.drawable.pictures_no,
				imageView);
	}

	public void displayImageByPath(String path) {
		AvatarImageManager.getInstance().displayImage(path, R.drawable.pictures_no, imageView);
		progressBar.setVisibility(View.GONE);    //隐藏进度条
		percentText.setVisibility(GONE);        //隐藏百分比
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Click and long-click listeners go to the inner image, not to this layout.
		imageView.setOnClickListener(listener);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		imageView.setOnLongClickListener(l);
	}

	public void displayImage(Bitmap bitmap, String path) {
		// GIFs are reloaded from the file with Glide so they animate, and the given bitmap is not
		// shown; the path is also stored on the message and cached per unique id. Other images
		// just take the bitmap, and the caller hides the progress views.
		if (ImageUtils.isGifImage(path)) {
			this.chatMessage.setLocalThumbnailPath(path);
			AvatarImageManager.getInstance().addCachedPath(chatMessage.getUniqueId(), false, path);
			com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.error(ImageUtils.bitmapToDrawable(FileUtils.readBitmapFromLocalFile(path)));
			// Local file, so no disk cache; if Glide fails, the error drawable is the same file
			// decoded as a still bitmap.
			Glide.with(context).load(path).apply(requestOptions).into(imageView);
			progressBar.setVisibility(View.GONE);    //隐藏进度条
			percentText.setVisibility(GONE);        //隐藏百分比
		} else {
			imageView.setImageBitmap(bitmap);    //设置图片
		}
	}

	/**
	 * 加载原始图像
	 * 
	 * 
	 * @param url
	 *            图片URL地址
	 * 
	 */
	public void loadOriginImage(String url, int index) {
		AppLogger.i("PhotoPreview", "load origin image from " + url);
		String filePath;

		if (url.startsWith("file://")) {
			filePath = url.substring("file://".length());
		} else {
			filePath = url;
		}
		if (ImageUtils.isGifImage(filePath)) {
			com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions();
			// As in displayImage, the GIF path is recorded on the message and cached before
			// loading, but here Glide keeps a disk cache.
			this.chatMessage.setLocalThumbnailPath(filePath);
			AvatarImageManager.getInstance().addCachedPath(chatMessage.getUniqueId(), false, filePath);
			requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
					.error(ImageUtils.bitmapToDrawable(FileUtils.readBitmapFromLocalFile(filePath)));
			Glide.with(AppContext.get()).load(filePath).apply(requestOptions).into(imageView);
			progressBar.setVisibility(View.GONE);    //隐藏进度条
			percentText.setVisibility(GONE);        //隐藏百分比
			return;
		}
		AppLogger.i("PhotoPreview", "start load image not gif image:" + filePath);
		// Options are rebuilt on each call; RGB_565 uses two bytes per pixel instead of the four
		// of ARGB_8888.
		options = new DisplayImageOptions.Builder()
												.resetViewBeforeLoading(true)
												.cacheOnDisc(true)
												 .imageScaleType(ImageScaleType.EXACTLY)
												.bitmapConfig(Bitmap.Config.RGB_565)
												.considerExifParams(true)
												.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)) .build();
		// loadImage does not bind to imageView; the bitmap reaches the view only through
		// displayImage in onLoadingComplete.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, null, options, new ImageLoadingListener() {
												@Override
												public void onLoadingCancelled(String imageUri, View view) {

												}

												@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				String key;
				Attachment attachment = chatMessage.getAttachment();
				// Anti-shot attachments name their local file by the origin key, others by the
				// plain key, the same rule loadEncryptedImage uses.
				if (attachment.getAntiShot() == 1) {
													key = attachment.getOriginKey();
												} else {
					key = attachment.getKey();
				}

				String src_path = FileUtils.getImagePathByWith(chatMessage.getWith())
															+ ImageUtils.getLocalSrcImageNameByKey(key);
													try{
														// A copy is written only when
														// FileUtils.checkPathValid rejects the path; a
														// failed save is logged and the image is still
														// shown.
														if (FileUtils.checkPathValid(src_path) == false){
															ImageUtils.saveImage(bitmap,src_path);
														}
													}catch (Exception e){
														AppLogger.w("PhotoPreview", "save failed");
														e.printStackTrace();
													}
													displayImage(bitmap, src_path);
												progressBar.setVisibility(View.GONE);    //隐藏进度条
				percentText.setVisibility(GONE);        //隐藏百分比
			
				// Single-style messages are saved asynchronously and flagged on EventBus; unstable
				// messages are updated only while UnStableManager still holds them, otherwise the
				// method returns without posting the index event. Other chat types get only the
				// index event.
				if (ChatMessage.isGeneralizedSingleMessage(chatMessage.getChatType())) {
															MessageManager.getInstance().updateIMMessageAsync(chatMessage);
					EventBus.getDefault().post(new ChatMessageFlags(chatMessage, false, false));
				} else if ("unstable".equals(chatMessage.getChatType())) {
													if (UnStableManager.getIntance().getUnstableMessageByUniqueID(
                                                            chatMessage.getUniqueId()) == null) {
														return;
													}
													UnStableManager.getIntance().updateUnStableIMMessage(chatMessage);
												}
												EventBus.getDefault().post(new ChatMessageIndex(chatMessage, index));
			}

												@Override
												public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
													AppLogger.d("PhotoPreview", "image load failed: " + failReason.getType());
													imageView.setImageResource(R.drawable.pictures_no);
													progressBar.setVisibility(View.GONE);    //隐藏进度条
													percentText.setVisibility(GONE);        //隐藏百分比
												}

												@Override
												public void onLoadingStarted(String imageUri, View view) {
												}
											}, new ImageLoadingProgressListener() {
												@Override
												public void onProgressUpdate(String imageUri, View view, int current, int total) {
													// A zero or negative total would divide by zero or
													// give a meaningless percent, so the update is
													// skipped.
													if (total <= 0){
														AppLogger.w("PhotoPreview", "illegal total:" + total);
														return;
													}
													// The long cast keeps current * 100 from overflowing
													// int for files above about 21 MB; e.g. 512 of 1024
													// gives 50.
													int persent = (int) ((long) current * 100 / total);
													// The text changes only at whole multiples of 10, so
													// a callback at 55 leaves the value shown at 50.
													if (persent % 10 == 0){
														percentText.setText(getContext().getString(R.string.default_percent,persent));
													}
												}
											});
	}

	/**
	 * 加载加密图像
	 *
	 * @param url
	 *            图片地址
	 */
	public void loadEncryptedImage(final String url, final int index) {
		// Everything in this lambda runs on the IO scheduler; an exception thrown here ends the
		// stream with an error instead of a path, so nothing is loaded.
		io.reactivex.Observable.create((io.reactivex.ObservableEmitter<String> emitter) -> {
			String path;
			Attachment attachment = chatMessage.getAttachment();
			// The attachment size must parse as a long; it is passed on to the decryption step.
			long size = Long.parseLong(attachment.getSize());
			String dirPath = FileUtils.getImagePathByWith(chatMessage.getWith());
			if (dirPath == null){
				throw new AKStrException("file save path is null");
			}
			String filePath;
			// Same key rule as onLoadingComplete, with the name shortened by
			// ImageUtils.decreaseFileNameLength.
			if (attachment.getAntiShot() == 1) {
					filePath = dirPath + ImageUtils.decreaseFileNameLength(attachment.getOriginKey());
				} else {
					filePath = dirPath + ImageUtils.decreaseFileNameLength(attachment.getKey());
				}
			FileUtils.createDir(new File(dirPath));
			byte[] encryptedImg = HttpsUtils.getBytesFromHttpsUrl(url, 10 * 60 * 1000,
					AppConfigManager.getInstance().getAccessToken());
			//提示空的缩略图
			if (encryptedImg == null || encryptedImg.length == 0) {
				throw new AKStrException("null thumb");
			} else {
				if ("encryption".equals(chatMessage.getSecurity())) {
	
					//加密文件加上后缀
					if (!filePath.endsWith(".encr")) {
							filePath = filePath + ".encr";
				}
					ImageUtils.saveFile(encryptedImg, filePath);
						// A missing AKeyType, or one containing "null", means the bytes are used
						// as saved, still under the .encr name.
						if (chatMessage.getAKeyType() == null
																|| (chatMessage.getAKeyType() != null && chatMessage
																		.getAKeyType().contains("null"))) {
							//内容未加密
							path = filePath;
						} else {
							AppLogger.i("PhotoPreview", "decrypt file " + filePath + " start on " + TimeUtils.getCurDateStr());
							String decryptedPath;
							// filePath ends in .encr by this point, so the decrypted file takes
							// the name without it, e.g. "/dir/abc.encr" becomes "/dir/abc".
							if (filePath.endsWith(".encr")) {
								decryptedPath = filePath.substring(0, filePath.length() - ".encr".length());
							} else {
								decryptedPath = filePath + ".decr";
							}
							// The sender is the part of getFrom before "@", e.g. "user1@host"
							// gives "user1"; if that is the logged-in user the local user record
							// is used, otherwise the contact is looked up.
							String userName = chatMessage.getFrom().split("@")[0];
							User receiver;
							if (AppConfigManager.getInstance().getUsername().equals(userName)) {
									receiver = UserManager.getInstance().getUserMe();
								} else {
									//获取聊天的对方
									receiver = UserManager.getInstance().getUserInfoByName(userName, false, true);
								}
							AKeyManager.getInstance().decryptNewAndOldEncryptedFile(receiver,
																size, filePath, decryptedPath, chatMessage);
														// The encrypted download is deleted once decryption
														// returns, leaving only the decrypted file.
														if (!TextUtils.isEmpty(filePath)) {
															File filetoDelete = new File(filePath);
															if (filetoDelete.exists()) {
																filetoDelete.delete();
															}
														}
														path = decryptedPath;
														AppLogger
                                                                .i("PhotoPreview", "decrypt file " + filePath + " end on " + TimeUtils.getCurDateStr() + ",decrypt:" + decryptedPath);
													}
					} else {
						// Messages not marked "encryption" keep the downloaded bytes under the
						// key-derived name unchanged.
						ImageUtils.saveFile(encryptedImg, filePath);
														path = filePath;
													}
			}
				emitter.onNext(path);
			emitter.onComplete();
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SafeObserver<String>() {
					@Override
					public void onNext(String path) {
						// Back on the main thread, the local file goes through loadOriginImage,
						// which saves, shows and records it.
						loadOriginImage("file://" + path, index);
					}
				});
	}
}
