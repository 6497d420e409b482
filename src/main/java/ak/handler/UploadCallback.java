/*
 * Upload listener; UploadFilesHandler reports progress, each key with its result, or failure
 * through it.
 */
package ak.handler;

public interface UploadCallback 
{
	void onFailure (java.lang.Exception ex);
	void onProcess (long current, long total);
	void onSuccess (String key, String response);
}
