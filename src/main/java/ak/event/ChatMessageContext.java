/*
 * Bundles an Android Context, a ChatMessage and a Group into one object. The constructor takes
 * them in that order and stores each reference as given.
 */
package ak.event;

import app.im.module.ChatMessage;
import app.im.module.Group;

import android.content.Context;

public class ChatMessageContext {
    public ChatMessage message;
    public Context context;
    public Group group;

    public ChatMessageContext(Context context, ChatMessage message, Group group){
        this.group = group;
        this.message = message;
        this.context = context;
    }
}
