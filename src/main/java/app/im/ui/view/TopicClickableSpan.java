/*
 * Makes a stretch of text clickable so that tapping it opens the chat screen for a topic. The
 * constructor builds the click listener, and onClick only forwards the stored topic to it.
 */
package app.im.ui.view;

import app.im.module.Topic;
import ak.im.ui.activity.IBaseActivity;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.chat.utils.AkeyChatUtils;

public class TopicClickableSpan extends ClickableSpan {

    private Topic topic;
    private TopicClickListener listener;
    private String chatTitle;

    public TopicClickableSpan(final Topic top, final IBaseActivity activity, final String title) {
        this.topic = top;
        this.chatTitle = title;
        // The listener ignores its own argument and uses the captured topic and title instead.
        listener = topic -> {
            AkeyChatUtils.startChatActivity(activity.getActivity(),
                    top.name, null, chatTitle,
                    top, null);
        };
    }


    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.handleTopicClick(topic);
        }
    }

    /**
     * Not calling super leaves the text in its normal color, and the underline is turned off.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }

    public interface TopicClickListener {
        void handleTopicClick(Topic topic);
    }
}
