/*
 * Base class for sent-result listeners that also post upload progress. reportProgress turns bytes
 * into a whole percent and posts an "upload" AttachProgressEvent only when that percent changes.
 */
package ak.handler;

import ak.event.AttachProgressEvent;
import app.im.module.ChatMessage;
import app.chat.utils.EventBusUtils;

public abstract class UploadProgressReporter implements SentResultListener {

	int lastPercent = 0;

	void reportProgress(long current, long total, ChatMessage message) {
		
		if(total == 0) {
			return;
		}
		
		// Truncating division. Example: 512 of 2048 gives 25, and a total of zero returns before
		// dividing.
		int percent = (int) ( current * 100 / total );		
		if(lastPercent == percent) {
			return;
		}
		lastPercent = percent;
		

		AttachProgressEvent uploadProgessEvent = new AttachProgressEvent("upload", percent, message);
		EventBusUtils.sendEvent(uploadProgessEvent);		
	}

}
