// Stand-in for the Xiaomi MiPush SDK (outside service, not served): a command's result.
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage {
    private String command;
    private long resultCode;
    private final List<String> commandArguments = new ArrayList<>();

    public String getCommand() { return command; }
    public long getResultCode() { return resultCode; }
    public List<String> getCommandArguments() { return commandArguments; }
}
