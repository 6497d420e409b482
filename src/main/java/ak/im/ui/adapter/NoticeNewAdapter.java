/*
 * Binds each Notice of a list into a notice_new_item row: a title with a default string in its
 * place when empty, an avatar looked up by the part of the "with" address before "@", and an
 * accept button or an answered label chosen from the notice's status. The listeners come from
 * outside, through the constructor or two setters, and all rows share them, so each bound view
 * carries its Notice as tag for the listener to read back.
 */
package ak.im.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.im.module.Notice;
import app.im.sdk.manager.AvatarImageManager;

/**
 * The notice list (friend and group requests) in layout notice_new_item: avatar, title,
 * content, time, and an accept button for a request still to answer. Every clickable view is
 * tagged with its Notice.
 */
public class NoticeNewAdapter extends RecyclerView.Adapter<NoticeNewAdapter.NoticeHolder> {

    private final Context context;
    /**
     * Never null: the constructor and setNoticeList put an empty list in place of null, so
     * getItemCount and binding need no null check.
     */
    private List<Notice> notices;
    private final View.OnClickListener acceptListener;
    private final View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private View.OnClickListener itemDeleteListener;

    public NoticeNewAdapter(Context context, List<Notice> notices, View.OnClickListener acceptListener,
                            View.OnClickListener itemClickListener) {
        this.context = context;
        this.notices = notices == null ? new ArrayList<>() : notices;
        this.acceptListener = acceptListener;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only swaps the list; the RecyclerView is not notified here, so rows change once the caller
     * notifies it.
     */
    public void setNoticeList(List<Notice> notices) {
        this.notices = notices == null ? new ArrayList<>() : notices;
    }

    /**
     * Listeners set here reach only rows bound afterwards, since onBindViewHolder hands them out
     * on each bind; until one is set it is null, and binding then clears whatever a recycled row
     * held.
     */
    public void setMItemLongClickListener(View.OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setMItemDeleteListener(View.OnClickListener listener) {
        this.itemDeleteListener = listener;
    }

    @Override
    public NoticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NoticeHolder(LayoutInflater.from(context).inflate(R.layout.notice_new_item, parent, false));
    }

    @Override
    public void onBindViewHolder(NoticeHolder holder, int position) {
        Notice notice = notices.get(position);
        holder.name.setText(TextUtils.isEmpty(notice.getTitle()) ? context.getString(R.string.known_name) : notice.getTitle());
        holder.content.setText(notice.getContent());
        holder.time.setText(notice.getTime());
        // Only the part before the first "@" is kept, so "abc@host" gives "abc"; a null address
        // gives "".
        String with = notice.getWith() == null ? "" : notice.getWith().split("@")[0];
        boolean group = notice.getType() != null && notice.getType().contains("group");
        AvatarImageManager.getInstance().displayAvatar(group ? "group" : "single", notice.getAvatarUrl(), holder.avatar, with);
        // The accept button shows only for the statuses "add_request" and "wait_handle"; any other
        // status, null included, hides it.
        boolean pending = "add_request".equals(notice.getStatus()) || "wait_handle".equals(notice.getStatus());
        holder.accept.setVisibility(pending ? View.VISIBLE : View.GONE);
        // the answer, as the detail screen tells it
        String status = notice.getStatus();
        // Three status values count as a rejection; these plus "complete" and "allow_join_group_2"
        // count as answered. The label's text is set even while hidden, to the rejected or the
        // accepted message.
        boolean rejected = "UkVKRUNU".equals(status) || "UkVKRUNUED".equals(status) || "reject_join_group_2".equals(status);
        boolean answered = rejected || "complete".equals(status) || "allow_join_group_2".equals(status);
        holder.added.setVisibility(answered ? View.VISIBLE : View.GONE);
        holder.added.setText(rejected ? R.string.you_have_rejected_the_request : R.string.you_have_accepted_the_request);

        // Tags and listeners are set again on every bind because holders are recycled across
        // positions.
        holder.name.setTag(notice);
        holder.accept.setTag(notice);
        holder.delete.setTag(notice);
        holder.itemView.setTag(notice);
        holder.accept.setOnClickListener(acceptListener);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setOnLongClickListener(itemLongClickListener);
        holder.delete.setOnClickListener(itemDeleteListener);
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    static class NoticeHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView content;
        final TextView time;
        final View accept;
        final TextView added;
        final View delete;

        NoticeHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.iv_avatar);
            name = (TextView) v.findViewById(R.id.tv_name);
            content = (TextView) v.findViewById(R.id.tv_content);
            time = (TextView) v.findViewById(R.id.tv_time);
            accept = v.findViewById(R.id.btn_accept);
            added = (TextView) v.findViewById(R.id.tv_added);
            delete = v.findViewById(R.id.iv_delete);
        }
    }
}
