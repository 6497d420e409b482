/*
 * Holds either a text string or an EnterpriseInfo mention. Each constructor sets one of them and
 * leaves the other null.
 */
package ak.event;

import app.im.module.EnterpriseInfo;

public class MentionEvent {
    public String text;
    public EnterpriseInfo mention;
    public MentionEvent(String text){
        this.text = text;
    }

    public MentionEvent(EnterpriseInfo mention){
        this.mention = mention;
    }
}
