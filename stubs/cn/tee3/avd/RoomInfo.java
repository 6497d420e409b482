// Stand-in for the 3tee AVD video-conference SDK (outside service, not served): a room's settings.
package cn.tee3.avd;

public class RoomInfo {
    public enum RoomStatus { normal, locked, closed }

    private String roomId;

    public String getRoomId() { return roomId; }
    public void setRoomId(String roomId) { this.roomId = roomId; }
    public void setAppRoomId(String appRoomId) { }
    public void setHostPassword(String password) { }
    public void setMaxAttendee(int n) { }
    public void setMaxAudio(int n) { }
    public void setMaxVideo(int n) { }
    public void setOwnerId(String ownerId) { }
    public void setRoomMode(int mode) { }
}
