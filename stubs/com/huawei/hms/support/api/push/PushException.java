// Stand-in for the Huawei HMS push SDK (outside service, not served): a push error.
package com.huawei.hms.support.api.push;

public class PushException extends Exception {
    public PushException(String message) { super(message); }
}
