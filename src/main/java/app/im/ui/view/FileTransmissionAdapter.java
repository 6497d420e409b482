/*
 * Lists file transfers in a RecyclerView over an adapter-owned list of TransmissionBean. Each
 * bean's integer status picks the row's status text through getStatusText, where 1 to 9 each map
 * to one string and any other value to empty text; the status also decides whether the progress
 * bar and op button show. initData turns attachment records and an optional array of local paths
 * into beans, skipping URLs already listed, then sets loaded, after which every bound row hides
 * the op button. Callers then add, remove, look up and update beans, and updateProgress moves a
 * finished upload or download to its complete status before redrawing that row.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.im.module.TransmissionBean;
import app.util.Md5Util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件传输列表
 */
public class FileTransmissionAdapter extends RecyclerView.Adapter<FileTransmissionAdapter.TransmissionViewHolder> {

    /**
     * Created empty in the constructor and owned here; getmList hands out this same list, so
     * changes made through it send no change notices.
     */
    private List<TransmissionBean> list;

    private Context context;
    private LayoutInflater inflater;

    //当前列表是否是加载完成的
    private boolean loaded = false;

    private String logTag = "FileTransmissionAdapter";
    /**
     * Attached to each row's op button on bind, while downloadClickListener goes on the whole row;
     * both must be set before rows are bound.
     */
    private View.OnClickListener itemClickListener;
    private View.OnClickListener downloadClickListener;


    /**
     * 当前列表
     */
    public List<TransmissionBean> getmList() {
        return list;
    }

