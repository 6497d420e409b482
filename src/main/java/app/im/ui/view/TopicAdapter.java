/*
 * Shows topics as single text rows that span the full width, with one click listener shared by
 * every row. Each row's text view carries its Topic object as a tag, so the listener can tell
 * which topic was tapped. refreshTopics replaces the contents and redraws every row.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Topic;
import app.chat.utils.AkeyChatUtils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {
    private ArrayList<Topic> topics;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    /**
     * The list is kept by reference, so refreshTopics may later change the caller's own list.
     */
    public TopicAdapter(Context context, ArrayList<Topic> topics) {
        this.topics = topics;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopicViewHolder(inflater.inflate(R.layout.text_item, parent, false));
    }

    public void refreshTopics(ArrayList<Topic> topics) {
        if (this.topics == null) {
            // With no current list, the argument is copied into a new list.
            this.topics = new ArrayList<>(topics);
            this.notifyDataSetChanged();
        } else {
            // Clearing first and then adding all keeps the same list object while replacing its
            // contents entirely.
            this.topics.clear();
            this.topics.addAll(topics);
            this.notifyDataSetChanged();
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        Topic t = topics.get(position);
        holder.topicText.setText(t.name);
        holder.topicText.setOnClickListener(clickListener);
        // The tag is the Topic itself, not its position, so a handler reads the topic straight
        // from the view.
        holder.topicText.setTag(t);
        holder.topicText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the row position.
        return position;
    }

    protected static class TopicViewHolder extends RecyclerView.ViewHolder {
        TextView topicText;

        private TopicViewHolder(View itemView) {
            super(itemView);
            topicText = (TextView) itemView.findViewById(R.id.tv_op_item);
            ViewGroup.LayoutParams lp = topicText.getLayoutParams();
            // Forces the text view to fill the row width, whatever width the layout gives it.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            topicText.setLayoutParams(lp);

            // Color and size are the same for every topic, so they are set once per holder rather
            // than on every bind.
            AkeyChatUtils.setTextColor(topicText, R.color.topic_color);
            topicText.setTextSize(16);
        }
    }
}
