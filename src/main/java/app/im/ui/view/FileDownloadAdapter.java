/*
 * Shows download rows in a RecyclerView backed by the caller's own list, which the add, remove and
 * refresh methods change in place before sending the matching change notice. Progress comes in
 * through updateProgress, which writes the new figures into the DownloadBean with the matching key
 * and posts a ProgressPayload for that single row. The three-argument onBindViewHolder then
 * redraws only the byte text and the button, while the two-argument one binds a whole row. A bean
 * that reaches 100 while dlStatus is 0 is switched to dlStatus 1 on the way, so both bind paths
 * show it with the open button. Click and long-click listeners must be set before rows are bound,
 * because each bind copies them onto the row together with the bean as its tag.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.AkeyChatUtils;
import app.im.module.DownloadBean;
import app.view.AKDownloadButton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 文件下载列表
 */
public class FileDownloadAdapter extends RecyclerView.Adapter<FileDownloadAdapter.DownloadViewHolder> {
    /**
     * Held by reference, not copied: items added or removed here also change the caller's list,
     * and changes the caller makes show only after a notice from this adapter.
     */
    private List<DownloadBean> list;
    private Context context;
    private LayoutInflater inflater;
    private String logTag = "FileTransmissionAdapter";
    /**
     * Copied onto a row at bind time, so a row bound before setClick or setLongClick keeps a null
     * listener until it is bound again.
     */
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    /**
     * 当前列表
     */
    public List<DownloadBean> getmList() {
        return list;
    }

