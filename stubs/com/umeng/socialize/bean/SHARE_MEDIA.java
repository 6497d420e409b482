// Stand-in for the Umeng share SDK (outside service, not served): share targets.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA { WEIXIN, WEIXIN_CIRCLE, QQ, QZONE }
