package app.im.module;

import android.net.Uri;

/**
 * One attachment being uploaded or downloaded in the transfer lists. Download status: 2 running,
 * 3 done, 5 missing, 6 loading, 7 saved, 8 failed, 9 queued (by priority); upload state: 1 added,
 * 2 uploading, 4 failed. urlHash names the cache folder of a download.
 */
public class TransmissionBean {

    public String id;
    public String url;
    public String urlHash;
    public String fileName;
    public String localPath;
    public String path;
    public Uri uri;
    public String fid;
    public int status;
    public int state;
    public int progress;
    public long priority;
    public long timestamp;
}
