/*
 * Common fields of a listed place or person, parceled in a fixed order that subclasses extend by
 * reading and writing the parent part first.
 */
package ir.bravalia.shafadoc.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BaseNodeModel implements Parcelable {
    public long id;
    public CharSequence name;
    public String avatar;
    public int like;
    public int type;
    public int cityId;

    /**
     * Package-private, so only classes in this package, such as the subclasses, can create an
     * empty instance.
     */
    BaseNodeModel() {
    }

    protected BaseNodeModel(Parcel in) {
        id = in.readLong();
        // name is a CharSequence, so it goes through TextUtils to keep any styling spans across
        // the parcel.
        name = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        avatar = in.readString();
        like = in.readInt();
        type = in.readInt();
        cityId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        TextUtils.writeToParcel(name, dest, flags);
        dest.writeString(avatar);
        dest.writeInt(like);
        dest.writeInt(type);
        dest.writeInt(cityId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BaseNodeModel> CREATOR = new Creator<BaseNodeModel>() {
        @Override
        public BaseNodeModel createFromParcel(Parcel in) {
            return new BaseNodeModel(in);
        }

        @Override
        public BaseNodeModel[] newArray(int size) {
            return new BaseNodeModel[size];
        }
    };

}
