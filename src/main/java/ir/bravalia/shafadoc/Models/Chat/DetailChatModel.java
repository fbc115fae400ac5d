/*
 * Describes one chat message with its sender, the chat it belongs to, content, type, time strings
 * and reply target, plus two local flags for a send error and for being a reply. It implements
 * Serializable rather than Parcelable, so it moves between components as a Java-serialized object.
 * Fields carry the JSON key names, with v mapped to __v. Unlike LatestMessage, chat holds a full
 * Chat object and replyTo a ReplyTo object, not plain strings.
 */
package ir.bravalia.shafadoc.Models.Chat;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DetailChatModel implements Serializable {

    /**
     * Untyped list of entries, kept as they arrive; nothing here reads its elements.
     */
    private Object[] readBy;

    private Sender sender;

    private Chat chat;

    private String content;

    /**
     * time, createdAt and updatedAt are separate raw strings; none is parsed or compared here.
     */
    private String time;

    private String type;

    private String createdAt;

    private String updatedAt;

    /**
     * A primitive long, so a missing key leaves 0.
     */
    @SerializedName("__v")
    private long v;

    private ReplyTo replyTo;

    /**
     * Starts false; it is read and written only through getSendingState and setSendingState, not
     * through accessors named after the field.
     */
    private boolean sendingError = false;

    /**
     * Starts false and is exposed as getIsReply and setIsReply.
     */
    private boolean reply = false;

    private String _id;

    @SerializedName("_id")
    public String getID() {
        return _id;
    }

    @SerializedName("_id")
    public void setID(String value) {
        this._id = value;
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

    @SerializedName("replyTo")
    public ReplyTo getReplyTo() {
        return replyTo;
    }

    @SerializedName("replyTo")
    public void setReplyTo(ReplyTo value) {
        this.replyTo = value;
    }

    /**
     * Returns sendingError as it is, not its negation.
     */
    public boolean getSendingState() {
        return sendingError;
    }

    public void setSendingState(boolean sendingState) {
        this.sendingError = sendingState;
    }

    public boolean getIsReply() {
        return reply;
    }

    public void setIsReply(boolean isReply) {
        this.reply = isReply;
    }

    @SerializedName("chat")
    public Chat getChat() {
        return chat;
    }

    @SerializedName("chat")
    public void setChat(Chat value) {
        this.chat = value;
    }

}
