/*
 * Static helpers shared by the chat screens: they build and start Intents for chat, info, web,
 * media and picker activities, turn shared content, QR codes and deep links into chat messages or
 * navigation, and gate forwarding behind permission and attachment checks. Slow steps such as file
 * copies, server lookups and database writes run in RxJava chains subscribed on the io scheduler
 * and observed on the main thread. Messages reach the next screen through MessageManager's
 * temporary store plus an intent extra. Static state holds the application context, one shared
 * canvas, thumbnail pixel sizes, the auto-add and auto-join observers and the job scheduler.
 */
package app.chat.utils;

import ak.application.AKApplication;
import ak.database.ChatConfig;
import ak.event.ToastEvent;
import ak.handler.SecurityExitThread;
import app.AppContext;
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
import app.view.AKAlertDialog;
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
import app.im.module.Attachment;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.ChatMessageBuilder;
import app.im.module.ImageThumbInfo;
import app.im.module.ThirdAppInfo;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import app.im.ui.view.VipLimitDialog;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import ak.event.ChatMessageRef;
import app.Constants;
import app.im.module.IQException;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.activity.AChatActivity;
import ak.im.ui.activity.SelectCountryActivity;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.LabelActivity;
import ak.im.ui.activity.LabelEditActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.OrganizationEditActivity;
import ak.im.ui.activity.SignUpActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.VoterActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.activity.viporder.BuyVipActivity;
import ak.network.RetryInterceptor;
import ak.network.ServerDiscoveryApi;
import android.Manifest;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import app.im.module.IMMessage;
import app.im.module.ServerConfig;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.GroupPreviewActivity;
import ak.im.ui.activity.ImageActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.event.CloseEnterpriseChooseActivity;
import ak.event.CaptureErrorEvent;
import android.util.SparseArray;
import com.alibaba.fastjson.JSONException;
import com.zxing.CaptureActivity;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import app.im.ui.view.AppChooserAdapter;
import app.im.ui.view.OpenFileDialog;
import ak.im.ui.activity.ArticleListActivity;
import ak.im.ui.activity.BotInfoActivity;
import ak.im.ui.activity.BotListActivity;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChannelListActivity;
import ak.im.ui.activity.FileDownloadActivity;
import ak.im.ui.activity.GroupReviewActivity;
import ak.im.ui.activity.ImagePreviewActivity;
import ak.im.ui.activity.QRCodeActivity;
import ak.im.ui.activity.SearchActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import ak.event.ChatMessageFlags;
import ak.event.GroupEvent;
import ak.event.UserHolder;
import app.R;
import app.im.module.OperationItem;
import ak.im.task.ActivityProgressTask;
import ak.im.task.CreateGroupTask;
import ak.im.ui.activity.ImageSelectPreviewActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import app.view.HintProgressDialog;
import android.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;
import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;
import de.greenrobot.event.EventBus;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jivesoftware.smack.XMPPConnection;
import app.util.AKUtil;
import app.im.module.AKStrException;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.SessionManager;
import ak.im.service.AKCoreService;
import ak.im.service.AKJobService;
import ak.im.task.LoadThumbnailTask;
import ak.im.ui.activity.ImageGridViewActivity;
import app.smack.LoginResult;
import android.app.job.JobInfo;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.util.Log;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import java.lang.ref.WeakReference;

@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
public final class AkeyChatUtils {
	private static String TAG = "AkeyChatUtils";
	// Set when the class loads and set again from AppContext.get() at the start of addUser.
	// Toasts, string lookups and many Intent targets use it, so it has to stay the application
	// context and never an activity, which a static field would keep alive.
	@SuppressLint("StaticFieldLeak") private static Context appContext = AppContext.get();
	// Density taken from the system display metrics; dp2Px multiplies by it and rounds.
	private static final float density = Resources.getSystem().getDisplayMetrics().density;
	// One canvas reused by createBitmapFromView for every capture. Callers lock on it while
	// drawing, and the bitmap is detached after each draw.
	private static final Canvas canvas = new Canvas();
	// Pixel edges used by calculateScaledSize: defaultSizePx is the displayed width of ordinary
	// and wide images, largeSizePx the displayed height of tall ones.
	private static final int defaultSizePx                           = DensityUtils.dip2px(150.0F);
	private static final int largeSizePx                             = DensityUtils.dip2px(240.0F);

	// Base edge for thumbnails: the standard width in calculateThumbnailSize, and the value that
	// replaces a zero width or height in calculateScaledSize.
	private static final int thumbSize = DensityUtils.dip2px(100.0F);

	// Built by generateAutoAddFriendSub and replaced on every call, so only the latest auto-add
	// request has an observer here; it opens the chat once the user has become a contact.
	public static SafeObserver<String> stringObserver;
	public static SafeObserver<String> secondaryStringObserver;
	// Lowest displayed height of wide images in calculateScaledSize and the fixed height of tall
	// thumbnails in calculateThumbnailSize.
	private static final int            iconSizePx                   = DensityUtils.dip2px(100.0F);
	// Created lazily by startJobService; until then cancelConnectivityJobScheduler has nothing to
	// cancel.
	private static JobScheduler jobScheduler;

	// Job id used both when the periodic job is scheduled and when it is cancelled; getRequestCode
	// hands it to the JobInfo builder so the two always agree.
	private static int               connectivityJobId            = 55;
	static int getRequestCode(){
		return connectivityJobId;
	}

	// Sends a subscription for pFriend through UserManager.createSubscriber with pTips attached,
	// then toasts for a new user or updates the tips on the existing add-friend notice. Returns 0
	// on success and -1 on any exception, after a failure toast; for a new user the notice stored
	// for that JID is also deleted on failure, so no notice is left for a request that was never
	// sent.
	public static int addUser(final User pFriend,String pTips,final boolean isNewUser){
		appContext = AppContext.get();

		try {
			UserManager uMgr = UserManager.getInstance();
			uMgr.createSubscriber(pFriend.getJID(),pFriend.getDisplayName(),pTips);
			if(isNewUser){
				showToast(appContext.getString(R.string.add_new_user));
			}else{
				NoticeManager.getInstance().updateAddFriendNoticeTips(pFriend.getJID(), pTips);
			}

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			showToast(appContext.getString(R.string.add_new_user_failure));
			if(isNewUser){
				NoticeManager.getInstance().delNoticeByWith(pFriend.getJID());
			}
			return -1;
		}
	}

