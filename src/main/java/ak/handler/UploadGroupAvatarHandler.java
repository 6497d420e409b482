/*
 * Uploads a new group avatar from a local file and records its location on the group. With the
 * "seaweedfs" cloud file system, it requests a group-chat upload resource, uploads the file and
 * saves the returned file id. Otherwise it fetches an upload token, uploads through FileUploader
 * under a hashed key and saves the attachment key. saveAvatarUrl pushes the value to the server
 * and posts a StringPairBean of the group's simple name and "success" or "failed". Each failure
 * path shown posts the same event with "failed".
 */
package ak.handler;

import app.util.Md5Util;
import app.AppContext;
import app.im.module.Attachment;
import app.im.module.Group;
import app.im.module.ServerConfig;
import app.im.module.UploadResult;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.TokenManager;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import ak.event.StringPairBean;
import ak.storage.callback.ProcessCallback;
import ak.storage.upload.FileUploader;
import ak.storage.upload.RequestParams;
import ak.rx.SafeObserver;

import android.content.Context;
import android.net.Uri;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;


import de.greenrobot.event.EventBus;

public class UploadGroupAvatarHandler implements Job {

    private final Context context;
	private Group group;
	private String uploadToken = null;
	private String filePath;
	private String fileId;

    /**
     * The group is resolved from the JID key through its simple name. It must resolve, since
     * execute and every callback read its simple name.
     */
    public UploadGroupAvatarHandler(String groupJidKey, String filePath) {
		group = GroupManager.getInstance().getGroupBySimpleName(
				GroupManager.getInstance()
						.getSimpleNameByGroupname(groupJidKey));
		this.filePath = filePath;
        context = AppContext.get();
    }

	@Override
    public void execute() {
        AppLogger.d("UploadGroupAvatarHandler", "Handler execute");
		ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
		if (serverConfig != null && "seaweedfs".equals(serverConfig.getCloudFS())) {
			// The session id is built from the group's simple name and the login username; no
			// stored session is consulted.
			String curLoginUserSimpleName = AppConfigManager.getInstance().getUsername();
			// 动态化拼装sessionId
			String sessionId = StringUtils2.getSessionIdByName(group.getSimpleName(), curLoginUserSimpleName);
			File uploadFile = new File(filePath);
			// No scheduler is set on this chain, so the thread it runs on depends on the
			// observables FileUtils returns and on the caller.
			FileUtils.getUploadResource(sessionId, uploadFile.length(), Akeychat.ChatType.GroupChat)
					.flatMap(new Function<Akeychat.GetSeaweedfsUploadTokenResponse, ObservableSource<UploadResult>>() {
                        @Override
						public Observable<UploadResult> apply(Akeychat.GetSeaweedfsUploadTokenResponse resp) {
                            AppLogger.i("UploadGroupAvatarHandler", "start upload original in thread:"
                                    + Thread.currentThread().getName());
                            // The file id is kept in a field so onNext can save it after the
                            // upload emits.
                            fileId = resp.getFid();
							return FileUtils.uploadFileToSeaweedSF(resp, uploadFile, null, AppConfigManager.getInstance().getAccessToken());
						}
					}).subscribe(new SafeObserver<UploadResult>() {
                @Override
                public void onComplete() {
                    AppLogger.i("UploadGroupAvatarHandler", "group avatar upload finish");
                }

                @Override
                public void onError(Throwable throwable) {
                    if (throwable != null) {
                        throwable.printStackTrace();
                    }
                    StringPairBean event = new StringPairBean();
                    event.first = group.getSimpleName();
                    event.second= "failed";
                    EventBusUtils.sendEvent(event);
                    AppLogger.w("UploadGroupAvatarHandler", "group avatar upload exception");
                }

                @Override
                public void onNext(UploadResult uploadResult) {
                    saveAvatarUrl(fileId);
                }
            });
		} else {
			// If the token request fails, execute posts a failed event and returns without
			// uploading.
			try {
				fetchUploadToken();
			} catch (JSONException e) {
                e.printStackTrace();
                StringPairBean event = new StringPairBean();
                event.first = group.getSimpleName();
                event.second= "failed";
                EventBusUtils.sendEvent(event);
				return;
			}
			// filePath is parsed as a URI here, while the other branch opens it directly as a File
			// path.
			Uri uri = Uri.parse(filePath); // 解析文件路径并转换为 android 支持的 Uri 格式
			uploadAvatar(uri);
		}
    }

    private void fetchUploadToken() throws JSONException {
        uploadToken = TokenManager.getSingleton().getUploadToken(group.getSimpleName(), Akeychat.ChatType.GroupChat, 0L);
    }

    private void uploadAvatar(Uri uri) {
        // Key example: path /x/a.png gives the MD5 of "photo_a.png_" plus System.nanoTime(), so
        // uploading the same file twice yields different keys.
        String avatarKey = Md5Util.MD5Encode("photo_" + uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1, uri.getPath().length()) + "_" + System.nanoTime());
        final RequestParams params = new RequestParams();
        params.paramMap = new HashMap<>();

        AppLogger.i("UploadGroupAvatarHandler", "upload group avatar file = " + uri.toString());
        FileUploader.putFile(context, uploadToken, avatarKey, uri, params, new ProcessCallback() {
            // Progress is ignored for avatars.
            @Override
            public void onProcess(long current, long total) {

            }

            @Override
            public void onSuccess(JSONObject response) {
                Attachment attachment = Attachment.loads(response);
                // The saved value is the key of the Attachment read from the response.
                saveAvatarUrl(attachment.getKey());
            }

            @Override
            public void onFailure(Exception ex) {
                ex.printStackTrace();
                StringPairBean event = new StringPairBean();
				event.first = group.getSimpleName();
                event.second= "failed";
                EventBusUtils.sendEvent(event);
            }
        });
    }

    private void saveAvatarUrl(String url) {
        String[] strs = new String[]{"avatarUrl"};
        String[] strsContent = new String[]{url};
        // Only a result of exactly "success" updates the local group's avatar URL. Any other
        // result, including null, reports failure and leaves the URL unchanged.
        String result = GroupManager.getInstance().updateGroupInfoToServer(group, strs, strsContent);
        StringPairBean groupUpdateInfoEvent = new StringPairBean();
        groupUpdateInfoEvent.first = group.getSimpleName();
        if ("success".equals(result)) {
			group.setAvatarUrl(url);
            groupUpdateInfoEvent.second= "success";

        } else {
			groupUpdateInfoEvent.second= "failed";
		}
		// Posted directly on the default EventBus, while the failure paths use EventBusUtils.
		EventBus.getDefault().post(groupUpdateInfoEvent);
    }
}
