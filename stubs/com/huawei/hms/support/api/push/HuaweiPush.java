// Stand-in for the Huawei HMS push SDK (outside service, not served): entry to the push API.
package com.huawei.hms.support.api.push;

public final class HuaweiPush {
    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi();
}
