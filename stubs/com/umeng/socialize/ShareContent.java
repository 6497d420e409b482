// Stand-in for the Umeng share SDK (outside service, not served): what is shared.
package com.umeng.socialize;

public class ShareContent {
    public String mTargetUrl;
    public String mText;
    public String mTitle;
}
