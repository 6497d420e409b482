// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): constants
package org.pjsip.pjsua2;

public class pjsua2 {
    public static final int INVALID_ID = -1;
}
