package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.CallInfo;

/**
 * EventBus event about a SIP or conference call. type says what happened (1 a member's audio,
 * 2 a member's video, 3 a member was kicked, 4 the call state, 5 peer offline, 6 peer error,
 * 7 invite timeout, 8 a member entered, 9 a member left, 10 network unreachable, 11 media
 * changed); callId names the call (null for the current one); eventSource says who sent it.
 * value and callInfo carry the new state where the type has one.
 */
public class AKSipCallEvent {
    private final int type;
    private final String eventSource;
    public String callId;
    public boolean value;
    public CallInfo callInfo;

    public AKSipCallEvent(int type, String callId, String eventSource) {
        this.type = type;
        this.callId = callId;
        this.eventSource = eventSource;
    }

    public int getType() {
        return type;
    }

    public String getEventSource() {
        return eventSource;
    }
}
