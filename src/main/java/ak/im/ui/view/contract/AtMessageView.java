/*
 * Declares UI callbacks for mention hints: refresh an item by list position, clear the hint, or
 * build a text view from a message.
 */
package ak.im.ui.view.contract;

import app.im.module.ChatMessage;

public interface AtMessageView {
    void updateUIAttentionAfterModifiedIt(int position);
    void clearAtMessageHint();

    void generateAtTextView(ChatMessage chatMessage);
}
