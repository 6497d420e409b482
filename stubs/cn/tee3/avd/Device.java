// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): a media device.
package cn.tee3.avd;

public class Device {
    public enum DeviceStatus { none, ready, published, muted }

    private final String id;

    public Device(String id) { this.id = id; }

    public String getId() { return id; }
}
