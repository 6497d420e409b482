/*
 * Shows bots in a RecyclerView with an alphabetic header above the first bot of each sort letter.
 * refreshData replaces the contents and notifies. onBindViewHolder fills the name and avatar,
 * takes the row's section from the first character of its sort letters, and shows the header only
 * at the first row with that character. Each row view carries its BotInfo as tag and shares one
 * click listener.
 */
package app.im.ui.view;

import app.R;
import app.im.module.BotInfo;
import app.im.sdk.manager.AvatarImageManager;
import app.chat.utils.AppLogger;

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

/**
 * 机器人Adapter
 */
public class BotListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BotInfo> bots;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public BotListAdapter(Context context, ArrayList<BotInfo> bots) {
        this.context = context;
        this.bots = bots;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null list is ignored. The incoming list is copied before clearing, so passing the
     * adapter's own list back in does not empty it.
     */
    public void refreshData(ArrayList<BotInfo> channels){
        if(channels == null) {
            AppLogger.w("BotListAdapter", "channel is null cancel update");
            return;
        }
        if(this.bots == null) {
            // With no list yet, the argument itself is adopted, so later refreshes clear and
            // refill that caller's list.
            this.bots = channels;
        }else {
            List<BotInfo> copy = new ArrayList<BotInfo>(channels);
            this.bots.clear();
            this.bots.addAll(copy);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BotViewHolder(inflater.inflate(
                R.layout.simple_user_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        BotViewHolder botHolder = (BotViewHolder) holder;
        BotInfo botInfo = bots.get(position);
        botHolder.nameText.setText(botInfo.nick);
        AvatarImageManager.getInstance().displayBot(botInfo.avatarKey, botHolder.avatarImg);
        // Example: sort letters A, A, B give sections 'A', 'A', 'B', and only positions 0 and 2
        // equal getPositionForSection, so only they show a header. This works only when bots
        // sharing a letter are adjacent.
        int section = getSectionForPosition(position);

        if (position == getPositionForSection(section)) {
            botHolder.alphabetLayout.setVisibility(View.VISIBLE);
            botHolder.alphabetText.setText(botInfo.getSortLetters());
        } else {
            botHolder.alphabetLayout.setVisibility(View.GONE);
        }

        botHolder.rootView.setTag(botInfo);
        botHolder.rootView.setOnClickListener(clickListener);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return bots == null ? 0 : bots.size();
    }

    /**
     * Uses the first character's code as the section, so sort letters must be non-empty.
     */
    public int getSectionForPosition(int position) {
        return bots.get(position).getSortLetters().charAt(0);
    }

    /**
     * Linear scan for the first bot whose sort letters start with that character; returns -1 when
     * none does.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = bots.get(i).getSortLetters();
            char firstChar = sortStr.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    public static class BotViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView avatarImg;
        LinearLayout alphabetLayout;
        TextView alphabetText;
        View rootView;

        public BotViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_nick);
            avatarImg = (ImageView) itemView.findViewById(R.id.iv_avatar);
            // The default image is set once at creation; displayBot replaces it on each bind.
            avatarImg.setImageResource(R.drawable.ic_default_bot);
            alphabetLayout = (LinearLayout) itemView.findViewById(R.id.ll_alphabetic);
            alphabetText = (TextView) itemView.findViewById(R.id.tv_alphabetic);
            this.rootView=itemView;
        }
    }
}
