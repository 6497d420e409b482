// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): a video renderer.
package cn.tee3.avd;

public class VideoRenderer {
    public enum ScalingType { Scale_Aspect_Fit, Scale_Aspect_Full }

    public void setScalingType(ScalingType type) { }
    public void setCallbacks(Object callbacks) { }
}