    public FileTransmissionAdapter(Context context) {
        this.context = context;
        this.list = new ArrayList<>();
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * 尝试从列表里查找对应数据，如果没有就构造一个
     */
    public void initData(List<Akeychat.AttachmentInfo> aiInfoList, JSONArray pathArray) {
        // A null list returns at once, leaving loaded false and sending no notice.
        if (aiInfoList == null) {
            return;
        }
        // index walks aiInfoList and pathArray together, so the path at position n belongs to
        // attachment n; it also advances for reused beans, keeping the two in step.
        int index = 0;
        for (Akeychat.AttachmentInfo info : aiInfoList) {
            // An attachment whose URL already has a bean is left as it is, so calling initData
            // again does not add a second row for it.
            TransmissionBean bean = findByUrl(info.getAttachmentUrl());
            if (bean == null) {
                bean = new TransmissionBean();
                String fileName = stripDirectories(info.getAttachmentName());

                // Long names are cut to their first 50 characters before the last dot and keep the
                // extension; e.g. a 60-character base plus ".pdf" becomes 50 characters plus
                // ".pdf". A name with no dot, or whose only dot is the first character, stays at
                // full length.
                if (fileName.length() > 50) {
                    //如果真实文件名长度超过50字符进行处理
                    int dotIndex = fileName.lastIndexOf(".");
                    if (dotIndex > 0) {
                        String suffix = fileName.substring(dotIndex);
                        fileName = fileName.substring(0, Math.min(dotIndex, 50)) + suffix;
                    }
                }
                AppLogger.i(logTag, "check filename:" + fileName);
                bean.fileName = fileName;
                // The hash of the URL names the cache folder used below, so each URL gets its own
                // folder even when file names are the same.
                bean.urlHash = Md5Util.MD5Encode(info.getAttachmentUrl());
                String localPath = null;
                if (pathArray != null) {
                    localPath = pathArray.getString(index);
                }
                // A missing or invalid given path falls back to the global cache path, then the
                // urlHash folder, then the file name.
                if (TextUtils.isEmpty(localPath) || !FileUtils.checkPathValid(localPath)) {
                    //如果文件不存在,则缓存到缓存目录
                    String cachePath = FileUtils.getGlobalCachePath() + bean.urlHash + File.separator + bean.fileName;
                    bean.localPath = cachePath;
                } else {
                    bean.localPath = localPath;
                }
                // Status 5 (the undownload text) when nothing valid sits at the chosen path,
                // otherwise 7 (download complete).
                if (!FileUtils.checkPathValid(bean.localPath)) {
                    bean.status = 5;
                } else {
                    bean.status = 7;
                }
                bean.url = info.getAttachmentUrl();
                // The URL doubles as id, which getTransmissionBean(String), findItemIndex and
                // removeOneItem match on.
                bean.id = bean.url;
                // Only a built bean is appended; a found one keeps its row.
                list.add(bean);
            }
            index++;
        }
        // Set even when every attachment was already listed; from here on, every bound row hides
        // its op button.
        loaded = true;
        notifyDataSetChanged();
    }

    /**
     * 只保留文件名部分，去掉其中的目录
     */
    private static String stripDirectories(String name) {
        // Takes whichever separator comes last, so both slash styles work; e.g. "dir/sub\file.txt"
        // gives "file.txt", and a name with no separator comes back unchanged.
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return sep >= 0 ? name.substring(sep + 1) : name;
    }

    /**
     * 附件是否在列表内
     */
    public boolean isAttachInList(String path) {
        // Compares the exact string against each bean's localPath, so the same file written in
        // another path form is not found.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (list == null) {
            return false;
        }
        for (TransmissionBean bean : list) {
            if (bean.localPath.equals(path)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 根据url查找
     */
    private TransmissionBean findByUrl(String url) {
        // Returns the first bean whose url equals the argument, or null when none does.
        for (TransmissionBean bean : list) {
            if (url.equals(bean.url)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * 插入一条数据---到末尾
     */
    public void addOneItem(TransmissionBean bean) {
        list.add(bean);
        notifyItemRangeInserted(list.size() - 1, 1);
    }

    /**
     * 删除一条数据
     */
    public void removeOneItem(TransmissionBean bean) {
        // Matches by id rather than by object, so any bean with the same id removes the listed
        // one.
        int index = findItemIndex(bean);
        if (index != -1) {
            list.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * 根据ID获取某一条数据
     */
    public TransmissionBean getTransmissionBean(String id) {
        if (list == null) return null;
        for (TransmissionBean bean : list) {
            if (id.equals(bean.id)) {
                return bean;
            }
        }
        return null;
    }

    /**
     * 根据位置获取某一条数据
     */
    public TransmissionBean getTransmissionBean(int index) {
        if (list == null) return null;
        // No range check here: index must be from 0 to getItemCount() minus 1, or list.get throws.
        TransmissionBean bean = list.get(index);
        return bean;
    }

    /**
     * 查找指定状态的item
     */
    public List<TransmissionBean> getItemsBySpecifyStatus(String status) {
        if (list == null) return null;
        List<TransmissionBean> beanList = new ArrayList<>();
        for (TransmissionBean b : list) {
            // The status is compared as text, so callers pass e.g. "7" to collect completed
            // downloads; a new list is returned, empty when nothing matches.
            if (status.equals(String.valueOf(b.status))) {
                beanList.add(b);
            }
        }
        return beanList;
    }


    private int findItemIndex(TransmissionBean searchBean) {
        if (list == null) return -1;
        for (TransmissionBean bean : list) {
            if (bean.id.equals(searchBean.id)) {
                return list.indexOf(bean);
            }
        }
        return -1;
    }

    /**
     * 更新进度
     */
    public void updateProgress(TransmissionBean bean) {
        // An upload at 100 moves from 2 to 3 and a download at 100 from 6 to 7; every other status
        // is kept.
        if (bean.status == 2 && bean.progress >= 100) {
            bean.status = 3;
        } else if (bean.status == 6 && bean.progress >= 100) {
            bean.status = 7;
        }
        // The bean has to be in the list, as found by contains; otherwise only a warning is
        // logged.
        if (list.contains(bean)) {
            int index = list.indexOf(bean);
            if (index >= 0) {
                // Without a payload the whole row is rebound through onBindViewHolder, which shows
                // the possibly changed status.
                notifyItemChanged(index);
            }
        } else {
            AppLogger.w(logTag, "item doesn't exit");
        }
    }

    @Override
    public FileTransmissionAdapter.TransmissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransmissionViewHolder(inflater.inflate(R.layout.file_transmission_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TransmissionViewHolder holder, int position) {

        TransmissionBean bean = list.get(position);

        holder.nameText.setText(bean.fileName);
        // The op button gets itemClickListener and the whole row gets downloadClickListener, and
        // both carry the bean as tag below.
        holder.opButton.setOnClickListener(itemClickListener);
        holder.rootView.setOnClickListener(downloadClickListener);
        // Statuses 3, 4, 5, 7, 8 and 9 have no running transfer, so the bar is hidden; of these
        // only 3, 4 and 9 can show the op button, and only while loaded is false.
        if (bean.status == 3 || bean.status == 4 ||
                bean.status == 8 || bean.status == 7
                || bean.status == 5 || bean.status == 9) {
            //不在传输中的状态
            if ((bean.status != 8) && (bean.status != 7) &&
                    (bean.status != 5)) {
                if (loaded) {
                    //如果是已加载完成 直接不显示失败重传
                    holder.opButton.setVisibility(View.GONE);
                } else {
                    holder.opButton.setVisibility(View.VISIBLE);
                }
            } else {
                //隐藏下载失败重新下载的按钮
                holder.opButton.setVisibility(View.GONE);
            }
            holder.progressBar.setVisibility(View.GONE);
        } else {
            // Statuses 1, 2 and 6, and any unknown value, show the bar at bean.progress; the op
            // button follows the same loaded rule as above.
            if (loaded) {
                //如果是已加载完成 直接不显示失败重传
                holder.opButton.setVisibility(View.GONE);
            } else {
                holder.opButton.setVisibility(View.VISIBLE);
            }
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(bean.progress);
        }
        holder.opButton.setTag(bean);
        holder.rootView.setTag(bean);
        //获取文件格式用以区分icon
        String filePath = bean.fileName;
        // The icon is picked from the type of fileName, not from localPath.
        holder.fileTypeIcon.setImageResource(FileUtils.getImageResId(FileUtils.getFileType(filePath, false)));
        holder.statusText.setText(getStatusText(bean.status));
    }

    /**
     * Values outside 1 to 9, including 0, give an empty status text.
     */
    private String getStatusText(int status) {
        if (1 == status) {
            return context.getString(R.string.waiting_upload);
        } else if (2 == status) {
            return context.getString(R.string.uploading);
        } else if (3 == status) {
            return context.getString(R.string.upload_complete);
        } else if (4 == status) {
            return context.getString(R.string.upload_failed);
        } else if (5 == status) {
            return context.getString(R.string.undownload);
        } else if (6 == status) {
            return context.getString(R.string.downloading);
        } else if (7 == status) {
            return context.getString(R.string.download_complete);
        } else if (8 == status) {
            return context.getString(R.string.download_failed);
        } else if (9 == status) {
            return context.getString(R.string.waiting_download);
        }
        return "";
    }

    public void setmClick(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDownloadClick(View.OnClickListener listener) {
        this.downloadClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Looks up the row's views once at creation; rootView is the whole row, which takes the row
     * click listener and the bean tag.
     */
    public static class TransmissionViewHolder extends RecyclerView.ViewHolder {
        ImageView opButton;
        ImageView fileTypeIcon;
        TextView nameText;
        TextView statusText;
        NumberProgressBar progressBar;
        View rootView;

        public TransmissionViewHolder(View view) {
            super(view);
            opButton = view.findViewById(R.id.iv_op);
            fileTypeIcon = view.findViewById(R.id.iv_file_type);
            nameText = view.findViewById(R.id.tv_name);
            statusText = view.findViewById(R.id.tv_status);
            progressBar = view.findViewById(R.id.number_progress_bar);
            rootView = view;
        }
    }
}