    public FileDownloadAdapter(Context context, List<DownloadBean> mList) {
        this.context = context;
        this.list = mList;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * 插入一条数据---到末尾
     */
    public void addOneItem(DownloadBean bean) {
        list.add(bean);
        // The new item sits at size minus one; e.g. after adding to a list of 3 it holds 4, and
        // position 3 is announced.
        notifyItemRangeInserted(list.size() - 1, 1);
    }

    /**
     * 插入一条数据---到头部
     */
    public void addOneItemInFront(DownloadBean bean) {
        list.add(0, bean);
        notifyItemRangeInserted(0, 1);
    }

    /**
     * 删除一条数据
     */
    public void removeOneItem(DownloadBean bean) {
        // Matching is by key, so a different bean object with the same key removes the listed one.
        int index = findItemIndex(bean);
        if (index != -1) {
            list.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * 整个刷新列表
     */
    public void refreshList(List<DownloadBean> beanList) {
        // Unless beanList is the stored list itself, the list is cleared first; a null beanList
        // leaves an empty list and still refreshes every row.
        if (beanList != this.list) {
            this.list.clear();
            if (beanList != null) {
                this.list.addAll(beanList);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the position of the first bean whose key equals searchBean.key, or -1 when none
     * matches.
     */
    private int findItemIndex(DownloadBean searchBean) {
        if (list == null) return -1;
        for (DownloadBean bean : list) {
            if (bean.key.equals(searchBean.key)) {
                return list.indexOf(bean);
            }
        }
        return -1;
    }

    /**
     * 更新进度
     */
    public void updateProgress(String msgId, int progress, long downloadBytes, long totalBytes) {
        // Only the first bean whose key equals msgId is updated; an unknown msgId changes nothing
        // and sends no notice.
        if (list == null) return;
        for (DownloadBean bean : list) {
            if (bean.key.equals(msgId)) {
                bean.progress = progress;
                bean.currentBytes = downloadBytes;
                bean.totalBytes = totalBytes;
                // Passes the updated bean to the other overload, which fixes the status and
                // redraws the row.
                updateProgress(bean);
                break;
            }
        }
    }

    /**
     * 更新进度
     */
    public void updateProgress(DownloadBean bean) {
        //构造payload
        ProgressPayload payload = new ProgressPayload();
        // 状态 1 表示下载完成
        if (bean.dlStatus == 0 && bean.progress >= 100) {
            //修正状态
            bean.dlStatus = 1;
            // state stays -1 unless this call is the one that moves dlStatus from 0 to 1; the bind
            // code also treats progress of 100 or more as finished, so later payloads still show
            // the open button.
            payload.state = bean.dlStatus;
        }
        payload.progress = bean.progress;
        payload.currentBytes = bean.currentBytes;
        payload.totalBytes = bean.totalBytes;
        if (list.contains(bean)) {
            // The bean has to be the same one held in the list, as found by contains; a bean that
            // is not listed only produces a warning and no row is redrawn.
            int index = list.indexOf(bean);
            if (index >= 0) {
                //单个item刷新
                notifyItemRangeChanged(index, 1, payload);
            }
        } else {
            AppLogger.w(logTag, "item doesn't exit");
        }
    }

    @Override
    public FileDownloadAdapter.DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        return new DownloadViewHolder(inflater.inflate(R.layout.file_download_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FileDownloadAdapter.DownloadViewHolder holder, int position,
                                 List<Object> payloads) {
        // With no payload, the base class forwards to the two-argument onBindViewHolder, so the
        // whole row is redrawn.
        if (null == payloads || payloads.size() == 0) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // payloads 中封装了刷新需要的最小数据粒度
            Object payload = payloads.get(0);
            // Only the first payload is read, so later ones merged into the same pass are ignored;
            // a payload of another type leaves the row as it was.
            if (payload instanceof ProgressPayload) {
                ProgressPayload progressPayload = (ProgressPayload) payload;
                // The downloaded and total sizes are each formatted and placed into
                // file_size_format, shown as downloaded against total.
                String payloadBytes = AkeyChatUtils.getFormatFileSize(progressPayload.currentBytes);
                String fileBytes = AkeyChatUtils.getFormatFileSize(progressPayload.totalBytes);
                holder.bytesText.setText(context.getString(R.string.file_size_format, payloadBytes, fileBytes));
                // Finished when progress is 100 or more, or when this payload carried the
                // corrected state 1; otherwise the button goes to its progress state showing the
                // percentage.
                if (progressPayload.progress >= 100 || progressPayload.state == 1) {
                    holder.downloadButton.setState(0);
                    holder.downloadButton.setCurrentText(context.getString(R.string.open));
                } else {
                    holder.downloadButton.setState(1);
                    holder.downloadButton.setProgressText("", progressPayload.progress);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(FileDownloadAdapter.DownloadViewHolder holder, int position) {
        // Full bind: name, listeners, tag, sizes, button state and icon are all set, so a recycled
        // row keeps nothing from its previous item.
        DownloadBean bean = list.get(position);
        holder.nameText.setText(bean.name);
        holder.rootView.setOnClickListener(clickListener);
        holder.rootView.setOnLongClickListener(longClickListener);
        holder.rootView.setTag(bean);
        // A finished row shows the total size on both sides of the format, since the downloaded
        // amount equals it.
        if (bean.progress >= 100 || (bean.dlStatus == 1)) {
            String fileBytes = AkeyChatUtils.getFormatFileSize(bean.totalBytes);
            holder.bytesText.setText(context.getString(R.string.file_size_format, fileBytes, fileBytes));
            //下载完成
            holder.downloadButton.setState(0);
            holder.downloadButton.setCurrentText(context.getString(R.string.open));
        } else {
            String payloadBytes = AkeyChatUtils.getFormatFileSize(bean.currentBytes);
            String fileBytes = AkeyChatUtils.getFormatFileSize(bean.totalBytes);
            holder.bytesText.setText(context.getString(R.string.file_size_format, payloadBytes, fileBytes));
            holder.downloadButton.setProgressText("", bean.progress);
            holder.downloadButton.setState(1);
        }
        // The icon comes from the type worked out from the file name, and it is set whichever
        // branch ran above.
        holder.icon.setImageResource(FileUtils.getImageResId(FileUtils.getFileType(bean.name, false)));
    }

    public void setClick(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClick(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binds reuse them; rootView is
     * the whole row, which carries the listeners and the bean tag.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        AKDownloadButton downloadButton;
        TextView bytesText;
        View rootView;

        public DownloadViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_file_icon);
            nameText = view.findViewById(R.id.tv_file_name);
            downloadButton = view.findViewById(R.id.btn_download);
            bytesText = view.findViewById(R.id.tv_download_bytes);
            rootView = view;
        }
    }

    /**
     * Carries only the values a progress refresh redraws; -1 marks a field the sender did not set,
     * which for state means this update made no completion change.
     */
    class ProgressPayload {
        int state = -1;
        //下载进度
        int progress = -1;
        //当前字节
        long currentBytes = -1;
        //总字节
        long totalBytes = -1;
    }
}
