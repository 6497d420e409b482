package app.chat.utils;

import ak.application.AKApplication;
import ak.database.ChatConfig;
import ak.event.ToastEvent;
import ak.handler.SecurityExitThread;
import app.AppContext;
import app.AppResources;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.Notice;
import app.im.module.Topic;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.TipsInputActivity;
import ak.rx.SafeObserver;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.view.ProgressDialog2;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEvent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.URL;
import java.util.List;
import org.jivesoftware.smack.packet.Presence;
import org.pjsip.pjsua2.app.VoIpManager;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public final class AkeyChatUtils {
	private static String TAG = "AkeyChatUtils";
	@SuppressLint("StaticFieldLeak") private static Context appContext = AppContext.get();
	private static final float density = Resources.getSystem().getDisplayMetrics().density;
	private static final Canvas canvas = new Canvas();
	private static final int defaultSizePx                           = DensityUtils.dip2px(150.0F);
	private static final int largeSizePx                             = DensityUtils.dip2px(240.0F);

	private static final int thumbSize = DensityUtils.dip2px(100.0F);

	public static SafeObserver<String> stringObserver;
	public static SafeObserver<String> secondaryStringObserver;
	private static final int            iconSizePx                   = DensityUtils.dip2px(100.0F);
	private static JobScheduler jobScheduler;

	private static int               connectivityJobId            = 55;
	static int getRequestCode(){
		return connectivityJobId;
	}

	public static int addUser(final User pFriend,String pTips,final boolean isNewUser){
		appContext = AppContext.get();

		try {
			UserManager uMgr = UserManager.getInstance();
			uMgr.createSubscriber(pFriend.getJID(),pFriend.getDisplayName(),pTips);
			if(isNewUser){
				showToast(appContext.getString(AppResources.StringKeys.add_new_user));
			}else{
				NoticeManager.getInstance().updateAddFriendNoticeTips(pFriend.getJID(), pTips);
			}

			return 0;
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			showToast(appContext.getString(AppResources.StringKeys.add_new_user_failure));
			if(isNewUser){
				NoticeManager.getInstance().delNoticeByWith(pFriend.getJID());
			}
			return -1;
		}
	}

	public static void addFriend(User pFriend, Activity pContext){
		NoticeManager nMgr = NoticeManager.getInstance();
		String with = pFriend.getJID();
		List<Notice> nl = nMgr.getNoticeByWith(with);
		if(nl==null || nl.size()==0){
			AppLogger.d(TAG,"add friend request for new user " + with);
			Intent intent = new Intent();
			intent.setClass(appContext, TipsInputActivity.class);
			intent.putExtra("aim_user", with);
			pContext.startActivityForResult(intent,50);
		}else{
			Notice n = nl.get(0);
			String status = n.getStatus();
			String type = n.getType();
			if ("add_request".equals(status)) {
				AppLogger.d(TAG,"you want to add "+with+" to friend list, but its request sent to you.");
				try {
					UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, with);
					UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, with);
				} catch (Exception ex) {
					ThrowableExtension.printStackTrace(ex);
				}
				nMgr.updateStatusById(n.getId(), "complete");
				nMgr.updateDispStatusById(n.getId(), "display");
				showToast(StringUtils2.getStrByResId(AppResources.StringKeys.add_new_user_who_is_requested));
				pContext.finish();
			} else {
				AppLogger.w(TAG,"you have waited for the user "+with+" confirm, do not try to add it again.");
				if("be_delete_friend_notify".equals(type) ||
						"delete_friend_notify".equals(type)){
					nMgr.delNoticeById(n.getId());
					Intent intent = new Intent();
					intent.setClass(appContext, TipsInputActivity.class);
					intent.putExtra("aim_user", with);
					pContext.startActivityForResult(intent,50);
				}else{
					Intent intent = new Intent();
					intent.setClass(appContext, TipsInputActivity.class);
					intent.putExtra("aim_user", with);
					pContext.startActivityForResult(intent,51);
				}
			}
		}
	}

	public static void showToast(int resourceId) {
		String msg =appContext.getString(resourceId);
		showToast(msg);
	}

	public static void showToast(String msg) {
		Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
	}

	public static void startAChatActivity(String with, int type, String[] unConfirmMsg2ndOepration, Activity context){
		Intent intent = new Intent();
		intent.putExtra("will_position_msg_id", unConfirmMsg2ndOepration[0]);
		if (type == 1) {//single
			intent.putExtra("aim_user", StringUtils2.getJidByName(with));
			intent.putExtra("message.prop.chattype", "single");
			intent.setClass(appContext, ChatActivity.class);
		} else if (type == 2) {//group
			intent.putExtra("aim_group", StringUtils2.getGroupNameBySimpleName(with));
			intent.putExtra("message.prop.chattype", "group");
			intent.setClass(appContext, GroupChatActivity.class);
		}else if(type==3){//channel
			intent.putExtra("aim_user", with);
			intent.putExtra("message.prop.chattype", "channel");
			intent.setClass(appContext, ChatActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("start_mode_key", AKeyManager.isSecurity());
		context.startActivity(intent);
	}

	public static int dp2Px(int value) {
		return Math.round(density * (float) value);
	}

	public static Bitmap createBitmapFromView(View view) {
		if (view instanceof ImageView) {
			Drawable background = ((ImageView) view).getDrawable();
			if (background != null && background instanceof BitmapDrawable) {
				return ((BitmapDrawable) background).getBitmap();
			}
		}

		view.clearFocus();

		Bitmap bitmap = createBitmapSafely(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888, 1);

		if (bitmap != null) {
			synchronized (canvas) {
				Canvas canvas = AkeyChatUtils.canvas;
				canvas.setBitmap(bitmap);
				view.draw(canvas);
				canvas.setBitmap(null);
			}
		}

		return bitmap;
	}

	public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			ThrowableExtension.printStackTrace(e);
			if (retryCount > 0) {
				System.gc();
				return createBitmapSafely(width, height, config, retryCount - 1);
			}
			return null;
		}
	}


	public static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * 检测是否有可用的网络
	 */
	public static boolean isNetWorkAvailableInPhysical() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			AppLogger.w(TAG, "connectivity mgr is null some error");
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Network[] networks = cm.getAllNetworks();    //5.0
			try {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (null == ni || !ni.isAvailable()) {
					AppLogger.w(TAG, "ni is null or " + ni);
					return false;
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			if(networks==null){
				AppLogger.w(TAG,"networks is null");
				return false;
			}
			for (Network nw : networks) {
				NetworkInfo ni = cm.getNetworkInfo(nw);
				if (ni != null) {
					AppLogger.i(TAG, "network info check:"+ni);
					if(ni.isAvailable()){
						AppLogger.i(TAG,"network is ok,level-L");
						return true;
					}
				}
			}
		} else {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo ni : infos) {
					if(ni!=null){
						if (ni.getState() == NetworkInfo.State.CONNECTED) {
							AppLogger.i(TAG, "network ok ,level less L");
							return true;
						}else{
							AppLogger.i(TAG, "network bad ,state" + ni);
						}
					}
				}
			}
		}
		return false;
	}

	//This method dispatch notice to system when there is
	//new single chat message received.
	public static void dispatchSingleMsg(String from, boolean broadcast, boolean pAlert) {
		if(TextUtils.isEmpty(from)){
			AppLogger.w(TAG, "from -single is null");
			return;
		}
		String currentChatWith = AKApplication.getsCurrentChatUser();
		if(! from.equals(currentChatWith)){
			AppLogger.d(TAG, "new message notice from " + from + " dispatch,current chat user:"+currentChatWith);
			UserManager uMgr = UserManager.getInstance();
			User friend = uMgr.getUserIncontacters(from);
			NoticeManager.getInstance().dispatchIMMessageNotify(friend, false, broadcast, pAlert);
		}
	}

	public static void dispatchChannelMsg(String from, boolean pAlert) {
		if(TextUtils.isEmpty(from)){
			AppLogger.w(TAG, "from is null");
			return;
		}
		String currentChatWith = AKApplication.getsCurrentChatUser();
		if(! from.equals(currentChatWith)){
			AppLogger.d(TAG, "new message notice from " + from + " dispatch,current chat user:"+currentChatWith);
			ChannelManager channelManager = ChannelManager.getSingleton();
			ChannelInfo channel = channelManager.getChannelByName(from.split("@")[0]);
			NoticeManager.getInstance().dispatchChannelMessageNotify(channel, pAlert);
		}
	}

	public static void dispatchBotMsg(String from, boolean pAlert) {
		if(TextUtils.isEmpty(from)){
			AppLogger.w(TAG, "from is null");
			return;
		}
		String currentChatWith = AKApplication.getsCurrentChatUser();
		if(! from.equals(currentChatWith)){
			AppLogger.d(TAG, "new message notice from " + from + " dispatch,current chat user:"+currentChatWith);
			BotManager botManager = BotManager.getSingleton();
			BotInfo bot = botManager.getBotByName(from.split("@")[0]);
			NoticeManager.getInstance().dispatchBotMessageNotify(bot, pAlert);
		}
	}

	public static void handleExitProgress(final ActivitySupport pActivity, final IBaseActivity iBaseActivity, String tip) {
		try {
				if (VoIpManager.getInstance().getmCurrentCall() != null) {
					//正通话中
					ProgressDialog2 dialog2 = new ProgressDialog2(pActivity);
					dialog2.setTip(tip).setPositiveButton(appContext.getString(AppResources.StringKeys.confirm), v -> {
						dialog2.dismiss();
						VoIpManager.setIsWantLogout(true);
						List<Activity> activities = AKApplication.getAkeyActivities();
						if (activities != null) {
							// only the first other activity is hidden here
							for (Activity a : activities) {
								if (a != pActivity) {
                                    a.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                                    a.getWindow().getDecorView().setBackgroundResource(AppResources.Color2.transparent_absolute);
                                    break;
								}
							}
						}
						SecurityExitThread exitThread = new SecurityExitThread(pActivity, 1);
						exitThread.start();
						if (!iBaseActivity.isDestroyOldVersion()) {
							iBaseActivity.showPGDialog(appContext.getString(AppResources.StringKeys.exiting_mixin));
						}
						AppLogger.i(TAG,"exit with calling ");
					}).setNegativeButton(pActivity.getString(AppResources.StringKeys.cancel), v -> {
						dialog2.dismiss();
					}).setCanceledOnTouchOutside(true).show();
			} else {
				ProgressDialog2 dialog2 = new ProgressDialog2(pActivity);
				dialog2.setTip(tip).setPositiveButton(pActivity.getString(AppResources.StringKeys.confirm), v -> {
					VoIpManager.setIsWantLogout(true);
					List<Activity> activities = AKApplication.getAkeyActivities();
					if (activities != null) {
						for (Activity a : activities) {
							if (a != pActivity) {
                                a.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                                a.getWindow().getDecorView().setBackgroundResource(AppResources.Color2.transparent_absolute);
							}
						}
					}
					SecurityExitThread exitThread = new SecurityExitThread(pActivity, 1);
					exitThread.start();
					dialog2.dismiss();
					if (!iBaseActivity.isDestroyOldVersion()) {
						iBaseActivity.showPGDialog(appContext.getString(AppResources.StringKeys.exiting_mixin));
					}
					AppLogger.i(TAG,"exit ");
				}).setNegativeButton(pActivity.getString(AppResources.StringKeys.cancel), v -> {
					dialog2.dismiss();
					VoIpManager.setIsWantLogout(false);
				}).setCanceledOnTouchOutside(true).show();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public static boolean isNeedVerifyCertificate(URL url) {
		if (url == null) return false;
		String host = url.getHost();
		String scheme = url.getProtocol();
		boolean needVerify = true;
		if (!"https".equalsIgnoreCase(scheme))
			needVerify = false;
		else if (TextUtils.isEmpty(host) || host.matches("\\b(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\b"))
			needVerify = false;
		return needVerify;
	}

	public static boolean dataMigration() {
		String oldPath = ChatConfig.getOldEncryptedDatabasePath();
		if (!FileUtils.checkPathValid(oldPath)) {
			AppLogger.w(TAG, "old do not exist:" + oldPath);
			return true;
		}
		//delete all files
		File dir = new File(oldPath).getParentFile();
		FileUtils.deleteFile(dir);
		return true;
	}

	public static boolean needSpeakerMode(SensorEvent event, float LIGHT_SENSOR_MAX_VALUE) {
		float[] floats = event.values;
		float v = floats[0];
		if(LIGHT_SENSOR_MAX_VALUE == 4 && v == 7){
			return true;
		}else if(LIGHT_SENSOR_MAX_VALUE == 4 && v == 3){
			return false;
		}
		return v > 0F;//light senosr;
	}

	public static void startChatActivity(Activity baseActivity, String with, ChatMessage msg, String chatType, String purpose) {
		startChatActivity(baseActivity, with, msg, chatType, null, purpose);
	}

	public static void startChatActivity(Activity baseActivity, String with, ChatMessage msg, String chatType, Topic topic, String purpose) {
		if ("single".equals(chatType) || "unstable".equals(chatType)) {
			if (UserManager.getInstance().contactersContainsKey(with)
					|| UserManager.getInstance().isUserMebyJID(with)) {
				if ("single".equals(chatType)) {
					Intent intent = new Intent(appContext, ChatActivity.class);
					intent.putExtra("message.prop.chattype", chatType);
					intent.putExtra("purpose", purpose);
					intent.putExtra("aim_user", with);
					if (msg != null) {
						MessageManager.addOneMsgIntoTmp(msg);
						intent.putExtra("message.im.key", msg);
						if(isAKeyAssistant(msg.getWith()) && "file".equals(msg.getType())){
							Toast.makeText(baseActivity,StringUtils2.getStrByResId(AppResources.StringKeys.file_can_not_sendto_customeservice),Toast.LENGTH_SHORT).show();
							return;
						}
					}
					intent.putExtra("start_mode_key", AKeyManager.isSecurity());
					if (topic != null)
						intent.putExtra("topic", topic.name);
					else
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					baseActivity.startActivity(intent);
					baseActivity.overridePendingTransition(0, 0);
				} else if ("unstable".equals(chatType)) {
					Intent intent = new Intent();
					intent.setClass(appContext, NewUnStableChatActivity.class);
					intent.putExtra("message.prop.chattype", "unstable");
					UnStableManager unm = UnStableManager.getIntance();
					String unstable_owner = unm.getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), with);
					intent.putExtra("unstable.key", unstable_owner);
					intent.putExtra("aim_user", with);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					baseActivity.startActivity(intent);
					baseActivity.overridePendingTransition(0, 0);
				} else {
					AppLogger.w(TAG, "other chat type");
				}
			}
		} else if ("group".equals(chatType)) {
			GroupManager groupMgr = GroupManager.getInstance();
			if (groupMgr.groupExistsInGroupmanagerBySimplename(groupMgr.getSimpleNameByGroupname(with))) {
				Intent intent = new Intent();
				intent.setClass(appContext, GroupChatActivity.class);
				intent.putExtra("message.prop.chattype", chatType);
				intent.putExtra("purpose", purpose);
				intent.putExtra("aim_group", with);

				if (msg != null) {
					MessageManager.addOneMsgIntoTmp(msg);
					intent.putExtra("message.im.key", msg);
				}
				intent.putExtra("start_mode_key", AKeyManager.isSecurity());
				if (topic != null)
					intent.putExtra("topic", topic.name);
				else
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				baseActivity.startActivity(intent);
				baseActivity.overridePendingTransition(0, 0);
			} else {
				AppLogger.w(TAG, "group is not exit " + with);
			}
		} else if("channel".equals(chatType)){
			String name = with.split("@")[0];
			startChannelChatActivity(baseActivity, name,null,  purpose);
		} else if("bot".equals(chatType)){
			String name = with.split("@")[0];
			startBotChatActivity(baseActivity, name,null,  purpose);
		}

	}

	public static String parseOuterActionData(Intent intent) {
		String str = intent.getStringExtra("ak-data");
		String msg = null;
		if (TextUtils.isEmpty(str)) {
			AppLogger.w(TAG, "ak-data is empty do not continue");
			return null;
		}
		AppLogger.i(TAG, "check data:" + str);
		str = StringUtils.hexToString(str.replaceAll(" ", ""));
		try {
			msg = new String(Base64Codec.decode(str.getBytes("utf-8")));
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
		}
		return msg;
	}


	private static void subscribeAndSend(Observable<ChatMessage> ob, final ActivitySupport activitySupport,
										 final String with, final String chatType) {
		if (ob == null) {
			AppLogger.w(TAG, "null observable");
			return;
		}
		ob.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SafeObserver<ChatMessage>() {


					@Override
					public void onComplete() {
						AppLogger.i(TAG, "media send complete");
						IBaseActivity iBaseActivity = activitySupport.getIBaseActivity();
						if (iBaseActivity.isDestroyOldVersion()) return;
						activitySupport.finish();
					}

					@Override
					public void onError(Throwable throwable) {
						IBaseActivity iBaseActivity = activitySupport.getIBaseActivity();
						if (throwable != null) {
							ThrowableExtension.printStackTrace(throwable);
						}
						if (throwable instanceof IllegalStateException) {
							iBaseActivity.showToast(throwable.getMessage());
						} else {
							iBaseActivity.showToast(StringUtils2.getStrByResId(AppResources.StringKeys.cannot_get_file_path));
						}
						AppLogger.w(TAG, "send media error");
					}

					@Override
					public void onNext(ChatMessage chatMessage) {
						if (AKeyManager.isSecurity()) {
							AppLogger.i(TAG, "we will send message");
							startChatActivity(activitySupport, with, chatMessage, chatType, null);
						} else {
							if(isAKeyAssistant(chatMessage.getWith())){
								startChatActivity(activitySupport, with, chatMessage, chatType, null);
							}else{
								EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(AppResources.StringKeys.no_sec_mode_forbidden_send_msg)));
							}
						}
					}


				});
	}

	public static void sendAKShareContent(final ActivitySupport activitySupport,
										  final String with, final String chatType, final Intent oldIntent) {
		Observable<ChatMessage> ob = Observable.create(new ObservableOnSubscribe<ChatMessage>() {

			@Override
			public void subscribe(@NonNull ObservableEmitter<ChatMessage> e) throws Exception {
				ChatMessage chatMessage = generateAKShareMsgByIntent(with, chatType, oldIntent);
				if (chatMessage != null) {
					e.onNext(chatMessage);
				}
				e.onComplete();
			}
		});
		subscribeAndSend(ob, activitySupport, with, chatType);


	}

	public static Observable<String> getFilePathByUri(final Context context, final Uri uri) {

		return Observable.create(new ObservableOnSubscribe<String>() {

			@Override
			public void subscribe(ObservableEmitter<String> e) throws Exception {
				String path = FileUtils.getPath(context, uri);
				if (FileUtils.checkPathValid(path)) {
					e.onNext(path);
				} else {
					AppLogger.w(TAG, "src file does not exist so copy it form uri and send it");
					ParcelFileDescriptor parcelFileDescriptor =
							context.getContentResolver().openFileDescriptor(uri, "r");

					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
					FileInputStream inputStream = new FileInputStream(fileDescriptor);
					path = FileUtils.getGlobalCachePath() + toLocalFileName(FileUtils.getFileName(context, uri));
					FileUtils.copyFile(inputStream, path);
					if (!FileUtils.checkPathValid(path)) {
						e.onError(new IllegalStateException(StringUtils2.getStrByResId(AppResources.StringKeys.cannot_get_file_path)));
					} else {
						e.onNext(path);
					}
				}
				e.onComplete();
			}
		});
	}

	private static String toLocalFileName(String name) {
		if (name == null) return null;
		String local = name.replace('/', '_').replace('\\', '_');
		if (".".equals(local) || "..".equals(local)) {
			local = "_" + local;
		}
		return local;
	}

	public static void sendAkeyIMMessage(final ActivitySupport activitySupport, final String with
			, Uri uri, final String type, final String chatType, final Intent oldIntent) {
		Observable<ChatMessage> ob;
		boolean isTextShareMessage = type != null && type.contains("text");
		if (isTextShareMessage && (uri == null || TextUtils.isEmpty(uri.getPath()))) {
			ob = Observable.create(new ObservableOnSubscribe<ChatMessage>() {

				@Override
				public void subscribe(@NonNull ObservableEmitter<ChatMessage> e) throws Exception {
					ChatMessage finalChatMessage = generateChatMessageByShareContent(type, null, with, chatType, oldIntent);
					e.onNext(finalChatMessage);
					e.onComplete();
				}
			});
			subscribeAndSend(ob, activitySupport, with, chatType);
		} else {

			ob = getFilePathByUri(activitySupport, uri)
					.map(new Function<String, ChatMessage>() {
						@Override
						public ChatMessage apply(String path) throws Exception {
							ChatMessage cmsg = generateChatMessageByShareContent(type, path, with, chatType, oldIntent);
							return cmsg;
						}
					});
			subscribeAndSend(ob, activitySupport, with, chatType);
		}
	}
}
