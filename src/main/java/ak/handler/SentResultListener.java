/*
 * Callback handed a sent ChatMessage together with its CodedResult.
 */
package ak.handler;

import app.im.module.ChatMessage;
import ak.event.CodedResult;

public interface SentResultListener {
	void onSentResult(ChatMessage chatMessage, CodedResult r);
}
