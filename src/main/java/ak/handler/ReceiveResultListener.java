/*
 * Single-method callback that is handed a received ChatMessage.
 */
package ak.handler;

import app.im.module.ChatMessage;

public interface ReceiveResultListener {

	void onRecvResult(ChatMessage cm);
}
