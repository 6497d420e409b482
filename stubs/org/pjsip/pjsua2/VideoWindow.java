// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): a video window.
package org.pjsip.pjsua2;

public class VideoWindow {
    private final VideoWindowInfo info = new VideoWindowInfo();

    public VideoWindow(int windowId) { }
    public VideoWindowInfo getInfo() throws Exception { return info; }
    public void setWindow(VideoWindowHandle handle) throws Exception { }
}
