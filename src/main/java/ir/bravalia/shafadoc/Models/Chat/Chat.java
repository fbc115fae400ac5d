/*
 * Holds one chat record whose fields carry the JSON key names, with v mapped to __v, and lets
 * Android pass it between components as a Parcelable. writeToParcel flattens the fields in a fixed
 * order, and CREATOR rebuilds an instance through the protected Parcel constructor, which must
 * read in that same order. users and unreadMessages are untyped Object arrays, so their elements
 * go through Parcel's generic value encoding instead of a typed creator.
 */
package ir.bravalia.shafadoc.Models.Chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Chat implements Parcelable {

    private String _id;

    private boolean isGroupChat;

    /**
     * Elements are untyped and kept as they arrive; each one must be a type Parcel.writeValue
     * accepts for writeToParcel to succeed.
     */
    private Object[] users;

    private String chatName;

    private String createdAt;

    private String updatedAt;

    /**
     * Stored as a primitive long, so a missing key leaves 0 rather than null.
     */
    @SerializedName("__v")
    private long v;

    /**
     * Only a string here, whereas ChatModel maps the same key to a LatestMessage object.
     */
    private String latestMessage;

    private Object[] unreadMessages;


    //Getters and setters
    @SerializedName("_id")
    public String getID() {
        return _id;
    }

    @SerializedName("_id")
    public void setID(String value) {
        this._id = value;
    }

    @SerializedName("isGroupChat")
    public boolean getIsGroupChat() {
        return isGroupChat;
    }

    @SerializedName("isGroupChat")
    public void setIsGroupChat(boolean value) {
        this.isGroupChat = value;
    }

    @SerializedName("users")
    public Object[] getUsers() {
        return users;
    }

    @SerializedName("users")
    public void setUsers(Object[] value) {
        this.users = value;
    }

    @SerializedName("chatName")
    public String getChatName() {
        return chatName;
    }

    @SerializedName("chatName")
    public void setChatName(String value) {
        this.chatName = value;
    }

    @SerializedName("createdAt")
    public String getCreatedAt() {
        return createdAt;
    }

    @SerializedName("createdAt")
    public void setCreatedAt(String value) {
        this.createdAt = value;
    }

    @SerializedName("updatedAt")
    public String getUpdatedAt() {
        return updatedAt;
    }

    @SerializedName("updatedAt")
    public void setUpdatedAt(String value) {
        this.updatedAt = value;
    }

    @SerializedName("__v")
    public long getV() {
        return v;
    }

    @SerializedName("__v")
    public void setV(long value) {
        this.v = value;
    }

    @SerializedName("latestMessage")
    public String getLatestMessage() {
        return latestMessage;
    }

    @SerializedName("latestMessage")
    public void setLatestMessage(String value) {
        this.latestMessage = value;
    }

    @SerializedName("unreadMessages")
    public Object[] getUnreadMessages() {
        return unreadMessages;
    }

    @SerializedName("unreadMessages")
    public void setUnreadMessages(Object[] value) {
        this.unreadMessages = value;
    }

    /**
     * Reads in the order writeToParcel writes, which differs from declaration order: both arrays
     * come last, after latestMessage.
     */
    protected Chat(Parcel in) {
        _id = in.readString();
        // writeToParcel stores 1 for true and 0 for false; any nonzero byte reads as true.
        isGroupChat = in.readByte() != 0;
        chatName = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        v = in.readLong();
        latestMessage = in.readString();
        // readArray gives back null when a null array was written, and resolves element classes
        // with this class's loader.
        users = in.readArray(Chat.class.getClassLoader());
        unreadMessages = in.readArray(Chat.class.getClassLoader());
    }



    @Override
    public int describeContents() {
        // Nothing written needs special handling such as file descriptors, so no content flags are
        // set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_id);
        parcel.writeByte((byte) (isGroupChat ? 1 : 0));
        parcel.writeString(chatName);
        parcel.writeString(createdAt);
        parcel.writeString(updatedAt);
        parcel.writeLong(v);
        parcel.writeString(latestMessage);
        parcel.writeArray(users);
        parcel.writeArray(unreadMessages);
    }


    /**
     * Parcel uses this to rebuild instances; newArray only allocates an array of nulls for the
     * caller to fill.
     */
    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