	// Picks the next step from the first notice stored for this user. With no notice,
	// TipsInputActivity opens with request code 50. Status add_request means the other side
	// already asked, so both subscribed and subscribe presences are sent, the notice is marked
	// complete and displayed, and pContext finishes. A delete notice is removed and the screen
	// opens with 50; any other notice is kept and the screen opens with 51, so onActivityResult
	// can tell the cases apart.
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
				// A failure to send the presences is only logged; the notice is still marked
				// complete and the screen still finishes.
				try {
					UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, with);
					UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, with);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				nMgr.updateStatusById(n.getId(), "complete");
				nMgr.updateDispStatusById(n.getId(), "display");
				showToast(StringUtils2.getStrByResId(R.string.add_new_user_who_is_requested));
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

	// Resolves the text on the application context, so it works from any component holding no
	// activity.
	public static void showToast(int resourceId) {
		String msg =appContext.getString(resourceId);
		showToast(msg);
	}

	public static void showToast(String msg) {
		Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
	}

	// Opens a chat by numeric type: 1 single, with the JID built from the name; 2 group, with the
	// group name built from the simple name; 3 channel, with the value passed unchanged. The array
	// must hold at least one element, because its first entry becomes the id of the message to
	// position at. Any other type leaves the intent without a target class. CLEAR_TOP brings an
	// existing chat screen forward and removes the screens above it.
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

	// Example: at density 2.0 a value of 15 gives 30; at 1.5 it gives 22.5, which rounds to 23.
	public static int dp2Px(int value) {
		return Math.round(density * (float) value);
	}

	// An ImageView showing a BitmapDrawable returns that drawable's own bitmap, which the view
	// still uses. Any other view is drawn into a new ARGB_8888 bitmap sized from getWidth and
	// getHeight, values that only make sense once the view has been laid out. Null comes back when
	// allocation fails again after one retry.
	public static Bitmap createBitmapFromView(View view) {
		if (view instanceof ImageView) {
			Drawable background = ((ImageView) view).getDrawable();
			if (background != null && background instanceof BitmapDrawable) {
				return ((BitmapDrawable) background).getBitmap();
			}
		}

		// Focus is cleared first so the focused state is not drawn into the captured image.
		view.clearFocus();

		Bitmap bitmap = createBitmapSafely(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888, 1);

		if (bitmap != null) {
			// The shared canvas is bound to this bitmap only while the lock is held and unbound
			// afterwards, so two callers never draw into each other's bitmap and the canvas keeps
			// no reference to it between calls.
			synchronized (canvas) {
				Canvas canvas = AkeyChatUtils.canvas;
				canvas.setBitmap(bitmap);
				view.draw(canvas);
				canvas.setBitmap(null);
			}
		}

		return bitmap;
	}

	// Tries Bitmap.createBitmap and, on OutOfMemoryError, asks for a GC and recurses with
	// retryCount one lower. With retryCount 1 there are at most two attempts; once retries are
	// used up the result is null. Only OutOfMemoryError is caught, so other failures reach the
	// caller.
	public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (retryCount > 0) {
				System.gc();
				return createBitmapSafely(width, height, config, retryCount - 1);
			}
			return null;
		}
	}


	// True only on the thread that owns the main Looper.
	public static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * 检测是否有可用的网络
	 */
	public static boolean isNetWorkAvailableInPhysical() {
		// From API 21 the active network must exist and be available before any network is
		// scanned; an exception from that check is only logged and the scan still runs. The first
		// network whose info reports available gives true. Older releases instead accept the first
		// NetworkInfo in the CONNECTED state. A missing ConnectivityManager, a null network array
		// or no match gives false.
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			AppLogger.w(TAG, "connectivity mgr is null some error");
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// getAllNetworks only exists from API 21, which is why the two branches differ.
			Network[] networks = cm.getAllNetworks();    //5.0
			try {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (null == ni || !ni.isAvailable()) {
					AppLogger.w(TAG, "ni is null or " + ni);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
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
		// A notice is raised only for senders whose chat is not the one currently open; the
		// contact found for from is handed to NoticeManager with the broadcast and alert flags.
		if(! from.equals(currentChatWith)){
			AppLogger.d(TAG, "new message notice from " + from + " dispatch,current chat user:"+currentChatWith);
			UserManager uMgr = UserManager.getInstance();
			User friend = uMgr.getUserIncontacters(from);
			NoticeManager.getInstance().dispatchIMMessageNotify(friend, false, broadcast, pAlert);
		}
	}

	// Same rule as dispatchSingleMsg for channels: nothing happens when from is the open chat;
	// otherwise the channel is looked up by the part of from before '@' and passed to
	// NoticeManager with the alert flag.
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

	// Bot counterpart of dispatchChannelMsg: the bot is looked up by the name before '@' and its
	// notice dispatched unless its chat is open.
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

	// Asks for confirmation before a logout carried out by SecurityExitThread. Confirming sets
	// VoIpManager's logout flag, hides other tracked activities behind a transparent background so
	// only pActivity stays visible, starts the thread and shows a progress dialog unless the
	// activity is being destroyed. With a call in progress only the first other activity is
	// hidden, and cancelling leaves the flag as it was; without a call, cancelling sets it back to
	// false. Any exception while building the dialog is logged and no dialog appears.
	public static void handleExitProgress(final ActivitySupport pActivity, final IBaseActivity iBaseActivity, String tip) {
		try {
				if (VoIpManager.getInstance().getmCurrentCall() != null) {
					//正通话中
					AKAlertDialog exitDialog = new AKAlertDialog(pActivity);
					exitDialog.setTip(tip).setPositiveButton(appContext.getString(R.string.confirm), v -> {
						exitDialog.dismiss();
						VoIpManager.setIsWantLogout(true);
						List<Activity> activities = AKApplication.getAkeyActivities();
						if (activities != null) {
							// only the first other activity is hidden here
							for (Activity a : activities) {
								if (a != pActivity) {
                                    a.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                                    a.getWindow().getDecorView().setBackgroundResource(R.color.transparent_absolute);
                                    break;
								}
							}
						}
						SecurityExitThread exitThread = new SecurityExitThread(pActivity, 1);
						exitThread.start();
						if (!iBaseActivity.isDestroyOldVersion()) {
							iBaseActivity.showPGDialog(appContext.getString(R.string.exiting_mixin));
						}
						AppLogger.i(TAG,"exit with calling ");
					}).setNegativeButton(pActivity.getString(R.string.cancel), v -> {
						exitDialog.dismiss();
					}).setCanceledOnTouchOutside(true).show();
			} else {
				// Without a call every other tracked activity is hidden, not just the first one
				// found.
				AKAlertDialog exitDialog = new AKAlertDialog(pActivity);
				exitDialog.setTip(tip).setPositiveButton(pActivity.getString(R.string.confirm), v -> {
					VoIpManager.setIsWantLogout(true);
					List<Activity> activities = AKApplication.getAkeyActivities();
					if (activities != null) {
						for (Activity a : activities) {
							if (a != pActivity) {
                                a.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                                a.getWindow().getDecorView().setBackgroundResource(R.color.transparent_absolute);
							}
						}
					}
					SecurityExitThread exitThread = new SecurityExitThread(pActivity, 1);
					exitThread.start();
					exitDialog.dismiss();
					if (!iBaseActivity.isDestroyOldVersion()) {
						iBaseActivity.showPGDialog(appContext.getString(R.string.exiting_mixin));
					}
					AppLogger.i(TAG,"exit ");
				}).setNegativeButton(pActivity.getString(R.string.cancel), v -> {
					exitDialog.dismiss();
					VoIpManager.setIsWantLogout(false);
				}).setCanceledOnTouchOutside(true).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isNeedVerifyCertificate(URL url) {
		if (url == null) return false;
		String host = url.getHost();
		String scheme = url.getProtocol();
		boolean needVerify = true;
		if (!"https".equalsIgnoreCase(scheme))
			needVerify = false;
		else if (TextUtils.isEmpty(host))
			needVerify = false;
		return needVerify;
	}

	// Returns true in every case. When the old encrypted database path exists, its whole parent
	// directory is deleted, not only the database file, so anything stored beside it goes too.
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

	// Reads the first sensor value. When LIGHT_SENSOR_MAX_VALUE is 4, a reading of 7 returns true
	// and 3 returns false; in every other case the result is true only for a positive reading.
	// Example: maximum 10 and reading 3 gives true, reading 0 gives false.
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

	// Shorthand with no topic; a null topic makes the chat intent use CLEAR_TOP.
	public static void startChatActivity(Activity baseActivity, String with, ChatMessage msg, String chatType, String purpose) {
		startChatActivity(baseActivity, with, msg, chatType, null, purpose);
	}

	// Routes to the screen for chatType. Single and unstable chats open only for a contact or the
	// own JID, group chats only when GroupManager knows the group, and channel and bot chats
	// always, using the name before '@'. A non-null msg goes into MessageManager's temporary store
	// and into the message.im.key extra. With a topic, its name is passed and the back stack kept;
	// without one CLEAR_TOP reuses an open chat screen. Unknown chat types and failed checks start
	// nothing.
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
						// A file addressed to the assistant account stops here with a toast and no
						// chat opens.
						if(isAKeyAssistant(msg.getWith()) && "file".equals(msg.getType())){
							Toast.makeText(baseActivity,StringUtils2.getStrByResId(R.string.file_can_not_sendto_customeservice),Toast.LENGTH_SHORT).show();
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
					// The owner of the unstable chat is looked up from the own JID and the peer,
					// and passed on as unstable.key.
					String unstable_owner = unm.getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), with);
					intent.putExtra("unstable.key", unstable_owner);
					intent.putExtra("aim_user", with);
					// SINGLE_TOP delivers the intent to an unstable chat already on top instead of
					// stacking a second copy.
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

	// Decodes the ak-data extra in three steps: remove spaces, turn the hex text into a string,
	// then Base64-decode that string's UTF-8 bytes. A missing or empty extra gives null, and so
	// does a Base64 failure, because the exception is only logged and msg stays null.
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
			e1.printStackTrace();
		}
		return msg;
	}


	// Runs ob on io and handles its results on the main thread. A message is opened in its chat
	// when secure mode is on, or when it goes to the assistant account; otherwise a toast event
	// says sending is not allowed. Completion finishes activitySupport unless it is being
	// destroyed, so the share screen also closes when ob completes without a message. Errors show
	// an IllegalStateException's own text, which getFilePathByUri uses, and a generic path error
	// for anything else; the activity then stays open.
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
							throwable.printStackTrace();
						}
						if (throwable instanceof IllegalStateException) {
							iBaseActivity.showToast(throwable.getMessage());
						} else {
							iBaseActivity.showToast(StringUtils2.getStrByResId(R.string.cannot_get_file_path));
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
								EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.no_sec_mode_forbidden_send_msg)));
							}
						}
					}


				});
	}

	// Builds the web-share message from oldIntent's ak-data inside the Observable, so decoding and
	// lookups happen on io. An invalid payload emits nothing and only completes;
	// generateAKShareMsgByJson posts its own toast for the fields it rejects.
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

	// Emits a readable local path for uri. A path FileUtils resolves and finds valid is used as
	// is. Otherwise the content is streamed through the content resolver into the global cache
	// under a name passed through toLocalFileName, and both streams are closed even when the copy
	// throws. If no valid file results, the error is an IllegalStateException whose message
	// subscribeAndSend shows. The copy means this must be subscribed off the main thread.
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
					try {
						path = FileUtils.getGlobalCachePath() + toLocalFileName(FileUtils.getFileName(context, uri));
						FileUtils.copyFile(inputStream, path);
					} finally {
						inputStream.close();
						parcelFileDescriptor.close();
					}
					if (!FileUtils.checkPathValid(path)) {
						e.onError(new IllegalStateException(StringUtils2.getStrByResId(R.string.cannot_get_file_path)));
					} else {
						e.onNext(path);
					}
				}
				e.onComplete();
			}
		});
	}

	// Keeps a display name from adding directories or stepping out of the cache folder when it is
	// appended to the cache path: both slash kinds become '_', and the bare names . and .. get a
	// leading '_'. Example: a/b\c.txt gives a_b_c.txt and .. gives _..; null stays null.
	private static String toLocalFileName(String name) {
		if (name == null) return null;
		String local = name.replace('/', '_').replace('\\', '_');
		if (".".equals(local) || "..".equals(local)) {
			local = "_" + local;
		}
		return local;
	}

	// Picks between a text share and a file share. A text MIME type with no usable uri path builds
	// the message straight from oldIntent; anything else first resolves uri to a local path
	// through getFilePathByUri and builds the message from that path. Both end in
	// subscribeAndSend, which opens the chat or reports the error.
	public static void sendAkeyIMMessage(final ActivitySupport activitySupport, final String with
			, Uri uri, final String type, final String chatType, final Intent oldIntent) {
		Observable<ChatMessage> ob;
		// contains, not equals, so text/plain and text/html both count as text shares.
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

    /**
     * 生成具体的消息实体
     *
     * @param mimeType  分享的媒体类型
     * @param filePath  文件路径
     * @param chatType  聊天类型
     * @param with      跟谁聊天
     * @param intentBr  分享进来的 intent
     * @return 消息实体
     */
    public static ChatMessage generateChatMessageByShareContent(final String mimeType, final String filePath, final String chatType, final String with, final Intent intentBr){
        final ChatMessage message;
        // Images are copied into the cache folder when needed, sent as a never-burn image message
        // and given a locally made thumbnail whose size is written onto the attachment as strings;
        // when no thumbnail can be made, the attachment keeps what MessageManager put there.
        if (mimeType != null && mimeType.contains("image")){
            // 由于发送出去的文件我们推荐放址到 Akeychat cache 目录下
            // 所以我们应该先从其他地方拷贝到特定路径下
            String realPath = AkeyChatUtils.prepareImageFileBeforeSend(filePath);
            AppLogger.i(TAG, "we send image path:"+realPath);
            message = app.im.sdk.manager.MessageManager.generateOneImageMessage(realPath, chatType, with, "", "never_burn", 0, null, null);
            ImageThumbInfo i = AkeyChatUtils.generateAKImageThumb(realPath);

            Attachment att = message.getAttachment();
            if (i != null) {
                att.setThumbUri(i.thumbUri);
                att.setWidth(i.width + StringUtils.getEmptyString());
                att.setHeight(i.height + StringUtils.getEmptyString());
            }
        }else if(mimeType != null && mimeType.contains("text") && TextUtils.isEmpty(filePath)){
            String extraContent = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData data = intentBr.getClipData();
                if(data != null && data.getItemCount() > 0){
                    ClipData.Item item = data.getItemAt(0);
                    if(item != null && item.getText() != null){
                        extraContent = item.getText().toString();
                    }
                }
                if(TextUtils.isEmpty(extraContent)){
                    extraContent = intentBr.getExtras().getString(Intent.EXTRA_TEXT);
                }
            }else{
                extraContent = intentBr.getExtras().getString(Intent.EXTRA_TEXT);
            }
            message = app.im.sdk.manager.MessageManager.generateOneTextMessage(extraContent, with, chatType, "never_burn", null, "");
        }else{
            // Every remaining case becomes a never-burn file message built from filePath.
            AppLogger.i(TAG, "we get mime type in file br:"+mimeType);
            if(ImageUtils.isImage(filePath)){
                message = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(
                        filePath, chatType, with, "never_burn", null, null);
            }else{
                message = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(
                        filePath, chatType, with, "never_burn", null, null);
            }
        }
        return message;
    }

    /**
     * 生成一条akey分享消息
     * @param with 跟谁聊天
     * @param chatType 聊天类型
     * @param data 分享数据
     * @return 消息实体
     */
    public static ChatMessage generateAKShareMsgByIntent(final String with, final String chatType, Intent data){
        // When the decoded ak-data yields no JSON object the result is null with only a log line;
        // field checks and their toasts happen in generateAKShareMsgByJson.
        String action = parseOuterActionData(data);
        JSONObject json = JSONObject.parseObject(action);
        if(json == null) {
            AppLogger.w(TAG, "illegal data ignore it");
            return null;
        }
        return generateAKShareMsgByJson(with,chatType,json);
    }

    /**
     * 生成一条akey分享消息
     * @param with 跟谁聊天
     * @param chatType 聊天类型
     * @param json 分享数据
     * @return 消息实体
     */
    public static ChatMessage generateAKShareMsgByJson(final String with, final String chatType, JSONObject json){
        // Checks the payload in a fixed order: app id, content type, which must be webpage, title,
        // URL, description, then that the app id is known to MessageManager. The first failure
        // posts a toast event and returns null. The thumbnail is the payload's own
        // ak_share_web_thumb when present and the app's logo otherwise; the app name and small
        // logo always come from the registered app info.
        if(json == null) {
            AppLogger.w(TAG, "illegal data ignore it");
            return null;
        }
        String appId = json.getString("ak_share_app_id");
        if(TextUtils.isEmpty(appId)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    R.string.illegal_app_id)));
            return null;
        }
        String contentType = json.getString("ak_share_content_type");
        if(TextUtils.isEmpty(contentType)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(R.string.not_supported_share_content)));
            return null;
        }
        if(!"webpage".equals(contentType)){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(R.string.not_supported_share_content)));
            return null;
        }

        String title = json.getString("ak_share_web_title");
        if(TextUtils.isEmpty(title)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(R.string.share_web_info_error)));
            return null;
        }

        String url = json.getString("ak_share_web_url");
        if(TextUtils.isEmpty(url)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(R.string.share_web_info_error)));
            return null;
        }

        String des = json.getString("ak_share_web_des");
        if(TextUtils.isEmpty(des)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(R.string.share_web_info_error)));
            return null;
        }

        ThirdAppInfo thirdAppInfo = app.im.sdk.manager.MessageManager.getInstance().getThirdAppInfo(appId);
        if(thirdAppInfo == null){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                    StringUtils2.getStrByResId(R.string.illegal_app_id)));
            return null;
        }
        // 以外部应用自己配置的URL为准
        String thumbUrl = json.getString("ak_share_web_thumb");
        String appThumb;
        if(!TextUtils.isEmpty(thumbUrl)){
            appThumb = thumbUrl;
        }else{
            appThumb = thirdAppInfo.getAppLogo();
        }

        String appName = thirdAppInfo.getAppName();
        String appIcon = thirdAppInfo.getSmallAppLogo();

        ChatMessageBuilder builder = new ChatMessageBuilder();
        builder.setChatType(chatType)
                .setWith(with)
                .setMessageContentType(contentType)
                .setAppId(appId)
                .setAppName(appName)
                .setAppIcon(appIcon)
                .setWebUrl(url)
                .setWebDes(des)
                .setWebThumbUrl(appThumb)
                .setWebTitle(title);

        ChatMessage message = app.im.sdk.manager.MessageManager.generateOneShareWebMessage(builder);
        AppLogger.i(TAG, "check p:"
                +appId
                +","
                +appName
                +","
                +title
                +","
                +des
                +","
                +appThumb
                +appIcon
        );
        return message;
    }

    /**
     * 判定当前消息是否需要加密发送
     *
     * @param chatType 消息类型
     * @param with     跟谁聊天
     * @return true需要,false 不需要
     */
    public static boolean needEncryption(String chatType, String with) {
        // Group chats are always encrypted, channel and bot chats never. Any other type is handled
        // as a single chat: the name before '@' is resolved to the own user or a contact, and
        // encryption is needed only when that user is not the assistant account, has a non-empty
        // binding id and secure mode is on. Example: bob@host with a contact bob who has a binding
        // id, in secure mode, gives true; an unknown bob gives false.
        if (TextUtils.isEmpty(chatType) || TextUtils.isEmpty(with)) {
            AppLogger.w(TAG, "illegal params,chat type:" + chatType + ",with:" + with);
            return false;
        }

        if ("group".equals(chatType)) {
            return true;
        } else if ("channel".equals(chatType)) {
            return false;
        } else if ("bot".equals(chatType)){
            return false;
        }
        String name = with.split("@")[0];
        String jid;
        User u;
        String cfgUsername = AppConfigManager.getInstance().getUsername();
        if (cfgUsername.equals(name)) {
            u = UserManager.getInstance().getUserMe();
        } else {
            u = UserManager.getInstance().getContacterByUserName(name);
        }
        if (u != null) {
            jid = u.getJID();
        } else {
            AppLogger.w(TAG, "get user is null,name:" + name + ",with:" + with);
            return false;
        }
        String binding_id = u.getBindingID();
        return !isAKeyAssistant(jid) && !TextUtils.isEmpty(binding_id)
                && AKeyManager.isSecurity();
    }

    /**
     * 是否是外部调用过来的 active 值
     *
     * @param appropriateAction 合适属性
     * @return true--，其他 -- false
     */
    public static boolean isOutsideSend(final String appropriateAction) {
        // Matches any value with text on both sides of a slash, that is a MIME type such as
        // image/png or text/plain, and also the literal outside_send; image alone or /png do not
        // match.
        if (TextUtils.isEmpty(appropriateAction)) {
            return false;
        }
        return appropriateAction.matches("(.)+/(.)+") || "outside_send".equals(appropriateAction);
    }

    /**
     * 启动我们的主界面
     *
     * @param intent  跳转hintent,可能为空
     * @param context 当前上下文
     */
    public static void startLauncherActivityIntent(final Intent intent, final Context context) {
        // CLEAR_TASK together with NEW_TASK empties the current task so the launcher starts on its
        // own; the caller's intent, when given, travels inside it as the
        // enter_main_activity_purpose_key extra.
        Intent newIntent = new Intent(context, AKeyLauncherActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        newIntent.setAction(Intent.ACTION_MAIN);
        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (intent != null) {
            newIntent.putExtra("enter_main_activity_purpose_key", intent);
        }
        context.startActivity(newIntent);
    }

    /**
     * 分享文件进来
     *
     * @param intentOut 分享过来的 Intent 消息
     * @param context   当前界面
     */
    public static void handleOutsideIntent(final Intent intentOut, final Activity context) {
        if (intentOut == null) {
            AppLogger.w(TAG, "out intent is null do not continue");
            return;
        }
        // Only intents whose type passes isOutsideSend are handled; they go to
        // RecentChatListActivity with the same type, ClipData, EXTRA_TEXT and EXTRA_STREAM, so the
        // chat picker receives the whole share.
        if (AkeyChatUtils.isOutsideSend(intentOut.getType())) {
            AppLogger.i(TAG, "handle outside send file intent,and start recent chat list activity");
            Intent intent = new Intent(context, RecentChatListActivity.class);
            intent.setType(intentOut.getType());
            Parcelable p = intentOut.getParcelableExtra(Intent.EXTRA_STREAM);
            Bundle b = intentOut.getExtras();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                intent.setClipData(intentOut.getClipData());
            }
            if(b != null){
                intent.putExtra(Intent.EXTRA_TEXT, b.getString(Intent.EXTRA_TEXT));
            }
            // The cast picks the Bundle overload of putExtra; any other Parcelable, null included,
            // uses the Parcelable overload.
            if(p instanceof Bundle){
                intent.putExtra(Intent.EXTRA_STREAM, (Bundle) p);
            }else{
                intent.putExtra(Intent.EXTRA_STREAM, p);
            }
            context.startActivity(intent);
            AppLogger.i(TAG, "check start activity:"+intent);
        } else {
            AppLogger.w(TAG, "other intent do not handle it");
        }
    }

    // Passes the raw ak-data and a fixed purpose to the chat picker; nothing is decoded or checked
    // here.
    public static void handleAKShareIntent(final Intent intentOut, final Activity context) {
        if (intentOut == null) {
            AppLogger.w(TAG, "out intent is null do not continue");
            return;
        }
        AppLogger.i(TAG, "handle outside send file intent,and start recent chat list activity");
        Intent intent = new Intent(context, RecentChatListActivity.class);
        intent.putExtra("purpose", "com.view.asim.gov.ak_share_action");
        intent.putExtra("ak-data", intentOut.getStringExtra("ak-data"));
        context.startActivity(intent);
    }

    /**
     * 传输投票反馈
     * @param group         所在群
     * @param info          投票信息
     * @param activity      当前界面的基本 activity
     */
    public static void transmitVoteFeedback(final Group group, final Akeychat.MucVoteInfo info, final Activity activity){
        if(info == null){
            AppLogger.w(TAG, "info is empty");
            return;
        }
        if(group == null){
            AppLogger.w(TAG, "your group is null pls check it");
            return;
        }
        // Only the vote's originator may export feedback; for anyone else the call returns without
        // a message.
        if(!AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            AppLogger.w(TAG, "is not launcher");
            return;
        }
        Akeychat.MucVoteResult result = info.getResult();
        if(result == null){
            AppLogger.w(TAG, "empty result");
            showToast(R.string.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucVoteResult> userVoteResultListList = result.getUserVoteResultListList();
        if(userVoteResultListList == null || userVoteResultListList.size() == 0){
            AppLogger.w(TAG, "empty vote list");
            showToast(R.string.nothing_feedback);
            return;
        }

        // sb stays null until the first voter with non-empty feedback, so the check after the loop
        // can report that there was nothing to export.
        StringBuilder sb = null;
        for(Akeychat.UserMucVoteResult r : userVoteResultListList){
            if(!r.hasFeedback()) {
                continue;
            }
            String feedback = r.getFeedback();
            if(TextUtils.isEmpty(feedback)){
                continue;
            }
            if(sb == null){
                sb = new StringBuilder();
            }
            // Each entry reads the member's display name, " : " and the feedback, followed by a
            // blank line; voters no longer found in the group are left out.
            GroupUser m = group.getMemberByName(r.getVoter());
            if(m != null){
                sb.append(m.getDisplayNameIgnorRemark());
                sb.append(" : ");
                sb.append(feedback);
                sb.append("\r\n\r\n");
            }
        }

        if(sb == null){
            showToast(R.string.nothing_feedback);
            return;
        }

        // The subject is made usable as a file name and cut to 64 characters before it fills the
        // localized file-name template.
        String name = handleFileName(info.getSubject());
        if(name.length() > 64){
            name = name.substring(0,64);
        }
        String fileName = String.format(
                StringUtils2.getStrByResId(R.string.feedback_x_sub)
                ,name);

        // Finds a free name in the chat's file folder: the template with the bare name first, then
        // name-1, name-2 and so on until no such file exists. Example: when the files for Plan and
        // Plan-1 already exist, this export is written under Plan-2.
        int index = 1;
        String wholePath = FileUtils.getFilePathByWith(group.getName());
        File targetFile = new File(wholePath + fileName);
        while (targetFile.exists()){
            String subName = name + "-"+index;
            fileName = String.format(StringUtils2.getStrByResId(R.string.feedback_x_sub), subName);
            index ++;
            targetFile = new File(wholePath + fileName);
        }
        String content = sb.toString();
        try {
            content = new String(content.getBytes(), "utf-8");
            FileUtils.write(targetFile, content, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The file message has no chat type or target yet; prepareTransmitMsg opens the chat
        // picker so the user chooses where it goes.
        ChatMessage msg = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(targetFile.getAbsolutePath(),
                null, null, "never_burn", "", null);
        prepareTransmitMsg(msg, activity);
    }

    /**
     * 导出表格文件
     * @param group         所在群
     * @param info          评审信息
     * @param baseActivity  当前界面的基本 activity
     */
    public static void exportCSV(final Group group, final Akeychat.MucReviewInfo info, final IBaseActivity baseActivity){
        // Same guards as transmitVoteFeedback: info and group must be present, and only the
        // originator may export.
        if(info == null){
            AppLogger.w(TAG, "info is empty");
            return;
        }
        if(group == null){
            AppLogger.w(TAG, "your group is null pls check it");
            return;
        }
        if(!AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            AppLogger.w(TAG, "is not launcher");
            return;
        }
        Akeychat.MucReviewResult result = info.getResult();
        if(result == null){
            AppLogger.w(TAG, "empty result");
            showToast(R.string.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userReviewResultListList = result.getUserReviewResultListList();
        if(userReviewResultListList == null || userReviewResultListList.size() == 0){
            AppLogger.w(TAG, "empty vote list");
            showToast(R.string.nothing_feedback);
            return;
        }

        // The CSV header is written once, when the first scorer with items is met: subject, scorer
        // name, one column per item labelled with its name and maximum score, then feedback, ended
        // by CRLF.
        StringBuilder sb = null;
        for(Akeychat.UserMucReviewResult r : userReviewResultListList){
            if(r.getMucReviewItemListCount() == 0) {
                continue;
            }
            if(sb == null){
                sb = new StringBuilder();
                sb.append(baseActivity.getString(R.string.review_subject));
                sb.append(",");
                sb.append(baseActivity.getString(R.string.review_expert_name));

                List<Akeychat.MucReviewItem> itemList = info.getMucReviewItemListList();
                for(Akeychat.MucReviewItem item : itemList) {
                    sb.append(",");
                    String str = StringUtils2.getStrByResId(R.string.review_index_name_x, item.getName(), item.getMaxScore());
                    sb.append(str);
                }
                sb.append(",");
                sb.append(baseActivity.getString(R.string.review_feedback));
                sb.append("\r\n");
            }
            // Each row repeats the subject, then the scorer's display name, one current score per
            // item in header order, and the feedback; scorers no longer in the group get no row.
            GroupUser m = group.getMemberByName(r.getReviewer());
            if(m != null){
                sb.append(info.getSubject());
                List<Akeychat.MucReviewItem> mucReviewItemListList = r.getMucReviewItemListList();
                sb.append(",");
                sb.append(m.getDisplayNameIgnorRemark());
                for(Akeychat.MucReviewItem i : mucReviewItemListList) {
                    sb.append(",")
                            .append(i.getCurrentScore());
                }
                sb.append(",")
                .append(r.getFeedback());
                sb.append("\r\n");
            }
        }

        if(sb == null){
            showToast(R.string.nothing_feedback);
            return;
        }

        String name = handleFileName(info.getSubject());
        if(name.length() > 64){
            name = name.substring(0,64);
        }
        String fileName = String.format(
                StringUtils2.getStrByResId(R.string.review_index_x_sub)
                ,name);

        int index = 1;
        String wholePath = FileUtils.getFilePathByWith(group.getName());
        File targetFile = new File(wholePath + fileName);
        while (targetFile.exists()){
            String subName = name + "-"+index;
            fileName = String.format(StringUtils2.getStrByResId(R.string.review_index_x_sub), subName);
            index ++;
            targetFile = new File(wholePath + fileName);
        }
        String content = sb.toString();
        try {
            // Creates the file, writes the three-byte UTF-8 byte order mark, then the content as
            // UTF-8. Both streams are closed in finally; any failure shows a failure toast and
            // returns before a message is built.
            FileUtils.createNewFile(targetFile);
            FileOutputStream fos = new FileOutputStream(targetFile);
            OutputStreamWriter osw = null;
            try {
                // UTF-8 BOM，便于表格软件识别编码
                fos.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
                osw = new OutputStreamWriter(fos, "utf-8");
                osw.write(content);
                osw.flush();
            } finally {
                if (osw != null) osw.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.w(TAG, "export csv file exception");
            showToast(R.string.failed);
            return;
        }
        // The message is built from the target path only after writing succeeded.
        ChatMessage msg = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(targetFile.getAbsolutePath(),
                null, null, "never_burn", "", null);
        prepareTransmitMsg(msg, baseActivity.getActivity());
    }

    /**
     * 传输评审反馈
     * @param group         所在群
     * @param info          评审信息
     * @param activity      当前界面的基本 activity
     */
    public static void transmitReviewFeedback(final Group group, final Akeychat.MucReviewInfo info, final Activity activity){
        // Same flow as transmitVoteFeedback over the scoring results: only the originator exports,
        // entries are the member's display name and non-empty feedback, the file gets a free name,
        // and the chat picker opens for it.
        if(info == null){
            AppLogger.w(TAG, "info is empty");
            return;
        }
        if(group == null){
            AppLogger.w(TAG, "your group is null pls check it");
            return;
        }
        if(!AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            AppLogger.w(TAG, "is not launcher");
            return;
        }
        Akeychat.MucReviewResult result = info.getResult();
        if(result == null){
            AppLogger.w(TAG, "empty result");
            showToast(R.string.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userVoteResultListList = result.getUserReviewResultListList();
        if(userVoteResultListList == null || userVoteResultListList.size() == 0){
            AppLogger.w(TAG, "empty vote list");
            showToast(R.string.nothing_feedback);
            return;
        }

        StringBuilder sb = null;
        for(Akeychat.UserMucReviewResult r : userVoteResultListList){
            if(!r.hasFeedback()) {
                continue;
            }
            String feedback = r.getFeedback();
            if(TextUtils.isEmpty(feedback)){
                continue;
            }
            if(sb == null){
                sb = new StringBuilder();
            }
            GroupUser m = group.getMemberByName(r.getReviewer());
            if(m != null){
                sb.append(m.getDisplayNameIgnorRemark());
                sb.append(" : ");
                sb.append(feedback);
                sb.append("\r\n\r\n");
            }
        }

        if(sb == null){
            showToast(R.string.nothing_feedback);
            return;
        }

        String name = handleFileName(info.getSubject());
        if(name.length() > 64){
            name = name.substring(0,64);
        }
        String fileName = String.format(
                StringUtils2.getStrByResId(R.string.feedback_x_sub)
                ,name);

        int index = 1;
        String wholePath = FileUtils.getFilePathByWith(group.getName());
        File targetFile = new File(wholePath + fileName);
        while (targetFile.exists()){
            String subName = name + "-"+index;
            fileName = String.format(StringUtils2.getStrByResId(R.string.feedback_x_sub), subName);
            index ++;
            targetFile = new File(wholePath + fileName);
        }
        String content = sb.toString();
        try {
            content = new String(content.getBytes(), "utf-8");
            FileUtils.write(targetFile, content, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ChatMessage msg = app.im.sdk.manager.MessageManager.getInstance().generateOneFileMessage(targetFile.getAbsolutePath(),
                null, null, "never_burn", "", null);
        prepareTransmitMsg(msg, activity);
    }

    /**
     * 处理一下文件的名字
     * @param fileName  原始文件名
     * @return 处理后适合保存的文件名
     */
    public static String handleFileName(final String fileName){
        // Slashes become '_' and backslashes '-'; null or empty input comes back unchanged.
        // Example: a/b\c gives a_b-c.
        if(TextUtils.isEmpty(fileName)){
            return fileName;
        }
        String result = fileName.replace("/","_");
        result = result.replace("\\","-");
        return result;
    }

    /**
     * 当前网络是否是 WiFi
     * @return  true,表示当前是 WiFi,false表示不是 WiFi
     */
    public static boolean isWifiNetwork(){
        // Only the active network counts; false when there is none.
        ConnectivityManager cm = (ConnectivityManager) AppContext
                .get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info == null){
            AppLogger.w(TAG, "network info is null");
            return false;
        }
        return android.net.ConnectivityManager.TYPE_WIFI == info.getType();
    }

    /**
     * 判定当前是否是助手 jid，其中区分大小写
     * @param jid 判定jid
     * @return true,是,false 不是
     */
    public static boolean isAKeyAssistant(String jid){
        // A plain, case-sensitive substring test: any JID containing customerservice anywhere
        // matches; null and empty give false.
        if(TextUtils.isEmpty(jid)){
            return false;
        }
        return jid.contains("customerservice");
    }

    /**
     * 我们推荐将所有要传输的文件放至cache目录下，所以在我们发送之前
     * 做这一步操作：外部 SD 卡上的文件先拷贝到 cache 目录，其他路径原样返回
     * @param filePath  原始图片路劲
     * @return 真实发送路径
     */
    public static String prepareImageFileBeforeSend(String filePath){
        // A path under the external SD root is copied into the global cache under its own file
        // name and the cache path is returned, even when the copy throws, since the IOException is
        // only logged. When no external root is reported the empty string is used, and every path
        // starts with it, so every file goes this way. A file already at the target path is not
        // copied onto itself.
        String externalSD = FileUtils.getExternalSDCardRootDirectory();
        if(externalSD == null){
            externalSD = "";
        }
        if(filePath.startsWith(externalSD)){
            File f = new File(filePath);
            String targetPath = FileUtils.getGlobalCachePath() + f.getName();
            if(!filePath.equals(targetPath)){
                try {
                    FileUtils.copyFile(f, targetPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            filePath = targetPath;
        }
        return filePath;
    }

    /**
     * 检测后台权限
     * @param activity 当前界面的基本 activity
     */
    public static void checkBatteryOptimizations(final Activity activity){
        // From API 23: an app already exempt is sent to the system list of battery optimization
        // settings; otherwise the system dialog asking to exempt this package appears. Earlier
        // releases do nothing.
        if (Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M){
            Intent intent = new Intent();
            String packageName = appContext.getPackageName();
            if(isIgnoringBatteryOptimizations()){
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }else{
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            activity.startActivity(intent);
        }
    }

    /**
     * 当前应用是否已忽略电池优化（Doze 模式）
     * @return true 已忽略，false 未忽略或系统版本低于 23
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        if (Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M){
            Context context = AppContext.get();
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return isIgnoring;
    }

    // Only logs the difference with its source label; nothing is compared.
    public static void checkTimeDiff(long diff,String from){
        AppLogger.i(TAG,"check time diff,"+from+":"+diff);
    }

    /**
     * 启动视频播放界面
     * @param context 当前界面的基本 activity
     * @param msg     消息实体
     */
    public static void startVideoPreviewActivity(final Activity context, final ChatMessage msg){
        // The preview screen gets only the unique id; the message itself is placed in
        // MessageManager's temporary store first so the screen can look it up by that id.
        Intent intent = new Intent();
        app.im.sdk.manager.MessageManager.addOneMsgIntoTmp(msg);
        intent.putExtra("message.im.key", msg.getUniqueId());
        intent.setClass(appContext, VideoPreviewActivity.class);
        context.startActivity(intent);
    }

    /**
     * 显示 unstable 功能时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showUnstableTimesUpLimitDialog(final Activity context){
        // The four limit dialogs differ only in the code given to setmLimitCode; VipLimitDialog
        // decides what each code shows.
        final VipLimitDialog dialog = new VipLimitDialog(context, R.layout.vip_limit_dialog_layout);
        dialog.setmLimitCode(6);
        dialog.show();
    }

    /**
     * 显示SIP拨打时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showSipTimesUpLimitDialog(final Activity context){
        final VipLimitDialog dialog = new VipLimitDialog(context, R.layout.vip_limit_dialog_layout);
        dialog.setmLimitCode(4);
        dialog.show();
    }

    /**
     * 显示禁截屏时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showNoShotTimesUpLimitDialog(final Activity context){
        final VipLimitDialog dialog = new VipLimitDialog(context, R.layout.vip_limit_dialog_layout);
        dialog.setmLimitCode(3);
        dialog.show();
    }

    /**
     * 显示远程销毁时长超过每日限制弹窗
     * @param context 当前界面的基本 activity
     */
    public static void showRemoteDestroyTimesUpLimitDialog(final Activity context){
        final VipLimitDialog dialog = new VipLimitDialog(context, R.layout.vip_limit_dialog_layout);
        dialog.setmLimitCode(5);
        dialog.show();
    }

    // Needs a non-empty purpose and an activity. Without license info a toast event is posted and
    // the purchase screen does not open.
    public static void startBuyVipActivity(Activity activity, String purpose){
        if (!TextUtils.isEmpty(purpose) && activity != null){
            if (VipModelManager.getInstance().getmLicenseInfo()==null){
                ToastEvent toastEvent= new ToastEvent(StringUtils2.getStrByResId(R.string.illegal_license));
                EventBusUtils.sendEvent(toastEvent);
                return;
            }
            Intent buyVipIntent = new Intent(activity,BuyVipActivity.class);
            buyVipIntent.putExtra("purpose",purpose);
            activity.startActivity(buyVipIntent);
        }else{
            AppLogger.info(TAG,"illegal params do not start buy activity");
        }


    }

    // Asks the system crop action for a 1:1, 250 by 250 JPEG written to output instead of returned
    // in the result, with read and write grants on the source uri; the result comes back with
    // request code 5. A device with no crop handler throws, and that becomes a toast event.
    public static void crop(Uri uri, Uri output, Activity activity) {
//         裁剪图片意图
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            AppLogger.info(TAG,"check package name:"+ activity.getPackageName());
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
// 设置裁剪的宽高的比例
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
// 设置裁剪图片的宽高
            intent.putExtra("outputX", 250);
            intent.putExtra("outputY", 250);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            activity.startActivityForResult(intent, 5);
        }catch (Exception e){
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.can_t_use_crop));
            e.printStackTrace();
        }
    }

    public static void showDialogChooseImage(final IBaseActivity iBaseActivity){
        showDialogChooseImage(iBaseActivity,null);
    }

    // Shows a two-button dialog: the first takes a photo once the camera permission is granted,
    // the second opens the gallery once the storage permission is. The dialog closes only on a
    // grant; a refusal shows a toast and leaves it open. Each click is posted to the activity's
    // main handler before the permission request.
    public static void showDialogChooseImage(final IBaseActivity iBaseActivity,
                                             DialogInterface.OnCancelListener onCancelListener){
        if (iBaseActivity==null){
            AppLogger.warn(TAG,"null i base");
            return;
        }

        View dialogContent = LayoutInflater.from(appContext)
                .inflate(R.layout.shoot_pic_or_select_dialog_layout,null);

        AKAlertDialog shotOrGalleryDialog = new AKAlertDialog(iBaseActivity.getActivity());

        if (onCancelListener!=null){
            shotOrGalleryDialog.setOnCancelListener(onCancelListener);
        }

        shotOrGalleryDialog.setView(dialogContent).setViewWidth(236).
                setCanceledOnTouchOutside(true).show();

        Button shotBtn = dialogContent.findViewById(R.id.btn_1);
        shotBtn.setOnClickListener(view->
                iBaseActivity.getMainHandler().post(()->{

                    iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA)
                            .subscribe(aBoolean -> {
                                if (aBoolean){
                                    shotOrGalleryDialog.dismiss();
                                    // The temporary photo name depends on the screen: sign-up and
                                    // the web view have their own names, every other screen uses
                                    // the current user's avatar temp name.
                                    String shotTempFileName;
                                    if (iBaseActivity.getActivity() instanceof SignUpActivity){
                                        shotTempFileName= FileUtils.getShotAvatarImageNameBeforeSignUp();
                                    }else if (iBaseActivity.getActivity() instanceof WebViewActivity){
                                        shotTempFileName=FileUtils.generateShotImageNameInWebView();
                                    }
                                    else{
                                        shotTempFileName=FileUtils.getShotAvatarTempImageName(AppConfigManager.getInstance()
                                                .getUsername());
                                    }

                                    AppLogger.debug(TAG,"file name :"+shotTempFileName);
                                    File handleFile = new File(shotTempFileName);
                                    // captureImage requests the camera permission once more before
                                    // it starts the camera.
                                    captureImage(iBaseActivity.getActivity(),handleFile,iBaseActivity);
                                }else{
                                    handleCameraDenied(iBaseActivity);
                                }
                            });
                }));

        Button galleryBtn = dialogContent.findViewById(R.id.btn_2);
        galleryBtn.setOnClickListener(view->
                iBaseActivity.getMainHandler().post(()->
                        iBaseActivity.getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE).
                        subscribe(aBoolean -> {
                            if (aBoolean){
                                shotOrGalleryDialog.dismiss();
                                pickImage(iBaseActivity.getActivity());
                            }else{
                                handleStorageDenied(iBaseActivity);
                            }
                        })));
    }
    /***
     * 启动相机获取图片
     * @param activity 用启动相机activity
     * @param file 拍摄照片后的目标文件
     */
    @SuppressLint("CheckResult")
    public static void captureImage(Activity activity, File file,
                                    IBaseActivity iBaseActivity) {
        // Starts the camera with its output pointed at file through getImageCaptureIntent, so the
        // photo lands there and the result arrives with request code 4. A null activity or file
        // does nothing, and a refused permission shows the camera toast.
        if (activity == null || file == null) {
            AppLogger.warn(TAG, "illegal params:" + activity + ",f：" + file);
            return;
        }
        iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA).
                subscribe(aBoolean -> {
                    if (aBoolean){
                        Intent intent = getImageCaptureIntent(activity, file);
                        activity.startActivityForResult(intent,4);
                    }else{
                        handleCameraDenied(iBaseActivity);
                    }
                });

    }
    public static void handleCameraDenied(IBaseActivity iBaseActivity){
        iBaseActivity.showToast(R.string.permission_deny_camera);
    }

    public static void handleStorageDenied(IBaseActivity iBaseActivity){
        iBaseActivity.showToast(R.string.permission_deny_read_storage);
    }

    public static void handleMediaRecordDenied(IBaseActivity iBaseActivity){
        iBaseActivity.showToast(R.string.permission_denied_in_media_record2);
    }
    /**
     * 将f转为符合当前安卓sdk版本的uri
     * @param context 上下文环境
     * @param f 原始f
     * @return FileProvider生成的Uri
     */
    public static Uri getUriByFileProvider(Context context, File f){
        if (f==null){
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", f);
        } else {
            return Uri.fromFile(f);
        }
    }
    /***
     * 获得相机拍摄intent 经过fileprovider进行文件地址转化
     * @param context 上下文环境
     * @param f 需要存储的文件
     * @return 启动intent
     */
    public static Intent getImageCaptureIntent(Context context, File f) {
        // The camera app writes the full-size photo to EXTRA_OUTPUT instead of returning a small
        // bitmap in the result.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = getUriByFileProvider(context,f);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        AppLogger.info(TAG,"check uri :"+fileUri);
        return captureIntent;
    }

    /***
     * 启动选择照片activity
     * @param activity 启动用的activity
     */
    public static void pickImage(Activity activity){
        // Any app able to pick images may answer; the result comes back with request code 3.
        if (activity == null) {
            AppLogger.warn(TAG, "activity is null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 3);
    }


    /***
     * 启动编辑机构界面
     * @param nextActivityClassName 从调用处传来的next参数
     * @param parentActivity 启动用的父 activity
     */
    public static void startOrgEditActivity(String nextActivityClassName,Activity parentActivity){
        // purpose carries the caller's next screen name through to OrganizationEditActivity.
        if (parentActivity==null){
            AppLogger.warn(TAG,"parent activity is null return");
            return;
        }
        Intent authCodeGenIntent = new Intent(parentActivity, OrganizationEditActivity.class);
        authCodeGenIntent.putExtra("purpose", nextActivityClassName);
        parentActivity.startActivity(authCodeGenIntent);
    }

    /*****
     * 启动指定编辑index的编辑界面
     * @param index 指定编辑项index
     * @param parentActivity 启动用的父activity
     */
    public static void startLabelEditActivity(IBaseActivity parentActivity,int index){
        if (parentActivity==null){
            AppLogger.warn(TAG,"parent activity is null return");
            return;
        }
        Intent intent = new Intent(parentActivity.getContext(), LabelEditActivity.class);
        intent.putExtra("index",index);
        // Goes through startForResult, so no result comes back to the parent.
        startForResult(parentActivity.getActivity(), intent);
    }


    /****
     * 启动标签列表界面
     * @param parentActivity 启动界面用的parentactivity
     */
    public static void startLabelActivity(IBaseActivity parentActivity){
        if (parentActivity==null){
            AppLogger.warn(TAG,"parent activity is null return");
            return;
        }
        Intent intent = new Intent(parentActivity.getContext(), LabelActivity.class);
        startForResult(parentActivity.getActivity(), intent);
    }


    // Maps the binding id to a key icon by substring, tested in this order: akey.bt, akey.tf,
    // akey.sw, then akey.usb or any '@'. The first match wins, and secure mode chooses the normal
    // icon over the gray one. A null user, a null binding id or no match gives 0. Example: an id
    // containing akey.tf in secure mode gives tkey_normal.
    public static int getUserAKeyImage(User user){
        if (user == null){
            AppLogger.warn(TAG,"user is null");
            return 0;
        }
        boolean isSecret = AKeyManager.isSecurity();
        int bkeyImgId;
        if (user.getBindingID()!=null && user.getBindingID().contains("akey.bt")){
            if (isSecret){
                bkeyImgId = R.drawable.bkey_normal;
            }else {
                bkeyImgId = R.drawable.bkey_gray;
            }
        }else if (user.getBindingID()!=null &&user.getBindingID().contains("akey.tf")){
            if (isSecret){
                bkeyImgId = R.drawable.tkey_normal;
            }else {
                bkeyImgId = R.drawable.tkey_gray;
            }
        }else if(user.getBindingID()!=null &&user.getBindingID().contains("akey.sw")) {
            if (isSecret){
                bkeyImgId = R.drawable.ic_solid_s_shield;
            }else {
                bkeyImgId = R.drawable.skey_gray;
            }
        }else if(user.getBindingID()!=null &&(user.getBindingID().contains("akey.usb") ||
                user.getBindingID().contains("@"))) {
            if (isSecret){
                bkeyImgId = R.drawable.ukey_normal;
            }else {
                bkeyImgId = R.drawable.ukey_gray;
            }
        } else {
            bkeyImgId =0;
        }
        return bkeyImgId;
    }

    // Builds a one-off Retrofit client for baseUrl with the stored access token,
    // RetryInterceptor(3) and 5-second connect, read and write timeouts; the scalars converter
    // hands back the body as a raw String. An empty baseUrl returns null rather than an
    // Observable, so callers must check before subscribing. Nothing is requested until the
    // returned Observable is subscribed.
    public static Observable<String> discoverServerFromRemote(String baseUrl, String url) {
        if (TextUtils.isEmpty(baseUrl)) {
            AppLogger.warn(TAG, "base url is empty");
            return null;
        }
        AppLogger.info(TAG, "will discover server from:" + baseUrl + "" + url);
        OkHttpClient.Builder okHttpClientBuilder = HttpsUtils.getOkHttpClientBuilder
                (baseUrl, AppConfigManager.getInstance().getAccessToken(), false);
        okHttpClientBuilder.addInterceptor(new RetryInterceptor(3)).
                connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(5000, TimeUnit.MILLISECONDS).
                writeTimeout(5000, TimeUnit.MILLISECONDS);
        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder().
                baseUrl(baseUrl).client(okHttpClient).addCallAdapterFactory
                (RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create()).build();
        ServerDiscoveryApi msgDiscoveryApi = retrofit.create(ServerDiscoveryApi.class);
        return msgDiscoveryApi.discoverServer(url);
    }

    // Reads get_asim_server.json from the directory named by Constants.CURRENT_USER_NAME and trims
    // surrounding whitespace.
    public static String discoverServerFromLocal() {
        String assetsLocation = FileUtils.readFile(new File(Constants.CURRENT_USER_NAME
                + "/get_asim_server.json"));
        return assetsLocation.trim();
    }

    // An audio call goes straight to a conference whose only listed target is the group; otherwise
    // the user picker opens with is_video set from isVideoCall so participants can be chosen.
    public static void prepareAVCall(Activity callerActivity,String aimGroup,boolean isVideoCall,boolean isAudioCall){
        if (isAudioCall){
            ArrayList<String> users = new ArrayList<>();
            users.add(aimGroup);
            VoIpManager.getInstance().launchAVConference(users,null,isVideoCall,isAudioCall);
        }else {
            selectUserForAVCall(callerActivity, aimGroup,isVideoCall);
        }
    }


    /****
     * @param callerActivity 启动activity用的activity
     * @param aim_group 目标的关联group
     * @param isVideoCall 是否是视频电话连线
     */
    public static void selectUserForAVCall(Activity callerActivity,
                                           String aim_group,boolean isVideoCall){
        Intent userListIntent = new Intent(callerActivity, UserListActivity.class);
        userListIntent.putExtra("purpose", "voip_call");
        userListIntent.putExtra("aim_group",aim_group);
        userListIntent.putExtra("is_video",isVideoCall);
        callerActivity.startActivity(userListIntent);
    }





    // -1 marks a missing vote id and opens nothing. groupUser must not be null; only its name is
    // passed on.
    public static void startVoterActivity(Activity activity, long voteID, GroupUser groupUser, String groupName) {
        if (-1L == voteID) {
            return;
        }
        Intent i = new Intent(activity, VoterActivity.class);
        i.putExtra("aim_user", groupUser.getName());
        i.putExtra("aim_group", groupName);
        i.putExtra("vote_id", voteID);
        activity.startActivity(i);
    }


    // Maps the status code to offline, server internal error or timeout, and any other code to
    // unknown error; the text goes out as a toast event instead of a direct toast.
    public static void handleIQException(IQException e) {
        ToastEvent toastEvent;
        if (e.status_code == IQException.OFFLINE) {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    R.string.offline_pls_try_later));
        } else if (e.status_code == IQException.SERVER_INTERNAL_ERR) {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    R.string.server_internal_error));// 服务器内部错误，请稍后重试
        } else if (e.status_code == IQException.TIMEOUT) {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    R.string.op_timeout));// 请求超时

        } else {
            toastEvent = ToastEvent.newToastEvent(StringUtils2.getStrByResId(
                    R.string.unknow_error));// 未知错误
        }
        EventBusUtils.sendEvent(toastEvent);
    }

    // API 23 added the theme-aware getColor(int, Theme), here called with a null theme; older
    // releases use the single-argument form.
    public static void setTextColor(TextView tv, int colorId) {
        if (tv == null){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            tv.setTextColor(tv.getResources().getColor(colorId, null));
        }else{

            tv.setTextColor(tv.getResources().getColor(colorId));
        }
    }

    @SuppressLint("CheckResult")
    public static void handleFileSendAction(IBaseActivity baseActivity, String jid) {
        // Decides whether the file picker may open on the current screen. In a single chat with
        // the assistant account a toast naming that account stops it. Chat, group chat and
        // broadcast screens refuse files while burn_after_read or antiShot is set. Otherwise those
        // screens, and any AChatActivity, open the picker once storage permission is granted;
        // other screens do nothing.
        Activity activity = baseActivity.getActivity();
        if (activity instanceof ChatActivity || activity instanceof GroupChatActivity) {

            if (activity instanceof ChatActivity && isAKeyAssistant(jid)) {
                User tmp  = UserManager.getInstance().getUserInfoByName(jid);
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(
                        String.format(baseActivity.getString(R.string.un_customer_service_sendfile),
                                tmp.getDisplayName())));
                return;
            }
            String destroy = ((BaseChatActivity) activity).getDestroy();
            if ("burn_after_read".equals(destroy) || "antiShot".equals(destroy)) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(baseActivity.getString(R.string.files_not_suport_burn)));
            } else {

                baseActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                    if(granted){
                        startFilePickActivity(baseActivity.getActivity());
                    }else{
                        handleStorageDenied(baseActivity);
                    }
                });
            }
        } else if (activity instanceof AChatActivity) {

            baseActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                if(granted){
                    startFilePickActivity(baseActivity.getActivity());
                }else{
                    handleStorageDenied(baseActivity);
                }
            });

        } else if (activity instanceof NewBroadcastActivity) {
            NewBroadcastActivity newBroadActivity = (NewBroadcastActivity) activity;
            String destroy = newBroadActivity.getDestroy();
            if (!"burn_after_read".equals(destroy) && !"antiShot".equals(destroy)) {

                baseActivity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
                    if(granted){
                        startFilePickActivity(baseActivity.getActivity());
                    }else{
                        handleStorageDenied(baseActivity);
                    }
                });


            } else {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(baseActivity.getString(R.string.files_not_suport_burn)));
            }
        }
    }
    
    // Accepts any openable content; the result comes back with request code 13, and a failure to
    // start is only logged.
    public static void startFilePickActivity(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, 13);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handles VIEW intents from a browser link. A tophonenumber query parameter becomes a user
    // name with a leading u and is auto-added. A separate ak-data parameter is decoded from hex,
    // then Base64, then JSON, and its action chooses auto-join of a group, auto-add of a friend or
    // a web share. Without ak-data an http or https link opens in the web view. needStartLock
    // makes each path call maybeStartLock after its navigation.
    public static void handleBrowserOpenEvent(Intent intent, boolean needStartLock, Activity activity) {

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                // This parameter and the ak-data handling below are independent, so one link can
                // trigger both.
                String name = data.getQueryParameter("tophonenumber");
                AppLogger.info(TAG, "we get user name from browser:" + name);
                if (!TextUtils.isEmpty(name)) {
                    name = "u" + name;
                    AppLogger.info(TAG, "after date handling name is:" + name);
                    autoAddFriend(name, needStartLock);
                }


                String scheme = data.getScheme();
                String akData = data.getQueryParameter("ak-data");
                if (!TextUtils.isEmpty(akData)) {
                    String temp = StringUtils.hexToString(akData);
                    String handled = null;
                    byte[] input = null;
                    // A decode or parse failure is only logged; with no JSON object the warning
                    // branch at the end runs.
                    try {
                        input = temp.getBytes("utf-8");
                        handled = new String(Base64Codec.decode(input));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSONObject.parseObject(handled);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jsonObject != null) {


                        String akAction = jsonObject.getString("action");
                        if (TextUtils.isEmpty(akAction)) {
                            AppLogger.warn(TAG, "action is null return");
                            return;
                        }
                        String dataFromAKey = jsonObject.getString("data");
                        AppLogger.info(TAG, "check ak-action:" + akAction + ",data:" + dataFromAKey);
                        if ("auto_join_mucroom".equals(akAction)) {
                            autoJoinGroup(dataFromAKey,needStartLock);



                        } else if ("auto_add_friend".equals(akAction)) {

                            // The auto-add action gets the same leading u as the tophonenumber
                            // parameter.
                            dataFromAKey = "u" + dataFromAKey;
                            AppLogger.info(TAG, "after auto-add-f handling name is:" + dataFromAKey);
                            autoAddFriend(dataFromAKey,needStartLock);
                        } else if ("ak-share".equals(akAction)) {

                            String appId = jsonObject.getString("ak_share_app_id");
                            if(TextUtils.isEmpty(appId)){
                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.illegal_app_id)));
                                return;
                            }
                            JSONObject shareData = jsonObject;
                            // The app id is confirmed with the server before anything is shared;
                            // only a return code of 0 lets the share continue.
                            MessageManager.getInstance().queryThirdAppInfo(appId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SafeObserver<ThirdAppInfo>() {

                                        // Guards against a second emission: once one answer has
                                        // been acted on, later ones are ignored. A non-zero return
                                        // code returns before the flag is set.
                                        boolean handled;
                                        @SuppressLint("CheckResult")
                                        @Override
                                        public void onNext(ThirdAppInfo appInfo) {
                                            AppLogger.info(AkeyChatUtils.TAG,"check app info:"+appInfo);
                                            if(handled){
                                                AppLogger.warn(AkeyChatUtils.TAG,"ignore this");
                                                return;
                                            }
                                            if (appInfo.getReturnCode() != 0) {
                                                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.illegal_app_id)));
                                                return;
                                            }

                                            // With explicit targets nothing is asked of the user:
                                            // on io, a target containing '_' is taken as a group
                                            // simple name and any other as a user name, each built
                                            // message is saved through MessageManager and
                                            // announced with a ChatMessageRef event, and one
                                            // completion toast follows. Without targets the share
                                            // goes to the chat picker.
                                            if (shareData.containsKey("ak_share_targets")) {
                                                Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                                                        .subscribe(aLong -> {
                                                            JSONArray targets = shareData.getJSONArray("ak_share_targets");
                                                            for (int i = 0; i < targets.size(); i++) {
                                                                String target = targets.getString(i);
                                                                ChatMessage temp;
                                                                if (target.contains("_")) {
                                                                    temp = generateAKShareMsgByJson(StringUtils2.
                                                                            getGroupNameBySimpleName(target), "group", shareData);
                                                                } else {
                                                                    temp = generateAKShareMsgByJson(StringUtils2.getJidByName(target), "single", shareData);
                                                                }
                                                                if (temp != null) {
                                                                    MessageManager.getInstance().saveIMMessage(temp);
                                                                    EventBusUtils.sendEvent(new ChatMessageRef(temp));
                                                                } else {
                                                                    AppLogger.warn(AkeyChatUtils.TAG, "get null msg:" + target);
                                                                }
                                                            }
                                                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId
                                                                    (R.string.send_complete)));

                                                        });

                                            } else {
                                                // The incoming intent is reused: its action and
                                                // ak-data are set so handleAKShareIntent forwards
                                                // the same payload.
                                                intent.setAction("com.view.asim.gov.ak_share_action");
                                                intent.putExtra("ak-data", akData);
                                                handleAKShareIntent(intent, activity);
                                            }
                                            handled = true;
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            e.printStackTrace();
                                        }

                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                        }
                    } else {
                        AppLogger.warn(TAG, "empty json pls check data:" + akData + ",base64-str:" + temp);
                    }
                } else {
                    // Reached only for links with no ak-data; schemes other than http and https
                    // are just logged.
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        String aimStartUrl = data.toString();
                        AppLogger.warn(TAG, "ak-data is empty we think this is open with browser:" + aimStartUrl);
                        startWebActivity(aimStartUrl, activity);
                        if (needStartLock) {
                            AKeyManager.getInstance().maybeStartLock();
                        }

                    }
                    AppLogger.warn(TAG, "ak-data is empty is do not continue");
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private static void autoJoinGroup(String dataFromAKey, boolean needStartLock) {
        // A group already joined opens at once in the first tracked activity. Otherwise
        // requestAutoJoinMUC is called, handleAutoJoinMuc installs autoJoinMucSubscriber to open
        // the chat later, and checkRequestJoinMUC runs last, after that observer exists.
        if (GroupManager.getInstance().isGroupExist(dataFromAKey)) {
            // A zero-delay timer on io followed by observeOn moves the navigation onto the main
            // thread whichever thread called.
            Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                List<Activity> activityList = AKApplication.getAkeyActivities();
                if (activityList != null && activityList.size() > 0) {
                    String simpleName = StringUtils2.getGroupNameBySimpleName(dataFromAKey);
                    startChatActivity(activityList.get(0), simpleName, null, "group", null);
                }
                if (needStartLock) {
                    AKeyManager.getInstance().maybeStartLock();
                }
            });
        }else {
            AppLogger.info(TAG, "check time-start:" + System.currentTimeMillis());
            GroupManager.getInstance().requestAutoJoinMUC(dataFromAKey);
            handleAutoJoinMuc(dataFromAKey,needStartLock);
            GroupManager.getInstance().checkRequestJoinMUC(dataFromAKey);
        }
    }

    @SuppressLint("CheckResult")
    private static void autoAddFriend(String name, boolean needStartLock) {
        // Counterpart of autoJoinGroup for users: a friend opens directly in a single chat;
        // otherwise requestAutoAddFriend is called, generateAutoAddFriendSub installs
        // stringObserver with no hint and no activity, and checkRequestAddFriend runs after it.
        if (UserManager.getInstance().isMyFriend(name)) {
            Observable.timer(0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                List<Activity> activityList = AKApplication.getAkeyActivities();
                if (activityList != null && activityList.size() > 0) {
                    startChatActivity(activityList.get(0), name, null, "single", null);
                }
                if (needStartLock) {
                    AKeyManager.getInstance().maybeStartLock();
                }
            });

        } else {
            AppLogger.info(TAG, "check time-start:" + System.currentTimeMillis());
            UserManager.getInstance().requestAutoAddFriend(name);
            generateAutoAddFriendSub(name,needStartLock,false,null);
            UserManager.getInstance().checkRequestAddFriend();
        }
    }

    // Replaces stringObserver. On subscribe a progress dialog appears when baseActivity is given
    // and the call is on the main thread. On a result the dialog closes and baseActivity finishes
    // if it is an Activity; if userName is now a contact, the pending request is cleared and the
    // chat opens in the first tracked activity, and startLock calls maybeStartLock. Errors close
    // the dialog and, only with showHint, show the mapped IQException text or the error message.
    public static void generateAutoAddFriendSub(final String userName, final boolean startLock, final boolean showHint, final IBaseActivity baseActivity) {
        stringObserver = new SafeObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                if (baseActivity != null) {
                    // Dialogs may only be shown from the main thread, so a subscription made on
                    // another thread skips the dialog.
                    if(Thread.currentThread()== Looper.getMainLooper().getThread()){
                        baseActivity.showPGDialog(null,StringUtils2.getStrByResId(R.string.please_wait),true);
                    }
                }
            }

            @Override
            public void onComplete() {
                if (baseActivity != null) {
                    baseActivity.dismissPGDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.w(TAG,"check time-on-error:"+System.currentTimeMillis());
                if (baseActivity != null) {
                    baseActivity.dismissPGDialog();
                }
                if(!showHint){
                    AppLogger.w(TAG,"auto add user failed and do not need hint it");
                    return;
                }
                if (e instanceof IQException) {
                    IQException exception = (IQException) e;
                    AkeyChatUtils.handleIQException(exception);
                } else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(e.getMessage()));
                }
            }

            @Override
            public void onNext(String s) {
                AppLogger.i(TAG,"check time-on next:"+System.currentTimeMillis());
                if (baseActivity != null) {
                    baseActivity.dismissPGDialog();
                    if (baseActivity instanceof Activity) {
                        ((Activity) baseActivity).finish();
                    }
                }
                if (UserManager.getInstance().
                        contactersContainsKey(userName)) {

                    final List<Activity> akeyActivities = AKApplication.getAkeyActivities();

                    if (akeyActivities != null && akeyActivities.size() > 0) {
                        UserManager.getInstance().clearAutoAddFriendRequest();
                        startChatActivity(akeyActivities.get(0), userName, null, "single", null);
                    }
                    if (startLock) {
                        AKeyManager.getInstance().maybeStartLock();
                    }
                } else {
                    AppLogger.w(TAG, "user still not my friend:" + userName);
                }
            }
        };
    }

    // Installed by handleAutoJoinMuc; null until the first auto-join of a group not yet joined.
    public static SafeObserver<String> autoJoinMucSubscriber = null;

    // On a result the group chat opens only when simpleName is now in the group list and an
    // activity is tracked, and the pending join request is cleared just before; startLock then
    // calls maybeStartLock. Errors are only logged.
    private static void handleAutoJoinMuc(final String simpleName, final boolean startLock){

        autoJoinMucSubscriber = new SafeObserver<String>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.w(TAG,"check time-on error:"+System.currentTimeMillis());
            }

            @Override
            public void onNext(String s) {
                AppLogger.i(TAG, "auto join muc complete");
                if (GroupManager.getInstance().isGroupExist(simpleName)) {
                    final List<Activity> akeyActivities = AKApplication.getAkeyActivities();
                    if (akeyActivities != null && akeyActivities.size() > 0) {
                        GroupManager.getInstance().clearAutoJoinMUCRequest();
                        String groupNameBySimpleName = StringUtils2.getGroupNameBySimpleName(simpleName);
                        AkeyChatUtils.startChatActivity(akeyActivities.get(0),groupNameBySimpleName,null,"group",null);
                    } else {
                        AppLogger.w(TAG,"activity size error:"+(akeyActivities!=null? akeyActivities.size():0));
                    }
                    if (startLock) {
                        AKeyManager.getInstance().maybeStartLock();
                    }
                }else{
                    AppLogger.w(TAG,"do not exist in my group list:"+simpleName);
                }
            }

            @Override
            public void onComplete() {
                //doNothing
            }
        };
    }

    // Passing 0 for both transitions turns off the enter and exit animations.
    public static void startActivityWithoutAnimation(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            AppLogger.w(TAG, "illegal params:" + activity + "," + intent);
            return;
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    // image_type is http or file and tells ImageActivity how to read image_uri; the two public
    // wrappers below supply the value.
    private static void startImageActivity(Activity activity, String uri, String type) {
        Intent intent = new Intent(activity, ImageActivity.class);
        intent.putExtra("image_uri", uri);
        intent.putExtra("image_type", type);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startImageActivityOpenHttp(Activity activity, String uri) {
        startImageActivity(activity, uri, "http");
    }

    public static void startImageActivityOpenFile(Activity activity, String uri) {
        startImageActivity(activity, uri, "file");
    }

    public static void startVoIPInviteActivity(Activity activity, String group_id){
        Intent voip_list_intent = new Intent(activity, UserListActivity.class);
        voip_list_intent.putExtra("purpose", "voip_invite");
        voip_list_intent.putExtra("aim_group", group_id);
        activity.startActivity(voip_list_intent);
    }

    // Parses scanned text into JSON and turns a parse failure into the localized wrong-QR-type
    // error. A version 2 code carries its payload in bi, which is hex-decoded, Base64-decoded and
    // parsed again; any other version keeps the outer object, and a version that cannot be read
    // counts as 1. The object then goes to handleQRCodeData.
    public static Observable<Object> flatRecognisedQRCodeData(String qrInfo) {
        return Observable.just(qrInfo)
                .map(s -> {
                    JSONObject qrCodeInfo;
                    try {
                        qrCodeInfo = JSONObject.parseObject(s);
                    } catch (JSONException e) {
                        throw new RuntimeException(StringUtils2.getStrByResId(R.string.error_qr_code_type));
                    }
                    return qrCodeInfo;
                })
                .flatMap(o -> {
                    int verIdent;
                    try{
                        verIdent = o.getIntValue("ver");
                    } catch (Exception e) {
                        e.printStackTrace();
                        verIdent = 1;
                    }
                    if (verIdent == 2){
                        String hexStr = o.getString("bi");
                        hexStr = StringUtils.hexToString(hexStr);
                        String base64Str = null;
                        try {
                            base64Str = new String(Base64Codec.decode(hexStr.getBytes("utf-8")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        AppLogger.i(TAG, "get qrcode all info:"+ o.toString());
                        AppLogger.i(TAG, "get qrcode to-base64:"+hexStr);
                        AppLogger.i(TAG, "get qrcode to-str:"+ base64Str);
                        o = JSONObject.parseObject(base64Str);
                    }
                    return handleQRCodeData(o);
                });
    }

    // Shows a progress dialog, reads the code from the image file on io, resolves it and hands the
    // result to generateUGCHandleSubscriber on the main thread, which closes the dialog. clear is
    // false, so the calling screen stays open.
    public static void recogniseQRCode(final String file, final IBaseActivity baseActivity, final Activity activity) {
        baseActivity.showPGDialog(null, StringUtils2.getStrByResId(R.string.recognising_qr__code));
        QRCodeUtils.recognizeQRCode(file).flatMap(recognisedQRCodeData -> flatRecognisedQRCodeData(recognisedQRCodeData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(generateUGCHandleSubscriber(baseActivity, activity,false));
    }

    // Starts from text already read from a code; the rest of the chain is the same as for an image
    // file.
    public static void handleQRCode(final String qrInfo, final IBaseActivity baseActivity) {
        baseActivity.showPGDialog(null,StringUtils2.getStrByResId(R.string.recognising_qr__code));
        Observable.just(qrInfo)
                .flatMap(s -> flatRecognisedQRCodeData(s))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(generateUGCHandleSubscriber(baseActivity, baseActivity.getActivity(),false));
    }

    // Same chain as the file variant, reading the code from a bitmap.
    public static void recogniseQRCode(final Bitmap bitmap, final IBaseActivity baseActivity, final Activity activity) {
        baseActivity.showPGDialog(null, StringUtils2.getStrByResId(R.string.recognising_qr__code));
        QRCodeUtils.readQRCodeInfoFromBitmapByRX(bitmap).flatMap(recognisedQRCodeData -> flatRecognisedQRCodeData(recognisedQRCodeData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(generateUGCHandleSubscriber(baseActivity, activity,false));
    }

    // Opens the screen that fits the resolved object: user info, group info or preview, channel or
    // bot info, the web view for a JSON object with a name, or the enterprise chooser for a server
    // config. Any other object shows its toString as a toast; null is ignored. With clear set the
    // calling activity finishes first. Errors close the dialog, toast the message and, on
    // CaptureActivity, post CaptureErrorEvent.
    public static Observer<Object> generateUGCHandleSubscriber(final IBaseActivity baseActivity,final Activity activity,final boolean clear){
        return new SafeObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                baseActivity.dismissPGDialog();
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(e.getMessage()));
                if(activity instanceof CaptureActivity){
                    EventBusUtils.sendEvent(new CaptureErrorEvent());
                }
            }

            @Override
            public void onNext(Object o) {
                baseActivity.dismissPGDialog();
                if (o == null) {
                    AppLogger.w(TAG, "o is null ignore this result");
                    return;
                }
                if(clear){
                    activity.finish();
                }

                if(o instanceof User){
                    startUserInfoActivity(activity,((User) o).getJID());
                }else if(o instanceof Group){
                    String simpleName = ((Group) o).getSimpleName();
                    AkeyChatUtils.startGroupInfoOrGroupPreviewActivity(activity,simpleName);
                }else if(o instanceof ChannelInfo){
                    ChannelInfo info = (ChannelInfo) o;
                    startChannelInfoActivity(activity, info.name);
                }else if(o instanceof BotInfo){
                    BotInfo info = (BotInfo)o;
                    startBotInfoActivity(activity, info.name);
                }else if(o instanceof JSONObject){
                    JSONObject object = (JSONObject) o;
                    if(object.containsKey("name")){
                        AkeyChatUtils.startWebActivity(object.getString("name"),activity);
                    }
                }else if(o instanceof ServerConfig){
                    // An open enterprise chooser is told to close before a new one starts with the
                    // scanned server data.
                    EventBusUtils.sendEvent(new CloseEnterpriseChooseActivity());
                    Intent intent = new Intent(activity, ChooseEnterpriseActivity.class);
                    intent.putExtra("purpose", "scan_server");
                    intent.putExtra("ak-data",((ServerConfig) o).getSeverData());
                    AkeyChatUtils.startForResult(activity, intent);
                }else{
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(o.toString()));
                }
            }
        };
    }

    // A joined group opens GroupInfoActivity, a group held only in the temporary cache opens
    // GroupPreviewActivity, and any other name opens nothing.
    public static void startGroupInfoOrGroupPreviewActivity(Activity activity, String simpleName) {
        if(activity==null||TextUtils.isEmpty(simpleName)){
            AppLogger.w(TAG,"illegal params:"+simpleName);
            return;
        }
        Intent intent = new Intent();
        if (!GroupManager.getInstance().isGroupExist(simpleName)) {
            if (GroupManager.getInstance().isGroupInTempCache(simpleName)) {
                intent.setClass(activity,GroupPreviewActivity.class);
                intent.putExtra("aim_group",simpleName);
            } else {
                AppLogger.w(TAG, "group is does't exist:" + simpleName);
                return;
            }
        }else{
            intent.setClass(activity,GroupInfoActivity.class);
            intent.putExtra("aim_group",simpleName);
        }
        activity.startActivity(intent);
    }

    public static void startUserInfoActivity(Activity activity,String jid){
        if(activity==null||TextUtils.isEmpty(jid)){
            AppLogger.w(TAG,"illegal params:"+jid);
            return;
        }
        Intent intent = new Intent(activity, UserInfoActivity.class);
        intent.putExtra("aim_user",jid);
        // setClass repeats the component with the application context; the target is still
        // UserInfoActivity.
        intent.setClass(appContext,UserInfoActivity.class);
        activity.startActivity(intent);
    }

    // Turns a decoded code into an Observable by its type field. userinfo tries a local contact by
    // name, then a stranger from the server by name, then a server lookup by info, and keeps a
    // found stranger in memory. groupinfo tries a local group and then, with an effective
    // connection, the server. channelinfo and botinfo search the server for an exact name match.
    // url passes the object through and server starts discovery. Failures found here come back as
    // Observable errors with localized text.
    public static Observable<Object> handleQRCodeData(JSONObject object) {
        String type = null;
        String info = null;
        try {
            AppLogger.i(TAG,"scan qrcode result:"+object.toString());
            type = object.getString("type");
            info = object.getString("info");
        } catch (Exception e) {
            e.printStackTrace();
            // A null object, as after a version 2 payload that failed to decode, also lands here.
            return Observable.create(e1 -> {
                throw new RuntimeException(appContext.getString(R.string.error_qr_code_type));
            });
        }
        String jidOfAccounts;
        try {
            jidOfAccounts = object.getString("name");
        } catch (Exception e) {
            AppLogger.w(TAG,"no user name");
            return Observable.create(e1 -> {
                throw new RuntimeException(appContext.getString(R.string.error_qr_code_type));
            });
        }
        if ("userinfo".equals(type)) {
            User user = null;
            if (jidOfAccounts != null) {
                User contacter = UserManager.getInstance().getContacterByUserName(jidOfAccounts);
                if (contacter != null) {
                    return Observable.create(e -> {
                        e.onNext(contacter);
                        e.onComplete();
                    });

                }
                user = UserManager.getInstance().getOneStrangerFormServer(jidOfAccounts);
            }
            if (user == null) {
                if (info != null) {
                    User fromServer = UserManager.getInstance().queryUserFromServer(info);
                    user = fromServer;
                }
            }

            if (user == null) {
                return Observable.create(e -> {
                    throw new RuntimeException(StringUtils2.getStrByResId(R.string.not_find_user));
                });
            }
            String userJIDName = user.getName();
            if (!UserManager.getInstance().contactersContainsKey(userJIDName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            User finalUser = user;
            return Observable.create(e -> {
                e.onNext(finalUser);
                e.onComplete();
            });


        } else if ("groupinfo".equals(type)) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(jidOfAccounts);
            Group result = null;
            if (g != null) {
                return Observable.create(e -> {
                    e.onNext(g);
                    e.onComplete();
                });
            } else {
                // Without an effective connection, or when the server answer is neither a
                // SparseArray nor a String, no branch returns and the generic unreadable-code
                // error at the end is used.
                if (ConnectionManager.Companion.getInstance().isEffective()) {
                    Object groupBySpecifyServer = GroupManager.getInstance().
                            queryStrangeGroupFromServer(jidOfAccounts);
                    if(groupBySpecifyServer instanceof SparseArray){
                        // The server result is keyed by the hashCode of the name before '@'.
                        // Example: for team_1@host the key is the hashCode of team_1.
                        result = ((SparseArray<Group>)groupBySpecifyServer).get(jidOfAccounts.split("@")[0].hashCode());
                        if (result != null) {
                            final Group finalResult = result;
                            return Observable.create(e -> {
                                e.onNext(finalResult);
                                e.onComplete();
                            });
                        } else {
                            return Observable.create(e -> {
                                throw new RuntimeException(appContext.getString(R.string.not_find_group));
                            });
                        }

                    }else if(groupBySpecifyServer instanceof String){
                        // A String answer is a status: empty means not found, error means a
                        // network failure, and any other text is shown as it is.
                        return Observable.create(e -> {
                            if("empty".equals(groupBySpecifyServer)){
                                throw new RuntimeException(StringUtils2.getStrByResId(R.string.not_find_group));
                            }else if("error".equals(groupBySpecifyServer)){
                                throw new RuntimeException(StringUtils2.getStrByResId(R.string.net_err_op_failed));
                            }else{
                                throw new RuntimeException(groupBySpecifyServer.toString());
                            }
                        });
                    }
                }
            }
        } else if ("channelinfo".equals(type)){
            return ChannelManager.getSingleton().searchChannelFromServer(jidOfAccounts,
                    Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                    .map(infos -> {
                        for (ChannelInfo channelInfo : infos) {
                            if (jidOfAccounts.equals(channelInfo.name)){
                                return channelInfo;
                            }
                        }
                        return null;
                    });
        } else if ("botinfo".equals(type)) {
            return BotManager.getSingleton().searchBotFromServer(jidOfAccounts,
                    Akeychat.BotQueryRequestType.BotInnerIdType)
                    .map(infos -> {
                        for (BotInfo botInfo : infos) {
                            if (jidOfAccounts.equals(botInfo.name)){
                                return botInfo;
                            }
                        }
                        return null;
                    });
        } else if ("url".equals(type)) {
            return Observable.create(e -> {
                e.onNext(object);
                e.onComplete();
            });
        } else if ("server".equals(type)) {
            // The scanned name is the address to discover, with both flags false; the identity map
            // only widens the element type to Object.
            return AppConfigManager.getInstance().startDiscover(jidOfAccounts, false, false)
                    .map(serverConfig -> serverConfig);
        }
        return Observable.create(e -> {
            throw new RuntimeException(StringUtils2.getStrByResId(R.string.can_read_info_from_qr_code));
        });
    }

    // Resolves a shared contact card the way handleQRCodeData resolves a code, keyed by the card's
    // type (single, group, channel or bot) and name, after showing a searching dialog that the
    // subscriber is left to close. A single card whose user cannot be found throws
    // RuntimeException straight to the caller instead of returning a failing Observable.
    public static Observable<Object> recogniseCardInfo(IMMessage.CardInfo ci, IBaseActivity baseActivity) {
        AppLogger.i(TAG, "recognise card info:" + ci.toString());
        String type = ci.type;
        String jid = ci.jid;
        String username = ci.name;
        baseActivity.showPGDialog(null, StringUtils2.getStrByResId(R.string.searching), true);
        if ("single".equals(type)) {
            User user = null;
            if (username != null) {
                User contacter = UserManager.getInstance().getContacterByUserName(username);
                if (contacter != null) {
                    return Observable.create(e -> {
                        e.onNext(contacter);
                        e.onComplete();
                    });

                }
                user = UserManager.getInstance().getOneStrangerFormServer(username);
            }
            if (user == null) {
                if (jid != null) {
                    User fromServer = UserManager.getInstance().queryUserFromServer(jid);
                    user = fromServer;
                }
            }

            if (user == null) {
                throw new RuntimeException(StringUtils2.getStrByResId(R.string.not_find_user));
            }
            String userJIDName = user.getName();
            if (!UserManager.getInstance().contactersContainsKey(userJIDName)) {
                UserManager.getInstance().addOneStrangerIntoRam(user);
            }
            User finalUser = user;
            return Observable.create(e -> {
                e.onNext(finalUser);
                e.onComplete();
            });

        } else if ("group".equals(type)) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(username);
            Group result = null;
            if (g != null) {
                return Observable.create(e -> {
                    e.onNext(g);
                    e.onComplete();
                });
            } else {
                if (ConnectionManager.Companion.getInstance().isEffective()) {
                    Object groupBySpecifyServer = GroupManager.getInstance().
                            queryStrangeGroupFromServer(username);
                    if(groupBySpecifyServer instanceof SparseArray){
                        // A missing group is reported when the returned Observable runs, not while
                        // it is built.
                        result = ((SparseArray<Group>)groupBySpecifyServer).get(username.split("@")[0].hashCode());
                        Group finalResult = result;
                        return Observable.create(e -> {
                            if (finalResult == null) {
                                throw new RuntimeException(StringUtils2.getStrByResId(R.string.not_find_group));
                            }
                            e.onNext(finalResult);
                            e.onComplete();
                        });

                    }else if(groupBySpecifyServer instanceof String){
                        return Observable.create(e -> {
                            if("empty".equals(groupBySpecifyServer)){
                                throw new RuntimeException(StringUtils2.getStrByResId(R.string.not_find_group));
                            }else if("error".equals(groupBySpecifyServer)){
                                throw new RuntimeException(StringUtils2.getStrByResId(R.string.net_err_op_failed));
                            }else{
                                throw new RuntimeException(groupBySpecifyServer.toString());
                            }
                        });
                    }

                }
            }
        } else if ("channel".equals(type)) {
            return ChannelManager.getSingleton().searchChannelFromServer(username,
                    Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
                    .map(infos -> {
                        for (ChannelInfo channelInfo : infos) {
                            if (username.equals(channelInfo.name)){
                                return channelInfo;
                            }
                        }
                        return null;
                    });
        } else if ("bot".equals(type)) {
            return BotManager.getSingleton().searchBotFromServer(username,
                    Akeychat.BotQueryRequestType.BotInnerIdType)
                    .map(infos -> {
                        for (BotInfo botInfo : infos) {
                            if (username.equals(botInfo.name)){
                                return botInfo;
                            }
                        }
                        return null;
                    });
        }
        return Observable.create(e -> {
            throw new RuntimeException(StringUtils2.getStrByResId(R.string.can_read_info_from_card));
        });
    }

    // Resolves the uri to a path first; a uri FileUtils cannot resolve gives code 1 through the
    // empty-path check.
    public static int judgeFileSize(Uri uri) {
        String imagePath = FileUtils.getPath(AppContext.get(), uri);
        return judgeFileSize(imagePath);
    }

    // Code 0 shows nothing; the codes come from judgeFileSize.
    public static void handleJudgeFileSizeResult(IBaseActivity activity, int errCode) {
        if (errCode == 3) { ///< blank size
            activity.showToast(R.string.file_is_empty_send_failed);
        } else if (errCode == 1) {
            activity.showToast(R.string.media_file_does_not); ///< 媒体文件不存在
        } else if (errCode == 2) {
            activity.showToast(R.string.file_size_over_limit);
        }
    }

    // Returns 1 for a null or empty path, 3 for a length of 0, 2 above 524288000 bytes, otherwise
    // 0. File.length reports 0 for a file that does not exist, so a missing file gives 3, not 1.
    // Example: a 600 MB file gives 2 and also posts an event carrying the over-limit text.
    public static int judgeFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 1;
        }
        File file = new File(path);
        if(file.length() == 0){
            return 3;
        }
        // 500 MB limit
        if (file.length() > 524288000L) {
            AppLogger.w(TAG,"send media file " + path + ", size " + file.length() + " out of limit.");
            EventBusUtils.sendEvent(StringUtils2.getStrByResId(R.string.file_size_over_limit));
            return 2;
        }
        return 0;
    }

    // Joins the display names of the targets: an entry containing '_' is looked up as a group by
    // the name before '@', any other as a contact. The caesura_sign string follows each entry but
    // the last, and the full_stop string follows the last; a target that cannot be found adds no
    // name but still gets its separator. A null list gives the empty string.
    public static String getBroadcastTargetName(ArrayList<String> list) {
        if (list == null) {
            return StringUtils2.getEmptyStr();
        }
        StringBuilder builder = new StringBuilder();
        int size = list.size();
        for (int x = 0; x < size; x++) {
            String jid = list.get(x);
            if (jid.contains("_")) {
                String user = jid.split("@")[0];
                Group groupBySimpleName = GroupManager.getInstance().getGroupBySimpleName(user);
                if (groupBySimpleName != null) {
                    builder.append(groupBySimpleName.getNickName());
                } else {
                    AppLogger.w(TAG, "some error-g:" + jid);
                }
            } else {
                String simpleName = jid.split("@")[0];
                User contacter = UserManager.getInstance().getContacterByUserName(simpleName);
                if(contacter!=null){
                    builder.append(contacter.getDisplayName());
                } else {
                    AppLogger.w(TAG, "some error-u:" + jid);
                }
            }
            if(x<size-1){
                builder.append(StringUtils2.getStrByResId(R.string.caesura_sign));
            }else{
                builder.append(StringUtils2.getStrByResId(R.string.full_stop));
            }
        }
        return builder.toString();
    }

    public static void startNewBroadcastActivity(Activity activity, final ArrayList<String> list) {
        Intent intent = new Intent(activity, NewBroadcastActivity.class);
        intent.putExtra("aim_user_list", list);
        activity.startActivity(intent);
    }



    public static void openFile(Activity activity, String srcPath, ChatMessage chatMessage, String app) {
        if (FileUtils.isFileExist(srcPath)) {
            Uri uri = getUriByFileProvider(activity, new File(srcPath));
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            String type;
            if (TextUtils.isEmpty(app)) {
                type = FileUtils.getMIMEType(srcPath);
            } else {
                type = app;
            }
            if ("*/*".equals(type) && chatMessage != null) {
                String cm = chatMessage.getType();
                if ("image".equals(cm)) {
                    type = "image/*";
                } else if ("video".equals(cm)) {
                    type = "video/*";
                }
            }
            AppLogger.i(TAG, "openFile Type:" + type + ",src:" + srcPath + "," + uri.getEncodedPath());
            //设置intent的data和Type属性
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, type);
            //跳转
            List<ResolveInfo> apps = null;
            try {
                apps = activity.getApplicationContext().getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_ALL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both a failed query and an empty list lead here; the intent is started directly and
            // ActivityNotFoundException becomes a toast.
            if (apps == null || apps.size() == 0) { // If there are no relevant handler can open the file
                try {
                    activity.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.file_cannotopen)));
                }
                return;
            }
            Context context = activity.getApplicationContext();
            ResolveInfo selectedApp = null;
            // if has select it before
            String configData = AppConfigManager.getInstance().getSelectOpenFileAppInfo(type);
            if (!TextUtils.isEmpty(configData)) {
                // {"pkg":"xxxxxx" , "isAlways":true/false}
                JSONObject json = JSONObject.parseObject(configData);
                String pkg = json.getString("pkg");
                boolean isAlways = json.getBoolean("isAlways");
                if (!isAlways) {
                    for (ResolveInfo tmp : apps) { // compare
                        if (tmp.activityInfo.packageName.equals(pkg)) {
                            selectedApp = tmp;
                            break;
                        }
                    }
                } else {
                    // A remembered package that is no longer among the handlers falls through to
                    // the chooser dialog.
                    for (ResolveInfo tmp : apps) {
                        if (tmp.activityInfo.packageName.equals(pkg)) {
                            startTargetActivityForOpenFile(activity, type, uri, tmp);
                            return;
                        }
                    }
                }
            }
            // Else show a dialog for user select
            AppChooserAdapter adapter = new AppChooserAdapter(context, apps);
            adapter.setSelectedApp(selectedApp);
            OpenFileDialog dialog = new OpenFileDialog(activity);
            dialog.setUri(uri);
            dialog.setType(type);
            dialog.setmAdapter(adapter);
            dialog.show();
        } else {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.file_unex)));
        }
    }


    public static void openFile(Activity activity, String src) {
        openFile(activity, src, null);
    }

    public static void openFile(Activity activity, String src, String app) {
        openFile(activity, src, null, app);
    }

    // Names the chosen component explicitly, so no system chooser appears, and grants it read
    // access to the uri.
    public static void startTargetActivityForOpenFile(Activity activity, String type, Uri uri, ResolveInfo tmp) {
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mIntent.setComponent(new ComponentName(tmp.activityInfo.packageName, tmp.activityInfo.name));
        mIntent.setDataAndType(uri, type);
        activity.startActivity(mIntent);
    }

    // Saves the choice as JSON with pkg and isAlways under the MIME type, the key openFile reads
    // back.
    public static void handleSelectAppForOpenFile(ResolveInfo info, String type, boolean isAlways) {
        JSONObject configData = new JSONObject();
        configData.put("pkg", info.activityInfo.packageName);
        configData.put("isAlways", isAlways);
        AppConfigManager.getInstance().updateSimpleData(type, configData.toJSONString());
    }

    /**
     * @param bMute ture: 获取 音频焦点，可以使audio stream中，其他的music停止。
     * false: 释放 音频焦点，其它的music可以继续播放
     * @return ture  获取或者释放音频焦点成功
     */
    public static boolean muteAudioFocus(Context context, boolean bMute) {
        // Requests transient music focus, which asks other players to pause, or abandons it. A
        // null listener is used for both calls, so no focus-change callbacks arrive. True when the
        // request or release is granted; a null context gives false.
        if (null == context) {
            AppLogger.d("ANDROID_LAB", "context is null.");
            return false;
        }
        boolean bool = false;
        OnAudioFocusChangeListener l = null;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (bMute) {
            int result = am.requestAudioFocus(l, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            bool = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } else {
            int result = am.abandonAudioFocus(l);
            bool = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        AppLogger.d("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result=" + bool);
        return bool;
    }

    // Opens a burn-after-read message: images and videos use their preview screens, everything
    // else BurnMsgViewActivity. The message goes into the temporary store and only its unique id
    // is passed, with the left-or-right tag fixed to right and the message's chat type as the
    // single-or-group tag.
    public static void openBurnMessage(Activity activity, ChatMessage message) {
        if (activity == null) {
            AppLogger.w(TAG, "activity is null");
            return;
        }
        Intent intent = new Intent();
        String msgType = message.getType();
        String burn_message_single_or_group_tag = message.getChatType();
        intent.putExtra("burn_message_left_or_right_tag", "right");
        intent.putExtra("burn_message_single_or_group_tag", burn_message_single_or_group_tag);
        intent.putExtra("message.im.key", message.getUniqueId());
        MessageManager.addOneMsgIntoTmp(message);
        if ("image".equals(msgType)) {
            intent.setClass(appContext, ImagePreviewActivity.class);
        } else if ("video".equals(msgType)) {
            intent.setClass(appContext, VideoPreviewActivity.class);
        } else {
            intent.setClass(appContext, BurnMsgViewActivity.class);
        }
        // start read burn message
        activity.startActivity(intent);
    }



    public static String getAPKSignature() {
        return ScreenUtils.getSignature(AppContext.get(), AKApplication.getAsimPackageName());
    }



    public static void startChooseEnterpriseActivity(Activity activity, String purpose) {
        if (activity == null) {
            AppLogger.w(TAG, "last activity is null");
            return;
        }
        Intent intent = new Intent(activity, ChooseEnterpriseActivity.class);
        if (purpose != null) {
            intent.putExtra("purpose", purpose);
        }
        activity.startActivity(intent);
    }

    public static void startQRCodeActivity(Activity activity, String type,
                                           String name, String info) {
        Intent intent = new Intent();
        intent.setClass(appContext, QRCodeActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("info", info);
        intent.putExtra("name", name);
        startForResult(activity, intent);
    }

    public static void startQRCodeScanActivity(IBaseActivity baseActivity, String purpose) {
        Intent intent = new Intent(baseActivity.getContext(), CaptureActivity.class);
        intent.putExtra("purpose", purpose);
        startForResult(baseActivity.getActivity(), intent);
    }

    // Request code -1 makes startActivityForResult behave like startActivity, since Android
    // delivers no result for a negative code; callers that need onActivityResult use
    // startForResultWithCode with a non-negative code.
    private static void startForResult(Activity activity, Intent intent) {
        startForResultWithCode(activity, intent, -1);
    }

    private static void startForResultWithCode(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * aimUser should be a channel jid, see {@link #getChannelJid(String)}
     */
    public static void startChannelChatActivity(Activity activity, String aimUser, ChatMessage chatMessage, String purpose) {
        // Channel chats refuse file and card messages with a toast before the screen starts.
        // Otherwise CLEAR_TOP reuses an open chat screen and the current secure mode travels as
        // start_mode_key.
        Intent intent = new Intent(appContext, ChatActivity.class);
        intent.putExtra("message.prop.chattype", "channel");
        intent.putExtra("aim_user", aimUser);

        if (null != chatMessage) {
            MessageManager.addOneMsgIntoTmp(chatMessage);
            intent.putExtra("message.im.key", chatMessage);
            if ("file".equals(chatMessage.getType()) || "card".equals(chatMessage.getType())) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.channel_not_support_the_msg)));
                return;
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        intent.putExtra("purpose", purpose);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    // Same intent as the channel variant with chat type bot and no message type limits; it starts
    // through startForResult, so no result comes back.
    public static void startBotChatActivity(Activity activity, String aimUser, ChatMessage chatMessage, String purpose) {
        Intent intent = new Intent(appContext, ChatActivity.class);
        intent.putExtra("message.prop.chattype", "bot");
        intent.putExtra("aim_user", aimUser);

        if (null != chatMessage) {
            MessageManager.addOneMsgIntoTmp(chatMessage);
            intent.putExtra("message.im.key", chatMessage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        intent.putExtra("purpose", purpose);
        startForResult(activity, intent);
        activity.overridePendingTransition(0, 0);
    }

    // The channel info screen and the article list read the channel jid under the same extra key;
    // the bot info screen uses a key of its own.
    public static void startChannelInfoActivity(Activity activity, String channelJid) {
        Intent intent = new Intent(activity, ChannelInfoActivity.class);
        intent.putExtra("12CFF710F2357181", channelJid);
        startForResult(activity, intent);
    }

    public static void startBotInfoActivity(Activity activity, String jid) {
        Intent intent = new Intent(activity, BotInfoActivity.class);
        intent.putExtra("40AD75F28615AD86", jid);
        startForResult(activity, intent);
    }

    public static void startArticleListActivity(Activity activity, String channelJid) {
        Intent intent = new Intent(activity, ArticleListActivity.class);
        intent.putExtra("12CFF710F2357181", channelJid);
        startForResult(activity, intent);
    }

    public static void startSearchActivity(Activity activity, String purpose) {
        Intent searchIntent = new Intent(activity, SearchActivity.class);
        searchIntent.putExtra("search_type", purpose);
        activity.startActivity(searchIntent);
        activity.overridePendingTransition(0, 0);
    }

    public static void startChannelListActivity(Activity activity) {
        Intent intent = new Intent(activity, ChannelListActivity.class);
        startForResult(activity, intent);
    }

    public static void startBotListActivity(Activity activity) {
        Intent intent = new Intent(activity, BotListActivity.class);
        startForResult(activity, intent);
    }

    /**
     * use this for get channel`s jid
     * <p>
     * now,we use {CHANNEL_NAME@channel.XMPP_DOMAIN}
     */
    public static final String getChannelJid(String channelName) {
        // Builds <name>@channel.<xmpp domain> from the configured server. A name that already
        // contains @channel. comes back unchanged after a warning, so calling it twice does not
        // append the domain twice. Example: news gives news@channel.<domain>.
        if (channelName == null) {
            AppLogger.w(TAG, "null channel name");
            return null;
        }
        if (channelName.contains("@channel.")) {
            AppLogger.w(TAG, "error logic pls check your code:" + channelName);
            return channelName;
        }
        return channelName + "@channel." + AppConfigManager.getInstance().getServer().getXmppDomain();
    }

    /**
     * use this for get bot`s jid
     * <p>
     * now,we use {BOT_NAME@bot.XMPP_DOMAIN}
     */
    public static final String getBotJid(String botName) {
        // Same rule as getChannelJid with @bot. in place of @channel.
        if (botName == null) {
            AppLogger.w(TAG, "null bot name");
            return null;
        }
        if (botName.contains("@bot.")) {
            AppLogger.w(TAG, "error logic pls check your code:" + botName);
            return botName;
        }
        return botName + "@bot." + AppConfigManager.getInstance().getServer().getXmppDomain();
    }


    // Full http or https URLs pass through; anything else is a storage key that
    // FileUtils.getDownloadUrlByKey turns into a URL. Null prints a stack trace, which shows the
    // calling code, and returns null.
    public static String getDownloadUrl(String downloadUrlKey) {
        if (downloadUrlKey == null) {
            new Exception("pls-check-your-code-for-null-ku").printStackTrace();
            return null;
        }
        return (!downloadUrlKey.startsWith("http://") && !downloadUrlKey.startsWith("https://")) ?
                FileUtils.getDownloadUrlByKey(downloadUrlKey) : downloadUrlKey;
    }

    // Same rule as getDownloadUrl, with article keys resolved by FileUtils.getArticleUrlByKey.
    public static String getArticleUrl(String articleUrlKey) {
        if (articleUrlKey == null) {
            new Exception("pls-check-your-code-for-null-ku").printStackTrace();
            return null;
        }
        return (!articleUrlKey.startsWith("http://") &&
                !articleUrlKey.startsWith("https://")) ?
                FileUtils.getArticleUrlByKey(articleUrlKey) : articleUrlKey;
    }


    // The web screen starters differ only in the purpose value and extras they put on the intent;
    // WebViewActivity reads the URL from ak-url-k in each case.
    public static void startWebActivityForWorkSpace(String aurl, Activity activity) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start workspace activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "work-space");
        intent.putExtra("ak-url-k", aurl);
        activity.startActivity(intent);
    }

    public static void startWebActivityForBotMenu(String aurl, Activity activity) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start bot menu activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "bot-menu");
        intent.putExtra("ak-url-k", aurl);
        activity.startActivity(intent);
    }

    public static void startWebActivity(String aurl, Activity activity) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", aurl);
        activity.startActivity(intent);
    }


    public static void startFileDownloadActivity(IBaseActivity baseActivity, int defSelectFragment) {
        if (baseActivity == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(baseActivity.getContext(), FileDownloadActivity.class);
        intent.putExtra("DEFAULT_FRAGMENT", defSelectFragment);
        startForResult(baseActivity.getActivity(), intent);
    }


    public static void startGroupReviewActivity(IBaseActivity fromActivity, String group) {
        Intent intent = new Intent(fromActivity.getActivity(), GroupReviewActivity.class);
        intent.putExtra("aim_group", group);
        startForResult(fromActivity.getActivity(), intent);
    }


    // Like startWebActivity, also passing a title key and a chat type.
    public static void startZMWebActivity(String aurl, Activity activity, String titleKey,String wbChatType) {
        if (activity == null || aurl == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-url");
        intent.putExtra("ak-url-k", aurl);
        intent.putExtra("name-key",titleKey);
        intent.putExtra("chat_type",wbChatType);
        activity.startActivity(intent);
    }


    public static void startSonicWebActivity(String link, int LocalStatus, Activity fromActivity) {
        if (fromActivity == null || link == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
    }


    // The article info travels as the a-m-k extra together with a fixed purpose string.
    public static void startArticleViewActivity(IMMessage.ArticleMsgInfo articleMsgInfo, Activity activity) {
        if (activity == null || articleMsgInfo == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "5ededa3c69349f30");
        intent.putExtra("a-m-k", articleMsgInfo);
        activity.startActivity(intent);
    }


    public static void startShareWebViewActivity(Akeychat.AKWebShare webShare, Activity activity) {
        if (activity == null || webShare == null) {
            AppLogger.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("purpose", "ak-share-web");
        intent.putExtra("ak-s-w-k", webShare);
        activity.startActivity(intent);
    }


    // Saves a copy of chatMessage into the chat with oneself. On io the message is cloned; a video
    // with no local source is refused with a toast and nothing saved. The copy gets a summary text
    // for video, file, voice and image, the own JID as sender and peer, chat type single, send
    // direction, no reply, mentions or sequence number, a fresh time and unique id, and no
    // reference fields. It is saved, announced as ChatMessageRef and recorded in the collect map.
    // Every outcome closes the progress dialog.
    public static void transmitToAKCloud(ChatMessage chatMessage, IBaseActivity baseActivity) {
        if (baseActivity != null) baseActivity.showPGDialog(null,
                StringUtils2.getStrByResId(R.string.please_wait), true);
        Observable.create(new ObservableOnSubscribe<ChatMessage>() {
            @Override
            public void subscribe(ObservableEmitter<ChatMessage> e) throws Exception {
                ChatMessage tm;
                try {
                    tm = (ChatMessage) chatMessage.clone();
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                    e.onError(ex);
                    return;
                }

                String type = chatMessage.getType();
                Attachment fileAttachment = chatMessage.getAttachment();

                if (fileAttachment != null && "video".equals(type)) {
                    if (!FileUtils.checkPathValid(fileAttachment.getSrcUri())) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.pls_check_video_first)));
                        e.onComplete();
                        return;
                    }
                }
                if ("video".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
                } else if ("file".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
                } else if ("audio".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
                } else if ("image".equals(type)) {
                    tm.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
                }
                tm.setFrom(UserManager.getInstance().getUserMe().getJID());
                tm.setWith(UserManager.getInstance().getUserMe().getJID());
                tm.setChatType("single");
                tm.setDir("send_message");
                tm.setReplyInfo(null);
                tm.setmAttention(null);
                tm.setmBeAtJidsList(null);
                tm.setmSeqNO(-1L);
                // Encryption is decided as for a single chat with the own JID.
                String security = AkeyChatUtils.needEncryption("single", tm.getWith()) ?
                        "encryption" : "plain";
                tm.setSecurity(security);
                MessageManager.setSecurity(tm, security.equals("encryption"));
                long time = TimeUtils.getRightTime();
                tm.setTime(TimeUtils.getDate(time));
                tm.setTimestamp("" + time);
                // A text copy carries no attachment.
                if ("text".equals(type)) {
                    tm.setAttachment(null);
                }
                AkeyChatUtils.clearRefInfo(tm);
                tm.setUniqueId(StringUtils2.genMessageUniqueId());
                // The database id returned by saveIMMessage becomes the copy's id.
                tm.setId(MessageManager.getInstance().saveIMMessage(tm) + "");
                EventBusUtils.sendEvent(new ChatMessageRef(tm));
                MessageManager.getInstance().getCollectMsg().put(tm.getUniqueId(), tm.getUniqueId());
                e.onNext(tm);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ChatMessage>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ChatMessage chatMessage) {
                AppLogger.i(TAG, "collect over,is main:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                if (baseActivity != null) baseActivity.dismissPGDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (baseActivity != null) baseActivity.dismissPGDialog();
            }

            @Override
            public void onComplete() {
                if (baseActivity != null) baseActivity.dismissPGDialog();
            }
        });
    }

    // Opens the chat picker with a fixed purpose string and the article as the a-m-k extra.
    public static void prepareTransmitArticle(IMMessage.ArticleMsgInfo articleMsgInfo, Activity fromActivity) {
        if (articleMsgInfo == null || fromActivity == null) {
            AppLogger.w(TAG, "article or base is null:" + articleMsgInfo);
            return;
        }
        Intent intent = new Intent(fromActivity, RecentChatListActivity.class);
        intent.putExtra("purpose", "dHJhbnNtaXQtYQ==");
        intent.putExtra("a-m-k", articleMsgInfo);
        fromActivity.startActivity(intent);
    }

    // The message goes into the temporary store and only its unique id is passed, with a fixed
    // purpose string for the picker.
    public static void prepareTransmitMsg(ChatMessage chatMessage, Activity fromActivity) {
        if (chatMessage == null || fromActivity == null) {
            AppLogger.w(TAG, "msg is is null or base is null:" + chatMessage);
            return;
        }
        Intent intent = new Intent(fromActivity, RecentChatListActivity.class);
        intent.putExtra("purpose", "dHJhbnNtaXQtbmV3LW1zZw==");
        MessageManager.addOneMsgIntoTmp(chatMessage);
        intent.putExtra("message.im.key", chatMessage.getUniqueId());
        fromActivity.startActivity(intent);
    }

    // With checkExist, a deleted or remotely destroyed message yields that hint at once; otherwise
    // the result is checkSendMessagePermission's. C-S-M-P means sending may go ahead; any other
    // string is the text to show.
    public static final String checkSendPermissionAndChatMessageExist(String chatJid, String chatType,
                                                                      String msgType, String burn, String msgUniqueId, boolean checkExist) {
        String permission = null;
        if (checkExist)
            permission = MessageManager.getInstance().isChatMessageDeleted(msgUniqueId) ?
                    StringUtils2.getStrByResId(R.string.msg_is_deleted_or_remote_destroied) : null;
        return permission == null ? checkSendMessagePermission(chatJid, chatType, msgType, burn) : permission;
    }

    // Group and single chats ask their managers using the name before '@'; channels and bots
    // always return C-S-M-P, and any other chat type gets a fixed not-supported string.
    public static final String checkSendMessagePermission(String chatJid,
                                                          String chatType, String msgType, String burn) {
        if ("group".equals(chatType)) {
            return GroupManager.checkSendGroupMessage(chatJid.split("@")[0], msgType);
        } else if ("single".equals(chatType)) {
            return UserManager.checkSendSingleMessage(chatJid.split("@")[0], msgType, burn);
        } else if ("channel".equals(chatType)) {
            return "C-S-M-P";
        } else if ("bot".equals(chatType)) {
            return "C-S-M-P";
        } else {
            return "not-supported-chat type";
        }
    }

    // Articles are checked as never-burn articles; only C-S-M-P leads to building the article
    // message and opening the chat with it.
    public static void doTransmitArticle(IMMessage.ArticleMsgInfo articleMsgInfo, String aimJid, Activity fromActivity, String chatType) {
        String ret = checkSendMessagePermission(aimJid, chatType, "articles", "never_burn");
        if (!"C-S-M-P".equals(ret)) { // sorry,you can`t do this
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ret));
            return;
        }
        ChatMessage chatMessage = MessageManager.generateOneArticleMessage(articleMsgInfo, chatType, aimJid);
        startChatActivity(fromActivity, aimJid, chatMessage, chatType, null);
    }

    // The permission check runs on the calling thread, because Observable.just receives a value
    // that is already computed; only the delivery of that result moves to the main thread. A
    // result other than C-S-M-P becomes a toast; otherwise the chat opens with the message.
    public static void doTransmitMsg(ChatMessage chatMessage, String aimJid, Activity fromActivity, String chatType, boolean checkExist) {
        Observable.just(checkSendPermissionAndChatMessageExist(aimJid, chatType,
                chatMessage.getType(), chatMessage.getDestroy(), chatMessage.getUniqueId(), checkExist))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<String>() {
            @Override
            public void onNext(String ret) {
                if (!"C-S-M-P".equals(ret)) { // sorry,you can`t send the msg
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ret));
                    return;
                }
                startChatActivity(fromActivity, aimJid, chatMessage, chatType, null);
            }
        });
    }

    // Every message must pass the existence and permission checks; the first failure shows its
    // hint and returns false with nothing opened. On success the chat opens with no message but a
    // fixed purpose string, the current activity finishes, and true is returned.
    public static boolean doTransmitMessages(List<ChatMessage> chatMessages,
                                             String aimJid, IBaseActivity baseActivity, String chatType) {
        for (ChatMessage tcm : chatMessages) {
            String ret = checkSendPermissionAndChatMessageExist(aimJid,
                    chatType, tcm.getType(), tcm.getDestroy(), tcm.getUniqueId(), true);
            if (!"C-S-M-P".equals(ret)) { // sorry,you can`t send the msg
                baseActivity.showToast(ret);
                return false;
            }
        }
        startChatActivity(baseActivity.getActivity(), aimJid,
                null, chatType, "dHJhbnNtaXRfbXNncw==");
        baseActivity.getActivity().finish();
        return true;
    }

    // Copies the attachment into the app's save folder on io, then on the main thread registers
    // images, videos and image files with the media store and toasts the folder used. An exception
    // while saving is only logged, so no result and no toast follow. An invalid resulting path is
    // logged, yet the media store step and the toast still run.
    public static void saveAsMsgAttachment(ChatMessage chatMessage) {
        Observable.create(
                (ObservableOnSubscribe<String>) emitter -> {
                    try {
                        emitter.onNext(FileUtils.saveAttachToAkeychatFolder(chatMessage));
                        emitter.onComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        String hintText = null;
                        AppLogger.i(TAG, "onNext");
                        if (TextUtils.isEmpty(s) || !FileUtils.checkPathValid(s)) {
                            AppLogger.w(TAG, "illegal state:" + s);
                        }
                        if ("image".equals(chatMessage.getType())) {
                            FileUtils.insertIntoMediaStore(appContext, false, false, s, System.currentTimeMillis());

                            hintText = StringUtils2.getStrByResId(R.string.image_has_saved_as) + FileUtils.getSaveAttachImagePath() + StringUtils2.getStrByResId(R.string.folder);
                        } else if ("video".equals(chatMessage.getType())) {
                            FileUtils.insertIntoMediaStore(appContext, true, false, s, System.currentTimeMillis());

                            hintText = StringUtils2.getStrByResId(R.string.video_has_saved_as) + FileUtils.getSaveAttachVideoPath() + StringUtils2.getStrByResId(R.string.folder);
                        } else if ("audio".equals(chatMessage.getType())) {
                            hintText = StringUtils2.getStrByResId(R.string.audio_has_saved_as) + FileUtils.getSaveAttachAudioath() + StringUtils2.getStrByResId(R.string.folder);
                        } else if ("file".equals(chatMessage.getType())) {
                            if (ImageUtils.isImage(s)) {
                                FileUtils.insertIntoMediaStore(appContext, false, false, s, System.currentTimeMillis());
                            } else {
                                FileUtils.insertMediaStore(appContext, s);
                            }

                            hintText = StringUtils2.getStrByResId(R.string.file_has_saved_as) + FileUtils.getSaveAttachFilePath() + StringUtils2.getStrByResId(R.string.folder);
                        }
                        Toast.makeText(appContext, hintText, Toast.LENGTH_SHORT).show();
                        AppLogger.i(TAG, "save attach success");
                    }
                });
    }


    // Opens the chat picker with request code 20 and the message type. A card gets its own
    // purpose, and any message that is not never_burn gets the burn purpose, which replaces the
    // card one.
    public static void prepareForTransmit(Activity activity, ChatMessage chatMessage) {
        Intent mChoiceIntent = new Intent();
        mChoiceIntent.setClass(appContext, RecentChatListActivity.class);
        mChoiceIntent.putExtra("message_type", chatMessage.getType());
        if ("card".equals(chatMessage.getType())) {
            mChoiceIntent.putExtra("purpose", "forward_card_select_a_target");
        }
        if (!"never_burn".equals(chatMessage.getDestroy())) {
            mChoiceIntent.putExtra("purpose", "transmit_burn_msg");
        }
        activity.startActivityForResult(mChoiceIntent, 20);
    }

    // Request code 19 with the multi-message purpose string.
    public static void toRecentChatListForTransmit(final IBaseActivity activity) {
        Intent mChoiceIntent = new Intent();
        mChoiceIntent.setClass(appContext, RecentChatListActivity.class);
        mChoiceIntent.putExtra("purpose", "dHJhbnNtaXRfbXNncw==");
        startForResultWithCode(activity.getActivity(), mChoiceIntent, 19);
    }

    // Continues a forward after the picker returns. A message deleted meanwhile shows the hint. A
    // group forward opens that group chat with the message. One selected user is checked with
    // checkSendSingleMessage and opened in a single chat; an empty list ends silently. For several
    // users, a chat picked in the picker (ucg-n together with select_a_chat) is opened; failing
    // that, CreateGroupTask runs with the users and the message.
    public static void handleSelectUsers(final IBaseActivity activity, final Intent data, final ChatMessage chatMessage) {
        // "C-S-M-P" means the message may be sent; anything else is a hint to show
        Observable.just(chatMessage)
                .map( message->
                    MessageManager.getInstance().isChatMessageDeleted(message.getUniqueId())
                             ? StringUtils2.getStrByResId(R.string.msg_is_deleted_or_remote_destroied)
                             : "C-S-M-P"
                 ).subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new SafeObserver<String>() {
                     @Override
                     public void onNext(String s) {
                         if (!"C-S-M-P".equals(s))
                             activity.showToast(s);
                         else {
                             if (data.getBooleanExtra("message_forwarding", false)) {
                                 Intent intent = new Intent(appContext, GroupChatActivity.class);
                                 intent.putExtra("message.prop.chattype", "group");
                                 intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                                 intent.putExtra("message.im.key", chatMessage);
                                 intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                                 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 activity.getActivity().startActivity(intent);
                                 // The caller stays open when it is ChannelInfoActivity; any other
                                 // caller finishes.
                                 if (!(activity.getActivity() instanceof ChannelInfoActivity))
                                     activity.getActivity().finish();
                             } else {
                                 ArrayList<String> userNames = data.getStringArrayListExtra("aim_user_list");
                                 if (userNames != null && userNames.size() == 0) return;
                                 if (userNames != null && userNames.size() == 1) {
                                     String msgType = chatMessage.getType();
                                     String msgDes = chatMessage.getDestroy();
                                     String result = UserManager.checkSendSingleMessage(StringUtils2.getUserNameByJid(userNames.get(0)), msgType, msgDes);
                                     if ("C-S-M-P".equals(result)) {
                                         Intent intent = new Intent(appContext, ChatActivity.class);
                                         intent.putExtra("message.prop.chattype", "single");
                                         intent.putExtra("aim_user", userNames.get(0));
                                         intent.putExtra("message.im.key", chatMessage);
                                         intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                                         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                         activity.getActivity().startActivity(intent);
                                         activity.getActivity().finish();
                                     } else {
                                         activity.showToast(result);
                                     }
                                 } else {
                                     String name = data.getStringExtra("ucg-n");
                                     String selectResult = data.getStringExtra("select_a_chat");
                                     if (name != null) {
                                         if ("single".equals(selectResult)) {
                                             AkeyChatUtils.startChatActivity(activity.getActivity(), name, chatMessage, "single", null);
                                             activity.getActivity().finish();
                                             return;
                                         } else if ("group".equals(selectResult)) {
                                             AkeyChatUtils.startChatActivity(activity.getActivity(), data.getStringExtra("aim_group"), chatMessage, "group", null);
                                             activity.getActivity().finish();
                                             return;
                                         }
                                     }
                                     new CreateGroupTask(activity, userNames, chatMessage, true).execute("CreateGroup");
                                 }
                             }
                         }
                     }
                 });

    }


    // Rewrites the file in place with the bitmap from ImageUtils.handleSamplingAndRotationBitmap.
    // An IOException leaves the file as it was, and the same File is emitted either way.
    public static Observable<File> checkImageRotation(Context context, File originFile) {
        return Observable.just(originFile)
                .map(f -> {
                    try {
                        Bitmap newBitmap = ImageUtils.handleSamplingAndRotationBitmap(context, getUriByFileProvider(context, f));
                        ImageUtils.saveImage(newBitmap, f.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return f;
                });
    }

    // Runs the rewrite on io, then opens the single-image preview with request code 17.
    public static void startImageChooseActivity(File imageFile, Activity activity) {
        checkImageRotation(activity, imageFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<File>() {
                    @Override
                    public void onNext(File f) {
                        if (imageFile == null || activity == null) {
                            AppLogger.w(TAG, "article or base is null:" + activity);
                            return;
                        }
                        Intent photoSelectIntent = new Intent(activity, ImageSelectPreviewActivity.class);
                        ArrayList<String> fileNames = new ArrayList<>(1);
                        fileNames.add(imageFile.getAbsolutePath());
                        photoSelectIntent.putStringArrayListExtra("photodata", fileNames);
                        activity.startActivityForResult(photoSelectIntent, 17);
                    }
                });
    }

    // ACTION_DIAL only puts the number into the dialer; no call is placed, so no call permission
    // is needed.
    public static void startCallPhone(IBaseActivity curActivity, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startForResult(curActivity.getActivity(), intent);
    }

    @SuppressLint("CheckResult")
    public static void startVideoRecord(final IBaseActivity iBaseActivity) {
        // Camera and microphone must both be granted; the recorder answers with request code 14. A
        // refusal is only logged.
        if (iBaseActivity == null) {
            AppLogger.w(TAG, "illegal activity");
            return;
        }
        iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .subscribe(granted -> {
                    if (granted) {
                        Intent mIntent = new Intent();
                        mIntent.setClass(appContext, MediaRecorderActivity.class);
                        iBaseActivity.getActivity().startActivityForResult(mIntent, 14);
                        iBaseActivity.getActivity().overridePendingTransition(0, 0);
                    } else {
                        AppLogger.w(TAG, "permission denied");
                    }
                });
    }


    // smsto: opens an SMS composer for the number, with the body filled in when one is given.
    public static void startSendSMS(Activity activity, String toPhoneNumber, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + toPhoneNumber));
        if (!TextUtils.isEmpty(body))
            intent.putExtra("sms_body", body);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    // Checks in order: non-empty; 8 to 30 characters; every character between U+0021 and U+00FF,
    // so no spaces or control characters; then at least one digit and one letter a to z in either
    // case. Each failure posts its own toast event and returns false. Example: abc12345 passes,
    // abcdefgh fails the mix rule, abc 12345 fails the character rule.
    public static final boolean checkAKPwd(String num) {
        if (TextUtils.isEmpty(num)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.passwd_not_null)));
            return false;
        }
        int length = num.length();
        if (length < 8 || length > 30) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.pwd_length_less)));
            return false;
        }
        Pattern sp = Pattern.compile("[^\\x21-\\xff]", Pattern.CASE_INSENSITIVE);
        Matcher spm = sp.matcher(num);
        if (spm.find()) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.pwd_contains_illegal_chars)));
            return false;
        }

        Pattern numPattern = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
        Matcher numMatcher = numPattern.matcher(num);
        boolean isNum = numMatcher.find();

        Pattern charpattern = Pattern.compile("[a-z]+", Pattern.CASE_INSENSITIVE);
        Matcher charMatcher = charpattern.matcher(num);
        boolean isChars = charMatcher.find();
        if (isNum && isChars)
            return true;
        else {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.pwd_must_include_number_and_letter)));
            return false;
        }
    }

    // Decodes the image, scales it to calculateThumbnailSize and saves it beside the source as
    // <path>.thumb; the returned info holds the scaled size and that path. Null when the source
    // cannot be decoded.
    public static ImageThumbInfo generateAKImageThumb(String localFilePath) {
        String localThumbFilePath = localFilePath + ".thumb";

        Bitmap oriBitmap = FileUtils.readBitmapFromLocalFile(localFilePath);
        if (oriBitmap == null) {
            AppLogger.w(TAG, "load thumbnail failed");
            return null;
        }

        int[] newThumbSize = calculateThumbnailSize(oriBitmap.getWidth(), oriBitmap.getHeight());

        Bitmap thumbBitmap = ImageUtils.zoomBitmap(oriBitmap, newThumbSize[0], newThumbSize[1]);
        ImageUtils.saveImage(thumbBitmap, localThumbFilePath);

        return new ImageThumbInfo()
                .setWidth(thumbBitmap.getWidth())
                .setHeight(thumbBitmap.getHeight())
                .setThumbnailPath(localThumbFilePath);
    }

    // The hint starts with one space that the ImageSpan replaces with the search icon, drawn at
    // its minimum size.
    public static void setSearchBoxHint(EditText searchText) {
        Context context = searchText.getContext();

        String hintText = context.getString(R.string.search);

        Drawable image = context.getResources().getDrawable(R.drawable.search_icon);
        image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
        ImageSpan span = new ImageSpan(image);
        SpannableStringBuilder ssb = new SpannableStringBuilder(" " + hintText);
        ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        searchText.setHint(ssb);
    }

    // Guards run in order: a null user, the assistant account and the user in the active unstable
    // chat (which also finishes the screen) return -1. Then, only with an authenticated
    // connection, the user in the current call gets a wait toast and anyone else the confirm
    // dialog. Once the first guards pass the result is 0, whether or not the dialog appeared.
    public static int deleteOneFriend(User user, IBaseActivity iBaseActivity) {
        if (user == null) {
            AppLogger.w(TAG, "be deleted user is null");
            return -1;
        }

        String jid = user.getJID();

        if (AkeyChatUtils.isAKeyAssistant(jid)) {
            String delHint = iBaseActivity.getContext().getString(R.string.delete_customerservice_hint, user.getDisplayName());
            showToast(delHint);
            return -1;
        }

        if (jid.equals(UnStableManager.getIntance().getmActiveUnstableChatJID())) {
            showToast(user.getDisplayName() + iBaseActivity
                    .getString(R.string.in_a_voice_call_new_unstablemessage_with_you)
                    + iBaseActivity.getString(R.string.apoint)
                    + iBaseActivity.getString(R.string.eidt_wait));
            iBaseActivity.getActivity().finish();
            return -1;
        }

        if (AkeyChatUtils.checkIsConnected()) {
            if (NoticeManager.getInstance().getmCurrentCallUser() != null
                    && NoticeManager.getInstance().getmCurrentCallUser().getJID().equals(user.getJID())) {
                showToast(NoticeManager.getInstance().getmCurrentCallUser().getDisplayName()
                        + iBaseActivity.getString(R.string.in_a_voice_call_with_you)
                        + iBaseActivity.getString(R.string.apoint)
                        + iBaseActivity.getString(R.string.eidt_wait));
            } else {
                showDeleteFriendDialog(iBaseActivity, user);
            }
        }
        return 0;
    }

    // On yes, a user now in the unstable chat gets a toast and the in-call screen, and the dialog
    // stays open. Otherwise the dialog closes and, on io, a copy is kept as a stranger if the user
    // shares a group, the subscription is removed and unsubscribe sent. If that throws, a failure
    // toast follows and local data stays. After success the remark is cleared, notices and history
    // removed, a delete notice made, the user removed locally and events posted.
    private static void showDeleteFriendDialog(final IBaseActivity iBaseActivity, final User user) {
        AKAlertDialog dialog = new AKAlertDialog(iBaseActivity.getActivity());
        dialog.setTip(iBaseActivity.getString(R.string.delete_user_confim))
                .setPositiveButton(iBaseActivity.getString(R.string.yes), v -> {
                    if (user.getJID().equals(UnStableManager.getIntance()
                            .getmActiveUnstableChatJID())) {
                        showToast(user.getDisplayName()
                                + iBaseActivity.getString(R.string.in_a_voice_call_new_unstablemessage_with_you)
                                + iBaseActivity.getString(R.string.apoint)
                                + iBaseActivity.getString(R.string.eidt_wait));
                        Intent intent = new Intent();
                        intent.setClass(iBaseActivity.getContext(), UnStableInCallScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        iBaseActivity.getActivity().startActivity(intent);
                        return;
                    }

                    dialog.dismiss();
                    iBaseActivity.showPGDialog(R.string.deling_user);
                    Observable.just(user)
                            .map(u -> {
                                // The clone carries the user's data into the stranger list and the
                                // final event after delUserLocal removes the local record.
                                User userClone = u.clone();
                                String name = u.getJID();
                                if (GroupManager.getInstance().isSomeBodyInGroups(userClone.getName())) {
                                    UserManager.getInstance().addOrUpdateStrangerInRamAndDB(userClone);
                                }
                                try {
                                    UserManager.getInstance().removeSubscriber(name);
                                    UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribe, userClone.getJID());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.delete_failed)));
                                    return userClone;
                                }
                                if (!TextUtils.isEmpty(user.getRemarkNickName()))
                                    user.setRemarkNickName("");
                                AKApplication.setsCurrentChatUser(null);
                                NoticeManager.getInstance().clearIMMessageNotify(userClone);
                                NoticeManager.getInstance().delNoticeByWith(name);
                                NoticeManager.getInstance().generateDeleteFriendNotice(userClone, "delete_friend_notify");
                                MessageManager.getInstance().delChatHisByName(name);
                                EventBus.getDefault().post(new ChatMessageFlags(null, false, false));
                                UserManager.getInstance().delUserLocal(userClone.getName());
                                EventBusUtils.sendEvent(new UserHolder(userClone));
                                return userClone;
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SafeObserver<User>() {
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    iBaseActivity.dismissPGDialog();
                                }

                                @Override
                                public void onNext(User s) {
                                    iBaseActivity.dismissPGDialog();
                                }
                            });
                })
                .setNegativeButton(iBaseActivity.getString(R.string.no), v -> dialog.dismiss())
                .setCanceledOnTouchOutside(true)
                .show();
    }

    // Connected means a connection exists and is authenticated; otherwise a wait toast is shown
    // here and false returned, so callers need not toast again.
    public static boolean checkIsConnected() {
        Context context = AppContext.get();
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        boolean isSeverUnnormal = connection == null || !connection.isAuthenticated();
        if (isSeverUnnormal) {
            showToast(context.getString(R.string.message_server_unavailable)
                    + context.getString(R.string.apoint)
                    + context.getString(R.string.eidt_wait));
            return false;
        }
        return true;
    }

    // Confirms granting (flag true) or removing the manager role. On yes, the group_manager key
    // with the member's name and the flag is sent to the server on io. Only a success answer
    // updates the local member role and manager map and posts a GroupEvent; any other answer posts
    // a failure toast. The wait dialog closes on completion or error.
    private static void showGroupManagerDialog(final Group group, final User manager, Activity activity, final boolean flag) {
        AKAlertDialog dialog = new AKAlertDialog(activity);
        dialog.setTip(flag ? String.format(activity.getString(R.string.group_manager_set), manager.getDisplayName())
                : String.format(activity.getString(R.string.group_manager_cancel), manager.getDisplayName()));
        dialog.setCanceledOnTouchOutside(true)
                .setPositiveButton(activity.getString(R.string.yes), v -> {
                    dialog.dismiss();
                    HintProgressDialog hintDialog = new HintProgressDialog(activity);
                    hintDialog.setMessage(activity.getString(R.string.please_wait));
                    hintDialog.show();
                    Observable.create(
                            (ObservableOnSubscribe<String>) emitter -> {
                                String[] keys = {"group_manager"};
                                String[] values = new String[]{manager.getName(), flag + ""};
                                String reslut = GroupManager.getInstance().updateGroupInfoToServer(group, keys, values);
                                emitter.onNext(reslut);
                                emitter.onComplete();
                            }
                    ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                            .subscribe(new SafeObserver<String>() {
                                @Override
                                public void onComplete() {
                                    hintDialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                    hintDialog.dismiss();
                                }

                                @Override
                                public void onNext(String s) {
                                    if ("success".equals(s)) {
                                        if (flag) {
                                            group.getMemberByName(manager.getName()).setGroupRole("group_manager");
                                            group.getmGroupManagerMap().put(manager.getName(), new GroupUser(manager));
                                        } else {
                                            group.getMemberByName(manager.getName()).setGroupRole("");
                                            group.getmGroupManagerMap().remove(manager.getName());
                                        }
                                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.success));
                                        EventBusUtils.sendEvent(new GroupEvent(group));
                                    } else {
                                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.failed));
                                    }
                                }
                            });
                }).setNegativeButton(activity.getString(R.string.no), v -> dialog.dismiss());
        dialog.show();
    }

    // Reached when the owner picks kick on their own entry; confirming destroys the whole group
    // inside an ActivityProgressTask.
    public static void showKickOwnerDialog(GroupUser owner, final IBaseActivity iBaseActivity, final String groupname) {
        if (owner == null || groupname == null || iBaseActivity == null) {
            AppLogger.w(TAG, "some var is null,pls check them");
            return;
        }

        AKAlertDialog dialog = new AKAlertDialog(iBaseActivity.getActivity());
        dialog.setTip(iBaseActivity.getString(R.string.group_owner_kickout));
        dialog.setCanceledOnTouchOutside(true)
                .setPositiveButton(iBaseActivity.getString(R.string.yes), v -> {
                    dialog.dismiss();
                    final ActivityProgressTask activityProgressTask = new ActivityProgressTask(
                            () -> destroyGroup(groupname), R.string.desing_group, true, iBaseActivity);
                    activityProgressTask.execute("des-group");
                })
                .setNegativeButton(iBaseActivity.getString(R.string.no), v -> dialog.dismiss());
        dialog.show();
    }


    // The group's messages are hidden locally before the group itself is destroyed.
    public static void destroyGroup(String groupName) {
        MessageManager.getInstance().hideAllMessagesByGroup(groupName);
        GroupManager.getInstance().destroyOneGroup(groupName);
    }

    // On confirmation the member's JID is sent in a one-element JSON array to
    // kickMemberFromExistGroup inside an ActivityProgressTask. kick_failed posts a toast; any
    // other answer removes the member from the local manager map. Exceptions are only logged.
    public static void showKickMemberDialog(final GroupUser guser, final Group group, final IBaseActivity iBaseActivity) {
        if (guser == null || group == null || iBaseActivity == null) {
            AppLogger.w(TAG, "some var is null,pls check them");
            return;
        }
        AKAlertDialog dialog = new AKAlertDialog(iBaseActivity.getActivity());
        dialog.setTitle(guser.getUser().getDisplayName());
        dialog.setMessage(iBaseActivity.getString(R.string.kick_member_confirm));
        dialog.setCanceledOnTouchOutside(true).setPositiveButton(iBaseActivity.getString(R.string.yes), v -> {
            dialog.dismiss();
            ActivityProgressTask task = new ActivityProgressTask(() -> {
                try {
                    org.json.JSONArray jsonArray = new org.json.JSONArray();
                    jsonArray.put(guser.getUser().getJID());
                    String result = GroupManager.getInstance().kickMemberFromExistGroup(group.getName(), jsonArray);
                    if ("kick_failed".equals(result)) {
                        EventBus.getDefault()
                                .post(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.kick_failed)));
                    } else {
                        group.getmGroupManagerMap().remove(guser.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, R.string.kiking_member, false, iBaseActivity);
            task.execute("kik-mem");
        }).setNegativeButton(iBaseActivity.getString(R.string.no), v -> dialog.dismiss());
        dialog.show();
    }


    // Adds an add or cancel special-attention item unless the member is the current user, then
    // shows every item in a list dialog. A tap runs the operation at the tapped index, so labels
    // and operations stay matched through the one list.
    public static void doAddOrCancelSpecialAttentionOperation(ArrayList<OperationItem> operationItems, User groupMember, Activity activity, Group group) {
        if (groupMember == null || group == null || activity == null || operationItems == null) {
            AppLogger.w(TAG, "some var is null,pls check them-do add-or cancel");
            return;
        }

        if (!AppConfigManager.getInstance().getUsername().equals(groupMember.getName())) {
            if (group.isMemberInAttentionList(groupMember.getName())) {
                String description = activity.getString(R.string.cancel_attention_list);
                operationItems.add(new OperationItem(description, () -> GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(group, groupMember.getName(), "GroupInfoActivity")));
            } else {
                String description = activity.getString(R.string.add_attention_list);
                operationItems.add(new OperationItem(description, () -> GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, groupMember.getName(), "GroupInfoActivity")));
            }
        }
        String[] items = new String[operationItems.size()];
        int i = 0;
        for (OperationItem operationItem : operationItems) {
            items[i++] = operationItem.getmName();
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setItems(items,
                (dialog1, which) -> operationItems.get(which).doOperation()).show();
    }

    // Placeholder drawable that also remembers which thumbnail task is loading into its view. The
    // weak reference lets a finished or cancelled task be collected while the view still shows the
    // placeholder.
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<LoadThumbnailTask> taskRef;

        private AsyncDrawable(Resources res, Bitmap bitmap, LoadThumbnailTask workerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(workerTask);
        }

        private LoadThumbnailTask getTask(){
            return taskRef.get();
        }
    }

    // Opens the group chat with the member's JID as watch_sb_msg_key and the current secure mode.
    public static void watchSomeoneMsg(User user, Activity activity, Group group){
        if(user == null || activity == null || group == null){
            AppLogger.w(TAG,"user is null,watch failed.");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, GroupChatActivity.class);
        intent.putExtra("message.prop.chattype", "group");
        intent.putExtra("aim_group", group.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("watch_sb_msg_key", user.getJID());
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        activity.startActivity(intent);
    }

    // Builds the long-press menu for a member view. The owner may set or cancel the manager role
    // of others; anyone may show only that member's messages; the owner, or a manager acting on a
    // plain member, may kick, and the owner's own entry leads to the destroy-group dialog. Kick
    // dialogs open only when checkIsConnected passes. Always returns true to consume the long
    // press, even when the view has no member tag.
    public static boolean handleGroupMemberLongClick(View view, Group group, IBaseActivity base) {
        // The member is stored as a view tag keyed by the hashCode of the string aim_user.
        Object obj = view.getTag("aim_user".hashCode());
        String kick_member = base.getString(R.string.kick_member);

        if (obj == null) {
            AppLogger.w(TAG, "obj is null,pls check data");
            return true;
        } else if (obj instanceof GroupUser) {
            GroupUser groupUser = (GroupUser) obj;
            final User member = groupUser.getUser();
            if(member == null){
                AppLogger.w(TAG,"group user is null");
                return true;
            }

            ArrayList<OperationItem> menuItems = new ArrayList<>();

            //if I'm the group owner, then I can make other member as group manager
            if (group.isOwner(SessionManager.getInstance().getUsername())) {
                //if the member is already a manager
                if (group.isOwnerOrManager(member.getJID())) {
                    //can cancel if the member is not the group owner(myself)
                    if (!group.isOwner(member.getJID())) {
                        String cancel_manager = StringUtils2.getStrByResId(R.string.cancel_manager);
                        menuItems.add(new OperationItem(cancel_manager, new OperationItem.Action() {
                            @Override
                            public void execute() {
                                showGroupManagerDialog(group, member, base.getActivity(), false);
                            }
                        }));
                    }
                }
                //the member is not a manager,could be promoted
                else {
                    String set_manager = StringUtils2.getStrByResId(R.string.set_manager);
                    menuItems.add(new OperationItem(set_manager, new OperationItem.Action() {
                        @Override
                        public void execute() {
                            showGroupManagerDialog(group, member, base.getActivity(), true);
                        }
                    }));
                }
            }
            String only_check_x = "";
            if (member.getName().equals(SessionManager.getInstance().getUsername())) {
                only_check_x = base.getString(R.string.only_check_x_mine);
            } else {
                String gender = member.getGender();
                if ("Female".equals(gender))
                    only_check_x = base.getString(R.string.only_check_x_her);
                else
                    only_check_x = base.getString(R.string.only_check_x_his);
            }
            String title = StringUtils2.getStrByResId(R.string.only_check_x_msg,only_check_x);
            menuItems.add(new OperationItem(title, new OperationItem.Action() {
                @Override
                public void execute() {
                    watchSomeoneMsg(member, base.getActivity(), group);
                }
            }));

            if (group.isOwnerOrManager(SessionManager.getInstance().getUsername())) {
                //if I'm group owner,I can kick member who is just a manager
                if (group.isOwner(SessionManager.getInstance().getUsername()) ||
                        !group.isOwnerOrManager(member.getJID())) {
                    menuItems.add(new OperationItem(kick_member, new OperationItem.Action() {
                        @Override
                        public void execute() {
                            //if kick myself
                            if (!groupUser.getUser().getJID().equals(UserManager.getInstance().getUserMe().getJID())) {
                                if(checkIsConnected()){
                                    showKickMemberDialog(groupUser, group, base);
                                }
                            } else {
                                if(checkIsConnected()){
                                    showKickOwnerDialog(groupUser, base,group.getName());
                                }
                            }
                        }
                    }));
                }
            }
            //show the alertdialog,if special,add or cancel
            doAddOrCancelSpecialAttentionOperation(menuItems, member, base.getActivity(), group);
        }
        return true;
    }


    @SuppressLint("CheckResult")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startSelectImageActivity(final IBaseActivity baseActivity,
                                                final String purpose) {
        // Once storage permission is granted, opens the image grid with an optional purpose and
        // request code 17, the same code the single-image preview uses.
        if (baseActivity == null) {
            AppLogger.w(TAG, "i-base is null do not start select image activity");
            return;
        }
        baseActivity.getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(readStoragePermit -> {
                    if (readStoragePermit) {
                        Intent intent = new Intent(baseActivity.getContext(), ImageGridViewActivity.class);
                        if (!TextUtils.isEmpty(purpose)) {
                            intent.putExtra("purpose", purpose);
                        }
                        baseActivity.getActivity().startActivityForResult(intent, 17);
                    } else {
                        handleStorageDenied(baseActivity);
                    }
                });
    }

    /**
     * check the text
     * 1. clear blank.
     * 2. if the text is only a topic, append a blank.
     * @param text string message to send
     * @return formatted text
     */
    public static String checkTextBeforeSend(String text) {
        // Blank or null text gives null. Text is trimmed; when it is nothing but a topic, that is
        // its trimmed length equals the topic's, one space is added after it. Example: '  hello '
        // gives 'hello'.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            String topic = Topic.findTopic(text);
            if (topic != null) {
                if (text.trim().length() == topic.trim().length()) {
                    return text.trim() + " ";
                }
                return text.trim();
            }
            //topic is null, then use plain text
            return text.trim();
        } else {
            return null;
        }
    }


    // Integer division truncates: 1023 gives 1023 B, 1536 gives 1 KB and 3221225471 gives 2 GB. -1
    // stands for an unknown size. The thresholds are int products; 1073741824 still fits in an
    // int.
    public static String getFormatFileSize(long size) {
        if (size == -1) {
            return StringUtils2.getStrByResId(R.string.unknown_size);
        }
        String ret;
        if (size < 1024) {
            ret = size + " B";
        } else if (size < 1024 * 1024) {
            ret = size / 1024 + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            ret = size / (1024 * 1024) + " MB";
        } else {
            ret = size / (1024 * 1024 * 1024) + " GB";
        }
        return ret;
    }

    /**
     * only for android 5.0+
     * schedules a periodic job that is persisted across reboots.
     */
    public static void startJobService(IBaseActivity base) {
        // Schedules the periodic connectivity job only from API 21 and only when the app is exempt
        // from battery optimization. The job runs AKJobService every 5 minutes under the fixed job
        // id and is persisted across reboots; setPersisted needs the RECEIVE_BOOT_COMPLETED
        // permission, which is why it is requested first. Scheduling the same id again replaces
        // the earlier job.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            AppLogger.w(TAG,"is Android 4.x do not start job scheduler");
            return;
        }
        if(!isIgnoringBatteryOptimizations()){
            AppLogger.w(TAG,"not ignore battery optimize cancel job service");
            return;
        }
        // Looked up once and kept in the static field so cancelConnectivityJobScheduler can reach
        // it.
        if(jobScheduler == null){
            jobScheduler = (JobScheduler) base.getContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        base.getRxPermissions().request(Manifest.permission.RECEIVE_BOOT_COMPLETED)
                .subscribe(new SafeObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean granted) {
                        // getRequestCode supplies the same id that cancelConnectivityJobScheduler
                        // cancels.
                        JobInfo.Builder builder = new JobInfo.Builder(getRequestCode(),
                                new ComponentName(base.getContext().getPackageName(), AKJobService.class.getName()));
                        builder.setPeriodic(5 * 60 * 1000L);
                        builder.setPersisted(true);

                        jobScheduler.schedule(builder.build());
                    }
                });
    }

    // Cancels only when startJobService has created the scheduler in this process; otherwise
    // nothing is cancelled.
    public static void cancelConnectivityJobScheduler(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            return;
        }
        if(jobScheduler!= null){
            jobScheduler.cancel(connectivityJobId);
        }
    }


    // Starts the core service with launch-mode key.check.self; a refused start, such as from the
    // background on newer Android, is only logged.
    public static void startAKCoreService(Context context){
        Intent intent = new Intent(context, AKCoreService.class);
        intent.putExtra("launch-mode","key.check.self");
        try {
            context.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Clears all four reference fields so the message no longer quotes another one.
    public static void clearRefInfo(ChatMessage msg) {
        if (msg == null) {
            AppLogger.w(TAG, "msg is null");
            return;
        }
        Attachment attachment = msg.getAttachment();
        if (attachment == null) {
            return;
        }
        attachment.setRefUid(null);
        attachment.setRefSrc(null);
        attachment.setRefBody(null);
        attachment.setRefMsgType(null);
    }

    /**
     * load reference message by the reference attachment string.
     * @param attachment attachment with reference
     * @return loaded reference message
     */
    public static Attachment loadRefAttachment(Attachment attachment) {
        // Parses the quoted message stored in refBody and copies the outer head onto it; its uid,
        // source and type are taken from the outer attachment only when the parsed one lacks them.
        // An empty refBody, or one that does not parse, gives null, which loadBitmap treats as
        // nothing to show.
        String refBody = attachment.getRefBody();
        Attachment refAttachment = null;
        if (!StringUtils2.isEmptyString(refBody)) {
            refAttachment = Attachment.loads(refBody);
            if (refAttachment != null) {
                //copy ref msg head info
                refAttachment.setRefMsgHead(attachment.getRefMsgHead());
                if (TextUtils.isEmpty(refAttachment.getRefUid())) {
                    refAttachment.setRefUid(attachment.getRefUid());
                }
                if (TextUtils.isEmpty(refAttachment.getRefSrc())) {
                    refAttachment.setRefSrc(attachment.getRefSrc());
                }
                if (TextUtils.isEmpty(refAttachment.getRefMsgType())) {
                    refAttachment.setRefMsgType(attachment.getRefMsgType());
                }
            }

        }
        return refAttachment;
    }


    /**
     * bitmap display in chat list item
     * @param msg    message
     * @param imageView image view
     * @param defaultThumbBitmap default thumbnail
     * @param overRidePropWidthHeight message has width and height props
     * @param sizes sizes []={width,height}
     */
    public static void loadBitmap(ChatMessage msg, ImageView imageView, Bitmap defaultThumbBitmap,
                                  boolean overRidePropWidthHeight, int[] sizes) {
        // Non-reference form: the cache lookup uses the message's own entry.
        loadBitmap(msg,imageView,defaultThumbBitmap,false,overRidePropWidthHeight,sizes);
    }

    /**
     *
     * @param msg message
     * @param imageView image view
     * @param defaultThumbBitmap default thumbnail
     * @param isRefMsg if isRefMsg true, then cache path used ref id
     * @param overRidePropWidthHeight over ride width && height info
     * @param sizes sizes s={width,height}
     */
    public static void loadBitmap(ChatMessage msg, ImageView imageView, Bitmap defaultThumbBitmap, boolean isRefMsg,
                                  boolean overRidePropWidthHeight, int[] sizes) {
        // A cached full image is shown straight from its path, resizing the view from the
        // message's size unless the caller overrides it. Otherwise a thumbnail task starts with
        // the default bitmap as placeholder, unless the view's current task already loads the same
        // key. The key falls back to the unique id when the attachment has none.
        Attachment attachmentTemp = msg.getAttachment();
        if (attachmentTemp == null) {
            Log.w(TAG, "attachment is null");
            return;
        }
        if (isRefMsg) {
            attachmentTemp = loadRefAttachment(attachmentTemp);
        }
        if (attachmentTemp == null) {
            Log.w(TAG, "null attachment");
            return;
        }
        String thumbKey = attachmentTemp.getThumbKey();
        if (TextUtils.isEmpty(thumbKey)) {
            AppLogger.w(TAG, "thumbnail key is null");
            thumbKey = msg.getUniqueId();
        }

        // isRefMsg selects the cache entry of the quoted image instead of the message's own.
        String cachePath = AvatarImageManager.getInstance().getCachedPath(msg.getUniqueId(), isRefMsg);
        if (!TextUtils.isEmpty(cachePath)) {//已经拷贝到应用缓存路径
            if (!overRidePropWidthHeight) {
                AvatarImageManager.getInstance().refreshImageViewWH(imageView,msg,sizes);
            }
            AvatarImageManager.getInstance().displayImage(cachePath,
                    R.color.image_loading, imageView, msg.isGifImg());
        } else {//图片还未下载（本地不存在）的时候，显示缩略图
            // false means the view's existing task already loads this key, so it keeps running and
            // no new task starts.
            boolean success = cancelPreviousTask(thumbKey, imageView);
            if (success) {//finish previous loading
                // The AsyncDrawable must be set on the view before exec(), so
                // getBitmapWorkerTask can find this task on the next bind of the same view.
                LoadThumbnailTask loadThumbnailTask = new LoadThumbnailTask(imageView, overRidePropWidthHeight);
                AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(),
                        defaultThumbBitmap, loadThumbnailTask);
                //set default image to the thumb task
                imageView.setImageDrawable(asyncDrawable);
                loadThumbnailTask.setCurrentMsg(msg);
                loadThumbnailTask.setIsRefMsg(isRefMsg);
                loadThumbnailTask.exec(new Void[0]);
            }
        }
    }

    /**
     * calculate scaled size
     * max size 240dp,standard width == thumbsize
     * @param msg message
     * @return sizes[].length = 2,sizes[0] == scaled width,sizes[1] == scaled height
     */
    public static int[] calculateScaledSize(ChatMessage msg){
        Attachment attachmentTemp = msg.getAttachment();
        return calculateScaledSize(attachmentTemp);
    }

    // The attachment must be non-null; a width or height of 0 is handled in the next overload.
    public static int[] calculateScaledSize(Attachment attachmentTemp) {
        int imgWidth = attachmentTemp.getWidth();
        int imageHeight = attachmentTemp.getHeight();
        return calculateScaledSize(imgWidth, imageHeight);
    }

    /**
     * calculate scaled size width * height
     * @param imgWidth width
     * @param imageHeight height
     * @return sizes[0]==width, sizes[1]==height
     */
    public static int[] calculateScaledSize(int imgWidth,int imageHeight) {
        // A zero width or height becomes thumbSize, so the ratio never divides by zero. Taking
        // thumbSize and iconSizePx as 200, defaultSizePx 300 and largeSizePx 480: 800x400 (ratio
        // 2) gives width 300 and height 150 raised to 200; 100x500 (ratio 0.2) gives height 480
        // and width 96 raised to 200; 400x400 gives 300x300; 150x150 keeps width 200, so 200x200.
        if (imgWidth == 0) {
            imgWidth = thumbSize;
        }
        if (imageHeight == 0) {
            imageHeight = thumbSize;
        }
        float imgRatio = imgWidth * 1.0f / imageHeight;//宽高比
        int scaledWidth = 0;
        int scaledHeight = 0;
        //long for width
        if (imgRatio > 1.f){
            scaledWidth = imgWidth >= thumbSize ? defaultSizePx : thumbSize;
            scaledHeight = (int) (scaledWidth / imgRatio);
            //keep image height >= iconSizePx
            if(scaledHeight <= iconSizePx){
                scaledHeight = iconSizePx;
            }
        }
        //long for height
        else if(imgRatio < 0.5f){
            scaledHeight = imageHeight >= iconSizePx ? largeSizePx : iconSizePx;
            scaledWidth = (int)(largeSizePx * imgRatio);
            //keep image width >= thumbwidth
            if(scaledWidth<= thumbSize){
                scaledWidth = thumbSize;
            }
        }
       //ordinary size 1:1
        else{
            scaledWidth = imgWidth > thumbSize ? defaultSizePx : thumbSize;
            scaledHeight = (int) (scaledWidth / imgRatio);

        }

        return new int[]{scaledWidth,scaledHeight};
    }

    /**
     * calculate the thumbnail width and height
     * @param srcWidth source width
     * @param srcHeight source height
     * @return {thumbnailWidth,thumbnailHeight}
     */
    public static int[] calculateThumbnailSize(int srcWidth,int srcHeight) {
        // Wide images get thumbSize as width, tall ones (ratio under 0.5) iconSizePx as height,
        // the rest thumbSize as width; the other edge follows the ratio. With both sizes 200:
        // 800x400 gives 200x100, 100x500 gives 40x200, 300x400 gives 200x266.
        float imgRatio = srcWidth * 1.0f / srcHeight;//宽高比
        int scaledWidth;
        int scaledHeight;
        //long for width
        if (imgRatio > 1.f){
            scaledWidth = thumbSize;
            scaledHeight = (int)(thumbSize / imgRatio);
        }
        //long for height
        else if(imgRatio < 0.5){
            scaledHeight = iconSizePx ;
            scaledWidth = (int)(iconSizePx * imgRatio);
        }
        //ordinary size 1:1
        else{
            scaledWidth = thumbSize;
            scaledHeight = (int) (scaledWidth / imgRatio);
        }
        return new int[]{scaledWidth, scaledHeight};
    }

    /**
     * Returns false, and so makes loadBitmap start no new task, when the view already holds a task
     * whose thumbPath equals url. A task whose thumbPath is null or differs is cancelled and true
     * returned. A view with no AsyncDrawable always gets true.
     */
    private static boolean cancelPreviousTask(String url, ImageView imageView) {
        LoadThumbnailTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            String thumbUrl = bitmapWorkerTask.thumbPath;
            //判断当前ImageView中的BitmapWorkerTask是否与要加载的图片url相同
            if (thumbUrl != null && thumbUrl.equals(url)) {
                return false;
            }
            //不同，取消当前bitmap加载任务后重新加载
            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    // Null for a null view, a drawable that is not an AsyncDrawable, or a task already collected.
    public static LoadThumbnailTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    // The file is read when subscribed, on whatever scheduler the caller picks.
    public static Observable<Bitmap> loadBitmapWithRx(String path) {
        return Observable.create((ObservableEmitter<Bitmap> e) -> {
            e.onNext(FileUtils.readBitmapFromLocalFile(path));
            e.onComplete();
        });
    }


    // Turns a key into a download URL unless it already is http or https, and loads it with Glide,
    // showing lightgray when loading fails.
    public static void displayImage(String key, ImageView imageView) {
        if (key == null) {
            AppLogger.w(TAG, "illegal url or key");
            return;
        }
        String url = getDownloadUrl(key);
        RequestOptions options = new RequestOptions();
        options.error(R.color.lightgray);
        Glide.with(imageView.getContext()).load(url).apply(options).into(imageView);
    }

    /**
     * check if the message could be transmitted
     * @param msg message to check
     * @return true if supported,false of not supported
     */
    public static boolean beforeTransmitDoCheck(ChatMessage msg, boolean needShowAlert) {
        // False for a null message, a received burn-after-read message, the vote, scoring, call,
        // tips and screenshot types, and articles holding an item that is not forwardable; each
        // refusal toasts when needShowAlert is set. A sent burn-after-read message is allowed.
        // Everything else must also pass beforeOpCheckMessageAttach.
        if (msg == null) {
            return false;
        }
        if ("burn_after_read".equals(msg.getDestroy())) {//burn after read message
            //could not transmit a received one
            if (!"send_message".equals(msg.getDir())) {
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
                }
                return false;
            }
        }
        String chatMessageType = msg.getType();
        if ("muc_vote".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("muc_review".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("sip_call".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        } else if("voip_call".equals(chatMessageType)){
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        } else if("call".equals(chatMessageType)){
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("tips".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("screenshot".equals(chatMessageType)) {
            if (needShowAlert) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
            }
            return false;
        } else if ("articles".equals(chatMessageType)) {
            ArrayList<IMMessage.ArticleMsgInfo> artileList = msg.getArticlesInfo();
            if (artileList != null && artileList.size() > 0) {
                //article is not allowed send
                for (IMMessage.ArticleMsgInfo info : artileList) {
                    if (info != null && !info.forwardable) {
                        if (needShowAlert) {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.transmit_include_not_supported_msg));
                        }
                        return false;
                    }
                }
            }
        }
        return beforeOpCheckMessageAttach(msg,needShowAlert);
    }

    /**
     * this operation will check the source downloaded yet or not
     * @param msg must attachment message
     * @return true if src could be opened,false if need download
     */
    public static boolean beforeOpCheckMessageAttach(ChatMessage msg,boolean needShowAlert){
        // Video, audio and file messages need a valid local source, and a received file marked
        // undownload is refused even when a path is set. Images look for the source, or for
        // antiShot images the origin copy, then for the file named from its key in the chat's
        // image folder, writing that path into the attachment when found. Other types pass. These
        // four types expect an attachment to be present.
        String messageType = msg.getType();
        if ("video".equals(messageType)) {
            if (!FileUtils.checkPathValid(msg.getAttachment().getSrcUri())) {//源文件不存在
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.need_download_before_forward));
                }
                return false;
            }
        } else if ("image".equals(messageType)) {
            //source downloaded yet
            final Attachment attachment = msg.getAttachment();
            String originSrcPath ;
            String originSrcKey ;
            if(msg.getAttachment().getAntiShot() == 1){
                originSrcPath = msg.getAttachment().getOriginUri();
                originSrcKey = attachment.getOriginKey();
            }else{
                originSrcPath = msg.getAttachment().getSrcUri();
                originSrcKey = attachment.getKey();
            }

            if (!FileUtils.checkPathValid(originSrcPath)) {//原图不存在
                String srcImagePath = FileUtils.getImagePathByWith(msg.getWith())
                        + ImageUtils.getLocalSrcImageNameByKey(originSrcKey);
                if(FileUtils.checkPathValid(srcImagePath)){
                    attachment.setSrcUri(srcImagePath);
                }else{
                    if(needShowAlert){
                        EventBusUtils.sendEvent( ToastEvent.newToastEvent(R.string.need_download_before_forward));
                    }
                    return false;
                }

            }
        } else if ("file".equals(messageType)) {
            AppLogger.i(TAG, "mForwardMsg CHAT_FILE");
            String path = msg.getAttachment().getSrcUri();
            if ((path == null) || (path.length() == 0)) {//无效源文件
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.need_download_before_forward));
                }
                return false;
            }
            if ("recv_message".equals(msg.getDir())) {
                //接受消息且未下载
                if ("undownload".equals(msg.getAttachment().getFileStatus())) {
                    if (needShowAlert) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.need_download_before_forward));
                    }
                    return false;
                }
            }
            if (!FileUtils.checkPathValid(path)) {//源文件不存在
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.need_download_before_forward));
                }
                return false;
            }
        } else if ("audio".equals(messageType)) {
            if (!FileUtils.checkPathValid(msg.getAttachment().getSrcUri())) {
                if (needShowAlert) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.need_download_before_forward));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * get the mime type by base64 data
     */
    public static String getMimeTypeByBase64Data(String base64) {
        // Reads the media type between data: and base64, dropping a trailing semicolon. Example:
        // data:image/png;base64,... gives image/png; text without both markers gives image/jpg.
        String mimeType = "image/jpg";
        if (base64.startsWith("data:") && base64.contains("base64,")) {
            mimeType = base64.substring("data:".length(), base64.indexOf("base64,"));
            if (mimeType.endsWith(";")) {
                mimeType = mimeType.substring(0, mimeType.length() - 1);
            }
        }
        return mimeType;
    }


    /**
     * convert base64 code to bitmap
     */
    public static Bitmap getBitmapByBase64Data(String base64Data) {
        // Decodes everything after base64, of a data URI; a decode failure leaves an empty byte
        // array for bytesToBitmap. Input that is not a data URI gives null.
        Bitmap bitmap = null;
        if (base64Data.startsWith("data:") && base64Data.contains("base64,")) {
            String imgStr = base64Data.substring(base64Data.indexOf("base64,") + "base64,".length());
            byte[] bytes = new byte[0];
            try {
                bytes = Base64Codec.decode(imgStr);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap = ImageUtils.bytesToBitmap(bytes);
        }
        return bitmap;

    }

    // http and https strings are downloaded through AvatarImageManager, anything else is decoded
    // as a data URI; a null bitmap becomes an AKStrException error.
    public static Observable<Bitmap> getBitmapByBase64DataWithRX(final String base64Data) {
        return Observable.just(base64Data)
                .flatMap(s -> {
                    Bitmap bitmap = null;
                    if (s.startsWith("http://") || s.startsWith("https://")) {
                        bitmap = AvatarImageManager.getInstance().getBitmapFromUrl(base64Data);
                    } else {
                        bitmap = AkeyChatUtils.getBitmapByBase64Data(s);
                    }
                    if (bitmap == null) {
                        return Observable.error(new AKStrException("null bitmap"));
                    }
                    return Observable.just(bitmap);
                });
    }


    // Saves into the attachment image folder and registers the file with the media store, marking
    // GIFs. The extension is mimeType without its first six characters, taken to be image/, or jpg
    // when no type is given. The name is the bitmap's hashCode, so saving the same Bitmap object
    // twice writes the same file.
    public static Observable<String> saveWebViewBitmap(final Bitmap bitmap, final String mimeType) {
        return Observable.just(bitmap).map(b -> {
            String imageType;
            if (mimeType != null) {
                imageType = mimeType.substring("image/".length());
            } else {
                imageType = "jpg";
            }
            boolean isGifImg = imageType.toLowerCase().contains("gif");
            //保存在本地
            String key = b.hashCode() + "";
            String path = FileUtils.getSaveAttachImagePath() + key + "." + imageType;
            ImageUtils.saveImage(b, path);
            FileUtils.insertIntoMediaStore(appContext, false, isGifImg, path, System.currentTimeMillis());
            return path;
        });

    }

    // Same naming as saveWebViewBitmap, but into the global cache and without the media store; an
    // empty type also falls back to jpg.
    public static Observable<String> cacheWebViewBitmap(final Bitmap bitmap, final String mimeType) {
        return Observable.just(bitmap).map(new Function<Bitmap, String>() {

            @Override
            public String apply(Bitmap b) throws Exception {
                String imageType;
                if (!TextUtils.isEmpty(mimeType)) {
                    imageType = mimeType.substring("image/".length());
                } else {
                    imageType = "jpg";
                }
                //缓存在本地
                String key = b.hashCode() + "";
                String path = FileUtils.getGlobalCachePath() + key + "." + imageType;
                ImageUtils.saveImage(b, path);
                return path;
            }
        });
    }


    public static boolean checkIsRootIfNecessary() {

        return AKUtil.isDeviceRooted();
    }


    // True when the installed app carries the debuggable flag.
    public static boolean checkIsDebuggableIfNecessary(Context context) {
        return (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    public static boolean checkIsDebuggerConnectIfNecessary() {
        return Debug.isDebuggerConnected();
    }

    // Runs three checks and keeps the last one that fires, so a connected debugger outranks a
    // debuggable build, which outranks a rooted device; null when none fires.
    public static LoginResult getEnvironmentDetectResult(Context context) {
        boolean isRoot = checkIsRootIfNecessary();
        String appName = context.getString(R.string.app_name);
        LoginResult result = null;
        if (isRoot) {
            String message = context.getString(R.string.root_hint, appName);
            result = new LoginResult(814, message);
        }
        if (checkIsDebuggableIfNecessary(context)) {
            String message = context.getString(R.string.debuggable_hint, appName, appName);
            result = new LoginResult(815, message);
        }
        if (checkIsDebuggerConnectIfNecessary()) {
            String message = context.getString(R.string.debugger_connect_hint, appName, appName);
            result = new LoginResult(816, message);
        }
        return result;
    }

    // The same six type values that handleQRCodeData handles.
    public static boolean isKnownType(String type) {
        boolean known;
        known = "userinfo".equals(type);
        known |= "groupinfo".equals(type);
        known |= "channelinfo".equals(type);
        known |= "botinfo".equals(type);
        known |= "url".equals(type);
        known |= "server".equals(type);
        return known;
    }

    /**
     * The picked country comes back to cur's onActivityResult with request code 25 and the
     * extras countryName and countryNumber.
     */
    public static void startSelectCountry(Activity cur) {
        cur.startActivityForResult(new Intent(cur, SelectCountryActivity.class), 25);
    }

    // Writes each stack frame as Class.method(File:line) at warning level, tagged with the current
    // thread's name.
    public static void logException(Throwable ee) {
        StackTraceElement[] elements = ee.getStackTrace();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                AppLogger.w("thread:" + Thread.currentThread().getName(),
                        element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
            }
        }
    }

    public static void wakeScreen(Context context) {
    }
}
