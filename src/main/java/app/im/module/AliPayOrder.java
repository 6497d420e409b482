package app.im.module;

import java.util.Map;

/**
 * Result map of a payment as the pay SDK hands it back: "resultStatus" ("9000" is paid),
 * "result" and "memo".
 */
public class AliPayOrder {

    private String resultStatus;
    private String result;
    private String memo;

    public AliPayOrder(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
