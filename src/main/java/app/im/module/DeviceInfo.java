/*
 * Holds descriptive properties of a device plus a short rolling history of battery readings.
 * String fields default to empty strings, so toString prints blanks rather than null until the
 * setters run. The battery list is guarded by the object's lock: addBatteryLevel keeps at most the
 * three newest readings, getBatteryLevel averages them and clearBatteryLevel empties the history.
 * The other fields have plain unsynchronized getters and setters.
 */
package app.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备属性类,用来记录设备信息
 */
public class DeviceInfo {

    /**
     * 软件版本
     */
    private String softwareRevision = "";

    /**
     * 硬件版本
     */
    private String hardwareRevision = "";

    /**
     * 固件版本
     */
    private String firmwareRevision = "";
    /**
     * 厂商
     */
    private String manufacturerName = "";
    /**
     * 型号
     */
    private String modelNumber = "";

    /**
     * 序列号
     */
    private String serialNumber = "";
    /**
     * 系统ID
     */
    private String systemId = "";

    /**
     * A rolling window of readings with the oldest at index 0. It is touched only from the
     * synchronized methods.
     */
    private List<Short> batteryLevels = new ArrayList<Short>();

    /**
     * 设备容量
     */
    private String capacity = "";

    /**
     * 设备是否在位
     */
    private boolean reign = false;

    public boolean isReign() {
        return reign;
    }

    public void setReign(boolean reign) {
        this.reign = reign;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    /**
     * 返回已记录电量的平均值，没有记录时返回-1
     */
    public synchronized short getBatteryLevel() {
        // Calling the synchronized count method here is fine because the lock is reentrant.
        int count = getBatteryLevelCount();
        if (count == 0)
            return -1;
        // The sum is kept in a short, and the compound += narrows each addition back to short.
        short sum = 0;
        for (int i = 0; i < count; i++) {
            sum += batteryLevels.get(i);
        }
        // Integer division truncates: readings 80, 90 and 100 give 270 / 3 = 90, while 80 and 81
        // give 161 / 2 = 80.
        return (short) (sum / count);
    }

    public synchronized int getBatteryLevelCount() {
        return batteryLevels.size();
    }

    /**
     * 最多保留最近3次电量记录
     */
    public synchronized void addBatteryLevel(short batteryLevel) {
        // Once three readings are held, the oldest is dropped before the new one is appended. A
        // fourth reading of 70 after 80, 90 and 100 leaves 90, 100, 70.
        if (batteryLevels.size() == 3) {
            batteryLevels.remove(0);
        }
        batteryLevels.add(batteryLevel);
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public synchronized void clearBatteryLevel() {
        batteryLevels.clear();
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    @Override
    public String toString() {
        // Shows -1 for the battery when no readings have been recorded.
        return " 电量 :" + this.getBatteryLevel()
                + " 固件版本:" + this.getFirmwareRevision()
                + " 硬件版本:" + this.getHardwareRevision()
                + " 厂商:" + this.getManufacturerName()
                + " 型号:" + this.getModelNumber()
                + " 序列号:" + this.getSerialNumber()
                + " 软件版本:" + this.getSoftwareRevision()
                + " 设备名:" + this.getSystemId()
                + " 是否在位: " + (reign ? "在位" : "不在位");

    }
}
