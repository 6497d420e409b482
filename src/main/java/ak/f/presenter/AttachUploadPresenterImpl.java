/*
 * Queues and uploads up to five file attachments for a group chat, showing each one as a row in a
 * FileTransmissionAdapter. addOneUploadFileTask checks a picked Uri, builds a waiting bean and
 * stores it both in taskMap, keyed by the hash of its path, and in the adapter, then calls
 * checkWaitingTaskAndMayStartUpload. That check starts the earliest waiting bean only while fewer
 * than MAX_CONCURRENT_UPLOADS beans are uploading, and the success and failure handlers call it
 * again, so the queue drains one file at a time. Bean states are 1 waiting, 2 uploading and 4
 * failed. A finished bean leaves taskMap but stays in the adapter with its url, which is what
 * getUploadedAttachs reads.
 */
package ak.f.presenter;

import app.util.Md5Util;
import app.AppContext;
import app.R;
import app.im.module.Attachment;
import app.im.module.ServerConfig;
import app.im.module.TransmissionBean;
import app.im.module.UploadResult;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.TokenManager;
import app.im.ui.view.FileTransmissionAdapter;
import ak.im.ui.view.contract.RecyclerHintView;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.StringUtils2;
import ak.network.ProgressCallback;
import ak.presenter.AttachmentUploadView;
import ak.rx.SafeObserver;
import ak.storage.callback.ProcessCallback;
import ak.storage.upload.FileUploader;
import ak.storage.upload.RequestParams;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 附件消息上传impl
 */
public class AttachUploadPresenterImpl extends BasePresenter implements AttachmentUploadView {

    private String TAG = "IAttachUploadPresenterImpl";
    private RecyclerHintView view;
    private Context context;
    private String groupId;
    /**
     * Holds only beans that have not finished uploading, keyed by bean.path.hashCode(); a later
     * put with the same key replaces the earlier bean.
     */
    private SparseArray<TransmissionBean> taskMap;//缓存正在上传的文件列表
    private Akeychat.ChatType chatType;
    private FileTransmissionAdapter attachAdapter;
    /**
     * With the value 1, a new upload starts only when no bean in taskMap is in state 2.
     */
    private static int MAX_CONCURRENT_UPLOADS = 1;

    /**
     * roomJid is kept as groupId and later used for the upload session id and the upload token;
     * init() runs last, so the map and adapter exist before any other call.
     */
    public AttachUploadPresenterImpl(RecyclerHintView view, Context context, String roomJid, Akeychat.ChatType chatType) {
        super();
        this.view = view;
        this.groupId = roomJid;
        this.context = context;
        this.chatType = chatType;
        init();
    }

    @Override
    public void init() {
        taskMap = new SparseArray<TransmissionBean>();
        attachAdapter = new FileTransmissionAdapter(context);
        if (view != null) {
            view.inflateRecyclerView(attachAdapter);
        }
        // The row click removes the bean from the queue and from the list, so a waiting bean
        // removed here is never picked; the clicked view's tag must be a TransmissionBean.
        attachAdapter.setmClick(v -> {
            TransmissionBean bean = (TransmissionBean) v.getTag();
            taskMap.remove(bean.path.hashCode());
            attachAdapter.removeOneItem(bean);
        });
    }

    @Override
    public void destroy() {

    }

    @Override
    public void updateBean(TransmissionBean bean) {

    }

    @Override
    public void removeBean(TransmissionBean bean) {
        // Only the queue entry goes; the adapter row stays, which is how finished beans remain
        // listed.
        taskMap.remove(bean.path.hashCode());
    }

    @Override
    public void handleSomethingAfterUploadFailed(TransmissionBean bean) {
        // 4: upload failed
        bean.state = 4;
        // The bean stays in taskMap with state 4, so getHightestProrityBean skips it and it is
        // never retried automatically; the next waiting bean is then started.
        attachAdapter.updateProgress(bean);
        checkWaitingTaskAndMayStartUpload();
    }

