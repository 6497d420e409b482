// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): the engine; calls return and
// nothing is started.
package org.pjsip.pjsua2;

public class Endpoint {
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();
    private int transports;

    public void libCreate() throws Exception { }
    public void libInit(EpConfig cfg) throws Exception { }
    public void libStart() throws Exception { }
    public void libDestroy() throws Exception { }
    public void delete() { }
    /**
     * Always true here; pjsua2 returns false for a thread not yet registered with PJLIB.
     */
    public boolean libIsThreadRegistered() { return true; }
    public void libRegisterThread(String name) throws Exception { }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        return transports++;
    }

    /**
     * Always empty here; pjsua2 lists its video codecs.
     */
    public CodecInfoVector videoCodecEnum() throws Exception { return new CodecInfoVector(); }
    public VidCodecParam getVideoCodecParam(String codecId) throws Exception { return new VidCodecParam(); }
    public void setVideoCodecParam(String codecId, VidCodecParam param) throws Exception { }
    public AudDevManager audDevManager() { return audDevManager; }
    public VidDevManager vidDevManager() { return vidDevManager; }
}
