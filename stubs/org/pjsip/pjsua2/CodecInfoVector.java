// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): vector
package org.pjsip.pjsua2;

public class CodecInfoVector {
    private final java.util.List<CodecInfo> items = new java.util.ArrayList<>();
    public void add(CodecInfo item) { items.add(item); }
    public CodecInfo get(int i) { return items.get(i); }
    public long size() { return items.size(); }
}
