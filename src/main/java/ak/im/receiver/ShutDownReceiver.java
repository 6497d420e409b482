/*
 * Reacts to the shutdown broadcast by asking AppContext to stop the app's services and then
 * disconnecting and destroying the ConnectionManager, if one exists. All of this runs on a new
 * background thread.
 */
package ak.im.receiver;

import app.AppContext;
import app.chat.utils.AppLogger;
import app.im.sdk.manager.ConnectionManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutDownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.i("ShutDownReceiver" ,"will shutdown");
        AppLogger.i("ShutDownReceiver" ,"shutdown all service");
        // onReceive runs on the main thread, so the blocking teardown is moved to its own thread.
        // onReceive returns before that work finishes.
        new Thread(){
            @Override
            public void run() {
                AppContext.sendStopService(false,false,true);
                if(ConnectionManager.Companion.getInstance() != null) {
                    // The connection is disconnected before it is destroyed.
                    ConnectionManager.Companion.getInstance().disconnect(null);
                    ConnectionManager.Companion.getInstance().destroy();
                }
            }
        }.start();
    }
}
