/*
 * Service record built on the shared node fields, with its own contact, reservation, capacity and
 * owning node details, carried through a Parcel.
 */
package ir.bravalia.shafadoc.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ServiceModel extends BaseNodeModel implements Parcelable {

    public String tell = "";
    public String worktime = "";
    public String nearestReserveOf = "";
    public String nearestReserveTo = "";
    public String nearestReserveDate = "";
    public String nodeName;
    public int distance = 0;
    public boolean liked = false;
    public CharSequence address;
    public boolean reservationStatus;
    public boolean hasCapacity;
    public String description;
    public long nodeId;

    /**
     * Reads only the fields declared in this class, in the same order writeToParcel writes them;
     * any change must be made to both.
     */
    protected ServiceModel(Parcel in) {
        tell = in.readString();
        worktime = in.readString();
        nearestReserveOf = in.readString();
        nearestReserveTo = in.readString();
        nearestReserveDate = in.readString();
        address = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        distance = in.readInt();
        // Each boolean takes one byte, 1 for true and 0 for false; reservationStatus, hasCapacity
        // and liked are read in that relative order.
        reservationStatus = in.readByte() != 0;
        hasCapacity = in.readByte() != 0;
        description = in.readString();
        // nodeId is a long and must be read with readLong to match writeLong; reading it as an int
        // would misalign nodeName and liked.
        nodeId = in.readLong();
        nodeName = in.readString();
        liked = in.readByte() != 0;
    }

    public ServiceModel() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tell);
        dest.writeString(worktime);
        dest.writeString(nearestReserveOf);
        dest.writeString(nearestReserveTo);
        dest.writeString(nearestReserveDate);
        // address goes through TextUtils so its spans survive the parcel.
        TextUtils.writeToParcel(address, dest, flags);
        dest.writeInt(distance);
        dest.writeByte((byte) (reservationStatus ? 1 : 0));
        dest.writeByte((byte) (hasCapacity ? 1 : 0));
        dest.writeString(description);
        dest.writeLong(nodeId);
        dest.writeString(nodeName);
        dest.writeByte((byte) (liked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServiceModel> CREATOR = new Creator<ServiceModel>() {
        @Override
        public ServiceModel createFromParcel(Parcel in) {
            return new ServiceModel(in);
        }

        @Override
        public ServiceModel[] newArray(int size) {
            return new ServiceModel[size];
        }
    };


}
