package ir.bravalia.shafadoc.Models.Chat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The message a reply quotes: its id, content, type and sender. repliedPosition is local: the
 * quoted message's place in the shown list, -1 while unknown.
 */
public class ReplyTo implements Serializable {
    private String _id;
    private String content;
    private String type;
    private Sender sender;
    private transient int repliedPosition = -1;

    public String getID() {
        return _id;
    }

    public void setID(String value) {
        this._id = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender value) {
        this.sender = value;
    }

    public int getRepliedPosition() {
        return repliedPosition;
    }

    public void setRepliedPosition(int value) {
        this.repliedPosition = value;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        repliedPosition = -1;
    }
}
