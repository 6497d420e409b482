package app.im.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.R;
import app.chat.utils.TimeUtils;
import app.im.module.BotInfo;
import app.im.module.ChannelInfo;
import app.im.module.ChatHisBean;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AvatarImageManager;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;

/**
 * The chat sessions list (layout session_item): avatar, name (tagged with its ChatHisBean),
 * last message, time and unread count, for single, group, channel and bot chats and the notice
 * service.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionHolder> {

    private final Context context;
    private final List<Object> sessions;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public SessionAdapter(Context context, List<Object> sessions) {
        this.context = context;
        this.sessions = sessions;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    private int indexOf(String with) {
        for (int i = 0; i < sessions.size(); i++) {
            Object o = sessions.get(i);
            if (o instanceof ChatHisBean && with != null && with.equals(((ChatHisBean) o).getWith())) {
                return i;
            }
        }
        return -1;
    }

    public void refreshSessionViewByWith(String with) {
        int i = indexOf(with);
        if (i >= 0) {
            notifyItemChanged(i);
        }
    }

    public void removeSession(String with) {
        int i = indexOf(with);
        if (i >= 0) {
            sessions.remove(i);
            notifyItemRemoved(i);
        }
    }

    public void notifyGroupAvatarChanged(Group group) {
        if (group != null) {
            refreshSessionViewByWith(group.getName());
        }
    }

    @Override
    public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SessionHolder(LayoutInflater.from(context).inflate(R.layout.session_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SessionHolder holder, int position) {
        ChatHisBean bean = (ChatHisBean) sessions.get(position);
        String with = bean.getWith();
        String simple = with == null ? "" : with.split("@")[0];
        String name = simple;
        holder.security.setVisibility(View.INVISIBLE);
        if ("notice_service".equals(with)) {
            name = context.getString(R.string.friend_notify);
            holder.avatar.setImageResource(R.drawable.session_icon_app);
        } else if ("group".equals(bean.getChatType())) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(simple);
            if (group != null) {
                name = group.getNickName();
                holder.security.setVisibility(group.isSecurity() ? View.VISIBLE : View.INVISIBLE);
                AvatarImageManager.getInstance().displayGroupAvatar(group, holder.avatar);
            }
        } else if ("channel".equals(bean.getChatType())) {
            ChannelInfo channel = ChannelManager.getSingleton().getChannelByName(simple);
            if (channel != null) {
                name = channel.nick;
                AvatarImageManager.getInstance().displayChannel(channel.avatarKey, holder.avatar);
            }
        } else if ("bot".equals(bean.getChatType())) {
            BotInfo bot = BotManager.getSingleton().getBotByName(simple);
            if (bot != null) {
                name = bot.nick;
                AvatarImageManager.getInstance().displayBot(bot.avatarKey, holder.avatar);
            }
        } else {
            User user = UserManager.getInstance().getUserIncontacters(with);
            if (user != null) {
                name = user.getDisplayName();
                holder.security.setVisibility(TextUtils.isEmpty(user.getBindingID()) ? View.INVISIBLE : View.VISIBLE);
                AvatarImageManager.getInstance().displayUserAvatar(user, holder.avatar);
            }
        }
        holder.name.setText(name);
        holder.name.setTag(bean);
        holder.content.setText(summary(bean));
        holder.time.setText(bean.msgTime > 0 ? TimeUtils.getMDHM(bean.msgTime) : "");
        int unread = bean.getUnreadCount();
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener == null ? null : v -> longClickListener.onLongClick(v) || true); // the press shows the menu, not the chat too
    }

    /** The last message as the chat's @ header sums it up: a burn message's placeholder, a card, an article's or a link's title, else its text. */
    private String summary(ChatHisBean bean) {
        ChatMessage message = new ChatMessage();
        message.setContent(bean.getContent());
        if ("burn_after_read".equals(bean.getDestroy())) { // as the notification and the search rows: never the burn message's words
            return context.getString(R.string.this_is_should_burn_msg);
        } else if ("card".equals(bean.getType())) {
            return context.getString(R.string.get_a_card);
        } else if ("articles".equals(bean.getType())) {
            return context.getString(R.string.atten_msg_article_hint, message.getArticleTitle());
        } else if ("webpage".equals(bean.getType())) {
            message.loadShareInfoFromContent(bean.getContent());
            return context.getString(R.string.session_share_web_hint, message.getShareInfo().getTitle());
        }
        return bean.getContent();
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    static class SessionHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView content;
        final TextView time;
        final TextView unread;
        final ImageView security;

        SessionHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.contact_avatar_img);
            name = (TextView) v.findViewById(R.id.contact_name_txt);
            content = (TextView) v.findViewById(R.id.session_content_txt);
            time = (TextView) v.findViewById(R.id.session_time_txt);
            unread = (TextView) v.findViewById(R.id.unread_count_txt);
            security = (ImageView) v.findViewById(R.id.security_img);
        }
    }
}
