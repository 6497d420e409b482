// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

/**
 * Values are stored but nothing reads them here; pjsua2 uses them for ICE, STUN and TURN.
 */
public class AccountNatConfig {
    private int contactRewriteUse;
    private boolean iceEnabled;
    private pjsua_stun_use mediaStunUse;
    private pjsua_stun_use sipStunUse;
    private pj_turn_tp_type turnConnType;
    private boolean turnEnabled;
    private String turnServer;
    private int viaRewriteUse;
    public void setContactRewriteUse(int v) { contactRewriteUse = v; }
    public void setIceEnabled(boolean v) { iceEnabled = v; }
    public void setMediaStunUse(pjsua_stun_use v) { mediaStunUse = v; }
    public void setSipStunUse(pjsua_stun_use v) { sipStunUse = v; }
    public void setTurnConnType(pj_turn_tp_type v) { turnConnType = v; }
    public void setTurnEnabled(boolean v) { turnEnabled = v; }
    public void setTurnServer(String v) { turnServer = v; }
    public void setViaRewriteUse(int v) { viaRewriteUse = v; }
}
