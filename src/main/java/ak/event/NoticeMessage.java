/*
 * Pairs a Notice object with a text string, both passed to the constructor.
 */
package ak.event;

import app.im.module.Notice;

public class NoticeMessage {
    public Notice notice;
    public String text;

    public NoticeMessage(Notice notice,String text){
        this.notice = notice;
        this.text = text;
    }
}
