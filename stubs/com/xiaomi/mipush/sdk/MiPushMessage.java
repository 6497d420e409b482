// Stand-in for the Xiaomi MiPush SDK (outside service, not served): a pushed message.
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

public class MiPushMessage {
    private String content, alias, topic;
    private final Map<String, String> extra = new HashMap<>();

    public String getContent() { return content; }
    public String getAlias() { return alias; }
    public String getTopic() { return topic; }
    public Map<String, String> getExtra() { return extra; }
}
