package ak.event;

import app.im.module.Notice;

/**
 * Asks to answer a group join request (notice) with text, e.g. "allow".
 */
public class StartHandleJoinGroupRequestEvent {
    public Notice mNotice;
    public String text;

    public StartHandleJoinGroupRequestEvent(Notice mNotice, String text) {
        this.mNotice = mNotice;
        this.text = text;
    }
}
