// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): vector
package org.pjsip.pjsua2;

public class CallMediaInfoVector {
    private final java.util.List<CallMediaInfo> items = new java.util.ArrayList<>();
    public void add(CallMediaInfo item) { items.add(item); }
    public CallMediaInfo get(int i) { return items.get(i); }
    public long size() { return items.size(); }
}
