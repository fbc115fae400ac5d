/*
 * Place record that extends the shared node fields with contact, reservation and distance details
 * plus a list of name and value pairs, all carried through a Parcel. The parent fields come first,
 * then this class's fields in one fixed order shared by the constructor and writeToParcel. The
 * pairs are Advices objects, which travel as Serializable values rather than Parcelables.
 */
package ir.bravalia.shafadoc.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class NodeModel extends BaseNodeModel {
    public String tell = "";
    public String worktime = "";
    public String nearestReserveOf = "";
    public String nearestReserveTo = "";
    public String nearestReserveDate = "";
    public int distance = 0;
    public boolean liked = false;
    public CharSequence address;
    public CharSequence services;
    public CharSequence attributeNames;
    public boolean reservationStatus;
    public List<Advices> advices;
    public int reserveStatus;

    protected NodeModel(Parcel in) {
        super(in);
        tell = in.readString();
        worktime = in.readString();
        nearestReserveOf = in.readString();
        nearestReserveTo = in.readString();
        nearestReserveDate = in.readString();
        address = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        services = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        attributeNames = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        distance = in.readInt();
        // A boolean is stored as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        reservationStatus = in.readByte() != 0;
        // Elements written by writeList are restored with the class loader of Advices, which must
        // be able to load the element class.
        advices = in.readArrayList(Advices.class.getClassLoader());
        reserveStatus = in.readInt();
    }

    public NodeModel() {
    }

    /**
     * Accessor pair for advices; the list is stored by reference, not copied.
     */
    public List<Advices> getAdvices() {
        return advices;
    }

    public void setAdvices(List<Advices> advices) {
        this.advices = advices;
    }


    /**
     * Serializable pair of strings, so writeList can store each one through Java serialization
     * without a Parcelable implementation.
     */
    public static class Advices implements Serializable {
        String fild_name;
        String fild_value;

        public Advices(String field_name, String field_value) {
            this.fild_name = field_name;
            this.fild_value = field_value;
        }

        public String getField_name() {
            return fild_name;
        }

        public void setField_name(String field_name) {
            this.fild_name = field_name;
        }

        public String getField_value() {
            return fild_value;
        }

        public void setField_value(String fild_value) {
            this.fild_value = fild_value;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(tell);
        dest.writeString(worktime);
        dest.writeString(nearestReserveOf);
        dest.writeString(nearestReserveTo);
        dest.writeString(nearestReserveDate);
        TextUtils.writeToParcel(address, dest, flags);
        TextUtils.writeToParcel(services, dest, flags);
        TextUtils.writeToParcel(attributeNames, dest, flags);
        dest.writeInt(distance);
        dest.writeByte((byte) (reservationStatus ? 1 : 0));
        // Written via writeList, each element goes in as a serialized value; a null list is read
        // back as null.
        dest.writeList(advices);
        dest.writeInt(reserveStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NodeModel> CREATOR = new Creator<NodeModel>() {
        @Override
        public NodeModel createFromParcel(Parcel in) {
            return new NodeModel(in);
        }

        @Override
        public NodeModel[] newArray(int size) {
            return new NodeModel[size];
        }
    };
}
