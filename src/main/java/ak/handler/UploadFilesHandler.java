/*
 * Uploads two files given as URIs, the original at index 0 and its thumbnail at index 1. Each
 * result goes to an UploadCallback under the keys "numorder_1" and "numorder_2". When the server's
 * cloud file system is "seaweedfs", the two files go up one after the other in an RxJava chain on
 * the io scheduler, and their file ids are reported on the main thread. Otherwise an upload token
 * is fetched, and each file is sent with FileUploader, which reports progress, a download URL
 * built from the response key, or failure.
 */
package ak.handler;

import app.im.module.ServerConfig;
import app.im.module.SessionInfo;
import app.im.module.UploadResult;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import ak.storage.callback.ProcessCallback;
import ak.storage.upload.FileUploader;
import ak.storage.upload.RequestParams;
import ak.rx.SafeObserver;

import android.content.Context;
import android.net.Uri;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;


public class UploadFilesHandler {

	private Context context;
	/**
	 * Filled by fetchUploadToken and read by each uploadFile call. It stays at its previous value,
	 * null at first, if the fetch throws.
	 */
	private String uploadToken = null;
	private Uri[] uris;
	private  UploadCallback callback;
	/**
	 * fileId and thumbId are set inside the RxJava chain and read when its result arrives.
	 */
	private String fileId;
	private String thumbId;

	public UploadFilesHandler(Context context, Uri[] uris, UploadCallback callback) {
		this.context = context;
		this.uris = uris;
		this.callback = callback;
	}

	private void fetchUploadToken() throws JSONException {
		uploadToken = TokenManager.getSingleton().getUploadToken(null,null , 0L);
	}

	private void uploadFile(final String key, Uri uri) {
		String fileName;
		File file = new File(uri.getPath());
		// The stored name is "photo_" plus the file name, e.g. path /x/a.jpg gives "photo_a.jpg".
		fileName = "photo_" + file.getName();
		final RequestParams params = new RequestParams();
		params.paramMap = new HashMap<>();

		// The connection is captured once. Any progress report while it is not connected and
		// authenticated is turned into onFailure(null).
		final XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
		AppLogger.d("Dopload", "upload file = " + uri.toString() +", " + file.getName() + ", " + file.getParent() +", " + uri.getPath());
		FileUploader.putFile(context, uploadToken, fileName, uri, params, new ProcessCallback() {
			@Override
			public void onProcess(long current, long total) {
				if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
					callback.onProcess(current, total);
				} else {
					onFailure(null);
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				AppLogger.d("Dopload", "onSuccess");
				AppLogger.d("Dopload", response.toString() + " onSuccess ");
				if (callback != null) {
					callback.onSuccess(key, loads(response));
					// After the thumbnail key succeeds, the token cached in FileUtils is cleared.
					if (key.equals("numorder_2")) {
						//缓存的需要清理
						FileUtils.uploadToken = null;
					}
				}
			}

			@Override
			public void onFailure(Exception ex) {
				AppLogger.d("Dopload", "onFailure");
				if (callback != null) {
					callback.onFailure(ex);
				}
			}
		});
	}

	/**
	 * Returns null for a null or empty response, or when it has no "key" string. Otherwise returns
	 * the download URL that FileUtils builds from that key.
	 */
	public static String loads(JSONObject json) {
		if (json == null || json.length() == 0) {
			return null;
		}

		String attachmentKey = null;
		try {
			attachmentKey = FileUtils.getDownloadUrlByKey(json.getString("key"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return attachmentKey;
	}

	public void exec() {
		ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
		if (serverConfig != null && "seaweedfs".equals(serverConfig.getCloudFS())) {
			AppLogger.i("Dopload", "start upload task");
			User s = UserManager.getInstance().getUserMe();
			SessionInfo manager = SessionManager.getInstance().getAKSession(s.getJID());
			String sessionId;
			// Uses the current user's stored session id when one exists; otherwise builds one from
			// the user's name and the login username.
			if (manager != null) {
				sessionId = manager.getSessionId();
			} else {
				String curLoginUserSimpleName = AppConfigManager.getInstance().getUsername();
				// 动态化拼装sessionId
				sessionId = StringUtils2.getSessionIdByName(s.getName(), curLoginUserSimpleName);
			}
			// uris must hold at least two entries. This branch reads getEncodedPath, while the
			// other branch uses getPath.
			File uploadFile = new File(uris[0].getEncodedPath());
			File thumbNailFile = new File(uris[1].getEncodedPath());
			String thumbSessionId = sessionId;
			// The thumbnail's upload resource is requested only after the original's upload emits,
			// so a failure in any step ends in onError.
			FileUtils.getUploadResource(sessionId, uploadFile.length(), Akeychat.ChatType.SingleChat)
					.flatMap(resp -> {
						AppLogger.i("Dopload", "start upload original in thread:" + Thread.currentThread().getName());
						fileId = resp.getFid();
						return FileUtils.uploadFileToSeaweedSF(resp, uploadFile, null, AppConfigManager.getInstance().getAccessToken());
					})
					.flatMap(res -> FileUtils.getUploadResource(thumbSessionId, thumbNailFile.length(), Akeychat.ChatType.SingleChat).flatMap(resp -> {
						AppLogger.i("Dopload", "start upload thumb in thread:" + Thread.currentThread().getName());
						thumbId = resp.getFid();
						return FileUtils.uploadFileToSeaweedSF(resp, thumbNailFile, null, AppConfigManager.getInstance().getAccessToken());
					}))
					//切换线程 避免阻塞
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SafeObserver<UploadResult>() {
						@Override
						public void onComplete() {
							AppLogger.i("Dopload", "original avatar file upload task complete");
						}

						@Override
						public void onError(Throwable throwable) {
							if (throwable != null) {
								throwable.printStackTrace();
							}
							callback.onFailure(null);
							AppLogger.w("Dopload", "upload original avatar failed");
						}

						@Override
						public void onNext(UploadResult uploadResult) {
							if (callback != null && uploadResult != null) {
								// Here the success value is the storage file id, not a download
								// URL as in the other branch.
								callback.onSuccess("numorder_1", fileId);
								callback.onSuccess("numorder_2", thumbId);
							}
						}
					});
		} else {
			try {
				fetchUploadToken();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Both uploads are started back to back, each with its own key and callback instance.
			uploadFile("numorder_1", uris[0]);
			uploadFile("numorder_2", uris[1]);
		}
	}
}
