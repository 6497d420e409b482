/*
 * Backs a RecyclerView with a list of channels, where each row shows the channel's nick and
 * avatar. Rows are grouped by the first character of each channel's sort letters, and a letter
 * header appears only on the first row of each group in list order. refreshData swaps the contents
 * in place and redraws the list. Each bound row carries its ChannelInfo as the view tag and shares
 * one click listener, so that listener reads the clicked channel from the tag.
 */
package app.im.ui.view;

import app.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AvatarImageManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter {
    /**
     * Holds the list passed to the constructor by reference, so the clear and addAll in
     * refreshData also change that caller's list.
     */
    private List<ChannelInfo> channels;
    private Context context;
    private LayoutInflater inflater;

    private View.OnClickListener clickListener;

    public ChannelListAdapter(Context context, ArrayList<ChannelInfo> channelInfos) {
        this.context = context;
        this.channels = channelInfos;
        inflater = LayoutInflater.from(context);
    }

    public void refreshData(ArrayList<ChannelInfo> channelInfos) {
        if (channelInfos == null) {
            app.chat.utils.AppLogger.w("ChannelListAdapter", "channel is null cancel update");
            return;
        }
        if (channels == null)
            channels = channelInfos;
        else {
            // The snapshot is taken before clear, because channelInfos may be the same list as
            // channels, and clearing first would then empty the source too.
            List<ChannelInfo> copy = new ArrayList<ChannelInfo>(channelInfos);
            channels.clear();
            channels.addAll(copy);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelViewHolder viewHolder = new ChannelViewHolder(inflater.inflate(R.layout.simple_user_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChannelViewHolder viewHolder = (ChannelViewHolder) holder;

        ChannelInfo item = channels.get(position);

        viewHolder.nameText.setText(item.nick);
        AvatarImageManager.getInstance().displayChannel(item.avatarKey, viewHolder.avatarImage);
        viewHolder.itemView.setTag(item);
        viewHolder.itemView.setOnClickListener(clickListener);

        //根据position获取分类的首字母的Char ascii值
        int section = getSectionForPosition(position);
        //如果当前位置等于该分类首字母的Char的位置，则认为是第一次出现
        if (position == getPositionForSection(section)) {
            viewHolder.alphabetLayout.setVisibility(View.VISIBLE);
            viewHolder.alphabetText.setText(item.getSortLetters());
        } else {
            // Hiding is set explicitly because a recycled holder may still have a visible header
            // from an earlier row.
            viewHolder.alphabetLayout.setVisibility(View.GONE);
        }
    }

    public void setClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    /**
     * 获取该首字母首次出现的位置，（用于获取相应的section）
     */
    public int getPositionForSection(int section) {
        // Linear scan on every bind. It returns -1 when no row starts with that character, and
        // charAt(0) throws if any earlier row has empty sort letters.
        for (int i = 0; i < getItemCount(); i++) {
            char c = channels.get(i).getSortLetters().charAt(0);
            if (c == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 获取position处数据分类的首字母char ascii值
     */
    public int getSectionForPosition(int position) {
        // The first char widens to its int code, so it compares directly with the chars read in
        // getPositionForSection.
        return channels.get(position).getSortLetters().charAt(0);
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView alphabetText;
        ImageView avatarImage;
        LinearLayout alphabetLayout;
        View itemView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_nick);
            avatarImage = (ImageView) itemView.findViewById(R.id.iv_avatar);
            // The default channel image is set once at creation; displayChannel replaces it on
            // each bind.
            avatarImage.setImageResource(R.drawable.ic_default_channel);
            alphabetLayout = (LinearLayout) itemView.findViewById(R.id.ll_alphabetic);
            alphabetText = (TextView) itemView.findViewById(R.id.tv_alphabetic);
            this.itemView = itemView;
        }
    }
}
