/*
 * Lists the vote types to choose from, from single choice up to a multi-choice limit, each with
 * one checkbox. The constructor builds the items once from maxCount and a one-based selected
 * position. Binding only reflects each item's selected flag. selectOneItem changes the flags
 * without notifying, so the caller must refresh the list afterwards.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.StringUtils2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VoteTypeAdapter extends RecyclerView.Adapter<VoteTypeAdapter.VoteTypeViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private int selectedPosition;
    private int maxCount;
    private ArrayList<VoteTypeItem> items;
    private View.OnClickListener clickListener;

    public VoteTypeAdapter(Context context, int maxCount, int selectedPosition) {
        this.context = context;
        // -1 falls back to 2, which yields only the single-choice item.
        if (maxCount == -1) {
            this.maxCount = 2;
        } else {
            this.maxCount = maxCount;
        }
        this.selectedPosition = selectedPosition;
        initItems();
    }

    private void initItems() {
        items = new ArrayList<>(maxCount);
        // Items get one-based positions 1 to maxCount-1. A last item with position maxCount, the
        // no-limit type, is added only when maxCount is above 2. For maxCount 4 this gives single,
        // multi 2, multi 3 and no limit.
        for (int i = 0; i < maxCount - 1; i++) {
            VoteTypeItem voteTypeItem = new VoteTypeItem();
            voteTypeItem.position = i + 1;
            // selectedPosition is one-based, so item i is selected when selectedPosition equals
            // i+1.
            voteTypeItem.selected = selectedPosition - 1 == i;
            voteTypeItem.description = getDescriptionByVoteType(voteTypeItem.position, maxCount);
            items.add(voteTypeItem);
        }
        if (maxCount > 2) {
            VoteTypeItem voteTypeItem = new VoteTypeItem();
            voteTypeItem.position = maxCount;
            voteTypeItem.selected = selectedPosition == maxCount;
            voteTypeItem.description = getDescriptionByVoteType(voteTypeItem.position, maxCount);
            items.add(voteTypeItem);
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public VoteTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoteTypeViewHolder(inflater.inflate(R.layout.vote_type_item, parent, false));
    }

    /**
     * Position 1 is single choice, and a position equal to maxCount is no limit. Anything in
     * between is formatted with its count; for maxCount 5, position 3 gives the multi-x text with
     * 3.
     */
    public static String getDescriptionByVoteType(int position, int maxCount) {
        if (position == 1) {
            return StringUtils2.getStrByResId(R.string
                            .vote_type_single);
        } else if (position == maxCount) {
            return StringUtils2.getStrByResId(R.string
                            .vote_type_multi_no_limit);
        } else {
            return String.format(StringUtils2.getStrByResId(R.string
                            .vote_type_multi_x),
                    position);
        }
    }

    @Override
    public void onBindViewHolder(VoteTypeViewHolder holder, int position) {
        VoteTypeItem voteTypeItem = items.get(position);
        // index records the list position for whoever reads the tag in the click listener.
        voteTypeItem.index = position;
        holder.descView.setText(voteTypeItem.description);
        if (voteTypeItem.selected) {
            holder.checkView.setImageResource(R.drawable.content_checkbox_focused);
        } else {
            holder.checkView.setImageResource(R.drawable.content_checkbox_empty);
        }
        holder.itemView.setTag(voteTypeItem);
        holder.itemView.setOnClickListener(clickListener);
    }

    public void setmClick(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Takes a zero-based list index, not a vote-type position. Only the flags change, so call
     * notifyDataSetChanged afterwards.
     */
    public void selectOneItem(int position) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            VoteTypeItem voteTypeItem = items.get(i);
            boolean newState = i == position;
            voteTypeItem.selected = newState;
        }
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class VoteTypeViewHolder extends RecyclerView.ViewHolder {
        TextView descView;
        ImageView checkView;
        View itemView;

        public VoteTypeViewHolder(View itemView) {
            super(itemView);
            descView = (TextView) itemView.findViewById(R.id.tv_vote_type_des);
            checkView = (ImageView) itemView.findViewById(R.id.iv_vote_type_select);
            // The shared item layout also holds a ticket count, which vote types never show.
            itemView.findViewById(R.id.tv_vote_x_ticket).setVisibility(View.GONE);
            this.itemView = itemView;
        }
    }

    public static class VoteTypeItem {
        public String description;
        public int position;
        public int index;
        public boolean selected;
    }
}
