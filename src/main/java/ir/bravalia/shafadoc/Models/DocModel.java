/*
 * Doctor profile that extends the shared node fields with text details, styled text blocks and
 * three lists, all carried through a Parcel. The parent fields are read and written first, then
 * this class's fields in one fixed order that the constructor and writeToParcel must keep
 * identical.
 */
package ir.bravalia.shafadoc.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class DocModel extends BaseNodeModel {
    /**
     * The empty-string defaults hold only for objects built with the no-arg constructor; the
     * parcel constructor overwrites them with whatever was written, including null.
     */
    public String education = "";
    public String description= "";
    public String degree= "";
    public String doc_type = "";
    public boolean liked = false;
    public List<NodeModel> memberShip;
    public List<HospitalSpModel> sp;
    public List<HospitalSpModel> taxo;
    public CharSequence proficiency;
    public CharSequence boardCertification;
    public CharSequence fellowship;
    public CharSequence attributeNames;
    public int reserveStatus;

    public DocModel() {
    }

    protected DocModel(Parcel in) {
        super(in);
        education = in.readString();
        description = in.readString();
        degree = in.readString();
        doc_type = in.readString();
        reserveStatus = in.readInt();
        boardCertification = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        proficiency = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        fellowship = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        attributeNames = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        // Each list is rebuilt with its element type's CREATOR; memberShip holds NodeModel entries
        // while sp and taxo both hold HospitalSpModel entries.
        memberShip = in.createTypedArrayList(NodeModel.CREATOR);
        sp = in.createTypedArrayList(HospitalSpModel.CREATOR);
        taxo = in.createTypedArrayList(HospitalSpModel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(education);
        dest.writeString(description);
        dest.writeString(degree);
        dest.writeString(doc_type);
        dest.writeInt(reserveStatus);
        // The four CharSequence fields go through TextUtils so spans survive, in the same order
        // the constructor reads them.
        TextUtils.writeToParcel(boardCertification, dest, flags);
        TextUtils.writeToParcel(proficiency, dest, flags);
        TextUtils.writeToParcel(fellowship, dest, flags);
        TextUtils.writeToParcel(attributeNames, dest, flags);
        dest.writeTypedList(memberShip);
        dest.writeTypedList(sp);
        dest.writeTypedList(taxo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DocModel> CREATOR = new Creator<DocModel>() {
        @Override
        public DocModel createFromParcel(Parcel in) {
            return new DocModel(in);
        }

        @Override
        public DocModel[] newArray(int size) {
            return new DocModel[size];
        }
    };

}
