/*
 * Stops the Service that created this receiver when the broadcast arrives. The receiver holds a
 * reference to that service.
 */
package ak.im.receiver;

import app.chat.utils.AppLogger;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopServiceReceiver extends BroadcastReceiver {

    /**
     * The Service passed in by the owner, which stopSelf is called on. A null value turns
     * onReceive into a logging no-op.
     */
    private Service service;

    public StopServiceReceiver(Service service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.i("StopServiceReceiver" ,"recv stop service");
        if(service != null){
            service.stopSelf();
        }
    }
}
