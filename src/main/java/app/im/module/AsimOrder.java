/*
 * Holds one order record (order id, item count, paid amount, finish time, pay type, order type, a
 * list of active code strings and an expiry time) and passes it between Android components as a
 * Parcelable. The no-argument constructor fills empty strings and zeros, while the Parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them, so the two
 * must always change together. compareTo sorts by finishTime in descending order, so sorting a
 * list of orders puts the most recently finished one first.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AsimOrder implements Parcelable, Comparable<AsimOrder> {

    private String orderID;
    private long count;
    private long payAmount;
    private long finishTime;
    private String payType;
    private String orderType;
    private List<String> activeCodeDetails;
    private long expTime;

    /**
     * Text fields start as empty strings rather than null, so toString prints blanks on a fresh
     * order; activeCodeDetails stays null until it is set.
     */
    public AsimOrder() {
        orderID = "";
        count = 0;
        payAmount = 0;
        finishTime = 0;
        payType = "";
        orderType = "";
        activeCodeDetails = null;
        expTime = 0;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(long payAmount) {
        this.payAmount = payAmount;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public List<String> getActiveCodeDetails() {
        return activeCodeDetails;
    }

    public void setActiveCodeDetails(List<String> activeCodeDetails) {
        this.activeCodeDetails = activeCodeDetails;
    }

    public long getExpTime() {
        return expTime;
    }

    public void setExpTime(long expTime) {
        this.expTime = expTime;
    }

    @Override
    public int compareTo(AsimOrder order) {

        // A null argument counts as equal instead of throwing.
        if (order == null) {
            return 0;
        }
        // The comparison is reversed on purpose: with finish times 200 and 100, the order
        // finishing at 200 returns -1 and sorts first. Comparing explicitly, rather than casting
        // the long difference to int, keeps large time gaps from overflowing and flipping the
        // sign.
        long afinish = this.finishTime;
        long bfinish = order.getFinishTime();
        if (afinish > bfinish) {
            return -1;
        } else if (afinish < bfinish) {
            return 1;
        } else {
            return 0;
        }

    }


    @Override
    public String toString() {

        return "order id:" + orderID + " order type:" + orderType
                + " pay type:" + payType + " count:" + count + " amount:" + payAmount;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format. The protected Parcel constructor must read the same
        // types in the same sequence, including the list before expTime.
        dest.writeString(orderID);
        dest.writeLong(count);
        dest.writeLong(payAmount);
        dest.writeLong(finishTime);
        dest.writeString(payType);
        dest.writeString(orderType);
        dest.writeList(activeCodeDetails);
        dest.writeLong(expTime);
    }

    /**
     * Parcelable requires this creator; createFromParcel hands the parcel to the protected
     * constructor, which reads the fields back.
     */
    public static final Parcelable.Creator<AsimOrder> CREATOR = new Parcelable.Creator<AsimOrder>() {
        @Override
        public AsimOrder createFromParcel(Parcel in) {
            return new AsimOrder(in);
        }

        @Override
        public AsimOrder[] newArray(int size) {
            return new AsimOrder[size];
        }
    };

    protected AsimOrder(Parcel in) {
        this.orderID = in.readString();
        this.count = in.readLong();
        this.payAmount = in.readLong();
        this.finishTime = in.readLong();
        this.payType = in.readString();
        this.orderType = in.readString();
        // readArrayList mirrors writeList above and uses the given class loader to resolve element
        // types. A list written as null reads back as null.
        this.activeCodeDetails = in.readArrayList(AsimOrder.class.getClassLoader());
        this.expTime = in.readLong();
    }

}
