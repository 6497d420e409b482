/*
 * Parses the SDK's result map once, in the constructor, and keeps resultStatus, memo, result_code
 * and auth_code for callers; there are no setters, so the object does not change afterwards.
 */
package app.im.module;

import java.util.Map;

/**
 * Result map of an authorisation as the pay SDK hands it back. Its "result" is a list like
 * success="true"&auth_code="x"&result_code="200"; with removeBrackets the quotes are dropped.
 */
public class AliAuthResult {

    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;

    public AliAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map leaves every field null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null) {
            return;
        }
        // Pairs without '=' are skipped and keys other than result_code and auth_code are ignored;
        // a repeated key keeps its last value.
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            // The length check keeps a lone quote as it is; auth_code="x" gives x only when
            // removeBrackets is set, and "x" with the quotes otherwise.
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // Only the first '=' splits, so a value may itself contain '='.
            String key = pair.substring(0, eq);
            if ("result_code".equals(key)) {
                resultCode = value;
            } else if ("auth_code".equals(key)) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getMemo() {
        return memo;
    }
}
