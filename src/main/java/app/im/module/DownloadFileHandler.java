/*
 * Receives download messages on an Android Handler and updates whichever UI the handler was built
 * for. Each message carries a DownloadInfo in obj, and it is used only when its uniID equals this
 * handler's uniId. With an AttachManageActivity, the row at the info's pos gets its progress bar
 * and state text set according to msg.what; otherwise the adapter of each registered
 * MessageListView is asked to update the item. registerView and unregisterView change that list at
 * any time.
 */
package app.im.module;

import app.R;
import app.chat.utils.AppLogger;
import ak.im.ui.activity.AttachManageActivity;
import app.im.ui.view.AttachFileAdapter;
import app.im.ui.view.MessageListAdapter;
import ak.im.ui.view.contract.MessageListView;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;

/**
 * 下载文件的状态更新
 */
public class DownloadFileHandler extends Handler {

    private ArrayList<MessageListView> views;

    String uniId;

    private Activity activity;

    /**
     * Leaves views null, so messages are used only when activity is an AttachManageActivity,
     * unless registerView is called later.
     */
    public DownloadFileHandler(String uniId,Activity activity){
        this.uniId = uniId;
        this.activity = activity;
    }

    /**
     * Leaves activity null, and instanceof on null is false, so messages from this handler take
     * the view-list branch.
     */
    public DownloadFileHandler(String uniId, MessageListView msgListView){
        this.uniId = uniId;
        views = new ArrayList<>(3);
        views.add(msgListView);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        DownloadInfo downloadInfo = (DownloadInfo) msg.obj;

        // uniId must be non-null because equals is called on it; infos for other downloads are
        // skipped without logging.
        if (downloadInfo == null || !this.uniId.equals(downloadInfo.getUniID())) return;

        if(activity instanceof AttachManageActivity){
            AttachFileAdapter.ViewHolder holder = ((AttachManageActivity) activity).getViewHolderByPos(downloadInfo.getPos());
            // When no holder exists for that position, the message changes nothing.
            if (holder != null){
                // When what is 2 the bar and percentage are shown with the downloading text; 3
                // hides them and shows the downloaded text; 5 hides them and shows the
                // not-downloaded text in red; any other value changes nothing.
                if(2 == msg.what){
                    holder.getProgressBar().setVisibility(View.VISIBLE);
                    holder.getProgressShow().setVisibility(View.VISIBLE);

                    long current = downloadInfo.getCurrentProgerss();

                    long total = downloadInfo.getTotal();

                    // Float division keeps the fraction: 512 of 2048 gives 25. A total of 0 gives
                    // 0 while the total is still unknown.
                    int progress = total > 0 ? (int) ((current / (float)(total)) * 100) : 0;

                    holder.getProgressBar().setProgress(progress);
                    holder.getProgressShow().setText(progress + "%");

                    holder.getFileDownloadState().setText(activity.getString(R.string.downloading));
                    holder.getFileDownloadState().setTextColor(activity.getResources().getColor(R.color.main_green));
                }else if (3 == msg.what){
                    holder.getProgressBar().setVisibility(View.GONE);
                    holder.getProgressShow().setVisibility(View.GONE);

                    holder.getFileDownloadState().setText(activity.getString(R.string.file_downloaded));
                    holder.getFileDownloadState().setTextColor(activity.getResources().getColor(R.color.main_green));
                }else if (5 == msg.what){
                    holder.getProgressBar().setVisibility(View.GONE);
                    holder.getProgressShow().setVisibility(View.GONE);

                    holder.getFileDownloadState().setText(activity.getString(R.string.file_undownload));
                    holder.getFileDownloadState().setTextColor(activity.getResources().getColor(R.color.red));

                }

            }


        }else{
            // With no registered view, the update is dropped.
            if(views==null)return ;
            for(MessageListView view : views){
                // 取出MessageAdapter，更新
                MessageListAdapter adapter = view.getAdapter();
                if (adapter != null){
                    adapter.updateItemWhenDownloadingFile(downloadInfo);
                }else{
                    AppLogger.w("DownloadFileHandler","download handler is null");
                }
            }
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a view registered twice needs two
     * calls to remove it.
     */
    public void unregisterView(MessageListView listView){
        if (views == null) return;
        views.remove(listView);
    }

    public void registerView(MessageListView listView){
        if (views == null){
            views = new ArrayList<>(3);
        }
        // Duplicates are not checked, so a view added twice gets each update twice.
        views.add(listView);
    }


}