    @Override
    public void handleSomethingAfterUploadSuccess(TransmissionBean bean, String key) {
        // The url is set on the same object held by the adapter, so getUploadedAttachs sees it
        // after the bean leaves taskMap.
        bean.url = FileUtils.getDownloadUrlByKey(key);
        removeBean(bean);
        checkWaitingTaskAndMayStartUpload();
    }

    @Override
    public boolean isUploading() {
        if (taskMap == null) {
            return false;
        }
        // Returns true as soon as one bean is in state 2; waiting and failed beans do not count.
        int size = taskMap.size();
        for (int i = 0; i < size; i++) {
            int key = taskMap.keyAt(i);
            TransmissionBean tmpBean = taskMap.get(key);
            // 2: uploading
            if (2 == tmpBean.state) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAllowAddAttach() {
        // 附件消息现在只能上传最多五个文件
        if (attachAdapter.getItemCount() >= 5) {
            if (view != null) {
                view.showToast(R.string.attachment_count_overflow);
            }
            return false;
        }
        return true;
    }

    @Override
    public void addOneUploadFileTask(Uri uri) {
        if (!isAllowAddAttach()) {
            return;
        }
        String srcFilePath = FileUtils.getPath(AppContext.get(), uri);
        AppLogger.i(TAG, "will upload file:" + srcFilePath);
        if (!FileUtils.checkPathValid(srcFilePath)) {
            // Unlike the other checks, this one calls view without a null check.
            view.showHintDialog(String.format(StringUtils2.getStrByResId(R.string.attachment_can_not_upload_x), srcFilePath));
            return;
        }
        File srcFile = new File(srcFilePath);
        long fileSize = srcFile.length();
        // 500MB
        if (fileSize > 524288000L) {
            if (view != null) {
                view.showToast(R.string.file_size_over_limit_upload_attach);
            }
            return;
        }
        // A file counts as a duplicate if its path is still queued or already shown in the list,
        // even after it finished.
        TransmissionBean firstBean = taskMap.get(srcFilePath.hashCode());
        //重复选择附件进行提示
        if (firstBean != null || attachAdapter.isAttachInList(srcFilePath)) {
            if (view != null) {
                view.showToast(R.string.attach_choose_again);
            }
            return;
        }
        TransmissionBean fatherBean = new TransmissionBean();
        // id and timestamp come from two separate nanoTime calls; only timestamp is used to order
        // the queue.
        fatherBean.id = System.nanoTime() + "";
        fatherBean.path = srcFilePath;
        fatherBean.fileName = srcFile.getName();
        fatherBean.timestamp = System.nanoTime();
        fatherBean.uri = uri;
        // 1: waiting
        fatherBean.state = 1;
        //放入任务缓存器
        putTask(fatherBean);
        //将bean放入列表数据源
        attachAdapter.addOneItem(fatherBean);
        // Starts this task at once if nothing is uploading; otherwise it waits until a success
        // or failure triggers the next check.
        checkWaitingTaskAndMayStartUpload();
    }

    private void putTask(TransmissionBean bean) {
        taskMap.put(bean.path.hashCode(), bean);
    }

    @Override
    public TransmissionBean getHightestProrityBean() {
        // Picks the state 1 bean with the smallest timestamp, or null if none waits; e.g. waiting
        // beans at 100 and 200 plus a failed one at 50 give the bean at 100.
        TransmissionBean highestPriorityBean = null;
        int size = taskMap.size();
        for (int i = 0; i < size; i++) {
            int key = taskMap.keyAt(i);
            TransmissionBean tmpBean = taskMap.get(key);
            // the earliest added task comes first
            if (1 == tmpBean.state && (highestPriorityBean == null || highestPriorityBean.timestamp > tmpBean.timestamp)) {
                highestPriorityBean = tmpBean;
            }
        }
        return highestPriorityBean;
    }

    @Override
    public int getCurrentUploadingTaskCount() {
        int uploadingCount = 0;
        int size = taskMap.size();
        for (int i = 0; i < size; i++) {
            int key = taskMap.keyAt(i);
            TransmissionBean tmpBean = taskMap.get(key);
            if (2 == tmpBean.state) {
                uploadingCount++;
            }
        }
        return uploadingCount;
    }

    @Override
    public void uploadAttachment(final TransmissionBean bean) {
        // State is set to 2 before any work, so a check made during this upload counts it; every
        // failure path below moves it to 4.
        bean.state = 2;
        final File file = new File(bean.path);
        long fileSize = file.length();
        String acct = AppConfigManager.getInstance().getUsername();
        String authId = StringUtils2.getSessionIdByName(groupId, acct);
        ServerConfig config = AppConfigManager.getInstance().getServer();
        // With no server config the bean is failed at once, which also moves the queue on to the
        // next waiting bean.
        if (config == null) {
            AppLogger.w(TAG, "empty server so return");
            handleSomethingAfterUploadFailed(bean);
            return;
        }
        if ("seaweedfs".equals(config.getCloudFS())) {
            ProgressCallback seaweedFSFCallBack = new ProgressCallback<String>() {
                @Override
                public void onLoading(long total, long current) {
                    // For current 250 and total 1000 the percent is 25.0, cut to 25; progress is
                    // stored and the row redrawn only when this whole number changes.
                    float percent = current * 1.0f / total * 100l;
                    int intP = (int) percent;
                    if (bean.progress == intP) {
                        return;
                    }
                    bean.progress = intP;
                    AppLogger.i(TAG, "upload file to seaweed current percent:" + intP
                            + ",c:" + current + ",t:" + total + ",b:" + bean.hashCode());
                    // The adapter update is posted through handler rather than run on the
                    // callback's thread.
                    handler.post(() -> {
                        attachAdapter.updateProgress(bean);
                    });
                }

                @Override
                public void onSuccess(Call<String> call, Response<String> response) {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            };
            // The token response for this size gives the fid, which is saved on the bean and later
            // passed as the key for the download url.
            FileUtils.getUploadResource(authId, fileSize,
                    Akeychat.ChatType.GroupChat)
                    .flatMap((Akeychat.GetSeaweedfsUploadTokenResponse t) -> {
                        AppLogger.i(TAG, "start upload att in thread:" + Thread.currentThread().getName());
                        bean.fid = t.getFid();
                        return FileUtils.uploadFileToSeaweedSF(t,
                                file, seaweedFSFCallBack,
                                AppConfigManager.getInstance().getAccessToken());
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<UploadResult>() {
                        @Override
                        public void onError(Throwable e) {
                            AppLogger.w(TAG, "upload file:" + file.getName() + " failed");
                            if (e != null) {
                                e.printStackTrace();
                            }
                            bean.state = 4;
                            handleSomethingAfterUploadFailed(bean);
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onNext(UploadResult result) {
                            bean.fileName = file.getName();
                            handleSomethingAfterUploadSuccess(bean, bean.fid);
                        }
                    });
        } else {
            // Other cloud storage: the key is the MD5 of "groupchat_", a nanoTime value and the
            // file name, so sending the same file name twice still gives distinct keys.
            String uploadToken = TokenManager.getSingleton().getUploadToken(groupId, Akeychat.ChatType.GroupChat, fileSize);
            String qiniuKey = file.getName();
            String key = Md5Util.MD5Encode("groupchat_" + System.nanoTime() + "_" + qiniuKey);
            RequestParams params = new RequestParams();
            params.paramMap = new HashMap<>();
            AppLogger.i(TAG, "upload group vote file = " + bean.uri.toString() + ",file path:" + file.getAbsolutePath());
            FileUploader.putFile(uploadToken, key, file, params, new ProcessCallback() {
                // This field shadows the outer bean; init(bean) at the end of the anonymous class
                // fills it before putFile gets the callback.
                TransmissionBean bean;

                @Override
                public void onProcess(long current, long total) {
                    float percent = current * 1.0f / total * 100;
                    int intP = (int) percent;
                    if (bean.progress == intP) {
                        return;
                    }
                    bean.progress = intP;
                    AppLogger.i(TAG, "upload file to qiniu:" + current * 100.0f / total);
                    handler.post(() -> {
                        attachAdapter.updateProgress(bean);
                    });
                }

                @Override
                public void onSuccess(JSONObject res) {
                    // The key parsed from the server response becomes the bean's download url.
                    Attachment attachment = Attachment.loads(res);
                    bean.fileName = file.getName();
                    // Success and failure handling are posted through handler, so queue changes go
                    // through it and not the upload callback's thread.
                    handler.post(() -> {
                        handleSomethingAfterUploadSuccess(bean, attachment.getKey());
                    });
                    AppLogger.w(TAG, "after upload to qiniu key:" + attachment.getKey());
                }

                @Override
                public void onFailure(Exception ex) {
                    ex.printStackTrace();
                    handler.post(() -> {
                        handleSomethingAfterUploadFailed(bean);
                    });
                }

                private ProcessCallback init(TransmissionBean finalBean) {
                    this.bean = finalBean;
                    return this;
                }
            }.init(bean));
        }
    }

    /**
     * 查找任务缓存器中是否有等待状态的任务 并上传
     */
    @Override
    public void checkWaitingTaskAndMayStartUpload() {
        // With a limit of 1, this returns whenever any bean is uploading; the next call comes from
        // the success or failure handler.
        if (getCurrentUploadingTaskCount() >= MAX_CONCURRENT_UPLOADS) {
            AppLogger.w(TAG, "there is uploading task running enough");
            return;
        }

        if (taskMap == null || taskMap.size() == 0) {
            AppLogger.w(TAG, "there is nothing waiting task ");
            return;
        }
        // Null when every queued bean is uploading or failed, so nothing starts.
        TransmissionBean highestPriorityBean = getHightestProrityBean();
        if (highestPriorityBean != null) {
            uploadAttachment(highestPriorityBean);
        } else {
            AppLogger.w(TAG, "there is nothing waiting task");
        }
    }

    @Override
    public List<Akeychat.AttachmentInfo> getUploadedAttachs() {
        // Keeps only rows that have both a file name and a url, which only a successful upload
        // sets.
        List<TransmissionBean> uploadedList = getUploadedTransmissionBean();
        List<Akeychat.AttachmentInfo> infoList = new ArrayList<>(uploadedList.size());
        for (TransmissionBean bean : uploadedList) {
            if (!TextUtils.isEmpty(bean.fileName) && !TextUtils.isEmpty(bean.url)) {
                Akeychat.AttachmentInfo.Builder attachbuilder = Akeychat.AttachmentInfo.newBuilder();
                attachbuilder.setAttachmentName(bean.fileName);
                attachbuilder.setAttachmentUrl(bean.url);
                infoList.add(attachbuilder.build());
            }
        }
        return infoList;
    }

    @Override
    public List<TransmissionBean> getUploadedTransmissionBean() {
        // Returns the adapter's whole list, including waiting, uploading and failed rows.
        return attachAdapter.getmList();
    }

    @Override
    public List<TransmissionBean> getUploadFailedAttachs() {
        // The reverse of getUploadedAttachs' filter: every row lacking a file name or url, which
        // takes in waiting and uploading rows as well as failed ones.
        List<TransmissionBean> waitList = attachAdapter.getmList();
        List<TransmissionBean> retryList = new ArrayList<>(waitList.size());
        for (TransmissionBean bean : waitList) {
            if (!TextUtils.isEmpty(bean.fileName) && !TextUtils.isEmpty(bean.url)) {
                continue;
            }
            retryList.add(bean);
        }
        return retryList;
    }
}
