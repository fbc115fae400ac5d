/*
 * Small id and title pair tied to a doctor id, parceled and used as the element type of DocModel's
 * sp and taxo lists.
 */
package ir.bravalia.shafadoc.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class HospitalSpModel implements Parcelable {

    public String title;
    public int id;
    public int docId;

    /**
     * Arguments come as docId, id, title, while the parcel order is title, id, docId; the two
     * orders are independent.
     */
    public HospitalSpModel(int docId, int id, String title) {
        this.docId = docId;
        this.id = id;
        this.title = title;
    }

    public HospitalSpModel() {
    }


    /**
     * Reads title, id, docId, the exact order writeToParcel writes.
     */
    protected HospitalSpModel(Parcel in) {
        title = in.readString();
        id = in.readInt();
        docId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(id);
        dest.writeInt(docId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HospitalSpModel> CREATOR = new Creator<HospitalSpModel>() {
        @Override
        public HospitalSpModel createFromParcel(Parcel in) {
            return new HospitalSpModel(in);
        }

        @Override
        public HospitalSpModel[] newArray(int size) {
            return new HospitalSpModel[size];
        }
    };

}
