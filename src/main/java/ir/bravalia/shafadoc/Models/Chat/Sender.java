/*
 * Describes a chat participant by id, username, email, avatar and __v, and is shared by
 * ChatModel.users, LatestMessage.sender and DetailChatModel.sender. It parcels id, username, email
 * and an optional v in a fixed order, and CREATOR reads them back through the protected
 * constructor. avatar is never parcelled.
 */
package ir.bravalia.shafadoc.Models.Chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Sender implements Parcelable {

    private String username;

    private String email;

    /**
     * Untyped and kept as it arrives; it is never written to the parcel, so it is null after
     * unparcelling.
     */
    private Object avatar;

    /**
     * Boxed so an absent value stays null; the parcel puts a presence byte in front of it.
     */
    private Long v;

    private String _id;

    @SerializedName("_id")
    public String getID() {
        return _id;
    }

    @SerializedName("_id")
    public void setID(String value) {
        this._id = value;
    }

    @SerializedName("username")
    public String getUsername() {
        return username;
    }

    @SerializedName("username")
    public void setUsername(String value) {
        this.username = value;
    }

    @SerializedName("email")
    public String getEmail() {
        return email;
    }

    @SerializedName("email")
    public void setEmail(String value) {
        this.email = value;
    }

    @SerializedName("avatar")
    public Object getAvatar() {
        return avatar;
    }

    @SerializedName("avatar")
    public void setAvatar(Object value) {
        this.avatar = value;
    }

    @SerializedName("__v")
    public Long getV() {
        return v;
    }

    @SerializedName("__v")
    public void setV(Long value) {
        this.v = value;
    }

    /**
     * Builds a sender known only by its id; every other field stays null.
     */
    public Sender(String senderID) {
        this._id = senderID;
    }

    protected Sender(Parcel in) {
        _id = in.readString();
        username = in.readString();
        email = in.readString();
        // A presence byte of 0 means writeToParcel saw null and wrote no long after it.
        if (in.readByte() == 0) {
            v = null;
        } else {
            v = in.readLong();
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_id);
        parcel.writeString(username);
        parcel.writeString(email);
        // Writes 0 alone for null, or 1 followed by the long, so the reader consumes exactly what
        // was written.
        if (v == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(v);
        }
    }

    /**
     * Used directly by ChatModel's createTypedArray and indirectly by readParcelable in
     * LatestMessage.
     */
    public static final Creator<Sender> CREATOR = new Creator<Sender>() {
        @Override
        public Sender createFromParcel(Parcel in) {
            return new Sender(in);
        }

        @Override
        public Sender[] newArray(int size) {
            return new Sender[size];
        }
    };

}
