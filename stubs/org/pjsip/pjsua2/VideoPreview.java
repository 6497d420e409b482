// Stand-in for the PJSIP pjsua2 SWIG binding (native SIP engine, not served): the camera preview.
package org.pjsip.pjsua2;

public class VideoPreview {
    private final VideoWindow window = new VideoWindow(pjsua2.INVALID_ID);

    public VideoPreview(int devId) { }
    public VideoWindow getVideoWindow() { return window; }
    public void start(VideoPreviewOpParam prm) throws Exception { }
    public void stop() throws Exception { }
}
