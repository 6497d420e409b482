/*
 * Holds an ABKey device's settings: its name, low-battery warning threshold and key sound flag.
 * Parcelable lets the settings travel in a Parcel.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * abkey的配置
 */

public class ABKeyConfig implements Parcelable {
    private String deviceName;
    private int lowBatteryWarningLimit;
    //是否需要播放按键提示音
    private boolean keySoundSwitch;


    public ABKeyConfig() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getLowBatteryWarningLimit() {
        return lowBatteryWarningLimit;
    }

    public void setLowBatteryWarningLimit(int lowBatteryWarningLimit) {
        this.lowBatteryWarningLimit = lowBatteryWarningLimit;
    }

    public boolean isKeySoundSwitch() {
        return keySoundSwitch;
    }

    public void setKeySoundSwitch(boolean keySoundSwitch) {
        this.keySoundSwitch = keySoundSwitch;
    }


    @Override
    public boolean equals(Object o) {
        // Falls back to Object identity, so two configs with equal fields are still unequal.
        return super.equals(o);
    }

    //------------- the codes for parcelable --------------------//

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order string, int, boolean must match the reads in the Parcel constructor, or fields
        // are read into the wrong members.
        dest.writeString(deviceName);
        dest.writeInt(lowBatteryWarningLimit);
        // The boolean is boxed and written as a tagged value, which the constructor reads back
        // with readValue.
        dest.writeValue(keySoundSwitch);
    }

    public static final Parcelable.Creator<ABKeyConfig> CREATOR = new Parcelable.Creator<ABKeyConfig>() {
        @Override
        public ABKeyConfig createFromParcel(Parcel source) {
            return new ABKeyConfig(source);
        }

        @Override
        public ABKeyConfig[] newArray(int size) {
            return new ABKeyConfig[size];
        }
    };

    /**
     * Used only through CREATOR; it reads the fields back in the order that writeToParcel wrote
     * them.
     */
    private ABKeyConfig(Parcel source) {
        deviceName = source.readString();
        lowBatteryWarningLimit = source.readInt();
        // A primitive class returns a null class loader, and a Boolean value needs none to be read
        // back.
        keySoundSwitch = (Boolean) source.readValue(boolean.class.getClassLoader());
    }
}
