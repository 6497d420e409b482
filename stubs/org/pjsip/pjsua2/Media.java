// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): a media port.
package org.pjsip.pjsua2;

public class Media {
}
