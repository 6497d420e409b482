/*
 * Bundles a Notice with accompanying text, both stored from the constructor arguments.
 */
package ak.event;

import app.im.module.Notice;

public class NoticeText {
    public Notice notice;
    public String text;

    public NoticeText(Notice notice,String text){
        this.notice = notice;
        this.text = text;
    }
}
