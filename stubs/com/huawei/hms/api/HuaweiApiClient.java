// Stand-in for the Huawei HMS push SDK (outside service, not served): the HMS client; never connected.
package com.huawei.hms.api;

public class HuaweiApiClient {
    public interface ConnectionCallbacks {
        void onConnected();
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public boolean isConnected() { return false; }
}
