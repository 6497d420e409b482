// Stand-in for the Huawei HMS push SDK (outside service, not served): the push API. A token comes
// only from a connected client, which never happens here.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;

public class HuaweiPushApi {
    public PendingResult<TokenResult> getToken(HuaweiApiClient client) {
        return new PendingResult<>(new TokenResult());
    }

    public void deleteToken(HuaweiApiClient client, String token) throws PushException {
        if (client == null || !client.isConnected()) throw new PushException("client not connected");
    }
}
