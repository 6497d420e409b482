// Stand-in for the Umeng share SDK (outside service, not served): a share's outcome.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
    void onResult(SHARE_MEDIA platform);
    void onError(SHARE_MEDIA platform, Throwable t);
    void onCancel(SHARE_MEDIA platform);
}
