// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): vector
package org.pjsip.pjsua2;

public class StringVector {
    private final java.util.List<String> items = new java.util.ArrayList<>();
    public void add(String item) { items.add(item); }
    public String get(int i) { return items.get(i); }
    public long size() { return items.size(); }
}
