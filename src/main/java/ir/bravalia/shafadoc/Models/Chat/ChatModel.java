/*
 * Describes a chat as listed for the user, with typed participants, a nested latest message, time
 * strings, a default message and a local user_state flag. It is Parcelable: writeToParcel flattens
 * the scalar fields first and then users, latestMessage and unreadMessages, and the protected
 * constructor reads them back in that order. users goes through Sender's own creator, and
 * latestMessage is nested with its class name so LatestMessage rebuilds itself. user_state is kept
 * only in memory and is not part of the parcel.
 */
package ir.bravalia.shafadoc.Models.Chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChatModel implements Parcelable {


    /**
     * Typed as Sender, unlike Chat.users, so the array is parcelled element by element with
     * Sender.CREATOR instead of generic values.
     */
    private Sender[] users;

    private String chatName;

    private String createdAt;

    private long __v;

    /**
     * A nested object here, while Chat keeps the same key as a plain string.
     */
    private LatestMessage latestMessage;

    private Object[] unreadMessages;
    private String _id;
    private boolean isGroupChat;
    /**
     * startTime, endTime and defaultMessage are kept as raw strings; nothing in this class parses
     * them.
     */
    private String startTime;
    private String endTime;
    private String defaultMessage;
    private String updatedAt;

    /**
     * Not written by writeToParcel, so an instance rebuilt from a parcel starts again with false
     * from this initializer.
     */
    private Boolean user_state = false;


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
    public Sender[] getUsers() {
        return users;
    }

    @SerializedName("users")
    public void setUsers(Sender[] value) {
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
        return __v;
    }

    @SerializedName("__v")
    public void setV(long value) {
        this.__v = value;
    }

    @SerializedName("latestMessage")
    public LatestMessage getLatestMessage() {
        return latestMessage;
    }

    @SerializedName("latestMessage")
    public void setLatestMessage(LatestMessage value) {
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
     * Must read in the same order as writeToParcel: _id, isGroupChat, chatName, createdAt,
     * startTime, endTime, defaultMessage, updatedAt, __v, then users, latestMessage and
     * unreadMessages. Swapping two string reads still succeeds but puts values in the wrong fields.
     */
    protected ChatModel(Parcel in) {
        _id = in.readString();
        isGroupChat = in.readByte() != 0;
        chatName = in.readString();
        createdAt = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        defaultMessage = in.readString();
        updatedAt = in.readString();
        // __v is written with writeLong, so it is always present in the parcel, 0 when unset.
        __v = in.readLong();
        // createTypedArray returns null when writeTypedArray was given null, and otherwise one
        // Sender per element built by Sender.CREATOR.
        users = in.createTypedArray(Sender.CREATOR);
        // readParcelable reads the class name that writeParcelable stored and needs a loader that
        // can find LatestMessage.
        latestMessage = in.readParcelable(LatestMessage.class.getClassLoader());
        unreadMessages = in.readArray(ChatModel.class.getClassLoader());
    }

    @SerializedName("startTime")
    public String getStartTime() {
        return startTime;
    }

    @SerializedName("startTime")
    public void setStartTime(String value) {
        this.startTime = value;
    }

    @SerializedName("endTime")
    public String getEndTime() {
        return endTime;
    }

    @SerializedName("endTime")
    public void setEndTime(String value) {
        this.endTime = value;
    }

    @SerializedName("defaultMessage")
    public String getDefaultMessage() {
        return defaultMessage;
    }

    @SerializedName("defaultMessage")
    public void setDefaultMessage(String value) {
        this.defaultMessage = value;
    }

    public Boolean getUser_state() {
        return user_state;
    }

    public void setUser_state(Boolean user_state) {
        this.user_state = user_state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_id);
        // isGroupChat travels as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (isGroupChat ? 1 : 0));
        parcel.writeString(chatName);
        parcel.writeString(createdAt);
        parcel.writeString(startTime);
        parcel.writeString(endTime);
        parcel.writeString(defaultMessage);
        parcel.writeString(updatedAt);
        parcel.writeLong(__v);
        // Elements are written without class names, so the reader must know they are Sender; the
        // flags in i pass through to each element.
        parcel.writeTypedArray(users, i);
        // Writes the class name before the content, or a null marker when latestMessage is null,
        // which readParcelable turns back into null.
        parcel.writeParcelable(latestMessage, i);
        parcel.writeArray(unreadMessages);
    }


    /**
     * Parcel uses this to rebuild ChatModel instances, including ones nested in other parcels.
     */
    public static final Creator<ChatModel> CREATOR = new Creator<ChatModel>() {
        @Override
        public ChatModel createFromParcel(Parcel in) {
            return new ChatModel(in);
        }

        @Override
        public ChatModel[] newArray(int size) {
            return new ChatModel[size];
        }
    };
}
