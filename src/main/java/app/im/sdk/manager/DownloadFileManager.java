/*
 * Runs two kinds of downloads and reports their progress. Chat attachments run as tasks on a
 * cached thread pool. The tasks and their per-message `DownloadFileHandler`s sit in two
 * `SparseArray`s keyed by the hash code of the message id. Each task posts numbered `Message`s to
 * its handler. URL-based file downloads go through `FileDownloader`. They are tracked in memory by
 * URL until they finish, when a row is written to the `download_record` table. Progress and state
 * changes for those downloads are posted on the main thread to every registered `DownloadView`. Rx
 * observables read, delete and mark those table rows, doing their database work when subscribed.
 */
package app.im.sdk.manager;

import ak.database.DataBaseHelper;
import ak.event.DefaultEvent;
import ak.event.ToastEvent;
import app.chat.utils.EventBusUtils;
import app.chat.utils.FileUtils;
import app.chat.utils.ImageUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import app.R;
import app.im.module.ChatMessage;
import app.im.module.DownloadBean;
import app.im.module.DownloadFileHandler;
import app.im.module.DownloadInfo;
import app.im.module.ServerConfig;
import app.im.module.User;
import ak.im.ui.view.contract.MessageListView;
import ak.im.ui.view.contract.DownloadView;
import app.util.Md5Util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import io.reactivex.Observable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ak.handler.ReceiveCallback;
import ak.network.FileDownloader;
import ak.rx.SafeObserver;

public class DownloadFileManager {
    private static final String TAG = "DownloadFileManager";
    /**
     * One shared cached pool, so each submitted task gets a thread and many attachment downloads
     * can run at once.
     */
    private static final ExecutorService downloadExecutor = Executors.newCachedThreadPool();
    private Handler handler;
    private DataBaseHelper dbHelper;

    /**
     * The task map is static, so constructing any instance cancels and forgets every attachment
     * download still tracked.
     */
    public DownloadFileManager(){
        stopallDownloadingFile();
    }

    private ArrayList<DownloadView> downloadViews;

    public static DownloadFileManager getInstance(){
        return SingletonHolder.instance;
    }

    private static class SingletonHolder{
        private static DownloadFileManager instance = new DownloadFileManager();
    }

    /**
     * Downloads one chat attachment, decrypts it or renames it into place, and reports progress to
     * the `DownloadFileHandler` registered under the message's unique id.
     */
    class DownloadTask implements Runnable {
        ChatMessage message;
        DownloadFileHandler fileView;
        int position;
        private boolean cancelled = false;

        public DownloadTask(ChatMessage message, int position) {
            this.message = message;
            // The handler is looked up once here, so it must already be registered under the same
            // id (`addDownloadFileRunnable` does this first). Later map removals do not change the
            // handler this task sends to.
            fileView= getFileView(this.message.getUniqueId());
            this.position = position;
        }

        public DownloadTask(final ChatMessage message) {
            this.message = message;
            fileView= getFileView(this.message.getUniqueId());
        }

        /**
         * Only sets a flag and ignores the argument; a running transfer notices it at its next
         * progress callback.
         */
        public void cancel(boolean mayInteruptIfRunning) {
            cancelled = true;
        }

