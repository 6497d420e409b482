package ak.storage.upload;

import java.util.Map;

/**
 * Extra form fields sent with an upload, beside the token, the key and the file.
 */
public class RequestParams {
    public Map<String, String> paramMap;
}
