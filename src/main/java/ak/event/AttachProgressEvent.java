package ak.event;

import app.im.module.ChatMessage;

/**
 * Progress in percent of an attachment transfer of a message; state names the transfer (e.g. "upload").
 */
public class AttachProgressEvent {
    public String state;
    public int percent;
    public ChatMessage msg;

    public AttachProgressEvent(String state, int percent, ChatMessage msg) {
        this.state = state;
        this.percent = percent;
        this.msg = msg;
    }

    public String getState() {
        return state;
    }

    public int getPercent() {
        return percent;
    }

    public ChatMessage getMsg() {
        return msg;
    }
}