        @Override
        public void run() {
            String downloadurl=null;
            String fileName;
            String key = message.getAttachment().getKey();
            // `URLEncoder` turns spaces into '+'; these are rewritten to %20, so a key "a b.txt"
            // becomes "a%20b.txt" before the download URL is built.
            try {//key编码
                downloadurl = URLEncoder.encode(key, "UTF-8");
                downloadurl = downloadurl.replaceAll("\\+", "%20");
                downloadurl = FileUtils.getDownloadUrlByKey(downloadurl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            AppLogger.i(TAG,"downloading file from url:"+downloadurl);
            // `baseName` keeps only the last path element, so a name such as "dir/x.pdf" is saved
            // as "x.pdf" inside the user folder.
            final String attachmentName = baseName(message.getAttachment().getFilename());
            fileName = attachmentName;
            // Example: "report.pdf" on an encrypted message downloads to "report.pdf.encr.dltmp";
            // a plain one downloads to "report.pdf.dltmp". Both end as "report.pdf".
            if("encryption".equals(message.getSecurity())){
                fileName += ".encr";
            }
            fileName += ".dltmp";
            final String finalDecryptFilePath = FileUtils.getUserFilePath() + attachmentName;
            final String encryptFilePath = FileUtils.getUserFilePath() + fileName;
            final String token = AppConfigManager.getInstance().getAccessToken();
            // `Long.parseLong` throws `NumberFormatException` on a size that is not numeric,
            // before the download starts.
            ImageUtils.getFileSrcFromUrl(downloadurl, Long.parseLong(message.getAttachment().getSize()), 15000, new ReceiveCallback() {
                int lastProgress = 0;
                @Override
                public void receiveFileName(String name) {

                }

                @Override
                public boolean onRecvProgress(long cur, long total, String ext) {
                    // Once cancelled, every later progress callback deletes the temp download
                    // file and returns true instead of reporting.
                    if (!cancelled) {
                        Message m = Message.obtain();
                        m.what = 2;
                        DownloadInfo downloadInfo = new DownloadInfo(cur, total,
                                position, message.getUniqueId());
                        downloadInfo.what = m.what;
                        m.obj = downloadInfo;
                        if(cur<0||total<0||cur>total){
                            AppLogger.w(TAG,"illegal cur or total,"+cur+","+total);
                        }
                        // Float division gives a whole percent, e.g. cur 512 of total 2048 gives
                        // 25. A total of 0 gives NaN or Infinity, which casts to 0 or
                        // `Integer.MAX_VALUE`.
                        int p = (int) ((float)cur/total*100);
                        // Only a change of whole percent sends a message, so the handler gets at
                        // most about 101 updates however many chunks arrive.
                        if (lastProgress != p){
                            lastProgress = p;
                            downloadInfo.progress = lastProgress;
                            fileView.sendMessage(m);
                        }
                        return false;
                    } else {
                        AppLogger.i(TAG, "has stop");
                        FileUtils.deleteFile(encryptFilePath);
                        return true;
                    }
                }

                @Override
                public void onRecvResult(boolean isSucc, String info) {
                    if (isSucc) {
                        AppLogger.i(TAG, "download sucess");
                        long origin_file_size = Long.parseLong(message.getAttachment().getSize());
                        AppLogger.i(TAG, "before dec file path:" + encryptFilePath+",origin size:"+origin_file_size);
                        // Encrypted path: the handler gets code 4 first, and the "file_decryping"
                        // status is persisted so the message shows decryption in progress.
                        if (message.getSecurity().equals("encryption")) {
                            Message msg = Message.obtain();
                            msg.what = 4;
                            DownloadInfo d = new DownloadInfo(1, 1, position,
                                    message.getUniqueId());
                            d.what = msg.what;
                            msg.obj = d;
                            fileView.sendMessage(msg);
                            //更改FileStatus
                            message.getAttachment().setFileStatus("file_decryping");
                            MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(message
                                    .getUniqueId(), message.getAttachment());
                            AppLogger.i(TAG, "decrypt audio file start on " + TimeUtils.getCurDateStr());
                            // The sender's name is the part of the "from" address before '@'. When
                            // it equals the logged-in user, the local user record is used instead
                            // of a lookup by name.
                            String from = message.getFrom().split("@")[0];
                            User user;
                            if (AppConfigManager.getInstance().getUsername().equals(from)) {
                                user = UserManager.getInstance().getUserMe();
                            } else {
                                user = UserManager.getInstance().getUserInfoByName(from);
                            }
                            // Decrypts from the temp file into the final path; a missing key or
                            // user turns the result into a failure.
                            try {
                                isSucc = AKeyManager.getInstance().decryptNewAndOldEncryptedFile(user,
                                        origin_file_size, encryptFilePath, finalDecryptFilePath, message);
                            } catch (AKeyManager.NoWorkingAKey noWorkingAKey) {
                                noWorkingAKey.printStackTrace();
                                isSucc = false;
                            } catch (AKeyManager.NoUser noUser) {
                                noUser.printStackTrace();
                                isSucc = false;
                            }
                            // The encrypted temp file is deleted only after a successful
                            // decryption; after a failure it stays on disk.
                            if (isSucc) {
                                FileUtils.deleteFile(encryptFilePath);
                            }
                            AppLogger.i(TAG, "decrypt  file end on " + TimeUtils.getCurDateStr());
                        } else {
                            // Plain downloads only need the ".dltmp" temp file renamed to the
                            // final name.
                            File newFile = new File(encryptFilePath);
                            File file = new File(finalDecryptFilePath);
                            newFile.renameTo(file);
                        }
                        AppLogger.i(TAG, "final file save path:" + finalDecryptFilePath);
                        message.getAttachment().setSrcUri(finalDecryptFilePath);

                    }
                    // The file status and the message status both follow the final result, which
                    // includes the decryption outcome for encrypted files.
                    message.getAttachment().setFileStatus(isSucc ? "download"
                            : "undownload");
                    message.setStatus(isSucc ? "download" : "undownload");
                    if ("unstable".equals(message.getChatType())) {
                        UnStableManager.getIntance().updateFileMsgStatus(message.getUniqueId(),
                                message.getStatus());
                    }
                    // Only success is written through `MessageManager`; a failure only sets the
                    // "stop download over" flag in the config.
                    if (isSucc) {
                        MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(message.getUniqueId()
                                , message.getAttachment());
                    } else {
                        AppConfigManager.getInstance().setIsstopdownloadover(true);
                    }
                    // Code 3 reports success and 5 failure; `note` carries the final path so the
                    // receiver can open the file.
                    Message msg = Message.obtain();
                    msg.what = isSucc ? 3
                            : 5;
                    DownloadInfo d = new DownloadInfo(1, 1,
                            position, message.getUniqueId());
                    d.what = msg.what;
                    d.note = finalDecryptFilePath;
                    msg.obj = d;
                    fileView.sendMessage(msg);
                    // Removing the handler and the task frees the id, so a later
                    // `addDownloadFileRunnable` for the same message is accepted again.
                    removeFileView(message.getUniqueId());
                    removeTask(message.getUniqueId());
                }
            }, fileName,token);
        }
    }


    /**
     * Returns null for a null name, otherwise the last path element.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * The tag must be the message's unique id, because the task finds its handler by that id. A
     * second call with a tag already running is only logged. `filePath` is not read here.
     */
    public void addDownloadFileRunnable(ChatMessage message, String tag, final Activity activity, final String filePath, final int position) {
        if (findTask(tag) == null) {
            AppLogger.i(TAG, "addDownloadFileRunnable");
            putFileView(new DownloadFileHandler(tag,activity),tag);
            DownloadTask task = new DownloadTask(message,position);
            // The `Future` returned by `submit` is discarded; cancelling works only through the
            // task's own flag.
            downloadTasks.put(tag.hashCode(), task);
            downloadExecutor.submit(task, tag);
        } else {
            AppLogger.i(TAG,"tag:"+tag+" isRunning");
        }
    }

    /**
     * Same as the other overload, but the handler wraps a `MessageListView` and the task keeps the
     * default position 0.
     */
    public void addDownloadFileRunnable(ChatMessage message, String tag, MessageListView activity) {
        if (findTask(tag) == null) {
            AppLogger.i(TAG, "addDownloadFileRunnable");
            putFileView(new DownloadFileHandler(tag,activity),tag);
            DownloadTask task = new DownloadTask(message);
            downloadTasks.put(tag.hashCode(), task);
            downloadExecutor.submit(task, tag);
        } else {
            AppLogger.i(TAG,"tag:"+tag+" isRunning");
        }
    }

    /**
     * Attaches the view to every handler still tracked, e.g. when a screen comes back while
     * downloads run.
     */
    public void registerUI(MessageListView activity) {
        if(fileViews==null)
            return;
        int count = fileViews.size();
        for (int i = 0; i < count; i++) {
            int key = fileViews.keyAt(i);
            DownloadFileHandler view = fileViews.get(key);
            if (view != null) {
                view.registerView(activity);
            }
        }
    }

    /**
     * Detaches the view from every tracked handler so it stops getting download messages.
     */
    public void unregisterUI(MessageListView activity) {
        if(fileViews==null)
            return;
        int count = fileViews.size();
        for (int i = 0; i < count; i++) {
            int key = fileViews.keyAt(i);
            DownloadFileHandler view = fileViews.get(key);
            if (view != null) {
                view.unregisterView(activity);
            }
        }
    }

    /**
     * Static and keyed by `tag.hashCode()`, so it is shared by every instance. Ids are matched by
     * hash code, not by string.
     */
    private static final SparseArray<DownloadTask> downloadTasks = new SparseArray<>();

    private DownloadTask findTask(String messageId) {
        return downloadTasks.get(messageId.hashCode());
    }

    private DownloadTask findTaskById(int taskId) {
        return downloadTasks.get(taskId);
    }

    private void removeTask(String messageId) {
        downloadTasks.remove(messageId.hashCode());
    }

    private void clearTasks() {
        downloadTasks.clear();
    }

    /**
     * True from `addDownloadFileRunnable` until the task finishes, fails or is stopped.
     */
    public boolean isDownloading(String messageId) {
        return findTask(messageId) != null;
    }

    /**
     * Sets the cancel flag and drops both entries at once, so the id counts as not downloading
     * before the worker thread notices the flag.
     */
    public void stopDownloadingFile(String tag) {
        if (findTask(tag) != null) {
            AppLogger.i(TAG,"stopDownloadingFile");
            findTask(tag).cancel(true);
            removeTask(tag);
            removeFileView(tag);
        }
    }

    /**
     * Message-id hash code to the handler that gets that download's progress and result messages.
     */
    private SparseArray<DownloadFileHandler> fileViews = new SparseArray<>();

    private void putFileView(DownloadFileHandler handler,String tag) {
        fileViews.put(tag.hashCode(), handler);
    }

    private DownloadFileHandler getFileView(String messageId) {
        return fileViews.get(messageId.hashCode());
    }

    private void removeFileView(String messageId) {
        fileViews.remove(messageId.hashCode());
    }

    private void clearFileViews() {
        fileViews.clear();
    }

    /**
     * Cancels each tracked task, then clears both maps, so later results from those tasks find no
     * entries to remove.
     */
    public void stopallDownloadingFile() {
        for (int i = 0; i < downloadTasks.size(); i++) {
            int key = downloadTasks.keyAt(i);
            if(findTaskById(key)!=null)
                findTaskById(key).cancel(true);
        }
        clearFileViews();
        clearTasks();
    }

    /**
     * The list is created on first use, and a view already present is not added twice.
     */
    public void registerDownloadView(DownloadView dv){
        if(downloadViews==null){
            downloadViews = new ArrayList<>();
        }
        if(!downloadViews.contains(dv)){
            downloadViews.add(dv);
        }
    }

    public void unregisterDownloadView(DownloadView dv){
        if(downloadViews==null)
            return;
        downloadViews.remove(dv);
    }

    /**
     * Updates the tracked bean's numbers on the calling thread, then posts the refresh to the main
     * thread. When no bean is found for the URL, the post returns without notifying.
     */
    private void updateDownloadProgress(String url, final int progress, final long current, final long total){
        if(handler==null){
            handler = new Handler(Looper.getMainLooper());
        }
        // `url` is whatever the progress callback passed as `ext`; the bean is found only if that
        // equals the URL it was stored under.
        final DownloadBean b = getDownloadInfo(url);
        if(b!=null){
            b.progress = progress;
            b.totalBytes = total;
            b.currentBytes = current;
        } else {
            AppLogger.w(TAG,"b is null");
        }
        handler.post(() -> {
            if(downloadViews==null||b==null)
                return;
            int c = downloadViews.size();
            if(c==0)
                return;
            for(int i=0;i<c;i++){
                downloadViews.get(i).refreshDownloadProgress(b.key,progress,current,total);
            }
        });
    }

    /**
     * The bean may be null (the error path passes whatever lookup returned) and is handed on
     * unchanged.
     */
    private void notifyDownloadState(DownloadBean b){
        if(handler==null){
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(()->{
            if(downloadViews==null)
                return;
            int c = downloadViews.size();
            if(c==0)
                return;
            for(int i=0;i<c;i++){
                downloadViews.get(i).refreshDownloadState(b);
            }
        });
    }

    //下载中的文件和下载索引的映射
    ArrayMap<String,DownloadBean> downloadInfos;

    private boolean hasDownloadInfo(String url){
        if(TextUtils.isEmpty(url))
            return false;
        if(downloadInfos==null)
            return false;
        return downloadInfos.containsKey(url);
    }

    private DownloadBean getDownloadInfo(String url){
        if(TextUtils.isEmpty(url))
            return null;
        if(downloadInfos==null)
            return null;
        return downloadInfos.get(url);
    }

    /**
     * Created on first use; a second bean with the same URL replaces the first.
     */
    private void putDownloadInfo(DownloadBean b){
        if(downloadInfos==null)
            downloadInfos = new ArrayMap<>();
        downloadInfos.put(b.url,b);
    }

    private void removeDownloadInfo(String url){
        if(downloadInfos==null)
            return;
        if(TextUtils.isEmpty(url))
            return;
        downloadInfos.remove(url);
    }

    /**
     * 开始下载文件任务
     * @param url  下载的文件地址
     * @param filename  文件名称
     * @param mimeType  文件后缀名
     */
    public void startDownloadFileTask(Context context,String url,String filename, String mimeType) {
        // The duplicate check sees a URL only after its file-name callback has stored a bean, so a
        // second start before that point goes ahead.
        if(hasDownloadInfo(url)){
            AppLogger.w(TAG,"file is downloading do not do it again");
            DownloadBean b = getDownloadInfo(url);
            if(b!=null){
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.is_in_download_list,b.name)));
                return;
            }
        }
        final File saveFileTemp;
        try {
            // The temp file is "<filename>.tmp" in the download folder; if building the path
            // throws, the method returns without downloading.
            String filePath = FileUtils.getDownloadFileSaveName(FileUtils.getDownloadPath(context),filename+".tmp");
            saveFileTemp = new File(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        FileDownloader downloader = new FileDownloader(url, new ReceiveCallback() {
            @Override
            public void receiveFileName(String name) {
                String fileName = baseName(name);
                AppLogger.i(TAG, "check file name:" + fileName);
                // A name without a dot is kept whole, with an empty suffix.
                int index = fileName.lastIndexOf(".");
                if (index < 0) {
                    index = fileName.length();
                }
                String noSufix = fileName.substring(0,index);
                String suffixString = fileName.substring(index);
                ServerConfig info = AppConfigManager.getInstance().getServer();
                // `replaceAll` removes every "_" plus 13 digits in the stem, not only the trailing
                // one, and the stem needs at least one character before the underscore.
                if (noSufix.matches(".+_[0-9]{13}")&&"seaweedfs".equals(info.getCloudFS())) { //收到上传的文件名是 abc_1560921911023.doc这样的
                    String f = noSufix.replaceAll("_[0-9]{13}", "");
                    fileName = f + suffixString;
                }
                AppLogger.i(TAG,"check final file name:"+fileName);
                DownloadBean b = new DownloadBean();
                b.name = fileName;
                b.mimeType = mimeType;
                b.url = url;
                b.dlStatus = 0;
                b.readStatus = 0;
                b.timestamp = TimeUtils.getRightTime();
                // The key is the MD5 of the timestamp in hex, e.g. a timestamp of 255 is hashed as
                // "ff". It is later the row key in `download_record`.
                b.key = Md5Util.MD5Encode(Long.toHexString(b.timestamp));
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.start_download_file_x,b.name)));
                // Storing the bean here makes later progress updates and the completion path able
                // to find it by URL.
                putDownloadInfo(b);
            }
            int lastProgress;
            @Override
            public boolean onRecvProgress(long cur, long total, String ext) {
                // Returns true when the whole percent is unchanged. On a change it reports
                // progress and returns whether `cur` has reached `total`.
                int progress = (int) (1.0f * cur / total * 100);
                if (lastProgress == progress) {
                    return true;
                } else {
                    lastProgress = progress;
                    AppLogger.i(TAG, "check current progress:" + lastProgress);
                    updateDownloadProgress(ext,lastProgress,cur,total);
                    return cur >= total;
                }
            }

            @Override
            public void onRecvResult(boolean isSucc, String info) {

            }
        });
        downloader.startDownloadFile(saveFileTemp, new SafeObserver() {

            // The instance initializer captures the local downloader so the callbacks can read its
            // URL.
            FileDownloader fileDownloader;

            {
                fileDownloader = downloader;
            }

            @Override
            public void onError(Throwable e) {
                if(e!= null){
                    e.printStackTrace();
                }
                // Notifies views with the tracked bean (null if none was stored), then drops it so
                // the URL can be downloaded again.
                DownloadBean b = getDownloadInfo(fileDownloader.getDownloadUrl());
                notifyDownloadState(b);
                removeDownloadInfo(fileDownloader.getDownloadUrl());
                AppLogger.w(TAG,"download failed");
            }

            @Override
            public void onComplete() {
                AppLogger.i(TAG, "download complete");
            }

            @Override
            public void onNext(Object o) {
                DownloadBean targetBean = getDownloadInfo(fileDownloader.getDownloadUrl());
                String rightPath = FileUtils.getDownloadFileSaveName(FileUtils.getDownloadPath(context),targetBean.name);
                File rightFile = new File(rightPath);
                // Views get state 7 first; `markDownloadComplete` then sets the same bean to 1
                // before it is saved.
                targetBean.dlStatus = 7;
                notifyDownloadState(targetBean);
                // Must run before `removeDownloadInfo`, since it finds the bean by URL; otherwise
                // no row would be inserted.
                markDownloadComplete(fileDownloader.getDownloadUrl(),rightPath,rightFile.getName());
                removeDownloadInfo(fileDownloader.getDownloadUrl());
                // The temp file takes the name reported by the server; the rename result is not
                // checked.
                saveFileTemp.renameTo(rightFile);
                // A total of -1 is replaced by the bytes actually received. This runs after the
                // insert so the update by key finds the new row.
                if(targetBean.totalBytes==-1) {
                    targetBean.totalBytes = targetBean.currentBytes;
                    updateDownloadTotalBytes(targetBean);
                }
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.file_x_download_complete,targetBean.name)));
            }
        });
    }

    /**
     * Fetched once and cached; later calls reuse the same helper.
     */
    private DataBaseHelper getDbHelper(){
        if(dbHelper==null){
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Emits a snapshot list of the in-memory beans taken at subscribe time; it is empty when
     * nothing has been tracked yet.
     */
    public Observable<List<DownloadBean>> loadDownloading(){
        return Observable.create(e->{
            List<DownloadBean> data = new ArrayList<>();
            if(downloadInfos!=null){
                for(Map.Entry<String,DownloadBean> entry:downloadInfos.entrySet()){
                    data.add(entry.getValue());
                }
            }
            e.onNext(data);
            e.onComplete();
        });
    }

    /**
     * Copies the columns written by `toContentValues` back into a bean, then passes the "other"
     * JSON to `DownloadBean.loadModel`.
     */
    private DownloadBean cursorToDownloadInfo(Cursor cursor){
        if(cursor == null){
            AppLogger.w(TAG,"null cursor");
            return null;
        }
        String key = cursor.getString(cursor.getColumnIndex("key"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int readStatus = cursor.getInt(cursor.getColumnIndex("readStatus"));
        int dlStatus = cursor.getInt(cursor.getColumnIndex("dlStatus"));
        String extName = cursor.getString(cursor.getColumnIndex("mimeType"));
        long size = cursor.getLong(cursor.getColumnIndex("totalBytes"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
        String json = cursor.getString(cursor.getColumnIndex("other"));
        DownloadBean b = new DownloadBean();
        b.key = key;
        b.name = name;
        b.readStatus = readStatus;
        b.dlStatus = dlStatus;
        b.mimeType = extName;
        b.totalBytes = size;
        b.url = url;
        b.timestamp = time;
        DownloadBean.loadModel(b,json);
        return b;
    }

    /**
     * Runs the query when subscribed and emits every stored record, newest timestamp first.
     */
    public Observable<List<DownloadBean>> loadDownload(){
        return Observable.create(e->{
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append("download_record")
                    .append(" ORDER BY ").append("timestamp").append(" DESC ");
            List<DownloadBean> data = getDbHelper().queryForList((cursor, i) -> cursorToDownloadInfo(cursor), sb.toString(), null);
            e.onNext(data);
            e.onComplete();
        });
    }

    /**
     * Pairs with `cursorToDownloadInfo`; the "other" column stores the bean's JSON form.
     */
    private ContentValues toContentValues(DownloadBean b){
        if(b==null)
            return null;
        ContentValues cv = new ContentValues();
        cv.put("key",b.key);
        cv.put("name",b.name);
        cv.put("readStatus",b.readStatus);
        cv.put("dlStatus",b.dlStatus);
        cv.put("mimeType",b.mimeType);
        cv.put("totalBytes",b.totalBytes);
        cv.put("url",b.url);
        cv.put("timestamp",b.timestamp);
        cv.put("other",b.toJsonString());
        return cv;
    }

    /**
     * Updates only the `totalBytes` column of the row with the bean's key.
     */
    private void updateDownloadTotalBytes(DownloadBean b){
        DataBaseHelper h = getDbHelper();
        if(h==null){
            AppLogger.w(TAG,"h is null");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("totalBytes",b.totalBytes);
        h.update("download_record",cv,"key=?",new String[]{b.key});
    }

    /**
     * Inserts a new row rather than updating one, using the in-memory bean with its final path and
     * name. Then it posts the download-complete event.
     */
    private void markDownloadComplete(String url,String path,String name){
        DataBaseHelper h = getDbHelper();
        if(h == null){
            AppLogger.w(TAG,"h is null");
            return;
        }
        DownloadBean b = getDownloadInfo(url);
        if(b==null){
            return;
        }
        b.filePath = path;
        b.name = name;
        b.dlStatus = 1;
        h.insert("download_record",toContentValues(b));
        EventBusUtils.sendEvent(DefaultEvent.getDefaultDownloadCompleteEvent());
    }

    /**
     * 删除下载记录
     */
    public Observable<Boolean> deleteDownloadRecordWithRX(Context context){
        // The delete runs only when the observable is subscribed, then it emits true.
        return Observable.just(context).map((ctx)->{
            deleteDownloadRecordDirectly(ctx);
            return true;
        });
    }

    /**
     * Empties the whole table and deletes the download folder; when no helper is available,
     * neither step runs.
     */
    public void deleteDownloadRecordDirectly(Context context){
        DataBaseHelper h = getDbHelper();
        if(h!=null){
            h.deleteAllDataInTable("download_record");
            //清空该目录下的文件
            FileUtils.deleteFile(FileUtils.getDownloadPath(context));
        }
    }

    /**
     * Removes the row by key and its file, and emits true even when no database helper was
     * available.
     */
    public Observable<Boolean> deleteADownloadRecord(DownloadBean record){
        return Observable.create(e->{
            DataBaseHelper h = getDbHelper();
            if(h!=null){
                h.deleteByField("download_record","key",record.key);
                FileUtils.deleteFile(record.filePath);
            }
            e.onNext(true);
            e.onComplete();
        });
    }

    /**
     * 获取未读的网络下载记录数量
     */
    public Observable<Integer> getUnreadCountInWebDownloadRecord(){
        return Observable.create(sub->{
            DataBaseHelper databaseHelper = getDbHelper();
            // Counts rows with `readStatus` 0; emits 0 when there is no helper.
            sub.onNext(databaseHelper!=null?databaseHelper.getCount("SELECT _id FROM download_record WHERE readStatus=? ",new String[]{"0"}):0);
            sub.onComplete();
        });
    }

    /***
     * 清除网络下载记录的未读信息
     */
    public Observable<Integer> clearUnreadStatusInWebDownloadRecord(){
        return Observable.create(sub-> {
            DataBaseHelper databaseHelper = getDbHelper();
            int result = 0;
            if(databaseHelper!=null){
                ContentValues cv = new ContentValues();
                cv.put("readStatus",1);
                // Sets every unread row to read and emits the number of rows changed, or 0 without
                // a helper.
                result = databaseHelper.update("download_record",cv,"readStatus=?",new String[]{"0"});
            }
            sub.onNext(result);
            sub.onComplete();
        });
    }
}
