// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): plain value holder
package org.pjsip.pjsua2;

public class WindowHandle {
    private Object window;
    public void setWindow(Object v) { window = v; }
}
