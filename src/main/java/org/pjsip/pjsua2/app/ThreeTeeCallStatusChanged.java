package org.pjsip.pjsua2.app;

/**
 * EventBus event: the members or their states in the current conference (3tee) call have
 * changed, so lists of members must be redrawn. roomId names the call.
 */
public class ThreeTeeCallStatusChanged {
    public final String roomId;

    public ThreeTeeCallStatusChanged(String roomId) {
        this.roomId = roomId;
    }
}
