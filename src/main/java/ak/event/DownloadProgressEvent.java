/*
 * Reports download progress for a numeric download key and reuses one event object per key from a
 * static concurrent map. The factory refreshes the save path and both lengths on every call. The
 * static strings name the progress, success and fail states.
 */
package ak.event;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadProgressEvent {
    public long currentLength; //已下载长度
    public long totalLength;//总长度
    public long downloadKey;//下载标识
    public String savePath;
    public static String progressStatus = "progress";
    public static String successStatus = "success";
    public static String failStatus = "fail";




    //按下载标识缓存并复用事件对象
    private static ConcurrentHashMap<String,DownloadProgressEvent> eventConcurrentHashMap=new ConcurrentHashMap<>();
    /**
     * Looks up the key as its decimal string, so key 42 maps to "42". On a miss it creates and
     * caches an event with that key. The caller's path and lengths then overwrite the cached
     * object, so anyone still holding an earlier event for the same key sees the new values.
     */
    public static DownloadProgressEvent getDownloadProgressEvent(long downloadKey, long currentLength, long totalLength, String savePath){
        DownloadProgressEvent event=eventConcurrentHashMap.get(downloadKey+"");
        if(event==null) {
            event = new DownloadProgressEvent();
            event.downloadKey=downloadKey;
            eventConcurrentHashMap.put(downloadKey + "", event);
        }
        event.savePath=savePath;
        event.currentLength=currentLength;
        event.totalLength=totalLength;
        return event;
    }


    @Override
    public String toString() {
        return "DownloadProgressEvent{" +
                "mDownloadKey=" + downloadKey +
                ", mCurrentDownloadLength=" + currentLength +
                ", mTotalLength=" + totalLength +
                '}';
    }
}
