/*
 * Holds a device address and name and passes them between Android components as a Parcelable,
 * writing and reading the two strings in the same order. Equality and hashing use only the
 * address, so two instances with the same address but different names are equal and count as one
 * entry in a HashSet or one key in a HashMap.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    private String address;
    private String name;

    public BleDevice() {
    }

    /**
     * Reads address before name, matching writeToParcel.
     */
    public BleDevice(Parcel in) {
        this.address = in.readString();
        this.name = in.readString();
    }

    public String getAddress() {
        return address;
    }


    public void setAddress(String address) {
        this.address = address;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BleDevice [address=" + address + ", name=" + name + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    /**
     * Hashes only address, to stay consistent with equals; a null address hashes to 31 (31 * 1 +
     * 0).
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match rather than instanceof, so an instance of a subclass is
        // never equal to a plain BleDevice.
        if (getClass() != obj.getClass())
            return false;
        BleDevice other = (BleDevice) obj;
        // Two null addresses count as equal.
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        return true;
    }
}
