package ak.storage.callback;

import org.json.JSONObject;

/**
 * Reports one file upload: progress in bytes, then either the server's answer or the error.
 */
public interface ProcessCallback {
    void onProcess(long current, long total);

    void onSuccess(JSONObject response);

    void onFailure(Exception ex);
}
