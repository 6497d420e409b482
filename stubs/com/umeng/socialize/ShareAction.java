// Stand-in for the Umeng share SDK (outside service, not served): a share request. Without the
// share service and the target apps, share() reports an error to the callback.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) { }

    public ShareAction setPlatform(SHARE_MEDIA platform) { this.platform = platform; return this; }

    public ShareAction setCallback(UMShareListener callback) { this.callback = callback; return this; }

    public ShareAction setShareContent(ShareContent content) { return this; }

    public ShareAction withMedia(UMImage image) { return this; }

    public void share() {
        if (callback != null) callback.onError(platform, new IllegalStateException("share service not available"));
    }
}
