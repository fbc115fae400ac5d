/*
 * Comment record that nests its replies as a tree, each reply being another CommentModel parceled
 * through the same CREATOR.
 */
package ir.bravalia.shafadoc.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CommentModel implements Parcelable {
    public long id;
    public String name;
    public String text;
    public String date;
    public int layer;
    public List<CommentModel> replies;

    protected CommentModel(Parcel in) {
        id = in.readLong();
        // layer is read right after id, matching the write order rather than the field declaration
        // order.
        layer = in.readInt();
        name = in.readString();
        text = in.readString();
        date = in.readString();
        // Recurses through CREATOR for each reply, so a thread of any depth round-trips; a null
        // replies list is written as a null marker and read back as null.
        replies = in.createTypedArrayList(CREATOR);
    }

    public CommentModel() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(layer);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeString(date);
        dest.writeTypedList(replies);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };


}
