/*
 * Fetches firmware version information from the server on a background thread, and hands the
 * results to a listener on a Handler's thread. Queued FirmwareUpdateRequests each run their
 * blocking exec() in turn. The collected results are delivered once, after all requests have
 * finished.
 */
package ak.im.firmware;

import app.chat.utils.AppLogger;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 向服务器请求最新固件信息线程
 */

public class FirmwareInfoThread extends Thread {
    /**
     * Requests are added before start(); run() iterates over this list without locking.
     */
    private List<FirmwareUpdateRequest> requests = new ArrayList<FirmwareUpdateRequest>();
    private List<VersionResult> results = new ArrayList<VersionResult>();
    private Handler handler;
    private VersionRequestListener onCompleteListener;

    public FirmwareInfoThread(FirmwareUpdateRequest reqParams) {
        super("GetNewFirmwareInfoThread");
        addRequestParams(reqParams);
    }

    public void addRequestParams(FirmwareUpdateRequest params) {
        requests.add(params);
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public VersionRequestListener getOnCompleteListener() {
        return onCompleteListener;
    }

    public void setOnCompleteListener(VersionRequestListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    public void run() {
        for (FirmwareUpdateRequest request : requests) {
            // Results keep the order of the requests, and a request that fails adds null.
            results.add(request.exec());
        }

        if (onCompleteListener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener receives this thread's own list, not a copy.
                    onCompleteListener.onRequestComplete(results);
                }
            });
        }
    }

    /**
     * 销毁线程
     */
    public void destroy(){
        try{
            interrupt();
        }catch (Exception e){
            AppLogger.w("GetNewFirmwareInfoThread", "" + e.getMessage());
        }
    }
}
