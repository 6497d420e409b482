// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): vector
package org.pjsip.pjsua2;

public class CodecFmtpVector {
    private final java.util.List<CodecFmtp> items = new java.util.ArrayList<>();
    public void add(CodecFmtp item) { items.add(item); }
    public CodecFmtp get(int i) { return items.get(i); }
    public long size() { return items.size(); }
}
