// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class VidCodecParam {
    private CodecFmtpVector decFmtp = new CodecFmtpVector();
    private MediaFormatVideo decFmt = new MediaFormatVideo();
    private MediaFormatVideo encFmt = new MediaFormatVideo();
    private boolean ignoreFmtp;
    public CodecFmtpVector getDecFmtp() { return decFmtp; }
    public MediaFormatVideo getDecFmt() { return decFmt; }
    public MediaFormatVideo getEncFmt() { return encFmt; }
    public void setIgnoreFmtp(boolean v) { ignoreFmtp = v; }
}
