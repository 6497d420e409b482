// Stand-in for the Huawei HMS push SDK (outside service, not served): a pending result.
package com.huawei.hms.support.api.push;

public class PendingResult<R> {
    private final R result;

    PendingResult(R result) { this.result = result; }

    public R await() { return result; }
}
