/*
 * Carries the newest message of a chat as embedded in ChatModel, with sender, content, a chat id
 * string, time, type and a reply id string. It is Parcelable so ChatModel.writeToParcel can nest
 * it with writeParcelable. writeToParcel writes the strings and v in one fixed order and the
 * protected constructor reads them back the same way. sender is nested last through its own
 * Parcelable methods.
 */
package ir.bravalia.shafadoc.Models.Chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LatestMessage implements Parcelable {

    private Object[] readBy;

    private Sender sender;

    private String content;

    /**
     * Only the chat's identifier as a string, unlike DetailChatModel, where the same key holds a
     * Chat object.
     */
    private String chat;

    private String time;

    private String type;

    /**
     * A string here, while DetailChatModel maps the same key to a ReplyTo object.
     */
    private String replyTo;

    private String createdAt;

    private String updatedAt;

    private long v;

    /**
     * The field is named id and, like its accessors, maps to the "_id" key.
     */
    @SerializedName("_id")
    private String id;

    @SerializedName("_id")
    public String getID() {
        return id;
    }

    @SerializedName("_id")
    public void setID(String value) {
        this.id = value;
    }

    @SerializedName("readBy")
    public Object[] getReadBy() {
        return readBy;
    }

    @SerializedName("readBy")
    public void setReadBy(Object[] value) {
        this.readBy = value;
    }

    @SerializedName("sender")
    public Sender getSender() {
        return sender;
    }

    @SerializedName("sender")
    public void setSender(Sender value) {
        this.sender = value;
    }

    @SerializedName("content")
    public String getContent() {
        return content;
    }

    @SerializedName("content")
    public void setContent(String value) {
        this.content = value;
    }

    @SerializedName("chat")
    public String getChat() {
        return chat;
    }

    @SerializedName("chat")
    public void setChat(String value) {
        this.chat = value;
    }

    @SerializedName("time")
    public String getTime() {
        return time;
    }

    @SerializedName("time")
    public void setTime(String value) {
        this.time = value;
    }

    @SerializedName("type")
    public String getType() {
        return type;
    }

    @SerializedName("type")
    public void setType(String value) {
        this.type = value;
    }

    @SerializedName("replyTo")
    public String getReplyTo() {
        return replyTo;
    }

    @SerializedName("replyTo")
    public void setReplyTo(String value) {
        this.replyTo = value;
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

    /**
     * Order must match writeToParcel exactly: id, content, chat, time, type, replyTo, createdAt,
     * updatedAt, v as a long, then sender. readBy is not in the parcel and stays null.
     */
    protected LatestMessage(Parcel in) {
        id = in.readString();
        content = in.readString();
        chat = in.readString();
        time = in.readString();
        type = in.readString();
        replyTo = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        v = in.readLong();
        // readParcelable uses the class name stored by writeParcelable, and returns null when
        // sender was null on the writing side.
        sender = in.readParcelable(Sender.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(content);
        parcel.writeString(chat);
        parcel.writeString(time);
        parcel.writeString(type);
        parcel.writeString(replyTo);
        parcel.writeString(createdAt);
        parcel.writeString(updatedAt);
        // v goes as a primitive long, so the reader always consumes exactly eight bytes here.
        parcel.writeLong(v);
        // Stores Sender's class name and then its fields, letting the reader find Sender.CREATOR.
        parcel.writeParcelable(sender, i);
    }


    /**
     * ChatModel's constructor reaches this through readParcelable to rebuild the nested latest
     * message.
     */
    public static final Creator<LatestMessage> CREATOR = new Creator<LatestMessage>() {
        @Override
        public LatestMessage createFromParcel(Parcel in) {
            return new LatestMessage(in);
        }

        @Override
        public LatestMessage[] newArray(int size) {
            return new LatestMessage[size];
        }
    };
}
